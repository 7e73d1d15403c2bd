/*
 * Loads authored root-motion trajectories for melee animations from a bundled JSON resource once,
 * during class initialization, into an immutable map keyed by name. Each clip keeps position keys
 * sorted by time, converted from 16 units per block into blocks. Callers can sample a smoothed
 * position at a time, take the displacement between two times rotated into world space by yaw, or
 * ask whether the clip drives vertical motion at a time. Any load or validation failure is
 * rethrown as IllegalStateException during class initialization, so the first use of the class
 * fails.
 */
package net.mcreator.bleachcraft.combat.melee;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Runtime immutable table of the authored root trajectories loaded from the bundled resource. */
public final class ZanpakutoRootMotion {
	/**
	 * Filled once in static initialization; get returns null for an animation name that has no
	 * clip.
	 */
	private static final Map<String, Clip> CLIPS = load();

	private ZanpakutoRootMotion() {
	}

	public static Clip get(String animation) {
		return CLIPS.get(animation);
	}

	public static Map<String, Clip> clips() {
		return CLIPS;
	}

	/** Position in block units. */
	public record Vector(double x, double y, double z) {
		public Vector subtract(Vector other) {
			return new Vector(x - other.x, y - other.y, z - other.z);
		}

		/** Rotates around the world Y axis by the given yaw. */
		public Vector world(double yawDegrees) {
			double yaw = Math.toRadians(yawDegrees);
			double sin = Math.sin(yaw);
			double cos = Math.cos(yaw);
			// Example: yaw 0 gives (-x, y, -z), and yaw 90 gives (z, y, -x); y is never changed.
			return new Vector(-x * cos + z * sin, y, -x * sin - z * cos);
		}
	}

	public record Key(double time, Vector value) {
	}

	public record Clip(double duration, int hitTick, List<Key> keys) {
		public Clip {
			// The copy isolates the clip from later changes to the caller's list. The hit tick
			// must lie within 0 to ceil(duration × 20) ticks, so a 0.5 second clip allows hit
			// ticks 0 to 10.
			keys = List.copyOf(keys);
			if (keys.size() < 2 || duration <= 0.0 || hitTick < 0 || hitTick > Math.ceil(duration * 20.0))
				throw new IllegalArgumentException("Invalid authored melee trajectory");
		}

		public Vector sample(double seconds) {
			// Samples outside the key range clamp to the end keys; the scan below relies on keys
			// sorted by time, which load guarantees.
			if (seconds <= keys.getFirst().time())
				return keys.getFirst().value();
			if (seconds >= keys.getLast().time())
				return keys.getLast().value();
			// The scan always stops, because here the last key's time is greater than seconds.
			int right = 1;
			while (keys.get(right).time() < seconds)
				right++;
			Key a = keys.get(right - 1);
			Key b = keys.get(right);
			double t = (seconds - a.time()) / (b.time() - a.time());
			// Outer control points clamp at the ends, so the first and last segments reuse their
			// endpoint as the missing neighbour.
			Vector before = keys.get(Math.max(0, right - 2)).value();
			Vector after = keys.get(Math.min(keys.size() - 1, right + 1)).value();
			return new Vector(
					catmull(before.x(), a.value().x(), b.value().x(), after.x(), t),
					catmull(before.y(), a.value().y(), b.value().y(), after.y(), t),
					catmull(before.z(), a.value().z(), b.value().z(), after.z(), t));
		}

		public Vector increment(double fromSeconds, double toSeconds, double yawDegrees) {
			// Takes the local displacement between the two sampled positions and then rotates it.
			// Summing consecutive per-tick increments therefore adds up to the clip's total
			// displacement for a fixed yaw.
			return sample(toSeconds).subtract(sample(fromSeconds)).world(yawDegrees);
		}

		public boolean controlsHeight(double seconds) {
			int first = -1;
			int last = -1;
			for (int index = 1; index < keys.size(); index++) {
				// A y change above 1e-5 blocks between adjacent keys marks that segment as
				// vertical.
				if (Math.abs(keys.get(index).value().y() - keys.get(index - 1).value().y()) > 1.0e-5) {
					if (first < 0)
						first = Math.max(0, index - 2);
					last = Math.min(keys.size() - 1, index + 1);
				}
			}
			// The window is half-open, and a clip whose y never changes never controls height.
			// Example: y values 0, 0, 1, 1, 1 at times 0 to 4 give first 0 and last 3, so this is
			// true for 0 ≤ seconds < 3.
			return first >= 0 && seconds >= keys.get(first).time() && seconds < keys.get(last).time();
		}
	}

	static double catmull(double p0, double p1, double p2, double p3, double t) {
		// Uniform Catmull-Rom spline: it returns p1 at t = 0 and p2 at t = 1, with p0 and p3
		// shaping the tangents.
		return 0.5 * ((2.0 * p1) + (-p0 + p2) * t + (2.0 * p0 - 5.0 * p1 + 4.0 * p2 - p3) * t * t + (-p0 + 3.0 * p1 - 3.0 * p2 + p3) * t * t * t);
	}

	private static Map<String, Clip> load() {
		String path = "/assets/bleachcraft/zanpakuto_root_motion.json";
		try (InputStream stream = ZanpakutoRootMotion.class.getResourceAsStream(path)) {
			if (stream == null)
				throw new IllegalStateException("Missing " + path);
			JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
			// Only version 1 at 16 units per block is accepted, because the division below
			// hard-codes 16.
			if (root.get("format_version").getAsInt() != 1 || root.get("units_per_block").getAsDouble() != 16.0)
				throw new IllegalStateException("Unsupported authored melee motion format");
			Map<String, Clip> clips = new LinkedHashMap<>();
			for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("clips").entrySet()) {
				JsonObject clip = entry.getValue().getAsJsonObject();
				List<Key> keys = new ArrayList<>();
				// Frame times come from the JSON keys as strings; the keys are sorted afterwards,
				// so file order does not matter.
				for (Map.Entry<String, JsonElement> frame : clip.getAsJsonObject("position").entrySet()) {
					JsonArray vector = frame.getValue().getAsJsonObject().getAsJsonArray("vector");
					keys.add(new Key(Double.parseDouble(frame.getKey()), new Vector(
							vector.get(0).getAsDouble() / 16.0,
							vector.get(1).getAsDouble() / 16.0,
							vector.get(2).getAsDouble() / 16.0)));
				}
				keys.sort(Comparator.comparingDouble(Key::time));
				clips.put(entry.getKey(), new Clip(clip.get("animation_length").getAsDouble(), clip.get("hit_tick").getAsInt(), keys));
			}
			// Fewer than seven clips fails the load.
			if (clips.size() < 7)
				throw new IllegalStateException("Expected the seven Zanpakuto trajectories");
			return Map.copyOf(clips);
		} catch (Exception exception) {
			throw new IllegalStateException("Cannot load " + path, exception);
		}
	}
}
