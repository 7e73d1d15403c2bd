/*
 * Reads one JSON resource describing a cutscene into records, lists and maps, then answers
 * stage-time queries against that data: camera pose, float lift, flash, letterbox, light, shake,
 * kicks, vignette, caption fade and per-schrift lookups. The private constructor parses everything
 * in one pass, and a missing required member makes it throw rather than return partial data.
 * Optional members fall back to defaults through num and array. get() loads lazily once behind a
 * volatile field. The sampling methods only read the parsed fields, and they expect keys and
 * anchors in ascending time order as written in the document.
 */
package net.mcreator.bleachcraft.client.vollstandig;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The data of the Vollstandig cutscene, loaded from
 * {@code assets/bleachcraft/cutscenes/vollstandig_cutscene.json}.
 *
 * <p>Camera path, flashes, shake, letterbox, vignette, caption and VFX timing all live
 * in that one document. Optional entries fall back to built-in defaults.</p>
 *
 * <p>{@link Move#followFloat} moves are lifted by {@link #floatPx} when sampled.</p>
 *
 * <p>Loaded once on first use and kept.</p>
 */
public final class VollstandigCutscene {

    /**
     * The leading slash makes Class.getResourceAsStream resolve from the classpath root instead of
     * this class's package.
     */
    public static final String RESOURCE = "/assets/bleachcraft/cutscenes/vollstandig_cutscene.json";

    /** One camera key: time, eye, aim point and fov. */
    public record Key(double t, double[] eye, double[] at, double fov) {}

    /** One move on the timeline: a Hermite curve over a run of keys. */
    public record Move(String id, boolean followFloat, List<Key> keys) {

        /**
         * Needs at least one key, else get(0) throws; start and end assume the keys are in
         * ascending time order.
         */
        double start() {
            return keys.get(0).t();
        }

        /**
         * With a single key start equals end, so moveAt's half-open range test can never pick that
         * move.
         */
        double end() {
            return keys.get(keys.size() - 1).t();
        }
    }

    /**
     * Envelope starting at t: smoothstep rise over attack, full for hold, smoothstep fall over
     * release, scaled by peak; flashAt reports white for whichever flash is currently strongest.
     */
    public record Flash(double t, double attack, double hold, double release, double peak, double white) {}

    /**
     * Start time, length and white level, stored as read from the optional bursts array.
     */
    public record Burst(double t, double len, double white) {}

    /** One anchor of the light curve: cold and palette values. */
    public record Light(double t, double cold, double palette) {}

    /**
     * Active over [from, to); build is the multiplier reached at to, and the parsed default of 1.0
     * keeps the amplitude constant.
     */
    public record Shake(double from, double to, double amplitude, double build) {}

    /** One impact frame; {@code invertMask} has a bit per inverted index, all bits when none are listed. */
    public record ImpactFrame(double t, int frames, boolean alternate, double intensity, long invertMask) {}

    /** Timing and pop of the caption words landing, including the optional lead words. */
    public record CaptionWords(double stagger, double in, double scaleFrom, double squash,
                               double impact, double flash, double joltPx,
                               double shakeAmplitude, double shakeLen,
                               int leadCount, double leadIn, double leadStagger) {}

    /** One decaying shake kick. */
    public record Kick(double t, double amplitude, double len) {}

    /** The caption's exit effect. */
    public record CaptionOut(double at, double len, double riseEm, double stretch,
                             double glow, int wisps, double burn, double burnStagger,
                             int embers, boolean lastFirst, boolean rightToLeft,
                             double edge, double emberMin, double emberMax) {}

    /** A staff model's form, catch and held clips and when each plays. */
    public record Staff(String model, double formAt, double grab, double hold,
                        String form, String catchClip, String held, double heldLen) {

        /** {@code {clip, time, loop, holding}} of the animation playing at stage time {@code s}, or null before {@code form_at}. */
        public Object[] pick(double s) {
            // Stages assume formAt <= grab <= hold; e.g. formAt 1, grab 2, hold 3, heldLen 0.5 and
            // s 3.7 give the held clip at 0.7 % 0.5 = 0.2, looping; a heldLen of zero makes the
            // double remainder NaN.
            if (s < formAt) return null;
            if (s < grab) return new Object[]{form, s - formAt, false, false};
            if (s < hold) return new Object[]{catchClip, s - grab, false, true};
            return new Object[]{held, (s - hold) % heldLen, true, true};
        }
    }

    /** The ring, burst and wing numbers of a section. */
    public record Rings(double r, double tube, double flat, double spacing, int radial, int tubular,
                        double burstAt, double[][] tips, double shortTip, double valleyShort, double valleyLong,
                        double depth, double scale, double[] hinge, double elev, double sweep,
                        double first, int count) {}

    /**
     * Built from the wing's arm object: r_px, the pts point list, and the barb's at, to and r_px
     * values.
     */
    public record Arm(double rPx, double[][] pts, double barbAt, double[] barbTo, double barbRPx) {}

    /**
     * One entry of the wing's fingers array: sr, centre, and the head and pts point lists.
     */
    public record Finger(double sr, double[] centre, double[][] head, double[][] pts) {}

    /**
     * Assembled by bones() from a section's bones.wing object; the fingers list is an unmodifiable
     * copy.
     */
    public record Bones(double k, double[] root, double[] hinge, double sweep, double curl,
                        double inset, double headScale, Arm arm, List<Finger> fingers) {}

    /** One schrift's section: model, form/idle/dissolve clips, clip lengths and optional parts. */
    public record Section(String model, double at, String form, String idle, String dissolve,
                          Map<String, Double> lens, String playerClip, Staff staff,
                          Rings rings, Bones bones) {

        /** {@code lens.<clip>}, {@code fallback} when the export lacks it. */
        public double len(String clip, double fallback) {
            // The map holds every key of the section's lens object, so only clips absent from it
            // fall back; unboxing happens only when a value was found.
            Double v = lens.get(clip);
            return v == null ? fallback : v;
        }
    }

    /** A three-clip VFX model: the first clip from {@code at}, then a loop, then the last clip from {@code outAt}. */
    public record Phased(String model, double at, double outAt, String[] clips, double[] lens) {

        /** {@code {clip, time, loop}} playing at stage time {@code t}, or null outside the model's run. */
        public Object[] pick(double t) {
            // The run is [at, outAt + lens[2]); e.g. at 2, outAt 6, lens {1, 0.5, 1.5}: t 2.5
            // gives clip 0 at 0.5, t 4.2 gives the loop at 1.2 % 0.5 = 0.2, t 6.4 gives clip 2 at
            // 0.4, and t 7.5 gives null.
            if (t < at || t >= outAt + lens[2]) return null;
            if (t < at + lens[0]) return new Object[]{clips[0], t - at, false};
            // A zero loop length yields time 0 instead of the NaN a remainder by zero would give.
            if (t < outAt) return new Object[]{clips[1], lens[1] > 0 ? (t - at - lens[0]) % lens[1] : 0.0, true};
            return new Object[]{clips[2], t - outAt, false};
        }

        /** The stage moment the model leaves. */
        public double end() {
            // Same exclusive upper bound that pick uses, so pick returns null from this moment on.
            return outAt + lens[2];
        }
    }

    // ─── camera ────────────────────────────────────────────────────────────────
    public final double length;
    /**
     * Full share of the screen covered; the in pair bounds the ease-in window and the out pair the
     * ease-out window used by letterboxAt.
     */
    public final double letterboxShare;
    public final double letterboxIn0;
    public final double letterboxIn1;
    public final double letterboxOut0;
    public final double letterboxOut1;
    /**
     * Kept in document order, which is the order moveAt scans.
     */
    public final List<Move> camera = new ArrayList<>();
    /** Catmull-Rom points {@code {t, px}} of the float drift. */
    public final double[][] floatKeys;
    /**
     * Converts floatPx pixels into the vertical world offset that cameraAt adds.
     */
    public final double blocksPerPx;

    // ─── punch ─────────────────────────────────────────────────────────────────
    public final List<Shake> shakes = new ArrayList<>();
    /**
     * Contributions from all kicks are summed by kickAt, so overlapping kicks add.
     */
    public final List<Kick> kicks = new ArrayList<>();
    /**
     * flashAt takes the strongest of these rather than summing them.
     */
    public final List<Flash> flashes = new ArrayList<>();
    public final List<Burst> bursts = new ArrayList<>();
    public final List<ImpactFrame> impactFrames = new ArrayList<>();
    /**
     * Required and non-empty for lightAt, which reads light.get(0) unconditionally.
     */
    public final List<Light> light = new ArrayList<>();

    // ─── vignette ──────────────────────────────────────────────────────────────
    public final double vignetteUntil;
    /**
     * Span over which vignetteAt eases from full to zero after vignetteUntil.
     */
    public final double vignetteFade;
    public final double vignetteStrength;
    public final String vignetteTexture;

    // ─── caption ───────────────────────────────────────────────────────────────
    public final double captionFrom;
    public final double captionTo;
    public final double captionIn;
    public final double captionOut;
    public final CaptionWords captionWords;
    public final CaptionOut captionOutFx;
    /**
     * Returned by caption for a null schrift or one without its own entry.
     */
    public final String captionDefault;
    /**
     * Preserves the order of the caption's schrift object.
     */
    public final Map<String, String> captionBySchrift = new LinkedHashMap<>();

    // ─── VFX ───────────────────────────────────────────────────────────────────
    public final Map<String, Phased> phased = new LinkedHashMap<>();
    /**
     * Keyed by schrift name; section() falls back to the entry named default.
     */
    public final Map<String, Section> sections = new LinkedHashMap<>();

    // ─── the wings ─────────────────────────────────────────────────────────────
    public final double wingsAt;
    /** form, idle, flap, dissolve, flare, flared, settle. */
    public final double[] wingsLens;
    public final double litTint;

    /**
     * Required members are read with get or getAsJsonObject, which return null when absent, so the
     * next call throws and no instance is created.
     */
    private VollstandigCutscene(JsonObject o) {
        length = o.get("length").getAsDouble();

        JsonObject lb = o.getAsJsonObject("letterbox");
        letterboxShare = lb.get("share").getAsDouble();
        // Both in and out arrays need at least two elements; any extra ones are ignored.
        letterboxIn0 = lb.getAsJsonArray("in").get(0).getAsDouble();
        letterboxIn1 = lb.getAsJsonArray("in").get(1).getAsDouble();
        letterboxOut0 = lb.getAsJsonArray("out").get(0).getAsDouble();
        letterboxOut1 = lb.getAsJsonArray("out").get(1).getAsDouble();

        // Keys are kept in file order without sorting, and moveAt and hermite rely on that order
        // being ascending in t.
        for (JsonElement e : o.getAsJsonArray("camera")) {
            JsonObject m = e.getAsJsonObject();
            List<Key> keys = new ArrayList<>();
            for (JsonElement k : m.getAsJsonArray("keys")) {
                JsonObject ko = k.getAsJsonObject();
                keys.add(new Key(ko.get("t").getAsDouble(), vec(ko.getAsJsonArray("eye")),
                        vec(ko.getAsJsonArray("at")), ko.get("fov").getAsDouble()));
            }
            // follow_float counts only when present and true; List.copyOf makes each move's key
            // list unmodifiable.
            camera.add(new Move(m.get("id").getAsString(),
                    m.has("follow_float") && m.get("follow_float").getAsBoolean(), List.copyOf(keys)));
        }

        // Each float key is an array whose [0] is time and [1] is pixels, as floatPx reads them;
        // at least one key is needed there.
        JsonObject fl = o.getAsJsonObject("float");
        JsonArray fk = fl.getAsJsonArray("keys");
        floatKeys = new double[fk.size()][];
        for (int i = 0; i < fk.size(); i++) floatKeys[i] = vec(fk.get(i).getAsJsonArray());
        blocksPerPx = fl.get("blocks_per_px").getAsDouble();

        // array() turns an absent or non-array member into an empty array, so these optional lists
        // simply stay empty.
        for (JsonElement e : array(o, "shake_kicks")) {
            JsonObject k = e.getAsJsonObject();
            kicks.add(new Kick(k.get("t").getAsDouble(), k.get("amplitude").getAsDouble(),
                    k.get("len").getAsDouble()));
        }
        for (JsonElement e : array(o, "shake")) {
            JsonObject s = e.getAsJsonObject();
            // Without build the shake keeps a constant amplitude.
            shakes.add(new Shake(s.get("from").getAsDouble(), s.get("to").getAsDouble(),
                    s.get("amplitude").getAsDouble(), s.has("build") ? s.get("build").getAsDouble() : 1.0));
        }
        for (JsonElement e : array(o, "impact_frames")) {
            JsonObject f = e.getAsJsonObject();
            // alternate defaults to true and intensity to 1.0 when omitted.
            impactFrames.add(new ImpactFrame(f.get("t").getAsDouble(), f.get("frames").getAsInt(),
                    !f.has("alternate") || f.get("alternate").getAsBoolean(),
                    f.has("intensity") ? f.get("intensity").getAsDouble() : 1.0, invertMask(f)));
        }
        for (JsonElement e : array(o, "flashes")) {
            JsonObject f = e.getAsJsonObject();
            flashes.add(new Flash(f.get("t").getAsDouble(), f.get("attack").getAsDouble(),
                    f.get("hold").getAsDouble(), f.get("release").getAsDouble(),
                    f.get("peak").getAsDouble(), f.get("white").getAsDouble()));
        }
        for (JsonElement e : array(o, "bursts")) {
            JsonObject b = e.getAsJsonObject();
            bursts.add(new Burst(b.get("t").getAsDouble(), b.get("len").getAsDouble(),
                    b.get("white").getAsDouble()));
        }
        // Unlike the punch arrays above, light is read directly and so is required.
        for (JsonElement e : o.getAsJsonArray("light")) {
            JsonObject l = e.getAsJsonObject();
            light.add(new Light(l.get("t").getAsDouble(), l.get("cold").getAsDouble(),
                    l.get("palette").getAsDouble()));
        }

        JsonObject vg = o.getAsJsonObject("vignette");
        vignetteUntil = vg.get("until").getAsDouble();
        vignetteFade = vg.get("fade").getAsDouble();
        // Strength and texture are optional, with built-in defaults.
        vignetteStrength = vg.has("strength") ? vg.get("strength").getAsDouble() : 0.75;
        vignetteTexture = vg.has("texture") ? vg.get("texture").getAsString()
                : "bleachcraft:textures/gui/cutscene/vollstandig_vignette.png";

        JsonObject cap = o.getAsJsonObject("caption");
        captionFrom = cap.get("from").getAsDouble();
        captionTo = cap.get("to").getAsDouble();
        captionIn = cap.get("fade_in").getAsDouble();
        captionOut = cap.get("fade_out").getAsDouble();
        captionDefault = cap.get("default").getAsString();
        // A missing words object becomes an empty one, so every num call below returns its
        // default.
        JsonObject cw = cap.has("words") ? cap.getAsJsonObject("words") : new JsonObject();
        // A shake amplitude of 0 disables the per-word kicks in kickAt; lead count is rounded from
        // a double, and a count of 0 makes every word use in and stagger.
        captionWords = new CaptionWords(num(cw, "stagger", 0.16), num(cw, "in", 0.30),
                num(cw, "scale_from", 1.9), num(cw, "squash", 0.9), num(cw, "impact", 0.14),
                num(cw, "flash", 0.75), num(cw, "jolt_px", 2.5),
                cw.has("shake") ? num(cw.getAsJsonObject("shake"), "amplitude", 0) : 0,
                cw.has("shake") ? num(cw.getAsJsonObject("shake"), "len", 0.2) : 0.2,
                cw.has("lead") ? (int) Math.round(num(cw.getAsJsonObject("lead"), "count", 0)) : 0,
                cw.has("lead") ? num(cw.getAsJsonObject("lead"), "in", 0.30) : 0.30,
                cw.has("lead") ? num(cw.getAsJsonObject("lead"), "stagger", 0.5) : 0.5);
        JsonObject co = cap.has("out") ? cap.getAsJsonObject("out") : new JsonObject();
        // Default at is captionTo minus the default len of 0.65, so the exit ends at captionTo;
        // e.g. captionTo 8 gives at 7.35 ending at 8.0.
        captionOutFx = new CaptionOut(num(co, "at", captionTo - 0.65), num(co, "len", 0.65),
                num(co, "rise_em", 0.55), num(co, "stretch", 1.3), num(co, "glow", 2.2),
                (int) Math.round(num(co, "wisps", 18)), num(co, "burn", 0.42),
                num(co, "burn_stagger", 0.07), (int) Math.round(num(co, "embers", 12)),
                co.has("order") && "last_first".equals(co.get("order").getAsString()),
                co.has("direction") && "right_to_left".equals(co.get("direction").getAsString()),
                num(co, "edge", 0.16),
                co.has("ember_px") ? co.getAsJsonArray("ember_px").get(0).getAsDouble() : 1.0,
                co.has("ember_px") ? co.getAsJsonArray("ember_px").get(1).getAsDouble() : 2.5);
        // The schrift object is required, and each of its values must be a string.
        for (Map.Entry<String, JsonElement> e : cap.getAsJsonObject("schrift").entrySet())
            captionBySchrift.put(e.getKey(), e.getValue().getAsString());

        JsonObject vfx = o.getAsJsonObject("vfx");
        // Non-object members and objects lacking any of the five keys are skipped silently, so
        // stray fields under vfx are tolerated.
        for (Map.Entry<String, JsonElement> e : vfx.entrySet()) {
            if (!e.getValue().isJsonObject()) continue;
            JsonObject v = e.getValue().getAsJsonObject();
            if (!v.has("model") || !v.has("at") || !v.has("out_at")
                    || !v.has("clips") || !v.has("lens")) continue;
            // Entries without exactly three clips and three lengths are skipped.
            JsonArray clips = v.getAsJsonArray("clips");
            double[] lens = vec(v.getAsJsonArray("lens"));
            if (clips.size() != 3 || lens.length != 3) continue;
            phased.put(e.getKey(), new Phased(v.get("model").getAsString(),
                    v.get("at").getAsDouble(), v.get("out_at").getAsDouble(),
                    new String[]{clips.get(0).getAsString(), clips.get(1).getAsString(),
                                 clips.get(2).getAsString()}, lens));
        }

        // Sections are optional; without them the map stays empty and section() returns null.
        if (o.has("sections")) for (Map.Entry<String, JsonElement> e
                : o.getAsJsonObject("sections").entrySet()) {
            // model, at, clips and lens are required per section; player_clip, staff, rings and
            // bones may be left out and become null.
            JsonObject sec = e.getValue().getAsJsonObject();
            JsonObject clips = sec.getAsJsonObject("clips");
            Map<String, Double> lens = new LinkedHashMap<>();
            // Copied with Map.copyOf, so the Section's lens map is unmodifiable.
            for (Map.Entry<String, JsonElement> l : sec.getAsJsonObject("lens").entrySet())
                lens.put(l.getKey(), l.getValue().getAsDouble());
            Staff staff = null;
            if (sec.has("staff")) {
                JsonObject st = sec.getAsJsonObject("staff");
                JsonObject sc = st.getAsJsonObject("clips");
                // From the staff's own lens object only held is read, as the loop length used by
                // Staff.pick.
                staff = new Staff(st.get("model").getAsString(), st.get("form_at").getAsDouble(),
                        st.get("grab").getAsDouble(), st.get("hold").getAsDouble(),
                        sc.get("form").getAsString(), sc.get("catch").getAsString(),
                        sc.get("held").getAsString(), st.getAsJsonObject("lens").get("held").getAsDouble());
            }
            sections.put(e.getKey(), new Section(sec.get("model").getAsString(),
                    sec.get("at").getAsDouble(), clips.get("form").getAsString(),
                    clips.get("idle").getAsString(), clips.get("dissolve").getAsString(),
                    Map.copyOf(lens), sec.has("player_clip") ? sec.get("player_clip").getAsString() : null,
                    staff, sec.has("rings") ? rings(sec.getAsJsonObject("rings")) : null,
                    sec.has("bones") ? bones(sec.getAsJsonObject("bones").getAsJsonObject("wing")) : null));
        }

        // wings and lit are required top-level objects.
        JsonObject w = o.getAsJsonObject("wings");
        wingsAt = w.get("at").getAsDouble();
        JsonObject wl = w.getAsJsonObject("lens");
        // Order matches the field's documentation: form, idle, flap, dissolve, flare, flared,
        // settle.
        wingsLens = new double[]{wl.get("form").getAsDouble(), wl.get("idle").getAsDouble(),
                wl.get("flap").getAsDouble(), wl.get("dissolve").getAsDouble(),
                wl.get("flare").getAsDouble(), wl.get("flared").getAsDouble(),
                wl.get("settle").getAsDouble()};
        litTint = o.getAsJsonObject("lit").get("tint").getAsDouble();
    }

    /**
     * Present-but-not-array members are treated like absent ones.
     */
    private static JsonArray array(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /**
     * A present member that is not a number still throws; only absence triggers the fallback.
     */
    private static double num(JsonObject o, String name, double fallback) {
        return o.has(name) ? o.get(name).getAsDouble() : fallback;
    }

    /**
     * Copies any length; callers index fixed positions and need the array long enough.
     */
    private static double[] vec(JsonArray a) {
        double[] v = new double[a.size()];
        for (int i = 0; i < v.length; i++) v[i] = a.get(i).getAsDouble();
        return v;
    }

    // ─── lookup ────────────────────────────────────────────────────────────────

    private static volatile VollstandigCutscene instance;

    /** The cutscene data, loaded once. */
    public static VollstandigCutscene get() {
        // Double-checked locking: the volatile field is read once into a local, and the second
        // check under the lock lets only one thread call load. If load throws, instance stays null
        // and a later call retries.
        VollstandigCutscene data = instance;
        if (data == null) synchronized (VollstandigCutscene.class) {
            if (instance == null) instance = load();
            data = instance;
        }
        return data;
    }

    static VollstandigCutscene load() {
        // try-with-resources closes the stream; only IOException is wrapped here, while Gson's
        // unchecked parse errors and the constructor's exceptions pass through unchanged.
        try (InputStream in = VollstandigCutscene.class.getResourceAsStream(RESOURCE)) {
            if (in == null) throw new IllegalStateException("missing " + RESOURCE);
            return new VollstandigCutscene(JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (IOException exception) {
            throw new IllegalStateException("cannot read " + RESOURCE, exception);
        }
    }

    /** smoothstep(u) = u^2(3-2u), u clamped to [0,1]. */
    public static double smoothstep(double u) {
        // Math.clamp keeps out-of-range input at the flat ends; e.g. u 0.25 gives 0.0625 × 2.5 =
        // 0.15625.
        double x = Math.clamp(u, 0, 1);
        return x * x * (3 - 2 * x);
    }

    // ─── camera ──────────────────────────────────────────────────────────────

    /** The move {@code t} falls in, or the last move when none does. */
    public Move moveAt(double t) {
        // Ranges are half-open, so a time equal to a move's end goes to the next move. A time
        // before the first move, in a gap, or after the last move returns the last move, which
        // cameraAt then clamps to its start or end. An empty camera list makes get(-1) throw.
        for (Move m : camera) if (t >= m.start() && t < m.end()) return m;
        return camera.get(camera.size() - 1);
    }

    /**
     * {@code {eye.x, eye.y, eye.z, at.x, at.y, at.z, fov}} at stage time {@code t}.
     *
     * <p>Hermite-interpolated between keys (FOV included) and clamped to the
     * enclosing move. On {@code follow_float} moves eye and aim are both lifted
     * by the float drift.</p>
     */
    public double[] cameraAt(double t) {
        Move m = moveAt(t);
        // Clamping keeps the sample inside the chosen move's keys, so times outside it hold the
        // nearest end pose.
        double tt = Math.clamp(t, m.start(), m.end());
        double[] eye = hermite(m.keys(), tt, 0);
        double[] at = hermite(m.keys(), tt, 1);
        double[] fov = hermite(m.keys(), tt, 2);
        // The lift uses the unclamped t, so the drift keeps moving even while the pose is held;
        // e.g. floatPx 4 with blocksPerPx 0.05 raises both eye and aim by 0.2.
        double lift = m.followFloat() ? floatPx(t) * blocksPerPx : 0;
        return new double[]{eye[0], eye[1] + lift, eye[2], at[0], at[1] + lift, at[2], fov[0]};
    }

    /** Channel pick: 0 eye, 1 at, 2 fov. */
    private static double[] value(Key k, int what) {
        // fov is wrapped in a one-element array so hermite and tangent can treat every channel as
        // a vector.
        return what == 0 ? k.eye() : what == 1 ? k.at() : new double[]{k.fov()};
    }

    /**
     * Finds segment i with keys[i].t <= t < keys[i+1].t, capped at n−2 so later times use the last
     * segment, and blends the two end values with the cubic Hermite basis. The tangents are
     * per-second slopes and are multiplied by the segment span h to match the 0..1 parameter u.
     * E.g. u 0.5 gives weights h00 0.5, h10 0.125, h01 0.5, h11 −0.125. With a single key a and b
     * coincide and the result is that key's value.
     */
    static double[] hermite(List<Key> keys, double t, int what) {
        int n = keys.size();
        int i = 0;
        while (i < n - 2 && t >= keys.get(i + 1).t()) i++;
        Key a = keys.get(i);
        Key b = keys.get(Math.min(n - 1, i + 1));
        // The floor avoids dividing by zero when two keys share a time.
        double h = Math.max(1.0e-9, b.t() - a.t());
        double u = Math.clamp((t - a.t()) / h, 0, 1);
        double[] ma = tangent(keys, i, what);
        double[] mb = tangent(keys, Math.min(n - 1, i + 1), what);
        double[] pa = value(a, what);
        double[] pb = value(b, what);
        double h00 = 2 * u * u * u - 3 * u * u + 1;
        double h10 = u * u * u - 2 * u * u + u;
        double h01 = -2 * u * u * u + 3 * u * u;
        double h11 = u * u * u - u * u;
        double[] out = new double[pa.length];
        for (int k = 0; k < out.length; k++)
            out[k] = h00 * pa[k] + h10 * h * ma[k] + h01 * pb[k] + h11 * h * mb[k];
        return out;
    }

    /**
     * Central difference across the neighbours j−1 and j+1, one-sided at the ends; e.g. keys at t
     * 0, 1, 3 with values 0, 2, 6 give slope (6−0)/(3−0) = 2 at the middle key. With one key p and
     * q coincide and the slope is 0.
     */
    private static double[] tangent(List<Key> keys, int j, int what) {
        int n = keys.size();
        Key p = keys.get(Math.max(0, j - 1));
        Key q = keys.get(Math.min(n - 1, j + 1));
        double[] vp = value(p, what);
        double[] vq = value(q, what);
        double[] out = new double[vp.length];
        double dt = Math.max(1.0e-9, q.t() - p.t());
        for (int k = 0; k < out.length; k++) out[k] = (vq[k] - vp[k]) / dt;
        return out;
    }

    /** The float drift in pixels at stage time {@code t}, Catmull-Rom through the keys. */
    public double floatPx(double t) {
        // Holds the first or last value outside the key range; an empty key list makes k[0] throw.
        // Inside, the loop stops on the segment with k[i][0] <= t < k[i+1][0], and the end keys
        // are repeated as missing neighbours. The result equals p1 at u 0 and p2 at u 1.
        double[][] k = floatKeys;
        int n = k.length;
        if (t <= k[0][0]) return k[0][1];
        if (t >= k[n - 1][0]) return k[n - 1][1];
        int i = 0;
        while (t >= k[i + 1][0]) i++;
        double p0 = k[Math.max(0, i - 1)][1];
        double p1 = k[i][1];
        double p2 = k[i + 1][1];
        double p3 = k[Math.min(n - 1, i + 2)][1];
        double u = (t - k[i][0]) / (k[i + 1][0] - k[i][0]);
        return 0.5 * (2 * p1 + (-p0 + p2) * u + (2 * p0 - 5 * p1 + 4 * p2 - p3) * u * u
                + (-p0 + 3 * p1 - 3 * p2 + p3) * u * u * u);
    }

    // ─── punch ───────────────────────────────────────────────────────────────

    /** {@code {alpha, white}} of the strongest flash at {@code t}; zero between flashes. */
    public double[] flashAt(double t) {
        // Flashes do not add: the largest k·peak wins and brings its own white, and a later flash
        // that only ties leaves the earlier one in place. E.g. attack 0.1, hold 0.2, release 0.3,
        // peak 0.8 at age 0.45 give u 0.5, k 0.5, value 0.4. A zero attack or release makes its
        // branch unreachable, so no division by zero occurs.
        double a = 0;
        double white = 0;
        for (Flash f : flashes) {
            double age = t - f.t();
            double k = 0;
            if (age >= 0 && age < f.attack()) k = smoothstep(age / f.attack());
            else if (age >= f.attack() && age < f.attack() + f.hold()) k = 1;
            else if (age >= f.attack() + f.hold()
                    && age < f.attack() + f.hold() + f.release()) {
                k = 1 - smoothstep((age - f.attack() - f.hold()) / f.release());
            }
            double v = k * f.peak();
            if (v > a) {
                a = v;
                white = f.white();
            }
        }
        return new double[]{a, white};
    }

    /** The letterbox share at {@code t}, eased in and out. */
    public double letterboxAt(double t) {
        // Before in1 the share eases in, with smoothstep's clamp giving 0 before in0; e.g. share
        // 0.12 over an in window of 0 to 1 gives 0.06 at t 0.5. From out0 it eases out the same
        // way, and between the two it holds the full share.
        if (t < letterboxIn1) return letterboxShare
                * smoothstep((t - letterboxIn0) / (letterboxIn1 - letterboxIn0));
        if (t >= letterboxOut0) return letterboxShare
                * (1 - smoothstep((t - letterboxOut0) / (letterboxOut1 - letterboxOut0)));
        return letterboxShare;
    }

    /** One bit per listed index in [0, 64), or all bits when no list is given. */
    private static long invertMask(JsonObject f) {
        // Returns −1, with all 64 bits set, when no invert list is given; an empty list gives 0,
        // and out-of-range indices are dropped. E.g. [0, 2] gives 5.
        if (!f.has("invert") || !f.get("invert").isJsonArray()) return -1;
        long mask = 0;
        for (JsonElement e : f.getAsJsonArray("invert")) {
            int i = e.getAsInt();
            if (i >= 0 && i < 64) mask |= 1L << i;
        }
        return mask;
    }

    /** {@code {cold, palette}} of the light curve at {@code t}, eased between its anchors. */
    public double[] lightAt(double t) {
        // Holds the first anchor before it and the last after it; between anchors i and i+1 both
        // values are smoothstep-eased, so the curve is flat at every anchor.
        if (t <= light.get(0).t()) return new double[]{light.get(0).cold(), light.get(0).palette()};
        for (int i = 0; i < light.size() - 1; i++) {
            Light a = light.get(i);
            Light b = light.get(i + 1);
            if (t < b.t()) {
                double u = smoothstep((t - a.t()) / (b.t() - a.t()));
                return new double[]{a.cold() + (b.cold() - a.cold()) * u,
                        a.palette() + (b.palette() - a.palette()) * u};
            }
        }
        Light l = light.get(light.size() - 1);
        return new double[]{l.cold(), l.palette()};
    }

    /** How long caption word {@code i} takes to land; lead words use their own time. */
    public double wordIn(int i) {
        // The first leadCount words are lead words and land over leadIn; the rest use in.
        return i < captionWords.leadCount() ? captionWords.leadIn() : captionWords.in();
    }

    /** Stage time at which caption word {@code i} starts landing. */
    public double wordStart(int i) {
        // Adds one gap per preceding word, leadStagger after a lead word and stagger after the
        // others; e.g. captionFrom 2, leadCount 1, leadStagger 0.5 and stagger 0.16 put word 2 at
        // 2 + 0.5 + 0.16 = 2.66.
        double t = captionFrom;
        for (int j = 0; j < i; j++)
            t += j < captionWords.leadCount() ? captionWords.leadStagger() : captionWords.stagger();
        return t;
    }

    /** Kick shake at {@code t}: the listed kicks plus one per landed caption word. */
    public double kickAt(double t, int words) {
        // Listed kicks and word kicks are summed. Each word kick fires when its word finishes
        // landing, at wordStart + wordIn, for the number of words the caller supplies.
        double a = 0;
        for (Kick k : kicks) a += kick(t, k.t(), k.amplitude(), k.len());
        CaptionWords w = captionWords;
        if (w.shakeAmplitude() > 0) for (int i = 0; i < words; i++)
            a += kick(t, wordStart(i) + wordIn(i), w.shakeAmplitude(), w.shakeLen());
        return a;
    }

    /**
     * Quadratic decay from amp to 0 over len; e.g. amp 1, len 0.2 and age 0.1 give 0.25. A zero
     * len always returns 0.
     */
    private static double kick(double t, double at, double amp, double len) {
        double age = t - at;
        if (age < 0 || age >= len) return 0;
        return amp * Math.pow(1 - age / len, 2);
    }

    /** Shake amplitude at {@code t}, scaled linearly toward {@code build} over the shake. */
    public double shakeAt(double t) {
        // The first shake in list order whose window contains t wins; overlapping shakes are not
        // summed. E.g. amplitude 0.5 and build 3 halfway through give 0.5 × (1 + 2 × 0.5) = 1.0.
        for (Shake s : shakes) if (t >= s.from() && t < s.to()) {
            double u = s.to() <= s.from() ? 0 : (t - s.from()) / (s.to() - s.from());
            return s.amplitude() * (1 + (s.build() - 1) * u);
        }
        return 0;
    }

    /** The vignette: full until {@code vignetteUntil}, gone {@code fade} later. */
    public double vignetteAt(double t) {
        // Before vignetteUntil the argument is negative and clamps to 0, giving full strength;
        // e.g. until 5 and fade 2 give 0.5 at t 6.
        return 1 - smoothstep((t - vignetteUntil) / vignetteFade);
    }

    /** The caption's window fade at {@code t}. */
    public double captionAlpha(double t) {
        // The alpha is the smaller of a linear fade-in from captionFrom and a linear fade-out to
        // captionTo, capped at 1; e.g. window 2 to 8 with fade_in 0.5 and fade_out 1 gives 0.5 at
        // both t 2.25 and t 7.5.
        if (t <= captionFrom || t >= captionTo) return 0;
        return Math.min(1, Math.min((t - captionFrom) / captionIn, (captionTo - t) / captionOut));
    }

    /** The caption for {@code schrift}, the shared default for schriften without their own. */
    public String caption(String schrift) {
        // A null schrift goes straight to the default, since getOrDefault is never reached.
        return schrift == null ? captionDefault
                : captionBySchrift.getOrDefault(schrift, captionDefault);
    }

    /** The section for the schrift, {@code default} as the fallback; null when neither exists. */
    public Section section(String schrift) {
        // A null schrift skips the map lookup and goes directly to the default entry.
        Section s = schrift == null ? null : sections.get(schrift);
        return s != null ? s : sections.get("default");
    }

    /** The stage moment every VFX model has left. */
    public double vfxEnd() {
        // Starting from length means the result is never earlier than the cutscene length, even
        // with no VFX models.
        double end = length;
        for (Phased p : phased.values()) end = Math.max(end, p.end());
        return end;
    }

    /**
     * Every member read here is required; fingers keep their array order and are returned as an
     * unmodifiable list.
     */
    static Bones bones(JsonObject w) {
        JsonObject arm = w.getAsJsonObject("arm");
        JsonObject barb = arm.getAsJsonObject("barb");
        List<Finger> fingers = new ArrayList<>();
        for (JsonElement e : w.getAsJsonArray("fingers")) {
            JsonObject f = e.getAsJsonObject();
            fingers.add(new Finger(f.get("sr").getAsDouble(), xy(f.getAsJsonArray("centre")),
                    points(f.getAsJsonArray("head")), points(f.getAsJsonArray("pts"))));
        }
        return new Bones(w.get("k").getAsDouble(), xy(w.getAsJsonArray("root")),
                xy(w.getAsJsonArray("hinge")), w.get("sweep").getAsDouble(),
                w.get("curl").getAsDouble(), w.get("inset").getAsDouble(),
                w.get("headScale").getAsDouble(),
                new Arm(arm.get("r_px").getAsDouble(), points(arm.getAsJsonArray("pts")),
                        barb.get("at").getAsDouble(), xy(barb.getAsJsonArray("to")),
                        barb.get("r_px").getAsDouble()), List.copyOf(fingers));
    }

    /**
     * Copies every element; no check enforces two coordinates.
     */
    private static double[] xy(JsonArray a) {
        double[] v = new double[a.size()];
        for (int i = 0; i < v.length; i++) v[i] = a.get(i).getAsDouble();
        return v;
    }

    /**
     * Each element must itself be an array of numbers.
     */
    private static double[][] points(JsonArray a) {
        double[][] out = new double[a.size()][];
        for (int i = 0; i < out.length; i++) out[i] = xy(a.get(i).getAsJsonArray());
        return out;
    }

    /**
     * Reads the ring, ring.burst and wings objects. torus[0] becomes radial and torus[1] tubular,
     * only the first two numbers of each tip are kept, and hinge takes exactly three.
     */
    static Rings rings(JsonObject o) {
        JsonObject ring = o.getAsJsonObject("ring");
        JsonObject burst = ring.getAsJsonObject("burst");
        JsonObject w = o.getAsJsonObject("wings");
        JsonArray torus = ring.getAsJsonArray("torus");
        JsonArray tipsJson = burst.getAsJsonArray("tips");
        JsonArray valley = burst.getAsJsonArray("valley");
        JsonArray hinge = w.getAsJsonArray("hinge");
        double[][] tips = new double[tipsJson.size()][];
        for (int i = 0; i < tips.length; i++) {
            JsonArray t = tipsJson.get(i).getAsJsonArray();
            tips[i] = new double[]{t.get(0).getAsDouble(), t.get(1).getAsDouble()};
        }
        return new Rings(ring.get("R").getAsDouble(), ring.get("tube").getAsDouble(),
                ring.get("flat").getAsDouble(), ring.get("spacing").getAsDouble(),
                torus.get(0).getAsInt(), torus.get(1).getAsInt(),
                burst.get("at").getAsDouble(), tips, burst.get("short").getAsDouble(),
                valley.get(0).getAsDouble(), valley.get(1).getAsDouble(),
                burst.get("depth").getAsDouble(), w.get("scale").getAsDouble(),
                new double[]{hinge.get(0).getAsDouble(), hinge.get(1).getAsDouble(),
                        hinge.get(2).getAsDouble()},
                w.get("elev").getAsDouble(), w.get("sweep").getAsDouble(),
                w.get("first").getAsDouble(), w.get("rings").getAsInt());
    }

}
