/*
 * Builds, for one move at one instant, the wind and reishi effects to draw, as plain data in an
 * Out. build checks the time against life(), wraps the context in a View and calls that move's
 * recipe. Each recipe combines shared helpers (sheets, dashes, tubes, rings, spikes, blades,
 * bursts and hit marks), and these helpers only append to the View's Out. The View samples poses
 * from the context on a 120 Hz grid and caches them for the call; its optional cut time hides
 * effects born after the clip was interrupted. Frame bands, sprites and quads get pixel
 * coordinates, while tubes, sheets and hits get blocks, so helpers convert with px and blocks;
 * some helpers count age in ticks and others in seconds. Nothing is kept between calls, since each
 * build makes a new Out and View.
 */
package net.mcreator.bleachcraft.ability.arrancar.giralda;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleUnaryOperator;

import net.mcreator.bleachcraft.ability.arrancar.pantera.PanteraMotion;
import net.mcreator.bleachcraft.ability.arrancar.pantera.PanteraReishi;

/**
 * Efectos de viento y reishi de los movimientos de Giralda, armados a partir del GiraldaMoves.Clip
 * y de los frames que entrega el contexto.
 */
public final class GiraldaMotion {
	/**
	 * Only static members are used; the private constructor blocks instances.
	 */
	private GiraldaMotion() {}

	/**
	 * Pixels per block. blocks() divides by it and px() multiplies by the same 16, so a point
	 * comes back unchanged after a round trip.
	 */
	public static final double PX = 16.0;
	/**
	 * Grid rate in samples per second. q and View.at round times to steps of 1/120 s, and kick and
	 * lash sheets take about one row per step.
	 */
	public static final double HZ = 120;
	/**
	 * Ticks per second. Helpers that count age in ticks receive (now - t) * TICK, so 0.25 s late
	 * becomes 5 ticks.
	 */
	public static final double TICK = 20.0;
	/**
	 * Seconds a sheet row stays at full width before wedgeThin starts thinning it.
	 */
	public static final double HOLD = 0.05;
	/**
	 * Seconds wedgeThin takes to thin a row fully after HOLD. kickArc and lashArc stop drawing at
	 * t1 + HOLD + FADE + 0.02, which is 0.16 s after the sweep ends.
	 */
	public static final double FADE = 0.09;
	/**
	 * TAIL, LINGER and PAST are only summed in life(), which gives 2.8 s of effects past the clip
	 * length.
	 */
	public static final double TAIL = 0.6;
	public static final double LINGER = 1.0;
	public static final double PAST = 1.2;

	/**
	 * Snaps t to the 1/120 s grid that View.at uses, with negatives clamped to 0. For example,
	 * 0.0123 s gives round(1.476) = 1, so 1/120 ≈ 0.00833 s.
	 */
	public static double q(double t) {
		return Math.max(0, Math.round(t * HZ)) / HZ;
	}

	public static final double[] WIND_TINT = {0.12, 0.5, 1.0};
	/**
	 * Set on the incoming and split blades in baron, and carried into their sheets.
	 */
	public static final double[] FOE_TINT = {0.72, 0.76, 0.9};
	/**
	 * Index of a side in the feet, knees and hands arrays of Fr, and the side argument of
	 * lashBeak, kickArc and sweepBlade.
	 */
	public static final int RIGHT = 0;
	public static final int LEFT = 1;

	/**
	 * A target's pose at one frame: at is its position in blocks and ground is the floor height
	 * under it. Recipes place spikes at (at.x, ground, at.z).
	 */
	public record Dummy(double[] at, double ground, boolean standing, double[] splat) {
	}

	/**
	 * One beak's state at a frame. on is tested against 0 and 0.3, holding makes lashBeak switch
	 * to the other side, and a trail needs strike with speed of at least 4. head, dir and mouth
	 * may each be null.
	 */
	public record Beak(int index, double on, boolean strike, boolean holding, double speed,
			double[] head, double[] dir, double[] mouth) {
	}

	/**
	 * One sampled pose from Ctx.frame, in blocks. feet, knees and hands are indexed by RIGHT and
	 * LEFT, and rootYaw gives the facing as (-sin, 0, -cos).
	 */
	public static final class Fr {
		public double t, rootYaw, ground;
		public double[] rootPos;
		public double[][] feet, knees, hands;
		public Dummy dummy;
		public Beak left, right;
		/**
		 * Extra beaks; may be null. beakOf and the seize rings index it directly and check its
		 * bounds.
		 */
		public Beak[] ave;
	}

	/**
	 * A moving object sampled by time. When at returns null there is no position, and callers stop
	 * or skip.
	 */
	public interface Body {
		double[] at(double t);

		/**
		 * With this default, launchWind stops at its first sample, so a body that does not
		 * override it leaves no launch trail.
		 */
		default boolean standing(double t) {
			return true;
		}

		default double ground(double t) {
			return 0;
		}

		default boolean splat(double t) {
			return false;
		}
	}

	/**
	 * A landed hit. hit indexes the clip's hit list. The contact comes from body if present, else
	 * from point, and dir is an optional cut direction.
	 */
	public record Strike(int hit, double t, Body body, double[] point, double[] dir) {
	}

	/**
	 * Where a fired blade or beam really ends. When given, end and arrive take precedence over the
	 * dummy and the clip's hit time in baron, cero and ave.
	 */
	public record Fire(double[] end, double arrive, double reach) {
	}

	/**
	 * A foe blade for baron. It travels from src between times from and at, is drawn while
	 * approaching only if approach is set, and splits after contact only if halves is set.
	 */
	public record Incoming(double from, double at, double[] src, boolean approach, boolean halves) {
	}

	public record Splat(double t, double[] feet, double ground, double[] normal) {
	}

	public record Landing(double t, double[] at, double ground) {
	}

	/**
	 * Supplies the clip, the posed frames and the strikes. Each defaulted method reports absence
	 * (an empty list, null or NaN), and the effects that read them skip themselves on that
	 * absence.
	 */
	public interface Ctx {
		GiraldaMoves.Clip clip();

		Fr frame(double t);

		List<Strike> strikes();

		default List<Body> launched(double t) {
			return List.of();
		}

		default Splat splat() {
			return null;
		}

		default Landing landed(double t) {
			return null;
		}

		default Fire fire(int index) {
			return null;
		}

		default Incoming incoming() {
			return null;
		}

		default double[][] blinkEnds(int index) {
			return null;
		}

		/**
		 * NaN means the clip plays whole; View keeps only finite, non-negative values as a cut.
		 */
		default double cutAt() {
			return Double.NaN;
		}

		/**
		 * When true, kickArc builds sheets even for model slashes, and sheet() records them in
		 * Out.sheets.
		 */
		default boolean labSheets() {
			return false;
		}
	}

	/**
	 * A swept surface. Each row is an {outer, inner} pair in blocks, and thin holds one 0..1 value
	 * per row. The three-argument form leaves tint null.
	 */
	public record Sheet(List<double[][]> rows, double[] thin, boolean rei, double[] tint) {
		public Sheet(List<double[][]> rows, double[] thin, boolean rei) {
			this(rows, thin, rei, null);
		}
	}

	public record Slash(String model, double seconds, double[] at, double yaw, boolean rei, Sheet sheet) {
		/**
		 * Wraps a sheet as a slash with no model, no position and zero yaw, keeping the sheet's
		 * rei flag.
		 */
		static Slash of(Sheet sheet) {
			return new Slash(null, 0, null, 0, sheet.rei(), sheet);
		}
	}

	/**
	 * A hit mark: c is in blocks, cut and dir are directions, and age is in seconds.
	 */
	public record Hit(double[] c, double[] cut, double[] dir, double age, double size, boolean rei) {
	}

	/**
	 * The result of one build call. The helpers here only add to these lists and frames; they
	 * never remove anything.
	 */
	public static final class Out {
		public final PanteraReishi.Frame wind = new PanteraReishi.Frame();
		public final PanteraReishi.Frame rei = new PanteraReishi.Frame();
		public final List<GiraldaWind.Tube> tubes = new ArrayList<>();
		public final List<Sheet> sheets = new ArrayList<>();
		public final List<Slash> slashes = new ArrayList<>();
		public final List<Hit> hits = new ArrayList<>();

		/**
		 * Leaves out sheets. In this code each sheet that sheet() records comes with a slash, so
		 * an empty slashes list covers it.
		 */
		public boolean isEmpty() {
			return tubes.isEmpty() && wind.quads.isEmpty() && wind.sprites.isEmpty() && wind.bands.isEmpty()
					&& rei.quads.isEmpty() && rei.sprites.isEmpty() && rei.bands.isEmpty() && slashes.isEmpty()
					&& hits.isEmpty();
		}
	}

	/**
	 * Per-call state: the context, its clip, the time being drawn, the optional cut and the Out.
	 * It also keeps a frame cache, so repeated queries at one grid step reach Ctx.frame once.
	 */
	static final class View {
		final Ctx ctx;
		final GiraldaMoves.Clip meta;
		final double now, cutAt;
		final Out out;
		/**
		 * Keyed by the grid index round(t * HZ), so 0.1 s and 0.1004 s share key 12.
		 */
		private final Map<Long, Fr> frames = new HashMap<>();

		View(Ctx ctx, double now, Out out) {
			this.ctx = ctx;
			this.meta = ctx.clip();
			this.now = now;
			this.out = out;
			double c = ctx.cutAt();
			// Any negative, infinite or NaN cut becomes NaN, which whole() reads as no cut.
			this.cutAt = Double.isFinite(c) && c >= 0 ? c : Double.NaN;
		}

		boolean whole() {
			return Double.isNaN(cutAt);
		}

		/**
		 * True for an effect born strictly before the cut; one born exactly at the cut is hidden.
		 */
		boolean loosed(double born) {
			return Double.isNaN(cutAt) || born < cutAt;
		}

		/**
		 * A sweep ending at t1 still draws if the cut came no earlier than 20 ms before its end.
		 * With t1 = 0.22, a cut at 0.20 passes and a cut at 0.19 does not.
		 */
		boolean swept(double t1) {
			return whole() || cutAt >= t1 - 0.02;
		}

		Fr at(double t) {
			// Negative times read frame 0.
			long k = Math.max(0, Math.round(t * HZ));
			Fr f = frames.get(k);
			if (f == null) {
				// The context is asked for the grid time k / HZ, not the raw t, so every caller at
				// one step sees the same pose.
				f = ctx.frame(k / HZ);
				frames.put(k, f);
			}
			return f;
		}

		List<Fr> frames(double t0, double t1) {
			List<Fr> list = new ArrayList<>();
			// Takes n + 1 frames evenly from t0 to t1 inclusive, where n is the span in grid steps
			// and at least 1. For 0.10 to 0.20 s, n = 12, giving 13 frames.
			long n = Math.max(1, Math.round((t1 - t0) * HZ));
			for (long k = 0; k <= n; k++) {
				list.add(at(t0 + (t1 - t0) * k / n));
			}
			return list;
		}

		/**
		 * Returns {contact point in pixels, horizontal unit direction}, or null when no contact is
		 * known. With a body, the point is the body at the quantized strike time, raised by y
		 * blocks and pulled 0.3 blocks back toward the actor's root.
		 */
		double[][] hitAt(Strike s, double y) {
			Fr f = at(s.t());
			if (s.body() != null) {
				double[] d = s.body().at(q(s.t()));
				if (d == null) {
					return null;
				}
				// Direction from the actor's root to the body, flattened so height differences do
				// not tilt it.
				double[] dir = flat(PanteraReishi.sub(d, f.rootPos));
				return new double[][]{px(PanteraReishi.add(
						PanteraReishi.add(d, PanteraReishi.v(0, y, 0)), PanteraReishi.mul(dir, -0.3))), dir};
			}
			if (s.point() == null) {
				return null;
			}
			// Without a body, the strike's own dir is preferred, and the root-to-point direction
			// is the fallback.
			double[] dir = s.dir() != null ? flat(s.dir()) : flat(PanteraReishi.sub(s.point(), f.rootPos));
			return new double[][]{px(s.point()), dir};
		}
	}

	private static double[] px(double[] p) {
		return new double[]{p[0] * 16, p[1] * 16, p[2] * 16};
	}

	private static double[] blocks(double[] p) {
		return new double[]{p[0] / PX, p[1] / PX, p[2] / PX};
	}

	/**
	 * Horizontal unit vector, made by dropping y before normalizing.
	 */
	private static double[] flat(double[] p) {
		return PanteraReishi.norm(new double[]{p[0], 0, p[2]});
	}

