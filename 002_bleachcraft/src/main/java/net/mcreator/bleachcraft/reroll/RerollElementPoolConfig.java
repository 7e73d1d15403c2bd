/*
 * Keeps per-race element pools, read from a JSON file under the game's config directory, and draws
 * one element at random by weight. The first call to any public reader triggers a single guarded
 * load. That load creates, parses, migrates or resets the file, then swaps a whole new
 * unmodifiable map into the shared volatile field. The picking methods normalise the race key and
 * look up that map. Each entry's weight is its explicit weight if positive, else a value derived
 * from its rarity. Retired ids count as zero and are also dropped while parsing.
 */
package net.mcreator.bleachcraft.reroll;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Loads/creates config/bleachcraft/reroll_elements.json.
 *
 * <p>Config format (version 2):</p>
 * <pre>{
 *   "version": 2,
 *   "pools": {
 *     "shinigami": [{ "id": "Zangetsu", "rarity": "rare" }],
 *     "quincy": [...],
 *     "arrancar": [...]
 *   }
 * }</pre>
 *
 * <p>The {@code "rarity"} field drives rolls through {@link RarityConfig}.
 * {@code "weight"} survives from version&nbsp;1 as an explicit per-element
 * override; a block without one rolls from its rarity.</p>
 *
 * <p>Backward compatibility: an old version-1 file (inline weights) is read,
 * backed up, migrated with the weights preserved as overrides, and rewritten.
 * A pool equal to a historical default is treated as "never customized" and
 * upgraded to the current default outright.</p>
 */
public final class RerollElementPoolConfig {
    /**
     * Written into every saved file. A file whose root lacks a "pools" object is read as version
     * 1, whatever its "version" value says.
     */
    public static final int VERSION = 2;
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Held only by ensureLoaded, so at most one thread runs loadOrCreate.
     */
    private static final Object LOCK = new Object();
    /**
     * Volatile so the unlocked first check in ensureLoaded sees the flag set by another thread.
     * Nothing here ever sets it back to false, so the file is read once per run.
     */
    private static volatile boolean loaded;
    /**
     * Always replaced wholesale, never mutated: defaultPools and parse both return unmodifiable
     * maps, so readers can hold the returned map safely while a load swaps the field.
     */
    private static volatile Map<String, List<Entry>> pools = defaultPools();

    private RerollElementPoolConfig() {}

    /**
     * Double-checked locking. The outer test skips the lock once loading is done, and the inner
     * test stops a thread that waited on the lock from loading a second time. The flag is set
     * after loadOrCreate, which swallows its own errors.
     */
    public static void ensureLoaded() {
        if (loaded) return;
        synchronized (LOCK) {
            if (loaded) return;
            loadOrCreate();
            loaded = true;
        }
    }

    /**
     * The key is normalised first, so "Hollow" reads the arrancar pool. A race with no pool, such
     * as "human" unless the file defines one, yields an empty list rather than null.
     */
    public static List<Entry> getPoolForRace(String raceKey) {
        ensureLoaded();
        String key = normalizeRaceKey(raceKey);
        List<Entry> out = pools.get(key);
        return out == null ? Collections.emptyList() : out;
    }

    /**
     * Returns the live unmodifiable map itself, keyed by normalised race names in insertion order.
     */
    public static Map<String, List<Entry>> allPools() {
        ensureLoaded();
        return pools;
    }

    /**
     * The roll weight of an entry: an explicit weight override wins, otherwise
     * the entry's rarity tier is looked up via {@link RarityConfig}. Zero for
     * retired elements no matter what the pool file says.
     */
    public static int weightOf(Entry entry, RarityProfile profile) {
        // Retirement is checked before the override, so even a large hand-set weight cannot bring
        // back a retired id.
        if (entry == null || RetiredElements.isRetired(entry.id)) return 0;
        if (entry.weight > 0) return entry.weight;
        return RarityConfig.elementWeight(profile, entry.rarity);
    }

    /**
     * Takes the rarity profile currently reported by RarityConfig at the moment of the call.
     */
    public static Pick pick(String raceKey, Random random) {
        return pick(raceKey, RarityConfig.profile(), random);
    }

