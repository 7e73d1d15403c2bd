/*
 * Sends one discrete pilot action together with the submarine's entity id, a session value and a
 * sequence number. The server handler acts only when the sender is a ServerPlayer riding a
 * SubmarineEntity whose id matches. It then passes the session, sequence and action to
 * acceptPilotAction, and any further checks of those values happen there. The action is a plain
 * int, so codes other than the two constants decode without error.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.entity.SubmarineEntity;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client to server: a discrete pilot action such as {@link #LIGHTS} or {@link #NIGHT_VISION}. */
public record SubmarineActionPayload(
        int entityId, long session, int sequence, int action) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SubmarineActionPayload> TYPE = new CustomPacketPayload.Type<>(Identifier
            .fromNamespaceAndPath("bleachcraft", "submarine_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SubmarineActionPayload> STREAM_CODEC = CustomPacketPayload
            .codec(SubmarineActionPayload::write, SubmarineActionPayload::new);

    /**
     * Action codes are sent as varints, so these small values take one byte each.
     */
    public static final int LIGHTS = 0;
    public static final int NIGHT_VISION = 1;

    public SubmarineActionPayload(RegistryFriendlyByteBuf buffer) {
        // Session is read as a full long and the other fields as varints, matching write's order.
        this(buffer.readVarInt(), buffer.readLong(), buffer.readVarInt(), buffer.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(entityId);
        buffer.writeLong(session);
        buffer.writeVarInt(sequence);
        buffer.writeVarInt(action);
    }

    public static void handle(SubmarineActionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The id check ignores packets naming any submarine other than the one currently
            // ridden.
            if (context.player() instanceof ServerPlayer player
                    && player.getVehicle() instanceof SubmarineEntity submarine
                    && submarine.getId() == payload.entityId()) {
                submarine.acceptPilotAction(player, payload.session(), payload.sequence(), payload.action());
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
