/*
 * Builds the feathers of the SHUKEI slash from a stroke table loaded once from a JSON resource on
 * the classpath. Each sample in the table has a time and two 3D points. strokeFeathers lays a band
 * of feathers along each sample's segment and adds wave feathers for samples whose second point is
 * in front and raised. All wave feathers launch together one tick after the last such sample.
 * stepPetal advances a feather each tick. Band feathers hold, get one push along the stroke's
 * tangent and then slow down, with rare peel feathers drifting off instead. Wave feathers wait for
 * launch and then fly out radially.
 */
package net.mcreator.bleachcraft.client.vfx;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * SHUKEI slash motion read from a recorded stroke table. Each stroke sample
 * places a band of feathers between its two points, and samples in front of
 * the caster also throw out wave feathers.
 */
public final class SenbonzakuraShukeiSlashMotion {
	public static final int BAND = 6, HOLD = 2, LIFE_MIN = 4, LIFE_MAX = 7;
	public static final int PEEL_LIFE_MIN = 8, PEEL_LIFE_MAX = 14, WAVE_LIFE = 9;
	public static final double F_IN = 0.7, F_OUT = 1.25, BIAS = 0.8, JITTER = 0.02;
	public static final double BAND_SIZE = 1.2, CARRY = 0.12, DRAG = 0.72;
	public static final double PEEL = 0.04, PEEL_SIZE = 0.6, PEEL_FALL = 0.004;
	/**
	 * Two wave lines per qualifying sample, offset this far outward past the second point.
	 */
	public static final double[] WAVE_LINES = {0.06, 0.2};
	public static final double FRONT = -0.6, WAVE_MIN_Y = 0.3;
	public static final double WAVE_SPEED = 1.0, FINISH_SPEED = 1.2, WAVE_DRAG = 0.82;
	public static final double WAVE_SIZE = 2.0;
	/**
	 * Wave feathers fly horizontally away from this point.
	 */
	public static final double[] SHOULDER = {0.29, 1.29, 0.0};
	public static final int FINISHER = 3;
	public static final String TABLE = "/assets/bleachcraft/vfx/senbon_shukei_slashes.json";

	/**
	 * Cached on first load. The synchronized getter below guards it.
	 */
	private static List<Stroke> strokes;

	private SenbonzakuraShukeiSlashMotion() {}

	public record Stroke(String clip, double hit, double[][] points) {}

	public record Cut(double[] dir, double carry, boolean peel, boolean wave,
			int launch) {}

	/**
	 * Missing or unreadable data throws IllegalStateException. The expected shape is an object
	 * with a strokes array of entries holding clip, hit and points.
	 */
	public static synchronized List<Stroke> strokes() {
		if (strokes != null) return strokes;
		try (InputStream in = SenbonzakuraShukeiSlashMotion.class
				.getResourceAsStream(TABLE)) {
			if (in == null) throw new IllegalStateException("Missing " + TABLE);
			JsonObject doc = JsonParser
					.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
					.getAsJsonObject();
			List<Stroke> out = new ArrayList<>();
			for (JsonElement e : doc.getAsJsonArray("strokes")) {
				JsonObject s = e.getAsJsonObject();
				JsonArray pts = s.getAsJsonArray("points");
				double[][] points = new double[pts.size()][];
				for (int i = 0; i < points.length; i++) {
					JsonArray q = pts.get(i).getAsJsonArray();
					points[i] = new double[q.size()];
					// Rows are copied at whatever length they have, but later code reads index 0
					// as time, 1 to 3 as the first point and 4 to 6 as the second, so each row
					// needs at least seven values.
					for (int c = 0; c < q.size(); c++) points[i][c] = q.get(c).getAsDouble();
				}
				out.add(new Stroke(s.get("clip").getAsString(), s.get("hit").getAsDouble(), points));
			}
			// Cached as an unmodifiable copy.
			strokes = List.copyOf(out);
			return strokes;
		} catch (IOException exception) {
			throw new IllegalStateException("Cannot read " + TABLE, exception);
		}
	}

	/**
	 * Returns the index of the first stroke with this clip, or -1 when the clip is null or not
	 * found.
	 */
	public static int strokeOf(String clip) {
		if (clip == null) return -1;
		List<Stroke> all = strokes();
		for (int k = 0; k < all.size(); k++) if (all.get(k).clip().equals(clip)) return k;
		return -1;
	}

	private record Tangent(double[] dir, double speed) {}

