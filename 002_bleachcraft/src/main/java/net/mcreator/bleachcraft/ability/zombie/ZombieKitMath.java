package net.mcreator.bleachcraft.ability.zombie;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

/**
 * Pure math for the Zombie kit — every tuning number, clip beat, and geometry
 * formula, kept free of world and entity state so it can be unit-tested.
 */
public final class ZombieKitMath {
	/** Server ticks per second. */
	public static final int TPS = 20;

	/** Marks a beat the clip does not have. */
	private static final double N = -1.0;

	private ZombieKitMath() {}

	public static int ticks(double seconds) {
		// Rounds to the nearest tick, so beats snap to the 50 ms grid. For example, 0.36 s is 7.2
		// and becomes 7, 1.07 s is 21.4 and becomes 21, and 0.35 s becomes 7.
		return (int) Math.round(seconds * TPS);
	}

	public static double perTick(double blocksPerSecond) {
		// At TPS 20, Z_SPEED 30 gives 1.5 blocks per tick, which is the crest step in crestPath.
		return blocksPerSecond / TPS;
	}

	/**
	 * The rig clips as events on the clip's own clock. Every beat is in ticks
	 * from clip start, or -1 where the clip has none.
	 */
	public record Clip(String name, int length, boolean loop, int armUp, int appear, int cut, int release, int impact,
			int settle, int bowBack) {
	}

	/** Ground height at (x, z), searched near hintY; not finite when there is no ground. */
	@FunctionalInterface
	public interface GroundProbe {
		double at(double x, double z, double hintY);
	}

	private static Clip clip(String name, double length, boolean loop, double armUp, double appear, double cut,
			double release, double impact, double settle, double bowBack) {
		// Length and beats all go through tick rounding. MUNCHY_CHOMP's 0.17 s loop becomes 3
		// ticks and its 0.12 s impact becomes 2.
		return new Clip(name, ticks(length), loop, beat(armUp), beat(appear), beat(cut), beat(release), beat(impact),
				beat(settle), beat(bowBack));
	}

	private static int beat(double seconds) {
		// Any negative value means the beat is absent, and -1 is what callers test for. Zero is a
		// real beat at the clip's first tick, as in HURT's impact and MUNCHY_FLY's armUp, so
		// "absent" must stay negative.
		return seconds < 0 ? -1 : ticks(seconds);
	}

	// ---------- clips ----------

