/*
 * Builds, for one Los Lobos move at one lab tick, a Frame holding every band, cero, slash,
 * crescent fit, wolf pose, rubble box and screen pass to draw. build dispatches on the move's lab
 * name and reads timings and poses from LosLobosMoveMath. It overrides them with whatever the
 * server has reported through Ctx: blast ticks and places, muzzles, aim, and the chain's
 * endpoints. Pixel effects are not drawn here but queued in the Frame's fx consumer, to run later
 * against a LosLobosPixelFx. bandQuads then turns the frame's bands into camera-facing quads. The
 * only shared state is the cache of sword crescent fits.
 */
package net.mcreator.bleachcraft.client.vfx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.ability.arrancar.LosLobosCeroMath;
import net.mcreator.bleachcraft.ability.arrancar.LosLobosMoveMath;

/**
 * The animation of Los Lobos' moves in the caster's body frame (+x right, -z ahead, blocks): for
 * one move at one lab time it builds everything drawn that frame, from the timings the server
 * plays ({@link LosLobosMoveMath}): the shots' and the triggers' ceros, the summoned wolves and
 * their blasts, the dash trails, the sword crescents and slashes, and Judging's lasers, rubble
 * and screen grade.
 */
public final class LosLobosMovesMotion {

	private LosLobosMovesMotion() {
	}

	/**
	 * Lab ticks are divided by TPS wherever an envelope or clip expects seconds.
	 */
	static final double TPS = LosLobosMoveMath.TPS;

	/** Segment of each melee swing in the shared sword clip, {from, to} lab ticks. */
	static final double[][] SWING = { { 0, 13 }, { 13, 28 }, { 28, 48 } };

	/** Lab ticks each move stays drawn after its cast. */
	static final Map<String, Double> LENGTH = Map.ofEntries(
			Map.entry("m1", 55.0), Map.entry("wolves", 300.0), Map.entry("trigger", 280.0),
			Map.entry("carrera", 150.0), Map.entry("metralleta", 360.0), Map.entry("sword_m1", 48.0),
			Map.entry("fanged", 30.0), Map.entry("fanged_recast", 54.0), Map.entry("bladedance", 50.0),
			Map.entry("carrera_chain", 46.0), Map.entry("judging", 140.0), Map.entry("to_swords", 20.0),
			Map.entry("to_guns", 20.0));

	/** The body-frame point each move aims at before the server names a target. */
	static final Map<String, double[]> TARGET = targets();

	/**
	 * Every move defaults to a point 8 blocks ahead on the ground. The normal attack instead aims
	 * at shot height and full shot reach.
	 */
	private static Map<String, double[]> targets() {
		Map<String, double[]> out = new HashMap<>();
		for (String lab : LENGTH.keySet())
			out.put(lab, new double[] { 0, 0, -8 });
		out.put("m1", new double[] { 0, LosLobosMoveMath.SHOT_AIM_Y, -LosLobosMoveMath.SHOT_REACH });
		// The copy is unmodifiable, but the arrays in it are shared, not copied.
		return Map.copyOf(out);
	}

	/** The lab move a cue plays: the move id, with the stance swap's direction in its value. */
	static String labMove(int move, double value) {
		// Any id not listed, including 0, plays the normal attack.
		return switch (move) {
			case 1 -> "wolves";
			case 2 -> "trigger";
			case 3 -> "carrera";
			case 4 -> "metralleta";
			case 5 -> "fanged";
			case 6 -> "fanged_recast";
			case 7 -> "bladedance";
			case 8 -> "carrera_chain";
			case 9 -> "judging";
			// Only a value that rounds to 1 swaps to swords; any other value swaps to guns.
			case 10 -> Math.round(value) == 1 ? "to_swords" : "to_guns";
			default -> "m1";
		};
	}

