/*
 * Builds one frame of visual effects for Hozukimaru weapon moves at a given tick. A caller passes
 * a move id (or effect kind), the tick and a Ctx that supplies weapon anchor positions, target,
 * head and dummy positions over time. The matching Move then draws sprites, bands and quads into a
 * fresh Out. Each helper works out its own start tick from the tick in B and draws nothing once
 * that start lies past the context's cut frame, so a cancelled move stops spawning new effects.
 * The registries are filled in the static block, and HozukiMotionBankai and HozukiMotionExtra
 * register further entries there.
 */
package net.mcreator.bleachcraft.ability.hozukimaru;

import static net.mcreator.bleachcraft.ability.arrancar.pantera.PanteraReishi.add;
import static net.mcreator.bleachcraft.ability.arrancar.pantera.PanteraReishi.len;
import static net.mcreator.bleachcraft.ability.arrancar.pantera.PanteraReishi.lerp;
import static net.mcreator.bleachcraft.ability.arrancar.pantera.PanteraReishi.mul;
import static net.mcreator.bleachcraft.ability.arrancar.pantera.PanteraReishi.norm;
import static net.mcreator.bleachcraft.ability.arrancar.pantera.PanteraReishi.sub;
import static net.mcreator.bleachcraft.ability.arrancar.pantera.PanteraReishi.v;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleFunction;

import net.mcreator.bleachcraft.ability.arrancar.pantera.PanteraMotion;
import net.mcreator.bleachcraft.ability.arrancar.pantera.PanteraReishi;

/**
 * Hozukimaru semantic motion stage.
 */
public final class HozukiMotion {
	/**
	 * Only static members; never instantiated.
	 */
	private HozukiMotion() {
	}

	/**
	 * Ticks per second. TrackCtx divides ticks by it to sample tracks in seconds, and
	 * hundredThrusts multiplies seconds by it to get ticks.
	 */
	public static final double TPS = 20;
	/**
	 * Units per block. defaultTarget turns 3 blocks into -48 on z.
	 */
	public static final double PX = 16;

	public static final int CREST_RGB = 0xE3202E;
	public static final int DEFAULT_ACCENT = 0xFF3A3A;

	/**
	 * Added to a clip's length in lifeTicks so trails and fades can finish after the motion ends.
	 */
	public static final double TAIL_TICKS = 14;
	/**
	 * Default clamp-catch tick returned by Ctx.caughtAt; chainCatch never fires the clash earlier
	 * than tick 6 whatever this holds.
	 */
	public static final double CATCH = 6;

	/**
	 * Forward is -z. lineOr and speedLines fall back to it when a motion direction cannot be
	 * derived.
	 */
	static final double[] FWD = {0, 0, -1};
	static final double[] UPV = {0, 1, 0};

	/**
	 * effectTicks adds PREVIEW_TAIL_TICKS to this and to CREST_FULL_TICKS, giving 68 and 56 ticks.
	 */
	public static final double OINTMENT_TICKS = 60;

	public static final double CREST_FULL_TICKS = 48;

	public static final double PREVIEW_TAIL_TICKS = 8;

	// ================= §1 context =================

	public interface Ctx {
		/**
		 * All time arguments here are ticks. TrackCtx answers null for every anchor when it has no
		 * fx.
		 */
		double[] tip(double t);
		double[] butt(double t);

		double[] root(double t);

		double[] spade(double t);

		double[] guandao(double t);

		double[] spadeMid(double t);

		double[] guandaoMid(double t);

		double[] center(double t);

		double[] centerTop(double t);

		/**
		 * Null when there are no staff tracks; every move that reads staff sections checks for
		 * null first and bails out.
		 */
		HozukimaruWeaponTracks.FxStaff staff(double t);

		/**
		 * target and head are fixed points; dummy(t) may move over time, for example while it is
		 * reeled in.
		 */
		double[] target();

		double[] head();

		double[] dummy(double t);

		double fill();

		/**
		 * Gates every dummy-only effect: sparks, hit flashes, knock lines and the bind seal.
		 */
		default boolean hasDummy() {
			return true;
		}

		/**
		 * Gates glint and the chain spark in chainCatch.
		 */
		default boolean tells() {
			return true;
		}

		/** frame after which the active motion stops; +Inf = never */
		default double cut() {
			return Double.POSITIVE_INFINITY;
		}

		/** bindSeal end tick; NaN = no seal */
		default double bindEnd() {
			// chainBind draws the seal from tick 9.6 up to this tick.
			return 20;
		}

		/** clamp-catch frame; -Inf = caught at 6, NaN = never */
		default double caughtAt() {
			return CATCH;
		}

		default double yaw(double age) {
			return 0;
		}
	}

	/**
	 * Ctx backed by recorded weapon tracks. Its public fields can be changed after construction to
	 * retarget, cut or reshape a playback.
	 */
	public static class TrackCtx implements Ctx {
		/**
		 * May be null; then every anchor and staff lookup yields null.
		 */
		public final HozukimaruWeaponTracks.Fx fx;

		public double[] target;

		public double[] head;

		/**
		 * The default reads this.target on each call, so a later aim() moves the dummy as well.
		 */
		public DoubleFunction<double[]> dummy;

		public boolean hasDummy = true;

		public boolean tells = true;

		public double fill;

		public double cut = Double.POSITIVE_INFINITY;

		public double bindEnd = 20;

		public double caughtAt = CATCH;

		public TrackCtx(HozukimaruWeaponTracks.Fx fx, double[] target) {
			this.fx = fx;

			// Must run before anything reads head or target; aim fills both.
			aim(target);

			dummy = t -> this.target;
		}

		/**
		 * Keeps head exactly 6 units above the target, e.g. target (0,20,-48) gives head
		 * (0,26,-48).
		 */
		public void aim(double[] p) {
			target = p;

			double[] up = v(0, 6, 0);
			head = add(p, up);
		}

		/**
		 * Converts ticks to seconds and clamps negatives to 0, e.g. t = 7.4 samples the track at
		 * 0.37 s and t = -2 samples 0 s.
		 */
		private double[] p(String rid, double t) {
			return fx == null ? null : fx.at(rid, Math.max(0, t / TPS));
		}

		@Override
		public double[] tip(double t) {
			return p("tip", t);
		}

		@Override
		public double[] butt(double t) {
			return p("butt", t);
		}

		@Override
		public double[] root(double t) {
			return p("root", t);
		}

		@Override
		public double[] spade(double t) {
			return p("spade", t);
		}

		@Override
		public double[] guandao(double t) {
			return p("guandao", t);
		}

		@Override
		public double[] spadeMid(double t) {
			return p("spadeMid", t);
		}

		@Override
		public double[] guandaoMid(double t) {
			return p("guandaoMid", t);
		}

		@Override
		public double[] center(double t) {
			return p("center", t);
		}

		@Override
		public double[] centerTop(double t) {
			return p("centerTop", t);
		}

		@Override
		public HozukimaruWeaponTracks.FxStaff staff(double t) {
			// Same tick-to-seconds conversion and clamp as p.
			return fx == null ? null : fx.staffAt(Math.max(0, t / TPS));
		}

		@Override
		public double[] target() {
			return target;
		}

		@Override
		public double[] head() {
			return head;
		}

		@Override
		public double[] dummy(double t) {
			return dummy.apply(t);
		}

		@Override
		public boolean hasDummy() {
			return hasDummy;
		}

		@Override
		public double fill() {
			return fill;
		}

		@Override
		public boolean tells() {
			return tells;
		}

		@Override
		public double cut() {
			return cut;
		}

		@Override
		public double bindEnd() {
			return bindEnd;
		}

		@Override
		public double caughtAt() {
			return caughtAt;
		}
	}

	/**
	 * Frozen pose taken from frame 0 of a clip's fx; every position ignores t. It has no staff, so
	 * moves that need staff sections return without drawing.
	 */
	public static class StanceCtx implements Ctx {
		/**
		 * These ids match MOVES keys, so a clip can be previewed in its starting stance.
		 */
		public static final String SPEAR = "hozuki_spear_m1_1";

		public static final String SPLIT = "hozuki_split_m1_1";

		public static final String BANKAI = "hozuki_bankai_m1_1";
		private static final double[] ZERO = {0, 0, 0};

		private final double[] tip;
		private final double[] butt;
		private final double[] root;

		private final double[] center;

		private final double[] centerTop;

		private final double[] target;

		public double fill;

		public StanceCtx(HozukimaruWeaponTracks.Fx fx) {
			tip = at(fx, "tip");
			butt = at(fx, "butt");
			root = at(fx, "root");

			center = fx == null ? null : fx.at("center", 0);

			centerTop = fx == null ? null : fx.at("centerTop", 0);

			// Same point defaultTarget gives when a clip sets no target: 3 blocks ahead at height
			// 20.
			target = v(0, 20, -3 * PX);
		}

		/**
		 * Null when the clip is unknown or carries no fx tracks.
		 */
		public static StanceCtx of(String rid) {
			HozukimaruWeaponTracks.Clip c = HozukimaruWeaponTracks.clip(rid);
			return c == null || !c.hasFx() ? null : new StanceCtx(c.fx());
		}

		private static double[] at(HozukimaruWeaponTracks.Fx fx, String a) {
			double[] p = fx == null ? null : fx.at(a, 0);
			return p != null ? p : ZERO;
		}

		@Override
		public double[] tip(double t) {
			return tip;
		}