	/** Bow held ready, 2s loop. */
	public static final Clip BOW_READY =
			clip("zombie_bow_ready", 2.00, true, N, N, N, N, N, N, N);
	/** Shot: arm up 0.10, release 0.36, settled 0.66. */
	public static final Clip BOW_SHOT =
			clip("zombie_bow_shot", 0.90, false, 0.10, N, N, 0.36, N, 0.66, N);
	/** Severance: arm up 0.15, cut 0.3, release 0.55, settled 0.8. */
	public static final Clip SEVERANCE =
			clip("zombie_severance", 1.00, false, 0.15, N, 0.3, 0.55, N, 0.8, 0.8);
	/** Graverobber's Wave: arm up 0.12, release 0.24, settled 0.62. */
	public static final Clip GRAVEROBBER_WAVE =
			clip("zombie_graverobber_wave", 0.90, false, 0.12, N, N, 0.24, N, 0.62, N);
	/** Munchy conjure: arm up 0.16, Munchy appears 0.25. */
	public static final Clip MUNCHY_CONJURE =
			clip("zombie_munchy_conjure", 0.50, false, 0.16, 0.25, N, N, N, N, N);
	/** Munchy flight, 0.4s loop. */
	public static final Clip MUNCHY_FLY =
			clip("zombie_munchy_fly", 0.40, true, 0.0, N, N, N, N, N, N);
	/** Munchy bite: impact 0.22, settled 0.46. */
	public static final Clip MUNCHY_BITE =
			clip("zombie_munchy_bite", 0.60, false, 0.0, N, N, N, 0.22, 0.46, 0.46);
	/** Shake: arm up 0.22, appear 0.80, settled 0.95. */
	public static final Clip DDBC_SHAKE =
			clip("zombie_ddbc_shake", 1.20, false, 0.22, 0.80, N, N, N, 0.95, 0.95);
	/** Recast: arm up 0.12, release 0.2, settled 0.39. */
	public static final Clip DDBC_RECAST =
			clip("zombie_ddbc_recast", 0.50, false, 0.12, N, N, 0.20, N, 0.39, N);
	/** Point command: arm up 0.13, release 0.2, settled 0.34. */
	public static final Clip CONTROL_POINT =
			clip("zombie_control_point", 0.50, false, 0.13, N, N, 0.20, N, 0.34, N);
	/** Summon command: arm up 0.15, appear and release 0.3, settled 0.43. */
	public static final Clip CONTROL_SUMMON =
			clip("zombie_control_summon", 0.60, false, 0.15, 0.30, N, 0.30, N, 0.43, N);
	/** Hurt flinch: impact at once, settled 0.22. */
	public static final Clip HURT =
			clip("zombie_hurt", 0.40, false, N, N, N, N, 0.00, 0.22, N);
	/** Puppet idle and walk loops. */
	public static final Clip PUPPET_IDLE =
			clip("zombie_puppet_idle", 2.00, true, N, N, N, N, N, N, N);
	public static final Clip PUPPET_WALK =
			clip("zombie_puppet_walk", 1.00, true, N, N, N, N, N, N, N);
	/** Out of the ground, settled 0.98. */
	public static final Clip RISE =
			clip("zombie_rise", 1.20, false, N, N, N, N, N, 0.98, N);
	/** Dead Boy clips: form, run, dance and pop. */
	public static final Clip DEAD_BOY_FORM =
			clip("dead_boy_form", 0.60, false, N, N, N, N, 0.32, N, N);
	public static final Clip DEAD_BOY_RUN =
			clip("dead_boy_run", 0.50, true, N, N, N, N, N, N, N);
	public static final Clip DEAD_BOY_DANCE =
			clip("dead_boy_dance", 1.00, true, N, N, N, N, N, N, N);
	/**
	 * The impact beat equals the clip length, both 5 ticks, so it lands on the clip's last tick.
	 */
	public static final Clip DEAD_BOY_POP =
			clip("dead_boy_pop", 0.25, false, N, N, N, N, 0.25, N, N);
	public static final Clip MUNCHY_FORM =
			clip("munchy_form", 0.30, false, N, N, N, N, 0.21, N, N);
	/** Mouth flap loop. */
	public static final Clip MUNCHY_CHOMP =
			clip("munchy_chomp", 0.17, true, N, N, N, N, 0.12, N, N);
	/** Skull bite: impact 0.24. */
	public static final Clip MUNCHY_SKULL_BITE =
			clip("munchy_bite", 0.35, false, N, N, N, N, 0.24, N, N);

	// ---------- named beats the handlers read ----------

	/** Wave: when the field starts. */
	public static final int WAVE_START = ticks(0.12);
	/** Beats of the shake clip. */
	public static final int[] DDBC_SHAKE_BEATS = {
			ticks(0.36), ticks(0.50), ticks(0.64), ticks(0.78)};
	/** Jerks of the rise clip. */
	public static final int[] RISE_JERKS = {ticks(0.18), ticks(0.34), ticks(0.58)};
	/** Severance: when the splatter fires. */
	public static final int SEVERANCE_SPLATTER = ticks(0.58);
	/** Shake: when the skedaddle fires. */
	public static final int DDBC_SKEDADDLE = ticks(1.07);
	/** Munchy: when the chomp starts. */
	public static final int MUNCHY_CHOMP_START = ticks(0.35);
	/** Munchy: when the skulls come out. */
	public static final int MUNCHY_SKULLS_OUT = ticks(0.18);
	/** Munchy: lead of the wings, in ticks. */
	public static final int MUNCHY_WINGS_LEAD = 1;
	/** Munchy: lead of the bite, in ticks. */
	public static final int MUNCHY_BITE_LEAD = ticks(0.22);

	/** The clips {@link #clipNamed} can find. */
	public static final Clip[] CLIPS = {BOW_READY, BOW_SHOT, SEVERANCE, GRAVEROBBER_WAVE,
			MUNCHY_CONJURE, MUNCHY_FLY, MUNCHY_BITE, DDBC_SHAKE, DDBC_RECAST, CONTROL_POINT,
			CONTROL_SUMMON, HURT, PUPPET_IDLE, PUPPET_WALK, RISE};

