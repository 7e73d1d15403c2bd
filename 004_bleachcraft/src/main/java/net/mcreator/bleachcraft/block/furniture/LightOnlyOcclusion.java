package net.mcreator.bleachcraft.block.furniture;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A block that gives its own shape for stopping light on each face.
 */
public interface LightOnlyOcclusion {
    /**
     * The part of this state that light stops at on one face of the block, or
     * {@code null} for none.
     */
    @Nullable VoxelShape lightFace(BlockState state, Direction face);
}
