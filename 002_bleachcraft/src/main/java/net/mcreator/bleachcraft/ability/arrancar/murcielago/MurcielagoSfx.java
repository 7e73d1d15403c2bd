/*
 * Holds Murciélago's sound table and per-clip cue lists, loaded lazily from a JSON resource on the
 * first call to sounds or cues. If that resource is absent or fails to parse, the built-in
 * defaults and an empty cue map are used. Sound keys resolve to registry sound events, which are
 * cached once found. playDue walks a clip's cues, sorted by time, from an index the caller keeps,
 * playing each cue as its tick is reached. Both maps are set together at the end of a synchronized
 * load, and later calls read them without locking.
 */
package net.mcreator.bleachcraft.ability.arrancar.murcielago;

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
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Murciélago's sound table: a sound per key, and per clip a list of timed
 *  cues that refer to those keys. */
public final class MurcielagoSfx {

    /**
     * on is taken from the JSON and defaults to "clip" when absent; the built-in table uses
     * "clip", "hit" and "blast".
     */
    public record Sound(String key, String event, float pitch, float gain, String on) {}
    public record Cue(double t, String key) {
        /**
         * t goes through MurcielagoMoves.tick; playDue compares the current tick against this
         * result.
         */
        public int tick() { return MurcielagoMoves.tick(t); }
    }

    /** Fallback table: used whenever the data file is missing or unreadable.
     *  (key, event, pitch, gain, on). */
    static final Map<String, Sound> DEFAULTS = defaults();

    private MurcielagoSfx() {}

    /**
     * Both fields are assigned only at the end of load; volatile makes the finished maps visible
     * to other threads.
     */
    private static volatile Map<String, Sound> SOUNDS;
    private static volatile Map<String, List<Cue>> CUES;
    /**
     * Caches only successful lookups, so a name that is not found is looked up again on the next
     * call.
     */
    private static final Map<String, SoundEvent> EVENTS = new ConcurrentHashMap<>();

    public static Map<String, Sound> sounds() {
        // Checked without the lock; load checks again before doing any work.
        if (SOUNDS == null) load();
        return SOUNDS;
    }

    public static Sound sound(String key) {
        return key == null ? null : sounds().get(key);
    }

    public static List<Cue> cues(String clipKey) {
        if (CUES == null) load();
        // A null or unknown clip key gives an empty list, never null.
        List<Cue> cues = clipKey == null ? null : CUES.get(clipKey);
        return cues == null ? List.of() : cues;
    }

