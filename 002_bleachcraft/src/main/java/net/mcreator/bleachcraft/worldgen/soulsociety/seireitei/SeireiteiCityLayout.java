package net.mcreator.bleachcraft.worldgen.soulsociety.seireitei;

import net.mcreator.bleachcraft.worldgen.city.OriginCity;
import net.mcreator.bleachcraft.worldgen.city.OriginCityFootprint;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * The Seireitei as an {@link OriginCity}: a {@link #GRID} x {@link #GRID} grid of
 * {@link #CELL}-block cells inside a circular wall.
 */
public final class SeireiteiCityLayout {
	/** Edge length of a grid cell, in blocks. */
	public static final int CELL = 48;
	/** The grid's minimum block coordinate along both axes. */
	public static final int GRID_ORIGIN = -1248;
	/** Cells per side of the grid. */
	public static final int GRID = 52;
	/** World Y of the lowest layer. */
	public static final int BASE_Y = 64;
	/** Stacked section layers per cell. */
	public static final int LAYERS = 10;
	/** Top of the floor the city stands on. */
	public static final int FLOOR_TOP_Y = 77;
	/** Radius of the wall's outer face. */
	public static final double WALL_OUTER_RADIUS = 1236d;
	/** Where arriving players are placed. */
	public static final BlockPos ARRIVAL = new BlockPos(0, FLOOR_TOP_Y + 1, 1100);

	/** Index of the stored sections. */
	static final String SECTIONS_INDEX =
			"/data/bleachcraft/seireitei_city/sections.json";
	/** Resource folder of the section structures. */
	static final String STRUCTURE_PATH = "/data/bleachcraft/structure/seireitei/city/";

	/**
	 * The grid spans from -1248 to -1248 + 52 * 48 = 1248 on both axes. That is centred on 0 and
	 * just wider than the 1236 wall radius. The layers reach 10 * 48 = 480 blocks up from BASE_Y,
	 * to 544.
	 */
	public static final OriginCity CITY = new OriginCity("Seireitei", GRID_ORIGIN,
			GRID_ORIGIN, GRID, GRID, BASE_Y, LAYERS, FLOOR_TOP_Y,
			OriginCityFootprint.circle(WALL_OUTER_RADIUS), SECTIONS_INDEX,
			STRUCTURE_PATH, SeireiteiCityLayout::natural, ARRIVAL, 96);

	private SeireiteiCityLayout() {}

	/* Delegates to CITY. */

	public static int column(int gx, int gz) { return CITY.column(gx, gz); }

	public static boolean hasLayer(int mask, int gy) { return OriginCity.hasLayer(mask, gy); }

	public static int topLayer(int mask) { return CITY.topLayer(mask); }

	public static int @Nullable [] cellStartingIn(int chunkX, int chunkZ) { return CITY.cellStartingIn(chunkX, chunkZ); }

	/**
	 * Passes GRID_ORIGIN and GRID directly rather than going through CITY.
	 */
	static int cornerIn(int chunk) { return OriginCity.cornerIn(chunk, GRID_ORIGIN, GRID); }

	public static int cellMinX(int gx) { return CITY.cellMinX(gx); }

	public static int cellMinZ(int gz) { return CITY.cellMinZ(gz); }

	public static BlockPos anchor(int gx, int gz) { return CITY.anchor(gx, gz); }

	/**
	 * Negative inside the wall; zero or more at or beyond it (the probe relies on this).
	 */
	public static double pastWall(int x, int z) { return CITY.past(x, z); }

	/** Whether a block state counts as natural terrain; air never does. */
	static boolean natural(final BlockState state) {
		// Checked first because the replaceable block tag also covers air.
		if (state.isAir())
			return false;
		return state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES)
				|| state.is(BlockTags.REPLACEABLE) || state.is(BlockTags.FLOWERS) || state.is(BlockTags.DIRT)
				|| state.is(Blocks.STONE) || state.is(Blocks.GRAVEL) || state.is(Blocks.SAND)
				|| state.is(Blocks.SNOW) || state.is(Blocks.WATER)
				|| state.is(Blocks.SWEET_BERRY_BUSH) || state.is(Blocks.PUMPKIN)
				|| state.is(Blocks.MELON) || state.is(Blocks.MOSS_CARPET)
				|| state.is(Blocks.BIG_DRIPLEAF) || state.is(Blocks.SMALL_DRIPLEAF);
	}
}
