/*
 * Returns the string field of the entity's player-variables capability, falls back to a new
 * default PlayerVariables when it is absent, and returns an empty string for null.
 */
package net.mcreator.bleachcraft.procedures;

import net.mcreator.bleachcraft.network.BleachcraftModVariables;
import net.minecraft.world.entity.Entity;

public class WazahyojiProcedure {
	public static String execute(Entity entity) {
		if (entity == null)
			return "";
		return (entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).string;
	}
}
