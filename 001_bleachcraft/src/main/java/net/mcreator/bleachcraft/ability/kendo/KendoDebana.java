/*
 * Runs the Debana move as a timeline of delayed steps. tryUse stamps the cast's game time into the
 * caster's persistent data, locks abilities and freezes horizontal motion, then schedules a
 * per-tick hold, the slash cue and the hit through KendoScheduler. Every step first runs
 * stillCasting, which compares that stamp with its own cast time, so removing or replacing the
 * stamp cancels all pending steps at once. slash hurts and stuns targets in the arc and picks the
 * best one for stab, which steps in, stabs, drains reiryoku and finally clears the stamp and lock;
 * a miss ends the cast early.
 */
package net.mcreator.bleachcraft.ability.kendo;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.guard.GuardRules;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.mcreator.bleachcraft.gear.GearStatBonusService;
import net.mcreator.bleachcraft.network.KendoDebanaPayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Debana. The caster stands still through an anticipation clip, then slashes everything inside a
 * frontal arc.
 *
 * <li><b>Catch</b> — r = 3.5 blocks, ±115° frontal arc, vertical band
 *     [caster_y − 0.5, caster_y + 2.5], tested against the closest point of each target box.
 * <li><b>Slash</b> — damage plus an 18-tick hard CC on every unguarded target hit; a miss ends
 *     the cast after the whiff window.
 * <li><b>Stab</b> — a three-step advance toward the best target that stops 1.9 blocks short,
 *     followed by a stab.
 * <li><b>Steal</b> — drains up to 25 reiryoku from a player target into the caster.
 */
public final class KendoDebana {
	private static final double REI_COST = 14.0;
	static final double SLASH_DAMAGE = 12.0;
	static final double STAB_DAMAGE = 4.0;
	/**
	 * Upper bound only: stealRei moves at most what the victim currently holds, and a player
	 * caster keeps no more than its effective maximum.
	 */
	static final double STEAL = 25.0;

	static final String CLIP = "kendo_debana";
	static final int CLIP_TICKS = 24;
	static final String CLIP_STAB = "kendo_debana_stab";
	static final int STAB_CLIP_TICKS = 12;

	// Timeline ticks, counted from the cast.
	static final int SLASH_CUE_TICK = 9;
	/**
	 * The slash resolves on this tick; slash then schedules the stab 4 ticks later, landing on
	 * STAB_CLIP_TICK.
	 */
	static final int HIT_TICK = 14;
	static final int STAB_CLIP_TICK = 18;
	/**
	 * The shares add up to 1.00, so the three steps together cover the whole offset to the stop
	 * point.
	 */
	static final double[] STEP_SHARES = { 0.40, 0.35, 0.25 };
	/**
	 * stab runs its hit 3 ticks after starting at tick 18, which lands on tick 21; the per-tick
	 * hold skips 18 to 20 so the steps are not undone.
	 */
	static final int STAB_TICK = 21;
	static final int DRAW_TICK = 24;
	static final int ABSORB_TICK = 26;
	/**
	 * Matches stab's final cleanup at 18 + 12; abilities are locked for END_TICK + 1 ticks to
	 * cover it.
	 */
	static final int END_TICK = 30;
	/**
	 * A missed slash ends the cast 10 ticks after the hit, on tick 24.
	 */
	static final int WHIFF_END_TICK = HIT_TICK + 10;

	/**
	 * cos 115° is about −0.42, so points up to 115° to either side of the facing pass the arc
	 * test.
	 */
	static final double RADIUS = 3.5, HALF_ANGLE = 115.0, BELOW = 0.5, ABOVE = 2.5, STOP = 1.9;
	static final int STUN_TICKS = 18;
	/**
	 * Holds the game time of the current cast; stillCasting requires an exact match.
	 */
	private static final String NBT_CAST = "bc_kendo_debana_cast";

	private KendoDebana() {
	}

