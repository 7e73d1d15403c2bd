/*
 * Places a cluster of hydrothermal vents during world generation. It checks the biome halo, picks
 * a colony type, then tries up to 28 positions in a rotated ellipse around the origin. For each
 * position it builds and grounds a shape through `HydrothermalVentShape` and keeps plans that pass
 * the spacing and budget checks. Blocks are written only after planning ends, so a rejected vent
 * leaves nothing behind. One `Terrain` adapter over the level serves every check.
 */
package net.mcreator.bleachcraft.worldgen.soulsociety;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.mcreator.bleachcraft.registry.BleachBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class HydrothermalVentFeature extends Feature<NoneFeatureConfiguration> {
	/**
	 * Cap on the sum of outlet counts across all accepted vents.
	 */
	private static final int MAX_COLONY_OUTLETS = 18;

	public HydrothermalVentFeature() {
		super(NoneFeatureConfiguration.CODEC);
	}

	@Override
	public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
		WorldGenLevel level = context.level();
		RandomSource random = context.random();
		HydrothermalVentShape.Terrain terrain = terrain(level);
		if (!HydrothermalVentShape.biomeHaloAvailable(context.origin(), terrain)) return false;

		// Vent shapes are rolled differently inside the Mariana trench biome.
		boolean mariana = MirroredMarineBiomes.is(level.getBiome(context.origin()), "mariana_trench");
		HydrothermalVentShape.Colony colony = HydrothermalVentShape.Colony.choose(random);
		int wanted = colony.count(random);
		int outlets = 0;
		int voxels = 0;
		// Total voxels of all proposed shapes, accepted or not; caps the work per feature.
		int evaluatedVoxels = 0;
		double orientation = random.nextDouble() * Math.PI * 2.0;
		List<HydrothermalVentShape.Plan> plans = new ArrayList<>();
		for (int attempt = 0; attempt < 28 && plans.size() < wanted; attempt++) {
			double angle = orientation + random.nextDouble() * Math.PI * 2.0;
			// The first attempt always sits at the origin. `sqrt` of a uniform roll spreads the
			// later points evenly over the disc.
			double distance = attempt == 0 ? 0.0 : Math.sqrt(random.nextDouble()) * colony.radius;
			double along = Math.cos(angle) * distance;
			// Cross-axis offsets shrink to 70%, and the next two lines rotate the ellipse by
			// `orientation`.
			double across = Math.sin(angle) * distance * 0.70;
			int x = context.origin().getX() + (int) Math.round(along * Math.cos(orientation) - across * Math.sin(orientation));
			int z = context.origin().getZ() + (int) Math.round(along * Math.sin(orientation) + across * Math.cos(orientation));
			HydrothermalVentShape.Shape shape = HydrothermalVentShape.create(random, mariana);
			evaluatedVoxels += shape.cells().size();
			// The count includes rejected shapes, and going over the limit ends all remaining
			// attempts.
			if (evaluatedVoxels > 24576) break;
			int spacing = shape.radius() + colony.gap;
			// Skip positions too close to an already accepted vent.
			if (plans.stream().anyMatch(p -> horizontalDistanceSquared(p.center(), x, z)
					< square(p.radius() + spacing))) continue;
			Optional<HydrothermalVentShape.Plan> candidate = HydrothermalVentShape.ground(shape, new BlockPos(x, context.origin().getY(), z), terrain);
			// Accept only while the colony's outlet and voxel budgets hold and the
			// vent fits beside the others.
			if (candidate.isEmpty() || outlets + candidate.get().outlets().size() > MAX_COLONY_OUTLETS
					|| voxels + candidate.get().cells().size() > 8192
					|| !HydrothermalVentShape.fitsColony(candidate.get(), plans)) continue;
			plans.add(candidate.get());
			outlets += candidate.get().outlets().size();
			voxels += candidate.get().cells().size();
		}
		// Place every accepted vent.
		for (var plan : plans) {
			for (HydrothermalVentShape.Cell cell : plan.cells()) {
				// The switch expression must cover every mineral, so a new constant fails to
				// compile until it is mapped.
				BlockState state = switch (cell.mineral()) {
					case BLACKSTONE -> Blocks.BLACKSTONE.defaultBlockState();
					case BASALT -> Blocks.BASALT.defaultBlockState();
					case TUFF -> Blocks.TUFF.defaultBlockState();
					case OUTLET -> BleachBlocks.ERUPTING_HYDROTHERMAL_VENT.get().defaultBlockState();
				};
				setBlock(level, cell.pos(), state);
			}
		}
		// Returns true only when at least one vent was written.
		return !plans.isEmpty();
	}

	/**
	 * Adapts the generation region's read and write checks for the vent planner;
	 * positions in chunks that are not present count as unavailable.
	 */
	private static HydrothermalVentShape.Terrain terrain(WorldGenLevel level) {
		return new HydrothermalVentShape.Terrain() {
			@Override public boolean available(BlockPos pos) {
				// The cheap height and write-zone checks run before the chunk lookup. `>> 4` turns
				// block coordinates into chunk coordinates, flooring for negatives.
				return pos.getY() >= level.getMinY() && pos.getY() < level.getMaxY()
						&& (!(level instanceof WorldGenRegion region) || region.isWithinWriteZone(pos))
						&& level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)
						&& level.ensureCanWrite(pos);
			}

			@Override public int floor(int x, int z) {
				// The worldgen ocean-floor heightmap ignores water, so this returns the seabed
				// rather than the water surface.
				return level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z);
			}

			@Override public boolean allowedBiome(BlockPos pos) {
				Holder<Biome> biome = level.getBiome(pos);
				return MirroredMarineBiomes.hasVents(biome);
			}

			@Override public boolean sourceWater(BlockPos pos) {
				// Only a water source above an available cell that is not itself a vent counts.
				if (!available(pos.below())) return false;
				var state = level.getBlockState(pos);
				var fluid = state.getFluidState();
				// `is(Blocks.WATER)` rejects waterlogged blocks, and `isSource` rejects flowing
				// water.
				return state.is(Blocks.WATER) && fluid.is(FluidTags.WATER) && fluid.isSource()
						&& !level.getBlockState(pos.below()).is(BleachBlocks.ERUPTING_HYDROTHERMAL_VENT.get());
			}

			@Override public boolean sturdy(BlockPos pos) {
				BlockState state = level.getBlockState(pos);
				// A vent block never counts as ground, even if its top face is sturdy.
				return !state.is(BleachBlocks.ERUPTING_HYDROTHERMAL_VENT.get())
						&& state.isFaceSturdy(level, pos, Direction.UP);
			}
		};
	}

	private static int horizontalDistanceSquared(BlockPos pos, int x, int z) {
		int dx = pos.getX() - x;
		int dz = pos.getZ() - z;
		return dx * dx + dz * dz;
	}

	private static int square(int value) {
		return value * value;
	}

}
