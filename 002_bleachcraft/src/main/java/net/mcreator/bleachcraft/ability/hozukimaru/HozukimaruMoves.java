/*
 * Keeps the fixed list of Hozukimaru moves and a name-keyed table of clip timing facts, and turns
 * those facts into tick counts, forward travel, body lift and form changes. The table is built
 * lazily by clips(): built-in defaults go in first, then every clip parsed from the JSON asset
 * replaces the default of the same name whole. Lookups by Move go through the move's clip name, so
 * a Move and its Clip are linked only by that string. Timing values are clip-progress seconds,
 * converted to game ticks by tick(), and the resolvers sample travel and lift at a progress time t
 * supplied by the caller.
 */
package net.mcreator.bleachcraft.ability.hozukimaru;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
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
 * Hozukimaru move catalogue: each move's clip, kit and key, plus the clip facts (length, hits,
 * parry window, travel, lift, form swap, target) around it.
 *
 * <p>Numbers come from {@code assets/bleachcraft/hozukimaru_moves.json}; the built-in defaults
 * below cover any clip the asset is missing, or all of them when the asset is unreadable.
 */
public final class HozukimaruMoves {

    /**
     * With its leading slash, Class.getResourceAsStream resolves this from the classpath root
     * rather than from this class's package.
     */
    public static final String RESOURCE = "/assets/bleachcraft/hozukimaru_moves.json";

    /**
     * formAfter maps SPEAR and SPLIT to the form of the same name, while BANKAI moves without an
     * explicit case keep the current form.
     */
    public enum Kit { SPEAR, SPLIT, BANKAI }

    /**
     * Constant order matters: byOrdinal decodes stored ordinals by it, and forKey returns the
     * first matching constant in it.
     */
    public enum Move {
        LUNGE("lunge", "hozuki_lunge", Kit.SPEAR, 'c'),
        REBOUND("rebound", "hozuki_lunge_rebound", Kit.SPEAR, 'c'),
        SAKERO("sakero", "hozuki_sakero", Kit.SPEAR, 'x'),
        GROUND_RIP("ground_rip", "hozuki_ground_rip", Kit.SPEAR, 'z'),
        HUNDRED_THRUSTS("hundred_thrusts", "hozuki_hundred_thrusts", Kit.SPEAR, 'g'),
        VAULT_CRASH("vault_crash", "hozuki_vault_crash", Kit.SPEAR, 'r'),

        REJOIN("rejoin", "hozuki_rejoin", Kit.SPLIT, 'x'),
        TASSEL_LEAP("tassel_leap", "hozuki_tassel_leap", Kit.SPLIT, 'c'),
        CHAIN_BIND("chain_bind", "hozuki_chain_bind", Kit.SPLIT, 'z'),
        REEL("chain_reel", "hozuki_chain_reel", Kit.SPLIT, 'z'),
        WINDMILL("windmill", "hozuki_windmill", Kit.SPLIT, 'g'),
        CHAIN_CATCH("chain_catch", "hozuki_chain_catch", Kit.SPLIT, 'r'),

        RISING("rising", "hozuki_bankai_rising", Kit.BANKAI, 'c'),
        SPADE_DROP("spade_drop", "hozuki_bankai_spade_drop", Kit.BANKAI, 'x'),
        WHEEL("wheel", "hozuki_bankai_wheel", Kit.BANKAI, 'z'),
        ONSLAUGHT("onslaught", "hozuki_bankai_onslaught", Kit.BANKAI, 'g'),
        FINALE("finale", "hozuki_bankai_finale", Kit.BANKAI, 'r'),

        BANKAI_RELEASE("bankai_release", "hozuki_bankai_release", Kit.BANKAI, ' '),
        SHIKAI_RELEASE("shikai_release", "hozuki_shikai_release", Kit.SPEAR, ' ');

        public final String id;
        /**
         * Key into the clips() table; clip(Move) looks up this name, so it must match a default or
         * asset clip name.
         */
        public final String clip;
        public final Kit kit;
        /** Key inside the kit; a space marks a release with no key of its own. */
        public final char key;

