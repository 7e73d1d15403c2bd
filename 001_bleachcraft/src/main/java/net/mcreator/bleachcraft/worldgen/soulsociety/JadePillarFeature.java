/*
 * Generates a stone pillar capped with dirt and grass, only in the Soul Society or Silbern
 * dimensions. A random JadePillarShape is asked to ground itself at the origin column through
 * Terrain callbacks that read the WorldGenLevel. Those callbacks cover writability, surface
 * height, biome, ground support and what may be replaced. If a plan results, each planned column
 * is written bottom to top wherever the plan allows, and the method returns true; otherwise
 * nothing is written.
 */
package net.mcreator.bleachcraft.worldgen.soulsociety;

import java.util.Optional;

import net.mcreator.bleachcraft.registry.BleachBlocks;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Places a stone pillar topped with dirt and grass in the jade cliffs of the Soul Society
 * or the snowy cliffs of Silbern.
 */
public final class JadePillarFeature extends Feature<NoneFeatureConfiguration> {
	/**
	 * Biome keys in the bleachcraft namespace, matched against the biome at the pillar's position.
	 */
	private static final ResourceKey<Biome> JADE = biome("jade_cliffs");
	private static final ResourceKey<Biome> SNOWY = biome("silbern/snowy_cliffs");

	public JadePillarFeature() { super(NoneFeatureConfiguration.CODEC); }

	@Override
	public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
		WorldGenLevel level = context.level();
		ResourceKey<Level> dimension = level.getLevel().dimension();
		if (!dimension.equals(BleachDimensions.SOUL_SOCIETY) && !dimension.equals(BleachDimensions.SILBERN)) return false;

		JadePillarShape shape = JadePillarShape.create(context.random());
		// The shape receives the origin column and the world's vertical bounds, and it only ever
		// sees the level through this Terrain.
		Optional<JadePillarShape.Plan> plan = shape.ground(context.origin().getX(), context.origin().getZ(), level.getMinY(), level.getMaxY(), new JadePillarShape.Terrain() {
			public boolean available(int x, int z) {
				BlockPos arrangementPos = new BlockPos(x, level.getMinY(), z);
				// Inside a WorldGenRegion the column must lie within the write zone; it also needs
				// a loaded chunk, and both its bottom and top must be writable.
				if (level instanceof WorldGenRegion region && !region.isWithinWriteZone(arrangementPos)) return false;
				return level.hasChunk(x >> 4, z >> 4) && level.ensureCanWrite(arrangementPos) && level.ensureCanWrite(new BlockPos(x, level.getMaxY(), z));
			}

			public boolean writableChunk(int x, int z) {
				// Only a present chunk that is not an ImposterProtoChunk wrapper counts as writable.
				ChunkAccess chunk = level.getChunk(x, z, ChunkStatus.EMPTY, false);
				return chunk != null && !(chunk instanceof ImposterProtoChunk);
			}

			public int firstAir(int x, int z) {
				// OCEAN_FLOOR_WG gives the first y above the solid surface, ignoring water.
				int floor = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z);
				// A snow layer on top counts as open space, so the pillar rests on the block beneath it.
				if (floor > level.getMinY() && level.getBlockState(new BlockPos(x, floor - 1, z)).is(Blocks.SNOW)) floor--;
				return floor;
			}

			public boolean habitat(int x, int y, int z) {
				Holder<Biome> habitat = level.getBiome(new BlockPos(x, y, z));
				// Soul Society pillars need the jade cliffs, Silbern pillars the snowy cliffs.
				return dimension.equals(BleachDimensions.SOUL_SOCIETY)
						? habitat.is(JADE)
						: habitat.is(SNOWY);
			}

			public boolean naturalGround(int x, int y, int z) {
				BlockPos support = new BlockPos(x, y, z);
				BlockState state = level.getBlockState(support);
				// Only sturdy natural stone, soil, snow or reishi stone may carry a pillar.
				return state.getFluidState().isEmpty()
						&& state.isFaceSturdy(level, support, Direction.UP)
						&& (state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.DIRT)
								|| state.is(BlockTags.GRASS_BLOCKS) || state.is(Blocks.SNOW_BLOCK)
								|| state.is(Blocks.CALCITE)
								|| state.is(BleachBlocks.PALE_REISHI_STONE.get())
								|| state.is(BleachBlocks.WEATHERED_PALE_REISHI_STONE.get()));
			}

			public JadePillarShape.Clearance clearance(int x, int y, int z) {
				BlockState state = level.getBlockState(new BlockPos(x, y, z));
				// Any fluid, including waterlogged blocks, blocks the pillar.
				if (!state.getFluidState().isEmpty()) return JadePillarShape.Clearance.BLOCKED;
				// Trees in the way are kept instead of being overwritten.
				if (state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS)) {
					return JadePillarShape.Clearance.PRESERVE_TREE;
				}
				// Air, snow layers and plants that trees may replace are overwritten; everything
				// else blocks.
				return state.isAir() || state.is(Blocks.SNOW) || state.is(BlockTags.REPLACEABLE_BY_TREES)
						? JadePillarShape.Clearance.REPLACE : JadePillarShape.Clearance.BLOCKED;
			}
		});
		if (plan.isEmpty()) return false;

		for (JadePillarShape.PlacedColumn column : plan.get().columns()) {
			for (int y = column.bottomY(); y <= column.topY(); y++) {
				// Positions the plan marks as not to be written are left untouched.
				if (!plan.get().shouldWrite(column.x(), y, column.z())) continue;
				// With topY 80, y=80 becomes grass, 78 and 79 dirt, and everything below stone.
				Block block = y == column.topY() ? Blocks.GRASS_BLOCK : y >= column.topY() - 2 ? Blocks.DIRT : Blocks.STONE;
				setBlock(level, new BlockPos(column.x(), y, column.z()), block.defaultBlockState());
			}
		}
		return true;
	}

	private static ResourceKey<Biome> biome(String path) {
		return ResourceKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath("bleachcraft", path));
	}
}
