/*
 * Carries one entity's movement animation state to the client, which rebuilds the animation from
 * the start game time, duration and loop flag. The compact constructor normalises every instance,
 * whether built directly or decoded from the buffer. The handler reaches MovementAnimationClient
 * by class name on the main thread, so this record has no compile-time reference to that class.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.movement.MovementAnimationState;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * One tracked entity's transient movement animation state.
 *
 * <p>Carries the state, its start time, duration and whether it loops; the client reconstructs the
 * animation locally from this payload.
 */
public record MovementAnimStatePayload(int entityId, MovementAnimationState state, long startGameTime,
                                       int durationTicks, boolean loop) implements CustomPacketPayload {

    public static final Type<MovementAnimStatePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "movement_anim_state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MovementAnimStatePayload> STREAM_CODEC = CustomPacketPayload.codec(MovementAnimStatePayload::write, MovementAnimStatePayload::new);

    public MovementAnimStatePayload {
        // A negative id becomes 0.
        entityId = Math.max(0, entityId);
        // Null falls back to NONE, so write can always call state.id().
        state = state == null ? MovementAnimationState.NONE : state;
        // Duration is at least one tick; 0 or -5 both become 1.
        durationTicks = Math.max(1, durationTicks);
    }

    public static void handle(MovementAnimStatePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> applyOnClient(payload.entityId(), payload.state(), payload.startGameTime(), payload.durationTicks(), payload.loop()));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public MovementAnimStatePayload(RegistryFriendlyByteBuf buf) {
        // Reads in the same order write emits; the state travels as its numeric id and is mapped
        // back through byId, and the compact constructor then replaces a null result by NONE.
        this(buf.readVarInt(), MovementAnimationState.byId(buf.readVarInt()), buf.readLong(), buf.readVarInt(), buf.readBoolean());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(entityId);
        buf.writeVarInt(state.id());
        // Start time is written as a fixed eight-byte long, matching readLong in the buffer
        // constructor.
        buf.writeLong(startGameTime);
        buf.writeVarInt(durationTicks);
        buf.writeBoolean(loop);
    }

    private static void applyOnClient(int entityId, MovementAnimationState state, long startGameTime, int durationTicks, boolean loop) {
        try {
            Class<?> client = Class.forName("net.mcreator.bleachcraft.client.MovementAnimationClient");
            // The parameter types must match handleStatePacket exactly, including primitive int,
            // long and boolean; otherwise getMethod throws NoSuchMethodException and the state is
            // only logged.
            client.getMethod("handleStatePacket", int.class, MovementAnimationState.class, long.class, int.class, boolean.class)
                    .invoke(null, entityId, state, startGameTime, durationTicks, loop);
        } catch (ReflectiveOperationException e) {
            BleachcraftMod.LOGGER.warn("Failed to apply movement animation state payload", e);
        }
    }
}
