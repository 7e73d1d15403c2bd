/*
 * Server-side Cero ability for arrancar, hollow and vizard players, triggered from the hotbar or
 * the special slot. Both entry points go through tryUse, which checks the caster's race and form,
 * spends Reiryoku and records progression. It then either hands Menos-form hotbar casts to the
 * charged Gillian beam or schedules a standard beam. The standard beam fires after a short charge
 * and then runs timed damage windows plus per-tick terrain destruction, all through
 * KendoScheduler. Every delayed step re-checks that the caster is still alive on a server level
 * before acting.
 */
package net.mcreator.bleachcraft.ability.arrancar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.cero.CeroSkills;
import net.mcreator.bleachcraft.ability.cero.CeroStyle;
import net.mcreator.bleachcraft.ability.cero.CeroVfx;
import net.mcreator.bleachcraft.ability.hollow.MenosEvolutionAbilitySupport;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionService;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.mcreator.bleachcraft.entity.CeroEntity;
import net.mcreator.bleachcraft.entity.gillian.GillianCeroVfx;
import net.mcreator.bleachcraft.entity.gillian.GillianCombatPlanner;
import net.mcreator.bleachcraft.hollowform.HollowForm;
import net.mcreator.bleachcraft.hollowform.HollowFormCombat;
import net.mcreator.bleachcraft.hollowform.HollowForms;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ArrancarCero {
	private static final double REI_COST = 12.0D;
	private static final int HOTBAR_COOLDOWN_TICKS = 240;
	private static final int SPECIAL_COOLDOWN_TICKS = 400;
	private static final int CHARGE_FLASH_TICKS = 8;
	private static final int DAMAGE_WINDOW_INTERVAL_TICKS = 5;
	private static final int DAMAGE_WINDOW_COUNT = 6;
	private static final float DAMAGE_PER_WINDOW = 6.0F;
	private static final double BASE_BEAM_RADIUS = 0.65D;
	private static final double SPECIAL_BEAM_RADIUS = 2.60D;
	private static final double BEAM_LENGTH = 20.0D;
	private static final String ANIM_ATTACK_CERO = "attack_cero";
	private static final int ATTACK_CERO_ANIM_TICKS = 68;
	private static final float MENOS_CERO_DAMAGE = 86.0F;
	private static final int MENOS_CERO_COOLDOWN_TICKS = 150;
	private static final String MENOS_CERO_CLIP = "cero_player";
	private static final int MENOS_CERO_CLIP_TICKS = 82;
	private static final float VASTO_CERO_DAMAGE_PER_WINDOW = 10.5F;
	private static final int VASTO_CERO_COOLDOWN_TICKS = 130;
	private static final String BASIC_CERO_ID = "cero";

	private ArrancarCero() {
	}

	/**
	 * Hotbar cast: no vizard branch, narrow 0.65 radius.
	 */
	public static boolean tryUseHotbar(ServerPlayer player) {
		return tryUse(player, false, BASE_BEAM_RADIUS, HOTBAR_COOLDOWN_TICKS);
	}

	/**
	 * Special-slot cast: allows the vizard path and uses the wide 2.60 radius with the VIZARD_CERO
	 * style.
	 */
	public static boolean tryUseSpecialSlot(ServerPlayer player) {
		return tryUse(player, true, SPECIAL_BEAM_RADIUS, SPECIAL_COOLDOWN_TICKS);
	}

	public static int getHotbarCooldownTicks() {
		return HOTBAR_COOLDOWN_TICKS;
	}

	/**
	 * Menos form is checked before the Vasto rank, so a Menos player gets the scaled 150-tick base
	 * even if other checks would also match. Anyone else who is not Vasto, including a null
	 * player, gets the flat 240.
	 */
	public static int getHotbarCooldownTicks(ServerPlayer player) {
		if (player != null && HollowForms.resolve(player) == HollowForm.MENOS)
			return MenosEvolutionService.reduceMenosCeroCooldown(player, MENOS_CERO_COOLDOWN_TICKS);
		return isVasto(player) ? VastoEvolutionService.reduceVastoCeroCooldown(player, VASTO_CERO_COOLDOWN_TICKS)
				: HOTBAR_COOLDOWN_TICKS;
	}

	/**
	 * Rank index 4 is treated as Vasto here and in recordHit; index 2 is the Menos rank used by
	 * recordUse and isMenosOrVastoHollow.
	 */
	private static boolean isVasto(ServerPlayer player) {
		return player != null && HollowForms.rankIndex(player) == 4;
	}

	private static double beamLength(ServerPlayer player) {
		return isVasto(player) ? VastoEvolutionService.scaleVastoCeroLength(player, BEAM_LENGTH) : BEAM_LENGTH;
	}

	public static int getSpecialCooldownTicks() {
		return SPECIAL_COOLDOWN_TICKS;
	}

	public static int getGuardTicks() {
		return 46;
	}

	/**
	 * Order matters: qualification is checked before Reiryoku is spent, so an unqualified player
	 * loses nothing. Progression is recorded before any damage, so it counts even if the beam
	 * later finds no target. Menos hotbar casts skip the swing, animation and charge flash
	 * entirely.
	 */
	private static boolean tryUse(ServerPlayer player, boolean allowVizard, double beamRadius, int cooldownTicks) {
		if (player == null || !(player.level() instanceof ServerLevel level) || player.level().isClientSide())
			return false;
		if (!qualifiesForCero(player, allowVizard))
			return false;
		if (!AbilityUtils.spendRei(player, REI_COST)) {
			sendActionBar(player, "Not enough Reiryoku for Cero.");
			return false;
		}

		if (!allowVizard && HollowForms.resolve(player) == HollowForm.MENOS) {
			fireGillianCero(level, player);
			recordUse(player);
			return true;
		}

		AbilityUtils.forceSwing(player);
		sendCeroCastAnimation(player);
		Vec3 origin = mouthOrigin(player);
		Vec3 direction = safeLook(player);
		CeroStyle style = styleFor(player, allowVizard);
		CeroVfx.charge(player, style, origin, direction, CHARGE_FLASH_TICKS, 1.0F);
		playCharge(level, player);
		recordUse(player);
		// The beam fires CHARGE_FLASH_TICKS (8) after the cast; the Vasto width is scaled at fire
		// time rather than at cast time.
		KendoScheduler.runLater(level, CHARGE_FLASH_TICKS, () -> {
			if (!isCasterActive(player))
				return;
			playFire(level, player);
			double finalBeamRadius = isVasto(player)
					? VastoEvolutionService.scaleVastoCeroWidth(player, beamRadius)
					: beamRadius;
			fireBeamWindows(player, finalBeamRadius, style);
		});
		// Both callers pass positive cooldown constants, so a cast that gets this far reports
		// true.
		return cooldownTicks > 0;
	}

	/**
	 * The special slot always wins; otherwise the resolved hollow form picks the beam style, with
	 * ARRANCAR_CERO as the default.
	 */
	static CeroStyle styleFor(ServerPlayer player, boolean specialSlot) {
		if (specialSlot)
			return CeroStyle.VIZARD_CERO;
		HollowForm form = HollowForms.resolve(player);
		if (form == HollowForm.MENOS)
			return CeroStyle.GILLIAN_PIXEL;
		if (form == HollowForm.VASTO_WATER)
			return CeroStyle.VASTO_WATER;
		if (form == HollowForm.VASTO_WHITE)
			return CeroStyle.VASTO_WHITE;
		return CeroStyle.ARRANCAR_CERO;
	}

	/**
	 * Contact callback attached to the Menos beam entity. It deals a fixed damage per proc and
	 * stops as soon as the caster dies, changes level or the beam is removed.
	 */
	private record MenosCeroContact(ServerLevel origin, ServerPlayer player, CeroEntity beam, float damagePerProc)
			implements CeroEntity.NpcCombatAdapter {
		@Override
		public boolean active() {
			return isCasterActive(player) && player.level() == origin && !beam.isRemoved();
		}

		@Override
		public boolean eligible(LivingEntity victim) {
			return MenosEvolutionAbilitySupport.isValidTarget(player, victim);
		}

		@Override
		public void contact(ServerLevel level, LivingEntity victim) {
			// Immunity frames are cleared so every proc can land, and put back only when the hurt
			// call reports failure. On success the victim takes 6 ticks of hitstun.
			int immunity = victim.invulnerableTime;
			victim.invulnerableTime = 0;
			boolean hurt = AbilityHurtSound.muted(
					() -> MenosEvolutionAbilitySupport.hurt(level, player, victim, damagePerProc));
			if (!hurt) {
				victim.invulnerableTime = immunity;
				return;
			}
			victim.hurtMarked = true;
			MenosEvolutionAbilitySupport.applyHitstun(player, victim, 6, "menos_cero");
		}
	}

	private static boolean isMenosOrVastoHollow(ServerPlayer player) {
		int rank = HollowForms.rankIndex(player);
		return rank == 2 || rank == 4;
	}

	/**
	 * Only the Menos rank records uses; any RuntimeException from progression is swallowed so the
	 * cast continues.
	 */
	private static void recordUse(ServerPlayer player) {
		try {
			if (HollowForms.rankIndex(player) == 2)
				MenosEvolutionService.recordAbilityUse(player, BASIC_CERO_ID);
		} catch (RuntimeException ignored) {
			// Progression errors do not cancel the cast.
		}
	}

	/**
	 * Runs before the hurt call for Vasto ranks; fireBeamWindow clears the finish credit again if
	 * that hurt fails.
	 */
	private static void recordHit(ServerPlayer player, LivingEntity target) {
		try {
			if (HollowForms.rankIndex(player) == 4)
				VastoEvolutionService.recordAbilityHit(player, target, BASIC_CERO_ID);
		} catch (RuntimeException ignored) {
			// Progression errors do not cancel the hit.
		}
	}

	/**
	 * Vizard path (special slot only): a vizard race, or a shinigami with VizardUnlocked,
	 * qualifies only while VizardActive is set, and never falls through to the arrancar check. On
	 * the hotbar, Menos or Vasto rank qualifies directly. Everyone else needs
	 * CeroSkills.isArrancar.
	 */
	private static boolean qualifiesForCero(ServerPlayer player, boolean allowVizard) {
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		if (variables == null || variables.Race == null)
			return false;

		String race = variables.Race.trim().toLowerCase(Locale.ROOT);
		if (allowVizard && (race.contains("vizard")
				|| (race.contains("shinigami") && variables.VizardUnlocked))) {
			return variables.VizardActive;
		}
		if (!allowVizard && isMenosOrVastoHollow(player))
			return true;

		return CeroSkills.isArrancar(variables);
	}

	private static void sendCeroCastAnimation(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		if (player != null && (CeroSkills.isArrancar(variables)
				|| HollowForms.resolve(player) == HollowForm.MENOS)) {
			BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, ANIM_ATTACK_CERO,
					ATTACK_CERO_ANIM_TICKS, false, 1.0F);
		}
	}

	/**
	 * Damage windows land at delays 0, 5, 10, 15, 20 and 25 ticks after firing (six windows, 5
	 * apart). Beam-kind styles spawn one held CeroEntity that the windows move along; other styles
	 * pulse a fresh effect each window.
	 */
	private static void fireBeamWindows(ServerPlayer player, double beamRadius, CeroStyle style) {
		if (!(player.level() instanceof ServerLevel level))
			return;
		CeroEntity held = style.kind == CeroStyle.Kind.BEAM
				? CeroVfx.beam(player, style, mouthOrigin(player), safeLook(player), beamLength(player), 30, 0, 1.0F)
				: null;
		// Captured once so every terrain call in this hold passes the same castTick * 64 value.
		long castTick = level.getGameTime();
		for (int i = 0; i < DAMAGE_WINDOW_COUNT; i++) {
			int delay = i * DAMAGE_WINDOW_INTERVAL_TICKS;
			KendoScheduler.runLater(level, delay, () -> fireBeamWindow(player, beamRadius, style, held));
		}
		// Terrain destruction follows the beam every tick while it is held.
		int hold = 25;
		// The hotbar radius 0.65 sits below this threshold and the special radius 2.60 above it. A
		// Vasto-scaled width may cross it, switching to the larger "cero_special" destruction
		// sizes.
		boolean wide = beamRadius > 0.9750000000000001D;
		// Runs 26 times (t = 0..25), with progress going from 0.0 to 1.0 in steps of 1/25. Each
		// tick re-reads the mouth and look direction, so destruction follows where the player is
		// aiming.
		for (int t = 0; t <= hold; t++) {
			double progress = (double) t / hold;
			KendoScheduler.runLater(level, t, () -> {
				if (isCasterActive(player)) MoveDestruction.beamHold(player.level(), player,
						wide ? "cero_special" : "cero", castTick * 64L, progress, mouthOrigin(player), safeLook(player),
						beamLength(player), wide ? 2.0D : 1.0D, wide ? 4.0D : 2.5D, wide ? 5.0D : 3.0D);
			});
		}
	}

	/**
	 * Each window re-aims from the current mouth and look, clipped at the first solid block. A
	 * caster who is no longer active stops the held beam instead of dealing damage.
	 */
	private static void fireBeamWindow(ServerPlayer player, double beamRadius, CeroStyle style, CeroEntity held) {
		if (!isCasterActive(player)) {
			CeroVfx.stop(held);
			return;
		}

		ServerLevel level = player.level();
		Vec3 start = mouthOrigin(player);
		Vec3 direction = safeLook(player);
		Vec3 end = blockAwareEnd(level, player, start, direction, beamLength(player));
		if (held != null) CeroVfx.follow(held, start, direction);
		else CeroVfx.pulse(player, style, start, direction, beamLength(player), 1.0F);

		// Without Vasto scaling, six windows of 6 damage add up to at most 36 per target.
		for (LivingEntity target : findTargets(level, player, start, end, beamRadius)) {
			float dealt = isVasto(player)
					? VastoEvolutionService.scaleVastoCeroDamage(player, VASTO_CERO_DAMAGE_PER_WINDOW)
					: DAMAGE_PER_WINDOW;
			// Lift hit immunity so every damage window lands; restore it if the hit fails.
			int immunity = target.invulnerableTime;
			target.invulnerableTime = 0;
			recordHit(player, target);
			boolean hurt = AbilityHurtSound.muted(() -> target.hurtServer(level,
					player.damageSources().playerAttack(player), dealt));
			if (!hurt) target.invulnerableTime = immunity;
			if (!hurt && HollowForms.rankIndex(player) == 4)
				VastoEvolutionService.clearAbilityFinishCredit(player, target);
			if (hurt)
				target.hurtMarked = true;
		}
	}

	/**
	 * Returns an empty list when the clipped beam is shorter than 0.01, for example when a block
	 * sits right at the mouth. Example: start (0,0,0), end (20,0,0), radius 0.65 gives a search
	 * box from x -1.65 to 21.65 and y, z -1.65 to 1.65. Candidates are then kept only if the beam
	 * actually touches them and the contact point can be seen from the start.
	 */
	private static List<LivingEntity> findTargets(ServerLevel level, ServerPlayer player,
			Vec3 start, Vec3 end, double beamRadius) {
		List<LivingEntity> targets = new ArrayList<>();
		Vec3 segment = end.subtract(start);
		double length = segment.length();
		if (length < 0.01D)
			return targets;

		double radius = Math.max(0.35D, beamRadius);
		AABB search = new AABB(Math.min(start.x, end.x), Math.min(start.y, end.y), Math.min(start.z, end.z),
				Math.max(start.x, end.x), Math.max(start.y, end.y), Math.max(start.z, end.z)).inflate(radius + 1.0D);
		for (LivingEntity candidate : CombatGeometry.livingEntities(level, player,
				search, entity -> entity != player && entity.isAlive() && !entity.isSpectator())) {
			Vec3 contact = CombatGeometry.beamContact(candidate, start, end, radius).orElse(null);
			if (contact != null && CombatGeometry.visible(level, player, start, contact))
				targets.add(candidate);
		}
		return targets;
	}

	/**
	 * Ray-casts against block colliders only, ignoring fluids. It returns the full-range end point
	 * on a miss, or the block hit position otherwise.
	 */
	private static Vec3 blockAwareEnd(ServerLevel level, ServerPlayer player, Vec3 start, Vec3 direction, double range) {
		Vec3 end = start.add(direction.scale(range));
		BlockHitResult blockHit = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, player));
		return blockHit.getType() == HitResult.Type.MISS ? end : blockHit.getLocation();
	}

	/**
	 * Starts 0.56 blocks ahead of the eyes along the look and 0.18 lower, which keeps the beam
	 * from beginning inside the player's head.
	 */
	private static Vec3 mouthOrigin(ServerPlayer player) {
		Vec3 direction = safeLook(player);
		return player.getEyePosition(1.0F).add(direction.scale(0.56D)).add(0.0D, -0.18D, 0.0D);
	}

	/**
	 * Aim point at 55% of the target's bounding-box height above its feet.
	 */
	private static Vec3 targetCenter(LivingEntity target) {
		return target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
	}

	/**
	 * Falls back to +Z when the look vector is near zero, so later normalising and scaling never
	 * divide by zero.
	 */
	private static Vec3 safeLook(ServerPlayer player) {
		Vec3 look = player.getLookAngle();
		return look.lengthSqr() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : look.normalize();
	}

	private static boolean isCasterActive(ServerPlayer player) {
		return player != null && player.isAlive() && player.level() instanceof ServerLevel;
	}

	/**
	 * Uses the mod sound when its registry entry is bound, otherwise a vanilla beacon sound with
	 * lower volume and pitch; playFire does the same with a blaze shot.
	 */
	private static void playCharge(ServerLevel level, ServerPlayer player) {
		if (BleachSounds.CERO_BASIC.isBound()) {
			level.playSound(null, player.getX(), player.getY(), player.getZ(), BleachSounds.CERO_BASIC.get(),
					SoundSource.PLAYERS, 1.0F, 1.0F);
		} else {
			level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BEACON_AMBIENT,
					SoundSource.PLAYERS, 0.8F, 0.55F);
		}
	}

	private static void playFire(ServerLevel level, ServerPlayer player) {
		if (BleachSounds.CERO_SHORT.isBound()) {
			level.playSound(null, player.getX(), player.getY(), player.getZ(), BleachSounds.CERO_SHORT.get(),
					SoundSource.PLAYERS, 1.0F, 1.0F);
		} else {
			level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BLAZE_SHOOT,
					SoundSource.PLAYERS, 0.9F, 0.75F);
		}
	}

	/**
	 * Sent to the action bar (overlay flag true) rather than chat; null or empty messages are
	 * dropped.
	 */
	private static void sendActionBar(ServerPlayer player, String message) {
		if (player != null && message != null && !message.isEmpty())
			player.sendSystemMessage(Component.literal(message), true);
	}

	/**
	 * Fires Gillian's charged Cero for a player in Menos form. If the caster is no
	 * longer valid when the charge ends, the charge effect is cancelled.
	 */
	private static void fireGillianCero(ServerLevel level, ServerPlayer player) {
		// Charge lasts 36 ticks and the beam 30, so movement and abilities are locked for 66 ticks
		// from the cast.
		int charge = 36;
		int active = 30;
		Vec3 mouth = gillianMouth(player);
		HollowFormCombat.announce(player, "cero_player", MENOS_CERO_CLIP_TICKS);
		CombatControlService.lockMovement(player, charge + active, "menos_cero_cast");
		CombatControlService.lockAbilities(player, charge + active);
		GillianCeroVfx.charge(level, player, mouth, gillianAim(level, player, mouth));
		// The form is checked again when the charge ends: leaving Menos, dying or changing level
		// cancels the charge effect instead of firing.
		KendoScheduler.runLater(level, charge, () -> {
			if (!isCasterActive(player) || player.level() != level
					|| HollowForms.resolve(player) != HollowForm.MENOS) {
				GillianCeroVfx.cancel(level, player);
				return;
			}
			Vec3 from = gillianMouth(player);
			Vec3 aim = gillianAim(level, player, from);
			// Matches the 123.2 reach used by gillianAim, so the visible beam and the targeting
			// use the same maximum length.
			float maxLength = 123.2F;
			GillianCeroVfx.fire(level, player, from, aim,
					CeroEntity.blockClippedLength(level, player, from, aim, maxLength));
			CeroEntity beam = CeroEntity.spawnStyledExplicit(level, player, from, aim, 0, 0.0F, 1.4F,
					11.4F, maxLength, 0, active, 12, 0x380006, 0.0F, 0.0F, true);
			if (beam == null)
				return;
			// Total damage is split evenly over the beam's contact procs.
			int procs = Math.max(1, GillianCombatPlanner.ceroProcCount(active, 5));
			float perProc = MenosEvolutionService.scaleMenosCeroDamage(player, MENOS_CERO_DAMAGE) / procs;
			// Per-target-once damage is turned off so the same victim can be hit on every proc.
			beam.setHidden(true).setBeamDamageOncePerTarget(false).npcCombat(
					new MenosCeroContact(level, player, beam, perProc), 5);
		});
	}

	private static Vec3 gillianMouth(ServerPlayer player) {
		return GillianCombatPlanner.mouth(player.position(), player.getYRot(), HollowForm.MENOS.renderScale);
	}

	/**
	 * Aims at the centre of a target picked ahead within 123.2 blocks, or else at the first block
	 * along the eye line. If that point is within 0.01 of the mouth (squared length below 1e-4),
	 * the plain look direction is used instead.
	 */
	private static Vec3 gillianAim(ServerLevel level, ServerPlayer player, Vec3 mouth) {
		LivingEntity target = MenosEvolutionAbilitySupport.raypickTargetForward(player,
				123.2D, 5.7D);
		Vec3 point = target != null ? targetCenter(target) : blockAwareEnd(level, player,
				player.getEyePosition(1.0F), safeLook(player), 123.2D);
		Vec3 aim = point.subtract(mouth);
		return aim.lengthSqr() < 1.0e-4D ? safeLook(player) : aim.normalize();
	}

}
