/*
 * Sets a player's FoodData to fixed hunger when their race normalizes to shinigami, quincy or
 * hollow, and clears the flag for any other race. setRace stores the race and reapplies the flag
 * straight away; refresh can be rerun whenever the race may have changed.
 */
package net.mcreator.bleachcraft.stats;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.RaceStateResolver;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;

public final class RaceHungerService {
	private RaceHungerService() {}

	public static void setRace(ServerPlayer player, String race) {
		BleachcraftModVariables.get(player).Race = race;
		refresh(player);
	}

	public static void refresh(Player player) {
		if (player == null)
			return;
		refresh(BleachcraftModVariables.get(player).Race, player.getFoodData());
	}

	static void refresh(String race, FoodData food) {
		((RaceFoodPolicyAccess) food).bleachcraft$setFixedHunger(hasFixedHunger(race));
	}

	static boolean hasFixedHunger(String race) {
		return switch (RaceStateResolver.normalizeRace(race)) {
			case "shinigami", "quincy", "hollow" -> true;
			default -> false;
		};
	}
}
