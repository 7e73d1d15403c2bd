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
 * The Inner World themes, each with its own biome. Themes sit 2048 blocks apart along X; each
 * theme's island covers its centre ±512, and further copies of a theme (slots) sit 2048 blocks
 * apart along Z.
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

    /** Spacing between theme centres along X. */
    private static final int STEP = 2048;

    /** Distance between slots of one theme along Z. */
    public static final int SLOT_SPACING = 2048;

    /** Slots preallocated per theme. */
    public static final int MAX_SLOTS = 64;

    /**
     * Order matters: index 0 is the X cell of 0, 1 of 2048, and so on. Appending keeps existing
     * centres; inserting shifts every later theme's world position.
     */
    private static final List<InnerWorldTheme> THEME_LIST = Collections.unmodifiableList(Arrays.asList(
            new InnerWorldTheme(SENBONZAKURA, SENBONZAKURA_BIOME_ID, 0, 0),
            new InnerWorldTheme(SAKANADE, SAKANADE_BIOME_ID, STEP, 0),
            new InnerWorldTheme(ZANGETSU, ZANGETSU_BIOME_ID, 2 * STEP, 0),
            new InnerWorldTheme(NOZARASHI, NOZARASHI_BIOME_ID, 3 * STEP, 0),
            new InnerWorldTheme(HYORINMARU, HYORINMARU_BIOME_ID, 4 * STEP, 0),
            new InnerWorldTheme(KAZESHINI, KAZESHINI_BIOME_ID, 5 * STEP, 0),
            new InnerWorldTheme(KATEN_KYOKOTSU, KATEN_KYOKOTSU_BIOME_ID, 6 * STEP, 0),
            new InnerWorldTheme(SOGYO_NO_KOTOWARI, SOGYO_NO_KOTOWARI_BIOME_ID, 7 * STEP, 0),
            new InnerWorldTheme(ARRANCAR_DUNES, ARRANCAR_DUNES_BIOME_ID, 8 * STEP, 0),
            new InnerWorldTheme(ARRANCAR_MENOS, ARRANCAR_MENOS_BIOME_ID, 9 * STEP, 0),
            new InnerWorldTheme(ARRANCAR_LAS_NOCHES, ARRANCAR_LAS_NOCHES_BIOME_ID, 10 * STEP, 0)));

    private static final Map<String, InnerWorldTheme> THEMES_BY_ID = createIdMap();
    /**
     * Keyed by the base themes' centre cells only. Slot copies are resolved through SLOTS in
     * themeInCell, not stored here.
     */
    private static final Map<Long, InnerWorldTheme> THEMES_BY_CELL = createCellMap();
    private static final Map<String, InnerWorldTheme[]> SLOTS = createSlots();

    private InnerWorldThemeCatalog() {
    }

    public static List<InnerWorldTheme> themes() {
        return THEME_LIST;
    }

    @Nullable
    public static InnerWorldTheme byId(@Nullable String id) {
        return id == null ? null : THEMES_BY_ID.get(id);
    }

    /** The arena content for a theme, or null for a null theme. */
    @Nullable
    public static InnerWorldArena arena(@Nullable InnerWorldTheme theme) {
        return theme == null ? null : InnerWorldArenas.forTheme(theme.id());
    }

    /** The theme (in any slot) whose island contains the column, otherwise null. */
    @Nullable
    public static InnerWorldTheme themeAt(int worldX, int worldZ) {
        InnerWorldTheme theme = themeInCell(columnCell(worldX), columnCell(worldZ));
        return theme != null && theme.containsIslandColumn(worldX, worldZ) ? theme : null;
    }

    /**
     * The theme relocated to {@code slot} along Z. Slot 0, an out-of-range slot or a null theme
     * return the theme itself.
     */
    public static InnerWorldTheme slot(InnerWorldTheme theme, int slot) {
        // Out-of-range slots fall back to the master layout rather than throwing, so callers never
        // index past the preallocated row.
        if (theme == null || slot <= 0 || slot >= MAX_SLOTS)
            return theme;
        InnerWorldTheme[] slots = SLOTS.get(theme.id());
        return slots == null ? theme : slots[slot];
    }

    /** The slot a theme occupies, derived from its island Z. */
    public static int slotOf(InnerWorldTheme theme) {
        // Inverse of the relocation in createSlots, for example island Z 6144 / 2048 = slot 3. It
        // only holds while base themes sit at Z 0.
        return theme == null ? 0 : Math.floorDiv(theme.islandCenterZ(), SLOT_SPACING);
    }

    /** The theme id at a column, or null outside every island. */
    @Nullable
    public static String themeIdAt(int worldX, int worldZ) {
        InnerWorldTheme theme = themeAt(worldX, worldZ);
        return theme == null ? null : theme.id();
    }

    /** The theme of a chunk whose four corners all lie in the same theme's island, otherwise null. */
    @Nullable
    public static InnerWorldTheme themeForCompleteChunk(int chunkMinX, int chunkMinZ) {
        // Only the four corners are tested below; the chunk counts as complete when all of them
        // fall inside the same theme's island.
        int chunkMaxX = chunkMinX + 15;
        int chunkMaxZ = chunkMinZ + 15;
        InnerWorldTheme theme = themeAt(chunkMinX, chunkMinZ);
        if (theme == null)
            return null;
        return theme.containsIslandColumn(chunkMaxX, chunkMinZ)
                && theme.containsIslandColumn(chunkMinX, chunkMaxZ)
                && theme.containsIslandColumn(chunkMaxX, chunkMaxZ)
                ? theme
                : null;
    }

    /** Whether this 16×16 chunk overlaps any theme's ±512 footprint. */
    public static boolean mayContainIslandInChunk(int chunkMinX, int chunkMinZ) {
        int chunkMaxX = chunkMinX + 15;
        int chunkMaxZ = chunkMinZ + 15;
        int minCellX = columnCell(chunkMinX);
        int maxCellX = columnCell(chunkMaxX);
        int minCellZ = columnCell(chunkMinZ);
        int maxCellZ = columnCell(chunkMaxZ);
        // A 16-wide chunk spans at most two column cells per axis, so this loop visits one to four
        // cells.
        for (int cellX = minCellX; cellX <= maxCellX; cellX++)
            for (int cellZ = minCellZ; cellZ <= maxCellZ; cellZ++) {
                InnerWorldTheme theme = themeInCell(cellX, cellZ);
                if (theme != null && chunkOverlapsTheme(chunkMinX, chunkMaxX, chunkMinZ, chunkMaxZ, theme))
                    return true;
            }
        return false;
    }

    /**
     * The theme owning a 1024-block column cell: the X cell selects the base theme, every even,
     * non-negative Z cell below {@code 2 * MAX_SLOTS} selects a slot.
     */
    @Nullable
    private static InnerWorldTheme themeInCell(int cellX, int cellZ) {
        // Slots are 2048 apart, which is two 1024-cells, so odd Z cells lie between slot islands.
        // For example, Z 6144 gives cell 6, which is slot 3.
        if (cellZ < 0 || (cellZ & 1) != 0)
            return null;
        int slot = cellZ / 2;
        if (slot >= MAX_SLOTS)
            return null;
        // The X cell alone picks the base theme; the Z key is always 0 because every base theme
        // sits at Z 0.
        InnerWorldTheme base = THEMES_BY_CELL.get(cellKey(cellX, 0));
        return base == null ? null : slot(base, slot);
    }

    private static Map<String, InnerWorldTheme[]> createSlots() {
        Map<String, InnerWorldTheme[]> slots = new LinkedHashMap<>();
        for (InnerWorldTheme theme : THEME_LIST) {
            // All MAX_SLOTS copies are built up front, so slot() is a plain array lookup and
            // returns the same instance per (theme, slot).
            InnerWorldTheme[] row = new InnerWorldTheme[MAX_SLOTS];
            row[0] = theme; /* slot 0 is the master layout itself */
            for (int slot = 1; slot < MAX_SLOTS; slot++)
                row[slot] = new InnerWorldTheme(theme.id(), theme.biomeId(), theme.islandCenterX(),
                        theme.islandCenterZ() + slot * SLOT_SPACING);
            slots.put(theme.id(), row);
        }
        return Collections.unmodifiableMap(slots);
    }

    private static Map<String, InnerWorldTheme> createIdMap() {
        Map<String, InnerWorldTheme> ids = new LinkedHashMap<>();
        for (InnerWorldTheme theme : THEME_LIST)
            ids.put(theme.id(), theme);
        return Collections.unmodifiableMap(ids);
    }

    private static Map<Long, InnerWorldTheme> createCellMap() {
        Map<Long, InnerWorldTheme> cells = new LinkedHashMap<>();
        for (InnerWorldTheme theme : THEME_LIST)
            cells.put(cellKey(centerCell(theme.islandCenterX()), centerCell(theme.islandCenterZ())), theme);
        return Collections.unmodifiableMap(cells);
    }

    private static Identifier biomeId(String theme) {
        return Identifier.fromNamespaceAndPath("bleachcraft", "inner_world_" + theme);
    }

    private static boolean chunkOverlapsTheme(int chunkMinX, int chunkMaxX,
            int chunkMinZ, int chunkMaxZ, InnerWorldTheme theme) {
        // The footprint is centre -512 to centre +511, 1024 columns, matching exactly one
        // columnCell.
        int themeMinX = theme.islandCenterX() - 512;
        int themeMaxX = theme.islandCenterX() + 511;
        int themeMinZ = theme.islandCenterZ() - 512;
        int themeMaxZ = theme.islandCenterZ() + 511;
        return chunkMaxX >= themeMinX && chunkMinX <= themeMaxX
                && chunkMaxZ >= themeMinZ && chunkMinZ <= themeMaxZ;
    }

    private static int centerCell(int coordinate) {
        // Used only on island centres, which are multiples of 1024, so this equals columnCell
        // there. For example, 2048 gives cell 2.
        return Math.floorDiv(coordinate, 1024);
    }

    /** The 1024-block cell whose centre's ±512 range contains the coordinate. */
    private static int columnCell(int coordinate) {
        // Shifting by 512 makes each cell centred on a multiple of 1024. For example, -512 and 511
        // map to cell 0, and 512 maps to cell 1.
        return Math.floorDiv(coordinate + 512, 1024);
    }

    private static long cellKey(int cellX, int cellZ) {
        // Packs X in the high 32 bits and Z in the low 32. Masking Z stops a negative Z from
        // sign-extending over the X half.
        return (((long) cellX) << 32) ^ (cellZ & 0xffffffffL);
    }
}
