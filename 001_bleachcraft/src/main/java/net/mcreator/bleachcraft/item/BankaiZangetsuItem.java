/*
 * Behaviourless item whose constructor forces a stack size of one onto its properties.
 */
package net.mcreator.bleachcraft.item;

import net.minecraft.world.item.Item;

/**
 * Zangetsu's Bankai blade. A blade never stacks.
 */
public class BankaiZangetsuItem extends Item {
	public BankaiZangetsuItem(Properties properties) {
		super(properties.stacksTo(1));
	}
}