	private static final double[] UP = {0, 1, 0};

	/**
	 * Draws n parallel ground grooves from a to b into fr's bands. age, cut, hold and dry share
	 * one unit; windSpikes passes ticks. A groove grows in over cut, stays for hold and dries over
	 * dry.
	 */
	static void gouges(PanteraReishi.Frame fr, double[] a, double[] b, double age, int n, double gap, double width,
					   double cut, double hold, double dry) {
		if (age < 0) {
			return;
		}
		double[] d = PanteraReishi.norm(PanteraReishi.sub(b, a));
		// Crossing with up gives the horizontal sideways axis that spreads the grooves.
		double[] side = PanteraReishi.norm(PanteraReishi.cross(d, UP));
		// h is how far the groove has been cut, and k is how far it has dried.
		double h = PanteraReishi.clamp(age / cut, 0, 1);
		double k = PanteraReishi.smooth(0, 1, (age - cut - hold) / dry);
		// A fully dried groove draws nothing.
		if (k >= 1) {
			return;
		}
		for (int i = 0; i < n; i++) {
			// Offsets are centred on the a-b line: n = 3 with gap 5 gives -5, 0 and 5.
			double[] off = PanteraReishi.mul(side, (i - (n - 1) / 2.0) * gap);
			List<double[]> pts = new ArrayList<>(9);
			double[] widths = new double[9];
			for (int s = 0; s <= 8; s++) {
				double u = s / 8.0;
				pts.add(PanteraReishi.add(
						PanteraReishi.add(PanteraReishi.lerp3(a, b, u), off), PanteraReishi.v(0, 0.12, 0)));
				// Width swells as a sine along the groove. Clamping u * 1.05 at 1 brings it down
				// to the 0.2 floor from u ≈ 0.95 on, and the start also sits at 0.2.
				widths[s] = width * Math.sin(Math.PI * PanteraReishi.clamp(u * 1.05, 0, 1)) + 0.2;
			}
			PanteraReishi.Band bd = PanteraReishi.band(fr.bands, pts, widths, null);
			bd.kind = 0;
			bd.h = h;
			bd.k = k;
			bd.g = 0.5;
			bd.plane = PanteraReishi.v(0, 1, 0);
			bd.r = PanteraReishi.rand(5, i, 3);
			bd.edges = 3;
		}
	}

	/**
	 * Adds an annulus of quads centred at c, in the plane normal to normal. The surface callback
	 * maps s to a radius between r0 and r1, and v to an angle a full turn from a0.
	 */
	static void ring(List<PanteraReishi.Quad> out, double[] c, double[] normal, double r0, double r1, double a0,
					 double k, double g, double r, int segments, int kind) {
		// The helper axis is x when the normal is nearly vertical and y otherwise, so it is never
		// close to parallel with the normal.
		double[] u = PanteraReishi.across(normal, Math.abs(normal[1]) > 0.9
				? PanteraReishi.v(1, 0, 0) : PanteraReishi.v(0, 1, 0));
		double[] w = PanteraReishi.cross(normal, u);
		double span = 2 * Math.PI;
		PanteraReishi.SheetLook o = new PanteraReishi.SheetLook();
		o.kind = kind;
		o.edges = 3;
		o.k = k;
		o.g = g;
		o.r = r;
		PanteraReishi.surface(out, (s, v) -> {
			double ang = a0 + v * span;
			double rr = PanteraReishi.lerp(r0, r1, s);
			return PanteraReishi.add(c, PanteraReishi.add(PanteraReishi.mul(u, rr * Math.cos(ang)),
					PanteraReishi.mul(w, rr * Math.sin(ang))));
		}, 1, segments, o);
	}

	/**
	 * Makes a band and sets its look in one call; every band made here has kind 0 and 3 edges.
	 */
	private static PanteraReishi.Band band(List<PanteraReishi.Band> list, List<double[]> pts, double[] widths,
										   double[][] outs, double k, double g, double r, double keep) {
		PanteraReishi.Band b = PanteraReishi.band(list, pts, widths, outs);
		b.kind = 0;
		b.k = k;
		b.g = g;
		b.r = r;
		b.keep = keep;
		b.edges = 3;
		return b;
	}

	private static PanteraReishi.Sprite sprite(PanteraReishi.Frame fr, double[] c, double w, double h, int kind,
											   double[] axis, double r, double g) {
		return PanteraReishi.sprite(fr.sprites, c, w, h, kind, axis, r, g);
	}

	private static List<double[]> list(int n) {
		return new ArrayList<>(n);
	}

	private static List<double[]> list(double[]... pts) {
		return new ArrayList<>(List.of(pts));
	}

	private static final String[] DASH = {"dash"};
	private static final String[] BODY_FRINGE = {"body", "fringe"};
	private static final String[] FRINGE = {"fringe"};
	private static final String[] SHELLS = {"inner", "body", "fringe"};

	/**
	 * Creates a wind tube in blocks along pts with the given radius profile and motion settings,
	 * and adds it to out.tubes. It returns the tube so callers can chain further settings such as
	 * grow, plane, flat or tone.
	 */
	private static GiraldaWind.Tube tube(Out out, List<double[]> pts, DoubleUnaryOperator radius, double flow,
										  double seed, double fade, int sides, String[] layers, double lobes,
										  double amp, double pitch, double spin) {
		GiraldaWind.Tube t = new GiraldaWind.Tube(pts.toArray(new double[0][]), radius).flow(flow).twist(0)
				.seed(seed).fade(fade).grow(1).sides(sides).tone(0)
				.whirl(lobes, amp, pitch, spin, 0);
		// A null layers keeps whatever layers the tube starts with.
		if (layers != null) {
			t.layers(layers);
		}
		out.tubes.add(t);
		return t;
	}

	static void dashes(Out out, List<double[]> pts, DoubleUnaryOperator r, double fade, double flow, double seed,
					   double grow, int sides, double spin) {
		// Nothing is drawn for a fade near zero, for a NaN fade (the negated comparison is true
		// for NaN too), or for a path with fewer than two points.
		if (!(fade > 0.02) || pts.size() < 2) {
			return;
		}
		// Fade is capped at 1, and the dash layer is used with no whirl lobes.
		tube(out, pts, r, flow, seed, Math.min(1, fade), sides, DASH, 0, 0, 0.1, spin).grow(grow);
	}

	static void dashes(Out out, List<double[]> pts, DoubleUnaryOperator r, double fade, double flow, double seed,
					   int sides) {
		// Defaults grow to 1 and spin to 0.4.
		dashes(out, pts, r, fade, flow, seed, 1, sides, 0.4);
	}

	static void dashes(Out out, List<double[]> pts, double r, double fade, double flow, double seed, int sides) {
		// Constant-radius form: r is wrapped in a profile that ignores u.
		dashes(out, pts, u -> r, fade, flow, seed, 1, sides, 0.4);
	}

	/**
	 * A straight streak from a to b, given in pixels. age and life share one unit, and the streak
	 * fades linearly to nothing at the end of life.
	 */
	static void streaks(Out out, double[] a, double[] b, double age, double life, double radius, double seed) {
		if (age < 0 || age > life) {
			return;
		}
		// Radius becomes 80 % of its block value. Flow takes life as ticks and scales with length
		// per second: 160 px (10 blocks) over 5 ticks (0.25 s) gives 10 / 0.25 * 2 = 80, and flow
		// never drops below 6.
		dashes(out, list(blocks(a), blocks(b)), radius / 16.0 * 0.8, 1 - age / life,
				Math.max(6, PanteraReishi.len(PanteraReishi.sub(b, a)) / PX / (life / 20.0) * 2), seed * 0.01, 8);
	}

	/** Anillo de viento que se expande en el plano perpendicular a la normal. */
	static void windRing(Out out, double[] c, double[] normal, double age, double r0, double r1, double life,
			double width, double seed) {
		if (age < 0 || age > life) {
			return;
		}
		// u is the ring's life fraction. The radius eases from r0 to r1, converted to blocks, and
		// the width narrows to 60 % by the end.
		double u = age / life;
		double R = PanteraReishi.lerp(r0, r1, PanteraReishi.easeOut(u)) / PX;
		double W = width * (1 - 0.4 * u) / PX;
		double[] n = PanteraReishi.norm(normal);
		// e1 and e2 span the ring's plane. The helper vector switches to x when the normal is near
		// vertical.
		double[] e1 = PanteraReishi.across(n, Math.abs(n[1]) < 0.9 ? PanteraReishi.v(0, 1, 0) : PanteraReishi.v(1, 0, 0));
		double[] e2 = PanteraReishi.cross(n, e1);
		double[] C = blocks(c);
		// Segment count is 8 per block of radius, kept between 16 and 40, so R = 3 gives 24.
		int segs = (int) Math.max(16, Math.min(40, Math.round(R * 8)));
		List<double[]> pts = list(segs + 1);
		// The loop runs to segs inclusive, so the last point repeats the first and closes the
		// ring.
		for (int i = 0; i <= segs; i++) {
			double a = (double) i / segs * 2 * Math.PI;
			pts.add(PanteraReishi.add(C, PanteraReishi.add(PanteraReishi.mul(e1, Math.cos(a) * R),
					PanteraReishi.mul(e2, Math.sin(a) * R))));
		}
		// Fade starts falling at 35 % of life, and flow grows with the radius.
		dashes(out, pts, Math.max(0.05, W * 0.5), 1 - PanteraReishi.smooth(0.35, 1, u), 5 + R * 4, seed, 6);
	}

	/**
	 * Leaves the leg's sweep between t0 and t1 as a sheet, or as a named model slash. The outer
	 * edge runs ext blocks past the foot along the knee-to-foot line, and the inner edge sits
	 * bandPx pixels back from it.
	 */
	static void kickArc(View view, int side, double t0, double t1, double ext, double bandPx, boolean rei,
						String model) {
		double now = view.now;
		// Shown from t0 until 0.16 s after t1, while the rows thin out.
		if (now < t0 || now > t1 + HOLD + FADE + 0.02) {
			return;
		}
		// While sweeping, the sheet ends at now; afterwards it stays fixed at t1.
		double end = Math.min(now, t1);
		// At least one grid step of sweep is needed.
		if (end - t0 < 1.0 / HZ) {
			return;
		}
		if (!view.swept(t1)) {
			return;
		}
		Slash slash = null;
		// With a model, the slash sits at the root pose where the sheet currently ends. Unless lab
		// sheets are on, the model replaces the sheet entirely.
		if (model != null) {
			Fr fe = view.at(end);
			slash = new Slash(model, now, fe.rootPos, fe.rootYaw, rei, null);
			if (!view.ctx.labSheets()) {
				view.out.slashes.add(slash);
				return;
			}
		}
		// One row per grid step, at least 2. With t0 = 0.08 and now = 0.15, round(8.4) = 8, so
		// there are 9 rows.
		int n = Math.max(2, (int) Math.round((end - t0) * HZ));
		List<double[][]> rows = new ArrayList<>(n + 1);
		List<Double> born = new ArrayList<>(n + 1);
		double[] lastRoot = null;
		for (int i = 0; i <= n; i++) {
			double tt = t0 + (end - t0) * i / n;
			Fr f = view.at(tt);
			// A root jump of more than 0.35 blocks between rows, such as a blink, restarts the
			// sheet so it never bridges the two places.
			if (lastRoot != null && PanteraReishi.len(PanteraReishi.sub(f.rootPos, lastRoot)) > 0.35) {
				rows.clear();
				born.clear();
			}
			lastRoot = f.rootPos;
			double[] kn = f.knees[side], ft = f.feet[side];
			// Shin direction, from knee to foot.
			double[] d = PanteraReishi.norm(PanteraReishi.sub(ft, kn));
			double[] tip = PanteraReishi.add(ft, PanteraReishi.mul(d, ext));
			double[] inner = PanteraReishi.sub(tip, PanteraReishi.mul(d, bandPx / PX));
			rows.add(new double[][]{tip, inner});
			born.add(tt);
		}
		// A restart near the end can leave a single row, which cannot form a sheet.
		if (rows.size() < 2) {
			return;
		}
		Sheet sheet = new Sheet(rows, wedgeThin(born, now), rei);
		sheet(view, sheet, slash);
	}

	/**
	 * Records the sheet in lab mode, and always adds a slash: either the given model or a wrapper
	 * of the sheet.
	 */
	private static void sheet(View view, Sheet sheet, Slash model) {
		if (view.ctx.labSheets()) {
			view.out.sheets.add(sheet);
		}
		view.out.slashes.add(model != null ? model : Slash.of(sheet));
	}

