/*
 * Holds the fixed table of eight inner-world themes. Each theme has a biome id built from its name
 * and an island center at a multiple of 2048 along X, with Z 0. Two lookup maps are built from the
 * list: id to theme, and 1024-wide cell to theme. themeAt finds a column's cell and then confirms
 * it with the island shape test. themeForCompleteChunk and mayContainIslandInChunk answer the same
 * question for a whole chunk.
 */
package net.mcreator.bleachcraft.world.inner;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.world.inner.arena.InnerWorldArena;
import net.mcreator.bleachcraft.world.inner.arena.InnerWorldArenas;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Canonical theme identity and 2048-block island-site allocation.
 */
public final class InnerWorldThemeCatalog {

	public static final String SENBONZAKURA = "senbonzakura";
	public static final String SAKANADE = "sakanade";
	public static final String ZANGETSU = "zangetsu";
	public static final String NOZARASHI = "nozarashi";
	public static final String HYORINMARU = "hyorinmaru";
	public static final String KAZESHINI = "kazeshini";
	public static final String KATEN_KYOKOTSU = "katen_kyokotsu";
	public static final String SOGYO_NO_KOTOWARI = "sogyo_no_kotowari";

	/**
	 * Each biome id is "bleachcraft:inner_world_" followed by the theme id.
	 */
	public static final Identifier SENBONZAKURA_BIOME_ID =
			biomeId(SENBONZAKURA);
	public static final Identifier SAKANADE_BIOME_ID =
			biomeId(SAKANADE);
	public static final Identifier ZANGETSU_BIOME_ID =
			biomeId(ZANGETSU);
	public static final Identifier NOZARASHI_BIOME_ID =
			biomeId(NOZARASHI);
	public static final Identifier HYORINMARU_BIOME_ID =
			biomeId(HYORINMARU);
	public static final Identifier KAZESHINI_BIOME_ID =
			biomeId(KAZESHINI);
	public static final Identifier KATEN_KYOKOTSU_BIOME_ID =
			biomeId(KATEN_KYOKOTSU);
	public static final Identifier SOGYO_NO_KOTOWARI_BIOME_ID =
			biomeId(SOGYO_NO_KOTOWARI);

	/**
	 * Island centers are this far apart, so ZANGETSU, at index 2, sits at x=4096.
	 */
	private static final int STEP = 2048;

	/**
	 * Declared before the maps below because static fields are initialized in textual order; the
	 * map builders read this list.
	 */
	private static final List<InnerWorldTheme> THEME_LIST =
			Collections.unmodifiableList(Arrays.asList(
					new InnerWorldTheme(
							SENBONZAKURA,
							SENBONZAKURA_BIOME_ID,
							0 * STEP,
							0
					),
					new InnerWorldTheme(
							SAKANADE,
							SAKANADE_BIOME_ID,
							1 * STEP,
							0
					),
					new InnerWorldTheme(
							ZANGETSU,
							ZANGETSU_BIOME_ID,
							2 * STEP,
							0
					),
					new InnerWorldTheme(
							NOZARASHI,
							NOZARASHI_BIOME_ID,
							3 * STEP,
							0
					),
					new InnerWorldTheme(
							HYORINMARU,
							HYORINMARU_BIOME_ID,
							4 * STEP,
							0
					),
					new InnerWorldTheme(
							KAZESHINI,
							KAZESHINI_BIOME_ID,
							5 * STEP,
							0
					),
					new InnerWorldTheme(
							KATEN_KYOKOTSU,
							KATEN_KYOKOTSU_BIOME_ID,
							6 * STEP,
							0
					),
					new InnerWorldTheme(
							SOGYO_NO_KOTOWARI,
							SOGYO_NO_KOTOWARI_BIOME_ID,
							7 * STEP,
							0
					)
			));

	private static final Map<String, InnerWorldTheme> THEMES_BY_ID =
			createIdMap();

	/**
	 * Keys come from centerCell, so the center 2048*k gives cell (2k, 0), and odd cells never hold
	 * a theme.
	 */
	private static final Map<Long, InnerWorldTheme> THEMES_BY_CELL =
			createCellMap();

	private InnerWorldThemeCatalog() {
	}

	public static List<InnerWorldTheme> themes() {
		return THEME_LIST;
	}

	public static @Nullable InnerWorldTheme byId(@Nullable String id) {
		// A null id or an unknown id both give null.
		return id == null ? null : THEMES_BY_ID.get(id);
	}

	public static @Nullable InnerWorldArena arena(
			@Nullable InnerWorldTheme theme
	) {
		return theme == null
				? null
				: InnerWorldArenas.forTheme(theme.id());
	}

	/**
	 * For x=4600, z=0: columnCell(4600) = floorDiv(5112, 1024) = 4, the cell of ZANGETSU at 4096.
	 * The island test then runs at local offset 504. Columns in odd cells, between islands, return
	 * null without a shape test.
	 */
	public static @Nullable InnerWorldTheme themeAt(int worldX, int worldZ) {
		InnerWorldTheme theme = THEMES_BY_CELL.get(
				cellKey(columnCell(worldX), columnCell(worldZ))
		);

		if (theme != null
				&& theme.containsIslandColumn(worldX, worldZ)) {
			return theme;
		}

		return null;
	}