    private static synchronized void load() {
        // Checked again under the lock so the table is only loaded once.
        if (SOUNDS != null && CUES != null) return;
        // Starts from the defaults and no cues; each parsed section replaces its value only if it
        // parses.
        Map<String, Sound> sounds = DEFAULTS;
        Map<String, List<Cue>> cues = Map.of();
        // A missing resource gives a null stream, leaving the defaults and the empty cue map in
        // place.
        try (InputStream in = MurcielagoSfx.class.getResourceAsStream("/assets/bleachcraft/murcielago_moves.json")) {
            if (in != null) {
                JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                // A non-empty "sounds" object replaces the whole default table, so a key that is
                // only in the defaults is no longer found; an empty object keeps the defaults.
                if (root.has("sounds") && root.get("sounds").isJsonObject()) {
                    Map<String, Sound> m = new LinkedHashMap<>();
                    for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("sounds").entrySet()) {
                        JsonObject s = e.getValue().getAsJsonObject();
                        // event, pitch and gain are required; if any is missing, the exception
                        // goes to the catch below and the defaults remain.
                        m.put(e.getKey(), new Sound(e.getKey(), s.get("event").getAsString(),
                                s.get("pitch").getAsFloat(), s.get("gain").getAsFloat(),
                                s.has("on") ? s.get("on").getAsString() : "clip"));
                    }
                    if (!m.isEmpty()) sounds = Collections.unmodifiableMap(m);
                }
                if (root.has("clipSounds") && root.get("clipSounds").isJsonObject()) {
                    Map<String, List<Cue>> m = new LinkedHashMap<>();
                    for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("clipSounds").entrySet()) {
                        List<Cue> list = new ArrayList<>();
                        for (JsonElement c : e.getValue().getAsJsonArray()) {
                            // Each cue is a two-element array: time first, then sound key.
                            list.add(new Cue(c.getAsJsonArray().get(0).getAsDouble(),
                                    c.getAsJsonArray().get(1).getAsString()));
                        }
                        // Sorting by time lets playDue stop at the first cue that is not yet due.
                        list.sort((a, b) -> Double.compare(a.t(), b.t()));
                        m.put(e.getKey(), List.copyOf(list));
                    }
                    cues = Collections.unmodifiableMap(m);
                }
            }
        } catch (Exception e) {
            BleachcraftMod.LOGGER.warn("Murcielago sound table unreadable ({}); the lab's numbers stand in", e.toString());
        }
        // Assigned even after a failure, so the load is not attempted again.
        SOUNDS = sounds;
        CUES = cues;
    }

    /** Resolved lazily from the registry and cached. */
    public static SoundEvent event(String name) {
        // Null or empty names resolve to null without touching the registry.
        if (name == null || name.isEmpty()) return null;
        SoundEvent cached = EVENTS.get(name);
        if (cached != null) return cached;
        try {
            // Names are always looked up under the bleachcraft namespace.
            Optional<SoundEvent> found = BuiltInRegistries.SOUND_EVENT
                    .getOptional(Identifier.fromNamespaceAndPath("bleachcraft", name));
            if (found.isEmpty()) return null;
            EVENTS.put(name, found.get());
            return found.get();
        } catch (RuntimeException bad) {
            return null;
        }
    }

    /** Server-originated: every nearby player hears it. */
    public static void play(ServerLevel level, Vec3 pos, String key, boolean npc) {
        Sound s = sound(key);
        SoundEvent event = s == null ? null : event(s.event());
        // An unknown key or an unregistered event plays nothing, without any error.
        if (level == null || pos == null || event == null) return;
        // With a null player, every nearby player hears it; npc moves it to the HOSTILE category.
        level.playSound(null, pos.x, pos.y, pos.z, event,
                npc ? SoundSource.HOSTILE : SoundSource.PLAYERS, s.gain(), s.pitch());
    }

    public static void play(ServerLevel level, Vec3 pos, String key) {
        play(level, pos, key, false);
    }

    /** Client-local playback. */
    public static void playLocal(Level level, Vec3 pos, String key) {
        Sound s = sound(key);
        SoundEvent event = s == null ? null : event(s.event());
        if (level == null || pos == null || event == null) return;
        // No distance delay, and always in the PLAYERS category.
        level.playLocalSound(pos.x, pos.y, pos.z, event, SoundSource.PLAYERS, s.gain(), s.pitch(), false);
    }

    /** Plays every not-yet-played cue at or before {@code tick}; returns the new
     *  watermark. */
    public static int playDue(ServerLevel level, Vec3 pos, String clipKey, int from, int tick, boolean npc) {
        // from is a position in the sorted cue list, not a tick: with cues at ticks 5, 10 and 20,
        // from 0 at tick 12 plays two and returns 2, then from 2 at tick 20 plays the last and
        // returns 3.
        List<Cue> cues = cues(clipKey);
        // Negative positions are raised to 0.
        int next = Math.max(0, from);
        while (next < cues.size() && tick >= cues.get(next).tick()) {
            play(level, pos, cues.get(next).key(), npc);
            next++;
        }
        return next;
    }

    /** Defaults keep clips audible even when the data file is missing or
     *  malformed. Any value here can be overridden in murcielago_moves.json. */
    private static Map<String, Sound> defaults() {
        // LinkedHashMap keeps insertion order in the returned view.
        Map<String, Sound> m = new LinkedHashMap<>();
        def(m, "form",     "kido_sfx_shimmer",         1.30F, 0.30F, "clip");
        def(m, "swing",    "swooshsfx",                1.15F, 0.50F, "clip");
        def(m, "lunge",    "kido_sfx_slash_heavy_1",   1.00F, 0.50F, "clip");
        def(m, "m1_hit",   "spirit_arrow_impact",      0.90F, 0.60F, "hit");
        def(m, "m1_hit3",  "spirit_arrow_impact",      0.75F, 0.80F, "hit");
        def(m, "throw",    "spirit_bow_release",       0.80F, 0.80F, "clip");
        def(m, "pierce",   "spirit_arrow_impact",      1.15F, 0.70F, "hit");
        def(m, "wing_beat","animal_owl_fly",           0.60F, 0.50F, "clip");
        def(m, "launch",   "explode_kick_launch",      1.00F, 0.60F, "clip");
        def(m, "dive",     "kido_sfx_whoosh_low",      1.25F, 0.50F, "clip");
        def(m, "slam",     "menos_stomp",              0.85F, 0.90F, "clip");
        def(m, "g_leap",   "explode_kick_leap",        0.90F, 0.60F, "clip");
        def(m, "g_charge", "spirit_bow_overcharge",    0.66F, 0.50F, "clip");
        def(m, "g_throw",  "spirit_bow_release",       0.70F, 0.90F, "clip");
        def(m, "g_blast",  "reishibomb_explode",       0.80F, 0.90F, "blast");
        def(m, "g_ground", "large_impact",             0.80F, 0.60F, "blast");
        def(m, "r_dash",   "flashstepsfx",             1.15F, 0.80F, "clip");
        def(m, "r_grab",   "kido_sfx_hit_punch",       0.90F, 0.70F, "clip");
        def(m, "r_slam",   "menos_stomp",              1.10F, 0.70F, "clip");
        def(m, "r_regen",  "souls_pickup",             0.80F, 0.50F, "clip");
        def(m, "r_form",   "kido_sfx_shimmer",         1.55F, 0.30F, "clip");
        def(m, "r_stab",   "kido_sfx_stab",            1.00F, 0.70F, "clip");
        def(m, "r_blast",  "reishibomb_explode",       1.10F, 0.80F, "clip");
        def(m, "r_ground", "large_impact",             1.10F, 0.40F, "clip");
        return Collections.unmodifiableMap(m);
    }

    private static void def(Map<String, Sound> m, String key, String event,
            float pitch, float gain, String on) {
        // A repeated key replaces the earlier entry.
        m.put(key, new Sound(key, event, pitch, gain, on));
    }
}
