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
 * <b>Server-side mirror</b> of the melee combo sets. Each set is loaded from
 * the bundled {@code /assets/bleachcraft/<id>_melee.json} resource; the
 * katana set also supplies the shared tell/impact/parry VFX.
 */
public final class KatanaMelee {

    private KatanaMelee() {}

    /** One swing of a set. Tick and second values are already divided by the
     * set's speed. */
    public record Slash(String clip, int durationTicks, int hitTick, int chainTicks,
                        double parryFrom, double parryTo, String sound, int soundTick,
                        String trailModel, double trailLength, double rollDeg,
                        // Ticks at which damage lands; a single hit_tick
                        // when the JSON lists no hit_ticks.
                        List<Integer> hitTicks,
                        // Id of the set this swing belongs to.
                        String set,
                        // Trail models of the swing; falls back to the
                        // singular trailModel when none are listed.
                        List<String> trailModels,
                        // Tell times in seconds; falls back to parryFrom.
                        List<Double> tellTimes,
                        boolean separateHits,
                        // Optional ground shock, null when absent.
                        Ground ground) {
        public boolean hasTrail() { return !trailModel.isEmpty(); }
    }

    /** A ground shock attached to a slash (see Slash.ground). */
    public record Ground(double seconds, double x, double z) {}

    /** A full arsenal's combo: its slashes plus its parried clip. */
    public record Set(String id, List<Slash> slashes, String parried,
                      int parriedTicks, int parriedStunTicks,
                      // True when the set's "tell_at" is "grip".
                      boolean tellAtGrip,
                      // Defaults to true when the set has no "blood" entry.
                      boolean blood,
                      // The set's "hit_volume", default 1.
                      float hitVolume,
                      // Divisor applied to every tick and time value of the set.
                      double speed) {}

    /**
     * Static fields initialise in textual order, so the three sets load before SETS, ALL and the
     * aliases read them. If any resource is missing or its slash count is off, the whole class
     * fails to initialise. The staff's speed of 2.0 halves its tick and second values.
     */
    public static final Set KATANA = load("katana", 5, 1.0);
    public static final Set GREATSWORD = load("greatsword", 5, 1.0);
    public static final Set STAFF = load("staff", 4, 2.0);
    public static final List<Set> SETS = List.of(KATANA, GREATSWORD, STAFF);
    // Every slash of every set, flattened once.
    public static final List<Slash> ALL;
    static {
        // Order follows SETS: katana, then greatsword, then staff. anySlash and anyIndex return
        // the first match, so a clip name shared across sets resolves to the earlier set.
        List<Slash> all = new ArrayList<>();
        for (Set s : SETS) all.addAll(s.slashes());
        ALL = List.copyOf(all);
    }
    public static final String PARRIED = KATANA.parried();

    // Aliases for the katana set.
    public static final List<Slash> SLASHES = KATANA.slashes();
    public static final int PARRIED_TICKS = KATANA.parriedTicks();
    public static final int PARRIED_STUN_TICKS = KATANA.parriedStunTicks();

    /** A tinted effect model from a set's vfx block. */
    public record Vfx(String model, double length, int rgb, float glow) {}

    public static final Vfx TELL;
    public static final Vfx IMPACT;
    public static final Vfx PARRY_SPARKS;
    public static final float TRAIL_GLOW;
    // Staff ground shock; null when the staff set has no ground_shock block.
    public static final Vfx GROUND_SHOCK;
    static {
        // Tell, impact and parry VFX always come from the katana resource, whichever set is
        // swinging. A missing key fails class initialisation.
        JsonObject vfx = read("katana").getAsJsonObject("vfx");
        TELL = vfx(vfx.getAsJsonObject("tell"));
        IMPACT = vfx(vfx.getAsJsonObject("impact"));
        PARRY_SPARKS = vfx(vfx.getAsJsonObject("parry_sparks"));
        TRAIL_GLOW = vfx.get("trail_glow").getAsFloat();
        // The staff's vfx block is optional.
        JsonObject sVfx = read("staff").getAsJsonObject("vfx");
        GROUND_SHOCK = sVfx != null && sVfx.has("ground_shock")
                ? vfx(sVfx.getAsJsonObject("ground_shock")) : null;
    }

