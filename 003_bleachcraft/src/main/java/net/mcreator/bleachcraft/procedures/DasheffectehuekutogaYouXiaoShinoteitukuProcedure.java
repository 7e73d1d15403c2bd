package net.mcreator.bleachcraft.procedures;

import net.minecraft.world.entity.Entity;

/**
 * Forwards a non-null entity to DashProcedure.execute, which holds all the behaviour.
 */
public class DasheffectehuekutogaYouXiaoShinoteitukuProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		DashProcedure.execute(entity);
	}
}
