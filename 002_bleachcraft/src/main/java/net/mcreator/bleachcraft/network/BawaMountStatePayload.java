/*
 * Carries a Bawa mount view to the client and applies it there. Encoding writes each MountView
 * field in a fixed order, with an optional character id. Handling looks up the client state class
 * by name and calls its static accept method on the main thread, so this class holds no
 * compile-time reference to client code.
 */
package net.mcreator.bleachcraft.network;

import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.entity.bawa.mount.BawaMountService;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BawaMountStatePayload(BawaMountService.MountView view) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<BawaMountStatePayload> TYPE = new CustomPacketPayload.Type(Identifier.fromNamespaceAndPath("bleachcraft", "bawa_mount_state"));
	public static final StreamCodec<RegistryFriendlyByteBuf, BawaMountStatePayload> STREAM_CODEC = CustomPacketPayload.codec((payload, buffer) -> payload.write(buffer),
			buffer -> new BawaMountStatePayload(buffer));

	public BawaMountStatePayload(RegistryFriendlyByteBuf buffer) {
		this(new BawaMountService.MountView(readCharacter(buffer), buffer.readLong(), buffer.readLong(), buffer.readEnum(BawaMountService.Phase.class),
				buffer.readVarInt(), buffer.readBoolean()));
	}

	private static UUID readCharacter(RegistryFriendlyByteBuf buffer) {
		// A leading false flag means there is no character, and it decodes as null.
		return buffer.readBoolean() ? new UUID(buffer.readLong(), buffer.readLong()) : null;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		// The flag lets a null character id be sent; the two UUID halves follow only when the id
		// is present.
		buffer.writeBoolean(this.view.characterId() != null);
		if (this.view.characterId() != null) {
			buffer.writeLong(this.view.characterId().getMostSignificantBits());
			buffer.writeLong(this.view.characterId().getLeastSignificantBits());
		}
		buffer.writeLong(this.view.sessionNonce());
		buffer.writeLong(this.view.revision());
		// writeEnum sends the constant's ordinal, so reordering the Phase constants changes what
		// receivers decode.
		buffer.writeEnum(this.view.phase());
		buffer.writeVarInt(this.view.remainingRecoveryTicks());
		buffer.writeBoolean(this.view.owned());
	}

	public static void handle(BawaMountStatePayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				Class.forName("net.mcreator.bleachcraft.client.mount.BawaMountClientState").getMethod("accept", BawaMountService.MountView.class).invoke(null, payload.view());
			} catch (ReflectiveOperationException failure) {
				BleachcraftMod.LOGGER.warn("Cannot apply Bawa mount state", failure);
			}
		});
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
