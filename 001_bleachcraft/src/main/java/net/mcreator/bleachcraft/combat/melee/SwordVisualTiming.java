/*
 * Maps a runtime clock in seconds to authored animation seconds for each named clip, using
 * piecewise-linear interpolation over paired "runtime" and "source" arrays read from a JSON
 * "clips" object. The static entry point remaps only clip names that start with "shikai_combo_".
 * On the first such call it parses the bundled resource into a shared instance and then reuses it
 * until clear() drops it. Other names, and names missing from the table, get the input time back
 * unchanged.
 */
package net.mcreator.bleachcraft.combat.melee;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.Identifier;

/** Configuration-backed timing model mapping runtime sword clocks to authored time. */
public final class SwordVisualTiming {
	/**
	 * Used only to name the resource in the load failure message.
	 */
	private static final Identifier RESOURCE = Identifier.fromNamespaceAndPath("bleachcraft", "animations/sword_visual_timing.json");
	/**
	 * Built by the first shikai combo lookup and set back to null by clear(), which makes the next
	 * lookup reload the file.
	 */
	private static SwordVisualTiming cached;

	/**
	 * Per-clip breakpoint arrays, checked in the constructor to be equal in length, at least two
	 * long, strictly rising in runtime and never falling in authored time.
	 */
	private final Map<String, Mapping> clips = new HashMap<>();

	public SwordVisualTiming(JsonObject source) {
		source.getAsJsonObject("clips").entrySet().forEach(entry -> {
			JsonObject value = entry.getValue().getAsJsonObject();
			double[] runtime = values(value, "runtime");
			double[] authored = values(value, "source");
			if (runtime.length < 2 || runtime.length != authored.length)
				throw new IllegalArgumentException("Invalid sword clock: " + entry.getKey());
			// Strictly rising runtime keeps the divisor in sample non-zero; authored time may hold
			// flat between breakpoints but may not go backwards.
			for (int i = 1; i < runtime.length; i++)
				if (runtime[i] <= runtime[i - 1] || authored[i] < authored[i - 1])
					throw new IllegalArgumentException("Nonmonotonic sword clock: " + entry.getKey());
			clips.put(entry.getKey(), new Mapping(runtime, authored));
		});
	}

	/** Linear, monotone mapping from runtime seconds to authored seconds. */
	public double sample(String clip, double seconds) {
		Mapping map = clips.get(clip);
		if (map == null)
			return seconds;
		// Times before the first breakpoint clamp to the first authored value, and times past the
		// last clamp to the last one.
		if (seconds <= map.runtime[0])
			return map.source[0];
		for (int i = 1; i < map.runtime.length; i++) {
			if (seconds <= map.runtime[i]) {
				// Example: runtime [0, 1] and source [0, 0.5] at 0.4 seconds give fraction 0.4 and
				// a result of 0.2 authored seconds.
				double fraction = (seconds - map.runtime[i - 1]) / (map.runtime[i] - map.runtime[i - 1]);
				return map.source[i - 1] + fraction * (map.source[i] - map.source[i - 1]);
			}
		}
		return map.source[map.source.length - 1];
	}

	/** Maps the Shikai combo clocks to authored time; all other clips retain real time. */
	public static double authoredSeconds(String clip, double seconds) {
		// Non-combo clips return before the resource is touched, so they never trigger a load.
		if (!clip.startsWith("shikai_combo_"))
			return seconds;
		if (cached == null) {
			// A missing resource makes requireNonNull throw NullPointerException, which is not the
			// IOException caught below.
			try (InputStreamReader reader = new InputStreamReader(Objects.requireNonNull(
					SwordVisualTiming.class.getResourceAsStream("/assets/bleachcraft/animations/sword_visual_timing.json")),
					StandardCharsets.UTF_8)) {
				cached = new SwordVisualTiming(JsonParser.parseReader(reader).getAsJsonObject());
			} catch (IOException e) {
				throw new IllegalStateException("Cannot load " + RESOURCE, e);
			}
		}
		return cached.sample(clip, seconds);
	}

	/**
	 * The next shikai combo lookup re-reads and re-validates the resource.
	 */
	public static void clear() {
		cached = null;
	}

	/**
	 * Copies the named JSON array element by element; a non-numeric element throws from
	 * getAsDouble.
	 */
	private static double[] values(JsonObject object, String key) {
		JsonArray array = object.getAsJsonArray(key);
		double[] values = new double[array.size()];
		for (int i = 0; i < values.length; i++)
			values[i] = array.get(i).getAsDouble();
		return values;
	}

	private record Mapping(double[] runtime, double[] source) {}
}
