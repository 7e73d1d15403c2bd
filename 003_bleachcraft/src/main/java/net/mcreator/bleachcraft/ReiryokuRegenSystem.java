/*
 * Restores reiryoku for living server players every 20 ticks as a share of their effective max
 * reiryoku. The amount uses an out-of-combat or in-combat rate, with the in-combat rate raised by
 * Konpaku grade. Three evolution scalers and the server multiplier then adjust it, and the result
 * is clamped to the max.
 */
package net.mcreator.bleachcraft;

import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionService;
import net.mcreator.bleachcraft.gear.GearStatBonusService;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class ReiryokuRegenSystem {
	private static final int REGEN_INTERVAL_TICKS = 20;
	private static final double OUT_OF_COMBAT_REGEN_PCT = 0.10;
	private static final double IN_COMBAT_REGEN_PCT = 0.005;

	// Each Konpaku grade raises in-combat regeneration; ten grades add about
	// 21.5% of the in-combat rate, while out-of-combat regeneration stays at the base rate.
	private static final double KONPAKU_REGEN_PER_GRADE = 0.02146;

	private ReiryokuRegenSystem() {
	}

	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide())
			return;
		// At the standard 20 ticks per second this runs once a second.
		if (player.tickCount % REGEN_INTERVAL_TICKS != 0)
			return;

		regenerate(player);
	}

	static void regenerate(ServerPlayer player) {
		if (player == null || !player.isAlive())
			return;

		var variables = BleachcraftModVariables.get(player);
		if (variables == null)
			return;

		double max = safe(GearStatBonusService.getEffectiveMaxReiryoku(player, variables));
		if (max <= 0.0)
			return;

		// A stored value above max, for example after max drops, is clamped and synced, and that
		// tick gives no regeneration.
		if (variables.CurrentReiryoku > max) {
			variables.CurrentReiryoku = max;
			variables.syncPlayerVariables(player);
			return;
		}

		if (variables.CurrentReiryoku >= max)
			return;

		// Either the player variable or the persistent-data tag marks the player as in combat.
		boolean inCombat = variables.CombatTicks > 0.0
				|| player.getPersistentData().getIntOr("CombatTicks", 0) > 0;
		int konpakuGrade = Math.max(0, player.getPersistentData().getIntOr("bc_konpaku_grade", 0));
		// Grade 10: 0.005 × (1 + 0.2146) ≈ 0.00607, so with max 1000 in combat about 6.07 per
		// interval, against 100 out of combat.
		double combatRegen = IN_COMBAT_REGEN_PCT * (1.0 + konpakuGrade * KONPAKU_REGEN_PER_GRADE);
		double amount = max * (inCombat ? combatRegen : OUT_OF_COMBAT_REGEN_PCT);
		amount = MenosEvolutionService.scaleReiryokuRegen(player, amount);
		amount = AdjuchasEvolutionService.scaleReiryokuRegen(player, amount);
		amount = VastoEvolutionService.scaleReiryokuRegen(player, amount);
		amount *= BleachServerConfig.reiryokuRegenMultiplier();
		// Stops a NaN, infinite, zero or negative result from the scalers or config from changing
		// the value.
		if (!Double.isFinite(amount) || amount <= 0.0)
			return;

		double before = variables.CurrentReiryoku;
		// The old value goes through safe first, so a NaN or negative reading restarts from 0.
		variables.CurrentReiryoku = Math.min(max, Math.max(0.0, safe(before)) + amount);
		if (variables.CurrentReiryoku != before)
			variables.syncPlayerVariables(player);
	}

	private static double safe(double value) {
		return Double.isFinite(value) ? Math.max(0.0, value) : 0.0;
	}
}
