/*
 * Runs a server-side Cero cast: it checks that the caster qualifies by race, Vizard state or
 * Hollow rank, spends Reiryoku, and plays the cast animation, charge effects and sound. After an
 * 8-tick charge it fires the beam, which re-aims every 5 ticks to deal damage and, on every tick,
 * breaks terrain along the line. Each delayed task first checks that the caster is still alive in
 * a server level. A Hollow rank index of 4 (Vasto) scales the cooldown, beam length, width and
 * damage through VastoEvolutionService, while rank 2 records uses toward Menos evolution.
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
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionService;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.mcreator.bleachcraft.entity.CeroEntity;
import net.mcreator.bleachcraft.hollowform.HollowForm;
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
	/**
	 * With 6 windows 5 ticks apart, hits land at delays 0, 5, 10, 15, 20 and 25 after firing, so
	 * an unscaled target that stays in the beam takes 6 × 6 = 36 damage.
	 */
	private static final int DAMAGE_WINDOW_INTERVAL_TICKS = 5;
	private static final int DAMAGE_WINDOW_COUNT = 6;
	private static final float DAMAGE_PER_WINDOW = 6.0F;
	private static final double BASE_BEAM_RADIUS = 0.65D;
	private static final double SPECIAL_BEAM_RADIUS = 2.6D;
	private static final double BEAM_LENGTH = 20.0D;
	private static final String ANIM_ATTACK_CERO = "attack_cero";
	private static final int ATTACK_CERO_ANIM_TICKS = 68;

	private static final String BASIC_CERO_ID = "cero";

	private ArrancarCero() {
	}

	/**
	 * The hotbar cast never takes the Vizard path and uses the narrow 0.65 radius.
	 */
	public static boolean tryUseHotbar(ServerPlayer player) {
		return tryUse(player, false, BASE_BEAM_RADIUS, HOTBAR_COOLDOWN_TICKS);
	}

	/**
	 * The special slot enables the Vizard check, always uses the Vizard Cero look and fires the
	 * wider 2.6 radius beam.
	 */
	public static boolean tryUseSpecialSlot(ServerPlayer player) {
		return tryUse(player, true, SPECIAL_BEAM_RADIUS, SPECIAL_COOLDOWN_TICKS);
	}

	public static int getHotbarCooldownTicks() {
		return HOTBAR_COOLDOWN_TICKS;
	}

	/**
	 * Only Vasto casters get the reduced cooldown; every other caster, and a null player, gets the
	 * flat 240 ticks.
	 */
	public static int getHotbarCooldownTicks(ServerPlayer player) {
		return isVasto(player)
				? VastoEvolutionService.reduceVastoCeroCooldown(player, HOTBAR_COOLDOWN_TICKS)
				: HOTBAR_COOLDOWN_TICKS;
	}

	private static boolean isVasto(ServerPlayer player) {
		return player != null && HollowForms.rankIndex(player) == 4;
	}

	private static double beamLength(ServerPlayer player) {
		// Vasto scales the Cero line; every other form keeps the base reach.
		return isVasto(player)
				? VastoEvolutionService.scaleVastoCeroLength(player, BEAM_LENGTH)
				: BEAM_LENGTH;
	}

	public static int getSpecialCooldownTicks() {
		return SPECIAL_COOLDOWN_TICKS;
	}

	public static int getGuardTicks() {
		return 46;
	}

	/**
	 * Reiryoku is spent before the charge delay, so if the caster dies during the charge the beam
	 * never fires and the cost is not returned.
	 */
	private static boolean tryUse(ServerPlayer player, boolean allowVizard, double beamRadius, int cooldownTicks) {
		if (player == null || !(player.level() instanceof ServerLevel level) || player.level().isClientSide()) {
			return false;
		}
		if (!qualifiesForCero(player, allowVizard)) {
			return false;
		}
		if (!AbilityUtils.spendRei(player, REI_COST)) {
			sendActionBar(player, "Not enough Reiryoku for Cero.");
			return false;
		}

		AbilityUtils.forceSwing(player);
		sendCeroCastAnimation(player);

		Vec3 origin = mouthOrigin(player);
		Vec3 direction = safeLook(player);
		// Each Hollow form fires its own Cero look; the special slot uses the Vizard Cero.
		CeroStyle style = styleFor(player, allowVizard);
		CeroVfx.charge(player, style, origin, direction, CHARGE_FLASH_TICKS, 1.0F);
		playCharge(level, player);
		recordUse(player);

		// The Vasto width scaling is read when the beam fires, not at cast time.
		KendoScheduler.runLater(level, CHARGE_FLASH_TICKS, () -> {
			if (!isCasterActive(player)) {
				return;
			}
			playFire(level, player);
			fireBeamWindows(player, isVasto(player)
					? VastoEvolutionService.scaleVastoCeroWidth(player, beamRadius)
					: beamRadius, style);
		});
		// A true result only means the cast started; the damage is still pending in the scheduler.
		return cooldownTicks > 0;
	}

	/** Picks the Cero look for the caster's Hollow form; the special slot always uses the
	 *  Vizard Cero. */
	static CeroStyle styleFor(ServerPlayer player, boolean specialSlot) {
		if (specialSlot) {
			return CeroStyle.VIZARD_CERO;
		}
		HollowForm form = HollowForms.resolve(player);
		if (form == HollowForm.MENOS) {
			return CeroStyle.GILLIAN_PIXEL;
		}
		if (form == HollowForm.VASTO_WATER) {
			return CeroStyle.VASTO_WATER;
		}
		if (form == HollowForm.VASTO_WHITE) {
			return CeroStyle.VASTO_WHITE;
		}
		// Any other form, including one that does not resolve to a known value, falls back to the
		// Arrancar look.
		return CeroStyle.ARRANCAR_CERO;
	}

	/** True when the caster's Hollow rank is Menos (2) or Vasto (4). */
	private static boolean isMenosOrVastoHollow(ServerPlayer player) {
		int rank = HollowForms.rankIndex(player);
		return rank == 2 || rank == 4;
	}

	/** Records a Cero use for Menos evolution progress. */
	private static void recordUse(ServerPlayer player) {
		try {
			// Only rank 2 records the use, and any RuntimeException from the evolution service is
			// swallowed so it cannot abort a cast that has already spent Reiryoku.
			if (HollowForms.rankIndex(player) == 2) {
				MenosEvolutionService.recordAbilityUse(player, "cero");
			}
		} catch (RuntimeException ignored) {
		}
	}

	/** Records a Cero hit for Vasto evolution progress. */
	private static void recordHit(ServerPlayer player, LivingEntity target) {
		try {
			if (HollowForms.rankIndex(player) == 4) {
				VastoEvolutionService.recordAbilityHit(player, target, "cero");
			}
		} catch (RuntimeException ignored) {
		}
	}

	/**
	 * The checks run in a fixed order. On the special slot, a Vizard race, or a Shinigami with
	 * Vizard unlocked, depends only on VizardActive and never falls through to the Arrancar test.
	 * The special slot also skips the Menos and Vasto exemption.
	 */
	private static boolean qualifiesForCero(ServerPlayer player, boolean allowVizard) {
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		if (variables == null || variables.Race == null) {
			return false;
		}

		// Race matching uses substrings after trimming and lower-casing, so a value such as "
		// Vizard-Shinigami " satisfies both contains checks.
		String race = variables.Race.trim().toLowerCase(Locale.ROOT);
		if (allowVizard
				&& (race.contains("vizard") || (race.contains("shinigami") && variables.VizardUnlocked))) {
			return variables.VizardActive;
		}
		// Menos and Vasto Hollows cast Cero without being Arrancar.
		if (!allowVizard && isMenosOrVastoHollow(player)) {
			return true;
		}
		return CeroSkills.isArrancar(variables);
	}

	private static void sendCeroCastAnimation(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		// Only Arrancar and Menos play the Cero cast animation.
		if (player == null || (!CeroSkills.isArrancar(variables)
				&& HollowForms.resolve(player) != HollowForm.MENOS)) {
			return;
		}
		// The 68-tick animation goes to the caster and to every player tracking them.
		BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, ANIM_ATTACK_CERO, ATTACK_CERO_ANIM_TICKS, false, 1.0F);
	}

	private static void fireBeamWindows(ServerPlayer player, double beamRadius, CeroStyle style) {
		if (!(player.level() instanceof ServerLevel level)) {
			return;
		}
		// Beam styles keep one held entity that follows the aim for the whole cast.
		CeroEntity held = style.kind == CeroStyle.Kind.BEAM
				? CeroVfx.beam(player, style, mouthOrigin(player), safeLook(player), beamLength(player), 30, 0, 1.0F)
				: null;
		// Terrain destruction runs every tick along the beam, separate from the damage windows.
		long castTick = level.getGameTime();
		for (int window = 0; window < DAMAGE_WINDOW_COUNT; window++) {
			int delay = window * DAMAGE_WINDOW_INTERVAL_TICKS;
			KendoScheduler.runLater(level, delay, () -> fireBeamWindow(player, beamRadius, style, held));
		}
		// The terrain pass spans (6 − 1) × 5 = 25 ticks, matching the delay of the last damage
		// window.
		int totalTicks = (DAMAGE_WINDOW_COUNT - 1) * DAMAGE_WINDOW_INTERVAL_TICKS;
		// Special is decided from the final radius: anything above 0.975 counts, so a
		// Vasto-widened hotbar beam past that width also uses the special destruction settings.
		boolean special = beamRadius > BASE_BEAM_RADIUS * 1.5;
		// This schedules 26 tasks for ticks 0 through 25, with progress i / 25; for example, tick
		// 5 passes 0.2 and tick 25 passes 1.0.
		for (int i = 0; i <= totalTicks; i++) {
			double progress = (double) i / (double) totalTicks;
			KendoScheduler.runLater(level, i, () -> {
				if (!isCasterActive(player)) {
					return;
				}
				MoveDestruction.beamHold(player.level(), player, special ? "cero_special" : "cero",
						castTick * 64L + 0L, progress, mouthOrigin(player), safeLook(player),
						beamLength(player), special ? 2.0 : 1.0,
						special ? 4.0 : 2.5, special ? 5.0 : 3.0);
			});
		}
	}

	private static void fireBeamWindow(ServerPlayer player, double beamRadius, CeroStyle style, CeroEntity held) {
		// Each window re-checks the caster, so a death mid-beam stops the held entity and skips
		// that window's damage.
		if (!isCasterActive(player)) {
			CeroVfx.stop(held);
			return;
		}

		ServerLevel level = player.level();
		Vec3 start = mouthOrigin(player);
		Vec3 direction = safeLook(player);
		// The end point is cut short at the first solid block, so targets behind a wall are
		// outside the segment.
		Vec3 end = blockAwareEnd(level, player, start, direction, beamLength(player));
		// A held beam tracks the aim; other styles emit a pulse each window.
		if (held != null) {
			CeroVfx.follow(held, start, direction);
		} else {
			CeroVfx.pulse(player, style, start, direction, beamLength(player), 1.0F);
		}

		// Hit immunity is cleared per target so every window can land.
		for (LivingEntity target : findTargets(level, player, start, end, beamRadius)) {
			float dealt = isVasto(player)
					? VastoEvolutionService.scaleVastoCeroDamage(player, DAMAGE_PER_WINDOW)
					: DAMAGE_PER_WINDOW;
			// Invulnerability ticks left from the previous window would block the next hit 5 ticks
			// later, so they are cleared before damage and restored only if the hit fails.
			int immunity = target.invulnerableTime;
			target.invulnerableTime = 0;
			// The hit is recorded before damage is tried. A failed hit then has its Vasto finish
			// credit cleared below.
			recordHit(player, target);
			// Beam hits land without the hurt sound.
			boolean hurt = AbilityHurtSound.muted(
					() -> target.hurtServer(level, player.damageSources().playerAttack(player), dealt));
			if (!hurt) {
				target.invulnerableTime = immunity;
			}
			// A hit that did not land earns no Vasto finish credit.
			if (!hurt && HollowForms.rankIndex(player) == 4) {
				VastoEvolutionService.clearAbilityFinishCredit(player, target);
			}
			if (hurt) {
				// Flags the hit target so its changed motion is sent to clients.
				target.hurtMarked = true;
			}
		}
	}

	/**
	 * Projects each candidate's center onto the start-to-end segment. It keeps the candidate only
	 * if the projection lies inside the segment, the perpendicular distance is within the radius
	 * plus 0.58 of the candidate's width, and no block lies between the mouth and the center.
	 */
	private static List<LivingEntity> findTargets(ServerLevel level, ServerPlayer player, Vec3 start, Vec3 end, double beamRadius) {
		List<LivingEntity> targets = new ArrayList<>();
		Vec3 segment = end.subtract(start);
		double length = segment.length();
		// A block directly in front of the mouth gives an almost zero-length segment, which yields
		// no targets instead of dividing by a near-zero length.
		if (length < 0.01D) {
			return targets;
		}

		Vec3 direction = segment.normalize();
		// The 0.35 floor keeps a narrow beam from becoming a near-zero line.
		double radius = Math.max(0.35D, beamRadius);
		// The box around the segment is padded by the radius plus one block so that wide mobs
		// whose center sits just outside the line are still considered.
		AABB search = new AABB(Math.min(start.x, end.x), Math.min(start.y, end.y), Math.min(start.z, end.z),
				Math.max(start.x, end.x), Math.max(start.y, end.y), Math.max(start.z, end.z)).inflate(radius + 1.0D);

		for (LivingEntity candidate : CombatGeometry.livingEntities(level, player, search,
				candidate -> candidate != player && candidate.isAlive() && !candidate.isSpectator())) {
			// A multipart entity uses the point where its parts meet the beam. If no part meets
			// it, the candidate is skipped.
			Vec3 center = CombatGeometry.multipart(candidate)
					? CombatGeometry.clip(candidate, start, end, radius).orElse(null)
					: targetCenter(candidate);
			if (center == null) continue;

			Vec3 relative = center.subtract(start);
			double along = relative.dot(direction);
			if (along < 0.0D || along > length) {
				continue;
			}

			Vec3 closest = start.add(direction.scale(along));
			// For example, a radius of 0.65 and a width of 0.6 give an allowed distance of 0.65 +
			// 0.348 = 0.998 blocks.
			double allowed = radius + candidate.getBbWidth() * 0.58D;
			if (center.distanceToSqr(closest) > allowed * allowed) {
				continue;
			}

			// The second clip rejects targets hidden behind blocks that lie beside the main beam
			// line.
			BlockHitResult line = level.clip(new ClipContext(start, center, ClipContext.Block.COLLIDER,
					ClipContext.Fluid.NONE, player));
			if (line.getType() == HitResult.Type.MISS) {
				targets.add(candidate);
			}
		}

		return targets;
	}

	private static Vec3 blockAwareEnd(ServerLevel level, ServerPlayer player, Vec3 start, Vec3 direction, double range) {
		Vec3 end = start.add(direction.scale(range));
		BlockHitResult blockHit = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, player));
		return blockHit.getType() == HitResult.Type.MISS ? end : blockHit.getLocation();
	}

	private static Vec3 mouthOrigin(ServerPlayer player) {
		Vec3 direction = safeLook(player);
		// The origin sits 0.56 blocks ahead of the eyes along the aim and 0.18 blocks below them,
		// roughly at the mouth.
		return player.getEyePosition(1.0F).add(direction.scale(0.56D)).add(0.0D, -0.18D, 0.0D);
	}

	private static Vec3 targetCenter(LivingEntity target) {
		// 55% of the bounding-box height is used as the aim point for single-part entities.
		return target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
	}

	private static Vec3 safeLook(ServerPlayer player) {
		Vec3 look = player.getLookAngle();
		// A degenerate look vector falls back to +Z, so every later normalize and projection has a
		// unit direction.
		return look.lengthSqr() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : look.normalize();
	}

	private static boolean isCasterActive(ServerPlayer player) {
		return player != null && player.isAlive() && player.level() instanceof ServerLevel;
	}

	private static void playCharge(ServerLevel level, ServerPlayer player) {
		// The mod's own sound is played only when it is registered; otherwise a vanilla sound with
		// a lowered pitch stands in.
		if (BleachSounds.CERO_BASIC.isBound()) {
			level.playSound(null, player.getX(), player.getY(), player.getZ(),
					BleachSounds.CERO_BASIC.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
			return;
		}
		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BEACON_AMBIENT,
				SoundSource.PLAYERS, 0.8F, 0.55F);
	}

	private static void playFire(ServerLevel level, ServerPlayer player) {
		if (BleachSounds.CERO_SHORT.isBound()) {
			level.playSound(null, player.getX(), player.getY(), player.getZ(),
					BleachSounds.CERO_SHORT.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
			return;
		}
		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BLAZE_SHOOT,
				SoundSource.PLAYERS, 0.9F, 0.75F);
	}

	private static void sendActionBar(ServerPlayer player, String message) {
		// Null or empty messages are silently dropped; the true flag shows the message on the
		// action bar.
		if (player != null && message != null && !message.isEmpty()) {
			player.sendSystemMessage(Component.literal(message), true);
		}
	}
}
