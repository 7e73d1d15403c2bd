package net.mcreator.bleachcraft.combat.melee;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaFrame;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaMoves;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaMovesServer;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaTracks;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.lockon.TargetAssistProfiles;
import net.mcreator.bleachcraft.combat.lockon.TargetAssistResult;
import net.mcreator.bleachcraft.combat.lockon.TargetAssistService;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side helpers for Giralda M1 swings: hit lookup by clip, trigger windows, and the sweep
 * shapes used for kicks and lashes.
 */
final class GiraldaMelee {
	private GiraldaMelee() {}

	/**
	 * True while a released player is running any Giralda move other than an M1 or the release
	 * itself. Hard crowd control overrides.
	 */
	static boolean pausesString(ServerPlayer player) {
		if (player == null || !GiraldaMovesServer.released(player)) return false;
		if (CombatControlService.isHardCc(player)) return false;
		for (GiraldaMoves.Move move : GiraldaMoves.Move.values()) {
			// M1s and the release are skipped, so they never pause the string themselves.
			if (move.m1() || move == GiraldaMoves.Move.RELEASE) continue;
			// A move counts as running when its run start is anything other than Long.MIN_VALUE.
			if (GiraldaMovesServer.runStart(player.getUUID(), move) != Long.MIN_VALUE) return true;
		}
		return false;
	}

	/** True for a Giralda M1 swing, judged by its clip name. */
	static boolean isGiralda(MeleeComboTimeline.Swing swing) {
		return swing != null && isGiralda(swing.animation().name());
	}

	static boolean isGiralda(String clip) {
		GiraldaMoves.Move move = GiraldaMoves.Move.byClip(clip);
		return move != null && move.m1();
	}

	/**
	 * Kick side by hit index: 'R' for right kicks and right lashes, 'L' for left ones, '\0' for
	 * anything else or an index out of range.
	 */
	static char side(GiraldaMoves.Clip clip, int hitIndex) {
		if (clip == null || clip.by() == null || hitIndex < 0 || hitIndex >= clip.by().length) return '\0';
		return switch (clip.by()[hitIndex]) {
			case "right", "lashR" -> 'R';
			case "left", "lashL" -> 'L';
			default -> '\0';
		};
	}

	/** True when the hit at this index is a lash rather than a kick. */
	static boolean lash(GiraldaMoves.Clip clip, int hitIndex) {
		return clip != null && clip.by() != null
				&& hitIndex >= 0 && hitIndex < clip.by().length
				&& clip.by()[hitIndex].startsWith("lash");
	}

	/**
	 * The clip's hit index for the Nth hit that has a side, or -1 when there is none.
	 */
	static int hitIndex(String clip, int kickIndex) {
		GiraldaMoves.Clip c = GiraldaMoves.clip(clip);
		if (c == null || kickIndex < 0) return -1;
		int seen = 0;
		for (int i = 0; i < c.hits().length; i++) {
			if (side(c, i) == '\0') continue;
			// The post-increment compares before counting, so kickIndex 0 is the first sided hit.
			// Hits with no side are skipped: with by = {"right", "x", "left"}, kickIndex 1 gives
			// hit 2.
			if (seen++ == kickIndex) return i;
		}
		return -1;
	}

	/**
	 * The trigger band around hit {@code i}, clamped to the clip; lashes use a fixed 0.06s on
	 * each side, kicks use {@link #KICK_WINDOW}.
	 */
	static double[] window(String clip, int i) {
		GiraldaMoves.Clip c = GiraldaMoves.clip(clip);
		int hit = hitIndex(clip, i);
		// With no such hit, the window is the empty band {0, 0}.
		if (c == null || hit < 0) return new double[] { 0, 0 };
		double t = c.hits()[hit];
		boolean lash = lash(c, hit);
		double before = lash ? 0.06 : KICK_WINDOW[0];
		double after = lash ? 0.06 : KICK_WINDOW[1];
		// Clamped to the clip: a kick at 0.03s gives {0, 0.08} rather than {-0.02, 0.08}.
		return new double[] { Math.max(0, t - before), Math.min(c.length(), t + after) };
	}

	/** The authored travel across an animation-time span. */
	static double travel(String clip, double fromSeconds, double toSeconds) {
		GiraldaMoves.Clip c = GiraldaMoves.clip(clip);
		return c == null ? 0 : GiraldaMoves.travelAt(c, toSeconds) - GiraldaMoves.travelAt(c, fromSeconds);
	}

	/** How far a step may carry the player forward before it comes within 0.95 blocks of the
	 * target; unbounded without a live target. */
	static double stepLimit(Vec3 need, Vec3 toward, LivingEntity target) {
		if (target == null || !target.isAlive() || target.isRemoved()) return Double.POSITIVE_INFINITY;
		Vec3 delta = target.position().subtract(need);
		// This is a dot product on the horizontal plane; with a unit heading it is the forward
		// distance. A target 3 blocks ahead gives 2.05; a target behind or within 0.95 gives 0.
		return Math.max(0, delta.x * toward.x + delta.z * toward.z - 0.95);
	}

