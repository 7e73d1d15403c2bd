package net.mcreator.bleachcraft.ability.hozukimaru;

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
 * Timed sound cues for Hozukimaru, read once from a JSON table on the classpath.
 */
public final class HozukimaruSfx {

    public static final String RESOURCE = "/assets/bleachcraft/hozukimaru_sfx.json";

    /** One timed sound: the tick it plays at, the sound name, its volume. */
    public record Cue(int tick, String name, float volume) {
    }

    /** The parsed table: cues per clip, plus named one-shots. Immutable once parsed. */
    public record Cues(Map<String, List<Cue>> clips, Map<String, List<Cue>> oneShots) {

        public static final Cues EMPTY = new Cues(Map.of(), Map.of());

        /** The cues for a clip, else those filed under the ability id. */
        public List<Cue> clip(String clip, String id) {
            List<Cue> cues = clips.get(clip);
            // The id fallback applies only when the clip has no entry of its own. A null id skips
            // it.
            if (cues == null && id != null) cues = clips.get(id);
            return cues == null ? List.of() : cues;
        }

        /** A named one-shot, else a clip of the same name. */
        public List<Cue> oneShot(String name) {
            List<Cue> cues = oneShots.get(name);
            if (cues == null && name != null) cues = clips.get(name);
            return cues == null ? List.of() : cues;
        }
    }

    private HozukimaruSfx() {
    }

    private static final Map<String, Supplier<SoundEvent>> SOUNDS = new ConcurrentHashMap<>();

    /** The loaded table. Immutable once built. */
    private static volatile Cues CUES;

    public static Cues cues() {
        // Lazy load without a lock. Two first callers may both parse, and the last write wins. A
        // missing or unreadable resource caches EMPTY, so the read is never retried.
        Cues table = CUES;
        if (table != null) return table;
        Cues loaded = Cues.EMPTY;
        try (InputStream in = HozukimaruSfx.class.getResourceAsStream(RESOURCE)) {
            if (in != null) loaded = parse(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            BleachcraftMod.LOGGER.warn("Hozukimaru sound cues unreadable: {}", e.toString());
        }
        return CUES = loaded;
    }

    /**
     * Parse the table. Top-level entries are one-shots, except the {@code note}/{@code _note} keys, which are skipped,
     * and a {@code cues} object, whose entries are clips. A cue is a bare name, a {@code [tick, name(, volume)]} array
     * or an object naming its {@code sound}/{@code name} and its {@code tick}, {@code at} or {@code beat}.
     */
    public static Cues parse(Reader reader) {
        JsonElement root = JsonParser.parseReader(reader);
        if (root == null || !root.isJsonObject()) return Cues.EMPTY;
        Map<String, List<Cue>> clips = new LinkedHashMap<>();
        Map<String, List<Cue>> oneShots = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject().entrySet()) {
            String key = entry.getKey();
            // These keys hold notes for people editing the file and never become one-shots.
            if ("note".equals(key) || "_note".equals(key)) continue;
            // The nested "cues" object holds the per-clip cue lists.
            if ("cues".equals(key) && entry.getValue().isJsonObject()) {
                for (Map.Entry<String, JsonElement> clip : entry.getValue().getAsJsonObject().entrySet()) {
                    List<Cue> beats = list(clip.getValue());
                    // Empty lists are left out so they do not block the fallbacks in clip() and
                    // oneShot().
                    if (!beats.isEmpty()) {
                        clips.put(clip.getKey(), beats);
                    }
                }
                continue;
            }
            List<Cue> beats = list(entry.getValue());
            if (!beats.isEmpty()) {
                oneShots.put(key, beats);
            }
        }
        return new Cues(Collections.unmodifiableMap(clips),
                Collections.unmodifiableMap(oneShots));
    }

