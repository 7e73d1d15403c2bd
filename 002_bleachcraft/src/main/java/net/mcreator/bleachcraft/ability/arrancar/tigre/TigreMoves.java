package net.mcreator.bleachcraft.ability.arrancar.tigre;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;

/**
 * Reads the baker's per-clip move facts (resource {@code /assets/bleachcraft/tigre_moves.json}, produced by {@code tools/animation/tigre/lab/bake.mjs})
 * and samples them at gameplay time: travel, blink steps, turn snaps, the sable morph, braid drives, dummy beats, fang ejection and the pull radius.
 */
public final class TigreMoves {
    /** Baked base moves, one file in -> one immutable table out. */
    public static final String RESOURCE = "/assets/bleachcraft/tigre_moves.json";
    /** The element id of the tigre provider. */
    public static final String ELEMENT_ID = "tigre";
    /** The resource domain of the tigre assets. */
    public static final String DOMAIN = "arrancar_tigre";
    /** The prefix every tigre clip name carries. */
    public static final String CLIP_PREFIX = "tigre_";

    private TigreMoves() {}

    /** Default aura accent colour for this element. */
    public static final int DEFAULT_ACCENT = 0xFF3FC4;

    /** Tint of the sable form. */
    public static final int SABLE_TINT = 0xA47452;

    /** Skin tone (RGB, 0..1) of the sable form. */
    public static final float[] SABLE_SKIN = {0.8875F, 0.7512195F, 0.65909094F};

    /** Sabre growth factor of the sable form. */
    public static final double SABLE_GROWTH = 0.14;

    /** Scale applied to the braid. */
    public static final double BRAID_SCALE = 0.75;

    /**
     * The baked move keys — the code side's vocabulary for the tigre moveset.
     */
    public enum Move {
        /**
         * Declaration order fixes the ordinals read by byOrdinal and the match order of forKey.
         * Inserting or reordering constants changes what a stored ordinal means.
         */
        RELEASE("release", "tigre_release", ' '),
        MISIL_DIENTE("misil_diente", "tigre_misil_diente", 'c'),
        ACECHO("acecho", "tigre_acecho", 'x'),
        /** The recast of acecho — its own clip, sharing the same key binding. */
        ACECHO_RECAST("acecho_recast", "tigre_acecho_recast", 'x'),
        COLA("cola", "tigre_cola", 'z'),
        TEMPESTAD("tempestad", "tigre_tempestad", 'g'),
        EL_SABLE("el_sable", "tigre_el_sable", 'r'),
        M1_1("m1_1", "tigre_m1_1", 'm'),
        M1_2("m1_2", "tigre_m1_2", 'm'),
        M1_3("m1_3", "tigre_m1_3", 'm'),
        M1_4("m1_4", "tigre_m1_4", 'm'),
        M1_5("m1_5", "tigre_m1_5", 'm');

        /** The move's word id. */
        public final String id;
        /** The clip name inside {@link TigreMoves#RESOURCE}. */
        public final String clip;
        /** The bound key's char ('m' for every press of the chain, {@code ' '} for release). */
        public final char key;

        Move(String id, String clip, char key) {
            this.id = id;
            this.clip = clip;
            this.key = key;
        }

        /** Inverse of {@link #ordinal()}, null when out of range. */
        public static Move byOrdinal(int ordinal) {
            var all = values();
            return ordinal < 0 || ordinal >= all.length ? null : all[ordinal];
        }

        /** The press binding for a key char, null when no move owns it — the recast shares the real key's binding. */
        public static Move forKey(char key) {
            // The first match in declaration order wins, so 'x' yields ACECHO and 'm' yields M1_1.
            for (var move : values()) if (move.key == key && move != ACECHO_RECAST) return move;
            return null;
        }

        /** The clip name -> its enum constant, null when no move carries that name. */
        public static Move byClip(String clip) {
            for (var move : values()) if (move.clip.equals(clip)) return move;
            return null;
        }

