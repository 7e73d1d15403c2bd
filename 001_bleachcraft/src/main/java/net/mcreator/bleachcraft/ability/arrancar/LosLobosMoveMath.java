package net.mcreator.bleachcraft.ability.arrancar;

import net.minecraft.world.phys.Vec3;

/**
 * Shared move math for the Los Lobos abilities: baked clip paths loaded from
 * /assets/bleachcraft/loslobos_vfx_paths.json, per-move clip sequences, and the
 * timings and curves of the wolves, charge orb, dashes and lasers.
 * Row layout of a "guns" clip frame: 0-2 emitter position (px), 3-5 barrel
 * direction; of a "swords" clip frame: 0-2 base, 3-5 tip (px).
 */
public final class LosLobosMoveMath {

	private LosLobosMoveMath() {
	}

	public static final double TPS = 20.0;
	public static final double PX = 16.0;

	/** Ticks between two baked rows (0.125 unless the paths file says otherwise). */
	public static final double STEP;
	/** Scale read from the paths file (0.9375 unless the file says otherwise). */
	public static final double SCALE;

	public static double rand(int seed, int i, int salt) {
		// Integer multiplication wraps silently; the shifts are unsigned so the sign bit mixes
		// down.
		int h = (seed * 0x27D4EB2D) ^ (i * 0x165667B1) ^ (salt * 0x9E3779B1);
		h = (h ^ (h >>> 15)) * 0x85EBCA6B;
		h = (h ^ (h >>> 13)) * 0xC2B2AE35;
		h ^= h >>> 16;
		// Masking to an unsigned 32-bit value and dividing by 2^32 gives a result in [0, 1), never
		// 1.
		return (h & 0xFFFFFFFFL) / 4294967296.0;
	}

	// =====================================================================
	// Shared helpers
	// =====================================================================

	public static double clamp(double v, double lo, double hi) {
		return Math.max(lo, Math.min(hi, v));
	}

	public static double smooth(double edge0, double edge1, double x) {
		// Hermite smoothstep: 0 below edge0, 1 above edge1. Equal edges divide by zero; the result
		// is NaN when x equals the edge, and a step otherwise.
		double t = clamp((x - edge0) / (edge1 - edge0), 0.0, 1.0);
		return t * t * (3.0 - 2.0 * t);
	}

	public static double easeOut(double x) {
		// Cubic ease-out. x = 0.5 gives 1 - 0.125 = 0.875.
		return 1.0 - Math.pow(1.0 - clamp(x, 0.0, 1.0), 3.0);
	}

	public static double lerp(double a, double b, double f) {
		return a + (b - a) * f;
	}

	/** Body-frame point -> world, rotated about Y only. */
	public static Vec3 toWorld(double[] p, Vec3 origin, float yawDeg) {
		double y = Math.toRadians(yawDeg);
		double fx = -Math.sin(y), fz = Math.cos(y);
		double rx = -Math.cos(y), rz = -Math.sin(y);
		// The body frame has +x to the right and -z ahead, so p[2] is negated before going along
		// the forward vector. At yaw 0, forward is +Z and right is -X.
		double r = p[0], a = -p[2];
		return new Vec3(origin.x + rx * r + fx * a, origin.y + p[1], origin.z + rz * r + fz * a);
	}

	/** Inverse of toWorld. */
	public static double[] toFrame(Vec3 w, Vec3 origin, float yawDeg) {
		double y = Math.toRadians(yawDeg);
		double fx = -Math.sin(y), fz = Math.cos(y);
		double rx = -Math.cos(y), rz = -Math.sin(y);
		double dx = w.x - origin.x, dz = w.z - origin.z;
		// Projects onto the same right and forward axes. The axes are orthonormal, so this undoes
		// toWorld.
		return new double[] {dx * rx + dz * rz, w.y - origin.y, -(dx * fx + dz * fz)};
	}

	public static Vec3 dirToWorld(double[] d, float yawDeg) {
		// A zero origin turns the point transform into a pure rotation for directions.
		return toWorld(d, Vec3.ZERO, yawDeg);
	}

