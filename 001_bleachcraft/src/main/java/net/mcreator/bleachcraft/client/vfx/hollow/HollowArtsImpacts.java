package net.mcreator.bleachcraft.client.vfx.hollow;

import java.util.function.DoubleFunction;

/**
 * Impact library built on the shared silhouette engine ({@link HollowArtsPixelFx}).
 * Composed cast / impact effects (explosions, beam strikes, ground sweeps,
 * pressure rings, splashes) shared by the hollow arts.
 */
public final class HollowArtsImpacts {
	private HollowArtsImpacts() {
	}

	/**
	 * Shared dark-smoke tint (0.16,0.15,0.145): a grey baseline dark enough to
	 * read as smoke while still showing over a dark backdrop.
	 */
	public static final double[] SMOKE_TINT = new double[]{0.16, 0.15, 0.145, 0.0};
	/**
	 * Smoke tint preset for a near-black mass (0.02,0.02,0.025), darker than the
	 * {@link #SMOKE_TINT} baseline.
	 */
	public static final double[] BLACK_SMOKE = new double[]{0.02, 0.02, 0.025, 0.0};
	// Shared flame tints: FIRE_HOT is the hot core, EMBER the mid ember, WHITE the
	// white-hot core.
	static final double[] FIRE_HOT = HollowArtsPixelFx.tint(0xFF9A3A, 1.0);
	static final double[] EMBER = HollowArtsPixelFx.tint(0xFF4A1A, 1.0);
	static final double[] WHITE = new double[]{1.0, 1.0, 1.0, 1.0};

	/**
	 * Limits x to the range [0,1].
	 */
	static double clamp01(double x) {
		return Math.min(1.0, Math.max(0.0, x));
	}
	/**
	 * Deterministic seeded RNG (LCG) so every debris shard / crown drip placement
	 * is stable per seed (keeps the pixel look crisp).
	 *
	 * <p>The 32-bit LCG runs in {@code int} space so the multiply wraps mod 2^32
	 * instead of losing precision as it would in double arithmetic.
	 */
	public static final class Rng {
		private int s;

		public Rng(double seed) {
			// Scaling by 9973 before flooring lets fractional seeds give different states; the
			// cast keeps the low 32 bits.
			long m = (long) Math.floor(seed * 9973);
			int x = (int) m ^ 0x5BD1E995;
			// A zero state is replaced by 1 so every seed starts from a nonzero state.
			this.s = x == 0 ? 1 : x;
		}

		/** Next draw in [0, 1). */
		public double next() {
			this.s = this.s * 1664525 + 1013904223;
			// Masking to an unsigned long maps the signed int to 0..2^32-1, so the result stays in
			// [0,1) even when s is negative.
			return (this.s & 0xFFFFFFFFL) / 4294967296.0;
		}
	}

	/**
	 * Shared dark-smoke frame curve: holds the churn -> breaks to wispy -> faint.
	 * Returns <0 when not ready/expired, so callers skip the puff.
	 **/
	public static double smokeFrame(double age, double life) {
		if (age < 0 || age >= life)
			return -1;
		// Growth takes 30% of life but never more than 0.6 s; the last 22% of life is the breakup.
		double grow = Math.min(0.6, life * 0.3);
		double brk = life * 0.22;
		// Frames run 0..4 while growing, 4..5.99 while holding, then 6..8 as the smoke breaks up.
		// For life=2: grow=0.6, brk=0.44, hold until 1.56.
		if (age < grow)
			return (age / grow) * 4;
		if (age < life - brk)
			return 4 + ((age - grow) / Math.max(0.01, life - brk - grow)) * 1.99;
		return 6 + ((age - (life - brk)) / brk) * 2;
	}

