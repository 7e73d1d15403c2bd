/*
 * Raises a rock outcrop from a random HadalOutcropShape anchored at the origin. place first limits
 * the vertical range it will read and checks that every footprint column is loaded and writable
 * between those limits. It also checks that the origin biome allows outcrops. Next it measures
 * each column's floor and support and the water above it, collecting the results into Column
 * records. Writing starts only after every column has passed, and each block takes its material
 * from the shape's strata bed, with a darker set of stones in mariana_trench.
 */
package net.mcreator.bleachcraft.worldgen.soulsociety;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.registry.BleachBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Raises a layered rock outcrop from deep seafloor in biomes that allow outcrops. Every column is
 * validated before the first write, so a failed validation places nothing.
 */
public final class HadalOutcropFeature extends Feature<NoneFeatureConfiguration> {

	/**
	 * Each column's floor may differ from the origin height by at most this much. The same value
	 * widens the read range.
	 */
	private static final int MAX_FLOOR_DEVIATION = 12;

	public HadalOutcropFeature() {
		super(NoneFeatureConfiguration.CODEC);
	}

	@Override
	public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
		WorldGenLevel level = context.level();
		BlockPos origin = context.origin();
		HadalOutcropShape shape = HadalOutcropShape.create(context.random());
		// The -1 covers the support block under the lowest allowed floor. For origin y -80 and a
		// tallest column of 10, the reads span -93 to -58.
		int minReadY = origin.getY() - MAX_FLOOR_DEVIATION - 1;
		int maxShapeHeight = shape.columns().stream().mapToInt(HadalOutcropShape.Column::height).max().orElse(0);
		int maxReadY = origin.getY() + MAX_FLOOR_DEVIATION + maxShapeHeight;
		if (minReadY < level.getMinY() || maxReadY >= level.getMaxY()) return false;
		// Each footprint offset must be writable at both ends of the read range.
		if (!shape.footprintAvailable((dx, dz) -> available(level, origin.getX() + dx, origin.getZ() + dz,
				minReadY, maxReadY))) {
			return false;
		}
		Holder<Biome> habitat = level.getBiome(origin);
		if (!MirroredMarineBiomes.hasOutcrops(habitat)) return false;
		boolean deepest = MirroredMarineBiomes.is(habitat, "mariana_trench");
		List<Column> columns = new ArrayList<>();
		for (HadalOutcropShape.Column profile : shape.columns()) {
			int x = origin.getX() + profile.x();
			int z = origin.getZ() + profile.z();
			int floor = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z);
			// A floor at -64 or above, or more than 12 from the origin height, aborts the whole
			// outcrop before any write.
			if (floor >= -64 || Math.abs(floor - origin.getY()) > MAX_FLOOR_DEVIATION) return false;
			BlockPos base = new BlockPos(x, floor, z);
			if (!validColumn(level, base, profile.height())) return false;
			columns.add(new Column(base, profile.height()));
		}
		// A shape with no columns places nothing.
		if (columns.isEmpty()) return false;
		for (Column column : columns) {
			for (int dy = 0; dy < column.height(); dy++) {
				BlockPos pos = column.base().above(dy);
				// The bed index uses coordinates relative to the origin, and floorMod keeps it in
				// 0..6 even for negative beds. Beds 0-3 take the first stone, 4-5 the second, and
				// 6 the third; for example, bed -2 maps to 5.
				int bed = Math.floorMod(shape.strata().bedAt(pos.getX() - origin.getX(),
						pos.getY() - origin.getY(), pos.getZ() - origin.getZ()), 7);
				BlockState material = deepest
						? (bed < 4 ? Blocks.BLACKSTONE : bed < 6 ? Blocks.BASALT : Blocks.DEEPSLATE).defaultBlockState()
						: (bed < 4 ? Blocks.DEEPSLATE : bed < 6 ? Blocks.TUFF : Blocks.ANDESITE).defaultBlockState();
				setBlock(level, pos, material);
			}
		}
		return true;
	}

	/**
	 * The write-zone test applies only to a WorldGenRegion. Otherwise the column must have a
	 * present chunk and pass ensureCanWrite at both minY and maxY.
	 */
	private static boolean available(WorldGenLevel level, int x, int z, int minY, int maxY) {
		BlockPos low = new BlockPos(x, minY, z);
		return (!(level instanceof WorldGenRegion region) || region.isWithinWriteZone(low))
				&& level.hasChunk(x >> 4, z >> 4)
				&& level.ensureCanWrite(low) && level.ensureCanWrite(new BlockPos(x, maxY, z));
	}

	/**
	 * This checks the biome at each column's base, not just at the origin. The support must be a
	 * sturdy face and not an erupting vent. The water check runs from dy 0 through height
	 * inclusive, so height 5 tests six blocks, including one above the top.
	 */
	private static boolean validColumn(WorldGenLevel level, BlockPos base, int height) {
		Holder<Biome> habitat = level.getBiome(base);
		BlockState support = level.getBlockState(base.below());
		if (!MirroredMarineBiomes.hasOutcrops(habitat)
				|| support.is(BleachBlocks.ERUPTING_HYDROTHERMAL_VENT.get())
				|| !support.isFaceSturdy(level, base.below(), Direction.UP)) return false;
		for (int dy = 0; dy <= height; dy++) {
			BlockPos pos = base.above(dy);
			if (!level.getBlockState(pos).is(Blocks.WATER) || !level.getFluidState(pos).isSource()) return false;
		}
		return true;
	}

	private record Column(BlockPos base, int height) {
	}
}