        /** The move key ({@code tigre_<key>}); release and the m-chain use {@code tigre_<id>}. */
        public String moveId() {
            // COLA gives "tigre_z", and ACECHO and ACECHO_RECAST both give "tigre_x". M1_2 gives
            // "tigre_m1_2" and RELEASE gives "tigre_release".
            return key == ' ' || key == 'm' ? CLIP_PREFIX + id : CLIP_PREFIX + key;
        }

        /** True for every press of the first-form chain. */
        public boolean m1() {
            return key == 'm';
        }

        /** The baked facts for this move. */
        public Clip facts() {
            // Null when the clip is not in the table, including when the table failed to load.
            return clip(clip);
        }
    }

    /** The M1 chain clip names, in playback order. */
    public static final List<String> M1 = List.of("tigre_m1_1", "tigre_m1_2", "tigre_m1_3", "tigre_m1_4", "tigre_m1_5");

    /** The idle clip name. */
    public static final String IDLE = "tigre_idle";

    /**
     * One forward travel segment: {@link #blocks} blocks across [{@link #from}, {@link #to}], smoothstep-eased unless {@link #linear}.
     */
    public record Travel(double from, double to, double blocks, boolean linear) {}

    /** A blink step: {@code to} blocks forward over {@code dur} seconds from {@code t}, with a {@code turn} that lands once it completes. */
    public record Blink(double t, double dur, double to, double turn) {}

    /**
     * One braid drive segment over [{@link #from()}, {@link #to()}]: the sampled tip path rows {t, x, y, z}, the wobble weight {@link #w()} and the
     * straightening weight {@link #straight()}.
     */
    public record BraidDrive(double from, double to, double[][] tip, double w, double straight) {}

    /**
     * One drive sample: the tip offset ({@link #x},{@link #y},{@link #z}) and the edge-faded weights.
     */
    public record Drive(double x, double y, double z, double w, double straight) {}

    /** Fang beats: the ejection instant ({@link #fire()}) and the {regrowStart, regrowEnd} regrow window. */
    public record Fangs(double fire, double regrow0, double regrow1) {}

    /**
     * The training dummy beats for this clip. Unset values are NaN (guards in {@link #pins}/{@link #pulls}/{@link #launches}).
     */
    public record Dummy(
            double wall,
            double pin,
            double pull0,
            double pull1,
            double pullTo,
            double launchT,
            double launchBlocks,
            double launchHeight) {
        /**
         * Every field is NaN, so pins, pulls and launches are all false.
         */
        static final Dummy NONE = new Dummy(Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                Double.NaN, Double.NaN, Double.NaN);

        /** True when {@link #pin} is set. */
        public boolean pins() {
            return Double.isFinite(pin);
        }

        /** True when {@link #pull0} is set. */
        public boolean pulls() {
            return Double.isFinite(pull0);
        }

        /** True when {@link #launchT} is set. */
        public boolean launches() {
            return Double.isFinite(launchT);
        }
    }

    /**
     * One baked clip: length and loop flag, hit boundaries, travel/blink motion, braid drive beats, fang beats, the sable cue, the dummy beats and
     * the remaining sampled fields — built once from the file and never re-read.
     */
    public record Clip(
            String name,
            double length,
            boolean loop,
            String key,
            double[] hits,
            double chain,
            double target,
            List<Travel> travel,
            List<Blink> blink,
            List<BraidDrive> braid,
            Fangs fangs,
            /** Baked sable visibility {in,rise,fall,out} (seconds), null when the clip never morphs. */
            double[] sable,
            Dummy dummy,
            /** The ring instant (seconds), {@link Double#NaN} when absent. */
            double ring,
            /** The ring reach (blocks), NaN when absent. */
            double ringReach,
            /** The pull reach (blocks), NaN when absent. */
            double pullReach,
            /** Spin window {onset, end} (seconds), null when absent. */
            double[] spin,
            /** The {@code near.at} samples, null when absent. */
            double[] near,
            /** The swap instant, NaN when absent. */
            double swap,
            /** The raw baked clip object. */
            JsonObject raw) {

        /** This clip's move identity. */
        public Move move() {
            // Null for baked clips without an enum constant, such as IDLE.
            return Move.byClip(name);
        }

        /** The length in server ticks (rounded). */
        public int lengthTicks() {
            return tick(length);
        }

        /** True when the clip carries a sable cue. */
        public boolean hasSable() {
            // A sable array of any other length is treated as no cue.
            return sable != null && sable.length == 4;
        }

        /** True when the clip carries a spin window. */
        public boolean hasSpin() {
            return spin != null && spin.length == 2;
        }
    }

