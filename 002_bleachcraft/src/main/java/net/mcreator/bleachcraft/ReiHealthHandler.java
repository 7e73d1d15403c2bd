/*
 * Sets the player's max-health attribute from effective max reiryoku and mirrors that value into
 * player variables. It also keeps current reiryoku within the max and then adjusts current health.
 */
package net.mcreator.bleachcraft;

import net.mcreator.bleachcraft.gear.GearStatBonusService;
import net.mcreator.bleachcraft.stats.StatCaps;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Derives the player's max health from max reiryoku.
 *
 * Formula:
 *   hp_max = clamp(max_rei / DIVISOR, MIN_HP, MAX_HP_CAP)
 * with DIVISOR = 1.25 and MAX_HP_CAP = hard reiryoku cap / DIVISOR.
 */
public final class ReiHealthHandler {

    private static final double DIVISOR = 1.25D;
    /**
     * Tying the health cap to the reiryoku hard cap means the clamp never cuts health below what
     * the formula gives at that cap.
     */
    static final double MAX_HP_CAP = StatCaps.Capped.REIRYOKU.hard() / DIVISOR;
    private static final double MIN_HP = 1.0D;

    private ReiHealthHandler() {
    }

    public static void applyHpFromRei(ServerPlayer player, boolean fillToMax) {
        if (player == null) return;

        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        // Gear bonuses count only when player variables exist; otherwise a stored or default value
        // is read. For example, 100 effective max reiryoku gives 80 health.
        double maxReiryoku = vars == null ? readMaxReiryoku(player)
                : GearStatBonusService.getEffectiveMaxReiryoku(player, vars);
        double targetMax = clamp(maxReiryoku / DIVISOR, MIN_HP, MAX_HP_CAP);

        AttributeInstance inst = player.getAttribute(Attributes.MAX_HEALTH);
        if (inst != null) {
            inst.setBaseValue(targetMax);
        }

        if (vars != null) {
            // A sync is sent only when max health or current reiryoku actually changed.
            boolean changed = vars.MaxHealth != targetMax;
            vars.MaxHealth = targetMax;
            double currentRei = Double.isFinite(vars.CurrentReiryoku) ? Math.max(0.0D, vars.CurrentReiryoku) : 0.0D;
            // With fillToMax, reiryoku is refilled; otherwise it is clamped, so 120 current
            // against a max of 100 becomes 100, and a NaN or negative value becomes 0.
            double nextRei = fillToMax ? maxReiryoku : Math.min(currentRei, maxReiryoku);
            if (vars.CurrentReiryoku != nextRei) { vars.CurrentReiryoku = nextRei; changed = true; }
            if (changed) vars.syncPlayerVariables(player);
        }

        if (fillToMax) {
            // Health is read back through getMaxHealth, so attribute modifiers on top of the new
            // base value are included.
            player.setHealth((float) Math.max(MIN_HP, player.getMaxHealth()));
        } else if (player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
    }

    private static double readMaxReiryoku(ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        if (vars != null && vars.MaxReiryoku > 0.0D) return vars.MaxReiryoku;
        // The default of 25 reiryoku gives 20 health (25 / 1.25).
        if (player.getPersistentData().contains("MaxReiryoku")) {
            return player.getPersistentData().getDoubleOr("MaxReiryoku", 25.0D);
        }
        return 25.0D;
    }

    private static double clamp(double value, double low, double high) {
        return value < low ? low : Math.min(value, high);
    }
}
