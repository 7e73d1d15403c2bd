/*
 * Runs the La Flebotomia sword move on the server. A paid player cast (tryUse) and a free NPC cast
 * (useNpc) both enter one cast routine. It marks the caster busy, plays the clip, holds the facing
 * and plants the caster, then queues a timeline of fractional cue points and two tick hooks. At
 * tick 4 the caster loses health without dying. At tick 13 an arc strike damages entities in
 * front, heals the caster for each clean hit and poisons Quincy players. The timeline starts with
 * a check built from begin's token and the move key, and clearRuntimeState cancels by that same
 * key.
 */
package net.mcreator.bleachcraft.ability.arrancar;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoCues;
import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoKit;
import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoPart;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ArrancarLaFlebotomia {
	static final String MOVE = "la_flebotomia";
	static final double REI_COST = 12;
	static final float SELF_DAMAGE = 10;
	static final float DAMAGE = 15;
	static final float HEAL_PER_TARGET = 3;
	static final double REACH = 3;
	static final double HALF_ANGLE = 75;
	/**
	 * Vertical band below and above the caster's feet, shared by the search box and the sector
	 * test so that both use the same height limits.
	 */
	static final double BELOW = 1, ABOVE = 3;
	/**
	 * 80 ticks is four seconds at 20 ticks per second, and amplifier 1 is the second poison level
	 * because vanilla counts from 0.
	 */
	static final int POISON_TICKS = 80;
	static final int POISON_AMPLIFIER = 1;
	static final String CLIP = "arrancar_kendo_la_flebotomia";
	/**
	 * Also used as the face duration, so the caster stays turned for the whole clip and not just
	 * the busy window.
	 */
	static final int CLIP_TICKS = 27;
	static final double BLOOD_AT = 0.14;
	static final int SELF_CUT_TICK = 4;
	static final double FLOOD_AT = 0.40;
	static final double CUT_AT = 0.58;
	static final int HIT_TICK = 13;
	/** Blade roll passed to the ribbon for this stroke. */
	static final float RIBBON_ROLL = -35f;
	static final double HIT_MARK_AT = 0.64;
	/** Busy window, plant duration and guard ticks of the move. */
	static final int BUSY_TICKS = 14;

	private ArrancarLaFlebotomia() {}

	/**
	 * Rei is charged before the cast, and cast always returns true, so false means no player, a
	 * client-side level or an unpaid cost.
	 */
	public static boolean tryUse(ServerPlayer player) {
		if (player == null || !(player.level() instanceof ServerLevel level)) return false;
		if (!ArrancarKendoKit.spendRei(player, REI_COST)) return false;
		return cast(player, level);
	}

	/**
	 * Skips the Rei cost, so it refuses ServerPlayer callers; players can only cast through
	 * tryUse.
	 */
	public static boolean useNpc(LivingEntity caster) {
		if (caster == null || caster instanceof ServerPlayer) return false;
		if (!(caster.level() instanceof ServerLevel level)) return false;
		return cast(caster, level);
	}

	private static boolean cast(LivingEntity player, ServerLevel level) {
		long cast = ArrancarKendoKit.begin(player, MOVE);
		// Yaw is read once and captured by every cue, the ribbon and the strike, so turning during
		// the clip does not move the arc.
		float yaw = ArrancarKendoKit.aimYaw(player);

		ArrancarKendoKit.busy(player, BUSY_TICKS);
		ArrancarKendoKit.playClip(player, CLIP, CLIP_TICKS);
		ArrancarKendoKit.face(player, yaw, CLIP_TICKS);
		ArrancarKendoKit.plant(player, BUSY_TICKS, MOVE);

		ArrancarKendoKit.Timeline timeline = new ArrancarKendoKit.Timeline();

		timeline.at(BLOOD_AT, delay -> ArrancarKendoCues.mark(player, ArrancarKendoPart.LA_FLEBOTOMIA_BLOOD)
				.at(player.position()).yaw(yaw).delay(delay).send());

		// Tick hooks (on) fire at absolute ticks, while at takes clip fractions; the self cut
		// lands at tick 4, before the strike at tick 13.
		timeline.on(SELF_CUT_TICK, () -> selfCut(player));

		timeline.at(FLOOD_AT, delay -> ArrancarKendoCues.mark(player, ArrancarKendoPart.LA_FLEBOTOMIA_FLOOD)
				.at(player.position()).yaw(yaw).delay(delay).send());

		timeline.at(CUT_AT, delay -> ArrancarKendoCues.mark(player, ArrancarKendoPart.LA_FLEBOTOMIA_CUT)
				.at(player.position()).yaw(yaw).delay(delay).send());

		// Placed at 0.61, just after the CUT cue, so the ribbon follows the blade mark.
		timeline.at(CUT_AT + 0.03, delay -> ArrancarFiloDelCero.onCut(
				player, player.position(), yaw, RIBBON_ROLL, false, delay));

		timeline.on(HIT_TICK, () -> cut(player, level, yaw));

		timeline.start(level, () -> ArrancarKendoKit.live(player, level, MOVE, cast));
		return true;
	}

	/**
	 * Costs the caster up to {@link #SELF_DAMAGE} health without dropping below one
	 * point, so it can never kill. Creative and spectator players are spared.
	 */
	private static void selfCut(LivingEntity player) {
		if (player instanceof ServerPlayer sp && (sp.isCreative() || sp.isSpectator())) return;

		float health = player.getHealth();
		// With 8 health, taken = min(10, 7) = 7 and the caster drops to 1. With 1 health or less,
		// taken is 0 or negative and nothing changes.
		float taken = Math.min(SELF_DAMAGE, health - 1);
		if (taken > 0) player.setHealth(health - taken);
	}

	private static void cut(LivingEntity player, ServerLevel level, float yaw) {
		Vec3 feet = player.position();
		Vec3 axis = ArrancarKendoKit.forward(yaw);
		// Offset between the hit cue time and the hit tick in seconds: 0.64 - 13/20 = -0.01, which
		// is clamped, so these cues currently send with 0 delay.
		float delay = Math.max(0f, (float) (HIT_MARK_AT - HIT_TICK / 20.0));

		// Coarse box around the feet; the arc test in inArc then narrows it using the same reach
		// and height band.
		AABB search = new AABB(feet.x - REACH, feet.y - BELOW, feet.z - REACH,
				feet.x + REACH, feet.y + ABOVE, feet.z + REACH);

		// Holds only targets whose hit landed; the set is passed to ribbonHit even when it is
		// empty.
		Set<Integer> struck = new HashSet<>();
		for (LivingEntity target : ArrancarKendoKit.within(level, player, search,
				boxes -> inArc(boxes, feet, axis))) {
			ArrancarKendoKit.Hit hit = ArrancarKendoKit.strike(player, target, level, DAMAGE, feet, delay);
			if (!hit.landed()) continue;
			struck.add(target.getId());

			ArrancarKendoCues.mark(player, ArrancarKendoPart.LA_FLEBOTOMIA_HIT)
					.at(target.position()).facing(target, player).delay(delay).send();

			// Only clean hits heal the caster and poison Quincy targets.
			if (hit != ArrancarKendoKit.Hit.CLEAN) continue;

			// Heals per clean target, so three clean hits restore 9 health in one swing.
			player.heal(HEAL_PER_TARGET);
			if (isQuincy(target)) {
				target.addEffect(new MobEffectInstance(MobEffects.POISON, POISON_TICKS, POISON_AMPLIFIER, false, false, false), player);
			}
		}
		ArrancarFiloDelCero.ribbonHit(player, level, feet, yaw, struck);
	}

	static boolean inArc(List<BawaBox> boxes, Vec3 feet, Vec3 axis) {
		return ArrancarKendoKit.sector(boxes, feet, axis,
				0, REACH, HALF_ANGLE, feet.y - BELOW, feet.y + ABOVE);
	}

	private static boolean isQuincy(LivingEntity entity) {
		if (!(entity instanceof ServerPlayer player)) return false;
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		String race = variables == null ? "" : variables.Race;
		// Matching ignores case and surrounding spaces, so " Quincy " counts. Non-players and
		// players with no variables are never poisoned.
		return race != null && race.trim().toLowerCase(Locale.ROOT).equals("quincy");
	}

	// ==================== RUNTIME / GUARD ====================

	public static void clearRuntimeState(LivingEntity player) {
		if (player == null) return;
		ArrancarKendoKit.cancel(player, MOVE);
	}

	/**
	 * Guard length equals the busy window, which the dispatcher can pass to the cast gate.
	 */
	public static int getGuardTicks() {
		return BUSY_TICKS;
	}
}
