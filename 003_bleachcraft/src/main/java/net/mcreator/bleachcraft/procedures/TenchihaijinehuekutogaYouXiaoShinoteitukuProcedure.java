/*
 * Places one damage point along a straight line kept in the entity's persistent data, then
 * advances it. The point lies "distance" blocks from the origin X, Y, Z in the "yaw" direction. It
 * is handed to TenchihaijindameProcedure, and then distance grows by 2.25.
 */
package net.mcreator.bleachcraft.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class TenchihaijinehuekutogaYouXiaoShinoteitukuProcedure {
	public static void execute(LevelAccessor world, double y, Entity entity) {
		if (entity == null)
			return;
		// sin(yaw + 180) equals -sin(yaw), so with yaw 90 and distance 3, x_pos is X - 3 and z_pos
		// stays at Z.
		entity.getPersistentData().m_128347_("x_pos", entity.getPersistentData().m_128459_("X") + Math.sin(Math.toRadians(entity.getPersistentData().m_128459_("yaw") + 180)) * entity.getPersistentData().m_128459_("distance"));
		entity.getPersistentData().m_128347_("y_pos", entity.getPersistentData().m_128459_("Y"));
		entity.getPersistentData().m_128347_("z_pos", entity.getPersistentData().m_128459_("Z") + Math.cos(Math.toRadians(entity.getPersistentData().m_128459_("yaw"))) * entity.getPersistentData().m_128459_("distance"));
		TenchihaijindameProcedure.execute(world, entity.getPersistentData().m_128459_("y_pos"), entity);
		entity.getPersistentData().m_128347_("distance", entity.getPersistentData().m_128459_("distance") + 2.25);
	}
}