	public static Clip clipNamed(String name) {
		for (Clip c : CLIPS)
			if (c.name().equals(name))
				return c;
		// Only clips listed in CLIPS are found. The Dead Boy and Munchy form, chomp and skull-bite
		// clips return null here, as does any unknown name.
		return null;
	}

	// ---------- Zombie Juice store (core mechanic) ----------

	/** Max Zombie Juice stacks. */
	public static final int STACK_CAP = 10;

	/** Stack decay time. */
	public static final int STACK_DECAY = ticks(30);

	/** HP fraction for a conversion. */
	public static final double CONVERT_HP = 0.1;

	/** Delay before a conversion. */
	public static final int CONVERT_DELAY = ticks(0.35);

	// ---------- converted zombies ----------

	/** How long a converted zombie lasts. */
	public static final int ZOMBIE_LIFE = ticks(30);

	/** Zombie Juice stacks per stain. */
	public static final int STACKS_PER_STAIN = 2;

	/** Delay before a zombie rises. */
	public static final int RISE_DELAY = ticks(0.4);

	/** Health fraction a risen zombie gets. */
	public static final double RISE_HP = 0.5;

	/** The most zombies the roster can hold. */
	public static final int ROSTER_CAP = 10;

	/** Chance of a splatter. */
	public static final double SPLATTER_CHANCE = 0.1;

	/** Splatter reach. */
	public static final double SPLATTER_RANGE = 6;

	/** Drops per splatter. */
	public static final int SPLATTER_DROPS = 8;

	/** Flight time of a splatter drop. */
	public static final int SPLATTER_FLIGHT = ticks(0.35);

	/** Heal from flesh. */
	public static final double FLESH_HEAL = 20;

	/** Max VP. */
	public static final int VP_MAX = 3;

	/** Reach of the control commands. */
	public static final double CONTROL_RANGE = 24;

	/** Stains a stack count makes, with the count clamped to 0..STACK_CAP. */
	public static int stains(int stacks) {
		// Clamps before dividing, and integer division drops an odd stack. For example, 7 gives 3,
		// 15 is capped to 10 and gives 5, and a negative count gives 0.
		return Math.max(0, Math.min(STACK_CAP, stacks)) / STACKS_PER_STAIN;
	}

	public static final int CONTROL_GATE = ticks(3.0);

	public static final int DISMISS_COOLDOWN = ticks(30);

	/** HP fraction per summoned zombie. */
	public static final double HP_PER_SUMMONED = 0.02;

	/** Stored HP fraction regenerated per second. */
	public static final double STORED_REGEN_PER_SECOND = 0.01;

	// ================= X =================

	public static final int X_COOLDOWN = ticks(15);

	/** Root duration. */
	public static final int X_ROOT = ticks(1.0);

	public static final double X_DAMAGE = 15;

	/** Blast reach. */
	public static final double X_RANGE = 18;

	/** Full width of the fan, in degrees. */
	public static final double X_FAN_DEG = 75;

	/** Arrival speed in blocks per second; see {@link #arrivalTicks}. */
	public static final double X_ARRIVAL_SPEED = 24;

	/** Blood drops per shot. */
	public static final int X_DROPS = 32;

	public static final int X_SPRAY = ticks(0.22);

	/** How long the floor splats last. */
	public static final int X_FLOOR_SPLATS = ticks(2.5);

	/** Speed range of the drops. */
	public static final double X_DROP_SPEED_MIN = 7;
	public static final double X_DROP_SPEED_MAX = 16;

	/**
	 * Ticks to cover {@code distance} at {@link #X_ARRIVAL_SPEED}, at least one,
	 * so a nearer target is hit sooner.
	 */
	public static int arrivalTicks(double distance) {
		// Negative distances count as 0 and the result is at least 1 tick. Ceil keeps the blast
		// from arriving faster than X_ARRIVAL_SPEED. For example, 18 blocks is 18/24*20 = 15
		// ticks, and 0 blocks is 1 tick.
		return Math.max(1, (int) Math.ceil(Math.max(0, distance) / X_ARRIVAL_SPEED * TPS));
	}