    /** Seconds to whole server ticks (20/s), rounded. */
    public static int tick(double seconds) {
        // 1.23 s is 24.6, rounded to 25 ticks; 0.025 s is 0.5, rounded up to 1.
        return (int) Math.round(seconds * 20.0);
    }

    private static volatile Map<String, Clip> CLIPS;

    /** The whole baked table, keyed by clip name; empty map (and one warning) when the facts are missing or unreadable. */
    public static Map<String, Clip> clips() {
        // Two threads arriving before the cache is set may both parse; each builds an equal table
        // and the last write stays. A missing or unreadable file caches the empty map as well, so
        // loading is not retried.
        var c = CLIPS;
        if (c != null) return c;
        Map<String, Clip> out = Map.of();
        try (var in = TigreMoves.class.getResourceAsStream(RESOURCE)) {
            if (in != null) {
                out = parse(new InputStreamReader(in, StandardCharsets.UTF_8));
            } else {
                BleachcraftMod.LOGGER.warn("Tigre move facts missing ({}): run tools/animation/tigre/lab/bake.mjs", RESOURCE);
            }
        } catch (Exception exception) {
            BleachcraftMod.LOGGER.warn("Tigre move facts unreadable ({})", exception.toString());
        }
        CLIPS = out;
        return out;
    }

    /** One clip's facts, null when the move never baked. */
    public static Clip clip(String name) {
        return name == null ? null : clips().get(name);
    }

    /** True when a clip name belongs to this provider. */
    public static boolean isTigreClip(String name) {
        // This is a prefix test only; tigre_idle passes though no Move names it.
        return name != null && name.startsWith(CLIP_PREFIX);
    }

    /**
     * Parses a baked per-clip move-facts file (either the {@code {"clips": {...}}} shape or a bare clip map).
     *
     * @param r reader over the UTF-8 JSON text
     * @return the clips keyed by name, in document order
     * @throws com.google.gson.JsonSyntaxException on malformed JSON
     */
    public static Map<String, Clip> parse(Reader r) {
        Map<String, Clip> out = new LinkedHashMap<>();
        var root = JsonParser.parseReader(r);
        // A JSON null or non-object root yields an empty map rather than an error.
        if (root == null || !root.isJsonObject()) return out;
        var obj = root.getAsJsonObject();
        // A "clips" member holding an object is taken as the wrapper; otherwise the root itself is
        // the clip map. A bare map therefore cannot use "clips" as an object-valued clip name.
        var clips = obj.has("clips") && obj.get("clips").isJsonObject() ? obj.getAsJsonObject("clips") : obj;
        for (var e : clips.entrySet()) {
            // Entries whose value is not an object are skipped; clip order follows the document.
            if (e.getValue().isJsonObject()) out.put(e.getKey(), parseClip(e.getKey(), e.getValue().getAsJsonObject()));
        }
        return Collections.unmodifiableMap(out);
    }

