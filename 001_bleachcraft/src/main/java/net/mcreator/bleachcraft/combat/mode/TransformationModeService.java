/*
 * Server-side helpers for transformation modes. Entering a mode restores health and Reiryoku, then
 * marks mode stats in persistent data and adds a Resistance effect; logout, respawn and dimension
 * change clear that mark and effect. A periodic caller drains the mode meter by elapsed game time
 * under a persistent-data key it supplies. Mode state is read from both the player variables and
 * persistent boolean flags, and that combined view drives the primary-slot damage multiplier, the
 * flat melee bonus and the battle and sheath lock.
 */
package net.mcreator.bleachcraft.combat.mode;

import java.util.Locale;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.entity.SubmarineEntity;
import net.mcreator.bleachcraft.gear.GearStatBonusService;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Entry rewards, meter drain, lock helpers and outgoing-damage modifiers for transformation modes. */
public final class TransformationModeService {
	public static final int REQUIRED_MODE_METER = 500;
	/**
	 * 10,000 ticks is 500 seconds at 20 ticks per second.
	 */
	public static final int MODE_DURATION_TICKS = 10_000;
	public static final double MODE_METER_DRAIN_PER_SECOND = 1.0;
	public static final float PRIMARY_SLOT_DAMAGE_MULTIPLIER = 1.2f;
	public static final float MODE_MELEE_BONUS = 5.0f;
	/**
	 * Amplifiers count from 0, so 2 gives Resistance level III.
	 */
	public static final int RESISTANCE_AMPLIFIER = 2;

	/**
	 * Written by applyModeStats and removed by clearModeStats.
	 */
	private static final String NBT_MODE_STATS_ACTIVE = "bc_mode_stats_active";
	private static final String NBT_MODE_STATS_KIND = "bc_mode_stats_kind";

	private TransformationModeService() {
	}

	public static void applyActivationRewards(ServerPlayer player, TransformationMode mode) {
		if (player == null || player.level().isClientSide() || mode == null)
			return;
		BleachcraftModVariables.PlayerVariables variables = getVars(player);
		if (variables == null)
			return;
		// Health goes to maximum and Reiryoku to its effective maximum, and both are synced before
		// the mode stats are applied.
		player.setHealth(player.getMaxHealth());
		// The floor at zero keeps a negative effective maximum from producing a negative current
		// value.
		variables.CurrentReiryoku = Math.max(0.0, GearStatBonusService.getEffectiveMaxReiryoku(player, variables));
		variables.syncPlayerVariables(player);
		applyModeStats(player, mode);
	}

