// Stand-in for the host (net.minecraft.world.level.dimension): the members the mods call; not the real library.
package net.minecraft.world.level.dimension;

import java.nio.file.Path;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.level.Level;

/** The build range of a kind of dimension and whether it has a ceiling; the stand-in's kinds have no clock of their own. */
public record DimensionType(int minY, int height, boolean hasCeiling) {
    public static final int MIN_Y = -2032;

    /** Where a dimension's files are kept in a world folder: the folder itself for the overworld. */
    public static Path getStorageFolder(ResourceKey<Level> dimension, Path root) {
        return dimension == Level.OVERWORLD ? root
                : root.resolve("dimensions").resolve(dimension.identifier().getNamespace()).resolve(dimension.identifier().getPath());
    }

    /**
     * This is the same as height here, while Minecraft keeps a separate logical height, such as
     * 128 for the 256-high Nether.
     */
    public int logicalHeight() {
        return height;
    }

    public boolean hasFixedTime() {
        return false;
    }

    public Optional<Holder<WorldClock>> defaultClock() {
        return Optional.empty();
    }
}