	/**
	 * Each row stays full for HOLD after it is born, then thins over FADE, so the oldest rows go
	 * first. A row born at 0.10 s and drawn at 0.20 s gives (0.10 - 0.05) / 0.09 ≈ 0.56.
	 */
	static double[] wedgeThin(List<Double> born, double now) {
		double[] thin = new double[born.size()];
		for (int i = 0; i < thin.length; i++) {
			thin[i] = Math.max(0, Math.min(1, (now - born.get(i) - HOLD) / FADE));
		}
		return thin;
	}

	/**
	 * Returns the side's beak, unless that beak is holding, in which case the other side's beak is
	 * used. The result may be null.
	 */
	static Beak lashBeak(Fr f, int side) {
		Beak b = side == LEFT ? f.left : f.right;
		if (b != null && b.holding()) {
			return side == LEFT ? f.right : f.left;
		}
		return b;
	}

	/** Estela del pico que va en la punta del giro. */
	static void lashArc(View view, int side, double t0, double t1) {
		double now = view.now;
		// Uses the same window and cut rules as kickArc.
		if (now < t0 || now > t1 + HOLD + FADE + 0.02) {
			return;
		}
		double end = Math.min(now, t1);
		if (end - t0 < 1.0 / HZ) {
			return;
		}
		if (!view.swept(t1)) {
			return;
		}
		// Samples once per grid step, as kickArc does.
		int n = Math.max(2, (int) Math.round((end - t0) * HZ));
		List<double[]> rows = list(n + 1);
		for (int i = 0; i <= n; i++) {
			double tt = t0 + (end - t0) * i / n;
			Fr f = view.at(tt);
			Beak b = lashBeak(f, side);
			// Samples with no beak, no head, or a beak under 30 % on are skipped instead of
			// breaking the trail.
			if (b == null || b.head() == null || b.on() < 0.3) {
				continue;
			}
			// hub lies on the root's vertical axis at the beak's height, so r points horizontally
			// outward from the body to the head.
			double[] hub = {f.rootPos[0], b.head()[1], f.rootPos[2]};
			double[] r = PanteraReishi.sub(b.head(), hub);
			double rl = PanteraReishi.len(r);
			// Heads within 0.4 blocks of that axis give no clear outward direction and are
			// skipped.
			if (rl < 0.4) {
				continue;
			}
			// The trail point sits 0.45 blocks outside the head, along that radius.
			rows.add(PanteraReishi.add(b.head(), PanteraReishi.mul(r, 0.45 / rl)));
		}
		if (rows.size() < 2) {
			return;
		}
		// Radius peaks near the middle of the trail, and the fade runs from t1 to t1 + HOLD +
		// FADE.
		dashes(view.out, rows, u -> 0.08 + 0.14 * Math.sin(Math.PI * Math.min(1, u * 1.15)),
				1 - PanteraReishi.smooth(t1, t1 + HOLD + FADE, now), 14, 0.21, 1, 8, 0.6);
	}

	/**
	 * Adds a hit mark for every strike of this hit index that is 0 to 0.3 s old. The cut starts as
	 * the horizontal direction with y = 0.25. The strike's dir replaces it, or else the foot's
	 * motion does, and when lash is set the beak head's motion replaces it last.
	 */
	static void hit(View view, int index, double y, int foot, int lash, double size, boolean rei) {
		for (Strike s : view.ctx.strikes()) {
			if (s.hit() != index) {
				continue;
			}
			double age = view.now - s.t();
			if (age < 0 || age > 0.3) {
				continue;
			}
			double[][] h = view.hitAt(s, y);
			if (h == null) {
				continue;
			}
			double[] cut = {h[1][0], 0.25, h[1][2]};
			if (s.dir() != null) {
				cut = s.dir();
			} else if (foot >= 0) {
				// Motion is measured over 30 ms around the strike, 20 ms before and 10 ms after.
				// Moves shorter than 1e-4 blocks keep the earlier cut.
				double[] a = view.at(s.t() - 0.02).feet[foot];
				double[] b = view.at(s.t() + 0.01).feet[foot];
				double[] v = PanteraReishi.sub(b, a);
				if (PanteraReishi.len(v) > 1e-4) {
					cut = v;
				}
			}
			// This check comes after the dir and foot ones, so a moving beak head wins over both.
			if (lash >= 0) {
				Beak ba = lashBeak(view.at(s.t() - 0.02), lash), bb = lashBeak(view.at(s.t() + 0.01), lash);
				double[] v = ba != null && bb != null && ba.head() != null && bb.head() != null
						? PanteraReishi.sub(bb.head(), ba.head()) : null;
				if (v != null && PanteraReishi.len(v) > 1e-4) {
					cut = v;
				}
			}
			// h[0] is in pixels, so it is turned back into blocks for the mark.
			view.out.hits.add(new Hit(blocks(h[0]), cut, h[1], age, size, rei));
		}
	}

	/** Acepta índices de hit negativos (-1 = último). */
	private static int hitIndex(GiraldaMoves.Clip m, int i) {
		// Negative indices count from the end: with three hits, -1 gives 2.
		return i < 0 ? m.hits().length + i : i;
	}

	/** Púas de viento que brotan en abanico desde el impacto, con surcos y escombros en el suelo. */
	static void windSpikes(Out out, double[] c, double age, int seed, double big, double turn,
						   double[] normal) {
		// age is in ticks, and the effect ends after 16 ticks.
		if (age < 0 || age > 16) {
			return;
		}
		int n = 8;
		double[] Nf = PanteraReishi.norm(normal == null ? UP : normal);
		// A near-vertical normal counts as ground, which adds gouges and debris below.
		boolean ground = Nf[1] > 0.9;
		double[] e1 = PanteraReishi.across(Nf, ground ? PanteraReishi.v(1, 0, 0) : PanteraReishi.v(0, 1, 0));
		double[] e2 = PanteraReishi.cross(Nf, e1);
		// Spikes grow in over the first 3 ticks and fade out between ticks 7 and 14.
		double grow = PanteraReishi.easeOut(age / 3.0);
		double k = PanteraReishi.smooth(7, 14, age);
		for (int i = 0; i < n; i++) {
			double a = turn + (double) i / n * 2 * Math.PI;
			// Even spikes are full height and odd ones 60 %.
			double tall = i % 2 == 0 ? 1.0 : 0.6;
			double[] o = PanteraReishi.add(PanteraReishi.mul(e1, Math.cos(a)),
					PanteraReishi.mul(e2, Math.sin(a)));
			// Heights and the base radius are in pixels and scale with big. With big = 1, a spike
			// is 30 px (about 1.9 blocks) tall and starts 6 px out.
			double H = 30 * big * tall, R0 = 6 * big;
			List<double[]> pts = list(11);
			for (int j = 0; j <= 10; j++) {
				double u = j / 10.0;
				// Each point leans outward with u² while it rises along the normal, so the spike
				// curves away from the centre. The extra 0.5 px lifts it off the surface.
				pts.add(blocks(PanteraReishi.add(PanteraReishi.add(c,
						PanteraReishi.mul(o, R0 + H * 0.55 * u * u)), PanteraReishi.mul(Nf, H * u * (1 - 0.25 * u * u) + 0.5))));
			}
			double thick = 0.16 * big * tall;
			// Thickness tapers to a 0.04 tip, and grow is held at 0.05 or more.
			dashes(out, pts, u -> thick * Math.pow(1 - u, 0.75) + 0.04, 1 - k,
					9, 0.4 + 0.05 * i, Math.max(0.05, grow), 8, 0.4);
		}
		// A ring raised 0.4 px along the normal spreads from 5 to 38 px times big over 9 ticks.
		windRing(out, PanteraReishi.add(c, PanteraReishi.mul(Nf, 0.4)), Nf, age,
				5 * big, 38 * big, 9, 4, 0.3);
		// Gouges and debris are added only for a floor.
		if (!ground) {
			return;
		}
		for (int i = 0; i < 4; i++) {
			// Four grooves, turned π/8 from the spikes, run from 4 to 22 px times big.
			double a = turn + Math.PI / 8 + i / 4.0 * 2 * Math.PI;
			double[] d = {Math.cos(a), 0, Math.sin(a)};
			gouges(out.wind, PanteraReishi.add(c, PanteraReishi.mul(d, 4 * big)),
					PanteraReishi.add(c, PanteraReishi.mul(d, 22 * big)), age, 1, 5, 1.6, 2, 8, 6);
		}
		PanteraMotion.debris(out.wind, c, age, seed + 7, 0.6 * big, 0, 3);
	}

	static void windSpikes(Out out, double[] c, double age, int seed, double big) {
		// Short form: turn 0.2 and a ground normal.
		windSpikes(out, c, age, seed, big, 0.2, null);
	}

	/** Sonido entre dos puntos: estela, anillos en origen y destino y una columna en cada parada. */
	static void sonido(View view, int index, GiraldaMoves.Blink b) {
		// Age since the blink start, in ticks. It draws from half a tick before to 10 ticks after,
		// if the blink began before any cut.
		double age = (view.now - b.t()) * TICK;
		if (age < -0.5 || age > 10 || !view.loosed(b.t())) {
			return;
		}
		double[][] ends = view.ctx.blinkEnds(index);
		double[] from, to;
		// Without ends from the context, the ends are the root just before the blink and just
		// after its duration.
		if (ends == null) {
			from = view.at(b.t() - 0.001).rootPos;
			to = view.at(b.t() + b.dur() + 0.001).rootPos;
		} else if (ends.length < 2) {
			return;
		} else {
			from = ends[0];
			to = ends[1];
		}
		// Ground height at arrival, used below to decide on debris.
		double toGround = view.at(b.t() + b.dur() + 0.001).ground;
		// Both ends are raised one block and converted to pixels.
		double[] a = px(PanteraReishi.add(from, PanteraReishi.v(0, 1, 0)));
		double[] z = px(PanteraReishi.add(to, PanteraReishi.v(0, 1, 0)));
		streaks(view.out, a, z, age, 5, 10, 21);
		// The departure ring sits at the start's own height plus 0.3 px, not at the raised point.
		windRing(view.out, PanteraReishi.v(a[0], from[1] * 16 + 0.3, a[2]), UP, age, 4, 26, 6, 3, 0.2);
		// Blinks that climb more than half a block get a short 0.8-block column; others get 2
		// blocks.
		double tall = to[1] - from[1] > 0.5 ? 0.8 : 2.0;
		double sec = age / TICK;
		// Departure column for the first 0.3 s, its radius widening from 0.38 to 0.68.
		if (sec >= 0 && sec < 0.3) {
			sonidoColumn(view.out, from, tall, sec / 0.3, 0.38 + 0.3 * (sec / 0.3), 0.71, BODY_FRINGE);
		}
		// sec becomes seconds since arrival.
		sec -= b.dur();
		// Arrival ring for 0.3 s, and arrival column for the first 0.2 s of that.
		if (sec >= 0 && sec < 0.3) {
			windRing(view.out, PanteraReishi.v(z[0], to[1] * 16 + 0.3, z[2]), UP, sec * TICK, 3, 20, 5, 3, 0.25);
			if (sec < 0.2) {
				sonidoColumn(view.out, to, tall, sec / 0.2, 0.45 + 0.3 * (sec / 0.2), 0.73, FRINGE);
			}
		}
		// Debris only when the arrival point is within 0.3 blocks of the ground. age - 1 delays it
		// by one tick.
		if (to[1] - toGround < 0.3) {
			PanteraMotion.debris(view.out.wind, px(to), age - 1, 33, 0.5, 0, 3);
		}
	}

	private static void sonidoColumn(Out out, double[] at, double tall, double k, double rad, double seed,
									 String[] layers) {
		// A vertical three-point tube from just above at to tall blocks up, widest in the middle.
		// k is the column's progress from 0 to 1, and the fade starts at 0.15.
		tube(out, list(PanteraReishi.v(at[0], at[1] + 0.05, at[2]),
						PanteraReishi.v(at[0], at[1] + tall * 0.5, at[2]),
						PanteraReishi.v(at[0], at[1] + tall, at[2])),
				u -> rad * (0.65 + 0.35 * Math.sin(Math.PI * u)), 2, seed, 1 - PanteraReishi.smooth(0.15, 1, k),
				14, layers, 2, 0.2, 0.9, 2.8);
	}

