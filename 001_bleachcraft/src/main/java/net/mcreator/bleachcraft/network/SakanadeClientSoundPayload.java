/*
 * Asks the client to play a sound named by id at a given volume and pitch. The compact constructor
 * cleans the id and clamps both numbers when the record is built and again when it is decoded.
 * handle forwards them on the main thread to a client sound class looked up by name.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SakanadeClientSoundPayload(String soundId, float volume, float pitch) implements CustomPacketPayload {
	/**
	 * The id is trimmed and truncated to this many characters, the same limit readUtf and writeUtf
	 * use.
	 */
	private static final int MAX_SOUND_ID_LENGTH = 128;
	private static final float MAX_VOLUME = 4.0F;
	private static final float MAX_PITCH = 4.0F;

	public static final CustomPacketPayload.Type<SakanadeClientSoundPayload> TYPE = new CustomPacketPayload.Type<>(
		Identifier.fromNamespaceAndPath("bleachcraft", "sakanade_client_sound")
	);
	public static final StreamCodec<RegistryFriendlyByteBuf, SakanadeClientSoundPayload> STREAM_CODEC = CustomPacketPayload.codec(
		SakanadeClientSoundPayload::write,
		SakanadeClientSoundPayload::new
	);

	public SakanadeClientSoundPayload {
		soundId = cleanSoundId(soundId);
		// Volume stays in [0, 4] and pitch in [0.01, 4], and a NaN or infinite value becomes 1.0.
		// So pitch 0 turns into 0.01 and volume 10 into 4.
		volume = clampFinite(volume, 0.0F, MAX_VOLUME, 1.0F);
		pitch = clampFinite(pitch, 0.01F, MAX_PITCH, 1.0F);
	}

	public SakanadeClientSoundPayload(RegistryFriendlyByteBuf buffer) {
		this(buffer.readUtf(MAX_SOUND_ID_LENGTH), buffer.readFloat(), buffer.readFloat());
	}

	public static void handle(SakanadeClientSoundPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> applyOnClient(payload.soundId(), payload.volume(), payload.pitch()));
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeUtf(soundId, MAX_SOUND_ID_LENGTH);
		buffer.writeFloat(volume);
		buffer.writeFloat(pitch);
	}

	/**
	 * The lookup by name keeps this class free of a compile-time reference to the client sound
	 * class. The play method must take (String, float, float).
	 */
	private static void applyOnClient(String soundId, float volume, float pitch) {
		try {
			Class<?> client = Class.forName("net.mcreator.bleachcraft.client.sound.SakanadeClientSoundClient");
			client.getMethod("play", String.class, float.class, float.class).invoke(null, soundId, volume, pitch);
		} catch (ReflectiveOperationException e) {
			// Failures, including exceptions thrown by play, are logged and the sound is skipped.
			BleachcraftMod.LOGGER.warn("Failed to apply Sakanade client sound payload", e);
		}
	}

	private static String cleanSoundId(String value) {
		String cleaned = value == null ? "" : value.trim();
		return cleaned.length() <= MAX_SOUND_ID_LENGTH ? cleaned : cleaned.substring(0, MAX_SOUND_ID_LENGTH);
	}

	/**
	 * Non-finite values are replaced before clamping because Math.min and Math.max would pass NaN
	 * straight through.
	 */
	private static float clampFinite(float value, float min, float max, float fallback) {
		if (!Float.isFinite(value)) {
			return fallback;
		}
		return Math.max(min, Math.min(max, value));
	}
}
