/*
 * Loads baked per-frame pose channels from a JSON resource on the classpath, decodes them into
 * Track records keyed by clip name, and interpolates them into Sample poses at a given time. The
 * first tracks() call reads and parses the resource and caches the map in a volatile field.
 * track(clip) looks clips up in that cache. Track.sample clamps the time to the baked range,
 * blends the two neighbouring rows linearly, and Sample's accessors slice the flat rows into
 * {x,y,z} points by index. A missing channel stays null through parsing, sampling and every
 * accessor.
 */
package net.mcreator.bleachcraft.ability.arrancar.tigre;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;

/**
 * The baked Tigre keyframe tracks, loaded from {@code assets/bleachcraft/tigre_tracks.json}
 * (produced by {@code tools/animation/tigre/lab/bake.mjs}).
 *
 * <h3>Row layout</h3>
 * <ul>
 *   <li>{@code root} -- root origin {x,y,z} followed by yaw.</li>
 *   <li>{@code r} / {@code l} -- right / left points, {x,y,z} each.</li>
 *   <li>{@code b} -- braid points, {x,y,z} each.</li>
 *   <li>{@code h} -- head centre and head forward; {@code ft} -- right and left foot.</li>
 *   <li>{@code fang} -- left root, left tip, right root, right tip.</li>
 *   <li>{@code sabre} -- right-hand points from index 0, left-hand points from index 3.</li>
 *   <li>{@code form} -- form value in the first column.</li>
 * </ul>
 */
public final class TigreTracks {

    /** Bundled track table. */
    public static final String RESOURCE = "/assets/bleachcraft/tigre_tracks.json";
    /** Fallback frame period; the JSON's "step" wins when present. */
    public static final double DEFAULT_STEP = 1.0 / 60.0;

    /**
     * One decoded track. Per-frame arrays are laid out {@code [n][col..]} and addressed by frame
     * index ({@link #row}); unavailable channels are {@code null}.
     */
    public record Track(String clip, double step, int n,
            double[][] root, double[][] r, double[][] l, double[][] b, double[][] h,
            double[][] ft, double[][] fang, double[][] sabre, double[][] form) {

        /**
         * n frames span n-1 steps; for example, 61 frames at 1/60 s last 1.0 s, and a single-frame
         * track has length 0.
         */
        public double length() {
            return (n - 1) * step;
        }

        /** Sample the channels at sequence time tSeconds (linear between baked frames). */
        public Sample sample(double tSeconds) {
            // Worked example with step 1/60 and n=61 at t=0.5025: f=30.15, i0=30, i1=31, w≈0.15. A
            // negative t clamps to frame 0 with w=0. A t past the end clamps to s=60, where i1 is
            // capped to 60 and w=0.
            double f = tSeconds / step;
            double s = Math.max(0, Math.min(n - 1, f));
            int i0 = (int) Math.floor(s);
            int i1 = Math.min(n - 1, i0 + 1);
            double w = s - i0;
            return new Sample(tSeconds,
                    lerp(root, i0, i1, w), lerp(r, i0, i1, w), lerp(l, i0, i1, w),
                    lerp(b, i0, i1, w), lerp(h, i0, i1, w), lerp(ft, i0, i1, w),
                    lerp(fang, i0, i1, w), lerp(sabre, i0, i1, w), lerp(form, i0, i1, w));
        }

        /** Frame row nearest the given time, clamped to the track. */
        public int row(double tSeconds) {
            // Math.round rounds halves up, so at step 1/60 the time 0.025 s gives 1.5 and selects
            // row 2. The long result is clamped to 0..n-1 before the int cast.
            return (int) Math.max(0, Math.min(n - 1, Math.round(tSeconds / step)));
        }
    }

    /** Interpolated pose at one instant (point arrays are {@code [x,y,z]*}). */
    public record Sample(double t,
            double[] root, double[] r, double[] l, double[] b, double[] h,
            double[] ft, double[] fang, double[] sabre, double[] formRow) {

        /** Root origin {x,y,z}. */
        public double[] rootPos() {
            return pt(root, 0);
        }

        /** Root yaw in degrees (fourth root column), 0 when absent. */
        public double rootYawDeg() {
            // The root row is laid out x, y, z, then yaw, so yaw is column 3.
            return root == null || root.length < 4 ? 0 : root[3];
        }

        /**
         * Point k occupies columns 3k to 3k+2; point 2, for example, needs a row of at least 9
         * values. A row that is too short gives null rather than throwing, and each hit returns a
         * fresh array.
         */
        private static double[] pt(double[] row, int k) {
            if (row == null || row.length < 3 * k + 3) return null;
            return new double[]{row[3 * k], row[3 * k + 1], row[3 * k + 2]};
        }

        public double[] right(int k) { return pt(r, k); }
        public double[] left(int k) { return pt(l, k); }
        public double[] braid(int k) { return pt(b, k); }
        public double[] headCentre() { return pt(h, 0); }
        public double[] headForward() { return pt(h, 1); }
        public double[] footRight() { return pt(ft, 0); }
        public double[] footLeft() { return pt(ft, 1); }
        /** Fang endpoint ({@code tip=false} root anchor / {@code tip=true} tip). */
        public double[] fang(boolean left, boolean tip) {
            // Point indices run left root 0, left tip 1, right root 2, right tip 3, so the right
            // tip reads columns 9 to 11.
            return fang == null ? null : pt(fang, (left ? 0 : 2) + (tip ? 1 : 0));
        }
        /** Sabre point k; {@code right=true} -> right hand. */
        public double[] sabre(boolean right, int k) {
            // Right-hand points start at index 0 and left-hand points at index 3, so left point 1
            // is point 4, which is columns 12 to 14.
            return sabre == null ? null : pt(sabre, (right ? 0 : 3) + k);
        }
        /** First form column, 0 when absent. */
        public double form() {
            return formRow == null || formRow.length == 0 ? 0 : formRow[0];
        }
    }