	private static void sonidos(View view) {
		// Each blink's index is passed on so the context can supply its ends.
		List<GiraldaMoves.Blink> blinks = view.meta.blink();
		for (int i = 0; i < blinks.size(); i++) {
			sonido(view, i, blinks.get(i));
		}
	}

	static void beakTrail(Out out, Beak b, int seed) {
		// Only striking beaks that are on, move at 4 or more, and have head and dir get a trail;
		// the negated speed test also rejects NaN.
		if (b == null || b.on() == 0 || Double.isNaN(b.on()) || !b.strike() || !(b.speed() >= 4) || b.head() == null || b.dir() == null) {
			return;
		}
		double[] H = b.head(), D1 = b.dir();
		// Speed is mapped from 4..18 to 0..1, so a speed of 11 gives 0.5.
		double s = PanteraReishi.clamp((b.speed() - 4) / 14.0, 0, 1);
		// The trail runs behind the head, from 0.2 back to 1.6 + 1.2 s back. It has negative flow
		// and grows stronger with speed.
		dashes(out, list(PanteraReishi.add(H, PanteraReishi.mul(D1, -(1.6 + 1.2 * s))),
						PanteraReishi.add(H, PanteraReishi.mul(D1, -0.2))),
				u -> 0.55 + 0.2 * u, 0.4 + 0.6 * s, -(10 + 10 * s), 0.07 * seed, 1, 8, 0.8);
	}

	/** Parámetros de una hoja de aire: lámina en arco más tubos de viento y estela. */
	static final class Blade {
		/**
		 * C is the blade's front point, D its travel direction and U the direction its arc spans,
		 * all in blocks.
		 */
		double[] C, D, U;
		/**
		 * s scales size and pop the radius; turn rolls U about D; fade dims tubes and wake; thin
		 * thins the sheet; wake scales the trailing dashes; tone goes to the body tubes; half is
		 * the arc's half-angle in radians.
		 */
		double s = 1, age = 0, pop = 1, turn = 0, fade = 1, thin = 0, wake = 1, tone = 0, seed = 0.3, half = 1.3;
		int part = 0; // -1/+1 = just that half, 0 = whole blade
		double[] tint;
		/**
		 * false draws only the sheet and the dashes, without body tubes.
		 */
		boolean body = true;
	}

	static void airBlade(View view, Blade blade) {
		// Draws one blade: a sheet on an arc, optional tubes along its middle, and trailing dashes
		// from its tips.
		double s = blade.s, fade = blade.fade, half = blade.half, seed = blade.seed, age = blade.age;
		double[] D1 = PanteraReishi.norm(blade.D);
		// A blade faded to 0.02 or less is skipped whole.
		if (fade <= 0.02) {
			return;
		}
		// Removes from U its component along D. If nothing is left, a side vector across D with
		// world up is used instead.
		double[] U0 = PanteraReishi.sub(blade.U, PanteraReishi.mul(D1, PanteraReishi.dot(blade.U, D1)));
		U0 = PanteraReishi.len(U0) < 1e-4 ? PanteraReishi.across(D1, PanteraReishi.v(0, 1, 0))
				: PanteraReishi.norm(U0);
		double[] N0 = PanteraReishi.cross(D1, U0);
		double turn = blade.turn;
		// Rolls U by turn around D.
		double[] U = PanteraReishi.add(PanteraReishi.mul(U0, Math.cos(turn)),
				PanteraReishi.mul(N0, Math.sin(turn)));
		double[] N = PanteraReishi.cross(D1, U);
		double pop = blade.pop;
		// The arc has radius R about O, which sits R behind C, so the arc's middle lies at C apart
		// from the breathing.
		double R = 0.95 * s * pop, deep = 0.82 * s * pop;
		double[] O = PanteraReishi.sub(blade.C, PanteraReishi.mul(D1, R));
		// Slight breathing of the radius and a bend of the tips, both varying with age and seed.
		double breathe = 1 + 0.05 * Math.sin(age * 31 + seed * 7);
		double flex = 0.14 * s * Math.sin(age * 22 + seed * 9);
		int n = 24;
		// part = 1 keeps samples 12..24, part = -1 keeps 0..12, and 0 keeps all 25.
		int lo = blade.part == 1 ? n / 2 : 0, hi = blade.part == -1 ? n / 2 : n;
		List<double[]> edge = list(n + 1), mid = list(n + 1);
		List<double[][]> rows = new ArrayList<>(n + 1);
		for (int i = lo; i <= hi; i++) {
			// v runs from -1 to 1 across the arc and th up to ±half. The tips bend back along D by
			// flex * v².
			double v = i / (double) n * 2 - 1;
			double th = v * half;
			double[] rad = PanteraReishi.add(PanteraReishi.mul(D1, Math.cos(th)), PanteraReishi.mul(U, Math.sin(th)));
			double[] e = PanteraReishi.add(PanteraReishi.add(O, PanteraReishi.mul(rad, R * breathe)),
					PanteraReishi.mul(D1, -flex * v * v));
			// Depth is largest at the middle and zero at the tips.
			double dep = deep * Math.pow(Math.max(0, Math.cos(v * Math.PI / 2)), 0.85);
			edge.add(e);
			// mid lies 45 % of the depth inside the edge and carries the body tubes. The sheet's
			// inner edge is at the full depth, capped at 0.8 blocks.
			mid.add(PanteraReishi.sub(e, PanteraReishi.mul(rad, dep * 0.45)));
			rows.add(new double[][]{e, PanteraReishi.sub(e, PanteraReishi.mul(rad, Math.min(0.8, dep)))});
		}
		double[] thin = new double[rows.size()];
		// Every row gets the same thinness, clamped to 0..1.
		Arrays.fill(thin, PanteraReishi.clamp(blade.thin, 0, 1));
		sheet(view, new Sheet(rows, thin, false, blade.tint), null);
		if (blade.body) {
			List<List<double[]>> halves = new ArrayList<>(2);
			// Each body tube starts at the blade's middle and runs out to a tip. For a half blade,
			// the -1 half is reversed to start there. For a whole blade, the mid line splits at
			// sample 12, and both halves share that point.
			if (blade.part != 0) {
				List<double[]> p = new ArrayList<>(mid);
				if (blade.part == -1) {
					Collections.reverse(p);
				}
				halves.add(p);
			} else {
				List<double[]> first = new ArrayList<>(mid.subList(0, n / 2 + 1));
				Collections.reverse(first);
				halves.add(first);
				halves.add(new ArrayList<>(mid.subList(n / 2, mid.size())));
			}
			for (int k = 0; k < halves.size(); k++) {
				// The two halves spin in opposite directions, and a half blade's part flips the
				// sign.
				double spin = (k == 0 ? -2.6 : 2.6) * (blade.part != 0 ? blade.part : 1);
				tube(view.out, halves.get(k), u -> 0.58 * deep * Math.pow(Math.max(0, 1 - u), 0.65) + 0.02,
						4.0 * s, seed + 0.11 * k, fade, 14, SHELLS, 2, 0.14, 1.6 / s, spin)
						.plane(N).flat(0.62).tone(blade.tone);
			}
		}
		double wake = blade.wake * fade;
		if (wake > 0.05) {
			// horns are the ends of the edge list. For a half blade one of them is the middle, and
			// the check below keeps only the outer tip.
			double[][] horns = {edge.get(0), edge.get(edge.size() - 1)};
			for (int j = 0; j < 2; j++) {
				double[] h = horns[j];
				int sg = j == 0 ? -1 : 1;
				if (blade.part != 0 && sg != blade.part) {
					continue;
				}
				// Each horn trails 0.9 s back along -D, spread slightly along U.
				dashes(view.out, list(h, PanteraReishi.add(PanteraReishi.add(h, PanteraReishi.mul(D1, -0.9 * s)),
								PanteraReishi.mul(U, sg * 0.12 * s))),
						u -> (0.07 * (1 - u) + 0.02) * s, wake, 10, seed + sg, 6);
			}
			// Whole blades also get five streaks from the edge at samples 5, 8, 12, 16 and 19 (n *
			// (0.2 + 0.15 j), rounded), longer near the middle.
			if (blade.part == 0) {
				double[] back = mid.get(n / 2);
				for (int j = 0; j < 5; j++) {
					double[] e = edge.get((int) Math.round(n * (0.2 + 0.15 * j)));
					double L = (1.2 + 1.1 * Math.sin(Math.PI * (0.2 + 0.15 * j))) * s;
					dashes(view.out, list(PanteraReishi.sub(e, PanteraReishi.mul(D1, 0.25 * s)),
									PanteraReishi.sub(PanteraReishi.add(e, PanteraReishi.mul(U, (j - 2) * 0.12 * s)),
											PanteraReishi.mul(D1, L))),
							u -> (0.05 + 0.05 * u) * s, wake, 13, seed + 0.5 + j * 0.1, 6);
				}
				// The body also gets a backward tube 1.7 s long from the middle of the mid line.
				if (blade.body) {
					tube(view.out, list(back, PanteraReishi.sub(back, PanteraReishi.mul(D1, 0.8 * s)),
									PanteraReishi.sub(back, PanteraReishi.mul(D1, 1.7 * s))),
							u -> (0.1 + 0.2 * u) * s, 6, seed + 0.7, wake * 0.8, 12, FRINGE, 2, 0.2, 1.4, 3.2);
				}
			}
		}
	}

	/** El destello del impacto: halo que se expande con metralla que sale despedida. */
	static void windBurst(Out out, double[] c, double[] d, double age, double s, double seed, double life) {
		if (age < 0 || age > life) {
			return;
		}
		// age and life are in seconds, and c and d in blocks.
		double u = age / life;
		double[] e1 = PanteraReishi.across(d, PanteraReishi.v(0, 1, 0));
		double[] e2 = PanteraReishi.cross(d, e1);
		// Ten shards spread around d, each leaning forward by 0.35 plus half a per-shard random,
		// and turned by seed.
		for (int i = 0; i < 10; i++) {
			double a = i / 10.0 * 2 * Math.PI + seed * 5;
			double lean = 0.35 + 0.5 * PanteraReishi.rand(i, 7, 3);
			double[] dir = PanteraReishi.norm(PanteraReishi.add(PanteraReishi.mul(d, lean),
					PanteraReishi.add(PanteraReishi.mul(e1, Math.cos(a)), PanteraReishi.mul(e2, Math.sin(a)))));
			// Shards move outward as the burst ages and shrink to half length by the end.
			double r0 = (0.25 + 1.6 * PanteraReishi.easeOut(u)) * s;
			double r1 = r0 + (0.5 + 0.6 * PanteraReishi.rand(i, 7, 5)) * s * (1 - 0.5 * u);
			dashes(out, list(PanteraReishi.add(c, PanteraReishi.mul(dir, r0)),
					PanteraReishi.add(c, PanteraReishi.mul(dir, r1))),
					0.07 * s, 1 - PanteraReishi.smooth(0.3, 1, u), 12, seed + i * 0.07, 6);
		}
		// The ring works in pixels and ticks, so the centre, radii and times are converted.
		windRing(out, px(c), d, age * TICK, 5 * s, 36 * s, life * TICK, 4 * s, seed);
		// The core tube swells over the first 60 % of life.
		double g = PanteraReishi.easeOut(PanteraReishi.clamp(age / (life * 0.6), 0, 1));
		tube(out, list(PanteraReishi.sub(c, PanteraReishi.mul(d, 0.35 * s)), c,
						PanteraReishi.add(c, PanteraReishi.mul(d, 0.55 * s))),
				v -> (0.25 + 0.65 * g) * s * Math.pow(Math.sin(Math.PI * (0.15 + 0.7 * v)), 0.6), 3, seed + 0.3,
				1 - PanteraReishi.smooth(0.25, 1, u), 14, SHELLS, 3, 0.2, 1.2, 3.0);
	}

