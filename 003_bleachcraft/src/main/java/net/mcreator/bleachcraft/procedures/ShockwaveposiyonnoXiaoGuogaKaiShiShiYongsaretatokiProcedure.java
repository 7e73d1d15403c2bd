/*
 * Records the shockwave centre as X1, Y1 and Z1 in the entity's persistent data and resets radius1
 * to 2, the state that the ring procedure above reads and grows.
 */
package net.mcreator.bleachcraft.procedures;

import net.minecraft.world.entity.Entity;

public class ShockwaveposiyonnoXiaoGuogaKaiShiShiYongsaretatokiProcedure {
	public static void execute(double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		entity.getPersistentData().putDouble("radius1", 2);
		entity.getPersistentData().putDouble("X1", x);
		entity.getPersistentData().putDouble("Y1", y);
		entity.getPersistentData().putDouble("Z1", z);
	}
}
