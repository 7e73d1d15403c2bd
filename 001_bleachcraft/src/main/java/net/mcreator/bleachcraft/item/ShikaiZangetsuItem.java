/*
 * Behaviourless item whose constructor forces a stack size of one onto its properties.
 */
package net.mcreator.bleachcraft.item;

import net.minecraft.world.item.Item;

/**
 * Zangetsu's released blade. A blade never stacks.
 */
public class ShikaiZangetsuItem extends Item {
	public ShikaiZangetsuItem(Properties properties) {
		super(properties.stacksTo(1));
	}
}
