package net.mcreator.bleachcraft.entity.gillian;

/**
 * Timing, fading and scaling for Gillian's stomp effects. Each impact model is
 * split into ring, dust and flash layers by bone name; ring and dust fade out
 * over their own windows, and the model is scaled from its authored radius to
 * the live one within fixed bounds.
 */
public final class GillianStompMath {
	/** Model for every contact. */
	public static final String IMPACT_MODEL = "gillian_stomp_impact";
	/** Model for the telegraph. */
	public static final String WINDUP_MODEL = "gillian_stomp_windup";
	/** Radius the impact model is authored at. */
	public static final double AUTHORED_RADIUS = 9.0;
	/**
	 * Bounds for scale(): a radius of 27 hits the 2.5 cap; 3 or below hits 0.4.
	 */
	public static final float MIN_SCALE = 0.4F;
	public static final float MAX_SCALE = 2.5F;
	public static final double WINDUP_LENGTH = 0.32;
	public static final double GLINT_HEIGHT = 0.6;
	public static final double GLINT_TOWARD_CAMERA = 1.0;
	public static final float GLINT_SCALE = 0.6F;

	/**
	 * Times are in seconds; shake is the screen-shake strength.
	 */
	public enum Kind {
		/** Telegraph only; no screen shake. */
		WINDUP("gillian_stomp_windup", "gillian_stomp_windup", 0.32, 0.32, 0.34, 0.32, 0.34, 0.0F),
		STOMP("gillian_stomp_impact", "gillian_stomp_impact", 1.4, 0.4, 0.62, 0.7, 1.4, 0.55F),
		BARRAGE("gillian_stomp_impact", "gillian_stomp_barrage", 0.9, 0.27, 0.42, 0.45, 0.9, 0.32F),
		FINISHER("gillian_stomp_impact", "gillian_stomp_finisher", 1.9, 0.62, 0.92, 1.0, 1.9, 0.8F);

		public final String model;
		public final String clip;
		public final double length;
		public final double ringFadeStart;
		public final double ringFadeEnd;
		public final double dustFadeStart;
		public final double dustFadeEnd;
		public final float shake;

		Kind(String model, String clip, double length, double ringFadeStart, double ringFadeEnd, double dustFadeStart, double dustFadeEnd, float shake) {
			this.model = model;
			this.clip = clip;
			this.length = length;
			this.ringFadeStart = ringFadeStart;
			this.ringFadeEnd = ringFadeEnd;
			this.dustFadeStart = dustFadeStart;
			this.dustFadeEnd = dustFadeEnd;
			this.shake = shake;
		}

		/** Whether this kind is an actual contact rather than the telegraph. */
		public boolean impact() {
			return this != WINDUP;
		}

		/**
		 * The longest of the clip and the two fade windows, so no layer is cut off while still
		 * visible.
		 */
		public double lifetime() {
			return Math.max(length, Math.max(ringFadeEnd, dustFadeEnd));
		}

		public float ringAlpha(double ageSeconds) {
			return fade(ringFadeStart, ringFadeEnd, ageSeconds);
		}

		public float dustAlpha(double ageSeconds) {
			return fade(dustFadeStart, dustFadeEnd, ageSeconds);
		}
	}

	/** Uniform scale from the authored radius to the live radius, clamped. */
	public static float scale(float radius) {
		// Non-finite, zero or negative radii keep the authored size.
		if (!Float.isFinite(radius) || radius <= 0.0F) {
			return 1.0F;
		}
		return Math.clamp((float)(radius / AUTHORED_RADIUS), MIN_SCALE, MAX_SCALE);
	}

	/** Fading layer of a model bone, by name prefix. */
	public enum Layer {
		RING, DUST, FLASH
	}

	/**
	 * Any index at or past count - 1 counts as the finisher.
	 */
	public static Kind barrageKind(int index, int count) {
		return index >= count - 1 ? Kind.FINISHER : Kind.BARRAGE;
	}

	/**
	 * Bones named neither ring nor flash fall to DUST.
	 */
	public static Layer layerOf(String bone) {
		if (bone.startsWith("ring"))
			return Layer.RING;
		if (bone.startsWith("flash"))
			return Layer.FLASH;
		return Layer.DUST;
	}

	private GillianStompMath() {
	}

	/**
	 * Linear from 1 at start to 0 at end; 0.4 to 0.62 at age 0.51 gives 0.5. Equal start and end
	 * jump straight from 1 to 0.
	 */
	public static float fade(double start, double end, double age) {
		if (age <= start)
			return 1.0F;
		if (age >= end)
			return 0.0F;
		return (float)(1.0 - (age - start) / (end - start));
	}
}
