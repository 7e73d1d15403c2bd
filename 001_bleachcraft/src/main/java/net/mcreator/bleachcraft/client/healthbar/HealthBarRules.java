package net.mcreator.bleachcraft.client.healthbar;

/** Pure decisions behind the world health bars: eligibility, timing, scoping and smoothing. */
public final class HealthBarRules {

	/** A bar stays up this many ticks after the mob took damage. */
	public static final int DAMAGE_SHOW_TICKS = 100;
	/** Looking keeps bars this many ticks fresh. */
	public static final int LOOK_LINGER_TICKS = 30;
	/**
	 * Fading in takes 5 ticks and fading out takes 10, so bars appear fast and leave slowly.
	 */
	public static final float FADE_IN_PER_TICK = 0.2F;
	public static final float FADE_OUT_PER_TICK = 0.1F;
	/** The shown bar follows the health target by this fraction per tick (~10 ticks to land). */
	public static final float HEALTH_FOLLOW = 0.45F;
	/** Ticks the recent-loss chip holds before draining; it never holds gains. */
	public static final int CHIP_HOLD_TICKS = 12;
	/** Chip drain per tick (2 s to empty a full bar). */
	public static final float CHIP_DRAIN_PER_TICK = 0.025F;
	/**
	 * Snap threshold: once within 0.2% of the target, the shown value lands exactly, so it never
	 * creeps forever.
	 */
	private static final float SETTLE = 0.002F;

	private static final int FULL_RGB = 0x62D98A;
	private static final int HALF_RGB = 0xF2C14E;
	private static final int LOW_RGB = 0xE8504A;

	private HealthBarRules() {}

	/**
	 * Whether any bar may ever be shown for a candidate. Players get no world bar at all
	 * (nameplates suffice); armor stands and invisible mobs stay hidden; entities already shown
	 * on a screen boss bar (ender dragon, wither, mod boss bars) are not duplicated here.
	 * Called every tick for every living entity in range, hence the primitive signature.
	 */
	public static boolean eligible(boolean player, boolean armorStand, boolean invisibleToViewer,
								   boolean hasScreenBossBar) {
		return !player && !armorStand && !invisibleToViewer && !hasScreenBossBar;
	}

	/**
	 * Whether the bar is currently wanted, from client-observed signals. Age arguments are
	 * ticks since the event, negative meaning never. With {@code alwaysWhenAggressive} set,
	 * an aggressive mob keeps its bar regardless of damage or look age.
	 */
	public static boolean wanted(boolean alive, long ticksSinceDamage, long ticksSinceLooked,
								 boolean alwaysWhenAggressive, boolean aggressive) {
		if (!alive)
			return false;
		if (alwaysWhenAggressive && aggressive)
			return true;
		// Negative ages mean the event never happened and never count. Both windows are inclusive
		// at their upper bound.
		return (ticksSinceDamage >= 0 && ticksSinceDamage <= DAMAGE_SHOW_TICKS)
				|| (ticksSinceLooked >= 0 && ticksSinceLooked <= LOOK_LINGER_TICKS);
	}

	/** Eye-ray range test: distance to the box's face (centre distance less half its footprint). */
	public static boolean inRange(double centreDistance, double halfWidth, double maxDistance) {
		// Both terms are floored at 0, so an eye inside a large box counts as distance 0 and
		// passes any non-negative range.
		return Math.max(0.0D, centreDistance - Math.max(0.0D, halfWidth)) <= maxDistance;
	}

	/**
	 * Aim gate: the entity's point (the caller passes its centre vector) lies on the look side
	 * of the eye and within a widening tolerance of the sight ray. The allowance grows with
	 * distance so far mobs are not held to nailing a few pixels. All inputs are the primitives
	 * of the caller's own vectors, so the per-tick scan allocates nothing.
	 */
	public static boolean inLookCone(double dx, double dy, double dz,
									 double lookX, double lookY, double lookZ, double radius) {
		double along = dx * lookX + dy * lookY + dz * lookZ;
		// Points at or behind the eye plane are rejected, so a mob behind the viewer never
		// matches.
		if (along <= 0.0D)
			return false;
		// The square of the distance from the point to the ray, floored at 0 against rounding.
		// This assumes the look vector is unit length.
		double perpendicularSq = Math.max(0.0D, dx * dx + dy * dy + dz * dz - along * along);
		// At 30 blocks the tolerance grows by 0.9 beyond the mob's radius.
		double allowed = Math.max(0.0D, radius) + along * 0.03D;
		return perpendicularSq <= allowed * allowed;
	}