	/**
	 * Central difference of the second point between neighbouring samples, clamped at the ends. A
	 * stroke with one sample gives a zero vector, which normalises to up with speed 0. A zero time
	 * step also gives speed 0.
	 */
	private static Tangent tangent(double[][] pts, int i) {
		double[] a = pts[Math.max(0, i - 1)], b = pts[Math.min(pts.length - 1, i + 1)];
		double[] d = {b[4] - a[4], b[5] - a[5], b[6] - a[6]};
		double dt = b[0] - a[0];
		return new Tangent(norm(d), dt > 0 ? len(d) / dt : 0);
	}

	/** Feathers for stroke k: a band per sample plus wave lines where the stroke passes in front. */
	public static List<SenbonzakuraPetalMotion.Petal> strokeFeathers(int seed, int k) {
		double[][] pts = strokes().get(k).points();
		List<SenbonzakuraPetalMotion.Petal> out = new ArrayList<>();
		// launch stays 0 when no sample qualifies. Otherwise it is one tick past the latest
		// qualifying sample time. Because this test matches the wave test below, every wave
		// feather is born at least one tick before launch.
		int launch = 0;
		for (double[] q : pts)
			if (q[6] < FRONT && q[5] > WAVE_MIN_Y)
				launch = Math.max(launch, (int) Math.ceil(q[0]) + 1);
		for (int i = 0; i < pts.length; i++) {
			double[] q = pts[i];
			double[] g = {q[1], q[2], q[3]}, p = {q[4], q[5], q[6]};
			int born = (int) Math.ceil(q[0]);
			Tangent tan = tangent(pts, i);
			for (int j = 0; j < BAND; j++) {
				// The 16-slot stride keeps band keys per sample distinct, since BAND is 6.
				int n = i * 16 + j;
				// Stratified across the band: f runs from 0.7 to 1.25 along the segment, so it can
				// pass the second point. For example, j=0 with a draw of 0.5 gives
				// 0.7+0.55·0.137≈0.775, and j=5 gives about 1.21.
				double f = F_IN + (F_OUT - F_IN)
						* Math.pow((j + SenbonzakuraPetalMotion.rand(seed, n, 300)) / BAND, BIAS);
				double[] pos = new double[3];
				for (int c = 0; c < 3; c++)
					pos[c] = g[c] + (p[c] - g[c]) * f
							+ (SenbonzakuraPetalMotion.rand(seed, n, 301 + c) - 0.5) * 2 * JITTER;
				SenbonzakuraPetalMotion.Petal pe = new SenbonzakuraPetalMotion.Petal(
						seed, n, born, pos, new double[3], 0, 0, false);
				// About 4% of band feathers peel off instead of settling.
				boolean peel = SenbonzakuraPetalMotion.rand(seed, n, 305) < PEEL;
				// Push is proportional to the stroke's tip speed, capped at the second point's
				// share for feathers beyond it.
				pe.cut = new Cut(tan.dir(), CARRY * tan.speed() * Math.min(f, 1),
						peel, false, 0);
				pe.steady = true;
				pe.steadyFrame = f > 1.02 ? 4
						: (SenbonzakuraPetalMotion.rand(seed, n, 306) < 0.5 ? 0 : 1);
				// Example: f=0.775 and no peel gives a size factor of 1.2·(0.7+0.3875)≈1.305.
				pe.size *= BAND_SIZE * (0.7 + 0.5 * Math.min(f, 1.2)) * (peel ? PEEL_SIZE : 1);
				pe.tone = f > 1.0 ? 0
						: (SenbonzakuraPetalMotion.rand(seed, n, 307) < 0.3 ? 1 : 0);
				// Feathers live HOLD plus 4 to 7 ticks, or plus 8 to 14 when peeling, and start
				// fading right after the hold.
				pe.life = HOLD + (peel
						? PEEL_LIFE_MIN + (int) Math.round((PEEL_LIFE_MAX - PEEL_LIFE_MIN)
								* SenbonzakuraPetalMotion.rand(seed, n, 308))
						: LIFE_MIN + (int) Math.round((LIFE_MAX - LIFE_MIN)
								* SenbonzakuraPetalMotion.rand(seed, n, 308)));
				pe.fadeFrom = HOLD;
				pe.hx = tan.dir()[0];
				pe.hy = tan.dir()[1];
				pe.hz = tan.dir()[2];
				out.add(pe);
			}
			// Reads the same fields as the launch test, since p[1] and p[2] are q[5] and q[6].
			if (p[2] < FRONT && p[1] > WAVE_MIN_Y) {
				double[] outward = norm(new double[] {p[0] - g[0], p[1] - g[1], p[2] - g[2]});
				double sp = k == FINISHER ? FINISH_SPEED : WAVE_SPEED;
				for (int w = 0; w < WAVE_LINES.length; w++) {
					// Offset by 100000 to stay apart from band keys as long as a stroke has fewer
					// than 6250 samples.
					int n = 100000 + i * 8 + w;
					double[] pos = new double[3];
					for (int c = 0; c < 3; c++) pos[c] = p[c] + outward[c] * WAVE_LINES[w];
					// The y component is zeroed before normalising, so wave feathers travel
					// horizontally.
					double[] radial = norm(new double[] {pos[0] - SHOULDER[0], 0,
							pos[2] - SHOULDER[2]});
					SenbonzakuraPetalMotion.Petal pe = new SenbonzakuraPetalMotion.Petal(seed,
							n, born, pos, new double[] {radial[0] * sp, radial[1] * sp,
									radial[2] * sp}, 0, 0, false);
					pe.cut = new Cut(tan.dir(), 0, false, true, launch);
					pe.steady = true;
					pe.steadyFrame = 4;
					pe.size *= WAVE_SIZE * (w == 0 ? 1 : 0.8);
					pe.tone = w == 0 ? 0 : 1;
					// Wave feathers hold until launch and then fade over WAVE_LIFE ticks, so every
					// wave of a stroke leaves in the same tick.
					pe.life = launch - born + WAVE_LIFE;
					pe.fadeFrom = launch - born;
					pe.hx = tan.dir()[0];
					pe.hy = tan.dir()[1];
					pe.hz = tan.dir()[2];
					out.add(pe);
				}
			}
		}
		return out;
	}

