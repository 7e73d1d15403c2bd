package net.mcreator.bleachcraft.combat.melee;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Data-driven melee sets. Animation lengths, parry windows, the tell, trail geometry and
 * sounds come from the shipped <code>&lt;set&gt;_melee.json</code> files.
 *
 * <p>The JSON is authored at 20&nbsp;t/s. Each set carries one speed multiplier that every
 * scaled timing is divided by.</p>
 */
public final class KatanaMelee {

    public record Slash(
            String clip,
            int durationTicks,
            int hitTick,
            int chainTicks,
            double parryFrom,
            double parryTo,
            String sound,
            int soundTick,
            String trailModel,
            double trailLength,
            double rollDeg,
            // Ticks the hit lands on, scaled by the set's speed. Defaults to the single hit tick.
            List<Integer> hitTicks,
            // The set this blade attack belongs to (katana / greatsword / staff).
            String set,
            // Trail models for the attack. Defaults to the single trail model, or empty without one.
            List<String> trailModels,
            // Tell times (seconds), scaled by the set's speed. Defaults to the parry window start.
            List<Double> tellTimes,
            // Whether the JSON marks the hits as separate; absent reads as false.
            boolean separateHits,
            // The attack's ground strike, or null when it has none.
            Ground ground) {
        public boolean hasTrail() {
            return !trailModel.isEmpty();
        }
    }

    // A ground strike: its time (seconds, scaled by the set's speed) and x/z offsets.
    public record Ground(double seconds, double x, double z) {}

    public record Vfx(String model, double length, int rgb, float glow) {}

    public record Set(
            String id,
            List<Slash> slashes,
            String parried,
            int parriedTicks,
            int parriedStunTicks,
            boolean tellAtGrip,
            // Whether this set draws blood.
            boolean blood,
            // The connecting-hit volume.
            float hitVolume,
            // One multiplier scaling every child timing (clip length, strike frame, tell, chain
            // delay).
            double speed) {
    }

    /**
     * Load order matters: these fields must initialise before SETS and the ALL block below, which
     * read them.
     */
    public static final Set KATANA = load("katana", 5, 1.00);
    public static final Set GREATSWORD = load("greatsword", 5, 1.00);
    /**
     * Staff timings are halved: an authored 20-tick clip plays in 10.
     */
    public static final Set STAFF = load("staff", 4, 2.00);

    public static final List<Set> SETS = List.of(KATANA, GREATSWORD, STAFF);
    private static final double STAFF_SPEED = 2.00;

    // Every slash across all weapon sets.
    public static final List<Slash> ALL;
    static {
        List<Slash> all = new ArrayList<>();
        for (Set set : SETS) {
            all.addAll(set.slashes());
        }
        ALL = List.copyOf(all);
    }

    // The katana set's parry chain and slashes.
    public static final String PARRIED = KATANA.parried();
    /**
     * These katana-only aliases back slash(), isSlash() and index(), which never match greatsword
     * or staff clips.
     */
    public static final List<Slash> SLASHES = KATANA.slashes();
    public static final int PARRIED_TICKS = KATANA.parriedTicks();
    public static final int PARRIED_STUN_TICKS = KATANA.parriedStunTicks();

    public static final Vfx TELL;
    public static final Vfx IMPACT;
    public static final Vfx PARRY_SPARKS;
    // Read from the staff manifest; null when it defines no ground shock.
    public static final Vfx GROUND_SHOCK;
    public static final float TRAIL_GLOW;

    private KatanaMelee() {
    }