	/**
	 * Composed cast / detonation: soft flash + chunky 8-frame puffs + sparks +
	 * pressure ring + optional smoke. Flash and ring are on unless set to false.
	 * {@code o} may be {@code null} for all defaults.
	 **/
	public static void explosion(HollowArtsPixelFx PFX, double[] at, double age, double size, Opts o) {
		if (PFX == null)
			return;
		if (age < 0 || age > 3.2)
			return;
		if (o == null)
			o = new Opts();
		Rng R = new Rng(o.seed != null ? o.seed : 1.0);
		double[] tn = o.tint != null ? o.tint : FIRE_HOT;
		double frame = o.frame != null ? o.frame : 0.10;
		// soft flash
		if (!Boolean.FALSE.equals(o.flash) && age < 0.25) {
			double[] ft = o.flashTint != null ? o.flashTint : tn;
			PFX.soft(13, at, size * 2.6 * (0.6 + age * 2), new double[]{ft[0], ft[1], ft[2], 1.5 * (1 - age / 0.25)});
		}
		// chunky puff burst on a jittered sphere (deterministic — no math.random())
		long n = o.puffs != null ? o.puffs : Math.max(3, Math.min(16, Math.round(3 + size * 1.6)));
		for (int k = 0; k < n; k++) {
			double d = R.next() * 0.12;
			double a = R.next() * Math.PI * 2;
			double u = R.next() * 2 - 1;
			// cbrt of a uniform draw spreads the points evenly through the sphere's volume instead
			// of bunching them at the centre.
			double r = size * 0.50 * Math.cbrt(R.next());
			double s = Math.sqrt(1 - u * u);
			double w = size * (0.5 + R.next() * 0.4) * 2;
			// draw the flip sign before the frame check so the draw order stays
			// seed-identical.
			boolean flip = R.next() < 0.5;
			double f = (age - d) / frame;
			// Frames 0..7 make the full 8-frame puff; noBreakup stops at 6 so the puff vanishes
			// before the breakup frames.
			if (f < 0 || f >= (Boolean.TRUE.equals(o.noBreakup) ? 6 : 8))
				continue;
			double[] c = new double[]{at[0] + Math.cos(a) * s * r, at[1] + Math.abs(u) * r * 0.8 + (age - d) * size * 0.25, at[2] + Math.sin(a) * s * r};
			if (o.groundY != null)
				c[1] = Math.max(c[1], o.groundY + w * 0.3);
			PFX.billboard(o.sheet != null ? o.sheet : 1, c, w, f, tn, flip);
		}
		// bright spark streaks (embers)
		long ns = o.sparks != null ? o.sparks : Math.round(6 + size * 3);
		double[] st = o.sparkTint != null ? o.sparkTint : tn;
		for (int k = 0; k < ns; k++) {
			double d = R.next() * 0.10;
			double life = 0.4 + R.next() * 0.5;
			double a = R.next() * Math.PI * 2;
			double el = (R.next() * 0.9 - 0.15) * Math.PI / 2;
			double sp = size * (2 + R.next() * 2.5);
			double t = age - d;
			if (t < 0 || t > life)
				continue;
			// Integrated velocity sp*e^(-3t): distance (1-e^(-3t))/3 tends to sp/3, so sparks slow
			// to a stop while gravity (-4t²) pulls them down.
			double drag = (1 - Math.exp(-3 * t)) / 3;
			double[] dir = new double[]{Math.cos(a) * Math.cos(el), Math.sin(el), Math.sin(a) * Math.cos(el)};
			double[] c = new double[]{
					at[0] + dir[0] * sp * drag, at[1] + dir[1] * sp * drag - 4 * t * t, at[2] + dir[2] * sp * drag};
			double[] vel = HollowArtsPixelFx.scale(dir, sp * Math.exp(-3 * t));
			vel[1] -= 8 * t;
			double fade = 1 - t / life;
			double sc = Math.min(2, Math.sqrt(size / 1.6));
			// Every third spark is a round glow and the others are streaks stretched along their
			// current velocity.
			if (k % 3 == 2)
				PFX.soft(13, c, 0.35 * sc, new double[]{st[0], st[1], st[2], 1.3 * fade});
			else
				PFX.streak(c, vel, (0.35 + 0.08 * HollowArtsPixelFx.len(vel)) * sc, 0.12 * sc,
						new double[]{st[0], st[1], st[2], 1.3 * fade});
		}
		// pressure ring
		if (!Boolean.FALSE.equals(o.ring) && age < 0.45) {
			double gy = o.groundY != null ? o.groundY : 0.0;
			double f = age / 0.075;
			double rs = truthy(o.ringScale) ? o.ringScale : 1.0;
			double[] rt = o.ringTint != null ? o.ringTint : tn;
			// Within 1.5*size of the ground the ring lies flat on it; higher up it faces the
			// camera.
			if (at[1] - gy < size * 1.5)
				PFX.flat(6, v(at[0], gy + 0.06, at[2]), v(0, 1, 0), size * 4 * rs, f, rt);
			else
				PFX.billboard(6, at, size * 3.3 * rs, f, rt);
		}
		// churning flip-flop smoke puffs
		if (truthy(o.smoke)) {
			// Smoke count scales with the puff count: n=6 and smoke=1 gives round(4.2) = 4 puffs.
			long m = Math.round(n * 0.7 * o.smoke);
			for (int k = 0; k < m; k++) {
				double d = 0.22 + R.next() * 0.2;
				double a = R.next() * Math.PI * 2;
				double r = size * 0.55 * Math.cbrt(R.next());
				double f = smokeFrame(age - d, 1.4 + R.next() * 0.6);
				double w = size * (0.7 + R.next() * 0.5) * 2;
				boolean flip = R.next() < 0.5;
				if (f < 0)
					continue;
				PFX.billboard(0,
						v(at[0] + Math.cos(a) * r, at[1] + size * 0.3 + (age - d) * size * 0.4, at[2] + Math.sin(a) * r), w, f,
						o.smokeTint != null ? o.smokeTint : SMOKE_TINT, flip);
			}
		}
	}

