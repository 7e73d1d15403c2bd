/*
 * Drives the shroud form of the Senbonzakura petals: each petal circles a point above the caster
 * on its own random tilted orbit, and after a counter it lashes toward a marked point. orbit
 * derives a petal's fixed orbit from its seed and index, petal builds the Petal on that orbit, and
 * counter later rewrites its release timing. stepPetal is called once per tick and places the
 * petal with shellAt or lashAt while it is held. It hands the petal a one-time burst once the
 * release tick is reached, then lets it drift on a damped flow field.
 */
package net.mcreator.bleachcraft.client.vfx;

/**
 * Shell motion for the Senbonzakura shroud. Each feather orbits the caster on
 * its own randomly tilted circle. After a counter it leaves the shell with its
 * own lag and lashes toward the marked point.
 */
public final class SenbonzakuraShroudMotion {
	public static final int COUNT = 760;
	public static final int FORM = 4;
	public static final int STANCE = 60;
	public static final int EMIT = 5;
	public static final int LASH = 4;
	public static final int FADE_LEAD = 8;
	public static final double CENTER = 1.05, RADIUS = 1.45, SHELL = 0.18;
	public static final double SPIN = 0.45, RUSH = 3.6, UNFOLD = 0.28;
	public static final double WIDTH = 0.6, BURST = 0.55, SIZE = 1.25;

	private SenbonzakuraShroudMotion() {}

	/**
	 * e1 and e2 are orthonormal vectors spanning the orbit plane, phase is the start angle, r the
	 * shell radius, lag the ticks a petal waits after a counter before leaving, theta the angle of
	 * its offset around the lash line, and spread a value in [0,1) that scales that offset and
	 * picks the tone.
	 */
	public record Orbit(double[] e1, double[] e2, double phase, double r,
			double lag, double theta, double spread) {}

	/**
	 * u is a uniform cosine and a a uniform azimuth, so the tilt axis is spread evenly over the
	 * unit sphere. Salts 150 to 156 give each field its own random draw for the same petal.
	 */
	static Orbit orbit(int seed, int n) {
		double u = SenbonzakuraPetalMotion.rand(seed, n, 150) * 2 - 1;
		double a = SenbonzakuraPetalMotion.rand(seed, n, 151) * Math.PI * 2;
		double s = Math.sqrt(1 - u * u);
		double[] axis = new double[] {s * Math.cos(a), u, s * Math.sin(a)};
		// The reference must not be nearly parallel to the axis, or the cross product would shrink
		// toward zero, so world up is swapped for x once the axis is within about 26 degrees of
		// vertical.
		double[] ref = Math.abs(axis[1]) < 0.9 ? new double[] {0, 1, 0}
				: new double[] {1, 0, 0};
		double[] e1 = norm(cross(axis, ref)), e2 = cross(axis, e1);
		// Lag grows with index as a power of 1.8, so low indices leave almost at once. For
		// example, n=380 with a draw of 0.5 gives 5·(380.5/760)^1.8 ≈ 1.44 ticks, and every lag
		// stays below EMIT.
		return new Orbit(e1, e2,
				SenbonzakuraPetalMotion.rand(seed, n, 152) * Math.PI * 2,
				RADIUS + (SenbonzakuraPetalMotion.rand(seed, n, 153) * 2 - 1) * SHELL,
				EMIT * Math.pow((n + SenbonzakuraPetalMotion.rand(seed, n, 154)) / COUNT, 1.8),
				SenbonzakuraPetalMotion.rand(seed, n, 155) * Math.PI * 2,
				Math.sqrt(SenbonzakuraPetalMotion.rand(seed, n, 156)));
	}

	/**
	 * The angle advances SPIN radians per tick. The radius starts at RUSH for any t at or below 0
	 * and eases in to the petal's own radius by t=FORM.
	 */
	static double[] shellAt(Orbit o, double t) {
		double ang = o.phase + SPIN * t;
		// Example: with r=1.45 at t=2, ease(0.5)=0.5 gives a radius of 1.45+2.15·0.5=2.525.
		double r = o.r + (RUSH - o.r) * (1 - ease(t / FORM));
		double[] out = new double[3];
		for (int q = 0; q < 3; q++)
			out[q] = (o.e1[q] * Math.cos(ang) + o.e2[q] * Math.sin(ang)) * r
					+ (q == 1 ? CENTER : 0);
		return out;
	}