	/**
	 * Requires a cut, which every feather from strokeFeathers has. Position changes only through
	 * the velocity integration here.
	 */
	static void stepPetal(int seed, SenbonzakuraPetalMotion.Petal p, int t) {
		Cut c = p.cut;
		int age = t - p.born;
		if (c.wave()) {
			// Frozen up to and including the launch tick, then moved by the preset radial velocity
			// while it decays to 82% each tick.
			if (t <= c.launch()) return;
			p.x += p.vx;
			p.y += p.vy;
			p.z += p.vz;
			p.vx *= WAVE_DRAG;
			p.vy *= WAVE_DRAG;
			p.vz *= WAVE_DRAG;
			return;
		}
		// Band feathers stay still for HOLD ticks after birth.
		if (age < HOLD) return;
		// The one push: peel feathers take half the carry plus a small lift and are released from
		// the steady pose.
		if (age == HOLD) {
			double k = c.peel() ? 0.5 : 1;
			p.vx = c.dir()[0] * c.carry() * k;
			p.vy = c.dir()[1] * c.carry() * k + (c.peel() ? 0.02 : 0);
			p.vz = c.dir()[2] * c.carry() * k;
			if (c.peel()) p.steady = false;
		} else if (c.peel()) {
			// Peel feathers keep 90% of their velocity, pick up flow noise and fall by PEEL_FALL
			// each tick.
			double[] f = SenbonzakuraPetalMotion.flow(seed, p.x, p.y, p.z, t);
			p.vx = p.vx * 0.9 + f[0] * 0.01;
			p.vy = p.vy * 0.9 + f[1] * 0.01 - PEEL_FALL;
			p.vz = p.vz * 0.9 + f[2] * 0.01;
		} else {
			// Other band feathers just slow down, to 72% per tick.
			p.vx *= DRAG;
			p.vy *= DRAG;
			p.vz *= DRAG;
		}
		p.x += p.vx;
		p.y += p.vy;
		p.z += p.vz;
		// Only peel feathers turn to face their motion. The rest keep the tangent heading they
		// were given at birth.
		if (c.peel()) {
			double[] h = norm(new double[] {p.vx, p.vy, p.vz});
			p.hx = h[0];
			p.hy = h[1];
			p.hz = h[2];
		}
	}

	private static double len(double[] a) {
		return Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
	}

	private static double[] norm(double[] a) {
		double l = len(a);
		// Near-zero vectors become up instead of dividing by zero.
		return l > 1e-9 ? new double[] {a[0] / l, a[1] / l, a[2] / l} : new double[] {0, 1, 0};
	}
}
