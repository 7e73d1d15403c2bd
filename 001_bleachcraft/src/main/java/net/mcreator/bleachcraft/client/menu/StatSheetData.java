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

/** The read side of the stat sheet's data, loaded from {@code stat_sheet/sheet.json}: the stats, races, sample bodies,
 *  icons, the emblem's geometry and the band size. */
final class StatSheetData {
	/**
	 * The stat sheet's path in the resource packs; the file must hold one JSON object at its root.
	 */
	static final Identifier SOURCE = Identifier.fromNamespaceAndPath("bleachcraft", "stat_sheet/sheet.json");
	final List<Stat> stats;
	final Map<String, Race> races;
	final Map<String, Sample> samples;
	final Map<String, String[]> icons;
	final Emblem emblem;
	final int bandCols;
	final int bandRows;

	/**
	 * Stats, races, samples, icons, emblem and band are all required; any missing section or
	 * required number throws and fails the whole load.
	 */
	private StatSheetData(JsonObject root) {
		List<Stat> statList = new ArrayList<>();
		for (var element : root.getAsJsonArray("stats")) {
			var s = element.getAsJsonObject();
			String label = text(s, "label", "");
			// The short label falls back to the already-defaulted label, so it is empty only when
			// both are absent.
			statList.add(new Stat(text(s, "id", ""), label, text(s, "short", label),
					"active".equals(text(s, "group", "")), text(s, "icon", ""),
					s.get("angle").getAsFloat(), text(s, "desc", "")));
		}
		this.stats = List.copyOf(statList);
		Map<String, Race> raceMap = new LinkedHashMap<>();
		for (var entry : root.getAsJsonObject("races").entrySet()) {
			var r = entry.getValue().getAsJsonObject();
			// The label falls back to the race's key.
			raceMap.put(entry.getKey(), new Race(entry.getKey(), text(r, "label", entry.getKey()), text(r, "mark", "")));
		}
		this.races = Collections.unmodifiableMap(raceMap);
		Map<String, Sample> sampleMap = new LinkedHashMap<>();
		for (var entry : root.getAsJsonObject("samples").entrySet())
			sampleMap.put(entry.getKey(), sample(entry.getValue().getAsJsonObject()));
		this.samples = Collections.unmodifiableMap(sampleMap);
		Map<String, String[]> iconMap = new LinkedHashMap<>();
		for (var entry : root.getAsJsonObject("icons").entrySet())
			iconMap.put(entry.getKey(), strings(entry.getValue().getAsJsonArray()).toArray(String[]::new));
		this.icons = Collections.unmodifiableMap(iconMap);
		this.emblem = emblem(root.getAsJsonObject("emblem"));
		var band = root.getAsJsonObject("band");
		this.bandCols = band.get("cols").getAsInt();
		this.bandRows = band.get("rows").getAsInt();
	}

	/**
	 * Same one-shot policy as the catalog: after one failure get never retries for the session.
	 */
	private static StatSheetData loaded;
	private static boolean failed;

	/** Loaded from the resource pack on first use; {@code null} if it is missing, which thereafter is never asked again. */
	static @Nullable StatSheetData get() {
		if (loaded == null && !failed) {
			try {
				Resource resource = Minecraft.getInstance().getResourceManager().getResource(SOURCE).orElse(null);
				if (resource == null)
					throw new IllegalStateException("missing " + SOURCE);
				try (InputStream stream = resource.open(); Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
					loaded = new StatSheetData(JsonParser.parseReader(reader).getAsJsonObject());
				}
			} catch (Exception exception) {
				failed = true;
				BleachcraftMod.LOGGER.error("Could not read the stat sheet data {}.", SOURCE, exception);
			}
		}
		return loaded;
	}

	@Nullable
	Stat stat(String id) {
		for (Stat stat : stats)
			if (stat.id().equals(id))
				return stat;
		return null;
	}

	private static Sample sample(JsonObject s) {
		// xp must hold at least two numbers: current first, then the maximum.
		JsonArray xp = s.getAsJsonArray("xp");
		// A vizard value that is not an object counts as absent and leaves the field null.
		var vizard = s.has("vizard") && s.get("vizard").isJsonObject() ? s.getAsJsonObject("vizard") : null;
		return new Sample(text(s, "name", ""), text(s, "clan", ""), text(s, "rank", ""),
				s.get("level").getAsInt(), xp.get(0).getAsInt(), xp.get(1).getAsInt(), s.get("soul").getAsInt(),
				numbers(s.getAsJsonObject("alloc")), numbers(s.getAsJsonObject("gear")),
				s.get("racePct").getAsDouble(), s.get("speed").getAsDouble(), s.get("reikaku").getAsDouble(),
				s.get("pressure").getAsDouble(), texts(s.getAsJsonObject("facts")),
				vizard == null ? null : texts(vizard));
	}

