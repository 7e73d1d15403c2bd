package net.mcreator.bleachcraft.worldgen.silbern.city;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Settles a thin skin of snow over Silbern ground. Columns inside the metropolis corridor are
 * skipped, as are columns whose surface cannot hold a snow layer.
 */
public final class SilbernGroundSnowFeature extends Feature<NoneFeatureConfiguration> {

	/** The metropolis corridor: inside it the authored city is the ground. */
	private static final double CORRIDOR = 12.0;

	public SilbernGroundSnowFeature() {
		super(NoneFeatureConfiguration.CODEC);
	}

	@Override
	public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
		WorldGenLevel level = context.level();
		BlockPos origin = context.origin();
		// Snaps to the chunk's minimum corner, so the whole 16x16 chunk is covered whatever the
		// origin is inside it.
		int x0 = origin.getX() & ~15;
		int z0 = origin.getZ() & ~15;
		BlockPos.MutableBlockPos where = new BlockPos.MutableBlockPos();
		BlockPos.MutableBlockPos below = new BlockPos.MutableBlockPos();
		BlockState snow = Blocks.SNOW.defaultBlockState();
		boolean placed = false;
		for (int x = x0; x < x0 + 16; x++) {
			for (int z = z0; z < z0 + 16; z++) {
				// Columns within 12 blocks of the city stay bare, because the authored city is the
				// ground there.
				if (SilbernCityLayout.cityDistance(x, z) <= CORRIDOR) continue;
				// The first position above the top motion-blocking, non-leaf block, so snow lands
				// on the surface, not on a leaf canopy.
				int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
				where.set(x, y, z);
				BlockState here = level.getBlockState(where);
				// Only air and surface grass or ferns are replaced; anything else is left alone.
				boolean plant = here.is(Blocks.SHORT_GRASS) || here.is(Blocks.FERN)
						|| here.is(Blocks.TALL_GRASS) || here.is(Blocks.LARGE_FERN);
				if (!here.isAir() && !plant) continue;
				below.set(x, y - 1, z);
				BlockState ground = level.getBlockState(below);
				// Snow needs a sturdy top face that is neither ice nor holding fluid.
				if (!ground.isFaceSturdy(level, below, Direction.UP)
						|| ground.is(Blocks.ICE) || ground.is(Blocks.PACKED_ICE) || ground.is(Blocks.BLUE_ICE)
						|| !ground.getFluidState().isEmpty()) continue;
				// Only the lower half is handled, since the heightmap stops at the lowest blocking
				// position and an upper half there would not reach this branch.
				if (plant && here.hasProperty(DoublePlantBlock.HALF)
						&& here.getValue(DoublePlantBlock.HALF) == DoubleBlockHalf.LOWER) {
					// A tall plant takes its upper half with it, so no half is left hovering.
					level.setBlock(where.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
				}
				// UPDATE_CLIENTS alone skips neighbour updates, so nearby blocks don't react
				// during generation.
				level.setBlock(where, snow, Block.UPDATE_CLIENTS);
				if (ground.is(Blocks.GRASS_BLOCK) || ground.is(Blocks.PODZOL) || ground.is(Blocks.MYCELIUM)) {
					// The ground under the snow shows its snowy side.
					level.setBlock(below, ground.setValue(BlockStateProperties.SNOWY, true), Block.UPDATE_CLIENTS);
				}
				placed = true;
			}
		}
		// False when no column in the chunk received snow.
		return placed;
	}

}