    /** Builds one immutable {@link Clip} from its baked JSON object. */
    static Clip parseClip(String name, JsonObject c) {
        List<Travel> travel = new ArrayList<>();
        // Any exception while building a clip, such as a travel entry that is not an object or a
        // non-boolean loop flag, escapes parse, and clips() then replaces the whole table with the
        // empty map.
        for (var t : arr(c, "travel")) {
            var o = t.getAsJsonObject();
            travel.add(new Travel(num(o, "from", 0), num(o, "to", 0), num(o, "blocks", 0),
                    "linear".equals(str(o, "ease", ""))));
        }
        List<Blink> blink = new ArrayList<>();
        for (var b : arr(c, "blink")) {
            var o = b.getAsJsonObject();
            // The 0.05 s default keeps blinkAt from dividing by zero when dur is absent.
            blink.add(new Blink(num(o, "t", 0), num(o, "dur", 0.05), num(o, "to", 0), num(o, "turn", 0)));
        }
        List<BraidDrive> braid = new ArrayList<>();
        for (var b : arr(c, "braid")) {
            var o = b.getAsJsonObject();
            braid.add(new BraidDrive(num(o, "from", 0), num(o, "to", 0), rows(o.get("tip")),
                    num(o, "w", 0), num(o, "straight", 0)));
        }
        Fangs fangs = null;
        if (c.has("fangs") && c.get("fangs").isJsonObject()) {
            var o = c.getAsJsonObject("fangs");
            var regrow = flat(o.get("regrow"));
            // Missing regrow bounds default to 0.
            fangs = new Fangs(num(o, "fire", 0), regrow.length > 0 ? regrow[0] : 0, regrow.length > 1 ? regrow[1] : 0);
        }
        var dummy = Dummy.NONE;
        if (c.has("dummy") && c.get("dummy").isJsonObject()) {
            var o = c.getAsJsonObject("dummy");
            var pull = flat(o.get("pull"));
            var launch = o.has("launch") && o.get("launch").isJsonObject() ? o.getAsJsonObject("launch") : null;
            // Pull entries missing from the array stay NaN, so pulls() is false unless the first
            // is present; pullTo falls back to 2. Launch blocks and height default to 0 only when
            // a launch object exists.
            dummy = new Dummy(num(o, "wall", Double.NaN), num(o, "pin", Double.NaN),
                    pull.length > 0 ? pull[0] : Double.NaN, pull.length > 1 ? pull[1] : Double.NaN,
                    pull.length > 2 ? pull[2] : 2.0, launch == null ? Double.NaN : num(launch, "t", Double.NaN),
                    launch == null ? Double.NaN : num(launch, "blocks", 0), launch == null ? Double.NaN : num(launch, "height", 0));
        }
        // The length defaults to 1 s, and hits is never null: an absent array gives an empty one.
        // A sable or spin key holding a non-array becomes an empty array, which hasSable and
        // hasSpin treat as absent.
        return new Clip(name, num(c, "length", 1), c.has("loop") && c.get("loop").getAsBoolean(),
                str(c, "key", ""), flat(c.get("hits")), num(c, "chain", Double.NaN), num(c, "target", Double.NaN),
                List.copyOf(travel), List.copyOf(blink), List.copyOf(braid), fangs,
                c.has("sable") ? flat(c.get("sable")) : null, dummy, num(c, "ring", Double.NaN),
                num(c, "ringReach", Double.NaN), num(c, "pullReach", Double.NaN),
                c.has("spin") ? flat(c.get("spin")) : null,
                c.has("near") && c.get("near").isJsonObject() ? flat(c.getAsJsonObject("near").get("at")) : null,
                num(c, "swap", Double.NaN), c);
    }

    // ---- curves & sampling ----

    public static double clamp01(double u) { return u < 0 ? 0 : u > 1 ? 1 : u; }

    /** Movement ease: smoothstep. */
    public static double ease(double u) {
        u = clamp01(u);
        // ease(0.25) = 0.0625 * 2.5 = 0.15625, and ease(0.5) = 0.5.
        return u * u * (3 - 2 * u);
    }

    /** Pose ease: ease-out cubic. */
    public static double easeOut(double u) {
        double v = 1 - clamp01(u);
        // easeOut(0.5) = 1 - 0.125 = 0.875.
        return 1 - v * v * v;
    }

    /** The eased 0..1 progress across [a,b]. */
    public static double smooth(double a, double b, double x) { return ease((x - a) / (b - a)); }

