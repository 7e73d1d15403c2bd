package net.mcreator.bleachcraft.client.vfx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.IntFunction;

/**
 * Pure model of the Senbonzakura Senkei formation: rings of swords around the
 * caster, calls that send single swords at a mark, and the Ikka launch. Every
 * pose is computed from (seed, index, tick) and the recorded calls, so the
 * model works without a Minecraft client.
 */
public final class SenbonzakuraSenkeiMotion {
	private SenbonzakuraSenkeiMotion() {
	}

	// Four stacked rings of 120 swords each.
	public static final int ROWS = 4, PER_ROW = 120;
	public static final double RADIUS = 12.0, SPIN = 0.012, SWORD = 2.2;
	public static final double[] ROW_Y = { 1.5, 4.2, 6.9, 9.6 };
	// Swords near the start of a row form first, the rest follow by their
	// distance from it; each row starts ROW_LAG ticks after the one below.
	public static final int FORM = 24, ROW_LAG = 2;
	public static final int FORM_STEPS = 4, DURATION = 400;
	public static final double RISE = 0.6;
	// Random extra ticks before each sword dissolves at the end.
	public static final int END = 12;

	public record Call(int i, int c, double[] mark, int fly) {
	}

	// One cast: ring geometry plus the calls and Ikka state recorded so far.
	public static final class Formation {
		public final int seed;
		public final double yaw, radius, spin;
		public final int rows, perRow, form;
		public final double[] rowY;
		public final List<Call> calls = new ArrayList<>();
		public int ikka = -1;
		public double[] mark;
		public int duration;

		Formation(int seed, double yaw, double radius, int rows, int perRow,
				double[] rowY, double spin, int form, int duration) {
			this.seed = seed;
			this.yaw = yaw;
			this.radius = radius;
			this.rows = rows;
			this.perRow = perRow;
			this.rowY = rowY;
			this.spin = spin;
			this.form = form;
			this.duration = duration;
		}

		public int count() {
			return rows * perRow;
		}
	}

	public static Formation senkei(int seed, double yaw) {
		return new Formation(seed, yaw, RADIUS, ROWS, PER_ROW, ROW_Y, SPIN, FORM, DURATION);
	}

	static double slotAngle(Formation f, int i) {
		int row = i / f.perRow, k = i % f.perRow;
		// Odd rows are shifted by half a slot so their swords sit between those of the row below;
		// with 120 per row that is 1.5 degrees.
		return f.yaw + Math.PI / 2 + (k + 0.5 * (row % 2)) / f.perRow * Math.PI * 2;
	}

	public static int formAt(Formation f, int i) {
		int row = i / f.perRow, k = i % f.perRow;
		// Distance from slot 0 around the ring, as a fraction of half the row: k = 30 gives 0.5,
		// so with FORM 24 it forms on tick 12, plus 2 ticks per row above.
		double off = Math.min(k, f.perRow - k) / (f.perRow / 2.0);
		return (int) Math.floor(off * f.form) + row * ROW_LAG;
	}

	public static double[] slot(Formation f, int i, double t) {
		int row = i / f.perRow;
		// Odd rows spin the other way; at SPIN 0.012 a ring turns once in about 524 ticks.
		double a = slotAngle(f, i) + (row % 2 == 1 ? -1 : 1) * f.spin * t;
		return new double[] { Math.cos(a) * f.radius, f.rowY[row], Math.sin(a) * f.radius };
	}

	/** Scale over the first FORM_STEPS ticks after a sword forms. */
	static double formScale(int age) {
		if (age < 0)
			return 0;
		if (age >= FORM_STEPS)
			return 1;
		return new double[] { 0.35, 0.6, 0.85, 1.0 }[age];
	}

	// Call: a sword pulls inward and aims, flies at the mark, sticks there, then
	// stays hidden until it reforms in the ring.
	public static final int CALL_FIRST = 34;
	public static final int CALL_GAP_MIN = 6, CALL_GAP_MAX = 10;
	public static final int CALL_AIM = 5, CALL_FLY_MIN = 3, CALL_FLY_MAX = 10, CALL_STICK = 10, REFORM = 30;
	public static final double CALL_PULL = 1.2, PIERCE = 1.0, CALL_SPEED = 2.5;

