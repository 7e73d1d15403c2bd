/*
 * Reads the skill tree screen's catalog once from a JSON resource and turns it into unmodifiable
 * maps, lists and records. get() opens the resource through the client's resource manager, parses
 * it with Gson and passes the root object to the private constructor. The constructor walks each
 * section with small helpers (text, nullableText, bool, list, strings) that fill in fallbacks for
 * absent or JSON-null keys. A failed read is remembered, so later calls return null without trying
 * again. ring() chooses between three page lists that afterSkills builds at load time from the
 * local player's state.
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
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.cero.CeroSkills;
import net.mcreator.bleachcraft.hollowform.HollowForms;
import net.mcreator.bleachcraft.progression.SkillGates;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

import org.jspecify.annotations.Nullable;

/**
 * The skill tree screen's catalog, read once from {@link #SOURCE}: stat names, hotbar keys,
 * trees and their skills, race tabs, ring pages, icons, seal sheets and band column counts.
 */
final class SkillTreeCatalog {
    static final Identifier SOURCE = Identifier.fromNamespaceAndPath("bleachcraft", "skill_tree/catalog.json");

    /**
     * Copied from the "statNames" object in file order; strings() turns an absent object into an
     * empty map, and statSources is built the same way.
     */
    final Map<String, String> statNames;
    final Map<String, String> statSources;
    /**
     * Taken from the "hotbarKeys" array; empty when the key is absent.
     */
    final List<String> hotbarKeys;
    /** The key shown for the special slot. */
    final String specialKey;

    /**
     * Keyed by each tree's id in catalog order; a repeated id replaces the earlier value but keeps
     * the first position.
     */
    final Map<String, Tree> trees;
    /**
     * Keyed by the JSON member name under "races", which also becomes the race id.
     */
    final Map<String, Race> races;

    final List<Page> pages;
    /**
     * Null when the catalog has no "evolutionPage" object.
     */
    final @Nullable Page evolutionPage;
    /** The ring while a hollow form is climbing: {@link #pages} with the evolution page behind skills. */
    private final List<Page> pagesClimbing;
    final @Nullable Page adaptationsPage;
    /** The ring for an Arrancar: {@link #pages} with the adaptations page behind skills. */
    private final List<Page> pagesArrancar;

    /**
     * Each value is a fresh array built from that entry's JSON array of strings.
     */
    final Map<String, String[]> icons;
    final Map<String, Sheet> seals;
    /** Band id -> column count. */
    final Map<String, Integer> bandCols;

    /** One row of the skill wall. Either {@code ids}, or a {@code base} with its {@code paths}. */
    record Row(List<String> ids, @Nullable String base, List<String> paths) {}

    /**
     * A tree's tint holds exactly the first three numbers of its "tint" array, and paths is true
     * only for layout "paths"; byId indexes the skills list by id.
     */
    record Tree(String id, String label, String stat, int[] tint, String sigil, String glyphs,
            boolean paths, List<Row> rows, List<Skill> skills, Map<String, Skill> byId) {
        /**
         * Returns null for an id that no skill in this tree has.
         */
        @Nullable Skill skill(String skillId) { return byId.get(skillId); }
    }

    record Page(String id, String label, @Nullable String labelQuincy, String icon) {}

    record Tag(String label, String value) {}

    /** One skill. {@code req} is the catalog's requirement folded through {@link SkillGates}. */
    record Skill(String id, String key, String title, String name, @Nullable Integer number, int req,
            String desc, List<Tag> tags, boolean passive, boolean future, boolean castable,
            boolean assignable, boolean special, @Nullable List<String> castableFor,
            @Nullable String alsoUnlockedBy, @Nullable String gate, @Nullable String pathOf,
            @Nullable String note, String showcase) {}

    record Tab(String id, String label, String icon, List<String> trees) {}

    record Race(String id, String label, List<Tab> tabs, List<String> gates, @Nullable String note) {}

    /** A seal art sheet: {@code frames} cells of {@code size}, {@code columns} per row. */
    record Sheet(int size, int frames, int columns) {}

    /**
     * Shared load state: once loaded is set or failed is true, get() never reads the resource
     * again, for the life of the class.
     */
    private static SkillTreeCatalog loaded;
    private static boolean failed;

    /**
     * Lazily loads the catalog on first call and returns the cached instance afterwards, or null
     * if loading failed.
     */
    static @Nullable SkillTreeCatalog get() {
        if (loaded == null && !failed) {
            try {
                // orElseThrow turns a missing resource into an exception, so it is logged and
                // recorded in the same way as a parse error.
                Resource r = Minecraft.getInstance().getResourceManager().getResource(SOURCE)
                        .orElseThrow(() -> new IllegalStateException("missing " + SOURCE));
                try (InputStream in = r.open();
                        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    // The constructor runs inside the try, so a missing required key or a wrong
                    // type anywhere in the catalog also lands in the catch and leaves loaded null.
                    loaded = new SkillTreeCatalog(JsonParser.parseReader(reader).getAsJsonObject());
                }
            } catch (Exception e) {
                failed = true;
                BleachcraftMod.LOGGER.error("Could not read the skill tree catalog {}.", SOURCE, e);
            }
        }
        return loaded;
    }

