// Stand-in for the host (net.minecraft.util): the members the mods call; not the real library.
package net.minecraft.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndLightGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;

/** Block and sky light packed into one int, as the renderer takes it: block in bits 4-7, sky in bits 20-23. */
public final class LightCoordsUtil {
    private LightCoordsUtil() {
    }

    public static int pack(int block, int sky) {
        return (block & 0xF) << 4 | (sky & 0xF) << 20;
    }

    public static int block(int coords) {
        return coords >>> 4 & 0xF;
    }

    public static int sky(int coords) {
        return coords >>> 20 & 0xF;
    }

    public static int withBlock(int coords, int block) {
        return pack(block, sky(coords));
    }

    /** The light raised to at least an emission level for the block light. */
    public static int lightCoordsWithEmission(int coords, int emission) {
        return pack(Math.max(block(coords), emission), sky(coords));
    }

    public static int getLightCoords(BlockAndLightGetter level, BlockPos pos) {
        return getLightCoords(BrightnessGetter.DEFAULT, level, level.getBlockState(pos), pos);
    }

    public static int getLightCoords(BrightnessGetter brightness, BlockAndLightGetter level, BlockState state, BlockPos pos) {
        // The block state is ignored here, whereas the game also uses it, giving full light to
        // emissive blocks and raising block light to the state's emission.
        return brightness.packedBrightness(level, pos);
    }

    /** Reads the light at a position. */
    @FunctionalInterface
    public interface BrightnessGetter {
        BrightnessGetter DEFAULT = (level, pos) -> pack(level.getBrightness(LightLayer.BLOCK, pos),
                level.getBrightness(LightLayer.SKY, pos));

        int packedBrightness(BlockAndLightGetter level, BlockPos pos);
    }
}
