package net.mcreator.bleachcraft.client.vfx;

import java.util.ArrayList;
import java.util.List;

/**
 * Deterministic motion for Senbonzakura Kageyoshi's Gokei.
 *
 * <p>Petals pour from a breaking point into a swirling, shrinking sphere
 * around the centre, are released outward when it collapses, and a
 * column of pillar petals climbs out of the centre. Everything is
 * derived from the seed and petal index alone, so it replays the same
 * on every client.
 */
public final class SenbonzakuraGokeiMotion {

	private SenbonzakuraGokeiMotion() {
	}

	/** Open radius of the sphere. */
	public static final double SPHERE_R = 3.2;
	/** Angular speed of each petal around its own axis, per tick. */
	public static final double SWIRL = 0.32;
	/** Fraction of the open radius left at t=CLOSE. */
	public static final double TIGHT = 0.82;
	/** Petal size multiplier. */
	public static final double SIZE = 1.5;
	/** Number of sphere petals. */
	public static final int COUNT = 2200;
	/** Window of ticks over which the sphere petals arrive on the shell. */
	public static final int POUR = 12;

	/** Ticks a sphere petal flies before reaching the shell. */
	public static final int POUR_SPREAD = 8;
	/** The sphere has closed to TIGHT here. */
	public static final int CLOSE = 20;
	/** Ticks the sphere takes to collapse to nothing after CLOSE. */
	public static final int COLLAPSE = 4;
	/** Outward speed of released sphere petals. */
	public static final double BURST_SPEED = 0.9;
	/** Fraction of velocity kept per tick in free flight. */
	public static final double BURST_KEEP = 0.86;

	/** Upward speed of pillar petals. */
	public static final double PILLAR_SPEED = 1.6;
	/** Radius of the pillar column. */
	public static final double PILLAR_R = 0.8;

	/** Number of pillar petals. */
	public static final int PILLAR = 520;

	/** Sphere radius at tick t: eases down to TIGHT by CLOSE, then collapses to zero. */
	public static double radiusAt(double t) {
		// Eased shrink: at t=0 the radius is 3.2, at t=20 it is 3.2 * 0.82 = 2.624.
		if (t <= CLOSE)
			return SPHERE_R * (1.0 - (1.0 - TIGHT) * ease(t / (double) CLOSE));
		if (t <= CLOSE + COLLAPSE) {
			double u = (t - CLOSE) / (double) COLLAPSE;
			// Quadratic collapse: at t=22 (u=0.5) the radius is 2.624 * 0.75 = 1.968; at t=24 it
			// reaches 0.
			return SPHERE_R * TIGHT * (1.0 - u * u);
		}
		return 0.0;
	}

	/** The tick at which the sphere has collapsed and its petals are released. */
	public static int crushAt() {
		return CLOSE + COLLAPSE;
	}

	/**
	 * One sphere petal's path: its orbit plane (e1, e2), arrival tick,
	 * phase, shell scale, start point, centre and birth tick.
	 */
        public record Course(double[] e1, double[] e2, int arrive, double phase,
			double shell, double[] start, double[] center, int born) {
        }

	/** Derived from the seed and petal index alone. */
	static Course course(int seed, int n, double[] center, double[] from) {
		double u = SenbonzakuraPetalMotion.rand(seed, n, 120) * 2 - 1;
		double a = SenbonzakuraPetalMotion.rand(seed, n, 121) * Math.PI * 2;
		double s = Math.sqrt(1 - u * u);
		double[] axis = {s * Math.cos(a), u, s * Math.sin(a)};
		// The reference axis must not be near parallel to the axis, or the cross product would
		// shrink toward zero; x is used when the axis is within about 26 degrees of vertical.
		double[] ref = Math.abs(axis[1]) < 0.9 ? new double[] {0, 1, 0} : new double[] {1, 0, 0};
		double[] e1 = norm(cross(axis, ref));
		// axis and e1 are unit and perpendicular, so e2 is already unit and (e1, e2) span the
		// orbit plane.
		double[] e2 = cross(axis, e1);
		// arrive is in 0..11, since rand stays below 1.
		int arrive = (int) Math.floor(SenbonzakuraPetalMotion.rand(seed, n, 122) * POUR);
		double phase = SenbonzakuraPetalMotion.rand(seed, n, 123) * Math.PI * 2;
		// Shell scale lies in 0.85..1.15, which thickens the shell.
		double shell = 0.85 + 0.3 * SenbonzakuraPetalMotion.rand(seed, n, 124);
		// Start scattered around the breaking point and lofted upward.
		double[] start = {
				from[0] + (SenbonzakuraPetalMotion.rand(seed, n, 125) - 0.5) * 3.0,
				from[1] + SenbonzakuraPetalMotion.rand(seed, n, 126) * 3.0,
				from[2] + (SenbonzakuraPetalMotion.rand(seed, n, 127) - 0.5) * 3.0};
		// Birth is clamped at 0: a petal arriving at tick 5 is born at tick 0 and flies 5 ticks,
		// not 8.
		return new Course(e1, e2, arrive, phase, shell, start, center,
				Math.max(0, arrive - POUR_SPREAD));
	}