	/**
	 * Beam strike: stamps repeated detonations at the hit point while the beam
	 * is active. Pass a stable {@code seed}.
	 **/
	public static void beamImpact(HollowArtsPixelFx PFX, double[] at, double ip, double span, double size,
								  Opts o) {
		if (PFX == null || ip < 0)
			return;
		if (o == null)
			o = new Opts();
		double every = o.every != null ? o.every : 0.16;
		// Stamps stop at span: once ip passes span no new detonations start, but the ones already
		// begun finish their full 3.2 s.
		long last = (long) Math.floor(Math.min(ip, span) / every);
		double seed = o.seed != null ? o.seed : 3;
		// Start no earlier than the first stamp still inside explosion's 3.2 s window, so a long
		// beam only visits stamps that can still draw; older ones return at once.
		for (long k = Math.max(0, (long) Math.floor((ip - 3.2) / every)); k <= last; k++) {
			// Each stamp k gets its own Rng from seed*31+k, so its jitter stays the same every
			// frame rather than drifting as ip advances.
			Rng R = new Rng(seed * 31 + k);
			// Stamp 0 sits exactly at the hit point; later stamps jitter up to ±0.15*size on each
			// axis.
			double j = k == 0 ? 0.0 : size * 0.3;
			double[] p = v(at[0] + (R.next() - 0.5) * j, at[1] + (R.next() - 0.5) * j, at[2] + (R.next() - 0.5) * j);
			// copy the caller's Opts; per-call overrides replace
			// seed/ring/flash/smoke/sparks.
			Opts q = o.copy();
			q.seed = seed * 131 + k;
			// Rings on stamps 0,4,8,... and flashes on 0,3,6,... keep the repeats lighter than the
			// opening hit.
			q.ring = k == 0 || k % 4 == 0;
			q.flash = k == 0 || k % 3 == 0;
			// Later stamps get 35% of the caller's smoke; a null or NaN smoke counts as 0 here, so
			// they draw none.
			q.smoke = k == 0 ? o.smoke : Double.valueOf((o.smoke == null || Double.isNaN(o.smoke) ? 0.0 : o.smoke) * 0.35);
			// A null sparks value lets stamp 0 use explosion's size-based default; later stamps
			// draw only 4 sparks.
			q.sparks = k == 0 ? null : (Integer) 4;
			explosion(PFX, p, ip - k * every, k == 0 ? size * 1.3 : size * (0.65 + 0.25 * R.next()), q);
		}
	}

