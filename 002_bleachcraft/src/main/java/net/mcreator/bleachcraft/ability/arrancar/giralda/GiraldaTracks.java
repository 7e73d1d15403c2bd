package net.mcreator.bleachcraft.ability.arrancar.giralda;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;

/**
 * Baked root + landmark TRACKS for Giralda clips, read from the shipped {@value #RESOURCE}.
 *
 * <p>Per clip, every landmark is a sampled track at a fixed {@code step} (raw time
 * {@code t = row*step}): {@code ft/kn/sp/si/hd/h/ch} plus the reference {@code root} =
 * {@code [x,y,z,yawDeg]}. Clips without {@code ft} rows are skipped. {@link Track#sample} and
 * {@link Track#row} clamp to the first and last rows.</p>
 */
public final class GiraldaTracks {
    private GiraldaTracks() {
    }

    /** Default bundled payload: {@code /assets/bleachcraft/giralda_tracks.json}. */
    public static final String RESOURCE = "/assets/bleachcraft/giralda_tracks.json";

    /** Raw-animation seconds per row when the sheet names no {@code step} (60 rows per second). */
    public static final double DEFAULT_STEP = 1.0 / 60.0;

    /** One baked clip track (rows = sampled frames from raw time 0). */
    public record Track(String clip, double step, int n,
                        double[][] root, double[][] ft, double[][] kn, double[][] sp, double[][] si,
                        double[][] hd, double[][] h, double[][] ch) {
        /** Raw length in seconds ({@code (n−1)*step}). */
        public double length() {
            // parse keeps only clips with at least one ft row, so n ≥ 1. One row gives length 0,
            // and 61 rows at 1/60 give 1 second.
            return (n - 1) * step;
        }

        /** Blended per-landmark sample at raw time {@code t}, clamped to {@code [0, length]}. */
        public Sample sample(double t) {
            // With step 1/60, t = 0.025 gives s = 1.5, so rows 1 and 2 blend at w = 0.5. Negative
            // t reads row 0, and t past the end reads the last row with w = 0.
            double s = Math.max(0.0, Math.min(n - 1.0, t / step));
            int i0 = (int) Math.floor(s);
            // At the last row i1 equals i0, so no index reads past the end.
            int i1 = Math.min(n - 1, i0 + 1);
            double w = s - i0;
            return new Sample(t,
                    lerp(root, i0, i1, w), lerp(ft, i0, i1, w), lerp(kn, i0, i1, w),
                    lerp(sp, i0, i1, w), lerp(si, i0, i1, w), lerp(hd, i0, i1, w), lerp(h, i0, i1, w),
                    lerp(ch, i0, i1, w));
        }

        /** The nearest row for raw time {@code t}, clamped to the valid row range. */
        public int row(double t) {
            // Rounds to the nearest row, so t = 0.025 at step 1/60 gives 1.5, which becomes row 2.
            // The clamp runs before the cast.
            return (int) Math.max(0, Math.min(n - 1, Math.round(t / step)));
        }
    }

    /**
     * One blended sample of every landmark at time {@code t}. {@link #root} is the reference
     * {@code [x,y,z,yawDeg]}; two-sided landmarks hold the right side first, then the left.
     */
    public record Sample(double t, double[] root,
                         double[] ft, double[] kn, double[] sp, double[] si,
                         double[] hd, double[] h, double[] ch) {
        /** Root {@code [x,y,z]}, or null. */
        public double[] labRoot() {
            return pt(root, 0);
        }

        /** Yaw in degrees (the root record's 4th field), or 0 when absent. */
        public double labYawDeg() {
            return root != null && root.length >= 4 ? root[3] : 0.0;
        }

        public double[] foot(char s) {
            // Any side other than 'L', including lowercase 'l', reads the first (right) triple.
            return pt(ft, s == 'L' ? 1 : 0);
        }

        public double[] knee(char s) {
            return pt(kn, s == 'L' ? 1 : 0);
        }

        public double[] spout(char s) {
            return pt(sp, s == 'L' ? 1 : 0);
        }

        public double[] spoutIn(char s) {
            return pt(si, s == 'L' ? 1 : 0);
        }

        public double[] hand(char s) {
            return pt(hd, s == 'L' ? 1 : 0);
        }

        public double[] head() {
            return pt(h, 0);
        }

        public double[] chest() {
            return pt(ch, 0);
        }

        /** A shin point at {@code u} (0 = knee, 1 = foot), or null. */
        public double[] shin(char s, double u) {
            double[] k = knee(s), f = foot(s);
            if (k == null || f == null) return null;
            // u is not clamped. Values outside [0, 1] extrapolate past the knee or the foot.
            return new double[] {k[0] + (f[0] - k[0]) * u, k[1] + (f[1] - k[1]) * u, k[2] + (f[2] - k[2]) * u};
        }

        private static double[] pt(double[] row, int k) {
            // A two-sided row needs six values: right at 0–2 and left at 3–5. A shorter row yields
            // null for the missing side.
            if (row == null || row.length < 3 * k + 3) return null;
            return new double[] {row[3 * k], row[3 * k + 1], row[3 * k + 2]};
        }
    }

