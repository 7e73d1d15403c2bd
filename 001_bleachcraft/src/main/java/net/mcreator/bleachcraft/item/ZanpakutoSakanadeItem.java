/*
 * Item with no behaviour of its own; its constructor caps its properties at one per stack.
 */
package net.mcreator.bleachcraft.item;

import net.minecraft.world.item.Item;

/**
 * Sakanade's sealed blade. A blade never stacks.
 */
public class ZanpakutoSakanadeItem extends Item {
	public ZanpakutoSakanadeItem(Properties properties) {
		super(properties.stacksTo(1));
	}
}