		@Override
		public double[] butt(double t) {
			return butt;
		}

		@Override
		public double[] root(double t) {
			return root;
		}

		/**
		 * Blade-head anchors all collapse to the tip in a static stance.
		 */
		@Override
		public double[] spade(double t) {
			return tip;
		}

		@Override
		public double[] guandao(double t) {
			return tip;
		}

		@Override
		public double[] spadeMid(double t) {
			return tip;
		}

		@Override
		public double[] guandaoMid(double t) {
			return tip;
		}

		@Override
		public double[] center(double t) {
			return center;
		}

		@Override
		public double[] centerTop(double t) {
			return centerTop;
		}

		@Override
		public HozukimaruWeaponTracks.FxStaff staff(double t) {
			return null;
		}

		@Override
		public double[] target() {
			return target;
		}

		@Override
		public double[] head() {
			// Head and dummy coincide with the target, and hasDummy is false, so dummy effects are
			// skipped anyway.
			return target;
		}

		@Override
		public double[] dummy(double t) {
			return target;
		}

		@Override
		public boolean hasDummy() {
			return false;
		}

		@Override
		public double fill() {
			return fill;
		}
	}

	/**
	 * Distance comes from the clip's target in blocks when positive, else 3, e.g. target 5 gives
	 * (0,20,-80).
	 */
	public static double[] defaultTarget(String clip) {
		HozukimaruMoves.Clip c = HozukimaruMoves.clip(clip);
		double blocks = c != null && c.target() > 0 ? c.target() : 3.0;
		return v(0, 20, -blocks * PX);
	}

	/**
	 * Clip length in seconds becomes ticks, e.g. 0.8 s gives 16 + 14 = 30. Unknown clips get 40
	 * ticks for the shikai release and 20 otherwise, so 54 or 34.
	 */
	public static double lifeTicks(String clip) {
		HozukimaruMoves.Clip c = HozukimaruMoves.clip(clip);
		double length = c != null ? c.length() * TPS : "hozuki_shikai_release".equals(clip) ? 40 : 20;
		return length + TAIL_TICKS;
	}

	/**
	 * A null name is mapped to "" so the switch cannot throw; unknown names give 0.
	 */
	public static double effectTicks(String name) {
		switch (name == null ? "" : name) {
			case "hozuki_ointment":
				return OINTMENT_TICKS + PREVIEW_TAIL_TICKS;
			case "hozuki_crest_full":
				return CREST_FULL_TICKS + PREVIEW_TAIL_TICKS;
			default:
				return 0;
		}
	}

	// ================= §2 output =================

	public static final class Out {

		/**
		 * Always present; moves draw here through B.fr().
		 */
		public final PanteraReishi.Frame main = new PanteraReishi.Frame();

		private PanteraReishi.Frame crest;

		/**
		 * Creates the crest layer on first request only.
		 */
		public PanteraReishi.Frame crest() {
			if (crest == null) {
				crest = new PanteraReishi.Frame();
			}

			return crest;
		}

		/**
		 * Unlike crest(), does not create; null means nothing asked for a crest layer this frame.
		 */
		public PanteraReishi.Frame crestLayer() {
			return crest;
		}
	}

	// ================= §3 builder infra =================

	static final class B {
		/**
		 * Current frame tick; helpers subtract an effect's start tick from it to get that effect's
		 * age.
		 */
		final double tick;
		final Ctx ctx;
		final Out out;

		/**
		 * Cached from the context; a null context, as in impact, means no cut.
		 */
		final double cut;

		B(double tick, Ctx ctx, Out out) {
			this.tick = tick;
			this.ctx = ctx;
			this.out = out;
			this.cut = ctx == null ? Double.POSITIVE_INFINITY : ctx.cut();
		}

		PanteraReishi.Frame fr() {
			return out.main;
		}

		/**
		 * True when an effect starting at from begins after the cut. The 1e-9 slack keeps an
		 * effect that starts exactly on the cut, e.g. cut 7.4 and from 7.4 gives false.
		 */
		boolean after(double from) {
			return from > cut + 1e-9;
		}
	}

	interface Move {
		void build(B b);
	}

	private static final Map<String, Move> MOVES = new HashMap<>();

	private static final Map<String, Move> EFFECTS = new HashMap<>();

	public static boolean has(String rid) {
		return rid != null && MOVES.containsKey(rid);
	}

	/**
	 * Effects receive their age as the tick. Each call returns a new Out, or null for an unknown
	 * kind.
	 */
	public static Out effect(String kind, double age, Ctx ctx) {
		Move m = kind == null ? null : EFFECTS.get(kind);

		if (m == null) {
			return null;
		}

		Out out = new Out();
		m.build(new B(age, ctx, out));
		return out;
	}

	/**
	 * Null for a null or unregistered id. Otherwise the move builds into a new Out at this tick.
	 */
	public static Out build(String rid, double tick, Ctx ctx) {
		Move m = rid == null ? null : MOVES.get(rid);

		if (m == null) {
			return null;
		}

		Out out = new Out();
		m.build(new B(tick, ctx, out));
		return out;
	}

	/**
	 * Draws into the caller's existing Out rather than a new one.
	 */
	public static void crestFx(Out out, double tick, Ctx ctx) {
		HozukiMotionBankai.crestFx(new B(tick, ctx, out), out);
	}

	/**
	 * Context-free hit flash at the origin pointing up; with no ctx the cut is infinite, so only
	 * age limits it.
	 */
	public static Out impact(double age, int seed, double scale) {
		Out out = new Out();
		B b = new B(age, null, out);
		hitFlash(b, out.main, v(0, 0, 0), UPV, age, seed, scale, 5, 0.8, 3.5);
		return out;
	}

	// ================= §4 helpers =================

	static PanteraReishi.Band blade(List<PanteraReishi.Band> list, List<double[]> pts, double[] w, double[][] to,
			double h, double k, double g, double r, double keep, double bow, double[] palm) {
		// Fixes kind 0 and three edges and copies the shape values. bow lands in near and palm in
		// plane. Callers such as lance pass h as a 0..1 growth fraction and k as a 0..1 fade.
		PanteraReishi.Band b = PanteraReishi.band(list, pts, w, to);
		b.kind = 0;
		b.edges = 3;
		b.h = h;
		b.k = k;
		b.g = g;
		b.r = r;
		b.keep = keep;
		b.near = bow;
		b.plane = palm;
		return b;
	}

	static void ringA(List<PanteraReishi.Quad> out, double[] c, double[] axis, double r0, double r1, double h,
			double g, double r, int segs, double a) {
		// Remembers the list size so only the quads ring appends receive alpha a.
		int n = out.size();
		PanteraReishi.ring(out, c, axis, r0, r1, h, g, r, segs);

		for (int i = n; i < out.size(); i++) {
			out.get(i).a = a;
		}
	}

	static void pburst(B b, int seed, double[] p, double[] dir, int n, double age, double sp, double sd, double life,
			double drag, double fall, PanteraReishi.Piece f) {
		// The burst starts at b.tick - age; it is skipped before it starts or when it starts after
		// the cut. There is no upper age limit here.
		if (age < 0 || b.after(b.tick - age)) {
			return;
		}

		PanteraReishi.burst(seed, p, dir, n, age, sp, sd, life, drag, fall, f);
	}

	static void debris(B b, PanteraReishi.Frame fr, double[] at, double age, int seed, double scale, int slabs,
			int dust) {
		if (age < 0 || b.after(b.tick - age)) {
			return;
		}

		PanteraMotion.debris(fr, at, age, seed, scale, slabs, dust);
	}

	static void sonicRing(B b, PanteraReishi.Frame fr, double[] c, double[] axis, double age, double r0, double r1,
			double life, double w, double thick, int segs, double g) {
		// Unlike pburst, the ring also disappears once age passes life.
		if (age < 0 || age > life || b.after(b.tick - age)) {
			return;
		}

		// Radius eases from r0 to r1 while the band width shrinks to half. The inner radius never
		// goes below 0.5, e.g. r1 6 with width 1.2 at u = 0 gives inner 4.8.
		double u = age / life;
		double r = PanteraReishi.lerp(r0, r1, PanteraReishi.easeOut(u));
		double width = w * (1 - 0.5 * u);
		PanteraReishi.ring(fr.quads, c, axis, Math.max(0.5, r - width), r, PanteraReishi.smooth(0.35, 1.0, u), g,
				thick, segs);
	}

	static void hitFlash(B b, PanteraReishi.Frame fr, double[] at, double[] dir, double age, int seed, double scale,
			int sparks, double spread, double lift) {
		if (age < 0 || b.after(b.tick - age)) {
			return;
		}

		// Layers a core sprite for the first 2 ticks, a wider halo for 4 ticks, then sparks. E.g.
		// age 1 at scale 1 gives core 16 and halo 22 * 0.8 = 17.6.
		double s = scale;

		if (age < 2) {
			PanteraReishi.sprite(fr.sprites, at, (9 + age * 7) * s, (9 + age * 7) * s, 9, null,
					PanteraReishi.rand(seed, 0, 1), 0.8);
		}

		if (age < 4) {
			double w = (18 + age * 4) * s * (1 - age / 5);
			PanteraReishi.sprite(fr.sprites, at, w, w, 10, null, PanteraReishi.rand(seed, Math.floor(age / 2), 2), 0.7);
		}

		PanteraReishi.burst(seed, at, dir, sparks, age, 8.0 * s, spread, lift, 0.30, 0.88,
				(p, v, f, i) -> {
					// Only sparks moving faster than 0.4 are drawn, stretched along their
					// velocity.
					double sp = len(v);

					if (sp > 0.4) {
						PanteraReishi.sprite(fr.sprites, p, Math.max(1, 1.4 * s * f), 2.0 + sp * 1.4 * s, 4,
								norm(v), PanteraReishi.rand(seed, i, 4), 1.0);
					}
				});
	}