	/**
	 * Is {@code point} within {@code range} of {@code origin} and inside
	 * {@code fanDeg} of the (horizontal) {@code aim} angle? A point beyond
	 * {@code range} is never hit however lenient the angle.
	 */
	public static boolean inFan(net.minecraft.world.phys.Vec3 origin, net.minecraft.world.phys.Vec3 aim,
			net.minecraft.world.phys.Vec3 point, double fanDeg, double range) {
		var to = point.subtract(origin);
		var flat = Math.hypot(to.x, to.z);
		// The range test uses the full 3D distance, while the angle test below uses only x and z.
		if (to.length() > range)
			return false;
		// A point straight above or below the origin has no horizontal bearing. It is accepted,
		// since it already passed the range test.
		if (flat < 1e-6)
			return to.length() <= range; // directly on/under the origin
		var ax = aim.x;
		var az = aim.z;
		var alen = Math.hypot(ax, az);
		// An aim with no horizontal part, looking straight up or down, hits nothing off the
		// vertical line.
		if (alen < 1e-9)
			return false;
		var cos = (to.x * ax + to.z * az) / (flat * alen);
		// Compares against the cosine of half the fan. At 75° that is cos 37.5° ≈ 0.793. The 1e-9
		// slack keeps points exactly on the edge inside despite rounding. A fan of 360° or more
		// accepts every point in range.
		return cos >= Math.cos(Math.toRadians(fanDeg * 0.5)) - 1e-9;
	}

	/** The nearest index among {@code points} inside the fan, or -1 when none. */
	public static int firstInFan(net.minecraft.world.phys.Vec3 origin, net.minecraft.world.phys.Vec3 aim,
			java.util.List<net.minecraft.world.phys.Vec3> points, double fanDeg, double range) {
		// Picks by 3D distance. An empty list or no match returns -1. The strict "<" below keeps
		// the earlier index on ties.
		var best = -1;
		var bestD = Double.MAX_VALUE;
		for (var i = 0; i < points.size(); i++) {
			var p = points.get(i);
			if (!inFan(origin, aim, p, fanDeg, range))
				continue;
			var d = p.distanceTo(origin);
			if (d < bestD) {
				bestD = d;
				best = i;
			}
		}
		return best;
	}

	// ================= Z — Severance =================

	public static final int Z_COOLDOWN = ticks(22);
	public static final int Z_ROOT = ticks(2.0);

	/** Base damage of the cut. */
	public static final double Z_DAMAGE = 24;

	/** Forward reach of the line. */
	public static final double Z_RANGE = 24;

	/** Forward travel speed of the crescent. */
	public static final double Z_SPEED = 30;

	/** Lane width of the cut. */
	public static final double Z_LANE = 1.5;

	/** Hit reach of the cut. */
	public static final double Z_HIT_REACH = 1.25;

	/** Start offset of the first crest. */
	public static final double Z_START = 1.0;

	/** Steepest step a crest accepts. */
	public static final double Z_MAX_STEP = 1.0;

	/** Bones per block of crest. */
	public static final double Z_BONES_PER_BLOCK = 2.5;

	/** Forward lean of the puppet's body into the strike. */
	public static final double Z_LEAN_DEG = 20;

	/** Crest erupt, hold and sink timings. */
	public static final double Z_ERUPT = 0.1;

	public static final double Z_HOLD = 0.03;

	public static final double Z_SINK = 0.25;

	/**
	 * One crest step of {@code perTick} blocks along the horizontal part of
	 * {@code dir} (pitch flattened out).
	 */
	public static Vec3 crestStep(Vec3 pos, Vec3 dir, double perTick) {
		// Flattening makes the step length independent of pitch. A vertical dir steps along +z.
		var flat = flat(dir);
		return pos.add(flat.scale(perTick));
	}

	/**
	 * Whether a crest may advance to {@code nextY} from {@code lastY}: there must
	 * be ground, no more than a block up or down.
	 */
	public static boolean groundHolds(double lastY, double nextY) {
		// A rise or drop of exactly one block passes despite float error. NaN or infinite heights
		// from the probe always fail.
		return Double.isFinite(nextY) && Math.abs(nextY - lastY) <= 1.000001;
	}

