/*
 * Parses the bundled JSON resource into Move records keyed by clip name, lazily on the first move
 * lookup, so frames only read ready arrays. move() triggers load() once under the class lock and
 * caches the result. load() reads each move's header, its path rows scaled by PX, the aura boxes
 * of its form and its parts, whose configs come from cfg(). The small helpers num, bool, str, obj,
 * vec and vecOr turn missing or mistyped keys into defaults. Any exception empties the whole map,
 * and that empty map stays cached, so every later lookup returns null.
 */
package net.mcreator.bleachcraft.client.vfx.zangetsu.redux;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;

/**
 * Loads the redux's single input, {@code /assets/bleachcraft/zangetsu_redux.json},
 * into plain records once, keyed by clip, so nothing is parsed mid-frame.
 * Path columns: {@code t, bx,by,bz, tx,ty,tz, ox,oy,oz, axx,axy,axz, ayx,ayy,ayz,
 * azx,azy,azz} — blade base, tip, origin and the three sword-local axes, all
 * scaled by {@link #PX} on load.
 */
final class ZangetsuReduxManifest {

    /**
     * The leading slash makes getResourceAsStream resolve the path from the classpath root rather
     * than from this class's package.
     */
    static final String RESOURCE = "/assets/bleachcraft/zangetsu_redux.json";
    /** Scale from exported model pixels to world units. */
    static final double PX = 0x1.Ep-5;
    static final double RATE = 120.0;

    /**
     * Built by wave(): centre and offset are null when absent or shorter than three numbers, while
     * dir and cut always hold three values, defaulting to (0,0,-1) and (0,1,0).
     */
    record Wave(double radius, double thick, double depth, double half,
                double[] centre, double centreY, double[] offset,
                double[] dir, double[] cut, double distance, double fly,
                double length, double grow, boolean rise) { }
    /** An encircling ring at {@code at}, at the impact point when {@code impact},
     *  with radius {@code r}, lasting {@code life}. */
    record Ring(double at, boolean impact, double r, double life) { }
    record Clash(double at, int n) { }
    record Converge(double from, double to, int n, double radius) { }
    record Pillar(double at, double life, double height, double radius, int rings) { }
    /**
     * heights holds the whole JSON array, of any length, or null when the key is absent.
     */
    record Cross(double at, double life, double[] heights, double len) { }
    record Debris(double at, int n) { }
    record Smoke(double at, int n, double height, double spread) { }
    record BowWake(double angle, double len, double height, int particles, double speed) { }
    record GroundSlash(double len, double width, double flameH) { }
    record Slash(double thick, double depth) { }
    record Fx(double sparks, int streaks, int motes, int chunks, int wisps, int shards) { }

    /**
     * One part's emit and shape config, filled by {@link #cfg}; there
     * {@code charge}/{@code release} default to 9/99 and the trail to 9/9.
     */
    static final class Cfg {
        double charge, release;
        double auraEnd = Double.NaN; // NaN runs the whole move
        double trailFrom, trailTo;
        boolean dark, cutFromSwing, aim;
        /**
         * scars is false only when the key is present and reads as false; dig defaults to 1.0.
         */
        boolean scars = true; double dig = 1.0;
        double scarWidth = Double.NaN, flameH = Double.NaN;
        double hitAt = Double.NaN, wakeFrom = Double.NaN, wakeTo = Double.NaN;
        /**
         * Read as a double and truncated by an int cast, so 2.7 in the JSON gives 2.
         */
        int burst;
        Wave wave;
        Ring[] rings = new Ring[0];
        Clash clash; Converge converge; Pillar pillar; Cross cross;
        Debris debris; Smoke smoke; BowWake bowWake; GroundSlash groundSlash;
        Slash slash; Fx fx;
    }

    /**
     * auraCell is NaN when the part has no "aura" key or it is JSON null.
     */
    record Part(double auraCell, Cfg cfg) { }