	static double[] pulledOut(Formation f, int i, int c) {
		double[] base = slot(f, i, c);
		double[] inward = norm(new double[] { -base[0], 0, -base[2] });
		return new double[] { base[0] + inward[0] * CALL_PULL,
				base[1] + inward[1] * CALL_PULL, base[2] + inward[2] * CALL_PULL };
	}

	// Flight ticks from the pulled-out position to just short of the mark,
	// clamped to the call's flight limits.
	public static int callFly(Formation f, int i, int c, double[] mark) {
		double[] from = pulledOut(f, i, c);
		double[] d = norm(sub(mark, from));
		// PIERCE - 1.1 is negative, so the end point sits 0.1 short of the mark along the flight
		// line, on the caster's side.
		double[] center = { mark[0] + d[0] * (PIERCE - 1.1), mark[1] + d[1] * (PIERCE - 1.1),
				mark[2] + d[2] * (PIERCE - 1.1) };
		// Example: 20 blocks at CALL_SPEED 2.5 gives 8 ticks; anything under 7.5 blocks clamps up
		// to 3, over 25 clamps down to 10.
		int fly = (int) Math.ceil(len(sub(center, from)) / CALL_SPEED);
		return Math.min(CALL_FLY_MAX, Math.max(CALL_FLY_MIN, fly));
	}

	/**
	 * Records one call and returns the tick at which the sword reaches the mark.
	 */
	public static int call(Formation f, int i, int c, double[] mark) {
		int fly = callFly(f, i, c, mark);
		// The mark is cloned so later changes to the caller's array do not move a recorded call.
		f.calls.add(new Call(i, c, mark.clone(), fly));
		return c + CALL_AIM + fly;
	}

	public static int callGap(Formation f, int n) {
		// seeded gap of CALL_GAP_MIN to CALL_GAP_MAX ticks
		return CALL_GAP_MIN
				+ (int) Math.floor(SenbonzakuraPetalMotion.rand(f.seed, n, 131)
						* (CALL_GAP_MAX - CALL_GAP_MIN + 1));
	}

	// Ikka: every remaining sword pulls inward and turns toward the mark, then
	// each launches at it on its own jittered tick.
	public static final int IKKA_AIM = 14, LAUNCH_SPREAD = 6, IKKA_ACCEL = 4;
	public static final double IKKA_PULL = 0.6, IKKA_SPEED = 2.4, IKKA_SCATTER = 0.45, GLINT = 0.04;
	// Petals in one sword's scatter burst.
	public static final int SCATTER = 8;

	public static void ikka(Formation f, int c) {
		f.ikka = c;
		f.mark = null;
	}

	/** Sets the mark the launched swords fly to. */
	public static void launch(Formation f, double[] mark) {
		f.mark = mark.clone();
	}

	/** Jittered launch tick, IKKA_AIM to IKKA_AIM + LAUNCH_SPREAD - 1 ticks after the Ikka. */
	public static int launchAt(Formation f, int i) {
		// The floor of rand times 6 gives 0 to 5, assuming rand returns a value in [0, 1).
		return f.ikka + IKKA_AIM + (int) Math.floor(SenbonzakuraPetalMotion.rand(f.seed, i, 91) * LAUNCH_SPREAD);
	}

	// Launch target: the mark plus a small seeded per-sword scatter.
	static double[] aimPoint(Formation f, int i, double[] mark) {
		double a = SenbonzakuraPetalMotion.rand(f.seed, i, 92) * Math.PI * 2;
		// The square root spreads the scatter evenly over the disc instead of bunching it at the
		// centre.
		double r = IKKA_SCATTER * Math.sqrt(SenbonzakuraPetalMotion.rand(f.seed, i, 93));
		return new double[] {
				mark[0] + Math.cos(a) * r,
				mark[1] + (SenbonzakuraPetalMotion.rand(f.seed, i, 94) - 0.5) * IKKA_SCATTER,
				mark[2] + Math.sin(a) * r };
	}

	/** Distance covered after u launch ticks: accelerates for IKKA_ACCEL ticks, then cruises at IKKA_SPEED. */
	static double flown(double u) {
		if (u <= 0)
			return 0;
		if (u < IKKA_ACCEL)
			return IKKA_SPEED * u * u / (2.0 * IKKA_ACCEL);
		return IKKA_SPEED * (u - IKKA_ACCEL / 2.0);
	}