	/**
	 * The crest's path: fixed-size steps from {@code start} up to {@code range}
	 * along the horizontal line, each set on the ground probed near the last
	 * height; a step the ground can't hold ends the path.
	 */
	public static List<Vec3> crestPath(Vec3 start, Vec3 dir, double range, GroundProbe ground) {
		List<Vec3> path = new ArrayList<>();
		var step = perTick(Z_SPEED);
		// The start point is moved onto the probed ground. With no ground there, the path is
		// empty.
		var y0 = ground.at(start.x, start.z, start.y);
		if (!Double.isFinite(y0))
			return path;
		var at = new Vec3(start.x, y0, start.z);
		path.add(at);
		// The 1e-9 guard stops accumulated rounding from adding a near-zero extra step. With range
		// 24 and step 1.5 there are 16 steps, giving 17 points.
		for (double travelled = 0; travelled + 1e-9 < range;) {
			// The last step is shortened to land exactly on range. For range 10 that is six 1.5
			// steps, then one 1.0 step.
			var s = Math.min(step, range - travelled);
			var next = crestStep(at, dir, s);
			// Probing near the previous height lets the crest follow slopes and stairs.
			var y = ground.at(next.x, next.z, at.y);
			if (!groundHolds(at.y, y))
				break;
			at = new Vec3(next.x, y, next.z);
			path.add(at);
			// A range of 0 or less never enters the loop, so the path is just the start point.
			travelled += s;
		}
		return path;
	}

	/** Horizontal distance from {@code p} to the segment a→b (x/z only). */
	public static double flatDistanceToSegment(Vec3 a, Vec3 b, Vec3 p) {
		var dx = b.x - a.x;
		var dz = b.z - a.z;
		var len2 = dx * dx + dz * dz;
		// When a and b coincide (len2 ≈ 0), t is 0 and the distance is measured to a.
		var t = len2 < 1e-12 ? 0.0 : ((p.x - a.x) * dx + (p.z - a.z) * dz) / len2;
		// Clamping t measures to the nearer endpoint for points beyond either end of the segment.
		t = Math.max(0, Math.min(1, t));
		var cx = a.x + dx * t - p.x;
		var cz = a.z + dz * t - p.z;
		return Math.sqrt(cx * cx + cz * cz);
	}

	// ================= G =================

	public static final int G_COOLDOWN = ticks(13);

	/** Root duration. */
	public static final int G_ROOT = ticks(1.0);

	/** Flight time of the dash. */
	public static final int G_FLIGHT = ticks(0.45);

	public static final double G_DAMAGE = 32;

	/** Dash reach. */
	public static final double G_RANGE = 16;

	public static final double G_CHOMPS_PER_SECOND = 6;

	/** Contact reach. */
	public static final double G_CONTACT = 1.4;

	/** Stop this far short of the target. */
	public static final double G_STOP_SHORT = 1;

	/** Per-tick velocity to get from {@code from} to {@code to} in
	 * {@code travelTicks} (at least one); zero if already there. */
	public static Vec3 dashStep(Vec3 from, Vec3 to, int travelTicks) {
		// travelTicks of 0 or less counts as 1, so the whole move happens in one tick. For
		// example, 12 blocks over G_FLIGHT's 9 ticks is about 1.33 blocks per tick.
		return to.subtract(from).scale(1.0 / Math.max(1, travelTicks));
	}

	/** The point from {@code from} toward {@code target}, stopping
	 * {@code stopShort} short but never past {@code range}; {@code from} itself
	 * when already on the target. */
	public static Vec3 flightGoal(Vec3 from, Vec3 target, double stopShort, double range) {
		var to = target.subtract(from);
		var len = to.length();
		if (len < 1e-9)
			return from;
		// Never negative, and never beyond range. A target 10 away with stopShort 1 gives 9. A
		// target 30 away with range 16 gives 16, with no stopping short. A target 0.5 away gives
		// 0, so the result is from.
		var reach = Math.min(range, Math.max(0, len - stopShort));
		return from.add(to.scale(reach / len));
	}

	// ================= R =================

	public static final int R_COOLDOWN = ticks(40);

	/** How long a pinned enemy is rooted. */
	public static final int R_PIN_ROOT = ticks(3.0);

