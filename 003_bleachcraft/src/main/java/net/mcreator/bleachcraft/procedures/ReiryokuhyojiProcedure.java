/*
 * Formats an entity's reiryoku for display with DecimalFormat "##", which keeps no fraction digits
 * and rounds half-even (12.5 gives "12", 13.5 gives "14"); a null entity gives "".
 */
package net.mcreator.bleachcraft.procedures;

import java.text.DecimalFormat;

import net.mcreator.bleachcraft.network.BleachcraftModVariables;
import net.minecraft.world.entity.Entity;

public class ReiryokuhyojiProcedure {
	public static String execute(Entity entity) {
		if (entity == null)
			return "";
		DecimalFormat df = new DecimalFormat("##");
		return (df.format((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).reiryoku));
	}
}