	static double flightTicks(double d) {
		// Inverse of flown: 4.8 is the distance covered while accelerating; 12 blocks takes 12 /
		// 2.4 + 2 = 7 ticks.
		double accel = IKKA_SPEED * IKKA_ACCEL / 2;
		return d <= accel ? Math.sqrt(2.0 * IKKA_ACCEL * d / IKKA_SPEED)
				: d / IKKA_SPEED + IKKA_ACCEL / 2.0;
	}

	/** Launch path: start point, end point and flight time in ticks. */
	static double[][] flight(Formation f, int i) {
		double[] base = slot(f, i, f.ikka);
		double[] inward = norm(new double[] { -base[0], 0, -base[2] });
		double[] from = { base[0] + inward[0] * IKKA_PULL,
				base[1] + inward[1] * IKKA_PULL, base[2] + inward[2] * IKKA_PULL };
		double[] to = aimPoint(f, i, f.mark);
		double d = len(sub(to, from));
		return new double[][] { from, to, { flightTicks(d) } };
	}

	public record Pose(double[] pos, double[] dir, double scale, int frame, double[] gone) {
	}

	/** Full motion at absolute tick t, or null once the sword is gone. */
	public static Pose pose(Formation f, int i, int t, IntFunction<double[]> markAt) {
		// Once Ikka has started, the ring pose is frozen at the Ikka tick; swords not visible then
		// never launch.
		if (f.ikka >= 0 && t >= f.ikka) {
			Pose at = poseRest(f, i, f.ikka);
			if (at == null || at.scale <= 0)
				return null;
			int u = t - f.ikka;
			int launchTick = launchAt(f, i);
			double[] live = markAt != null
					? markAt.apply(Math.min(t, f.ikka + IKKA_AIM)) : f.mark;
			// Without a launch mark the sword keeps holding its pulled-in aim pose even past its
			// launch tick.
			if (t < launchTick || f.mark == null) {
				double k = ease(u / (double) IKKA_AIM);
				double[] base = slot(f, i, f.ikka);
				double[] inward = norm(new double[] { -base[0], 0, -base[2] });
				double[] pos = { base[0] + inward[0] * IKKA_PULL * k,
						base[1] + inward[1] * IKKA_PULL * k,
						base[2] + inward[2] * IKKA_PULL * k };
				double[] to = live != null ? norm(sub(live, pos)) : REST.clone();
				double[] dir = turn(REST, to, k);
				int frame = k > 0.5 && SenbonzakuraPetalMotion.rand(f.seed, i, 95 + Math.floorDiv(t, 3)) < 0.2 ? 1
						: 0;
				return new Pose(pos, dir, at.scale, frame, null);
			}

			double[][] fl = flight(f, i);
			double[] from = fl[0];
			double[] to = fl[1];
			double[] dir = norm(sub(to, from));
			double T = fl[2][0], v = t - launchTick;
			// On the first tick at or past arrival, scale 0 and gone = to signal the burst point;
			// after that the sword is gone.
			if (v >= T)
				return v < T + 1.0 ? new Pose(to, dir, 0.0, 2, to) : null;
			double s = flown(v);
			return new Pose(
					new double[] { from[0] + dir[0] * s, from[1] + dir[1] * s, from[2] + dir[2] * s },
					dir, 1.0, 2, null);
		}
		return poseRest(f, i, t);
	}

	/** Resting direction: the blade points straight down. */
	public static final double[] REST = { 0, -1, 0 };

	/** Rotates from toward to by the fraction k of the angle between them. */
	static double[] turn(double[] from, double[] to, double k) {
		double ang = Math.acos(Math.min(1, Math.max(-1, from[0] * to[0] + from[1] * to[1] + from[2] * to[2])));
		if (ang < 1e-9)
			return to.clone();
		double[] axis = cross(from, to);
		double al = len(axis);
		// Antiparallel vectors have a zero cross product, so a fallback axis is chosen; the z axis
		// covers a from along x.
		if (al < 1e-9) { // antiparallel: any axis perpendicular to from
			axis = cross(from, new double[] { 1, 0, 0 });
			al = len(axis);
			if (al < 1e-9) {
				axis = cross(from, new double[] { 0, 0, 1 });
				al = len(axis);
			}
		}
		axis = new double[] { axis[0] / al, axis[1] / al, axis[2] / al };
		double a = ang * k, ca = Math.cos(a), sa = Math.sin(a);
		double[] kxv = cross(axis, from);
		double kd = axis[0] * from[0] + axis[1] * from[1] + axis[2] * from[2];
		return norm(new double[] {
				from[0] * ca + kxv[0] * sa + axis[0] * kd * (1 - ca),
				from[1] * ca + kxv[1] * sa + axis[1] * kd * (1 - ca),
				from[2] * ca + kxv[2] * sa + axis[2] * kd * (1 - ca) });
	}

