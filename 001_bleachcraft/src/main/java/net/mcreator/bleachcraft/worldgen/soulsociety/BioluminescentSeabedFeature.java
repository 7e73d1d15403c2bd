/*
 * Writes the flora chosen by BioluminescentSeabedPlan, but only in the Soul Society and Silbern
 * dimensions. place wraps the WorldGenLevel in the plan's Terrain interface, so every world read
 * the plan makes goes through that adapter. It then writes each planned plant as a vertical stack
 * of waterlogged blocks from its base upward. Stackable glow kelp marks its base and tip, while
 * other flora records its stack index in SECTION. After each upper section is written, any pending
 * block-entity tag with id DUMMY is removed from the chunk.
 */
package net.mcreator.bleachcraft.worldgen.soulsociety;

import java.util.List;

import net.mcreator.bleachcraft.block.BioluminescentFloraBlock;
import net.mcreator.bleachcraft.block.StackableGlowKelpBlock;
import net.mcreator.bleachcraft.registry.BleachBlocks;
import net.mcreator.bleachcraft.registry.BleachFlora;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Plants a cluster of bioluminescent flora on deep seabed in the Soul Society and Silbern
 * dimensions. The plan decides where and what to plant; this feature writes the blocks.
 */
public final class BioluminescentSeabedFeature extends Feature<NoneFeatureConfiguration> {

	/**
	 * The habitat check in terrain tests a candidate's biome against this tag.
	 */
	public static final TagKey<Biome> HABITATS =
			TagKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath("bleachcraft", "bioluminescent_seabed"));

	public BioluminescentSeabedFeature() {
		super(NoneFeatureConfiguration.CODEC);
	}

	@Override
	public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
		WorldGenLevel level = context.level();
		ResourceKey<Level> dimension = level.getLevel().dimension();
		// Returning false here reports that nothing was placed.
		if (!dimension.equals(BleachDimensions.SOUL_SOCIETY) && !dimension.equals(BleachDimensions.SILBERN)) return false;
		List<BioluminescentSeabedPlan.Plant> plants =
				BioluminescentSeabedPlan.create(context.origin(), context.random(), terrain(level));
		for (BioluminescentSeabedPlan.Plant plant : plants) {
			Block block = BleachFlora.BLOCKS.get(plant.variant()).get();
			for (int y = 0; y < plant.height(); y++) {
				BlockState state = block.defaultBlockState();
				// Kelp stacks flag their ends. For height 3: y=0 has BASE set, y=1 has neither,
				// and y=2 has TIP set. A height-1 kelp gets both BASE and TIP on its single block.
				if (block instanceof StackableGlowKelpBlock) {
					state = state.setValue(StackableGlowKelpBlock.WATERLOGGED, true)
							.setValue(StackableGlowKelpBlock.BASE, y == 0)
							.setValue(StackableGlowKelpBlock.TIP, y == plant.height() - 1);
				} else {
					// Other flora records its position in the stack, so a three-block stack uses
					// SECTION values 0, 1 and 2.
					state = state.setValue(BioluminescentFloraBlock.WATERLOGGED, true)
							.setValue(BioluminescentFloraBlock.SECTION, y);
				}
				BlockPos pos = plant.base().above(y);
				// Placeholder cleanup happens only when the write succeeded, the block is above
				// the base, and the block is a BioluminescentFloraBlock.
				if (level.setBlock(pos, state, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE) && y > 0
						&& block instanceof BioluminescentFloraBlock) {
					discardUpperPlaceholder(level.getChunk(pos), pos);
				}
			}
		}
		// This reports true whenever the plan produced any plant, even if some individual setBlock
		// calls returned false.
		return !plants.isEmpty();
	}

	/**
	 * Reads the chunk's pending block-entity NBT at pos. getStringOr falls back to an empty
	 * string, so a tag without an id is never removed.
	 */
	static void discardUpperPlaceholder(ChunkAccess chunk, BlockPos pos) {
		CompoundTag pending = chunk.getBlockEntityNbt(pos);
		if (pending != null && "DUMMY".equals(pending.getStringOr("id", ""))) chunk.removeBlockEntity(pos);
	}

	/**
	 * Adapts the level to the plan's Terrain contract, so the plan itself never touches the world.
	 */
	private static BioluminescentSeabedPlan.Terrain terrain(WorldGenLevel level) {
		return new BioluminescentSeabedPlan.Terrain() {
			public boolean available(BlockPos pos) {
				// Heights outside [minY, maxY) are never offered to the plan.
				if (pos.getY() < level.getMinY() || pos.getY() >= level.getMaxY()) return false;
				// Inside a WorldGenRegion a position must also lie in the write zone, and it then
				// needs a present chunk and to pass ensureCanWrite.
				if (level instanceof WorldGenRegion region && !region.isWithinWriteZone(pos)) return false;
				return level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4) && level.ensureCanWrite(pos);
			}

			public int floor(int x, int z) {
				// This returns the heightmap height for the column, and the plan plants its base
				// at that y.
				return level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z);
			}

			public int seaLevel() {
				return level.getSeaLevel();
			}

			public boolean habitat(BlockPos pos) {
				return level.getBiome(pos).is(HABITATS);
			}

			// Only still source water counts, so flowing water breaks a column.
			public boolean sourceWater(BlockPos pos) {
				BlockState state = level.getBlockState(pos);
				return state.is(Blocks.WATER) && state.getFluidState().isSource();
			}

			// The support also needs a sturdy upward face.
			public boolean sturdy(BlockPos pos) {
				BlockState state = level.getBlockState(pos);
				// Never attach to an erupting vent.
				return !state.is(BleachBlocks.ERUPTING_HYDROTHERMAL_VENT.get())
						&& state.isFaceSturdy(level, pos, Direction.UP);
			}
		};
	}
}
