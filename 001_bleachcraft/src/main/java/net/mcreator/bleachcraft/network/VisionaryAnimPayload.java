/*
 * Describes an animation to play on an entity and hands it to a client-side class found by name.
 * The compact constructor clamps every field, so whatever write sends always fits the limits the
 * buffer constructor reads with. The handler calls that class's static handleAnimPacket by
 * reflection on the main thread and logs a warning if the call fails.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Payload telling the client to play a Visionary animation on a given entity.
 *
 * <p>{@code startGameTime} records the world time the animation started, or -1 when no
 * timestamp is known.
 */
public record VisionaryAnimPayload(
		int entityId,
		String animationName,
		int durationTicks,
		boolean forceLoop,
		float animationSpeed,
		long startGameTime) implements CustomPacketPayload {
	/**
	 * This both cuts the name and serves as the wire limit, so a name cut to this length always
	 * encodes.
	 */
	private static final int MAX_ANIMATION_LENGTH = 64;
	private static final int MAX_DURATION_TICKS = 1200;

	public static final Type<VisionaryAnimPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "visionary_anim"));

	public static final StreamCodec<RegistryFriendlyByteBuf, VisionaryAnimPayload> STREAM_CODEC =
			CustomPacketPayload.codec(VisionaryAnimPayload::write, VisionaryAnimPayload::new);

	public VisionaryAnimPayload {
		// Negative ids become 0.
		entityId = Math.max(0, entityId);
		animationName = cleanAnimation(animationName);
		// Negative durations become -1 and large ones are capped, so -7 gives -1 and 5000 gives
		// 1200.
		durationTicks = clampDuration(durationTicks);
		// A speed that is zero, negative, NaN or infinite falls back to 1.0.
		animationSpeed = Float.isFinite(animationSpeed) && animationSpeed > 0.0F ? animationSpeed : 1.0F;
		// Any negative time becomes -1, so the shifted value that write sends is never negative:
		// -5 becomes -1 and is sent as 0.
		startGameTime = startGameTime < 0 ? -1 : startGameTime;
	}

	/** Five-argument form without a start timestamp. */
	public VisionaryAnimPayload(int entityId, String animationName, int durationTicks, boolean forceLoop,
			float animationSpeed) {
		this(entityId, animationName, durationTicks, forceLoop, animationSpeed, -1L);
	}

	public VisionaryAnimPayload(RegistryFriendlyByteBuf buffer) {
		// Fields are read in write's order, and subtracting one undoes the shift, so a sent 0
		// comes back as -1.
		this(buffer.readVarInt(), buffer.readUtf(MAX_ANIMATION_LENGTH), buffer.readVarInt(),
				buffer.readBoolean(), buffer.readFloat(), buffer.readVarLong() - 1L);
	}

	public static void handle(VisionaryAnimPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> applyOnClient(payload.entityId(), payload.animationName(),
				payload.durationTicks(), payload.forceLoop(), payload.animationSpeed(),
				payload.startGameTime()));
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(entityId);
		buffer.writeUtf(animationName, MAX_ANIMATION_LENGTH);
		buffer.writeVarInt(durationTicks);
		buffer.writeBoolean(forceLoop);
		buffer.writeFloat(animationSpeed);
		// Shifted by one so the -1 "no timestamp" value is written as zero.
		buffer.writeVarLong(startGameTime + 1L);
	}

	private static void applyOnClient(int entityId, String animationName, int durationTicks, boolean forceLoop,
			float animationSpeed, long startGameTime) {
		// Reflection means this class has no compile-time link to the client class.
		try {
			Class<?> visionaryAnimationClient =
					Class.forName("net.mcreator.bleachcraft.client.VisionaryAnimationClient");
			visionaryAnimationClient.getMethod("handleAnimPacket", int.class, String.class, int.class,
							boolean.class, float.class, long.class)
					.invoke(null, entityId, animationName, durationTicks, forceLoop, animationSpeed,
							startGameTime);
		} catch (ReflectiveOperationException exception) {
			// ReflectiveOperationException also covers an exception thrown inside
			// handleAnimPacket, so that is logged here too instead of being passed on.
			BleachcraftMod.LOGGER.warn("Failed to apply Visionary animation payload", exception);
		}
	}

	private static String cleanAnimation(String value) {
		String cleaned = value == null ? "" : value.trim();
		// Trimming happens before the length check, so surrounding spaces do not count toward the
		// 64.
		return cleaned.length() <= MAX_ANIMATION_LENGTH ? cleaned : cleaned.substring(0, MAX_ANIMATION_LENGTH);
	}

	private static int clampDuration(int value) {
		if (value < 0)
			return -1;
		return Math.min(value, MAX_DURATION_TICKS);
	}
}
