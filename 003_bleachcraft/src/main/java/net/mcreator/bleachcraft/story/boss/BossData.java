package net.mcreator.bleachcraft.story.boss;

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

import org.jspecify.annotations.Nullable;

/**
 * Reads {@code data/bleachcraft/bosses/arrancar_bosses.json}: every boss stage's move set, each
 * move's clips, path and timed hitboxes, and each stage's phase triggers.
 */
public final class BossData {
    /**
     * Loaded through Class.getResourceAsStream, so the leading slash makes the path absolute on
     * the classpath rather than relative to this package.
     */
    static final String RESOURCE = "/data/bleachcraft/bosses/arrancar_bosses.json";

    /** One timed clip on the virtual timeline: when it starts, how long it runs, and its pace. */
    public record Clip(String clip, int at, int ticks, float speed) {}

    /** One keyframe of a move's own travel path, relative to the centre. */
    public record PathPoint(double x, double y, double z, float yaw, boolean hidden) {}

    /**
     * One strike at {@code tick}. {@code parryFrom}/{@code parryTo} bound the parry window,
     * {@code -1} when the blow has none. {@code effect} names what the blow leaves behind, empty
     * for nothing.
     */
    public record Hit(int tick, boolean melee, int parryFrom, int parryTo, double x, double y, double z,
            float damage, double radius, int tell, String effect) {}

    /** A ground warning of the given {@code kind} ({@code circle} by default) and its active window. */
    public record Tell(String kind, double x, double z, float heading, double radius, double inner,
            double halfWidth, double length, double halfAngle, int t0, int hit, int activeFrom, int activeTo) {}

    /**
     * One move. {@code weight}/{@code cooldown} feed selection, {@code signature} marks a signature
     * move. {@code kido} is the spell name and {@code kidoAt} its ready offset.
     */
    public record Move(String id, String name, String family, int ticks, double range, double min,
            double max, int weight, int cooldown, boolean signature, List<Clip> clips, List<PathPoint> path,
            List<Hit> hits, List<Tell> tells, List<int[]> armor, List<Integer> afterimages,
            @Nullable String vfx, @Nullable String event, @Nullable String targetEffect, @Nullable String kido, int kidoAt) {

        /** Tick the spell lands; {@code 0} for a move without one. */
        public int kidoLands() {
            if (kido == null) return 0;
            // Only these two spells land twenty ticks after their ready offset; every other spell
            // lands one tick after. A kurohitsugi ready at 40 lands at 60.
            int lag = switch (kido) {
                case "kurohitsugi", "rikujokoro" -> 20;
                default -> 1;
            };
            return kidoAt + lag;
        }

        /** Whether the super-armor windows hold the boss up at this tick. */
        public boolean armoured(int t) {
            // Windows are inclusive at both ends, so [10, 14] covers five ticks. Overlapping
            // windows are allowed; the first match wins.
            for (int[] w : armor) if (t >= w[0] && t <= w[1]) return true;
            return false;
        }

        /** The path keyframe for this tick (clamped); empty paths mean "stay at the centre". */
        public PathPoint at(int t) {
            if (path.isEmpty()) return new PathPoint(0, 0, 0, 0, false);
            // Ticks before the path clamp to the first keyframe and ticks past its end hold the
            // last one, so the path is indexed one keyframe per tick from 0.
            return path.get(Math.clamp(t, 0, path.size() - 1));
        }
    }

    /** A health threshold with its name, optional event and opened move, and the moves it allows. */
    public record Phase(double at, String name, @Nullable String event, @Nullable String opens, List<String> moves,
            String line) {}

    /** One authored stage: identity, stance, the ordered phase triggers and every move. */
    public record Stage(String id, String boss, String name, boolean hollowBody, String variant,
            Map<String, String> stance, List<Phase> phases, Map<String, Move> moves) {

        public @Nullable Move move(@Nullable String id) { return id == null ? null : moves.get(id); }

        public @Nullable Move byEvent(String event) {
            // Returns the first move in file order whose event matches; a later move with the same
            // event is never found.
            for (Move m : moves.values()) if (event.equals(m.event())) return m;
            return null;
        }
    }

