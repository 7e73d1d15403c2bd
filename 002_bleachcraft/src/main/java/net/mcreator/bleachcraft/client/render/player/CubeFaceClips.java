package net.mcreator.bleachcraft.client.render.player;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;

/**
 * Reads the cube heads' face-expression clips out of
 * {@code assets/bleachcraft/geckolib/animations/cube_head_faces.animation.json} and samples them
 * per bone.
 *
 * <p>Keys marked {@code catmullrom} are blended as Catmull-Rom control points, all other keys
 * linearly; looping clips wrap their time, other clips hold their ends.
 *
 * <p>Positions stay in Blockbench units and rotations in degrees. A missing file or bone means
 * "at rest".
 */
public final class CubeFaceClips {
	static final Identifier FILE = Identifier.fromNamespaceAndPath("bleachcraft",
			"geckolib/animations/cube_head_faces.animation.json");

	/** Current clips by animation name; empty until loaded or when the file could not be read. */
	private static volatile Map<String, Clip> clips = Map.of();

	private CubeFaceClips() {
	}

	public static Clip get(String name) {
		// Null for an unknown name, and for every name before the first load.
		return clips.get(name);
	}

	/** One bone's local offset: position in Blockbench units, rotation in degrees. */
	public record Pose(float px, float py, float pz, float rx, float ry, float rz) {
		public static final Pose REST = new Pose(0, 0, 0, 0, 0, 0);
	}

	/** One key: target values plus whether it asks for Catmull-Rom blending. */
	record Key(float time, float x, float y, float z, boolean smooth) {
	}

	public record Clip(String name, float length, boolean loop,
			Map<String, Key[]> position, Map<String, Key[]> rotation) {

		/** Sample one bone channel pair at a position in seconds. Wraps loop clips, holds the ends. */
		public Pose pose(String bone, float seconds) {
			Key[] p = position.get(bone), r = rotation.get(bone);
			// Returns the shared REST instance, which the renderer compares by identity to skip
			// bones without channels.
			if (p == null && r == null) {
				return Pose.REST;
			}
			// Floor-based wrap keeps the time in [0, length) even for negative input. For example,
			// length 2 and seconds -0.5 give 1.5. Clips that don't loop, and clips with a zero
			// length, pass the time through unchanged, and sample() then holds their end keys.
			float t = loop && length > 0 ? (float) (seconds - Math.floor(seconds / length) * length) : seconds;
			float[] pos = sample(p, t);
			float[] rot = sample(r, t);
			return new Pose(pos[0], pos[1], pos[2], rot[0], rot[1], rot[2]);
		}
	}

	/** The three channels of one channel at time `t`, interpolating between the bracketing keys.
	 * Catmull-Rom on every segment whose either end asks for it, linear otherwise; clamped at the
	 * ends. */
	static float[] sample(Key[] keys, float t) {
		// A bone that has only one of the two channels gets zeros for the other.
		if (keys == null || keys.length == 0) {
			return new float[3];
		}
		if (t <= keys[0].time()) {
			return values(keys[0]);
		}
		for (int i = 0; i + 1 < keys.length; i++) {
			Key a = keys[i], b = keys[i + 1];
			if (t <= b.time()) {
				// Two keys with the same time give u = 1, so the later key wins and there is no
				// division by zero.
				float u = b.time() > a.time() ? (t - a.time()) / (b.time() - a.time()) : 1f;
				float[] from = values(a), to = values(b);
				float[] v = new float[3];
				if (a.smooth() || b.smooth()) {
					// Neighbouring keys shape the curve; at the ends the end key stands in for them.
					float[] p0 = values(keys[Math.max(0, i - 1)]);
					float[] p3 = values(keys[Math.min(keys.length - 1, i + 2)]);
					for (int k = 0; k < 3; k++) {
						v[k] = catmullRom(p0[k], from[k], to[k], p3[k], u);
					}
				} else {
					for (int k = 0; k < 3; k++) {
						v[k] = from[k] + (to[k] - from[k]) * u;
					}
				}
				return v;
			}
		}
		// Past the last key, its values are held.
		return values(keys[keys.length - 1]);
	}