	/** Where a petal is at time t, flown on the quadratic Bezier out of
	 * the start point and around the swirling surface. */
	static double[] sphereAt(Course c, double t) {
		double ang = c.phase + SWIRL * t;
		double r = radiusAt(t) * c.shell;
		double[] on = new double[3];
		for (int q = 0; q < 3; q++)
			on[q] = c.center[q] + (c.e1[q] * Math.cos(ang) + c.e2[q] * Math.sin(ang)) * r;
		// From arrival on the petal is exactly on the swirling shell, so the Bezier ends where the
		// shell path begins.
		if (t >= c.arrive)
			return on; // on the shell
		// Before arrival: a quadratic Bezier from the start point to the
		// current shell point, with its midpoint lifted.
		double u = ease((t - c.born) / (double) Math.max(1, c.arrive - c.born));
		double[] out = new double[3];
		for (int q = 0; q < 3; q++) {
			// The control point is lifted 2.2 on y only, arching the flight upward.
			double mid = (c.start[q] + on[q]) / 2 + (q == 1 ? 2.2 : 0);
			out[q] = (1 - u) * (1 - u) * c.start[q] + 2 * (1 - u) * u * mid + u * u * on[q];
		}
		return out;
	}

	/** The Gokei petal: a private course to the surface, then held on it. */
	public static SenbonzakuraPetalMotion.Petal spherePetal(int seed, int n, double[] center, double[] from) {
		Course c = course(seed, n, center, from);
		SenbonzakuraPetalMotion.Petal p = new SenbonzakuraPetalMotion.Petal(seed, n, c.born,
				new double[3], new double[3], 0, 0, false);
		p.gokei = c;
		p.size *= SIZE;
		p.tone = SenbonzakuraPetalMotion.rand(seed, n, 128) < 0.45 ? 0
				: SenbonzakuraPetalMotion.rand(seed, n, 129) < 0.6 ? 1 : 2;
		p.release = crushAt();
		// Life covers the flight until the collapse at tick 24, plus 14 to 25 ticks of drift
		// afterward.
		p.life = (crushAt() - c.born) + 14 + (int) Math.floor(12 * SenbonzakuraPetalMotion.rand(seed, n, 130));
		// Start at the beginning of its flight, heading along its initial velocity.
		double[] now = sphereAt(c, c.born);
		// Sampling the tick before birth gives a previous position and velocity, so the first
		// frame interpolates and faces along the path.
		double[] before = sphereAt(c, c.born - 1);
		p.x = now[0];
		p.y = now[1];
		p.z = now[2];
		p.ox = before[0];
		p.oy = before[1];
		p.oz = before[2];
		p.vx = now[0] - before[0];
		p.vy = now[1] - before[1];
		p.vz = now[2] - before[2];
		double[] v = norm(new double[] {p.vx, p.vy, p.vz});
		p.hx = v[0];
		p.hy = v[1];
		p.hz = v[2];
		return p;
	}

	/** A pillar petal: rises out of a column over the centre after the collapse. */
	public static SenbonzakuraPetalMotion.Petal pillarPetal(int seed, int n, double[] center) {
		double a = SenbonzakuraPetalMotion.rand(seed, n, 140) * Math.PI * 2;
		double r = PILLAR_R * Math.sqrt(SenbonzakuraPetalMotion.rand(seed, n, 141));
		double sp = PILLAR_SPEED * (0.6 + 0.8 * SenbonzakuraPetalMotion.rand(seed, n, 142));
		// Pillar births land on ticks 24..27; births() recomputes this with the same rand slot
		// 143, so the two must stay in step.
		int born = crushAt() + (int) Math.floor(SenbonzakuraPetalMotion.rand(seed, n, 143) * 4);
		double[] pos = {center[0] + Math.cos(a) * r, center[1] - 0.5 + SenbonzakuraPetalMotion.rand(seed, n, 144),
				center[2] + Math.sin(a) * r};
		// The offset index keeps pillar petal n from sharing an identity with sphere petal n.
		SenbonzakuraPetalMotion.Petal p = new SenbonzakuraPetalMotion.Petal(seed, 100_000 + n, born,
				pos, new double[] {Math.cos(a) * 0.04, sp, Math.sin(a) * 0.04}, 0, 0, false);
		p.life = 14 + (int) Math.floor(10 * SenbonzakuraPetalMotion.rand(seed, n, 145));
		p.tone = SenbonzakuraPetalMotion.rand(seed, n, 146) < 0.6 ? 0 : 1;
		p.size *= SIZE;
		p.gokeiDrift = true;
		return p;
	}

