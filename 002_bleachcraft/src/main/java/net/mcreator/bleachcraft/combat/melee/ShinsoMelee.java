/*
 * Bridges melee combo swings whose animation is a shinso clip to the shinso ability code. It
 * records each swing start in ShinsoState, uses the recorded shots to slow clip time and lengthen
 * the combo gate, and builds hit samples by evaluating the blade line along the clip and cutting
 * it into thin oriented boxes. Records are matched per player by start tick and clip name, so a
 * record from an earlier swing is ignored.
 */
package net.mcreator.bleachcraft.combat.melee;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.ability.shinso.ShinsoBlade;
import net.mcreator.bleachcraft.ability.shinso.ShinsoCastBlade;
import net.mcreator.bleachcraft.ability.shinso.ShinsoMoves;
import net.mcreator.bleachcraft.ability.shinso.ShinsoState;
import net.mcreator.bleachcraft.ability.shinso.ShinsoTracks;
import net.mcreator.bleachcraft.ability.shinso.ShinsoUtils;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

final class ShinsoMelee {
	static final double BLADE_HALF_WIDTH = 0.12;
	static final double SEGMENT = 0.5;
	/**
	 * Spacing of sweep samples in clip seconds, 1/240 s, so one 0.05 s game tick spans 12 samples.
	 */
	static final double SAMPLE_STEP = 0.004166666666666667;

	private ShinsoMelee() {
	}

	static boolean isShinso(MeleeComboTimeline.Swing swing) {
		return swing != null && ShinsoUtils.isClip(swing.animation().name());
	}

	static void onSwingStart(ServerPlayer player, MeleeComboTimeline.Swing swing) {
		if (player == null || !isShinso(swing))
			return;
		ShinsoState.startSwing(player.getUUID(), swing.animation().name(), swing.startTick());
	}

	static ShinsoState.Swing record(ServerPlayer player, MeleeComboTimeline.Swing swing) {
		var s = ShinsoState.swing(player.getUUID());
		// Returns the stored state only when it belongs to this exact swing; a record from another
		// start tick or clip yields null.
		return s != null && s.startTick() == swing.startTick() && s.clip().equals(swing.animation().name()) ? s : null;
	}

	static int clipTicks(ServerPlayer player, MeleeComboTimeline.Swing swing, int elapsed) {
		var s = record(player, swing);
		if (s == null || s.shots().isEmpty())
			return elapsed;
		// Elapsed ticks become seconds, are remapped through the recorded shots and are turned
		// back into ticks, capped at elapsed; the 1e-6 keeps a value like 7.9999999 from flooring
		// to 7.
		double seconds = ShinsoCastBlade.remap(elapsed / 20.0, s.shots()).c();
		return Math.min(elapsed, (int) Math.floor(seconds * 20.0 + 1e-6));
	}

	static void delayGate(ServerPlayer player, MeleeComboTimeline timeline, MeleeComboTimeline.Swing swing) {
		var s = record(player, swing);
		if (s == null || s.shots().isEmpty())
			return;
		int cooldown = swing.step().effectiveCooldown(swing.animation().durationTicks());
		// Pushes the gate back by the delay the shots add up to the cooldown point; a finisher
		// with a post-combo delay also pushes the final gate, measured at the full clip length.
		timeline.extendGate(swing.startTick() + cooldown + s.delayTicksAt(cooldown / 20.0));
		if (swing.finisher() && swing.profile().postComboDelayTicks() > 0) {
			int end = swing.animation().durationTicks();
			timeline.extendGate(swing.startTick() + swing.profile().finalGateTicks(end) + s.delayTicksAt(end / 20.0));
		}
	}

	static boolean alongBlade(String clip) {
		var facts = ShinsoMoves.clip(clip);
		return facts != null && "M1".equals(facts.key()) && facts.peakExt() > 0.0 && ShinsoTracks.track(clip) != null;
	}

