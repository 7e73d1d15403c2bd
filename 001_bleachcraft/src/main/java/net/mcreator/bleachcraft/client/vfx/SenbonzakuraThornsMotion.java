package net.mcreator.bleachcraft.client.vfx;

import java.util.Arrays;

/**
 * Motion of the Senbonzakura thorns: three hornet heads rise in a ring and
 * then chase a goal point, and each head drags a stream of petals along its
 * recorded path. A vortex circle of petals spins on the ground meanwhile and
 * lifts away petal by petal.
 * <p>
 * The petals are {@link SenbonzakuraPetalMotion} petals driven by the paths
 * and wells computed here.
 */
public final class SenbonzakuraThornsMotion {

	private SenbonzakuraThornsMotion() {}

	// -- hornets ----------------------------------------------------------

	/** Number of hornet heads, each with its own petal stream. */
	public static final int STREAMS = 3;
	/** Rise phase ticks. */
	public static final int RING_TICKS = 12;
	/** Chase phase ticks. */
	public static final int CHASE_TICKS = 100;
	/** Drift-out ticks after the chase. */
	public static final int END_TICKS = 12;

	// -- the rest circle ---------------------------------------------------

	/** Circle radius in blocks. */
	public static final double CIRCLE_R = 2.6;
	/** ± radius jitter — petals occupy a band, not a rim. */
	public static final double CIRCLE_W = 0.30;
	/** Base height above the feet. */
	public static final double CIRCLE_Y = 0.14;
	/** Height jitter. */
	public static final double CIRCLE_LIFT = 0.10;
	/** Orbit speed (rad/tick), varied ±25% per petal. */
	public static final double CIRCLE_SPIN = 0.09;
	/** Petal size multiplier on the circle. */
	public static final double CIRCLE_SIZE = 1.2;

	// -- the blooming vortex ----------------------------------------------

	/** Tick the refill feed starts. */
	public static final int CIRCLE_FORM = 6;
	/** Ring-out petals, born in the first ticks. */
	public static final int CIRCLE_COUNT = 1400;
	/** Refill petals born per tick. */
	public static final int FEED = 38;
	/** Ticks a petal stays on the circle before it lifts. */
	public static final int ON_MIN = 18;
	public static final int ON_MAX = 44;
	/** Ticks of lift before the petal is released (inclusive range). */
	public static final int LIFT_MIN = 8;
	public static final int LIFT_MAX = 14;
	/** Lift speed, acceleration and outward drift per tick. */
	public static final double LIFT_V = 0.05;
	public static final double LIFT_ACC = 0.012;
	public static final double LIFT_OUT = 0.02;

	/** Ticks before the heads start to rise. */
	public static final int EMERGE = 3;

	public static final double RISE_SPIN = 0.42;       // rad/tick added during the rise
	public static final double RISE_HEIGHT = 2.4;      // height reached by the rise
	public static final double RING_RADIUS = 3.0;      // radius the rise widens to
	public static final double[] SPEED = {1.15, 1.30, 1.45};
	public static final double[] STEER = {0.12, 0.14, 0.16};
	public static final double PASS = 1.5;             // commit: pass window
	public static final double CATCH = 2.0;            // commit: inside window
	public static final int[] COMMIT = {5, 4, 5};      // ticks turn-blocked after pass/miss
	public static final double LOCK = 1.0;             // close-range target lock gain
	public static final double LOCK_RANGE = 7.0;       // blocks where lock-on engages
	public static final double LEAD = 0.5;             // lead pursuit factor
	public static final double LEAD_MAX = 8.0;         // lead cap
	public static final double LEAD_JUMP = 1.5;        // goal jumps beyond this are ignored
	public static final double SWIRL = 0.10;           // lateral weaving
	public static final double SWIRL_RATE = 0.20;      // weave phase rate
	public static final double SWIRL_NEAR = 2.0;       // weave fades in past this range
	public static final double SWIRL_FAR = 6.0;        // ...and is full here
	public static final double SEPARATION = 1.6;       // heads closer than this repel
	public static final double SEPARATE = 0.15;        // separation gain
	public static final double FLOOR = 0.80;           // heads never dive into the ground
	public static final double ORBIT = 0.7;            // orbit radius around the goal
	public static final double ORBIT_RATE = 0.12;      // orbit rate
	public static final double END_DRAG = 0.86;        // drift-out velocity drag
	public static final double EASE = 0.75;            // steering acceleration smoothing

