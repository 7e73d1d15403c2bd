/*
 * Holds a table of animation clip facts for one character's moves, keyed by clip name, along with
 * the fixed tuning numbers for those moves. At class initialisation, `DEFAULTS` is built from
 * compiled values. The first call to `clips()` runs the synchronized `load()`. It lays the parsed
 * classpath JSON over those defaults and publishes the result in the volatile `CLIPS`, or
 * publishes the defaults alone when the resource is missing, empty or fails. The `Move` enum ties
 * ability keys to clip names and follow-up clips and gets its facts through `clip()`. `travelAt`
 * and `lanceForm` turn a clip and a time in seconds into a root offset and lance progress, using
 * the easing helpers.
 */
package net.mcreator.bleachcraft.ability.arrancar.murcielago;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;

/**
 * Murcielago's moves, read from the baked move facts.
 *
 * <p>Sources, in order of authority:
 * <ol>
 *   <li>{@code murcielago_moves.json} on the classpath.
 *   <li>The compiled defaults at the bottom of this file, so a build with a
 *       missing or unreadable resource still has every clip's beats.
 * </ol>
 *
 * <p>Every move is a {@link Clip} (timing beats + travel + lance state); the
 * tuning numbers for each ability sit alongside.
 */
public final class MurcielagoMoves {

    /** When the lance is out during a clip, its scale and whether it is held two-handed. */
    public record Lance(double from, double to, double scale, boolean twoHand) {
        /**
         * True only when `scale` is above 1.0. Among the defaults, only the gigante clips (2.2)
         * qualify.
         */
        public boolean giant() {
            return scale > 1.0;
        }
    }

    /** Root travel over a clip's window — the step each move plants him. */
    public record Travel(double forward, double back, double up,
                         double from, double to, String ease) {
        /**
         * Back travel subtracts from forward travel, so the gigante leap (forward 0, back 4) nets
         * -4, a step backwards.
         */
        public double net() {
            return forward - back;
        }

        /** Forward and up offset at clip time {@code t}, eased across the travel window. */
        public double[] at(double t) {
            // Maps `t` onto 0..1 across the window. `Math.max` stops a zero-length window from
            // dividing by zero, and the easing clamps, so before `from` the offset is 0 and after
            // `to` it is the full travel. Example: `murc_lance_m1_1` has window 0.08–0.16 with
            // "out", so t=0.12 gives k=0.5, easeOut 0.75, and forward 0.3*0.75=0.225.
            double u = MurcielagoMoves.ease(ease, (t - from) / Math.max(1e-6, to - from));
            // A new array on each call, holding [forward, up]. Back only affects the forward
            // component.
            return new double[]{net() * u, up * u};
        }
    }

    /** A clip as the game reads it: length, beats, travel, lance. */
    public record Clip(String name, double length, boolean loop,
                       Map<String, Double> beats, Travel travel, Lance lance) {
        /**
         * A missing beat yields the caller's fallback. Beat maps built here are unmodifiable.
         */
        public double beat(String key, double otherwise) {
            Double v = beats.get(key);
            return v == null ? otherwise : v;
        }

        /**
         * The clip length in 20-per-second ticks, e.g. 0.45 s becomes 9.
         */
        public int ticks() {
            return tick(length);
        }
    }

    /**
     * The leading slash makes `Class.getResourceAsStream` treat this as an absolute classpath path
     * rather than one relative to this package.
     */
    public static final String RESOURCE = "/assets/bleachcraft/murcielago_moves.json";

    public static final String ELEMENT_ID = "murcielago";
    public static final String DOMAIN = "arrancar_murcielago";
    public static final String ID_PREFIX = "murcielago_";
    public static final String CLIP_PREFIX = "murc_";
    public static final String IDLE = "murcielago_idle";
    public static final int DEFAULT_ACCENT = 2282394;

