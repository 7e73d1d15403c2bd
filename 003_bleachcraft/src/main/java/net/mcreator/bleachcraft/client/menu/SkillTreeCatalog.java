/*
 * Loads the skill-tree catalog JSON once through the client resource manager and caches the result
 * in static state. The constructor and its helpers turn each section into immutable records and
 * collections: trees (with rows and skills), races with their tabs, pages, icon lists, seal sheets
 * and band column counts. Optional fields fall back to defaults through the small text, bool and
 * list readers, while missing required sections or fields throw. Any failure is logged once and
 * remembered, so every later call to get returns null without retrying.
 */
package net.mcreator.bleachcraft.client.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.progression.SkillGates;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

import org.jspecify.annotations.Nullable;

/**
 * The stage catalog the codex turns pages over - read once from
 * {@code assets/bleachcraft/skill_tree/catalog.json}. Names, descriptions,
 * gates and the order of the tabs all come from that file; this screen never
 * holds a stage of its own.
 */
final class SkillTreeCatalog {
    static final Identifier SOURCE = Identifier.fromNamespaceAndPath("bleachcraft", "skill_tree/catalog.json");
    final Map<String, String> statNames;
    final Map<String, String> statSources;
    final List<String> hotbarKeys;
    final String specialKey;
    /**
     * Keys follow the order of the JSON "trees" array. A repeated tree id replaces the earlier
     * value but keeps the earlier position, because LinkedHashMap does not reorder on re-put.
     */
    final Map<String, Tree> trees; // insertion order
    final Map<String, Race> races;
    final List<Page> pages;
    final Map<String, String[]> icons;
    final Map<String, Sheet> seals;
    final Map<String, Integer> bandCols;
    /**
     * Static cache for get: loaded is set on success and failed on any exception. Nothing in this
     * class resets either one, so the file is read at most once per class load.
     */
    private static SkillTreeCatalog loaded;
    private static boolean failed;

    record Tag(String label, String value) {}

    record Skill(String id, String key, String title, String name, @Nullable Integer number, int req, String desc,
            List<Tag> tags, boolean passive, boolean future, boolean castable, boolean assignable, boolean special,
            @Nullable List<String> castableFor, @Nullable String alsoUnlockedBy, @Nullable String gate,
            @Nullable String pathOf, @Nullable String note, String showcase) {}

    /** Either a plain row of skill ids, or a base skill with the paths branching from it. */
    record Row(List<String> ids, @Nullable String base, List<String> paths) {}

    /**
     * tint always holds exactly three ints. byId indexes skills by id; if a tree repeats a skill
     * id, skills keeps both entries but byId keeps only the later one.
     */
    record Tree(String id, String label, String stat, int[] tint, String sigil, String glyphs, boolean paths,
            List<Row> rows, List<Skill> skills, Map<String, Skill> byId) {
        /**
         * Returns null for ids this tree does not define.
         */
        @Nullable Skill skill(String skillId) {
            return byId.get(skillId);
        }
    }

    record Tab(String id, String label, String icon, List<String> trees) {}

    record Race(String id, String label, List<Tab> tabs, List<String> gates, @Nullable String note) {}

    record Page(String id, String label, @Nullable String labelQuincy, String icon) {}

    record Sheet(int size, int frames, int columns) {}

    /**
     * statNames, statSources and hotbarKeys may be absent and become empty. The trees, races,
     * pages, icons, seals and bands sections must exist, because a missing one yields null and the
     * loop throws; get catches that.
     */
    private SkillTreeCatalog(JsonObject json) {
        statNames = strings(json.getAsJsonObject("statNames"));
        statSources = strings(json.getAsJsonObject("statSources"));
        hotbarKeys = list(json.getAsJsonArray("hotbarKeys"));
        specialKey = text(json, "specialKey", "6");

        Map<String, Tree> trees = new LinkedHashMap<>();
        for (JsonElement element : json.getAsJsonArray("trees")) {
            Tree tree = tree(element.getAsJsonObject());
            trees.put(tree.id(), tree);
        }
        this.trees = Collections.unmodifiableMap(trees);

        Map<String, Race> races = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> element : json.getAsJsonObject("races").entrySet()) {
            JsonObject race = element.getValue().getAsJsonObject();
            List<Tab> tabs = new ArrayList<>();
            for (JsonElement tab : race.getAsJsonArray("tabs")) {
                JsonObject raw = tab.getAsJsonObject();
                // Absent tab fields become empty strings, and a missing "trees" array becomes an
                // empty list.
                tabs.add(new Tab(text(raw, "id", ""), text(raw, "label", ""), text(raw, "icon", ""),
                        list(raw.getAsJsonArray("trees"))));
            }
            // The race id is the JSON object key, which also serves as the label when "label" is
            // absent.
            races.put(element.getKey(), new Race(element.getKey(), text(race, "label", element.getKey()),
                    List.copyOf(tabs), list(race.getAsJsonArray("gates")), nullableText(race, "note")));
        }
        this.races = Collections.unmodifiableMap(races);