	/**
	 * Until the petal's leave tick (counter tick plus lag) this returns the shell position. After
	 * that it returns a point on a streak that runs from the shell surface facing the mark to the
	 * mark itself.
	 */
	static double[] lashAt(Orbit o, double t, int c, double[] mark) {
		double leave = c + o.lag;
		if (t <= leave) return shellAt(o, t);
		// The direction is taken from the orbit centre, not the origin. If the mark sits exactly
		// on the centre, norm falls back to straight up.
		double[] dir = norm(new double[] {mark[0], mark[1] - CENTER, mark[2]});
		double[] from = new double[] {dir[0] * RADIUS,
				CENTER + dir[1] * RADIUS, dir[2] * RADIUS};
		double u = t - leave, x = o.lag / EMIT;
		// k0 squared is an ease-in, so the head speeds up and reaches the mark exactly FORM ticks
		// after leaving.
		double k0 = Math.min(1, Math.max(0, u / (double) FORM));
		double[] head = new double[3];
		for (int q = 0; q < 3; q++)
			head[q] = from[q] + (mark[q] - from[q]) * k0 * k0;
		// side is the horizontal perpendicular of the lash direction and lift completes the frame.
		// A vertical dir makes the cross product zero, and norm then substitutes up.
		double[] side = norm(cross(new double[] {0, 1, 0}, dir));
		double[] lift = cross(dir, side);
		double w = WIDTH * o.spread * SenbonzakuraPetalMotion.bodyWidth(x);
		// k eases over two ticks from the shell position held at the leave tick to the streak
		// position, so the petal does not jump when it switches paths.
		double c2 = Math.cos(o.theta), s2 = Math.sin(o.theta), k = ease(u / 2.0);
		double[] was = shellAt(o, leave), out = new double[3];
		for (int q = 0; q < 3; q++) {
			double at = head[q] + (side[q] * c2 + lift[q] * s2) * w;
			out[q] = was[q] + (at - was[q]) * k;
		}
		return out;
	}

	/**
	 * Builds a shroud petal with no counter, set to be released at STANCE. Its start position and
	 * previous position both come from the orbit, so the first frame already carries the orbit's
	 * motion.
	 */
	public static SenbonzakuraPetalMotion.Petal petal(int seed, int n) {
		Orbit o = orbit(seed, n);
		SenbonzakuraPetalMotion.Petal p = new SenbonzakuraPetalMotion.Petal(seed, n, 0,
				new double[3], new double[3], 0, 0, false);
		p.shroud = o;
		p.size *= SIZE;
		// Since spread is the square root of a uniform value, roughly 20% of petals get tone 0,
		// 44% tone 1 and 36% tone 2.
		p.tone = o.spread < 0.45 ? 0 : o.spread < 0.8 ? 1 : 2;
		p.counter = -1;
		p.release = STANCE;
		p.fadeFrom = STANCE - FADE_LEAD;
		// Life runs from 68 to 76 ticks, and fading starts 8 ticks before the release at 60.
		p.life = STANCE + FADE_LEAD
				+ (int) Math.round(8 * SenbonzakuraPetalMotion.rand(seed, n, 157));
		// Sampling t=-1 gives a one-tick finite-difference velocity. At both samples the radius is
		// still RUSH.
		double[] now = shellAt(o, 0), before = shellAt(o, -1);
		p.x = now[0];
		p.y = now[1];
		p.z = now[2];
		p.ox = before[0];
		p.oy = before[1];
		p.oz = before[2];
		p.vx = now[0] - before[0];
		p.vy = now[1] - before[1];
		p.vz = now[2] - before[2];
		double[] h = norm(new double[] {p.vx, p.vy, p.vz});
		p.hx = h[0];
		p.hy = h[1];
		p.hz = h[2];
		return p;
	}