	/** One (possibly future) petal birth, sorted into emission order. */
        public record Birth(boolean pillar, int n, int born, int id) {
        }

	/**
	 * The whole Gokei's petal timeline, sorted by birth tick and then id,
	 * so a cursor can spawn it incrementally. The 2200 sphere petals
	 * converge and are released at the collapse; the 520 pillar petals
	 * climb out of the column just after it.
	 */
	public static List<Birth> births(int seed, double[] center, double[] from) {
		List<Birth> list = new ArrayList<>();
		for (int n = 0; n < COUNT; n++)
			list.add(new Birth(false, n, course(seed, n, center, from).born, n));
		int base = COUNT;
		for (int n = 0; n < PILLAR; n++) {
			// Must match the birth tick that pillarPetal computes, or the cursor would spawn
			// petals at the wrong tick.
			int born = crushAt() + (int) Math.floor(SenbonzakuraPetalMotion.rand(seed, n, 143) * 4);
			list.add(new Birth(true, n, born, base + n));
		}
		// Ties break on the id, so the order is always the same.
		list.sort((a, b) -> a.born != b.born ? Integer.compare(a.born, b.born) : Integer.compare(a.id, b.id));
		return list;
	}

	/** One step: along the course while on the shell, then outward and
	 * drifting once released. */
	static void stepPetal(int seed, SenbonzakuraPetalMotion.Petal p, int t) {
		Course c = p.gokei;
		// The course defines the position outright, and velocity is only the frame difference; it
		// seeds the release launch and the heading.
		if (c != null && t < p.release) {
			// On the shell: set position from the course and turn the
			// heading 90% of the way toward its motion.
			double[] at = sphereAt(c, t);
			p.vx = at[0] - p.x;
			p.vy = at[1] - p.y;
			p.vz = at[2] - p.z;
			p.x = at[0];
			p.y = at[1];
			p.z = at[2];
			double[] v = norm(new double[] {p.vx, p.vy, p.vz});
			// Heading moves 90% toward motion each tick, which smooths sudden turns.
			double k = 0.9;
			double[] h = norm(new double[] {
					p.hx + (v[0] - p.hx) * k, p.hy + (v[1] - p.hy) * k, p.hz + (v[2] - p.hz) * k});
			p.hx = h[0];
			p.hy = h[1];
			p.hz = h[2];
			return;
		}
		if (c != null) {
			// Release: launch outward from the centre, slightly upward.
			double[] out = norm(new double[] {
					p.x - c.center[0] + (SenbonzakuraPetalMotion.rand(seed, p.n, 131) - 0.5) * 0.2,
					p.y - c.center[1] + 0.15,
					p.z - c.center[2] + (SenbonzakuraPetalMotion.rand(seed, p.n, 132) - 0.5) * 0.2});
			// Launch speed lies in 0.45..1.35.
			double sp = BURST_SPEED * (0.5 + SenbonzakuraPetalMotion.rand(seed, p.n, 133));
			p.vx = out[0] * sp;
			p.vy = out[1] * sp;
			p.vz = out[2] * sp;
			// Clearing the course makes every later step take the free-flight branch.
			p.gokei = null;
			p.gokeiDrift = true;
		} else {
			// Free flight: drag, the flow field and a little gravity.
			p.vx *= BURST_KEEP;
			p.vy *= BURST_KEEP;
			p.vz *= BURST_KEEP;
			double[] f = SenbonzakuraPetalMotion.flow(seed, p.x, p.y, p.z, t);
			p.vx += f[0] * 0.02;
			// 0.004 per tick is a constant downward pull.
			p.vy += f[1] * 0.02 - 0.004;
			p.vz += f[2] * 0.02;
		}
		p.x += p.vx;
		p.y += p.vy;
		p.z += p.vz;
		double[] h = norm(new double[] {p.vx, p.vy, p.vz});
		p.hx = h[0];
		p.hy = h[1];
		p.hz = h[2];
	}

	private static double ease(double u) {
		u = Math.min(1, Math.max(0, u));
		// Smoothstep on a clamped input: 0 at 0, 0.5 at 0.5, 1 at 1, with zero slope at both ends.
		return u * u * (3 - 2 * u);
	}

	private static double[] cross(double[] a, double[] b) {
		return new double[] {a[1] * b[2] - a[2] * b[1],
				a[2] * b[0] - a[0] * b[2],
				a[0] * b[1] - a[1] * b[0]};
	}

	private static double[] norm(double[] a) {
		double l = Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
		// A near-zero vector normalises to straight up, so there is no divide by zero and headings
		// always stay defined.
		return l > 1e-9 ? new double[] {a[0] / l, a[1] / l, a[2] / l} : new double[] {0, 1, 0};
	}
}
