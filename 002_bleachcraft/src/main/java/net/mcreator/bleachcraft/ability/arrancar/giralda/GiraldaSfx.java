package net.mcreator.bleachcraft.ability.arrancar.giralda;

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

/**
 * Giralda sound cues: <em>when</em> each vocal / effect plays over a move.
 *
 * <p>Two kinds of chart live in {@code giralda_sfx.json}:</p>
 * <ul>
 *   <li>Per-clip cues under the top-level {@code "cues"} object, keyed by clip name and fired
 *       through {@link #playDue}.</li>
 *   <li>One-shot cues under any other top-level key (keys starting with {@code _} and
 *       {@code "note"} are skipped), fired through {@link #oneShot}.</li>
 * </ul>
 *
 * <p>Each cue is {@code [tick, name, volume]}: a tick offset from segment start at the server
 * clock. Object cues may carry {@code "tick"}, {@code "at"} or a legacy {@code "beat"} (minus an
 * optional {@code "lead"}, converted at 20 ticks per beat).</p>
 *
 * <p>A missing file, missing key, or unregistered sound is never an error: nothing plays.</p>
 */
public final class GiraldaSfx {

    /** Bundled cue sheet: {@code /assets/bleachcraft/giralda_sfx.json}. */
    public static final String RESOURCE = "/assets/bleachcraft/giralda_sfx.json";

    /** One sound trigger: fire {@code name} {@code tick} server ticks into the segment. */
    public record Cue(int tick, String name, float volume) {
    }

    /**
     * The whole sheet: per-clip segment cues and one-shot cues. Immutable; a sheet that cannot be
     * read yields {@link #EMPTY}.
     */
    public record Cues(Map<String, List<Cue>> clips, Map<String, List<Cue>> oneShots) {
        public static final Cues EMPTY =
                new Cues(Map.of(), Map.of());

        /** The cues pinned to a clip, in tick order; empty when the clip has none. */
        public List<Cue> clip(String clip) {
            List<Cue> list = clip == null ? null : clips.get(clip);
            return list == null ? List.of() : list;
        }

        /** A one-shot's cues, or empty when the id has none in the chart. */
        public List<Cue> oneShot(String id) {
            List<Cue> list = id == null ? null : oneShots.get(id);
            // A clip keyed by the same name also serves as a one-shot.
            if (list == null && id != null) list = clips.get(id);
            return list == null ? List.of() : list;
        }
    }

    /**
     * Two threads loading at once may each parse the sheet. Both results are equal and immutable,
     * so whichever write lands last simply stays.
     */
    private static volatile Cues CUES;

    private GiraldaSfx() {
    }

    /** The parsed sheet, loaded and cached on first use. */
    public static Cues cues() {
        Cues c = CUES;
        if (c != null) return c;
        // A missing or unreadable sheet is cached as EMPTY as well, so later calls do not re-read
        // it.
        Cues out = Cues.EMPTY;
        try (InputStream in = GiraldaSfx.class.getResourceAsStream(RESOURCE)) {
            if (in != null) out = parse(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception failure) {
            BleachcraftMod.LOGGER.warn("Giralda sound cues unreadable: {}", failure.toString());
        }
        CUES = out;
        return out;
    }

    /**
     * Parse a sheet. Per-clip cues live in a {@code "cues"} object; every other key that is not
     * metadata ({@code _}-prefixed or {@code "note"}) is a one-shot cue list. Malformed cues are
     * skipped.
     */
    public static Cues parse(Reader reader) {
        JsonElement root = JsonParser.parseReader(reader);
        if (root == null || !root.isJsonObject()) return Cues.EMPTY;
        Map<String, List<Cue>> clips = new LinkedHashMap<>();
        Map<String, List<Cue>> oneShots = new LinkedHashMap<>();
        for (var e : root.getAsJsonObject().entrySet()) {
            String id = e.getKey();
            // Metadata keys are dropped before the "cues" check, so "_cues" is ignored entirely.
            if (id.startsWith("_") || "note".equals(id)) continue;
            // A "cues" value that is not an object falls through to the one-shot branch under the
            // id "cues".
            if ("cues".equals(id) && e.getValue().isJsonObject()) {
                for (var c : e.getValue().getAsJsonObject().entrySet()) {
                    List<Cue> l = list(c.getValue());
                    // Clips whose cues are all malformed are left out, so clip() returns an empty
                    // list for them.
                    if (!l.isEmpty()) clips.put(c.getKey(), l);
                }
            } else {
                List<Cue> l = list(e.getValue());
                if (!l.isEmpty()) oneShots.put(id, l);
            }
        }
        return new Cues(Collections.unmodifiableMap(clips), Collections.unmodifiableMap(oneShots));
    }

    /**
     * Cues from one JSON value — one cue object/array, a list of them, or a bare name string
     * (shorthand for a cue at the segment start). Lists come back sorted by tick.
     */
    private static List<Cue> list(JsonElement value) {
        List<Cue> out = new ArrayList<>();
        if (value == null || value.isJsonNull()) return out;
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            out.add(new Cue(0, value.getAsString(), 1f));
        } else if (value.isJsonObject()) {
            Cue c = cue(value);
            if (c != null) out.add(c);
        } else if (value.isJsonArray()) {
            JsonArray array = value.getAsJsonArray();
            // An array starting with a number is a single [tick, name, ...] cue, not a list of cues.
            boolean single = array.size() >= 2 && array.get(0).isJsonPrimitive()
                    && array.get(0).getAsJsonPrimitive().isNumber();
            if (single) {
                Cue c = cue(array);
                if (c != null) out.add(c);
            } else {
                for (JsonElement element : array) {
                    Cue c = cue(element);
                    if (c != null) out.add(c);
                }
                // List.sort is stable, so cues sharing a tick keep their authored order. playDue
                // relies on this ascending order.
                out.sort((a, b) -> Integer.compare(a.tick(), b.tick()));
            }
        }
        return out;
    }