        Move(String id, String clip, Kit kit, char key) {
            this.id = id;
            this.clip = clip;
            this.kit = kit;
            this.key = key;
        }

        /**
         * Returns null for any ordinal outside the range of values() instead of throwing, so a bad
         * stored index yields no move.
         */
        public static Move byOrdinal(int ordinal) {
            Move[] all = values();
            return ordinal < 0 || ordinal >= all.length ? null : all[ordinal];
        }

        /** The move on a key in a kit; follow-ups (REBOUND, REEL) are never picked directly. */
        public static Move forKey(Kit kit, char key) {
            // Linear scan in declaration order; SPLIT with 'z' matches both CHAIN_BIND and REEL,
            // and the REEL exclusion leaves CHAIN_BIND. The space key also matches: forKey(BANKAI,
            // ' ') gives BANKAI_RELEASE and forKey(SPEAR, ' ') gives SHIKAI_RELEASE.
            for (Move move : values()) {
                if (move.kit == kit && move.key == key && move != REBOUND && move != REEL) {
                    return move;
                }
            }
            // No move on that key in that kit, e.g. SPLIT with 'q'.
            return null;
        }
    }

    /** A root displacement segment: blocks forward over a progress band, eased unless linear. */
    public record Travel(double from, double to, double blocks, boolean linear) {
    }

    /** One move's measured facts + tuning. Times are clip-progress seconds; NaN = unused. */
    public record Clip(
        String name,
        double length,
        boolean loop,
        String end,
        double hit,
        double[] hits,
        double[] parry,
        List<Travel> travel,
        double[][] lift,
        double swap, double shatter, double[][] crest,
        boolean bankai,
        double target
    ) {
        /**
         * Whole clip length in ticks, e.g. 1.40 s for hozuki_vault_crash gives 28.
         */
        public int ticks() {
            return tick(length);
        }

        /**
         * One tick per hit, in the same order as hits; hozuki_lunge's 0.37 s becomes round(7.4) =
         * 7. Hits under 0.05 s apart can round to the same tick.
         */
        public int[] hitTicks() {
            int[] out = new int[hits.length];
            for (int i = 0; i < hits.length; i++) out[i] = tick(hits[i]);
            return out;
        }
    }

    /**
     * Static-only holder; the private constructor blocks instances.
     */
    private HozukimaruMoves() {
    }

    /** Seconds to game ticks, at 20 ticks per second. */
    public static int tick(double seconds) {
        // Math.round rounds halves up, so 0.24 s gives 4.8, then 5 ticks, and 0.18 s gives 3.6,
        // then 4; negative seconds are not rejected and NaN yields 0.
        return (int) Math.round(seconds * 20.0);
    }

    // ---- the shelf ----

    public static Clip clip(String clip) {
        // Returns null for a name absent from both the defaults and the asset; the m1 combo clips
        // have no Move and are reachable only through this overload.
        return clips().get(clip);
    }

    public static Clip clip(Move move) {
        // A null move gives a null clip rather than a lookup on a null name.
        return move == null ? null : clip(move.clip);
    }

    /** The defaults overlaid with the asset's clips, loaded once and cached. */
    public static Map<String, Clip> clips() {
        // Reads the volatile field once into a local so the check and the return see the same map.
        Map<String, Clip> c = CLIPS;
        if (c != null) return c;
        // Copies the defaults into an insertion-ordered map for the asset to overlay; an asset
        // entry replaces the whole default Clip of that name, so facts it omits take the parse
        // fallbacks (NaN, empty, 0), not the built-in values.
        Map<String, Clip> out = new LinkedHashMap<>(defaults());
        try (InputStream in = HozukimaruMoves.class.getResourceAsStream(RESOURCE)) {
            // A missing resource leaves the defaults alone. Because putAll runs only after parse
            // returns, a parse that throws part way adds none of the asset's clips.
            if (in != null) out.putAll(parse(new InputStreamReader(in, StandardCharsets.UTF_8)));
        } catch (Exception failure) {
            // Any exception, including malformed JSON from Gson or an unreadable array element,
            // lands here; the table is then defaults only, and it is still cached, so the asset is
            // not read again.
            BleachcraftMod.LOGGER.warn("Hozukimaru move facts unreadable ({}), using the built-in lab numbers", failure.toString());
        }
        // Unmodifiable so callers cannot alter the shared table. If two threads arrive before the
        // field is set, each builds a map and the later write stays.
        CLIPS = Collections.unmodifiableMap(out);
        return CLIPS;
    }

