package net.mcreator.bleachcraft.client.elementroll;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.mcreator.bleachcraft.client.clanroll.ClanRollArt;

/**
 * Static data for the element reroll menus: races, weighted pools, rarity tones and the gate
 * messages.
 */
public final class ElementRollData {

    private ElementRollData() {
    }

    /**
     * pool is the key into POOLS, and it is not always equal to key: the hollow race uses the
     * "arrancar" pool.
     */
    public record Race(String key, String label, String power, String plural, String pool, String scene, String blurb,
                       String sceneTitle) {
    }

    public record Entry(String id, String name, int weight, String rarity, int[] colour,
                        int[] deep, String motif, String line, String letter) {
    }

    // -- Race flavor.
    public static final Race SHINIGAMI = new Race("shinigami", "Shinigami", "Shikai", "Shikai", "shinigami",
            "zangetsu", "Rerolls your Shikai.", "Find the real one");
    public static final Race HOLLOW = new Race("hollow", "Arrancar", "Resurreccion", "Resurrecciones", "arrancar",
            "hogyoku", "Rerolls your Resurreccion.", "The Hogyoku decides");
    public static final Race QUINCY = new Race("quincy", "Quincy", "Schrift", "Schriften", "quincy",
            "chalice", "Rerolls your Schrift.", "Drink of His blood");

    // -- Weighted pools, keyed by Race.pool. List order is also the tie-break order in percentsOf.
    public static final Map<String, List<Entry>> POOLS = Map.of(
            "shinigami", List.of(
                    new Entry("senbonzakura", "Senbonzakura", 3, "legendary", rgb(255, 146, 188), rgb(150, 40, 92), "petal", "Bankai: Senbonzakura Kageyoshi", ""),
                    new Entry("zangetsu", "Zangetsu", 3, "legendary", rgb(150, 196, 255), rgb(20, 24, 40), "crescent", "Bankai: Tensa Zangetsu", ""),
                    new Entry("nozarashi", "Nozarashi", 11, "epic", rgb(255, 214, 86), rgb(120, 82, 10), "flame", "Bankai: Nozarashi", ""),
                    new Entry("sakanade", "Sakanade", 11, "epic", rgb(206, 176, 255), rgb(70, 40, 120), "flip", "Bankai: Sakashima Yokoshima Happo Fusagari", ""),
                    new Entry("hyorinmaru", "Hyorinmaru", 11, "epic", rgb(168, 232, 255), rgb(30, 92, 140), "shard", "Bankai: Daiguren Hyorinmaru", "")
            ),
            "arrancar", List.of(
                    new Entry("pantera", "Pantera", 10, "rare", rgb(88, 214, 255), rgb(12, 70, 120), "claw", "Grind, Pantera", ""),
                    new Entry("tiburon", "Tiburon", 10, "rare", rgb(96, 226, 206), rgb(10, 80, 96), "none", "Destroy, Tiburon", ""),
                    new Entry("los_lobos", "Los Lobos", 5, "legendary", rgb(150, 160, 255), rgb(34, 36, 120), "spark", "Kick about, Los Lobos", "")
            ),
            "quincy", List.of(
                    new Entry("V", "V - Visionary", 1, "mythical", rgb(186, 226, 255), rgb(40, 90, 150), "eye", "Schrift V", "V"),
                    new Entry("D", "D - Deathdealing", 3, "legendary", rgb(181, 140, 255), rgb(60, 30, 120), "spark", "Schrift D", "D"),
                    new Entry("E", "E - Explode", 25, "rare", rgb(255, 48, 72), rgb(120, 10, 30), "ember", "Schrift E", "E")
            )
    );

    // -- Tone used for the epic rarity.
    public static final ClanRollArt.Rarity EPIC = new ClanRollArt.Rarity(
            rgb(226, 196, 255), rgb(150, 84, 228), rgb(70, 26, 132), "Epic");

    public static final Map<String, String> GATES = Map.of(
            "shinigami", "Awaken your Shikai (level 35) before rerolling elements.",
            "quincy", "Receive your Schrift (level 30) before rerolling elements.",
            "hollow", "You must be an Arrancar with Resurreccion unlocked before rerolling resurreccion elements."
    );