    /**
     * The field is volatile so a map written by one thread is visible to others. There is no lock,
     * so concurrent first calls may each parse, and later calls see whichever map was written
     * last.
     */
    private static volatile Map<String, Track> TRACKS;

    private TigreTracks() {}

    /** Track for a clip, or null when the bundled table has none / could not be read. */
    public static Track track(String clip) {
        return clip == null ? null : tracks().get(clip);
    }

    /** Whole loaded (or empty fallback) table; the resource is read once and cached. */
    public static Map<String, Track> tracks() {
        // The field is read once into a local so the null check and the returned value are the
        // same map.
        Map<String, Track> t = TRACKS;
        if (t != null) return t;
        // The empty fallback is cached as well, so a missing or unreadable resource logs its
        // warning once and is never retried by this code.
        Map<String, Track> out = Map.of();
        // try-with-resources accepts a null stream and simply skips closing it; the null case is
        // handled in the else branch.
        try (var in = TigreTracks.class.getResourceAsStream(RESOURCE)) {
            if (in != null) {
                out = parse(new InputStreamReader(in, StandardCharsets.UTF_8));
            } else {
                BleachcraftMod.LOGGER.warn("Tigre tracks missing ({}): run tools/animation/tigre/lab/bake.mjs", RESOURCE);
            }
        } catch (Exception failure) {
            BleachcraftMod.LOGGER.warn("Tigre tracks unreadable ({})", failure.toString());
        }
        TRACKS = out;
        return out;
    }

    /** Parse the bundled shape ({@code {step, clips:{clip:{root,r,...}}}}); clips without root rows are skipped. */
    public static Map<String, Track> parse(Reader reader) {
        // A mutable HashMap, unlike the immutable empty fallback that tracks() uses when loading
        // fails.
        Map<String, Track> out = new HashMap<>();
        JsonElement root = JsonParser.parseReader(reader);
        if (root == null || !root.isJsonObject()) return out;
        JsonObject obj = root.getAsJsonObject();
        // A single step value applies to every clip in the file.
        double step = obj.has("step") ? obj.get("step").getAsDouble() : DEFAULT_STEP;
        // Accept either {step, clips:{...}} or a bare clip map.
        JsonObject clips = obj.has("clips") && obj.get("clips").isJsonObject() ? obj.getAsJsonObject("clips") : obj;
        for (var e : clips.entrySet()) {
            if (!e.getValue().isJsonObject()) continue;
            JsonObject c = e.getValue().getAsJsonObject();
            double[][] rootRows = rows(c.get("root"));
            // The root channel sets the frame count n, so a clip without root rows has no timeline
            // and is dropped. Other channels may have different lengths; lerp clamps to each
            // channel's own length.
            if (rootRows == null || rootRows.length == 0) continue;
            out.put(e.getKey(), new Track(e.getKey(), step, rootRows.length, rootRows,
                    rows(c.get("r")), rows(c.get("l")), rows(c.get("b")), rows(c.get("h")),
                    rows(c.get("ft")), rows(c.get("fang")), rows(c.get("sabre")), rows(c.get("form"))));
        }
        return out;
    }

    /** JSON array of frames -> per-frame flat rows via TigreMoves.flat. */
    private static double[][] rows(JsonElement e) {
        // An absent or non-array channel becomes null, which Sample reports as a null point.
        if (e == null || !e.isJsonArray()) return null;
        JsonArray a = e.getAsJsonArray();
        double[][] out = new double[a.size()][];
        for (int i = 0; i < a.size(); i++) out[i] = TigreMoves.flat(a.get(i));
        return out;
    }

    /**
     * Both indices are clamped to this channel's own length, so a channel shorter than root holds
     * its last row. At w=0, or when the next row is missing or has a different width, a copy of
     * the first row is returned, so callers never alias the track's arrays. Example: a=[0,2],
     * b=[4,6], w=0.25 gives [1,3].
     */
    private static double[] lerp(double[][] col, int i0, int i1, double w) {
        if (col == null || col.length == 0) return null;
        double[] a = col[Math.min(i0, col.length - 1)];
        double[] b = col[Math.min(i1, col.length - 1)];
        if (w <= 0 || b == null || a.length != b.length) return a.clone();
        double[] out = new double[a.length];
        for (int k = 0; k < a.length; k++) out[k] = a[k] + (b[k] - a[k]) * w;
        return out;
    }
}