    static final class Move {
        String id, clip, form, target;
        double length;
        /** The move's own wave parameters, or {@code null} when the export has none. */
        Wave kitWave;
        /**
         * Each per-sample array below has samples * 3 entries, with sample i's x, y and z at
         * indices i*3, i*3+1 and i*3+2.
         */
        int samples;
        /** Blade base and tip per path sample, scaled by {@link #PX}. */
        double[] base, tip;
        /** Origin per path sample, scaled by {@link #PX}. */
        double[] origin;
        /** Sword-local orientation axes per path sample, scaled by {@link #PX}. */
        double[] axisX, axisY, axisZ;
        /** The form's aura boxes, 15 doubles each. */
        double[] auraBoxes;
        /**
         * Kept in JSON order; each Cast makes one ZangetsuRedux per entry, in the same order.
         */
        Part[] parts;

        /**
         * target is "none" when the export omits it, so both aimed() and pointTarget() return
         * false.
         */
        boolean aimed() { return "aim".equals(target); }
        boolean pointTarget() { return "point".equals(target); }
    }

    /**
     * Null until the first move() call; after that it is never reloaded, even when load() returned
     * an empty map.
     */
    private static Map<String, Move> byClip;

    private ZangetsuReduxManifest() {}

    /** The move record for a redux {@code clip}, or {@code null}. */
    static synchronized Move move(String clip) {
        // The synchronized method makes concurrent first calls load the file only once.
        if (byClip == null) byClip = load();
        // An unknown clip yields null, which ZangetsuReduxClient.start treats as a clip without a
        // redux move.
        return clip == null ? null : byClip.get(clip);
    }

    private static Map<String, Move> load() {
        Map<String, Move> out = new HashMap<>();
        try (InputStream in = ZangetsuReduxManifest.class.getResourceAsStream(RESOURCE)) {
            // A missing resource returns an empty map, which move() then caches.
            if (in == null) {
                BleachcraftMod.LOGGER.warn("Zangetsu Getsuga redux: {} is missing", RESOURCE);
                return out;
            }
            // getAsJsonObject throws when the root is not an object; the catch below turns that
            // into an empty catalogue.
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // Null when the file has no "auras" object, which the check before reading the boxes
            // handles.
            JsonObject auras = root.getAsJsonObject("auras");
            for (var e : root.getAsJsonObject("moves").entrySet()) {
                JsonObject o = e.getValue().getAsJsonObject();
                Move m = new Move();
                m.id = e.getKey();
                // clip, form, length and path are required: a missing key gives a null element,
                // and the resulting exception empties the whole catalogue.
                m.clip = o.get("clip").getAsString();
                m.form = o.get("form").getAsString();
                m.target = o.has("target") ? o.get("target").getAsString() : "none";
                m.length = o.get("length").getAsDouble();
                m.kitWave = o.has("kitWave") && o.get("kitWave").isJsonObject()
                        ? wave(o.getAsJsonObject("kitWave")) : null;
                // Column 0 of a row (t) is skipped; for k = 1 the base y comes from r[2], the tip
                // y from r[5] and the origin y from r[8].
                JsonArray rows = o.getAsJsonArray("path");
                int n = rows.size();
                m.samples = n;
                m.base = new double[n * 3];
                m.tip = new double[n * 3];
                m.origin = new double[n * 3];
                m.axisX = new double[n * 3];
                m.axisY = new double[n * 3];
                m.axisZ = new double[n * 3];
                for (int i = 0; i < n; i++) {
                    JsonArray r = rows.get(i).getAsJsonArray();
                    // Every row needs at least 19 entries; a shorter row throws, and the whole
                    // load fails.
                    for (int k = 0; k < 3; k++) {
                        m.base[i * 3 + k]  = r.get(1 + k).getAsDouble() * PX;
                        m.tip[i * 3 + k]   = r.get(4 + k).getAsDouble() * PX;
                        m.origin[i * 3 + k] = r.get(7 + k).getAsDouble() * PX;
                        // The axes are scaled by PX like the positions, so their lengths are PX
                        // times the exported lengths.
                        m.axisX[i * 3 + k] = r.get(10 + k).getAsDouble() * PX;
                        m.axisY[i * 3 + k] = r.get(13 + k).getAsDouble() * PX;
                        m.axisZ[i * 3 + k] = r.get(16 + k).getAsDouble() * PX;
                    }
                }
                // auraBoxes stays null when the form has no entry.
                if (auras != null && auras.has(m.form)) {
                    JsonArray boxes = auras.getAsJsonArray(m.form);
                    // Boxes are flattened at 15 doubles each, so box b starts at index b * 15.
                    m.auraBoxes = new double[boxes.size() * 15];
                    for (int b = 0; b < boxes.size(); b++) {
                        JsonArray r = boxes.get(b).getAsJsonArray();
                        for (int k = 0; k < 15; k++) m.auraBoxes[b * 15 + k] = r.get(k).getAsDouble();
                    }
                }
                List<Part> parts = new ArrayList<>();
                for (JsonElement p : o.getAsJsonArray("parts")) {
                    JsonObject po = p.getAsJsonObject();
                    double cell = po.has("aura") && !po.get("aura").isJsonNull()
                            ? po.get("aura").getAsDouble() : Double.NaN;
                    // A part without a "cfg" object passes null to cfg(), which throws and empties
                    // the catalogue.
                    parts.add(new Part(cell, cfg(po.getAsJsonObject("cfg"))));
                }
                m.parts = parts.toArray(new Part[0]);
                // Keyed by clip, not by id: when two moves share a clip, the one iterated later
                // replaces the earlier.
                out.put(m.clip, m);
            }
        } catch (Exception broken) {
            BleachcraftMod.LOGGER.warn("Zangetsu Getsuga redux: {} could not be read: {}", RESOURCE,
                    broken.toString());
            out.clear(); // a half-read file must not render half the catalogue
        }
        return out;
    }