	/**
	 * Ground sweep: detonations chase the traveled path as a moving point
	 * passes (lag = delay); each has a pressure ring, optional smoke and sparks.
	 * {@code pointAt(x)} returns the world pos at sweep time x. {@code o.spacing}
	 * and {@code o.delay} control the stamp interval and lag.
	 **/
	public static void sweepBlasts(HollowArtsPixelFx PFX, double tf, double active,
								   DoubleFunction<double[]> pointAt, double size, Opts o) {
		if (PFX == null)
			return;
		if (o == null)
			o = new Opts();
		double dt = o.spacing != null ? o.spacing : 0.07;
		double delay = o.delay != null ? o.delay : 0.20;
		double seed = o.seed != null ? o.seed : 5;
		// Stamps are spaced dt apart along the sweep until the active time is reached; a
		// non-positive dt never ends the loop.
		for (int k = 0; k * dt <= active; k++) {
			double tk = k * dt;
			// The sin term varies each stamp's lag by ±15% of delay, so blasts along the path do
			// not go off in lockstep.
			double age = tf - tk - delay * (1 + 0.15 * Math.sin(k * 7.1));
			if (age < 0 || age > 1.6)
				continue;
			double[] p = pointAt.apply(tk);
			// copy for the per-call overrides
			Opts q = o.copy();
			q.seed = seed * 17 + k;
			// Sweep blasts always take the ground as y=0, which keeps puffs above it and puts the
			// ring flat on it.
			q.groundY = 0.0;
			q.ring = true;
			q.smoke = o.smoke != null ? o.smoke : 0.0;
			explosion(PFX, p, age, size * (0.8 + 0.3 * Math.abs(Math.sin(k * 3.3))), q);
		}
	}

	/**
	 * Large impact: flash, three detonation waves, ground rings, a rising pillar,
	 * optional dark vacuum ring and dust, plus flickering sparks that fade out
	 * over the last part of {@code span}. Colours from {@code o.tint}/{@code o.hot}.
	 **/
	public static void granRey(HollowArtsPixelFx PFX, double[] at, double ip, double span, double B, Opts o) {
		if (PFX == null || ip < 0)
			return;
		if (o == null)
			o = new Opts();
		double[] tn = o.tint != null ? o.tint : HollowArtsPixelFx.tint(0x4AB8FF, 1.0);
		double[] hot = o.hot != null ? o.hot : HollowArtsPixelFx.tint(0xC8F4FF, 1.0);
		// fade stays at 1 until 60% of span, then falls linearly to 0 at span. For span=2: 1 up to
		// 1.2, 0.5 at 1.6.
		double fade = 1 - Math.min(1.0, Math.max(0.0, (ip - span * 0.6) / (span * 0.4)));
		if (ip < 0.30)
			PFX.soft(13, at, B * 3.4 * (0.7 + ip), new double[]{hot[0], hot[1], hot[2], 1.6 * (1 - ip / 0.30)});
		// Each entry is {start delay, size factor}: three waves start at 0, 0.20 and 0.45 s and
		// grow larger.
		double[][] waves = {{0.0, 0.70}, {0.20, 0.90}, {0.45, 1.10}};
		for (int w = 0; w < 3; w++) {
			// fresh options per wave (ring/flash off, fixed counts)
			Opts q = new Opts().seed(900 + w).tint(w == 0 ? hot : tn).ring(false).flash(false).puffs(12 + w * 2)
					.sparks(14).groundY(0.0);
			explosion(PFX, at, ip - waves[w][0], B * waves[w][1], q);
		}
		double[][] rings = {{0.0, 4.5}, {0.30, 6.5}};
		for (double[] ds : rings) {
			double a = ip - ds[0];
			if (a >= 0 && a < 0.60)
				PFX.flat(6, v(at[0], 0.07, at[2]), v(0, 1, 0), B * ds[1], a / 0.10, tn);
		}
		if (ip < 0.45)
			PFX.billboard(6, at, B * 3.0, ip / 0.075, hot);
		if (Boolean.TRUE.equals(o.darkRing) && ip < 1.4) // widening dark ring on the ground
			PFX.flat(6, v(at[0], 0.09, at[2]), v(0, 1, 0), B * (2 + 6 * clamp01(ip / 1.4)), clamp01(ip / 1.4) * 5.99,
					new double[]{0.03, 0.02, 0.07, 0.0});
		int PILLAR = Boolean.FALSE.equals(o.pillar) ? 0 : 10;
		for (int j = 0; j < PILLAR; j++) {
			// Pillar segment j starts 0.05 s after the one below it and rises as it ages, so the
			// column builds upward.
			double a = ip - 0.05 - j * 0.05;
			double f = a / 0.12;
			if (f < 0 || f >= 8)
				continue;
			PFX.billboard(1, v(at[0], at[1] + j * B * 0.28 + a * B * 0.35, at[2]), B * 0.7 * (1 - j * 0.05), f,
					j < 3 ? hot : tn, j % 2 == 1);
		}
		Rng RG = new Rng(77);
		int DUST = Boolean.TRUE.equals(o.dust) ? 14 : 0;
		for (int k = 0; k < DUST; k++) {
			double a = RG.next() * Math.PI * 2;
			double d = 0.35 + RG.next() * 0.3;
			double age = ip - d;
			// Dust lasts until span, so it ends along with the effect.
			double f = smokeFrame(age, span - d);
			double w = B * (0.4 + 0.2 * RG.next());
			boolean flip = RG.next() < 0.5;
			if (f < 0)
				continue;
			double r = B * (1.0 + 1.2 * clamp01(age / 1.2));
			PFX.billboard(0, v(at[0] + Math.cos(a) * r, w * 0.35 + age * 0.5, at[2] + Math.sin(a) * r), w, f, SMOKE_TINT,
					flip);
		}
		// The flicker seed changes every 0.05 s, so sparks jump to new places 20 times a second;
		// 10*fade sets the count and about 35% are skipped.
		long flick = (long) Math.floor(ip / 0.05);
		long n = Math.round(10 * fade);
		for (int k = 0; k < n; k++) {
			Rng r = new Rng(flick * 13 + k * 7);
			if (r.next() < 0.35)
				continue;
			double a = r.next() * Math.PI * 2, e = r.next() * 1.2, d = B * (0.6 + 0.4 * clamp01(ip / 0.5));
			// Flicker sparks are kept at least 0.4 high.
			double[] c = v(at[0] + Math.cos(e) * Math.cos(a) * d, Math.max(0.4, at[1] + Math.sin(e) * d * 0.8),
					at[2] + Math.cos(e) * Math.sin(a) * d);
			double w = B * (0.4 + 0.25 * r.next());
			double spin = r.next() * Math.PI * 2;
			boolean flip = r.next() < 0.5;
			PFX.billboard(8, c, w, w, (flick + k) % 8, k % 3 != 0 ? tn : hot, spin, flip);
		}
	}

