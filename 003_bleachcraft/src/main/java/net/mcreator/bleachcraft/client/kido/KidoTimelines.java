/*
 * Parses bundled JSON into cached tables of Kido spell timelines and callout sprite sheets,
 * building each table on its first lookup. get() and sheet() call the synchronized loaders all()
 * and allSheets(), which turn each JSON entry into records through parse(), instances(), color(),
 * num() and floats(). reload() clears both tables, so the next lookup parses the files again. Read
 * failures are logged, not thrown, so a lookup can return null or come from a partial table.
 * Loading the sheet table also overwrites the shared calloutFlight and calloutMaxLife values,
 * which keep their defaults until sheet() is first called.
 */
package net.mcreator.bleachcraft.client.kido;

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
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftMod;

/**
 * Reads the baked Kido VFX timelines. Two sources MERGE into one table:
 *
 * timelines.json      required
 * boss_timelines.json optional
 *
 * Callout sprite sheets come from callouts.json, which is optional.
 */
public final class KidoTimelines {

    /** One authored key: time, position, rotation quaternion, scale and fade. */
    public record Sample(float t, float x, float y, float z, float qx, float qy, float qz, float qw, float sx,
            float sy, float sz, float fade) {
    }

    /** Particle parameters at time t, as two groups of four values. */
    public record Params(float t, float[] p, float[] p2) {
    }

    /** One "gt" key at time t. */
    public record GtSample(float t, float f0, float f1, float f2, float f3, float flash) {
    }

    /**
     * One model clip placed on a spell's timeline. length comes from "len", t1 defaults to the
     * time of the last sample, and shRgb is -1 when neither "sh" nor "shRgb" is given. instances()
     * never builds one with an empty samples array, because it inserts an identity sample when the
     * JSON has none.
     */
    public record Instance(String model, String clip, float length, float t0, float t1, boolean loop, int rgb,
            int shRgb, float glow, boolean onAim, boolean stretch, boolean body, Sample[] samples, Params[] params,
            GtSample[] gt, boolean reiatsuTint) {
        /** Time at which this instance finishes. */
        float end() {
            // A looping instance ends at t1, and any other one at the later of t1 and t0 + length.
            // Example: t0 = 0.5, length = 1.0 and t1 = 1.2 end at 1.5; with loop set the same
            // values end at 1.2.
            return Math.max(t1, loop ? t1 : t0 + length);
        }
    }

    /** Screen shake. {@code s} defaults to a strength of 0.3. */
    public record Shake(float t, float strength, float duration) {
    }

    /**
     * A sound played at time t. rate and gain default to 1 in both the compact array form and the
     * object form that parse() reads.
     */
    public record Sound(String key, float t, float rate, float gain) {
    }

    /**
     * One Kuro key, read from a five-value array in which missing values are zero. The t of the
     * last key can extend Spell.end().
     */
    public record Kuro(float t, float progress, float rate, float stabTime, float crossDissolve) {
    }

    /** One element of a composite callout. */
    public record CalloutPart(String sprite, float side, float bottom, float delay, float hold) {
    }

    /** The callout template of a spell: one or several parts. */
    public record Callout(float t0, float out, List<CalloutPart> parts) {
    }

    /** A sound key with its rate and gain. */
    public record CueSound(String key, float rate, float gain) {
    }

    /** Sounds and shake for a hit, and separately for the final hit. */
    public record HitCue(List<CueSound> sounds, float shake, float shakeDur,
            List<CueSound> finalSounds, float finalShake, float finalDur) {
    }

