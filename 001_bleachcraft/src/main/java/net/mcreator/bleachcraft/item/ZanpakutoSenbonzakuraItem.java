/*
 * Item with no behaviour of its own; its constructor caps its properties at one per stack.
 */
package net.mcreator.bleachcraft.item;

import net.minecraft.world.item.Item;

/**
 * Senbonzakura's sealed blade. A blade never stacks.
 */
public class ZanpakutoSenbonzakuraItem extends Item {
	public ZanpakutoSenbonzakuraItem(Properties properties) {
		super(properties.stacksTo(1));
	}
}
