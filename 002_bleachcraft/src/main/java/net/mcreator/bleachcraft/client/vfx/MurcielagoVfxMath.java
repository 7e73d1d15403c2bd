package net.mcreator.bleachcraft.client.vfx;

import java.util.LinkedHashMap;
import java.util.Map;

import org.joml.Matrix3f;
import org.joml.Quaternionf;

/** Murcielago effects — pure math: clip lengths, glow, palettes with reiatsu tinting, and fade curves.
 * The tinted routes keep their palette ramps and only shift hue by the reiatsu color's difference
 * from murc_base, keeping each color's lightness. */
public final class MurcielagoVfxMath {
	/** effect model names */
	public static final String STREAK = "murc_streak", HIT = "murc_hit", BLAST = "murc_blast",
			SLAM = "murc_slam", GUST = "murc_gust", BLADE = "murc_blade";

	private MurcielagoVfxMath() {
	}

	/** model -> {clip, length seconds} */
	public static final Map<String, Map<String, Double>> CLIPS = new LinkedHashMap<>();
	/** model -> glow */
	public static final Map<String, Float> GLOW = new LinkedHashMap<>();

	static {
		model(STREAK, 1.0f, "streak", 0.12);
		model(HIT, 0.9f, "hit", 0.35, "pierce", 0.45);
		model(BLAST, 0.8f, "blast", 2.0);
		model(SLAM, 0.7f, "slam", 1.4);
		model(GUST, 0.4f, "gust", 0.6);
		model(BLADE, 0.9f, "blade", 0.12, "trail", 0.12);
	}

	/**
	 * Route indices into PREFIX, TINTED, PALETTES and the 5-element glow and fade arrays. ROUTES
	 * must equal their length.
	 */
	public static final int PX = 0, DK = 1, ST = 2, DU = 3, SC = 4, ROUTES = 5;
	public static final String[] PREFIX = {"mu_px_", "mu_dk_", "mu_st_", "mu_du_", "mu_sc_"};
	/** tinted routes follow the reiatsu hue; the rest keep their colors */
	public static final boolean[] TINTED = {true, true, false, false, false};
	/** six colors per route, dark to bright */
	public static final int[][] PALETTES = {
		{0x04140D, 0x0B3D2A, 0x137A52, 0x22D39A, 0x9FF5D6, 0xF4FFFC},
		{0x010504, 0x04140D, 0x08281B, 0x0F5236, 0x1FA877, 0x86F0C8},
		{0x121214, 0x2B2B2F, 0x3F3F44, 0x56565C, 0x707077, 0x8B8B93},
		{0x3A352F, 0x8A8174, 0xA39A8C, 0xBAB1A3, 0xD0C8BB, 0xE4DDD2},
		{0x060606, 0x0F0F10, 0x18181A, 0x202023, 0x28282B, 0x303034},
	};

	private static void model(String name, float glow, Object... clips) {
		Map<String, Double> m = new LinkedHashMap<>();
		// Arguments come in (name, length) pairs. A trailing unpaired name is ignored, and a
		// non-String or non-Number argument throws ClassCastException.
		for (int i = 0; i + 1 < clips.length; i += 2)
			m.put((String) clips[i], ((Number) clips[i + 1]).doubleValue());
		CLIPS.put(name, m);
		GLOW.put(name, glow);
	}

	public static final int MURC_BASE = 0x22D39A; // reference color of the untinted ramps

	/** clip length by name ("streak" -> 0.12); fallback 0.5 for unknown names */
	public static double length(String model, String clip) {
		Map<String, Double> m = CLIPS.get(model);
		Double len = m == null ? null : m.get(clip);
		// An unknown model or clip both give 0.5 s.
		return len == null ? 0.5 : len;
	}
	/** route of a bone by its name prefix, or -1 */
	public static int ownRoute(String bone) {
		if (bone == null)
			return -1;
		// The first matching prefix wins.
		for (int i = 0; i < PREFIX.length; i++)
			if (bone.startsWith(PREFIX[i]))
				return i;
		return -1;
	}

	/**
	 * Palettes for a reiatsu color: tinted routes are shifted toward it, the rest are unchanged.
	 * A negative reiatsu keeps all palettes untouched. */
	public static int[][] palettes(int reiatsu) {
		int[][] out = new int[ROUTES][];
		for (int r = 0; r < ROUTES; r++) {
			out[r] = new int[6];
			for (int i = 0; i < 6; i++)
				out[r][i] = !TINTED[r] || reiatsu < 0 ? PALETTES[r][i] : tinted(PALETTES[r][i], reiatsu);
		}
		return out;
	}

	/** per-route glow: the tinted routes glow, the rest don't */
	public static float[] glows(float glow) {
		// One entry per route, in route order.
		return new float[] {glow, glow, 0, 0, 0};
	}

