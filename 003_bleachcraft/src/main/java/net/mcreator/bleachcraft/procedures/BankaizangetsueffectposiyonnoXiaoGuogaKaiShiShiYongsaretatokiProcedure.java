/*
 * Resets "hankei" to 0, so the particle spread in the matching procedure restarts from zero.
 */
package net.mcreator.bleachcraft.procedures;

import net.minecraft.world.entity.Entity;

public class BankaizangetsueffectposiyonnoXiaoGuogaKaiShiShiYongsaretatokiProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		entity.getPersistentData().m_128347_("hankei", 0);
	}
}
