/*
 * Carries Quincy basic-attack input from client to server: an action, how many ticks it has been
 * held, and two optional muzzle positions. On the server, handle forwards these unchanged to
 * QuincyBasicCombatService.handleInput on the main thread; in a client context it does nothing.
 * Each muzzle is sent as a presence flag followed, if set, by three doubles, so either muzzle can
 * be null.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.combat.QuincyBasicCombatService;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record QuincyM1Payload(
        Action action,
        int heldTicks,
        Vec3 rightMuzzle,
        Vec3 leftMuzzle) implements CustomPacketPayload {

    public enum Action {
        START,
        HELD,
        RELEASE,
        CANCEL
    }

    public static final Type<QuincyM1Payload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "quincy_m1"));
    public static final StreamCodec<RegistryFriendlyByteBuf, QuincyM1Payload> STREAM_CODEC =
            CustomPacketPayload.codec(QuincyM1Payload::write, QuincyM1Payload::new);

    /**
     * A null action becomes CANCEL and negative held ticks become 0. The muzzles are not checked
     * here and may stay null.
     */
    public QuincyM1Payload {
        action = action == null ? Action.CANCEL : action;
        heldTicks = Math.max(0, heldTicks);
    }

    /**
     * These shorthands send no muzzle positions.
     */
    public QuincyM1Payload(Action action) {
        this(action, 0, null, null);
    }

    public QuincyM1Payload(Action action, int heldTicks) {
        this(action, heldTicks, null, null);
    }

    public QuincyM1Payload(RegistryFriendlyByteBuf buffer) {
        // Reads in write's order: action byte, held ticks, then the right and then the left
        // muzzle.
        this(readAction(buffer), buffer.readVarInt(), readOptionalVector(buffer), readOptionalVector(buffer));
    }

    public static void handle(QuincyM1Payload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                QuincyBasicCombatService.handleInput(
                        player, payload.action(), payload.heldTicks(),
                        payload.rightMuzzle(), payload.leftMuzzle());
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeByte(action.ordinal());
        buffer.writeVarInt(heldTicks);
        writeOptionalVector(buffer, rightMuzzle);
        writeOptionalVector(buffer, leftMuzzle);
    }

    private static Action readAction(RegistryFriendlyByteBuf buffer) {
        // Read unsigned, so the id is 0–255. Only 0–3 map to actions, and any other id decodes as
        // CANCEL.
        int id = buffer.readUnsignedByte();
        Action[] values = Action.values();
        return id >= 0 && id < values.length ? values[id] : Action.CANCEL;
    }

    /**
     * The boolean tells readOptionalVector whether three doubles follow, so a null vector costs
     * one byte.
     */
    private static void writeOptionalVector(RegistryFriendlyByteBuf buffer, Vec3 value) {
        buffer.writeBoolean(value != null);
        if (value != null) {
            buffer.writeDouble(value.x);
            buffer.writeDouble(value.y);
            buffer.writeDouble(value.z);
        }
    }

    private static Vec3 readOptionalVector(RegistryFriendlyByteBuf buffer) {
        if (!buffer.readBoolean()) return null;
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }
}
