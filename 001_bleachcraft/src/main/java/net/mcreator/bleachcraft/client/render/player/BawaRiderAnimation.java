/*
 * Loads the braced and rested rider idle clips from a bundled GeckoLib animation JSON once, during
 * class initialization, and samples a bone pose from either one at any time. Loading runs load →
 * constructor → track → vector. It rejects a clip that does not loop at exactly 2.4 seconds, a key
 * time outside the clip, a non-linear easing, a malformed vector or a non-finite number, so a bad
 * resource fails class initialization. sample picks a clip, wraps the clock into the loop and
 * linearly interpolates every bone's position, rotation and scale, converting rotation to radians.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import net.minecraft.world.phys.Vec3;

/** Loads the authored Bawa Bawa rider idle clips and samples them with linear interpolation. */
public final class BawaRiderAnimation {
	public static final String RESOURCE = "assets/bleachcraft/geckolib/animations/ride_bawa_bawa.animation.json";
	/**
	 * DURATION and RESOURCE are compile-time constants, so both already hold their values when
	 * load runs here during static initialization.
	 */
	public static final BawaRiderAnimation INSTANCE = load();
	public static final double DURATION = 2.4D;

	/**
	 * Clip name to bone name to keyframe tracks; both levels are immutable copies built in the
	 * constructor.
	 */
	private final Map<String, Map<String, Tracks>> clips;

	public record BonePose(Vec3 translation, Vec3 rotation, Vec3 scale) {}

	private record Tracks(
			NavigableMap<Double, Vec3> translation,
			NavigableMap<Double, Vec3> rotation,
			NavigableMap<Double, Vec3> scale) {}

	private BawaRiderAnimation(JsonObject document) {
		Map<String, Map<String, Tracks>> parsed = new LinkedHashMap<>();
		JsonObject animations = document.getAsJsonObject("animations");
		for (String name : new String[] {
				"bawa_bawa_riding_idle_braced",
				"bawa_bawa_riding_idle_rested"
		}) {
			JsonObject clip = animations.getAsJsonObject(name);
			// Each clip must exist, have loop set to true and an animation_length exactly equal to
			// DURATION, so one modulo in sample fits both clips.
			if (clip == null || !clip.get("loop").getAsBoolean()
					|| clip.get("animation_length").getAsDouble() != DURATION) {
				throw new IllegalArgumentException("Invalid authored rider clip " + name);
			}
			Map<String, Tracks> bones = new LinkedHashMap<>();
			for (Map.Entry<String, JsonElement> entry :
					clip.getAsJsonObject("bones").entrySet()) {
				JsonObject bone = entry.getValue().getAsJsonObject();
				bones.put(entry.getKey(), new Tracks(
						track(bone.get("position"), Vec3.ZERO),
						track(bone.get("rotation"), Vec3.ZERO),
						track(bone.get("scale"), new Vec3(1, 1, 1))));
			}
			parsed.put(name, Map.copyOf(bones));
		}
		this.clips = Map.copyOf(parsed);
	}

	public Map<String, BonePose> sample(boolean braced, double seconds) {
		if (!Double.isFinite(seconds))
			throw new IllegalArgumentException("Non-finite rider clock");
		// Negative clocks clamp to 0, and 5.0 seconds wraps to 5.0 % 2.4 = 0.2.
		double time = Math.max(0.0D, seconds) % DURATION;
		Map<String, BonePose> pose = new LinkedHashMap<>();
		clips.get("bawa_bawa_riding_idle_" + (braced ? "braced" : "rested"))
				.forEach((name, tracks) -> {
					// X and Y rotations are negated and Z kept before the degrees-to-radians
					// conversion, so (10, 20, 30) becomes (−10, −20, 30) · π/180.
					Vec3 rotation = sample(tracks.rotation, time);
					pose.put(name, new BonePose(
							sample(tracks.translation, time),
							new Vec3(-rotation.x, -rotation.y, rotation.z)
									.scale(Math.PI / 180.0D),
							sample(tracks.scale, time)));
				});
		return Map.copyOf(pose);
	}

