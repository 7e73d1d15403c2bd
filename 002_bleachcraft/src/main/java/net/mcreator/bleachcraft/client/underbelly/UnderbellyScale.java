package net.mcreator.bleachcraft.client.underbelly;

import net.minecraft.world.entity.Entity;

/**
 * Scales Underbelly ornaments by an entity's bounding box relative to a player's.
 *
 * <p>Every scale factor is clamped to {@code [0.25x, 12x]}.</p>
 */
public final class UnderbellyScale {

    private UnderbellyScale() {
    }

    /** Player bounding box. */
    public static final double PLAYER_HEIGHT = 1.8D;
    public static final double PLAYER_WIDTH = 0.6D;

    /** Torso extent of a player-sized body. */
    public static final double TORSO_HEIGHT = 0.75D;
    public static final double TORSO_WIDTH = 0.50D;

    /** Glyph footprint at unit size. */
    public static final double GLYPH_WIDTH = 1.002725D;
    public static final double GLYPH_HEIGHT = 1.115D;

    /** Fraction of the torso the glyph may fill. */
    public static final double FILL_HEIGHT = 18.0D / 25.0D;
    public static final double FILL_WIDTH = 0.90D;

    /** Bounds of every scale factor. */
    public static final double MIN = 0.25D;
    public static final double MAX = 12.0D;

    static double heightK(double height) {
        // A non-finite or non-positive height counts as a player's, giving 1. Height 3.6 gives 2;
        // height 50 gives 27.8, clamped to 12.
        return clamp((Double.isFinite(height) && height > 0.0D ? height : PLAYER_HEIGHT) / PLAYER_HEIGHT);
    }

    /** Multiples of the player's 0.6-wide bounding box, independently clamped. */
    static double widthK(double width) {
        return clamp((Double.isFinite(width) && width > 0.0D ? width : PLAYER_WIDTH) / PLAYER_WIDTH);
    }

    /** Geometric mean of the height and width scales. */
    public static double size(double height, double width) {
        // For height 3.6 and width 0.6: sqrt(2 * 1) = 1.414.
        return clamp(Math.sqrt(heightK(height) * widthK(width)));
    }

    /** Glyph size that fits inside the scaled torso. */
    public static double inscribed(double height, double width) {
        double torsoH = TORSO_HEIGHT * heightK(height);
        double torsoW = TORSO_WIDTH * widthK(width);
        // The smaller of the two fits wins. For a player: height 0.75 * 0.72 / 1.115 = 0.484,
        // width 0.5 * 0.9 / 1.002725 = 0.449, so width limits. The result is not clamped.
        return Math.min((torsoH * FILL_HEIGHT) / GLYPH_HEIGHT,
                (torsoW * FILL_WIDTH) / GLYPH_WIDTH);
    }

    public static double targetCell(double height, double width) {
        // 0.1875 at player size, scaling with size().
        return 0.1875D * size(height, width);
    }

    public static double holeRadius(double height, double width) {
        return 0.065D * size(height, width);
    }

    /** Ring scale follows width only. */
    public static double ring(double height, double width) {
        return widthK(width);
    }

    /** A null entity uses the player baseline. */
    public static double size(Entity entity) {
        // 1 is what size(PLAYER_HEIGHT, PLAYER_WIDTH) returns.
        return entity == null ? 1.0D : size(entity.getBbHeight(), entity.getBbWidth());
    }

    public static double inscribed(Entity entity) {
        return entity == null ? inscribed(PLAYER_HEIGHT, PLAYER_WIDTH)
                : inscribed(entity.getBbHeight(), entity.getBbWidth());
    }

    public static double ring(Entity entity) {
        return entity == null ? 1.0D : ring(entity.getBbHeight(), entity.getBbWidth());
    }

    static double clamp(double k) {
        return Math.max(MIN, Math.min(MAX, k));
    }
}
