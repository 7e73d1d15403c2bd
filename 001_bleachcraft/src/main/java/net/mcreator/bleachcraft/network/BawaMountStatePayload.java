/*
 * Carries a BawaMountService.MountView snapshot, and its handler passes it on the main thread to
 * BawaMountClientState.accept by reflection, so this type has no compile-time link to that class.
 * The buffer constructor must read the fields in exactly the order write emits them.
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

public record BawaMountStatePayload(BawaMountService.MountView view)
		implements CustomPacketPayload {
	public static final Type<BawaMountStatePayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "bawa_mount_state"));
	public static final StreamCodec<RegistryFriendlyByteBuf, BawaMountStatePayload> STREAM_CODEC = CustomPacketPayload
			.codec(BawaMountStatePayload::write, BawaMountStatePayload::new);

	public BawaMountStatePayload(RegistryFriendlyByteBuf buffer) {
		// Arguments are evaluated left to right, so readCharacter consumes the optional UUID
		// before the nonce and revision longs are read.
		this(new BawaMountService.MountView(readCharacter(buffer), buffer.readLong(),
				buffer.readLong(), buffer.readEnum(BawaMountService.Phase.class),
				buffer.readVarInt(), buffer.readBoolean()));
	}

	private static UUID readCharacter(RegistryFriendlyByteBuf buffer) {
		return buffer.readBoolean() ? new UUID(buffer.readLong(), buffer.readLong()) : null;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		// A presence flag lets a null characterId travel: null costs one false boolean and skips
		// both longs.
		buffer.writeBoolean(this.view.characterId() != null);
		if (this.view.characterId() != null) {
			buffer.writeLong(this.view.characterId().getMostSignificantBits());
			buffer.writeLong(this.view.characterId().getLeastSignificantBits());
		}
		buffer.writeLong(this.view.sessionNonce());
		buffer.writeLong(this.view.revision());
		// The enum is sent by ordinal, so reordering the Phase constants changes what the other
		// side decodes.
		buffer.writeEnum(this.view.phase());
		buffer.writeVarInt(this.view.remainingRecoveryTicks());
		buffer.writeBoolean(this.view.owned());
	}

	public static void handle(BawaMountStatePayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				Class.forName("net.mcreator.bleachcraft.client.mount.BawaMountClientState")
						.getMethod("accept", BawaMountService.MountView.class)
						.invoke(null, payload.view());
			} catch (ReflectiveOperationException failure) {
				// Reached for a missing class or method, or for an exception thrown inside accept;
				// the snapshot is then dropped after a warning.
				BleachcraftMod.LOGGER.warn("Cannot apply Bawa mount state", failure);
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