	private static double[] cross(double[] a, double[] b) {
		return new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
	}

	static Pose poseRest(Formation f, int i, int t) {
		int born = formAt(f, i);
		double[] up = REST.clone();
		if (t < born)
			return new Pose(slot(f, i, t), up, 0, 0, null);

		// An active call overrides the ring position; finished calls push back
		// the tick at which the sword reforms.
		int reformFrom = -1;
		for (Call cl : f.calls) {
			// Calls placed after t are ignored, so poses stay correct when replayed for an earlier
			// tick.
			if (cl.i != i || cl.c > t)
				continue;
			int u = t - cl.c, flyEnd = CALL_AIM + cl.fly, stickEnd = flyEnd + CALL_STICK;
			double[] pulled = pulledOut(f, i, cl.c);
			double[] d = norm(sub(cl.mark, pulled));
			double[] center = { cl.mark[0] + d[0] * (PIERCE - 1.1), cl.mark[1] + d[1] * (PIERCE - 1.1),
					cl.mark[2] + d[2] * (PIERCE - 1.1) };
			if (u < CALL_AIM) { // pull inward and turn toward the mark
				double k = ease(u / (double) CALL_AIM);
				double[] base = slot(f, i, cl.c);
				double[] inward = norm(new double[] { -base[0], 0, -base[2] });
				double[] pos = { base[0] + inward[0] * CALL_PULL * k,
						base[1] + inward[1] * CALL_PULL * k, base[2] + inward[2] * CALL_PULL * k };
				double[] to = norm(sub(cl.mark, pos));
				return new Pose(pos, turn(REST, to, k), 1, 1, null);
			}
			if (u < flyEnd) { // quadratic flight to the point just short of the mark
				double k = (double) (u - CALL_AIM) / cl.fly;
				double e = k * k;
				return new Pose(new double[] {
						pulled[0] + (center[0] - pulled[0]) * e, pulled[1] + (center[1] - pulled[1]) * e,
						pulled[2] + (center[2] - pulled[2]) * e }, d, 1, 2, null);
			}
			if (u < stickEnd)
				return new Pose(center, d, 1, 0, null);
			// The single tick after sticking reports gone = center, where the scatter burst
			// starts.
			if (u == stickEnd)
				return new Pose(center, d, 0, 0, center);
			// hidden until the reform delay has passed
			reformFrom = Math.max(reformFrom, cl.c + stickEnd + REFORM);
		}
		if (reformFrom >= 0 && t < reformFrom)
			return new Pose(slot(f, i, t), up, 0, 0, null);
		// A reformed sword replays the formScale growth from its reform tick.
		int age = t - Math.max(born, reformFrom);

		// each sword dissolves on its own seeded tick after the duration
		int end = f.duration + (int) Math.floor(SenbonzakuraPetalMotion.rand(f.seed, i, 96) * END);
		if (t > end)
			return null;
		double[] at = slot(f, i, t);
		double rise = (1 - formScale(age)) * RISE;
		// On its end tick the sword reports scale 0 and gone = its slot, then returns null from
		// the next tick.
		if (t == end)
			return new Pose(at, up, 0, 0, at);
		int glint = SenbonzakuraPetalMotion.rand(f.seed, i, 97 + Math.floorDiv(t, 3)) < GLINT ? 1 : 0;
		return new Pose(new double[] { at[0], at[1] - rise, at[2] }, up, formScale(age), glint, null);
	}

