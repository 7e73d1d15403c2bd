/*
 * Carries steering input from the player piloting a submarine: the entity id, session, sequence
 * number, strafe and forward axes, up and down flags, yaw, pitch and the exit key. The handler
 * applies the same checks as the action payload: a ServerPlayer sender, a SubmarineEntity vehicle
 * and a matching id. It then passes every value to acceptPilotInput. The record does no clamping,
 * so the axes and angles arrive as the client encoded them. The wire layout is a varint id, a long
 * session, a varint sequence, two floats, two booleans, two floats and a final boolean.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.entity.SubmarineEntity;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client to server: movement input from the player steering the submarine,
 *  plus whether the exit key is held. */
public record SubmarineInputPayload(
        int entityId, long session, int sequence,
        float strafe, float forward, boolean up, boolean down,
        float yaw, float pitch, boolean exitHeld) implements CustomPacketPayload {

    /** Convenience constructor with {@code exitHeld} set to false. */
    public SubmarineInputPayload(
            int entityId, long session, int sequence,
            float strafe, float forward, boolean up, boolean down, float yaw, float pitch) {
        this(entityId, session, sequence, strafe, forward, up, down, yaw, pitch, false);
    }

    public static final CustomPacketPayload.Type<SubmarineInputPayload> TYPE = new CustomPacketPayload.Type<>(Identifier
            .fromNamespaceAndPath("bleachcraft", "submarine_input"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SubmarineInputPayload> STREAM_CODEC = CustomPacketPayload
            .codec(SubmarineInputPayload::write, SubmarineInputPayload::new);

    public SubmarineInputPayload(RegistryFriendlyByteBuf buffer) {
        // Arguments are evaluated left to right, so this read order must mirror write. Because
        // strafe and forward are both floats, swapping them would compile silently.
        this(buffer.readVarInt(), buffer.readLong(), buffer.readVarInt(),
                buffer.readFloat(), buffer.readFloat(), buffer.readBoolean(), buffer.readBoolean(),
                buffer.readFloat(), buffer.readFloat(), buffer.readBoolean());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(entityId);
        buffer.writeLong(session);
        buffer.writeVarInt(sequence);
        buffer.writeFloat(strafe);
        buffer.writeFloat(forward);
        buffer.writeBoolean(up);
        buffer.writeBoolean(down);
        buffer.writeFloat(yaw);
        buffer.writeFloat(pitch);
        // The exit key is written last, after pitch, to match the buffer constructor.
        buffer.writeBoolean(exitHeld);
    }

    public static void handle(SubmarineInputPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Input for a submarine the sender is not riding is dropped without a reply.
            if (context.player() instanceof ServerPlayer player
                    && player.getVehicle() instanceof SubmarineEntity submarine
                    && submarine.getId() == payload.entityId()) {
                // Arguments follow the record's component order, with strafe before forward.
                submarine.acceptPilotInput(player, payload.session(), payload.sequence(),
                        payload.strafe(), payload.forward(), payload.up(), payload.down(),
                        payload.yaw(), payload.pitch(), payload.exitHeld());
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
