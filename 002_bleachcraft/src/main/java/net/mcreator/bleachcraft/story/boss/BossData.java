package net.mcreator.bleachcraft.story.boss;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Boss stage data, loaded once from the bundled JSON resources. A stage that fails to parse is skipped with a
 * warning.
 */
public final class BossData {

    /**
     * Read first. Files in EXTRA can replace its stages by id.
     */
    static final String RESOURCE = "/data/bleachcraft/bosses/arrancar_bosses.json";

    /**
     * Further stage files with the same schema, read after the main file; a stage with an id already loaded replaces
     * the earlier one.
     */
    static final List<String> EXTRA = List.of(
        "/data/bleachcraft/bosses/fraccion.json",
        "/data/bleachcraft/bosses/arc6_duel.json");

    public record Clip(String clip, int at, int ticks, float speed) {}

    /**
     * Parsed from array elements 1–5; element 0 is not read. hidden is true for any nonzero int.
     */
    public record PathPoint(double x, double y, double z, float yaw, boolean hidden) {}

    /** A hit of a move. {@code parryFrom/parryTo} are the parry window in ticks, or -1 when the hit has none. */
    public record Hit(int tick, boolean melee, int parryFrom, int parryTo, double x, double y, double z, float damage, double radius, int tell, String effect) {}

    /**
     * A telegraph of a move: its shape {@code kind}, position, dimensions, timing and active window.
     */
    public record Tell(String kind, double x, double z, float heading, double radius, double inner, double halfWidth, double length, double halfAngle, int t0, int hit, int activeFrom, int activeTo, boolean track, @Nullable String vfx) {}

    /** A carry entry of a move, read from {@code [tick, z, y, down]}. */
    public record CarryPoint(int tick, double z, double y, boolean down) {}

    public record TargetClip(String clip, int at, int ticks, boolean loop) {}

    public record Move(String id, String name, String family, int ticks, double range, double min, double max, int weight, int cooldown,
            boolean signature, List<Clip> clips, List<PathPoint> path, List<Hit> hits, List<Tell> tells, List<int[]> armor,
            List<Integer> afterimages, @Nullable String vfx, @Nullable String event, @Nullable String targetEffect, @Nullable String kido, int kidoAt, List<float[]> afterimageFx, java.util.List<CarryPoint> carry, int pinFrom, int pinTo, java.util.List<TargetClip> targetClips) {
        /** The tick the kido lands: {@code kidoAt} plus a per-spell delay (20 for rikujokoro and kurohitsugi, else 1),
         * or 0 when the move has no kido. */
        public int kidoLands() {
            // With kidoAt 30, rikujokoro lands at 50 and any other spell at 31.
            return kido == null ? 0
                : kidoAt + switch (kido) {
                    case "rikujokoro", "kurohitsugi" -> 20;
                    default -> 1;
                };
        }

        /**
         * Both ends are inclusive. An armor entry [5, 10] covers ticks 5 through 10.
         */
        public boolean armoured(int tick) {
            for (int[] p : armor) if (tick >= p[0] && tick <= p[1]) return true;
            return false;
        }

        /** The afterimage values for index {@code i}, or null when out of range. */
        public float @Nullable [] afterimageFx(int i) { return i >= 0 && i < afterimageFx.size() ? afterimageFx.get(i) : null; }

        /** The carry entry for this tick, or null if there is none. */
        public @Nullable CarryPoint carryAt(int tick) {
            // With duplicate ticks, the first entry in file order wins.
            for (CarryPoint c : carry) if (c.tick() == tick) return c;
            return null;
        }

        /** The path point for a tick, clamped to the path; the origin when the path is empty. */
        public PathPoint at(int tick) {
            if (path.isEmpty()) return new PathPoint(0, 0, 0, 0, false);
            // Ticks before 0 use the first point and ticks past the end use the last.
            return path.get(Math.clamp(tick, 0, path.size() - 1));
        }
    }

    /**
     * A phase of a fight. {@code at} defaults to {@code 1.0}; {@code moves} lists move ids; {@code line} defaults to
     * empty.
     */
    public record Phase(double at, String name, @Nullable String event, @Nullable String opens, java.util.List<String> moves, String line) {}

    /**
     * @param variant the body variant, or empty when the stage has no body
     * @param afterimageRgb the afterimage colour, or -1 when unset
     */
    public record Stage(String id, String boss, String name, boolean hollowBody, String variant, Map<String, String> stance,
            List<Phase> phases, Map<String, Move> moves, boolean mortal, Set<String> swordMoves, int afterimageRgb) {

        /**
         * A null id yields null rather than a map lookup.
         */
        public @Nullable Move move(@Nullable String id) { return id == null ? null : moves.get(id); }

        /** The move keyed to {@code event}, or null. */
        public @Nullable Move byEvent(String event) {
            // Scans in file order, so the first move with that event wins.
            for (Move m : moves.values()) if (event.equals(m.event())) return m;
            return null;
        }
    }

    private BossData() {}

    /** The stage for an id, or null. */
    public static @Nullable Stage stage(@Nullable String id) { return id == null ? null : all().get(id); }

