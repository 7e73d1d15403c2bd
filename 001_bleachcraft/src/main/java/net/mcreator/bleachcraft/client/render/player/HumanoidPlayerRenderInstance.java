/*
 * Identifies one rendering of a player by UUID and channel, and only preview instances may carry a
 * nonzero discriminator. animationInstanceId mixes the two UUID halves into the low 62 bits with a
 * multiply-xorshift mixer, adding the discriminator for previews. It then stores the channel
 * ordinal in the top two bits.
 */
package net.mcreator.bleachcraft.client.render.player;

import java.util.Objects;
import java.util.UUID;

public record HumanoidPlayerRenderInstance(
		UUID playerId,
		Channel channel,
		long discriminator
) {
	/**
	 * The top two bits hold the ordinal, which is room enough for three channels. FIRST_PERSON
	 * (ordinal 2) sets bit 63, so its ids are negative, and ids from different channels can never
	 * be equal.
	 */
	private static final int CHANNEL_SHIFT = 62;
	private static final long PAYLOAD_MASK = (1L << CHANNEL_SHIFT) - 1L;

	public enum Channel { WORLD, PREVIEW, FIRST_PERSON }

	public HumanoidPlayerRenderInstance {
		Objects.requireNonNull(playerId, "playerId");
		Objects.requireNonNull(channel, "channel");
		if (channel != Channel.PREVIEW && discriminator != 0L)
			throw new IllegalArgumentException("Only preview instances may use a discriminator");
	}

	public static HumanoidPlayerRenderInstance world(UUID playerId) {
		return new HumanoidPlayerRenderInstance(playerId, Channel.WORLD, 0L);
	}

	public static HumanoidPlayerRenderInstance preview(UUID playerId, long previewId) {
		return new HumanoidPlayerRenderInstance(playerId, Channel.PREVIEW, previewId);
	}

	public static HumanoidPlayerRenderInstance firstPerson(UUID playerId) {
		return new HumanoidPlayerRenderInstance(playerId, Channel.FIRST_PERSON, 0L);
	}

	public long animationInstanceId() {
		long uuidMixed = mix64(playerId.getMostSignificantBits())
				^ Long.rotateLeft(mix64(playerId.getLeastSignificantBits()), 29);
		long channelMixed = channel == Channel.PREVIEW ? mix64(discriminator) : 0L;
		long payload = mix64(uuidMixed ^ channelMixed) & PAYLOAD_MASK;
		return payload | ((long) channel.ordinal() << CHANNEL_SHIFT);
	}

	private static long mix64(long value) {
		value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
		value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
		return value ^ (value >>> 31);
	}
}