	/**
	 * The isActive check comes before spendRei, so a rejected recast costs no reiryoku.
	 */
	public static boolean tryUse(LivingEntity player) {
		if (player == null || !(player.level() instanceof ServerLevel level))
			return false;
		if (isActive(player))
			return false;
		if (!KendoCaster.spendRei(player, REI_COST))
			return false;
		long cast = level.getGameTime();
		player.getPersistentData().putLong(NBT_CAST, cast);
		Vec3 facing = KendoThrust.lungeDirection(player.getLookAngle(), player.getYRot());
		float yaw = KendoThrust.yawOf(facing);
		// The facing is locked in at cast and used for the whole move; horizontal motion is zeroed.
		CombatControlService.lockAbilities(player, END_TICK + 1);
		player.setDeltaMovement(0.0, player.getDeltaMovement().y, 0.0);
		// Marks the entity so the changed velocity is sent to clients.
		player.hurtMarked = true;
		KendoCaster.playClip(player, CLIP, CLIP_TICKS);
		KendoCaster.face(player, yaw, CLIP_TICKS);
		// Phase 0 cue with position, facing and the clip length.
		cue(player, KendoDebanaPayload.of(player.getId(), 0, player.position(), facing,
				CLIP_TICKS));
		playSound(player, BleachSounds.KENDO_DEBANA_CHARGE, player.position());

		// Hold the caster in place every tick of the move, and cut it when the caster gets
		// hard-cc'd, staggered or hit-stunned.
		for (int tick = 1; tick < END_TICK; tick++) {
			// Copies the loop counter so the lambda captures an effectively final value.
			final int at = tick;
			KendoScheduler.runLater(level, tick, () -> {
				if (!stillCasting(player, level, cast))
					return;
				// Being hard-cc'd, staggered or hit-stunned ends the move; stop removes the stamp,
				// so every later step returns early.
				if (controlled(player)) {
					stop(player);
					return;
				}
				if (at >= STAB_CLIP_TICK && at < STAB_TICK)
					return; // the stab advance moves the caster during these ticks
				var motion = player.getDeltaMovement();
				// Only rewrites velocity when there is horizontal motion, keeping vertical speed
				// such as falling.
				if (motion.x * motion.x + motion.z * motion.z > 1.0e-6) {
					player.setDeltaMovement(0.0, motion.y, 0.0);
					player.hurtMarked = true;
				}
			});
		}
		// Phase 1 cue at tick 9, before the hit on tick 14.
		KendoScheduler.runLater(level, SLASH_CUE_TICK, () -> {
			if (!stillCasting(player, level, cast))
				return;
			cue(player, KendoDebanaPayload.of(player.getId(), 1, player.position(), facing, 0));
			playSound(player, BleachSounds.KENDO_DEBANA_SLASH, player.position());
		});
		KendoScheduler.runLater(level, HIT_TICK, () -> {
			if (stillCasting(player, level, cast))
				slash(player, level, cast, facing);
		});
		return true;
	}

	public static boolean isActive(LivingEntity player) {
		// A missing stamp reads as Long.MIN_VALUE and is not active; a cast at game time 1000
		// counts as active through 1030 unless the stamp is removed sooner.
		long cast = player.getPersistentData().getLong(NBT_CAST).orElse(Long.MIN_VALUE);
		return cast != Long.MIN_VALUE && player.level().getGameTime() <= cast + END_TICK;
	}

	/** Removes the cast stamp, which cancels every pending step of the move. */
	public static void clearRuntimeState(LivingEntity player) {
		if (player == null)
			return;
		player.getPersistentData().remove(NBT_CAST);
	}

	/** The catch: any of the target's boxes has its point closest to the caster's chest in the arc. */
	static boolean caught(List<BawaBox> boxes, Vec3 caster, Vec3 facing) {
		// Tests are made from a point 1 block above the caster's feet.
		Vec3 chest = caster.add(0.0, 1.0, 0.0);
		for (var region : boxes) {
			if (inArc(caster, facing, region.closestPoint(chest)))
				return true;
		}
		return false;
	}