	/** What a cast knows besides its time: its seed and target, and what the server and caster set. */
	static final class Ctx {
		final int seed;
		double[] target;
		final String lab;
		/** A cast the server plays, not a preview. */
		boolean live;
		/**
		 * The accent colour, as 0xRRGGBB, is passed to tint for smoke, rings and blasts.
		 */
		int accent = 0x5AA8FF;
		/** The one shot of the normal attack this cast plays, or -1 for all. */
		int shotOnly = -1;
		/** Plays only the second half of the fanged recast. */
		boolean recastOnly;
		/**
		 * Per chain dash, the pass value chainAlong is given.
		 */
		final double[] chainPass = { 0.875, 0.875, 0.875 };
		/** The one dash of the chain this cast plays, or -1 for all. */
		int chainOnly = -1;
		/**
		 * Per chain dash, the {x, z} start and end the server reported. Null entries fall back to
		 * chainLegs.
		 */
		final double[][] chainFrom = new double[3][];
		final double[][] chainTo = new double[3][];
		/** The chain's dashes cut someone. */
		boolean chainCuts = true;
		/** Per wolf: the lab tick and place of its blast as the server reported them, NaN/null until then. */
		final double[] blastTick;
		/**
		 * Each blast entry stays null until reported; wolf then uses the pose's own blast point.
		 */
		final double[][] blastAt;
		/**
		 * The shot cero's end when set; otherwise the target.
		 */
		double[] shotAim;
		final double[][] liveMuzzle = new double[2][];
		/**
		 * Muzzle per side as reported: index 0 is right, 1 is left. A null entry falls back to the
		 * clip's point.
		 */
		final double[][] shotMuzzle = new double[2][];
		/** The steered or locked look direction of the trigger and the metralleta. */
		double[] aim;
		/** The one melee swing this frame plays, or -1 for all. */
		int swingOnly = -1;

		Ctx(int seed, double[] target, String lab) {
			this.seed = seed;
			this.target = target;
			this.lab = lab;
			// Only the two summoning moves carry wolves; other moves get empty arrays, so i <
			// length in wolf is false.
			int wolves = "wolves".equals(lab) ? LosLobosMoveMath.PACK.length
					: "carrera".equals(lab) ? LosLobosMoveMath.CARRERA.WOLVES.length : 0;
			this.blastTick = new double[wolves];
			// NaN marks a blast not yet reported, which wolf tells apart with isFinite.
			Arrays.fill(this.blastTick, Double.NaN);
			this.blastAt = new double[wolves][];
		}
	}

	/** A ribbon through points with a width per point; frozen ribbons are Judging's held lines. */
	record Band(double[][] pts, double[] widths, double alpha, double glow, boolean frozen) {
	}

	/** A katana slash model at a point, turned by yaw/pitch/roll, {@code s} seconds into its clip. */
	record KatanaSlash(String model, double[] at, double yaw, double pitch, double roll, double s, double scale) {
	}

	/** A cero of a {@link LosLobosCeroMath} style kind, {@code t} seconds into its envelope. */
	record Cero(double[] origin, double[] dir, int kind, double t, double length) {
	}

	/** Judging's screen pass: grey grade, verdict form and shatter, 0..1, and whether the scene is frozen. */
	public record Post(double grade, double form, double shatter, boolean frozen) {
	}

	/** A wolf posed at a clip time, cross-faded from its previous clip. */
	record WolfDraw(double[] pos, double yaw, double scale, String clip, double time, String from,
			double fromTime, double mix, double glow) {
	}

	/** A rubble box. */
	record Debris(double[] pos, double[] rot, double size) {
	}

	/** Everything one move draws at one time. */
	static final class Frame {
		final List<Band> bands = new ArrayList<>();
		final List<KatanaSlash> katana = new ArrayList<>();
		final List<Cero> ceros = new ArrayList<>();
		Post post;
		/**
		 * Starts as a no-op. The effects are queued here and run later.
		 */
		Consumer<LosLobosPixelFx> fx = pfx -> {
		};
		final List<LosLobosCrescent.Fit> fits = new ArrayList<>();
		final List<WolfDraw> wolves = new ArrayList<>();
		final List<Debris> debris = new ArrayList<>();

		void fx(Consumer<LosLobosPixelFx> more) {
			// andThen keeps the effects in the order they were added.
			fx = fx.andThen(more);
		}
	}

