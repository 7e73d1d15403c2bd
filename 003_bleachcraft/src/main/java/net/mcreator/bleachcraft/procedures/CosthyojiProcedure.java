package net.mcreator.bleachcraft.procedures;

import java.text.DecimalFormat;

import net.mcreator.bleachcraft.network.BleachcraftModVariables;
import net.minecraft.world.entity.Entity;

/**
 * Formats the cost variable with the pattern "##.##", so at most two decimals: 3.14159 becomes
 * "3.14". A missing capability falls back to a default PlayerVariables; a null entity gives an
 * empty string.
 */
public class CosthyojiProcedure {
	public static String execute(Entity entity) {
		if (entity == null)
			return "";
		return new DecimalFormat("##.##")
				.format((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).cost);
	}
}