	/** Flat radius plus ±115° frontal arc plus the height band. */
	static boolean inArc(Vec3 caster, Vec3 facing, Vec3 point) {
		double dx = point.x - caster.x, dz = point.z - caster.z;
		double flat = Math.hypot(dx, dz);
		// Example: a caster at y = 64 accepts points from y 63.5 to 66.5 within 3.5 blocks flat.
		if (flat > RADIUS || point.y < caster.y - BELOW || point.y > caster.y + ABOVE)
			return false;
		// A point straight above or below the caster is accepted, avoiding a division by zero.
		if (flat < 1.0e-6)
			return true;
		double cos = (dx * facing.x + dz * facing.z) / flat;
		return cos >= Math.cos(Math.toRadians(HALF_ANGLE));
	}

	/** The stab end point: on the straight line toward the foe, 1.9 blocks short of it (or the
	 *  caster's own position if already closer). */
	static Vec3 stopPoint(Vec3 caster, Vec3 target) {
		Vec3 to = new Vec3(target.x - caster.x, 0.0, target.z - caster.z);
		double length = to.length();
		if (length <= STOP)
			return caster;
		// Example: a target 5 blocks away gives the scale (5 − 1.9) / 5 = 0.62, so the end point
		// is 3.1 blocks along the line.
		return caster.add(to.scale((length - STOP) / length));
	}

	private static void slash(LivingEntity player, ServerLevel level, long cast, Vec3 facing) {
		Vec3 here = player.position();
		Vec3 chest = here.add(0.0, 1.0, 0.0);
		// The base is floored at 0 before the Empowered Waza bonus is added.
		float damage = (float) Math.max(0.0, SLASH_DAMAGE + KendoCaster.zanjutsuBonus(player));
		damage += KendoPassives.wazaDamage(player); // Empowered Waza bonus
		// A coarse search box 5.5 blocks wide and 3.5 high around the feet; caught does the exact
		// arc test.
		AABB box = new AABB(here, here).inflate(RADIUS + 2.0, RADIUS, RADIUS + 2.0);
		List<LivingEntity> stunned = new ArrayList<>();
		LivingEntity target = null;
		double best = -Double.MAX_VALUE;
		for (LivingEntity entity : CombatGeometry.livingEntities(level, player, box,
				candidate -> candidate != player && candidate.isAlive() && !candidate.isSpectator())) {
			if (!caught(KendoHitGeometry.boxes(entity), here, facing))
				continue;
			// A frontal guard still takes the damage but shrugs off the stun.
			boolean guarded = WeaponGuardService.isGuarding(entity)
					&& GuardRules.frontal(entity.getLookAngle(), here.subtract(entity.position()));
			// Guarded targets still take damage but get no stun and are never chosen as the stab
			// target.
			if (KendoCaster.hurt(player, entity, level, damage) && !guarded && entity.isAlive()) {
				KendoPassives.wazaHit(player, entity, KendoPassives.contact(player, entity));
				CombatControlService.applyHardCc(player, entity, STUN_TICKS, true, "kendo_debana");
				// Any upward velocity is clamped to 0, so the target can still fall.
				entity.setDeltaMovement(0.0, Math.min(0.0, entity.getDeltaMovement().y), 0.0);
				entity.hurtMarked = true;
				stunned.add(entity); // re-zeroed next tick as well
				Vec3 to = new Vec3(entity.getX() - here.x, 0.0, entity.getZ() - here.z);
				// Alignment minus 0.05 per block: straight ahead at 2 blocks scores 0.9, and 45°
				// off at 1 block scores about 0.66.
				double score = to.lengthSqr() < 1.0e-6 ? 1.0 : to.normalize().dot(facing) - 0.05 * to.length();
				if (score > best) {
					best = score;
					target = entity;
				}
			}
		}
		KendoScheduler.runLater(level, 1, () -> {
			for (LivingEntity entity : stunned) {
				if (entity.isAlive()) {
					entity.setDeltaMovement(0.0, Math.min(0.0, entity.getDeltaMovement().y), 0.0);
					entity.hurtMarked = true;
				}
			}
		});
		// No target means every caught entity was guarded, dodged the damage or died.
		if (target == null) {
			// Slash missed: end the cast once the whiff window lapses.
			KendoScheduler.runLater(level, WHIFF_END_TICK - HIT_TICK, () -> {
				if (!stillCasting(player, level, cast))
					return;
				player.getPersistentData().remove(NBT_CAST);
				CombatControlService.clearAbilityLock(player);
				cue(player, KendoDebanaPayload.end(player.getId()));
			});
			return;
		}
		LivingEntity victim = target;
		// Fires 4 ticks after the hit, on tick 18, and stops the cast if the victim is no longer
		// valid.
		KendoScheduler.runLater(level, STAB_CLIP_TICK - HIT_TICK, () -> {
			if (stillCasting(player, level, cast) && valid(player, victim))
				stab(player, level, cast, victim);
			else if (stillCasting(player, level, cast))
				stop(player); // the target is gone: cut the cast
		});
	}