	/** Builds the frame of move {@code lab} at lab tick {@code t}. */
	static Frame build(String lab, double t, Ctx ctx) {
		Frame f = new Frame();
		switch (lab) {
			case "m1" -> shots(f, t, ctx);
			case "wolves" -> {
				for (int i = 0; i < LosLobosMoveMath.PACK.length; i++) {
					double[] spawn = LosLobosMoveMath.packSpawn(i);
					// Each pack wolf is posed from its spawn point toward the target, timed from
					// its own birth tick.
					wolf(f, t, ctx, i, LosLobosMoveMath.wolfAt(spawn, ctx.target, LosLobosMoveMath.packBorn(i), t), 1.0);
					// Smoke where each wolf is summoned.
					double born = LosLobosMoveMath.packBorn(i);
					// Smoke shows from 2 ticks before birth to 14 after, at the spawn's x and z,
					// 0.6 up.
					if (t >= born - 2 && t < born + 14)
						f.fx(pfx -> pfx.billboard(LosLobosPixelFx.SMOKE, new double[] { spawn[0], 0.6, spawn[2] }, 1.6,
								LosLobosPixelFx.smokeFrame((t - born + 2) / TPS, 0.8), tint(ctx.accent, 0.8), false));
				}
			}
			case "trigger" -> {
				double[] orb = LosLobosMoveMath.triggerOrb(t);
				// The trigger cero starts at the orb's current place and points along aim.
				f.ceros.add(new Cero(orb, aim(ctx), LosLobosCeroMath.TRIGGER, t / TPS, LosLobosCeroMath.TRIGGER_LENGTH));
			}
			case "metralleta" -> {
				// Tick k stops at the charge tick, so the gun points freeze once charged.
				double k = Math.min(t, LosLobosMoveMath.METRA_T.CHARGE);
				double[] r = LosLobosMoveMath.point("metralleta", k, "right"), l = LosLobosMoveMath.point("metralleta", k, "left");
				// The cero starts between the two guns, at the more forward of their z values
				// (more negative is further ahead).
				double[] at = { (r[0] + l[0]) / 2, (r[1] + l[1]) / 2, Math.min(r[2], l[2]) };
				f.ceros.add(new Cero(at, aim(ctx), LosLobosCeroMath.METRA, t / TPS, LosLobosCeroMath.METRA_LENGTH));
			}
			case "carrera" -> {
				double z = LosLobosMoveMath.carreraZ(t);
				// The trail runs from the start to the dash's current z, and fades over 8 ticks
				// after the dash ends.
				if (t >= LosLobosMoveMath.CARRERA.DASH0 && t < LosLobosMoveMath.CARRERA.DASH1 + 8)
					f.bands.add(trail(new double[] { 0, 0, 0 }, new double[] { 0, 0, z },
							1 - LosLobosMoveMath.smooth(LosLobosMoveMath.CARRERA.DASH1, LosLobosMoveMath.CARRERA.DASH1 + 8, t)));
				for (int i = 0; i < LosLobosMoveMath.CARRERA.WOLVES.length; i++)
					wolf(f, t, ctx, i, LosLobosMoveMath.carreraWolf(i, ctx.target, t), LosLobosMoveMath.CARRERA.SCALE);
			}
			case "sword_m1" -> {
				for (int s = 0; s < SWING.length; s++)
					if (ctx.swingOnly < 0 || ctx.swingOnly == s)
						for (String side : new String[] { "right", "left" }) {
							// Fits are cached per swing and side, so later frames only look them
							// up; a null fit is skipped.
							LosLobosCrescent.Fit fit = swingFit(lab, SWING[s][0], SWING[s][1], side);
							if (fit != null)
								f.fits.add(fit);
						}
			}
			case "fanged", "fanged_recast" -> {
				// The first cut is always built. The recast's second cut is added for
				// fanged_recast.
				cut(f, t, ctx, LosLobosMoveMath.FANG.CUT, "loslobos_fanged_strike");
				if ("fanged_recast".equals(lab))
					cut(f, t, ctx, LosLobosMoveMath.FANG.RECAST_CUT, "loslobos_fanged_recast");
				if (ctx.recastOnly)
					f.katana.removeIf(k -> k.model().equals("loslobos_fanged_strike"));
			}
			case "bladedance" -> {
				for (int h = 0; h < LosLobosMoveMath.DANCE.HITS; h++) {
					double at = LosLobosMoveMath.danceHit(h);
					// Hits are added in order and the loop stops at the first hit still ahead, so
					// later hits are taken to land later.
					if (t < at)
						break;
					double a = LosLobosMoveMath.rand(ctx.seed, h, 11) * Math.PI * 2;
					// The tilt ranges over ±0.8 radians from vertical, leaning the crescent's
					// plane toward angle a.
					double tilt = (LosLobosMoveMath.rand(ctx.seed, h, 12) - 0.5) * 1.6;
					double[] n = { Math.cos(a) * Math.sin(tilt), Math.cos(tilt), Math.sin(a) * Math.sin(tilt) };
					// The crescent's middle points 1.5 radians round from a.
					double[] mid = { Math.cos(a + 1.5), 0, Math.sin(a + 1.5) };
					f.fits.add(LosLobosCrescent.crescentFit(centre(ctx), n, mid, LosLobosMoveMath.DANCE.R * 0.5, 2.2,
							at, 2.0, LosLobosCrescent.Opts.NONE));
				}
			}
			case "carrera_chain" -> chain(f, t, ctx);
			case "judging" -> judging(f, t, ctx);
			case "to_swords", "to_guns" -> {
				// A ring of light where the stance turns over, at the clip's midpoint.
				double q = (t - 7) / 7.0;
				if (q >= 0 && q < 1)
					f.fx(pfx -> pfx.flat(LosLobosPixelFx.RING, new double[] { 0, 0.9, 0 }, new double[] { 0, 1, 0 },
							1.2 + 1.6 * q, q * 5, tint(ctx.accent, 1.2 * (1 - q)), 0));
			}
			default -> {
			}
		}
		return f;
	}