	public static double[] dirToFrame(Vec3 d, float yawDeg) {
		return toFrame(d, Vec3.ZERO, yawDeg);
	}

	// =====================================================================
	// Baked clip paths, keyed by clip name; kind defaults to "guns".
	// =====================================================================

	public record ClipPaths(String kind, double duration, double[][] right, double[][] left) {
		public double[][] rows(String side) {
			return "left".equals(side) ? left : right;
		}
	}

	public static final java.util.Map<String, ClipPaths> PATHS = new java.util.LinkedHashMap<>();

	static {
		String resource = "/assets/bleachcraft/loslobos_vfx_paths.json";
		double step = 0.125;
		double scale = 0.9375;

		// A missing resource is not an error: PATHS stays empty, and STEP and SCALE keep their
		// defaults. A malformed file stops class initialisation.
		try (java.io.InputStream in = LosLobosMoveMath.class.getResourceAsStream(resource)) {
			if (in != null) {
				com.google.gson.JsonObject root = com.google.gson.JsonParser.parseReader(
						new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
				if (root.has("step")) {
					step = root.get("step").getAsDouble();
				}
				if (root.has("scale")) {
					scale = root.get("scale").getAsDouble();
				}
				// A file may name the clip table "clips" or "moves". With neither key present,
				// clips is null and loading fails.
				com.google.gson.JsonObject clips = root.has("clips")
						? root.getAsJsonObject("clips")
						: root.getAsJsonObject("moves");
				for (var e : clips.entrySet()) {
					com.google.gson.JsonObject m = e.getValue().getAsJsonObject();
					PATHS.put(e.getKey(), new ClipPaths(
							m.has("kind") ? m.get("kind").getAsString() : "guns",
							m.has("duration") ? m.get("duration").getAsDouble() : 0.0,
							rows(m, "right"),
							rows(m, "left")));
				}
			}
		} catch (Exception ex) {
			throw new IllegalStateException("Cannot read " + resource, ex);
		}
		STEP = step;
		SCALE = scale;
	}

	private static double[][] rows(com.google.gson.JsonObject m, String key) {
		if (m.has(key) && m.get(key).isJsonArray()) {
			com.google.gson.JsonArray a = m.getAsJsonArray(key);
			double[][] out = new double[a.size()][];
			for (int i = 0; i < out.length; i++) {
				var row = a.get(i);
				// Null rows stay null in the output array so row indices keep matching ticks;
				// clipRow skips over them.
				if (row == null || row.isJsonNull()) {
					continue;
				}
				com.google.gson.JsonArray r = row.getAsJsonArray();
				double[] v = new double[r.size()];
				for (int k = 0; k < v.length; k++) {
					v[k] = r.get(k).getAsDouble();
				}
				out[i] = v;
			}
			return out;
		}
		// Null means this side has no baked rows; clipRow then returns null.
		return null;
	}

	public record Seq(String clip, double at, boolean loop) {
	}

	private static Seq s(String clip, double at) {
		return new Seq(clip, at, false);
	}

	private static Seq loop(String clip, double at) {
		return new Seq(clip, at, true);
	}

	/** The clip's baked row for one side at `local` ticks (interpolated). */
	public static double[] clipRow(String clip, String side, double local, boolean loop) {
		ClipPaths m = PATHS.get(clip);
		if (m == null) {
			return null;
		}
		double[][] rows = m.rows(side);
		if (rows == null || rows.length == 0) {
			return null;
		}
		local = Math.max(0.0, local);
		if (loop && m.duration() > 0.0) {
			// Looping wraps only when the clip has a positive duration; without one, a looped
			// entry holds on its last row like a one-shot.
			local %= m.duration();
		}
		// Row index is local ticks over STEP; with STEP 0.125, local 0.3 gives x = 2.4, blending
		// rows 2 and 3 at f = 0.4. Capping x at the last row holds a finished clip on its final
		// pose.
		double x = Math.min(rows.length - 1, local / STEP);
		// Capping i at length-2 keeps i+1 in range, so the last row is reached with f = 1. A
		// single-row clip makes i -1 and returns row 0 unchanged.
		int i = (int) Math.min(rows.length - 2, Math.floor(x));
		if (i < 0) {
			return rows[0] == null ? null : rows[0].clone();
		}
		double f = x - i;
		double[] a = rows[i];
		double[] b = rows[Math.min(rows.length - 1, i + 1)];
		// A null row marks a row with no pose. The non-null neighbour is returned whole rather
		// than blended.
		if (a == null || b == null) {
			return a != null ? a.clone() : (b == null ? null : b.clone());
		}
		double[] v = new double[a.length];
		for (int k = 0; k < v.length; k++) {
			v[k] = a[k] + (b[k] - a[k]) * f;
		}
		return v;
	}

	/** Index of the entry active at `tick` (entries sorted by `at`). */
	public static int entryAt(Seq[] seq, double tick) {
		int e = -1;
		for (int k = 0; k < seq.length; k++) {
			// The 1e-6 slack makes an entry active on its own start tick despite floating-point
			// error in the tick.
			if (seq[k].at() <= tick + 1e-6) {
				e = k;
			}
		}
		// Before the first entry, or with entries that start after tick, the first entry is used,
		// so the result is always a valid index into a non-empty array.
		return Math.max(0, e);
	}

	/**
	 * Baked row valid at `tick` for one side/kind: the active entry's own
	 * clip if it is of that kind, else the end of the nearest earlier clip
	 * of that kind, else the start of the nearest later one. Guns fall back
	 * to the rest clip; other kinds return null when nothing matches.
	 */
	public static double[] bakedRow(Seq[] seq, double tick, String side, String kind) {
		int e = entryAt(seq, tick);
		Seq entry = seq[e];
		ClipPaths m = PATHS.get(entry.clip());
		if (m != null && kind.equals(m.kind())) {
			double[] v = clipRow(entry.clip(), side, tick - entry.at(), entry.loop());
			if (v != null) {
				return v;
			}
		}
		for (int k = e - 1; k >= 0; k--) {
			ClipPaths p = PATHS.get(seq[k].clip());
			if (p == null || !kind.equals(p.kind())) {
				continue;
			}
			// An earlier clip is sampled at its own length in the sequence (next entry's start
			// minus its start), which is the pose it ended on when the next entry took over.
			double[] v = clipRow(seq[k].clip(), side, seq[k + 1].at() - seq[k].at(), seq[k].loop());
			if (v != null) {
				return v;
			}
		}
		for (int k = e + 1; k < seq.length; k++) {
			ClipPaths p = PATHS.get(seq[k].clip());
			if (p == null || !kind.equals(p.kind())) {
				continue;
			}
			// A later clip is sampled at its start, so the pose holds still until that clip
			// begins.
			double[] v = clipRow(seq[k].clip(), side, 0.0, false);
			if (v != null) {
				return v;
			}
		}
		// Guns never come back null when the rest clip is baked, because they fall back to its
		// first row.
		return "guns".equals(kind) ? clipRow("starrk_shoot_1", side, 0.0, false) : null;
	}

	/* -------- Move sequences: {clip, start tick, loop} entries. -------- */

	public static final java.util.Map<String, Seq[]> SEQUENCES = java.util.Map.ofEntries(
			java.util.Map.entry("m1", new Seq[] {
					s("starrk_shoot_1", 0), s("starrk_shoot_2", 10),
					s("starrk_shoot_3", 20), s("starrk_shoot_4", 30),
					s("starrk_reload", 40), loop("starrk_idle_loop", 55),
			}),
			java.util.Map.entry("wolves", new Seq[] {
					s("loslobos_wolfsummon", 0), loop("starrk_idle_loop", 20),
			}),
			java.util.Map.entry("trigger", new Seq[] {
					s("loslobos_cerotrigger_start", 0), loop("loslobos_cerotrigger_loop", 82),
					s("loslobos_cerotrigger_end", 244), loop("starrk_idle_loop", 260),
			}),
			java.util.Map.entry("carrera", new Seq[] {
					s("loslobos_carrera", 0), loop("starrk_idle_loop", 7),
			}),
			java.util.Map.entry("metralleta", new Seq[] {
					s("loslobos_metralleta_start", 0), loop("loslobos_metralleta_loop", 120),
					s("loslobos_metralleta_end", 320), loop("starrk_idle_loop", 337),
			}),
			java.util.Map.entry("sword_m1", new Seq[] {
					s("dualwield_melee_1", 0), s("dualwield_melee_2", 13),
					s("dualwield_melee_3", 28), loop("dualwield_idle", 48),
			}),
			java.util.Map.entry("fanged", new Seq[] {
					s("loslobos_fangedstrike", 0), loop("dualwield_idle", 15),
			}),
			java.util.Map.entry("fanged_recast", new Seq[] {
					s("loslobos_fangedstrike", 0), loop("dualwield_idle", 15),
					s("loslobos_fangedstrike", 24), loop("dualwield_idle", 39),
			}),
			java.util.Map.entry("bladedance", new Seq[] {
					s("loslobos_bladedance", 0), loop("dualwield_idle", 40),
			}),
			java.util.Map.entry("carrera_chain", new Seq[] {
					s("loslobos_carrera_swords", 0), loop("dualwield_idle", 4),
					s("loslobos_carrera_swords", 14), loop("dualwield_idle", 18),
					s("loslobos_carrera_swords", 28), loop("dualwield_idle", 32),
			}),
			java.util.Map.entry("judging", new Seq[] {
					s("loslobos_judgingstrikes", 0), loop("dualwield_idle", 101),
			}),
			java.util.Map.entry("to_swords", new Seq[] {
					s("loslobos_stance_swords", 0), loop("dualwield_idle", 14),
			}),
			java.util.Map.entry("to_guns", new Seq[] {
					s("loslobos_stance_guns", 0), loop("starrk_idle_loop", 14),
			}));

	/* Normal attack (m1): four shots at 4/17/26/35t with their firing side,
	   reload from 40t, idle again at 55t. */
	public static final double[] SHOTS_AT = {4, 17, 26, 35};
	public static final String[] SHOTS_SIDE = {"right", "left", "right", "right"};
	public static final double[] SHOT_FIRE = {4, 7, 6, 5};
	private static final String GUN_REST = "starrk_shoot_1";

	public static final double SHOT_REACH = 8.0;
	public static final double SHOT_AIM_Y = 1.3;
	public static final double RELOAD_FROM = 40.0;
	public static final double RELOAD_TO = 55.0;

	/** Gun emitter point (body frame, blocks) at local tick t. */
	public static double[] point(String moveId, double tick, String side) {
		Seq[] seq = SEQUENCES.get(moveId);
		// An unknown move id or a missing gun pose falls through to the fixed default below.
		double[] v = seq == null ? null : bakedRow(seq, tick, side, "guns");
		if (v == null) {
			// Fixed default when no gun pose is baked.
			return new double[] {"left".equals(side) ? -0.55 : 0.55, 0.3, -0.45};
		}
		// Baked rows are in pixels. Dividing by PX (16) turns them into blocks, so 8.8 px becomes
		// 0.55 blocks.
		return new double[] {v[0] / PX, v[1] / PX, v[2] / PX};
	}

	/** Barrel look direction (body frame) at local tick t. */
	public static double[] barrel(String moveId, double tick, String side) {
		Seq[] seq = SEQUENCES.get(moveId);
		double[] v = seq == null ? null : bakedRow(seq, tick, side, "guns");
		// The barrel columns are directions, so they are used as they are, without the pixel
		// scaling.
		return v == null ? new double[] {0, 0, -1} : new double[] {v[3], v[4], v[5]};
	}

	/**
	 * Sword segment {base, tip} in body frame at local tick t. Falls back to
	 * a fixed pose when the sequence has no valid sword clip here.
	 */
	public static double[][] sword(String moveId, double tick, String side) {
		Seq[] seq = SEQUENCES.get(moveId);
		double[] v = seq == null ? null : bakedRow(seq, tick, side, "swords");
		if (v == null) {
			double x = "left".equals(side) ? -0.4 : 0.4;
			return new double[][] {{x, 1.0, -1.2}, {x, 0.9, -0.3}};
		}
		return new double[][] {
				{v[0] / PX, v[1] / PX, v[2] / PX},
				{v[3] / PX, v[4] / PX, v[5] / PX},
		};
	}

	// =====================================================================
	// Wolves: summoned, enter, run at the target, bite, then blow up.
	// =====================================================================

	public static final class SUMMON {
		public static final double SMOKE = 0.0;
		public static final double BURST = 8.0;
		public static final double STAGGER = 1.5;   // wolf i born BURST + i*STAGGER
		private SUMMON() {}
	}

	public static final class WOLF {
		public static final double ENTER = 39;  // entering phase, ticks
		public static final double SPEED = 0.42;// run speed, blocks per tick
		public static final double BITE = 6;    // bite phase, ticks
		public static final double DEATH = 4;   // death phase before blowing up, ticks
		public static final double BLAST = 2.2;
		public static final double STOP = 1.4;  // stops this far short of the target
		public static final double XFADE = 2.5; // cross-fade ticks between clips
		private WOLF() {}
	}

	public record WolfPose(
			double blown, double[] at,              // blown up: ticks since, and where
			double[] pos, double yaw,               // alive: position + facing yaw (rad)
			String clip, double time,               // clip sampled at local `time` seconds
			String from, double fromTime,           // previous clip, cross-fading into `clip`
			double mix) {                           // blend weight 0..1 of `clip` over `from`
		public WolfPose(double blown, double[] at, double[] pos, double yaw,
				String clip, double time) {
			this(blown, at, pos, yaw, clip, time, null, 0, 1);
		}

		public boolean isBlown() {
			return blown >= 0;
		}
	}

	// Blends in from the previous clip over XFADE ticks.
	private static WolfPose wolfClip(double[] pos, double yaw,
			String clip, double time, String from, double fromTime, double since) {
		// With no previous clip, the new clip shows at full weight straight away. Otherwise the
		// blend reaches 1 after XFADE ticks.
		double mix = from == null ? 1 : smooth01(since / WOLF.XFADE);
		// Once the fade is finished, the short form is used, leaving from null and mix at 1.
		return mix < 1
				? new WolfPose(-1, null, pos, yaw, clip, time, from, fromTime, mix)
				: new WolfPose(-1, null, pos, yaw, clip, time);
	}

	private static double smooth01(double x) {
		double k = Math.max(0, Math.min(1, x));
		return k * k * (3 - 2 * k);
	}

	public static WolfPose wolfAt(double[] spawn, double[] to, double born, double t) {
		double age = t - born;
		if (age < 0) {
			return null;
		}

		double run0 = WOLF.ENTER;
		double dx = to[0] - spawn[0], dz = to[2] - spawn[2];
		double n = Math.hypot(dx, dz);
		// The run length is never below 0.01, so runT is never zero, even when the spawn already
		// sits within STOP of the target.
		double dist = Math.max(0.01, n - WOLF.STOP);
		// Example: a target 9.8 blocks away runs 8.4 blocks, which takes 20 ticks at 0.42, so the
		// bite starts at 39 + 20 = 59 ticks of age.
		double runT = dist / WOLF.SPEED;
		double biteAt = run0 + runT;
		double blowAt = biteAt + WOLF.BITE + WOLF.DEATH;
		// Facing yaw in radians, with zero looking toward -Z.
		double yaw = Math.atan2(-dx, -dz);
		double ux = n > 1e-9 ? dx / n : 0;
		// When spawn and target coincide, the wolf runs toward -Z, matching the yaw computed
		// above.
		double uz = n > 1e-9 ? dz / n : -1;

		if (age >= blowAt) {            // blown up at the end of the run
			// The blast is placed at the end of the run, at a fixed height of 0.6.
			return new WolfPose(age - blowAt, new double[] {spawn[0] + ux * dist, 0.6, spawn[2] + uz * dist},
					null, yaw, null, 0);
		}

		if (age < run0) {                // entering at the spawn point
			return wolfClip(spawn.clone(), yaw,
					"entercombat", age / TPS, null, 0, 0);
		}

		// run leg: SPEED blocks per tick, stops STOP short of the target
		double k = Math.min(1, (age - run0) / runT);
		double d = dist * k;
		double[] pos = {spawn[0] + ux * d, 0, spawn[2] + uz * d};

		if (age < biteAt) {
			return wolfClip(pos, yaw,
					"running", (age - run0) / TPS, "entercombat", run0 / TPS, age - run0);
		}

		double deathAt = biteAt + WOLF.BITE;
		if (age < deathAt) {             // bite
			return wolfClip(pos, yaw,
					"attack", (age - biteAt) / TPS, "running", runT / TPS, age - biteAt);
		}

		// The attack clip that death fades from is frozen at 0.3 seconds.
		return wolfClip(pos, yaw, "death", (age - deathAt) / TPS, "attack", 0.3, age - deathAt);
	}

	/** Tick at which the wolf blows up. */
	public static double wolfBlowTick(double[] spawn, double[] to, double born) {
		double dist = Math.max(0.01, Math.hypot(to[0] - spawn[0], to[2] - spawn[2])
				- WOLF.STOP);
		// Same timeline as wolfAt: the blow-up tick that wolfAt implies for these arguments.
		return born + WOLF.ENTER + dist / WOLF.SPEED + WOLF.BITE + WOLF.DEATH;
	}

	/** Pack spawn offsets {x, z} in body frame, one per wolf. */
	public static final double[][] PACK = {
			{-2.0, -1.35}, {2.0, -1.35},
			{-3.05, -2.4}, {3.05, -2.4},
			{-4.1, -3.45}, {4.1, -3.45},
	};

	public static double[] packSpawn(int i) {
		// i must be in 0..5; the spawn is at ground height in the body frame.
		return new double[] {PACK[i][0], 0.0, PACK[i][1]};
	}

	public static double packBorn(int i) {
		// Example: wolf 3 is born at 8 + 3 * 1.5 = 12.5 ticks.
		return SUMMON.BURST + i * SUMMON.STAGGER;
	}

	// =====================================================================
	// Cero trigger: start clip, charge loop from CHARGE, end clip.
	// =====================================================================

	public static final class TRIG {
		public static final double CHARGE = 82;
		public static final double FIRE = 162;
		public static final double END = 16;
		public static final double INTERRUPT = 15;
		public static final double LENGTH = 48;
		private TRIG() {}
	}

	/** Charge orb (body frame): between both emitters, slightly up and ahead. */
	public static double[] triggerOrb(double t) {
		double[] r = point("trigger", Math.min(t, TRIG.CHARGE), "right");
		double[] l = point("trigger", Math.min(t, TRIG.CHARGE), "left");
		// Past CHARGE the emitters are read at CHARGE, so the orb stays put while the charge
		// loops. It sits 1.1 ahead of whichever emitter is further forward.
		return new double[] {(r[0] + l[0]) / 2, (r[1] + l[1]) / 2 + 0.1, Math.min(r[2], l[2]) - 1.1};
	}

	// =====================================================================
	// Carrera: dash between DASH0 and DASH1, wolves along the dash path.
	// =====================================================================

	public static final class CARRERA {
		public static final double DASH0 = 1, DASH1 = 6;
		public static final double DIST = 5;
		public static final double[] WOLVES = {1.75, 3.5, 5.25};
		public static final double SCALE = 0.85;
		private CARRERA() {}
	}

	public static double carreraZ(double t) {
		// The dash eases out from DASH0 to DASH1. Before DASH0 the eased value is negative; the
		// clamp keeps it at zero.
		double k = easeOut((t - CARRERA.DASH0) / (CARRERA.DASH1 - CARRERA.DASH0));
		return -CARRERA.DIST * clamp(k, 0.0, 1.0);
	}

	public static double carreraBorn(int i) {
		// A wolf is born when the dash is at its depth, taken as linear over 5 ticks from tick 1.
		// For example, 3.5 / 5 * 5 + 1 = 4.5.
		return 1.0 + CARRERA.WOLVES[i] / CARRERA.DIST * 5.0;
	}

	/** Wolf i spawn point along the dash path. */
	public static double[] carreraSpawn(int i) {
		// Wolves spread sideways by 0.9 blocks per index, centred on wolf 1; i must be 0..2.
		return new double[] {(i - 1) * 0.9, 0.0, -CARRERA.WOLVES[i]};
	}

	/** Wolf pose with its timeline shifted so it starts late in the entering phase. */
	public static WolfPose carreraWolf(int i, double[] to, double t) {
		double born = carreraBorn(i);
		if (t < born) {
			return null;
		}
		// Moving the clock ahead by ENTER - BITE starts the wolf 6 ticks before its run, skipping
		// most of the entering phase.
		return wolfAt(carreraSpawn(i), to, born, t + WOLF.ENTER - WOLF.BITE);
	}

	/** Tick at which a carrera wolf blows up. */
	public static double carreraBlowTick(int i, double[] to) {
		double born = carreraBorn(i);
		// Subtracting the same shift keeps this tick equal to the blow-up that carreraWolf shows.
		return wolfBlowTick(carreraSpawn(i), to, born) - (WOLF.ENTER - WOLF.BITE);
	}

	// =====================================================================
	// Metralleta: start clip, loop from CHARGE, end clip.
	// =====================================================================

	public static final class METRA_T {
		public static final double CHARGE = 120;
		public static final double FIRE = 200;
		public static final double END = 17;
		private METRA_T() {}
	}

	// =====================================================================
	// Fanged Strike
	// =====================================================================

	public static final class FANG {
		public static final double CUT = 12;
		public static final double LEN = 15;
		public static final double REACH = 7.0;
		public static final double FLY = 0.85;
		public static final double RECAST = 24;
		public static final double RECAST_CUT = 26;
		public static final double BEHIND = 1.3;
		private FANG() {}
	}

	// =====================================================================
	// Bladedance
	// =====================================================================

	public static final class DANCE {
		public static final double LEN = 40;
		public static final double EVERY = 4.0;
		public static final double FIRST = 2.0;
		public static final double R = 3.6;
		public static final int HITS = 10;
		private DANCE() {}
	}

	public static double danceHit(int h) {
		return DANCE.FIRST + h * DANCE.EVERY;
	}

	// =====================================================================
	// Carrera chain: three dashes zig-zagging through the target.
	// =====================================================================

	public static final class CHAIN {
		public static final double[] DASHES = {0, 14, 28};
		public static final double LEN = 4.0;
		public static final double DIST = 8.0;
		public static final double CUT0 = 2.0;
		public static final double CUT_EVERY = 2.0;
		public static final int CUTS = 10;
		public static final double PAST = 3.0;
		public static final double ZIG = 20.0;
		public static final double SEEK = 14.0;
		public static final double PASS = 2.0;
		private CHAIN() {}
	}

	/** End of leg i: PAST beyond the target, turned by +/-ZIG degrees alternately. */
	public static double[] chainEnd(double[] from, double[] target, int i) {
		// Points here are 2D {x, z} pairs, not the 3D arrays used elsewhere.
		double dx = target[0] - from[0], dz = target[1] - from[1];
		double l = Math.hypot(dx, dz);
		// When a leg starts on the target, it heads toward -Z so the direction stays defined.
		if (l < 1e-6) {
			dx = 0;
			dz = -1;
			l = 1;
		}
		double ux = dx / l, uz = dz / l;
		// Even legs turn +ZIG and odd legs turn -ZIG, so the legs zig-zag. Each leg ends PAST
		// blocks beyond the target.
		double a = Math.toRadians(i % 2 == 0 ? CHAIN.ZIG : -CHAIN.ZIG);
		double c = Math.cos(a);
		double s = Math.sin(a);
		return new double[] {
				target[0] + (ux * c - uz * s) * CHAIN.PAST,
				target[1] + (ux * s + uz * c) * CHAIN.PAST,
		};
	}

	/**
	 * Fraction along the leg from `from` to `to` at which the target
	 * projects onto it, clamped to [0.3, 0.97].
	 */
	public static double chainPass(double[] from, double[] target, double[] to) {
		double lx = to[0] - from[0], lz = to[1] - from[1];
		double l2 = lx * lx + lz * lz;
		if (l2 < 1e-9) {
			// A zero-length leg uses 0.875, the value an exponent of 3 gives at x = 0.5.
			return 0.875;
		}
		// The clamp keeps the pass point inside the leg, away from both ends.
		return clamp((((target[0] - from[0]) * lx + (target[1] - from[1]) * lz)
				/ l2), 0.3, 0.97);
	}

	/** Position along the leg at normalised flight time `x`. */
	public static double chainAlong(double x, double pass) {
		// Ease-out whose exponent puts x = 0.5 at `pass`.
		double p = clamp(Math.log(1.0 - pass) / Math.log(0.5), 1.2, 4.0);
		return 1.0 - Math.pow(1.0 - clamp(x, 0.0, 1.0), p);
	}

	public static double[][][] chainLegs(double[] t) {
		double[][][] legs = new double[CHAIN.DASHES.length][][];
		double[] from = {0, 0};
		for (int i = 0; i < legs.length; i++) {
			double[] to = chainEnd(from, t, i);
			// Each leg shares its start array with the end of the previous leg, so the legs chain
			// without gaps.
			legs[i] = new double[][] {from, to};
			from = to;
		}
		return legs;
	}

	// =====================================================================
	// Judging Strikes
	// =====================================================================

	public static final class JUDGE {
		public static final double FORM = 62;
		public static final double END = 101;
		public static final double R = 9.0;
		public static final double SHATTER = 30;
		public static final int LASERS = 34;
		public static final int DEBRIS = 70;
		private JUDGE() {}
	}

	public record Laser(double born, double[] from, double[] d, double L,
			double burn, double width, double dur) {}

	public static Laser laserOf(int seed, int i) {
		double r0 = rand(seed, i, 80), r1 = rand(seed, i, 81), r2 = rand(seed, i, 82);
		double r3 = rand(seed, i, 83), r4 = rand(seed, i, 84);
		double r7 = rand(seed, i, 87), r9 = rand(seed, i, 89), r10 = rand(seed, i, 90);
		// Birth ticks lie in [0, 59). The 0.55 power pushes them later.
		double born = Math.pow(r0, 0.55) * 59.0;
		double ang = r1 * Math.PI * 2.0, rad = 3.2 * Math.sqrt(r2);
		// The centre is uniform over a disc of radius 3.2, which is why the sqrt is used, and at a
		// height of 1.2 to 3.6.
		double[] c = {Math.cos(ang) * rad, 1.2 + 2.4 * r3, Math.sin(ang) * rad};
		// Spreading index-based heights evenly gives even coverage of the sphere. The 0.92 factor
		// then flattens the direction a little, so d is not exactly unit length.
		double k = (i + 0.5) / JUDGE.LASERS;
		double y = 1.0 - 2.0 * k, ring = Math.sqrt(Math.max(0.0, 1.0 - y * y));
		double phi = i * 2.39996323 + r4 * 0.3; // golden-angle sphere
		double[] d = {ring * Math.cos(phi), y * 0.92, ring * Math.sin(phi)};
		double L = 12.0 + 12.0 * r7;
		// from is half a length back along d, so the beam is centred on c.
		double[] from = {c[0] - d[0] * L / 2, c[1] - d[1] * L / 2,
				c[2] - d[2] * L / 2};
		double burn = 63.0;
		return new Laser(born, from, d, L, burn, 0.04 + 0.04 * r9, 0.8 + 0.8 * r10);
	}
}