	/** Vanilla body yaw for a planar heading. */
	static float yaw(Vec3 facing) {
		// Facing (0, 0, 1) gives 0 degrees, and facing (-1, 0, 0) gives 90.
		return (float) Math.toDegrees(Math.atan2(-facing.x, facing.z));
	}

	/**
	 * The sweep samples over one animation-time span. Kicks sample the shin beam; lashes sample
	 * the server-owned lash shapes instead.
	 */
	static List<MeleeWeaponSweep.Sample> samples(ServerPlayer player, String clip, int hit,
			double fromSeconds, double toSeconds, Vec3 need, float yaw) {
		int index = hitIndex(clip, hit);
		if (lash(GiraldaMoves.clip(clip), index)) {
			return lashSamples(player, clip, index, fromSeconds, toSeconds);
		}
		return samples(clip, hit, fromSeconds, toSeconds, need, yaw);
	}

	/** Server lash shapes turned into sweep samples. */
	static List<MeleeWeaponSweep.Sample> lashSamples(ServerPlayer player, String clip,
			int hit, double fromSeconds, double toSeconds) {
		List<GiraldaMovesServer.LashShape> shapes = GiraldaMovesServer.lashShapes(player,
				GiraldaMoves.Move.byClip(clip), hit, fromSeconds, toSeconds);
		List<MeleeWeaponSweep.Sample> out = new ArrayList<>(shapes.size());
		for (GiraldaMovesServer.LashShape shape : shapes) {
			MeleeWeaponSweep.Pose pose = lashPose(shape);
			// The x20 matches the seconds-to-ticks scaling of the shin samples. Shapes with no
			// pose are dropped.
			if (pose != null) out.add(new MeleeWeaponSweep.Sample(shape.c() * 20.0, pose));
		}
		return out;
	}

