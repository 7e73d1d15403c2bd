/*
 * Loads Tigre sound cues once from a bundled JSON resource and plays them at a position. playDue
 * walks a clip's cue list with a cursor held by the caller, and oneShot plays a key's immediate
 * cues. The parser accepts strings, objects and arrays as cue shapes. Sound names are looked up
 * first in a registry map found by reflection, then in the built-in sound registry, and each hit
 * is cached by name.
 */
package net.mcreator.bleachcraft.ability.arrancar.tigre;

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
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class TigreSfx {
	public static final String RESOURCE = "/assets/bleachcraft/tigre_sfx.json";
	/**
	 * Stays null until the first cues() call. A missing or unreadable resource is cached as EMPTY
	 * and never retried.
	 */
	private static volatile Cues CUES;

	public record Cue(int tick, String name, float volume) {
	}

	/**
	 * clips comes from the entries of the top-level "cues" object; oneShots comes from every other
	 * top-level key.
	 */
	public record Cues(Map<String, List<Cue>> clips, Map<String, List<Cue>> oneShots) {
		public static final Cues EMPTY = new Cues(Map.of(), Map.of());

		public List<Cue> clip(String clip) {
			List<Cue> c = clip == null ? null : clips.get(clip);
			return c == null ? List.of() : c;
		}

		/**
		 * A key with no one-shot entry falls back to the clip of the same name.
		 */
		public List<Cue> oneShot(String key) {
			List<Cue> o = key == null ? null : oneShots.get(key);
			if (o == null && key != null)
				o = clips.get(key);
			return o == null ? List.of() : o;
		}
	}

	public static Cues cues() {
		Cues c = CUES;
		if (c != null)
			return c;
		Cues loaded = Cues.EMPTY;
		// Two threads calling at first use may each parse the resource; each stores its own
		// result, and the later write stays.
		try (InputStream in = TigreSfx.class.getResourceAsStream(RESOURCE)) {
			if (in != null)
				loaded = parse(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (Exception ex) {
			BleachcraftMod.LOGGER.warn("Tigre sound cues unreadable: {}", ex.toString());
		}
		CUES = loaded;
		return loaded;
	}

	public static Cues parse(Reader reader) {
		JsonElement root = JsonParser.parseReader(reader);
		// Any top-level value other than an object gives EMPTY. Keys that yield no cues are
		// dropped, and both maps keep insertion order and cannot be modified.
		if (root == null || !root.isJsonObject())
			return Cues.EMPTY;
		Map<String, List<Cue>> clips = new LinkedHashMap<>();
		Map<String, List<Cue>> oneShots = new LinkedHashMap<>();
		for (Map.Entry<String, JsonElement> e : root.getAsJsonObject().entrySet()) {
			String key = e.getKey();
			// Keys starting with "_" and "note" are annotations, not cues
			if (key.startsWith("_") || "note".equals(key))
				continue;
			// A "cues" value that is not an object falls through and is stored as a one-shot under
			// the key "cues".
			if ("cues".equals(key) && e.getValue().isJsonObject()) {
				for (Map.Entry<String, JsonElement> c : e.getValue().getAsJsonObject().entrySet()) {
					List<Cue> list = list(c.getValue());
					if (!list.isEmpty())
						clips.put(c.getKey(), list);
				}
				continue;
			}
			List<Cue> list = list(e.getValue());
			if (!list.isEmpty())
				oneShots.put(key, list);
		}
		return new Cues(Collections.unmodifiableMap(clips), Collections.unmodifiableMap(oneShots));
	}

	/**
	 * A bare string becomes one cue at tick 0 with volume 1. An object or a number-led array
	 * becomes one cue. Any other array is read element by element, skipping entries that fail to
	 * parse, and then sorted by tick.
	 */
	private static List<Cue> list(JsonElement value) {
		List<Cue> out = new ArrayList<>();
		if (value == null || value.isJsonNull())
			return out;
		if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
			out.add(new Cue(0, value.getAsString(), 1f));
			return out;
		}
		if (value.isJsonObject()) {
			Cue c = cue(value);
			if (c != null)
				out.add(c);
			return out;
		}
		if (!value.isJsonArray())
			return out;
		JsonArray array = value.getAsJsonArray();
		// An array starting with a number is a single [tick, name, volume] cue
		if (array.size() >= 2 && array.get(0).isJsonPrimitive() && array.get(0).getAsJsonPrimitive().isNumber()) {
			Cue c = cue(array);
			if (c != null)
				out.add(c);
			return out;
		}
		for (JsonElement e : array) {
			Cue c = cue(e);
			if (c != null)
				out.add(c);
		}
		out.sort((a, b) -> Integer.compare(a.tick(), b.tick()));
		return out;
	}

	/**
	 * An array reads as tick, name and optional volume; [12.6,"roar",0.8] gives tick 13. An object
	 * takes "sound" before "name", and "tick", then "at", then "beat" in seconds less "lead". For
	 * example, beat 2.5 with lead 0.25 gives 2.25 × 20 = 45 ticks. A wrong type throws and yields
	 * null, so one bad entry does not drop its neighbours.
	 */
	private static Cue cue(JsonElement e) {
		try {
			if (e.isJsonArray()) {
				JsonArray a = e.getAsJsonArray();
				if (a.size() < 2)
					return null;
				float volume = a.size() >= 3 && a.get(2).isJsonPrimitive() ? a.get(2).getAsFloat() : 1f;
				return new Cue((int) Math.round(a.get(0).getAsDouble()), a.get(1).getAsString(), volume);
			}
			if (e.isJsonObject()) {
				JsonObject o = e.getAsJsonObject();
				String name = o.has("sound") ? o.get("sound").getAsString() : o.has("name") ? o.get("name").getAsString() : null;
				if (name == null || name.isEmpty())
					return null;
				double tick;
				if (o.has("tick"))
					tick = o.get("tick").getAsDouble();
				else if (o.has("at"))
					tick = o.get("at").getAsDouble();
				else if (o.has("beat"))
					tick = (o.get("beat").getAsDouble() - (o.has("lead") ? o.get("lead").getAsDouble() : 0.0)) * 20.0;
				else
					tick = 0.0;
				float volume = o.has("volume") ? o.get("volume").getAsFloat() : 1f;
				return new Cue((int) Math.round(tick), name, volume);
			}
			if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString())
				return new Cue(0, e.getAsString(), 1f);
		} catch (RuntimeException ignored) {
		}
		return null;
	}

	public static void play(ServerLevel level, Vec3 at, Cue cue, boolean npc) {
		if (level == null || at == null || cue == null)
			return;
		SoundEvent sound = sound(cue.name());
		if (sound == null)
			return;
		// The null player argument sends the sound to every nearby player; NPC cues use the
		// hostile category, and pitch is fixed at 1.
		level.playSound(null, at.x, at.y, at.z, sound, npc ? SoundSource.HOSTILE : SoundSource.PLAYERS, cue.volume(), 1f);
	}

	public static boolean hasClipCues(String clip) {
		return !cues().clip(clip).isEmpty();
	}

	/**
	 * For example, with cues at ticks 0, 10 and 30, a cursor of 1 and elapsed 12, only the tick-10
	 * cue plays and 2 is returned. The caller must store that result as the next cursor; a
	 * negative cursor counts as 0.
	 */
	public static int playDue(ServerLevel level, Vec3 at, String clip, int played, int elapsed, boolean npc) {
		List<Cue> list = cues().clip(clip);
		int i = Math.max(0, played);
		while (i < list.size() && elapsed >= list.get(i).tick()) {
			play(level, at, list.get(i), npc);
			i++;
		}
		return i;
	}

	public static void oneShot(ServerLevel level, Vec3 at, String key, boolean npc) {
		for (Cue cue : cues().oneShot(key)) {
			// Only cues at tick 0 or earlier play; later ticks in a one-shot list are ignored
			// here.
			if (cue.tick() <= 0)
				play(level, at, cue, npc);
		}
	}

	/**
	 * Only successful lookups are cached, so an unknown name is looked up again on every call.
	 */
	private static final Map<String, Supplier<SoundEvent>> SOUNDS = new ConcurrentHashMap<>();

	public static SoundEvent sound(String name) {
		if (name == null || name.isEmpty())
			return null;
		Supplier<SoundEvent> cached = SOUNDS.get(name);
		if (cached != null)
			return cached.get();
		Supplier<SoundEvent> found = lookup(name);
		if (found == null)
			return null;
		SOUNDS.put(name, found);
		return found.get();
	}

	private static Supplier<SoundEvent> lookup(String name) {
		Map<String, ?> map = registryMap();
		if (map != null) {
			Object holder = map.get(name);
			// A holder is used only once it is bound; an unbound holder falls through to the
			// built-in registry.
			if (holder instanceof DeferredHolder<?, ?> d && d.isBound())
				return () -> (SoundEvent) d.get();
		}
		// For a name like "roar", bleachcraft:tigre_roar is tried before bleachcraft:roar. A name
		// that is not a valid identifier path throws, and the next candidate is tried.
		for (String path : new String[]{"tigre_" + name, name}) {
			try {
				Optional<SoundEvent> event = BuiltInRegistries.SOUND_EVENT.getOptional(Identifier.fromNamespaceAndPath("bleachcraft", path));
				if (event.isPresent()) {
					SoundEvent sound = event.get();
					return () -> sound;
				}
			} catch (RuntimeException ignored) {
			}
		}
		return null;
	}

	private static volatile Map<String, ?> REGISTRY_MAP;
	/**
	 * Set after the first attempt whatever its outcome, so the reflective lookup is not repeated
	 * once it has finished.
	 */
	private static volatile boolean registryMapLooked;

	// Looked up reflectively so this class works whether or not the sound registry class is present
	private static Map<String, ?> registryMap() {
		if (registryMapLooked)
			return REGISTRY_MAP;
		// If the class, the field or a map value is missing, REGISTRY_MAP stays null and lookup
		// goes straight to the built-in registry.
		try {
			Object value = Class.forName("net.mcreator.bleachcraft.registry.BleachSounds").getField("TIGRE_SOUNDS").get(null);
			if (value instanceof Map<?, ?> m)
				REGISTRY_MAP = (Map<String, ?>) m;
		} catch (ReflectiveOperationException | LinkageError ignored) {
		}
		registryMapLooked = true;
		return REGISTRY_MAP;
	}

	private TigreSfx() {
	}
}