	// -- the petal streams ------------------------------------------------

	/** Petals per stream. */
	public static final int COUNT = 2400;
	/** Lag of the last petal behind its head, in ticks. */
	public static final double EMIT = 16.0;
	/** Stream body radius. */
	public static final double RADIUS = 0.9;
	/** Flattening of the body cross-section. */
	public static final double FLAT = 0.85;
	public static final double TWIST = 0.05;
	/** Sway amplitude and rate. */
	public static final double RIPPLE = 0.1;
	public static final double RIPPLE_RATE = 0.06;
	/** Petal size multiplier in the streams. */
	public static final double SIZE = 1.15;

	/**
	 * Per-hornet flight state: position, velocity, smoothed steering
	 * acceleration, the tick its turn-commit ends, and the nearest approach
	 * seen while not committed.
	 */
	public static final class Heads {
		/**
		 * Each inner array is replaced every step rather than edited in place, so callers should
		 * read these fields each tick and not keep the arrays.
		 */
		public final double[][] pos = new double[STREAMS][3];
		public final double[][] vel = new double[STREAMS][3];
		final double[][] acc = new double[STREAMS][3];
		final int[] commit = new int[STREAMS];
		final double[] near = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
		double[] goal; // last goal point (for the target lead)
		int tick;

		public int tick() {
			return tick;
		}
	}

	public static Heads start(double yaw) {
		Heads h = new Heads();
		for (int k = 0; k < STREAMS; k++) {
			h.pos[k] = rise(k, 0, yaw);
			h.vel[k] = new double[3];
		}

		return h;
	}

	/** A hornet's rise position (also the rise-phase keyframe). */
	public static double[] rise(int k, double t, double yaw) {
		// u goes from 0 to 1 over ticks EMERGE..RING_TICKS, which is 9 ticks, and is clamped
		// outside that window. Before EMERGE the heads sit on the circle at height CIRCLE_Y.
		double u = Math.min(1, Math.max(0, (t - EMERGE) / (double) (RING_TICKS - EMERGE)));
		double e = u * u * (3 - 2 * u);                                       // smoothstep
		double up = 1 - (1 - u) * (1 - u);                                    // ease-out climb
		double a = yaw + k * Math.PI * 2 / STREAMS + RISE_SPIN * Math.max(0, t - EMERGE);
		double r = CIRCLE_R + (RING_RADIUS - CIRCLE_R) * e;                   // widen from the circle to the ring
		// 2.26 plus CIRCLE_Y of 0.14 equals RISE_HEIGHT of 2.4. The -sin/cos mapping follows the
		// same angle convention as wellAt.
		return new double[]{-Math.sin(a) * r, CIRCLE_Y + 2.26 * up, Math.cos(a) * r};
	}