    public static Pick pick(String raceKey, RarityProfile profile, Random random) {
        return pickFrom(getPoolForRace(raceKey), profile, random);
    }

    /** The weighted draw itself, separated from the live pool table. */
    static Pick pickFrom(List<Entry> entries, RarityProfile profile, Random random) {
        // Returns null both for an empty pool and when every entry weighs zero, so callers must
        // handle a null Pick.
        if (entries == null || entries.isEmpty()) return null;
        int total = 0;
        for (Entry entry : entries) total += weightOf(entry, profile);
        if (total <= 0) return null;
        // The roll lies in 1..total and is matched against running sums. With weights 5, 3 and 2,
        // total is 10: rolls 1-5 pick the first entry, 6-8 the second and 9-10 the third.
        int roll = random.nextInt(total) + 1;
        int acc = 0;
        for (Entry entry : entries) {
            int weight = weightOf(entry, profile);
            // Zero-weight entries add nothing to acc, so they are skipped to stop one from
            // matching a roll equal to the previous sum.
            if (weight <= 0) continue;
            acc += weight;
            if (roll <= acc) return new Pick(entry.id, entry.rarity);
        }
        // Weights are recomputed on this pass. If the second pass sums to less than total, no
        // entry matched, and the last positive-weight entry is returned instead.
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry last = entries.get(i);
            if (weightOf(last, profile) > 0) return new Pick(last.id, last.rarity);
        }
        return null;
    }

    /**
     * A null path means the game directory could not be resolved, so defaults are used and nothing
     * is written.
     */
    private static void loadOrCreate() {
        Path path = configPath();
        if (path == null) { pools = defaultPools(); return; }
        // A failure here is not fatal; the later save also ignores errors, leaving defaults in
        // memory.
        try { Files.createDirectories(path.getParent()); } catch (IOException ignored) {}
        // First run: the defaults are written out so the file exists for hand editing.
        if (!Files.exists(path)) {
            pools = defaultPools();
            save(path, pools);
            return;
        }
        try {
            String raw = Files.readString(path, StandardCharsets.UTF_8);
            JsonElement rootEl = JsonParser.parseString(raw);
            // Valid JSON that is not an object, such as an array or a bare value, is overwritten
            // with the defaults.
            if (!rootEl.isJsonObject()) {
                pools = defaultPools();
                save(path, pools);
                return;
            }
            JsonObject root = rootEl.getAsJsonObject();
            Load load = parse(root);
            pools = load.pools();
            // migrated is true for every version-1 input. The backup replaces any earlier
            // reroll_elements.v1.json, then the file is rewritten in the version-2 layout.
            if (load.migrated()) {
                // One-time migration: back up the old file untouched, rewrite in version 2.
                try {
                    Files.copy(path, path.resolveSibling("reroll_elements.v1.json"), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ignored) {}
                if (!load.overrides().isEmpty()) {
                    LOGGER.info("Rarity: reroll_elements.json moved to version {}; hand-edited weights kept as overrides: {}",
                            VERSION, load.overrides());
                }
                save(path, pools);
            }
        } catch (Exception e) {
            // Reached on unreadable files and on JSON syntax errors thrown by JsonParser. The bad
            // file is copied aside before it is overwritten with defaults.
            LOGGER.warn("Could not read {}; keeping a copy as reroll_elements.invalid.json and using default pools", path, e);
            try {
                Files.copy(path, path.resolveSibling("reroll_elements.invalid.json"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) {}
            pools = defaultPools();
            save(path, pools);
        }
    }

    /**
     * overrides holds "race/id=weight" strings, filled only for version-1 input, and used only for
     * the migration log line.
     */
    record Load(Map<String, List<Entry>> pools, boolean migrated, List<String> overrides) {}

    /**
     * Parses a v1 or v2 file into the live pool table. Retired elements are dropped
     * at load; weight-zero blocks are dropped too in v1.
     */
    static Load parse(JsonObject root) {
        // In version 1 the root itself maps races to arrays. A top-level "version" number is then
        // skipped because it is not an array.
        boolean v2 = root.has("pools") && root.get("pools").isJsonObject();
        JsonObject races = v2 ? root.getAsJsonObject("pools") : root;
        Map<String, List<Entry>> parsed = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> kv : races.entrySet()) {
            // Keys that normalise to the same race, for example "Hollow" and "arrancar", are
            // concatenated in file order through the getOrDefault copy.
            String race = normalizeRaceKey(kv.getKey());
            if (!kv.getValue().isJsonArray()) continue;
            List<Entry> list = new ArrayList<>(parsed.getOrDefault(race, List.of()));
            for (JsonElement element : kv.getValue().getAsJsonArray()) {
                if (!element.isJsonObject()) continue;
                JsonObject object = element.getAsJsonObject();
                String id = getString(object, "id", "").trim();
                // Negative or unreadable weights become 0, which in version 2 means "roll from
                // rarity".
                int weight = Math.max(0, getInt(object, "weight", 0));
                // A missing rarity reads as "common". Unknown text is left to
                // RerollRarity.fromAny.
                RerollRarity rarity = RerollRarity.fromAny(getString(object, "rarity", "common"));
                if (id.isEmpty()) continue;
                // Version 1 needs a positive weight to keep an entry. Version 2 keeps entries
                // without one.
                if (!v2 && weight <= 0) continue;
                list.add(new Entry(id, weight, rarity));
            }
            parsed.put(race, list);
        }
        // Starting from the defaults means a race absent from the file keeps its default pool. A
        // race present in the file replaces its default list entirely rather than adding to it.
        Map<String, List<Entry>> merged = new LinkedHashMap<>(defaultPools());
        List<String> overrides = new ArrayList<>();
        for (Map.Entry<String, List<Entry>> kv : parsed.entrySet()) {
            // One-time upgrade: if the player's pool is still identical to a historical
            // default, take the modern default rather than preserve the old one.
            if (kv.getValue() != null && !kv.getValue().isEmpty() && !isLegacyDefault(kv.getKey(), kv.getValue())) {
                // Reached only for non-empty pools that match no legacy default. For example, a
                // version-1 quincy list of Visionary 1 MYTHICAL, Deathdealing 3 LEGENDARY and
                // Explode 25 COMMON matches a legacy entry, so it is skipped and the five-entry
                // default stays.
                List<Entry> kept = new ArrayList<>();
                for (Entry entry : kv.getValue()) {
                    if (isRetired(entry.id)) continue;
                    kept.add(entry);
                    // Only entries that survive the retirement filter are logged as kept
                    // overrides.
                    if (!v2) overrides.add(kv.getKey() + "/" + entry.id + "=" + entry.weight);
                }
                // If every entry was retired, the race falls back to its default pool, or stays
                // absent if it has none.
                if (!kept.isEmpty()) merged.put(kv.getKey(), Collections.unmodifiableList(kept));
            }
        }
        return new Load(Collections.unmodifiableMap(merged), !v2, overrides);
    }

    /**
     * Races and entries are written in map and list order, so a load followed by a save keeps the
     * file's ordering.
     */
    static JsonObject toJson(Map<String, List<Entry>> map) {
        JsonObject root = new JsonObject();
        root.addProperty("version", VERSION);
        JsonObject races = new JsonObject();
        for (Map.Entry<String, List<Entry>> kv : map.entrySet()) {
            JsonArray arr = new JsonArray();
            for (Entry entry : kv.getValue()) {
                JsonObject object = new JsonObject();
                object.addProperty("id", entry.id);
                object.addProperty("rarity", entry.rarity.id());
                // Weight is written only when it is an explicit override; never as 0.
                if (entry.weight > 0) object.addProperty("weight", entry.weight);
                arr.add(object);
            }
            races.add(kv.getKey(), arr);
        }
        root.add("pools", races);
        return root;
    }

    /**
     * Every write failure is swallowed. The in-memory pools still apply, and the next start reads
     * whatever file remains.
     */
    private static void save(Path path, Map<String, List<Entry>> map) {
        try {
            Files.writeString(path, GSON.toJson(toJson(map)), StandardCharsets.UTF_8);
        } catch (Exception ignored) {}
    }

    /**
     * The shipped pools. No weight is set; each entry rolls from its rarity.
     */
    static Map<String, List<Entry>> defaultPools() {
        // Every weight is 0, so weightOf always falls through to the rarity lookup for these
        // entries.
        Map<String, List<Entry>> out = new LinkedHashMap<>();
        List<Entry> shinigami = new ArrayList<>();
        shinigami.add(new Entry("Senbonzakura", 0, RerollRarity.EPIC));
        shinigami.add(new Entry("Zangetsu", 0, RerollRarity.RARE));
        shinigami.add(new Entry("Hyorinmaru", 0, RerollRarity.EPIC));
        shinigami.add(new Entry("Hozukimaru", 0, RerollRarity.UNCOMMON));
        shinigami.add(new Entry("Shinso", 0, RerollRarity.COMMON));
        out.put("shinigami", Collections.unmodifiableList(shinigami));

        List<Entry> quincy = new ArrayList<>();
        quincy.add(new Entry("Visionary", 0, RerollRarity.MYTHICAL));
        quincy.add(new Entry("Deathdealing", 0, RerollRarity.LEGENDARY));
        quincy.add(new Entry("Explode", 0, RerollRarity.COMMON));
        quincy.add(new Entry("Underbelly", 0, RerollRarity.UNCOMMON));
        quincy.add(new Entry("Zombie", 0, RerollRarity.RARE));
        out.put("quincy", Collections.unmodifiableList(quincy));

        List<Entry> arrancar = new ArrayList<>();
        arrancar.add(new Entry("pantera", 0, RerollRarity.EPIC));
        arrancar.add(new Entry("tiburon", 0, RerollRarity.RARE));
        arrancar.add(new Entry("los_lobos", 0, RerollRarity.MYTHICAL));
        arrancar.add(new Entry("tigre", 0, RerollRarity.UNCOMMON));
        arrancar.add(new Entry("giralda", 0, RerollRarity.COMMON));
        arrancar.add(new Entry("murcielago", 0, RerollRarity.MYTHICAL));
        out.put("arrancar", Collections.unmodifiableList(arrancar));
        return Collections.unmodifiableMap(out);
    }

    /**
     * Every historical default: the one-time upgrade scan compares a player's pool
     * against all of these (any difference counts as a manual edit).
     */
    private static Map<String, List<List<Entry>>> legacyDefaultPools() {
        // Each inner list is one earlier shipped pool. A file pool counts as untouched only if it
        // equals one of them exactly.
        Map<String, List<List<Entry>>> out = new LinkedHashMap<>();
        out.put("shinigami", List.of(
                List.of(new Entry("Senbonzakura", 3, RerollRarity.LEGENDARY),
                        new Entry("Nozarashi", 11, RerollRarity.EPIC),
                        new Entry("Sakanade", 11, RerollRarity.EPIC)),
                List.of(new Entry("Senbonzakura", 3, RerollRarity.LEGENDARY),
                        new Entry("Zangetsu", 3, RerollRarity.LEGENDARY),
                        new Entry("Nozarashi", 11, RerollRarity.EPIC),
                        new Entry("Sakanade", 11, RerollRarity.EPIC),
                        new Entry("Hyorinmaru", 11, RerollRarity.EPIC)),
                List.of(new Entry("Senbonzakura", 3, RerollRarity.LEGENDARY),
                        new Entry("Zangetsu", 3, RerollRarity.LEGENDARY),
                        new Entry("Hyorinmaru", 11, RerollRarity.EPIC)),
                List.of(new Entry("Senbonzakura", 3, RerollRarity.EPIC),
                        new Entry("Zangetsu", 3, RerollRarity.RARE),
                        new Entry("Hyorinmaru", 11, RerollRarity.LEGENDARY)),
                List.of(new Entry("Senbonzakura", 3, RerollRarity.EPIC),
                        new Entry("Zangetsu", 3, RerollRarity.RARE),
                        new Entry("Hyorinmaru", 11, RerollRarity.LEGENDARY),
                        new Entry("Hozukimaru", 3, RerollRarity.RARE)),
                List.of(new Entry("Senbonzakura", 3, RerollRarity.EPIC),
                        new Entry("Zangetsu", 3, RerollRarity.RARE),
                        new Entry("Hyorinmaru", 11, RerollRarity.LEGENDARY),
                        new Entry("Hozukimaru", 3, RerollRarity.RARE),
                        new Entry("Shinso", 3, RerollRarity.RARE)),
                List.of(new Entry("Senbonzakura", 0, RerollRarity.EPIC),
                        new Entry("Zangetsu", 0, RerollRarity.RARE),
                        new Entry("Hyorinmaru", 0, RerollRarity.EPIC)),
                List.of(new Entry("Senbonzakura", 0, RerollRarity.EPIC),
                        new Entry("Zangetsu", 0, RerollRarity.RARE),
                        new Entry("Hyorinmaru", 0, RerollRarity.EPIC),
                        new Entry("Hozukimaru", 0, RerollRarity.RARE),
                        new Entry("Shinso", 0, RerollRarity.RARE))));
        out.put("quincy", List.of(
                List.of(new Entry("Visionary", 1, RerollRarity.MYTHICAL),
                        new Entry("Deathdealing", 3, RerollRarity.LEGENDARY),
                        new Entry("Explode", 25, RerollRarity.RARE)),
                List.of(new Entry("Visionary", 1, RerollRarity.MYTHICAL),
                        new Entry("Deathdealing", 3, RerollRarity.LEGENDARY),
                        new Entry("Explode", 25, RerollRarity.COMMON)),
                List.of(new Entry("Visionary", 1, RerollRarity.MYTHICAL),
                        new Entry("Deathdealing", 3, RerollRarity.LEGENDARY),
                        new Entry("Explode", 25, RerollRarity.COMMON),
                        new Entry("Underbelly", 12, RerollRarity.UNCOMMON)),
                List.of(new Entry("Visionary", 0, RerollRarity.MYTHICAL),
                        new Entry("Deathdealing", 0, RerollRarity.LEGENDARY),
                        new Entry("Explode", 0, RerollRarity.COMMON),
                        new Entry("Underbelly", 0, RerollRarity.UNCOMMON))));
        out.put("arrancar", List.of(
                List.of(new Entry("pantera", 10, RerollRarity.RARE),
                        new Entry("tiburon", 10, RerollRarity.RARE),
                        new Entry("los_lobos", 5, RerollRarity.LEGENDARY)),
                List.of(new Entry("pantera", 10, RerollRarity.RARE),
                        new Entry("tiburon", 10, RerollRarity.RARE),
                        new Entry("arrogante", 10, RerollRarity.RARE),
                        new Entry("los_lobos", 5, RerollRarity.LEGENDARY)),
                List.of(new Entry("pantera", 10, RerollRarity.EPIC),
                        new Entry("tiburon", 10, RerollRarity.RARE),
                        new Entry("los_lobos", 5, RerollRarity.MYTHICAL)),
                List.of(new Entry("pantera", 10, RerollRarity.EPIC),
                        new Entry("tiburon", 10, RerollRarity.RARE),
                        new Entry("los_lobos", 5, RerollRarity.MYTHICAL),
                        new Entry("tigre", 12, RerollRarity.UNCOMMON)),
                List.of(new Entry("pantera", 0, RerollRarity.EPIC),
                        new Entry("tiburon", 0, RerollRarity.RARE),
                        new Entry("los_lobos", 0, RerollRarity.MYTHICAL)),
                List.of(new Entry("pantera", 0, RerollRarity.EPIC),
                        new Entry("tiburon", 0, RerollRarity.RARE),
                        new Entry("los_lobos", 0, RerollRarity.MYTHICAL),
                        new Entry("tigre", 0, RerollRarity.UNCOMMON)),
                List.of(new Entry("pantera", 0, RerollRarity.EPIC),
                        new Entry("tiburon", 0, RerollRarity.RARE),
                        new Entry("los_lobos", 0, RerollRarity.MYTHICAL),
                        new Entry("tigre", 0, RerollRarity.UNCOMMON),
                        new Entry("giralda", 0, RerollRarity.UNCOMMON)),
                List.of(new Entry("pantera", 0, RerollRarity.EPIC),
                        new Entry("tiburon", 0, RerollRarity.RARE),
                        new Entry("los_lobos", 0, RerollRarity.MYTHICAL),
                        new Entry("tigre", 0, RerollRarity.UNCOMMON),
                        new Entry("giralda", 0, RerollRarity.COMMON))));
        return out;
    }

    /**
     * The table is rebuilt on each call. A race missing from it, such as "human", is never treated
     * as a legacy default.
     */
    private static boolean isLegacyDefault(String race, List<Entry> entries) {
        List<List<Entry>> legacies = legacyDefaultPools().get(race);
        if (legacies == null || entries == null) return false;
        for (List<Entry> legacy : legacies) {
            if (sameEntries(legacy, entries)) return true;
        }
        return false;
    }

    /**
     * Comparison is positional: ids match case-insensitively, while weight and rarity must match
     * exactly. The same entries in a different order count as a manual edit.
     */
    private static boolean sameEntries(List<Entry> legacy, List<Entry> entries) {
        if (legacy.size() != entries.size()) return false;
        for (int i = 0; i < legacy.size(); i++) {
            Entry a = legacy.get(i);
            Entry b = entries.get(i);
            if (!a.id.equalsIgnoreCase(b.id) || a.weight != b.weight || a.rarity != b.rarity) {
                return false;
            }
        }
        return true;
    }

    private static boolean isRetired(String id) {
        return RetiredElements.isRetired(id);
    }

    /**
     * Matching is by substring in a fixed order, so "hollow_quincy" becomes "arrancar" because
     * that test runs first. Null becomes "", and unrecognised keys pass through trimmed and
     * lower-cased.
     */
    private static String normalizeRaceKey(String raceKey) {
        String race = raceKey == null ? "" : raceKey.trim().toLowerCase(Locale.ROOT);
        if (race.contains("arrancar") || race.contains("hollow")) return "arrancar";
        if (race.contains("quincy")) return "quincy";
        if (race.contains("shinigami")) return "shinigami";
        if (race.contains("human")) return "human";
        return race;
    }

    /**
     * Any value Gson cannot read as a string, such as an object, yields the fallback instead of
     * throwing.
     */
    private static String getString(JsonObject object, String key, String fallback) {
        try { return object.has(key) ? object.get(key).getAsString() : fallback; } catch (Exception ignored) { return fallback; }
    }

    /**
     * A non-numeric value such as "weight": "abc" makes getAsInt throw, so the fallback 0 is
     * returned.
     */
    private static int getInt(JsonObject object, String key, int fallback) {
        try { return object.has(key) ? object.get(key).getAsInt() : fallback; } catch (Exception ignored) { return fallback; }
    }

    /**
     * Resolves <game dir>/config/bleachcraft/reroll_elements.json. It returns null if the loader
     * path cannot be obtained, and loadOrCreate then runs without a file.
     */
    private static Path configPath() {
        try { return FMLPaths.GAMEDIR.get().resolve("config").resolve("bleachcraft").resolve("reroll_elements.json"); } catch (Exception ignored) { return null; }
    }

    /**
     * A weight of 0 means no override, and a positive weight replaces the rarity-based weight. The
     * class has no equals, so pools are compared only through sameEntries.
     */
    public static final class Entry {
        public final String id;
        public final int weight;
        public final RerollRarity rarity;

        public Entry(String id, int weight, RerollRarity rarity) {
            this.id = id;
            this.weight = weight;
            this.rarity = rarity;
        }
    }

    /**
     * Result of one draw, carrying the entry's id and rarity but not its weight.
     */
    public static final class Pick {
        public final String id;
        public final RerollRarity rarity;

        public Pick(String id, RerollRarity rarity) {
            this.id = id;
            this.rarity = rarity;
        }
    }
}