	/**
	 * Blast made of five detonation lobes around {@code at} (four offset in the
	 * view plane plus a centre one), with embers, optional smoke ({@code o.smokeOn})
	 * and optional flying debris ({@code o.debris}).
	 **/
	public static void whiteBlast(HollowArtsPixelFx PFX, double[] at, double ip, double span, double R, Opts o) {
		if (PFX == null || ip < 0)
			return;
		if (o == null)
			o = new Opts();
		double[] tn = o.tint != null ? o.tint : FIRE_HOT;
		double[] hot = o.hot != null ? o.hot : tn;
		double[] smk = o.smokeTint != null ? o.smokeTint : SMOKE_TINT;
		// Lobe offsets use the camera's right and up vectors, so the four outer lobes always keep
		// the same diamond shape on screen.
		double[] right = PFX.right(), up = PFX.up();
		if (ip < 0.25)
			PFX.soft(13, at, R * 2.8 * (0.6 + ip * 2), new double[]{hot[0], hot[1], hot[2], 1.6 * (1 - ip / 0.25)});
		int[][] LOB = {{1, 1}, {-1, 1}, {1, -1}, {-1, -1}, {0, 0}};
		for (int i = 0; i < 5; i++) {
			double a = LOB[i][0], b = LOB[i][1];
			double[] p = v(at[0] + right[0] * a * R * 0.34 + up[0] * b * R * 0.34,
					at[1] + right[1] * a * R * 0.34 + up[1] * b * R * 0.34,
					at[2] + right[2] * a * R * 0.34 + up[2] * b * R * 0.34);
			// fresh options per lobe; only the centre lobe gets a ring
			Opts q = new Opts().seed(400 + i).tint(i == 4 ? hot : tn).ring(i == 4).flash(false)
					.sparks(i == 4 ? 18 : 6).puffs(7).noBreakup(true);
			// The outer lobes start 0.03 s apart (0, 0.03, 0.06, 0.09) and the centre lobe starts
			// at 0.
			explosion(PFX, p, ip - (i == 4 ? 0 : 0.03 * i), R * (i == 4 ? 0.62 : 0.50), q);
		}
		Rng RR = new Rng(55);
		double em = 1 - clamp01((ip - 0.25) / 0.5);
		// Embers fade out linearly between 0.25 and 0.75 s; the em > 0 check ends the loop once
		// they are gone.
		for (int k = 0; k < 40 && em > 0; k++) {
			double[] d = HollowArtsPixelFx.norm(v(RR.next() - 0.5, RR.next() - 0.35, RR.next() - 0.5));
			double r = R * (0.6 + 1.3 * RR.next()) * (0.35 + 0.65 * clamp01(ip / 0.9));
			double[] p = v(at[0] + d[0] * r, at[1] + d[1] * r, at[2] + d[2] * r);
			p[1] += ip * 0.4 * RR.next();
			double tw = 0.6 + 0.4 * Math.sin(ip * 9 + k * 2.1), w = 0.25 + 0.25 * RR.next();
			double[] c = k % 2 != 0 ? hot : tn;
			PFX.soft(13, p, w, new double[]{c[0], c[1], c[2], 1.2 * em * tw});
		}
		Rng RS = new Rng(66);
		int smokeN = Boolean.TRUE.equals(o.smokeOn) ? 12 : 0;
		for (int k = 0; k < smokeN; k++) {
			double a = (k / 12.0) * Math.PI * 2 + RS.next(), h = RS.next(), d = 0.2 + RS.next() * 0.2;
			double life = 1.3 + RS.next() * 0.5, age = ip - d;
			double w = R * (0.9 + 0.4 * RS.next());
			boolean flip = RS.next() < 0.5;
			if (age < 0 || age >= life)
				continue;
			double g = clamp01(age / 0.9);
			double[] p = v(at[0] + Math.cos(a) * R * (0.25 + 0.55 * g) * (0.6 + 0.4 * h),
					at[1] + (h * 0.9 - 0.15) * R * (0.4 + 0.6 * g) + age * 0.6, at[2] + Math.sin(a) * R * 0.4 * g);
			PFX.billboard(3, p, w, age / life * 8, smk, flip);
		}
		int DEBN = Boolean.TRUE.equals(o.debris) ? 12 : 0;
		for (int i = 0; i < DEBN; i++) {
			Rng r = new Rng(800 + i);
			double t0 = 0.15 + 0.25 * r.next(), tau = ip - t0;
			if (tau <= 0 || tau > 2)
				continue;
			// Debris headings are spread evenly across about ±1.2 rad, with a little jitter on
			// each.
			double a = (i / (double) DEBN - 0.5) * 2.4 + (r.next() - 0.5) * 0.3;
			double[] v0 = v(Math.sin(a) * R * 0.9, R * (0.3 + 0.35 * r.next()), (r.next() - 0.5) * R * .6);
			// Gravity scales with R (R=10 gives 9), so the arcs keep their shape at any blast
			// size.
			double g = 9 * (R / 10);
			DoubleFunction<double[]> pos = (q) -> v(at[0] + v0[0] * q, at[1] + v0[1] * q - 0.5 * g * q * q,
					at[2] + v0[2] * q);
			double[] vel = v0.clone();
			vel[1] -= g * tau;
			double fade = 1 - clamp01((tau - 1.4) / 0.6);
			PFX.streak(pos.apply(tau), vel, 0.9, 0.22, new double[]{hot[0], hot[1], hot[2], 1.4 * fade});
			int debrisTrail = Boolean.TRUE.equals(o.smokeOn) ? 7 : 0;
			for (int j = 1; j <= debrisTrail; j++) {
				// Trail puffs follow the same path back in time, 0.08 s apart, and grow and age
				// with their distance from the head.
				double q = tau - j * 0.08;
				if (q < 0)
					break;
				PFX.billboard(3, pos.apply(q), R * (0.12 + 0.02 * j), Math.min(7.99, 2 + j * 0.8), smk);
			}
		}
	}

