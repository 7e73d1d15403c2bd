/*
 * A plain block with no behaviour of its own; all it does comes from the properties passed to its
 * constructor.
 */
package net.mcreator.bleachcraft.block;

import net.minecraft.world.level.block.Block;

/**
 * A reishi foothold. Air walk now stands on virtual platforms and treats this block like air, so it
 * is only ever met in older builds.
 */
public class AirWalkPlatformBlock extends Block {
	public AirWalkPlatformBlock(Properties properties) {
		super(properties);
	}
}
