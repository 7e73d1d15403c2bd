/*
 * Lays out every inner-world theme and its 64 slot copies on a fixed coordinate grid, and answers
 * which theme, if any, owns a world column or chunk. The originals are listed by hand. Static
 * initialisers build three things from them: an id map, a map from packed 1024-block cell keys to
 * originals, and a per-id array of copies. Lookups turn a coordinate into a cell with columnCell,
 * find the copy centred there through themeInCell, and let that theme's own column test decide.
 * Copies keep the original's id and biome, so only their Z position tells slots apart.
 */
package net.mcreator.bleachcraft.world.inner;

import java.util.ArrayList;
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
 * The inner-world theme catalogue.
 *
 * <p>The standard themes sit in a row along X at Z 0; the boss themes sit in a row far below it.
 * Each theme has {@link #MAX_SLOTS} copies (slots) spaced {@link #SLOT_SPACING} blocks apart along
 * Z: towards +Z for the main row, towards -Z for the boss row. Slot 0 is the original.</p>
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
    public static final String ARRANCAR_DUNES = "arrancar_dunes";
    public static final String ARRANCAR_MENOS = "arrancar_menos";
    public static final String ARRANCAR_LAS_NOCHES = "arrancar_las_noches";
    public static final String SHINSO = "shinso";
    public static final String HOZUKIMARU = "hozukimaru";
    public static final String HALLOWEEN_GRAVEYARD = "halloween_graveyard";
    public static final String HALLOWEEN_PUMPKIN_PATCH = "halloween_pumpkin_patch";

    /**
     * Each id is bleachcraft:inner_world_ plus the theme name, for example
     * bleachcraft:inner_world_zangetsu.
     */
    public static final Identifier SENBONZAKURA_BIOME_ID = biomeId(SENBONZAKURA);
    public static final Identifier SAKANADE_BIOME_ID = biomeId(SAKANADE);
    public static final Identifier ZANGETSU_BIOME_ID = biomeId(ZANGETSU);
    public static final Identifier NOZARASHI_BIOME_ID = biomeId(NOZARASHI);
    public static final Identifier HYORINMARU_BIOME_ID = biomeId(HYORINMARU);
    public static final Identifier KAZESHINI_BIOME_ID = biomeId(KAZESHINI);
    public static final Identifier KATEN_KYOKOTSU_BIOME_ID = biomeId(KATEN_KYOKOTSU);
    public static final Identifier SOGYO_NO_KOTOWARI_BIOME_ID = biomeId(SOGYO_NO_KOTOWARI);
    public static final Identifier ARRANCAR_DUNES_BIOME_ID = biomeId(ARRANCAR_DUNES);
    public static final Identifier ARRANCAR_MENOS_BIOME_ID = biomeId(ARRANCAR_MENOS);
    public static final Identifier ARRANCAR_LAS_NOCHES_BIOME_ID = biomeId(ARRANCAR_LAS_NOCHES);
    public static final Identifier SHINSO_BIOME_ID = biomeId(SHINSO);
    public static final Identifier HOZUKIMARU_BIOME_ID = biomeId(HOZUKIMARU);
    public static final Identifier HALLOWEEN_GRAVEYARD_BIOME_ID = biomeId(HALLOWEEN_GRAVEYARD);
    public static final Identifier HALLOWEEN_PUMPKIN_PATCH_BIOME_ID = biomeId(HALLOWEEN_PUMPKIN_PATCH);
    public static final String MOONLIT_NECROPOLIS = "moonlit_necropolis";

    /** The spacing of the standard themed worlds along X. */
    private static final int STEP = 2048;
    /** The spacing of a theme's slots along Z. */
    public static final int SLOT_SPACING = STEP;
    /** Copies of each world. */
    public static final int MAX_SLOTS = 64;

    /** Z of the boss row, below the main grid. */
    public static final int BOSS_ROW_Z = -STEP * 32;

    /**
     * Cell row of the boss originals: BOSS_ROW_Z is -65536, and -65536 / 1024 is -64. Main-row
     * originals sit in cell row 0.
     */
    private static final int BOSS_ROW_CELL_Z = -64;

    /**
     * Main-row originals are 2048 apart on X, so their centres land in even cells 0, 2 ... 28.
     * This list and BOSS_LIST must stay above the maps built from allRows, because static fields
     * initialise in source order and a list declared later would still be null there.
     */
    private static final List<InnerWorldTheme> THEME_LIST = Collections.unmodifiableList(Arrays.asList(
            new InnerWorldTheme(SENBONZAKURA, SENBONZAKURA_BIOME_ID, 0, 0),
            new InnerWorldTheme(SAKANADE, SAKANADE_BIOME_ID, STEP, 0),
            new InnerWorldTheme(ZANGETSU, ZANGETSU_BIOME_ID, STEP * 2, 0),
            new InnerWorldTheme(NOZARASHI, NOZARASHI_BIOME_ID, STEP * 3, 0),
            new InnerWorldTheme(HYORINMARU, HYORINMARU_BIOME_ID, STEP * 4, 0),
            new InnerWorldTheme(KAZESHINI, KAZESHINI_BIOME_ID, STEP * 5, 0),
            new InnerWorldTheme(KATEN_KYOKOTSU, KATEN_KYOKOTSU_BIOME_ID, STEP * 6, 0),
            new InnerWorldTheme(SOGYO_NO_KOTOWARI, SOGYO_NO_KOTOWARI_BIOME_ID, STEP * 7, 0),
            new InnerWorldTheme(ARRANCAR_DUNES, ARRANCAR_DUNES_BIOME_ID, STEP * 8, 0),
            new InnerWorldTheme(ARRANCAR_MENOS, ARRANCAR_MENOS_BIOME_ID, STEP * 9, 0),
            new InnerWorldTheme(ARRANCAR_LAS_NOCHES, ARRANCAR_LAS_NOCHES_BIOME_ID, STEP * 10, 0),
            new InnerWorldTheme(SHINSO, SHINSO_BIOME_ID, STEP * 11, 0),
            new InnerWorldTheme(HOZUKIMARU, HOZUKIMARU_BIOME_ID, STEP * 12, 0),
            new InnerWorldTheme(HALLOWEEN_GRAVEYARD, HALLOWEEN_GRAVEYARD_BIOME_ID, STEP * 13, 0),
            new InnerWorldTheme(HALLOWEEN_PUMPKIN_PATCH, HALLOWEEN_PUMPKIN_PATCH_BIOME_ID, STEP * 14, 0)));

    /**
     * Must be initialised before BOSS_LIST, which reads it.
     */
    public static final Identifier MOONLIT_NECROPOLIS_BIOME_ID = biomeId(MOONLIT_NECROPOLIS);

    private static final List<InnerWorldTheme> BOSS_LIST = Collections.unmodifiableList(Arrays.asList(
            new InnerWorldTheme(MOONLIT_NECROPOLIS, MOONLIT_NECROPOLIS_BIOME_ID, 0, BOSS_ROW_Z)));

    /**
     * Both maps hold originals only: byId yields slot 0, and THEMES_BY_CELL is keyed on cells in
     * rows 0 and -64.
     */
    private static final Map<String, InnerWorldTheme> THEMES_BY_ID = createIdMap();
    private static final Map<Long, InnerWorldTheme> THEMES_BY_CELL = createCellMap();

    /** Where each slot of a world sits, the original first. */
    private static final Map<String, InnerWorldTheme[]> SLOTS = createSlots();

    private InnerWorldThemeCatalog() {
    }

    public static List<InnerWorldTheme> themes() {
        return THEME_LIST;
    }

    /** The boss worlds. */
    public static List<InnerWorldTheme> bossThemes() {
        return BOSS_LIST;
    }

    /** Whether {@code theme} is one of the boss worlds, below the main grid. */
    public static boolean isBoss(@Nullable InnerWorldTheme theme) {
        // Main-row copies all have Z of 0 or more, and boss copies sit at or below BOSS_ROW_Z, so
        // this Z test separates the rows for every slot.
        return theme != null && theme.islandCenterZ() <= BOSS_ROW_Z;
    }

    public static @Nullable InnerWorldTheme byId(@Nullable String themeId) {
        return themeId == null ? null : THEMES_BY_ID.get(themeId);
    }

    public static @Nullable InnerWorldArena arena(@Nullable InnerWorldTheme theme) {
        // The lookup goes by id, which every slot copy shares, so each copy gets the same arena as
        // its original.
        return theme == null ? null : InnerWorldArenas.forTheme(theme.id());
    }

    public static @Nullable InnerWorldTheme themeAt(int worldX, int worldZ) {
        // The cell only narrows the search to the one copy whose centre lies within 512 blocks on
        // each axis; containsIslandColumn makes the final call.
        InnerWorldTheme candidate = themeInCell(columnCell(worldX), columnCell(worldZ));
        return candidate != null && candidate.containsIslandColumn(worldX, worldZ) ? candidate : null;
    }

    /**
     * The copy of {@code base} at {@code slot}.
     *
     * @param slot the slot; 0 is the original, and anything out of range returns {@code base}.
     */
    public static InnerWorldTheme slot(InnerWorldTheme base, int slot) {
        // A null base returns null. The row is found by id, so passing a copy picks the slot from
        // the original's row, not an offset from the copy.
        if (base == null || slot <= 0 || slot >= MAX_SLOTS) {
            return base;
        }
        InnerWorldTheme[] row = SLOTS.get(base.id());
        return row == null ? base : row[slot];
    }

    /**
     * The slot of a theme, read off its Z position. {@code null} is slot 0.
     */
    public static int slotOf(InnerWorldTheme theme) {
        if (theme == null) {
            return 0;
        }
        // Boss copies step down from BOSS_ROW_Z and main copies step up from 0. A boss copy at Z
        // -71680 gives (-65536 + 71680) / 2048 = 3; a main copy at Z 10240 gives 5.
        return isBoss(theme)
                ? (BOSS_ROW_Z - theme.islandCenterZ()) / SLOT_SPACING
                : Math.floorDiv(theme.islandCenterZ(), SLOT_SPACING);
    }

    /**
     * All slot copies share an id, so this names the theme but not the slot.
     */
    public static @Nullable String themeIdAt(int worldX, int worldZ) {
        InnerWorldTheme theme = themeAt(worldX, worldZ);
        return theme == null ? null : theme.id();
    }

    /**
     * chunkMinX and chunkMinZ are taken as a chunk's lowest block coordinates, so adding 15
     * reaches its far edge. The theme is chosen at the minimum corner and returned only if the
     * other three corners also pass its column test.
     */
    public static @Nullable InnerWorldTheme themeForCompleteChunk(int chunkMinX, int chunkMinZ) {
        int chunkMaxX = chunkMinX + 15;
        int chunkMaxZ = chunkMinZ + 15;
        InnerWorldTheme theme = themeAt(chunkMinX, chunkMinZ);
        if (theme == null) {
            return null;
        }
        return theme.containsIslandColumn(chunkMaxX, chunkMinZ)
                && theme.containsIslandColumn(chunkMinX, chunkMaxZ)
                && theme.containsIslandColumn(chunkMaxX, chunkMaxZ)
                ? theme
                : null;
    }

    /**
     * A broad test: it checks whether the chunk's box touches the 1024-block square around any
     * copy's centre, not the island columns, so it can return true for a chunk with no island. A
     * 16-block chunk spans at most two cells per axis.
     */
    public static boolean mayContainIslandInChunk(int chunkMinX, int chunkMinZ) {
        int chunkMaxX = chunkMinX + 15;
        int chunkMaxZ = chunkMinZ + 15;
        int minCellX = columnCell(chunkMinX);
        int maxCellX = columnCell(chunkMaxX);
        int minCellZ = columnCell(chunkMinZ);
        int maxCellZ = columnCell(chunkMaxZ);
        for (int cellX = minCellX; cellX <= maxCellX; cellX++) {
            for (int cellZ = minCellZ; cellZ <= maxCellZ; cellZ++) {
                InnerWorldTheme candidate = themeInCell(cellX, cellZ);
                if (candidate != null && chunkOverlapsTheme(chunkMinX, chunkMaxX, chunkMinZ, chunkMaxZ, candidate)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The theme copy centred in cell ({@code cellX}, {@code cellZ}), or {@code null}. */
    private static @Nullable InnerWorldTheme themeInCell(int cellX, int cellZ) {
        // Boss cells count down from -64: copy n sits in cell -64 - 2n, so odd depths are gaps,
        // and depth 6 (cell -70) is slot 3.
        if (cellZ <= BOSS_ROW_CELL_Z) {
            int depth = BOSS_ROW_CELL_Z - cellZ;
            if ((depth & 1) != 0 || depth / 2 >= MAX_SLOTS) {
                return null;
            }
            InnerWorldTheme boss = THEMES_BY_CELL.get(cellKey(cellX, BOSS_ROW_CELL_Z));
            return boss == null ? null : slot(boss, depth / 2);
        }
        // Main copies sit in even cells 0 to 126. Negative cells are the gap above the boss row,
        // and odd cells lie between copies. Cell 10 gives slot 5 at Z 10240. An odd cellX finds no
        // original in the map.
        if (cellZ < 0 || (cellZ & 1) != 0 || cellZ / 2 >= MAX_SLOTS) {
            return null;
        }
        InnerWorldTheme base = THEMES_BY_CELL.get(cellKey(cellX, 0));
        return base == null ? null : slot(base, cellZ / 2);
    }

    /** The original of every world, main row first. */
    private static List<InnerWorldTheme> allRows() {
        List<InnerWorldTheme> all = new ArrayList<>(THEME_LIST);
        all.addAll(BOSS_LIST);
        return all;
    }

    /**
     * Builds every world's slot copies, spaced {@link #SLOT_SPACING} apart along Z.
     */
    private static Map<String, InnerWorldTheme[]> createSlots() {
        Map<String, InnerWorldTheme[]> slots = new LinkedHashMap<>();
        for (InnerWorldTheme theme : allRows()) {
            InnerWorldTheme[] row = new InnerWorldTheme[MAX_SLOTS];
            row[0] = theme;
            // Main-row copies go towards +Z, boss copies towards -Z.
            int dir = isBoss(theme) ? -1 : 1;
            for (int i = 1; i < MAX_SLOTS; i++) {
                // Slot 63 lands at Z 129024 on the main row and at Z -194560 on the boss row.
                row[i] = new InnerWorldTheme(theme.id(), theme.biomeId(),
                        theme.islandCenterX(), theme.islandCenterZ() + dir * i * SLOT_SPACING);
            }
            slots.put(theme.id(), row);
        }
        return Collections.unmodifiableMap(slots);
    }

    private static Map<String, InnerWorldTheme> createIdMap() {
        Map<String, InnerWorldTheme> ids = new LinkedHashMap<>();
        for (InnerWorldTheme theme : allRows()) {
            ids.put(theme.id(), theme);
        }
        return Collections.unmodifiableMap(ids);
    }

    private static Map<Long, InnerWorldTheme> createCellMap() {
        Map<Long, InnerWorldTheme> cells = new LinkedHashMap<>();
        for (InnerWorldTheme theme : allRows()) {
            // Keyed on the cell holding each original's centre, for example (0, 0) for the first
            // main theme and (0, -64) for the boss.
            cells.put(cellKey(centerCell(theme.islandCenterX()), centerCell(theme.islandCenterZ())), theme);
        }
        return Collections.unmodifiableMap(cells);
    }

    private static Identifier biomeId(String theme) {
        return Identifier.fromNamespaceAndPath("bleachcraft", "inner_world_" + theme);
    }

    private static boolean chunkOverlapsTheme(
            int chunkMinX,
            int chunkMaxX,
            int chunkMinZ,
            int chunkMaxZ,
            InnerWorldTheme theme) {
        // Half the 1024-block cell width. This gives the inclusive square from centre - 512 to
        // centre + 511 on each axis, the same range that columnCell maps to the centre's cell.
        final int half = 512;
        int themeMinX = theme.islandCenterX() - half;
        int themeMaxX = theme.islandCenterX() + half - 1;
        int themeMinZ = theme.islandCenterZ() - half;
        int themeMaxZ = theme.islandCenterZ() + half - 1;
        return chunkMaxX >= themeMinX && chunkMinX <= themeMaxX
                && chunkMaxZ >= themeMinZ && chunkMinZ <= themeMaxZ;
    }

    /**
     * floorDiv rounds negatives down, so -1 falls in cell -1 rather than cell 0.
     */
    private static int centerCell(int coordinate) {
        return Math.floorDiv(coordinate, 1024);
    }

    private static int columnCell(int coordinate) {
        // Adding 512 before dividing picks the cell whose centre, a multiple of 1024, is nearest.
        // So -512 to 511 give cell 0, 2348 gives 2 and 2648 gives 3.
        return Math.floorDiv(coordinate + 512, 1024);
    }

    private static long cellKey(int cellX, int cellZ) {
        // X fills the high 32 bits and Z, masked to its unsigned 32 bits, fills the low ones, so
        // each pair gets its own key; (0, -64) becomes 0xFFFFFFC0.
        return ((long) cellX << 32) ^ (cellZ & 0xffff_ffffL);
    }
}