	public static void applyModeStats(ServerPlayer player, TransformationMode mode) {
		if (player == null || player.level().isClientSide() || mode == null)
			return;
		player.getPersistentData().putBoolean(NBT_MODE_STATS_ACTIVE, true);
		player.getPersistentData().putString(NBT_MODE_STATS_KIND, mode.name().toLowerCase(java.util.Locale.ROOT));
		// The effect is created as non-ambient with hidden particles and a shown icon.
		player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, MODE_DURATION_TICKS, RESISTANCE_AMPLIFIER, false, false, true), player);
	}

	public static void clearModeStats(ServerPlayer player) {
		if (player == null || player.level().isClientSide())
			return;
		player.getPersistentData().remove(NBT_MODE_STATS_ACTIVE);
		player.getPersistentData().remove(NBT_MODE_STATS_KIND);
		player.removeEffect(MobEffects.RESISTANCE);
	}

	/**
	 * Drains one meter point per 20 elapsed server ticks, catching up on any
	 * ticks the caller skipped. The first call only records the start tick.
	 *
	 * @return true when the mode meter is fully depleted.
	 */
	public static boolean drainModeMeterPerSecond(ServerPlayer player, String lastDrainTickKey) {
		if (player == null || player.level().isClientSide() || lastDrainTickKey == null)
			return false;
		BleachcraftModVariables.PlayerVariables variables = getVars(player);
		if (variables == null)
			return false;

		long now = player.level().getGameTime();
		// A missing key reads as 0, meaning no drain has been recorded, so the first call only
		// stores the current tick.
		long lastDrain = player.getPersistentData().getLongOr(lastDrainTickKey, 0L);
		if (lastDrain <= 0L) {
			player.getPersistentData().putLong(lastDrainTickKey, now);
			return variables.ModeMeter <= 0.0;
		}

		// Example: last 100 and now 165 give elapsed 65 and 3 steps, so the meter drops by 3 and
		// the stored tick becomes 160, carrying the spare 5 ticks into the next step.
		long elapsed = now - lastDrain;
		if (elapsed < 20L)
			return variables.ModeMeter <= 0.0;

		long steps = Math.max(1L, elapsed / 20L);
		variables.ModeMeter = Math.max(0.0, variables.ModeMeter - steps * MODE_METER_DRAIN_PER_SECOND);
		player.getPersistentData().putLong(lastDrainTickKey, lastDrain + steps * 20L);
		variables.syncPlayerVariables(player);
		return variables.ModeMeter <= 0.0;
	}

	public static float scalePrimarySlotDamage(Player player, float amount, String slotName) {
		// Only positive amounts on the c, x, z, movec, movex and movez slots are scaled; for
		// example, 10 becomes 12 while Bankai or Vollstandig is active.
		if (player == null || amount <= 0.0f || !isPrimarySlot(slotName))
			return amount;
		return isBankaiOrVollstandigActive(player) ? amount * PRIMARY_SLOT_DAMAGE_MULTIPLIER : amount;
	}

	public static double scalePrimarySlotDamage(Player player, double amount, String slotName) {
		// The double overload narrows to float, so its result has float precision.
		if (amount <= 0.0)
			return amount;
		return scalePrimarySlotDamage(player, (float) amount, slotName);
	}

	public static float applyModeMeleeBonus(LivingEntity attacker, float amount) {
		if (!(attacker instanceof Player player) || amount <= 0.0f)
			return amount;
		// The flat bonus is added for players in a major mode, so 7 becomes 12.
		return isMajorModeActive(player) ? amount + MODE_MELEE_BONUS : amount;
	}

	public static double applyModeMeleeBonus(LivingEntity attacker, double amount) {
		if (amount <= 0.0)
			return amount;
		return applyModeMeleeBonus(attacker, (float) amount);
	}

	public static boolean isBankaiOrVollstandigActive(Player player) {
		if (player == null)
			return false;
		BleachcraftModVariables.PlayerVariables variables = getVars(player);
		if (variables != null && (variables.Vollstandig || variables.VisionaryLimitlessActive))
			return true;
		// hasAnyBankaiFlag also counts the cutscene and freeze flags, so scaling applies during
		// those phases too.
		return hasAnyBankaiFlag(player) || player.getPersistentData().getBooleanOr("bc_vollstandig_active", false);
	}

	public static boolean isMajorModeActive(Player player) {
		if (player == null)
			return false;
		BleachcraftModVariables.PlayerVariables variables = getVars(player);
		if (variables != null) {
			if (variables.Vollstandig || variables.VisionaryLimitlessActive)
				return true;
			if (variables.LosLobosActive || variables.PanteraActive || variables.TiburonActive)
				return true;
		}
		// Unlike the check above, this one counts the LosLobos, Pantera and Tiburon active flags
		// but only the *_bankai_active persistent flags, not cutscene or freeze.
		return player.getPersistentData().getBooleanOr("bc_noza_bankai_active", false)
				|| player.getPersistentData().getBooleanOr("bc_sak_bankai_active", false)
				|| player.getPersistentData().getBooleanOr("bc_senbon_bankai_active", false)
				|| player.getPersistentData().getBooleanOr("bc_zang_bankai_active", false)
				|| player.getPersistentData().getBooleanOr("bc_hyor_bankai_active", false)
				|| player.getPersistentData().getBooleanOr("bc_vollstandig_active", false);
	}

	/**
	 * True while a major mode is active or a transformation (including its
	 * cutscene, freeze or transform visuals) is in progress.
	 */
	public static boolean isMajorModeActiveOrTransforming(Player player) {
		if (player == null)
			return false;
		BleachcraftModVariables.PlayerVariables variables = getVars(player);
		if (variables != null) {
			// Transforming and transform-visual flags count here as well, so the lock below holds
			// through the whole transformation.
			if (variables.Vollstandig || variables.VollstandigTransformVisuals || variables.VisionaryLimitlessActive)
				return true;
			if (variables.LosLobosActive || variables.LosLobosTransforming || variables.LosLobosTransformVisuals)
				return true;
			if (variables.PanteraActive || variables.PanteraTransforming || variables.PanteraTransformVisuals)
				return true;
			if (variables.TiburonActive || variables.TiburonTransforming || variables.TiburonTransformVisuals)
				return true;
		}
		return hasAnyBankaiFlag(player)
				|| player.getPersistentData().getBooleanOr("bc_vollstandig_active", false)
				|| player.getPersistentData().getBooleanOr("bc_vollstandig_cutscene", false)
				|| player.getPersistentData().getBooleanOr("bc_vollstandig_freeze", false);
	}

	/**
	 * Changes only the passed variables; this method does not call syncPlayerVariables.
	 */
	public static void enforceBattleModeLock(ServerPlayer player, BleachcraftModVariables.PlayerVariables variables) {
		if (player == null || variables == null)
			return;
		// Vehicle state overrides all mode rules: when riding the submarine,
		// the player is forcibly kept in non-battle + sheath mode.
		if (player.getVehicle() instanceof SubmarineEntity) {
			variables.BattleMode = false;
			variables.WeaponSheathed = true;
			return;
		}
		// Outside any mode or transformation, the player's own battle and sheath choices are left
		// alone.
		if (!isMajorModeActiveOrTransforming(player))
			return;
		variables.BattleMode = true;
		// Pantera keeps the sword sheathed.
		variables.WeaponSheathed = variables.PanteraActive || variables.PanteraTransforming || variables.PanteraTransformVisuals;
	}

	public static void applyTransformationLock(ServerPlayer player, int ticks, String source) {
		if (player == null || player.level().isClientSide() || ticks <= 0)
			return;
		// Hard crowd control runs for the given ticks, and motion is zeroed once straight away.
		CombatControlService.applyHardCc(player, ticks, true, source);
		anchorMotion(player);
	}

	public static void anchorMotion(ServerPlayer player) {
		if (player == null)
			return;
		// hurtMarked makes the server send the new velocity to the client, and resetting
		// fallDistance stops fall damage from building up while the player is held in place.
		player.setDeltaMovement(Vec3.ZERO);
		player.hurtMarked = true;
		player.fallDistance = 0.0;
	}

	public static void anchorMotionForTicks(ServerLevel level, ServerPlayer player, int ticks) {
		if (level == null || player == null || ticks <= 0)
			return;
		// Each scheduled task looks the player up again by UUID and skips the run if that player
		// is absent or dead.
		java.util.UUID playerId = player.getUUID();
		// Tasks run every 2 ticks from 0 through the given ticks inclusive; 5 ticks gives delays
		// 0, 2 and 4, and 6 ticks adds a delay of 6.
		for (int t = 0; t <= ticks; t += 2) {
			KendoScheduler.runLater(level, t, () -> {
				ServerPlayer current = level.getServer().getPlayerList().getPlayer(playerId);
				if (current == null || !current.isAlive())
					return;
				anchorMotion(current);
			});
		}
	}

	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Logout, respawn and dimension change each clear the mode stats flags and Resistance, so
		// they do not carry over.
		if (event.getEntity() instanceof ServerPlayer player)
			clearModeStats(player);
	}

	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			clearModeStats(player);
	}

	public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			clearModeStats(player);
	}

	private static boolean isPrimarySlot(String slotName) {
		if (slotName == null)
			return false;
		// Matching trims and lower-cases the name, so " MoveX " counts as a primary slot.
		String slot = slotName.trim().toLowerCase(java.util.Locale.ROOT);
		return "c".equals(slot)
				|| "x".equals(slot)
				|| "z".equals(slot)
				|| "movec".equals(slot)
				|| "movex".equals(slot)
				|| "movez".equals(slot);
	}

	private static boolean hasAnyBankaiFlag(Player player) {
		if (player == null)
			return false;
		// Checks the active, cutscene and freeze flags for each of the five bankai prefixes.
		return player.getPersistentData().getBooleanOr("bc_noza_bankai_active", false)
				|| player.getPersistentData().getBooleanOr("bc_noza_bankai_cutscene", false)
				|| player.getPersistentData().getBooleanOr("bc_noza_bankai_freeze", false)
				|| player.getPersistentData().getBooleanOr("bc_sak_bankai_active", false)
				|| player.getPersistentData().getBooleanOr("bc_sak_bankai_cutscene", false)
				|| player.getPersistentData().getBooleanOr("bc_sak_bankai_freeze", false)
				|| player.getPersistentData().getBooleanOr("bc_senbon_bankai_active", false)
				|| player.getPersistentData().getBooleanOr("bc_senbon_bankai_cutscene", false)
				|| player.getPersistentData().getBooleanOr("bc_senbon_bankai_freeze", false)
				|| player.getPersistentData().getBooleanOr("bc_zang_bankai_active", false)
				|| player.getPersistentData().getBooleanOr("bc_zang_bankai_cutscene", false)
				|| player.getPersistentData().getBooleanOr("bc_zang_bankai_freeze", false)
				|| player.getPersistentData().getBooleanOr("bc_hyor_bankai_active", false)
				|| player.getPersistentData().getBooleanOr("bc_hyor_bankai_cutscene", false)
				|| player.getPersistentData().getBooleanOr("bc_hyor_bankai_freeze", false);
	}

	private static BleachcraftModVariables.PlayerVariables getVars(Player player) {
		// Returns null for a null player, and the callers treat null variables as no mode state.
		return player == null ? null : BleachcraftModVariables.get(player);
	}
}
