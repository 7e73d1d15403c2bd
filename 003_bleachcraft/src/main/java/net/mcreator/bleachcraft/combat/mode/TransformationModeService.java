/*
 * Applies and removes the stat effects of a transformation mode and answers, for the damage and
 * combat code, whether a player is in or entering a major mode. Activation fully heals the player,
 * refills reiryoku and then calls applyModeStats, which marks two persistent-data keys and adds
 * Resistance; clearModeStats undoes both on logout, respawn or dimension change. Mode state is
 * read from two places: fields on the synced player variables and boolean flags in the player's
 * persistent data. The meter drain keeps its own last-drain tick under a key the caller supplies,
 * and the motion-anchor helpers hold a player still, once or repeatedly through the scheduler.
 */
package net.mcreator.bleachcraft.combat.mode;

import java.util.Locale;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachServerConfig;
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

public final class TransformationModeService {
    public static final int REQUIRED_MODE_METER = 500;
    public static final int MODE_DURATION_TICKS = 10000;
    public static final double MODE_METER_DRAIN_PER_SECOND = 1.0;
    public static final float PRIMARY_SLOT_DAMAGE_MULTIPLIER = 1.20F;
    public static final float MODE_MELEE_BONUS = 5.0F;
    public static final int RESISTANCE_AMPLIFIER = 2;

    /**
     * Marker keys written by applyModeStats and removed by clearModeStats; the kind key holds the
     * mode's enum name in lower case.
     */
    private static final String NBT_MODE_STATS_ACTIVE = "bc_mode_stats_active";
    private static final String NBT_MODE_STATS_KIND = "bc_mode_stats_kind";

    private TransformationModeService() {
    }

    public static void applyActivationRewards(ServerPlayer player, TransformationMode mode) {
        if (player == null || player.level().isClientSide() || mode == null) {
            return;
        }

        BleachcraftModVariables.PlayerVariables vars = getVars(player);
        if (vars == null) {
            return;
        }

        // Health and reiryoku are refilled before the variables are synced, so the client gets the
        // full reiryoku value; the mode stats come last.
        player.setHealth(player.getMaxHealth());

        vars.CurrentReiryoku =
                Math.max(0.0D, GearStatBonusService.getEffectiveMaxReiryoku(player, vars));
        vars.syncPlayerVariables(player);

        applyModeStats(player, mode);
    }

    public static void applyModeStats(ServerPlayer player, TransformationMode mode) {
        if (player == null || player.level().isClientSide() || mode == null) {
            return;
        }

        player.getPersistentData().putBoolean(NBT_MODE_STATS_ACTIVE, true);
        player.getPersistentData().putString(
                NBT_MODE_STATS_KIND,
                mode.name().toLowerCase(Locale.ROOT)
        );

        // Resistance with amplifier 2 (level III) for MODE_DURATION_TICKS, not ambient, with
        // particles hidden and the icon shown.
        player.addEffect(new MobEffectInstance(
                MobEffects.RESISTANCE,
                MODE_DURATION_TICKS,
                RESISTANCE_AMPLIFIER,
                false,
                false,
                true
        ), player);
    }

    public static void clearModeStats(ServerPlayer player) {
        if (player == null || player.level().isClientSide()) {
            return;
        }

        player.getPersistentData().remove(NBT_MODE_STATS_ACTIVE);
        player.getPersistentData().remove(NBT_MODE_STATS_KIND);
        // Removes any Resistance effect the player has, not only the one added by applyModeStats.
        player.removeEffect(MobEffects.RESISTANCE);
    }