    /** The kit: every clip with its ability key and the clip it chains into. */
    public enum Move {
        /**
         * Each constant holds a clip name, an ability key character ('m' marks the M1 chain) and
         * the name of the clip it chains into, or null.
         */
        LUZ_FORM("murc_lance_form", 'c', "murc_lance_ready"),
        LANCE_READY("murc_lance_ready", 'c', null),
        LUZ_THROW("murc_lance_throw", 'c', null),
        LANCE_M1_1("murc_lance_m1_1", 'm', "murc_lance_ready"),
        LANCE_M1_2("murc_lance_m1_2", 'm', "murc_lance_ready"),
        LANCE_M1_3("murc_lance_m1_3", 'm', "murc_lance_ready"),
        LANCE_M1_4("murc_lance_m1_4", 'm', "murc_lance_ready"),
        ALAS("murc_wing_blades", 'x', null),
        MOON_RISE("murc_moon_rise", 'z', "murc_moon_hover"),
        MOON_HOVER("murc_moon_hover", 'z', null),
        MOON_SLAM("murc_moon_slam", 'z', null),
        MOON_BOUNCE("murc_moon_bounce", 'z', "murc_moon_hover"),
        MOON_RECOVER("murc_moon_recover", 'z', null),
        GIGANTE_LEAP("murc_gigante_leap", 'g', "murc_gigante_hold"),
        GIGANTE_HOLD("murc_gigante_hold", 'g', null),
        GIGANTE_THROW("murc_gigante_throw", 'g', null),
        GIGANTE_LAND("murc_gigante_land", 'g', null),
        REGEN_DASH("murc_regen_dash", 'r', null),
        REGEN_GRAB("murc_regen_grab_slam", 'r', null),
        REGEN_REGROW("murc_regen_regrow", 'r', null),
        REGEN_STAB("murc_regen_stab", 'r', null),
        REGEN_MISS("murc_regen_miss", 'r', null);

        /**
         * Only ordinals 0 to 21 map to a move. Anything else, including -1, gives null instead of
         * an exception.
         */
        public static Move byOrdinal(int ordinal) {
            Move[] all = values();
            return ordinal >= 0 && ordinal < all.length ? all[ordinal] : null;
        }

        /**
         * Linear scan over all 22 constants. An unknown or null name returns null, because each
         * constant's own non-null clip does the comparing.
         */
        public static Move byClip(String clip) {
            for (Move m : values()) {
                if (m.clip.equals(clip)) {
                    return m;
                }
            }
            return null;
        }

        /** The move an ability key opens with; null for keys without one. */
        public static Move forKey(char key) {
            // Only the opening move of each key is returned. 'm' gets null because M1 hits are
            // chosen by index through `m1(int)`, and follow-up clips are reached through `then`.
            switch (key) {
                case 'c':
                    return LUZ_FORM;
                case 'x':
                    return ALAS;
                case 'z':
                    return MOON_RISE;
                case 'g':
                    return GIGANTE_LEAP;
                case 'r':
                    return REGEN_DASH;
                default:
                    return null;
            }
        }


        public final String clip;




        public final char key;




        /**
         * A clip name, not a `Move`. Use `byClip` to turn it back into a constant.
         */
        public final String then;

        Move(String clip, char key, String then) {
            this.clip = clip;
            this.key = key;
            this.then = then;
        }

        /** The ability id for this move's key; M1 hits have none. */
        public String moveId() {
            // For example, 'z' gives "murcielago_z".
            return key == 'm' ? null : ID_PREFIX + key;
        }

        public boolean m1() {
            return key == 'm';
        }

        public int m1Index() {
            // Depends on the four M1 constants being declared consecutively starting at
            // `LANCE_M1_1`. `LANCE_M1_3` gives 2, and reordering the enum would break this.
            return m1() ? ordinal() - LANCE_M1_1.ordinal() : -1;
        }

        public static Move m1(int index) {
            // The inverse of `m1Index`, with the chain length fixed at 4. Indexes outside 0..3
            // give null.
            return index < 0 || index >= 4 ? null : values()[LANCE_M1_1.ordinal() + index];
        }

        public boolean loops() {
            // Reads the loaded facts, so a JSON override of the loop flag takes effect here.
            Clip c = facts();
            return c != null && c.loop();
        }

        /** The clip facts behind this move, or null if the clip is unknown. */
        public Clip facts() {
            return MurcielagoMoves.clip(clip);
        }
    }

    /**
     * Built during class initialisation. `CLIPS` is volatile so the unlocked read in `clips()`
     * sees a fully built map once `load()` has published it.
     */
    static final Map<String, Clip> DEFAULTS = defaults();
    private static volatile Map<String, Clip> CLIPS;