        List<Page> pages = new ArrayList<>();
        for (JsonElement element : json.getAsJsonArray("pages")) {
            JsonObject page = element.getAsJsonObject();
            pages.add(new Page(text(page, "id", ""), text(page, "label", ""),
                    nullableText(page, "labelQuincy"), text(page, "icon", "")));
        }
        this.pages = List.copyOf(pages);

        Map<String, String[]> icons = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> element : json.getAsJsonObject("icons").entrySet()) {
            // Each icon entry must be a JSON array of strings; it is stored as a String[] in file
            // order.
            icons.put(element.getKey(), list(element.getValue().getAsJsonArray()).toArray(String[]::new));
        }
        this.icons = Collections.unmodifiableMap(icons);

        Map<String, Sheet> seals = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> element : json.getAsJsonObject("seals").entrySet()) {
            JsonObject sheet = element.getValue().getAsJsonObject();
            // size, frames and columns are all required; a missing one makes get fail.
            seals.put(element.getKey(), new Sheet(sheet.get("size").getAsInt(), sheet.get("frames").getAsInt(),
                    sheet.get("columns").getAsInt()));
        }
        this.seals = Collections.unmodifiableMap(seals);

        Map<String, Integer> bands = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> element : json.getAsJsonObject("bands").entrySet()) {
            // Only the "cols" value of each band object is kept; other fields are ignored.
            bands.put(element.getKey(), element.getValue().getAsJsonObject().get("cols").getAsInt());
        }
        this.bandCols = Collections.unmodifiableMap(bands);
    }

    /** The loaded catalog, or null if it is missing or broken. */
    static @Nullable SkillTreeCatalog get() {
        // After a failure, loaded is still null, so this returns null at once instead of trying
        // the resource again.
        if (loaded != null || failed) return loaded;
        try {
            Resource resource = Minecraft.getInstance().getResourceManager()
                    .getResource(SOURCE).orElse(null);
            // Turns a missing resource into an exception so it follows the same logging and
            // failed-flag path as a parse error.
            if (resource == null) throw new IllegalStateException("missing " + SOURCE);
            // try-with-resources closes the reader and stream even when parsing or construction
            // throws.
            try (InputStream stream = resource.open();
                    Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                loaded = new SkillTreeCatalog(JsonParser.parseReader(reader).getAsJsonObject());
            }
        } catch (Exception ex) {
            // Catches every Exception: malformed JSON, wrong element types and missing required
            // sections all end here the same way.
            failed = true;
            BleachcraftMod.LOGGER.error("Could not read the skill tree catalog {}.", SOURCE, ex);
        }
        return loaded;
    }

    private static Tree tree(JsonObject raw) {
        String id = text(raw, "id", "");
        // Only the exact value "paths" switches layout; an absent layout defaults to "rows", and
        // any other value also gives false.
        boolean paths = "paths".equals(text(raw, "layout", "rows"));

        List<Row> rows = new ArrayList<>();
        for (JsonElement element : raw.getAsJsonArray("rows")) {
            // A row is either an array or an object. For example, ["a","b"] gives Row([a, b],
            // null, []), while {"base":"x","paths":["y","z"]} gives Row([], "x", [y, z]).
            if (element.isJsonArray()) {
                rows.add(new Row(list(element.getAsJsonArray()), null, List.of()));
            } else {
                JsonObject row = element.getAsJsonObject();
                rows.add(new Row(List.of(), text(row, "base", ""), list(row.getAsJsonArray("paths"))));
            }
        }

        List<Skill> skills = new ArrayList<>();
        Map<String, Skill> byId = new LinkedHashMap<>();
        for (JsonElement element : raw.getAsJsonArray("skills")) {
            Skill skill = skill(id, element.getAsJsonObject());
            skills.add(skill);
            byId.put(skill.id(), skill);
        }

        // tint is required and needs at least three entries; extra entries are ignored, and fewer
        // make get fail.
        JsonArray tint = raw.getAsJsonArray("tint");
        // The label falls back to the tree id. stat, sigil and glyphs fall back to "kido", "kendo"
        // and "roman".
        return new Tree(id, text(raw, "label", id), text(raw, "stat", "kido"),
                new int[] { tint.get(0).getAsInt(), tint.get(1).getAsInt(), tint.get(2).getAsInt() },
                text(raw, "sigil", "kendo"), text(raw, "glyphs", "roman"), paths,
                List.copyOf(rows), List.copyOf(skills),
                Collections.unmodifiableMap(byId));
    }

    private static Skill skill(String treeId, JsonObject raw) {
        List<Tag> tags = new ArrayList<>();
        // tags is optional. A missing value or a non-array value both leave the list empty.
        if (raw.get("tags") != null && raw.get("tags").isJsonArray()) {
            for (JsonElement tag : raw.get("tags").getAsJsonArray()) {
                JsonObject value = tag.getAsJsonObject();
                tags.add(new Tag(text(value, "label", ""), text(value, "value", "")));
            }
        }
        JsonElement number = raw.get("number");
        JsonElement castableFor = raw.get("castableFor");
        String id = text(raw, "id", "");
        // key, title and name all fall back to the skill id. "req" is required, and its raw value
        // goes through SkillGates.req together with the tree and skill ids; the returned value is
        // what gets stored.
        return new Skill(id, text(raw, "key", id), text(raw, "title", id), text(raw, "name", id),
                number == null || number.isJsonNull() ? null : number.getAsInt(),
                SkillGates.req(treeId, id, raw.get("req").getAsInt()),
                text(raw, "desc", ""), List.copyOf(tags), bool(raw, "passive"), bool(raw, "future"),
                bool(raw, "castable"), bool(raw, "assignable"), bool(raw, "special"),
                castableFor == null || castableFor.isJsonNull() ? null : list(castableFor.getAsJsonArray()),
                nullableText(raw, "alsoUnlockedBy"), nullableText(raw, "gate"), nullableText(raw, "pathOf"),
                nullableText(raw, "note"), text(raw, "showcase", ""));
    }

    private static String text(JsonObject raw, String key, String fallback) {
        JsonElement value = raw.get(key);
        // A missing key or JSON null gives the fallback. A number is returned as its text, for
        // example 6 becomes "6", while an object or array throws.
        return value == null || value.isJsonNull() ? fallback : value.getAsString();
    }

    private static @Nullable String nullableText(JsonObject raw, String key) {
        JsonElement value = raw.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static boolean bool(JsonObject raw, String key) {
        JsonElement value = raw.get(key);
        // A missing key or JSON null reads as false, so only an explicit true sets the flag.
        return value != null && !value.isJsonNull() && value.getAsBoolean();
    }

    /**
     * Accepts a null array and returns an empty list; a JSON null entry inside the array throws
     * from getAsString.
     */
    private static List<String> list(@Nullable JsonArray raw) {
        List<String> out = new ArrayList<>();
        if (raw != null) for (JsonElement element : raw) out.add(element.getAsString());
        // Returns an immutable copy, so the catalog's lists cannot be changed by callers.
        return List.copyOf(out);
    }

    private static Map<String, String> strings(@Nullable JsonObject raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw != null) for (Map.Entry<String, JsonElement> element : raw.entrySet()) {
            // Every value must be a JSON primitive; an object or array value makes the whole load
            // fail.
            out.put(element.getKey(), element.getValue().getAsString());
        }
        return Collections.unmodifiableMap(out);
    }
}
