/*
 * Carries a snapshot of a ranged weapon's ammo, reload progress, bloom and firing and reloading
 * flags to a client HUD class that is looked up by name. The compact constructor normalises the
 * values. It runs both when a sender builds the record and when the decoding constructor reads
 * one, so the handler only ever sees clamped numbers. handle then defers the reflective update to
 * the main thread.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record QuincyRangedStatePayload(
	String profileId,
	int ammo,
	int maxAmmo,
	int reloadRemaining,
	int reloadTotal,
	float bloom,
	boolean firing,
	boolean reloading
) implements CustomPacketPayload {
	/**
	 * Cap in characters for the profile id. cleanProfileId truncates to it, and both readUtf and
	 * writeUtf use it, so a cleaned id fits the wire limit.
	 */
	private static final int MAX_PROFILE_ID_LENGTH = 32;

	public static final CustomPacketPayload.Type<QuincyRangedStatePayload> TYPE = new CustomPacketPayload.Type<>(
		Identifier.fromNamespaceAndPath("bleachcraft", "quincy_ranged_state")
	);
	/**
	 * The encoder is write and the decoder is the buffer constructor. Both must handle the same
	 * fields in the same order and width, or every field after the first mismatch decodes as
	 * garbage.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, QuincyRangedStatePayload> STREAM_CODEC = CustomPacketPayload.codec(
		QuincyRangedStatePayload::write,
		QuincyRangedStatePayload::new
	);

	/**
	 * Negative counts become 0 and bloom is held in [0, 1]. For example, bloom 1.3 becomes 1.0 and
	 * ammo -2 becomes 0. Nothing ties ammo to maxAmmo or reloadRemaining to reloadTotal.
	 */
	public QuincyRangedStatePayload {
		profileId = cleanProfileId(profileId);
		ammo = Math.max(0, ammo);
		maxAmmo = Math.max(0, maxAmmo);
		reloadRemaining = Math.max(0, reloadRemaining);
		reloadTotal = Math.max(0, reloadTotal);
		bloom = Math.max(0.0F, Math.min(1.0F, bloom));
	}

	public QuincyRangedStatePayload(RegistryFriendlyByteBuf buffer) {
		this(
			buffer.readUtf(MAX_PROFILE_ID_LENGTH),
			buffer.readVarInt(),
			buffer.readVarInt(),
			buffer.readVarInt(),
			buffer.readVarInt(),
			buffer.readFloat(),
			buffer.readBoolean(),
			buffer.readBoolean()
		);
	}

	/**
	 * enqueueWork moves the update off the network thread onto the main thread. The lambda reads
	 * the accessors of the already-normalised record.
	 */
	public static void handle(QuincyRangedStatePayload payload, IPayloadContext context) {
		context.enqueueWork(() -> applyOnClient(
			payload.profileId(),
			payload.ammo(),
			payload.maxAmmo(),
			payload.reloadRemaining(),
			payload.reloadTotal(),
			payload.bloom(),
			payload.firing(),
			payload.reloading()
		));
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeUtf(profileId, MAX_PROFILE_ID_LENGTH);
		buffer.writeVarInt(ammo);
		buffer.writeVarInt(maxAmmo);
		buffer.writeVarInt(reloadRemaining);
		buffer.writeVarInt(reloadTotal);
		buffer.writeFloat(bloom);
		buffer.writeBoolean(firing);
		buffer.writeBoolean(reloading);
	}

	/**
	 * Finds the HUD class and its static update method by name at run time, so this class has no
	 * compile-time reference to client code. The parameter types passed to getMethod must match
	 * update exactly.
	 */
	private static void applyOnClient(
		String profileId,
		int ammo,
		int maxAmmo,
		int reloadRemaining,
		int reloadTotal,
		float bloom,
		boolean firing,
		boolean reloading
	) {
		try {
			Class<?> client = Class.forName("net.mcreator.bleachcraft.client.QuincyRangedHudClient");
			client.getMethod(
				"update",
				String.class,
				int.class,
				int.class,
				int.class,
				int.class,
				float.class,
				boolean.class,
				boolean.class
			).invoke(null, profileId, ammo, maxAmmo, reloadRemaining, reloadTotal, bloom, firing, reloading);
		} catch (ReflectiveOperationException e) {
			// A missing class or method, or an exception thrown inside update, is logged and the
			// update is skipped.
			BleachcraftMod.LOGGER.warn("Failed to apply Quincy ranged state payload", e);
		}
	}

	/**
	 * Null becomes an empty string, and whitespace is trimmed before truncation. A 40-character id
	 * is cut to its first 32 characters.
	 */
	private static String cleanProfileId(String value) {
		String cleaned = value == null ? "" : value.trim();
		return cleaned.length() <= MAX_PROFILE_ID_LENGTH ? cleaned : cleaned.substring(0, MAX_PROFILE_ID_LENGTH);
	}
}
