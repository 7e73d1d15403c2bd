/*
 * A serverbound pilot action for a submarine: an entity id, a session value, a sequence number and
 * an action code. The codec mirrors the fields in order, and `handle` forwards the action on the
 * main thread only when the sender rides that exact submarine.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.entity.SubmarineEntity;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SubmarineActionPayload(int entityId, long session, int sequence, int action) implements CustomPacketPayload {
	/**
	 * These are the action codes for `action`. The payload itself does not check the value.
	 */
	public static final int LIGHTS = 0;
	public static final int NIGHT_VISION = 1;

	public static final Type<SubmarineActionPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "submarine_action"));
	public static final StreamCodec<RegistryFriendlyByteBuf, SubmarineActionPayload> STREAM_CODEC =
			CustomPacketPayload.codec(SubmarineActionPayload::write, SubmarineActionPayload::new);

	public SubmarineActionPayload(RegistryFriendlyByteBuf buffer) {
		// The session is a fixed 8-byte long, and the other fields are varints. This order must
		// match `write`.
		this(buffer.readVarInt(), buffer.readLong(), buffer.readVarInt(), buffer.readVarInt());
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(entityId);
		buffer.writeLong(session);
		buffer.writeVarInt(sequence);
		buffer.writeVarInt(action);
	}

	public static void handle(SubmarineActionPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			Player player = context.player();
			if (!(player instanceof ServerPlayer serverPlayer)) {
				return;
			}
			Entity vehicle = serverPlayer.getVehicle();
			// Both conditions must hold. The sender must currently ride a `SubmarineEntity`, and
			// its id must equal the one in the packet, so a packet naming any other entity is
			// ignored.
			if (vehicle instanceof SubmarineEntity submarine && submarine.getId() == payload.entityId()) {
				// The session and sequence values are passed through unchanged for the submarine
				// to interpret.
				submarine.acceptPilotAction(serverPlayer, payload.session(), payload.sequence(), payload.action());
			}
		});
	}
}