	/** Advance the swarm by one tick toward the current goal. */
	public static void step(Heads h, double[] goal, double yaw) {
		int t = ++h.tick;
		if (t <= RING_TICKS) {
			// During the rise the heads follow the keyframe exactly. Velocity and acceleration are
			// still derived from it so the chase starts with matching inertia.
			for (int k = 0; k < STREAMS; k++) {
				double[] p = rise(k, t, yaw);
				for (int q = 0; q < 3; q++) {
					double v = p[q] - h.pos[k][q];
					h.acc[k][q] = v - h.vel[k][q];
					h.vel[k][q] = v;
					h.pos[k][q] = p[q];
				}
			}

			return;
		}
		// After the chase the goal is ignored and the heads coast under drag. Each tick velocity
		// keeps 86%, so after 12 ticks about 16% is left.
		if (t > RING_TICKS + CHASE_TICKS) {
			for (int k = 0; k < STREAMS; k++) {
				for (int q = 0; q < 3; q++) {
					h.vel[k][q] *= END_DRAG;
					h.pos[k][q] += h.vel[k][q];
				}
			}

			return;
		}
		// Goal velocity from frame differences; large jumps are ignored.
		double[] gv = h.goal != null ? new double[]{goal[0] - h.goal[0], goal[1] - h.goal[1], goal[2] - h.goal[2]}
				: new double[3];
		if (len(gv) > LEAD_JUMP) {
			gv = new double[3];
		}

		h.goal = goal.clone();
		// New velocities are collected first and applied after the loop, so separation for every
		// head reads the same positions from before this tick.
		double[][] next = new double[STREAMS][];

		for (int k = 0; k < STREAMS; k++) {
			double[] p = h.pos[k];
			double[] v = h.vel[k].clone();
			// Seek point: a per-head orbit around the goal plus a lead along
			// the goal's motion.
			double ahead = Math.min(LEAD_MAX, len(new double[]{goal[0] - p[0], goal[1] - p[1], goal[2] - p[2]}) / SPEED[k]) * LEAD;
			double oa = k * Math.PI * 2 / STREAMS + ORBIT_RATE * t;
			double[] g = {goal[0] + gv[0] * ahead + Math.cos(oa) * ORBIT,
					goal[1] + gv[1] * ahead + Math.sin(oa * 1.3) * ORBIT * 0.5,
					goal[2] + gv[2] * ahead + Math.sin(oa) * ORBIT};
			double[] to = {g[0] - p[0], g[1] - p[1], g[2] - p[2]};
			double d = len(to);

			// Commit: on passing close, or on moving away after having been
			// within CATCH, steering pauses for a few ticks so the head flies
			// through instead of turning back at once.
			if (t >= h.commit[k]) {
				// A pass counts when the head is within PASS of the seek point, or when it has
				// come within CATCH and the distance has since grown by more than 0.05. The 0.05
				// margin keeps small jitter from counting as a miss.
				if (d < PASS || (h.near[k] < CATCH && d > h.near[k] + 0.05)) {
					h.commit[k] = t + COMMIT[k];
					// The nearest approach is reset so that the next miss test starts fresh after
					// the commit ends.
					h.near[k] = Double.POSITIVE_INFINITY;
				} else {
					h.near[k] = Math.min(h.near[k], d);
				}
			}
			// Steering: blend the velocity toward full speed at the seek
			// point, stronger when close and facing it; skipped while committed.
			double speed = len(v);
			if (t >= h.commit[k]) {
				double facing = speed > 1e-6 && d > 1e-6
						? (v[0] * to[0] + v[1] * to[1] + v[2] * to[2]) / (speed * d) : 0;
				// Lock grows only when the head already faces the seek point and is within
				// LOCK_RANGE. At d = 3.5 with facing 1, lock = 0.5, so steering rises by 50%.
				double lock = d < LOCK_RANGE ? LOCK * Math.max(0, facing) * (1 - d / LOCK_RANGE) : 0;
				double steer = STEER[k] * (1 + lock);
				for (int q = 0; q < 3; q++) {
					double want = d > 1e-6 ? to[q] / d * SPEED[k] : 0;
					v[q] += (want - v[q]) * steer;
				}
			}
			// Weaving around the flight axis, faded out close to the goal.
			speed = len(v);
			double swirl = SWIRL * Math.min(1, Math.max(0, (d - SWIRL_NEAR) / (SWIRL_FAR - SWIRL_NEAR)));
			if (speed > 1e-6 && swirl > 0) {
				double[] u = {v[0] / speed, v[1] / speed, v[2] / speed};
				// Side is horizontal and perpendicular to the flight direction. When the head
				// flies straight up or down the cross product vanishes, so +x is used instead.
				double[] side = cross(u, new double[]{0, 1, 0});
				double sl = len(side);
				side = sl > 1e-6 ? new double[]{side[0] / sl, side[1] / sl, side[2] / sl} : new double[]{1, 0, 0};
				double[] lift = cross(side, u);
				double ph = k * 2.1 + SWIRL_RATE * t;
				double c = Math.cos(ph) * swirl * speed, s = Math.sin(ph) * swirl * speed;
				for (int q = 0; q < 3; q++) {
					v[q] += side[q] * c + lift[q] * s;
				}
			}
			// Separation from the other heads.
			for (int j = 0; j < STREAMS; j++) {
				if (j != k) {
					double[] away = {p[0] - h.pos[j][0], p[1] - h.pos[j][1], p[2] - h.pos[j][2]};
					double a = len(away);
					if (a < SEPARATION && a > 1e-6) {
						for (int q = 0; q < 3; q++) {
							v[q] += away[q] / a * (SEPARATION - a) * SEPARATE;
						}
					}
				}
			}
			// Steering acceleration (smoothed → inertia), floor, speed cap.
			for (int q = 0; q < 3; q++) {
				// The 0.75 here plays the role of EASE. The smoothed acceleration means a sudden
				// change in the wanted velocity takes a few ticks to build up.
				h.acc[k][q] += ((v[q] - h.vel[k][q]) - h.acc[k][q]) * 0.75;
				v[q] = h.vel[k][q] + h.acc[k][q];
			}
			// Half of the dip below FLOOR is cancelled each tick, which pulls the head back up
			// softly instead of clamping it.
			if (p[1] + v[1] < FLOOR) {
				v[1] += (FLOOR - p[1] - v[1]) * 0.5;
			}
			speed = len(v);
			// The cap leaves 15% headroom above cruise speed, so separation and weaving can push
			// the head a little faster.
			double cap = SPEED[k] * 1.15;
			if (speed > cap) {
				for (int q = 0; q < 3; q++) {
					v[q] *= cap / speed;
				}
			}

			next[k] = v;
		}

		for (int k = 0; k < STREAMS; k++) {
			h.vel[k] = next[k];
			for (int q = 0; q < 3; q++) {
				h.pos[k][q] += next[k][q];
			}
		}
	}

