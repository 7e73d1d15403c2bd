package net.mcreator.bleachcraft.client.vfx;

/**
 * Motion of the Senbonzakura Kageyoshi aura: three rivers of petals circling the wielder.
 *
 * Each petal is placed on its river when born and dragged along it, falling behind the river's head
 * as it ages, while the wind ({@code SenbonzakuraPetalMotion.flow}) pushes it as well. Once its ride
 * ends it is released from the river.
 *
 * Pure: no particle code here. Positions are relative to the wielder.
 */
public final class SenbonzakuraAuraMotion {
	private SenbonzakuraAuraMotion() {}

	// =====================================================================================
	// 1) THE RIVERS
	// =====================================================================================

	/** The number of rivers. */
	public static final int RIVERS = 3;

	/** {@code .r}: base radius of each river. */
	public static final double[] RADIUS = {2.4, 3.0, 3.5};
	/** {@code .wave}: how much the radius varies, as {@code sin 2*phi}. */
	public static final double[] WAVE = {0.6, 0.5, 0.7};
	/** {@code .h}: base height of each river above the wielder. */
	public static final double[] HEIGHT = {1.1, 2.0, 2.8};
	/** {@code .rise}: how much it sways up and down, as {@code sin 3*phi}. */
	public static final double[] RISE = {0.8, 0.9, 0.6};
	/** Winding direction of each river. */
	public static final int[] TURN = {1, -1, 1};

	// =====================================================================================
	// 2) THE FLOW
	// =====================================================================================

	/** Speed along the river, in blocks per tick. */
	public static final double SPEED = 0.34;
	/** How many petals each river emits per tick. */
	public static final int PER_TICK = 5;
	/** Range of ticks a petal stays bound to its river. */
	public static final int LIFE_MIN = 34;
	public static final int LIFE_MAX = 42;

	/** How far behind the river's head a petal has fallen at the end of its ride, in ticks. */
	public static final double EMIT = 14.0;

	// =====================================================================================
	// 3) PER-PETAL SPREAD
	// =====================================================================================

	/** Largest offset of a petal from the river's line. */
	public static final double WIDTH = 0.42;

	/** Vertical squash of that offset. */
	public static final double FLAT = 0.7;
	/** Turns per tick of the offset around the river. */
	public static final double TWIST = 0.03;
	/** Amplitude of the vertical sway along the stream. */
	public static final double RIPPLE = 0.12;
	/** Size multiplier for aura petals. */
	public static final double SIZE = 1.0;

	/**
	 * One river: its index, seed, shape and the phases that make it differ from the others.
	 */
	public record River(int k, int seed, double r, double wave, double h, double rise, int turn,
			double phi0, double a, double b) {}

	/** The river {@code k} of this wielder. */
	public static River river(int seed, int k) {
		// Seeds salted 81 to 83 give each river its own start angle and wave phases.
		return new River(k, riverSeed(seed, k), RADIUS[k], WAVE[k], HEIGHT[k], RISE[k],
				TURN[k],
				2 * Math.PI * SenbonzakuraPetalMotion.rand(seed, k, 81),
				2 * Math.PI * SenbonzakuraPetalMotion.rand(seed, k, 82),
				2 * Math.PI * SenbonzakuraPetalMotion.rand(seed, k, 83));
	}

	/** Seed of the river {@code k} of a wielder. */
	public static int riverSeed(int seed, int k) {
		// Each river is offset by a multiple of 40503, so the rivers of one wielder never share a
		// seed.
		return seed + (k + 1) * 40503;
	}

	/**
	 * Position of the river's head at river time {@code tau}, relative to the wielder.
	 */
	public static double[] headAt(River rv, double tau) {
		// Angle grows by SPEED / r per tick, so the head moves about SPEED blocks of arc per tick
		// whatever the radius; turn sets the direction.
		double phi = rv.phi0 + rv.turn * SPEED / rv.r * tau;
		double r = rv.r + rv.wave * Math.sin(2 * phi + rv.a);
		double y = rv.h + rv.rise * Math.sin(3 * phi + rv.b);
		return new double[]{Math.cos(phi) * r, y, Math.sin(phi) * r};
	}

	/** Unit direction of the river at {@code tau}: a chord of {@code headAt} either side of it. */
	public static double[] headWay(River rv, double tau) {
		// Samples half a tick either side; a zero chord falls back to +X.
		double[] a = headAt(rv, tau - 0.5);
		double[] b = headAt(rv, tau + 0.5);
		double[] d = {b[0] - a[0], b[1] - a[1], b[2] - a[2]};
		double l = Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
		return l > 1.0e-9 ? new double[]{d[0] / l, d[1] / l, d[2] / l} : new double[]{1, 0, 0};
	}

	/** How many ticks the petal {@code m} rides its river. */
	public static int lifeOf(int seed, long m) {
		// Whole ticks from LIFE_MIN to LIFE_MAX inclusive, since the span is multiplied by 9 and
		// floored.
		return LIFE_MIN + (int) Math.floor(
				(LIFE_MAX - LIFE_MIN + 1) * SenbonzakuraPetalMotion.rand(seed, (int) m, 84));
	}

