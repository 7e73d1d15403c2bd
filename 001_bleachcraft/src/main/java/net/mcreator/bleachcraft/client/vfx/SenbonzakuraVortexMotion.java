package net.mcreator.bleachcraft.client.vfx;

import java.util.ArrayList;
import java.util.List;

/**
 * Motion of the senbonzakura vortex, worked out from the cast seed alone: spiral arcs born
 * generation after generation, the petals trailing each arc, and the carry and throw helpers
 * for what the vortex catches.
 */
public final class SenbonzakuraVortexMotion {
	private SenbonzakuraVortexMotion() {
	}

	/** Ticks of spreading from R0 out to RADIUS. */
	public static final int GROW = 14;
	/** Tick up to which the vortex holds its radius and keeps catching. */
	public static final int DURATION = 100;
	/** Ticks of spreading out after DURATION. */
	public static final int END = 16;
	/** Radius at the start of the cast. */
	public static final double R0 = 1.4;
	/** Radius the vortex grows to and holds. */
	public static final double RADIUS = 14;
	/** Fraction of radius added by the spread at the end. */
	public static final double END_SPREAD = 0.3;
	public static final int SLOTS = 40;
	public static final double ARC_LIFE = 100;
	public static final double V0 = 0.5;
	public static final double V1 = 1.2;
	public static final int COUNT = 100;
	public static final double EMIT = 12;
	public static final double WIDTH = 0.6;
	public static final double WIDEN = 0.8;
	public static final double FLAT = 0.45;
	public static final double TWIST = 0.04;
	public static final double RIPPLE = 0.1;
	public static final double SIZE = 1.3;
	public static final double SIZE_OUT = 0.4;
	public static final double LAYER_MIN = 0.25;
	public static final double LAYER_MAX = 4.6;
	public static final double LAYER_SKEW = 1.0;
	public static final double DOME = 0.15;
	public static final double TILT = 0.8;
	public static final double CARRY_IN = 0.1;
	public static final double CARRY_OUT = 0.2;
	public static final double CARRY_ROUND = 0.3;
	public static final double LIFT = 0.9;
	public static final int LIFT_TICKS = 6;
	public static final double THROW_UP = 0.42;
	public static final double THROW_TURN = 0.35;
	public static final double BEYOND = 10;
	public static final double THROW_MAX = 16;

	/** The vortex radius {@code t} ticks into the cast. */
	public static double radiusAt(double t) {
		if (t <= 0)
			return R0;
		if (t < GROW) {
			// Ease-out cubic: at t = 7, u = 0.5 and the radius is 1.4 + 12.6 × 0.875, about 12.4.
			double u = 1 - t / GROW;
			return R0 + (RADIUS - R0) * (1 - u * u * u);
		}
		if (t <= DURATION)
			return RADIUS;
		// Ease-out over END ticks: at t = 116 the radius is 14 × 1.3 = 18.2, and it holds there
		// after that.
		double u = clamp((t - DURATION) / END, 0, 1);
		return RADIUS * (1 + END_SPREAD * (1 - (1 - u) * (1 - u)));
	}

	/**
	 * Inclusive at both ends, so catching covers ticks 0 to 100.
	 */
	public static boolean catching(int t) {
		return t >= 0 && t <= DURATION;
	}

	public static int ticks() {
		return DURATION + END;
	}

	/**
	 * One arc of one slot: generation {@code g} of slot {@code s}, born {@code born} ticks into the
	 * cast at angle {@code theta0}, riding at height {@code layer} with a wobble phased by {@code tilt}.
	 */
	public record Arc(int seed, int s, int g, double phase, double born, double theta0, double layer, double tilt) {
	}

	public static Arc arcOf(int seed, int s, int g) {
		// Channel 61 must match generations(), so both agree on which generations exist for the
		// slot.
		double phase = SenbonzakuraPetalMotion.rand(seed, s, 61);
		// Later generations are born (g − phase) × ARC_LIFE ticks in, so every slot is staggered
		// by its own phase.
		return new Arc(arcSeed(seed, s, g), s, g, phase,
				g == 0 ? 0 : (g - phase) * ARC_LIFE,
				SenbonzakuraPetalMotion.rand(seed, s, 62) * Math.PI * 2 + g * 2.4,
				LAYER_MIN + 4.35 * Math.pow(SenbonzakuraPetalMotion.rand(seed, s, 63), LAYER_SKEW),
				SenbonzakuraPetalMotion.rand(seed, s, 64) * Math.PI * 2);
	}

