/*
 * Reads one JSON resource into fixed maps, lists and records: stat names and sources, hotbar keys,
 * skill trees with their rows and skills, races with tabs, pages, icon lists, seal sheet geometry
 * and band widths. get() reads the file through the client resource manager on first call and
 * keeps the result in a static field. A missing or malformed file is logged once, then get()
 * returns null without trying again. The constructor walks the root section by section, handing
 * trees to tree() and each skill to skill(). The helpers below give fallbacks for absent or
 * JSON-null values, and LinkedHashMap keeps the file's order in every keyed section.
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
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

import org.jspecify.annotations.Nullable;

/**
 * The read side of the skill-tree data, loaded from {@code skill_tree/catalog.json}: stats, trees, races, pages, icons,
 * seal sheets and band widths.
 */
final class SkillTreeCatalog {
	static final Identifier SOURCE = Identifier.fromNamespaceAndPath("bleachcraft", "skill_tree/catalog.json");
	final Map<String, String> statNames;
	final Map<String, String> statSources;
	final List<String> hotbarKeys;
	/** The hotbar key of the special slot; {@code "6"} unless the catalog names another. */
	final String specialKey;
	/**
	 * Keyed by tree id. A later tree with the same id replaces the earlier one's value but keeps
	 * the earlier one's place in the iteration order.
	 */
	final Map<String, Tree> trees;
	final Map<String, Race> races;
	final List<Page> pages;
	final Map<String, String[]> icons;
	final Map<String, Sheet> seals;
	final Map<String, Integer> bandCols;

	private SkillTreeCatalog(JsonObject root) {
		// getAsJsonObject returns null for an absent member, and strings() and list() turn null
		// into an empty collection, so statNames, statSources and hotbarKeys may be left out of
		// the file.
		this.statNames = strings(root.getAsJsonObject("statNames"));
		this.statSources = strings(root.getAsJsonObject("statSources"));
		this.hotbarKeys = list(root.getAsJsonArray("hotbarKeys"));
		this.specialKey = text(root, "specialKey", "6");
		Map<String, Tree> treeMap = new LinkedHashMap<>();
		// The trees, races, pages, icons, seals and bands sections are required. Iterating an
		// absent one throws, and get() catches that as a failed load.
		for (var element : root.getAsJsonArray("trees")) {
			Tree tree = tree(element.getAsJsonObject());
			treeMap.put(tree.id(), tree);
		}
		this.trees = Collections.unmodifiableMap(treeMap);
		Map<String, Race> raceMap = new LinkedHashMap<>();
		for (var entry : root.getAsJsonObject("races").entrySet()) {
			var r = entry.getValue().getAsJsonObject();
			List<Tab> tabs = new ArrayList<>();
			for (var element : r.getAsJsonArray("tabs")) {
				var t = element.getAsJsonObject();
				// Each tab field falls back to an empty string, and its trees list to an empty
				// list.
				tabs.add(new Tab(text(t, "id", ""), text(t, "label", ""), text(t, "icon", ""), list(t.getAsJsonArray("trees"))));
			}
			// A race's label falls back to its map key, so a race entry without a label shows as,
			// for example, "quincy".
			raceMap.put(entry.getKey(), new Race(entry.getKey(), text(r, "label", entry.getKey()), List.copyOf(tabs),
					list(r.getAsJsonArray("gates")), nullableText(r, "note")));
		}
		this.races = Collections.unmodifiableMap(raceMap);
		List<Page> pageList = new ArrayList<>();
		for (var element : root.getAsJsonArray("pages")) {
			var p = element.getAsJsonObject();
			pageList.add(new Page(text(p, "id", ""), text(p, "label", ""), nullableText(p, "labelQuincy"), text(p, "icon", "")));
		}
		this.pages = List.copyOf(pageList);
		Map<String, String[]> iconMap = new LinkedHashMap<>();
		for (var entry : root.getAsJsonObject("icons").entrySet())
			iconMap.put(entry.getKey(), list(entry.getValue().getAsJsonArray()).toArray(String[]::new));
		this.icons = Collections.unmodifiableMap(iconMap);
		Map<String, Sheet> sealMap = new LinkedHashMap<>();
		for (var entry : root.getAsJsonObject("seals").entrySet()) {
			var s = entry.getValue().getAsJsonObject();
			// size, frames and columns must all be present; a missing one throws while the file
			// loads.
			sealMap.put(entry.getKey(), new Sheet(s.get("size").getAsInt(), s.get("frames").getAsInt(), s.get("columns").getAsInt()));
		}
		this.seals = Collections.unmodifiableMap(sealMap);
		Map<String, Integer> bandMap = new LinkedHashMap<>();
		for (var entry : root.getAsJsonObject("bands").entrySet())
			bandMap.put(entry.getKey(), entry.getValue().getAsJsonObject().get("cols").getAsInt());
		this.bandCols = Collections.unmodifiableMap(bandMap);
	}

