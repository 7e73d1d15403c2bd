/*
 * Loads authored melee position tracks from JSON resources once, when the class initialises, into
 * an immutable name-to-clip map, and samples them to move an entity along a track. load reads the
 * main file, requires at least seven clips from it, then merges two more files, where a later clip
 * with the same name replaces an earlier one. Each clip keeps its keys sorted by time in block
 * units (source units divided by 16). sample interpolates them with a Catmull-Rom spline,
 * increment turns the difference between two times into a world-space delta for a yaw, and
 * controlsHeight reports whether vertical motion is authored at a time.
 */
package net.mcreator.bleachcraft.combat.melee;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the authored Zanpakuto skill position tracks.
 *
 * Only position keys are read, so every track is interpreted as a translation-only root delta.
 */
public final class ZanpakutoRootMotion {
    /**
     * Filled during class initialisation; any failure in load throws there, so the class never
     * runs with a partial set of clips.
     */
    private static final Map<String, Clip> CLIPS = load();

    private ZanpakutoRootMotion() {
    }

    /**
     * Returns null for a name that no loaded file defines.
     */
    public static Clip get(String animation) {
        return CLIPS.get(animation);
    }

    public static Map<String, Clip> clips() {
        return CLIPS;
    }

    public record Vector(double x, double y, double z) {
        public Vector subtract(Vector other) {
            return new Vector(x - other.x, y - other.y, z - other.z);
        }

        /**
         * Rotates a track-space offset into world space for the given yaw. Example: at yaw 0, (1,
         * 0, 2) becomes (-1, 0, -2); at yaw 90 (sin 1, cos 0) it becomes (2, 0, -1). Height is
         * never rotated.
         */
        public Vector world(double yawDegrees) {
            double yaw = Math.toRadians(yawDegrees);
            double sin = Math.sin(yaw);
            double cos = Math.cos(yaw);
            return new Vector(-x * cos + z * sin, y, -x * sin - z * cos);
        }
    }

    public record Key(double time, Vector value) {
    }

    /**
     * Duration is in seconds and hitTick must lie in 0..ceil(duration * 20). For example, a
     * duration of 0.52 gives ceil(10.4) = 11. The constructor copies the keys but does not sort
     * them, so callers must pass them in ascending time order, as read does.
     */
    public record Clip(double duration, int hitTick, List<Key> keys) {
        public Clip {
            keys = List.copyOf(keys);
            if (keys.size() < 2 || duration <= 0.0 || hitTick < 0 || hitTick > Math.ceil(duration * 20.0)) {
                throw new IllegalArgumentException("Invalid authored melee trajectory");
            }
        }

        /**
         * Clamps to the end keys outside the track. Inside it, the scan stops at the first key
         * whose time is at or after seconds, and always stops because seconds is below the last
         * key's time. Example: keys at 0, 0.5 and 1 with seconds 0.25 give right = 1, t = 0.5,
         * before = key 0 (clamped) and after = key 2.
         */
        public Vector sample(double seconds) {
            if (seconds <= keys.getFirst().time()) {
                return keys.getFirst().value();
            }
            if (seconds >= keys.getLast().time()) {
                return keys.getLast().value();
            }
            int right = 1;
            while (keys.get(right).time() < seconds) {
                right++;
            }
            Key a = keys.get(right - 1);
            Key b = keys.get(right);
            // a's time is below seconds and b's is at or above it, so the denominator stays
            // positive even if other keys share a time.
            double t = (seconds - a.time()) / (b.time() - a.time());
            Vector before = keys.get(Math.max(0, right - 2)).value();
            Vector after = keys.get(Math.min(keys.size() - 1, right + 1)).value();
            return new Vector(
                    catmull(before.x(), a.value().x(), b.value().x(), after.x(), t),
                    catmull(before.y(), a.value().y(), b.value().y(), after.y(), t),
                    catmull(before.z(), a.value().z(), b.value().z(), after.z(), t));
        }

        /**
         * Because the rotation is linear, adding the increments over consecutive intervals gives
         * the rotated total displacement between the first and last time.
         */
        public Vector increment(double fromSeconds, double toSeconds, double yawDegrees) {
            return sample(toSeconds).subtract(sample(fromSeconds)).world(yawDegrees);
        }