    private static @Nullable Map<String, Stage> stages;

    private BossData() {}

    /** The stage with this key, or {@code null}. */
    public static @Nullable Stage stage(@Nullable String id) {
        return id == null ? null : all().get(id);
    }

    /** Every stage in the file, in file order. Loads once; a missing or unreadable file loads as empty. */
    public static Map<String, Stage> all() {
        // Read into a local so a second read of the field between the check and the return cannot
        // see a different value.
        Map<String, Stage> cached = stages;
        if (cached != null) return cached;
        // Only the first caller parses the file; any others wait here and then get the same map.
        // Because a failed load is still cached as an empty map, the file is never retried.
        synchronized (BossData.class) {
            if (stages == null) stages = load();
            return stages;
        }
    }

    private static Map<String, Stage> load() {
        Map<String, Stage> out = new LinkedHashMap<>();
        try (InputStream in = BossData.class.getResourceAsStream(RESOURCE)) {
            // A missing resource is logged and loads as an empty map instead of throwing.
            if (in == null) {
                BleachcraftMod.LOGGER.warn("Arrancar bosses: missing {}", RESOURCE);
                return Collections.unmodifiableMap(out);
            }
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // A missing "stages" object makes this throw; the outer catch logs it and the result
            // stays empty.
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("stages").entrySet()) {
                try { out.put(e.getKey(), stage(e.getValue().getAsJsonObject())); }
                catch (RuntimeException bad) {
                    // One malformed stage is skipped without dropping the others.
                    BleachcraftMod.LOGGER.warn("Arrancar bosses: skipped stage {}: {}", e.getKey(), bad.toString());
                }
            }
        } catch (Exception failure) {
            // A malformed file keeps whatever stages were already parsed before the failure.
            BleachcraftMod.LOGGER.warn("Arrancar bosses: could not read {}: {}", RESOURCE, failure.toString());
        }
        return Collections.unmodifiableMap(out);
    }

    static Stage stage(JsonObject o) {
        JsonObject body = o.getAsJsonObject("body");
        // Only a body whose kind is exactly "hollow" sets the flag; an absent body counts as not
        // hollow.
        boolean hollow = body != null && "hollow".equals(str(body, "kind", ""));
        Map<String, String> stance = new LinkedHashMap<>();
        if (o.has("stance")) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("stance").entrySet()) {
                stance.put(e.getKey(), e.getValue().getAsString());
            }
        }
        List<Phase> phases = new ArrayList<>();
        for (JsonElement p : arr(o, "phases")) {
            JsonObject q = p.getAsJsonObject();
            List<String> moves = new ArrayList<>();
            for (JsonElement m : arr(q, "moves")) moves.add(m.getAsString());
            // A phase with no "at" defaults to 1.0, the top of the health range.
            phases.add(new Phase(num(q, "at", 1.0), str(q, "name", ""), nstr(q, "event"), nstr(q, "opens"),
                    List.copyOf(moves), str(q, "line", "")));
        }
        Map<String, Move> moves = new LinkedHashMap<>();
        for (JsonElement m : arr(o, "moves")) {
            Move move = move(m.getAsJsonObject());
            // Moves are keyed by id, so a later move with a duplicate id replaces the earlier one
            // but keeps the earlier slot in iteration order. Moves without an id all share the key
            // "".
            moves.put(move.id(), move);
        }
        return new Stage(str(o, "id", ""), str(o, "boss", ""), str(o, "name", ""), hollow,
                body == null ? "" : str(body, "variant", ""), Map.copyOf(stance), List.copyOf(phases),
                Collections.unmodifiableMap(moves));
    }

    static Move move(JsonObject o) {
        List<Clip> clips = new ArrayList<>();
        for (JsonElement e : arr(o, "clips")) {
            JsonObject c = e.getAsJsonObject();
            // Clips and moves run for at least one tick, so a zero or negative length cannot give
            // an empty span.
            clips.add(new Clip(str(c, "clip", ""), (int) num(c, "at", 0), Math.max(1, (int) num(c, "ticks", 1)),
                    (float) num(c, "speed", 1.0)));
        }
        List<PathPoint> path = new ArrayList<>();
        for (JsonElement e : arr(o, "path")) {
            JsonArray r = e.getAsJsonArray();
            // Index 0 of each row is not read. The list position gives the tick, and a nonzero
            // sixth field means hidden.
            path.add(new PathPoint(r.get(1).getAsDouble(), r.get(2).getAsDouble(), r.get(3).getAsDouble(),
                    r.get(4).getAsFloat(), r.get(5).getAsInt() != 0));
        }
        List<Hit> hits = new ArrayList<>();
        for (JsonElement e : arr(o, "hits")) {
            JsonObject h = e.getAsJsonObject();
            JsonArray at = h.getAsJsonArray("at");
            // With no parry array, both bounds become -1, which marks a blow that cannot be
            // parried.
            JsonArray parry = h.has("parry") && h.get("parry").isJsonArray() ? h.getAsJsonArray("parry") : null;
            // A hit without an "at" array throws here, and the whole stage is skipped by the
            // caller.
            hits.add(new Hit((int) num(h, "tick", 0), h.has("melee") && h.get("melee").getAsBoolean(),
                    parry == null ? -1 : parry.get(0).getAsInt(), parry == null ? -1 : parry.get(1).getAsInt(),
                    at.get(0).getAsDouble(), at.get(1).getAsDouble(), at.get(2).getAsDouble(),
                    (float) num(h, "damage", 0.05), num(h, "radius", 1.5), (int) num(h, "tell", -1),
                    str(h, "effect", "")));
        }
        List<Tell> tells = new ArrayList<>();
        for (JsonElement e : arr(o, "tells")) {
            JsonObject t = e.getAsJsonObject();
            JsonArray at = t.getAsJsonArray("at");
            // Tells need both "at" and "active"; if either is missing, the stage is dropped.
            JsonArray active = t.getAsJsonArray("active");
            tells.add(new Tell(str(t, "kind", "circle"), at.get(0).getAsDouble(), at.get(1).getAsDouble(),
                    (float) num(t, "heading", 0), num(t, "radius", 0), num(t, "inner", 0),
                    num(t, "halfWidth", 0), num(t, "length", 0), num(t, "halfAngle", 0), (int) num(t, "t0", 0),
                    (int) num(t, "hit", 0), active.get(0).getAsInt(), active.get(1).getAsInt()));
        }
        List<int[]> armor = new ArrayList<>();
        for (JsonElement e : arr(o, "armor")) {
            armor.add(new int[]{e.getAsJsonArray().get(0).getAsInt(), e.getAsJsonArray().get(1).getAsInt()});
        }
        List<Integer> afterimages = new ArrayList<>();
        for (JsonElement e : arr(o, "afterimages")) afterimages.add(e.getAsInt());
        int ticks = Math.max(1, (int) num(o, "ticks", 20));
        return new Move(str(o, "id", ""), str(o, "name", ""), str(o, "family", ""), ticks,
                num(o, "range", 3.0), num(o, "min", 0), num(o, "max", 8.0), Math.max(1, (int) num(o, "weight", 1)),
                (int) num(o, "cooldown", 0), o.has("signature") && o.get("signature").getAsBoolean(),
                List.copyOf(clips), List.copyOf(path), List.copyOf(hits), List.copyOf(tells), List.copyOf(armor),
                List.copyOf(afterimages), nstr(o, "vfx"), nstr(o, "event"), nstr(o, "targetEffect"),
                o.has("kido") ? str(o.getAsJsonObject("kido"), "spell", null) : null,
                o.has("kido") ? (int) num(o.getAsJsonObject("kido"), "at", 0) : 0);
    }

    private static JsonArray arr(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static double num(JsonObject o, String key, double fallback) {
        // Absent keys, nulls, objects and arrays all take the fallback. A non-numeric string
        // primitive throws instead.
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsDouble() : fallback;
    }

    private static String str(JsonObject o, String key, String fallback) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : fallback;
    }

    private static @Nullable String nstr(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
    }
}