	private static Emblem emblem(JsonObject e) {
		List<Ring> rings = new ArrayList<>();
		for (var element : e.getAsJsonArray("rings")) {
			var r = element.getAsJsonObject();
			int[][] slots = new int[0][];
			// A ring without slots keeps the zero-length array, never null.
			if (r.has("slots")) {
				JsonArray list = r.getAsJsonArray("slots");
				slots = new int[list.size()][];
				for (int index = 0; index < list.size(); index++)
					slots[index] = ints(list.get(index).getAsJsonArray());
			}
			rings.add(new Ring(text(r, "name", ""), "polar".equals(text(r, "wrap", "")), r.get("innerRadius").getAsFloat(),
					r.get("rows").getAsInt(), r.get("cols").getAsInt(), r.get("cells").getAsInt(), r.get("cellWidth").getAsInt(),
					r.get("cellsPerStep").getAsInt(), r.get("direction").getAsInt(), slots));
		}
		Map<Integer, Ripple> flare = new LinkedHashMap<>();
		for (var entry : e.getAsJsonObject("flare").entrySet()) {
			var f = entry.getValue().getAsJsonObject();
			var ripple = f.getAsJsonObject("ripple");
			// Flare keys must be integer strings; any other key throws NumberFormatException and
			// fails the load.
			flare.put(Integer.parseInt(entry.getKey()), new Ripple(ripple.get("radius").getAsFloat(),
					ripple.get("alpha").getAsInt(), strings(f.getAsJsonArray("overlays"))));
		}
		var s = e.getAsJsonObject("sheen");
		JsonArray bandList = s.getAsJsonArray("bands");
		int[][] bands = new int[bandList.size()][];
		for (int index = 0; index < bandList.size(); index++)
			bands[index] = ints(bandList.get(index).getAsJsonArray());
		// origin must hold at least two numbers, x then y.
		int[] origin = ints(s.getAsJsonArray("origin"));
		Sheen sheen = new Sheen(s.get("period").getAsFloat(), s.get("duration").getAsFloat(), s.get("from").getAsInt(),
				s.get("to").getAsInt(), bands, ints(s.getAsJsonArray("colour")), s.get("alpha").getAsInt(), origin[0], origin[1]);
		var box = e.getAsJsonObject("box");
		// palette.rei and pulse.levels are both required arrays.
		return new Emblem(e.get("size").getAsInt(), ints(e.getAsJsonObject("palette").getAsJsonArray("rei")),
				List.copyOf(rings), ints(e.getAsJsonObject("pulse").getAsJsonArray("levels")),
				Collections.unmodifiableMap(flare), sheen, box.get("x").getAsInt(), box.get("y").getAsInt(),
				box.get("width").getAsInt(), box.get("height").getAsInt());
	}

	private static String text(JsonObject json, String name, String fallback) {
		JsonElement value = json.get(name);
		return value == null || value.isJsonNull() ? fallback : value.getAsString();
	}

	/**
	 * Unlike strings, a null array here throws, so every array read through it is required.
	 */
	private static int[] ints(JsonArray array) {
		int[] out = new int[array.size()];
		for (int index = 0; index < out.length; index++)
			out[index] = array.get(index).getAsInt();
		return out;
	}

	private static List<String> strings(@Nullable JsonArray array) {
		List<String> out = new ArrayList<>();
		if (array != null)
			for (var element : array)
				out.add(element.getAsString());
		return List.copyOf(out);
	}

	private static Map<String, Double> numbers(@Nullable JsonObject json) {
		Map<String, Double> out = new LinkedHashMap<>();
		if (json != null)
			for (var entry : json.entrySet())
				out.put(entry.getKey(), entry.getValue().getAsDouble());
		return Collections.unmodifiableMap(out);
	}

	private static Map<String, String> texts(@Nullable JsonObject json) {
		Map<String, String> out = new LinkedHashMap<>();
		if (json != null)
			for (var entry : json.entrySet()) {
				JsonElement value = entry.getValue();
				// A JSON null value becomes the empty string, so the facts keep every key in
				// order.
				out.put(entry.getKey(), value.isJsonNull() ? "" : value.getAsString());
			}
		return Collections.unmodifiableMap(out);
	}

	/** One {@code stats} row. {@link #shortLabel()} falls back to the label; {@link #active()} is set for the
	 *  {@code active} group. */
	record Stat(String id, String label, String shortLabel, boolean active, String icon, float angle, String desc) {
	}

	/** One {@code races} entry on the sheet, keyed by {@link #id()}. */
	record Race(String id, String label, String mark) {
	}

	/** One {@code samples} entry. {@link #vizard()} is null unless the entry has a {@code vizard} object; the
	 *  {@link #facts()} keep the file's order. */
	record Sample(String name, String clan, String rank, int level, int xp, int xpMax, int soul, Map<String, Double> alloc, Map<String, Double> gear, double racePct, double speed, double reikaku, double pressure, Map<String, String> facts, @Nullable Map<String, String> vizard) {
	}

	/** One {@code emblem.rings} row. {@link #polar()} is set when its {@code wrap} is {@code polar}; {@link #slots()}
	 *  is empty when the row has none. */
	record Ring(String name, boolean polar, float innerRadius, int rows, int cols, int cells, int cellWidth, int cellsPerStep, int direction, int[][] slots) {
	}

	/** One flare step's ripple: its {@link #radius()}, {@link #alpha()} and {@link #overlays()}. */
	record Ripple(float radius, int alpha, List<String> overlays) {
	}

	/** The emblem's sheen pass: its timing, the {@link #bands()} it crosses, its colour and alpha, and its origin. */
	record Sheen(float period, float duration, int from, int to, int[][] bands, int[] colour, int alpha, int originX, int originY) {
	}

	/** The emblem's shared geometry: {@link #size()}, the {@link #rei()} palette, its rings, pulse, flare, sheen and the
	 *  box rectangle. */
	record Emblem(int size, int[] rei, List<Ring> rings, int[] pulseLevels, Map<Integer, Ripple> flare, Sheen sheen, int boxX, int boxY, int boxWidth, int boxHeight) {
	}
}