    private SkillTreeCatalog(JsonObject o) {
        statNames = strings(o.getAsJsonObject("statNames"));
        statSources = strings(o.getAsJsonObject("statSources"));
        hotbarKeys = list(o.getAsJsonArray("hotbarKeys"));
        // Always "9", whatever the JSON contains.
        specialKey = String.valueOf(9);

        Map<String, Tree> ts = new LinkedHashMap<>();
        for (JsonElement e : o.getAsJsonArray("trees")) {
            Tree t = tree(e.getAsJsonObject());
            ts.put(t.id(), t);
        }
        trees = Collections.unmodifiableMap(ts);

        Map<String, Race> rs = new LinkedHashMap<>();
        for (var en : o.getAsJsonObject("races").entrySet()) {
            JsonObject r = en.getValue().getAsJsonObject();
            List<Tab> tabs = new ArrayList<>();
            for (JsonElement e : r.getAsJsonArray("tabs")) {
                JsonObject t = e.getAsJsonObject();
                // Tab id, label and icon fall back to an empty string when absent.
                tabs.add(new Tab(text(t, "id", ""), text(t, "label", ""), text(t, "icon", ""),
                        list(t.getAsJsonArray("trees"))));
            }
            // The label falls back to the race's member name.
            rs.put(en.getKey(), new Race(en.getKey(), text(r, "label", en.getKey()),
                    List.copyOf(tabs), list(r.getAsJsonArray("gates")), nullableText(r, "note")));
        }
        races = Collections.unmodifiableMap(rs);

        List<Page> ps = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray("pages")) {
            JsonObject p = e.getAsJsonObject();
            ps.add(new Page(text(p, "id", ""), text(p, "label", ""),
                    nullableText(p, "labelQuincy"), text(p, "icon", "")));
        }
        pages = List.copyOf(ps);

        // The evolution page's id, label and icon have defaults, and labelQuincy is always null.
        JsonObject ev = o.has("evolutionPage") ? o.getAsJsonObject("evolutionPage") : null;
        evolutionPage = ev == null ? null : new Page(text(ev, "id", "evolution"),
                text(ev, "label", "Evolution"), null, text(ev, "icon", "ui.evolution"));

        // Computed even when evolutionPage is null, in which case it is just a copy of pages.
        pagesClimbing = afterSkills(pages, evolutionPage);

        JsonObject ad = o.has("adaptationsPage") ? o.getAsJsonObject("adaptationsPage") : null;
        adaptationsPage = ad == null ? null : new Page(text(ad, "id", "adaptations"),
                text(ad, "label", "Adaptations"), null, text(ad, "icon", "ui.adaptations"));
        pagesArrancar = afterSkills(pages, adaptationsPage);

        Map<String, String[]> is = new LinkedHashMap<>();
        for (var en : o.getAsJsonObject("icons").entrySet())
            is.put(en.getKey(), list(en.getValue().getAsJsonArray()).toArray(String[]::new));
        icons = Collections.unmodifiableMap(is);

        Map<String, Sheet> ss = new LinkedHashMap<>();
        for (var en : o.getAsJsonObject("seals").entrySet()) {
            JsonObject s = en.getValue().getAsJsonObject();
            // size, frames and columns are all required; if one is missing, get() fails and
            // returns null.
            ss.put(en.getKey(), new Sheet(s.get("size").getAsInt(), s.get("frames").getAsInt(),
                    s.get("columns").getAsInt()));
        }
        seals = Collections.unmodifiableMap(ss);