    /**
     * A parsed spell. targetX and targetZ come from "target" with a default of (0, -10). fitLine
     * is true unless "fit" names something other than "line", and hitsFromServer is true only when
     * "hitsFrom" is "server". parse() passes the lists and the preset map through List.copyOf and
     * Map.copyOf.
     */
    public record Spell(String id, float length, float range, float targetX, float targetZ, boolean fitLine,
            float shift, float chargeLen, List<Instance> charge, List<Instance> instances, List<Shake> shakes,
            List<Sound> sounds, Kuro[] kuro, float[] kuroStrikes, Map<String, String> kuroPreset, Callout callout,
            boolean hitsFromServer, HitCue hitCue, List<Instance> hitFx, List<Instance> hitFxFinal) {
        /**
         * Total run time: the authored length, stretched to cover every instance end plus a 0.05 s
         * margin, and the time of the last Kuro key. Example: length 2.0 and one instance ending
         * at 2.3 give 2.35. Only the last Kuro element is checked, so this relies on the keys
         * being stored in ascending time.
         */
        float end() {
            float end = length;
            for (Instance i : instances)
                end = Math.max(end, i.end() + 0.05f);
            if (kuro.length > 0)
                end = Math.max(end, kuro[kuro.length - 1].t());
            return end;
        }

        /** Seconds per charge loop. An explicit chargeLen wins over the
         *  lengths of the charge instances. */
        float chargePeriod() {
            // Only a chargeLen above 0.05 counts as explicit. The default of 0 from parse() falls
            // through to the scan of the charge instances.
            if (chargeLen > 0.05f)
                return chargeLen;
            // With no charge instances the period is 0.25 s. A non-looping instance counts as t0 +
            // length and t1 is not compared, so t0 = 0.1 with length = 0.6 gives 0.7 even when t1
            // is later.
            float end = 0.25f;
            for (Instance i : charge)
                end = Math.max(end, i.loop() ? i.t1() : i.t0() + i.length());
            return end;
        }
    }

    /**
     * One callout sprite sheet: intro frames followed by burn frames, with its
     * timing, size and placement. Every field falls back to a default.
     */
    public record Sheet(String name, String texture, int w, int h, int introFrames, float intro, int burnFrames,
            float burn,
            float hold, float delay, float side, float sizeW, float sizeH, float homeRight, float homeUp,
            float homeFwd, float turn, float roll, boolean drop, float from, float recoil) {
        /**
         * allSheets() stores at least one intro frame, so this total is at least 1 whenever
         * burnFrames is not negative.
         */
        int frames() {
            return introFrames + burnFrames;
        }
    }

    /**
     * Shared callout timings. allSheets() overwrites both from "flight" and "maxLife" in
     * callouts.json, so they keep these defaults until the sheet table has been loaded.
     */
    static float calloutFlight = 0.20f;
    static float calloutMaxLife = 2.0f;

    // Lab props and instances in a spell's enemy colour are skipped on load.
    private static final Set<String> LAB_PROPS = Set.of("kido_pinwall");
    /**
     * Keys are spell ids and values are 24-bit colours. instances() drops any instance of that
     * spell whose "rgb" equals the value.
     */
    private static final Map<String, Integer> LAB_ENEMY = Map.of("enkosen", 0xFF2A1A, "danku", 0x2DA8FF);

    /**
     * These tables are null until first use and again after reload(). They are assigned only
     * inside static synchronized methods, which share the class lock, so a reload cannot
     * interleave with a load in progress.
     */
    private static Map<String, Spell> spells;
    private static Map<String, Sheet> sheets;

    /**
     * Never instantiated; every member is static.
     */
    private KidoTimelines() {
    }

    /**
     * Returns null for a null id, and for an id found in neither timeline file, including one
     * skipped because of a parse error.
     */
    public static Spell get(String id) {
        return id == null ? null : all().get(id);
    }

    /**
     * Sheets are keyed by sprite name, not by spell id; returns null for a null or unknown name.
     */
    public static Sheet sheet(String name) {
        return name == null ? null : allSheets().get(name);
    }

    /** Drops the cached tables so the next access reads them again. */
    public static synchronized void reload() {
        // Only the references are cleared. Records that callers already hold stay as they are.
        spells = null;
        sheets = null;
    }