	static void hitFlash(B b, PanteraReishi.Frame fr, double[] at, double[] dir, double age, int seed, double scale,
			int sparks, double spread) {
		// Default lift 4.5.
		hitFlash(b, fr, at, dir, age, seed, scale, sparks, spread, 4.5);
	}

	static void speedLines(B b, PanteraReishi.Frame fr, double t0, double t1, double rate, double life, double len0,
			double len1, double side, double depth, double L, double w, int seed, double g) {
		Ctx ctx = b.ctx;
		double now = b.tick;
		// Spawn times run from t0 to t1 at rate per tick, e.g. t0 4.8, t1 7.2, rate 9 gives
		// ceil(21.6) = 22, so 23 streaks.
		int n = (int) Math.ceil((t1 - t0) * rate);

		for (int i = 0; i <= n; i++) {
			double t = t0 + i / rate;
			double age = now - t;

			// Spawn times only grow, so once one lies after the cut all later ones do too.
			if (b.after(t)) {
				return;
			}

			if (age < 0 || age > life) {
				continue;
			}

			double[] r0 = ctx.root(t);
			double[] r1 = ctx.root(t + 0.25);
			// Direction is the root's motion over a quarter tick, or FWD when the root barely
			// moves.
			double[] dir = len(sub(r1, r0)) > 1e-3 ? norm(sub(r1, r0)) : FWD;
			double[] right = PanteraReishi.across(dir, v(1, 0, 0));
			// Each streak sits between len0 and len1 above the root and is pushed to a random side
			// by a distance between side and depth.
			double h = lerp(len0, len1, PanteraReishi.rand(seed, i, 1));
			double sgn = PanteraReishi.rand(seed, i, 5) < 0.5 ? -1 : 1;
			double off = sgn * lerp(side, depth, PanteraReishi.rand(seed, i, 2));
			double[] c = add(add(r0, v(0, h, 0)), mul(right, off));
			double len = L * (0.6 + 0.6 * PanteraReishi.rand(seed, i, 3));
			double u = age / life;
			// Length shrinks as (1-u)^0.7 over the streak's life; streaks under 1.5 are skipped.
			double ll = len * Math.pow(1 - u, 0.7);

			if (ll < 1.5) {
				continue;
			}

			double T = Math.max(1, w * (1 - 0.5 * u));
			// Centred half a length behind c, so the streak trails behind the moving root.
			PanteraReishi.sprite(fr.sprites, sub(c, mul(dir, ll / 2)), T, ll, 11, mul(dir, -1),
					PanteraReishi.rand(seed, i, 4), g);
		}
	}

	static void glint(B b, PanteraReishi.Frame fr, double[] at, double t0, double t1, double scale) {
		double now = b.tick;

		// Only needs the current tick to be within the cut, not the glint's start.
		if (!b.ctx.tells() || now > b.cut) {
			return;
		}

		if (now < t0 || now > t1 + 1.5) {
			return;
		}

		double u = PanteraReishi.clamp((now - t0) / (t1 - t0), 0, 1);
		// After t1 a flash adds up to 0.9 * scale and decays over 1.5 ticks, e.g. now = t1 + 0.75
		// gives flash 0.5.
		double flash = now > t1 ? 1 - (now - t1) / 1.5 : 0;
		double s = scale * (0.35 + 0.65 * PanteraReishi.easeOut(u)) + flash * scale * 0.9;
		PanteraReishi.sprite(fr.sprites, at, s, s, 5, null, 0.3, 0.9);
	}

	static void lance(B b, PanteraReishi.Frame fr, double[] tip, double[] dir, double t0, double length,
			double width) {
		// Lives 6.5 ticks: grows for 1.5, holds for 1.5, fades for 3.5.
		double age = b.tick - t0;
		double grow = 1.5;
		double hold = 1.5;
		double fade = 3.5;

		if (age < 0 || age > grow + hold + fade || b.after(t0)) {
			return;
		}

		List<double[]> pts = new ArrayList<>(13);
		double[] wd = new double[13];

		for (int i = 0; i <= 12; i++) {
			double u = i / 12.0;
			pts.add(add(tip, mul(dir, length * u)));
			// Width tapers as (1-u)^0.8 with a sine bump near the tip. E.g. u = 0 gives about 0.81
			// * width, and u = 0.5 gives 0.574 * 0.55, about 0.32 * width.
			wd[i] = width * Math.pow(1 - u, 0.8) * (0.55 + 0.45 * Math.sin(Math.PI * Math.min(1, u * 3 + 0.2)));
		}

		double h = PanteraReishi.clamp(age / grow, 0, 1);
		double k = PanteraReishi.smooth(0, 1, (age - grow - hold) / fade);
		blade(fr.bands, pts, wd, null, h, k, 0.75, 0.4, 0.45, 14, null);
	}

	static void whipTrail(B b, PanteraReishi.Frame fr, List<double[]> pts, double[] hand, double snapAt, double w,
			double decay, double g) {
		// A band needs at least two points; this also keeps the n - 1 division below from being
		// zero.
		if (pts.size() < 2) {
			return;
		}

		// Fade starts at snapAt and completes after decay ticks; a fully faded trail draws
		// nothing.
		double k = PanteraReishi.smooth(0, 1, (b.tick - snapAt) / decay);

		if (k >= 1) {
			return;
		}

		int n = pts.size();
		double[] wd = new double[n];
		double[][] to = new double[n][];

		for (int i = 0; i < n; i++) {
			// Sine hump along the trail times a ramp from 0.35 at the oldest point to 1 at the
			// newest; each to[i] points from the hand out to the sample.
			wd[i] = w * Math.pow(Math.sin(Math.PI * PanteraReishi.clamp((i + 0.5) / n, 0, 1)), 0.5)
					* (0.35 + 0.65 * i / (n - 1));
			to[i] = norm(sub(pts.get(i), hand));
		}

		blade(fr.bands, pts, wd, to, 1, k, g, 0.35, 0.5, 14, null);
	}

	static void jointCrack(B b, PanteraReishi.Frame fr, double[] at, double[] bladeDir, double break0, int seed) {
		// Lives 6 ticks: a 1.5-tick flash shrinking from 9 to 4.5, a small ring around the blade
		// axis and three sparks.
		double age = b.tick - break0;

		if (age < 0 || age > 6 || b.after(break0)) {
			return;
		}

		if (age < 1.5) {
			PanteraReishi.sprite(fr.sprites, at, 9.0 - age * 3.0, 9.0 - age * 3.0, 9, null,
					PanteraReishi.rand(seed, 0, 1), 0.9);
		}

		sonicRing(b, fr, at, bladeDir, age, 1.0, 6.0, 2.5, 1.2, PanteraReishi.rand(seed, 1, 2), 16, 0.85);

		PanteraReishi.burst(seed, at, bladeDir, 3, age, 3.5, 1.4, 3.0, 0.20, 0.88,
				(p, v, f, i) -> {
					double sp = len(v);

					if (sp > 0.3) {
						PanteraReishi.sprite(fr.sprites, p, 1, 1.5 + sp * 1.2, 4, norm(v),
								PanteraReishi.rand(seed, i, 4), 1.0);
					}
				});
	}

	// ================= §5 MOVES =================

	static {
		// ---- passive ----
		MOVES.put("hozuki_lunge", (Move) HozukiMotion::lunge);
		MOVES.put("hozuki_sakero", (Move) HozukiMotion::sakero);
		MOVES.put("hozuki_lunge_rebound", (Move) HozukiMotion::rebound);
		MOVES.put("hozuki_ground_rip", (Move) HozukiMotion::groundRip);
		MOVES.put("hozuki_hundred_thrusts", (Move) HozukiMotion::hundredThrusts);

		MOVES.put("hozuki_vault_crash", (Move) HozukiMotion::vaultCrash);
		MOVES.put("hozuki_rejoin", (Move) HozukiMotion::rejoin);
		MOVES.put("hozuki_tassel_leap", (Move) HozukiMotion::tasselLeap);
		MOVES.put("hozuki_chain_bind", (Move) HozukiMotion::chainBind);
		MOVES.put("hozuki_chain_reel", (Move) HozukiMotion::chainReel);
		MOVES.put("hozuki_windmill", (Move) HozukiMotion::windmill);
		MOVES.put("hozuki_chain_catch", (Move) HozukiMotion::chainCatch);

		// Registered with an empty body, so has() reports it while no effects are drawn.
		MOVES.put("hozuki_split_whirl", (Move) b -> {
		});

		// ---- stance boxes ----
		MOVES.put("hozuki_spear_m1_1", (Move) HozukiMotion::spearM1a);
		MOVES.put("hozuki_spear_m1_2", (Move) HozukiMotion::spearM1b);
		MOVES.put("hozuki_spear_m1_3", (Move) HozukiMotion::spearM1c);
		MOVES.put("hozuki_spear_m1_4", (Move) HozukiMotion::spearM1d);

		// Arguments are trail start, trail end and hit tick.
		MOVES.put("hozuki_split_m1_1", (Move) b -> lash(b, 2, 6, 4));
		MOVES.put("hozuki_split_m1_2", (Move) b -> lash(b, 2, 6, 4));
		MOVES.put("hozuki_split_m1_3", (Move) b -> lash(b, 1.6, 7.2, 6.8));
		MOVES.put("hozuki_split_m1_4", (Move) HozukiMotion::splitM1d);

		// These run after the entries above, so any key they put replaces the local one.
		HozukiMotionBankai.register(MOVES);

		// EFFECTS is filled only by this call.
		HozukiMotionExtra.register(MOVES, EFFECTS);
	}