	/** The normal attack's shots, each a shot cero from its muzzle toward the aim. */
	private static void shots(Frame f, double t, Ctx ctx) {
		for (int i = 0; i < LosLobosMoveMath.SHOTS_AT.length; i++) {
			// When shotOnly is set, only that shot is built.
			if (ctx.shotOnly >= 0 && ctx.shotOnly != i)
				continue;
			double at = LosLobosMoveMath.SHOTS_AT[i];
			if (t < at)
				continue;
			String side = LosLobosMoveMath.SHOTS_SIDE[i];
			double[] muzzle = ctx.shotMuzzle[side.equals("left") ? 1 : 0];
			if (muzzle == null)
				muzzle = LosLobosMoveMath.point("m1", at, side);
			double[] to = ctx.shotAim != null ? ctx.shotAim : ctx.target;
			double[] d = sub(to, muzzle);
			double length = Math.min(LosLobosMoveMath.SHOT_REACH, len(d));
			// If the aim sits on the muzzle, the barrel's direction at the shot tick is used
			// instead.
			double[] dir = length > 1e-6 ? norm(d) : LosLobosMoveMath.barrel("m1", at, side);
			// The cero is never shorter than 0.5.
			f.ceros.add(new Cero(muzzle, dir, LosLobosCeroMath.SHOT, (t - at) / TPS, Math.max(0.5, length)));
			// A separate local is needed because the lambda captures it, and muzzle is reassigned
			// above.
			double[] smokeAt = muzzle;
			// Muzzle smoke lasts 12 ticks.
			if (t - at < 12)
				f.fx(pfx -> pfx.billboard(LosLobosPixelFx.PUFF_SOFT, smokeAt, 0.5,
						LosLobosPixelFx.smokeFrame((t - at) / TPS, 0.6), tint(0xC8D8FF, 0.5), false));
		}
	}

	/** One wolf: posed while it runs, then its blast where the server (or its run) put it. */
	private static void wolf(Frame f, double t, Ctx ctx, int i, LosLobosMoveMath.WolfPose pose, double scale) {
		if (pose == null)
			return;
		boolean reported = i < ctx.blastTick.length && Double.isFinite(ctx.blastTick[i]);
		// A reported blast tick overrides the pose's own. blownAge stays negative until the blast.
		double blownAge = reported ? t - ctx.blastTick[i] : pose.blown();
		double[] at = reported && ctx.blastAt[i] != null ? ctx.blastAt[i] : pose.at();
		// A reported blast always shows once its tick is reached; otherwise the pose itself must
		// say it has blown.
		if (blownAge >= 0 && (reported || pose.isBlown())) {
			double age = blownAge / TPS;
			// Falls back to the wolf's current place when no blast point is known.
			double[] where = at != null ? at : pose.pos();
			f.fx(pfx -> pfx.explosion(where, age, LosLobosMoveMath.WOLF.BLAST * scale,
					new LosLobosPixelFx.Blast(ctx.seed * 31 + i, tint(ctx.accent, 1), tint(0xE8F4FF, 1),
							tint(0xFFFFFF, 1), 0)));
			// Once blown, the wolf itself is no longer posed.
			return;
		}
		if (pose.pos() == null)
			return;
		// The glow swells through the bite and the death throes.
		double glow = "death".equals(pose.clip()) ? 1.2 : "attack".equals(pose.clip()) ? 0.9 : 0.6;
		f.wolves.add(new WolfDraw(pose.pos(), pose.yaw(), scale, pose.clip(), pose.time(), pose.from(),
				pose.fromTime(), pose.mix(), glow));
	}