    private MurcielagoMoves() {
    }

    /** Seconds to ticks, rounded. */
    public static int tick(double seconds) {
        return (int) Math.round(seconds * 20.0);
    }

    /** The baked clips keyed by animation name — classpath resource over compiled defaults, holes filled by the defaults. */
    public static Map<String, Clip> clips() {
        // Reads the volatile field once. After the first load, callers skip the lock.
        Map<String, Clip> c = CLIPS;
        if (c != null) {
            return c;
        }
        load();
        return CLIPS;
    }

    /** One clip's facts by name; null for a null or unknown name. */
    public static Clip clip(String name) {
        return name == null ? null : clips().get(name);
    }

    /** Whether the clip name carries the Murcielago clip prefix. */
    public static boolean isMurcielagoClip(String name) {
        // The literal repeats `CLIP_PREFIX`, so changing one without the other splits them.
        return name != null && name.startsWith("murc_");
    }

    private static synchronized void load() {
        // A second check under the lock, so concurrent first callers load only once.
        if (CLIPS != null) {
            return;
        }
        // Starting from the defaults means any failure below still publishes a usable map.
        Map<String, Clip> clips = DEFAULTS;
        try (InputStream in = MurcielagoMoves.class.getResourceAsStream(RESOURCE)) {
            if (in != null) {
                Map<String, Clip> parsed = parse(new InputStreamReader(in, StandardCharsets.UTF_8));
                // An empty parse leaves the defaults alone. A parsed clip replaces the default of
                // the same name as a whole, not field by field.
                if (!parsed.isEmpty()) {
                    Map<String, Clip> merged = new LinkedHashMap<>(DEFAULTS);
                    merged.putAll(parsed);
                    clips = Collections.unmodifiableMap(merged);
                }
            } else {
                BleachcraftMod.LOGGER.warn("Murcielago move facts missing ({}): run tools/vfx/murcielago/bake_game.mjs", RESOURCE);
            }
        } catch (Exception e) {
            // Also catches Gson parse errors, which are unchecked, and I/O failures, including on
            // close. Any merged map built so far is discarded and the defaults stand.
            BleachcraftMod.LOGGER.warn("Murcielago move facts unreadable ({}); the lab's numbers stand in", e.toString());
        }
        // Set once and never reset, so the resource is read only on the first call.
        CLIPS = clips;
    }

    /** Parse the baked json; empty map on a shape the parser doesn't recognise. */
    public static Map<String, Clip> parse(Reader reader) {
        return parse(JsonParser.parseReader(reader));
    }

    /**
     * Expects `{"clips": {name: {...}}}`. Any other root gives an empty map, and non-object
     * entries are skipped without error.
     */
    static Map<String, Clip> parse(JsonElement root) {
        Map<String, Clip> out = new LinkedHashMap<>();
        if (root == null || !root.isJsonObject()) {
            return out;
        }
        JsonObject obj = root.getAsJsonObject();
        if (!obj.has("clips") || !obj.get("clips").isJsonObject()) {
            return out;
        }
        for (Map.Entry<String, JsonElement> e : obj.getAsJsonObject("clips").entrySet()) {
            if (!e.getValue().isJsonObject()) {
                continue;
            }
            out.put(e.getKey(), parseClip(e.getKey(), e.getValue().getAsJsonObject()));
        }
        return Collections.unmodifiableMap(out);
    }