	/**
	 * Rounds to 4 decimals, e.g. 1.23456 becomes 1.2346, so tiny float noise cannot flip which
	 * grid cells a furrow covers.
	 */
	static double snap4(double v) {
		return Math.round(v * 10000) / 10000.0;
	}

	/**
	 * widths holds one entry per point.
	 */
	record Furrow(List<double[]> pts, double[] widths) {
	}

	// [0, 5.5, 4.5, 2.5, 1.5]
	static final double[] TONE_SHEET = {0, 5.5, 4.5, 2.5, 1.5};

	static void pixelFurrows(List<PanteraReishi.Quad> out, List<Furrow> fs, double head, double tail, double g,
			double r) {
		// Rasterises furrows onto a one-unit xz grid and emits merged flat quads. head and tail
		// are the visible span as fractions of each furrow's length.
		if (fs.isEmpty()) {
			return;
		}

		head = snap4(head);
		tail = snap4(tail);
		// Every quad lies at the height of the first furrow's first point.
		double y = snap4(fs.get(0).pts().get(0)[1]);

		List<double[]> segs = new ArrayList<>();
		int X0 = Integer.MAX_VALUE;
		int Z0 = Integer.MAX_VALUE;
		int X1 = Integer.MIN_VALUE;
		int Z1 = Integer.MIN_VALUE;

		for (Furrow fw : fs) {
			int t = fw.pts().size();
			double[][] p = new double[t][];
			double[] wd = new double[t];
			// cum[i] is the xz arc length up to point i.
			double[] cum = new double[t];

			for (int i = 0; i < t; i++) {
				p[i] = new double[]{
						snap4(fw.pts().get(i)[0]),
						snap4(fw.pts().get(i)[2])
				};
				wd[i] = snap4(fw.widths()[i]);
			}

			for (int i = 1; i < t; i++) {
				double dx = p[i][0] - p[i - 1][0];
				double dz = p[i][1] - p[i - 1][1];
				cum[i] = cum[i - 1] + Math.sqrt(dx * dx + dz * dz);
			}

			// Visible arc-length window, e.g. length 20 with tail 0.25 and head 0.75 keeps 5..15.
			double from = tail * cum[t - 1];
			double to = head * cum[t - 1];

			for (int i = 0; i + 1 < t; i++) {
				// Each segment gets a cell box padded by its larger half width (at least 0.5) plus
				// one cell. The 13 packed values are ends, widths, start length, window and box.
				double r2 = Math.max(0.5, Math.max(wd[i] / 2, wd[i + 1] / 2));
				double ax = p[i][0];
				double az = p[i][1];
				double bx = p[i + 1][0];
				double bz = p[i + 1][1];
				int x0 = (int) Math.floor(Math.min(ax, bx) - r2) - 1;
				int x1 = (int) Math.floor(Math.max(ax, bx) + r2) + 1;
				int z0 = (int) Math.floor(Math.min(az, bz) - r2) - 1;
				int z1 = (int) Math.floor(Math.max(az, bz) + r2) + 1;
				X0 = Math.min(X0, x0);
				X1 = Math.max(X1, x1);
				Z0 = Math.min(Z0, z0);
				Z1 = Math.max(Z1, z1);
				segs.add(new double[]{ax, az, bx, bz, wd[i], wd[i + 1], cum[i], from, to, x0, x1, z0, z1});
			}
		}

		if (segs.isEmpty()) {
			return;
		}

		// One byte per cell over the union of all boxes, all starting at tone 0.
		int GW = X1 - X0 + 1;
		byte[] grid = new byte[GW * (Z1 - Z0 + 1)];

		for (double[] s : segs) {
			double ax = s[0];
			double az = s[1];
			double bx = s[2];
			double bz = s[3];
			double wa = s[4];
			double wb = s[5];
			double c0 = s[6];
			double from = s[7];
			double to = s[8];
			double dx = bx - ax;
			double dz = bz - az;
			double l2 = dx * dx + dz * dz;
			double sl = Math.sqrt(l2);

			for (int iz = (int) s[11], Z = (int) s[12]; iz <= Z; iz++) {
				for (int ix = (int) s[9], X = (int) s[10]; ix <= X; ix++) {
					double cx = ix + 0.5;
					double cz = iz + 0.5;
					// Projects the cell centre onto the segment, clamped to its ends; a
					// zero-length segment uses its start.
					double u = l2 > 1e-9 ? PanteraReishi.clamp(((cx - ax) * dx + (cz - az) * dz) / l2, 0, 1) : 0;
					double at = c0 + u * sl;

					// Cells whose arc position falls outside the from..to window stay empty.
					if (!(at > to) && !(at < from)) {
						double hw = Math.max(0.5, (wa + (wb - wa) * u) / 2);
						double ex = cx - (ax + dx * u);
						double ez = cz - (az + dz * u);
						double d = Math.sqrt(ex * ex + ez * ez);

						if (d > hw) {
							continue;
						}

						// Centre cells (d < 0.5) get 4 when the furrow is wide (hw >= 1.5), else
						// 3. Cells within 1 of the rim get 1; others get 3 if d < 1.25, else 2.
						// E.g. hw 2, d 0.8 gives 3, and d 1.5 gives 1.
						int tone = d < 0.5 ? hw >= 1.5 ? 4 : 3 : hw - d < 1 ? 1 : d < 1.25 ? 3 : 2;
						int o = (iz - Z0) * GW + (ix - X0);

						// Where furrows overlap, the highest tone wins.
						if (tone > grid[o]) {
							grid[o] = (byte) tone;
						}
					}
				}
			}
		}

		for (int iz = Z0; iz <= Z1; iz++) {
			int row = (iz - Z0) * GW;

			// Runs of equal tone along x are merged into one quad spanning cells ix..e-1; the
			// texture v coordinate stretches across the n cells.
			for (int ix = X0; ix <= X1;) {
				int t = grid[row + ix - X0];

				if (t == 0) {
					ix++;
					continue;
				}

				int e = ix + 1;

				while (e <= X1 && grid[row + e - X0] == t) {
					e++;
				}

				int n = e - ix;
				PanteraReishi.Quad q = new PanteraReishi.Quad(new double[][]{
						{ix, y, iz},
						{ix, y, iz + 1},
						{e, y, iz + 1},
						{e, y, iz}
				}, new double[]{0, 1, 0}, new double[][]{
						{0.05, 0.05},
						{0.95, 0.05},
						{0.95, n - 0.05},
						{0.05, n - 0.05}
				}, new double[]{TONE_SHEET[t], n});

				q.kind = 0;
				q.h = 1;
				q.k = 0;
				q.edges = 0;
				q.r = r;
				q.g = g;
				q.a = 1;
				q.tone = 0;
				out.add(q);
				// Skips the whole run just emitted.
				ix = e;
			}
		}
	}

	static void cracks(B b, PanteraReishi.Frame fr, double[] center, int n, double length, double push0, int seed,
			double push, double hold, double fade, double w, double g) {
		// Cracks grow over push ticks, hold, then fade over fade ticks. h is the head fraction and
		// k the tail fraction, so the crack also erases from the centre outward.
		double age = b.tick - push0;

		if (age < 0 || b.after(push0)) {
			return;
		}

		double h = PanteraReishi.clamp(age / push, 0, 1);
		double k = PanteraReishi.smooth(0, 1, (age - push - hold) / fade);

		if (k >= 1) {
			return;
		}

		List<Furrow> fs = new ArrayList<>(n);

		for (int i = 0; i < n; i++) {
			// Even angular spacing with up to ±0.35 rad jitter, e.g. i 2 of 6 centres on 120°;
			// length is 0.55 to 1.15 times length.
			double a = i / (double) n * 2 * Math.PI + (PanteraReishi.rand(seed, i, 1) - 0.5) * 0.7;
			double L = length * (0.55 + 0.6 * PanteraReishi.rand(seed, i, 2));
			List<double[]> pts = new ArrayList<>(7);
			double[] wd = new double[7];
			double[] p = {center[0], 0.15, center[2]};
			double dir = a;

			// Seven points, each a step of L/6 with a wandering heading; width tapers to 1/7 of w.
			// y 0.15 sits just above the ground.
			for (int s = 0; s <= 6; s++) {
				pts.add(p.clone());
				wd[s] = w * (1 - s / 7.0);
				dir += (PanteraReishi.rand(seed, i * 7 + s, 3) - 0.5) * 0.7;
				p = new double[]{p[0] + Math.cos(dir) * L / 6, 0.15, p[2] + Math.sin(dir) * L / 6};
			}

			fs.add(new Furrow(pts, wd));
		}

		pixelFurrows(fr.quads, fs, h, k, g, PanteraReishi.rand(seed, 0, 4));
	}

