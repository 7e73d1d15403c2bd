package net.mcreator.bleachcraft.ability.zangetsu;

import com.google.gson.JsonArray;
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

import net.mcreator.bleachcraft.BleachcraftMod;

/**
 * The wave shapes of every move that throws one, read once from the JSON bundled with the mod's assets and
 * addressed by clip and running order. Only cue entries carrying both a {@code live} and a {@code wave} block
 * are kept; a missing or unreadable file leaves the table empty.
 */
public final class ZangetsuWaves {

    /**
     * One wave's geometry: its size ({@code radius}, {@code thick}, {@code depth}), angular half-reach
     * {@code half} in degrees, position and orientation ({@code centre}, {@code dir}, {@code cut}), travel curve
     * ({@code distance}, {@code fly}), growth curve ({@code length}, {@code grow}) and whether it rises.
     */
    public record Wave(double radius, double thick, double depth, double half, double[] centre, double[] dir,
            double[] cut,
            double distance, double fly, double length, double grow, boolean rise) {

        /** The distance travelled at time {@code t}, eased out over the flight time. */
        public double along(double t) {
            // fly of zero gives infinity or NaN, which Math.clamp does not accept.
            double u = Math.clamp(t / fly, 0.0, 1.0);
            // Ease-out with exponent 1.6: halfway through the flight the wave has covered about
            // 67% of distance.
            return distance * (1.0 - Math.pow(1.0 - u, 1.6));
        }

        /** The scale multiplier at time {@code t}: a quick pop, a settle, then growth up to {@code grow}. */
        public double scale(double t) {
            // mid is 60% of the way from 1 to grow; for grow=2 this gives 1.6.
            double mid = 1.0 + (grow - 1.0) * 0.6;
            // The scale pops from 0.55 to 1.05 over 0.08, then settles back to 1.0 by 0.16.
            if (t < 0.08) return lerp(0.55, 1.05, t / 0.08);
            if (t < 0.16) return lerp(1.05, 1.0, (t - 0.08) / 0.08);
            // The 0.001 floors stop a division by zero when length*0.7 is close to 0.16 or when
            // length is 0.
            if (t < length * 0.7) return lerp(1.0, mid, (t - 0.16) / Math.max(0.001, length * 0.7 - 0.16));
            return lerp(mid, grow, (t - length * 0.7) / Math.max(0.001, length * 0.3));
        }

        /**
         * The vertical offset at time {@code t}: a smoothstep settle from below, plus whatever is needed to keep
         * the wave's lowest point at or above height 5. Zero for a wave that does not rise.
         */
        public double lift(double t) {
            if (!rise) return 0.0;
            double k = Math.clamp(t / 0.14, 0.0, 1.0);
            double[] f = unit(dir);
            // edge is the cut direction with its part along dir removed, so it is perpendicular to
            // the travel direction.
            double[] edge = unit(new double[]{cut[0] - f[0] * dot(cut, f), cut[1] - f[1] * dot(cut, f),
                    cut[2] - f[2] * dot(cut, f)});
            double h = Math.toRadians(half);
            // the lowest point of the arc, or straight down when that direction lies inside the arc
            double unitLow = Math.min(f[1] * Math.cos(h) + edge[1] * Math.sin(h), f[1] * Math.cos(h) - edge[1] * Math.sin(h));
            // When straight down lies within half degrees of dir, the lowest point is the full
            // downward reach of the arc's plane rather than one of its ends.
            if (Math.abs(Math.atan2(-edge[1], -f[1])) <= h) unitLow = -Math.hypot(f[1], edge[1]);
            double low = centre[1] + f[1] * along(t) + radius * scale(t) * unitLow;
            // The smoothstep term starts 0.8*radius below and reaches 0 at t=0.14. The max term
            // raises the wave so its lowest point stays at height 5 or above.
            return -radius * 0.8 * (1.0 - k * k * (3.0 - 2.0 * k)) + Math.max(0.0, 5.0 - low);
        }

        private static double dot(double[] a, double[] b) {
            return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
        }

        private static double[] unit(double[] a) {
            double l = Math.sqrt(dot(a, a));
            // A near-zero vector is taken as straight up, so the division is never by zero.
            return l < 1e-9 ? new double[]{0, 1, 0} : new double[]{a[0] / l, a[1] / l, a[2] / l};
        }

        private static double lerp(double a, double b, double t) {
            return a + (b - a) * Math.clamp(t, 0, 1);
        }
    }

    private static final Map<String, List<Wave>> BY_CLIP;

    static {
        Map<String, List<Wave>> map = new LinkedHashMap<>();
        String path = "/assets/bleachcraft/zangetsu_vfx.json";
        try (InputStream stream = ZangetsuWaves.class.getResourceAsStream(path)) {
            // A missing file is skipped silently and leaves the table empty.
            if (stream != null) {
                JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("cues").entrySet())
                    for (JsonElement c : entry.getValue().getAsJsonArray()) {
                        JsonObject o = c.getAsJsonObject();
                        // Cues without both blocks are left out and do not take an index, so the
                        // index in get counts only waves that are kept.
                        if (!o.has("live") || !o.has("wave")) continue;
                        JsonObject w = o.getAsJsonObject("wave");
                        map.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).add(new Wave(
                                num(w, "radius"), num(w, "thick"), num(w, "depth"), num(w, "half"),
                                vec(w, "centre"), vec(w, "dir"), vec(w, "cut"), num(w, "distance"), num(w, "fly"),
                                num(w, "length"), num(w, "grow"),
                                w.has("rise") && w.get("rise").getAsBoolean()));
                    }
            }
        } catch (Exception broken) {
            BleachcraftMod.LOGGER.warn("Cannot read the Zangetsu wave shapes from {}", path, broken);
        }
        BY_CLIP = Map.copyOf(map);
    }

    private ZangetsuWaves() {
    }

    /**
     * Returns null for an unknown clip or an index out of range.
     */
    public static Wave get(String clip, int index) {
        List<Wave> list = BY_CLIP.get(clip);
        return list == null || index < 0 || index >= list.size() ? null : list.get(index);
    }

    private static double num(JsonObject o, String key) {
        return o.get(key).getAsDouble();
    }

    private static double[] vec(JsonObject o, String key) {
        JsonArray a = o.getAsJsonArray(key);
        // Only the first three elements are read; fewer than three throws, and loading then stops
        // with a warning.
        return new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()};
    }
}
