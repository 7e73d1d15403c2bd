/*
 * Holds weighted pools of reroll elements per race, loads them once from a JSON file under the
 * game's config directory, and draws a random element from them. The first lookup goes through
 * ensureLoaded. It parses the file, drops invalid entries, lays the parsed pools over the built-in
 * defaults and swaps the result into the shared volatile pools map. A missing, non-object,
 * array-less or unreadable file is replaced by the defaults, which are written back to disk. Pools
 * that exactly match an older built-in set are dropped so the current defaults take their place,
 * and then the file is rewritten.
 */
package net.mcreator.bleachcraft.reroll;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.neoforged.fml.loading.FMLPaths;

public final class RerollElementPoolConfig {
    /**
     * Pretty-printed output with no HTML escaping, used only when the config file is written back
     * out.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Object LOCK = new Object();
    /**
     * Set only after loadOrCreate finishes inside the lock, so other threads see either the flag
     * still false or the fully loaded pools.
     */
    private static volatile boolean loaded;
    /**
     * Starts with the defaults, so reads before loading still find pools. The map is only ever
     * replaced as a whole, and every map assigned here is unmodifiable.
     */
    private static volatile Map<String, List<Entry>> pools = defaultPools();

    private RerollElementPoolConfig() {
    }

    /**
     * Double-checked loading: the unlocked read skips the lock once loading is done. The second
     * check inside the lock stops two threads that both saw false from loading twice.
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
     * The race key is normalized the same way as config keys, so " Shinigami " finds "shinigami".
     * Unknown races get an empty list rather than null.
     */
    public static List<Entry> getPoolForRace(String raceKey) {
        ensureLoaded();
        String key = normalizeRaceKey(raceKey);
        List<Entry> out = pools.get(key);
        return out == null ? Collections.emptyList() : out;
    }

    /**
     * Returns null when the race has no pool or no positive weight. With the default quincy pool
     * (weights 1, 3, 25, total 29) the roll is 1..29: 1 gives Visionary, 2–4 give Deathdealing and
     * 5–29 give Explode.
     */
    public static Pick pick(String raceKey, Random random) {
        List<Entry> entries = getPoolForRace(raceKey);
        if (entries.isEmpty()) return null;
        int total = 0;
        for (Entry entry : entries) {
            // Non-positive weights are skipped here and in the walk below, so both loops agree on
            // the total.
            if (entry.weight > 0) total += entry.weight;
        }
        if (total <= 0) return null;
        // nextInt(total) + 1 gives 1..total inclusive, which matches the roll <= acc test.
        int roll = random.nextInt(total) + 1;
        int acc = 0;
        for (Entry entry : entries) {
            if (entry.weight <= 0) continue;
            acc += entry.weight;
            if (roll <= acc) return new Pick(entry.id, entry.rarity);
        }
        Entry last = entries.get(entries.size() - 1);
        return new Pick(last.id, last.rarity);
    }