	static void crackLine(B b, PanteraReishi.Frame fr, double[] from, double[] to, double push0, double push,
			double hold, double fade) {
		// Same grow, hold and fade timing as cracks, along a straight line instead of a star.
		double age = b.tick - push0;

		if (age < 0 || b.after(push0)) {
			return;
		}

		double h = PanteraReishi.clamp(age / push, 0, 1);
		double k = PanteraReishi.smooth(0, 1, (age - push - hold) / fade);

		if (k >= 1) {
			return;
		}

		double[] dir = norm(sub(to, from));
		double[] side = norm(PanteraReishi.cross(dir, UPV));
		List<Furrow> fs = new ArrayList<>(2);

		for (int f = 0; f < 2; f++) {
			List<double[]> pts = new ArrayList<>(15);
			double[] wd = new double[15];

			for (int i = 0; i <= 14; i++) {
				double u = i / 14.0;
				// Two furrows offset to opposite sides by 1.6 plus up to ±1.6 jitter. The seeds
				// are fixed, so the line looks the same on every call.
				double wob = (PanteraReishi.rand(61 + f, i, 1) - 0.5) * 3.2 + (f != 0 ? 1.6 : -1.6);
				pts.add(add(add(PanteraReishi.lerp3(from, to, u), mul(side, wob)), v(0, 0.15, 0)));
				wd[i] = (f != 0 ? 1.2 : 1.8) * (0.4 + 0.6 * Math.sin(Math.PI * PanteraReishi.clamp(u * 1.1, 0, 1)));
			}

			fs.add(new Furrow(pts, wd));
		}

		pixelFurrows(fr.quads, fs, h, k, 0.3, PanteraReishi.rand(67, 0, 3));
	}

	static void crater(B b, PanteraReishi.Frame fr, double[] center, double slam0, double scale, int seed,
			int lines, int rocks, double rockScale, double hold) {
		// Combines cracks, debris, ten dust puffs, a wide ground ring and a flash. A NaN rockScale
		// means 0.9 * scale.
		double age = b.tick - slam0;
		double s = scale;

		if (age < 0 || b.after(slam0)) {
			return;
		}

		cracks(b, fr, center, lines, 22.0 * s, slam0, seed, 2.0, hold, 7.0, 2.4 * s, 0.45);
		debris(b, fr, center, age, seed + 3, Double.isNaN(rockScale) ? 0.9 * s : rockScale, rocks, 5);

		for (int i = 0; i < 10; i++) {
			double a = i / 10.0 * 2 * Math.PI;
			double[] d = {Math.cos(a), 0.15, Math.sin(a)};
			int ii = i;
			// Puffs go out in ten evenly spaced horizontal directions, tilted slightly up.
			PanteraReishi.burst(seed * 7 + i, add(center, v(0, 1, 0)), norm(d), 1, age, 3.2 * s, 0.20, 13,
					-0.02, 0.84, (p, v, f, k) -> {
						double r = (7.0 + 4.0 * PanteraReishi.rand(seed, ii, 7)) * s * (0.6 + 0.6 * (1 - f));
						r *= Math.min(1, f * 2.5);

						if (r > 1.0) {
							PanteraReishi.sprite(fr.sprites, p, r, r * 0.75, 8, null,
									PanteraReishi.rand(seed, ii, 8), 0.0);
						}
					});
		}

		// Ground ring expands from 4 to 44 times scale over 6 ticks.
		sonicRing(b, fr, add(center, v(0, 0.4, 0)), UPV, age, 4.0 * s, 44.0 * s, 6.0, 3.0 * s, 0.4, 40,
				0.55);
		hitFlash(b, fr, add(center, v(0, 3, 0)), UPV, age, seed + 5, 0.9 * s, 6, 1.0);
	}

	static void crater(B b, PanteraReishi.Frame fr, double[] center, double slam0, double scale, int seed,
			int lines, int rocks) {
		// Default crack hold of 12 ticks.
		crater(b, fr, center, slam0, scale, seed, lines, rocks, Double.NaN, 12);
	}

	static void trailOf(B b, PanteraReishi.Frame fr, DoubleFunction<double[]> f, DoubleFunction<double[]> hand,
			double t0, double t1, double w, double decay, double keep, double dt, double g) {
		double now = b.tick;

		// Skips trails that start after the cut; the end is clamped to the cut so a cut trail
		// begins fading at the cut.
		if (b.after(t0)) {
			return;
		}

		t1 = Math.min(t1, b.cut);

		// Visible from t0 until decay ticks after the end.
		if (now < t0 || now > t1 + decay) {
			return;
		}

		List<double[]> pts = new ArrayList<>();
		double upto = Math.min(now, t1);

		// Samples from t0, or keep ticks back, up to now, every dt. E.g. t0 9.4, now 10.0, dt 0.25
		// gives 9.4, 9.65 and 9.9. keep 99 effectively keeps the whole trail.
		for (double t = Math.max(t0, upto - keep); t <= upto + 1e-6; t += dt) {
			pts.add(f.apply(t));
		}

		// The fade is anchored at t1, so the trail dies after the motion ends.
		whipTrail(b, fr, pts, hand.apply(upto), t1, w, decay, g);
	}

	static void trailOf(B b, PanteraReishi.Frame fr, DoubleFunction<double[]> f, DoubleFunction<double[]> hand,
			double t0, double t1, double w, double decay, double keep) {
		// Default sampling step 0.25 ticks and g 0.55.
		trailOf(b, fr, f, hand, t0, t1, w, decay, keep, 0.25, 0.55);
	}

	static void thrustLine(B b, PanteraReishi.Frame fr, double[] at, double[] dir, double t0, double length,
			double life) {
		double age = b.tick - t0;

		if (age < 0 || age > life || b.after(t0)) {
			return;
		}

		// The streak shrinks linearly over life; a flash marks the tip for the first tick.
		double L = length * (1 - age / life);
		PanteraReishi.sprite(fr.sprites, add(at, mul(dir, L / 2 - 2)), 1.6, L, 11, mul(dir, -1), 0.5, 0.4);

		if (age < 1.0) {
			PanteraReishi.sprite(fr.sprites, at, 6, 6, 9, null, 0.4, 0.7);
		}
	}

	static void knockLines(B b, PanteraReishi.Frame fr, double[] at, double[] dir, double hit0, int n, double life) {
		double age = b.tick - hit0;

		if (age < 0 || age > life || b.after(hit0)) {
			return;
		}

		// right and up span the plane across dir. Seed 91 is fixed, so the scatter pattern is
		// identical on every call.
		double[] right = PanteraReishi.across(dir, UPV);
		double[] up = PanteraReishi.cross(right, dir);

		for (int i = 0; i < n; i++) {
			double[] p = add(mul(right, (PanteraReishi.rand(91, i, 1) - 0.5) * 18),
					mul(up, (PanteraReishi.rand(91, i, 2) - 0.5) * 22));
			// Streaks of 2 or shorter are skipped; each sits L/2 + 6 behind the hit point.
			double L = (14 + 10 * PanteraReishi.rand(91, i, 3)) * (1 - age / life);

			if (L <= 2) {
				continue;
			}

			PanteraReishi.sprite(fr.sprites, add(add(at, p), mul(dir, -L / 2 - 6)), 1.4, L, 11, mul(dir, -1),
					PanteraReishi.rand(91, i, 4), 0.3);
		}
	}

	static void bindSeal(B b, PanteraReishi.Frame fr, double[] c, double from, double to) {
		double now = b.tick;
		// Uses only the clamped end, not after(), so a seal already running at the cut still fades
		// out over 2 ticks.
		to = Math.min(to, b.cut);

		if (now < from || now > to + 2) {
			return;
		}

		// Fades in over 1.5 ticks and out over 2 ticks after the end.
		double fade = now > to ? 1 - (now - to) / 2.0 : Math.min(1, (now - from) / 1.5);
		double pulse = 0.5 + 0.5 * Math.sin(now * 1.3);

		// Three stacked rings: heights -3, 1 and 5, radii 7.5, 7 and 6.5.
		for (double[] dr : new double[][]{
				{-3, 7.5},
				{1, 7},
				{5, 6.5}
		}) {
			PanteraReishi.ring(fr.quads, add(c, v(0, dr[0], 0)), UPV, dr[1] - 1.2, dr[1] + 0.4 * pulse,
					1 - fade, 0.6 + 0.3 * pulse, 0.4, 28);
		}

		// The orbiting spark shows on one half-tick step in three, e.g. now 3.0 gives 6 mod 3 = 0
		// and shows, 3.5 gives 7 and does not.
		if (Math.floorMod((long) Math.floor(now * 2), 3L) == 0) {
			PanteraReishi.sprite(fr.sprites, add(c, v(Math.cos(now) * 7, 1, Math.sin(now) * 7)), 4, 4, 5, null, 0.6,
					0.9);
		}
	}

	static DoubleFunction<double[]> raised(DoubleFunction<double[]> p, double up) {
		// Returns a new point up units higher, leaving the sampled point as it was.
		return t -> {
			double[] q = p.apply(t);
			return v(q[0], q[1] + up, q[2]);
		};
	}

	/**
	 * Projects onto the ground plane y = 0.
	 */
	static double[] ground(double[] p) {
		return v(p[0], 0, p[2]);
	}

	static double[] lineOr(double[] to, double[] from) {
		// Falls back to FWD when the normalised difference is shorter than 0.5.
		double[] d = norm(sub(to, from));
		return len(d) > 0.5 ? d : FWD;
	}

