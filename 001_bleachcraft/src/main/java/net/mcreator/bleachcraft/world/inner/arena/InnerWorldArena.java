package net.mcreator.bleachcraft.world.inner.arena;

import java.util.Map;

/**
 * A per-zanpakuto Inner World arena. See {@link InnerWorldArenas}.
 */
public interface InnerWorldArena {

    /** Zanpakuto id this arena belongs to (e.g. {@code hyorinmaru}). */
    String themeId();

    /** Lab id (e.g. {@code snow_desert}). */
    String labId();

    /** Base play radius (blocks). */
    default int radius() {
        return 64;
    }

    /** Outer generation margin beyond {@link #radius()}. */
    int margin();

    /** Generated half-extent: {@code radius + margin}. */
    default int edge() {
        // With the default radius of 64, a margin of 56 gives an edge of 120 blocks.
        return radius() + margin();
    }

    /** Topmost carved interior y-level; unbounded by default. */
    default int ceilingClear() {
        // Integer.MAX_VALUE means no ceiling; implementations override it to cap carving.
        return Integer.MAX_VALUE;
    }

    /** Visual seed. */
    default int labSeed() {
        return 1;
    }

    /** Option bag for the generator. */
    default Map<String, Object> options() {
        // Empty and immutable by default; generators reading a missing key get the option's
        // absence.
        return Map.of();
    }

    /** Packed accent color of the lab. */
    int hexTint();

    /** Height the light pillars rise to. */
    default int hexHeight() {
        return 48;
    }

    /** Base y of the perimeter edge-fog wall. */
    default int edgeFogBase() {
        return -8;
    }

    /** Height of the edge-fog wall above {@link #edgeFogBase()}. */
    default int edgeFogHeight() {
        return 90;
    }

    /** The lab's atmosphere (sky fog + precipitation) for the client. */
    InnerWorldAtmosphere atmosphere();

    /** Generate the arena terrain through the context's primitives. */
    void generate(ArenaContext ctx);
}
