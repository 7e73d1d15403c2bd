/*
 * Refills current reiryoku once a second on the server. The amount is a share of effective max
 * reiryoku that depends on combat state and konpaku grade. Hollow and Arrancar progression then
 * scale it, and a server config multiplier is applied last.
 */
package net.mcreator.bleachcraft;

import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionService;
import net.mcreator.bleachcraft.gear.GearStatBonusService;
import net.mcreator.bleachcraft.progression.adaptation.ArrancarAdaptations;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class ReiryokuRegenSystem {
    private static final int REGEN_INTERVAL_TICKS = 20;
    private static final double OUT_OF_COMBAT_REGEN_PCT = 0.1D;
    private static final double IN_COMBAT_REGEN_PCT = 0.005D;
    private static final double KONPAKU_REGEN_PER_GRADE = 0.02146D;

    private ReiryokuRegenSystem() {
    }

    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.level().isClientSide()) return;
        // At 20 ticks, this runs once per second for each player.
        if (player.tickCount % REGEN_INTERVAL_TICKS != 0) return;

        regenerate(player);
    }

    static void regenerate(ServerPlayer player) {
        if (player == null || !player.isAlive()) return;

        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        if (vars == null) return;

        double max = safe(GearStatBonusService.getEffectiveMaxReiryoku(player, vars));
        if (max <= 0.0D) return;
        // A value above the max, for example after gear that raised the max is removed, is clamped
        // down and synced without regenerating.
        if (vars.CurrentReiryoku > max) {
            vars.CurrentReiryoku = max;
            vars.syncPlayerVariables(player);
            return;
        }
        if (vars.CurrentReiryoku >= max) return;

        // Either the variable field or the persistent-data counter being positive marks the player
        // as in combat.
        boolean inCombat = vars.CombatTicks > 0.0D || player.getPersistentData().getIntOr("CombatTicks", 0) > 0;
        int konpakuGrade = Math.max(0, player.getPersistentData().getIntOr("bc_konpaku_grade", 0));
        // Konpaku grade only boosts the in-combat rate. Grade 10 gives 0.005 × 1.2146, so a 200
        // max regains about 1.21 per second, against 20 per second out of combat.
        double combatPct = IN_COMBAT_REGEN_PCT * (1.0D + konpakuGrade * KONPAKU_REGEN_PER_GRADE);
        double amount = max * (inCombat ? combatPct : OUT_OF_COMBAT_REGEN_PCT);
        amount = MenosEvolutionService.scaleReiryokuRegen(player, amount);
        amount = AdjuchasEvolutionService.scaleReiryokuRegen(player, amount);
        amount = VastoEvolutionService.scaleReiryokuRegen(player, amount);
        amount = ArrancarAdaptations.scaleReiryokuRegen(player, amount);
        amount *= BleachServerConfig.reiryokuRegenMultiplier();
        // A NaN, infinite or non-positive result from the scalers skips this tick entirely.
        if (!Double.isFinite(amount) || amount <= 0.0D) return;

        double oldValue = vars.CurrentReiryoku;
        // A non-finite or negative stored value restarts from 0 before the amount is added.
        vars.CurrentReiryoku = Math.min(max, Math.max(0.0D, safe(oldValue)) + amount);
        if (vars.CurrentReiryoku != oldValue) vars.syncPlayerVariables(player);
    }

    private static double safe(double value) {
        return Double.isFinite(value) ? Math.max(0.0D, value) : 0.0D;
    }
}
