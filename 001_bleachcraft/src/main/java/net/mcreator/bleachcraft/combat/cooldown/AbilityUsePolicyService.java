package net.mcreator.bleachcraft.combat.cooldown;

import net.mcreator.bleachcraft.BleachcraftGameRules;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.gamerules.GameRule;
import net.neoforged.neoforge.registries.DeferredHolder;

/*
 * Global usage policy layer.
 *
 * Wichtig:
 * - Cast-Stacking-/Input-Guards werden separat ueber AbilityCastGateService verwaltet.
 */
public final class AbilityUsePolicyService {
    private AbilityUsePolicyService() {
        // Utility class: keine Instanzen.
    }

    public static boolean isInfRei(ServerPlayer player) {
        return getBooleanRule(player, BleachcraftGameRules.INF_REI);
    }

    public static boolean isNoCooldowns(ServerPlayer player) {
        return getBooleanRule(player, BleachcraftGameRules.NO_COOLDOWNS);
    }

    /**
     * With the NO_COOLDOWNS rule on, this always allows.
     */
    public static AbilityUseResult checkNormalCooldown(ServerPlayer player, int remainingTicks) {
        int remain = normalCooldownRemaining(player, remainingTicks);
        return remain <= 0
                ? AbilityUseResult.ALLOW
                : AbilityUseResult.deny(AbilityUseDenyReason.NORMAL_COOLDOWN, remain);
    }

    /**
     * Verwende diesen Wert in bestehenden Cooldown-Checks.
     * Bei aktivem No Cooldowns wird der klassische Normal Cooldown als 0 interpretiert.
     *
     * Input-/Global-Guards bleiben davon unberuehrt.
     */
    public static int normalCooldownRemaining(ServerPlayer player, int remainingTicks) {
        if (isNoCooldowns(player)) {
            return 0;
        }

        return Math.max(0, remainingTicks);
    }

    /**
     * Verwende diesen Wert, wenn eine Ability einen normalen Cooldown startet.
     * Bei aktivem No Cooldowns bleibt die Ability nutzbar, startet aber keine Wartezeit.
     */
    public static int normalCooldownStartTicks(ServerPlayer player, int ticks) {
        if (isNoCooldowns(player)) {
            return 0;
        }

        return Math.max(0, ticks);
    }

    public static boolean shouldStartNormalCooldown(ServerPlayer player, int ticks) {
        return normalCooldownStartTicks(player, ticks) > 0;
    }

    /**
     * Unlike the normal cooldown, the global and input checks ignore NO_COOLDOWNS. Gate windows
     * and guards still apply under that rule.
     */
    public static AbilityUseResult checkGlobalCooldown(int remainingTicks) {
        int remain = Math.max(0, remainingTicks);
        return remain <= 0
                ? AbilityUseResult.ALLOW
                : AbilityUseResult.deny(AbilityUseDenyReason.GLOBAL_COOLDOWN, remain);
    }

    public static AbilityUseResult checkInputCooldown(int remainingTicks) {
        int remain = Math.max(0, remainingTicks);
        return remain <= 0
                ? AbilityUseResult.ALLOW
                : AbilityUseResult.deny(AbilityUseDenyReason.INPUT_COOLDOWN, remain);
    }

    private static boolean getBooleanRule(ServerPlayer player, DeferredHolder<GameRule<?>, GameRule<Boolean>> holder) {
        // Every rule reads as false on the client, when the player or level is null, or when the
        // holder is unbound. Client-side callers therefore always see the normal behavior.
        if (player == null || player.level() == null || holder == null || !holder.isBound() || player.level().isClientSide()) {
            return false;
        }

        return Boolean.TRUE.equals(player.level().getGameRules().get(holder.get()));
    }
}
