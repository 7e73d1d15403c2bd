package net.mcreator.bleachcraft.world.bonfire;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.story.seireitei.SeireiteiSpots;

/// The fixed bonfire sites (the 13 Seireitei divisions, Sokyoku Hill and the Silbern sites) and
/// the grid that places and names natural bonfires. Pure derivation, no storage: division sites
/// are read from [SeireiteiSpots].
public final class BonfireSites {
    private BonfireSites() {
    }

    /// Soul Society's dimension id.
    public static final String SOUL_SOCIETY = "bleachcraft:soul_society";

    /// Silbern's dimension id.
    public static final String SILBERN = "bleachcraft:silbern";

    /// Hueco Mundo's dimension id.
    public static final String HUECO_MUNDO = "bleachcraft:hueco_mundo";

    /// The overworld's dimension id.
    public static final String OVERWORLD = "minecraft:overworld";

    /// Side of a natural-bonfire grid cell, in blocks.
    public static final int CELL = 640;

    /// Blocks from a cell's edges that a natural candidate keeps clear of.
    public static final int INSET = 160;
    public static final int CITY_MARGIN = 96;

    /// One fixed site.
    public record Site(String key, String name, BonfireNetwork.Kind kind, String dimension,
            int x, int y, int z, float yaw, boolean exact) {
    }

    /**
     * Index 0 is empty so that ORDINALS[d] lines up with division numbers 1 to 13.
     */
    private static final String[] ORDINALS = {
            "", "1st", "2nd", "3rd", "4th", "5th", "6th", "7th", "8th", "9th", "10th", "11th", "12th", "13th"
    };

    /// Sokyoku Hill has no [SeireiteiSpots] spot; [#sitesIn] lists it with placeholder coordinates.
    public static final String SOKYOKU_KEY = "seireitei/sokyoku_hill";
    /**
     * The same key and name are written as literals in sitesIn; keep them in sync.
     */
    public static final String SOKYOKU_NAME = "Sokyoku Hill";

    /// The named Silbern sites, each with its position and facing.
    static final List<Site> SILBERN_SITES = List.of(
            silbern("castle_gate", "Castle Gate", -29, 78, 222, 180),
            silbern("castle_top", "Castle Summit", 5, 498, 18, 0),
            silbern("north", "North Quarter", -19, 78, -931, 180),
            silbern("east", "East Quarter", 1054, 78, 0, 270),
            silbern("south", "South Forum", 0, 78, 1050, 0),
            silbern("west", "West Quarter", -1024, 78, -22, 90),
            // The four diagonal quarters.
            silbern("northeast", "Northeast Quarter", 704, 78, -704, 225),
            silbern("northwest", "Northwest Quarter", -779, 78, -779, 135),
            silbern("southeast", "Southeast Quarter", 736, 78, 727, 315),
            silbern("southwest", "Southwest Quarter", -688, 78, 688, 45)
    );

    private static Site silbern(String id, String name, int x, int y, int z, float yaw) {
        // Silbern sites are exact; division sites from SeireiteiSpots are not.
        return new Site("silbern/" + id, name, BonfireNetwork.Kind.CITY, SILBERN, x, y, z, yaw, true);
    }

    /// The full fixed site list: the 13 Seireitei divisions, then the Silbern sites.
    public static final List<Site> FIXED = fixed();

    /**
     * Runs during static initialisation, so ORDINALS and SILBERN_SITES must stay declared above
     * FIXED.
     */
    private static List<Site> fixed() {
        var out = new ArrayList<Site>();
        // Reads DIVISIONS[1..13], so that array needs at least 14 entries.
        for (int d = 1; d <= 13; d++) {
            SeireiteiSpots.Spot spot = SeireiteiSpots.DIVISIONS[d];
            out.add(new Site("seireitei/division_" + d, ORDINALS[d] + " Division",
                    BonfireNetwork.Kind.DIVISION, SOUL_SOCIETY, spot.x(), spot.y(), spot.z(), spot.yaw(), false));
        }
        out.addAll(SILBERN_SITES);
        return List.copyOf(out);
    }

    /// Fixed sites in [dimension]; Soul Society also gets Sokyoku Hill.
    public static List<Site> sitesIn(String dimension) {
        var out = new ArrayList<Site>();
        for (Site s : FIXED) if (s.dimension().equals(dimension)) out.add(s);
        if (SOUL_SOCIETY.equals(dimension)) {
            // Sokyoku Hill is appended last, after the fixed sites, with all-zero coordinates and
            // yaw.
            out.add(new Site("seireitei/sokyoku_hill", "Sokyoku Hill",
                    BonfireNetwork.Kind.DIVISION, SOUL_SOCIETY, 0, 0, 0, 0f, true));
        }
        return out;
    }

    /// Dimensions that get natural bonfires.
    public static boolean naturalDimension(String dimension) {
        return OVERWORLD.equals(dimension) || SOUL_SOCIETY.equals(dimension) || HUECO_MUNDO.equals(dimension);
    }

    /// The grid cell [coord] falls in (floor division, so negative coordinates round down).
    public static int cellOf(int coord) {
        // For example, -1 gives cell -1, 639 gives cell 0 and 640 gives cell 1.
        return Math.floorDiv(coord, CELL);
    }

    public static String naturalKey(int cx, int cz) {
        return "natural/" + cx + "_" + cz;
    }