	/** Hoja de aire que viaja de {@code from} a {@code to} y revienta en ráfaga al llegar. */
	static void bladeFlight(View view, double now, double t1, double t2, double[] from, double[] to, double s,
							double grow, double[] Uin, double seed, double roll, double after, double burstSize,
							double life) {
		// Draws a blade flying from from at t1 to to at t2, then bursting there. After arrival it
		// drifts and fades over after seconds, and the burst runs for life seconds.
		double tau = now - t1;
		if (tau < 0 || now > t2 + Math.max(after, life)) {
			return;
		}
		double[] D = PanteraReishi.norm(PanteraReishi.sub(to, from));
		double dist = PanteraReishi.len(PanteraReishi.sub(to, from));
		// Pop goes from 0.5 to 1.08 in the first 0.05 s, settles back to 1 by 0.1 s, then moves
		// toward grow over the rest of the flight.
		double pop = tau < 0.05 ? PanteraReishi.lerp(0.5, 1.08, tau / 0.05)
				: tau < 0.1 ? PanteraReishi.lerp(1.08, 1, (tau - 0.05) / 0.05)
				: PanteraReishi.lerp(1, grow, PanteraReishi.clamp((now - t1 - 0.1)
				/ Math.max(0.05, t2 - t1 - 0.1), 0, 1));
		// u is flight progress; the 0.02 s floor covers very short flights.
		double u = PanteraReishi.clamp(tau / Math.max(0.02, t2 - t1), 0, 1);
		double past = Math.max(0, now - t2);
		Blade blade = new Blade();
		// Position eases out along the path as 1 - (1 - u)^1.6. After arrival it drifts on by up
		// to 0.96 s along D.
		blade.C = PanteraReishi.add(PanteraReishi.add(from, PanteraReishi.mul(D, dist * (1 - Math.pow(1 - u, 1.6)))),
				PanteraReishi.mul(D, 1.6 * s * PanteraReishi.easeOut(PanteraReishi.clamp(past / after, 0, 1)) * 0.6));
		blade.D = D;
		blade.U = Uin != null ? Uin : PanteraReishi.v(0, 1, 0);
		blade.s = s;
		blade.age = tau;
		blade.pop = pop;
		blade.turn = roll * tau;
		// After arrival the blade fades over after seconds and thins over the first 60 % of that
		// time. Its wake drops to 40 % within 0.1 s.
		blade.fade = 1 - PanteraReishi.smooth(0, after, past);
		blade.thin = PanteraReishi.smooth(0, after * 0.6, past);
		blade.wake = 1 - 0.6 * PanteraReishi.smooth(0, 0.1, past);
		blade.seed = seed;
		airBlade(view, blade);
		// The burst starts the moment the blade arrives, sized by s * burstSize.
		if (past > 0) {
			windBurst(view.out, to, D, past, s * burstSize, seed + 0.2, life);
		}
	}

	/** Hoja barrida por la pierna: lámina a lo largo del recorrido del pie o la rodilla, que sale
	 *  despedida al terminar el barrido. */
	static void sweepBlade(View view, int side, double t0, double t1, boolean knee, double s, double ext0,
						   double fly, double seed) {
		double now = view.now, past = now - t1;
		double life = 0.30;
		// Shown from t0 to 0.3 s after t1, under the same cut rule as kickArc.
		if (now < t0 || past > life) {
			return;
		}
		double end = Math.min(now, t1);
		if (end - t0 < 1.0 / HZ) {
			return;
		}
		if (!view.swept(t1)) {
			return;
		}
		// One row every two grid steps, at least 2. A 0.11 s sweep gives round(6.6) = 7, so there
		// are 8 rows.
		int n = Math.max(2, (int) Math.round((end - t0) * HZ / 2));
		// band is the sheet depth, capped at 0.8 blocks; ext pushes the tips past the foot or
		// knee.
		double band = Math.min(0.8, 0.8125 * s), ext = ext0 * s, body = 0.8125 * s;
		List<double[]> tips = list(n + 1), dirs = list(n + 1);
		List<Double> born = new ArrayList<>(n + 1);
		double[] lastRoot = null;
		for (int i = 0; i <= n; i++) {
			double tt = t0 + (end - t0) * i / n;
			Fr f = view.at(tt);
			// A root jump of more than 0.35 blocks restarts all three lists together, so they stay
			// the same length.
			if (lastRoot != null && PanteraReishi.len(PanteraReishi.sub(f.rootPos, lastRoot)) > 0.35) {
				tips.clear();
				dirs.clear();
				born.clear();
			}
			lastRoot = f.rootPos;
			double[] kn = f.knees[side], ft = f.feet[side];
			double[] p = knee ? kn : ft;
			// With knee set, the tip is on the knee and points away from the foot; otherwise it is
			// on the foot and points away from the knee.
			double[] d = knee ? PanteraReishi.norm(PanteraReishi.sub(kn, ft)) : PanteraReishi.norm(PanteraReishi.sub(ft, kn));
			tips.add(PanteraReishi.add(p, PanteraReishi.mul(d, ext)));
			dirs.add(d);
			born.add(tt);
		}
		int m = tips.size();
		if (m < 2) {
			return;
		}
		// The direction over the last few tips, up to three steps back, steers the blade once it
		// is released.
		double[] vEnd = PanteraReishi.norm(PanteraReishi.sub(tips.get(m - 1), tips.get(Math.max(0, m - 4))));
		// After the sweep ends, the sheet flies fly blocks along that direction over 0.2 s.
		double go = past > 0 ? fly * PanteraReishi.easeOut(PanteraReishi.clamp(past / 0.2, 0, 1)) : 0;
		double[] off = PanteraReishi.mul(vEnd, go);
		// While sweeping, past is negative and fade stays 1; the fade ends at the 0.3 s life.
		double fade = 1 - PanteraReishi.smooth(HOLD, life, past);
		double[] dep = new double[m];
		for (int i = 0; i < m; i++) {
			// Depth follows a sine from end to end. u is clamped to 0.04..0.96, so the ends never
			// reach zero depth.
			dep[i] = band * Math.pow(Math.sin(Math.PI * PanteraReishi.clamp(i / (double) (m - 1), 0.04, 0.96)), 0.55);
		}
		List<double[][]> rows = new ArrayList<>(m);
		for (int i = 0; i < m; i++) {
			rows.add(new double[][]{PanteraReishi.add(tips.get(i), off),
					PanteraReishi.add(PanteraReishi.sub(tips.get(i), PanteraReishi.mul(dirs.get(i), dep[i])), off)});
		}
		sheet(view, new Sheet(rows, wedgeThin(born, now), false), null);
		double arc = 0;
		for (int i = 1; i < m; i++) {
			arc += PanteraReishi.len(PanteraReishi.sub(tips.get(i), tips.get(i - 1)));
		}
		// Sweeps with under 0.3 blocks of tip travel, or with fewer than 3 rows, get no body tube.
		if (arc > 0.3 && m >= 3) {
			List<double[]> mid = list(m);
			for (int i = 0; i < m; i++) {
				mid.add(PanteraReishi.add(PanteraReishi.sub(tips.get(i), PanteraReishi.mul(dirs.get(i), dep[i] * 0.5)), off));
			}
			// The tube's plane normal comes from the bend of the tip path. A straight path falls
			// back to the middle direction crossed with vEnd.
			double[] N = PanteraReishi.cross(PanteraReishi.sub(tips.get(m >> 1), tips.get(0)),
					PanteraReishi.sub(tips.get(m - 1), tips.get(m >> 1)));
			N = PanteraReishi.len(N) < 1e-5 ? PanteraReishi.cross(dirs.get(m >> 1), vEnd) : N;
			tube(view.out, mid, u -> 0.55 * body * Math.pow(Math.sin(Math.PI * PanteraReishi.clamp(u, 0, 1)), 0.6) + 0.02,
					6, seed, fade, 12, SHELLS, 2, 0.15, 1.6 / s, 3).plane(PanteraReishi.norm(N)).flat(0.6);
		}
		// Once flying, three dashes at 30 %, 55 % and 80 % along the sheet trail back along vEnd.
		if (past > 0 && fade > 0.05) {
			for (double k : new double[]{0.3, 0.55, 0.8}) {
				double[] e = PanteraReishi.add(tips.get((int) Math.round(k * (m - 1))), off);
				dashes(view.out, list(e, PanteraReishi.sub(e, PanteraReishi.mul(vEnd, (0.5 + 0.5 * Math.sin(Math.PI * k)) * s))),
						0.05 * s, fade, 12, seed + k, 6);
			}
		}
	}

	/** Golpe de patada: hit + ráfaga de viento en el blanco, orientada por el movimiento de la
	 *  rodilla o del pie. */
	static void kickHit(View view, int index, int seed, double y, int foot, int knee, double size, double burst) {
		// Adds the hit marks through hit() at three quarters of size, then a burst for each
		// matching strike up to 0.45 s old.
		hit(view, index, y, foot, -1, size * 0.75, false);
		for (Strike s : view.ctx.strikes()) {
			if (s.hit() != index) {
				continue;
			}
			double age = view.now - s.t();
			if (age < 0 || age > 0.45) {
				continue;
			}
			double[][] h = view.hitAt(s, y);
			if (h == null) {
				continue;
			}
			// The moving limb is the knee if given, else the foot, else RIGHT.
			int sd = knee >= 0 ? knee : foot >= 0 ? foot : RIGHT;
			Fr a = view.at(s.t() - 0.02), b = view.at(s.t() + 0.01);
			double[] v = knee >= 0 ? PanteraReishi.sub(b.knees[sd], a.knees[sd]) : PanteraReishi.sub(b.feet[sd], a.feet[sd]);
			// The burst points along that limb's motion around the strike, or along the strike's
			// flat direction if the limb hardly moved.
			windBurst(view.out, blocks(h[0]), PanteraReishi.len(v) > 1e-4 ? PanteraReishi.norm(v) : h[1], age, burst, seed * 0.01, 0.4);
		}
	}

	/** Enemigo lanzado: cinta de viento tras él hasta que se detiene. */
	static void launchWind(View view, double t) {
		// For 0.8 s, draws a trail behind each body the context reports as launched at t.
		double now = view.now, age = now - t, life = 0.8;
		if (age < 0 || age > life) {
			return;
		}
		for (Body d : view.ctx.launched(t)) {
			List<double[]> pts = new ArrayList<>();
			double stop = Double.NaN;
			// The path is resampled every 1/30 s, at grid times, from 20 ms after launch up to
			// now.
			for (double tt = t + 0.02; tt <= now + 1e-6; tt += 1.0 / 30) {
				double[] at = d.at(q(tt));
				// A missing position ends the path without marking a stop.
				if (at == null) {
					break;
				}
				// Hitting a wall or standing again marks the stop and ends the path.
				if (d.splat(q(tt)) || d.standing(q(tt))) {
					stop = tt;
					break;
				}
				pts.add(PanteraReishi.add(at, PanteraReishi.v(0, 1, 0)));
			}
			// Paths with fewer than three points are too short to draw.
			if (pts.size() < 3) {
				continue;
			}
			// A body still in flight fades between 0.5 and 0.8 s after launch. One that has
			// stopped fades within 0.22 s of the stop.
			double fade = Double.isNaN(stop)
					? 1 - PanteraReishi.smooth(0.5, life, age)
					: 1 - PanteraReishi.smooth(0, 0.22, now - stop);
			// Only the latest 14 samples, under half a second, are drawn.
			List<double[]> tail = new ArrayList<>(pts.subList(Math.max(0, pts.size() - 14), pts.size()));
			tube(view.out, tail, u -> 0.10 + 0.32 * u, 8, 0.57, fade, 12, BODY_FRINGE, 2, 0.2, 1.3, 3.4);
			dashes(view.out, tail, u -> 0.15 + 0.4 * u, fade, 14, 0.61, 8);
		}
	}

	/** Enemigo estampado: ráfaga y púas de viento en el muro + escombros. */
	static void wallSplat(View view) {
		Splat s = view.ctx.splat();
		// Nothing is drawn before the splat time.
		if (s == null || s.t() > view.now) {
			return;
		}
		// age is in ticks, and the splat shows for 22 ticks (1.1 s).
		double age = (view.now - s.t()) * TICK;
		if (age < 0 || age > 22) {
			return;
		}
		// The centre is 1.2 blocks above the splat's feet, in pixels.
		double[] c = px(PanteraReishi.add(s.feet(), PanteraReishi.v(0, 1.2, 0)));
		double[] n = s.normal();
		// windBurst takes blocks and seconds, so both are converted back.
		windBurst(view.out, blocks(c), n, age / TICK, 1.25, 0.93, 0.5);
		// The spikes stand 0.6 px out from the wall, along its normal.
		windSpikes(view.out, PanteraReishi.add(c, PanteraReishi.mul(n, 0.6)), age, 97, 0.85, 0.35, n);
		// A hit mark for the first 6 ticks, facing into the wall.
		if (age < 6) {
			view.out.hits.add(new Hit(blocks(PanteraReishi.add(c, PanteraReishi.mul(n, 0.5))),
					PanteraReishi.v(0, 1, 0), PanteraReishi.mul(n, -1), age / TICK, 1.2, false));
		}
		PanteraMotion.debris(view.out.wind, PanteraReishi.v(c[0], s.ground() * 16, c[2]), age, 98, 1.1, 9, 5);
	}