	// -- the hornet trajectory ---------------------------------------------

	public static int ticks() {
		return RING_TICKS + CHASE_TICKS + END_TICKS;
	}

	public static boolean hunting(int t) {
		return t > RING_TICKS && t <= RING_TICKS + CHASE_TICKS;
	}

	// -- the petal streams: hornet trajectories as petal paths -------------

	/** The recorded trajectory of one hornet, one point per tick. */
	public static final class Path {
		double[][] pts = new double[64][];
		int count;
		double[][] normals = new double[64][];
		int normalCount;

		public void add(double[] p) {
			if (count == pts.length) {
				pts = Arrays.copyOf(pts, count * 2);
			}
			pts[count++] = p.clone();
		}

		/** Sets the point at a tick, padding any gap with the last point. */
		public void set(int tick, double[] p) {
			if (tick < count) {
				pts[tick] = p.clone();
				// Editing point tick changes the segments tick - 1 and tick, so the cached normals
				// are cut back to before them; normalOf rebuilds them from there on the next call.
				normalCount = Math.min(normalCount, Math.max(0, tick - 1));
			} else {
				// A jump past the end pads with copies of the last point, or of p itself when the
				// path is empty, so one point per tick always holds.
				while (count < tick) {
					add(count == 0 ? p : pts[count - 1]);
				}
				add(p);
			}
		}

		public int count() {
			return count;
		}
	}

	static int segmentOf(Path path, double t) {
		int last = path.count - 1;

		// Clamped to last - 1 so that i + 1 is always a valid index; t at or past the end lands on
		// the final segment with f = 1. With 5 points, t = 9.3 gives i = 3 and f = 1.
		return Math.min(last - 1, (int) Math.floor(Math.min(last, Math.max(0, t))));
	}

	/** Hermite position along the path at fractional tick t (Catmull-Rom). */
	public static double[] pathAt(Path path, double t) {
		return pathAt(path, t, new double[3]);
	}

	/** Scratch-reusing {@link #pathAt}. */
	static double[] pathAt(Path path, double t, double[] out) {
		int last = path.count - 1;
		if (last <= 0) {
			if (path.count == 0) {
				out[0] = out[1] = out[2] = 0;
			} else {
				System.arraycopy(path.pts[0], 0, out, 0, 3);
			}

			return out;
		}

		int i = segmentOf(path, t);
		double f = Math.min(last, Math.max(0, t)) - i, f2 = f * f, f3 = f2 * f;
		double[] before = path.pts[Math.max(0, i - 1)], from = path.pts[i], to = path.pts[i + 1], after = path.pts[Math.min(last, i + 2)];

		for (int q = 0; q < 3; q++) {
			// Catmull-Rom with the end points clamped: at i = 0 the missing "before" point reuses
			// pts[0], and at the last segment "after" reuses pts[last], so the curve still passes
			// through every recorded point.
			out[q] = 0.5 * (2 * from[q] + (to[q] - before[q]) * f + (2 * before[q] - 5 * from[q] + 4 * to[q] - after[q]) * f2
					+ (3 * from[q] - before[q] - 3 * to[q] + after[q]) * f3);
		}

		return out;
	}