    private static void loadOrCreate() {
        Path path = configPath();
        // configPath returns null when the game directory can't be resolved; the defaults are then
        // used and nothing is written.
        if (path == null) {
            pools = defaultPools();
            return;
        }
        try {
            // A failure to create the directory is ignored; a later failed write in save is
            // swallowed as well.
            Files.createDirectories(path.getParent());
        } catch (IOException ignored) {
        }
        if (!Files.exists(path)) {
            pools = defaultPools();
            save(path, pools);
            return;
        }
        try {
            String raw = Files.readString(path, StandardCharsets.UTF_8);
            JsonElement rootEl = JsonParser.parseString(raw);
            if (!rootEl.isJsonObject()) {
                pools = defaultPools();
                save(path, pools);
                return;
            }
            Map<String, List<Entry>> parsed = new LinkedHashMap<>();
            JsonObject root = rootEl.getAsJsonObject();
            for (Map.Entry<String, JsonElement> kv : root.entrySet()) {
                // Keys are normalized, so two file keys that map to the same race overwrite each
                // other and the later one in the file wins.
                String race = normalizeRaceKey(kv.getKey());
                // Non-array values are dropped. An array whose entries are all invalid still
                // records an empty list, which the merge below skips.
                if (!kv.getValue().isJsonArray()) continue;
                JsonArray arr = kv.getValue().getAsJsonArray();
                List<Entry> list = new ArrayList<>();
                for (JsonElement element : arr) {
                    if (!element.isJsonObject()) continue;
                    JsonObject object = element.getAsJsonObject();
                    String id = getString(object, "id", "").trim();
                    // A negative, missing or non-numeric weight ends up as 0 and the entry is
                    // dropped, as is one with a blank id. A missing or unknown rarity becomes
                    // COMMON through fromAny.
                    int weight = Math.max(0, getInt(object, "weight", 0));
                    RerollRarity rarity = RerollRarity.fromAny(getString(object, "rarity", "common"));
                    if (id.isEmpty() || weight <= 0) continue;
                    list.add(new Entry(id, weight, rarity));
                }
                parsed.put(race, list);
            }
            // Empty only when no key held an array; the file is then rewritten with the defaults.
            if (parsed.isEmpty()) {
                pools = defaultPools();
                save(path, pools);
                return;
            }
            // Starts from the defaults, so races the file omits or leaves empty keep their
            // built-in pool. File pools replace defaults race by race, and races the defaults lack
            // are added.
            Map<String, List<Entry>> merged = new LinkedHashMap<>(defaultPools());
            boolean migrated = false;
            for (Map.Entry<String, List<Entry>> kv : parsed.entrySet()) {
                if (kv.getValue() == null || kv.getValue().isEmpty()) continue;
                // Pools that still match an old default are replaced by the current defaults.
                if (isLegacyDefault(kv.getKey(), kv.getValue())) {
                    migrated = true;
                    continue;
                }
                merged.put(kv.getKey(), Collections.unmodifiableList(new ArrayList<>(kv.getValue())));
            }
            pools = Collections.unmodifiableMap(merged);
            // The file is rewritten only when a legacy pool was replaced, so otherwise the edited
            // file stays as it is.
            if (migrated) save(path, pools);
        } catch (Exception ignored) {
            // Any read or parse error falls back to the defaults and overwrites the file with
            // them.
            pools = defaultPools();
            save(path, pools);
        }
    }

