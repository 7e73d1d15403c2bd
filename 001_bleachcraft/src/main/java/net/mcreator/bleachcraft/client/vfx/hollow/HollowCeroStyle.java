package net.mcreator.bleachcraft.client.vfx.hollow;

/**
 * Data-driven tuning for Hollow cero-family blasts. The scene shapes are shared;
 * these parameters select each blast's charge, beam, release, impact and disc look.
 */
public record HollowCeroStyle(
		/* Stable texture-variant prefix; per-colour ids come from {@link #idFor(int)}. */
		String id,
		/* Optional fixed outline tone for the palette's last slot; negative uses the default tone. */
		int dark,
		boolean distortion,
		/* Pixel-chunk impacts; also forces a longer impact linger. */
		boolean pixelImpacts,
		Timing timing, Charge charge, Beam beam, Release release, Impact impact, Disc disc) {
	/**
	 * Ticks per second used by this record's tick arithmetic; the shown code never reads it, so
	 * changing it alters nothing here.
	 */
	private static final int TPS = 20;

	public enum ChargeStyle {
		NONE, NEEDLES, RIBBONS, TENDRILS, HALO, LIGHTNING
	}

	public enum FadeMode {
		THIN, DETACH
	}

	public record Timing(double charge, double active, double fade) {
	}

	public record Charge(double orb, ChargeStyle style, int needles, int arms, int particles, double gatherRadius,
			double gatherRate, double spiral, double pulse, double compress, boolean halo, boolean lightning) {
	}

	public record Beam(
			/* Beam radius, blocks. */
			double radius, double flare, double cone, double wave, double flow, double corePow, double haze,
			double flicker, double travel, double tip,
			double aspect, double intensity,
			double gain,
			double noise, double hazeGain,
			double rimMode, FadeMode fadeMode) {
		/**
		 * Only corePow is tuned; NaN in travel, noise and hazeGain marks them as not set, and
		 * every other field is zeroed with the DETACH fade.
		 */
		static Beam corePowOnly(double corePow) {
			return new Beam(0, 0,
					0, 0, 0, corePow, 0, 0, Double.NaN, 0, 0, 0, 0, Double.NaN, Double.NaN, 0, FadeMode.DETACH);
		}
	}

	public record Release(double ring, double flash, double time) {
	}

	public record Impact(
			/* Impact-dome size. */
			double dome,
			/* Impact hold in seconds; NaN uses the default from {@link #linger()}. */
			double linger) {
	}

	public record Disc(
			double size, double oval,
			double spin, double pulse,
			double speed,
			double boom, double boomTime) {
	}

	public static final HollowCeroStyle CERO = new HollowCeroStyle("hollow_cero", -1, false, false,
			new Timing(0.7, 1.5, 0.45),
			new Charge(0.24, ChargeStyle.NONE, 0, 0, 0, 0, 0, 0, 10.0, 0.18, false, false),
			new Beam(0.27, 0.5, 0.0, 0.09, 2.4, 1.7, 1.9, 0.04, 0.07, 0.7, 0.0, 0.0,
					0.0, Double.NaN, Double.NaN, 0.0, FadeMode.THIN),
			new Release(1.0, 0.4, 0.0), new Impact(0.5, Double.NaN), null);

	public static final HollowCeroStyle GRAN_REY = new HollowCeroStyle("hollow_gran_rey", 0x03020A,
			true, true,
			new Timing(1.8, 1.0, 2.0),
			new Charge(0.42, ChargeStyle.TENDRILS, 0, 7, 50, 4.0, 0.0, 1.0, 7.0, 0.3, false, false),
			Beam.corePowOnly(1.3),
			new Release(2.2, 0.7, 0.45),
			new Impact(5.5, Double.NaN),
			new Disc(2.2, 0.62, 9.0, 2.5, 20.0, 5.5, 2.0));

	public static final HollowCeroStyle ESCALON_1 = new HollowCeroStyle("hollow_escalon_1",
			-1, false, false,
			new Timing(0.12, 0.2, 0.08),
			new Charge(0.10, ChargeStyle.NEEDLES, 5, 0, 8, 0.6, 0.0, 0.0, 20.0, 0.45, false, false),
			new Beam(0.045, 0.25, 0.0, 0.03, 4.0, 2.0, 1.35, 0.0, 0.015, 0.3, 0.0, 0.0,
					0.0, Double.NaN, Double.NaN, 0.0, FadeMode.THIN),
			new Release(0.6, 0.5, 0.1), new Impact(0.7, 0.3), null);
	public static final HollowCeroStyle ESCALON_2 = new HollowCeroStyle("hollow_escalon_2",
			-1, false, false,
			new Timing(0.20, 0.32, 0.12),
			new Charge(0.32, ChargeStyle.NEEDLES, 7, 0, 24, 1.6, 0.0, 0.0, 12.0, 0.5, false, false),
			new Beam(0.36, 0.9, 0.0, 0.10, 2.2, 1.5, 1.9, 0.0, 0.03, 0.8, 0.0, 0.0,
					0.0, Double.NaN, Double.NaN, 0.0, FadeMode.DETACH),
			new Release(1.4, 0.6, 0.15), new Impact(1.9, 0.3), null);
	public static final HollowCeroStyle ESCALON_3 = new HollowCeroStyle("hollow_escalon_3",
			-1, false, false,
			new Timing(0.55, 0.35, 0.20),
			new Charge(0.42, ChargeStyle.NEEDLES, 9, 0, 46, 2.6, 0.0, 0.0, 14.0, 0.3, false, false),
			new Beam(0.30, 0.3, 6.2, 0.18, 3.0, 1.3, 1.8, 0.0, 0.04, 0.3, 0.0, 0.0,
					0.0, Double.NaN, Double.NaN, 0.0, FadeMode.DETACH),
			new Release(1.2, 0.8, 0.0), new Impact(0.1, Double.NaN), null);

	/**
	 * Accepts short aliases and the full texture-prefix ids; null and unknown names both give
	 * null, so callers must handle a missing style.
	 */
	public static HollowCeroStyle byId(String id) {
		if (id == null)
			return null;
		return switch (id) {
			case "cero", "hollow_cero" -> CERO;
			case "gran_rey", "granrey", "hollow_gran_rey" -> GRAN_REY;
			case "escalon_1", "esc1", "hollow_escalon_1" -> ESCALON_1;
			case "escalon_2", "esc2", "hollow_escalon_2" -> ESCALON_2;
			case "escalon_3", "esc3", "hollow_escalon_3" -> ESCALON_3;
			default -> null;
		};
	}

	// Cero pulse timing, in ticks: 6 pulses at fire+5k, each rising over 0.7 and decaying over 1.3.
	public static final int CERO_FIRE = 14;
	public static final int CERO_END = 44;
	public static final int CERO_EVERY = 5;
	public static final int CERO_WINDOWS = 6;
	/** Cero beam radius, blocks. */
	public static final double CERO_RADIUS = 0.27;
	/** Cero charge orb radius, blocks. */
	public static final double CERO_ORB = 0.24;
	public static final int GRAN_REY_CHARGE = 12;
	public static final int GRAN_REY_FIRE = 48;
	public static final int ESC_FIRE1 = 4;
	public static final int ESC_FIRE2 = 20;
	public static final int ESC_APPEAR = 34;
	public static final int ESC_FIRE3 = 46;

	/** Strongest of the pulse envelopes active at the given tick; zero from tick 46 on. */
	public static double pulseEnv(double tick) {
		double p = 0;
		for (int k = 0; k < CERO_WINDOWS; k++) {
			// A negative d means that pulse has not started yet, and the check below skips it.
			double d = tick - (CERO_FIRE + k * CERO_EVERY);
			if (d >= 0)
				p = Math.max(p, smooth(0, 0.7, d) * Math.exp(-Math.max(0.0, d - 0.7) / 1.3));
		}
		// This hard cut to zero at tick 46 ends the last pulse's tail about 7 ticks after its
		// start. By then its value is already below about 0.01.
		return tick < 46.0 ? p : 0;
	}

	/**
	 * Per-frame cero overrides: beam radius, beam intensity and impact dome all
	 * swell with the pulse envelope.
	 */
	public static HollowArtsCeros.StyleOverrides ceroPulse(double tick) {
		// With p in [0, 1], radius runs from 0.21 to about 0.36 blocks (0.78× to 1.33× of 0.27),
		// intensity from 0.68 to 1.28, and dome from 0.375 to 0.875.
		double p = pulseEnv(tick);
		return HollowArtsCeros.StyleOverrides.of(
				CERO_RADIUS * (0.78 + 0.55 * p), 0.68 + 0.60 * p,
				CERO.impact().dome() * (0.75 + 1.0 * p));
	}

	/** A copy with the given beam radius, beam intensity and impact dome; NaN keeps a value. Self-return when all are NaN. */
	public HollowCeroStyle with(double radius, double intensity, double dome) {
		if (Double.isNaN(radius) && Double.isNaN(intensity) && Double.isNaN(dome))
			return this;
		// Beam and Impact are rebuilt only when one of their own overrides is set, so untouched
		// parts keep the same instances.
		Beam b = beam;
		if (!Double.isNaN(radius) || !Double.isNaN(intensity))
			b = new Beam(Double.isNaN(radius) ? b.radius : radius, b.flare, b.cone, b.wave, b.flow, b.corePow, b.haze,
					b.flicker, b.travel, b.tip, b.aspect, Double.isNaN(intensity) ? b.intensity : intensity, b.gain,
					b.noise, b.hazeGain, b.rimMode, b.fadeMode);
		Impact i = impact;
		// A style with a null Impact stays null, and the dome override is then dropped silently.
		if (!Double.isNaN(dome) && i != null)
			i = new Impact(dome, i.linger);
		return new HollowCeroStyle(id, dark, distortion, pixelImpacts, timing, charge, b, release, i, disc);
	}

	public boolean pixel() {
		return pixelImpacts;
	}

	/** Impact hold, seconds: the style's linger or 0.6, and at least 1.6 for pixel impacts. */
	public double linger() {
		double l = impact != null && !Double.isNaN(impact.linger) ? impact.linger : 0.6;
		return pixel() ? Math.max(l, 1.6) : l;
	}

	public double total() {
		// The total lifetime adds a fixed 0.2 between the fade and the impact linger. For CERO
		// this is 0.7 + 1.5 + 0.45 + 0.2 + 0.6 = 3.45.
		return timing.charge + timing.active + timing.fade + 0.2 + linger();
	}

	public String idFor(int rgb) {
		// The hex part has no zero padding and keeps any bits above 24, so ids are only comparable
		// for the same rgb int.
		return id + "_" + Integer.toHexString(rgb);
	}

	/** Linear palette of 5 RGB stops: the four {@code paletteOf} stops plus an outline
	 * tone in the final slot, which is the style's {@code dark} when set. */
	public double[] palette(int rgb) {
		int[] p = paletteOf(rgb);
		// A negative dark falls back to the shared outline tone; 0 is a valid dark and is used as
		// is.
		int[] hex = {p[0], p[1], p[2], p[3], dark >= 0 ? dark : 0x050508};
		double[] out = new double[5 * 3];
		for (int i = 0; i < 5; ++i)
			for (int c = 0; c < 3; ++c)
				out[i * 3 + c] = col(hex[i] >> (16 - 8 * c) & 0xFF);
		return out;
	}

	/** Four sRGB stops derived from a base colour. */
	public static int[] paletteOf(int rgb) {
		// Darkest -> brightest around the base tone in linear space:
		// {0.22c, c, c+0.45(1-c), c+0.9(1-c)}.
		double[] c = new double[3];
		for (int k = 0; k < 3; ++k)
			c[k] = srgbToLinear(((rgb >> (16 - 8 * k)) & 0xFF) / 255.0);
		double[] deep = new double[3], hot = new double[3], core = new double[3];
		for (int k = 0; k < 3; ++k) {
			deep[k] = c[k] * 0.22;
			hot[k] = c[k] + (1.0 - c[k]) * 0.45;
			core[k] = c[k] + (1.0 - c[k]) * 0.9;
		}
		return new int[] {hex(deep), hex(c), hex(hot), hex(core)};
	}

	/** A channel byte as the float the shaders consume; the sRGB decode is applied twice. */
	public static double col(int channel) {
		// Decoding twice pushes mid tones darker than a single decode would. For example, 128/255
		// gives about 0.216 after one pass and about 0.038 after two. Every palette and tint
		// colour goes through this, so changing it shifts every tint.
		return srgbToLinear(srgbToLinear(channel / 255.0));
	}

	/** A hex colour as three {@link #col} channels plus alpha. */
	public static double[] tint(int hex, double a) {
		return new double[] {col(hex >> 16 & 0xFF), col(hex >> 8 & 0xFF), col(hex & 0xFF), a};
	}

	/** Packs linear channels into an sRGB 0xRRGGBB value. */
	private static int hex(double[] lin) {
		int out = 0;
		for (int k = 0; k < 3; ++k)
			out = out * 256 + (int) Math.round(Math.max(0, Math.min(255, linearToSrgb(lin[k]) * 255.0)));
		return out;
	}

	/** sRGB decode. */
	public static double srgbToLinear(double c) {
		return c < 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
	}

	public static double linearToSrgb(double c) {
		// The exponent 0.41666 is a rounded 1/2.4, so encoding and decoding are close to each
		// other but not exact inverses.
		return c < 0.0031308 ? c * 12.92 : 1.055 * Math.pow(c, 0.41666) - 0.055;
	}

	private static double smooth(double a, double b, double x) {
		// The clamp keeps x outside [a, b] at 0 or 1. If a == b, the division gives ±Infinity or
		// NaN; the shown calls always pass 0 and 0.7.
		double t = Math.min(1.0, Math.max(0.0, (x - a) / (b - a)));
		return t * t * (3 - 2 * t);
	}
}
