package net.mcreator.bleachcraft.ability.shinso;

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
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Shinso sound cues, read from {@code /assets/bleachcraft/shinso_sfx.json}.
 *
 * <p><b>Two cue styles.</b>
 * <ul>
 *   <li><b>Clip cues</b> live under the {@code "cues"} object, keyed by the clip they score.</li>
 *   <li><b>One-shot cues</b> are every other top-level key except {@code "note"} and
 *       {@code "_note"}.</li>
 * </ul>
 *
 * <p>A bad entry only ever silences its own cue. A cue name resolves through the
 * {@code SHINSO_SOUNDS} registry map first, then through the built-in sound registry.</p>
 */
public final class ShinsoSfx {
    /**
     * Absolute classpath path. Class.getResourceAsStream resolves it from the resource root, not
     * from this package.
     */
    public static final String RESOURCE = "/assets/bleachcraft/shinso_sfx.json";

    /** One-shot keys a caller can ask {@link #playOneShot} for; a missing entry plays nothing. */
    public static final String WINDOW_OPEN = "window_open";
    public static final String WINDOW_CLOSE = "window_close";
    public static final String WINDOW_SHOT = "window_shot";
    public static final String SHOVE = "shove";
    public static final String SLAM = "slam";
    public static final String SLIVER = "sliver";

    /** Lead on the rhythm glint, in whole beats. */
    public static final int GLINT_LEAD = 1;

    /** One cue: the sound {@code name}, played {@code tick} ticks in, at {@code volume}. */
    public record Cue(int tick, String name, float volume) {}

    /** Parsed JSON: clip cues by clip name, one-shots by key, immutable either way. */
    public record Cues(Map<String, List<Cue>> clips, Map<String, List<Cue>> oneShots) {
        /**
         * Shared fallback for a missing or unreadable file. Map.of maps are immutable, so every
         * caller can safely share this one instance.
         */
        public static final Cues EMPTY = new Cues(Map.of(), Map.of());

        /** Cues for a clip: the exact clip first, then {@code id}, else nothing. */
        public List<Cue> clip(String clip, String id) {
            // A null clip skips straight to the id fallback. hasClipCues passes a null id, so for
            // it only an exact clip entry counts.
            List<Cue> found = clip == null ? null : clips.get(clip);
            if (found == null && id != null) found = clips.get(id);
            return found == null ? List.of() : found;
        }

        public List<Cue> oneShot(String key) {
            // A null key never reaches either map and yields an empty list, so playOneShot plays
            // nothing.
            List<Cue> found = key == null ? null : oneShots.get(key);
            // No dedicated one-shot: fall back to a clip cue of that name.
            if (found == null && key != null) found = clips.get(key);
            return found == null ? List.of() : found;
        }
    }

    /**
     * Volatile, so a Cues set on one thread is fully visible to others. Two first callers may both
     * parse the file, and the last store wins.
     */
    private static volatile Cues CUES;

    private ShinsoSfx() {}

    // ---- Loading ------------------------------------------------------------------------

