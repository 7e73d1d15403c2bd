/*
 * Carries a movement animation cue for one entity: which state, the game time it started, how many
 * ticks it lasts and whether it loops. The codec's write method and the buffer constructor mirror
 * each other field for field, and both pass through the compact constructor, which bounds the
 * values. On receipt, handle queues the work on the main thread. There, applyOnClient looks up the
 * client handler by name and calls it with the five fields.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.movement.MovementAnimationState;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record MovementAnimStatePayload(
        int entityId,
        MovementAnimationState state,
        long startGameTime,
        int durationTicks,
        boolean loop
) implements CustomPacketPayload {
    public static final Type<MovementAnimStatePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "movement_anim_state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MovementAnimStatePayload> STREAM_CODEC = CustomPacketPayload.codec(
    MovementAnimStatePayload::write,
    MovementAnimStatePayload::new);

    /**
     * Bounds every instance, whether built locally or decoded: a negative entity id becomes 0, a
     * null state becomes NONE, and a duration of 0 or less becomes 1, so a 0-tick cue arrives as 1
     * tick.
     */
    public MovementAnimStatePayload {
        entityId = Math.max(0, entityId);
        state = state == null ? MovementAnimationState.NONE : state;
        durationTicks = Math.max(1, durationTicks);
    }

    public MovementAnimStatePayload(RegistryFriendlyByteBuf buffer) {
        this(
                buffer.readVarInt(),
                MovementAnimationState.byId(buffer.readVarInt()),
                buffer.readLong(),
                buffer.readVarInt(),
                buffer.readBoolean()
        );
    }

    public static void handle(MovementAnimStatePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> applyOnClient(
                payload.entityId(),
                payload.state(),
                payload.startGameTime(),
                payload.durationTicks(),
                payload.loop()
        ));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Field order here must match the buffer constructor exactly; swapping two varint writes would
     * still decode, but into the wrong fields.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(entityId);
        buffer.writeVarInt(state.id());
        buffer.writeLong(startGameTime);
        buffer.writeVarInt(durationTicks);
        buffer.writeBoolean(loop);
    }

    private static void applyOnClient(
            int entityId,
            MovementAnimationState state,
            long startGameTime,
            int durationTicks,
            boolean loop
    ) {
        // The client class is named only as a string, so nothing here links against it. Any
        // ReflectiveOperationException is logged and the cue dropped rather than propagated,
        // including an exception thrown inside the handler, which invoke wraps.
        try {
            Class<?> client = Class.forName("net.mcreator.bleachcraft.client.MovementAnimationClient");
            client.getMethod(
                    "handleStatePacket",
                    int.class,
                    MovementAnimationState.class,
                    long.class,
                    int.class,
                    boolean.class
            ).invoke(null, entityId, state, startGameTime, durationTicks, loop);
        } catch (ReflectiveOperationException ex) {
            BleachcraftMod.LOGGER.warn("Failed to apply movement animation state payload", ex);
        }
    }
}
