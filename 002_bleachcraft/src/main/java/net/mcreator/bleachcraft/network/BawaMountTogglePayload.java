/*
 * Carries a client's request to toggle the Bawa mount for one character. The request is tagged
 * with a session nonce, a sequence number and the revision the client last saw, and all four
 * values are passed to BawaMountService.requestToggle on the server's main thread.
 */
package net.mcreator.bleachcraft.network;

import java.util.UUID;

import net.mcreator.bleachcraft.entity.bawa.mount.BawaMountService;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BawaMountTogglePayload(long sessionNonce, int sequence, UUID characterId, long expectedRevision) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<BawaMountTogglePayload> TYPE = new CustomPacketPayload.Type(Identifier.fromNamespaceAndPath("bleachcraft", "bawa_mount_toggle"));
	public static final StreamCodec<RegistryFriendlyByteBuf, BawaMountTogglePayload> STREAM_CODEC = CustomPacketPayload.codec((payload, buffer) -> payload.write(buffer),
			buffer -> new BawaMountTogglePayload(buffer));

	public BawaMountTogglePayload(RegistryFriendlyByteBuf buffer) {
		// Reads fields in the order write emits them; the character id always travels as two
		// longs, with no presence flag.
		this(buffer.readLong(), buffer.readVarInt(), new UUID(buffer.readLong(), buffer.readLong()), buffer.readLong());
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeLong(this.sessionNonce);
		buffer.writeVarInt(this.sequence);
		// characterId must be non-null here, because its bits are read unconditionally.
		buffer.writeLong(this.characterId.getMostSignificantBits());
		buffer.writeLong(this.characterId.getLeastSignificantBits());
		buffer.writeLong(this.expectedRevision);
	}

	public static void handle(BawaMountTogglePayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			// Packets whose context player is not a server player are ignored.
			if (context.player() instanceof ServerPlayer player)
				BawaMountService.requestToggle(player, payload.sessionNonce(), payload.sequence(), payload.characterId(), payload.expectedRevision());
		});
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
