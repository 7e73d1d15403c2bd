// Stand-in for the host (net.minecraft.world.level.biome): the members the mods call; not the real library.
package net.minecraft.world.level.biome;

public class BiomeSource {
}