	/** A fanged cut at its tick: the slash model and a crescent at the target. */
	private static void cut(Frame f, double t, Ctx ctx, double at, String model) {
		// The cut appears 2 ticks before its tick, so the slash model's clip is already 2 ticks in
		// when the cut lands.
		if (t < at - 2)
			return;
		double[] c = centre(ctx);
		// The yaw turns the slash toward the caster. Example: a target 8 straight ahead gives
		// atan2(0, 8) = 0 degrees.
		double yaw = Math.toDegrees(Math.atan2(-c[0], -c[2]));
		f.katana.add(new KatanaSlash(model, c, yaw, 0, 35, (t - at + 2) / TPS, 1.0));
		// The crescent's middle points back from the target toward the caster.
		f.fits.add(LosLobosCrescent.crescentFit(c, new double[] { 0.35, 1, 0 }, new double[] { -c[0], 0, -c[2] },
				1.4, 2.6, at, 3.0, LosLobosCrescent.Opts.NONE));
	}

	/** The chain's dashes: a trail along each and, when they cut, crescents at the target. */
	private static void chain(Frame f, double t, Ctx ctx) {
		// The legs are planned from the target's x and z only, as {x, z} pairs.
		double[][][] legs = LosLobosMoveMath.chainLegs(new double[] { ctx.target[0], ctx.target[2] });
		for (int i = 0; i < LosLobosMoveMath.CHAIN.DASHES.length; i++) {
			if (ctx.chainOnly >= 0 && ctx.chainOnly != i)
				continue;
			double[] from = ctx.chainFrom[i] != null ? ctx.chainFrom[i] : legs[i][0];
			double[] to = ctx.chainTo[i] != null ? ctx.chainTo[i] : legs[i][1];
			double start = LosLobosMoveMath.CHAIN.DASHES[i];
			// x counts dash lengths since this dash began. Before its start the dash is skipped.
			double x = (t - start) / LosLobosMoveMath.CHAIN.LEN;
			if (x < 0)
				continue;
			double along = LosLobosMoveMath.chainAlong(x, ctx.chainPass[i]);
			// The trail holds for one dash length and is gone by three.
			double fade = 1 - LosLobosMoveMath.smooth(1, 3, x);
			if (fade > 0)
				f.bands.add(trail(new double[] { from[0], 0, from[1] },
						new double[] { from[0] + (to[0] - from[0]) * along, 0, from[1] + (to[1] - from[1]) * along }, fade));
		}
		// A dash that cuts no one draws no crescents.
		if (!ctx.chainCuts)
			return;
		for (int k = 0; k < LosLobosMoveMath.CHAIN.CUTS; k++) {
			// Cuts fall every CUT_EVERY ticks from CUT0. The loop stops at the first cut still
			// ahead.
			double at = LosLobosMoveMath.CHAIN.CUT0 + k * LosLobosMoveMath.CHAIN.CUT_EVERY;
			if (t < at)
				break;
			double a = LosLobosMoveMath.rand(ctx.seed, k, 21) * Math.PI * 2;
			f.fits.add(LosLobosCrescent.crescentFit(centre(ctx), new double[] { Math.cos(a), 0.6, Math.sin(a) },
					new double[] { -Math.sin(a), 0, Math.cos(a) }, 1.1, 2.0, at, 1.5, LosLobosCrescent.Opts.NONE));
		}
	}

