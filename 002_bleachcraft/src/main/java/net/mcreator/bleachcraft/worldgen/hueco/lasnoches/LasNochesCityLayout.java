package net.mcreator.bleachcraft.worldgen.hueco.lasnoches;

import net.mcreator.bleachcraft.registry.BleachBlocks;
import net.mcreator.bleachcraft.registry.HuecoGeologyBlocks;
import net.mcreator.bleachcraft.worldgen.city.OriginCity;
import net.mcreator.bleachcraft.worldgen.city.OriginCityFootprint;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.Tags;

import org.jspecify.annotations.Nullable;

/**
 * The Las Noches grid layout: 24 x 20 cells of 48 blocks starting at (-576, -512),
 * each with a mask of up to ten 48-block layers stacked from Y 76, on a floor whose
 * top is at Y 91.
 */
public final class LasNochesCityLayout {
	public static final int CELL = 48;
	/** Block coordinates of the grid's minimum corner. */
	public static final int GRID_ORIGIN_X = -576;
	public static final int GRID_ORIGIN_Z = -512;
	public static final int GRID_X = 24;
	public static final int GRID_Z = 20;
	public static final int BASE_Y = 76;
	/**
	 * Ten layers stacked from Y 76 reach up to Y 76 + 10*48 - 1 = 555.
	 */
	public static final int LAYERS = 10;
	public static final int FLOOR_TOP_Y = 91;
	public static final int CAVERN_TOP_Y = 59;
	public static final int BUILD_MARGIN = 16;
	public static final double ARRIVAL_QUIET_RADIUS = 48.0;
	/**
	 * Without a footprint mask, the distance from the city within which columns count
	 * as hollow-free.
	 */
	public static final double HOLLOW_FREE_MARGIN = 64.0;
	/**
	 * The arrival point is (0, 92, -480), one block above the floor top.
	 */
	public static final BlockPos ARRIVAL = new BlockPos(0, FLOOR_TOP_Y + 1, -CELL * 10);

	static final String SECTIONS_INDEX = "/data/bleachcraft/las_noches_city/sections.json";
	static final String FOOTPRINT = "/data/bleachcraft/las_noches_city/footprint.json";
	static final String STRUCTURE_PATH = "/data/bleachcraft/structure/las_noches/city/";

	/**
	 * The rectangle's far corner 575, 447 is the grid origin plus the cell count times 48, minus
	 * 1.
	 */
	public static final OriginCity CITY = new OriginCity("Las Noches", GRID_ORIGIN_X, GRID_ORIGIN_Z, GRID_X, GRID_Z,
		BASE_Y, LAYERS, FLOOR_TOP_Y, OriginCityFootprint.rectangle(GRID_ORIGIN_X, GRID_ORIGIN_Z, 575, 447),
		SECTIONS_INDEX, STRUCTURE_PATH, LasNochesCityLayout::natural, ARRIVAL, 96);

	private LasNochesCityLayout() {
	}

	public static boolean present() {
		return CITY.present();
	}

	public static BlockPos arrival() {
		return CITY.arrival();
	}

	public static double past(int x, int z) {
		return CITY.past(x, z);
	}

	/** The footprint mask loaded from footprint.json, or null when it is unavailable. */
	public static @Nullable LasNochesFootprint footprint() {
		return Footprint.MASK;
	}

	/**
	 * The holder class defers loading footprint.json until footprint() is first called.
	 */
	private static final class Footprint {
		static final @Nullable LasNochesFootprint MASK = LasNochesFootprint.load(FOOTPRINT, BUILD_MARGIN);
	}

	/**
	 * Whether the column is kept hollow-free: near the footprint mask or within the
	 * quiet radius around the arrival point. Without a mask, anywhere within
	 * {@link #HOLLOW_FREE_MARGIN} of the city.
	 */
	public static boolean hollowFree(double x, double z) {
		if (!present()) return false;
		// Flooring keeps negative coordinates in the right block: -0.5 maps to -1, not 0.
		int bx = (int) Math.floor(x);
		int bz = (int) Math.floor(z);
		LasNochesFootprint mask = footprint();
		// Without a mask, a column counts as hollow-free within 64 blocks of the city.
		if (mask == null) return past(bx, bz) < HOLLOW_FREE_MARGIN;
		if (mask.near(bx, bz)) return true;
		BlockPos arrival = arrival();
		double dx = x - (arrival.getX() + 0.5);
		double dz = z - (arrival.getZ() + 0.5);
		// Squared distances are compared, measured from the centre of the arrival block.
		return dx * dx + dz * dz <= ARRIVAL_QUIET_RADIUS * ARRIVAL_QUIET_RADIUS;
	}

	/**
	 * Same as {@link #hollowFree(double, double)}, but only at or above the cavern top.
	 */
	public static boolean hollowFree(double x, double y, double z) {
		return y >= CAVERN_TOP_Y && hollowFree(x, z);
	}

	/**
	 * Blocks cleared above the floor before the city is placed: plants, soft ground,
	 * ores, fluids and the white geology.
	 */
	static boolean natural(BlockState state) {
		// Air is never treated as natural, so it is not rewritten.
		if (state.isAir()) return false;
		return state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES) || state.is(BlockTags.REPLACEABLE)
			|| state.is(BlockTags.FLOWERS) || state.is(BlockTags.DIRT) || state.is(BlockTags.SAND)
			|| state.is(Tags.Blocks.ORES) || state.is(Blocks.GRAVEL) || state.is(Blocks.CALCITE) || state.is(Blocks.BONE_BLOCK)
			|| state.is(Blocks.STRIPPED_PALE_OAK_WOOD)
			|| state.is(Blocks.WATER) || state.is(Blocks.LAVA)
			|| state.is(Blocks.CONCRETE.pick(DyeColor.RED)) || state.is(Blocks.DYED_TERRACOTTA.pick(DyeColor.RED))
			|| state.is(BleachBlocks.WHITE_SAND.get()) || state.is(BleachBlocks.WHITE_SANDSTONE.get())
			|| state.is(BleachBlocks.WEATHERED_QUARTZ.get()) || HuecoGeologyBlocks.isWhiteGeology(state);
	}
}
