// Stand-in for the host (net.minecraft.world.level.levelgen): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen;

public class NoiseChunk {
    public static class BlockStateFiller {
    }
}
