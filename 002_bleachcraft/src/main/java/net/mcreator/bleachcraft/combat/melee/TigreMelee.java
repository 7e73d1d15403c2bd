/*
 * Turns tigre M1 combo swings into hit geometry and client notifications. For each clip and hit
 * frame it picks the striking part (one blade, both blades, the braid or a kicking leg), derives a
 * hit time window, samples the animation track across it and builds chains of oriented boxes along
 * that part. Swing start selects an assist target and broadcasts a cast with a fresh id, and a
 * landed hit broadcasts an event carrying the same id.
 */
package net.mcreator.bleachcraft.combat.melee;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.ability.arrancar.tigre.TigreFrame;
import net.mcreator.bleachcraft.ability.arrancar.tigre.TigreMoves;
import net.mcreator.bleachcraft.ability.arrancar.tigre.TigreTracks;
import net.mcreator.bleachcraft.combat.lockon.TargetAssistProfiles;
import net.mcreator.bleachcraft.combat.lockon.TargetAssistResult;
import net.mcreator.bleachcraft.combat.lockon.TargetAssistService;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.mcreator.bleachcraft.network.TigreMovePayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

final class TigreMelee {
	static final double BLADE_HALF_WIDTH = 0.18;
	static final double LEG_HALF_WIDTH = 0.22;
	static final double BRAID_HALF_WIDTH = 0.20;
	static final double EDGE = 0.25;
	static final double BRAID_RUN = 1.2;
	static final double SEGMENT = 0.5;
	static final double STEP_SHORT = 0.65;
	static final double SAMPLE_STEP = 0.004166666666666667;
	static final double[] BLADE_WINDOW = {
			0.060, 0.050
	};
	static final double[] BRAID_WINDOW = {
			0.080, 0.080
	};
	static final double[] KICK_WINDOW = {
			0.050, 0.050
	};
	static final double HIP_SIDE = 0.125;
	static final double HIP_HEIGHT = 0.75;
	/**
	 * M1 cast ids count upward from just above this base and wrap back to it rather than
	 * overflowing.
	 */
	static final int M1_CAST_BASE = 0x4000_0000;

	private static int m1Casts = M1_CAST_BASE;

	enum Striker {
		RIGHT, LEFT, BOTH, BRAID, KICK
	}

	private TigreMelee() {
	}

	static boolean isTigre(MeleeComboTimeline.Swing swing) {
		return swing != null && isTigre(swing.animation().name());
	}

	static boolean isTigre(String clip) {
		var move = TigreMoves.Move.byClip(clip);
		return move != null && move.m1();
	}

	static Striker striker(String clip, int frame) {
		return switch (clip == null ? "" : clip) {
			case "tigre_m1_1" -> Striker.RIGHT;
			case "tigre_m1_2" -> Striker.LEFT;
			case "tigre_m1_3" -> Striker.BRAID;
			case "tigre_m1_4" -> Striker.KICK;
			// The fifth clip swings both blades on its first hit frame and the braid on every
			// later one.
			case "tigre_m1_5" -> frame == 0 ? Striker.BOTH : Striker.BRAID;
			default -> Striker.BOTH;
		};
	}

	static double[] window(String clip, int frame) {
		var facts = TigreMoves.clip(clip);
		// An unknown clip or out-of-range frame gives an empty {0, 0} window.
		if (facts == null || frame < 0 || frame >= facts.hits().length)
			return new double[] {
					0.0, 0.0
			};
		double hit = facts.hits()[frame];
		var w = switch (striker(clip, frame)) {
			case BRAID -> BRAID_WINDOW;
			case KICK -> KICK_WINDOW;
			default -> BLADE_WINDOW;
		};
		// The window runs from hit minus the lead to hit plus the trail, clamped to the clip: a
		// blade hit at 0.40 s gives {0.34, 0.45}.
		return new double[] {
				Math.max(0.0, hit - w[0]), Math.min(facts.length(), hit + w[1])
		};
	}

