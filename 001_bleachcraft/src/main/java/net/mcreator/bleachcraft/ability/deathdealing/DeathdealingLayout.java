/*
 * Loads a bundled JSON layout once and answers typed lookups by export name and dotted path,
 * falling back to defaults the caller supplies. root parses the resource lazily under a lock.
 * resolved caches each export and path result, misses included, so repeat lookups skip the tree
 * walk.
 */
package net.mcreator.bleachcraft.ability.deathdealing;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;

/** Reads VFX tuning values from the bundled deathdealing layout JSON. */
public final class DeathdealingLayout {
	private static final String PATH = "/assets/bleachcraft/vfx/deathdealing_layout.json";
	private static JsonObject root;

	private DeathdealingLayout() {}

	/**
	 * A missing resource throws IllegalStateException out of this method and leaves root null, so
	 * the next call tries again; a read failure is logged and cached as an empty object.
	 */
	public static synchronized JsonObject root() {
		if (root == null) {
			try (InputStream in = DeathdealingLayout.class.getResourceAsStream(PATH)) {
				if (in == null) throw new IllegalStateException("missing " + PATH);
				root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
			} catch (IOException ex) {
				BleachcraftMod.LOGGER.error("Deathdealing layout unreadable", ex);
				root = new JsonObject();
			}
		}
		return root;
	}

	public static JsonObject get(String export) {
		JsonElement e = root().get(export);
		// An absent or non-object export yields a fresh empty object, so lookups under it simply
		// miss.
		return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
	}

	public static float num(String export, String path, float fallback) {
		JsonElement e = resolved(export, path);
		return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsFloat() : fallback;
	}

	/**
	 * Returns the fallback only when the value is absent or not an array; an empty array gives an
	 * empty result.
	 */
	public static float[] nums(String export, String path, float... fallback) {
		JsonElement e = resolved(export, path);
		if (e == null || !e.isJsonArray()) return fallback;
		JsonArray a = e.getAsJsonArray();
		float[] out = new float[a.size()];
		for (int i = 0; i < out.length; i++) out[i] = a.get(i).getAsFloat();
		return out;
	}

	/**
	 * Reads "#RRGGBB" from the first six hex digits into channels from 0 to 1, so "#FF8000" gives
	 * 1.0, about 0.502 and 0.0; any other value uses the fallback integer the same way.
	 */
	public static float[] rgb(String export, String path, int fallback) {
		JsonElement e = resolved(export, path);
		int rgb = fallback;
		if (e != null && e.isJsonPrimitive() && e.getAsString().startsWith("#") && e.getAsString().length() >= 7) {
			try { rgb = Integer.parseInt(e.getAsString().substring(1, 7), 16); } catch (NumberFormatException ignored) {}
		}
		return new float[] { ((rgb >> 16) & 0xFF) / 255.0F, ((rgb >> 8) & 0xFF) / 255.0F, (rgb & 0xFF) / 255.0F };
	}

	private static final java.util.Map<String, java.util.Map<String, JsonElement>> RESOLVED = new java.util.concurrent.ConcurrentHashMap<>();
	/**
	 * Marks a cached miss, since the concurrent map cannot hold null.
	 */
	private static final JsonElement MISSING = new JsonObject();

	private static JsonElement resolved(String export, String path) {
		java.util.Map<String, JsonElement> byPath = RESOLVED.computeIfAbsent(export, key -> new java.util.concurrent.ConcurrentHashMap<>());
		JsonElement value = byPath.get(path);
		if (value == null) {
			JsonElement found = at(get(export), path);
			value = found == null ? MISSING : found;
			byPath.put(path, value);
		}
		return value == MISSING ? null : value;
	}

	/**
	 * Walks dot-separated keys and returns null once a step lands on a non-object, so "a.b" on
	 * {"a": 3} gives null.
	 */
	public static JsonElement at(JsonObject object, String path) {
		JsonElement current = object;
		for (String part : path.split("\\.")) {
			if (current == null || !current.isJsonObject()) return null;
			current = current.getAsJsonObject().get(part);
		}
		return current;
	}
}
