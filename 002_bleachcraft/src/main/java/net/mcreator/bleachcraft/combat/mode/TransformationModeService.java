/*
 * Server-side helpers for transformation modes. Activation refills health and reiryoku and applies
 * mode stats, which are persistent-data markers plus a long Resistance effect; clearModeStats
 * removes them on logout, respawn and dimension change. The mode meter drains once for each whole
 * 20 ticks that pass. Damage from primary ability slots is scaled and melee damage gets a flat
 * bonus while a major mode is active, detected from player variables and per-bankai
 * persistent-data flags. The class also forces Battle Mode during transformations, turns it off
 * while the player rides a submarine entity, and freezes motion through hard crowd control and
 * repeated scheduled re-anchoring.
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

/**
 * Server authority for mode-wide survivability, motion anchoring and ability scaling.
 */
public final class TransformationModeService {
    public static final int REQUIRED_MODE_METER = 500;
    /**
     * 10,000 ticks, which is 500 seconds at 20 ticks per second.
     */
    public static final int MODE_DURATION_TICKS = 20 * 500;
    /**
     * Multiplied by the server config's modeDrain factor for each elapsed second.
     */
    public static final double MODE_METER_DRAIN_PER_SECOND = 1.0;
    public static final float PRIMARY_SLOT_DAMAGE_MULTIPLIER = 1.20F;
    public static final float MODE_MELEE_BONUS = 5.0F;
    /**
     * Amplifier 2 is Resistance level III, because amplifier 0 is level I.
     */
    public static final int RESISTANCE_AMPLIFIER = 2;

    /**
     * Written by applyModeStats and removed by clearModeStats.
     */
    private static final String NBT_MODE_STATS_ACTIVE = "bc_mode_stats_active";
    private static final String NBT_MODE_STATS_KIND = "bc_mode_stats_kind";

    private TransformationModeService() {
    }

    /**
     * Health and reiryoku are refilled and synced before the stats are applied. Reiryoku is set to
     * the gear-adjusted maximum and clamped at zero.
     */
    public static void applyActivationRewards(ServerPlayer player, TransformationMode mode) {
        if (player == null || player.level().isClientSide() || mode == null) return;
        BleachcraftModVariables.PlayerVariables v = getVars(player);
        if (v == null) return;

        player.setHealth(player.getMaxHealth());
        v.CurrentReiryoku = Math.max(0.0, GearStatBonusService.getEffectiveMaxReiryoku(player, v));
        v.syncPlayerVariables(player);
        applyModeStats(player, mode);
    }

    public static void applyModeStats(ServerPlayer player, TransformationMode mode) {
        if (player == null || player.level().isClientSide() || mode == null) return;
        player.getPersistentData().putBoolean(NBT_MODE_STATS_ACTIVE, true);
        player.getPersistentData().putString(NBT_MODE_STATS_KIND, mode.name().toLowerCase(Locale.ROOT));
        // The arguments make the effect non-ambient, hide its particles and show its icon.
        // Applying it again renews the full duration.
        player.addEffect(new MobEffectInstance(
                MobEffects.RESISTANCE,
                MODE_DURATION_TICKS,
                RESISTANCE_AMPLIFIER,
                false,
                false,
                true), player);
    }

    /**
     * Removes the Resistance effect together with both markers.
     */
    public static void clearModeStats(ServerPlayer player) {
        if (player == null || player.level().isClientSide()) return;
        player.getPersistentData().remove(NBT_MODE_STATS_ACTIVE);
        player.getPersistentData().remove(NBT_MODE_STATS_KIND);
        player.removeEffect(MobEffects.RESISTANCE);
    }

    /**
     * The first call only stores the current game time, since a stored value of 0 counts as unset.
     * Later calls drain one step for each whole 20 ticks and move the stored tick forward by whole
     * seconds only, so the remainder carries over. Example: stored 100 and now 145 give elapsed
     * 45, two steps drained and 140 stored, so the next drain comes at 160. Returns true once the
     * meter is empty.
     */
    public static boolean drainModeMeterPerSecond(ServerPlayer player, String lastDrainTickKey) {
        if (player == null || player.level().isClientSide() || lastDrainTickKey == null) return false;
        BleachcraftModVariables.PlayerVariables v = getVars(player);
        if (v == null) return false;
        long now = player.level().getGameTime();
        long lastDrain = player.getPersistentData().getLongOr(lastDrainTickKey, 0L);
        if (lastDrain <= 0L) {
            player.getPersistentData().putLong(lastDrainTickKey, now);
            return v.ModeMeter <= 0.0;
        }

        long elapsed = now - lastDrain;
        if (elapsed < 20L) return v.ModeMeter <= 0.0;
        long steps = Math.max(1L, elapsed / 20L);
        v.ModeMeter = Math.max(0.0, v.ModeMeter - (steps * MODE_METER_DRAIN_PER_SECOND * BleachServerConfig.modeDrain()));
        player.getPersistentData().putLong(lastDrainTickKey, lastDrain + (steps * 20L));
        v.syncPlayerVariables(player);
        return v.ModeMeter <= 0.0;
    }

