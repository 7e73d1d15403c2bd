package net.mcreator.bleachcraft.world.inner.arena;

/**
 * Inner World atmosphere: the sky fog color and density plus its
 * precipitation. The fog range is derived from {@link #fogDensity}.
 */
public record InnerWorldAtmosphere(int fogColor, float fogDensity, InnerWorldAtmosphere.Weather weather) {
    /** Lower bound for the fog end distance. */
    public static final float MIN_FOG_END = 48f;

    /** Fog end distance; a non-positive density gives 512. */
    public float fogEnd() {
        // 1.7320508 is the square root of 3; density 0.016 gives about 108 blocks, and densities
        // above about 0.036 clamp to 48.
        return Math.max(MIN_FOG_END, fogDensity <= 0f ? 512f : 1.7320508f / fogDensity);
    }

    /** Fog starts at 55% of the fog end. */
    public float fogStart() {
        // For example, an end of 108 starts the fog at about 59.5 blocks.
        return fogEnd() * 0.55f;
    }

    public record Weather(Kind kind, int color, int density,
                          float windX, float windZ, float fall, float size) {
        /**
         * The shared "no precipitation" value, with zero density and motion.
         */
        public static final Weather NONE =
                new Weather(Kind.NONE, 0xFFFFFF, 0, 0, 0, 0, 0);

        public enum Kind { NONE, SNOW, RAIN }
    }
}