	/** A distinct random stream per arc. */
	public static int arcSeed(int seed, int s, int g) {
		// s * 4 + g can repeat across slots once g reaches 4; int overflow wraps, which is well
		// defined in Java.
		return seed + (s * 4 + g + 1) * 0x9E3779B1;
	}

	/** Number of arcs a slot starts: generation 0 plus every later one born before DURATION. */
	public static int generations(int seed, int s) {
		double phase = SenbonzakuraPetalMotion.rand(seed, s, 61);
		int g = 1;
		// With phase 0.3, generation 1 is born at 70 and generation 2 at 170, so the count is 2.
		while ((g - phase) * ARC_LIFE < DURATION)
			g++;
		return g;
	}

	/**
	 * Where an arc's head sits at arc time {@code tau} and cast time {@code t}: a logarithmic spiral
	 * out from R0, scaled to the vortex radius at {@code t}.
	 */
	public static double[] headAt(Arc a, double tau, double t) {
		// q is the arc's progress from 0 to 1 over its 100-tick life; it is clamped at 0 before
		// the arc's start.
		double q = Math.max(0, a.phase + tau / ARC_LIFE - a.g);
		double nominal = R0 + q * 12.6;
		double rate = 0.126;
		// spiral winding plus a steady spin
		double theta = a.theta0 + 0.5 / rate * Math.log(nominal / R0) + 0.08571428571428572 * tau;
		// The same progress q is rescaled to the current vortex radius, so arcs follow growth and
		// the end spread.
		double rNow = R0 + q * (radiusAt(t) - R0);
		double w = Math.min(1.2, rNow / RADIUS);
		double y = a.layer * (1 - DOME * w) + TILT * w * Math.sin(theta + a.tilt);
		return new double[]{Math.cos(theta) * rNow, y, Math.sin(theta) * rNow};
	}

	/** Unit direction of the arc head, by central difference. */
	public static double[] headWay(Arc a, double tau, double t) {
		double[] lo = headAt(a, tau - 0.5, t);
		double[] hi = headAt(a, tau + 0.5, t);
		double[] d = {hi[0] - lo[0], hi[1] - lo[1], hi[2] - lo[2]};
		double l = len(d);
		// When the head is not moving, a fixed +X direction stands in for a zero-length vector.
		return l > 1e-9 ? new double[]{d[0] / l, d[1] / l, d[2] / l} : new double[]{1, 0, 0};
	}

	/** How far a petal trails its arc head, in ticks, rising with its index up to EMIT. */
	public static double lagOf(int seed, int n) {
		// u runs from about 0 to 1 over the petal indices, and raising it to 1.8 packs the early
		// petals close to the head.
		double u = (n + SenbonzakuraPetalMotion.rand(seed, n, 41)) / COUNT;
		return EMIT * Math.pow(u, 1.8);
	}

	public record Birth(Arc arc, int n, int born, int id) {
	}

	public static int bornOf(Arc a, int n) {
		// Rounded up so no petal appears before its arc-relative time.
		return (int) Math.ceil(a.born + lagOf(a.seed, n));
	}

	/** Every birth of the cast, sorted by birth tick and then by id. */
	public static List<Birth> births(int castId) {
		List<Birth> out = new ArrayList<>();
		for (int s = 0; s < SLOTS; s++) {
			for (int g = 0; g < generations(castId, s); g++) {
				Arc a = arcOf(castId, s, g);
				for (int n = 0; n < COUNT; n++)
					out.add(new Birth(a, n, bornOf(a, n), (s * 4 + g) * 1000 + n));
			}
		}
		out.sort((p, q) -> p.born != q.born ? Integer.compare(p.born, q.born) : Integer.compare(p.id, q.id));
		return out;
	}

