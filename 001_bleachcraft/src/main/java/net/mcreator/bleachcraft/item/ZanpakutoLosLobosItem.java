/*
 * Item with no behaviour of its own; its constructor caps its properties at one per stack.
 */
package net.mcreator.bleachcraft.item;

import net.minecraft.world.item.Item;

/**
 * Los Lobos' sealed blade. A blade never stacks.
 */
public class ZanpakutoLosLobosItem extends Item {
	public ZanpakutoLosLobosItem(Properties properties) {
		super(properties.stacksTo(1));
	}
}
