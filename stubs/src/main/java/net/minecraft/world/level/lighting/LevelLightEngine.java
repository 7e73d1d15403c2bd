// Stand-in for the host (net.minecraft.world.level.lighting): the members the mods call; not the real library.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndLightGetter;

/** The light of a level: sky light where the sky is open, block light from each block's own emission (nothing spreads). */
public class LevelLightEngine {
    private final BlockAndLightGetter level;

    public LevelLightEngine(BlockAndLightGetter level) {
        this.level = level;
    }

    public int getRawBrightness(BlockPos pos, int skyDarken) {
        // Asks the level, where Minecraft's engine combines its own sky and block light layers.
        return level.getRawBrightness(pos, skyDarken);
    }
}
