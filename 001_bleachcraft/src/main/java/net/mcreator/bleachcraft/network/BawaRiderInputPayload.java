/*
 * Carries one frame of rider controls for a Bawa mount: strafe and forward axes, vertical and
 * sprint flags, look angles and a headbutt request, tagged with the mount's entity id, a session
 * and a sequence number. On the server the handler checks that the sender is riding that exact
 * BawaBawaEntity. It then lets the mount decide whether to accept the input, and only after that
 * considers the headbutt.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BawaRiderInputPayload(int entityId, long session, int sequence,
		float strafe, float forward, boolean up, boolean down, boolean sprint,
		float yaw, float pitch, boolean headbutt)
		implements CustomPacketPayload {
	public static final Type<BawaRiderInputPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "bawa_rider_input"));
	public static final StreamCodec<RegistryFriendlyByteBuf, BawaRiderInputPayload> STREAM_CODEC = CustomPacketPayload
			.codec(BawaRiderInputPayload::write, BawaRiderInputPayload::new);

	public BawaRiderInputPayload(RegistryFriendlyByteBuf buffer) {
		// Reads in write's order: entity id, session, sequence, strafe, forward, up, down, sprint,
		// yaw, pitch, headbutt.
		this(buffer.readVarInt(), buffer.readLong(), buffer.readVarInt(),
				buffer.readFloat(), buffer.readFloat(), buffer.readBoolean(),
				buffer.readBoolean(), buffer.readBoolean(), buffer.readFloat(),
				buffer.readFloat(), buffer.readBoolean());
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(this.entityId);
		buffer.writeLong(this.session);
		buffer.writeVarInt(this.sequence);
		buffer.writeFloat(this.strafe);
		buffer.writeFloat(this.forward);
		buffer.writeBoolean(this.up);
		buffer.writeBoolean(this.down);
		buffer.writeBoolean(this.sprint);
		buffer.writeFloat(this.yaw);
		buffer.writeFloat(this.pitch);
		buffer.writeBoolean(this.headbutt);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(BawaRiderInputPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			Player player = context.player();
			if (!(player instanceof ServerPlayer serverPlayer)) {
				return;
			}
			Entity vehicle = serverPlayer.getVehicle();
			// Input that names a different entity id, or that arrives while the sender rides
			// something else, is discarded.
			if (!(vehicle instanceof BawaBawaEntity mount)
					|| mount.getId() != payload.entityId()) {
				return;
			}
			// The order of the short-circuit matters: headbutt is not passed to acceptRiderInput
			// and fires only after that call returns true, so a rejected frame also drops its
			// headbutt.
			if (mount.acceptRiderInput(serverPlayer, payload.session(), payload.sequence(),
					payload.strafe(), payload.forward(), payload.up(), payload.down(),
					payload.sprint(), payload.yaw(), payload.pitch())
					&& payload.headbutt()) {
				mount.requestMountedHeadbutt(serverPlayer);
			}
		});
	}
}
