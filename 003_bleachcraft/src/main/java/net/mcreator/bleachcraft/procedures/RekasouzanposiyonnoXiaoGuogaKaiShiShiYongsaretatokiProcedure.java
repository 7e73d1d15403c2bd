/*
 * Resets the persistent "Radius" to 1, the start radius the fire-ring procedure reads and grows.
 */
package net.mcreator.bleachcraft.procedures;

import net.minecraft.world.entity.Entity;

public class RekasouzanposiyonnoXiaoGuogaKaiShiShiYongsaretatokiProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		entity.getPersistentData().m_128347_("Radius", 1);
	}
}