    /** The first set whose parried clip matches, or null. */
    public static Set parriedSet(String parriedClip) {
        if (parriedClip == null) return null;
        for (Set s : SETS) if (s.parried().equals(parriedClip)) return s;
        return null;
    }

    /** The set a slash belongs to, defaulting to the katana set. */
    public static Set setOf(Slash s) {
        // A slash whose set id matches no loaded set is treated as katana.
        for (Set set : SETS) if (set.id().equals(s.set())) return set;
        return KATANA;
    }

    private static JsonObject read(String id) {
        var path = "/assets/bleachcraft/" + id + "_melee.json";
        // Any I/O or parse failure is rethrown as IllegalStateException carrying the resource
        // path.
        try (var in = KatanaMelee.class.getResourceAsStream(path)) {
            if (in == null) throw new IllegalStateException("Missing " + path);
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load " + path, e);
        }
    }

    private static Set load(String id, int expectedAttacks, double speed) {
        JsonObject root = read(id);
        List<Slash> slashes = new ArrayList<>();
        for (var e : root.getAsJsonArray("slashes")) {
            var s = e.getAsJsonObject();
            // All tick-domain fields are divided by the set's speed.
            int hit = scaled(s.get("hit_tick").getAsInt(), speed, 0);
            // Damage ticks default to the single hit.
            var all = new ArrayList<Integer>();
            // If hit_ticks is present but empty, the swing gets no damage ticks. The hit_tick
            // fallback applies only when the key is absent.
            if (s.has("hit_ticks")) for (var h : s.getAsJsonArray("hit_ticks"))
                all.add(scaled(h.getAsInt(), speed, 0));
            else all.add(hit);
            String model = s.get("trail_model").getAsString();
            var models = new ArrayList<String>();
            // An empty trail_model with no trail_models list leaves the swing with no trail
            // models, and hasTrail() returns false.
            if (s.has("trail_models"))
                for (var m : s.getAsJsonArray("trail_models")) models.add(m.getAsString());
            else if (!model.isEmpty()) models.add(model);
            // Per-swing tells; absent falls back to parry_from.
            var tells = new ArrayList<Double>();
            // Tell times use the same speed divisor as parry_from, so the fallback stays aligned
            // with the parry window.
            if (s.has("tell_times")) for (var t : s.getAsJsonArray("tell_times"))
                tells.add(t.getAsDouble() / speed);
            else tells.add(s.get("parry_from").getAsDouble() / speed);
            // Optional ground shock.
            JsonObject g = s.has("ground") ? s.getAsJsonObject("ground") : null;
            // Only seconds is divided by speed. The x and z offsets are used exactly as authored.
            Ground ground = g == null ? null : new Ground(
                    g.get("seconds").getAsDouble() / speed,
                    g.get("x").getAsDouble(), g.get("z").getAsDouble());
            slashes.add(new Slash(
                    s.get("clip").getAsString(),
                    scaled(s.get("duration_ticks").getAsInt(), speed, 1),
                    hit,
                    scaled(s.get("chain_ticks").getAsInt(), speed, 0),
                    s.get("parry_from").getAsDouble() / speed,
                    s.get("parry_to").getAsDouble() / speed,
                    s.get("sound").getAsString(),
                    scaled(s.get("sound_tick").getAsInt(), speed, 0),
                    model,
                    s.get("trail_length").getAsDouble() / speed,
                    s.get("roll_deg").getAsDouble(),
                    List.copyOf(all),
                    id,
                    List.copyOf(models),
                    List.copyOf(tells),
                    s.has("separate_hits") && s.get("separate_hits").getAsBoolean(),
                    ground));
        }
        // Guards against a resource that has silently lost or gained swings. Callers that index
        // the combo depend on this exact count.
        if (slashes.size() != expectedAttacks)
            throw new IllegalStateException("Expected " + expectedAttacks + " " + id + " attacks");
        JsonObject p = root.getAsJsonObject("parried");
        // Parried duration and stun ticks are not divided by speed, unlike the slash fields.
        return new Set(id, List.copyOf(slashes), p.get("clip").getAsString(),
                p.get("duration_ticks").getAsInt(), p.get("stun_ticks").getAsInt(),
                root.has("tell_at") && "grip".equals(root.get("tell_at").getAsString()),
                // Absent means true.
                !root.has("blood") || root.get("blood").getAsBoolean(),
                // Absent means 1.0.
                root.has("hit_volume") ? root.get("hit_volume").getAsFloat() : 1.0f,
                speed);
    }

