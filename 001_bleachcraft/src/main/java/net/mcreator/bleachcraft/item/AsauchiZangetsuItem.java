/*
 * Behaviourless item whose constructor forces a stack size of one onto its properties.
 */
package net.mcreator.bleachcraft.item;

import net.minecraft.world.item.Item;

/**
 * Zangetsu's sealed blade. A blade never stacks.
 */
public class AsauchiZangetsuItem extends Item {
	public AsauchiZangetsuItem(Properties properties) {
		super(properties.stacksTo(1));
	}
}