    /**
     * Writes each race, in map order, as an array of {id, weight, rarity}. Rarity is written as
     * its lowercase id so fromAny reads it back. Write errors are swallowed.
     */
    private static void save(Path path, Map<String, List<Entry>> map) {
        try {
            JsonObject root = new JsonObject();
            for (Map.Entry<String, List<Entry>> kv : map.entrySet()) {
                JsonArray arr = new JsonArray();
                for (Entry entry : kv.getValue()) {
                    JsonObject object = new JsonObject();
                    object.addProperty("id", entry.id);
                    object.addProperty("weight", entry.weight);
                    object.addProperty("rarity", entry.rarity.id());
                    arr.add(object);
                }
                root.add(kv.getKey(), arr);
            }
            Files.writeString(path, GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
    }

    /**
     * Built fresh on each call, with unmodifiable lists and map. Insertion order fixes the JSON
     * key order and the order in which pick accumulates weights.
     */
    private static Map<String, List<Entry>> defaultPools() {
        Map<String, List<Entry>> out = new LinkedHashMap<>();
        List<Entry> shinigami = new ArrayList<>();
        shinigami.add(new Entry("Senbonzakura", 3, RerollRarity.LEGENDARY));
        shinigami.add(new Entry("Zangetsu", 3, RerollRarity.LEGENDARY));
        shinigami.add(new Entry("Nozarashi", 11, RerollRarity.EPIC));
        shinigami.add(new Entry("Sakanade", 11, RerollRarity.EPIC));
        shinigami.add(new Entry("Hyorinmaru", 11, RerollRarity.EPIC));
        out.put("shinigami", Collections.unmodifiableList(shinigami));

        List<Entry> quincy = new ArrayList<>();
        quincy.add(new Entry("Visionary", 1, RerollRarity.MYTHICAL));
        quincy.add(new Entry("Deathdealing", 3, RerollRarity.LEGENDARY));
        quincy.add(new Entry("Explode", 25, RerollRarity.RARE));
        out.put("quincy", Collections.unmodifiableList(quincy));

        List<Entry> arrancar = new ArrayList<>();
        arrancar.add(new Entry("pantera", 10, RerollRarity.RARE));
        arrancar.add(new Entry("tiburon", 10, RerollRarity.RARE));
        arrancar.add(new Entry("los_lobos", 5, RerollRarity.LEGENDARY));
        out.put("arrancar", Collections.unmodifiableList(arrancar));
        return Collections.unmodifiableMap(out);
    }

    /**
     * Older built-in pools, used only to recognise untouched copies in a config file. There is no
     * quincy entry here, so a quincy pool is never migrated.
     */
    private static Map<String, List<Entry>> legacyDefaultPools() {
        Map<String, List<Entry>> out = new LinkedHashMap<>();
        out.put("shinigami", List.of(new Entry("Senbonzakura", 3, RerollRarity.LEGENDARY), new Entry("Nozarashi", 11, RerollRarity.EPIC), new Entry("Sakanade", 11, RerollRarity.EPIC)));
        out.put("arrancar", List.of(new Entry("pantera", 10, RerollRarity.RARE), new Entry("tiburon", 10, RerollRarity.RARE), new Entry("arrogante", 10, RerollRarity.RARE), new Entry("los_lobos", 5, RerollRarity.LEGENDARY)));
        return out;
    }

    /**
     * A match needs the same length and, position by position, the same weight and rarity, with
     * ids compared ignoring case. A reordered or edited pool is kept as written.
     */
    private static boolean isLegacyDefault(String race, List<Entry> entries) {
        List<Entry> legacy = legacyDefaultPools().get(race);
        if (legacy == null || entries == null || legacy.size() != entries.size()) return false;
        for (int i = 0; i < legacy.size(); i++) {
            Entry a = legacy.get(i);
            Entry b = entries.get(i);
            if (!a.id.equalsIgnoreCase(b.id) || a.weight != b.weight || a.rarity != b.rarity) return false;
        }
        return true;
    }

    /**
     * The substring checks run in this order, so text containing both "arrancar" and "hollow" maps
     * to arrancar. Anything else comes back trimmed and lowercased, and null gives an empty key.
     */
    private static String normalizeRaceKey(String raceKey) {
        String race = raceKey == null ? "" : raceKey.trim().toLowerCase(Locale.ROOT);
        if (race.contains("arrancar")) return "arrancar";
        if (race.contains("hollow")) return "hollow";
        if (race.contains("quincy")) return "quincy";
        if (race.contains("shinigami")) return "shinigami";
        if (race.contains("human")) return "human";
        return race;
    }

    /**
     * Any exception while reading the value, such as a JSON object under the key, returns the
     * fallback instead of failing the whole file.
     */
    private static String getString(JsonObject object, String key, String fallback) {
        try {
            return object.has(key) ? object.get(key).getAsString() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * A value that getAsInt can't read returns the fallback, which the caller passes as 0 so the
     * entry is then dropped.
     */
    private static int getInt(JsonObject object, String key, int fallback) {
        try {
            return object.has(key) ? object.get(key).getAsInt() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Resolves config/bleachcraft/reroll_elements.json under the game directory; any failure while
     * resolving gives null.
     */
    private static Path configPath() {
        try {
            return FMLPaths.GAMEDIR.get().resolve("config").resolve("bleachcraft").resolve("reroll_elements.json");
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * One weighted pool entry. Entries built by this class, from defaults or from the file, have a
     * non-blank id and a positive weight.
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
     * The result of a draw: the chosen entry's id and rarity, without its weight.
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