	/** How far behind the river's head a petal is at its age: 0 when born, {@link #EMIT} at the end. */
	public static double lagAt(int life, double age) {
		// Age is clamped to the ride, and the power 1.8 makes the petal trail slowly at first,
		// then faster; halfway it lags about 4.0 ticks.
		return EMIT * Math.pow(Math.max(0, Math.min(1, age / life)), 1.8);
	}

	/** Position, outward offset direction and river direction of a petal at time {@code t}. */
	static double[][] bodyAt(SenbonzakuraPetalMotion.Petal p, double t) {
		River rv = p.aura;
		double age = t - p.born;
		// The petal's river field holds its ride length in ticks.
		double lag = lagAt(p.river, age);
		double tau = t - lag;

		double[] on = headAt(rv, tau);
		double[] along = headWay(rv, tau);
		// Horizontal unit direction from the wielder's axis out to the head.
		double rl = Math.sqrt(on[0] * on[0] + on[2] * on[2]);
		// Falls back to +X when the head sits on the wielder's axis, to avoid dividing by zero.
		double ox = rl > 1e-6 ? on[0] / rl : 1, oz = rl > 1e-6 ? on[2] / rl : 0;

		double ang = p.theta + 2 * Math.PI * TWIST * tau;
		double c = Math.cos(ang), sn = Math.sin(ang);
		// 0 at birth and 1 at the end of the ride; it drives the body width and the sway phase.
		double x = lag / EMIT;
		double width = p.r * SenbonzakuraPetalMotion.bodyWidth(x);
		double sway = RIPPLE * Math.sin(2 * Math.PI * (1.2 * x + 0.07 * t));

		double[] out = {ox * c, sn * FLAT, oz * c};
		return new double[][]{
				{on[0] + out[0] * width, on[1] + out[1] * width + sway, on[2] + out[2] * width},
				out, along
		};
	}

	/**
	 * A petal of the given river, born on its head and carried by it from the first tick.
	 *
	 * @param rv the river that carries it.
	 * @param m  its number along the river.
	 */
	public static SenbonzakuraPetalMotion.Petal petal(River rv, long m) {
		int seed = rv.seed;
		int n = (int) m;
		// Floor division keeps the birth tick right for negative numbers too.
		int born = (int) Math.floorDiv(m, PER_TICK);
		SenbonzakuraPetalMotion.Petal p = new SenbonzakuraPetalMotion.Petal(seed, n, born,
				new double[3], new double[3], 0, 0, false);
		p.aura = rv;
		p.river = lifeOf(seed, m);
		p.theta = 2 * Math.PI * SenbonzakuraPetalMotion.rand(seed, n, 43);
		// A square root spreads petals evenly over the cross-section rather than bunching them
		// near the line.
		double spread = Math.sqrt(SenbonzakuraPetalMotion.rand(seed, n, 44));
		p.r = WIDTH * spread;
		// Tone by distance from the river's line.
		p.tone = spread < 0.45 ? 0 : spread < 0.8 ? 1 : 2;
		p.size *= SIZE;

		// Release falls at the end of the ride, and the particle lives 8 to 16 ticks longer after
		// it.
		p.release = born + p.river;
		p.life = p.river + (int) Math.round(8 + 8 * SenbonzakuraPetalMotion.rand(seed, n, 48));

		double[] now = bodyAt(p, born)[0];
		// The previous position is taken from the head a tick earlier, so the first velocity
		// already runs along the river.
		double[] before = headAt(rv, born - 1);
		p.x = now[0];
		p.y = now[1];
		p.z = now[2];
		p.ox = before[0];
		p.oy = before[1];
		p.oz = before[2];
		p.vx = now[0] - before[0];
		p.vy = now[1] - before[1];
		p.vz = now[2] - before[2];
		// Born already heading along the river.
		double[] way = headWay(rv, born);
		p.hx = way[0];
		p.hy = way[1];
		p.hz = way[2];
		return p;
	}

	/** Advances a petal bound to its river by one tick. */
	static void stepPetal(int seed, SenbonzakuraPetalMotion.Petal p, int t) {
		// Wind offset, eased toward the current flow.
		double[] f = SenbonzakuraPetalMotion.flow(seed, p.x, p.y, p.z, t);
		// Each tick closes a quarter of the gap to five times the flow, so the wind offset changes
		// smoothly.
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
		// Heading eases toward the river's direction.
		double k = 0.9;
		double hx = p.hx + (at[2][0] - p.hx) * k;
		double hy = p.hy + (at[2][1] - p.hy) * k;
		double hz = p.hz + (at[2][2] - p.hz) * k;
		double l = Math.sqrt(hx * hx + hy * hy + hz * hz);
		// Keeps the old heading when the blend nearly cancels out.
		if (l > 1e-6) {
			p.hx = hx / l;
			p.hy = hy / l;
			p.hz = hz / l;
		}
		// At the end of its ride the petal leaves the river with damped speed.
		if (t >= p.release) {
			// Clearing the river unbinds the petal, and its speed is cut to 30% for the free
			// flight.
			p.aura = null;
			p.vx *= 0.3;
			p.vy *= 0.3;
			p.vz *= 0.3;
		}
	}
}