	static double stepLimit(Vec3 feet, Vec3 forward, LivingEntity target) {
		if (target == null || !target.isAlive() || target.isRemoved())
			return Double.POSITIVE_INFINITY;
		Vec3 to = target.position().subtract(feet);
		// Horizontal projection of the offset to the target onto forward, minus STEP_SHORT and
		// floored at zero: a target 2.0 ahead allows 1.35 of step, and no live target means no
		// limit.
		return Math.max(0.0, to.x * forward.x + to.z * forward.z - STEP_SHORT);
	}

	static double travel(String clip, double from, double to) {
		var facts = TigreMoves.clip(clip);
		if (facts == null)
			return 0.0;
		// Root travel covered between the two clip times, as the difference of the cumulative
		// travel at each.
		return TigreMoves.travelAt(facts, to) - TigreMoves.travelAt(facts, from);
	}

	static float yaw(Vec3 forward) {
		// Minecraft yaw convention: forward (0, 0, 1) gives 0 degrees and (-1, 0, 0) gives 90.
		return (float) Math.toDegrees(Math.atan2(-forward.x, forward.z));
	}

	static List<MeleeWeaponSweep.Sample> samples(String clip, int frame, double from, double to, Vec3 feet,
			float yawDeg) {
		var track = TigreTracks.track(clip);
		if (track == null || to <= from)
			return List.of();
		double[] root = track.sample(to).rootPos();
		// Anchors the clip so the track root at the window end sits on the feet; without root data
		// the feet are used as the origin directly.
		Vec3 origin = root == null ? feet : feet.subtract(TigreFrame.toWorld(root, Vec3.ZERO, yawDeg));
		var striker = striker(clip, frame);
		int n = Math.max(1, (int) Math.ceil((to - from) / SAMPLE_STEP));
		List<MeleeWeaponSweep.Sample> out = new ArrayList<>(n + 1);
		for (int i = 0; i <= n; ++i) {
			double c = from + (to - from) * i / n;
			MeleeWeaponSweep.Pose pose = pose(striker, track.sample(c), origin, yawDeg);
			if (pose != null)
				out.add(new MeleeWeaponSweep.Sample(c * 20.0, pose));
		}
		return out;
	}

	static MeleeWeaponSweep.Pose pose(Striker striker, TigreTracks.Sample s, Vec3 origin, float yawDeg) {
		List<BawaBox> boxes = new ArrayList<>();
		List<Vec3> grips = new ArrayList<>();
		switch (striker) {
			case RIGHT -> blade(s.right(0), s.right(1), s.right(2), origin, yawDeg, boxes, grips);
			case LEFT -> blade(s.left(0), s.left(1), s.left(2), origin, yawDeg, boxes, grips);
			case BOTH -> {
				blade(s.right(0), s.right(1), s.right(2), origin, yawDeg, boxes, grips);
				blade(s.left(0), s.left(1), s.left(2), origin, yawDeg, boxes, grips);
			}
			case BRAID -> {
				// The braid box runs from point 4 past point 5 to 1.2 times their distance; point
				// 0 is the grip, or the joint when it is missing.
				double[] joint = s.braid(4);
				double[] end = s.braid(5);
				double[] head = s.braid(0);
				if (joint != null && end != null) {
					double[] far = new double[3];
					for (int k = 0; k < 3; ++k)
						far[k] = joint[k] + (end[k] - joint[k]) * BRAID_RUN;
					line(joint, far, EDGE, BRAID_HALF_WIDTH, head == null ? joint : head, origin, yawDeg, boxes, grips);
				}
			}
			case KICK -> {
				double[] root = s.rootPos();
				double[] right = s.footRight();
				double[] left = s.footLeft();
				if (root != null && right != null && left != null) {
					// Kicks with whichever foot is higher, the right one on a tie, and places the
					// hip HIP_SIDE to that side and HIP_HEIGHT above the root in track space.
					boolean useRight = right[1] >= left[1];
					double[] foot = useRight ? right : left;
					double[] hip = {
							root[0] + (useRight ? HIP_SIDE : -HIP_SIDE), root[1] + HIP_HEIGHT, root[2]
					};
					line(hip, foot, EDGE, LEG_HALF_WIDTH, hip, origin, yawDeg, boxes, grips);
				}
			}
		}
		// Null when every part was missing or degenerate, which samples treats as no sample.
		return boxes.isEmpty() ? null : new MeleeWeaponSweep.Pose(boxes, grips);
	}