	/** Aterrizaje: púas de viento y ráfaga en el suelo. */
	static void landing(View view, double t) {
		// The context decides whether a landing belongs to t.
		Landing l = view.ctx.landed(t);
		if (l == null) {
			return;
		}
		// There is no end check here: windSpikes stops after 16 ticks and windBurst after 0.45 s.
		double age = (view.now - l.t()) * TICK;
		if (age < 0) {
			return;
		}
		windSpikes(view.out, px(PanteraReishi.v(l.at()[0], l.ground(), l.at()[2])), age, 77, 1.05);
		windBurst(view.out, PanteraReishi.v(l.at()[0], l.ground() + 0.15, l.at()[2]),
				UP, age / TICK, 1.1, 0.77, 0.45);
	}

	/** Vuelta del combo: el giro deja su estela (flujo helicoidal circunferencial). */
	static void whirl(View view, double t0, double t1, int count) {
		// Skipped entirely when the clip was cut.
		if (!view.whole()) {
			return;
		}
		double now = view.now;
		if (now < t0 || now > t1 + 0.15) {
			return;
		}
		// The centre is the root, frozen at t1 once the spin ends.
		Fr f = view.at(Math.min(now, t1));
		double[] c = px(f.rootPos);
		// k fades the streaks over 0.15 s after t1.
		double k = PanteraReishi.smooth(0, 1, (now - t1) / 0.15);
		double[] heights = {12, 20, 28};
		for (int i = 0; i < count; i++) {
			// Heights cycle through 12, 20 and 28 px. Each later streak circles 3 px wider,
			// starting at 15.
			double h = heights[i % 3];
			double R = 15 + 3 * i;
			// The head angle turns at 14 rad/s. Each streak covers 1.6 rad behind it and bobs up
			// to 2 px.
			double a0 = now * 14 + i * 2.1;
			List<double[]> pts = list(11);
			for (int s = 0; s <= 10; s++) {
				double a = a0 - s / 10.0 * 1.6;
				pts.add(blocks(PanteraReishi.add(c, PanteraReishi.v(Math.cos(a) * R,
						h + 2 * Math.sin(a * 2 + i), Math.sin(a) * R))));
			}
			// Reversed so the points run from the oldest angle to the head.
			Collections.reverse(pts);
			dashes(view.out, pts, u -> 0.04 + 0.1 * Math.sin(Math.PI * u), 1 - Math.max(k, 0),
					10, 0.3 + i * 0.1, 8);
		}
	}

	// =====================  Recetas por move  =====================

	/** ¿hay un React de tipo slam o flinch en el instante dado? */
	private static boolean reacts(GiraldaMoves.Clip m, double t) {
		for (GiraldaMoves.React r : m.react()) {
			// Times must match within 1e-6, so the react time has to equal the hit time.
			if (Math.abs(r.t() - t) < 1e-6 && ("slam".equals(r.type()) || "flinch".equals(r.type()))) {
				return true;
			}
		}
		return false;
	}

