/*
 * Item with no behaviour of its own; its constructor caps its properties at one per stack.
 */
package net.mcreator.bleachcraft.item;

import net.minecraft.world.item.Item;

/**
 * Hyorinmaru's sealed blade. A blade never stacks.
 */
public class ZanpakutoHyorinmaruItem extends Item {
	public ZanpakutoHyorinmaruItem(Properties properties) {
		super(properties.stacksTo(1));
	}
}
