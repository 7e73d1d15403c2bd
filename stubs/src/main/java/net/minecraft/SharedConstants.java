// Stand-in for the host (net.minecraft): the members the mods call; not the real library.
package net.minecraft;

/** Constants of the game build. */
public final class SharedConstants {
    /** Debug switch: skip fluid generation in world generation. */
    public static final boolean DEBUG_DISABLE_FLUID_GENERATION = false;
    /**
     * A fixed version here; the game reports its own protocol and data version.
     */
    private static final WorldVersion CURRENT = new WorldVersion(1, true, new WorldVersion.DataVersion(1, "main"));

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }
}