    /// The deterministic candidate column for cell (cx, cz) in [dimension], at least [INSET]
    /// blocks from the cell's edges.
    public static int[] naturalCandidate(long seed, String dimension, int cx, int cz) {
        // Multiplication binds tighter than ^, so each input is scaled before the XOR, and the
        // result depends only on its arguments.
        long h = mix(seed ^ dimension.hashCode() * -7046029254386353131L
                ^ cx * 7146057691288625177L ^ cz * 2232777461L);
        // span = 640 - 2 * 160 = 320, so offsets fall in 160..479; cell 0 gives x in 160..479 and
        // cell -1 gives -480..-161.
        int span = CELL - 2 * INSET;
        int ox = INSET + Math.floorMod(h, span);
        // z takes the high 32 bits, so it does not reuse the bits that chose x.
        int oz = INSET + Math.floorMod(h >>> 32, span);
        return new int[] {cx * CELL + ox, cz * CELL + oz};
    }

    /// MurmurHash3 64-bit finalizer.
    private static long mix(long z) {
        z = (z ^ (z >>> 33)) * -49064778989728563L;
        z = (z ^ (z >>> 33)) * -4265267296055464877L;
        return z ^ (z >>> 33);
    }

    /// Word lists for generated natural bonfire names.
    private static final String[] NAME_FIRST = {"Ashen", "Quiet", "Pale", "Hollow", "Silent", "Broken", "Drifting",
            "Faded", "Lonely", "Grey", "Cold", "Weathered", "Sunken", "Still", "Thorned", "Windswept", "Lost", "Old",
            "Low", "High", "Bitter", "Bright", "Dusky", "Crooked"};
    private static final String[] NAME_SECOND = {"Ford", "Crossing", "Hollow", "Ridge", "Rest", "Watch", "Cairn",
            "Hearth", "Field", "Bluff", "Vale", "Steps", "Gate", "Mound", "Reach", "Spring", "Barrow", "Shelf", "Knoll",
            "Fold", "Ledge", "Stand", "Shore", "Marker"};

    /// The generated name for a natural cell, with the dimension folded into the hash.
    public static String naturalName(long seed, String dimension, int cx, int cz) {
        long h = mix(mix(seed + 20899L) ^ dimension.hashCode()
                ^ cx * 2685821657736338717L ^ cz * -7046029254386353131L);
        // floorMod keeps indexes non-negative; the second word comes from bits shifted down by 24,
        // so it is not tied to the first.
        return NAME_FIRST[Math.floorMod(h, NAME_FIRST.length)] + " "
                + NAME_SECOND[Math.floorMod(h >>> 24, NAME_SECOND.length)];
    }

    /// A map group; [total] is its number of sites, or -1 when open-ended.
    public record Group(String id, String name, int total) {
    }

    /// Number of Silbern castle sites.
    private static final int SILBERN_CASTLE = (int) SILBERN_SITES.stream()
            .filter(s -> s.key().startsWith("silbern/castle")).count();

    /// The group a site belongs to: Silbern splits into castle and city by [id]; every other kind
    /// groups by kind and dimension.
    public static Group groupOf(String id, BonfireNetwork.Kind kind, String dimension) {
        if (kind == BonfireNetwork.Kind.CITY) {
            // The prefix covers both castle_gate and castle_top.
            return id.startsWith("silbern/castle")
                    ? new Group("silbern_castle", "Silbern Castle", SILBERN_CASTLE)
                    : new Group("silbern_city", "Silbern City", SILBERN_SITES.size() - SILBERN_CASTLE);
        }
        return groupOf(kind, dimension);
    }

    /// The named groups listed for [dimension]'s map; none for other dimensions.
    public static List<Group> namedGroups(String dimension) {
        if (SOUL_SOCIETY.equals(dimension)) return List.of(groupOf(BonfireNetwork.Kind.DIVISION, dimension));
        if (SILBERN.equals(dimension)) {
            // These ids only select the castle or city branch of groupOf; no such sites exist.
            return List.of(groupOf("silbern/castle", BonfireNetwork.Kind.CITY, dimension),
                    groupOf("silbern/city", BonfireNetwork.Kind.CITY, dimension));
        }
        return List.of();
    }

    /// Short label for a fixed site: the division number or a letter code; "" for other ids.
    public static String shortOf(String id) {
        // For example, "seireitei/division_7" gives "7".
        if (id.startsWith("seireitei/division_")) return id.substring("seireitei/division_".length());
        // Sokyoku Hill and the South Forum both use "S", in different dimensions.
        if (id.equals(SOKYOKU_KEY)) return "S";
        return switch (id) {
            case "silbern/castle_gate" -> "G";
            case "silbern/castle_top" -> "T";
            case "silbern/north" -> "N";
            case "silbern/east" -> "E";
            case "silbern/south" -> "S";
            case "silbern/west" -> "W";
            case "silbern/northeast" -> "NE";
            case "silbern/northwest" -> "NW";
            case "silbern/southeast" -> "SE";
            case "silbern/southwest" -> "SW";
            default -> "";
        };
    }

    /// Group by kind alone, except natural sites, which are grouped per dimension.
    static Group groupOf(BonfireNetwork.Kind kind, String dimension) {
        return switch (kind) {
            // 14 is the 13 divisions plus Sokyoku Hill.
            case DIVISION -> new Group("seireitei", "Seireitei", 14);
            // Without an id, a CITY site always falls in the city group; the castle split needs
            // the id-taking overload.
            case CITY -> new Group("silbern_city", "Silbern City", SILBERN_SITES.size() - SILBERN_CASTLE);
            case ARRIVAL -> new Group("arrival", "Arrival", -1);
            case NATURAL -> switch (dimension) {
                case SOUL_SOCIETY -> new Group("rukongai", "Rukongai", -1);
                case HUECO_MUNDO -> new Group("wastes", "The Wastes", -1);
                // The overworld and any dimension not named above share the Wilds group.
                default -> new Group("wilds", "Wilds", -1);
            };
        };
    }
}
