/*
 * A plain decorative block with no behaviour of its own beyond the properties it is built with.
 */
package net.mcreator.bleachcraft.block;

import net.minecraft.world.level.block.Block;

/**
 * The Urahara Shop sign, a decorative block placed with the shop's buildings.
 */
public class UraharaShopSignBlock extends Block {
	public UraharaShopSignBlock(Properties properties) {
		super(properties);
	}
}
