/*
 * Turns free-form race and rank strings into canonical lowercase names and decides when a Hollow
 * counts as Arrancar. Either an Arrancar stage of at least 1 or a rank at or above "Arrancar" on
 * RankData's hollow ladder makes it Arrancar.
 */
package net.mcreator.bleachcraft;

import java.util.Locale;

import net.mcreator.bleachcraft.data.RankData;

public final class RaceStateResolver {
    private RaceStateResolver() {
    }

    /**
     * Example: race "Hollow" with stage 0 and rank "Vasto Lorde" returns "arrancar" only when that
     * rank sits at or above Arrancar on the hollow ladder.
     */
    public static String resolveEffectiveRace(String rawRace, String rawRank, double arrancarStage) {
        String race = normalizeRace(rawRace);
        if ("arrancar".equals(race)) {
            return "arrancar";
        }
        if ("hollow".equals(race) && (arrancarStage >= 1.0D || isArrancarRank(rawRank))) {
            return "arrancar";
        }
        return race;
    }

    /**
     * Returns the capitalised stored form, not the lowercase canonical one.
     */
    public static String resolveStoredHollowRace(String rawRank, double arrancarStage) {
        return arrancarStage >= 1.0D || isArrancarRank(rawRank) ? "Arrancar" : "Hollow";
    }

    /**
     * The raw rank is first mapped through the aliases. A rank not found, or not on the hollow
     * ladder, returns false.
     */
    public static boolean isArrancarRank(String rawRank) {
        RankData.Rank rank = RankData.getByName(normalizeRank(rawRank));
        if (rank != null && RankData.getLadder("hollow").contains(rank)) {
            return rank.index >= RankData.getRankIndex("hollow", "Arrancar");
        }
        return false;
    }

    /**
     * The substring checks run in order, so "Hollow Arrancar" resolves to arrancar. Unmatched
     * input comes back unwrapped and lowercased, and null becomes "".
     */
    public static String normalizeRace(String rawRace) {
        String race = unwrap(rawRace).toLowerCase(Locale.ROOT);
        if (race.contains("arrancar")) {
            return "arrancar";
        }
        if (race.contains("hollow")) {
            return "hollow";
        }
        if (race.contains("quincy")) {
            return "quincy";
        }
        if (race.contains("shinigami")) {
            return "shinigami";
        }
        if (race.contains("human")) {
            return "human";
        }
        return race;
    }

    /**
     * Aliases match only the exact whole string after unwrapping and lowercasing. Anything else is
     * returned lowercased as-is.
     */
    public static String normalizeRank(String rawRank) {
        String rank = unwrap(rawRank).toLowerCase(Locale.ROOT);
        if ("primera".equals(rank)) {
            return "primero";
        }
        if ("rey".equals(rank) || "king".equals(rank)) {
            return "king of hueco mundo";
        }
        if ("menos".equals(rank) || "gillian".equals(rank)) {
            return "menos grande";
        }
        if ("adjucha".equals(rank)) {
            return "adjuchas";
        }
        if ("hollow".equals(rank) || "true hollow".equals(rank) || "beast".equals(rank)) {
            return "beast hollow";
        }
        if ("lost soul".equals(rank)) {
            return "demi-hollow";
        }
        return rank;
    }

    /**
     * Removes one pair of surrounding double quotes: "\"Hollow\"" becomes "Hollow". A lone quote
     * character is left alone.
     */
    private static String unwrap(String raw) {
        if (raw == null) {
            return "";
        }
        String value = raw.trim();
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1).trim();
        }
        return value;
    }
}