	/** Unit direction along the path at fractional tick t. */
	public static double[] pathWay(Path path, double t) {
		return pathWay(path, t, new double[3]);
	}

	/** Scratch-reusing {@link #pathWay}. */
	static double[] pathWay(Path path, double t, double[] d) {
		int last = path.count - 1;
		if (last <= 0) {
			d[0] = 0;
			d[1] = 1;
			d[2] = 0;

			return d;
		}

		int i = segmentOf(path, t);
		double f = Math.min(last, Math.max(0, t)) - i;
		double[] before = path.pts[Math.max(0, i - 1)], from = path.pts[i], to = path.pts[i + 1], after = path.pts[Math.min(last, i + 2)];

		for (int q = 0; q < 3; q++) {
			d[q] = 0.5 * ((to[q] - before[q]) + 2 * (2 * before[q] - 5 * from[q] + 4 * to[q] - after[q]) * f
					+ 3 * (3 * from[q] - before[q] - 3 * to[q] + after[q]) * f * f);
		}

		double l = len(d);
		if (l > 1e-9) {
			d[0] /= l;
			d[1] /= l;
			d[2] /= l;
		} else {
			d[0] = d[2] = 0;
			d[1] = 1;
		}

		return d;
	}

	/**
	 * Cached normal of path segment i, computed lazily: each segment takes the
	 * previous normal and projects it off its own direction, so the frame is
	 * carried along the path without sudden flips.
	 */
	static double[] normalOf(Path path, int i) {
		int last = path.count - 2;
		if (last < 0) {
			return new double[]{1, 0, 0};
		}

		int at = Math.max(0, Math.min(last, i));
		// Normals are built in order from normalCount, each from the one before, so asking for a
		// late segment also fills every earlier one. This frame carried along the path keeps the
		// petal ring from flipping between segments.
		while (path.normalCount <= at) {
			int j = path.normalCount;
			double[] a = path.pts[j], b = path.pts[j + 1];
			double[] d = {b[0] - a[0], b[1] - a[1], b[2] - a[2]};
			double l = len(d);
			double[] prev = j > 0 ? path.normals[j - 1] : new double[]{1, 0, 0};
			double[] n;
			// A segment of zero length has no direction of its own, so it keeps the previous
			// normal.
			if (l < 1e-9) {
				n = prev;
			} else {
				double[] way = {d[0] / l, d[1] / l, d[2] / l};
				double dt = prev[0] * way[0] + prev[1] * way[1] + prev[2] * way[2];
				double[] m = {prev[0] - dt * way[0], prev[1] - dt * way[1], prev[2] - dt * way[2]};
				double ml = len(m);
				if (ml > 1e-6) {
					n = new double[]{m[0] / ml, m[1] / ml, m[2] / ml};
				} else {
					// The previous normal lies along the segment: seed a fresh one.
					double[] c = cross(new double[]{0, 1, 0}, way);
					double cl = len(c);
					n = cl > 1e-6 ? new double[]{c[0] / cl, c[1] / cl, c[2] / cl} : new double[]{1, 0, 0};
				}
			}

			if (j == path.normals.length) {
				path.normals = Arrays.copyOf(path.normals, j * 2);
			}
			path.normals[j] = n;
			path.normalCount++;
		}

		return path.normals[at];
	}

	// -- the stream bodies -------------------------------------------------

	/** Lag of petal n behind its head, from 0 at the head up to 16 ticks at the tail. */
	public static double lagOf(int seed, int n) {
		// The exponent 1.8 puts more petals near the head. The random jitter inside the
		// parentheses spreads petals between integer slots.
		return EMIT * Math.pow((n + SenbonzakuraPetalMotion.rand(seed, n, 41)) / (double) COUNT, 1.8);
	}

