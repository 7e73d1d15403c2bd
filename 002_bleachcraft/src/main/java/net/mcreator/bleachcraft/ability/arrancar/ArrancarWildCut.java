/*
 * Runs the Wild Cut move. A player cast pays a fixed rei cost and an NPC cast pays none; both go
 * through cast, which marks the caster busy and frozen, plays the clip, fixes the facing and
 * starts a timeline. The timeline places the forward route, visual marks, sounds and ribbon traces
 * at times in seconds. It also schedules four blows at fixed ticks, each striking living targets
 * within a forward arc around the caster. The aim yaw is read once per cast and reused for every
 * pass.
 */
package net.mcreator.bleachcraft.ability.arrancar;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoCues;
import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoKit;
import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoPart;
import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoSfx;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Wild Cut — an Arrancar kendo combo of three slashes and a closing chop,
 * each pass striking the targets in a forward arc.
 */
public final class ArrancarWildCut {

	/**
	 * Move key shared by begin, the timeline's live callback and cancel, so each of these calls
	 * names the same move.
	 */
	static final String MOVE = "wild_cut";
	static final double REI_COST = 10.0;
	static final float DAMAGE = 5.0f;
	// arc geometry: reach ahead, vertical band below/above the feet, half angle in degrees
	static final double REACH = 3.5;
	/**
	 * A half angle of 60 degrees gives a 120 degree arc in front of the caster, reaching from 0 to
	 * REACH blocks out.
	 */
	static final double HALF_ANGLE = 60.0;
	static final double BELOW = 1.0;
	static final double ABOVE = 3.0;

	static final String CLIP = "arrancar_kendo_wild_cut";
	static final int CLIP_TICKS = 24;

	// forward-route waypoints, first entry is the time of the step
	static final double[][] STEPS = {{0.06, 0.08, 0.45}, {0.25, 0.06, 0.30},
			{0.38, 0.06, 0.20}, {0.52, 0.08, 0.35}};

	/**
	 * CUT_AT, CUT_PARTS, CUT_SOUNDS and HIT_MARK_AT are read by the same index in the cut loop, so
	 * the last three must be at least as long as CUT_AT.
	 */
	static final double[] CUT_AT = {0.10, 0.26, 0.39, 0.52};
	static final ArrancarKendoPart[] CUT_PARTS = {ArrancarKendoPart.WILD_CUT_CUT1,
			ArrancarKendoPart.WILD_CUT_CUT2, ArrancarKendoPart.WILD_CUT_CUT3,
			ArrancarKendoPart.WILD_CUT_CHOP};
	/**
	 * Ticks at which the blows run. blow(i) also reads HIT_MARK_AT[i], so each entry here needs a
	 * mark time. The last entry, 13, is the closing chop and falls inside the 14 busy ticks.
	 */
	static final int[] HIT_TICKS = {3, 6, 9, 13};
	static final String[] CUT_SOUNDS = {"wild_cut_slash_1", "wild_cut_slash_2",
			"wild_cut_slash_3", "wild_cut_chop"};
	static final double[] HIT_MARK_AT = {0.15, 0.32, 0.45, 0.64};

	/**
	 * Also returned by getGuardTicks.
	 */
	static final int BUSY_TICKS = 14;

	// Ribbon traces per pass: timing, roll override and mirroring
	static final double[] RIBBON_AT = {0.12, 0.29, 0.42, 0.60};
	/**
	 * Indexed alongside RIBBON_AT, so this array and RIBBON_MIRROR must be at least as long.
	 */
	static final float[] RIBBON_ROLL = {40f, -8f, -40f, 90f};
	static final boolean[] RIBBON_MIRROR = {false, true, false, false};

	private ArrancarWildCut() {
	}

	public static boolean tryUse(ServerPlayer player) {
		if (player == null || !(player.level() instanceof ServerLevel level)) {
			return false;
		}
		// Rei is spent before casting; if spending fails, nothing starts.
		if (!ArrancarKendoKit.spendRei(player, REI_COST)) {
			return false;
		}
		return cast(player, level);
	}

	public static boolean useNpc(LivingEntity caster) {
		// Players are refused here, so a player cannot reach cast without the rei cost that tryUse
		// charges.
		if (caster == null || caster instanceof ServerPlayer || !(caster.level() instanceof ServerLevel level)) {
			return false;
		}
		return cast(caster, level);
	}

	private static boolean cast(LivingEntity player, ServerLevel level) {
		// The value from begin is kept and handed to the live callback when the timeline starts.
		long cast = ArrancarKendoKit.begin(player, MOVE);
		float yaw = ArrancarKendoKit.aimYaw(player);
		ArrancarKendoKit.busy(player, BUSY_TICKS);
		ArrancarKendoKit.playClip(player, CLIP, CLIP_TICKS);
		ArrancarKendoKit.face(player, yaw, CLIP_TICKS);
		ArrancarKendoKit.freeze(player, BUSY_TICKS);
		// The timeline is started with a callback that calls ArrancarKendoKit.live for this move
		// and the value from begin.
		timeline(player, level, yaw).start(level, () -> ArrancarKendoKit.live(player, level, MOVE, cast));
		return true;
	}