	/**
	 * A small glowing mote billboard. On sheet 11 the frame is picked by
	 * {@code k}; otherwise it cycles through 4 frames on its own clock
	 * ({@code t} offset by {@code k}).
	 */
	public static void mote(HollowArtsPixelFx PFX, double[] p, double w, double t, int k, double[] tn, int sheet) {
		if (PFX != null) {
			PFX.billboard(sheet, p, w, sheet == 11 ? k % 3 : (t / 0.06 + k) % 4, tn);
		}
	}

	// Overload with the default sheet 5.
	public static void mote(HollowArtsPixelFx PFX, double[] p, double w, double t, int k, double[] tn) {
		mote(PFX, p, w, t, k, tn, 5);
	}

	/**
	 * Water splash: optional crown spikes ({@code o.crowns}), repeating foam
	 * rings on the ground, foam mist over the impact and jumping droplets.
	 * {@code o.tint} colours the water, {@code o.foam} the foam.
	 */
	public static void waterSplash(HollowArtsPixelFx PFX, double[] at, double ip, double span, double R, Opts o) {
		if (PFX == null || ip < 0)
			return;
		if (o == null)
			o = new Opts();
		double[] tn = o.tint != null ? o.tint : HollowArtsPixelFx.tint(0x1F9FD0, 1.0);
		double[] foam = o.foam != null ? o.foam : HollowArtsPixelFx.tint(0xBFF4FF, 1.0);
		double[] g = v(at[0], 0, at[2]);
		// Crown spikes erupting upright from the surface at the impact point.
		double hold = span;
		// The crowns check is part of the loop condition, so when crowns are off the loop never
		// runs; crowns restart every 0.28 s until span.
		for (long k = Math.max(0, (long) Math.floor((ip - 0.70) / 0.28)); Boolean.TRUE.equals(o.crowns)
				&& k * 0.28 <= Math.min(ip, hold); k++) {
			double a = ip - k * 0.28, f = a / 0.085;
			if (f >= 8)
				continue;
			Rng r = new Rng(300 + k);
			double s = R * (1.5 + 0.5 * r.next()) * (k == 0 ? 1.25 : 1); // first crown bigger
			double[] base = v(g[0] + (r.next() - 0.5) * R * .3, g[1], g[2] + (r.next() - 0.5) * R * .3);
			PFX.upright(9, base, s, s, f, tn, r.next() < 0.5);
		}
		// Flat foam rings at ground level, restamped while the splash holds.
		for (long k = Math.max(0, (long) Math.floor((ip - 0.70) / 0.35)); k * 0.35 <= Math.min(ip, hold); k++) {
			double a = ip - k * 0.35, f = a / 0.11;
			if (f >= 6)
				continue;
			PFX.flat(10, v(g[0], 0.05, g[2]), v(0, 1, 0), R * 3.4, f, foam, k * 0.7);
		}
		// Fast foam mist churning over the impact: small light puffs with
		// varied seeds.
		for (long k = Math.max(0, (long) Math.floor((ip - 0.60) / 0.12)); k * 0.12 <= Math.min(ip, hold); k++) {
			double a = ip - k * 0.12, f = a / 0.07;
			if (f >= 8)
				continue;
			Rng r = new Rng(500 + k);
			double[] p = v(at[0] + (r.next() - 0.5) * R * .5, at[1] + (r.next() - 0.3) * R * .4, at[2] + (r.next() - 0.5) * R * .5);
			double w = R * (0.45 + 0.25 * r.next());
			PFX.billboard(1, p, w, f, foam, r.next() < 0.5);
		}
		// Droplets jumping from the impact.
		for (int k = 0; k * 0.016 <= Math.min(ip, hold); k++) {
			double t = ip - k * 0.016, life = 1.0;
			if (t > life)
				continue;
			Rng r = new Rng(700 + k);
			double a = r.next() * Math.PI * 2, sp = R * (1.4 + 1.6 * r.next()), vy = sp * (0.8 + 0.5 * r.next());
			double[] p = v(at[0] + Math.cos(a) * sp * 0.45 * t, at[1] + vy * t - 4.9 * t * t, at[2] + Math.sin(a) * sp * 0.45 * t);
			if (p[1] < 0.05)
				continue;
			// A droplet counts as falling once its vertical speed vy-9.8t drops below -2; falling
			// droplets use frame 1.
			boolean falling = vy - 9.8 * t < -2;
			double w = 0.30 + 0.28 * r.next();
			double frame = falling ? 1.0 : (r.next() < 0.3 ? 2.0 : 0.0);
			PFX.billboard(11, p, w, frame, r.next() < 0.4 ? foam : tn);
		}
	}