    /**
     * Null until the first clips() call; volatile so a map published by one thread is visible with
     * its contents to others.
     */
    private static volatile Map<String, Clip> CLIPS;

    /** Reads clips from a root object, or from its {@code clips} object when present. */
    public static Map<String, Clip> parse(Reader reader) {
        Map<String, Clip> out = new LinkedHashMap<>();
        // Gson returns JsonNull for empty input, which the object check below turns into an empty
        // result; malformed text throws instead.
        JsonElement root = JsonParser.parseReader(reader);
        if (root == null || !root.isJsonObject()) return out;
        JsonObject obj = root.getAsJsonObject();
        // A 'clips' key holding an object wins; otherwise every member of the root is treated as a
        // clip, and a 'clips' key with a non-object value is then skipped as a non-object entry.
        JsonObject clips = obj.has("clips") && obj.get("clips").isJsonObject()
            ? obj.getAsJsonObject("clips") : obj;
        for (Map.Entry<String, JsonElement> e : clips.entrySet()) {
            if (!e.getValue().isJsonObject()) continue;
            Clip clip = clipOf(e.getKey(), e.getValue().getAsJsonObject());
            // Entries without a usable length are dropped, so lookups for that name fall back to
            // the built-in default.
            if (clip != null) out.put(e.getKey(), clip);
        }
        return out;
    }

    /** Each fact may be given plainly or with a leading underscore; no positive length means no clip. */
    private static Clip clipOf(String name, JsonObject o) {
        // 'animation_length' is read only when 'length' is absent or not a number; a missing, zero
        // or negative length rejects the clip.
        double length = num(o, "length", num(o, "animation_length", Double.NaN));
        if (!Double.isFinite(length) || length <= 0) return null;
        double hit = num(o, "hit", num(o, "_hit", Double.NaN));
        // Here presence decides: a 'hits' key of any type hides '_hits', and a non-array gives no
        // hits, whereas the num fallbacks move on whenever the first key is not a number.
        double[] hits = nums(o.has("hits") ? o.get("hits") : o.get("_hits"));
        // A lone hit becomes a one-element list, e.g. hit 0.5 with no hits gives {0.5}; when hits
        // are given, hit is kept as read and not added to them.
        if (hits.length == 0 && Double.isFinite(hit)) hits = new double[]{hit};
        double[] parry = null;
        JsonElement parryJson = o.has("parry") ? o.get("parry") : o.get("_parry");
        // Parry stays null unless an object is given; its missing bounds read as 0.
        if (parryJson != null && parryJson.isJsonObject()) {
            JsonObject p = parryJson.getAsJsonObject();
            parry = new double[]{num(p, "from", 0), num(p, "to", 0)};
        }
        List<Travel> travel = new ArrayList<>();
        JsonElement travelJson = o.has("travel") ? o.get("travel") : o.get("_travel");
        if (travelJson != null && travelJson.isJsonArray()) {
            for (JsonElement t : travelJson.getAsJsonArray()) {
                if (!t.isJsonObject()) continue;
                JsonObject s = t.getAsJsonObject();
                // A segment's missing bounds and distance read as 0; only an ease of exactly
                // "linear" selects linear motion, anything else uses smoothstep.
                travel.add(new Travel(num(s, "from", 0), num(s, "to", 0), num(s, "blocks", 0),
                    "linear".equals(str(s, "ease", ""))));
            }
        }
        // 'end' and 'bankai' fall back to their underscore forms, but 'loop' has no underscore
        // form and defaults to false.
        String end = str(o, "end", str(o, "_end", null));
        boolean bankai = bool(o, "bankai", bool(o, "_bankai", false));
        // Swap and shatter default to NaN and target to 0; lift and crest go through pairs and are
        // never null.
        return new Clip(name, length, bool(o, "loop", false), end,
            hit, hits, parry, List.copyOf(travel),
            pairs(o.has("lift") ? o.get("lift") : o.get("_lift")),
            num(o, "swap", num(o, "_swap", Double.NaN)),
            num(o, "shatter", num(o, "_shatter", Double.NaN)),
            pairs(o.has("crest") ? o.get("crest") : o.get("_crest")),
            bankai, num(o, "target", num(o, "_target", 0)));
    }