    private static Cfg cfg(JsonObject o) {
        Cfg c = new Cfg();
        c.charge = num(o, "charge", 9.0);
        c.release = num(o, "release", 99.0);
        c.auraEnd = num(o, "auraEnd", Double.NaN);
        // The trail needs at least two numbers; otherwise both ends default to 9, matching the
        // charge default.
        double[] tr = vec(o, "trail", 2);
        c.trailFrom = tr == null ? 9.0 : tr[0];
        c.trailTo = tr == null ? 9.0 : tr[1];
        c.dark = bool(o, "dark");
        c.cutFromSwing = bool(o, "cutFromSwing");
        c.aim = bool(o, "aim");
        c.scars = !o.has("scars") || o.get("scars").getAsBoolean();
        c.dig = num(o, "dig", 1.0);
        c.scarWidth = num(o, "scarWidth", Double.NaN);
        c.flameH = num(o, "flameH", Double.NaN);
        c.hitAt = num(o, "hitAt", Double.NaN);
        double[] wk = vec(o, "wake", 2);
        // Without at least two numbers under "wake", wakeFrom and wakeTo keep their NaN defaults.
        if (wk != null) { c.wakeFrom = wk[0]; c.wakeTo = wk[1]; }
        c.burst = (int) num(o, "burst", 0.0);
        if (o.has("wave") && o.get("wave").isJsonObject()) c.wave = wave(o.getAsJsonObject("wave"));
        if (o.has("rings")) {
            JsonArray a = o.getAsJsonArray("rings");
            c.rings = new Ring[a.size()];
            for (int i = 0; i < a.size(); i++) {
                JsonObject r = a.get(i).getAsJsonObject();
                // Only a where of exactly "impact" sets impact; an absent or other value places
                // the ring elsewhere.
                c.rings[i] = new Ring(num(r, "at", 0), "impact".equals(str(r, "where")),
                        num(r, "r", 1.0), num(r, "life", 0.5));
            }
        }
        JsonObject x;
        // Each optional block is set only when its key holds a JSON object; otherwise the Cfg
        // field stays null.
        if ((x = obj(o, "clash")) != null) c.clash = new Clash(num(x, "at", 0), (int) num(x, "n", 0));
        if ((x = obj(o, "converge")) != null)
            c.converge = new Converge(num(x, "from", 0), num(x, "to", 0), (int) num(x, "n", 0), num(x, "radius", 2.0));
        if ((x = obj(o, "pillar")) != null)
            c.pillar = new Pillar(num(x, "at", 0), num(x, "life", 1.0), num(x, "height", 8.0),
                    num(x, "radius", 1.5), (int) num(x, "rings", 0));
        if ((x = obj(o, "cross")) != null)
            c.cross = new Cross(num(x, "at", 0), num(x, "life", 0.5), vec(x, "heights", -1), num(x, "len", 5.0));
        if ((x = obj(o, "debris")) != null) c.debris = new Debris(num(x, "at", 0), (int) num(x, "n", 0));
        if ((x = obj(o, "smoke")) != null)
            c.smoke = new Smoke(num(x, "at", 0), (int) num(x, "n", 0), num(x, "height", 6.0), num(x, "spread", 5.0));
        if ((x = obj(o, "bowWake")) != null)
            c.bowWake = new BowWake(num(x, "angle", 30), num(x, "len", 10), num(x, "height", 4),
                    (int) num(x, "particles", 0), num(x, "speed", 1.0));
        if ((x = obj(o, "groundSlash")) != null)
            c.groundSlash = new GroundSlash(num(x, "len", 2.0), num(x, "width", 1.0), num(x, "flameH", 0.9));
        if ((x = obj(o, "slash")) != null)
            c.slash = new Slash(num(x, "thick", 14.0), num(x, "depth", 20.0));
        if ((x = obj(o, "fx")) != null)
            c.fx = new Fx(num(x, "sparks", 1), (int) num(x, "streaks", 0), (int) num(x, "motes", 0),
                    (int) num(x, "chunks", 0), (int) num(x, "wisps", 0), (int) num(x, "shards", 0));
        return c;
    }