	// ---------------- passive moves ----------------

	static void lunge(B b) {
		// PLANT is the push-off tick, HIT the contact tick.
		double PLANT = 4.8;
		double HIT = 7.4;
		PanteraReishi.Frame fr = b.fr();
		Ctx ctx = b.ctx;
		double now = b.tick;

		// windup glint, push-off debris and run streaks
		glint(b, fr, ctx.tip(Math.min(now, 4.6)), 3.0, 4.6, 9.0);
		double[] foot = add(ctx.root(PLANT), v(3, 0, 4));
		debris(b, fr, foot, now - PLANT, 21, 0.55, 7, 3);

		pburst(b, 31, add(foot, v(0, 1, 0)), norm(v(0.1, 0.45, 1.0)), 8, now - PLANT, 5.0, 0.45, 7.0,
				0.40, 0.88, (p, v, f, i) -> {
					double r = (1.6 + 1.4 * PanteraReishi.rand(31, i, 5)) * (0.5 + 0.5 * f);
					PanteraReishi.sprite(fr.sprites, p, r, r, 12, null, PanteraReishi.rand(31, i, 6), 0.0);
				});

		speedLines(b, fr, PLANT, 7.2, 9, 1.6, 4.0, 28.0, 7.0, 16.0, 48.0, 1.4, 12, 0.25);

		// dust puffs kicked up along the run
		for (int q = 0; q < 6; q++) {
			// Six puffs, 0.4 ticks apart, from tick 5.0 to 7.0.
			double t = 5.0 + q * 0.4;
			double[] at = add(ctx.root(t), v(2.5 + (PanteraReishi.rand(61, q, 1) - 0.5) * 3.0, 0, 6));
			int sd = 61 + q;
			pburst(b, sd, add(at, v(0, 1, 0)), norm(v(0, 0.6, 1.0)), 2, now - t, 1.4, 1.0, 9, -0.03,
					0.82, (p, v, f, i) -> {
						double r = (4.0 + 3.0 * PanteraReishi.rand(sd, i, 7)) * (0.6 + 0.6 * (1 - f));
						r *= Math.min(1, f * 2.5);

						if (r > 1) {
							PanteraReishi.sprite(fr.sprites, p, r, r * 0.8, 8, null,
									PanteraReishi.rand(sd, i, 8), 0);
						}
					});
		}

		// contact: flash and lance along the thrust direction, taken half a tick before the hit
		double[] tipHit = ctx.tip(HIT);
		double[] dirHit = lineOr(ctx.tip(HIT), ctx.tip(HIT - 0.5));
		hitFlash(b, fr, tipHit, dirHit, now - HIT, 41, 0.85, 7, 0.5);
		lance(b, fr, tipHit, dirHit, HIT, 56.0, 6.5);

		// shockwave ring just ahead of the tip
		sonicRing(b, fr, add(tipHit, mul(dirHit, 6.0)), dirHit, now - HIT - 0.3, 3.0, 22.0, 5.0, 3.0, 0.7,
				28, 0.8);

		// sparks out of the far side of the dummy
		if (ctx.hasDummy()) {
			// Sparks exit 6 units beyond the target along the thrust.
			double[] center = add(ctx.target(), mul(dirHit, 6.0));
			pburst(b, 51, center, dirHit, 9, now - HIT - 0.4, 8.0, 0.3, 4.5, 0.25, 0.88, (p, v, f, i) -> {
				double sp = len(v);

				if (sp > 0.4) {
					PanteraReishi.sprite(fr.sprites, p, Math.max(1, 1.5 * f), 2.0 + sp * 1.7, 4,
							norm(v), PanteraReishi.rand(51, i, 4), 1.0);
				}
			});
		}
	}

	static void sakero(B b) {
		double SPLIT = 4.8;
		double HIT = 6.8;
		PanteraReishi.Frame fr = b.fr();
		Ctx ctx = b.ctx;
		double now = b.tick;

		// No staff tracks means nothing can be placed; the same guard covers every later staff
		// lookup.
		if (ctx.staff(HIT) == null) {
			return;
		}

		// joint cracks as the staff splits into sections
		if (now >= SPLIT - 0.2) {
			HozukimaruWeaponTracks.FxStaff s0 = ctx.staff(SPLIT + 0.4);
			double[] j0 = PanteraReishi.lerp3(s0.b()[0], s0.a()[1], 0.5);
			double[] j1 = PanteraReishi.lerp3(s0.b()[1], s0.a()[2], 0.5);
			jointCrack(b, fr, j0, norm(sub(s0.a()[1], s0.b()[0])), SPLIT, 71);
			jointCrack(b, fr, j1, norm(sub(s0.a()[2], s0.b()[1])), SPLIT + 0.3, 73);
		}

		// whip trail of the head section
		if (now >= SPLIT && now <= HIT + 4 && !b.after(SPLIT)) {
			List<double[]> pts = new ArrayList<>();
			double end = Math.min(HIT + 0.4, b.cut);
			double upto = Math.min(now, end);

			for (double t = SPLIT; t <= upto + 1e-6; t += 0.25) {
				pts.add(ctx.staff(t).b()[2]);
			}

			whipTrail(b, fr, pts, ctx.head(), end, 5.0, 3.5, 0.55);
		}

		double[] p = ctx.staff(HIT).b()[2];
		hitFlash(b, fr, p, lineOr(ctx.staff(HIT).b()[2], ctx.staff(HIT - 0.5).b()[2]), now - HIT, 81, 0.6, 5, 0.6);
	}

	static void rebound(B b) {
		double now = b.tick;
		PanteraReishi.Frame fr = b.fr();
		Ctx ctx = b.ctx;

		// whip trail of the tip
		trailOf(b, fr, ctx::tip, t -> PanteraReishi.lerp3(ctx.tip(t), ctx.butt(t), 0.5), 1.2, 4.6, 3.5,
				2.5, 99);

		// three butt impacts
		double[][] imp = {
				{5.4, 0.50},
				{8.0, 0.55},
				{11.4, 0.75}
		};

		for (int i = 0; i < imp.length; i++) {
			double age = now - imp[i][0];
			double scale = imp[i][1];
			double[] at = ctx.butt(imp[i][0]);
			// Impact direction is the butt's motion over the last 0.6 ticks; the last, strongest
			// impact gets 8 sparks.
			double[] dir = lineOr(ctx.butt(imp[i][0]), ctx.butt(imp[i][0] - 0.6));
			hitFlash(b, fr, at, dir, age, 101 + i, scale, i == 2 ? 8 : 4, 0.6);
			sonicRing(b, fr, add(at, mul(dir, 2.0)), dir, age, 2.0, 6.0 + 9.0 * scale, 2.5 + scale,
					1.2 + scale, 0.3 + 0.2 * i, 24, 0.6);
		}

		// dummy knockback after the last impact
		if (ctx.hasDummy()) {
			// Knock lines are placed at the dummy's position at tick 12, from tick 11.6.
			knockLines(b, fr, ctx.dummy(12.0), FWD, 11.6, 7, 5.0);
		}
	}

	static void groundRip(B b) {
		double RISE = 3.6;
		double RIP = 8.8;
		double HIT = 10.0;
		PanteraReishi.Frame fr = b.fr();
		Ctx ctx = b.ctx;
		double now = b.tick;

		// stab crack where the tip meets the ground
		double[] g = ground(ctx.tip(RISE + 0.4));
		double[] target = ctx.target();
		cracks(b, fr, g, 6, 12, RISE, 13, 2.0, 14, 7.0, 1.6, 0.3);
		debris(b, fr, g, now - RISE, 17, 0.6, 6, 3);
		hitFlash(b, fr, add(g, v(0, 2, 0)), UPV, now - RISE, 19, 0.5, 4, 0.9);

		// ground-tear line toward the dummy base with rising dust and slabs
		double[] tearEnd = v(target[0], 0, target[2] - 14);
		crackLine(b, fr, g, tearEnd, 4.6, 4.0, 10, 6.0);

		for (int q = 0; q < 7; q++) {
			// Seven bursts spread over 2.2 ticks from RIP along the tear; later ones start further
			// out and launch faster and larger.
			double u = (q + 0.5) / 7;
			double t = RIP + u * 2.2;
			double[] at = PanteraReishi.lerp3(g, tearEnd, u);
			int sd = 200 + q;
			pburst(b, sd, add(at, v(0, 1, 0)), norm(v(0, 1.0, -0.15)), 5, now - t, 5.0 + 1.5 * u, 0.40,
					15, 0.42, 0.94, (p, v, f, i) -> {
						// Particles that have sunk below ground are not drawn.
						if (p[1] < 0) {
							return;
						}

						double r = (3.0 + 3.4 * PanteraReishi.rand(sd, i, 5)) * (0.55 + 0.45 * f) * (0.8 + 0.5 * u);
						PanteraReishi.sprite(fr.sprites, p, r, r, 12, null,
								PanteraReishi.rand(sd, i, 6), 0);
					});

			debris(b, fr, at, now - t, 220 + q, 0.55, 2, 2);
		}

		// whip trail through the rip
		trailOf(b, fr, ctx::tip, ctx::butt, RIP - 0.4, 12.6, 5.5, 3.5, 99);

		// dummy hit and knockback
		if (ctx.hasDummy()) {
			hitFlash(b, fr, ctx.dummy(HIT), UPV, now - HIT, 23, 0.9, 7, 0.5);
			knockLines(b, fr, ctx.dummy(HIT + 1.0), UPV, HIT + 0.5, 6, 6.0);
		}
	}

