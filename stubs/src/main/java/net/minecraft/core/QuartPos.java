// Stand-in for the host (net.minecraft.core): the members the mods call; not the real library.
package net.minecraft.core;

/** Quarter positions: the 4-block cells biomes are sampled in. */
public final class QuartPos {
    private QuartPos() {
    }

    public static int fromBlock(int block) {
        return block >> 2;
    }

    public static int toBlock(int quart) {
        return quart << 2;
    }
}
