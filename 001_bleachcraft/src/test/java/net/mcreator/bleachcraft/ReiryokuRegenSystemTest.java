/*
 * Calls ReiryokuRegenSystem.regenerate directly on the server thread, one interval per call, and
 * checks CurrentReiryoku against the effective max from GearStatBonusService, which includes gear
 * bonuses. Each test leaves Dev at full reiryoku and out of combat.
 */
package net.mcreator.bleachcraft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.mcreator.bleachcraft.gear.GearStatBonusService;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Dev's reiryoku regeneration, one regeneration interval at a time. */
class ReiryokuRegenSystemTest {
	private final ServerHost host = ServerHost.get();

	@Test
	void outOfCombatATenthOfMaxComesBackInCombatOnlyHalfAPercent() {
		host.onServer(() -> {
			ServerPlayer dev = host.dev();
			BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(dev);
			double max = GearStatBonusService.getEffectiveMaxReiryoku(dev, variables);
			variables.CurrentReiryoku = 0;
			ReiryokuRegenSystem.regenerate(dev);
			// Starting from zero, one call out of combat yields 10% of the effective max.
			assertEquals(max * 0.1, variables.CurrentReiryoku, 1e-9);

			variables.CurrentReiryoku = 0;
			// 40 combat ticks mark Dev as in combat for this one call; they are cleared straight
			// after, so the running tick handlers never see them.
			variables.CombatTicks = 40;
			ReiryokuRegenSystem.regenerate(dev);
			variables.CombatTicks = 0;
			assertEquals(max * 0.005, variables.CurrentReiryoku, 1e-9);
			// Restores full reiryoku for the tests that follow.
			variables.CurrentReiryoku = max;
		});
	}

	@Test
	void reiryokuAboveMaxIsClampedWithoutRegenAndNeverPassesMax() {
		host.onServer(() -> {
			ServerPlayer dev = host.dev();
			BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(dev);
			double max = GearStatBonusService.getEffectiveMaxReiryoku(dev, variables);
			variables.CurrentReiryoku = max + 50;
			ReiryokuRegenSystem.regenerate(dev);
			assertEquals(max, variables.CurrentReiryoku, 1e-9);

			// 95% plus a 10% step would come to 105%, so the result is held at max.
			variables.CurrentReiryoku = max * 0.95;
			ReiryokuRegenSystem.regenerate(dev);
			assertEquals(max, variables.CurrentReiryoku, 1e-9);
		});
	}
}