	/** A petal's position, outward direction and heading at time {@code t}. */
	static double[][] bodyAt(SenbonzakuraPetalMotion.Petal p, double t) {
		Arc arc = p.vortex;
		// Each petal rides the head at its own lag, tracing the same spiral a few ticks behind.
		double tau = t - p.lag;
		double[] on = headAt(arc, tau, t);
		double[] along = headWay(arc, tau, t);
		double rl = Math.sqrt(on[0] * on[0] + on[2] * on[2]);
		double ox = rl > 1e-6 ? on[0] / rl : 1;
		double oz = rl > 1e-6 ? on[2] / rl : 0;
		double ang = p.theta + 0.25132741228718347 * tau;
		double c = Math.cos(ang);
		double sn = Math.sin(ang);
		double x = p.lag / EMIT;
		double w = clamp(rl / RADIUS, 0, 1);
		double width = p.r * (1 + WIDEN * w) * SenbonzakuraPetalMotion.bodyWidth(x)
				* (0.25 + 0.75 * clamp((tau - arc.born) / 3.0, 0, 1));
		double sway = 0.1 * Math.sin(Math.PI * 2 * (x * 1.3 + t * 0.1));
		// The offset is flattened vertically by 0.45 and ringed around the outward direction.
		double[] out = {ox * c, sn * FLAT, oz * c};
		return new double[][]{{on[0] + out[0] * width, on[1] + out[1] * width + sway, on[2] + out[2] * width}, out,
				along};
	}

	/** Petal {@code n} of an arc, placed at its birth tick. */
	public static SenbonzakuraPetalMotion.Petal petal(Arc arc, int n) {
		int seed = arc.seed;
		double lag = lagOf(seed, n);
		double x = lag / EMIT;
		int born = bornOf(arc, n);
		SenbonzakuraPetalMotion.Petal p = new SenbonzakuraPetalMotion.Petal(seed, n, born, new double[3], new double[3],
				0, 0, false);
		p.vortex = arc;
		p.lag = lag;
		p.theta = SenbonzakuraPetalMotion.rand(seed, n, 43) * Math.PI * 2;
		double spread = Math.sqrt(SenbonzakuraPetalMotion.rand(seed, n, 44));
		p.r = WIDTH * spread;
		double shade = spread * 0.55 + x * 0.75;
		p.tone = shade < 0.4 ? 0 : shade < 0.8 ? 1 : 2;
		// Reads p.size as set by the Petal constructor; the final size is only assigned at the end
		// of this method.
		p.base = p.size * SIZE * (1.25 + -0.5 * x);
		// The petal leaves at the arc's rim time or at the cast's end plus a random delay,
		// whichever comes first.
		double rim = arc.born + (1 - (arc.g == 0 ? arc.phase : 0)) * ARC_LIFE + lag;
		double end = DURATION + lag + 16.0 * SenbonzakuraPetalMotion.rand(seed, n, 47);
		// Release always falls at least one tick after birth.
		p.release = Math.max(born + 1, (int) Math.ceil(Math.min(rim, end)));
		p.life = p.release - born + (int) Math.round(8.0 + 8.0 * SenbonzakuraPetalMotion.rand(seed, n, 48));
		double[] now = bodyAt(p, born)[0];
		// Starting from the tick before makes the first velocity and interpolation continuous with
		// the arc.
		double[] before = bodyAt(p, born - 1)[0];
		p.x = now[0];
		p.y = now[1];
		p.z = now[2];
		p.ox = before[0];
		p.oy = before[1];
		p.oz = before[2];
		p.vx = now[0] - before[0];
		p.vy = now[1] - before[1];
		p.vz = now[2] - before[2];
		double[] way = headWay(arc, born - lag, born);
		p.hx = way[0];
		p.hy = way[1];
		p.hz = way[2];
		p.size = sizeAt(p);
		return p;
	}

	static double sizeAt(SenbonzakuraPetalMotion.Petal p) {
		return p.base * (1 + SIZE_OUT * clamp(Math.sqrt(p.x * p.x + p.z * p.z) / RADIUS, 0, 1));
	}