    static Clip parseClip(String name, JsonObject c) {
        // The length falls back to 1.0 when absent or not numeric. The lance window below reuses
        // it.
        double length = num(c, "length", 1.0);
        JsonElement loopEl = c.get("loop");
        // Looping is on for a JSON boolean true or the string "loop". Any other primitive,
        // including a number, reads as false.
        boolean loop = loopEl != null && loopEl.isJsonPrimitive()
                && (loopEl.getAsJsonPrimitive().isBoolean()
                ? loopEl.getAsBoolean() : "loop".equals(loopEl.getAsString()));
        Map<String, Double> beats = new LinkedHashMap<>();
        if (c.has("beats") && c.get("beats").isJsonObject()) {
            for (Map.Entry<String, JsonElement> b : c.getAsJsonObject("beats").entrySet()) {
                // Beats that are not numbers are dropped without notice.
                if (b.getValue().isJsonPrimitive() && b.getValue().getAsJsonPrimitive().isNumber()) {
                    beats.put(b.getKey(), b.getValue().getAsDouble());
                }
            }
        }
        Travel travel = null;
        if (c.has("travel") && c.get("travel").isJsonObject()) {
            JsonObject t = c.getAsJsonObject("travel");
            // Travel exists only when both `from` and `to` are present. Missing forward, back or
            // up default to 0, and the easing defaults to "inout".
            if (t.has("from") && t.has("to")) {
                travel = new Travel(num(t, "forward", 0.0), num(t, "back", 0.0), num(t, "up", 0.0),
                        num(t, "from", 0.0), num(t, "to", 0.0), t.has("ease") ? t.get("ease").getAsString() : "inout");
            }
        }
        Lance lance = null;
        if (c.has("lance") && c.get("lance").isJsonObject()) {
            JsonObject l = c.getAsJsonObject("lance");
            // When `to` is absent, the lance stays out until the clip's end.
            lance = new Lance(num(l, "from", 0.0), num(l, "to", length),
                    num(l, "scale", 1.0), l.has("twoHand") && l.get("twoHand").getAsBoolean());
        }
        return new Clip(name, length, loop, Collections.unmodifiableMap(beats), travel, lance);
    }

    private static double num(JsonObject o, String key, double otherwise) {
        JsonElement e = o.get(key);
        // Falls back when the key is missing, not a primitive, or a non-numeric primitive such as
        // a string.
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsDouble() : otherwise;
    }

    // ---- easings

    public static double clamp01(double u) {
        // NaN fails both comparisons and passes through unchanged.
        return u < 0.0 ? 0.0 : u > 1.0 ? 1.0 : u;
    }

    public static double smooth(double k) {
        k = clamp01(k);
        // Smoothstep, e.g. k=0.25 gives 0.0625*2.5=0.15625.
        return k * k * (3.0 - 2.0 * k);
    }

    public static double easeIn(double k) {
        k = clamp01(k);
        return k * k;
    }

    public static double easeOut(double k) {
        k = clamp01(k);
        return 1.0 - (1.0 - k) * (1.0 - k);
    }

    /**
     * A null or unrecognised name gives linear progress, clamped.
     */
    public static double ease(String name, double k) {
        if (name == null) {
            return clamp01(k);
        }
        return switch (name) {
            case "in" -> easeIn(k);
            case "out" -> easeOut(k);
            case "inout" -> smooth(k);
            default -> clamp01(k);
        };
    }

    // ---- travel

    /** [forward, up] at clip time {@code t} through a clip's travel; zeros when the clip has no travel. */
    public static double[] travelAt(Clip clip, double t) {
        // Returns a new zero array, so a missing clip or travel means no root motion.
        return clip == null || clip.travel() == null ? new double[]{0.0, 0.0} : clip.travel().at(t);
    }

    /** How far the lance has formed at clip time {@code t}: [0,1] while forming, 1 once formed, -1 when no lance is out. */
    public static double lanceForm(Clip clip, double t) {
        if (clip == null || clip.lance() == null) {
            return -1.0;
        }
        Lance w = clip.lance();
        // Outside the lance window the result is -1. Looping clips ignore the window's end, so the
        // lance stays out for the whole loop.
        if (t < w.from() || (!clip.loop() && t >= w.to())) {
            return -1.0;
        }
        return switch (clip.name()) {
            // Progress runs from the "form" beat to the "formed" beat. With the defaults 0.22 and
            // 0.42, t=0.32 gives 0.5. The 1e-3 floor guards a zero or reversed span.
            case "murc_lance_form" ->
                    clamp01((t - clip.beat("form", 0.22)) / Math.max(1e-3, clip.beat("formed", 0.42) - clip.beat("form", 0.22)));
            // A fixed 0.2 s ramp after "arm_up", so with the default 0.38, t=0.48 gives 0.5.
            case "murc_gigante_leap" -> clamp01((t - clip.beat("arm_up", 0.38)) / 0.2);
            // A fixed 0.18 s ramp after "form". Every other clip reports a fully formed lance
            // while inside its window.
            case "murc_regen_stab" -> clamp01((t - clip.beat("form", 0.12)) / 0.18);
            default -> 1.0;
        };
    }