    /** Forward travel so far (blocks): every segment that has fully or partly played out at second {@code t}; null clip -> 0. */
    public static double travelAt(Clip clip, double t) {
        if (clip == null) return 0;
        double d = 0;
        for (var s : clip.travel()) {
            // Segments already past contribute their full blocks and later ones nothing. Three
            // blocks over 0.2..0.6 at t = 0.4 give u = 0.5, eased to 0.5, so 1.5 blocks.
            double u = clamp01((t - s.from()) / (s.to() - s.from()));
            d += s.blocks() * (s.linear() ? u : ease(u));
        }
        return d;
    }

    /**
     * The {forward step, turn} from blinks by second {@code t} — each blink's {@code to} advances linearly over its {@code dur}, its {@code turn}
     * counts once the blink completes.
     */
    public static double[] blinkAt(Clip clip, double t) {
        double d = 0;
        double turn = 0;
        if (clip == null) return new double[] {0, 0};
        for (var b : clip.blink()) {
            // A blink at 0.3 lasting 0.1 with to = 2 and turn = 90 gives {1, 0} at 0.35 and {2,
            // 90} from 0.4 on.
            double u = clamp01((t - b.t()) / b.dur());
            d += b.to() * u;
            if (u >= 1) turn += b.turn();
        }
        return new double[] {d, turn};
    }

    /** The summed forward displacement (blocks) at {@code t} — travel plus blinks. */
    public static double forwardAt(Clip clip, double t) {
        return travelAt(clip, t) + blinkAt(clip, t)[0];
    }

    /**
     * The braid drives at second {@code t}, one per active segment: the eased sample between the surrounding tip path rows, with the weights fading
     * in over 0.1s and out over 0.08s at the segment edges.
     */
    public static List<Drive> drivesAt(Clip clip, double t) {
        List<Drive> out = new ArrayList<>(2);
        if (clip == null) return out;
        for (var d : clip.braid()) {
            // The segment bounds are inclusive, and segments without tip rows are skipped.
            if (t < d.from() || t > d.to() || d.tip() == null || d.tip().length == 0) continue;
            var k = d.tip();
            // Finds the first row at or after t, stopping at the last row; b is that row and a the
            // one before it. Rows at 0.2, 0.4 and 0.6 with t = 0.5 give a = 0.4, b = 0.6 and u =
            // ease(0.5) = 0.5. A single row makes a and b the same row, so u = 1.
            int i = 1;
            while (i < k.length - 1 && k[i][0] < t) i++;
            var a = k[Math.max(0, i - 1)];
            var b = k[Math.min(i, k.length - 1)];
            double u = b[0] == a[0] ? 1 : ease((t - a[0]) / (b[0] - a[0]));
            // For a segment from 1.0 to 2.0, t = 1.05 gives min(0.5, 11.875) = 0.5, eased to 0.5,
            // and t = 1.96 gives 0.04 / 0.08 = 0.5. Mid-segment the fade is 1, and at the exact
            // edges it is 0.
            double fade = ease(Math.min(1.0, Math.min((t - d.from()) / 0.10, (d.to() - t) / 0.08)));
            // Each tip row must hold at least four values {t, x, y, z}; a shorter row throws here.
            out.add(new Drive(a[1] + (b[1] - a[1]) * u, a[2] + (b[2] - a[2]) * u, a[3] + (b[3] - a[3]) * u,
                    d.w() * fade, d.straight() * fade));
        }
        return out;
    }

    /**
     * The dummy pull radius at second {@code t} (blocks): 0 before the spin onset, then rising from 1.5 towards the pull reach (8 when unset) between
     * the spin onset and the ring until the pull starts, then moving to the pull target (2 when unset) over the pull window. {@link Double#NaN} for
     * clips without spin or dummy pull.
     */
    public static double pullRadius(Clip clip, double t) {
        if (clip == null || !clip.hasSpin() || !clip.dummy().pulls()) return Double.NaN;
        double s0 = clip.spin()[0];
        double ringT = clip.ring();
        // An unset pull reach falls back to 8 blocks.
        double max = Double.isFinite(clip.pullReach()) ? clip.pullReach() : 8.0;
        if (t < s0) return 0;
        // Spin onset 0.5, ring 1.0, reach 8 and t = 0.75 give 1.5 + 6.5 * 0.5 = 4.75 blocks. From
        // pull0 on, the radius moves from the reach to the target over pull0..pull1 instead.
        if (t < clip.dummy().pull0()) return 1.5 + (max - 1.5) * smooth(s0, ringT, t);
        double end = Double.isFinite(clip.dummy().pullTo()) ? clip.dummy().pullTo() : 2.0;
        return max + (end - max) * smooth(clip.dummy().pull0(), clip.dummy().pull1(), t);
    }