	public static final double R_DAMAGE = 35;

	public static final double R_RADIUS = 6;

	public static final double R_PIN_DAMAGE = 25;

	/** Furthest the skull can be aimed. */
	public static final double R_TARGET_RANGE = 24;

	/** Dead Boys per cast. */
	public static final int R_BOYS = 4;

	public static final int R_PIN_HOME = ticks(0.40);

	/** The outer two skulls are drawn mirrored. */
	public static boolean skullFlipped(int index) {
		// Indices 0 and 3 are the outer entries of the four DEAD_BOY_SPAWN offsets, at x -2.0 and
		// 2.0.
		return index == 0 || index == 3;
	}

	/**
	 * A horizontal step from {@code pos} toward {@code goal}, at most
	 * {@code perTick} long; zero when already there.
	 */
	public static net.minecraft.world.phys.Vec3 homingVelocity(net.minecraft.world.phys.Vec3 pos,
			net.minecraft.world.phys.Vec3 goal, double perTick) {
		// y is dropped, so homing never moves vertically.
		var to = new net.minecraft.world.phys.Vec3(goal.x - pos.x, 0, goal.z - pos.z);
		var len = to.length();
		if (len < 1e-9)
			return net.minecraft.world.phys.Vec3.ZERO;
		// Capping at len means the final step lands exactly on the goal instead of overshooting.
		return to.scale(Math.min(perTick, len) / len);
	}

	/** True only the first time {@code enemy} is added to {@code damaged}. */
	public static boolean firstExplosionHit(java.util.Set<java.util.UUID> damaged,
			java.util.UUID enemy) {
		// The null test comes first, so null is never added and never counts. Set.add returns
		// false for a repeat, giving one hit per enemy per set.
		return enemy != null && damaged.add(enemy);
	}

	/** Whether a recast is open: after the first pop and no later than
	 * {@link #R_RECAST_WINDOW} after the last. */
	public static boolean recastOpen(long firstPop, long lastPop, long now) {
		// A negative firstPop means no pop yet. The window end is inclusive. For example, with
		// lastPop 100 it stays open through tick 140.
		return firstPop >= 0 && now >= firstPop && now <= lastPop + R_RECAST_WINDOW;
	}

	/** Spawn offsets of the Dead Boys. */
	public static final double[][] DEAD_BOY_SPAWN = {
			{-2.0, 0.6}, {-0.7, 1.2}, {0.7, 1.2}, {2.0, 0.6}};

	/**
	 * This is not a compile-time constant, so it is set in declaration order. recastOpen reads it
	 * only after class initialization, when it holds 40.
	 */
	public static final int R_RECAST_WINDOW = ticks(2);

	public static final int R_BONES_PER_BOY = 4;

	public static final double DEAD_BOY_HP = 70;

	public static final double DEAD_BOY_SPEED = 9;

	/** How close a mark must be for a Dead Boy to pop. */
	public static final double DEAD_BOY_POP_REACH = 1.2;

	/** How long a Dead Boy lasts. */
	public static final int DEAD_BOY_LIFE = ticks(6.0);

	/** Length of the pop. */
	public static final int DEAD_BOY_POP_TICKS = ticks(0.25);

	// ---------- screen shakes ----------

	public record Shake(double radius, int ticks, double intensity) {
	}

	public static final Shake SHAKE_Z_HIT = new Shake(12.0, ticks(0.2), 0.3);
	public static final Shake SHAKE_G_BITE = new Shake(16.0, ticks(0.4), 0.75);
	public static final Shake SHAKE_R_POP = new Shake(20.0, ticks(0.3), 0.55);
	public static final Shake SHAKE_R_POP_SHOT = new Shake(20.0, ticks(0.3), 0.3);
	public static final Shake SHAKE_R_PIN = new Shake(20.0, ticks(0.4), 0.85);

	public static final double CUE_RADIUS = 160.0;

	/** The horizontal unit direction of {@code dir}; +z when it has none. */
	public static Vec3 flat(Vec3 dir) {
		var f = new Vec3(dir.x, 0.0, dir.z);
		// Same +z fallback as crestStep, so a vertical direction still yields a unit vector.
		return f.lengthSqr() < 1e-12 ? new Vec3(0.0, 0.0, 1.0) : f.normalize();
	}

