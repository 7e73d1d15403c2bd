/*
 * Checks, spends and refunds a player's reiryoku stored in the mod's player variables, calling
 * syncPlayerVariables after each write. Named constants give cost tiers, and effectiveReiCost
 * turns a raw cost into the charged one: the flag makes a use free, and a non-positive raw cost
 * becomes the default cost. Spending never goes partial, and when the infinite rei game rule is
 * on, the pool is topped back up to its effective maximum after each spend.
 */
package net.mcreator.bleachcraft.combat.cooldown;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.gear.GearStatBonusService;
import net.minecraft.server.level.ServerPlayer;

public final class AbilityResourceService {
    public static final double FREE = 0.0D;
    public static final double TINY = 3.0D;
    public static final double LIGHT = 6.0D;
    public static final double STANDARD = 10.0D;
    public static final double STRONG = 14.0D;
    public static final double HEAVY = 18.0D;
    public static final double MAJOR = 24.0D;
    public static final double ULTIMATE = 32.0D;
    /**
     * 12.0, charged whenever a raw cost is not positive.
     */
    public static final double DEFAULT_REI_COST = STANDARD + 2.0D;

    /**
     * Tolerance for floating-point comparisons, so a pool a hair below the cost still passes.
     */
    private static final double EPSILON = 1.0E-9D;

    private AbilityResourceService() {
    }

    public static double effectiveReiCost(double rawCost) {
        return effectiveReiCost(rawCost, false);
    }

    public static double effectiveReiCost(double rawCost, boolean schriftOrVollstandig) {
        if (schriftOrVollstandig) {
            return FREE;
        }

        // A raw cost of 0 or -5 is charged 12 and a raw cost of 6 stays 6; only the flag can make
        // a use free.
        return rawCost > EPSILON ? rawCost : DEFAULT_REI_COST;
    }

    public static boolean hasDefaultRei(ServerPlayer player) {
        return hasRei(player, DEFAULT_REI_COST, false);
    }

    public static boolean spendDefaultRei(ServerPlayer player) {
        return spendRei(player, DEFAULT_REI_COST, false);
    }

    public static boolean hasRei(ServerPlayer player, double rawCost) {
        return hasRei(player, rawCost, false);
    }

    public static boolean hasRei(ServerPlayer player, double rawCost, boolean schriftOrVollstandig) {
        double cost = effectiveReiCost(rawCost, schriftOrVollstandig);
        // Without the flag the cost is always above EPSILON, so this early true only happens for
        // free uses.
        if (cost <= EPSILON) {
            return true;
        }

        BleachcraftModVariables.PlayerVariables variables = getVars(player);
        // No player or no variables means the cost cannot be paid.
        return variables != null && variables.CurrentReiryoku + EPSILON >= cost;
    }

    public static boolean spendRei(ServerPlayer player, double rawCost) {
        return spendRei(player, rawCost, false);
    }

    public static boolean spendRei(ServerPlayer player, double rawCost, boolean schriftOrVollstandig) {
        double cost = effectiveReiCost(rawCost, schriftOrVollstandig);
        if (cost <= EPSILON) {
            return true;
        }

        BleachcraftModVariables.PlayerVariables variables = getVars(player);
        // Same test as hasRei; on failure nothing is deducted.
        if (variables == null || variables.CurrentReiryoku + EPSILON < cost) {
            return false;
        }

        // The test allows a shortfall of up to EPSILON, so the clamp keeps the pool from going
        // slightly negative.
        variables.CurrentReiryoku = Math.max(0.0D, variables.CurrentReiryoku - cost);

        // With the infinite rei rule on, the pool is raised back to at least its effective maximum
        // after the deduction.
        if (AbilityUsePolicyService.isInfRei(player)) {
            variables.CurrentReiryoku = Math.max(
                    variables.CurrentReiryoku,
                    GearStatBonusService.getEffectiveMaxReiryoku(player, variables)
            );
        }

        variables.syncPlayerVariables(player);
        return true;
    }

    public static void refundRei(ServerPlayer player, double amount) {
        // The negated comparison rejects NaN along with zero and negative amounts.
        if (!(amount > EPSILON)) {
            return;
        }

        BleachcraftModVariables.PlayerVariables variables = getVars(player);
        if (variables == null) {
            return;
        }

        double max = GearStatBonusService.getEffectiveMaxReiryoku(player, variables);
        // Capped at the effective maximum: 90 plus 20 with a maximum of 100 gives 100.
        variables.CurrentReiryoku = Math.min(max, variables.CurrentReiryoku + amount);
        variables.syncPlayerVariables(player);
    }

    private static BleachcraftModVariables.PlayerVariables getVars(ServerPlayer player) {
        return player == null ? null : BleachcraftModVariables.get(player);
    }
}
