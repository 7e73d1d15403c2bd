/*
 * Runs Wild Cut: four advancing steps along a route ahead of the caster, with a strike on each of
 * ticks 3, 6, 9 and 13. The player and NPC entry points share one cast that marks the caster busy,
 * plays the clip, holds the facing and freezes the caster. It then builds a timeline from parallel
 * constant arrays: route steps, cut cues, ribbon strokes and blows. Each blow searches an arc from
 * the caster's current position, and the timeline starts with a check built from begin's token and
 * the move key.
 */
package net.mcreator.bleachcraft.ability.arrancar;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoCues;
import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoKit;
import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoPart;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ArrancarWildCut {
	static final String MOVE = "wild_cut";
	static final double REI_COST = 10;
	static final float DAMAGE = 5;
	static final double REACH = 3.5;
	static final double HALF_ANGLE = 60;
	static final double BELOW = 1, ABOVE = 3;
	static final String CLIP = "arrancar_kendo_wild_cut";
	static final int CLIP_TICKS = 24;

	/** Route steps; the first value of each is the clip fraction at which it starts. */
	static final double[][] STEPS = {
			{0.06, 0.08, 0.45},
			{0.25, 0.06, 0.30},
			{0.38, 0.06, 0.20},
			{0.52, 0.08, 0.35},
	};
	/**
	 * CUT_AT and CUT_PARTS are read together by index, so CUT_PARTS must be at least as long as
	 * CUT_AT.
	 */
	static final double[] CUT_AT = {0.10, 0.26, 0.39, 0.52};
	static final ArrancarKendoPart[] CUT_PARTS = {
			ArrancarKendoPart.WILD_CUT_CUT1,
			ArrancarKendoPart.WILD_CUT_CUT2,
			ArrancarKendoPart.WILD_CUT_CUT3,
			ArrancarKendoPart.WILD_CUT_CHOP,
	};
	/** Ticks into the clip at which each blow lands. */
	static final int[] HIT_TICKS = {3, 6, 9, 13};
	/**
	 * Read by index alongside HIT_TICKS. Blow 1 gets 0.32 - 6/20 = 0.02 s of cue delay; the others
	 * come out at zero or are clamped to zero.
	 */
	static final double[] HIT_MARK_AT = {0.15, 0.32, 0.45, 0.64};

	/**
	 * Where on the route each ribbon cut is shown, with its blade roll and mirroring.
	 * NaN skips the stroke.
	 */
	static final double[] RIBBON_AT = {0.12, 0.29, 0.42, 0.60};
	/**
	 * RIBBON_ROLL and RIBBON_MIRROR must match RIBBON_AT in length, because each stroke reads all
	 * three at the same index.
	 */
	static final float[] RIBBON_ROLL = {40, -8, -40, 90};
	static final boolean[] RIBBON_MIRROR = {false, true, false, false};
	/** Busy window, freeze duration and guard ticks of the move. */
	static final int BUSY_TICKS = 14;

	private ArrancarWildCut() {}

	/**
	 * Rei is spent before the cast, and cast always returns true.
	 */
	public static boolean tryUse(ServerPlayer player) {
		if (player == null || !(player.level() instanceof ServerLevel level)) return false;
		if (!ArrancarKendoKit.spendRei(player, REI_COST)) return false;
		return cast(player, level);
	}

	/**
	 * NPCs cast for free, so ServerPlayer callers are refused here.
	 */
	public static boolean useNpc(LivingEntity caster) {
		if (caster == null || caster instanceof ServerPlayer) return false;
		if (!(caster.level() instanceof ServerLevel level)) return false;
		return cast(caster, level);
	}

	private static boolean cast(LivingEntity player, ServerLevel level) {
		long cast = ArrancarKendoKit.begin(player, MOVE);
		// Yaw is fixed for the whole move, so the route direction, the cues and each blow's arc
		// all use the aim taken at cast time.
		float yaw = ArrancarKendoKit.aimYaw(player);

		ArrancarKendoKit.busy(player, BUSY_TICKS);
		ArrancarKendoKit.playClip(player, CLIP, CLIP_TICKS);
		ArrancarKendoKit.face(player, yaw, CLIP_TICKS);
		// Freezes the caster for the busy window, where La Flebotomia plants them instead.
		ArrancarKendoKit.freeze(player, BUSY_TICKS);

		timeline(player, level, yaw).start(level, () -> ArrancarKendoKit.live(player, level, MOVE, cast));
		return true;
	}

	static ArrancarKendoKit.Timeline timeline(LivingEntity player, ServerLevel level, float yaw) {
		ArrancarKendoKit.Timeline timeline = new ArrancarKendoKit.Timeline();
		Vec3 ahead = ArrancarKendoKit.forward(yaw);
		// The route is added to the timeline before the cues, and the cues sample positions from
		// the same STEPS through onRoute at their own fractions.
		ArrancarKendoKit.route(timeline, STEPS, player, ahead, 0.6);

		// t is copied into a local so the lambda captures a fixed value for each step.
		for (double[] step : STEPS) {
			double t = step[0];
			timeline.at(t, delay -> ArrancarKendoCues.mark(player, ArrancarKendoPart.WILD_CUT_STEP)
					.at(ArrancarKendoKit.onRoute(player, STEPS, ahead, t)).yaw(yaw).delay(delay).send());
		}
		for (int i = 0; i < CUT_AT.length; i++) {
			ArrancarKendoPart part = CUT_PARTS[i];
			double t = CUT_AT[i];
			timeline.at(t, delay -> ArrancarKendoCues.mark(player, part)
					.at(ArrancarKendoKit.onRoute(player, STEPS, ahead, t)).yaw(yaw).delay(delay).send());
		}
		for (int i = 0; i < RIBBON_AT.length; i++) {
			// A NaN position drops that stroke and keeps the indexes of the other strokes aligned.
			if (Double.isNaN(RIBBON_AT[i])) continue;
			float roll = RIBBON_ROLL[i];
			boolean mirror = RIBBON_MIRROR[i];
			double t = RIBBON_AT[i];
			timeline.at(t, delay -> ArrancarFiloDelCero.onCut(
					player, ArrancarKendoKit.onRoute(player, STEPS, ahead, t), yaw, roll, mirror, delay));
		}
		for (int i = 0; i < HIT_TICKS.length; i++) {
			// The loop index is copied because a lambda can only capture an effectively final
			// variable.
			final int blow = i;
			timeline.on(HIT_TICKS[i], () -> blow(player, level, yaw, blow));
		}
		return timeline;
	}

	private static void blow(LivingEntity player, ServerLevel level, float yaw, int blow) {
		// Position is read when the blow fires, so each blow searches from where the route has
		// carried the caster by then.
		Vec3 feet = player.position();
		Vec3 axis = ArrancarKendoKit.forward(yaw);
		float delay = Math.max(0f, (float) (HIT_MARK_AT[blow] - HIT_TICKS[blow] / 20.0));

		// A fresh set for each blow, so ribbonHit gets only this blow's landed targets.
		Set<Integer> struck = new HashSet<>();
		AABB search = new AABB(feet.x - REACH, feet.y - BELOW, feet.z - REACH,
				feet.x + REACH, feet.y + ABOVE, feet.z + REACH);
		for (LivingEntity target : ArrancarKendoKit.within(level, player, search,
				boxes -> inArc(boxes, feet, axis))) {
			// Every blow but the last strikes in place; only the finisher is a full strike.
			ArrancarKendoKit.Hit hit = blow < HIT_TICKS.length - 1
					? ArrancarKendoKit.strikeInPlace(player, target, level, DAMAGE, feet, delay)
					: ArrancarKendoKit.strike(player, target, level, DAMAGE, feet, delay);
			if (!hit.landed()) continue;
			struck.add(target.getId());

			ArrancarKendoCues.mark(player, ArrancarKendoPart.WILD_CUT_HIT).at(target.position())
					.facing(target, player).delay(delay).send();
		}
		// Called even when nothing was struck.
		ArrancarFiloDelCero.ribbonHit(player, level, feet, yaw, struck);
	}

	/**
	 * Same reach, angle and height band as the search box, starting at distance 0.
	 */
	static boolean inArc(List<BawaBox> boxes, Vec3 feet, Vec3 axis) {
		return ArrancarKendoKit.sector(boxes, feet, axis,
				0, REACH, HALF_ANGLE, feet.y - BELOW, feet.y + ABOVE);
	}

	/**
	 * Cancels by the move key, the same key passed to begin and live.
	 */
	public static void clearRuntimeState(LivingEntity player) {
		if (player == null) return;
		ArrancarKendoKit.cancel(player, MOVE);
	}

	/**
	 * Guard length equals the busy window.
	 */
	public static int getGuardTicks() {
		return BUSY_TICKS;
	}
}