	/** One alpha step toward the wanted value: lock-on fast, release slow. */
	public static float stepAlpha(float alpha, boolean wanted) {
		float next = wanted ? alpha + FADE_IN_PER_TICK : alpha - FADE_OUT_PER_TICK;
		return clamp01(next);
	}

	/** One smoothing step of the shown bar toward the real health (damage drains, healing fills). */
	public static float followHealth(float shown, float target) {
		float next = shown + (target - shown) * HEALTH_FOLLOW;
		// Worked example: from 1.0 toward 0.5, the steps go 0.775, then 0.651, and so on.
		return Math.abs(target - next) <= SETTLE ? target : next;
	}

	/**
	 * One step of the recent-loss chip: it caps the shown bar, freezes for {@code holdTicks}
	 * after a loss, then drains to meet it. Healing settles it instantly.
	 */
	public static float stepChip(float chip, float shown, int holdTicks) {
		// Healing or equal health moves the chip straight down onto the shown bar.
		if (chip <= shown)
			return shown;
		if (holdTicks > 0)
			return chip;
		return Math.max(shown, chip - CHIP_DRAIN_PER_TICK);
	}

	/** Fill colour ramp: green at full health, yellow at half, red when low. */
	public static int fillRgb(float fraction) {
		float f = clamp01(fraction);
		return f >= 0.5F
				? mix(HALF_RGB, FULL_RGB, (f - 0.5F) * 2.0F)
				: mix(LOW_RGB, HALF_RGB, f * 2.0F);
	}

	/** Lit cap of the fill: the base colour pushed 35% toward white. */
	public static int highlightRgb(int rgb) {
		return mix(rgb, 0xFFFFFF, 0.35F);
	}

	/**
	 * World-space bar scale: square-root compressed footprint-or-height, clamped so tiny mobs
	 * keep a legible bar and giants do not get a banner hanging in the air.
	 */
	public static float barScale(double width, double height) {
		// Height is weighted at 0.6 so tall thin mobs do not outscale wide ones. A 1.0-wide,
		// 2.0-tall mob gives size 1.2 and scale about 1.095.
		double size = Math.max(width, height * 0.6D);
		// Scale is floored at 1.0, so every mob is at least 0.025 m per pixel.
		return (float) Math.clamp(Math.sqrt(Math.max(0.0D, size)), 1.0D, 2.2D);
	}

	/** Filled pixel count for a fill fraction of a bar inner width. */
	public static int pixels(float fraction, int inner) {
		// Rounds to the nearest pixel: 0.5 of 40 gives 20, and any fraction under 1/80 gives 0.
		return Math.clamp(Math.round(clamp01(fraction) * inner), 0, inner);
	}

	/** Packs a 24-bit colour with an opacity fraction into ARGB. */
	public static int argb(int rgb, float alpha) {
		int a = Math.clamp(Math.round(clamp01(alpha) * 255.0F), 0, 255);
		return (a << 24) | (rgb & 0xFFFFFF);
	}

	public static float lerp(float from, float to, float t) {
		return from + (to - from) * t;
	}

	static int mix(int from, int to, float t) {
		float k = clamp01(t);
		// Channels are interpolated linearly in sRGB and rounded, so the result stays within
		// 0..255 for t in [0, 1].
		int r = Math.round(((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * k);
		int g = Math.round(((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * k);
		int b = Math.round((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * k);
		return (r << 16) | (g << 8) | b;
	}

	/** Clamps to [0, 1], treating NaN as 0. */
	static float clamp01(float value) {
		return Float.isNaN(value) ? 0.0F : Math.clamp(value, 0.0F, 1.0F);
	}
}