	/**
	 * Written only by get(). Exactly one of loaded and failed becomes set after the first call.
	 */
	private static SkillTreeCatalog loaded;
	private static boolean failed;

	/** Loaded from the resource pack on first use; {@code null} if it is missing, which thereafter is never asked again. */
	static @Nullable SkillTreeCatalog get() {
		// Once failed is true this block is skipped for good, so a file added later is not read
		// until the class is loaded again.
		if (loaded == null && !failed) {
			try {
				// An absent resource becomes an exception so it takes the same logged failure path
				// as a parse error.
				Resource resource = Minecraft.getInstance().getResourceManager().getResource(SOURCE).orElse(null);
				if (resource == null)
					throw new IllegalStateException("missing " + SOURCE);
				try (InputStream stream = resource.open(); Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
					loaded = new SkillTreeCatalog(JsonParser.parseReader(reader).getAsJsonObject());
				}
			} catch (Exception exception) {
				failed = true;
				BleachcraftMod.LOGGER.error("Could not read the skill tree catalog {}.", SOURCE, exception);
			}
		}
		return loaded;
	}

	private static Tree tree(JsonObject o) {
		String id = text(o, "id", "");
		// Only the exact layout "paths" sets the flag; an absent layout reads as "rows" and gives
		// false.
		boolean paths = "paths".equals(text(o, "layout", "rows"));
		List<Row> rows = new ArrayList<>();
		for (var element : o.getAsJsonArray("rows")) {
			// A row is either a bare array of skill ids, or an object with a base and its paths.
			// Each Row fills only the fields for its kind.
			if (element.isJsonArray()) {
				rows.add(new Row(list(element.getAsJsonArray()), null, List.of()));
			} else {
				var row = element.getAsJsonObject();
				rows.add(new Row(List.of(), text(row, "base", ""), list(row.getAsJsonArray("paths"))));
			}
		}
		List<Skill> skills = new ArrayList<>();
		// A duplicate skill id appears twice in skills, but byId keeps only the later skill.
		Map<String, Skill> byId = new LinkedHashMap<>();
		for (var element : o.getAsJsonArray("skills")) {
			Skill skill = skill(element.getAsJsonObject());
			skills.add(skill);
			byId.put(skill.id(), skill);
		}
		// tint must hold at least three numbers; only the first three are read.
		JsonArray tint = o.getAsJsonArray("tint");
		// Absent fields default to: label = the id, stat "kido", sigil "kendo", glyphs "roman".
		return new Tree(id, text(o, "label", id), text(o, "stat", "kido"),
				new int[]{tint.get(0).getAsInt(), tint.get(1).getAsInt(), tint.get(2).getAsInt()},
				text(o, "sigil", "kendo"), text(o, "glyphs", "roman"), paths, List.copyOf(rows), List.copyOf(skills),
				Collections.unmodifiableMap(byId));
	}