    /**
     * The fangs' scale at second {@code t}: 1 before {@link Fangs#fire()}, 0 until the regrow window, easing back to 1 across it; 1.0 for clips
     * without fang beats.
     */
    public static double fangScale(Clip clip, double t) {
        if (clip == null || clip.fangs() == null || t < clip.fangs().fire()) return 1;
        var f = clip.fangs();
        // The scale drops to 0 at the fire instant without easing and is back at 1 once the regrow
        // window ends.
        return t < f.regrow0() ? 0 : ease((t - f.regrow0()) / (f.regrow1() - f.regrow0()));
    }

    /** The sable morph (0..1) at second {@code t} from the baked in/rise/fall/out cue; 0 for clips without one. */
    public static double formAt(Clip clip, double t) {
        if (clip == null || !clip.hasSable()) return 0;
        var sb = clip.sable();
        if (t < sb[0]) return 0;
        // The cue {0.2, 0.5, 1.5, 1.8} at t = 0.35 gives ease(0.5) = 0.5. Past the out cue the
        // eased term clamps to 1, so the form is 0.
        if (t < sb[1]) return ease((t - sb[0]) / (sb[1] - sb[0]));
        if (t < sb[2]) return 1;
        return 1 - ease((t - sb[2]) / (sb[3] - sb[2]));
    }

    /**
     * The sabre growth (0..1) at second {@code t}: rises shortly after the morph starts, and sheds from just after the fall cue to the out cue; 0 for
     * clips without a sable cue.
     */
    public static double sabreGrowth(Clip clip, double t) {
        if (clip == null || !clip.hasSable()) return 0;
        var sb = clip.sable();
        // With a morph start of 0.2 the sabre grows over 0.24..0.38. After the fall cue it holds
        // at 1 for 0.1 s, then sheds until the out cue.
        return t < sb[2] ? smooth(sb[0] + 0.04, sb[0] + 0.18, t) : 1 - smooth(sb[2] + 0.1, sb[3], t);
    }

    // ---- json helpers ----

    private static Iterable<JsonElement> arr(JsonObject o, String key) {
        var e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : List.of();
    }

    private static double num(JsonObject o, String key, double otherwise) {
        var e = o.get(key);
        // A number written as a string falls back to otherwise.
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsDouble() : otherwise;
    }

    private static String str(JsonObject o, String key, String otherwise) {
        var e = o.get(key);
        // Numbers and booleans come back as their text; arrays, objects and JSON null fall back to
        // otherwise.
        return e != null && e.isJsonPrimitive() ? e.getAsString() : otherwise;
    }

    /** A JSON number array as doubles (absent/non-array -> empty). */
    static double[] flat(JsonElement e) {
        if (e == null || !e.isJsonArray()) return new double[0];
        var a = e.getAsJsonArray();
        double[] out = new double[a.size()];
        // Numeric strings are accepted here, unlike num, which takes only JSON numbers. Objects
        // and other non-numeric elements throw.
        for (int i = 0; i < a.size(); i++) out[i] = a.get(i).getAsDouble();
        return out;
    }

    /** A JSON array of number arrays as rows (absent/non-array -> empty). */
    static double[][] rows(JsonElement e) {
        if (e == null || !e.isJsonArray()) return new double[0][];
        var a = e.getAsJsonArray();
        double[][] out = new double[a.size()][];
        // A row that is not an array becomes an empty row.
        for (int i = 0; i < a.size(); i++) out[i] = flat(a.get(i));
        return out;
    }
}