    private static Wave wave(JsonObject o) {
        // Every numeric field falls back to its default when missing, so a move can give a partial
        // wave object.
        return new Wave(num(o, "radius", 40.0), num(o, "thick", 13.0), num(o, "depth", 20.0),
                num(o, "half", 66.0), vec(o, "centre", 3), num(o, "centreY", 0.0),
                vec(o, "offset", 3), vecOr(o, "dir", 0, 0, -1), vecOr(o, "cut", 0, 1, 0),
                num(o, "distance", 320.0), num(o, "fly", 0.9), num(o, "length", 1.0),
                num(o, "grow", 1.2), bool(o, "rise"));
    }

    private static JsonObject obj(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : null;
    }

    /**
     * Absent keys, JSON null, objects and arrays give the fallback, but a non-numeric string such
     * as "abc" throws and fails the load.
     */
    private static double num(JsonObject o, String key, double fallback) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsDouble() : fallback;
    }

    /**
     * False unless the key holds a primitive that reads as true.
     */
    private static boolean bool(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() && o.get(key).getAsBoolean();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }

    /**
     * With size >= 0 only the first size entries are read, so [1,2,3] with size 2 gives {1,2};
     * fewer entries give null, and a negative size reads the whole array.
     */
    private static double[] vec(JsonObject o, String key, int size) {
        if (!o.has(key) || !o.get(key).isJsonArray()) return null;
        JsonArray a = o.getAsJsonArray(key);
        if (size >= 0 && a.size() < size) return null;
        double[] v = new double[size >= 0 ? size : a.size()];
        for (int i = 0; i < v.length; i++) v[i] = a.get(i).getAsDouble();
        return v;
    }

    /**
     * Unlike vec, this never returns null: a missing or short array gives the three given
     * defaults.
     */
    private static double[] vecOr(JsonObject o, String key, double x, double y, double z) {
        double[] v = vec(o, key, 3);
        return v != null ? v : new double[] { x, y, z };
    }
}
