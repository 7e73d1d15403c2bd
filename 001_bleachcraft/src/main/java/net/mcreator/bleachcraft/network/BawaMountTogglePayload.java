/*
 * Sends a mount toggle request whose fields name the session, the request's sequence number, the
 * target character and the revision the sender expects. The handler runs on the main thread and,
 * only for a server-side sender, forwards them to BawaMountService.requestToggle. On the wire the
 * order is nonce, sequence, the two UUID halves, then revision, and they are read back in that
 * same order.
 */
package net.mcreator.bleachcraft.network;

import java.util.UUID;

import net.mcreator.bleachcraft.entity.bawa.mount.BawaMountService;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BawaMountTogglePayload(long sessionNonce, int sequence, UUID characterId,
		long expectedRevision) implements CustomPacketPayload {
	public static final Type<BawaMountTogglePayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "bawa_mount_toggle"));
	public static final StreamCodec<RegistryFriendlyByteBuf, BawaMountTogglePayload> STREAM_CODEC = CustomPacketPayload
			.codec(BawaMountTogglePayload::write, BawaMountTogglePayload::new);

	public BawaMountTogglePayload(RegistryFriendlyByteBuf buffer) {
		// Unlike the mount state payload, the UUID has no presence flag, so the decoded
		// characterId is never null.
		this(buffer.readLong(), buffer.readVarInt(),
				new UUID(buffer.readLong(), buffer.readLong()), buffer.readLong());
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeLong(this.sessionNonce);
		buffer.writeVarInt(this.sequence);
		// characterId must be non-null here, because its bits are written without a check.
		buffer.writeLong(this.characterId.getMostSignificantBits());
		buffer.writeLong(this.characterId.getLeastSignificantBits());
		buffer.writeLong(this.expectedRevision);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(BawaMountTogglePayload payload,
			IPayloadContext context) {
		context.enqueueWork(() -> {
			Player player = context.player();
			if (player instanceof ServerPlayer serverPlayer) {
				BawaMountService.requestToggle(serverPlayer, payload.sessionNonce(),
						payload.sequence(), payload.characterId(),
						payload.expectedRevision());
			}
		});
	}
}