    /** Parsed JSON, read once; a missing or unparseable file yields {@link Cues#EMPTY}. */
    public static Cues cues() {
        Cues c = CUES;
        if (c != null) return c;
        Cues out = Cues.EMPTY;
        // A missing resource, a read failure or malformed JSON all leave EMPTY. That result is
        // cached, so the file is never re-read.
        try (InputStream in = ShinsoSfx.class.getResourceAsStream(RESOURCE)) {
            if (in != null) out = parse(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception failure) {
            BleachcraftMod.LOGGER.warn("Shinso sound cues unreadable: {}", failure.toString());
        }
        CUES = out;
        return out;
    }

    /** True when a {@code shinso_} clip has cues of its own. */
    public static boolean hasClipCues(String clip) {
        // Passes a null id, so a fallback entry under another name never makes a clip count as
        // having cues.
        return clip != null && clip.startsWith("shinso_") && !cues().clip(clip, null).isEmpty();
    }

    /** Parse cue JSON; malformed individual entries are skipped, never fatal. */
    public static Cues parse(Reader reader) {
        // Gson throws on malformed JSON. cues() catches that, but direct callers of parse must
        // handle it themselves.
        JsonElement root = JsonParser.parseReader(reader);
        if (root == null || !root.isJsonObject()) return Cues.EMPTY;
        // LinkedHashMap keeps the file's key order for iteration.
        Map<String, List<Cue>> clips = new LinkedHashMap<>();
        Map<String, List<Cue>> oneShots = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject().entrySet()) {
            String key = e.getKey();
            if ("note".equals(key) || "_note".equals(key)) continue;
            // A "cues" key whose value is not an object falls through to the else branch and
            // becomes a one-shot named "cues".
            if ("cues".equals(key) && e.getValue().isJsonObject()) {
                for (Map.Entry<String, JsonElement> c : e.getValue().getAsJsonObject().entrySet()) {
                    List<Cue> list = list(c.getValue());
                    // Empty lists are not stored, so Cues.clip can still fall back to the id and
                    // oneShot to a clip.
                    if (!list.isEmpty()) clips.put(c.getKey(), list);
                }
            } else {
                List<Cue> list = list(e.getValue());
                if (!list.isEmpty()) oneShots.put(key, list);
            }
        }
        return new Cues(Collections.unmodifiableMap(clips), Collections.unmodifiableMap(oneShots));
    }

