// Stand-in for the host (net.minecraft.world.level.biome): the members the mods call; not the real library.
package net.minecraft.world.level.biome;

/** Reads biomes of a level at block positions; handed to generation steps (the stand-in runs none). */
public class BiomeManager {
}