	static double[] window(String clip) {
		var facts = ShinsoMoves.clip(clip);
		if (facts == null)
			return new double[] {
					0.0, 0.0
			};
		if (facts.strikes().length > 0)
			return facts.strikes()[0].clone();
		// Without explicit strike windows, the first hit time (or the single hit) gets a window
		// from 0.05 s before to 0.10 s after, clamped at zero: a hit at 0.03 gives {0.0, 0.13}.
		double hit = facts.hits().length > 0 ? facts.hits()[0] : facts.hit();
		return new double[] {
				Math.max(0.0, hit - 0.05), hit + 0.10
		};
	}

	static List<MeleeWeaponSweep.Sample> samples(String clip, double from, double to, Vec3 feet, float yawDeg,
			Vec3 aimWorld) {
		var facts = ShinsoMoves.clip(clip);
		var track = ShinsoTracks.track(clip);
		if (facts == null || track == null || to <= from)
			return List.of();
		// Subtracting the world-space root at the window end anchors the clip so that its root
		// position at time to lands on the player's feet.
		double[] root = track.sample(to).root();
		Vec3 origin = feet.subtract(ShinsoCastBlade.toWorld(new double[] {
				root[0], root[1], root[2]
		}, Vec3.ZERO, yawDeg));
		// n intervals give n+1 samples including both ends, so even a very short span is sampled
		// at least at from and to.
		int n = Math.max(1, (int) Math.ceil((to - from) / SAMPLE_STEP));
		List<MeleeWeaponSweep.Sample> out = new ArrayList<>(n + 1);
		// An aim point, when given, is handed to atClip in the clip's local frame; otherwise
		// Live.NONE is used.
		var live = aimWorld == null ? ShinsoCastBlade.Live.NONE
				: new ShinsoCastBlade.Live(ShinsoCastBlade.toFrame(aimWorld, origin, yawDeg), null, List.of());
		for (int i = 0; i <= n; ++i) {
			double c = from + (to - from) * i / n;
			var now = ShinsoCastBlade.atClip(facts, track, new ShinsoCastBlade.Clock(c, -1, 0.0), live);
			MeleeWeaponSweep.Pose pose = linePose(now.line(), origin, yawDeg);
			// Samples whose line produced no boxes are skipped, so the list can be shorter than
			// n+1 or empty.
			if (pose != null)
				out.add(new MeleeWeaponSweep.Sample(c * 20.0, pose));
		}
		return out;
	}

	static MeleeWeaponSweep.Pose linePose(ShinsoBlade.Line line, Vec3 origin, float yawDeg) {
		double length = 0.0;
		double[][] coarse = line.points(16);
		for (int i = 1; i < coarse.length; ++i)
			length += ShinsoBlade.len(ShinsoBlade.sub(coarse[i], coarse[i - 1]));
		int segments = Math.max(1, Math.min(256, (int) Math.ceil(length / SEGMENT)));
		double[][] pts = line.points(segments);
		Vec3 fist = ShinsoCastBlade.toWorld(line.frame.at(0.0, line.shape.gripY(), 0.0), origin, yawDeg);
		List<BawaBox> boxes = new ArrayList<>(segments);
		for (int i = 1; i < pts.length; ++i) {
			Vec3 a = ShinsoCastBlade.toWorld(pts[i - 1], origin, yawDeg);
			Vec3 b = ShinsoCastBlade.toWorld(pts[i], origin, yawDeg);
			Vec3 half = b.subtract(a).scale(0.5);
			// Pieces with almost no length would give a zero direction after normalizing, so they
			// are dropped.
			if (half.lengthSqr() < 1e-8)
				continue;
			Vec3 along = half.normalize();
			// The helper axis is world up unless the piece is nearly vertical, where the cross
			// product would vanish, and then world x.
			Vec3 side = along.cross(Math.abs(along.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).normalize();
			Vec3 up = side.cross(along).normalize();
			boxes.add(new BawaBox("shinso_blade", a.add(half), side.scale(BLADE_HALF_WIDTH), half,
					up.scale(BLADE_HALF_WIDTH)));
		}
		return boxes.isEmpty() ? null : new MeleeWeaponSweep.Pose(boxes, fist);
	}
}
