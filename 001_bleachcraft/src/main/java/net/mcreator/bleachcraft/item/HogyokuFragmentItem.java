/*
 * Plain item that passes its properties through unchanged, so registration alone sets its stack
 * size.
 */
package net.mcreator.bleachcraft.item;

import net.minecraft.world.item.Item;

/**
 * A Hogyoku fragment, counted in the virtual inventory under progression:hogyoku_fragment.
 */
public class HogyokuFragmentItem extends Item {
	public HogyokuFragmentItem(Properties properties) {
		super(properties);
	}
}
