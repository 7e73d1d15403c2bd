package net.mcreator.bleachcraft.procedures;

import net.minecraft.world.entity.Entity;

/**
 * Stores the state that ByakurenehuekutogaYouXiaoShinoteitukuProcedure reads: a starting radius1
 * of 2, and the centre X1, Y1 and Z1 taken from the given coordinates.
 */
public class ByakurenposiyonnoXiaoGuogaKaiShiShiYongsaretatokiProcedure {
	public static void execute(double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		{
			Entity _ent = entity;
			_ent.getPersistentData().m_128347_("radius1", 2);
		}
		{
			Entity _ent = entity;
			_ent.getPersistentData().m_128347_("X1", x);
		}
		{
			Entity _ent = entity;
			_ent.getPersistentData().m_128347_("Y1", y);
		}
		{
			Entity _ent = entity;
			_ent.getPersistentData().m_128347_("Z1", z);
		}
	}
}