    /**
     * Applies only to slots c, x and z and their move variants, compared after trimming and
     * ignoring case. Non-positive amounts pass through unchanged. Example: 10 becomes 12 while
     * bankai or Vollstandig is active.
     */
    public static float scalePrimarySlotDamage(Player player, float amount, String slotName) {
        if (player == null || amount <= 0.0F || !isPrimarySlot(slotName)) return amount;
        return isBankaiOrVollstandigActive(player) ? amount * PRIMARY_SLOT_DAMAGE_MULTIPLIER : amount;
    }

    /**
     * The result is computed in float, so it carries float precision.
     */
    public static double scalePrimarySlotDamage(Player player, double amount, String slotName) {
        if (amount <= 0.0) return amount;
        return scalePrimarySlotDamage(player, (float) amount, slotName);
    }

    /**
     * Only players get the flat bonus. For example, 7 becomes 12 in a major mode.
     */
    public static float applyModeMeleeBonus(LivingEntity attacker, float amount) {
        if (!(attacker instanceof Player player) || amount <= 0.0F) return amount;
        return isMajorModeActive(player) ? amount + MODE_MELEE_BONUS : amount;
    }

    public static double applyModeMeleeBonus(LivingEntity attacker, double amount) {
        if (amount <= 0.0) return amount;
        return applyModeMeleeBonus(attacker, (float) amount);
    }

    /**
     * Also true during any bankai cutscene or freeze flag, through hasAnyBankaiFlag, not only
     * while a bankai is active.
     */
    public static boolean isBankaiOrVollstandigActive(Player player) {
        if (player == null) return false;
        BleachcraftModVariables.PlayerVariables v = getVars(player);
        if (v != null && (v.Vollstandig || v.VisionaryLimitlessActive)) return true;
        return hasAnyBankaiFlag(player)
                || player.getPersistentData().getBooleanOr("bc_vollstandig_active", false);
    }

    /**
     * True while any transformation or bankai is fully active; such players get the +5 melee bonus.
     */
    public static boolean isMajorModeActive(Player player) {
        if (player == null) return false;
        BleachcraftModVariables.PlayerVariables v = getVars(player);
        if (v != null) {
            if (v.Vollstandig || v.VisionaryLimitlessActive) return true;
            if (v.LosLobosActive || v.PanteraActive || v.TiburonActive || v.TigreActive) return true;
            if (v.GiraldaActive || v.MurcielagoActive) return true;
        }
        // Only the active flags count here, not the cutscene or freeze flags, so the bonus waits
        // until a bankai is fully on.
        return player.getPersistentData().getBooleanOr("bc_noza_bankai_active", false)
                || player.getPersistentData().getBooleanOr("bc_sak_bankai_active", false)
                || player.getPersistentData().getBooleanOr("bc_senbon_bankai_active", false)
                || player.getPersistentData().getBooleanOr("bc_zang_bankai_active", false)
                || player.getPersistentData().getBooleanOr("bc_hyor_bankai_active", false)
                || player.getPersistentData().getBooleanOr("bc_hozuki_bankai_active", false)
                || player.getPersistentData().getBooleanOr("bc_shinso_bankai_active", false)
                || player.getPersistentData().getBooleanOr("bc_vollstandig_active", false);
    }

    /**
     * Broader than isMajorModeActive: transforming and visual states and all cutscene and freeze
     * flags count as well.
     */
    public static boolean isMajorModeActiveOrTransforming(Player player) {
        if (player == null) return false;
        BleachcraftModVariables.PlayerVariables v = getVars(player);
        if (v != null) {
            if (v.Vollstandig || v.VollstandigTransformVisuals || v.VisionaryLimitlessActive) return true;
            if (v.LosLobosActive || v.LosLobosTransforming || v.LosLobosTransformVisuals) return true;
            if (v.PanteraActive || v.PanteraTransforming || v.PanteraTransformVisuals) return true;
            if (v.TiburonActive || v.TiburonTransforming || v.TiburonTransformVisuals) return true;
            if (v.TigreActive || v.TigreTransforming || v.TigreTransformVisuals) return true;
            if (v.GiraldaActive || v.GiraldaTransforming || v.GiraldaTransformVisuals) return true;
            if (v.MurcielagoActive || v.MurcielagoTransforming || v.MurcielagoTransformVisuals) return true;
        }
        return hasAnyBankaiFlag(player)
                || player.getPersistentData().getBooleanOr("bc_vollstandig_active", false)
                || player.getPersistentData().getBooleanOr("bc_vollstandig_cutscene", false)
                || player.getPersistentData().getBooleanOr("bc_vollstandig_freeze", false);
    }

