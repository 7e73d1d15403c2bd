/*
 * Item with no behaviour of its own; its constructor caps its properties at one per stack.
 */
package net.mcreator.bleachcraft.item;

import net.minecraft.world.item.Item;

/**
 * Nozarashi's sealed blade. A blade never stacks.
 */
public class ZanpakutoNozarashiItem extends Item {
	public ZanpakutoNozarashiItem(Properties properties) {
		super(properties.stacksTo(1));
	}
}