    private static JsonObject read(String id) {
        String path = "/assets/bleachcraft/" + id + "_melee.json";
        try (InputStream in = KatanaMelee.class.getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalStateException("Missing " + path);
            }
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot load " + path, exception);
        }
    }

    /**
     * Loads one set's manifest and fails fast with IllegalStateException if the slash count
     * differs from expected, so a short or padded JSON stops class initialisation instead of
     * shifting combo indices.
     */
    private static Set load(String id, int expected, double speed) {
        JsonObject root = read(id);
        List<Slash> slashes = new ArrayList<>();
        for (JsonElement element : root.getAsJsonArray("slashes")) {
            JsonObject s = element.getAsJsonObject();
            // The single hit tick is always read and scaled, even when hit_ticks is present,
            // because it is stored on the slash on its own.
            int hitTick = scaled(s.get("hit_tick").getAsInt(), speed, 0);
            List<Integer> hitTicks = new ArrayList<>();
            if (s.has("hit_ticks")) {
                for (JsonElement tick : s.getAsJsonArray("hit_ticks")) {
                    hitTicks.add(scaled(tick.getAsInt(), speed, 0));
                }
            } else {
                // Without hit_ticks the list holds just the scaled hit tick, so callers can always
                // iterate hitTicks.
                hitTicks.add(hitTick);
            }
            String trailModel = s.get("trail_model").getAsString();
            List<String> trails = new ArrayList<>();
            if (s.has("trail_models")) {
                for (JsonElement model : s.getAsJsonArray("trail_models")) {
                    trails.add(model.getAsString());
                }
            } else if (!trailModel.isEmpty()) {
                trails.add(trailModel);
            }
            List<Double> tells = new ArrayList<>();
            if (s.has("tell_times")) {
                for (JsonElement time : s.getAsJsonArray("tell_times")) {
                    tells.add(time.getAsDouble() / speed);
                }
            } else {
                // The tell defaults to the start of the parry window, already divided by the
                // speed.
                tells.add(s.get("parry_from").getAsDouble() / speed);
            }
            JsonObject g = s.has("ground") ? s.getAsJsonObject("ground") : null;
            // Only the ground time is scaled; the x/z offsets are positions and stay as authored.
            Ground ground = g == null ? null : new Ground(
                    g.get("seconds").getAsDouble() / speed, g.get("x").getAsDouble(), g.get("z").getAsDouble());
            slashes.add(new Slash(
                    s.get("clip").getAsString(),
                    scaled(s.get("duration_ticks").getAsInt(), speed, 1),
                    hitTick,
                    scaled(s.get("chain_ticks").getAsInt(), speed, 0),
                    s.get("parry_from").getAsDouble() / speed,
                    s.get("parry_to").getAsDouble() / speed,
                    s.get("sound").getAsString(),
                    scaled(s.get("sound_tick").getAsInt(), speed, 0),
                    trailModel,
                    s.get("trail_length").getAsDouble() / speed,
                    s.get("roll_deg").getAsDouble(),
                    List.copyOf(hitTicks),
                    id,
                    List.copyOf(trails),
                    List.copyOf(tells),
                    s.has("separate_hits") && s.get("separate_hits").getAsBoolean(),
                    ground));
        }
        // Checked after parsing every slash, so a malformed entry throws its own error first.
        if (slashes.size() != expected) {
            throw new IllegalStateException("Expected " + expected + " " + id + " attacks");
        }
        JsonObject parried = root.getAsJsonObject("parried");
        return new Set(
                id,
                List.copyOf(slashes),
                parried.get("clip").getAsString(),
                scaled(parried.get("duration_ticks").getAsInt(), speed, 1),
                // Stun ticks are not scaled by the set's speed.
                parried.get("stun_ticks").getAsInt(),
                // True only when the JSON sets "tell_at" to "grip".
                root.has("tell_at") && "grip".equals(root.get("tell_at").getAsString()),
                // Absent reads as true, so only a bloodless weapon has to say so.
                !root.has("blood") || root.get("blood").getAsBoolean(),
                // Absent reads as the standard volume of 1.0.
                root.has("hit_volume") ? root.get("hit_volume").getAsFloat() : 1.0F,
                speed);
    }

    // Divides authored 20-t/s ticks by the speed, rounded and clamped to the minimum.
    private static int scaled(int ticks, double speed, int min) {
        // Math.round rounds halves up, so at speed 2.0 an authored 9 becomes 5 and 3 becomes 2. A
        // min of 0 keeps negative input at 0.
        return Math.max(min, (int) Math.round(ticks / speed));
    }

    static {
        // Shared VFX come from the katana manifest.
        JsonObject vfx = read("katana").getAsJsonObject("vfx");
        // Each entry must carry model, length and glow; a missing key throws during class
        // initialisation.
        TELL = vfx(vfx.getAsJsonObject("tell"));
        IMPACT = vfx(vfx.getAsJsonObject("impact"));
        PARRY_SPARKS = vfx(vfx.getAsJsonObject("parry_sparks"));
        TRAIL_GLOW = vfx.get("trail_glow").getAsFloat();
        // The ground shock is read off the staff manifest.
        JsonObject staffVfx = read("staff").getAsJsonObject("vfx");
        // Null when the staff manifest has no vfx object or no ground_shock entry.
        GROUND_SHOCK = staffVfx != null && staffVfx.has("ground_shock") ? vfx(staffVfx.getAsJsonObject("ground_shock")) : null;
    }

    private static Vfx vfx(JsonObject o) {
        // rgb is a hex string with an optional '#', e.g. "#FF8000" gives 0xFF8000; an absent rgb
        // reads as -1.
        int rgb = o.has("rgb") ? Integer.parseInt(o.get("rgb").getAsString().replace("#", ""), 16) : -1;
        return new Vfx(o.get("model").getAsString(), o.get("length").getAsDouble(), rgb, o.get("glow").getAsFloat());
    }

    /**
     * Searches only the katana slashes; returns null for a null or unknown clip.
     */
    public static Slash slash(String clip) {
        if (clip == null) {
            return null;
        }
        for (Slash slash : SLASHES) {
            if (slash.clip().equals(clip)) {
                return slash;
            }
        }
        return null;
    }

    public static boolean isSlash(String clip) {
        return slash(clip) != null;
    }

    /**
     * Position in the katana list, or -1. A null clip also gives -1, since it is passed to equals
     * and never dereferenced.
     */
    public static int index(String clip) {
        for (int i = 0; i < SLASHES.size(); i++) {
            if (SLASHES.get(i).clip().equals(clip)) {
                return i;
            }
        }
        return -1;
    }

    /** {@link #ALL Any slash of any set}, by animation clip. */
    public static Slash anySlash(String clip) {
        if (clip == null) {
            return null;
        }
        for (Slash slash : ALL) {
            if (slash.clip().equals(clip)) {
                return slash;
            }
        }
        return null;
    }

    public static boolean isAnySlash(String clip) {
        return anySlash(clip) != null;
    }

    /** {@link #ALL} position of any slash, by clip; {@code -1} if not a slash. */
    public static int anyIndex(String clip) {
        for (int i = 0; i < ALL.size(); i++) {
            if (ALL.get(i).clip().equals(clip)) {
                return i;
            }
        }
        return -1;
    }

    /** The set a slash belongs to; falls back to the katana set if none matches. */
    public static Set setOf(Slash slash) {
        for (Set set : SETS) {
            if (set.id().equals(slash.set())) {
                return set;
            }
        }
        return KATANA;
    }

    /** The set whose parried animation is {@code name}; null if none matches. */
    public static Set parriedSet(String name) {
        if (name == null) {
            return null;
        }
        for (Set set : SETS) {
            if (set.parried().equals(name)) {
                return set;
            }
        }
        return null;
    }
}
