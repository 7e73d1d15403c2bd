package net.mcreator.bleachcraft.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

/**
 * Moves a point outward along a stored heading by 0.8 per call. From origin X, Y, Z and "yaw", it
 * writes x_pos, y_pos and z_pos at the current "distance", calls GetsugadameProcedure, then
 * extends distance.
 */
public class GetsugatenshoehuekutogaYouXiaoShinoteitukuProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		{
			Entity _ent = entity;
			// x uses sin(yaw + 180), which is −sin(yaw), and z uses cos(yaw). With yaw 0 and
			// distance 2, x_pos is X and z_pos is Z + 2.
			_ent.getPersistentData().m_128347_("x_pos", entity.getPersistentData().m_128459_("X") + Math.sin(Math.toRadians(entity.getPersistentData().m_128459_("yaw") + 180)) * entity.getPersistentData().m_128459_("distance"));
		}
		{
			Entity _ent = entity;
			_ent.getPersistentData().m_128347_("y_pos", entity.getPersistentData().m_128459_("Y"));
		}
		{
			Entity _ent = entity;
			_ent.getPersistentData().m_128347_("z_pos", entity.getPersistentData().m_128459_("Z") + Math.cos(Math.toRadians(entity.getPersistentData().m_128459_("yaw"))) * entity.getPersistentData().m_128459_("distance"));
		}
		// Called after the three positions are written and before distance grows.
		GetsugadameProcedure.execute(world, entity);
		{
			Entity _ent = entity;
			_ent.getPersistentData().m_128347_("distance", ((entity.getPersistentData().m_128459_("distance")) + 0.8));
		}
	}
}
