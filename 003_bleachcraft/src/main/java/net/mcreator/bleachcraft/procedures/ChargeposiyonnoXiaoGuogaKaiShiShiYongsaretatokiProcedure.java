package net.mcreator.bleachcraft.procedures;

import net.minecraft.world.entity.Entity;

/**
 * Resets charge state: tame and sound are set to 0. Then tame is written again by m_128379_ with
 * true, after the 0.
 */
public class ChargeposiyonnoXiaoGuogaKaiShiShiYongsaretatokiProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		{
			Entity _ent = entity;
			_ent.getPersistentData().m_128347_("tame", 0);
		}
		{
			Entity _ent = entity;
			_ent.getPersistentData().m_128347_("sound", 0);
		}
		{
			Entity _ent = entity;
			_ent.getPersistentData().m_128379_("tame", true);
		}
	}
}