	/** The color rotated by the hue difference between reiatsu and murc_base, saturation scaled
	 * (at most 1.4x) by their saturation ratio, lightness kept. */
	public static int tinted(int hex, int reiatsu) {
		if (reiatsu < 0)
			return hex & 0xFFFFFF;
		double[] b = hsl(MURC_BASE), r = hsl(reiatsu), c = hsl(hex);
		// The double modulo wraps a negative shifted hue back into [0, 1).
		double h = (((c[0] + r[0] - b[0]) % 1) + 1) % 1; // hue shifted by the delta
		// A base saturation near 0 is floored at 0.001 to avoid division by zero. The result is
		// capped at 1.
		double s = Math.min(1.0, c[1] * Math.min(1.4, r[1] / Math.max(0.001, b[1])));
		double l = c[2];
		// hsl -> rgb
		double ch = (1 - Math.abs(2 * l - 1)) * s, x = ch * (1 - Math.abs(h * 6 % 2 - 1)), m = l - ch / 2;
		double[][] seg = {{ch, x, 0}, {x, ch, 0}, {0, ch, x}, {0, x, ch}, {x, 0, ch}, {ch, 0, x}};
		// The % 6 keeps a hue rounded up to 1.0 in the first segment.
		double[] o = seg[(int) Math.floor(h * 6) % 6];
		int rr = (int) Math.round(Math.clamp(o[0] + m, 0, 1) * 255);
		int gg = (int) Math.round(Math.clamp(o[1] + m, 0, 1) * 255);
		int bb = (int) Math.round(Math.clamp(o[2] + m, 0, 1) * 255);
		return (rr << 16) | (gg << 8) | bb;
	}

	static double[] hsl(int hex) {
		double r = ((hex >> 16) & 255) / 255.0, g = ((hex >> 8) & 255) / 255.0, b = (hex & 255) / 255.0;
		double mx = Math.max(r, Math.max(g, b)), mn = Math.min(r, Math.min(g, b)), l = (mx + mn) / 2, d = mx - mn;
		// Greys have no hue, so hue and saturation are both 0.
		if (d < 1e-6)
			return new double[] {0, 0, l};
		double h = mx == r ? (((g - b) / d) + 6) % 6 : mx == g ? (b - r) / d + 2 : (r - g) / d + 4;
		return new double[] {h / 6, d / (1 - Math.abs(2 * l - 1)), l};
	}

	// --- temporal curves ---

	public static double clamp01(double x) {
		return Math.max(0, Math.min(1, x));
	}

	/** ramp 0->1 linearly from t0 to t1 */
	public static double ramp(double a, double t0, double t1) {
		// The floor on the span keeps t1 <= t0 from dividing by zero. The result is then a step at
		// t0.
		return clamp01((a - t0) / Math.max(1e-6, t1 - t0));
	}

	public static float[] full() {
		return new float[] {1, 1, 1, 1, 1};
	}

	/** BLAST: routes 2 and 4 fade over 1.5..2, route 3 over 1..2 */
	public static float[] blastFades(double a) {
		float ground = (float) (1 - ramp(a, 1.5, 2));
		// Example: a = 1.75 gives routes 2 and 4 at 0.5 and route 3 at 0.25.
		return new float[] {1, 1, ground, (float) (1 - ramp(a, 1, 2)), ground};
	}

	/** SLAM: routes 2 and 4 fade over 1.0..1.4, route 3 over 0.6..1.4 */
	public static float[] slamFades(double a) {
		float ground = (float) (1 - ramp(a, 1.0, 1.4));
		return new float[] {1, 1, ground, (float) (1 - ramp(a, 0.6, 1.4)), ground};
	}

	/** GUST: route 0 fades over 0.4..0.6, route 3 over 0.3..0.6 */
	public static float[] gustFades(double a) {
		float body = (float) (1 - ramp(a, 0.4, 0.6));
		return new float[] {body, 1, 1, (float) (1 - ramp(a, 0.3, 0.6)), 1};
	}

	public static double blastScale(double radius) {
		return radius / BLAST_R;
	}

	public static double slamScale(double radius) {
		return radius / SLAM_R;
	}

	/** Streak along a flight: when stops, it ends on reaching dist; otherwise it lingers up to 0.4s past
	 * dist, fading out between 0.05s and 0.25s over. Length grows with travel up to STREAK_LEN.
	 * Returns {offset, length / STREAK_LEN, fade} or null. */
	public static double[] streak(double travelled, double dist, double speed, double sz, boolean stops) {
		if (travelled < 0 || dist < 1e-4)
			return null;
		if (stops && travelled >= dist)
			return null;
		// Seconds past dist. Speed is floored at 0.001 so a zero speed doesn't divide by zero.
		double over = Math.max(0, (travelled - dist) / Math.max(0.001, speed));
		if (!stops && over > 0.4)
			return null;
		double alpha = 1.0 - ramp(over, 0.05, 0.25);
		if (alpha <= 0)
			return null;
		double len = Math.min(STREAK_LEN, Math.max(0.01, travelled));
		double fade = alpha * ramp(travelled, 0.0, 0.8); // fades in over the first 0.8 travelled
		// The offset trails by LANCE_LEN * sz * 0.15 ≈ 0.45 * sz. For example, travelled = 3 gives
		// a length fraction of 0.5.
		return new double[] {travelled - LANCE_LEN * sz * 0.15, len / STREAK_LEN, fade};
	}