    /**
     * Returns true once the mode meter is empty. The meter drops in whole 20-tick steps measured
     * from the game time stored under lastDrainTickKey, so calls can come at any rate and still
     * drain by elapsed time.
     */
    public static boolean drainModeMeterPerSecond(ServerPlayer player, String lastDrainTickKey) {
        if (player == null || player.level().isClientSide() || lastDrainTickKey == null) {
            return false;
        }

        BleachcraftModVariables.PlayerVariables vars = getVars(player);
        if (vars == null) {
            return false;
        }

        long now = player.level().getGameTime();
        long lastDrain = player.getPersistentData().getLongOr(lastDrainTickKey, 0L);

        // A stored value of zero or less means no drain has been timed yet: the current tick is
        // stored as the start and nothing is drained on this call.
        if (lastDrain <= 0L) {
            player.getPersistentData().putLong(lastDrainTickKey, now);
            return vars.ModeMeter <= 0.0D;
        }

        long elapsed = now - lastDrain;
        if (elapsed < 20L) {
            return vars.ModeMeter <= 0.0D;
        }

        // Example: elapsed 45 gives 2 steps, so the meter loses 2 × 1.0 × modeDrain() and is
        // clamped at 0.
        long steps = Math.max(1L, elapsed / 20L);
        vars.ModeMeter = Math.max(
                0.0D,
                vars.ModeMeter - (steps * MODE_METER_DRAIN_PER_SECOND * BleachServerConfig.modeDrain())
        );
        // The stored tick moves forward by whole steps only (40 in the example), not to now, so
        // the leftover 5 ticks count toward the next step.
        player.getPersistentData().putLong(lastDrainTickKey, lastDrain + (steps * 20L));
        vars.syncPlayerVariables(player);

        return vars.ModeMeter <= 0.0D;
    }

    /**
     * Only moves named by isPrimarySlot are boosted, and only while isBankaiOrVollstandigActive
     * holds; for example, 10 becomes 12. Zero or negative amounts and a null player come back
     * unchanged.
     */
    public static float scalePrimarySlotDamage(Player player, float amount, String slotName) {
        if (player == null || amount <= 0.0F || !isPrimarySlot(slotName)) {
            return amount;
        }

        return isBankaiOrVollstandigActive(player)
                ? amount * PRIMARY_SLOT_DAMAGE_MULTIPLIER
                : amount;
    }

    /**
     * The double form goes through the float overload, so a positive result has float precision;
     * the null-player check happens there.
     */
    public static double scalePrimarySlotDamage(Player player, double amount, String slotName) {
        if (amount <= 0.0D) {
            return amount;
        }

        return scalePrimarySlotDamage(player, (float) amount, slotName);
    }

    /**
     * Adds a flat 5 to positive damage from a player in a major mode, for example 4 becomes 9;
     * other attackers and amounts of zero or less come back unchanged.
     */
    public static float applyModeMeleeBonus(LivingEntity attacker, float amount) {
        if (!(attacker instanceof Player player) || amount <= 0.0F) {
            return amount;
        }

        return isMajorModeActive(player)
                ? amount + MODE_MELEE_BONUS
                : amount;
    }

    public static double applyModeMeleeBonus(LivingEntity attacker, double amount) {
        if (amount <= 0.0D) {
            return amount;
        }

        return applyModeMeleeBonus(attacker, (float) amount);
    }

    /**
     * Counts cutscene and freeze flags as well as active ones for each persistent flag group, but
     * ignores the Los Lobos, Pantera and Tiburon fields.
     */
    public static boolean isBankaiOrVollstandigActive(Player player) {
        if (player == null) {
            return false;
        }

        BleachcraftModVariables.PlayerVariables vars = getVars(player);
        if (vars != null && (vars.Vollstandig || vars.VisionaryLimitlessActive)) {
            return true;
        }

        return hasAnyBankaiFlag(player)
                || player.getPersistentData().getBooleanOr("bc_vollstandig_active", false);
    }

    /**
     * Unlike isBankaiOrVollstandigActive, this covers the Los Lobos, Pantera and Tiburon fields
     * but checks only the *_active persistent flags, so a cutscene or freeze flag alone returns
     * false.
     */
    public static boolean isMajorModeActive(Player player) {
        if (player == null) {
            return false;
        }

        BleachcraftModVariables.PlayerVariables vars = getVars(player);
        if (vars != null) {
            if (vars.Vollstandig || vars.VisionaryLimitlessActive) {
                return true;
            }

            if (vars.LosLobosActive || vars.PanteraActive || vars.TiburonActive) {
                return true;
            }
        }

        return player.getPersistentData().getBooleanOr("bc_noza_bankai_active", false)
                || player.getPersistentData().getBooleanOr("bc_sak_bankai_active", false)
                || player.getPersistentData().getBooleanOr("bc_senbon_bankai_active", false)
                || player.getPersistentData().getBooleanOr("bc_zang_bankai_active", false)
                || player.getPersistentData().getBooleanOr("bc_hyor_bankai_active", false)
                || player.getPersistentData().getBooleanOr("bc_vollstandig_active", false);
    }

