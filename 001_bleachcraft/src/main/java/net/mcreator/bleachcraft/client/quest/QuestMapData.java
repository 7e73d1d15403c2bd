package net.mcreator.bleachcraft.client.quest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

import org.jspecify.annotations.Nullable;

/**
 * The quest map's <b>story structure</b>, read from {@code assets/bleachcraft/quest_map/arcs.json}.
 *
 * <p>Each entry is one story arc of a race, holding its <b>story</b> as
 * {@linkplain Chapter chapters}: every chapter an ordered chain of quests, each either a
 * single quest or a <b>choice</b> between routes. The <b>loyalty</b> line is the race's
 * separate quest line beside the story. Both live here, so a story change is a data change.
 */
final class QuestMapData {

    private QuestMapData() {}

    /** The arc file, under {@code assets/bleachcraft/quest_map/}. */
    static final Identifier FILE = Identifier.fromNamespaceAndPath("bleachcraft", "quest_map/arcs.json");

    /** The parsed arcs, file order — read once from {@link #FILE}. */
    private static @Nullable List<Arc> cached;

    /** One extra reward line — a translation key and its kind. */
    record Extra(String key, String kind) {}

    /**
     * A race's arc — its <b>story</b> as {@linkplain Chapter chapters} of quest chains,
     * plus a <b>loyalty</b> line of quests grouped apart from the story, and extra reward
     * lines keyed by name.
     */
    record Arc(String id, String race, String name, List<String> loyalty, List<Chapter> chapters,
            Map<String, List<Extra>> rewards) {

        /** True when {@code quest} is one of this arc's own quests. */
        boolean has(String quest) {
            // Checks loyalty quests, single chain quests and every route of every choice; a quest
            // found in any of these belongs to the arc.
            if (loyalty.contains(quest)) return true;
            for (Chapter c : chapters)
                for (Item it : c.items()) {
                    if (quest.equals(it.id())) return true;
                    for (Option o : it.options()) if (o.items().contains(quest)) return true;
                }
            return false;
        }
    }

    /** One chapter — a named page of the story: a title (head + sub) and its quest chain. */
    record Chapter(String name, String head, String sub, boolean anyOrder, List<Item> items) {}

    /** One item of a chain — a single quest, or a choice between alternative routes. {@code id} is {@code null} for a choice. */
    record Item(@Nullable String id, List<Option> options) {
        boolean choice() { return id == null; }
    }

    /** One route of a choice — a name and the quests along it. */
    record Option(String name, List<String> items) {}

    // --- loading ----------------------------------------------------------------------

    /** The arcs, in file order — parsed once and cached. Empty if the file is missing or unreadable. */
    static List<Arc> arcs() {
        // The cache is filled even after a failure, so a missing or broken file is reported once
        // and the map stays empty until cached is reset.
        if (cached != null) return cached;
        List<Arc> arcs = new ArrayList<>();
        try {
            Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(FILE);
            if (res.isPresent()) {
                try (Reader reader = res.get().openAsReader()) {
                    JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                    // A missing key or a wrong JSON type throws here; the catch below logs it, and
                    // the arcs parsed before the failure are still kept.
                    for (JsonElement e : root.getAsJsonArray("arcs")) arcs.add(arc(e.getAsJsonObject()));
                }
            } else BleachcraftMod.LOGGER.warn("The quest map's arcs ({}) are missing.", FILE);
        } catch (Exception e) {
            BleachcraftMod.LOGGER.warn("Could not read the quest map's arcs ({}).", FILE, e);
        }
        // An immutable copy, so callers cannot change the shared cached list.
        cached = List.copyOf(arcs);
        return cached;
    }

    private static Arc arc(JsonObject o) {
        List<Chapter> chapters = new ArrayList<>();
        for (JsonElement ce : o.getAsJsonArray("chapters")) {
            JsonObject c = ce.getAsJsonObject();
            List<Item> items = new ArrayList<>();
            for (JsonElement ie : c.getAsJsonArray("items")) {
                JsonObject io = ie.getAsJsonObject();
                // An entry with a "choice" key is a fork and any "id" on it is ignored; every
                // other entry must have an "id" or parsing throws.
                if (io.has("choice")) {                              // a fork: its routes
                    List<Option> options = new ArrayList<>();
                    for (JsonElement oe : io.getAsJsonArray("choice")) options.add(option(oe.getAsJsonObject()));
                    items.add(new Item(null, List.copyOf(options)));
                } else {
                    items.add(new Item(io.get("id").getAsString(), List.of()));
                }
            }
            chapters.add(new Chapter(c.get("name").getAsString(), c.get("head").getAsString(),
                    c.get("sub").getAsString(), c.has("any_order") && c.get("any_order").getAsBoolean(),
                    List.copyOf(items)));
        }
        Map<String, List<Extra>> rewards = new LinkedHashMap<>();
        // "rewards" is optional; when it is missing the arc gets an empty map.
        if (o.has("rewards")) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("rewards").entrySet()) {
                List<Extra> lines = new ArrayList<>();
                for (JsonElement le : e.getValue().getAsJsonArray()) {
                    JsonObject l = le.getAsJsonObject();
                    lines.add(new Extra(l.get("key").getAsString(), l.get("kind").getAsString()));
                }
                rewards.put(e.getKey(), List.copyOf(lines));
            }
        }
        // Map.copyOf does not keep the LinkedHashMap's file order, and it rejects duplicate keys.
        return new Arc(o.get("id").getAsString(), o.get("race").getAsString(), o.get("name").getAsString(),
                strings(o.getAsJsonArray("loyalty")), List.copyOf(chapters), Map.copyOf(rewards));
    }

    private static Option option(JsonObject o) {
        return new Option(o.get("name").getAsString(), strings(o.getAsJsonArray("items")));
    }

    private static List<String> strings(JsonArray array) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : array) out.add(e.getAsString());
        return List.copyOf(out);
    }
}