    private static double num(JsonObject o, String key, double otherwise) {
        JsonElement e = o.get(key);
        // Only JSON numbers count; strings such as "0.5", booleans and nulls give the fallback.
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsDouble() : otherwise;
    }

    private static String str(JsonObject o, String key, String otherwise) {
        JsonElement e = o.get(key);
        // Only JSON strings count; a number or boolean is not turned into text.
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() ? e.getAsString() : otherwise;
    }

    private static boolean bool(JsonObject o, String key, boolean otherwise) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : otherwise;
    }

    private static double[] nums(JsonElement e) {
        if (e == null || !e.isJsonArray()) return new double[0];
        JsonArray a = e.getAsJsonArray();
        double[] out = new double[a.size()];
        // Elements are read with getAsDouble, which throws for ones Gson cannot read as a number,
        // such as an object; that throw leaves parse and is caught in clips().
        for (int i = 0; i < a.size(); i++) out[i] = a.get(i).getAsDouble();
        return out;
    }

    /** Rows of at least two numbers, cut to their first two; shorter rows are skipped. */
    private static double[][] pairs(JsonElement e) {
        // Example: [[0.1, 0], [0.2], [0.3, 2, 9]] gives {{0.1, 0}, {0.3, 2}}; a non-array gives an
        // empty, non-null result.
        if (e == null || !e.isJsonArray()) return new double[0][];
        List<double[]> out = new ArrayList<>();
        for (JsonElement k : e.getAsJsonArray()) {
            double[] row = nums(k);
            if (row.length >= 2) out.add(new double[]{row[0], row[1]});
        }
        return out.toArray(new double[0][]);
    }

    // ---- tuning resolvers ----

    /** Cubic smoothstep, clamped to [0, 1]: zero start/end velocity. */
    public static double ease(double u) {
        // Clamping first keeps the curve flat outside the band: u = 0.25 gives 0.0625 · 2.5 =
        // 0.15625, u = 0.5 gives 0.5, and any u of 1 or more gives 1.
        double v = Math.max(0.0, Math.min(1.0, u));
        return v * v * (3.0 - 2.0 * v);
    }

    /** Eased root displacement at clip-progress {@code t}, in blocks. */
    public static double travelAt(Clip clip, double t) {
        if (clip == null) return 0;
        double d = 0;
        // Segments are summed, so each contributes 0 before its start and its full blocks after
        // its end, and overlapping segments add. For hozuki_lunge at t = 0.30: u = 0.06 / 0.12 =
        // 0.5, ease 0.5, so 8.5 · 0.5 = 4.25 blocks.
        for (Travel s : clip.travel()) {
            // The 1e-6 floor avoids dividing by zero when from equals to, turning such a segment
            // into a near step at from.
            double u = (t - s.from()) / Math.max(1e-6, s.to() - s.from());
            d += s.blocks() * (s.linear() ? Math.max(0.0, Math.min(1.0, u)) : ease(u));
        }
        return d;
    }

    /** Body rise from the (seconds, blocks) keys, eased between keys and sampled at {@code t}. */
    public static double liftAt(Clip clip, double t) {
        if (clip == null || clip.lift().length == 0) return 0;
        double[][] k = clip.lift();
        // Keys are taken as sorted by time; before the first key its height holds, and past the
        // last key the last height holds.
        if (t <= k[0][0]) return k[0][1];
        for (int i = 1; i < k.length; i++) {
            if (t <= k[i][0]) {
                // For hozuki_vault_crash at t = 0.32: between (0.18, 0) and (0.46, 2.7), u = 0.14
                // / 0.28 = 0.5, ease 0.5, rise 1.35 blocks.
                return k[i - 1][1] + (k[i][1] - k[i - 1][1])
                    * ease((t - k[i - 1][0]) / Math.max(1e-6, k[i][0] - k[i - 1][0]));
            }
        }
        return k[k.length - 1][1];
    }

    /** True iff any key lifts the body above the ground. */
    public static boolean lifts(Clip clip) {
        if (clip == null) return false;
        // Only heights above 1e-6 count, so an empty lift or one with all keys at zero reports
        // false.
        for (double[] k : clip.lift()) if (k[1] > 1e-6) return true;
        return false;
    }

    // ---- form transitions ----

    /** The form the player settles into once the move lands. */
    public static HozukimaruState.Form formAfter(Move move, HozukimaruState.Form before) {
        // No move, no change of form.
        if (move == null) return before;
        return switch (move) {
            // Explicit cases are checked before the kit default, so SAKERO in the SPEAR kit and
            // FINALE in the BANKAI kit both leave the player SPLIT.
            case SAKERO, FINALE -> HozukimaruState.Form.SPLIT;
            // REJOIN is a SPLIT move that returns to SPEAR; SHIKAI_RELEASE would reach SPEAR
            // through its kit anyway.
            case REJOIN, SHIKAI_RELEASE -> HozukimaruState.Form.SPEAR;
            // Everything else follows its kit: REBOUND gives SPEAR, REEL gives SPLIT, and
            // BANKAI_RELEASE keeps before.
            default -> switch (move.kit) {
                case SPEAR -> HozukimaruState.Form.SPEAR;
                case SPLIT -> HozukimaruState.Form.SPLIT;
                case BANKAI -> before; // other bankai moves keep the form
            };
        };
    }

    /** Tick at which the form swaps mid-move, or -1 when the move swaps no form mid-move. */
    public static int formBeat(Move move) {
        // A null move gives -1, the same as a move with no mid-move swap.
        if (move == null) return -1;
        return switch (move) {
            // Fixed beats: 0.24 s is 5 ticks, and REJOIN's 0.18 s is round(3.6) = 4 ticks.
            case SAKERO -> tick(0.24);
            case REJOIN -> tick(0.18);
            case FINALE -> {
                Clip c = clip(move);
                // FINALE reads its beat from the clip's shatter time, so the asset can move it;
                // with no clip or a NaN shatter it uses 1.95 s, 39 ticks, matching the default
                // clip.
                yield c != null && Double.isFinite(c.shatter()) ? tick(c.shatter()) : tick(1.95);
            }
            default -> -1;
        };
    }

    // ---- built-in defaults, for clips the asset does not supply ----

    private static Map<String, Clip> defaults() {
        // Insertion order here is the order clips() iterates; names found only in the asset come
        // after these.
        Map<String, Clip> d = new LinkedHashMap<>();
        // spear
        put(d, "hozuki_lunge", 1.00, null, new double[]{0.37}, new double[]{0.25, 0.39},
            List.of(new Travel(0.24, 0.36, 8.5, false)), null, false, 10.9);
        put(d, "hozuki_sakero", 1.00, "split", new double[]{0.34}, new double[]{0.22, 0.36},
            List.of(), null, false, 3.0);
        put(d, "hozuki_lunge_rebound", 1.05, null, new double[]{0.27, 0.40, 0.57}, null,
            List.of(new Travel(0.50, 0.57, 0.5, false)), null, false, 2.2);
        put(d, "hozuki_ground_rip", 1.15, null, new double[]{0.50}, new double[]{0.38, 0.52},
            List.of(), null, false, 3.4);
        // Multi-hit flurries leave hit as NaN and spread one linear travel across the whole run,
        // here 1.6 blocks over 0.10 to 1.05 s.
        put(d, "hozuki_hundred_thrusts", 1.95, null,
            new double[]{0.15, 0.25, 0.35, 0.45, 0.55, 0.65, 0.75, 0.85, 0.95, 1.17, 1.38}, null,
            List.of(new Travel(0.10, 1.05, 1.6, true)), null, false, 4.0);
        // Lift keys rise to 2.7 blocks and come back to 0.0 at 0.86 s, the same second as the hit.
        put(d, "hozuki_vault_crash", 1.40, null, new double[]{0.86}, new double[]{0.74, 0.88},
            List.of(new Travel(0.20, 0.72, 6.2, false)),
            new double[][]{{0.18, 0.0}, {0.46, 2.7}, {0.66, 2.4}, {0.86, 0.0}}, false, 7.4);
        // split
        put(d, "hozuki_rejoin", 0.85, null, new double[]{0.36}, new double[]{0.24, 0.38},
            List.of(new Travel(0.28, 0.36, 0.6, false)), null, false, 2.1);
        put(d, "hozuki_tassel_leap", 1.30, "split", new double[]{0.56, 0.68}, null,
            List.of(new Travel(0.14, 0.56, 4.2, false)),
            new double[][]{{0.12, 0.0}, {0.34, 2.0}, {0.50, 1.4}, {0.58, 0.0}}, false, 6.6);
        put(d, "hozuki_chain_bind", 1.35, "split", new double[]{0.36}, new double[]{0.24, 0.38},
            List.of(), null, false, 4.2);
        put(d, "hozuki_chain_reel", 1.05, "split", new double[]{0.36}, new double[]{0.24, 0.38},
            List.of(new Travel(0.26, 0.36, 0.45, false)), null, false, 4.2);
        put(d, "hozuki_windmill", 2.10, "split", new double[]{0.32, 0.47, 0.62, 0.77, 0.92, 1.07, 1.22, 1.37, 1.64}, null,
            List.of(new Travel(0.30, 1.40, 1.4, true)), null, false, 3.6);
        put(d, "hozuki_chain_catch", 1.30, "split", new double[]{0.58}, new double[]{0.46, 0.60},
            List.of(), null, false, 1.7);
        // bankai
        put(d, "hozuki_bankai_rising", 1.15, "bankai", new double[]{0.36}, new double[]{0.24, 0.38},
            List.of(new Travel(0.16, 0.32, 5.0, false)), null, true, 6.6);
        put(d, "hozuki_bankai_spade_drop", 1.55, "bankai", new double[]{0.95}, new double[]{0.83, 0.97},
            List.of(new Travel(0.20, 0.90, 4.2, false)),
            new double[][]{{0.16, 0.0}, {0.55, 4.2}, {0.72, 3.8}, {0.95, 0.0}}, true, 5.6);
        put(d, "hozuki_bankai_onslaught", 1.80, "bankai", new double[]{0.24, 0.44, 0.60, 0.74, 0.86, 1.14}, null,
            List.of(new Travel(0.08, 1.10, 2.2, true)), null, true, 3.6);
        put(d, "hozuki_bankai_wheel", 2.60, "bankai", new double[]{0.60, 0.80, 1.00, 1.20, 1.40, 1.74}, null,
            List.of(), null, true, 3.0);
        // Built directly because only this clip and the release carry swap, shatter or crest
        // values; shatter 1.95 is what formBeat reads for FINALE, and with four hits hit is NaN.
        Clip finale = new Clip("hozuki_bankai_finale", 3.20, false, "split", Double.NaN, new double[]{1.05, 1.15, 1.275, 1.425},
            null, List.of(new Travel(0.45, 1.00, 2.5, false)),
            new double[][]{{0.45, 0.0}, {0.72, 1.6}, {0.90, 1.2}, {1.02, 0.0}},
            Double.NaN, 1.95, new double[][]{{0.0, 1.0}, {3.2, 1.0}}, true, 4.4);
        d.put(finale.name(), finale);
        // The release has no hits, parry or travel; its swap at 1.45 s is the only non-NaN swap
        // among the defaults.
        Clip release = new Clip("hozuki_bankai_release", 3.00, false, "bankai", Double.NaN, new double[0], null,
            List.of(), new double[0][], 1.45, Double.NaN, new double[][]{{0.0, 0.0}, {3.0, 0.0}}, true, 4.0);
        d.put(release.name(), release);
        // combos
        put(d, "hozuki_spear_m1_1", .50, null, new double[]{0.15}, new double[]{0.03, 0.17}, List.of(new Travel(0.08, 0.16, 0.3, false)), null, false, 3.8);
        put(d, "hozuki_spear_m1_2", .64, null, new double[]{0.20}, new double[]{0.08, 0.22}, List.of(new Travel(0.10, 0.20, 0.5, false)), null, false, 2.6);
        put(d, "hozuki_spear_m1_3", .74, null, new double[]{0.27}, new double[]{0.15, 0.29}, List.of(),                               null, false, 3.4);
        put(d, "hozuki_spear_m1_4", .85, null, new double[]{0.32}, new double[]{0.20, 0.34}, List.of(new Travel(0.20, 0.32, 0.6, false)), null, false, 4.6);
        put(d, "hozuki_split_m1_1", .55, "split", new double[]{0.20}, new double[]{0.08, 0.22}, List.of(), null, false, 4.2);
        put(d, "hozuki_split_m1_2", .55, "split", new double[]{0.20}, new double[]{0.08, 0.22}, List.of(), null, false, 4.2);
        put(d, "hozuki_split_m1_3", .70, "split", new double[]{0.34}, new double[]{0.22, 0.36}, List.of(), null, false, 4.0);
        put(d, "hozuki_split_m1_4", .85, "split", new double[]{0.34, 0.42}, new double[]{0.22, 0.36},
            List.of(new Travel(0.10, 0.32, 0.9, false)), new double[][]{{0.08, 0.0}, {0.20, 0.7}, {0.32, 0.0}}, false, 4.2);
        put(d, "hozuki_bankai_m1_1", .70, "bankai", new double[]{0.26}, new double[]{0.14, 0.28}, List.of(new Travel(0.10, 0.26, 0.5, false)), null, true, 3.6);
        put(d, "hozuki_bankai_m1_2", .70, "bankai", new double[]{0.26}, new double[]{0.14, 0.28}, List.of(new Travel(0.10, 0.26, 0.5, false)), null, true, 3.6);
        put(d, "hozuki_bankai_m1_3", .80, "bankai", new double[]{0.32}, new double[]{0.20, 0.34}, List.of(new Travel(0.14, 0.32, 0.6, false)), null, true, 3.8);
        put(d, "hozuki_bankai_m1_4", .95, "bankai", new double[]{0.38}, new double[]{0.26, 0.40}, List.of(new Travel(0.20, 0.38, 0.8, false)), null, true, 4.0);
        return d;
    }

    /**
     * Fills what most defaults share: loop false, NaN swap and shatter, an empty crest, and a null
     * lift turned into an empty array, so parry and end are the only fields left nullable.
     */
    private static void put(Map<String, Clip> d, String name, double length, String end,
                            double[] hits, double[] parry, List<Travel> travel,
                            double[][] lift, boolean bankai, double target) {
        // hit keeps a single hit, e.g. {0.37} gives 0.37; zero or several hits give NaN.
        d.put(name, new Clip(name, length, false, end, hits.length == 1 ? hits[0] : Double.NaN,
            hits, parry, travel, lift == null ? new double[0][] : lift, Double.NaN, Double.NaN,
            new double[0][], bankai, target));
    }
}
