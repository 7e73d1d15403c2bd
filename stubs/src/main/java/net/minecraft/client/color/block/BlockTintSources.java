// Stand-in for the host (net.minecraft.client.color.block): the members the mods call; not the real library.
package net.minecraft.client.color.block;

/** The common tint sources. */
public final class BlockTintSources {
    private static final int WATER = 0xFF3F76E4;

    private BlockTintSources() { }

    public static BlockTintSource constant(int color) { return state -> color; }

    public static BlockTintSource water() { return state -> WATER; }
}