	static void hundredThrusts(B b) {
		double now = b.tick;
		PanteraReishi.Frame fr = b.fr();
		Ctx ctx = b.ctx;

		// nine quick thrusts, 0.1 s apart
		for (int i = 0; i < 9; i++) {
			// Times are in seconds converted to ticks: the first thrust is at 0.15 s (tick 3), the
			// ninth at 0.95 s (tick 19).
			double t0 = (0.14 + i * 0.1 + 0.01) * TPS;
			double[] p = ctx.tip(t0);
			double[] dir = lineOr(ctx.tip(t0), ctx.tip(t0 - 0.6));
			double L = 20;
			thrustLine(b, fr, p, dir, t0, L, 2.2);
			int sd = 300 + i;

			// pburst has no age limit, so this window keeps each thrust's sparks to 3 ticks.
			if (now >= t0 && now < t0 + 3) {
				pburst(b, sd, p, dir, 3, now - t0, 5.0, 0.5, 3, 0.20, 0.88, (q, v, f, k) -> {
					double sp = len(v);

					if (sp > 0.3) {
						PanteraReishi.sprite(fr.sprites, q, 1, 1.5 + sp * 1.2, 4, norm(v),
								PanteraReishi.rand(sd, k, 4), 1);
					}
				});
			}
		}

		// butt smash
		double SMASH = 23.4;
		double SWEEP = 27.6;

		hitFlash(b, fr, ctx.butt(SMASH), v(0, -1, 0), now - SMASH, 331, 0.8, 6, 0.6);
		sonicRing(b, fr, ctx.butt(SMASH), UPV, now - SMASH, 2.0, 16.0, 3.5, 2.0, 0.6, 24, 0.7);

		// sweep trail
		trailOf(b, fr, ctx::tip, ctx::root, 25.4, 29.4, 5.0, 3.0, 99);

		// debris along the sweep
		for (int q = 0; q < 5; q++) {
			// Debris every 0.6 ticks from 26.6, on the ground under the tip.
			double t0 = 26.6 + q * 0.6;
			double[] at = v(ctx.tip(t0)[0], 0, ctx.tip(t0)[2]);
			debris(b, fr, at, now - t0, 340 + q, 0.45, 2, 2);
		}

		// dummy knockback after the sweep
		if (ctx.hasDummy()) {
			knockLines(b, fr, ctx.dummy(SWEEP + 1.0), FWD, SWEEP + 0.4, 6, 5.0);
		}
	}

	static void vaultCrash(B b) {
		double PLANT = 3.4;
		double CHOP = 17.2;
		PanteraReishi.Frame fr = b.fr();
		Ctx ctx = b.ctx;
		double now = b.tick;

		// plant: pole crack + dust
		double[] plant = v(0.8, 0, -27.2);
		cracks(b, fr, plant, 4, 8, PLANT, 41, 2.0, 6, 7.0, 1.4, 0.45);
		debris(b, fr, plant, now - PLANT, 43, 0.5, 4, 3);

		// streaks during the vault
		speedLines(b, fr, 4.2, 10.0, 5, 2, 2, 26, 6, 14, 30, 1.4, 47, 0.25);

		// glint before the overhead chop, then its trail
		glint(b, fr, ctx.tip(Math.min(now, 13.0)), 11.0, 13.0, 9.0);
		// The hand is lifted 22 above the root so the ribbon points down toward the blade.
		trailOf(b, fr, ctx::tip, raised(ctx::root, 22), 14.6, 17.4, 6.0, 3.5, 99);

		// ground break with crater dust
		double[] hitPos = ctx.tip(CHOP);
		crater(b, fr, ground(hitPos), CHOP, 1.1, 51, 7, 12);
	}

	static void rejoin(B b) {
		double SLASH = 3.6;
		double SHOVE = 7.2;
		PanteraReishi.Frame fr = b.fr();
		Ctx ctx = b.ctx;
		double now = b.tick;

		// joint glints before the snap, then joint cracks
		if (now >= SLASH - 2 && now < SLASH + 4 && ctx.staff(SLASH) != null) {
			HozukimaruWeaponTracks.FxStaff st = ctx.staff(SLASH);
			double[][] jn = {st.b()[0], st.b()[1]};

			for (int i = 0; i < 2; i++) {
				double[] at = jn[i];

				if (now < SLASH && !b.after(SLASH - 2)) {
					// Grows from 4 to 10 over the two ticks before the slash.
					double w = 4 + (now - SLASH + 2) * 3;
					PanteraReishi.sprite(fr.sprites, at, w, w, 5, null, 0.2 + i * 0.3, 0.9);
				}

				jointCrack(b, fr, at, norm(sub(st.b()[2], st.a()[0])), SLASH, 401 + i);
			}
		}

		// shove shockwave
		double[] mid = PanteraReishi.lerp3(ctx.tip(SHOVE), ctx.butt(SHOVE), 0.5);
		hitFlash(b, fr, add(mid, v(0, 0, -4)), FWD, now - SHOVE, 411, 0.8, 6, 0.9);
		sonicRing(b, fr, add(mid, v(0, 0, -6)), FWD, now - SHOVE, 4.0, 26.0, 4.0, 3.0, 0.5, 32, 0.6);

		if (ctx.hasDummy()) {
			knockLines(b, fr, ctx.dummy(SHOVE + 2.0), FWD, SHOVE + 0.5, 7, 5.0);
		}
	}

	// ---------------- chain weapons ----------------

	static void tasselLeap(B b) {
		double UP = 3.2;
		double HIT1 = 11.2;
		double HIT2 = 13.6;
		PanteraReishi.Frame fr = b.fr();
		Ctx ctx = b.ctx;
		double now = b.tick;

		if (ctx.staff(HIT2) == null) {
			return;
		}

		// take-off debris + trail of the middle section
		debris(b, fr, add(ctx.root(UP), v(0, 0, 2)), now - UP, 501, 0.55, 4, 4);
		// The middle section's end trails first, then the head section, both hand-anchored 24
		// above the root.
		trailOf(b, fr, t -> ctx.staff(t).b()[1], raised(ctx::root, 24), 9.4, 11.4, 3.5, 2.5, 2.5);

		// head trail + first impact
		trailOf(b, fr, t -> ctx.staff(t).b()[2], raised(ctx::root, 24), 10.4, 13.8, 4.5, 2.5, 3.0);
		hitFlash(b, fr, ctx.staff(HIT1).b()[1], v(0, -1, 0), now - HIT1, 503, 0.9, 6, 0.6);

		// hit 2: heavy impact debris field
		double[] g2 = ctx.staff(HIT2).b()[2];
		crater(b, fr, ground(g2), HIT2, 0.7, 507, 5, 8);
	}

	static void chainBind(B b) {
		double HIT = 7.2;
		PanteraReishi.Frame fr = b.fr();
		Ctx ctx = b.ctx;
		double now = b.tick;

		if (ctx.staff(HIT) == null) {
			return;
		}

		// spin arcs
		double[] pivot = ctx.target();
		// The hand is the fixed target, so ribbon widths fan out from the pivot.
		trailOf(b, fr, t -> ctx.staff(t).b()[2], t -> pivot, 3.6, 10.4, 2.6, 2.5, 2.5);

		// impact + binding seal on the dummy
		hitFlash(b, fr, ctx.staff(HIT).b()[2], FWD, now - HIT, 601, 0.5, 4, 0.8);
		double bind1 = ctx.bindEnd();

		if (ctx.hasDummy() && !Double.isNaN(bind1)) {
			// If bindEnd + 2 falls below 9.6 the seal never shows.
			bindSeal(b, fr, add(ctx.dummy(10.4), v(0, 0, 0)), 9.6, bind1);
		}
	}

	static void chainReel(B b) {
		double UP = 7.2;
		PanteraReishi.Frame fr = b.fr();
		Ctx ctx = b.ctx;
		double now = b.tick;

		// seal holds the dummy while it is reeled in, dust under its path
		if (ctx.hasDummy()) {
			// Starting at -2 makes the seal already fully shown at tick 0; the dummy position
			// stops updating at 6.6 when the seal ends.
			bindSeal(b, fr, ctx.dummy(Math.min(now, 6.6)), -2.0, 6.6);

			for (int q = 0; q < 6; q++) {
				// Debris every 0.75 ticks from 1.8 to 5.55, on the ground under the dummy.
				double t0 = 1.8 + q * 0.75;
				double[] at = ctx.dummy(t0);
				debris(b, fr, v(at[0], 0, at[2]), now - t0, 700 + q, 0.4, 1, 2);
			}
		}

		if (ctx.staff(UP) == null) {
			return;
		}

		// Flash and ring are at the staff base at tick UP.
		double[] p = ctx.staff(UP).b()[0];
		hitFlash(b, fr, p, UPV, now - UP, 711, 0.8, 6, 0.5);
		sonicRing(b, fr, add(p, v(0, 4, 0)), UPV, now - UP, 3.0, 18.0, 4.0, 2.4, 0.5, 28, 0.7);

		if (ctx.hasDummy()) {
			knockLines(b, fr, ctx.dummy(UP + 2.0), UPV, UP + 0.4, 7, 6.0);
		}
	}