    /**
     * A missing or unreadable sheet is cached as an empty map and is not reloaded.
     */
    private static volatile Map<String, Track> TRACKS;

    /** The track for a clip, or {@code null} when the sheet lacks it. */
    public static Track track(String clip) {
        return clip == null ? null : tracks().get(clip);
    }

    /** All tracks, loaded and cached on first use. Empty when the sheet is missing or unreadable. */
    public static Map<String, Track> tracks() {
        Map<String, Track> t = TRACKS;
        if (t != null) return t;
        Map<String, Track> out = Map.of();
        try (InputStream in = GiraldaTracks.class.getResourceAsStream(RESOURCE)) {
            if (in != null) out = parse(new InputStreamReader(in, StandardCharsets.UTF_8));
            else BleachcraftMod.LOGGER.warn(
                    "Giralda tracks missing ({}): run tools/animation/giralda/lab/bake.mjs", RESOURCE);
        } catch (Exception failure) {
            BleachcraftMod.LOGGER.warn("Giralda tracks unreadable ({})", failure.toString());
        }
        TRACKS = out;
        return out;
    }

    /** Parse {@code giralda_tracks.json}. Clips that are not objects or have no {@code ft} rows are skipped. */
    public static Map<String, Track> parse(Reader reader) {
        Map<String, Track> out = new HashMap<>();
        JsonElement root = JsonParser.parseReader(reader);
        if (root == null || !root.isJsonObject()) return out;
        JsonObject obj = root.getAsJsonObject();
        // One step applies to every clip in the sheet.
        double step = obj.has("step") ? obj.get("step").getAsDouble() : DEFAULT_STEP;
        // Without a "clips" object, top-level keys are the clips. Non-object entries such as
        // "step" itself are skipped below.
        JsonObject clips = obj.has("clips") && obj.get("clips").isJsonObject()
                ? obj.getAsJsonObject("clips") : obj;
        for (var e : clips.entrySet()) {
            if (!e.getValue().isJsonObject()) continue;
            JsonObject c = e.getValue().getAsJsonObject();
            double[][] ft = rows(c.get("ft"));
            // The row count comes from ft alone. Other landmarks may be shorter, and lerp clamps
            // to each column's own length.
            if (ft == null || ft.length == 0) continue;
            out.put(e.getKey(), new Track(e.getKey(), step, ft.length,
                    rows(c.get("root")), ft, rows(c.get("kn")), rows(c.get("sp")), rows(c.get("si")),
                    rows(c.get("hd")), rows(c.get("h")), rows(c.get("ch"))));
        }
        return out;
    }

    /** A landmark's rows from one JSON field; null when absent or not an array. */
    private static double[][] rows(JsonElement e) {
        if (e == null || !e.isJsonArray()) return null;
        JsonArray a = e.getAsJsonArray();
        double[][] out = new double[a.size()][];
        for (int i = 0; i < a.size(); i++) out[i] = GiraldaMoves.flat(a.get(i));
        return out;
    }

    /** Linear blend of two rows; null for an empty column, the row-{@code i0} clone when the rows can't be blended. */
    private static double[] lerp(double[][] col, int i0, int i1, double w) {
        if (col == null || col.length == 0) return null;
        // A column shorter than ft holds its last row for the remaining time.
        double[] a = col[Math.min(i0, col.length - 1)], b = col[Math.min(i1, col.length - 1)];
        // Unblended samples are clones too, so a caller editing a Sample never alters the baked
        // rows. Rows of differing lengths are not blended; row i0 is returned.
        if (w <= 0 || b == null || a.length != b.length) return a.clone();
        double[] out = new double[a.length];
        for (int k = 0; k < a.length; k++) out[k] = a[k] + (b[k] - a[k]) * w;
        return out;
    }
}