        /**
         * Finds every pair of neighbouring keys whose heights differ by more than 0.00001, then
         * widens the window by one key on each side, because the spline also reads those
         * neighbours. Example: heights change only between keys 3 and 4, so first = 2 and last = 5
         * (clamped to the final index). The window is half-open, and a track with flat height
         * always returns false.
         */
        public boolean controlsHeight(double seconds) {
            int first = -1;
            int last = -1;
            for (int index = 1; index < keys.size(); index++) {
                if (Math.abs(keys.get(index).value().y() - keys.get(index - 1).value().y()) > 0.00001) {
                    if (first < 0) {
                        first = Math.max(0, index - 2);
                    }
                    last = Math.min(keys.size() - 1, index + 1);
                }
            }
            return first >= 0 && seconds >= keys.get(first).time() && seconds < keys.get(last).time();
        }
    }

    /**
     * Uniform Catmull-Rom interpolation between p1 and p2; it returns p1 at t = 0 and p2 at t = 1,
     * using p0 and p3 only for the curve's shape.
     */
    static double catmull(double p0, double p1, double p2, double p3, double t) {
        return 0.5 * ((2.0 * p1) + ((-p0 + p2) * t)
                + ((2.0 * p0 - 5.0 * p1 + 4.0 * p2 - p3) * t * t)
                + ((-p0 + 3.0 * p1 - 3.0 * p2 + p3) * t * t * t));
    }

    private static Map<String, Clip> load() {
        Map<String, Clip> clips = new LinkedHashMap<>();
        read("/assets/bleachcraft/zanpakuto_root_motion.json", clips);
        // Counted only after the main file, so the seven clips must come from it alone.
        if (clips.size() < 7) throw new IllegalStateException("Expected the seven Zanpakuto trajectories");
        read("/assets/bleachcraft/hozukimaru_root_motion.json", clips);
        read("/assets/bleachcraft/shinso_root_motion.json", clips);
        // The copy keeps the entries but not the file order, so iterating clips() gives no defined
        // order.
        return Map.copyOf(clips);
    }

    private static void read(String path, Map<String, Clip> clips) {
        try (InputStream stream = ZanpakutoRootMotion.class.getResourceAsStream(path)) {
            if (stream == null) throw new IllegalStateException("Missing " + path);
            JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            // The version must be 1 and units_per_block must be 16, which matches the divisor
            // applied to every vector below. A missing field fails here and is wrapped by the
            // catch.
            if (root.get("format_version").getAsInt() != 1 || root.get("units_per_block").getAsDouble() != 16.0) {
                throw new IllegalStateException("Unsupported authored melee motion format");
            }
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("clips").entrySet()) {
                JsonObject clip = entry.getValue().getAsJsonObject();
                List<Key> keys = new ArrayList<>();
                // Each position entry is keyed by its time as a decimal string, and only the first
                // three numbers of its vector array are read.
                for (Map.Entry<String, JsonElement> frame : clip.getAsJsonObject("position").entrySet()) {
                    JsonArray vector = frame.getValue().getAsJsonObject().getAsJsonArray("vector");
                    keys.add(new Key(Double.parseDouble(frame.getKey()), new Vector(
                            vector.get(0).getAsDouble() / 16.0,
                            vector.get(1).getAsDouble() / 16.0,
                            vector.get(2).getAsDouble() / 16.0)));
                }
                // Sorted because sample's scan and the Clip constructor's checks rely on ascending
                // times, whatever order the JSON object lists them in.
                keys.sort(Comparator.comparingDouble(Key::time));
                clips.put(entry.getKey(), new Clip(
                        clip.get("animation_length").getAsDouble(),
                        clip.get("hit_tick").getAsInt(),
                        keys));
            }
        } catch (Exception exception) {
            // Also catches the missing-resource and format exceptions thrown inside the try, so
            // every failure names the resource path.
            throw new IllegalStateException("Cannot load " + path, exception);
        }
    }
}