    /**
     * One cue: a {@code [tick, name]} / {@code [tick, name, volume]} array, an object carrying a
     * {@code "sound"} or {@code "name"} plus {@code "tick"}, {@code "at"} or {@code "beat"}, or a
     * bare name string. Null on anything malformed.
     */
    private static Cue cue(JsonElement e) {
        // Gson accessors throw on wrong types (an object read as a string, a non-numeric tick).
        // The catch below turns that into a skipped cue.
        try {
            if (e.isJsonArray()) {
                JsonArray a = e.getAsJsonArray();
                if (a.size() < 2) return null;
                // A non-primitive third element keeps the default volume of 1.
                float volume = a.size() >= 3 && a.get(2).isJsonPrimitive()
                        ? a.get(2).getAsFloat() : 1f;
                // The tick is rounded to the nearest whole tick, so 12.5 becomes 13.
                return new Cue((int) Math.round(a.get(0).getAsDouble()), a.get(1).getAsString(), volume);
            } else if (e.isJsonObject()) {
                JsonObject o = e.getAsJsonObject();
                // "sound" takes precedence when both "sound" and "name" are present.
                String name = o.has("sound") ? o.get("sound").getAsString()
                        : o.has("name") ? o.get("name").getAsString() : null;
                if (name == null || name.isEmpty()) return null;
                double tick;
                // Precedence is tick, then at, then beat. A cue with none of them fires at the
                // segment start.
                if (o.has("tick")) {
                    tick = o.get("tick").getAsDouble();
                } else if (o.has("at")) {
                    tick = o.get("at").getAsDouble();
                } else if (o.has("beat")) {
                    // Legacy beat authoring: 20 ticks per beat, offset by an optional lead.
                    tick = (o.get("beat").getAsDouble()
                            - (o.has("lead") ? o.get("lead").getAsDouble() : 0.0)) * 20.0;
                } else {
                    tick = 0.0;
                }
                float volume = o.has("volume") ? o.get("volume").getAsFloat() : 1f;
                // Beat 2 with lead 0.5 gives (2 − 0.5) × 20 = 30 ticks. A negative result is kept,
                // so such a cue fires on the first playDue call and also counts as a one-shot.
                return new Cue((int) Math.round(tick), name, volume);
            } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
                return new Cue(0, e.getAsString(), 1f);
            }
        } catch (RuntimeException ex) {
            // malformed cue — skip it
        }
        return null;
    }

    /**
     * Play one cue from {@code at}: resolve the sound (cached), play it positioned on {@code level}
     * ({@code npc} picks HOSTILE vs PLAYERS category). A null level/position/cue or an unknown
     * name is a no-op.
     */
    public static void play(ServerLevel level, Vec3 at, Cue cue, boolean npc) {
        if (level == null || at == null || cue == null) return;
        SoundEvent sound = sound(cue.name());
        if (sound == null) return;
        // A null source player excludes nobody, so every nearby player hears it. Pitch is fixed at
        // 1.
        level.playSound(null, at.x, at.y, at.z, sound,
                npc ? SoundSource.HOSTILE : SoundSource.PLAYERS, cue.volume(), 1f);
    }

    /** {@code true} when {@code clip} has any sound cue authored. */
    public static boolean hasClipCues(String clip) {
        return !cues().clip(clip).isEmpty();
    }

    /**
     * Fire every cue for {@code clip} whose tick has come due, returning the advanced cursor.
     * {@code played} is the caller-held cursor (the list is tick-sorted), {@code elapsed} the
     * segment-relative tick.
     */
    public static int playDue(ServerLevel level, Vec3 at, String clip, int played, int elapsed, boolean npc) {
        Cues cues = cues();
        List<Cue> list = cues.clip(clip);
        // A negative cursor is treated as 0.
        int i = Math.max(0, played);
        // Because the list is sorted, the loop stops at the first future cue. After a jump in
        // elapsed, every overdue cue fires in the same call.
        while (i < list.size() && elapsed >= list.get(i).tick()) {
            Cue cue = list.get(i);
            play(level, at, cue, npc);
            i++;
        }
        // With ticks [0, 10, 10, 25], played 1 and elapsed 12, indices 1 and 2 fire and 3 is
        // returned. A cursor already past the end comes back unchanged.
        return i;
    }

    /** Fire the one-shot cues authored for {@code id} that sit at or before tick 0. */
    public static void oneShot(ServerLevel level, Vec3 at, String id, boolean npc) {
        for (Cue cue : cues().oneShot(id)) {
            // Cues with a positive tick in a one-shot list never play through this method.
            if (cue.tick() <= 0) play(level, at, cue, npc);
        }
    }

    /** The registered {@link SoundEvent} for a chart name, cached on first use (a miss is NOT
     * cached, so a sound that registers later is picked up). A null/empty name or an unresolvable
     * id is null. */
    public static SoundEvent sound(String name) {
        if (name == null || name.isEmpty()) return null;
        Supplier<SoundEvent> supplier = SOUNDS.get(name);
        // A holder-backed supplier reads the holder on every call. An id-backed one returns the
        // event captured at lookup.
        if (supplier != null) return supplier.get();
        supplier = lookup(name);
        if (supplier == null) return null;
        // Only hits are stored. A concurrent put for the same name replaces one equivalent
        // supplier with another.
        SOUNDS.put(name, supplier);
        return supplier.get();
    }

    private static final Map<String, Supplier<SoundEvent>> SOUNDS =
            new ConcurrentHashMap<>();

    // The reflectively found sound holder map, probed once.
    private static volatile Map<String, ?> REGISTRY_MAP;
    private static volatile boolean registryMapLooked;

    /** Resolves a chart name through a bound holder in {@code BleachSounds.GIRALDA_SOUNDS} first,
     * then through the {@code bleachcraft:giralda_<name>} and {@code bleachcraft:<name>} registry ids. */
    private static Supplier<SoundEvent> lookup(String name) {
        Map<String, ?> registry = registryMap();
        if (registry != null) {
            Object g = registry.get(name);
            // An unbound holder is ignored, and lookup falls back to the registry ids.
            if (g instanceof DeferredHolder<?, ?> h && h.isBound()) return () -> (SoundEvent) h.get();
        }
        // The prefixed id is tried first, so "giralda_<name>" shadows a plain "<name>" sound.
        String[] candidates = {"giralda_" + name, name};
        for (String path : candidates) {
            try {
                // An invalid path character makes the identifier constructor throw. The catch
                // below only skips that candidate.
                Optional<SoundEvent> o = BuiltInRegistries.SOUND_EVENT.getOptional(
                        Identifier.fromNamespaceAndPath("bleachcraft", path));
                if (o.isPresent()) {
                    SoundEvent s = o.get();
                    return () -> s;
                }
            } catch (RuntimeException ignored) {
                // Malformed path — treat as unresolved for this candidate.
            }
        }
        return null;
    }

    /** Reflective handle on {@code BleachSounds.GIRALDA_SOUNDS}, probed only once; null when absent. */
    private static Map<String, ?> registryMap() {
        // REGISTRY_MAP is written before the flag, so a thread that sees the flag set also sees
        // the map. Concurrent first callers may both probe.
        if (registryMapLooked) return REGISTRY_MAP;
        try {
            Object field = Class.forName("net.mcreator.bleachcraft.registry.BleachSounds")
                    .getField("GIRALDA_SOUNDS").get(null);
            // Keys are not checked. A map with non-String keys just never matches a chart name.
            if (field instanceof Map<?, ?> map) REGISTRY_MAP = (Map<String, ?>) map;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // Registry map absent — fall through to the raw bleachcraft registry lookup only.
        }
        // Set even on failure, so a missing field is not probed again.
        registryMapLooked = true;
        return REGISTRY_MAP;
    }
}
