package net.mcreator.bleachcraft.ability.zangetsu;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The movement data of the Shikai and Bankai clips (forward travel, rising arcs, blinks, aim, hits, damage and
 * effect beats), read once from the JSON bundled with the mod's assets.
 */
public final class ZangetsuClips {

    /**
     * These names must match the clip keys in the JSON exactly; get returns null for a name the
     * file lacks.
     */
    public static final String GETSUGA = "zangetsu_getsuga";
    public static final String DASH = "zangetsu_dash";
    public static final String GUARD = "zangetsu_guard";
    public static final String GUARD_RELEASE = "zangetsu_guard_release";
    public static final String COUNTER = "zangetsu_counter";
    public static final String BANKAI_RELEASE = "zangetsu_bankai_release";
    public static final String BANKAI_REVEAL = "zangetsu_bankai_reveal";
    public static final String KUROI_GETSUGA = "zangetsu_kuroi_getsuga";
    public static final String BARRAGE = "zangetsu_barrage";
    public static final String BLITZ = "zangetsu_blitz";
    public static final String GETSUGA_BLAST = "zangetsu_getsuga_blast";
    public static final String POINTBLANK = "zangetsu_pointblank";

    /** Name to timeline. */
    public static final Map<String, Clip> CLIPS;

    static {
        String path = "/assets/bleachcraft/zangetsu_moves.json";
        // Any failure here, including a missing key or a wrong JSON type, is rethrown as
        // IllegalStateException, so the class fails to initialise and every later use of it fails
        // too.
        try (InputStream stream = ZangetsuClips.class.getResourceAsStream(path)) {
            if (stream == null)
                throw new IllegalStateException("Missing " + path);
            JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            Map<String, Clip> clips = new LinkedHashMap<>();
            // LinkedHashMap keeps the file's order while building, but the final Map.copyOf gives
            // no iteration order.
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("clips").entrySet()) {
                JsonObject c = entry.getValue().getAsJsonObject();

                List<Travel> travel = new ArrayList<>();
                // "travel" and "fx" are required for every clip; "lift", "blinks", "damage",
                // "hits", "aim" and "hit" are optional.
                for (JsonElement t : c.getAsJsonArray("travel")) {
                    JsonObject o = t.getAsJsonObject();
                    travel.add(new Travel(o.get("from").getAsInt(), o.get("to").getAsInt(),
                            o.get("blocks").getAsDouble()));
                }

                // Rising segments; "ease": "out" marks an eased-out rise, anything else is linear.
                List<Lift> lift = new ArrayList<>();
                if (c.has("lift"))
                    for (JsonElement t : c.getAsJsonArray("lift")) {
                        JsonObject o = t.getAsJsonObject();
                        lift.add(new Lift(o.get("from").getAsInt(), o.get("to").getAsInt(),
                                o.get("blocks").getAsDouble(), o.has("ease") && "out".equals(o.get("ease").getAsString())));
                    }

                // Straight short-range lines (the blitz strikes).
                List<Blink> blinks = new ArrayList<>();
                if (c.has("blinks"))
                    for (JsonElement t : c.getAsJsonArray("blinks")) {
                        JsonObject o = t.getAsJsonObject();
                        blinks.add(new Blink(o.get("at").getAsInt(), o.get("angle").getAsDouble(),
                                o.get("ring").getAsDouble(), o.get("up").getAsDouble(),
                                o.get("lunge").getAsDouble()));
                    }

                Map<String, Double> damage = new LinkedHashMap<>();
                if (c.has("damage"))
                    for (Map.Entry<String, JsonElement> d : c.getAsJsonObject("damage").entrySet())
                        damage.put(d.getKey(), d.getValue().getAsDouble());

                // An absent "hits" gives an empty array, never null.
                int[] hits = new int[0];
                if (c.has("hits")) {
                    hits = new int[c.getAsJsonArray("hits").size()];
                    for (int i = 0; i < hits.length; i++)
                        hits[i] = c.getAsJsonArray("hits").get(i).getAsInt();
                }

                // -1 for both marks a clip with no aim window.
                int aimFrom = -1, aimTo = -1;
                if (c.has("aim")) {
                    aimFrom = c.getAsJsonObject("aim").get("from").getAsInt();
                    aimTo = c.getAsJsonObject("aim").get("to").getAsInt();
                }

                // Each fx value may be a single number or an array; a single number is stored as a
                // one-element array, so callers always see arrays.
                Map<String, int[]> fx = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> f : c.getAsJsonObject("fx").entrySet()) {
                    JsonElement v = f.getValue();
                    if (v.isJsonArray()) {
                        int[] at = new int[v.getAsJsonArray().size()];
                        for (int i = 0; i < at.length; i++)
                            at[i] = v.getAsJsonArray().get(i).getAsInt();
                        fx.put(f.getKey(), at);
                    } else
                        fx.put(f.getKey(), new int[]{v.getAsInt()});
                }

                // A missing "hit" becomes -1. Map.copyOf rejects duplicate or null entries, and
                // the int arrays inside stay mutable.
                clips.put(entry.getKey(), new Clip(entry.getKey(), c.get("form").getAsString(),
                        c.get("duration").getAsInt(), c.has("hit") ? c.get("hit").getAsInt() : -1, hits,
                        List.copyOf(travel), List.copyOf(lift), aimFrom, aimTo, List.copyOf(blinks),
                        Map.copyOf(damage), Map.copyOf(fx)));
            }
            CLIPS = Map.copyOf(clips);
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot load " + path, exception);
        }
    }

    private ZangetsuClips() {
    }

    public static Clip get(String name) {
        return CLIPS.get(name);
    }

    public static boolean isClip(String name) {
        return name != null && CLIPS.containsKey(name);
    }

    /** Whether the clip keeps its final pose once it has played out (the guard and the Bankai release). */
    public static boolean holdsLastPose(String name) {
        // Decided by name only, not by any field in the JSON.
        return GUARD.equals(name) || BANKAI_RELEASE.equals(name);
    }

    /** A segment of forward travel between two ticks, in blocks. */
    public record Travel(int from, int to, double blocks) {
    }

    /** A rising segment between two ticks, in blocks, either linear or eased out. */
    public record Lift(int from, int to, double blocks, boolean easeOut) {
    }

    /** A short straight line starting at tick {@code at}, placed by angle, ring distance, height and lunge. */
    public record Blink(int at, double angle, double ring, double up, double lunge) {
    }

    /**
     * One attack timeline. {@code fx} maps an event name to one beat or several; {@link #fx} returns the first
     * beat, or {@code -1} when the event is absent or has no beats.
     */
    public record Clip(String name, String form, int duration, int hit, int[] hits, List<Travel> travel,
            List<Lift> lift, int aimFrom, int aimTo, List<Blink> blinks, Map<String, Double> damage,
            Map<String, int[]> fx) {

        /**
         * Returns -1 both when the key is absent and when its array is empty, so -1 cannot be told
         * apart from "no beat".
         */
        public int fx(String key) {
            int[] at = fx.get(key);
            return at == null || at.length == 0 ? -1 : at[0];
        }

        /**
         * Returns the stored array itself when present, so writing into it changes the clip for
         * every caller.
         */
        public int[] beats(String key) {
            int[] at = fx.get(key);
            return at == null ? new int[0] : at;
        }

        /** The total rise in blocks at tick {@code t}, summed over every lift segment. */
        public double liftAt(double t) {
            double h = 0;
            for (Lift l : lift) {
                // u is the progress through the segment, clamped to 0..1, so a segment adds
                // nothing before its start and its full height after its end. The 1e-6 floor
                // avoids dividing by zero when from equals to; such a segment jumps straight to
                // full height once t passes from.
                double u = Math.clamp((t - l.from) / Math.max(1e-6, l.to - l.from), 0, 1);
                // Ease-out is 1-(1-u)^2: at u=0.5 a 4-block lift has risen 3 blocks, against 2
                // when linear.
                h += l.blocks * (l.easeOut ? 1 - (1 - u) * (1 - u) : u);
            }
            return h;
        }

        public double damage(String key, double fallback) {
            Double d = damage.get(key);
            return d == null ? fallback : d;
        }
    }
}
