package net.mcreator.bleachcraft.ability.visionary;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Loads the Visionary cast timelines from the bundled JSON resource.
 * <p>
 * Local coords are (right, up, forward) from the caster; convert with {@code toWorld}.
 */
public final class VisionaryTimelines {

	public static final String RESOURCE = "/bleachcraft_visionary/timelines.json";

	public record Cast(String key, String move, String variant, int length, List<Event> events, JsonObject tracks) {

		/** Sample of a named track at a tick, clamped to the track's range. */
		public Vec3 track(String name, int tick) {
			if (tracks == null || !tracks.has(name) || !tracks.get(name).isJsonArray()) return null;
			JsonArray arr = tracks.getAsJsonArray(name);
			if (arr.isEmpty()) return null;
			// The tick is clamped to the track, so ticks before the start return the first sample
			// and ticks after the end return the last.
			JsonElement value = arr.get(Math.max(0, Math.min(arr.size() - 1, tick)));
			return value != null && value.isJsonArray()
					? new Vec3(value.getAsJsonArray().get(0).getAsDouble(), value.getAsJsonArray().get(1).getAsDouble(), value.getAsJsonArray().get(2).getAsDouble())
					: null;
		}
		/** Every event whose playback tick is {@code tick} (usually one; several may share a tick). */
		public List<Event> at(int tick) {
			List<Event> out = new ArrayList<>();
			for (Event e : events) if (e.tick() == tick) out.add(e);
			return out;
		}
	}

	public record Event(int tick, String type, JsonObject json) {
		public String str(String k, String dflt) { JsonElement e = json.get(k); return e != null && e.isJsonPrimitive() ? e.getAsString() : dflt; }
		public double num(String k, double dflt) { JsonElement e = json.get(k); return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsDouble() : dflt; }
		public boolean bool(String k, boolean dflt) { JsonElement e = json.get(k); return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : dflt; }
		public boolean has(String k) { return json.has(k) && !json.get(k).isJsonNull(); }
		/** Local [right,up,forward] triple. */
		public Vec3 vec(String k) { JsonElement e = json.get(k); return e != null && e.isJsonArray() && e.getAsJsonArray().size() == 3 ? new Vec3(e.getAsJsonArray().get(0).getAsDouble(), e.getAsJsonArray().get(1).getAsDouble(), e.getAsJsonArray().get(2).getAsDouble()) : null; }
		/** {@code scale}: a triple or a uniform number, else identity. */
		public Vec3 scale() { JsonElement e = json.get("scale"); if (e == null) return new Vec3(1, 1, 1); if (e.isJsonArray()) return vec("scale"); double s = e.getAsDouble(); return new Vec3(s, s, s); }
		/** Anchor named for the given field; {@code caster} when absent. */
		public String anchor(String field) { JsonElement a = json.get("anchor"); return (a != null && a.isJsonObject() && a.getAsJsonObject().has(field)) ? a.getAsJsonObject().get(field).getAsString() : "caster"; }
	}

	/**
	 * Volatile so that double-checked loading in all() publishes a fully built map.
	 */
	private static volatile Map<String, Cast> casts;

	private VisionaryTimelines() {}

	public static Map<String, Cast> all() {
		Map<String, Cast> c = casts;
		if (c != null) return c;
		synchronized (VisionaryTimelines.class) {
			// Loading happens once. Failure caches an empty map, so it is never retried.
			if (casts == null) casts = load();
			return casts;
		}
	}

	public static Cast get(String key) { return all().get(key); }

	/** The lookup key the runtime uses: move letter + rank suffix, e.g. {@code C_limitless}. */
	public static String key(char move, boolean enhanced, boolean limitless) {
		// For example, 'z' with enhanced gives "Z_enhanced". Limitless takes precedence over
		// enhanced.
		return Character.toUpperCase(move) + "_" + (limitless ? "limitless" : enhanced ? "enhanced" : "base");
	}

	private static Map<String, Cast> load() {
		try (InputStream in = VisionaryTimelines.class.getResourceAsStream(RESOURCE)) {
			if (in == null) {
				BleachcraftMod.LOGGER.warn("Visionary timelines missing: {}", RESOURCE);
				// A missing resource yields an empty map, so get() returns null for every key.
				return Map.of();
			}
			JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
			Map<String, Cast> out = new LinkedHashMap<>();
			for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("casts").entrySet()) {
				JsonObject c = entry.getValue().getAsJsonObject();
				List<Event> events = new ArrayList<>();
				for (JsonElement el : c.getAsJsonArray("events")) {
					JsonObject e = el.getAsJsonObject();
					events.add(new Event(e.get("tick").getAsInt(), e.get("type").getAsString(), e));
				}
				// The sort is stable, so events on the same tick keep their order from the file.
				events.sort((a, b) -> Integer.compare(a.tick(), b.tick()));
				out.put(entry.getKey(), new Cast(entry.getKey(), c.get("move").getAsString(),
						c.get("variant").getAsString(), c.get("length").getAsInt(),
						Collections.unmodifiableList(events), c.has("tracks") ? c.getAsJsonObject("tracks") : null));
			}
			return Collections.unmodifiableMap(out);
		} catch (Exception e) {
			BleachcraftMod.LOGGER.warn("Visionary timelines failed to load", e);
			return Map.of();
		}
	}

	/** Caster-local (right, up, forward) to world coordinates at the given yaw. */
	public static Vec3 toWorld(Vec3 feet, float yawDeg, Vec3 local) {
		double a = Math.toRadians(yawDeg);
		double fx = -Mth.sin((float) a), fz = Mth.cos((float) a);
		// Right is forward rotated 90 degrees. At yaw 0, forward is +Z and right is −X.
		double rx = -fz, rz = fx;
		// The forward component is subtracted, so a positive local Z lands behind the caster. The
		// cutscene default of −60 therefore sits 60 blocks in front.
		return new Vec3(feet.x + local.x * rx - local.z * fx, feet.y + local.y, feet.z + local.x * rz - local.z * fz);
	}

	/** A target-anchored local offset to world coordinates: the caster's frame placed at the target's feet. */
	public static Vec3 targetToWorld(Vec3 targetFeet, float yawDeg, Vec3 local) {
		return toWorld(targetFeet, yawDeg, local);
	}

	/**
	 * World yaw for a cast authored at the given lab yaw: the caster's yaw minus the lab yaw.
	 */
	public static float worldYaw(float casterYaw, double labYawDeg) { return casterYaw - (float) labYawDeg; }

	/**
	 * Local position of the last {@code mega_crater} event in the cutscene timeline, or a default
	 * offset when there is none.
	 */
	public static Vec3 cutsceneImpactLocal() {
		Vec3 local = new Vec3(0, 0, -60);
		Cast c = get("cutscene");
		// The last matching event wins.
		if (c != null) for (Event e : c.events()) if ("mega_crater".equals(e.type()) && e.vec("pos") != null) { local = e.vec("pos"); }
		return local;
	}

	public static Vec3 cutsceneImpactShift(Vec3 freezeFeet, float yaw, Vec3 impact) {
		if (freezeFeet == null || impact == null) return Vec3.ZERO;
		Vec3 authored = toWorld(freezeFeet, yaw, cutsceneImpactLocal());
		double dx = impact.x - authored.x, dz = impact.z - authored.z;
		// Shifts smaller than 0.01 blocks horizontally are treated as zero.
		return dx * dx + dz * dz < 1.0e-4 ? Vec3.ZERO : new Vec3(dx, 0, dz);
	}
}