	private static void stab(LivingEntity player, ServerLevel level, long cast, LivingEntity target) {
		Vec3 toward = KendoHarai.flatToward(player.position(), target.position(), player.getLookAngle());
		// The stop point is fixed from the positions at stab start, so later target movement does
		// not change the path.
		Vec3 stop = stopPoint(player.position(), target.position());
		Vec3 step = new Vec3(stop.x - player.getX(), 0.0, stop.z - player.getZ());
		KendoCaster.playClip(player, CLIP_STAB, STAB_CLIP_TICKS);
		KendoCaster.face(player, KendoThrust.yawOf(toward), STAB_CLIP_TICKS);
		// The steps run at delays 0, 1 and 2; each goes through KendoCaster.move with 1 block of
		// step-up, so collisions can shorten them.
		for (int i = 0; i < STEP_SHARES.length; i++) {
			Vec3 part = step.scale(STEP_SHARES[i]);
			KendoScheduler.runLater(level, i, () -> {
				if (stillCasting(player, level, cast) && part.lengthSqr() > 1.0e-6)
					KendoCaster.move(player, part, 1.0);
			});
		}
		KendoScheduler.runLater(level, 3, () -> {
			if (!stillCasting(player, level, cast))
				return;
			Vec3 at = KendoHarai.flatToward(player.position(), target.position(), toward);
			cue(player, KendoDebanaPayload.of(player.getId(), 2, player.position(), at, 9));
			playSound(player, BleachSounds.KENDO_DEBANA_STAB, player.position());
			if (valid(player, target)) {
				// The slash landed 7 ticks earlier, so the invulnerability timer is reset to let
				// the stab deal damage.
				target.invulnerableTime = 0;
				float stab = (float) STAB_DAMAGE + KendoPassives.wazaDamage(player);
				if (KendoCaster.hurt(player, target, level, stab))
					KendoPassives.wazaHit(player, target, KendoPassives.contact(player, target));
			}
		});
		KendoScheduler.runLater(level, 6, () -> {
			if (!stillCasting(player, level, cast))
				return;
			// Phase for the drain cue on tick 24, carrying the target id.
			cue(player, KendoDebanaPayload.drain(player.getId(), target.getId(), player.position(), toward));
			playSound(player, BleachSounds.KENDO_DEBANA_DRAW, player.position());
		});
		KendoScheduler.runLater(level, 8, () -> {
			if (!stillCasting(player, level, cast))
				return;
			cue(player, KendoDebanaPayload.of(player.getId(), 4, player.position(), toward, 0));
			playSound(player, BleachSounds.KENDO_DEBANA_ABSORB, player.position());
			// Only player targets lose reiryoku, and only while still in the caster's level.
			if (target instanceof ServerPlayer victim && target.level() == level)
				stealRei(victim, player, STEAL);
		});
		KendoScheduler.runLater(level, 12, () -> {
			// Final cleanup on tick 30, applied only if the stamp still belongs to this cast;
			// unlike stillCasting it does not require the caster to be alive.
			if (player.getPersistentData().getLong(NBT_CAST).orElse(Long.MIN_VALUE).longValue() == cast) {
				player.getPersistentData().remove(NBT_CAST);
				CombatControlService.clearAbilityLock(player);
			}
		});
	}