    /**
     * The map is created before reading so that read() can fill it. A failed read keeps whatever
     * was parsed up to that point, and nothing is retried until reload().
     */
    private static synchronized Map<String, Spell> all() {
        if (spells != null)
            return spells;
        spells = new HashMap<>();
        read("/assets/bleachcraft/kido_vfx/timelines.json", true);
        // The boss file is read second, so for an id present in both files HashMap.put replaces
        // the first definition with the boss one.
        read("/assets/bleachcraft/kido_vfx/boss_timelines.json", false);
        return spells;
    }

    /** A missing required file is logged; a missing optional one is ignored. */
    private static void read(String resource, boolean required) {
        try (InputStream in = KidoTimelines.class.getResourceAsStream(resource)) {
            if (in == null) {
                // The outer catch below handles this exception, so a missing required file ends in
                // a warning and an empty table, not a crash.
                if (required)
                    throw new IllegalStateException("missing " + resource);
                return;
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // A missing "format" counts as 1. Any other value only warns, and parsing still goes
            // ahead.
            int format = root.has("format") ? root.get("format").getAsInt() : 1;
            if (format != 1)
                BleachcraftMod.LOGGER.warn("Kido VFX: {} is format {}, this client reads format 1", resource, format);
            for (var e : root.getAsJsonObject("spells").entrySet()) {
                try {
                    // A spell that fails to parse is left out of the table, and the earlier
                    // definition for that id, if any, stays in place.
                    spells.put(e.getKey(), parse(e.getKey(), e.getValue().getAsJsonObject()));
                } catch (RuntimeException bad) {
                    // One malformed spell must not take the others out.
                    BleachcraftMod.LOGGER.warn("Kido VFX: skipped spell {}: {}", e.getKey(), bad.toString());
                }
            }
        } catch (Exception failure) {
            BleachcraftMod.LOGGER.warn("Kido VFX: could not read {}: {}", resource, failure.toString());
        }
    }

    /**
     * Builds the sheet table once. Each part of every spell in callouts.json becomes one Sheet
     * keyed by its sprite name, so a sprite listed by two spells keeps the definition read last.
     */
    private static synchronized Map<String, Sheet> allSheets() {
        if (sheets != null)
            return sheets;
        // Assigned before reading, so a missing or broken file still leaves a table, empty or
        // partial, and later calls do not read the file again.
        sheets = new HashMap<>();
        String resource = "/assets/bleachcraft/kido_vfx/callouts.json";
        try (InputStream in = KidoTimelines.class.getResourceAsStream(resource)) {
            if (in == null)
                return sheets; // optional file
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            calloutFlight = num(root, "flight", 0.20).floatValue();
            calloutMaxLife = num(root, "maxLife", 2.0).floatValue();
            // File-wide burn duration, used by any part that has no "burn" of its own.
            float burnDefault = num(root, "burn", 0.45).floatValue();
            JsonObject table = root.has("spells") ? root.getAsJsonObject("spells") : new JsonObject();
            for (var spell : table.entrySet()) {
                // Entries that are not objects, or that have no "parts", are skipped without a
                // warning.
                if (!spell.getValue().isJsonObject() || !spell.getValue().getAsJsonObject().has("parts"))
                    continue;
                for (JsonElement e : spell.getValue().getAsJsonObject().getAsJsonArray("parts")) {
                    JsonObject s = e.getAsJsonObject();
                    int w = num(s, "w", 0).intValue(), h = num(s, "h", 0).intValue();
                    // A part needs positive pixel dimensions and a sprite name; otherwise it
                    // produces no sheet.
                    if (w <= 0 || h <= 0 || !s.has("sprite"))
                        continue;
                    String name = s.get("sprite").getAsString();
                    int burnFrames = num(s, "burnFrames", 0).intValue();
                    // Without "introFrames", the intro count is the total "frames" minus the burn
                    // frames, at least 1. Example: frames 12 with burnFrames 4 gives 8. With no
                    // "frames" the total is 1, and 1 - 4 is raised to 1.
                    int introFrames = num(s, "introFrames",
                            Math.max(1, num(s, "frames", 1).intValue() - burnFrames)).intValue();
                    // By default one pixel measures 0.01 world units, so a 256 x 128 sheet is 2.56
                    // x 1.28. Short "size" and "home" arrays are zero-filled by floats().
                    float[] size = s.has("size") ? floats(s.getAsJsonArray("size"), 2)
                            : new float[] { w * 0.01f, h * 0.01f };
                    float[] home = s.has("home") ? floats(s.getAsJsonArray("home"), 3)
                            : new float[] { 1.5f, 1.7f, 0.5f };
                    // Without "texture", the resource path is built from the sprite name.
                    String texture = s.has("texture") ? s.get("texture").getAsString()
                            : "bleachcraft:textures/vfx/kido/callouts/" + name + ".png";
                    // drop is true when "entrance" is absent or equals "drop"; any other entrance
                    // value clears it.
                    sheets.put(name, new Sheet(name, texture, w, h, Math.max(1, introFrames),
                            num(s, "intro", 0.5).floatValue(),
                            burnFrames, num(s, "burn", burnDefault).floatValue(),
                            num(s, "hold", 0.5).floatValue(), num(s, "delay", 0).floatValue(),
                            num(s, "side", 1).floatValue(),
                            size[0], size[1], home[0], home[1], home[2],
                            num(s, "turn", 0.3).floatValue(),
                            num(s, "roll", 0.0).floatValue(),
                            !s.has("entrance") || "drop".equals(s.get("entrance").getAsString()),
                            num(s, "from", 1.6).floatValue(),
                            num(s, "recoil", 0.22).floatValue()));
                }
            }
        } catch (Exception failure) {
            // A failure partway through keeps the sheets already added, and calloutFlight and
            // calloutMaxLife may already have been changed.
            BleachcraftMod.LOGGER.warn("Kido VFX: could not read {}: {}", resource, failure.toString());
        }
        return sheets;
    }

    /**
     * Converts one spell object into a Spell. Any RuntimeException thrown here propagates to
     * read(), which skips only this spell.
     */
    private static Spell parse(String id, JsonObject o) {
        // A one-value target still gets a Z of -10 from the constructor call below.
        float[] target = o.has("target") ? floats(o.getAsJsonArray("target")) : new float[] { 0, -10 };
        List<Instance> charge = instances(id, o, "charge");
        List<Instance> instances = instances(id, o, "instances");
        List<Shake> shakes = new ArrayList<>();
        if (o.has("shakes")) {
            for (JsonElement e : o.getAsJsonArray("shakes")) {
                JsonObject s = e.getAsJsonObject();
                // Shake time defaults to 0 and duration to 0.4 s.
                shakes.add(new Shake(
                        num(s, "t", 0).floatValue(),
                        num(s, "s", 0.3).floatValue(),
                        num(s, "dur", 0.4).floatValue()));
            }
        }
        List<Sound> sounds = new ArrayList<>();
        if (o.has("sounds")) {
            for (JsonElement e : o.getAsJsonArray("sounds")) {
                if (e.isJsonArray()) { // compact form: ["key", t, rate, gain]
                    JsonArray a = e.getAsJsonArray();
                    sounds.add(new Sound(a.get(0).getAsString(), a.get(1).getAsFloat(),
                            a.size() > 2 ? a.get(2).getAsFloat() : 1, a.size() > 3 ? a.get(3).getAsFloat() : 1));
                } else {
                    // The object form needs a "k" key: without it the getAsString call fails and
                    // read() skips the spell.
                    JsonObject s = e.getAsJsonObject();
                    sounds.add(new Sound(s.get("k").getAsString(),
                            num(s, "t", 0).floatValue(), num(s, "rate", 1).floatValue(),
                            num(s, "gain", 1).floatValue()));
                }
            }
        }
        Kuro[] kuro = new Kuro[0];
        if (o.has("kuro")) {
            JsonArray raw = o.getAsJsonArray("kuro");
            kuro = new Kuro[raw.size()];
            for (int k = 0; k < kuro.length; k++) {
                // Each row is zero-padded to five values in the order t, progress, rate, stabTime,
                // crossDissolve.
                float[] v = floats(raw.get(k).getAsJsonArray(), 5);
                kuro[k] = new Kuro(v[0], v[1], v[2], v[3], v[4]);
            }
        }
        Callout callout = null;
        // A "callout" that is not an object is ignored, and the spell has no callout. Each part's
        // side defaults to 1, bottom to 1.2, delay to 0 and hold to -1.
        if (o.has("callout") && o.get("callout").isJsonObject()) {
            JsonObject c = o.getAsJsonObject("callout");
            List<CalloutPart> parts = new ArrayList<>();
            if (c.has("parts")) {
                for (JsonElement e : c.getAsJsonArray("parts")) {
                    JsonObject p = e.getAsJsonObject();
                    parts.add(new CalloutPart(p.get("sprite").getAsString(),
                            num(p, "side", 1).floatValue(), num(p, "bottom", 1.2).floatValue(),
                            num(p, "delay", 0).floatValue(), num(p, "hold", -1).floatValue()));
                }
            }
            // Callout t0 defaults to 0 and out to 1. A callout with no "parts" gets an empty list.
            callout = new Callout(num(c, "t0", 0).floatValue(),
                    num(c, "out", 1).floatValue(), List.copyOf(parts));
        }
        float[] strikes = o.has("kuroStrikes") ? floats(o.getAsJsonArray("kuroStrikes")) : new float[0];
        Map<String, String> preset = new HashMap<>();
        // Only primitive preset values are kept, as strings; arrays and objects are dropped.
        if (o.has("kuroPreset") && o.get("kuroPreset").isJsonObject()) {
            for (var e : o.getAsJsonObject("kuroPreset").entrySet())
                if (e.getValue().isJsonPrimitive())
                    preset.put(e.getKey(), e.getValue().getAsString());
        }
        HitCue hitCue = null;
        if (o.has("hitCue") && o.get("hitCue").isJsonObject()) {
            JsonObject h = o.getAsJsonObject("hitCue");
            // A missing "final" or "shake" section becomes an empty object, so num() falls back to
            // a shake strength of 0 and a duration of 0.4 s for ordinary hits and 0.9 s for the
            // final hit.
            JsonObject f = h.has("final") && h.get("final").isJsonObject() ? h.getAsJsonObject("final") : new JsonObject();
            JsonObject hs = h.has("shake") && h.get("shake").isJsonObject() ? h.getAsJsonObject("shake") : new JsonObject();
            JsonObject fs = f.has("shake") && f.get("shake").isJsonObject() ? f.getAsJsonObject("shake") : new JsonObject();
            hitCue = new HitCue(cueSounds(h),
                    num(hs, "s", 0).floatValue(), num(hs, "dur", 0.4).floatValue(),
                    cueSounds(f), num(fs, "s", 0).floatValue(), num(fs, "dur", 0.9).floatValue());
        }
        List<Instance> hitFx = List.of();
        List<Instance> hitFxFinal = List.of();
        // "hitFx" must be an object holding "normal" and "final" arrays; otherwise both lists stay
        // empty.
        if (o.has("hitFx") && o.get("hitFx").isJsonObject()) {
            JsonObject h = o.getAsJsonObject("hitFx");
            hitFx = List.copyOf(instances(id, h, "normal"));
            hitFxFinal = List.copyOf(instances(id, h, "final"));
        }
        // fit defaults to "line"; hits come from the timeline unless the file says "server"
        String fit = o.has("fit") ? o.get("fit").getAsString() : "line";
        String hits = o.has("hitsFrom") ? o.get("hitsFrom").getAsString() : "timeline";
        // length defaults to 2 s; range defaults to 10 and is raised to at least 0.5; shift and
        // chargeLen default to 0.
        return new Spell(id, num(o, "length", 2.0).floatValue(),
                Math.max(0.5f, num(o, "range", 10.0).floatValue()),
                target[0], target.length > 1 ? target[1] : -10f, "line".equals(fit),
                num(o, "shift", 0.0).floatValue(),
                num(o, "chargeLen", 0).floatValue(),
                List.copyOf(charge), List.copyOf(instances), List.copyOf(shakes), List.copyOf(sounds),
                kuro, strikes, Map.copyOf(preset), callout, "server".equals(hits), hitCue, hitFx, hitFxFinal);
    }

    /**
     * Each element of "sounds" must be an array [key, rate, gain], with a missing rate or gain set
     * to 1. An element that is not an array throws, which drops the spell.
     */
    private static List<CueSound> cueSounds(JsonObject o) {
        List<CueSound> out = new ArrayList<>();
        if (o.has("sounds")) {
            for (JsonElement e : o.getAsJsonArray("sounds")) {
                JsonArray a = e.getAsJsonArray();
                out.add(new CueSound(a.get(0).getAsString(),
                        a.size() > 1 ? a.get(1).getAsFloat() : 1,
                        a.size() > 2 ? a.get(2).getAsFloat() : 1));
            }
        }
        return List.copyOf(out);
    }

    /**
     * Parses the array stored under key into instances. It returns an empty mutable list when the
     * key is absent; parse() copies whatever it gets.
     */
    private static List<Instance> instances(String spell, JsonObject o, String key) {
        List<Instance> out = new ArrayList<>();
        if (!o.has(key))
            return out;
        for (JsonElement e : o.getAsJsonArray(key)) {
            JsonObject i = e.getAsJsonObject();
            // Instances whose model is listed in LAB_PROPS are dropped.
            if (i.has("m") && LAB_PROPS.contains(i.get("m").getAsString())) {
                continue;
            }
            Integer enemy = LAB_ENEMY.get(spell);
            // Only the low 24 bits are compared, so an alpha byte in "rgb" still matches the enemy
            // colour. Every "rgb" form that color() reads is compared the same way.
            if (enemy != null && i.has("rgb") && color(i, "rgb", 0xFFFFFF) == enemy) {
                continue;
            }
            // floats(..., 12) pads each sample row, so a row [t, x, y, z] becomes a sample with
            // zero qx, qy and qz, qw 1, unit scale and fade 1.
            JsonArray raw = i.has("s") ? i.getAsJsonArray("s") : new JsonArray();
            Sample[] samples = new Sample[raw.size()];
            for (int k = 0; k < samples.length; k++) {
                float[] v = floats(raw.get(k).getAsJsonArray(), 12);
                samples[k] = new Sample(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11]);
            }
            // A timeline without samples still gets one identity sample.
            if (samples.length == 0) {
                samples = new Sample[] { new Sample(0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1) };
            }
            Params[] params = new Params[0];
            if (i.has("p")) {
                JsonArray p = i.getAsJsonArray("p");
                params = new Params[p.size()];
                for (int k = 0; k < params.length; k++) {
                    // Nine values per row: the time, then values 1 to 4 as p and values 5 to 8 as
                    // p2.
                    float[] v = floats(p.get(k).getAsJsonArray(), 9);
                    params[k] = new Params(v[0], new float[] { v[1], v[2], v[3], v[4] },
                            new float[] { v[5], v[6], v[7], v[8] });
                }
            }
            GtSample[] gt = new GtSample[0];
            if (i.has("gt")) {
                JsonArray g = i.getAsJsonArray("gt");
                gt = new GtSample[g.size()];
                for (int k = 0; k < gt.length; k++) {
                    // Six values per row: t, f0 to f3, then flash.
                    float[] v = floats(g.get(k).getAsJsonArray(), 6);
                    gt[k] = new GtSample(v[0], v[1], v[2], v[3], v[4], v[5]);
                }
            }
            float t0 = num(i, "t0", 0.0).floatValue();
            // "sh" wins over the older "shRgb" when both are present.
            int sh = i.has("sh") ? color(i, "sh", -1) : i.has("shRgb") ? color(i, "shRgb", -1) : -1;
            // "m" and "c" are required; if either is missing, this line throws and read() skips
            // the whole spell. Defaults: loop and stretch false, glow 0.35, rgb white. body counts
            // only as a JSON primitive, onAim needs anchor "aim", and reiatsuTint needs tint
            // "reiatsu".
            out.add(new Instance(i.get("m").getAsString(), i.get("c").getAsString(),
                    num(i, "len", 1.0).floatValue(), t0,
                    num(i, "t1", samples[samples.length - 1].t()).floatValue(),
                    i.has("loop") && i.get("loop").getAsBoolean(),
                    color(i, "rgb", 0xFFFFFF), sh,
                    num(i, "glow", 0.35).floatValue(),
                    i.has("anchor") && "aim".equals(i.get("anchor").getAsString()),
                    i.has("stretch") && i.get("stretch").getAsBoolean(),
                    i.has("body") && i.get("body").isJsonPrimitive() && i.get("body").getAsBoolean(),
                    samples, params, gt,
                    i.has("tint") && "reiatsu".equals(i.get("tint").getAsString())));
        }
        return out;
    }

