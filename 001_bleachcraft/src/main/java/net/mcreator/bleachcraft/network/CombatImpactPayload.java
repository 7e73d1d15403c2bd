/*
 * Carries one combat impact effect: source, sequence and tick, origin, a profile selector, a seed,
 * up to 32 debris samples and a visual style. The compact constructor validates every instance,
 * and both the public constructors and decoding pass through it, so a malformed packet throws
 * while being read. Decoding reads the fixed fields and samples first, then reads a style only
 * when the profile is STYLED; `write` emits the same fields in the same order. Handling defers to
 * a client class located by reflection on the work queue.
 */
package net.mcreator.bleachcraft.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CombatImpactPayload(UUID source, long sequence, long serverTick, Vec3 origin, int profile,
	long seed, List<Sample> samples, Style style) implements CustomPacketPayload {
	/**
	 * BAWA_DIVE and STYLED are the only profile values the constructor accepts; MAX_SAMPLES bounds
	 * the sample list both when building and when decoding; LIFETIME is the ceiling for
	 * `Style.life`.
	 */
	public static final int BAWA_DIVE = 0, STYLED = 1, MAX_SAMPLES = 32, LIFETIME = 40;
	public static final Type<CombatImpactPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "combat_impact"));
	/**
	 * Encodes through the instance `write` method and decodes through the private buffer
	 * constructor, so those two must keep the same field order.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, CombatImpactPayload> STREAM_CODEC = CustomPacketPayload
			.codec((payload, buffer) -> payload.write(buffer), CombatImpactPayload::new);

	public record Sample(Vec3 position, int state, int color) {}

	public record Style(float ringSpacing, int rings, float puffScale, float speed, float size, float alpha,
			float rise, float height, int tint, float tintMix, float debris, float shake, int life) {
		/**
		 * Fixed default style; a BAWA_DIVE payload must carry exactly this value, and it is never
		 * written to the wire.
		 */
		public static final Style BAWA = new Style(2F, 3, 1F, 1F, 1F, 1F, 1F, 0.5F, -1, 0F, 1F, 1F, LIFETIME);

		/**
		 * Rejects any non-finite float and any value outside its range, for example ringSpacing 0
		 * (must be above 0), rings 7 (max 6) or life 41 (max LIFETIME); since `readStyle` builds
		 * through here, bad bytes also fail during decoding.
		 */
		public Style {
			if (!Float.isFinite(ringSpacing) || ringSpacing <= 0F || ringSpacing > 8F || rings < 1 || rings > 6
					|| !Float.isFinite(puffScale) || puffScale < 0F || puffScale > 4F || !Float.isFinite(speed)
					|| speed < 0F || speed > 4F || !Float.isFinite(size) || size <= 0F || size > 6F
					|| !Float.isFinite(alpha) || alpha < 0F || alpha > 2F || !Float.isFinite(rise) || rise < 0F
					|| rise > 6F || !Float.isFinite(height) || height < 0F || height > 4F || tint < -1
					|| tint > 0xFFFFFF || !Float.isFinite(tintMix) || tintMix < 0F || tintMix > 1F
					|| !Float.isFinite(debris) || debris < 0F || debris > 2F || !Float.isFinite(shake)
					|| shake < 0F || shake > 1F || life < 1 || life > LIFETIME) {
				throw new IllegalArgumentException("Invalid impact style");
			}
		}
	}

	/**
	 * Defaults the style to BAWA, which satisfies the check for either profile.
	 */
	public CombatImpactPayload(UUID source, long sequence, long serverTick, Vec3 origin, int profile, long seed,
			List<Sample> samples) {
		this(source, sequence, serverTick, origin, profile, seed, samples, Style.BAWA);
	}

	/**
	 * Record equality compares every component, so a BAWA_DIVE payload whose style differs from
	 * BAWA in any field is rejected; a null sample list throws on `size()`.
	 */
	public CombatImpactPayload {
		Objects.requireNonNull(source);
		Objects.requireNonNull(style);
		if (origin == null || !origin.isFinite() || (profile != BAWA_DIVE && profile != STYLED)
				|| samples.size() > MAX_SAMPLES || (profile == BAWA_DIVE && !style.equals(Style.BAWA))) {
			throw new IllegalArgumentException("Invalid impact");
		}
		// Validation runs on the copy, so later changes to the caller's list cannot affect the
		// stored samples; `List.copyOf` also rejects null elements.
		samples = List.copyOf(samples);
		for (Sample sample : samples) {
			// The squared limit 1024 allows samples up to 32 blocks from the origin: a sample 30
			// away gives 900 and passes, one 33 away gives 1089 and fails.
			if (!sample.position().isFinite() || sample.position().distanceToSqr(origin) > 1024) {
				throw new IllegalArgumentException("Invalid debris sample");
			}
		}
	}

	/**
	 * Java evaluates arguments left to right, so these reads follow the order `write` used.
	 */
	private CombatImpactPayload(RegistryFriendlyByteBuf buf) {
		this(buf, buf.readUUID(), buf.readLong(), buf.readLong(), readVec(buf), buf.readVarInt(), buf.readLong(),
			readSamples(buf));
	}

	/**
	 * This second step exists so the style is read after the samples and only once the profile is
	 * known.
	 */
	private CombatImpactPayload(RegistryFriendlyByteBuf buf, UUID source, long sequence, long serverTick, Vec3 origin,
			int profile, long seed, List<Sample> samples) {
		this(source, sequence, serverTick, origin, profile, seed, samples,
			profile == STYLED ? readStyle(buf) : Style.BAWA);
	}

	private static Vec3 readVec(RegistryFriendlyByteBuf buf) {
		return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
	}

	/**
	 * The count is checked before allocating, so a corrupt count cannot size the list beyond
	 * MAX_SAMPLES.
	 */
	private static List<Sample> readSamples(RegistryFriendlyByteBuf buf) {
		int count = buf.readVarInt();
		if (count < 0 || count > MAX_SAMPLES) {
			throw new IllegalArgumentException("Impact sample budget exceeded");
		}
		ArrayList<Sample> values = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			values.add(new Sample(readVec(buf), buf.readVarInt(), buf.readInt()));
		}
		return values;
	}

	/**
	 * Component order here must match the style block in `write` exactly, including which fields
	 * are varints and which are plain ints.
	 */
	private static Style readStyle(RegistryFriendlyByteBuf buf) {
		return new Style(buf.readFloat(), buf.readVarInt(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
			buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readInt(), buf.readFloat(), buf.readFloat(),
			buf.readFloat(), buf.readVarInt());
	}

	private static void writeVec(RegistryFriendlyByteBuf buf, Vec3 v) {
		buf.writeDouble(v.x);
		buf.writeDouble(v.y);
		buf.writeDouble(v.z);
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeUUID(source);
		buf.writeLong(sequence);
		buf.writeLong(serverTick);
		writeVec(buf, origin);
		buf.writeVarInt(profile);
		buf.writeLong(seed);
		buf.writeVarInt(samples.size());
		for (Sample sample : samples) {
			writeVec(buf, sample.position());
			buf.writeVarInt(sample.state());
			buf.writeInt(sample.color());
		}
		if (profile == STYLED) {
			buf.writeFloat(style.ringSpacing());
			buf.writeVarInt(style.rings());
			buf.writeFloat(style.puffScale());
			buf.writeFloat(style.speed());
			buf.writeFloat(style.size());
			buf.writeFloat(style.alpha());
			buf.writeFloat(style.rise());
			buf.writeFloat(style.height());
			buf.writeInt(style.tint());
			buf.writeFloat(style.tintMix());
			buf.writeFloat(style.debris());
			buf.writeFloat(style.shake());
			buf.writeVarInt(style.life());
		}
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	/**
	 * Runs on the game thread; a missing class or method, or an exception thrown inside `accept`,
	 * is caught as a ReflectiveOperationException and only logged.
	 */
	public static void handle(CombatImpactPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				Class.forName("net.mcreator.bleachcraft.client.vfx.CombatImpactClient")
					.getMethod("accept", CombatImpactPayload.class).invoke(null, payload);
			} catch (ReflectiveOperationException error) {
				BleachcraftMod.LOGGER.warn("Could not display combat impact", error);
			}
		});
	}
}