	public static int pick(Formation f, int t, int n) {
		// Every group of `rows` picks shares one seeded row order, so consecutive picks cycle
		// through all rows before one repeats.
		int rows = f.rows, per = f.perRow, g = n / rows;
		// Rows are visited in a seeded order per group of picks, starting from a
		// spread-out slot; -1 when no formed sword is free.
		Integer[] order = new Integer[rows];
		for (int r = 0; r < rows; r++)
			order[r] = r;
		Arrays.sort(order, Comparator
				.comparingDouble((Integer r) -> SenbonzakuraPetalMotion.rand(f.seed, g * rows + r, 132))
				.thenComparingInt(r -> r));
		int row0 = order[n % rows];
		// Stepping by the golden ratio fraction spreads successive starting slots around the ring;
		// the seeded term adds up to 0.2 of a turn of jitter.
		int k0 = (int) Math.floor(((n * 0.6180339887498949 + SenbonzakuraPetalMotion.rand(f.seed, n, 130) * 0.2) % 1.0)
				* per);
		for (int rr = 0; rr < rows; rr++) {
			int row = (row0 + rr) % rows;
			for (int kk = 0; kk < per; kk++) {
				int i = row * per + (k0 + kk) % per;
				// Skips swords still within 4 ticks of forming.
				if (t >= formAt(f, i) + 4 && !busy(f, i, t))
					return i;
			}
		}
		return -1;
	}

	/**
	 * True while sword i is engaged by a call, including its reform time.
	 */
	public static boolean busy(Formation f, int i, int t) {
		for (Call cl : f.calls)
			if (cl.i == i && t >= cl.c && t < cl.c + CALL_AIM + cl.fly + CALL_STICK + REFORM + 4)
				return true;
		return false;
	}

	/** Seed for one sword's scatter burst at tick t. */
	public static int scatterSeed(int seed, int i, int t) {
		return seed + (i + 1) * 92821 + t * 7919;
	}

	public static SenbonzakuraPetalMotion.Petal[] scatterBurst(int seed, double[] at, double[] dir, int born) {
		// The burst size is fixed at 8, the value of SCATTER.
		SenbonzakuraPetalMotion.Petal[] out = new SenbonzakuraPetalMotion.Petal[8];
		for (int n = 0; n < out.length; n++) {
			double along = (SenbonzakuraPetalMotion.rand(seed, n, 98) - 0.5) * SWORD;
			double a = SenbonzakuraPetalMotion.rand(seed, n, 99) * Math.PI * 2;
			double sp = 0.05 + 0.1 * SenbonzakuraPetalMotion.rand(seed, n, 100);
			double[] pos = { at[0] + dir[0] * along, at[1] + dir[1] * along, at[2] + dir[2] * along };
			double[] vel = { Math.cos(a) * sp, 0.03 + 0.05 * SenbonzakuraPetalMotion.rand(seed, n, 101),
					Math.sin(a) * sp };
			SenbonzakuraPetalMotion.Petal p = SenbonzakuraPetalMotion.free(seed, n, born, pos, vel);
			p.life = 12 + (int) Math.floor(10 * SenbonzakuraPetalMotion.rand(seed, n, 102));
			p.tone = SenbonzakuraPetalMotion.rand(seed, n, 103) < 0.5 ? 0 : 1;
			out[n] = p;
		}
		return out;
	}

	/** Number of launched swords arriving on each tick after the Ikka. */
	public static int[] strikes(Formation f) {
		// Arrivals 60 or more ticks after the Ikka are not counted.
		int[] out = new int[60];
		for (int i = 0; i < f.count(); i++) {
			// only swords visible at the Ikka are launched
			Pose at = poseRest(f, i, f.ikka);
			if (at == null || at.scale <= 0)
				continue;
			// Flight time is rounded up to the whole tick on which pose reports the arrival.
			int arrive = launchAt(f, i) + (int) Math.ceil(flight(f, i)[2][0]) - f.ikka;
			if (arrive >= 0 && arrive < out.length)
				out[arrive]++;
		}
		return out;
	}

	private static double ease(double u) {
		double v = Math.min(1, Math.max(0, u));
		return v * v * (3 - 2 * v);
	}

	private static double len(double[] a) {
		return Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
	}

	private static double[] sub(double[] a, double[] b) {
		return new double[] { a[0] - b[0], a[1] - b[1], a[2] - b[2] };
	}

	private static double[] norm(double[] a) {
		double l = len(a);
		// A zero-length vector maps to straight up instead of dividing by zero.
		return l > 1e-9 ? new double[] { a[0] / l, a[1] / l, a[2] / l } : new double[] { 0, 1, 0 };
	}
}