    private static List<Cue> list(JsonElement value) {
        List<Cue> out = new ArrayList<>();
        if (value == null || value.isJsonNull()) return out;
        // A bare string is one cue at tick 0.
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            out.add(new Cue(0, value.getAsString(), 1f));
            return out;
        }
        if (value.isJsonObject()) {
            Cue spread = cue(value);
            if (spread != null) out.add(spread);
            return out;
        }
        if (!value.isJsonArray()) return out;
        JsonArray array = value.getAsJsonArray();
        // A single [tick, name...] array rather than a list of cues.
        if (array.size() >= 2 && array.get(0).isJsonPrimitive()
                && array.get(0).getAsJsonPrimitive().isNumber()) {
            Cue single = cue(array);
            if (single != null) out.add(single);
            return out;
        }
        for (JsonElement beat : array) {
            Cue cue = cue(beat);
            if (cue != null) out.add(cue);
        }
        // The sort is stable, so cues on the same tick keep their file order.
        out.sort((a, b) -> Integer.compare(a.tick(), b.tick()));
        return out;
    }

    private static Cue cue(JsonElement beat) {
        // Any malformed cue, such as a name that is not a string, yields null. Only that cue is
        // dropped and the rest of the list is kept.
        try {
            if (beat.isJsonArray()) {
                JsonArray pair = beat.getAsJsonArray();
                if (pair.size() < 2) return null;
                // [tick, name] or [tick, name, volume].
                float volume = pair.size() >= 3 && pair.get(2).isJsonPrimitive() ? pair.get(2).getAsFloat() : 1f;
                // Ticks are rounded, so 2.5 becomes 3.
                return new Cue((int) Math.round(pair.get(0).getAsDouble()), pair.get(1).getAsString(), volume);
            }
            if (beat.isJsonObject()) {
                JsonObject object = beat.getAsJsonObject();
                String name = object.has("sound") ? object.get("sound").getAsString()
                        : object.has("name") ? object.get("name").getAsString() : null;
                if (name == null || name.isEmpty()) return null;
                // "tick"/"at" are ticks; "beat" is in seconds, less an optional "lead", converted at 20 ticks a second.
                double tick;
                if (object.has("tick")) tick = object.get("tick").getAsDouble();
                else if (object.has("at")) tick = object.get("at").getAsDouble();
                else if (object.has("beat")) tick = (object.get("beat").getAsDouble()
                        - (object.has("lead") ? object.get("lead").getAsDouble() : 0D)) * 20D;
                else tick = 0D;
                float volume = object.has("volume") ? object.get("volume").getAsFloat() : 1f;
                return new Cue((int) Math.round(tick), name, volume);
            }
            if (beat.isJsonPrimitive() && beat.getAsJsonPrimitive().isString()) {
                return new Cue(0, beat.getAsString(), 1f);
            }
        } catch (RuntimeException badBeat) {
            return null;
        }
        return null;
    }

    /** Play one cue at a world point. Plays nothing for an unresolved name or a null argument. */
    public static void play(ServerLevel level, Vec3 at, Cue cue, boolean npc) {
        if (level == null || at == null || cue == null) return;
        SoundEvent event = sound(cue.name());
        if (event == null) return;
        // With a null player the sound goes to every nearby listener. NPC cues use the HOSTILE
        // category and player cues use PLAYERS.
        level.playSound(null, at.x, at.y, at.z, event, npc ? SoundSource.HOSTILE : SoundSource.PLAYERS,
                cue.volume(), 1f);
    }

    /**
     * Play a named one-shot: cues at tick 0 or earlier play now, the rest are handed to {@code schedule} with their
     * delay in ticks.
     */
    public static void playOneShot(ServerLevel level, Vec3 at, String name, BiConsumer<Integer, Runnable> schedule) {
        List<Cue> beats = cues().oneShot(name);
        for (Cue cue : beats) {
            // schedule is called only for positive ticks, so it may be null when every cue is at
            // tick 0 or earlier.
            if (cue.tick() <= 0) play(level, at, cue, false);
            else schedule.accept(cue.tick(), () -> play(level, at, cue, false));
        }
    }

    /**
     * The {@link SoundEvent} a cue name resolves to, or null. Unknown names are not cached, so a sound registered
     * later can still be found.
     */
    public static SoundEvent sound(String name) {
        if (name == null || name.isEmpty()) return null;
        Supplier<SoundEvent> cached = SOUNDS.get(name);
        if (cached != null) return cached.get();
        Supplier<SoundEvent> resolved = lookup(name);
        if (resolved == null) return null;
        // Two threads may both resolve and store the same name. Either supplier gives the same
        // result.
        SOUNDS.put(name, resolved);
        return resolved.get();
    }

    private static Supplier<SoundEvent> lookup(String name) {
        // Prefer the mod's own holder map; keep the holder so its current value is read each time.
        Map<String, ?> registry = registryMap();
        if (registry != null) {
            Object holder = registry.get(name);
            // An unbound holder is passed over and not cached, so it is tried again once bound.
            if (holder instanceof DeferredHolder<?, ?> deferred && deferred.isBound()) {
                return () -> (SoundEvent) deferred.get();
            }
        }
        // Then the sound registry under bleachcraft:, trying the Hozukimaru prefixes first.
        for (String candidate : new String[] {"hozukimaru_" + name, "hozuki_" + name, name}) {
            try {
                Optional<SoundEvent> sound = BuiltInRegistries.SOUND_EVENT.getOptional(
                        Identifier.fromNamespaceAndPath("bleachcraft", candidate));
                if (sound.isPresent()) {
                    SoundEvent resolved = sound.get();
                    return () -> resolved;
                }
            } catch (RuntimeException ignored) {
                // not a valid identifier path; try the next
            }
        }
        return null;
    }

    /** The shared sound map, looked up by reflection once. */
    private static volatile Map<String, ?> REGISTRY_MAP;

    private static volatile boolean registryMapLooked;

    @SuppressWarnings("unchecked")
    private static Map<String, ?> registryMap() {
        // REGISTRY_MAP is written before this flag, and both are volatile, so a reader that sees
        // the flag also sees the map. The lookup runs once even if it fails, though first callers
        // racing may each reflect.
        if (registryMapLooked) return REGISTRY_MAP;
        try {
            Object map = Class.forName("net.mcreator.bleachcraft.registry.BleachSounds")
                    .getField("HOZUKIMARU_SOUNDS").get(null);
            // A field that holds anything other than a Map leaves the map null, and lookup then
            // goes straight to the sound registry.
            if (map instanceof Map<?, ?> typed) REGISTRY_MAP = (Map<String, ?>) typed;
        } catch (ReflectiveOperationException | LinkageError absent) {
            // no such class or field; read as no map
        }
        registryMapLooked = true;
        return REGISTRY_MAP;
    }
}
