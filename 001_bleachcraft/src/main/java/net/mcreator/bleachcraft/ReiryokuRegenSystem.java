/*
 * Restores Reiryoku for server players on each regen interval, using the post-tick player event.
 * Each run reads the effective max from gear bonuses and trims any overflow. It then picks the
 * combat or out-of-combat share and passes that amount through the Menos, Adjuchas and Vasto
 * scaling hooks in turn. The new total is capped at the max, and the variables are synced only
 * when they change.
 */
package net.mcreator.bleachcraft;

import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionService;
import net.mcreator.bleachcraft.gear.GearStatBonusService;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Reiryoku regeneration. Runs every 20 game ticks (1 second) for every server player and restores a share of their
 * effective max Reiryoku: 10% out of combat, or 0.5% scaled by Konpaku grade while in combat.
 */
public final class ReiryokuRegenSystem {
    private static final int REGEN_INTERVAL_TICKS = 20;
    private static final double OUT_OF_COMBAT_REGEN_PCT = 0.10;
    private static final double IN_COMBAT_REGEN_PCT = 0.005;
    /**
     * Per-grade bonus on the combat rate: at grade 10 the rate is 0.005 × (1 + 10 × 0.02146) ≈
     * 0.00607, so about 6.07 Reiryoku per run on a 1000 max.
     */
    private static final double KONPAKU_REGEN_PER_GRADE = 0.02146;

    private ReiryokuRegenSystem() {
    }

    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.level().isClientSide()) return;
        if (player.tickCount % REGEN_INTERVAL_TICKS != 0) return;
        regenerate(player);
    }

    static void regenerate(ServerPlayer player) {
        if (player == null || !player.isAlive()) return;
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        if (vars == null) return;
        double maxReiryoku = safe(GearStatBonusService.getEffectiveMaxReiryoku(player, vars));
        if (maxReiryoku <= 0.0) return;

        // A current value above the max is cut back and synced, and that run adds no regen.
        if (vars.CurrentReiryoku > maxReiryoku) {
            vars.CurrentReiryoku = maxReiryoku;
            vars.syncPlayerVariables(player);
            return;
        }
        if (vars.CurrentReiryoku >= maxReiryoku) return;

        // The player counts as in combat if either the variable or the persistent "CombatTicks"
        // tag is positive, so both must reach zero for the 10% rate.
        boolean inCombat = vars.CombatTicks > 0 || player.getPersistentData().getIntOr("CombatTicks", 0) > 0;
        int konpakuGrade = Math.max(0, player.getPersistentData().getIntOr("bc_konpaku_grade", 0));
        double combatRegenPct = IN_COMBAT_REGEN_PCT * (1.0 + konpakuGrade * KONPAKU_REGEN_PER_GRADE);
        double regenPct = inCombat ? combatRegenPct : OUT_OF_COMBAT_REGEN_PCT;
        double amount = maxReiryoku * regenPct;
        // Each hook receives the previous hook's output, so their scaling compounds in this order.
        amount = MenosEvolutionService.scaleReiryokuRegen(player, amount);
        amount = AdjuchasEvolutionService.scaleReiryokuRegen(player, amount);
        amount = VastoEvolutionService.scaleReiryokuRegen(player, amount);
        if (!Double.isFinite(amount) || amount <= 0.0) return;
        double before = vars.CurrentReiryoku;
        // A NaN or negative stored value is treated as 0 before the addition, and the sum is
        // capped at the max.
        vars.CurrentReiryoku = Math.min(maxReiryoku, Math.max(0.0, safe(before)) + amount);
        if (vars.CurrentReiryoku != before) vars.syncPlayerVariables(player);
    }

    private static double safe(double value) {
        return Double.isFinite(value) ? Math.max(0.0, value) : 0.0;
    }
}