	/** Tick a stream petal appears: after the emergence, its lag later. */
	public static int bornOf(int seed, int n) {
		return EMERGE + (int) Math.ceil(lagOf(seed, n));
	}

	public static SenbonzakuraPetalMotion.Petal petal(int seed, int n, Path path) {
		double lag = lagOf(seed, n);
		double x = lag / EMIT; // 0 = the head, 1 = the tail
		int born = bornOf(seed, n);
		SenbonzakuraPetalMotion.Petal p = new SenbonzakuraPetalMotion.Petal(seed, n, born, new double[3], new double[3], 0, 0, false);
		p.thorns = path;
		p.lag = lag;
		p.theta = SenbonzakuraPetalMotion.rand(seed, n, 43) * Math.PI * 2; // phase around the path
		// Radial spread, denser toward the axis.
		double spread = Math.sqrt(SenbonzakuraPetalMotion.rand(seed, n, 44));
		p.r = RADIUS * spread;
		// 3 shades, darker toward the rim and the tail.
		double shade = spread * 0.55 + x * 0.75;
		p.tone = shade < 0.4 ? 0 : shade < 0.8 ? 1 : 2;
		// Tapered: petals get smaller toward the tail.
		p.size *= SIZE * (1.25 + -0.5 * x);
		// Released from the path after the chase, spread over the drift-out.
		p.release = Math.max(born + 1, (int) Math.ceil(RING_TICKS + CHASE_TICKS + lag + END_TICKS * SenbonzakuraPetalMotion.rand(seed, n, 47)));
		p.life = p.release - born + (int) Math.round(8 + 8 * SenbonzakuraPetalMotion.rand(seed, n, 48));

		// The second bodyAt call overwrites the shared scratch, so the first result must be copied
		// first. "before" is read at once and is not kept.
		double[] now = bodyAt(p, born)[0].clone(); // copy — the body scratch is shared
		double[] before = bodyAt(p, born - 1)[0];
		p.x = now[0]; p.y = now[1]; p.z = now[2];
		p.ox = before[0]; p.oy = before[1]; p.oz = before[2];
		p.vx = now[0] - before[0]; p.vy = now[1] - before[1]; p.vz = now[2] - before[2];
		double[] way = pathWay(path, born - lag);
		p.hx = way[0]; p.hy = way[1]; p.hz = way[2];
		return p;
	}

	/**
	 * The petal's body pose at a lagged time. Returns
	 * {@code {position, radial direction, way direction}} in shared
	 * scratch — read/copy immediately. The segment normal is
	 * re-orthonormalised to the interpolated way direction.
	 */
	static double[][] bodyAt(SenbonzakuraPetalMotion.Petal p, double t) {
		double s = t - p.lag;
		double[][] body = BODY;
		double[] at = body[0], out = body[1], along = body[2];
		double[] on = BODY_ON, side = BODY_SIDE, lift = BODY_LIFT;
		pathAt(p.thorns, s, on);

		pathWay(p.thorns, s, along);

		double[] n = normalOf(p.thorns, segmentOf(p.thorns, s));
		double dn = n[0] * along[0] + n[1] * along[1] + n[2] * along[2];
		side[0] = n[0] - dn * along[0];
		side[1] = n[1] - dn * along[1];
		side[2] = n[2] - dn * along[2];
		double sl = len(side);
		if (sl > 1e-6) {
			side[0] /= sl;
			side[1] /= sl;
			side[2] /= sl;
		} else {
			side[0] = 1;
			side[1] = 0;
			side[2] = 0;
		}
		lift[0] = along[1] * side[2] - along[2] * side[1];
		lift[1] = along[2] * side[0] - along[0] * side[2];
		lift[2] = along[0] * side[1] - along[1] * side[0];

		double ang = p.theta + 0.1 * Math.PI * s; // slow spin along the path
		double c = Math.cos(ang), sn = Math.sin(ang);
		double x = p.lag / EMIT;
		double width = p.r * SenbonzakuraPetalMotion.bodyWidth(x)
				* (0.2 + 0.8 * Math.min(1, Math.max(0, (s - 3) / 4.0)));
		double sway = RIPPLE * Math.sin(2 * Math.PI * (x * 1.1 + t * RIPPLE_RATE));
		for (int q = 0; q < 3; q++) {
			out[q] = side[q] * c + lift[q] * sn * FLAT;
			at[q] = on[q] + out[q] * width + lift[q] * sway;
		}

		return body;
	}