    // ------------------------------------------------------------- numbers

    // ---- lance geometry

    public static final double LANCE_LEN = 2.99;
    public static final double GRIP_U = 0.45;
    public static final double LANCE_RADIUS = 0.0276;
    public static final double[] GIANT = {2.0, 2.0, 2.2};
    public static final double THROW_SPEED = 80.0;

    // ---- blades

    public static final double BLADE_SPEED = 30.0;
    public static final double BLADE_RANGE = 18.0;
    public static final double BLADE_HALF = 1.8;
    public static final double BLADE_WIDTH = 3.6;

    /**
     * Scales linearly with the lance length scale.
     */
    public static double midOffset(double lengthScale) {
        return 0.14949999999999997 * lengthScale;
    }

    public static final double[] BLADE_FAN_DEG = {-20.0, 0.0, 20.0};
    public static final double[] BLADE_ROLL_DEG = {-25.0, 0.0, 25.0};
    public static final double BLADE_UP = 1.25;
    public static final double BLADE_AHEAD = 0.6;

    public static final double GRAB_DIST = 0.8;

    // ---- C: lance form

    public static final int C_COOLDOWN_TICKS = 280;
    public static final double C_COST = 16.0;
    /**
     * Matches the default "formed" beat of `murc_lance_form`. This constant is not read from the
     * JSON, so a baked beat change leaves it behind.
     */
    public static final double C_FORMED = 0.42;
    public static final double C_HOLD_SECONDS = 20.0;
    public static final int C_THROWS = 3;
    public static final double C_REFORM_SECONDS = 0.7;

    // ---- M1 chain

    public static final float[] M1_DAMAGE = {4f, 4f, 5f, 7f};
    public static final double M1_REACH = 3.2;
    public static final double M1_CONE_DEG = 70.0;
    public static final double M1_STUN = 0.40;
    public static final double M1_FINISHER_KNOCK = 1.5;
    public static final double M1_FINISHER_STUN = 0.6;

    // ---- lance throw

    public static final float THROW_DAMAGE = 12f;
    public static final double THROW_RANGE = 32.0;
    public static final double THROW_STUN = 0.40;
    /**
     * Equal to the default "release" beat and lance end of `murc_lance_throw`. It is fixed, unlike
     * the loaded clip facts.
     */
    public static final double THROW_RELEASE = 0.36;
    public static final double THROW_END_LAG = 0.39;
    public static final double THROW_TRAVEL = 0.15;
    public static final int THROW_PIERCE_MAX = 2;

    // ---- X: wing blades

    public static final int X_COOLDOWN_TICKS = 240;
    public static final double X_COST = 14.0;
    /**
     * Equal to the default "release" beat of `murc_wing_blades`.
     */
    public static final double X_RELEASE = 0.3;
    public static final double X_END_LAG = 0.6;
    public static final double X_TRAVEL = 0.4;
    public static final double X_STUN = 0.35;
    public static final int X_BLADES = 3;
    public static final float X_DAMAGE = 10.0F;

    // ---- Z: moon dive

    public static final int Z_COOLDOWN_TICKS = 360;
    public static final double Z_COST = 14.0;
    public static final double Z_RISE = 0.5;
    public static final double Z_LAUNCH = 0.2;
    public static final double Z_UP = 6.0;
    public static final double Z_RECAST_WINDOW = 2.0;
    public static final double Z_DIVE_RANGE = 16.0;
    public static final double Z_RADIUS = 3.0;
    public static final double Z_STUN = 0.5;
    public static final double Z_POP = 0.6;
    public static final double Z_BOUNCE_UP = 6.0;
    public static final int Z_SLAMS = 3;
    public static final float Z_DAMAGE = 12.0F;

    // ---- G: gigante

