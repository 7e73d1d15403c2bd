/*
 * Clears the "backstep" flag in persistent data, so later jumps in BackstepProcedure stay normal
 * jumps.
 */
package net.mcreator.bleachcraft.procedures;

import net.minecraft.world.entity.Entity;

public class BackstepkeykigaLisaretatokiProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		entity.getPersistentData().m_128379_("backstep", false);
	}
}