	// Scratch for the body pose. Callers copy before retaining.
	private static final double[][] BODY = new double[3][3];
	private static final double[] BODY_ON = new double[3];
	private static final double[] BODY_SIDE = new double[3];
	private static final double[] BODY_LIFT = new double[3];

	/** One tick of a stream petal: follow its body point plus a smoothed flow offset. */
	static void stepPetal(int seed, SenbonzakuraPetalMotion.Petal p, int t) {
		double[] f = SenbonzakuraPetalMotion.flow(seed, p.x, p.y, p.z, t);
		// The flow offset is eased toward five times the flow, taking 25% of the gap per tick, so
		// petals wobble without jerking.
		p.wx += (f[0] * 5 - p.wx) * 0.25;
		p.wy += (f[1] * 5 - p.wy) * 0.25;
		p.wz += (f[2] * 5 - p.wz) * 0.25;

		double[][] at = bodyAt(p, t);
		double x = at[0][0] + p.wx, y = at[0][1] + p.wy, z = at[0][2] + p.wz;
		p.vx = x - p.x; p.vy = y - p.y; p.vz = z - p.z;
		p.x = x; p.y = y; p.z = z;
		double k = 0.9;
		// With k = 0.9 the heading almost snaps to the path direction. It is renormalised, and it
		// is left unchanged if the blend cancels out to nearly zero.
		double hx = p.hx + (at[2][0] - p.hx) * k;
		double hy = p.hy + (at[2][1] - p.hy) * k;
		double hz = p.hz + (at[2][2] - p.hz) * k;
		double l = Math.sqrt(hx * hx + hy * hy + hz * hz);
		if (l > 1e-6) {
			p.hx = hx / l; p.hy = hy / l; p.hz = hz / l;
		}

		if (t >= p.release) {
			// Leave the path and drift on with damped velocity.
			p.thorns = null;
			p.vx *= 0.3; p.vy *= 0.3; p.vz *= 0.3;
		}
	}

	public record Well(int born, double theta, double r, double y, double spin, int rise, int lift, boolean bloom) {
	}

	/** Total vortex petals: the ring-out plus the refill fed until the chase ends. */
	public static int circleCount() {
		// Refill runs from CIRCLE_FORM up to the end of the chase: 1400 + 38 * 106 = 5428 petals.
		return CIRCLE_COUNT + FEED * (RING_TICKS + CHASE_TICKS - CIRCLE_FORM);
	}

	/** Birth tick of vortex petal n. */
	public static int circleBorn(int seed, int n) {
		return n < CIRCLE_COUNT ? (int) Math.floor(SenbonzakuraPetalMotion.rand(seed, n, 60) * 3.0)
				: CIRCLE_FORM + (n - CIRCLE_COUNT) / FEED;
	}

	static Well wellOf(int seed, int n) {
		int born = circleBorn(seed, n);
		double theta = SenbonzakuraPetalMotion.rand(seed, n, 61) * Math.PI * 2;
		// The sum of two uniforms gives a triangular spread across ±CIRCLE_W, which is densest at
		// CIRCLE_R.
		double r = CIRCLE_R + CIRCLE_W * (SenbonzakuraPetalMotion.rand(seed, n, 62) + SenbonzakuraPetalMotion.rand(seed, n, 63) - 1);
		double y = CIRCLE_Y + CIRCLE_LIFT * SenbonzakuraPetalMotion.rand(seed, n, 64);
		double spin = CIRCLE_SPIN * (0.75 + 0.5 * SenbonzakuraPetalMotion.rand(seed, n, 65));
		double on = ON_MIN + (ON_MAX - ON_MIN) * SenbonzakuraPetalMotion.rand(seed, n, 66);
		double drain = RING_TICKS + CHASE_TICKS + END_TICKS * SenbonzakuraPetalMotion.rand(seed, n, 67); // every petal lifts by the drift-out
		// Each petal lifts after its time on the circle, but no later than its drain tick within
		// the drift-out, so the circle is empty by the end.
		int rise = (int) Math.floor(Math.min(born + on, drain));
		// The +1 makes LIFT_MAX reachable, giving a lift of 8 to 14 ticks inclusive.
		int lift = LIFT_MIN + (int) Math.floor((LIFT_MAX - LIFT_MIN + 1) * SenbonzakuraPetalMotion.rand(seed, n, 68));
		return new Well(born, theta, r, y, spin, rise, lift, n < CIRCLE_COUNT);
	}