    public static final int G_COOLDOWN_TICKS = 560;
    public static final double G_COST = 20.0;
    public static final double G_LEAP = 0.6;
    public static final double G_BACK = 4.0;
    public static final double G_UP = 7.0;
    /**
     * Matches the default lance start and "arm_up" beat of `murc_gigante_leap`.
     */
    public static final double G_GIANT_FROM = 0.38;
    public static final double G_HOLD_MAX = 3.0;
    public static final double G_RELEASE = 0.3;
    public static final double G_LAND = 0.45;
    public static final double G_RANGE = 32.0;
    public static final double G_RADIUS = 12.0;
    public static final double G_KNOCKBACK = 3.2;
    public static final double G_STUN = 1.75;
    public static final float G_DAMAGE_CENTRE = 35.0F;
    public static final float G_DAMAGE_EDGE = 15.0F;

    // ---- R: regeneration

    public static final int R_COOLDOWN_TICKS = 800;
    public static final int R_MISS_COOLDOWN_TICKS = 400;
    public static final double R_COST = 24.0;
    /**
     * Match the default travel of `murc_regen_dash`: forward 10 over 0.1–0.42 s.
     */
    public static final double R_DASH = 10.0;
    public static final double R_DASH_FROM = 0.1;
    public static final double R_DASH_TO = 0.42;
    public static final double R_HIT_WIDTH = 1.2;
    public static final float R_GRAB_SLAM_DAMAGE = 12.0F;
    public static final float R_STAB_DAMAGE = 28.0F;
    public static final float R_SPLASH_DAMAGE = 14.0F;
    public static final double R_HEAL_FRACTION = 0.1;
    public static final double R_SPLASH_RADIUS = 4.0;
    public static final double R_BLAST_RADIUS = 4.0;
    public static final double R_STUN_AFTER_STAB = 0.5;

    /** Gigante damage falling linearly from centre to edge; 0 beyond the blast radius. */
    public static float gDamageAt(double distance) {
        // The negated test also sends NaN to zero damage.
        if (!(distance <= G_RADIUS)) {
            return 0.0F;
        }
        // Negative distances clamp to the centre value.
        double u = Math.max(0.0, distance) / G_RADIUS;
        // The literals equal `G_DAMAGE_CENTRE` and the edge-minus-centre difference. Distance 6
        // gives u=0.5 and 25 damage, and distance 12 gives 15. Just past the radius, damage drops
        // straight to 0.
        return (float) (35.0 + -20.0 * u);
    }

    // ---- ground damage and screen shake

    public record Dig(String kind, double radius, int depth, boolean lip, int cracks, double crackLength, double guard) {}

    /**
     * Each record gives a crater kind, radius, depth, a lip flag, a crack count and crack length,
     * and a guard value, all as used by callers.
     */
    public static final Dig DIG_GIGANTE = new Dig("slam", 6.0, 4, true, 8, 7.8, 1.2);
    public static final Dig DIG_REGEN_STAB = new Dig("impact", 2.48, 3, true, 0, 0.0, 0.0);
    public static final Dig DIG_MOON_SLAM = new Dig("slam", 2.22, 2, true, 4, 3.9, 0.0);
    public static final Dig DIG_GRAB_SLAM = new Dig("bowl", 1.4, 1, false, 0, 0.0, 0.0);
    public static final double SHAKE_HIT = 0.12;
    public static final double SHAKE_PIERCE = 0.3;
    public static final double SHAKE_SLAM = 0.5;
    public static final double SHAKE_GRAB_SLAM = 0.4;
    public static final double SHAKE_BLAST_G = 1.0;
    public static final double SHAKE_BLAST_R = 0.75;
    public static final double SHAKE_GUST = 0.1;
    public static final double SHAKE_BLADE = 0.15;

    // ---- compiled defaults

