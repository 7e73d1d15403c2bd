/*
 * Renames the given item stack, setting its hover name to the fixed literal text "Display name".
 */
package net.mcreator.bleachcraft.procedures;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class ZangetsuturuwoShoudeChituteiruJiannoteitukuProcedure {
	public static void execute(ItemStack itemstack) {
		itemstack.m_41714_(Component.m_237113_("Display name"));
	}
}