	/**
	 * Position of a vortex petal: orbiting the circle, ring-out petals bloom
	 * outward from a small radius, refill petals settle from below, and after
	 * the rise tick the petal lifts and drifts outward.
	 */
	static double[] wellAt(Well w, double t) {
		double a = w.theta + w.spin * t;
		double r = w.r, y = w.y;
		if (w.bloom) {
			// ring-out petals bloom outward (ease-out).
			double u = Math.min(1, Math.max(0, t - w.born) / 6.0);
			double e = 1 - (1 - u) * (1 - u) * (1 - u);
			r = w.r * (0.12 + 0.88 * e);
		} else {
			// refill petals start slightly lower and settle.
			y = w.y - 0.12 * Math.max(0, 1 - (t - w.born) / 2.0);
		}
		// lift: accelerating climb with an outward drift.
		double lifted = Math.max(0, t - w.rise);

		r += LIFT_OUT * lifted;
		// Climb after the rise tick: 10 ticks of lift give 0.5 + 1.2 = 1.7 blocks up and 0.2
		// blocks out.
		y += LIFT_V * lifted + LIFT_ACC * lifted * lifted;

		return new double[]{-Math.sin(a) * r, y, Math.cos(a) * r};
	}

	public static SenbonzakuraPetalMotion.Petal circlePetal(int seed, int n) {
		Well w = wellOf(seed, n);
		SenbonzakuraPetalMotion.Petal p = new SenbonzakuraPetalMotion.Petal(seed, n, w.born, new double[3], new double[3], 0, 0, false);
		p.well = w;
		p.size *= CIRCLE_SIZE;
		// Light-dominant shade mix.
		p.tone = SenbonzakuraPetalMotion.rand(seed, n, 69) < 0.55 ? 0 : SenbonzakuraPetalMotion.rand(seed, n, 70) < 0.6 ? 1 : 2;
		p.release = w.rise + w.lift; // drift takes over after the lift

		p.life = p.release - w.born + (int) Math.round(8 + 8 * SenbonzakuraPetalMotion.rand(seed, n, 71));

		double[] now = wellAt(w, w.born);
		// The previous position comes from the well one tick before birth, so the first velocity
		// and heading match the orbit.
		double[] before = wellAt(w, w.born - 1);
		p.x = now[0]; p.y = now[1]; p.z = now[2];
		p.ox = before[0]; p.oy = before[1]; p.oz = before[2];
		p.vx = now[0] - before[0]; p.vy = now[1] - before[1]; p.vz = now[2] - before[2];
		double l = Math.sqrt(p.vx * p.vx + p.vy * p.vy + p.vz * p.vz);
		if (l > 1e-9) {
			p.hx = p.vx / l; p.hy = p.vy / l; p.hz = p.vz / l;
		}
		return p;
	}

	/** One tick of a vortex petal: ride its well exactly, leave it at the release. */
	static void circleStep(int seed, SenbonzakuraPetalMotion.Petal p, int t) {
		double[] at = wellAt(p.well, t);
		p.vx = at[0] - p.x; p.vy = at[1] - p.y; p.vz = at[2] - p.z;
		p.x = at[0]; p.y = at[1]; p.z = at[2];
		double l = Math.sqrt(p.vx * p.vx + p.vy * p.vy + p.vz * p.vz);
		if (l > 1e-9) {
			p.hx = p.vx / l; p.hy = p.vy / l; p.hz = p.vz / l;
		}

		if (t >= p.release) {
			p.well = null;

			p.vx *= 0.3; p.vy *= 0.3; p.vz *= 0.3;
		}
	}

	// -- math ---------------------------------------------------------------

	private static double len(double[] a) {
		return Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
	}

	private static double[] cross(double[] a, double[] b) {
		return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
	}
}