	private static Skill skill(JsonObject o) {
		List<Tag> tags = new ArrayList<>();
		JsonElement tagArray = o.get("tags");
		// A tags member that is not an array is ignored and leaves the list empty.
		if (tagArray != null && tagArray.isJsonArray())
			for (var t : tagArray.getAsJsonArray()) {
				var tag = t.getAsJsonObject();
				tags.add(new Tag(text(tag, "label", ""), text(tag, "value", "")));
			}
		JsonElement number = o.get("number");
		JsonElement castableFor = o.get("castableFor");
		return new Skill(
				text(o, "id", ""),
				text(o, "key", text(o, "id", "")),
				text(o, "title", text(o, "id", "")),
				text(o, "name", text(o, "id", "")),
				number == null || number.isJsonNull() ? null : number.getAsInt(),
				o.get("req").getAsInt(),
				text(o, "desc", ""),
				List.copyOf(tags),
				bool(o, "passive"),
				bool(o, "future"),
				bool(o, "castable"),
				bool(o, "assignable"),
				bool(o, "special"),
				castableFor == null || castableFor.isJsonNull() ? null : list(castableFor.getAsJsonArray()),
				nullableText(o, "alsoUnlockedBy"),
				nullableText(o, "gate"),
				nullableText(o, "pathOf"),
				nullableText(o, "note"),
				text(o, "showcase", ""));
	}

	private static String text(JsonObject o, String name, String fallback) {
		JsonElement value = o.get(name);
		// A JSON number is read as its text, so "id": 5 gives "5". An object or array value throws
		// instead.
		return value == null || value.isJsonNull() ? fallback : value.getAsString();
	}

	private static @Nullable String nullableText(JsonObject o, String name) {
		JsonElement value = o.get(name);
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	private static boolean bool(JsonObject o, String name) {
		JsonElement value = o.get(name);
		// Absent, JSON-null or false all read as false.
		return value != null && !value.isJsonNull() && value.getAsBoolean();
	}

	private static List<String> list(@Nullable JsonArray array) {
		List<String> out = new ArrayList<>();
		if (array != null)
			for (var element : array)
				out.add(element.getAsString());
		// Returns an immutable copy. A JSON-null element fails on getAsString and ends the load.
		return List.copyOf(out);
	}

	private static Map<String, String> strings(@Nullable JsonObject object) {
		Map<String, String> out = new LinkedHashMap<>();
		if (object != null)
			for (var entry : object.entrySet())
				out.put(entry.getKey(), entry.getValue().getAsString());
		return Collections.unmodifiableMap(out);
	}

	/** One label and value among a skill's tags, beside the skill's {@link Skill#desc() description}. */
	record Tag(String label, String value) {
	}

	/**
	 * One node. {@link #key()}, {@link #title()} and {@link #name()} fall back to {@link #id()} when the catalog leaves
	 * them out.
	 */
	record Skill(String id, String key, String title, String name, @Nullable Integer number, int req, String desc, List<Tag> tags, boolean passive, boolean future, boolean castable, boolean assignable, boolean special, @Nullable List<String> castableFor, @Nullable String alsoUnlockedBy, @Nullable String gate, @Nullable String pathOf, @Nullable String note, String showcase) {
	}

	/**
	 * One line of a tree. A plain row has only {@link #ids}; a row written as an object has a {@link #base} and its
	 * {@link #paths} instead.
	 */
	record Row(List<String> ids, @Nullable String base, List<String> paths) {
	}

	/**
	 * Tree keeps the tint as a three-element RGB int array. skill() returns null for an id the
	 * tree does not define.
	 */
	record Tree(String id, String label, String stat, int[] tint, String sigil, String glyphs, boolean paths, List<Row> rows, List<Skill> skills, Map<String, Skill> byId) {
		@Nullable
		Skill skill(String sid) {
			return byId.get(sid);
		}
	}

	record Tab(String id, String label, String icon, List<String> trees) {
	}

	/** One race's tabs and the gates its tree carries. */
	record Race(String id, String label, List<Tab> tabs, List<String> gates, @Nullable String note) {
	}

	/**
	 * labelQuincy is null when the page does not set it.
	 */
	record Page(String id, String label, @Nullable String labelQuincy, String icon) {
	}

	/** A seal sheet's geometry: {@code frames} tiles of {@code size} px, {@code columns} to a row. */
	record Sheet(int size, int frames, int columns) {
	}
}