	private static void stop(LivingEntity player) {
		// A no-op without a stamp, so repeated stops send no extra end cue.
		if (!player.getPersistentData().contains(NBT_CAST))
			return;
		player.getPersistentData().remove(NBT_CAST);
		CombatControlService.clearAbilityLock(player);
		cue(player, KendoDebanaPayload.end(player.getId()));
	}

	private static boolean controlled(LivingEntity player) {
		return CombatControlService.isHardCc(player)
				|| CombatControlService.isControlled(player, CombatControlType.STAGGER)
				|| CombatControlService.isControlled(player, CombatControlType.HITSTUN);
	}

	private static boolean stillCasting(LivingEntity player, ServerLevel level, long cast) {
		return KendoCaster.canContinue(player, level)
				&& player.getPersistentData().getLong(NBT_CAST).orElse(Long.MIN_VALUE).longValue() == cast;
	}

	private static boolean valid(LivingEntity player, LivingEntity target) {
		return target != null && target.isAlive() && !target.isRemoved() && target.level() == player.level();
	}

	private static void cue(LivingEntity player, CustomPacketPayload payload) {
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, payload);
	}

	private static void playSound(LivingEntity player, DeferredHolder<SoundEvent, SoundEvent> sound,
			Vec3 at) {
		if (!(player.level() instanceof ServerLevel level) || !sound.isBound())
			return;
		// Pitch varies between 0.975 and 1.025.
		float jitter = 1.0f + (player.getRandom().nextFloat() * 2.0f - 1.0f) * 0.025f;
		// With a null source player every nearby player hears the sound, played 1 block above the
		// given point.
		level.playSound(null, at.x, at.y + 1.0, at.z, sound.get(), SoundSource.PLAYERS, 1.0f, jitter);
	}

	private static double stealRei(ServerPlayer victim, LivingEntity caster, double amount) {
		if (amount <= 0.0)
			return 0.0;
		BleachcraftModVariables.PlayerVariables victimVariables = AbilityUtils.getVars(victim);
		ServerPlayer attacker = caster instanceof ServerPlayer player ? player : null;
		BleachcraftModVariables.PlayerVariables attackerVariables = attacker == null ? null
				: AbilityUtils.getVars(attacker);
		// Aborts before the victim loses anything when a player caster has no variables.
		if (victimVariables == null || (attacker != null && attackerVariables == null))
			return 0.0;
		// Example: a victim holding 10 reiryoku loses 10, not 25.
		double transfer = Math.max(0.0, Math.min(amount, victimVariables.CurrentReiryoku));
		if (transfer <= 0.0)
			return 0.0;
		victimVariables.CurrentReiryoku = Math.max(0.0, victimVariables.CurrentReiryoku - transfer);
		victimVariables.syncPlayerVariables(victim);
		// An NPC caster drains the victim but stores nothing.
		if (attacker == null)
			return transfer;
		double max = GearStatBonusService.getEffectiveMaxReiryoku(attacker, attackerVariables);
		// Any amount above the caster's effective maximum is lost.
		attackerVariables.CurrentReiryoku = Math.min(max, attackerVariables.CurrentReiryoku + transfer);
		attackerVariables.syncPlayerVariables(attacker);
		return transfer;
	}
}
