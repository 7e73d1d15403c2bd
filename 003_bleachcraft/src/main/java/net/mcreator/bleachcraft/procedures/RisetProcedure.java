/*
 * Sets three per-player capability values, waza to 1 and shinigami and hollow to 0, and syncs the
 * player's variables after each write. An entity without the capability is left as it is, because
 * every write goes through ifPresent.
 */
package net.mcreator.bleachcraft.procedures;

import net.mcreator.bleachcraft.network.BleachcraftModVariables;
import net.minecraft.world.entity.Entity;

public class RisetProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		double kidou = 0;
		kidou = 1;
		{
			// The shared local kidou is copied into a new _setval in each block, so each lambda
			// captures an effectively final value.
			double _setval = (double) kidou;
			entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				((BleachcraftModVariables.PlayerVariables) capability).waza = _setval;
				((BleachcraftModVariables.PlayerVariables) capability).syncPlayerVariables(entity);
			});
		}
		kidou = 0;
		{
			double _setval = (double) kidou;
			entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				((BleachcraftModVariables.PlayerVariables) capability).shinigami = _setval;
				((BleachcraftModVariables.PlayerVariables) capability).syncPlayerVariables(entity);
			});
		}
		kidou = 0;
		{
			double _setval = (double) kidou;
			entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				((BleachcraftModVariables.PlayerVariables) capability).hollow = _setval;
				((BleachcraftModVariables.PlayerVariables) capability).syncPlayerVariables(entity);
			});
		}
	}
}
