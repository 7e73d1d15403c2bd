// Stand-in for the host (net.minecraft.world.level): the members the mods call; not the real library.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** The vertical extent of a level: its lowest y and its height, in sections of 16. */
public interface LevelHeightAccessor {
    static LevelHeightAccessor create(int minY, int height) {
        return new LevelHeightAccessor() {
            @Override
            public int getHeight() {
                return height;
            }

            @Override
            public int getMinY() {
                return minY;
            }
        };
    }

    int getHeight();

    int getMinY();

    default int getMaxY() {
        return getMinY() + getHeight() - 1;
    }

    default boolean isOutsideBuildHeight(int y) {
        return y < getMinY() || y > getMaxY();
    }

    default boolean isOutsideBuildHeight(BlockPos pos) {
        return isOutsideBuildHeight(pos.getY());
    }

    default int getMinSectionY() {
        return Math.floorDiv(getMinY(), 16);
    }

    default int getSectionIndex(int y) {
        return Math.floorDiv(y, 16) - getMinSectionY();
    }

    default int getSectionYFromSectionIndex(int index) {
        return index + getMinSectionY();
    }
}