	/**
	 * Judging: the lasers strike in until they form the verdict at {@link LosLobosMoveMath.JUDGE#FORM},
	 * are held frozen in the captured scene, and the scene shatters into rubble after the end.
	 */
	private static void judging(Frame f, double t, Ctx ctx) {
		double form = LosLobosMoveMath.JUDGE.FORM, end = LosLobosMoveMath.JUDGE.END;
		// shatter rises from 0 to 1 over SHATTER ticks after the verdict forms.
		double shatter = LosLobosMoveMath.clamp((t - form) / LosLobosMoveMath.JUDGE.SHATTER, 0, 1);
		// The grey grade fades in over 20 ticks and out over the last 10 before the end. The
		// shatter is cut to 0 from the end on, and the scene counts as frozen from the form tick
		// on.
		f.post = new Post(LosLobosMoveMath.smooth(0, 20, t) * (1 - LosLobosMoveMath.smooth(end - 10, end, t)),
				LosLobosMoveMath.smooth(0, form, t), t < end ? shatter : 0, t >= form);
		for (int i = 0; i < LosLobosMoveMath.JUDGE.LASERS; i++) {
			LosLobosMoveMath.Laser l = LosLobosMoveMath.laserOf(ctx.seed, i);
			// A laser is drawn from its birth until one tick past its burn.
			if (t < l.born() || t >= l.burn() + 1)
				continue;
			// The far end is from + d * L.
			double[] to = { l.from()[0] + l.d()[0] * l.L(), l.from()[1] + l.d()[1] * l.L(), l.from()[2] + l.d()[2] * l.L() };
			boolean flashing = t < l.born() + l.dur();
			// While flashing, alpha falls from 1 to 0 over dur ticks; after that the line is held
			// at 0.6.
			double k = flashing ? 1 - (t - l.born()) / l.dur() : 0.6;
			// A flashing laser is three times as wide at its start and glows brighter. Once
			// flashing ends it is held frozen.
			f.bands.add(new Band(new double[][] { l.from(), to }, new double[] { l.width() * (flashing ? 3 : 1), l.width() },
					k, flashing ? 1.4 : 0.8, !flashing));
		}
		// No rubble before the verdict forms.
		if (t < form)
			return;
		double age = (t - form) / TPS;
		for (int i = 0; i < LosLobosMoveMath.JUDGE.DEBRIS; i++) {
			double a = LosLobosMoveMath.rand(ctx.seed, i, 40) * Math.PI * 2;
			// The square root spreads the boxes evenly over a disc of radius R.
			double r = LosLobosMoveMath.JUDGE.R * Math.sqrt(LosLobosMoveMath.rand(ctx.seed, i, 41));
			double up = 3 + 5 * LosLobosMoveMath.rand(ctx.seed, i, 42);
			// Each box rises and falls along up * age - 9.8 age², and rests at 0 once that goes
			// negative. Example: up 5 lands at about 0.51 s.
			double y = Math.max(0, up * age - 9.8 * age * age);
			double out = 1 + 2 * LosLobosMoveMath.rand(ctx.seed, i, 43);
			// Boxes also drift outward at 1 to 3 blocks a second.
			double[] pos = { Math.cos(a) * (r + out * age), y, Math.sin(a) * (r + out * age) };
			double spin = 4 + 6 * LosLobosMoveMath.rand(ctx.seed, i, 44);
			f.debris.add(new Debris(pos, new double[] { spin * age, spin * 0.7 * age, spin * 0.4 * age },
					0.12 + 0.25 * LosLobosMoveMath.rand(ctx.seed, i, 45)));
		}
	}

	/** The crescent of one sword's swing, fitted once from its tip path. */
	private static LosLobosCrescent.Fit swingFit(String lab, double from, double to, String side) {
		// The cache key is lab, start tick and side. The end tick is not part of it.
		String key = lab + "|" + from + "|" + side;
		synchronized (FITS) {
			if (FITS.containsKey(key))
				return FITS.get(key);
		}
		// About one sample every half tick, and at least four. Example: a swing from 0 to 13 gives
		// 26 + 1 = 27 samples.
		int n = Math.max(3, (int) Math.round((to - from) / 0.5)) + 1;
		double[] ts = new double[n];
		double[][] tips = new double[n][];
		for (int i = 0; i < n; i++) {
			ts[i] = from + (to - from) * i / (n - 1);
			// Entry 1 of the sword's pair is taken as the tip.
			tips[i] = LosLobosMoveMath.sword(lab, ts[i], side)[1];
		}
		// The fit is made outside the lock, then stored.
		LosLobosCrescent.Fit fit = LosLobosCrescent.fitCut(ts, tips, LosLobosCrescent.Opts.NONE);
		synchronized (FITS) {
			FITS.put(key, fit);
		}
		return fit;
	}

	/**
	 * Read and written only under its own lock, since HashMap is not thread-safe.
	 */
	private static final Map<String, LosLobosCrescent.Fit> FITS = new HashMap<>();