	/** DIVE: trail length grows with travel up to 6, fading in over 0.6 travelled and out at the end of
	 * the dash. Returns {len / 6, fade} or null. */
	public static double[] dive(double p, double dist) {
		if (p < 0 || p > 1 || dist < 1e-4)
			return null;
		double travelled = dist * p;
		// DIVE_WIDTH * 2 = 6 is the full trail length.
		double len = Math.min(DIVE_WIDTH * 2, Math.max(0.01, travelled));
		// Fades out over the last 8% of the dash (p from 0.92 to 1).
		return new double[] {len / (DIVE_WIDTH * 2), ramp(travelled, 0, 0.6) * (1.0 - ramp(p, 0.92, 1.0))};
	}

	/** BLADE: full until range-2, then fades out by range; the trail grows up to BLADE_TRAIL * scale.
	 * Returns {fade, trail / BLADE_TRAIL, trail fade} or null. */
	public static double[] blade(double p, double range, double scale) {
		// !(p >= 0) also rejects NaN.
		if (!(p >= 0) || p > range)
			return null;
		// Example: range 10, p = 9 gives fade 0.5.
		double fade = 1.0 - ramp(p, range - 2, range);
		double len = Math.min(BLADE_TRAIL * scale, p);
		// The trail fraction can reach scale, not 1. Trails of 0.05 or less report 0.
		return new double[] {fade, len > 0.05 ? len / BLADE_TRAIL : 0, fade * ramp(p, 0, 0.5)};
	}

	public static final double LANCE_LEN = 2.99, STREAK_LEN = 6.0, BLADE_TRAIL = 3.0, BLAST_R = 4.0,
			SLAM_R = 3.0, HIT_LEN = 0.35, PIERCE_LEN = 0.45, BLAST_LEN = 2.0, SLAM_LEN = 1.4,
			GUST_LEN = 0.6, THROW_LINGER = 0.4, DIVE_WIDTH = 3.0;

	/** Regrow progress for time t: -1 before t0, 0..1 from t0 to t1, 1..2 over the fade after t1,
	 * NaN from t1+fade+0.05 on. */
	public static double regrowP(double t, double t0, double t1, double fade) {
		// The extra 0.05 s reports p >= 2, which params() treats as no cut. Example: t0 = 0, t1 =
		// 1, fade = 0.5 gives t = 0.5 → 0.5, t = 1.25 → 1.5, and NaN from 1.55.
		if (t >= t1 + fade + 0.05)
			return Double.NaN;
		if (t < t0)
			return -1.0;
		if (t < t1)
			return (t - t0) / Math.max(1e-6, t1 - t0); // 0 -> 1
		return 1.0 + (t - t1) / Math.max(1e-6, fade);	 // 1 -> 2
	}

	/** camera shake amplitude: 2 * tan(strength * 1.4 degrees), strength clamped at 0 */
	public static float shakeAmp(double strength) {
		// Strength 1 gives 2 · tan(1.4°) ≈ 0.049.
		return (float) (2.0 * Math.tan(Math.toRadians(Math.max(0, strength) * 1.4)));
	}

	/** Rotation whose z axis points along -(dx, dy, dz), with +Y up (or +Z when the direction is near
	 * vertical), then rolled about z. A zero or non-finite direction gives only the roll. */
	public static Quaternionf orient(double dx, double dy, double dz, double roll) {
		double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
		if (len < 1e-9 || !Double.isFinite(len))
			return new Quaternionf().rotateZ((float) roll);
		double zx = -dx / len, zy = -dy / len, zz = -dz / len; // forward
		double ux = 0, uy = 1, uz = 0; // up
		// Straight up or down, cross(+Y, fwd) would be near zero. Switching to +Z keeps xl well
		// above 0.
		if (Math.abs(zy) > 0.98) {
			uy = 0;
			uz = 1; // forward nearly parallel to Y
		}
		double xx = uy * zz - uz * zy, xy = uz * zx - ux * zz, xz = ux * zy - uy * zx; // cross(up, fwd)
		double xl = Math.sqrt(xx * xx + xy * xy + xz * xz);
		xx /= xl; xy /= xl; xz /= xl;
		double yx = zy * xz - zz * xy, yy = zz * xx - zx * xz, yz = zx * xy - zy * xx; // cross(fwd, right)
		// JOML takes this constructor column by column, so the columns are right, up and forward.
		// They are orthonormal, as setFromNormalized requires.
		Matrix3f m = new Matrix3f((float) xx, (float) xy, (float) xz,
				(float) yx, (float) yy, (float) yz, (float) zx, (float) zy, (float) zz);
		Quaternionf q = new Quaternionf().setFromNormalized(m);
		if (roll != 0)
			q.rotateZ((float) roll);
		return q;
	}
}
