// Stand-in for the host (net.minecraft.client.renderer.block): the members the mods call; not the real library.
package net.minecraft.client.renderer.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

/** A block drawn away from its place (moving, or previewed), with what lighting it needs. */
public class MovingBlockRenderState {
    public BlockPos randomSeedPos = BlockPos.ZERO;
    public BlockPos blockPos = BlockPos.ZERO;
    public BlockState blockState;
    public Holder<Biome> biome;
    public net.minecraft.client.renderer.CardinalLighting cardinalLighting = net.minecraft.client.renderer.CardinalLighting.DEFAULT;
    public net.minecraft.world.level.lighting.LevelLightEngine lightEngine;
}