    /** A colour from an [r,g,b] array of 0..1 values, a "#RRGGBB" string or
     *  a 0xRRGGBB int. */
    private static int color(JsonObject o, String key, int fallback) {
        // A missing key or JSON null yields the fallback. For "sh" the fallback is -1, which
        // stands for no shadow colour.
        if (!o.has(key) || o.get(key).isJsonNull())
            return fallback;
        JsonElement e = o.get(key);
        if (e.isJsonArray()) {
            float[] c = floats(e.getAsJsonArray(), 3);
            // Each channel is clamped to 0..1, scaled by 255 and rounded. Example: [1, 0.5, 0]
            // gives 255, 128 (127.5 rounds up) and 0, which is 0xFF8000.
            return Math.round(Math.clamp(c[0], 0, 1) * 255) << 16
                    | Math.round(Math.clamp(c[1], 0, 1) * 255) << 8
                    | Math.round(Math.clamp(c[2], 0, 1) * 255);
        }
        String text = e.getAsString();
        // Both the string and the numeric forms are masked to 24 bits, so "#80FF2A1A" reads as
        // 0xFF2A1A. A string without "#" goes through getAsInt and is read as a decimal number.
        return (text.startsWith("#") ? Integer.parseUnsignedInt(text.substring(1), 16) : e.getAsInt()) & 0xFFFFFF;
    }