    private static List<Cue> list(JsonElement value) {
        List<Cue> out = new ArrayList<>();
        // Null or JSON null yields no cue rather than an error.
        if (value == null || value.isJsonNull()) return out;
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            out.add(new Cue(0, value.getAsString(), 1.0f)); // bare name: the start of the clip
        } else if (value.isJsonObject()) {
            Cue cue = cue(value);
            if (cue != null) out.add(cue);
        } else if (!value.isJsonArray()) {
        } else { // an array starting with a number is one [tick, "name", volume] cue; otherwise a cue list
            JsonArray array = value.getAsJsonArray();
            // ["12", "x"] starts with a string, so it is read as a list of cues, not as one cue. A
            // one-element numeric array also goes to the list branch; its number entry yields
            // nothing.
            if (array.size() >= 2 && array.get(0).isJsonPrimitive()
                    && array.get(0).getAsJsonPrimitive().isNumber()) {
                Cue cue = cue(array);
                if (cue != null) out.add(cue);
            } else for (JsonElement e : array) {
                Cue cue = cue(e);
                if (cue != null) out.add(cue);
            }
            // Sorted by tick so cues fire in time order. List.sort is stable, so cues with equal
            // ticks keep file order.
            out.sort((a, b) -> Integer.compare(a.tick(), b.tick()));
        }
        return out;
    }

    /** One cue: {@code [tick, "name", volume]}, {@code {"tick"|"at"|"beat", "sound"|"name", "volume"}} or a bare name. */
    private static Cue cue(JsonElement e) {
        try {
            if (e.isJsonArray()) {
                JsonArray a = e.getAsJsonArray();
                if (a.size() < 2) return null;
                // A non-primitive volume defaults to 1.0. A non-numeric string throws and drops
                // the cue.
                float volume = a.size() >= 3 && a.get(2).isJsonPrimitive()
                        ? a.get(2).getAsFloat() : 1.0f;
                // The tick is rounded, not truncated: 12.5 becomes 13 and 12.4 becomes 12.
                return new Cue((int) Math.round(a.get(0).getAsDouble()), a.get(1).getAsString(), volume);
            }
            if (e.isJsonObject()) {
                JsonObject o = e.getAsJsonObject();
                String name = o.has("sound") ? o.get("sound").getAsString()
                        : o.has("name") ? o.get("name").getAsString() : null;
                if (name == null || name.isEmpty()) return null;
                double tick; // "beat" minus an optional "lead" is in seconds, 20 ticks each
                // Precedence is tick, then at, then beat. Worked example: beat 2.5 with lead 0.5
                // gives (2.5 - 0.5) * 20 = 40 ticks.
                if (o.has("tick")) tick = o.get("tick").getAsDouble();
                else if (o.has("at")) tick = o.get("at").getAsDouble();
                else if (o.has("beat"))
                    tick = (o.get("beat").getAsDouble() - (o.has("lead") ? o.get("lead").getAsDouble() : 0.0)) * 20.0;
                else tick = 0.0;
                float volume = o.has("volume") ? o.get("volume").getAsFloat() : 1.0f;
                return new Cue((int) Math.round(tick), name, volume);
            }
            if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
                return new Cue(0, e.getAsString(), 1.0f); // bare name, the start of the clip
            }
        } catch (RuntimeException ignored) {
            // One malformed entry never silences the rest.
        }
        return null;
    }

    // ---- Playing ------------------------------------------------------------------------

    /** Play one cue at {@code at} (server side). */
    public static void play(ServerLevel level, Vec3 at, Cue cue) {
        // Any null argument makes this a no-op, so scheduled runnables can call it blindly.
        if (level == null || at == null || cue == null) return;
        SoundEvent sound = sound(cue.name());
        if (sound == null) return; // unknown sound: silent, never fatal
        // A null player in playSound sends the sound to every nearby player. Pitch is always 1.0.
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, cue.volume(), 1.0f);
    }

    /**
     * Plays the one-shot cues for {@code key}: those at tick 0 or earlier at once, the rest
     * handed to {@code later} with their tick delay.
     */
    public static void playOneShot(ServerLevel level, Vec3 at, String key,
            BiConsumer<Integer, Runnable> later) {
        for (Cue cue : cues().oneShot(key)) {
            // Zero and negative ticks both play at once. Only positive delays reach later.
            if (cue.tick() <= 0) play(level, at, cue);
            else later.accept(cue.tick(), () -> play(level, at, cue));
        }
    }

    // ---- Name resolution ----------------------------------------------------------------

    /** Cached supplier per cue name. */
    private static final Map<String, Supplier<SoundEvent>> SOUNDS = new ConcurrentHashMap<>();
    private static volatile Map<String, ?> REGISTRY_MAP;
    private static volatile boolean registryMapLooked;

    public static SoundEvent sound(String name) {
        if (name == null || name.isEmpty()) return null;
        // A cached supplier for a registry holder calls get() on every play. Built-in entries
        // return the captured event.
        Supplier<SoundEvent> cached = SOUNDS.get(name);
        if (cached != null) return cached.get();
        Supplier<SoundEvent> found = lookup(name);
        if (found == null) return null; // not cached, so a later lookup may still find it
        SOUNDS.put(name, found);
        return found.get();
    }

    private static Supplier<SoundEvent> lookup(String name) {
        // The mod's map takes precedence over the built-in registry. An unbound holder falls
        // through to the built-in lookup.
        Map<String, ?> map = registryMap();
        if (map != null) {
            Object holder = map.get(name);
            if (holder instanceof DeferredHolder<?, ?> deferred && deferred.isBound()) {
                return () -> (SoundEvent) deferred.get();
            }
        }
        // Built-in fallback: a bleachcraft sound named "shinso_" + name, then name itself.
        for (String id : new String[]{"shinso_" + name, name}) {
            try {
                Optional<SoundEvent> holder = BuiltInRegistries.SOUND_EVENT
                        .getOptional(Identifier.fromNamespaceAndPath("bleachcraft", id));
                if (holder.isPresent()) {
                    SoundEvent built = holder.get();
                    return () -> built;
                }
            } catch (RuntimeException ignored) {
            }
        }
        return null;
    }

    /** {@code SHINSO_SOUNDS}, read once by reflection. */
    @SuppressWarnings("unchecked")
    private static Map<String, ?> registryMap() {
        // Set only after the attempt, even a failed one, so reflection runs at most once per
        // successful check. REGISTRY_MAP is written before the volatile flag, so any reader that
        // sees the flag true also sees the map.
        if (registryMapLooked) return REGISTRY_MAP;
        try {
            Object value = Class.forName("net.mcreator.bleachcraft.registry.BleachSounds")
                    .getField("SHINSO_SOUNDS").get(null);
            // A field that is not a Map leaves REGISTRY_MAP null, and only built-in sounds are
            // used.
            if (value instanceof Map<?, ?> map) REGISTRY_MAP = (Map<String, ?>) map;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // Unreachable registry class: built-in sounds only.
        }
        registryMapLooked = true;
        return REGISTRY_MAP;
    }
}