    /**
     * The submarine check runs first and overrides any transformation by forcing the weapon
     * sheathed and Battle Mode off. Otherwise, during a major mode or transformation, Battle Mode
     * is forced on, and the weapon is sheathed only for the Pantera, Tigre, Giralda and Murcielago
     * states. Outside these cases both flags are left alone.
     */
    public static void enforceBattleModeLock(ServerPlayer player, BleachcraftModVariables.PlayerVariables v) {
        if (player != null && v != null && player.getVehicle() instanceof SubmarineEntity) {
            v.BattleMode = false;
            v.WeaponSheathed = true;
            return;
        }
        if (player == null || v == null || !isMajorModeActiveOrTransforming(player)) return;
        v.BattleMode = true;
        v.WeaponSheathed = v.PanteraActive || v.PanteraTransforming || v.PanteraTransformVisuals
                || v.TigreActive || v.TigreTransforming || v.TigreTransformVisuals
                || v.GiraldaActive || v.GiraldaTransforming || v.GiraldaTransformVisuals
                || v.MurcielagoActive || v.MurcielagoTransforming || v.MurcielagoTransformVisuals;
    }

    /**
     * Applies hard crowd control for the given ticks and stops the player's current motion.
     */
    public static void applyTransformationLock(ServerPlayer player, int ticks, String source) {
        if (player == null || player.level().isClientSide() || ticks <= 0) return;
        CombatControlService.applyHardCc(player, ticks, true, source);
        anchorMotion(player);
    }

    /**
     * Setting hurtMarked makes the server send the zeroed velocity to the client. Clearing
     * fallDistance drops any fall already accumulated before the stop.
     */
    public static void anchorMotion(ServerPlayer player) {
        if (player == null) return;
        player.setDeltaMovement(Vec3.ZERO);
        player.hurtMarked = true;
        player.fallDistance = 0.0;
    }

    /**
     * Re-anchors the player every two ticks for the given duration, looking the player up again
     * each time so a logged-out or dead player is skipped.
     */
    public static void anchorMotionForTicks(ServerLevel level, ServerPlayer player, int ticks) {
        if (level == null || player == null || ticks <= 0) return;
        UUID playerId = player.getUUID();
        // Schedules ticks / 2 + 1 tasks at delays 0, 2, 4 and so on. For example, 5 ticks give
        // delays 0, 2 and 4, while 6 ticks also add 6. Only the UUID is captured, not the player
        // object.
        for (int tick = 0; tick <= ticks; tick += 2) {
            KendoScheduler.runLater(level, tick, () -> {
                ServerPlayer current = level.getServer().getPlayerList().getPlayer(playerId);
                if (current == null || !current.isAlive()) return;
                anchorMotion(current);
            });
        }
    }

    /**
     * Clears only the markers and the Resistance effect, not the mode variables themselves.
     */
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clearModeStats(player);
    }

    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clearModeStats(player);
    }

    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clearModeStats(player);
    }

    /**
     * Example: " MoveX " trims and lowercases to movex, which counts as a primary slot.
     */
    private static boolean isPrimarySlot(String slotName) {
        if (slotName == null) return false;
        String slot = slotName.trim().toLowerCase(Locale.ROOT);
        return "c".equals(slot) || "x".equals(slot) || "z".equals(slot)
                || "movec".equals(slot) || "movex".equals(slot) || "movez".equals(slot);
    }

    /**
     * Checks the active, cutscene and freeze flags for each of the seven bankai prefixes, 21 flags
     * in all.
     */
    private static boolean hasAnyBankaiFlag(Player player) {
        if (player == null) return false;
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
                || player.getPersistentData().getBooleanOr("bc_hyor_bankai_freeze", false)
                || player.getPersistentData().getBooleanOr("bc_hozuki_bankai_active", false)
                || player.getPersistentData().getBooleanOr("bc_hozuki_bankai_cutscene", false)
                || player.getPersistentData().getBooleanOr("bc_hozuki_bankai_freeze", false)
                || player.getPersistentData().getBooleanOr("bc_shinso_bankai_active", false)
                || player.getPersistentData().getBooleanOr("bc_shinso_bankai_cutscene", false)
                || player.getPersistentData().getBooleanOr("bc_shinso_bankai_freeze", false);
    }

    /**
     * Returns null for a null player instead of looking up variables.
     */
    private static BleachcraftModVariables.PlayerVariables getVars(Player player) {
        return player == null ? null : BleachcraftModVariables.get(player);
    }
}