	static void windmill(B b) {
		double LASH = 32.8;
		PanteraReishi.Frame fr = b.fr();
		Ctx ctx = b.ctx;
		double now = b.tick;

		if (ctx.staff(LASH) == null) {
			return;
		}

		// spinning head trail and ring while the chain whirls
		if (now >= 4 && now <= 29 && now <= b.cut) {
			trailOf(b, fr, t -> ctx.staff(t).b()[2], t -> ctx.staff(t).b()[0], Math.max(3.6, now - 2.4), now, 3.0,
					0.5, 2.4, 0.1, 0.45);
			// The ring radius is the distance from base to head, drawn at the head's height.
			double[] c = ctx.staff(now).b()[0];
			double r = len(sub(ctx.staff(now).b()[2], c));
			ringA(fr.quads, v(c[0], ctx.staff(now).b()[2][1], c[2]), UPV, Math.max(1, r - 1.5), r, 0.35, 0.25,
					0.3, 40, 0.5);
		}

		// dust puffs thrown around the player
		for (int q = 0; q < 12; q++) {
			// Twelve puffs every 2 ticks from tick 4, rotating 2.1 rad each and 14 units out from
			// the root.
			double t0 = 4 + q * 2;
			double a = q * 2.1;
			int sd = 800 + q;
			pburst(b, sd, add(ctx.root(t0), v(Math.cos(a) * 14, 1, Math.sin(a) * 14)),
					norm(v(Math.cos(a), 0.4, Math.sin(a))), 2, now - t0, 1.8, 0.8, 10, -0.03, 0.85,
					(p, v, f, i) -> {
						double r = (5.0 + 3.0 * PanteraReishi.rand(sd, i, 7)) * (0.6 + 0.6 * (1 - f));
						r *= Math.min(1, f * 2.5);

						if (r > 1) {
							PanteraReishi.sprite(fr.sprites, p, r, r * 0.75, 8, null,
									PanteraReishi.rand(sd, i, 8), 0);
						}
					});
		}

		// sparks on the dummy at each pass of the head
		double[] passes = {6.4, 9.4, 12.4, 15.4, 18.4, 21.4, 24.4, 27.4};

		if (ctx.hasDummy()) {
			for (int i = 0; i < passes.length; i++) {
				double t = passes[i];

				// Each pass shows sparks for 3 ticks and a flash for the first tick.
				if (now < t || now > t + 3 || b.after(t)) {
					continue;
				}

				int sd = 830 + i;

				PanteraReishi.burst(sd, ctx.dummy(t), norm(v(0.3, 0.2, 1.0)),
						4, now - t, 5.0, 0.7, 3, 0.25, 0.88, (p, v, f, k) -> {
							double sp = len(v);

							if (sp > 0.3) {
								PanteraReishi.sprite(fr.sprites, p, 1, 1.5 + sp * 1.3, 4, norm(v),
										PanteraReishi.rand(sd, k, 4), 1);
							}
						});

				if (now - t < 1.0) {
					PanteraReishi.sprite(fr.sprites, ctx.dummy(t), 7, 7, 9, null, 0.5, 0.7);
				}
			}
		}

		// finale: overhead lash into a crater
		trailOf(b, fr, t -> ctx.staff(t).b()[2], raised(ctx::root, 30), 29, 33, 6.0, 3.5, 99);
		double[] g = ctx.staff(LASH).b()[2];
		crater(b, fr, ground(g), LASH, 0.75, 851, 5, 8);
	}

	static void chainCatch(B b) {
		double CLAMP2 = 7.6;
		double SLAM = 11.6;
		PanteraReishi.Frame fr = b.fr();
		Ctx ctx = b.ctx;
		double now = b.tick;

		if (ctx.staff(SLAM) == null) {
			return;
		}

		// tell: a spark travelling along the chain
		if (now >= 1.6 && now < 6 && ctx.tells() && now <= b.cut) {
			double[][] ch = ctx.staff(now).chains()[0];

			if (ch != null && ch.length > 1) {
				// The spark loops along the chain 0.6 times per tick. E.g. 5 chain points at now
				// 2.0 gives u 0.2 and segment 0 to 1.
				double u = now * 0.6 % 1.0;
				int i = (int) Math.min(ch.length - 2, Math.floor(u * (ch.length - 1)));
				PanteraReishi.sprite(fr.sprites, PanteraReishi.lerp3(ch[i], ch[i + 1], 0.5), 4, 4, 5, null,
						0.5, 0.8);
			}
		}

		// catch clash, then the clamp flash
		double caught = ctx.caughtAt();

		if (!Double.isNaN(caught)) {
			// Clamped to at least 6, so -Inf fires at 6 and a later catch delays the clash.
			double t0 = Math.max(6, caught);
			HozukimaruWeaponTracks.FxStaff st = ctx.staff(6);
			double[][] c0 = st.chains()[0];
			// The clash sits midway between the first chain's ends, or at the staff base when that
			// chain has fewer than two points.
			double[] clash = c0 != null && c0.length > 1 ? PanteraReishi.lerp3(c0[0], c0[c0.length - 1], 0.5) : st.b()[0];
			hitFlash(b, fr, clash, v(0, 1, 0.3), now - t0, 901, 0.8, 7, 1.0, 4);
			sonicRing(b, fr, clash, FWD, now - t0, 2.0, 16.0, 3.5, 2.0, 0.6, 28, 0.8);
			// The clamp flash sits between the base section's end and the next section's start,
			// shrinking from 10 to 2.5 over 1.5 ticks.
			double[] cl = PanteraReishi.lerp3(ctx.staff(CLAMP2).b()[0], ctx.staff(CLAMP2).a()[1], 0.5);

			if (now >= CLAMP2 && now < CLAMP2 + 1.5 && !b.after(CLAMP2)) {
				PanteraReishi.sprite(fr.sprites, cl, 10 - (now - CLAMP2) * 5, 10 - (now - CLAMP2) * 5, 9,
						null, 0.3, 0.9);
			}
		}

		// slam trail + dummy hit
		trailOf(b, fr, t -> ctx.staff(t).b()[2], t -> ctx.staff(t).a()[1], 9.4, 11.8, 4.5, 2.5,
				2.5);

		if (ctx.hasDummy()) {
			hitFlash(b, fr, ctx.dummy(SLAM), FWD, now - SLAM, 911, 1.0, 8, 0.6);
			knockLines(b, fr, ctx.dummy(SLAM + 2.0), FWD, SLAM + 0.5, 7, 5.0);
		}
	}

	/**
	 * Dummy hit flash with 5 sparks and lift 3.5; skipped without a dummy.
	 */
	static void hitOn(B b, double t0, double[] dir, int seed, double scale) {
		if (b.ctx.hasDummy()) {
			hitFlash(b, b.fr(), b.ctx.dummy(t0), dir, b.tick - t0, seed, scale, 5, 0.7, 3.5);
		}
	}

	static void spearM1a(B b) {
		Ctx ctx = b.ctx;
		double t0 = 3.0;
		// Thrust direction comes from the tip's motion over the last half tick.
		thrustLine(b, b.fr(), ctx.tip(t0), lineOr(ctx.tip(t0), ctx.tip(t0 - 0.5)), t0, 22, 2.0);
		hitOn(b, t0, FWD, 1101, 0.55);
	}

	static void spearM1b(B b) {
		Ctx ctx = b.ctx;
		trailOf(b, b.fr(), ctx::butt, t -> PanteraReishi.lerp3(ctx.tip(t), ctx.butt(t), 0.5), 1.6, 4.2, 3.0, 2,
				2.5);
		hitFlash(b, b.fr(), ctx.butt(4), v(0, 0.5, -1), b.tick - 4, 1103, 0.6, 5, 0.6, 3.5);
	}

	static void spearM1c(B b) {
		Ctx ctx = b.ctx;
		trailOf(b, b.fr(), ctx::tip, raised(ctx::root, 18), 2.4, 8.0, 4.5, 2.5, 4.0,
				0.15, 0.55);
		hitOn(b, 5.4, v(-1, 0, 0), 1105, 0.55);
	}

	static void spearM1d(B b) {
		Ctx ctx = b.ctx;
		trailOf(b, b.fr(), ctx::tip, raised(ctx::root, 20), 3.6, 6.6, 5.5, 3, 3);
		double[] g = ctx.tip(6.4);
		crater(b, b.fr(), ground(g), 6.4, 0.6, 1107, 5, 6);
	}

	static void lash(B b, double t0, double t1, double hit) {
		Ctx ctx = b.ctx;
		// Needed because StanceCtx has no staff.
		if (ctx.staff(t0) == null){ return; }
		trailOf(b, b.fr(), t -> ctx.staff(t).b()[2], raised(ctx::root, 22), t0, t1, 2.8, 2, 2,
				0.15, 0.35);
		// Seed derives from the hit tick, e.g. hit 6.8 gives 1207.
		hitOn(b, hit, FWD, 1200 + (int) Math.round(hit), 0.55);
	}

	static void splitM1d(B b) {
		Ctx ctx = b.ctx;
		// Checked at the crater tick, where the staff is read below.
		if (ctx.staff(8.4) == null){ return; }
		trailOf(b, b.fr(), t -> ctx.staff(t).b()[2], raised(ctx::root, 22), 4.8, 8.6, 4.5, 2.5,
				3, 0.15, 0.55);
		hitOn(b, 6.8, v(0, -1, 0), 1301, 0.7);
		double[] g = ctx.staff(8.4).b()[2];
		crater(b, b.fr(), ground(g), 8.4, 0.55, 1303, 4, 6);
	}
}
