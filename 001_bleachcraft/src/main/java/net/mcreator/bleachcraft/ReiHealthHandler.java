/*
 * Sets a player's max health from maximum reiryoku divided by 1.25, clamped between 1 and the
 * reiryoku hard cap over 1.25. It writes the value to the MAX_HEALTH attribute and to the player's
 * variables, keeps current reiryoku within the maximum, and syncs variables only when something
 * changed.
 */
package net.mcreator.bleachcraft;

import net.mcreator.bleachcraft.gear.GearStatBonusService;
import net.mcreator.bleachcraft.stats.StatCaps;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class ReiHealthHandler {
    private static final double DIVISOR = 1.25D;
    static final double MAX_HP_CAP = StatCaps.Capped.REIRYOKU.hard() / DIVISOR;
    private static final double MIN_HP = 1.0D;

    private ReiHealthHandler() {
    }

    /**
     * Example: a max reiryoku of 50 gives 40 max health. With fillToMax, health becomes 40 and
     * current reiryoku 50. Without it, health above 40 drops to 40 and reiryoku above 50 drops to
     * 50.
     */
    public static void applyHpFromRei(ServerPlayer player, boolean fillToMax) {
        if (player == null) {
            return;
        }

        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        // With variables, gear-adjusted reiryoku is used. Without them, the stored "MaxReiryoku"
        // value is read, or 25 if absent.
        double maxRei = vars == null ? readMaxReiryoku(player) : GearStatBonusService.getEffectiveMaxReiryoku(player, vars);
        double targetMaxHp = clamp(maxRei / DIVISOR, MIN_HP, MAX_HP_CAP);

        AttributeInstance maxHealth = player.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            maxHealth.setBaseValue(targetMaxHp);
        }

        if (vars != null) {
            // An exact double comparison, so any change at all triggers a sync.
            boolean varsChanged = vars.MaxHealth != targetMaxHp;
            vars.MaxHealth = targetMaxHp;

            // Negative, NaN or infinite current reiryoku is treated as 0 before capping.
            double currentRei = Double.isFinite(vars.CurrentReiryoku) ? Math.max(0.0D, vars.CurrentReiryoku) : 0.0D;
            double targetCurrentRei = fillToMax ? maxRei : Math.min(currentRei, maxRei);
            if (vars.CurrentReiryoku != targetCurrentRei) {
                vars.CurrentReiryoku = targetCurrentRei;
                varsChanged = true;
            }

            if (varsChanged) {
                vars.syncPlayerVariables(player);
            }
        }

        if (fillToMax) {
            player.setHealth((float) Math.max(MIN_HP, targetMaxHp));
        } else if (player.getHealth() > targetMaxHp) {
            player.setHealth((float) targetMaxHp);
        }
    }

    private static double readMaxReiryoku(ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        // Only a positive stored maximum counts. Zero or less falls through to persistent data and
        // then to 25.
        if (vars != null && vars.MaxReiryoku > 0.0D) {
            return vars.MaxReiryoku;
        }
        if (player.getPersistentData().contains("MaxReiryoku")) {
            return player.getPersistentData().getDoubleOr("MaxReiryoku", 25.0D);
        }
        return 25.0D;
    }

    /**
     * Lower bound first: a value below min returns min, otherwise the value is capped at max.
     */
    private static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }
}
