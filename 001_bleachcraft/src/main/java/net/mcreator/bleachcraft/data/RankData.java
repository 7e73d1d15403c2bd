/*
 * Holds three fixed rank ladders (Shinigami, Quincy, Hollow/Arrancar), each ordered by ascending
 * minimum level, and resolves race strings, levels and rank names against them. A static
 * initializer fills the lookup maps once: ladders keyed by lowercased race, and every rank keyed
 * by its lowercased name plus aliases. Aliases must be registered after the ladders they point
 * into. Name lookups go through one normalizer that trims, lowercases and folds numbered Espada
 * titles onto the single Espada rank. Level queries walk a ladder in order, index queries compare
 * ladder positions, and migrateRank maps old or loose rank strings onto current canonical names.
 */
package net.mcreator.bleachcraft.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class RankData {

    private RankData() {}

    /** A single rank entry. */
    public static final class Rank {
        public final String name;
        public final String displayName;
        public final int minLevel;
        /**
         * Each shown ladder passes indices equal to array positions, and getLevelThreshold reads
         * lad[rankIndex], so the two must stay in step.
         */
        public final int index; // 0-based position in the ladder

        /**
         * Uses the internal name as the display name too; the four-argument form is used where the
         * player-facing title differs, e.g. Gemischt shown as Quincy.
         */
        Rank(String name, int minLevel, int index) {
            this(name, name, minLevel, index);
        }

        Rank(String name, String displayName, int minLevel, int index) {
            this.name = name;
            this.displayName = displayName;
            this.minLevel = minLevel;
            this.index = index;
        }

        @Override
        public String toString() {
            // Gives text such as Captain (Lv.60).
            return displayName + " (Lv." + minLevel + ")";
        }
    }

    // Shinigami ladder: level band = seat structure
    private static final Rank[] SHINIGAMI_LADDER = {
        new Rank("Academy Student", 0,  0),
        new Rank("Unseated Officer", 5,  1),
        new Rank("10th Seat",       15,  2),
        new Rank("7th Seat",        20,  3),
        new Rank("5th Seat",        35,  4),
        new Rank("3rd Seat",        40,  5),
        new Rank("Lieutenant",      50,  6),
        new Rank("Captain",         60,  7),
        new Rank("Head Captain",    75,  8),
        new Rank("Squad 0",         100, 9)
    };

    // Quincy ladder
    private static final Rank[] QUINCY_LADDER = {
        new Rank("Lehrling", "Trainee",         0,   0),
        new Rank("Soldat",                      5,   1),
        new Rank("Gemischt", "Quincy",          10,  2),
        new Rank("Echt", "Hunting Party",       15,  3),
        new Rank("Jagdarmee",                   22,  4),
        new Rank("Ordensritter", "Combat Instructor", 30, 5),
        new Rank("Sternritter",                 40,  6),
        new Rank("Schutzstaffel",               55,  7),
        new Rank("Grandmaster",                 75,  8),
        new Rank("Quincy Konig", "Quincy Prince", 100, 9)
    };

    // Hollow / Arrancar ladder
    private static final Rank[] HOLLOW_LADDER = {
        new Rank("Demi-Hollow",          0,  0),
        new Rank("Beast Hollow",         5,  1),
        new Rank("Menos Grande", "Gillian", 15, 2),
        new Rank("Adjuchas",            25,  3),
        new Rank("Vasto Lorde",         30,  4),
        new Rank("Arrancar",            35,  5),
        new Rank("Fraccion",           40,  6),
        new Rank("Espada",              55,  7),
        new Rank("Primero",            75,  8),
        new Rank("King of Hueco Mundo", 100,  9)
    };

    // ---- Lookup maps ----
    private static final Map<String, Rank[]> LADDERS     = new HashMap<>();
    /**
     * Keys are lowercased canonical names and normalized aliases; an alias maps to the same Rank
     * object as its canonical name.
     */
    private static final Map<String, Rank>   BY_NAME     = new HashMap<>();

    /** Legacy rank-name to new-rank mapping used for migration. */
    private static final Map<String, String> LEGACY_MAP  = new HashMap<>();

    static {
        // Ladders must be registered first, because registerAlias and registerRankAliases look up
        // canonical ranks in BY_NAME and silently skip any that are not yet there.
        register("shinigami",  SHINIGAMI_LADDER);
        register("quincy",     QUINCY_LADDER);
        register("hollow",     HOLLOW_LADDER);
        // Hollow and Arrancar share one array; registering it twice rewrites the same BY_NAME
        // entries with the same objects.
        register("arrancar",   HOLLOW_LADDER);

        // Here the bare word hollow becomes a rank alias for Beast Hollow, separate from its role
        // as a race key in LADDERS.
        registerAlias("hollow", "Beast Hollow");
        registerAlias("true hollow", "Beast Hollow");
        registerAlias("beast", "Beast Hollow");
        registerAlias("Quincy K\u00f6nig", "Quincy Konig");
        registerAlias("Quincy K\u00c3\u00b6nig", "Quincy Konig");
        registerAlias("Lost Soul", "Demi-Hollow");
        registerAlias("Senior Captain", "Head Captain");

        // Display titles are registered as aliases so player-facing names resolve back to their
        // internal ranks.
        registerAlias("Gillian", "Menos Grande");
        registerAlias("Hunting Party", "Echt");
        registerAlias("Combat Instructor", "Ordensritter");
        registerAlias("Quincy Prince", "Quincy Konig");
        registerAlias("Royal Guard", "Squad 0");

        // Runs after the Hollow ladder is registered, since it needs the Espada rank already in
        // BY_NAME.
        registerRankAliases();

        // Legacy names that existed in old code
        LEGACY_MAP.put("trainee",          "Academy Student");
        // LEGACY_MAP is consulted only as the last step of migrateRank, after the race switches,
        // so these Shinigami targets apply when no race branch matched.
        LEGACY_MAP.put("grade 4",          "Unseated Officer");
        LEGACY_MAP.put("grade 3",          "10th Seat");
        LEGACY_MAP.put("semi-grade 2",     "7th Seat");
        LEGACY_MAP.put("grade 2",          "5th Seat");
        LEGACY_MAP.put("semi-grade 1",     "3rd Seat");
        LEGACY_MAP.put("grade 1",          "Lieutenant");
        LEGACY_MAP.put("junior officer",   "Unseated Officer");
        LEGACY_MAP.put("seated officer",   "10th Seat");

        LEGACY_MAP.put("menos",            "Menos Grande");
        LEGACY_MAP.put("adjucha",          "Adjuchas");
        LEGACY_MAP.put("primera",          "Primero");
        LEGACY_MAP.put("rey",              "King of Hueco Mundo");
    }

    private static void register(String race, Rank[] ladder) {
        LADDERS.put(race, ladder);
        // Keys use the plain lowercased name; for every shown rank this equals what
        // normalizeRankLookupKey produces, since none is espada followed by a number.
        for (Rank r : ladder) BY_NAME.put(r.name.toLowerCase(Locale.ROOT), r);
    }

    private static void registerAlias(String alias, String canonicalRank) {
        // Both sides go through the same normalizer as getByName, so alias matching ignores case
        // and surrounding spaces; an unknown canonical rank leaves the alias unregistered instead
        // of failing.
        Rank rank = BY_NAME.get(normalizeRankLookupKey(canonicalRank));
        if (rank != null) BY_NAME.put(normalizeRankLookupKey(alias), rank);
    }

    private static void registerRankAliases() {
        Rank espada = BY_NAME.get("espada");
        if (espada == null) return;
        // Adds keys espada0 to espada10 and espada 0 to espada 10, 22 in all, each pointing to the
        // one Espada rank.
        for (int i = 0; i <= 10; i++) {
            BY_NAME.put("espada" + i, espada);
            BY_NAME.put("espada " + i, espada);
        }
    }

    // ---- Public API ----

    /** Returns the full ladder for a race (empty list if unknown). */
    public static List<Rank> getLadder(String race) {
        Rank[] lad = LADDERS.get(norm(race));
        // Arrays.asList is a view over the shared static array; the unmodifiable wrapper blocks
        // writes through the returned list.
        return lad != null ? Collections.unmodifiableList(Arrays.asList(lad)) : Collections.emptyList();
    }

    /** Returns the rank appropriate for a given level in a race (null if the race is unknown). */
    public static Rank getRankForLevel(String race, int level) {
        Rank[] lad = LADDERS.get(norm(race));
        if (lad == null) return null;
        // Starts from the bottom rank, so levels below every threshold, including negative ones,
        // still get a rank.
        Rank best = lad[0];
        for (Rank r : lad) {
            // Relies on ascending minLevel: the loop keeps the last rank whose threshold is met
            // and stops at the first one above the level. Example: Shinigami level 37 passes 5th
            // Seat at 35 and stops at 3rd Seat at 40, giving 5th Seat.
            if (level >= r.minLevel) best = r;
            else break;
        }
        return best;
    }

    /** Returns the rank name appropriate for a given level in a race as a String. */
    public static String getRankName(String race, int level) {
        Rank r = getRankForLevel(race, level);
        // An unknown race yields an empty string rather than null.
        return r != null ? r.name : "";
    }

    /** Returns the player-facing display name for a canonical internal rank. */
    public static String displayName(String rankName) {
        if (rankName == null || rankName.isBlank()) return "";
        String trimmed = rankName.trim();
        String lower = trimmed.toLowerCase(Locale.ROOT);
        // Numbered Espada titles are formatted here for any run of digits, so espada11 gives
        // Espada 11 even though getByName only resolves numbers 0 to 10.
        if (lower.startsWith("espada") && lower.length() > "espada".length()) {
            String number = lower.substring("espada".length()).trim();
            if (!number.isEmpty() && number.chars().allMatch(Character::isDigit)) {
                return "Espada " + number;
            }
        }
        Rank rank = getByName(trimmed);
        // Unknown names come back trimmed; known names or aliases give the display title, e.g.
        // menos grande and Gillian both give Gillian.
        return rank != null ? rank.displayName : trimmed;
    }

    /** Looks up a canonical internal rank by any player-facing alias. */
    public static Rank getByName(String rankName) {
        if (rankName == null) return null;
        // Null returns null before normalization, instead of being looked up as the empty key.
        return BY_NAME.get(normalizeRankLookupKey(rankName));
    }

    /** Returns the hierarchy index of a rank name (-1 if unknown). */
    public static int getRankIndex(String rankName) {
        Rank r = getByName(rankName);
        return r != null ? r.index : -1;
    }

    /**
     * Returns the hierarchy index of a rank name scoped to a race ladder.
     * Falls back to the race-independent lookup when the name is not on that ladder.
     */
    public static int getRankIndex(String race, String rankName) {
        Rank[] lad = LADDERS.get(norm(race));
        if (lad != null && rankName != null) {
            // Only canonical names on this ladder match; aliases and names from other ladders fall
            // through to the race-independent lookup, so Espada 4 under shinigami still returns 7.
            String lower = normalizeRankLookupKey(rankName);
            for (Rank r : lad) {
                if (r.name.toLowerCase(Locale.ROOT).equals(lower)) return r.index;
            }
        }
        return getRankIndex(rankName);
    }

    /** Returns the minimum level required to have the given rank index within a race. */
    public static int getLevelThreshold(String race, int rankIndex) {
        Rank[] lad = LADDERS.get(norm(race));
        // Indexes the array directly, so rankIndex must be a ladder position; out-of-range indices
        // or an unknown race give -1. Example: quincy with index 6 gives 40.
        if (lad != null && rankIndex >= 0 && rankIndex < lad.length) return lad[rankIndex].minLevel;
        return -1;
    }

    /** Checks if a player with rankA is at or above the requirement rankB within a race. */
    public static boolean isAtOrAbove(String race, String rankA, String rankB) {
        int a = getRankIndex(race, rankA);
        int b = getRankIndex(race, rankB);
        // An unknown name on either side gives false rather than a comparison. Example: quincy
        // Sternritter (6) against Jagdarmee (4) is true.
        return a >= 0 && b >= 0 && a >= b;
    }

    /**
     * Migrates a legacy rank string to the new rank name.
     * If already a known rank name or alias, returns its canonical name.
     */
    public static String migrateRank(String race, String oldRank) {
        // Null or blank input falls to the race's lowest rank.
        if (oldRank == null || oldRank.trim().isEmpty()) return getDefaultRank(race);
        String trimmed = oldRank.trim();
        String lower = trimmed.toLowerCase(Locale.ROOT);
        String raceNorm = norm(race);
        // Checked before the general lookup, so these words land on Beast Hollow for both Hollow
        // races.
        if (("hollow".equals(raceNorm) || "arrancar".equals(raceNorm))
                && ("hollow".equals(lower) || "true hollow".equals(lower)
                || "beast".equals(lower) || "beast hollow".equals(lower)))
            return "Beast Hollow";

        // Must run before getByName, where Royal Guard is an alias of the Shinigami Squad 0; for
        // Quincy it maps to Schutzstaffel instead.
        if ("quincy".equals(raceNorm) && "royal guard".equals(lower)) return "Schutzstaffel";

        // If it is already a valid new rank name, keep it
        Rank known = getByName(trimmed);
        // Any canonical name or alias from any ladder returns its canonical form, whatever the
        // race, e.g. Captain stays Captain under quincy.
        if (known != null) return known.name;

        // Race-specific legacy titles
        if ("quincy".equals(raceNorm)) {
            // Old grade titles shift onto Quincy ranks here, before LEGACY_MAP could send them to
            // Shinigami seats.
            switch (lower) {
                case "trainee": return "Lehrling";
                case "grade 4": return "Soldat";
                case "grade 3": return "Gemischt";
                case "semi-grade 2": return "Echt";
                case "grade 2": return "Jagdarmee";
                case "semi-grade 1": return "Ordensritter";
                case "grade 1": return "Sternritter";
                case "sternritter aide": return "Sternritter";
                case "royal guard": return "Schutzstaffel";
                case "soldat": return "Soldat";
                case "jagdarmee": return "Jagdarmee";
                case "sternritter": return "Sternritter";
                default: break;
            }
        }

        if ("hollow".equals(raceNorm) || "arrancar".equals(raceNorm)) {
            switch (lower) {
                case "trainee": return "Demi-Hollow";
                case "grade 4": return "Demi-Hollow";
                case "menos": return "Menos Grande";
                case "grade 3": return "Beast Hollow";
                case "adjucha":
                case "adjuchas": return "Adjuchas";
                case "semi-grade 2": return "Menos Grande";
                case "vasto lorde": return "Vasto Lorde";
                case "grade 2": return "Adjuchas";
                case "semi-grade 1": return "Vasto Lorde";
                case "grade 1": return "Arrancar";
                case "fraccion": return "Fraccion";
                case "primera": return "Primero";
                case "rey":
                case "king of hueco mundo": return "King of Hueco Mundo";
                case "vastocar": return "Arrancar";
                default:
                    // Catches Espada forms the lookup rejects, such as espada 11 or espadax, and
                    // collapses them to the single Espada rank.
                    if (lower.startsWith("espada")) return "Espada";
                    break;
            }
        }

        if ("shinigami".equals(raceNorm)) {
            switch (lower) {
                case "trainee": return "Academy Student";
                case "grade 4": return "Unseated Officer";
                case "grade 3": return "10th Seat";
                case "semi-grade 2": return "7th Seat";
                case "grade 2": return "5th Seat";
                case "semi-grade 1": return "3rd Seat";
                case "grade 1": return "Lieutenant";
                case "junior officer": return "Unseated Officer";
                case "unseated officer": return "Unseated Officer";
                case "seated officer": return "10th Seat";
                case "lieutenant": return "Lieutenant";
                case "captain": return "Captain";
                case "head captain": return "Head Captain";
                case "senior captain": return "Head Captain";
                default: break;
            }
        }

        // Try legacy map lookup
        String mapped = LEGACY_MAP.get(lower);
        // Reached for races without a switch branch or for titles no branch knows; the targets are
        // Shinigami and Hollow names, e.g. grade 1 under an unknown race gives Lieutenant.
        if (mapped != null) return mapped;

        // Fallback: return default
        return getDefaultRank(race);
    }

    /** Default (lowest) rank for a race. */
    public static String getDefaultRank(String race) {
        Rank[] lad = LADDERS.get(norm(race));
        // An unknown or null race falls back to the Shinigami bottom rank.
        return lad != null && lad.length > 0 ? lad[0].name : "Academy Student";
    }

    /**
     * Returns a defense tier for a rank index.
     * 0-1 -> tier 0
     * 2-3 -> tier 1
     * 4-5 -> tier 2
     * 6-7 -> tier 3
     * 8+  -> tier 4
     */
    public static int getDefenseTier(int rankIndex) {
        // The unknown index -1 from getRankIndex also lands in tier 0.
        if (rankIndex <= 1) return 0;
        if (rankIndex <= 3) return 1;
        if (rankIndex <= 5) return 2;
        if (rankIndex <= 7) return 3;
        return 4;
    }

    private static String norm(String s) {
        // Null becomes the empty string, which matches no race key.
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }

    private static String normalizeRankLookupKey(String rankName) {
        if (rankName == null) return "";
        String lower = rankName.trim().toLowerCase(Locale.ROOT);
        // Folds numbered Espada titles 0 to 10 onto the plain espada key, so espada 3 and Espada3
        // find the same rank; other numbers, such as espada 11 or espada -3, keep their full text
        // and miss in BY_NAME.
        if (lower.startsWith("espada")) {
            String suffix = lower.substring("espada".length()).trim();
            if (!suffix.isEmpty()) {
                try {
                    int number = Integer.parseInt(suffix);
                    if (number >= 0 && number <= 10) return "espada";
                } catch (NumberFormatException ignored) {
                    // A non-numeric suffix keeps the full lowercased text as the key.
                    return lower;
                }
            }
        }
        return lower;
    }
}
