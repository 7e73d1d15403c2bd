// Stand-in for the host (net.minecraft.world.level.levelgen): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen;

import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** The dimensions a new world has, each with its generator (null: the stand-in generates no terrain). */
public record WorldDimensions(Map<ResourceKey<Level>, ChunkGenerator> dimensions) {
}