        Map<String, Integer> bs = new LinkedHashMap<>();
        for (var en : o.getAsJsonObject("bands").entrySet())
            bs.put(en.getKey(), en.getValue().getAsJsonObject().get("cols").getAsInt());
        bandCols = Collections.unmodifiableMap(bs);
    }

    /**
     * The page ring for the local player: with the evolution page while a hollow form is
     * climbing, with the adaptations page for an Arrancar, otherwise the plain pages.
     */
    List<Page> ring() {
        var mc = Minecraft.getInstance();
        // Without a player, for example outside a world, the plain ring is shown.
        if (mc.player == null) return pages;
        // Climbing is checked first, so a climbing player who is also an Arrancar gets the
        // evolution ring.
        if (HollowForms.climbing(mc.player)) return pagesClimbing;
        return CeroSkills.isArrancar(BleachcraftModVariables.get(mc.player)) ? pagesArrancar : pages;
    }

    /** A copy of {@code pages} with {@code extra} placed right behind the {@code skills} page. */
    private static List<Page> afterSkills(List<Page> pages, @Nullable Page extra) {
        List<Page> out = new ArrayList<>(pages);
        if (extra != null) {
            int skills = 0;
            while (skills < out.size() && !out.get(skills).id().equals("skills")) skills++;
            // Example: pages [a, skills, b] give skills = 1, so extra goes in at 2 to make [a,
            // skills, extra, b]. Without a skills page, min(size + 1, size) appends it at the end,
            // and an empty list becomes [extra].
            out.add(Math.min(skills + 1, out.size()), extra);
        }
        return List.copyOf(out);
    }

    private static Tree tree(JsonObject o) {
        String id = text(o, "id", "");
        // Any layout other than "paths", including an absent one, means row layout.
        boolean paths = "paths".equals(text(o, "layout", "rows"));
        List<Row> rows = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray("rows")) {
            // A bare array is a plain row of skill ids; an object is a base skill with its paths,
            // and its base falls back to an empty string.
            if (e.isJsonArray()) {
                rows.add(new Row(list(e.getAsJsonArray()), null, List.of()));
            } else {
                JsonObject r = e.getAsJsonObject();
                rows.add(new Row(List.of(), text(r, "base", ""), list(r.getAsJsonArray("paths"))));
            }
        }
        List<Skill> skills = new ArrayList<>();
        Map<String, Skill> byId = new LinkedHashMap<>();
        // A repeated skill id stays twice in skills, while byId keeps only the later one.
        for (JsonElement e : o.getAsJsonArray("skills")) {
            Skill s = skill(id, e.getAsJsonObject());
            skills.add(s);
            byId.put(s.id(), s);
        }
        // The tint array is required and needs at least three entries; extra entries are ignored.
        JsonArray tint = o.getAsJsonArray("tint");
        // Fallbacks: the label is the id, stat is "kido", sigil is "kendo" and glyphs is "roman".
        return new Tree(id, text(o, "label", id), text(o, "stat", "kido"),
                new int[] { tint.get(0).getAsInt(), tint.get(1).getAsInt(), tint.get(2).getAsInt() },
                text(o, "sigil", "kendo"), text(o, "glyphs", "roman"), paths,
                List.copyOf(rows), List.copyOf(skills), Collections.unmodifiableMap(byId));
    }

    private static Skill skill(String treeId, JsonObject o) {
        List<Tag> tags = new ArrayList<>();
        JsonElement t = o.get("tags");
        // Tags are optional; a "tags" value that is not an array is ignored, which leaves the list
        // empty.
        if (t != null && t.isJsonArray()) {
            for (JsonElement e : t.getAsJsonArray()) {
                JsonObject tag = e.getAsJsonObject();
                tags.add(new Tag(text(tag, "label", ""), text(tag, "value", "")));
            }
        }
        JsonElement number = o.get("number");
        JsonElement castableFor = o.get("castableFor");
        String id = text(o, "id", "");
        // key, title and name each fall back to the skill id.
        return new Skill(id, text(o, "key", id), text(o, "title", id), text(o, "name", id),
                number == null || number.isJsonNull() ? null : Integer.valueOf(number.getAsInt()),
                SkillGates.req(treeId, id, o.get("req").getAsInt()),
                text(o, "desc", ""), List.copyOf(tags),
                bool(o, "passive"), bool(o, "future"), bool(o, "castable"),
                bool(o, "assignable"), bool(o, "special"),
                castableFor == null || castableFor.isJsonNull() ? null : list(castableFor.getAsJsonArray()),
                nullableText(o, "alsoUnlockedBy"), nullableText(o, "gate"),
                nullableText(o, "pathOf"), nullableText(o, "note"), text(o, "showcase", ""));
    }

    /**
     * Absent or JSON-null keys give the fallback; numbers and booleans come back as their text,
     * while an object or array value throws.
     */
    private static String text(JsonObject o, String key, String fallback) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? fallback : e.getAsString();
    }

    private static @Nullable String nullableText(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Absent or null counts as false.
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    private static List<String> list(@Nullable JsonArray a) {
        List<String> out = new ArrayList<>();
        // A null array gives an empty list; the result is unmodifiable.
        if (a != null) for (JsonElement e : a) out.add(e.getAsString());
        return List.copyOf(out);
    }

    private static Map<String, String> strings(@Nullable JsonObject o) {
        Map<String, String> out = new LinkedHashMap<>();
        // A null object gives an empty map; every value must be a primitive that can be read as a
        // string.
        if (o != null) for (var en : o.entrySet()) out.put(en.getKey(), en.getValue().getAsString());
        return Collections.unmodifiableMap(out);
    }
}