    private static Map<String, Clip> defaults() {
        Map<String, Clip> m = new LinkedHashMap<>();
        // A named null that reads as "no lance" in the rows below.
        Lance one = null;
        put(m, "murc_lance_form", 0.7, false, beats("arm_up", 0.18, "form", 0.22, "formed", 0.42, "settle", 0.49), null,
                new Lance(0.22, 0.7, 1.0, true));
        put(m, "murc_lance_ready", 2.0, true, beats(), null, new Lance(0.0, 2.0, 1.0, true));
        put(m, "murc_lance_m1_1", 0.5, false, beats("hit", 0.15), new Travel(0.3, 0.0, 0.0, 0.08, 0.16, "out"),
                new Lance(0.0, 0.5, 1.0, true));
        put(m, "murc_lance_m1_2", 0.6, false, beats("hit", 0.2), new Travel(0.5, 0.0, 0.0, 0.1, 0.2, "out"),
                new Lance(0.0, 0.6, 1.0, true));
        put(m, "murc_lance_m1_3", 0.74, false, beats("hit", 0.27), new Travel(0.2, 0.0, 0.0, 0.17, 0.3, "out"),
                new Lance(0.0, 0.74, 1.0, true));
        put(m, "murc_lance_m1_4", 0.85, false, beats("hit", 0.32), new Travel(0.6, 0.0, 0.0, 0.2, 0.32, "out"),
                new Lance(0.0, 0.85, 1.0, true));
        // The lance window ends at the 0.36 release beat, so `lanceForm` reports -1 once the lance
        // is thrown.
        put(m, "murc_lance_throw", 0.75, false, beats("release", 0.36), new Travel(0.15, 0.0, 0.0, 0.28, 0.4, "out"),
                new Lance(0.0, 0.36, 1.0, true));
        put(m, "murc_wing_blades", 0.9, false, beats("release", 0.3), new Travel(0.4, 0.0, 0.0, 0.22, 0.38, "out"), one);
        put(m, "murc_moon_rise", 0.5, false, beats("launch", 0.2), new Travel(0.0, 0.0, 6.0, 0.18, 0.5, "out"), one);
        put(m, "murc_moon_hover", 1.0, true, beats("downbeat", 0.42), null, one);
        put(m, "murc_moon_slam", 0.4, false, beats("impact", 0.2), new Travel(0.0, 0.0, 0.0, 0.06, 0.2, "in"), one);
        put(m, "murc_moon_bounce", 0.32, false, beats("spring", 0.13), new Travel(0.0, 0.0, 6.0, 0.1, 0.32, "out"), one);
        put(m, "murc_moon_recover", 0.5, false, beats(), null, one);
        put(m, "murc_gigante_leap", 0.6, false, beats("lift", 0.18, "arm_up", 0.38),
                new Travel(0.0, 4.0, 7.0, 0.16, 0.6, "out"), new Lance(0.38, 0.6, 2.2, false));
        put(m, "murc_gigante_hold", 1.0, true, beats("downbeat", 0.5), null, new Lance(0.0, 1.0, 2.2, false));
        put(m, "murc_gigante_throw", 0.8, false, beats("release", 0.3), new Travel(0.0, 0.3, 0.0, 0.3, 0.5, "out"),
                new Lance(0.0, 0.3, 2.2, false));
        put(m, "murc_gigante_land", 0.45, false, beats("land", 0.2), null, one);
        put(m, "murc_regen_dash", 0.45, false, beats(), new Travel(10.0, 0.0, 0.0, 0.1, 0.42, "inout"), one);
        put(m, "murc_regen_grab_slam", 1.0, false, beats("grab", 0.12, "slam", 0.55),
                new Travel(1.9951, 0.0, 0.0, 0.42, 0.58, "inout"), one);
        put(m, "murc_regen_regrow", 1.1, false, beats("regrow_start", 0.22, "regrow_end", 0.88), null, one);
        put(m, "murc_regen_stab", 0.95, false, beats("form", 0.12, "stab", 0.45),
                new Travel(0.0, 0.6, 0.0, 0.6, 0.95, "out"), new Lance(0.12, 0.6, 1.0, true));
        put(m, "murc_regen_miss", 0.4, false, beats(), null, one);
        return Collections.unmodifiableMap(m);
    }

    /**
     * Reads alternating name/number pairs. A trailing unpaired key is ignored, and a wrong type
     * throws during class initialisation.
     */
    private static Map<String, Double> beats(Object... kv) {
        Map<String, Double> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put((String) kv[i], ((Number) kv[i + 1]).doubleValue());
        }
        return Collections.unmodifiableMap(m);
    }

    private static void put(Map<String, Clip> m, String name, double length, boolean loop,
                            Map<String, Double> beats, Travel travel, Lance lance) {
        // A repeated name would overwrite the earlier entry while keeping its original position in
        // the map.
        m.put(name, new Clip(name, length, loop, beats, travel, lance));
    }
}
