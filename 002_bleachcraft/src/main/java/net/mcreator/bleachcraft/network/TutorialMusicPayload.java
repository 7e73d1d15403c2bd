package net.mcreator.bleachcraft.network;

import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> client: switch or stop the tutorial's music track.
 *
 * <p>The track is a plain id handed to the client's music handler; "stop" means silence.
 */
public record TutorialMusicPayload(String track) implements CustomPacketPayload {

	/** The stop cue. */
	public static final String STOP = "stop";

	// GOTCHA: a longer string is normalized to STOP below, never passed to the client.
	private static final int MAX_LENGTH = 32;

	public static final Type<TutorialMusicPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "tutorial_music"));

	public static final StreamCodec<RegistryFriendlyByteBuf, TutorialMusicPayload> STREAM_CODEC =
			CustomPacketPayload.codec(TutorialMusicPayload::write, TutorialMusicPayload::new);

	/** Canonicalize: null, blank or oversized input degrades to a stop; anything else is
	 *  trimmed and lowercased. */
	public TutorialMusicPayload {
		// Length is checked before trimming, so padded input over 32 chars becomes STOP even if
		// its trimmed form would fit. For example, "  Boss_Theme " becomes "boss_theme". The
		// result never exceeds 32 chars, so write cannot overflow.
		track = track == null || track.isBlank() || track.length() > MAX_LENGTH
				? STOP : track.trim().toLowerCase(Locale.ROOT);
	}

	private TutorialMusicPayload(RegistryFriendlyByteBuf buf) {
		// A decoded track passes the constructor again, so it is trimmed and lowercased on this
		// side too.
		this(buf.readUtf(MAX_LENGTH));
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeUtf(track, MAX_LENGTH);
	}

	public static void handle(TutorialMusicPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try { // reflection keeps client code off the server classloading path
				Class.forName("net.mcreator.bleachcraft.client.tutorial.TutorialMusic")
						.getMethod("accept", String.class)
						.invoke(null, payload.track());
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				BleachcraftMod.LOGGER.warn("Failed to apply a tutorial music cue", e);
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