    /** Every loaded stage by id (immutable; loads once). Missing or unreadable resources are logged and skipped. */
    public static Map<String, Stage> all() {
        // Once loaded, the cached map is returned without locking.
        Map<String, Stage> s = stages;
        if (s != null) return s;
        synchronized (BossData.class) {
            // load() never returns null. If every file is missing, an empty map is cached and
            // files are not retried.
            if (stages == null) stages = load();
            return stages;
        }
    }

    private static java.util.@Nullable Map<String, Stage> stages;

    private static java.util.Map<String, Stage> load() {
        // Insertion-ordered. A replaced id keeps its first position.
        java.util.Map<String, Stage> out = new java.util.LinkedHashMap<>();
        read(RESOURCE, out);
        for (String extra : EXTRA) read(extra, out);
        return java.util.Collections.unmodifiableMap(out);
    }

    /** Parse one file into {@code out}. A malformed stage object is skipped with a warning rather than failing the
     * whole file. */
    private static void read(String resource, java.util.Map<String, Stage> out) {
        // The leading slash resolves the path from the classpath root.
        try (InputStream in = BossData.class.getResourceAsStream(resource)) {
            if (in == null) {
                net.mcreator.bleachcraft.BleachcraftMod.LOGGER.warn("Arrancar bosses: missing {}", resource);
                return;
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // Stages are keyed by their entry name, not their "id" field. A missing "stages"
            // object fails this file, caught below.
            for (var e : root.getAsJsonObject("stages").entrySet()) {
                try {
                    out.put(e.getKey(), stage(e.getValue().getAsJsonObject()));
                } catch (RuntimeException bad) {
                    net.mcreator.bleachcraft.BleachcraftMod.LOGGER.warn("Arrancar bosses: skipped stage {}: {}", e.getKey(), bad.toString());
                }
            }
        } catch (Exception failure) {
            net.mcreator.bleachcraft.BleachcraftMod.LOGGER.warn("Arrancar bosses: could not read {}: {}", resource, failure.toString());
        }
    }

    // ---- parse ----

    static Stage stage(JsonObject o) {
        JsonObject body = o.getAsJsonObject("body");
        // hollowBody is set only when body.kind is exactly "hollow".
        boolean hollowBody = body != null && "hollow".equals(str(body, "kind", ""));

        Map<String, String> stance = new LinkedHashMap<>();
        // A non-primitive stance value throws and skips the whole stage.
        if (o.has("stance")) for (var e : o.getAsJsonObject("stance").entrySet()) stance.put(e.getKey(), e.getValue().getAsString());

        List<Phase> phases = new ArrayList<>();
        for (JsonElement p : arr(o, "phases")) {
            JsonObject q = p.getAsJsonObject();
            List<String> moves = new ArrayList<>();
            for (JsonElement m : arr(q, "moves")) moves.add(m.getAsString());
            phases.add(new Phase(num(q, "at", 1.0), str(q, "name", ""), nstr(q, "event"), nstr(q, "opens"), java.util.List.copyOf(moves), str(q, "line", "")));
        }

        Map<String, Move> moves = new LinkedHashMap<>();
        for (JsonElement m : arr(o, "moves")) {
            Move mv = move(m.getAsJsonObject());
            // A repeated move id replaces the earlier move.
            moves.put(mv.id(), mv);
        }
        Set<String> swordMoves = new LinkedHashSet<>();
        for (JsonElement s : arr(o, "swordMoves")) swordMoves.add(s.getAsString());
        // afterimageRgb defaults to -1. A fractional value is truncated by the int cast.
        return new Stage(str(o, "id", ""), str(o, "boss", ""), str(o, "name", ""), hollowBody,
            body == null ? "" : str(body, "variant", ""),
            Map.copyOf(stance), List.copyOf(phases), java.util.Collections.unmodifiableMap(moves),
            o.has("mortal") && o.get("mortal").getAsBoolean(), Set.copyOf(swordMoves),
            (int) num(o, "afterimageRgb", -1));
    }

    static Move move(JsonObject o) {
        List<Clip> clips = new ArrayList<>();
        for (JsonElement e : arr(o, "clips")) {
            JsonObject c = e.getAsJsonObject();
            // A clip's ticks is at least 1, so 0 or a negative value becomes 1.
            clips.add(new Clip(str(c, "clip", ""), (int) num(c, "at", 0), Math.max(1, (int) num(c, "ticks", 1)), (float) num(c, "speed", 1.0)));
        }
        List<PathPoint> path = new ArrayList<>();
        for (JsonElement e : arr(o, "path")) {
            JsonArray r = e.getAsJsonArray();
            // Each path entry needs at least six elements.
            path.add(new PathPoint(r.get(1).getAsDouble(), r.get(2).getAsDouble(), r.get(3).getAsDouble(),
                r.get(4).getAsFloat(), r.get(5).getAsInt() != 0));
        }
        List<Hit> hits = new ArrayList<>();
        for (JsonElement e : arr(o, "hits")) {
            JsonObject h = e.getAsJsonObject();
            // "at" is required. Without it the hit throws and the stage is skipped.
            JsonArray at = h.getAsJsonArray("at");
            // "parry" is optional. Absent or non-array, both ends become -1.
            JsonArray parry = h.has("parry") && h.get("parry").isJsonArray() ? h.getAsJsonArray("parry") : null;
            hits.add(new Hit((int) num(h, "tick", 0), h.has("melee") && h.get("melee").getAsBoolean(),
                parry == null ? -1 : parry.get(0).getAsInt(), parry == null ? -1 : parry.get(1).getAsInt(),
                at.get(0).getAsDouble(), at.get(1).getAsDouble(), at.get(2).getAsDouble(),
                (float) num(h, "damage", 0.05), num(h, "radius", 1.5), (int) num(h, "tell", -1), str(h, "effect", "")));
        }
        List<Tell> tells = new ArrayList<>();
        for (JsonElement e : arr(o, "tells")) {
            JsonObject t = e.getAsJsonObject();
            JsonArray at = t.getAsJsonArray("at");
            // "active" is required for every tell.
            JsonArray act = t.getAsJsonArray("active");
            tells.add(new Tell(str(t, "kind", "circle"), at.get(0).getAsDouble(), at.get(1).getAsDouble(),
                (float) num(t, "heading", 0.0), num(t, "radius", 0.0), num(t, "inner", 0.0),
                num(t, "halfWidth", 0.0), num(t, "length", 0.0), num(t, "halfAngle", 0.0),
                (int) num(t, "t0", 0), (int) num(t, "hit", 0), act.get(0).getAsInt(), act.get(1).getAsInt(),
                t.has("track") && t.get("track").getAsBoolean(), nstr(t, "vfx")));
        }
        List<int[]> armor = new ArrayList<>();
        for (JsonElement e : arr(o, "armor")) armor.add(new int[] { e.getAsJsonArray().get(0).getAsInt(), e.getAsJsonArray().get(1).getAsInt() });
        List<Integer> afterimages = new ArrayList<>();
        for (JsonElement e : arr(o, "afterimages")) afterimages.add(e.getAsInt());
        List<float[]> afterimageFx = new ArrayList<>();
        for (JsonElement e : arr(o, "afterimageFx")) { JsonArray a = e.getAsJsonArray(); afterimageFx.add(new float[] { a.get(0).getAsFloat(), a.get(1).getAsFloat() }); }
        List<CarryPoint> carry = new ArrayList<>();
        for (JsonElement e : arr(o, "carry")) {
            JsonArray a = e.getAsJsonArray();
            // [tick, z, y, down]
            carry.add(new CarryPoint(a.get(0).getAsInt(), a.get(1).getAsDouble(), a.get(2).getAsDouble(), a.get(3).getAsInt() != 0));
        }
        // The pin window applies only when "pin" has exactly two elements, else both ends are -1.
        JsonArray pin = arr(o, "pin");
        List<TargetClip> tclips = new ArrayList<>();
        for (JsonElement e : arr(o, "targetClips")) {
            JsonObject c = e.getAsJsonObject();
            tclips.add(new TargetClip(str(c, "clip", ""), (int) num(c, "at", 0), Math.max(1, (int) num(c, "ticks", 1)), c.has("loop") && c.get("loop").getAsBoolean()));
        }

        // ticks defaults to 20 and is at least 1; weight likewise is at least 1.
        int ticks = Math.max(1, (int) num(o, "ticks", 20));
        // The kido spell and its tick come from the nested "kido" object when present.
        return new Move(str(o, "id", ""), str(o, "name", ""), str(o, "family", ""), ticks,
            num(o, "range", 3.0), num(o, "min", 0.0), num(o, "max", 8.0), Math.max(1, (int) num(o, "weight", 1)),
            (int) num(o, "cooldown", 0), o.has("signature") && o.get("signature").getAsBoolean(),
            List.copyOf(clips), List.copyOf(path), List.copyOf(hits), List.copyOf(tells),
            List.copyOf(armor), List.copyOf(afterimages), nstr(o, "vfx"),
            nstr(o, "event"), nstr(o, "targetEffect"),
            o.has("kido") ? str(o.getAsJsonObject("kido"), "spell", null) : null,
            o.has("kido") ? (int) num(o.getAsJsonObject("kido"), "at", 0) : 0,
            List.copyOf(afterimageFx), java.util.List.copyOf(carry), pin.size() == 2 ? pin.get(0).getAsInt() : -1, pin.size() == 2 ? pin.get(1).getAsInt() : -1, java.util.List.copyOf(tclips));
    }

    // ---- json helpers ----

    private static JsonArray arr(JsonObject o, String k) {
        // A missing or non-array key gives a fresh empty array, so loops simply skip.
        return o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }

    private static double num(JsonObject o, String k, double d) {
        // A non-primitive value falls back to the default. A non-numeric string throws and skips
        // the stage.
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsDouble() : d;
    }

    private static String str(JsonObject o, String k, String d) {
        // A numeric or boolean primitive is returned as its text.
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : d;
    }

    private static @Nullable String nstr(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : null;
    }
}