	// ---- small numeric helpers ----
	private static double[] v(double x, double y, double z) {
		return new double[]{x, y, z};
	}
	/** Option-value truthiness (0/NaN/unset => false). */
	private static boolean truthy(Double d) {
		// NaN and 0 count as unset, so smoke=NaN acts as absent.
		return d != null && d != 0.0 && !d.isNaN();
	}

	/** Mutable option bag; unset (null) values fall back to each effect's defaults. */
	public static final class Opts {
		// numeric/scalar knobs (null = "use caller default")
		public Double seed;
		public Double frame;
		public Double groundY;
		public Double ringScale;
		public Double smoke;     // NaN => absent
		public Double every;
		public Double spacing;
		public Double delay;
		// color/tint knobs
		public double[] tint;
		public double[] flashTint;
		public double[] sparkTint;
		public double[] ringTint;
		public double[] smokeTint;
		public double[] hot;
		public double[] foam;
		// boolean toggles (null = effect default)
		public Boolean flash;
		public Boolean ring;
		public Boolean noBreakup;
		public Boolean darkRing;
		public Boolean pillar;
		public Boolean dust;
		public Boolean smokeOn;
		public Boolean debris;
		public Boolean crowns;
		// count knobs
		public Integer puffs;
		public Integer sparks;
		public Integer sheet;   // sheet id override for the explosion puffs