    /**
     * The widest check here: a player counts while any mode is active, transforming or showing
     * transform visuals, or while any bankai or Vollstandig cutscene or freeze flag is set.
     */
    public static boolean isMajorModeActiveOrTransforming(Player player) {
        if (player == null) {
            return false;
        }

        BleachcraftModVariables.PlayerVariables vars = getVars(player);
        if (vars != null) {
            if (vars.Vollstandig || vars.VollstandigTransformVisuals || vars.VisionaryLimitlessActive) {
                return true;
            }

            if (vars.LosLobosActive || vars.LosLobosTransforming || vars.LosLobosTransformVisuals) {
                return true;
            }

            if (vars.PanteraActive || vars.PanteraTransforming || vars.PanteraTransformVisuals) {
                return true;
            }

            if (vars.TiburonActive || vars.TiburonTransforming || vars.TiburonTransformVisuals) {
                return true;
            }
        }

        return hasAnyBankaiFlag(player)
                || player.getPersistentData().getBooleanOr("bc_vollstandig_active", false)
                || player.getPersistentData().getBooleanOr("bc_vollstandig_cutscene", false)
                || player.getPersistentData().getBooleanOr("bc_vollstandig_freeze", false);
    }

    /**
     * Only changes the given variables; it does not sync them. Riding a SubmarineEntity wins over
     * every mode and forces battle mode off with the weapon sheathed. Otherwise a major or
     * transforming mode forces battle mode on, with the weapon sheathed only for Pantera; in any
     * other state the fields stay as they are.
     */
    public static void enforceBattleModeLock(ServerPlayer player, BleachcraftModVariables.PlayerVariables vars) {
        if (player == null || vars == null) {
            return;
        }

        if (player.getVehicle() instanceof SubmarineEntity) {
            vars.BattleMode = false;
            vars.WeaponSheathed = true;
            return;
        }

        if (isMajorModeActiveOrTransforming(player)) {
            vars.BattleMode = true;
            vars.WeaponSheathed = vars.PanteraActive
                    || vars.PanteraTransforming
                    || vars.PanteraTransformVisuals;
        }
    }

    public static void applyTransformationLock(ServerPlayer player, int ticks, String source) {
        if (player == null || player.level().isClientSide() || ticks <= 0) {
            return;
        }

        // Hard crowd control is applied first, then the player's current motion is zeroed so they
        // stop where they are.
        CombatControlService.applyHardCc(player, ticks, true, source);
        anchorMotion(player);
    }

    public static void anchorMotion(ServerPlayer player) {
        if (player == null) {
            return;
        }

        // Zeroing velocity alone would not reach the client; hurtMarked flags the motion to be
        // sent, and resetting fall distance keeps a mid-air lock from building fall damage.
        player.setDeltaMovement(Vec3.ZERO);
        player.hurtMarked = true;
        player.fallDistance = 0.0D;
    }

    /**
     * Schedules anchorMotion at delays 0, 2, 4 and so on up to ticks inclusive, so ticks 5 gives 3
     * runs (0, 2, 4) and ticks 6 gives 4.
     */
    public static void anchorMotionForTicks(ServerLevel level, ServerPlayer player, int ticks) {
        if (level == null || player == null || ticks <= 0) {
            return;
        }

        UUID playerId = player.getUUID();
        for (int tick = 0; tick <= ticks; tick += 2) {
            KendoScheduler.runLater(level, tick, () -> {
                // The player is looked up by UUID on each run rather than captured, so a player
                // who left or died is skipped and a replaced player object is the one moved.
                ServerPlayer current = level.getServer().getPlayerList().getPlayer(playerId);
                if (current != null && current.isAlive()) {
                    anchorMotion(current);
                }
            });
        }
    }

    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearModeStats(player);
        }
    }

    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearModeStats(player);
        }
    }

    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearModeStats(player);
        }
    }

    /**
     * Matching trims and ignores case, so " MoveX " counts; null or any other name is not a
     * primary slot.
     */
    private static boolean isPrimarySlot(String slotName) {
        if (slotName == null) {
            return false;
        }

        String slot = slotName.trim().toLowerCase(Locale.ROOT);
        return "c".equals(slot)
                || "x".equals(slot)
                || "z".equals(slot)
                || "movec".equals(slot)
                || "movex".equals(slot)
                || "movez".equals(slot);
    }

    /**
     * True when any of the five flag groups has its active, cutscene or freeze flag set; a missing
     * key reads as false.
     */
    private static boolean hasAnyBankaiFlag(Player player) {
        if (player == null) {
            return false;
        }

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
        return player == null ? null : BleachcraftModVariables.get(player);
    }
}