    /**
     * Returns the stored number when the key holds a JSON primitive. Arrays, objects and JSON null
     * all fall back.
     */
    static Number num(JsonObject o, String key, double fallback) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsNumber() : Double.valueOf(fallback);
    }

    /**
     * Reads exactly as many floats as the array holds.
     */
    private static float[] floats(JsonArray a) {
        return floats(a, a.size());
    }

    /** Reads at least n floats, zero-filled. A short 12-value sample gets a
     *  unit qw, unit scale and full fade. */
    private static float[] floats(JsonArray a, int n) {
        // The result is never shorter than n, and an array longer than n keeps all of its values.
        float[] v = new float[Math.max(n, a.size())];
        for (int i = 0; i < a.size(); i++)
            v[i] = a.get(i).getAsFloat();
        // Example: a 9-value row [t, x, y, z, qx, qy, qz, qw, sx] keeps its own qw and sx and gets
        // sy = sz = 1 and fade 1. An 11-value row only has its fade set.
        if (n == 12 && a.size() < 12) {
            if (a.size() <= 7)
                v[7] = 1f; // qw
            for (int k = Math.max(8, a.size()); k < 11; k++)
                v[k] = 1f; // sx,sy,sz
            v[11] = 1f; // fade
        }
        return v;
    }
}