	/** The uniform Catmull-Rom interpolant between the middle points: the curve passes through
	 * `p1` and `p2`. */
	private static float catmullRom(float p0, float p1, float p2, float p3, float u) {
		float u2 = u * u, u3 = u2 * u;
		// At u = 0 this returns p1, and at u = 1 it returns p2. For points 0, 0, 10, 10 at u = 0.5
		// it gives 0.5 * (5 + 7.5 - 2.5) = 5.
		return 0.5f * (2f * p1 + (p2 - p0) * u + (2f * p0 - 5f * p1 + 4f * p2 - p3) * u2 + (3f * p1 - p0 - 3f * p2 + p3) * u3);
	}

	private static float[] values(Key key) {
		return new float[] {key.x(), key.y(), key.z()};
	}

	/** Parse the Blockbench file into clips by animation name. */
	static Map<String, Clip> parse(JsonObject file) {
		Map<String, Clip> out = new HashMap<>();
		for (Map.Entry<String, JsonElement> entry : file.getAsJsonObject("animations").entrySet()) {
			JsonObject anim = entry.getValue().getAsJsonObject();
			JsonElement loop = anim.get("loop");
			Map<String, Key[]> position = new HashMap<>(), rotation = new HashMap<>();
			for (Map.Entry<String, JsonElement> bone : anim.getAsJsonObject("bones").entrySet()) {
				JsonObject channels = bone.getValue().getAsJsonObject();
				if (channels.has("position")) {
					position.put(bone.getKey(), keys(channels.getAsJsonObject("position")));
				}
				if (channels.has("rotation")) {
					rotation.put(bone.getKey(), keys(channels.getAsJsonObject("rotation")));
				}
			}
			// Loop is on only for a JSON boolean true; any other value counts as not looping. A
			// missing animation_length throws, and prepare() turns that into an empty map.
			out.put(entry.getKey(), new Clip(entry.getKey(), anim.get("animation_length").getAsFloat(),
					loop != null && loop.isJsonPrimitive() && loop.getAsJsonPrimitive().isBoolean() && loop.getAsBoolean(),
					Map.copyOf(position), Map.copyOf(rotation)));
		}
		return Map.copyOf(out);
	}

	private static Key[] keys(JsonObject channel) {
		List<Key> keys = new ArrayList<>();
		for (Map.Entry<String, JsonElement> entry : channel.entrySet()) {
			JsonObject key = entry.getValue().getAsJsonObject();
			JsonArray vector = key.getAsJsonArray("vector");
			JsonElement mode = key.get("lerp_mode");
			// Key times come from the channel's property names, so a name that is not a number
			// throws NumberFormatException.
			keys.add(new Key(Float.parseFloat(entry.getKey()), vector.get(0).getAsFloat(),
					vector.get(1).getAsFloat(), vector.get(2).getAsFloat(),
					mode != null && "catmullrom".equals(mode.getAsString())));
		}
		// sample() walks the keys in order, so they must be ascending by time whatever order the
		// JSON lists them in.
		keys.sort((a, b) -> Float.compare(a.time(), b.time()));
		return keys.toArray(Key[]::new);
	}

	/** Hook the Blockbench file into client resource reload. */
	static void addReloadListener(AddClientReloadListenersEvent event) {
		event.addListener(Identifier.fromNamespaceAndPath("bleachcraft", "cube_face_clips"),
				new SimplePreparableReloadListener<Map<String, Clip>>() {
			@Override protected Map<String, Clip> prepare(ResourceManager resources, ProfilerFiller profiler) {
				try (Reader reader = resources.getResourceOrThrow(FILE).openAsReader()) {
					return parse(JsonParser.parseReader(reader).getAsJsonObject());
				} catch (Exception e) {
					BleachcraftMod.LOGGER.warn("Could not load the cube face clips; faces stay at rest", e);
					return Map.of();
				}
			}
			@Override protected void apply(Map<String, Clip> prepared, ResourceManager resources,
					ProfilerFiller profiler) {
				// The whole map is swapped through the volatile field, so readers see either the
				// old set or the new set, never a mix.
				clips = prepared;
			}
		});
	}
}
