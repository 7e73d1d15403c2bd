/*
 * Behaviourless item whose constructor caps the given properties at one per stack, nothing more.
 */
package net.mcreator.bleachcraft.item;

import net.minecraft.world.item.Item;

/**
 * Tiburon's released blade, drawn by its released weapon form. A blade never stacks.
 */
public class TiburonResWeaponItem extends Item {
	public TiburonResWeaponItem(Properties properties) {
		super(properties.stacksTo(1));
	}
}