	// ---------- sounds ----------

	public record Sound(String event, float pitch, float volume) {
	}

	/** A sound event named {@code "zombie_" + beat}. */
	private static Sound s(String beat, double pitch, double volume) {
		// The prefix is added here, so s("root", …) names the event "zombie_root".
		return new Sound("zombie_" + beat, (float) pitch, (float) volume);
	}

	/**
	 * Map keys are not event names. The four root_* keys share "zombie_root" at different pitches,
	 * and "skedaddle" maps to "zombie_skedaddle_cut", so look sounds up by key. Map.ofEntries
	 * throws on a duplicate key, and the map cannot be modified.
	 */
	public static final Map<String, Sound> SOUNDS = Map.ofEntries(
			Map.entry("convert_burst", s("convert_burst", 0.85, 1.0)),
			Map.entry("convert_crunch", s("convert_crunch", 0.75, 0.5)),
			Map.entry("zombie_end", s("end", 0.8, 0.6)),
			Map.entry("immune", s("immune", 1.5, 0.4)),
			Map.entry("risen_out", s("risen_out", 1.0, 0.6)),
			Map.entry("risen_in", s("risen_in", 1.4, 0.6)),
			Map.entry("splatter", s("splatter", 1.2, 0.6)),
			Map.entry("splatter_land", s("splatter_land", 0.9, 0.45)),
			Map.entry("heal", s("heal", 0.85, 0.6)),
			Map.entry("palm_cut", s("palm_cut", 1.0, 0.8)),
			Map.entry("blood_splatter", s("blood_splatter", 1.0, 1.0)),
			Map.entry("spray_hit", s("spray_hit", 1.0, 0.7)),
			Map.entry("root_x", s("root", 0.8, 0.6)),
			Map.entry("root_z", s("root", 0.7, 0.7)),
			Map.entry("root_g", s("root", 0.9, 0.6)),
			Map.entry("root_r", s("root", 0.6, 0.7)),
			Map.entry("wave_cast", s("wave_cast", 1.1, 0.6)),
			Map.entry("wave_bones", s("wave_bones", 1.3, 0.45)),
			Map.entry("wave_hit", s("wave_hit", 0.9, 0.8)),
			Map.entry("munchy_in", s("munchy_in", 1.3, 0.6)),
			Map.entry("flight", s("flight", 1.3, 0.9)),
			Map.entry("bite", s("bite", 0.9, 1.0)),
			Map.entry("boys_in", s("boys_in", 1.4, 0.5)),
			Map.entry("skedaddle", s("skedaddle_cut", 1.0, 1.0)),
			Map.entry("boy_boom", s("boy_boom", 1.25, 0.5)),
			Map.entry("bones_lie", s("bones_lie", 1.5, 0.45)),
			Map.entry("recast", s("recast", 1.4, 0.5)),
			Map.entry("bones_fly", s("bones_fly", 1.6, 0.4)),
			Map.entry("pin", s("pin", 0.8, 1.0)),
			Map.entry("dismiss", s("dismiss", 1.0, 0.7)),
			Map.entry("summon", s("summon", 1.1, 0.7)),
			Map.entry("rise_crack1", s("rise_crack", 0.75, 0.4)),
			Map.entry("rise_crack2", s("rise_crack", 0.9, 0.4)),
			Map.entry("rise_crack3", s("rise_crack", 0.65, 0.4)),
			Map.entry("sink", s("sink", 1.3, 0.4)),
			Map.entry("bow_out", s("bow_out", 1.3, 0.5)),
			Map.entry("wings", s("wings", 1.1, 0.6)),
			Map.entry("chomp_hi", s("chomp", 1.4, 0.45)),
			Map.entry("chomp_lo", s("chomp", 1.2, 0.45)),
			Map.entry("skulls_out", s("skulls_out", 1.1, 0.5)),
			Map.entry("bow_back", s("bow_back", 1.0, 0.6)),
			Map.entry("shake1", s("shake", 0.9, 0.7)),
			Map.entry("shake2", s("shake", 1.0, 0.7)),
			Map.entry("shake3", s("shake", 1.1, 0.7)),
			Map.entry("shake4", s("shake", 1.0, 0.7)));
}