    public static Race race(String key) {
        String k = key == null ? "" : key.toLowerCase(Locale.ROOT);
        return switch (k) {
            case "hollow", "arrancar" -> HOLLOW;
            case "quincy" -> QUINCY;
            default -> SHINIGAMI;
        };
    }

    /** Returns the ordered pool for a race key. Falls back to SHINIGAMI mapping for unknown/null. */
    public static List<Entry> poolFor(String race) {
        // race() never returns null and each Race.pool is a key in POOLS, so every input, null
        // included, gets a pool.
        return POOLS.get(race(race).pool());
    }

    /** Find an entry by id, or null. */
    public static Entry find(String race, String id) {
        if (id == null || id.isEmpty()) return null;
        // Matching ignores case, so "v" finds the Quincy "V" entry.
        for (Entry e : poolFor(race)) if (e.id().equalsIgnoreCase(id)) return e;
        return null;
    }

    /** Odds for a single entry (weight / totalWeight). */
    public static double oddsOf(List<Entry> pool, Entry entry) {
        int total = 0;
        for (Entry e : pool) total += e.weight();
        // A pool with no weight gives 0 instead of dividing by zero.
        return total <= 0 ? 0D : (double) entry.weight() / total;
    }

    /**
     * Whole odds percentages for a pool, index-aligned with it, summing to 100 when the pool has any
     * weight. The points lost to flooring are handed out by largest remainder.
     */
    public static int[] percentsOf(List<Entry> pool) {
        int n = pool.size();
        int[] out = new int[n];
        int total = 0;
        for (Entry e : pool) total += e.weight();
        // A zero-weight or empty pool returns all zeros, so the sum is not 100 in that case.
        if (total <= 0) return out;
        double[] exact = new double[n];
        int left = 100;
        for (int i = 0; i < n; i++) {
            // Example: weights 10, 10, 5 (total 25) give 40, 40, 20 exactly. Weights 1, 3, 25
            // (total 29) give about 3.45, 10.34, 86.21, which floor to 3, 10, 86 with 1 point left
            // over.
            exact[i] = pool.get(i).weight() * 100.0 / total;
            out[i] = (int) Math.floor(exact[i]);
            left -= out[i];
        }
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) order[i] = i;
        // The biggest parts lost to flooring are the ones owed the point; ties go in pool order.
        Arrays.sort(order, (a, b) -> {
            // Sorts by fractional remainder, largest first. In the 1/3/25 example, index 0 (0.45)
            // gets the leftover point, giving 4, 10, 86.
            int c = Double.compare(exact[b] - out[b], exact[a] - out[a]);
            return c != 0 ? c : Integer.compare(a, b);
        });
        for (int i : order) {
            // Flooring loses less than 1 per entry, so left is always smaller than n and no entry
            // gains more than one point.
            if (left <= 0) break;
            out[i]++;
            left--;
        }
        return out;
    }

    /** Tone for a rarity: epic uses {@link #EPIC}, the rest come from ClanRollArt.RARITY, falling back to common. */
    public static ClanRollArt.Rarity rarityTone(String rarity) {
        String k = rarity == null ? "common" : rarity.toLowerCase(Locale.ROOT);
        // Epic is checked before ClanRollArt.RARITY, so it always uses this tone.
        if (k.equals("epic")) return EPIC;
        ClanRollArt.Rarity r = ClanRollArt.RARITY.get(k);
        // Falls back to the common tone for unknown rarities; this assumes RARITY has a "common"
        // key.
        return r != null ? r : ClanRollArt.RARITY.get("common");
    }

    /** Numeric rank for comparison; higher is better. Mythical is top. */
    public static int rank(String rarity) {
        // Unknown or null rarities rank 0, the same as common.
        return switch (rarity == null ? "" : rarity.toLowerCase(Locale.ROOT)) {
            case "rare" -> 1;
            case "epic" -> 2;
            case "legendary" -> 3;
            case "mythical" -> 4;
            default -> 0;
        };
    }

    private static int[] rgb(int r, int g, int b) {
        return new int[]{r, g, b};
    }
}
