package net.mcreator.bleachcraft.world.inner;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.border.WorldBorder;

import org.jspecify.annotations.Nullable;

/**
 * Resets the inner world's vanilla world border to the default: centre at
 * the origin, default full size, raised absolute maximum.
 */
public final class InnerWorldBorder {
    private static final int ABSOLUTE_MAX = 29_999_984;
    private static final double FULL_SIZE = WorldBorder.Settings.DEFAULT.size();

    private InnerWorldBorder() {
    }

    /** Opens the inner world's border; a no-op in every other level. */
    public static void open(@Nullable ServerLevel level) {
        if (level == null || !level.dimension().equals(BleachDimensions.INNER_WORLD)) {
            return;
        }
        if (open(level.getWorldBorder())) {
            BleachcraftMod.LOGGER.info("Inner world border opened (centre 0, 0, size {})", FULL_SIZE);
        }
    }

    /** Returns whether anything had to change. */
    static boolean open(WorldBorder border) {
        boolean changed = false;
        // The maximum is only ever raised, never lowered.
        if (border.getAbsoluteMaxSize() < ABSOLUTE_MAX) {
            border.setAbsoluteMaxSize(ABSOLUTE_MAX);
            changed = true;
        }
        if (border.getCenterX() != 0.0 || border.getCenterZ() != 0.0) {
            border.setCenter(0.0, 0.0);
            changed = true;
        }
        // Also checks the lerp target, so a border shrinking toward a smaller size is reset too. A
        // border larger than the default is left alone.
        if (border.getSize() < FULL_SIZE || border.getLerpTarget() < FULL_SIZE) {
            border.setSize(FULL_SIZE);
            changed = true;
        }
        return changed;
    }
}
