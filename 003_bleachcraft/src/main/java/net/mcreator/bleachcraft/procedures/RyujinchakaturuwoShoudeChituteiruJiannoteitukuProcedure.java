/*
 * Renames the given stack to "斬魄刀 流刃若火" while the entity has the SHIKAIRYUJINCHAKA effect, and to
 * "斬魄刀" otherwise. The two tests are opposites, so exactly one name is set per call; a null entity
 * leaves the stack unchanged.
 */
package net.mcreator.bleachcraft.procedures;

import net.mcreator.bleachcraft.init.BleachcraftModMobEffects;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class RyujinchakaturuwoShoudeChituteiruJiannoteitukuProcedure {
	public static void execute(Entity entity, ItemStack itemstack) {
		if (entity == null)
			return;
		if (entity instanceof LivingEntity _livEnt0 && _livEnt0.m_21023_(BleachcraftModMobEffects.SHIKAIRYUJINCHAKA.get())) {
			itemstack.m_41714_(Component.m_237113_("斬魄刀 流刃若火"));
		}
		if (!(entity instanceof LivingEntity _livEnt3 && _livEnt3.m_21023_(BleachcraftModMobEffects.SHIKAIRYUJINCHAKA.get()))) {
			itemstack.m_41714_(Component.m_237113_("斬魄刀"));
		}
	}
}
