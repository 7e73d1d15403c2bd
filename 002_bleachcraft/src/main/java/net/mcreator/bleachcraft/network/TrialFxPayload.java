package net.mcreator.bleachcraft.network;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.stream.Stream;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> client: play one of the trial VFX cues.
 *
 * <p>The packet carries a cue name plus the firing position, yaw and seed; the client
 * renders the matching effect.
 */
public record TrialFxPayload(String effect, Vec3 at, float yaw, int seed) implements CustomPacketPayload {

	public static final Type<TrialFxPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "trial_fx"));

	public static final StreamCodec<RegistryFriendlyByteBuf, TrialFxPayload> STREAM_CODEC =
			CustomPacketPayload.codec(TrialFxPayload::write, TrialFxPayload::new);

	/** The curated cue set. */
	public static final List<String> ALIASES = List.of(
			"cero", "shakkaho", "byakurai", "danku", "tobiume",
			"shockwave", "iai", "menos_stomp", "clash", "roar");

	/** Every cue name the client knows: the curated aliases plus the ported catalog. */
	public static final List<String> EFFECTS =
			Stream.concat(ALIASES.stream(), TrialFxPortedNames.NAMES.stream()).toList();

	/** Canonicalize: null or oversized names, null or non-finite positions and yaws are normalized. */
	public TrialFxPayload {
		// The name is cut to 32 chars so write's 32-char bound is never exceeded; a 40-char name
		// keeps its first 32.
		effect = effect == null ? "" : effect.length() > 32 ? effect.substring(0, 32) : effect;
		// GOTCHA: Vec3 can be null or NaN/Infinite, so it is normalized at the boundary.
		at = at != null && at.isFinite() ? at : Vec3.ZERO;
		// A NaN or infinite yaw is sent as 0.
		yaw = Float.isFinite(yaw) ? yaw : 0f;
	}

	private TrialFxPayload(RegistryFriendlyByteBuf buf) {
		// Reads in write order: name, x, y, z, yaw, seed. Decoded values pass through the
		// normalizing constructor again.
		this(buf.readUtf(32), new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
				buf.readFloat(), buf.readInt());
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeUtf(effect, 32);
		buf.writeDouble(at.x);
		buf.writeDouble(at.y);
		buf.writeDouble(at.z);
		buf.writeFloat(yaw);
		// The seed is a fixed 4 bytes. As a varint, a negative seed would take 5.
		buf.writeInt(seed);
	}

	public static void handle(TrialFxPayload payload, IPayloadContext context) {
		// enqueueWork runs the delivery on the main thread, not the network thread.
		context.enqueueWork(() -> {
			try { // reflection: keep client code out of the server classloading path.
				Class.forName("net.mcreator.bleachcraft.client.trialfx.TrialFxClient")
						.getMethod("accept", TrialFxPayload.class).invoke(null, payload);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				// An exception thrown inside accept arrives wrapped in InvocationTargetException
				// and ends here as a log line.
				BleachcraftMod.LOGGER.warn("Failed to deliver a trial VFX cue", e);
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
