/*
 * Item with no behaviour of its own; its constructor caps the given properties at one per stack.
 */
package net.mcreator.bleachcraft.item;

import net.minecraft.world.item.Item;

/**
 * The sealed blade a Shinigami starts with. A blade never stacks.
 */
public class AsauchiItem extends Item {
	public AsauchiItem(Properties properties) {
		super(properties.stacksTo(1));
	}
}