	/** One server-owned lash sample rebuilt as a chain of boxes, plus a box at the mouth. */
	static MeleeWeaponSweep.Pose lashPose(GiraldaMovesServer.LashShape shape) {
		double[][] pts = shape.pts();
		// Fewer than two points make no segment.
		if (pts == null || pts.length < 2) return null;
		List<BawaBox> boxes = new ArrayList<>(pts.length);
		List<Vec3> grips = new ArrayList<>(pts.length);
		for (int i = 0; i + 1 < pts.length; i++) {
			Vec3 a = new Vec3(pts[i][0], pts[i][1], pts[i][2]);
			Vec3 b = new Vec3(pts[i + 1][0], pts[i + 1][1], pts[i + 1][2]);
			Vec3 axis = b.subtract(a);
			double len = axis.length();
			// A zero-length segment falls back to the up axis, so the frame below stays defined.
			Vec3 n = len > 1.0E-6 ? axis.scale(1.0 / len) : new Vec3(0, 1, 0);
			// The helper is kept away from parallel to n, so the cross product cannot vanish.
			Vec3 helper = Math.abs(n.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
			Vec3 right = n.cross(helper).normalize();
			Vec3 up = right.cross(n).normalize();
			// This reads radii at i and i + 1, so radii needs at least as many entries as pts.
			double r = Math.max(shape.radii()[i], shape.radii()[i + 1]) + LASH_TOUCH;
			Vec3 c = a.add(b).scale(0.5);
			boxes.add(new BawaBox("giralda_lash", c, right.scale(r),
					n.scale(Math.max(0.001, len * 0.5)), up.scale(r)));
			grips.add(c);
		}
		if (shape.mouth() != null) {
			Vec3 tip = new Vec3(shape.mouth()[0], shape.mouth()[1], shape.mouth()[2]);
			boxes.add(new BawaBox("giralda_lash_mouth", tip,
					new Vec3(LASH_TOUCH, 0, 0), new Vec3(0, LASH_TOUCH, 0), new Vec3(0, 0, LASH_TOUCH)));
			grips.add(tip);
		}
		return new MeleeWeaponSweep.Pose(boxes, grips);
	}

	/**
	 * The shin-beam sweep samples over an animation-time span, taken every {@link #SAMPLE_STEP};
	 * the last sample lands on {@code toSeconds} exactly.
	 */
	static List<MeleeWeaponSweep.Sample> samples(String clip, int hit,
			double fromSeconds, double toSeconds, Vec3 need, float yaw) {
		GiraldaTracks.Track track = GiraldaTracks.track(clip);
		char side = side(GiraldaMoves.clip(clip), hitIndex(clip, hit));
		// Written as !(to > from) so that NaN bounds are also rejected.
		if (track == null || side == '\0' || !(toSeconds > fromSeconds)) return List.of();
		// A 0.02s span gives ceil(4.8) = 5 intervals, which makes 6 samples including both ends.
		int n = Math.max(1, (int) Math.ceil((toSeconds - fromSeconds) / SAMPLE_STEP));
		List<MeleeWeaponSweep.Sample> out = new ArrayList<>(n + 1);
		for (int i = 0; i <= n; i++) {
			// Times are interpolated instead of stepped, so the last sample is exactly toSeconds
			// and no error accumulates.
			double seconds = fromSeconds + (toSeconds - fromSeconds) * i / n;
			MeleeWeaponSweep.Pose pose = pose(track.sample(seconds), side, need, yaw);
			if (pose != null) out.add(new MeleeWeaponSweep.Sample(seconds * 20.0, pose));
		}
		return out;
	}

	/** One frame's shin beam as chained boxes, all gripped at the knee. */
	static MeleeWeaponSweep.Pose pose(GiraldaTracks.Sample frame, char side,
			Vec3 need, float yaw) {
		double[] a = frame.shin(side, 0.40);
		double[] b = frame.shin(side, 1.12);
		double[] knee = frame.knee(side);
		// The knee is optional and falls back to the lower shin point for the grip.
		if (a == null || b == null) return null;
		Vec3 lo = GiraldaFrame.toWorld(a, need, yaw);
		Vec3 hi = GiraldaFrame.toWorld(b, need, yaw);
		Vec3 delta = hi.subtract(lo);
		double len = delta.length();
		// A near-zero beam has no usable direction.
		if (len < 1.0E-4) return null;
		Vec3 n = delta.scale(1.0 / len);
		Vec3 grip = GiraldaFrame.toWorld(knee != null ? knee : a, need, yaw);
		Vec3 helper = Math.abs(n.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
		Vec3 right = n.cross(helper).normalize();
		Vec3 up = right.cross(n).normalize();

		// A 0.72-block beam becomes ceil(2.88) = 3 boxes of 0.24 each.
		int segments = Math.max(1, (int) Math.ceil(len / SEGMENT));
		List<BawaBox> boxes = new ArrayList<>(segments);
		List<Vec3> grips = new ArrayList<>(segments);
		for (int i = 0; i < segments; i++) {
			Vec3 a0 = lo.add(n.scale(len * i / segments));
			Vec3 b0 = lo.add(n.scale(len * (i + 1) / segments));
			boxes.add(new BawaBox("giralda_shin", a0.add(b0).scale(0.5), right.scale(SHIN_HALF_WIDTH),
					b0.subtract(a0).scale(0.5), up.scale(SHIN_HALF_WIDTH)));
			// Every box shares the knee grip.
			grips.add(grip);
		}
		return new MeleeWeaponSweep.Pose(boxes, grips);
	}

	/**
	 * Server M1 entry: pick a melee-assist target, run the swing's
	 * {@link GiraldaMovesServer#m1Swing}, and hand back the target.
	 */
	static LivingEntity onSwingStart(ServerPlayer player, MeleeComboTimeline.Swing swing) {
		if (player == null || !isGiralda(swing)) return null;
		GiraldaMoves.Move move = GiraldaMoves.Move.byClip(swing.animation().name());
		TargetAssistResult result = TargetAssistService.selectTarget(player,
				TargetAssistProfiles.melee(MeleeProfiles.playerRange(swing.profile()),
						swing.profile().halfAngle()));
		// With no assisted target, m1Swing still runs, with null.
		LivingEntity target = result != null && result.isPresent() ? result.getTarget() : null;
		GiraldaMovesServer.m1Swing(player, move, target);
		return target;
	}

	/** Server hit: apply the kick or lash to the connected target. */
	static void onHit(ServerPlayer player, MeleeComboTimeline.Swing swing, int kickIndex,
			LivingEntity target, Vec3 need) {
		if (player == null || !isGiralda(swing) || target == null || need == null) return;
		GiraldaMoves.Move move = GiraldaMoves.Move.byClip(swing.animation().name());
		int hit = hitIndex(swing.animation().name(), kickIndex);
		// A kick index with no matching sided hit is ignored.
		if (hit >= 0) GiraldaMovesServer.m1Hit(player, target, move, hit, need);
	}
	static final double SHIN_HALF_WIDTH = 0.15;
	static final double SHIN_FROM = 0.40, SHIN_TO = 1.12;

	/** Sweep box segment length along the shin. */
	static final double SEGMENT = 0.25;

	/**
	 * 240 samples per second, which is 12 per 20-tick second's tick.
	 */
	static final double SAMPLE_STEP = 1.0 / 240.0;

	/** Kick window before and after its hit time, in seconds. */
	static final double[] KICK_WINDOW = { 0.05, 0.05 };

	/** Padding added around lash segments and the mouth box. */
	static final double LASH_TOUCH = 0.07500000000000004;
}