	static ArrancarKendoKit.Timeline timeline(LivingEntity player, ServerLevel level, float yaw) {
		ArrancarKendoKit.Timeline tl = new ArrancarKendoKit.Timeline();
		Vec3 fwd = ArrancarKendoKit.forward(yaw);

		ArrancarKendoKit.route(tl, STEPS, player, fwd, 0.6);
		for (double[] st : STEPS) {
			double t = st[0];
			tl.at(t, delay -> ArrancarKendoCues.mark(player, ArrancarKendoPart.WILD_CUT_STEP)
					.at(ArrancarKendoKit.onRoute(player, STEPS, fwd, t)).yaw(yaw).delay(delay).send());
		}
		// Each cut places its mark at the route point for its own time. Its sound is cued at the
		// hit-mark time, not the cut time.
		for (int i = 0; i < CUT_AT.length; i++) {
			ArrancarKendoPart part = CUT_PARTS[i];
			double t = CUT_AT[i];
			tl.at(t, delay -> ArrancarKendoCues.mark(player, part)
					.at(ArrancarKendoKit.onRoute(player, STEPS, fwd, t)).yaw(yaw).delay(delay).send());
			ArrancarKendoSfx.cue(tl, player, CUT_SOUNDS[i], HIT_MARK_AT[i]);
		}

		// ribbon traces; NaN entries are skipped
		for (int i = 0; i < RIBBON_AT.length; i++) {
			// None of the current entries is NaN, so all four traces are scheduled.
			if (Double.isNaN(RIBBON_AT[i])) {
				continue;
			}
			float roll = RIBBON_ROLL[i];
			boolean mirror = RIBBON_MIRROR[i];
			double t = RIBBON_AT[i];
			tl.at(t, delay -> ArrancarFiloDelCero.onCut(player,
					ArrancarKendoKit.onRoute(player, STEPS, fwd, t), yaw, roll, mirror, delay));
		}
		for (int i = 0; i < HIT_TICKS.length; i++) {
			final int blow = i;
			// blow is a final copy of i so the lambda captures the index for that pass.
			tl.on(HIT_TICKS[i], () -> blow(player, level, yaw, blow));
		}
		return tl;
	}

	private static void blow(LivingEntity player, ServerLevel level, float yaw, int blow) {
		// Position is read when the blow runs, so each pass strikes from wherever the caster
		// stands at that tick, while the yaw stays the one taken at cast.
		Vec3 base = player.position();
		Vec3 fwd = ArrancarKendoKit.forward(yaw);
		// Delay in seconds from the blow's tick to its hit-mark time, never negative. Blow 1 gives
		// 0.32 - 6/20 = 0.02. Blow 3 gives 0.64 - 13/20 = -0.01, clamped to 0. Blows 0 and 2 give
		// 0.
		float delay = Math.max(0f, (float) (HIT_MARK_AT[blow] - HIT_TICKS[blow] / 20.0));
		Set<Integer> hit = new HashSet<>();
		// A broad box 7 by 7 blocks around the feet, from 1 below to 3 above; inArc then keeps
		// only targets inside the forward sector.
		AABB box = new AABB(base.x - REACH, base.y - BELOW, base.z - REACH,
				base.x + REACH, base.y + ABOVE, base.z + REACH);
		for (LivingEntity target : ArrancarKendoKit.within(level, player, box, boxes -> inArc(boxes, base, fwd))) {
			// the three slashes strike in place; the closing chop uses the regular strike
			ArrancarKendoKit.Hit h = blow < HIT_TICKS.length - 1
					? ArrancarKendoKit.strikeInPlace(player, target, level, DAMAGE, base, delay)
					: ArrancarKendoKit.strike(player, target, level, DAMAGE, base, delay);
			if (!h.landed()) {
				continue;
			}
			// Only targets whose strike landed are collected for the ribbon hit.
			hit.add(target.getId());
			ArrancarKendoCues.mark(player, ArrancarKendoPart.WILD_CUT_HIT)
					.at(target.position()).facing(target, player).delay(delay).send();
			// Blows 0 and 2 play hit_1; blows 1 and 3 play hit_2.
			ArrancarKendoSfx.play(player, target.position(),
					blow % 2 == 0 ? "wild_cut_hit_1" : "wild_cut_hit_2");
		}
		// Runs after every blow, even when no target landed and the set is empty.
		ArrancarFiloDelCero.ribbonHit(player, level, base, yaw, hit);
	}

	/**
	 * whether the boxes fall inside the forward arc in front of the feet
	 */
	static boolean inArc(List<BawaBox> mark, Vec3 base, Vec3 fwd) {
		return ArrancarKendoKit.sector(mark, base, fwd, 0.0, REACH, HALF_ANGLE, base.y - BELOW, base.y + ABOVE);
	}

	public static void clearRuntimeState(LivingEntity player) {
		// Cancels this move for the entity; a null entity is ignored.
		if (player != null) {
			ArrancarKendoKit.cancel(player, MOVE);
		}
	}

	public static int getGuardTicks() {
		return BUSY_TICKS;
	}
}