		/**
		 * The copy is shallow: tint arrays are shared with the source, so changing an array's
		 * contents affects both.
		 */
		public Opts copy() {
			Opts c = new Opts();
			c.seed = seed;
			c.frame = frame;
			c.groundY = groundY;
			c.ringScale = ringScale;
			c.smoke = smoke;
			c.every = every;
			c.spacing = spacing;
			c.delay = delay;
			c.tint = tint;
			c.flashTint = flashTint;
			c.sparkTint = sparkTint;
			c.ringTint = ringTint;
			c.smokeTint = smokeTint;
			c.hot = hot;
			c.foam = foam;
			c.flash = flash;
			c.ring = ring;
			c.noBreakup = noBreakup;
			c.darkRing = darkRing;
			c.pillar = pillar;
			c.dust = dust;
			c.smokeOn = smokeOn;
			c.debris = debris;
			c.crowns = crowns;
			c.puffs = puffs;
			c.sparks = sparks;
			c.sheet = sheet;
			return c;
		}

		public Opts seed(double v) {
			seed = v;
			return this;
		}
		public Opts frame(double v) {
			frame = v;
			return this;
		}
		public Opts groundY(double v) {
			groundY = v;
			return this;
		}
		public Opts ringScale(double v) {
			ringScale = v;
			return this;
		}
		public Opts smoke(double v) {
			smoke = v;
			return this;
		}
		public Opts every(double v) {
			every = v;
			return this;
		}
		public Opts tint(double[] v) {
			tint = v;
			return this;
		}
		public Opts flashTint(double[] v) {
			flashTint = v;
			return this;
		}
		public Opts sparkTint(double[] v) {
			sparkTint = v;
			return this;
		}
		public Opts ringTint(double[] v) {
			ringTint = v;
			return this;
		}
		public Opts smokeTint(double[] v) {
			smokeTint = v;
			return this;
		}
		public Opts hot(double[] v) {
			hot = v;
			return this;
		}
		public Opts flash(boolean v) {
			flash = v;
			return this;
		}
		public Opts ring(boolean v) {
			ring = v;
			return this;
		}
		public Opts noBreakup(boolean v) {
			noBreakup = v;
			return this;
		}
		public Opts darkRing(boolean v) {
			darkRing = v;
			return this;
		}
		public Opts pillar(boolean v) {
			pillar = v;
			return this;
		}
		public Opts dust(boolean v) {
			dust = v;
			return this;
		}
		public Opts puffs(int v) {
			puffs = v;
			return this;
		}
		public Opts sparks(int v) {
			sparks = v;
			return this;
		}
		public Opts sheet(int v) {
			sheet = v;
			return this;
		}
	}
}