	/** Advances a petal one tick; from its release tick on it leaves the arc. */
	static void stepPetal(int seed, SenbonzakuraPetalMotion.Petal p, int t) {
		double[] f = SenbonzakuraPetalMotion.flow(seed, p.x, p.y, p.z, t);
		// Each step eases the wind offset a quarter of the way toward 5 × the flow field.
		p.wx += (f[0] * 5.0 - p.wx) * 0.25;
		p.wy += (f[1] * 5.0 - p.wy) * 0.25;
		p.wz += (f[2] * 5.0 - p.wz) * 0.25;
		double[][] at = bodyAt(p, t);
		double x = at[0][0] + p.wx;
		double y = at[0][1] + p.wy;
		double z = at[0][2] + p.wz;
		p.vx = x - p.x;
		p.vy = y - p.y;
		p.vz = z - p.z;
		p.x = x;
		p.y = y;
		p.z = z;
		p.size = sizeAt(p);
		// The heading turns 90% of the way toward the arc direction each tick; it is kept
		// unchanged if the blend is near zero.
		double k = 0.9;
		double hx = p.hx + (at[2][0] - p.hx) * k;
		double hy = p.hy + (at[2][1] - p.hy) * k;
		double hz = p.hz + (at[2][2] - p.hz) * k;
		double l = Math.sqrt(hx * hx + hy * hy + hz * hz);
		if (l > 1e-6) {
			p.hx = hx / l;
			p.hy = hy / l;
			p.hz = hz / l;
		}
		if (t >= p.release) {
			// After release the arc is cleared and speed drops to 30%.
			p.vortex = null;
			p.vx *= 0.3;
			p.vy *= 0.3;
			p.vz *= 0.3;
		}
	}

	public static double carryOut(double rNow) {
		return 0.1 + 0.1 * clamp(rNow / RADIUS, 0, 1);
	}

	/** Moves a point one tick outward and around the vortex centre. */
	public static double[] carry(double x, double z) {
		double r = Math.sqrt(x * x + z * z);
		double a = Math.atan2(z, x);
		double r2 = r + carryOut(r);
		// The turn step is divided by the radius, floored at 0.5, so points near the centre do not
		// spin wildly.
		double a2 = a + 0.3 / Math.max(r2, 0.5);
		return new double[]{Math.cos(a2) * r2, Math.sin(a2) * r2};
	}

	/** Horizontal distance covered by a throw at {@code speed} from height {@code lift}. */
	public static double throwDistance(double speed, double lift) {
		double x = 0;
		double h = lift;
		double vx = speed;
		double vy = THROW_UP;
		boolean air = true;
		// Limited to 400 steps; horizontal drag is 0.91 in the air and 0.546 on the ground.
		for (int i = 0; i < 400; i++) {
			double f = air ? 0.91 : 0.546;
			x += vx;
			if (air) {
				h += vy;
				// On landing, vertical motion stops and only the ground slide continues.
				if (h <= 0) {
					air = false;
					vy = 0;
				}
			}
			vx *= f;
			if (air)
				vy = (vy - 0.08) * 0.98;
			if (!air && vx < 0.001)
				break;
		}
		return x;
	}

	/** The speed that throws {@code distance} blocks, found by bisection. */
	public static double throwSpeed(double distance, double lift) {
		double a = 0;
		// Bisection over speeds 0 to 4; targets beyond throwDistance(4) settle near 4.
		double b = 4.0;
		for (int i = 0; i < 50; i++) {
			double m = (a + b) / 2;
			if (throwDistance(m, lift) < distance)
				a = m;
			else
				b = m;
		}
		return (a + b) / 2;
	}

	/** Launch velocity that throws something at ({@code x}, {@code z}) out past the rim. */
	public static double[] throwFrom(double x, double z, double lift) {
		double r = Math.max(1e-6, Math.sqrt(x * x + z * z));
		// The throw is aimed 0.35 rad ahead of the radial direction.
		double a = Math.atan2(z, x) + THROW_TURN;
		// Dividing by cos 0.35 makes the throw cover the radial gap to 24 after the turn; it is
		// capped at 16 blocks.
		double distance = Math.min(THROW_MAX, (24.0 - r) / Math.cos(THROW_TURN));
		double speed = throwSpeed(distance, lift);
		return new double[]{Math.cos(a) * speed, THROW_UP, Math.sin(a) * speed};
	}

	private static double clamp(double v, double a, double b) {
		return Math.min(b, Math.max(a, v));
	}

	private static double len(double[] a) {
		return Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
	}
}