	public static @Nullable String themeIdAt(int worldX, int worldZ) {
		InnerWorldTheme theme = themeAt(worldX, worldZ);
		return theme == null ? null : theme.id();
	}

	/**
	 * All four chunk corners must be inside the same island; columns between the corners are not
	 * tested.
	 */
	public static @Nullable InnerWorldTheme themeForCompleteChunk(
			int chunkMinX,
			int chunkMinZ
	) {
		int chunkMaxX = chunkMinX + 15;
		int chunkMaxZ = chunkMinZ + 15;

		// If the min corner is outside every island, the chunk has no theme even when other
		// corners are inside one.
		InnerWorldTheme candidate = themeAt(chunkMinX, chunkMinZ);

		if (candidate == null) {
			return null;
		}

		if (!candidate.containsIslandColumn(chunkMaxX, chunkMinZ)
				|| !candidate.containsIslandColumn(chunkMinX, chunkMaxZ)
				|| !candidate.containsIslandColumn(chunkMaxX, chunkMaxZ)) {
			return null;
		}

		return candidate;
	}

	/**
	 * Tests only overlap with each theme's 1024-wide bounding square, not the island shape. A true
	 * result can still hold no island column, but false means no theme square touches the chunk.
	 */
	public static boolean mayContainIslandInChunk(
			int chunkMinX,
			int chunkMinZ
	) {
		int chunkMaxX = chunkMinX + 15;
		int chunkMaxZ = chunkMinZ + 15;

		int minCellX = columnCell(chunkMinX);
		int maxCellX = columnCell(chunkMaxX);
		int minCellZ = columnCell(chunkMinZ);
		int maxCellZ = columnCell(chunkMaxZ);

		// A 16-wide chunk spans at most two cells per axis, so this loop checks up to four cells.
		for (int cellX = minCellX; cellX <= maxCellX; cellX++) {
			for (int cellZ = minCellZ; cellZ <= maxCellZ; cellZ++) {
				InnerWorldTheme theme = THEMES_BY_CELL.get(
						cellKey(cellX, cellZ)
				);

				if (theme != null && chunkOverlapsTheme(
						chunkMinX,
						chunkMaxX,
						chunkMinZ,
						chunkMaxZ,
						theme
				)) {
					return true;
				}
			}
		}

		return false;
	}

	private static Map<String, InnerWorldTheme> createIdMap() {
		Map<String, InnerWorldTheme> ids = new LinkedHashMap<>();

		for (InnerWorldTheme theme : THEME_LIST) {
			ids.put(theme.id(), theme);
		}

		return Collections.unmodifiableMap(ids);
	}

	private static Map<Long, InnerWorldTheme> createCellMap() {
		Map<Long, InnerWorldTheme> cells = new LinkedHashMap<>();

		for (InnerWorldTheme theme : THEME_LIST) {
			cells.put(
					cellKey(
							centerCell(theme.islandCenterX()),
							centerCell(theme.islandCenterZ())
					),
					theme
			);
		}

		return Collections.unmodifiableMap(cells);
	}

	private static Identifier biomeId(String theme) {
		return Identifier.fromNamespaceAndPath(
				"bleachcraft",
				"inner_world_" + theme
		);
	}

	private static boolean chunkOverlapsTheme(
			int chunkMinX,
			int chunkMaxX,
			int chunkMinZ,
			int chunkMaxZ,
			InnerWorldTheme theme
	) {
		// The square runs from center-512 to center+511, 1024 columns, the same span as the
		// theme's cell.
		int themeMinX = theme.islandCenterX() - 512;
		int themeMaxX = theme.islandCenterX() + 511;
		int themeMinZ = theme.islandCenterZ() - 512;
		int themeMaxZ = theme.islandCenterZ() + 511;

		return chunkMaxX >= themeMinX
				&& chunkMinX <= themeMaxX
				&& chunkMaxZ >= themeMinZ
				&& chunkMinZ <= themeMaxZ;
	}

	private static int centerCell(int coordinate) {
		// Centers are multiples of 2048, so this gives the same even index columnCell gives for
		// the center itself.
		return Math.floorDiv(coordinate, 1024);
	}

	// Cells are 1024 wide and centered on the island centers.
	private static int columnCell(int coordinate) {
		// x=-512 gives floorDiv(0, 1024) = 0, the first column of the cell centered on 0; x=-513
		// falls into cell -1.
		return Math.floorDiv(
				coordinate + 512,
				1024
		);
	}

	private static long cellKey(int cellX, int cellZ) {
		// X goes in the high 32 bits. Z is masked so a negative Z does not sign-extend into X's
		// bits; (0, -1) becomes 0x00000000FFFFFFFF, which cannot equal a key with X = -1.
		return (((long) cellX) << 32)
				^ (((long) cellZ) & 0xFFFF_FFFFL);
	}
}