	/** A dash trail on the ground from {@code a} to {@code b}. */
	private static Band trail(double[] a, double[] b, double alpha) {
		double[][] pts = new double[6][];
		double[] widths = new double[6];
		for (int i = 0; i < 6; i++) {
			double q = i / 5.0;
			// Six points spread evenly from a to b, all at height 0.9; the y values of a and b are
			// ignored.
			pts[i] = new double[] { a[0] + (b[0] - a[0]) * q, 0.9, a[2] + (b[2] - a[2]) * q };
			// The ribbon widens from 0.15 at a to 0.7 at b.
			widths[i] = 0.15 + 0.55 * q;
		}
		return new Band(pts, widths, alpha, 0.7, false);
	}

	/** The target's chest. */
	private static double[] centre(Ctx ctx) {
		// One block above the target's feet.
		return new double[] { ctx.target[0], ctx.target[1] + 1.0, ctx.target[2] };
	}

	private static double[] aim(Ctx ctx) {
		// Without an aim the cero points straight ahead.
		return ctx.aim != null ? norm(ctx.aim) : new double[] { 0, 0, -1 };
	}

	/**
	 * Writes the live bands as camera-facing quads, 22 doubles each (four corners of x, y, z, u,
	 * v; then alpha and glow); returns how many were written, at most {@code max}.
	 */
	static int bandQuads(List<Band> bands, double[] eye, double[] out, int max) {
		// out must hold at least max * 22 doubles; n counts quads across all bands.
		int n = 0;
		for (Band b : bands) {
			double[][] p = b.pts();
			// Each pair of neighbouring points makes one quad. Once max is reached, the remaining
			// bands write nothing.
			for (int i = 0; i + 1 < p.length && n < max; i++) {
				double[] s0 = side(p, i, eye, b.widths()[i]), s1 = side(p, i + 1, eye, b.widths()[i + 1]);
				// u runs from 0 at a ribbon's first point to 1 at its last.
				double u0 = i / (double) (p.length - 1), u1 = (i + 1) / (double) (p.length - 1);
				int o = n * 22;
				// Corners go minus side then plus side at point i, then plus then minus at i + 1,
				// with v 0 on the minus side and 1 on the plus.
				corner(out, o, p[i], s0, -1, u0, 0);
				corner(out, o + 5, p[i], s0, 1, u0, 1);
				corner(out, o + 10, p[i + 1], s1, 1, u1, 1);
				corner(out, o + 15, p[i + 1], s1, -1, u1, 0);
				out[o + 20] = b.alpha();
				out[o + 21] = b.glow();
				n++;
			}
		}
		return n;
	}

	/** Half the width across the ribbon at point {@code i}, turned toward the eye. */
	private static double[] side(double[][] p, int i, double[] eye, double width) {
		// The tangent is the difference of the two neighbours, clamped to the point itself at
		// either end.
		double[] dir = sub(p[Math.min(p.length - 1, i + 1)], p[Math.max(0, i - 1)]);
		// Crossing the tangent with the line to the eye gives a side at right angles to both, so
		// the ribbon faces the camera.
		double[] s = cross(dir, sub(eye, p[i]));
		double l = len(s);
		// If the eye lies along the tangent, the side falls back to the x axis.
		return l < 1e-9 ? new double[] { width / 2, 0, 0 } : new double[] { s[0] / l * width / 2, s[1] / l * width / 2, s[2] / l * width / 2 };
	}

	private static void corner(double[] out, int o, double[] p, double[] s, double sign, double u, double v) {
		out[o] = p[0] + s[0] * sign;
		out[o + 1] = p[1] + s[1] * sign;
		out[o + 2] = p[2] + s[2] * sign;
		out[o + 3] = u;
		out[o + 4] = v;
	}

	private static double[] tint(int rgb, double a) {
		return LosLobosPixelFx.tint(rgb, a);
	}

	private static double[] sub(double[] a, double[] b) {
		return new double[] { a[0] - b[0], a[1] - b[1], a[2] - b[2] };
	}

	private static double len(double[] a) {
		return Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
	}

	private static double[] norm(double[] a) {
		double l = len(a);
		// A zero vector becomes straight ahead rather than NaN.
		return l < 1e-12 ? new double[] { 0, 0, -1 } : new double[] { a[0] / l, a[1] / l, a[2] / l };
	}

	private static double[] cross(double[] a, double[] b) {
		return new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
	}
}
