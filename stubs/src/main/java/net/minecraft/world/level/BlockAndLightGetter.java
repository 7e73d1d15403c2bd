// Stand-in for the host (net.minecraft.world.level): the members the mods call; not the real library.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/**
 * Light read from blocks: sky light 15 where no light-blocking block stands above (darkened by the time of day),
 * block light the light a block gives off.
 */
public interface BlockAndLightGetter extends BlockGetter {
    default boolean canSeeSky(BlockPos pos) {
        BlockPos.MutableBlockPos above = new BlockPos.MutableBlockPos();
        for (int y = pos.getY() + 1; y <= getMaxY(); y++) {
            if (getBlockState(above.set(pos.getX(), y, pos.getZ())).getLightDampening() > 0) {
                return false;
            }
        }
        return true;
    }

    default int getBrightness(LightLayer layer, BlockPos pos) {
        // Light never spreads to other blocks here, unlike Minecraft's light engine.
        return layer == LightLayer.SKY ? (canSeeSky(pos) ? 15 : 0) : getBlockState(pos).getLightEmission();
    }

    default int getRawBrightness(BlockPos pos, int skyDarken) {
        return Math.max(getBrightness(LightLayer.SKY, pos) - skyDarken, getBrightness(LightLayer.BLOCK, pos));
    }
}