	private static void blade(double[] root, double[] fist, double[] tip, Vec3 origin, float yawDeg,
			List<BawaBox> boxes, List<Vec3> grips) {
		if (root == null || tip == null)
			return;
		// The blade runs from root to tip; the fist is the grip, or the root when the fist is
		// missing.
		line(root, tip, EDGE, BLADE_HALF_WIDTH, fist == null ? root : fist, origin, yawDeg, boxes, grips);
	}

	private static void line(double[] a, double[] b, double edge, double half, double[] grip, Vec3 origin,
			float yawDeg, List<BawaBox> boxes, List<Vec3> grips) {
		Vec3 from = TigreFrame.toWorld(a, origin, yawDeg);
		Vec3 to = TigreFrame.toWorld(b, origin, yawDeg);
		Vec3 along = to.subtract(from);
		double length = along.length();
		// Near-zero lines are skipped because dir would divide by almost nothing.
		if (length < 1.0e-4)
			return;
		Vec3 dir = along.scale(1.0 / length);
		to = to.add(dir.scale(edge));
		length += edge;
		Vec3 held = TigreFrame.toWorld(grip, origin, yawDeg);
		Vec3 side = dir.cross(Math.abs(dir.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).normalize();
		Vec3 up = side.cross(dir).normalize();
		int segments = Math.max(1, (int) Math.ceil(length / SEGMENT));
		for (int i = 0; i < segments; ++i) {
			Vec3 p = from.add(dir.scale(length * i / segments));
			Vec3 q = from.add(dir.scale(length * (i + 1) / segments));
			boxes.add(
					new BawaBox("tigre_blade", p.add(q).scale(0.5), side.scale(half), q.subtract(p).scale(0.5),
							up.scale(half)));
			// One grip is added per box, keeping the boxes and grips lists the same length.
			grips.add(held);
		}
	}

	record Start(int castId, LivingEntity target) {
		static final Start NONE = new Start(-1, null);
	}

	static Start onSwingStart(ServerPlayer player, MeleeComboTimeline.Swing swing, Vec3 forward) {
		if (player == null || !isTigre(swing))
			return Start.NONE;
		var move = TigreMoves.Move.byClip(swing.animation().name());
		TargetAssistResult assist = TargetAssistService.selectTarget(player,
				TargetAssistProfiles.melee(MeleeProfiles.playerRange(swing.profile()), swing.profile().halfAngle()));
		LivingEntity target = assist != null && assist.isPresent() ? assist.getTarget() : null;
		int castId = nextCastId();
		TigreMovePayload.broadcast(player, TigreMovePayload.cast(player.getId(), castId, move.ordinal(),
				swing.startTick(), player.position(), yaw(forward),
				target == null ? TigreMovePayload.NONE : target.position(), target == null ? -1 : target.getId()));
		return new Start(castId, target);
	}

	static void onHit(ServerPlayer player, int castId, MeleeComboTimeline.Swing swing, LivingEntity target,
			Vec3 point) {
		if (player == null || castId < 0 || !isTigre(swing) || target == null || point == null)
			return;
		var move = TigreMoves.Move.byClip(swing.animation().name());
		long now = player.level().getGameTime();
		Vec3 way = new Vec3(point.x - player.getX(), 0.0, point.z - player.getZ());
		// Direction from the player to the hit point in the horizontal plane, or zero when the
		// point is almost directly on the player.
		way = way.lengthSqr() < 1.0e-6 ? Vec3.ZERO : way.normalize();
		TigreMovePayload.broadcast(player, TigreMovePayload.event(player.getId(), castId, move.ordinal(), now, 0, point,
				new int[] {
						target.getId()
				}, (float) ((now - swing.startTick()) / 20.0), (float) way.x, (float) way.y, (float) way.z, 1.0f));
	}

	/**
	 * Synchronized so concurrent callers never get the same id; once the counter reaches
	 * Integer.MAX_VALUE it resets, and the next id is base + 1.
	 */
	private static synchronized int nextCastId() {
		if (m1Casts == Integer.MAX_VALUE)
			m1Casts = M1_CAST_BASE;
		return ++m1Casts;
	}
}
