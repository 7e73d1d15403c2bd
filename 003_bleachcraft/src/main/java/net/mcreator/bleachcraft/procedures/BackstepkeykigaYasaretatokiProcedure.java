/*
 * Sets the "backstep" flag in persistent data, which BackstepProcedure reads on each jump to
 * replace it with a backward hop.
 */
package net.mcreator.bleachcraft.procedures;

import net.minecraft.world.entity.Entity;

public class BackstepkeykigaYasaretatokiProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		entity.getPersistentData().m_128379_("backstep", true);
	}
}
