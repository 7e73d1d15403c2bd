package net.mcreator.bleachcraft.combat.cooldown;

import net.mcreator.bleachcraft.BleachServerConfig;
import net.mcreator.bleachcraft.BleachcraftGameRules;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.gamerules.GameRule;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Central authority for cheat gamerules and normal ability-specific cooldowns.
 *
 * Global/shared cooldowns and movestacking guards go through {@link AbilityCastGateService};
 * only normal ability-specific cooldowns are bypassed by {@link BleachcraftGameRules#NO_COOLDOWNS}.
 */
public final class AbilityUsePolicyService {
    private AbilityUsePolicyService() {}

    public static boolean isInfRei(ServerPlayer player) {
        return getBooleanRule(player, BleachcraftGameRules.INF_REI);
    }

    /**
     * True when the {@link BleachcraftGameRules#NO_COOLDOWNS} rule is on.
     */
    public static boolean isNoCooldowns(ServerPlayer player) {
        // Only normal ability-specific cooldowns consult this rule; input and global checks below
        // take no player and ignore it.
        return getBooleanRule(player, BleachcraftGameRules.NO_COOLDOWNS);
    }

    public static AbilityUseResult checkNormalCooldown(ServerPlayer player, int remainingTicks) {
        // Negative remaining counts are treated as ready.
        int remain = normalCooldownRemaining(player, remainingTicks);
        return remain <= 0
                ? AbilityUseResult.ALLOW
                : AbilityUseResult.deny(AbilityUseDenyReason.NORMAL_COOLDOWN, remain);
    }

    public static int normalCooldownRemaining(ServerPlayer player, int remainingTicks) {
        if (isNoCooldowns(player)) return 0;
        return Math.max(0, remainingTicks);
    }

    /**
     * Duration to start a normal cooldown with: scaled by the server config, and always {@code 0}
     * under the no-cooldowns rule.
     */
    public static int normalCooldownStartTicks(ServerPlayer player, int ticks) {
        if (isNoCooldowns(player)) return 0;
        // Scaling may round a small value to 0, in which case shouldStartNormalCooldown reports
        // false.
        return BleachServerConfig.scaleCooldownTicks(ticks);
    }

    /** True when {@link #normalCooldownStartTicks} would start a cooldown at all. */
    public static boolean shouldStartNormalCooldown(ServerPlayer player, int ticks) {
        return normalCooldownStartTicks(player, ticks) > 0;
    }

    public static AbilityUseResult checkGlobalCooldown(int remainingTicks) {
        // A non-positive remaining count allows the cast. The deny result carries the clamped
        // count.
        int remain = Math.max(0, remainingTicks);
        return remain <= 0 ? AbilityUseResult.ALLOW : AbilityUseResult.deny(AbilityUseDenyReason.GLOBAL_COOLDOWN, remain);
    }

    public static AbilityUseResult checkInputCooldown(int remainingTicks) {
        int remain = Math.max(0, remainingTicks);
        return remain <= 0 ? AbilityUseResult.ALLOW : AbilityUseResult.deny(AbilityUseDenyReason.INPUT_COOLDOWN, remain);
    }

    /**
     * Bound-gamerule access is guarded in one place.  On the server the player's level owns the
     * value; on the client the rule is treated as inactive.
     */
    private static boolean getBooleanRule(ServerPlayer player, DeferredHolder<GameRule<?>, GameRule<Boolean>> holder) {
        // Also false when the holder is unbound, e.g. before the rule is registered. A missing
        // value counts as false because only Boolean.TRUE matches.
        if (player == null || player.level() == null || holder == null
                || !holder.isBound() || player.level().isClientSide())
            return false;
        GameRule<Boolean> rule = holder.get();
        return Boolean.TRUE.equals(player.level().getGameRules().get(rule));
    }

}