	/**
	 * A missing channel becomes a single key at time 0 holding fallback, and a bare array or
	 * number becomes a single constant key. An object is read as time-string → vector, or
	 * time-string → {easing, vector}; the TreeMap sorts keys numerically for floor and ceiling
	 * lookups.
	 */
	private static NavigableMap<Double, Vec3> track(JsonElement value, Vec3 fallback) {
		TreeMap<Double, Vec3> result = new TreeMap<>();
		if (value == null) {
			result.put(0.0D, fallback);
		} else if (value.isJsonArray() || value.isJsonPrimitive()) {
			result.put(0.0D, vector(value));
		} else {
			for (Map.Entry<String, JsonElement> entry :
					value.getAsJsonObject().entrySet()) {
				// A key that is not a number makes parseDouble throw NumberFormatException, and
				// key times outside 0..DURATION are rejected.
				double time = Double.parseDouble(entry.getKey());
				if (!Double.isFinite(time) || time < 0.0D || time > DURATION)
					throw new IllegalArgumentException("Invalid rider key time");
				JsonElement point = entry.getValue();
				if (point.isJsonObject()) {
					JsonObject key = point.getAsJsonObject();
					if (key.has("easing") && !"linear".equals(key.get("easing").getAsString()))
						throw new IllegalArgumentException("Unsupported rider easing");
					// If the keyframe object has no vector entry, point becomes null and vector()
					// rejects it.
					point = key.get("vector");
				}
				result.put(time, vector(point));
			}
		}
		if (result.isEmpty())
			throw new IllegalArgumentException("Empty rider animation track");
		return Collections.unmodifiableNavigableMap(result);
	}

	/**
	 * A single number becomes a uniform vector, so a scale of 2 gives (2, 2, 2).
	 */
	private static Vec3 vector(JsonElement value) {
		if (value == null)
			throw new IllegalArgumentException("Missing rider vector");
		if (value.isJsonPrimitive()) {
			double number = value.getAsDouble();
			if (!Double.isFinite(number))
				throw new IllegalArgumentException("Invalid rider number");
			return new Vec3(number, number, number);
		}
		JsonArray array = value.getAsJsonArray();
		if (array.size() != 3)
			throw new IllegalArgumentException("Invalid rider vector length");
		Vec3 result = new Vec3(array.get(0).getAsDouble(), array.get(1).getAsDouble(),
				array.get(2).getAsDouble());
		if (!Double.isFinite(result.x) || !Double.isFinite(result.y)
				|| !Double.isFinite(result.z))
			throw new IllegalArgumentException("Invalid rider vector");
		return result;
	}

	/**
	 * With keys 0 → (0,0,0) and 1.2 → (10,0,0), time 0.6 gives (5,0,0). Times before the first key
	 * take its value, times after the last key hold the last value, and an exact key match returns
	 * that key.
	 */
	private static Vec3 sample(NavigableMap<Double, Vec3> track, double time) {
		Map.Entry<Double, Vec3> before = track.floorEntry(time);
		Map.Entry<Double, Vec3> after = track.ceilingEntry(time);
		if (before == null)
			return track.firstEntry().getValue();
		if (after == null || after.getKey().equals(before.getKey()))
			return before.getValue();
		return before.getValue().lerp(after.getValue(),
				(time - before.getKey()) / (after.getKey() - before.getKey()));
	}

	/**
	 * A missing resource throws IllegalArgumentException, while an IOException on close is wrapped
	 * in ExceptionInInitializerError.
	 */
	private static BawaRiderAnimation load() {
		try (InputStream stream = BawaRiderAnimation.class.getClassLoader()
				.getResourceAsStream(RESOURCE)) {
			if (stream == null)
				throw new IllegalArgumentException("Missing " + RESOURCE);
			return new BawaRiderAnimation(JsonParser.parseReader(new InputStreamReader(
					stream, StandardCharsets.UTF_8)).getAsJsonObject());
		} catch (IOException failure) {
			throw new ExceptionInInitializerError(failure);
		}
	}
}