	private static Beak beakOf(Fr f, String by) {
		// "beakL" and "beakR" name the side beaks. Other names index f.ave by the number after
		// their first four characters.
		if ("beakL".equals(by)) {
			return f.left;
		}
		if ("beakR".equals(by)) {
			return f.right;
		}
		if (f.ave == null) {
			return null;
		}
		try {
			// A non-numeric tail, or an index out of range, yields null.
			int i = Integer.parseInt(by.substring(4));
			return i >= 0 && i < f.ave.length ? f.ave[i] : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Fx común: estelas de picos, hits de pico y púas bajo el rival derribado. */
	static void beakFx(View view) {
		double now = view.now;
		// Trails use the pose at now; extra beaks get seeds from 10 upward by index.
		Fr f = view.at(now);
		beakTrail(view.out, f.left, 3);
		beakTrail(view.out, f.right, 4);
		if (f.ave != null) {
			for (Beak b : f.ave) {
				if (b != null && b.on() != 0) {
					beakTrail(view.out, b, 10 + Math.max(0, b.index()));
				}
			}
		}
		String[] by = view.meta.by();
		double[] hits = view.meta.hits();
		// Without a by list, no beak hit marks or spikes are made.
		if (by == null) {
			return;
		}
		for (Strike s : view.ctx.strikes()) {
			int k = s.hit();
			// Only strikes whose hit index is valid for both arrays and whose source starts with
			// "beak" are used.
			if (k < 0 || k >= hits.length || k >= by.length || by[k] == null || !by[k].startsWith("beak")) {
				continue;
			}
			// age is in ticks, limited to 14.
			double age = (now - s.t()) * TICK;
			if (age < 0 || age > 14) {
				continue;
			}
			// The mark lasts 6 ticks and sits 1.25 blocks up.
			double[][] h = view.hitAt(s, 1.25);
			if (h != null && age < 6) {
				Beak b = beakOf(view.at(s.t()), by[k]);
				// The cut is the strike's own dir, else the beak's direction at strike time, else
				// the flat direction tilted down by 0.3.
				double[] cut = s.dir() != null ? s.dir()
						: b != null && b.dir() != null ? b.dir() : PanteraReishi.v(h[1][0], -0.3, h[1][2]);
				view.out.hits.add(new Hit(blocks(h[0]), cut, h[1], age / TICK, 1.1, false));
			}
			if (s.body() == null) {
				continue;
			}
			double[] d = s.body().at(q(s.t()));
			double ground = s.body().ground(q(s.t()));
			// Spikes appear under a body that was within 0.6 blocks of its ground at the strike
			// and has a slam or flinch at that hit time.
			if (d != null && d[1] - ground < 0.6 && reacts(view.meta, hits[k])) {
				windSpikes(view.out, px(PanteraReishi.v(d[0], ground, d[2])), age, 70 + k, 0.7);
			}
		}
	}

	/** m1_1: latigazo del pico derecho. */
	static void m1First(View view) {
		lashArc(view, RIGHT, 0.06, 0.18);
		// With lash = RIGHT and no foot, the cut follows the right beak's head.
		hit(view, 0, 1.2, -1, RIGHT, 1, false);
	}

	/** m1_2: latigazo del pico izquierdo. */
	static void m1Second(View view) {
		lashArc(view, LEFT, 0.07, 0.17);
		hit(view, 0, 1.2, -1, LEFT, 1, false);
	}

	/** m1_3: latigazo + giro. */
	static void m1Third(View view) {
		lashArc(view, LEFT, 0.07, 0.26);
		whirl(view, 0.03, 0.32, 2);
		hit(view, 0, 1.2, -1, LEFT, 1, false);
	}

	/** m1_4: latigazo alto del pico derecho. */
	static void m1Fourth(View view) {
		lashArc(view, RIGHT, 0.06, 0.21);
		hit(view, 0, 1.6, -1, RIGHT, 1, false);
	}

	/** m1_5: patada con destello en el pie y púas bajo el rival. */
	static void m1Fifth(View view) {
		double now = view.now;
		// A rei flash on the right foot from 0.04 to 0.24 s, ramping up until 0.12 s and down from
		// 0.2 s.
		if (view.whole() && now > 0.04 && now < 0.24) {
			Fr f = view.at(now);
			double g = PanteraReishi.smooth(0.04, 0.12, now) * (1 - PanteraReishi.smooth(0.2, 0.24, now));
			sprite(view.out.rei, px(f.feet[RIGHT]), 7 * g, 7 * g, 5, null, 0.5, 1);
		}
		kickArc(view, RIGHT, 0.08, 0.22, 0.12, 13, true, "giralda_kick_m1_5");
		// Foot 0 is RIGHT, so the cut follows the right foot.
		hit(view, 0, 1.4, 0, -1, 1.2, true);
		// The clip's second hit time; spikes appear under the dummy as it stood then.
		double t2 = view.meta.hits()[1];
		double g = (now - t2) * TICK;
		if (g >= 0 && view.loosed(t2)) {
			Dummy d = view.at(t2).dummy;
			if (d != null) {
				windSpikes(view.out, px(PanteraReishi.v(d.at()[0], d.ground(), d.at()[2])), g, 151, 0.8);
			}
		}
		beakFx(view);
	}

	/** Picotear: patada y anillo de viento en la boca del pico izquierdo. */
	static void picotear(View view) {
		kickArc(view, LEFT, 0.08, 0.20, 0.12, 13, false, "giralda_kick_picotear");
		beakFx(view);
		// For 8 ticks, a ring opens at the left beak's mouth as posed at the first hit.
		double t = view.meta.hits()[0];
		double age = (view.now - t) * TICK;
		if (age >= 0 && age < 8 && view.loosed(t)) {
			Beak b = view.at(t).left;
			if (b != null && b.mouth() != null && b.dir() != null) {
				windRing(view.out, px(b.mouth()), b.dir(), age, 4, 22, 7, 3, 0.5);
			}
		}
	}

	/** Picotear doble: patada y púas bajo el rival. */
	static void doble(View view) {
		kickArc(view, RIGHT, 0.08, 0.20, 0.12, 13, false, "giralda_kick_picotear_doble");
		beakFx(view);
		double t = view.meta.hits()[0];
		double age = (view.now - t) * TICK;
		if (age >= 0 && view.loosed(t)) {
			// The dummy is read 60 ms after the hit. There is no age limit here, because
			// windSpikes stops after 16 ticks.
			Dummy d = view.at(t + 0.06).dummy;
			if (d != null) {
				windSpikes(view.out, px(PanteraReishi.v(d.at()[0], d.ground(), d.at()[2])), age, 181, 1);
			}
		}
	}

	/** Paso: Sonido + barrido de pierna derecha + rival lanzado. */
	static void paso(View view) {
		sonidos(view);
		double t = view.meta.hits()[0];
		sweepBlade(view, RIGHT, 0.11, 0.22, false, 1.45, 0.4, 1.1, 0.33);
		// Hit 0 bursts along the right foot's motion.
		kickHit(view, 0, 31, 1.2, RIGHT, -1, 1, 0.9);
		launchWind(view, t);
		wallSplat(view);
	}

	/** Paso aéreo: barrido en el aire + aterrizaje. */
	static void pasoAir(View view) {
		sonidos(view);
		double t = view.meta.hits()[0];
		sweepBlade(view, RIGHT, 0.06, 0.20, false, 1.35, 0.3, 0.7, 0.37);
		kickHit(view, 0, 41, 1, RIGHT, -1, 1, 0.85);
		Fr f = view.at(t);
		double age = (view.now - t) * TICK;
		// For 6 ticks after the hit, a streak runs from 1.6 blocks above the dummy down to its
		// ground.
		if (f.dummy != null && age >= 0 && age < 6 && view.loosed(t)) {
			double[] d = f.dummy.at();
			streaks(view.out, px(PanteraReishi.add(d, PanteraReishi.v(0, 1.6, 0))),
					px(PanteraReishi.v(d[0], f.dummy.ground(), d[2])), age, 5, 7, 43);
		}
		landing(view, t);
	}

	/** Cuello: rodillazo, barrido derecho y barrido izquierdo grande con giro. */
	static void cuello(View view) {
		sonidos(view);
		double[] h = view.meta.hits();
		// The first sweep follows the knee, and hit 0 below also bursts along the right knee's
		// motion.
		sweepBlade(view, RIGHT, 0.19, 0.32, true, 0.90, 0.15, 0.40, 0.30);
		sweepBlade(view, RIGHT, 0.37, 0.50, false, 1.35, 0.35, 0.90, 0.35);
		sweepBlade(view, LEFT, 0.57, 0.74, false, 2.00, 0.50, 1.80, 0.58);
		whirl(view, 0.56, 0.84, 2);
		kickHit(view, 0, 51, 1.2, -1, RIGHT, 0.7, 0.55);
		kickHit(view, 1, 52, 1.2, RIGHT, -1, 0.9, 0.8);
		kickHit(view, 2, 53, 1.2, LEFT, -1, 1.2, 1.3);
		// The launch trail starts at the third hit.
		launchWind(view, h[2]);
		wallSplat(view);
	}

	/** Barón: carga en el talón, hoja enemiga entrante partida en dos y hoja de aire lanzada con
	 *  la patada. */
	static void baron(View view) {
		GiraldaMoves.Clip m = view.meta;
		double now = view.now;
		// Counter start and kick time fall back to 0.06 and 0.33 s when the clip gives none.
		double w0 = m.counter() != null ? m.counter()[0] : 0.06;
		double kick = Double.isFinite(m.kick()) ? m.kick() : 0.33;
		double t = m.hits()[0];
		Fr f = view.at(now);
		if (view.whole() && now > w0 && now < kick + 0.03) {
			// The heel charge ramps up over 0.1 s from w0 and cuts off within 0.03 s of the kick;
			// g makes it flicker.
			double on = PanteraReishi.smooth(w0, w0 + 0.10, now) * (1 - PanteraReishi.smooth(kick, kick + 0.03, now));
			double g = 0.65 + 0.35 * Math.sin(now * 40);
			double[] kn = f.knees[RIGHT], ft = f.feet[RIGHT];
			// The heel point is 0.06 blocks past the foot, along the shin.
			double[] heel = PanteraReishi.add(ft, PanteraReishi.mul(
					PanteraReishi.norm(PanteraReishi.sub(ft, kn)), 0.06));
			sprite(view.out.rei, px(heel), (4 + 5 * g) * on, (4 + 5 * g) * on, 5, null, 0.5, 1);
			tube(view.out, list(PanteraReishi.lerp3(kn, ft, 0.15), PanteraReishi.lerp3(kn, ft, 0.6), heel),
					u -> 0.17 + 0.07 * Math.sin(Math.PI * u), 3, 0.83, on, 14, SHELLS, 2, 0.25, 2.4, 3.6);
		}
		Incoming inc = view.ctx.incoming();
		if (inc != null && inc.src() != null && now >= inc.from()) {
			Fr fk = view.at(inc.at());
			double[] src = inc.src();
			// The foe blade aims at a point 55 % down the right shin, as posed at contact time.
			double[] shin = PanteraReishi.lerp3(fk.knees[RIGHT], fk.feet[RIGHT], 0.55);
			double[] D1 = PanteraReishi.norm(PanteraReishi.sub(shin, src));
			// U is perpendicular to both the shin and the blade's path. When they are nearly
			// parallel it falls back to world up.
			double[] U = PanteraReishi.cross(PanteraReishi.norm(PanteraReishi.sub(fk.feet[RIGHT], fk.knees[RIGHT])), D1);
			U = PanteraReishi.len(U) < 0.2 ? PanteraReishi.v(0, 1, 0) : PanteraReishi.norm(U);
			// sg matches the sign of U's height, so the up component added next reinforces U
			// instead of cancelling it.
			double sg = U[1] != 0 && !Double.isNaN(U[1]) ? Math.signum(U[1]) : 1;
			// Adds world up minus its part along D1, tilting the blade's span toward vertical.
			U = PanteraReishi.norm(PanteraReishi.add(U, PanteraReishi.mul(
					PanteraReishi.sub(UP, PanteraReishi.mul(D1, D1[1])), sg)));
			if (now < inc.at()) {
				if (inc.approach()) {
					// u is the approach progress; pop climbs from 0.6 to 1 over the first 10 %.
					double u = (now - inc.from()) / (inc.at() - inc.from());
					Blade blade = new Blade();
					blade.C = PanteraReishi.lerp3(src, shin, u);
					blade.D = D1;
					blade.U = U;
					blade.s = 0.95;
					blade.age = now;
					blade.pop = Math.min(1, 0.6 + u * 4);
					blade.tint = FOE_TINT;
					blade.tone = 1;
					blade.wake = 0.8;
					blade.seed = 0.2;
					airBlade(view, blade);
				}
			} else {
				double age = now - inc.at();
				if (inc.halves() && age < 0.55) {
					for (int part : new int[]{-1, 1}) {
						double[] side = PanteraReishi.mul(U, part);
						// The halves keep moving along the path, 9a - 7a² blocks after a seconds
						// (2.07 blocks at 0.3 s). They spread 0.15 + 3.2a to each side and turn
						// outward.
						double go = 9 * age - 7 * age * age;
						Blade blade = new Blade();
						blade.C = PanteraReishi.add(PanteraReishi.add(shin, PanteraReishi.mul(D1, go)),
								PanteraReishi.mul(side, 0.15 + 3.2 * age));
						blade.D = PanteraReishi.norm(PanteraReishi.add(D1, PanteraReishi.mul(side, 1.6 * age)));
						blade.U = U;
						blade.s = 0.95;
						blade.part = part;
						blade.age = now;
						blade.turn = part * 2.4 * age;
						blade.fade = 1 - PanteraReishi.smooth(0.15, 0.55, age);
						blade.thin = PanteraReishi.smooth(0.05, 0.35, age);
						blade.tint = FOE_TINT;
						blade.tone = 1;
						blade.wake = 0.8;
						blade.seed = 0.24 + part * 0.05;
						airBlade(view, blade);
					}
				}
				// Contact marks and a ring for 0.3 s, plus a foot flash for 0.12 s.
				if (age < 0.3) {
					view.out.hits.add(new Hit(shin, U, D1, age, 0.7, false));
					windRing(view.out, px(shin), D1, age * TICK, 3, 28, 6, 3, 0.2);
					if (age < 0.12) {
						sprite(view.out.rei, px(fk.feet[RIGHT]), 9 * (1 - age / 0.12), 9 * (1 - age / 0.12), 5, null, 0.5, 1);
					}
				}
			}
		}
		// A short sheet around the kick, with no model.
		kickArc(view, RIGHT, kick - 0.05, kick + 0.04, 0.15, 8, false, null);
		// The blade leaves 0.06 s after the kick. A fire reported by the context draws it even
		// after a cut.
		double t1 = kick + 0.06;
		Fire fire = view.ctx.fire(0);
		if (view.loosed(t1) || fire != null) {
			Fr f1 = view.at(t1);
			double[] heel = f1.feet[RIGHT];
			double[] tgt = null;
			// The target is the reported end, else the dummy 1.1 blocks up at the hit time, else 8
			// blocks ahead of the root at that height.
			if (fire != null && fire.end() != null) {
				tgt = fire.end();
			} else {
				Dummy d = view.at(t).dummy;
				if (d != null) {
					tgt = PanteraReishi.add(d.at(), PanteraReishi.v(0, 1.1, 0));
				}
			}
			if (tgt == null) {
				tgt = PanteraReishi.add(PanteraReishi.add(f1.rootPos, PanteraReishi.v(0, 1.1, 0)),
						PanteraReishi.v(-Math.sin(f1.rootYaw) * 8, 0, -Math.cos(f1.rootYaw) * 8));
			}
			// Arrival is the reported time, else the clip's first hit.
			double t2 = fire != null && Double.isFinite(fire.arrive()) ? fire.arrive() : t;
			// The foot's motion around launch becomes the blade's U, so the arc spans the
			// direction of the kick.
			double[] sweep = PanteraReishi.sub(view.at(t1 + 0.01).feet[RIGHT], view.at(t1 - 0.01).feet[RIGHT]);
			bladeFlight(view, now, t1, t2, heel, tgt, 1.3, 1.25, sweep, 0.37, 0.9, 0.2, 1, 0.45);
			double la = now - t1;
			if (la >= 0 && la < 0.25) {
				windRing(view.out, px(heel), PanteraReishi.norm(PanteraReishi.sub(tgt, heel)), la * TICK,
						3, 20, 5, 3, 0.6);
			}
		}
		hit(view, 0, 1.2, -1, -1, 1.4, false);
	}

	/** Cero: estela de las manos, carga con pentágono y espirales, y rayo con anillos. */
	static void cero(View view) {
		GiraldaMoves.Clip m = view.meta;
		GiraldaMoves.Cero cz = m.cero();
		double now = view.now;
		Fr f = view.at(now);
		if (view.whole() && now > 0.03 && now < 0.30) {
			// Trail of the right hand over the last 0.1 s, sampled no later than 0.18 s; it fades
			// from 0.18 to 0.30 s.
			List<Fr> fs = view.frames(Math.max(0.03, now - 0.10), Math.min(now, 0.18));
			double k = PanteraReishi.smooth(0.18, 0.30, now);
			List<double[]> pts = list(fs.size());
			for (Fr g : fs) {
				pts.add(px(g.hands[RIGHT]));
			}
			double[] widths = new double[pts.size()];
			for (int i = 0; i < widths.length; i++) {
				// Sine width: about 0.53 px at the oldest point, peaking midway and reaching zero
				// at the newest.
				widths[i] = 3.4 * Math.sin(Math.PI * PanteraReishi.clamp(i / (double) Math.max(1, pts.size() - 1), 0.05, 1));
			}
			if (pts.size() > 2) {
				PanteraReishi.Band b = band(view.out.wind.bands, pts, widths, null, k, 0.3, 0.4, 0.6);
				b.edges = 3;
			}
		}
		hit(view, 0, 1.2, -1, -1, 0.8, false);
		launchWind(view, m.hits()[0]);
		if (view.whole() && now > 0.22 && now < 0.60) {
			for (int s : new int[]{RIGHT, LEFT}) {
				// From 0.22 to 0.60 s, both hands leave rei trails covering the last 0.07 s.
				List<Fr> fs = view.frames(Math.max(0.22, now - 0.07), now);
				List<double[]> pts = list(fs.size());
				for (Fr g : fs) {
					pts.add(px(g.hands[s]));
				}
				double[] widths = new double[pts.size()];
				for (int i = 0; i < widths.length; i++) {
					// Width grows linearly from 0 at the oldest point to 1.4 at the newest.
					widths[i] = 1.4 * i / (pts.size() - 1);
				}
				if (pts.size() > 2) {
					band(view.out.rei.bands, pts, widths, null, 0, 0.6, 0.5, 0.5);
				}
			}
		}
		if (cz == null) {
			return;
		}
		// The charge centre is midway between the hands and 0.35 blocks ahead along the facing, in
		// pixels.
		double[] hm = PanteraReishi.lerp3(f.hands[RIGHT], f.hands[LEFT], 0.5);
		double[] fwd = {-Math.sin(f.rootYaw), 0, -Math.cos(f.rootYaw)};
		double[] C = px(PanteraReishi.add(hm, PanteraReishi.mul(fwd, 0.35)));
		// Carga entre las manos.
		if (view.whole() && now > cz.charge0() - 0.06 && now < cz.end() + 0.10) {
			// g rises from charge0 - 0.06 to the fire time and falls from end - 0.05 to end +
			// 0.10.
			double g = PanteraReishi.smooth(cz.charge0() - 0.06, cz.fire(), now)
					* (1 - PanteraReishi.smooth(cz.end() - 0.05, cz.end() + 0.10, now));
			double[] side = PanteraReishi.across(fwd, UP);
			List<double[]> pent = list(6);
			// Six points, with the first repeated at the end, close a pentagon of radius 4.2 px
			// whose first vertex is at the top.
			for (int i = 0; i <= 5; i++) {
				double a = i / 5.0 * 2 * Math.PI + Math.PI / 2;
				pent.add(PanteraReishi.add(C, PanteraReishi.add(
						PanteraReishi.mul(side, Math.cos(a) * 4.2),
						PanteraReishi.v(0, Math.sin(a) * 4.2, 0))));
			}
			double[] pw = new double[6];
			Arrays.fill(pw, 0.9 * g);
			band(view.out.rei.bands, pent, pw, null, 0, 1, 0.3, 0.8);
			sprite(view.out.rei, C, 4 + 10 * g, 4 + 10 * g, 9, null, 0.4, 1);
			for (int i = 0; i < 4; i++) {
				List<double[]> pts = list(9);
				double[] widths = new double[9];
				for (int k = 0; k <= 8; k++) {
					double u = k / 8.0;
					// Four spirals a quarter turn apart spin at 9 rad/s, widening from 6 to 14 px
					// times g.
					double a = now * 9 + i * 1.57 + u * 3;
					double r = (6 + 8 * u) * g;
					pts.add(PanteraReishi.add(C, PanteraReishi.add(PanteraReishi.mul(side, Math.cos(a) * r),
							PanteraReishi.v(0, Math.sin(a) * r, 0))));
					widths[k] = 1.2 * Math.sin(Math.PI * k / 8.0) * g;
				}
				band(view.out.rei.bands, pts, widths, null, 0, 0.8, 0.2 + i * 0.1, 0.6);
			}
		}
		// El disparo: rayo hacia delante o hacia el punto de impacto.
		if (now >= cz.fire() && now < cz.end() + 0.25 && view.loosed(cz.fire())) {
			// k fades the beam from end - 0.05 to end + 0.25, and grow extends it over the first
			// 0.06 s.
			double k = PanteraReishi.smooth(cz.end() - 0.05, cz.end() + 0.25, now);
			double grow = PanteraReishi.easeOut((now - cz.fire()) / 0.06);
			// The beam starts where the hands were at fire time but uses the current facing.
			Fr F0 = view.at(cz.fire());
			double[] C0 = px(PanteraReishi.add(PanteraReishi.lerp3(F0.hands[RIGHT], F0.hands[LEFT], 0.5),
					PanteraReishi.mul(fwd, 0.35)));
			double[] D1 = fwd;
			// The default length is reach blocks, in pixels. A reported end overrides both
			// direction and length unless it coincides with the start.
			double Lb = cz.reach() * 16 * grow;
			Fire fire = view.ctx.fire(1);
			if (fire != null && fire.end() != null) {
				double[] e = px(fire.end());
				if (PanteraReishi.len(PanteraReishi.sub(e, C0)) > 1e-3) {
					D1 = PanteraReishi.norm(PanteraReishi.sub(e, C0));
					Lb = PanteraReishi.len(PanteraReishi.sub(e, C0)) * grow;
				}
			}
			double[] end = PanteraReishi.add(C0, PanteraReishi.mul(D1, Lb));
			// Width wobbles by 8 % at 60 rad/s.
			double wob = 1 + 0.08 * Math.sin(now * 60);
			band(view.out.rei.bands, list(C0, PanteraReishi.lerp3(C0, end, 0.15),
							PanteraReishi.lerp3(C0, end, 0.85), end),
					new double[]{10 * wob, 16 * wob, 15 * wob, 9}, null, k, 0.9, 0.35, 0.9);
			// A narrower core band, drawn with lift 2.
			PanteraReishi.Band b = band(view.out.rei.bands, list(C0, PanteraReishi.lerp3(C0, end, 0.15), end),
					new double[]{4, 6, 4}, null, k, 1, 0.6, 0.9);
			b.lift = 2;
			for (int i = 0; i < 6; i++) {
				// Six rings, a sixth apart, travel the beam three times per second.
				double u = (now * 3 + i / 6.0) % 1;
				double[] at = PanteraReishi.lerp3(C0, end, u);
				ring(view.out.rei.quads, at, D1, 9 + 3 * Math.sin(i), 12 + 3 * Math.sin(i), 0,
						Math.max(k, 0.3), 0.7, 0.3 + i * 0.1, 24, 2);
			}
			// An orb at the beam's origin, faded by k.
			PanteraReishi.Sprite orb = sprite(view.out.rei, C0, 22 * wob, 22 * wob, 9, null, 0.3, 1);
			orb.k = k;
		}
		hit(view, 1, 1.2, -1, -1, 1.8, true);
		launchWind(view, m.hits()[1]);
		wallSplat(view);
	}

	/** Ave Mellizos: anillo inicial, ráfagas en los pies, patadas en picado, Sonido y hoja de aire
	 *  con la patada final. */
	static void ave(View view) {
		GiraldaMoves.Clip m = view.meta;
		GiraldaMoves.Ave ave = m.ave();
		double now = view.now;
		Fr f = view.at(now);
		if (ave == null) {
			return;
		}
		// A ground ring at the root for 14 ticks from 0.25 s, spreading from 10 to 70 px.
		double ra = (now - 0.25) * TICK;
		if (ra >= 0 && ra < 14 && view.loosed(0.25)) {
			windRing(view.out, PanteraReishi.v(f.rootPos[0] * 16, f.ground * 16 + 0.4, f.rootPos[2] * 16),
					UP, ra, 10, 70, 12, 5, 0.3);
		}
		// Eruption bursts at both feet as posed now; windBurst ends them after 0.6 s.
		if (view.loosed(ave.erupt0())) {
			windBurst(view.out, f.feet[LEFT], UP, now - ave.erupt0(), 1.2, 0.41, 0.6);
			windBurst(view.out, f.feet[RIGHT], UP, now - ave.erupt0(), 1.2, 0.42, 0.6);
		}
		// Only as many dives as there are hits get a kick sheet, alternating right and left.
		int dives = Math.min(ave.dives().size(), m.hits().length);
		for (int i = 0; i < dives; i++) {
			double t = ave.dives().get(i).t();
			kickArc(view, i % 2 == 0 ? RIGHT : LEFT, t - 0.05, t + 0.03, 0.12, 13, false,
					"giralda_kick_ave_" + i);
		}
		beakFx(view);
		// Anillos en la boca de los picos que apresan.
		double sa = (now - ave.seizeT()) * TICK;
		// For 8 ticks after the seize, rings open at the mouth of each listed ave beak, as posed
		// at the seize time.
		if (sa >= 0 && sa < 8 && ave.seizeBeaks() != null && view.loosed(ave.seizeT())) {
			Fr fs = view.at(ave.seizeT());
			for (int i : ave.seizeBeaks()) {
				Beak b = fs.ave != null && i >= 0 && i < fs.ave.length ? fs.ave[i] : null;
				if (b != null && b.mouth() != null && b.dir() != null) {
					windRing(view.out, px(b.mouth()), b.dir(), sa, 3, 18, 7, 3, 0.5);
				}
			}
		}
		sonidos(view);
		// Patada final con hoja de aire.
		double kick = 2.64;
		// Final hit time. The last sheet runs from 0.06 s before 2.64 s up to it.
		double t = m.hits()[m.hits().length - 1];
		kickArc(view, RIGHT, kick - 0.06, t, 0.30, 10, false, null);
		Fire fire = view.ctx.fire(0);
		if (view.loosed(t - 0.02) || fire != null) {
			Fr f0 = view.at(t);
			double[] D1;
			// The direction is toward the dummy, else toward the reported end, else along the
			// facing. It is then tilted up by 0.12 and normalized.
			if (f0.dummy != null) {
				D1 = flat(PanteraReishi.sub(f0.dummy.at(), f0.rootPos));
			} else if (fire != null && fire.end() != null) {
				D1 = flat(PanteraReishi.sub(fire.end(), f0.rootPos));
			} else {
				D1 = PanteraReishi.v(-Math.sin(f0.rootYaw), 0, -Math.cos(f0.rootYaw));
			}
			D1 = PanteraReishi.norm(PanteraReishi.add(D1, PanteraReishi.v(0, 0.12, 0)));
			double[] heel = f0.feet[RIGHT];
			double[] sweep = PanteraReishi.sub(view.at(t + 0.01).feet[RIGHT], view.at(t - 0.01).feet[RIGHT]);
			// The blade leaves 0.02 s before the final hit, flies 4.8 blocks in 0.24 s, and bursts
			// where it arrives.
			bladeFlight(view, now, t - 0.02, t + 0.22, heel,
					PanteraReishi.add(heel, PanteraReishi.mul(D1, 4.8)), 2.3, 1.2, sweep, 0.51, 0.5, 0.3, 0.8, 0.55);
		}
		// The final hit's cut follows the right foot's motion.
		hit(view, hitIndex(m, -1), 1.2, RIGHT, -1, 1, false);
		launchWind(view, t);
		wallSplat(view);
	}

	/** Liberación: viento atraído hacia el cuerpo y estallido del tornado. */
	static void release(View view) {
		GiraldaMoves.Clip m = view.meta;
		GiraldaMoves.Tornado tz = m.tornado();
		double now = view.now;
		Fr f = view.at(now);
		// The centre is the floor under the root, in pixels.
		double[] c = px(PanteraReishi.v(f.rootPos[0], f.ground, f.rootPos[2]));
		// El aura jala viento al cuerpo.
		if (tz != null && view.whole() && now > 0.30 && now < tz.burst()) {
			// g grows from 0.30 s up to the rise time.
			double g = PanteraReishi.smooth(0.30, tz.rise1(), now);
			for (int i = 0; i < 14; i++) {
				double a = i / 14.0 * 2 * Math.PI + now * 7 + PanteraReishi.rand(3, i, 1);
				// The sprites pull in from 26 px toward 16 px as g grows, and each radius is
				// scaled by 0.8 plus 0.4 times a fixed random.
				double R = (26 - 10 * g) * (0.8 + 0.4 * PanteraReishi.rand(3, i, 2));
				double sz = (4 + 3 * PanteraReishi.rand(3, i, 3)) * g;
				// Sprites smaller than 0.8 px are left out.
				if (sz > 0.8) {
					sprite(view.out.wind, PanteraReishi.add(c, PanteraReishi.v(
							Math.cos(a) * R, 2 + 6 * PanteraReishi.rand(3, i, 4), Math.sin(a) * R)),
							sz, sz * 0.75, 8, null, PanteraReishi.rand(3, i, 5), 0);
				}
			}
		}
		// Estallido: anillos, rachas en espiral y escombros.
		double age = tz == null ? -1 : (now - tz.burst()) * TICK;
		// age is -1 without a tornado, so tz is not null once the first test passes.
		if (age >= 0 && age < 26 && view.loosed(tz.burst())) {
			double[] mid = PanteraReishi.add(c, PanteraReishi.v(0, 24, 0));
			// A flash 24 px above the floor for the first 2.5 ticks.
			if (age < 2.5) {
				sprite(view.out.wind, mid, 22 + age * 10, 22 + age * 10, 9, null, 0.4, 0.7);
			}
			windRing(view.out, PanteraReishi.add(c, PanteraReishi.v(0, 0.4, 0)), UP, age, 12, 130, 12, 7, 0.45);
			// A second ring 20 px up, starting one tick later.
			windRing(view.out, PanteraReishi.add(c, PanteraReishi.v(0, 20, 0)), UP, age - 1, 14, 90, 10, 5, 0.55);
			for (int i = 0; i < 10; i++) {
				// Ten streaks on 0.9 rad arcs expand from 18 to 88 px over 14 ticks, each rising 8
				// px along its arc.
				double a0 = i / 10.0 * 2 * Math.PI + PanteraReishi.rand(9, i, 1);
				double u = PanteraReishi.clamp(age / 14.0, 0, 1);
				double R = 18 + 70 * PanteraReishi.easeOut(u);
				double h = 6 + 40 * PanteraReishi.rand(9, i, 2);
				List<double[]> pts = list(9);
				for (int k = 0; k <= 8; k++) {
					double a = a0 + k / 8.0 * 0.9;
					pts.add(blocks(PanteraReishi.add(c, PanteraReishi.v(Math.cos(a) * R, h + k, Math.sin(a) * R))));
				}
				dashes(view.out, pts, v -> 0.03 + 0.07 * Math.sin(Math.PI * v),
						1 - u, 9, PanteraReishi.rand(9, i, 3), 6);
			}
			PanteraMotion.debris(view.out.wind, c, age, 143, 1, 4, 7);
		}
		beakFx(view);
	}

	public static Out build(GiraldaMoves.Move move, double t, Ctx ctx) {
		Out out = new Out();
		// A missing move, context or clip gives an empty result.
		if (move == null || ctx == null || ctx.clip() == null) {
			return out;
		}
		// Outside 0..life(clip), nothing is drawn.
		if (t < 0 || t > life(ctx.clip())) {
			return out;
		}
		// A new View for each call, so its frame cache serves only this call.
		View view = new View(ctx, t, out);
		switch (move) {
			case RELEASE -> release(view);
			case M1_1 -> m1First(view);
			case M1_2 -> m1Second(view);
			case M1_3 -> m1Third(view);
			case M1_4 -> m1Fourth(view);
			case M1_5 -> m1Fifth(view);
			case PICOTEAR -> picotear(view);
			case PICOTEAR_DOBLE -> doble(view);
			case PASO -> paso(view);
			case PASO_AIR -> pasoAir(view);
			case CUELLO -> cuello(view);
			case BARON -> baron(view);
			case CERO -> cero(view);
			case AVE_MELLIZOS -> ave(view);
		}
		return out;
	}

	/** Vida del efecto. */
	public static double life(GiraldaMoves.Clip clip) {
		// Clip length plus 2.8 s.
		return clip.length() + TAIL + LINGER + PAST;
	}

	/** Factor de aparición de los vórtices: sube de swap a swap+0.35. 1 sin swap. */
	public static double vortexOn(GiraldaMoves.Clip clip, double c) {
		// No clip or a non-finite swap gives full strength.
		return clip == null || !Double.isFinite(clip.swap()) ? 1
				: PanteraReishi.smooth(clip.swap(), clip.swap() + 0.35, c);
	}
}
