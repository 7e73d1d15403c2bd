/*
 * Wraps baked block models that SheetModels matches during baking. Each time parts are collected,
 * it first gathers the delegate's parts into a private list. SheetModels then processes that list
 * with the position and state, and the result is appended for the caller.
 */
package net.mcreator.bleachcraft.blocks.neoforge;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.block.furniture.client.SheetModels;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.DynamicBlockStateModel;

import org.jspecify.annotations.Nullable;

/**
 * Wraps a block model and passes the delegate's parts through
 * {@link SheetModels}; particle material and material flags stay the delegate's.
 */
final class SheetWrapper implements DynamicBlockStateModel {
    private final BlockStateModel delegate;

    SheetWrapper(BlockStateModel delegate) {
        this.delegate = delegate;
    }

    @Override
    public void collectParts(BlockAndTintGetter level, BlockPos pos, BlockState state,
                             RandomSource random, List<BlockStateModelPart> parts) {
        // Collecting into a fresh list keeps parts already in the caller's list out of what
        // SheetModels receives.
        List<BlockStateModelPart> own = new ArrayList<>();
        this.delegate.collectParts(level, pos, state, random, own);
        parts.addAll(SheetModels.parts(own, pos, state));
    }

    @Override
    public @Nullable Object createGeometryKey(BlockAndTintGetter level, BlockPos pos,
                                              BlockState state, RandomSource random) {
        return null;
    }

    @Override
    public Material.Baked particleMaterial() {
        return this.delegate.particleMaterial();
    }

    @Override
    public int materialFlags() {
        return this.delegate.materialFlags();
    }
}