	/**
	 * Petals that have already left the shell (shroud cleared) ignore the counter. The mark is
	 * cloned, so the caller may reuse its array.
	 */
	public static void counter(int seed, SenbonzakuraPetalMotion.Petal p, int c, double[] mark) {
		if (p.shroud == null) return;
		p.counter = c;
		p.mark = mark.clone();
		// Example: counter at 20 with lag 1.44 gives ceil(25.44)=26, so fading starts at 18 and
		// life ends between 34 and 42.
		p.release = (int) Math.ceil(c + p.shroud.lag + LASH);
		p.fadeFrom = Math.max(0, p.release - FADE_LEAD);
		p.life = p.release + FADE_LEAD
				+ (int) Math.round(8 * SenbonzakuraPetalMotion.rand(seed, p.n, 158));
	}

	/**
	 * While held, position is set straight from the analytic path and velocity is the change since
	 * the last tick. On the release tick the petal gets one burst, and after that it drifts
	 * freely.
	 */
	static void stepPetal(int seed, SenbonzakuraPetalMotion.Petal p, int t) {
		Orbit o = p.shroud;
		if (o != null && t < p.release) {
			double[] at = p.counter >= 0 ? lashAt(o, t, p.counter, p.mark) : shellAt(o, t);
			p.vx = at[0] - p.x;
			p.vy = at[1] - p.y;
			p.vz = at[2] - p.z;
			p.x = at[0];
			p.y = at[1];
			p.z = at[2];
			double[] v = norm(new double[] {p.vx, p.vy, p.vz});
			// The heading moves 90% of the way toward the new motion direction each tick, which
			// smooths sudden turns such as the switch into the lash.
			double k = 0.90;
			double[] h = norm(new double[] {p.hx + (v[0] - p.hx) * k,
					p.hy + (v[1] - p.hy) * k, p.hz + (v[2] - p.hz) * k});
			p.hx = h[0];
			p.hy = h[1];
			p.hz = h[2];
			return;
		}
		// This branch runs once, on the first tick at or after release. Clearing shroud below
		// sends every later tick to the drift branch.
		if (o != null) {
			double[] out = p.counter >= 0
					? norm(new double[] {p.mark[0], p.mark[1] - CENTER, p.mark[2]})
					: norm(new double[] {p.x, p.y - CENTER, p.z});
			// Speed is BURST after a counter or UNFOLD otherwise, scaled by a factor from 0.5 to
			// 1.5. Countered petals also get seven times the sideways scatter.
			double sp = (p.counter >= 0 ? BURST : UNFOLD)
					* (0.5 + SenbonzakuraPetalMotion.rand(seed, p.n, 159));
			double a = SenbonzakuraPetalMotion.rand(seed, p.n, 160) * Math.PI * 2;
			double j = p.counter >= 0 ? 0.35 : 0.05;
			p.vx = out[0] * sp + Math.cos(a) * j * sp;
			p.vy = out[1] * sp + 0.04;
			p.vz = out[2] * sp + Math.sin(a) * j * sp;
			p.shroud = null;
			p.shroudDrift = true;
		} else {
			// Drift keeps 82% of the velocity each tick, adds a small flow-field push and sinks
			// 0.003 per tick.
			p.vx *= 0.82;
			p.vy *= 0.82;
			p.vz *= 0.82;
			double[] f = SenbonzakuraPetalMotion.flow(seed, p.x, p.y, p.z, t);
			p.vx += f[0] * 0.02;
			p.vy += f[1] * 0.02 - 0.003;
			p.vz += f[2] * 0.02;
		}
		// Both the burst and drift branches fall through to here, so a petal also moves on its
		// release tick, and its heading now follows velocity exactly.
		p.x += p.vx;
		p.y += p.vy;
		p.z += p.vz;
		double[] h = norm(new double[] {p.vx, p.vy, p.vz});
		p.hx = h[0];
		p.hy = h[1];
		p.hz = h[2];
	}

	/**
	 * Smoothstep on a clamped input: 0 at or below 0, 1 at or above 1, with zero slope at both
	 * ends.
	 */
	private static double ease(double u) {
		double v = Math.min(1, Math.max(0, u));
		return v * v * (3 - 2 * v);
	}

	private static double[] cross(double[] a, double[] b) {
		return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2],
				a[0] * b[1] - a[1] * b[0]};
	}

	private static double[] norm(double[] a) {
		double l = Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
		// Near-zero vectors normalise to up rather than dividing by zero.
		return l > 1e-9 ? new double[] {a[0] / l, a[1] / l, a[2] / l} : new double[] {0, 1, 0};
	}
}