    /** JSON-authored ticks -> speed-scaled ticks (>= min). */
    private static int scaled(int ticks, double speed, int min) {
        // Rounds half up. At speed 2.0, 7 ticks becomes 3.5 and rounds to 4, and 1 tick becomes
        // 0.5 and rounds to 1. A result of 0 is raised to min, so durations never drop below 1
        // tick.
        return Math.max(min, (int) Math.round(ticks / speed));
    }

    private static Vfx vfx(JsonObject o) {
        // A leading '#' is stripped before parsing as hex, so "#FF0000" gives 0xFF0000. When "rgb"
        // is absent, -1 is stored as the value.
        int rgb = o.has("rgb") ? Integer.parseInt(o.get("rgb").getAsString().replace("#", ""), 16) : -1;
        return new Vfx(o.get("model").getAsString(), o.get("length").getAsDouble(), rgb, o.get("glow").getAsFloat());
    }

    /** The katana slash a clip plays, or null when the clip is not one. */
    public static Slash slash(String clip) {
        if (clip == null) return null;
        // Searches the katana slashes only; use anySlash for the other sets.
        for (Slash s : SLASHES) if (s.clip().equals(clip)) return s;
        return null;
    }

    public static boolean isSlash(String clip) {
        return slash(clip) != null;
    }

    /** Index of the clip within the katana slashes, or -1. */
    public static int index(String clip) {
        // A null clip is not rejected here, but it matches nothing and returns -1.
        for (int i = 0; i < SLASHES.size(); i++)
            if (SLASHES.get(i).clip().equals(clip)) return i;
        return -1;
    }

    /** A slash from any set, or null. */
    public static Slash anySlash(String clip) {
        if (clip == null) return null;
        for (Slash s : ALL) if (s.clip().equals(clip)) return s;
        return null;
    }

    public static boolean isAnySlash(String clip) {
        return anySlash(clip) != null;
    }

    /** An NPC swing's trail: the slash to display and its lead ticks. */
    public record NpcTrail(Slash slash, int leadTicks) {}

    /** Resolve an NPC clip to a trail. Direct slashes resolve themselves;
     * shikai_combo_1..5 map onto fixed slashes with a lead skip. */
    public static NpcTrail npcTrail(String clip) {
        if (clip == null) return null;
        Slash direct = anySlash(clip);
        if (direct != null) return new NpcTrail(direct, 0);
        // Only a single trailing digit is accepted.
        if (clip.length() == "shikai_combo_1".length()
                && clip.startsWith("shikai_combo_")) {
            // Character arithmetic maps '1'..'5' to stages 0..4. '0' gives -1 and '6' gives 5, and
            // the range check rejects both.
            int i = clip.charAt(clip.length() - 1) - '1';
            if (i >= 0 && i < SHIKAI_TRAILS.length) {
                Slash s = anySlash(SHIKAI_TRAILS[i]);
                // Returns null when the mapped clip is not found in any loaded set, even though
                // the stage itself is valid.
                return s == null ? null : new NpcTrail(s, SHIKAI_LEADS[i]);
            }
        }
        return null;
    }

    /**
     * Index into ALL, so the value shifts if SETS or any set's slash count changes.
     */
    public static int anyIndex(String clip) {
        for (int i = 0; i < ALL.size(); i++)
            if (ALL.get(i).clip().equals(clip)) return i;
        return -1;
    }

    /** shikai_combo stage (0-based) -> the slash clip used for its trail. */
    private static final String[] SHIKAI_TRAILS = {
        "katana_slash_diag_r2l",
        "katana_slash_dash",
        "katana_slash_horizontal",
        "greatsword_slash_uppercut",
        "katana_slash_horizontal"
    };

    /** Per-stage lead ticks, matching SHIKAI_TRAILS. */
    private static final int[] SHIKAI_LEADS =
            {3, 4, 4, 4, 2};
}
