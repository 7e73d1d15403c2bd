package net.mcreator.bleachcraft.ability.arrancar.pantera;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

/**
 * Baked per-tick claw poses for the Pantera moves, read once from a JSON
 * resource. Each move carries a right and a left track; every row of a track
 * is a flat array of five 3-component vectors that make up one
 * {@link PanteraMotion.Claw}. Moves without baked claws fall back to a fixed
 * default pose.
 */
public final class PanteraClaws {
    /**
     * Manifest path on the classpath, so the leading slash makes it absolute rather than relative
     * to this package.
     */
    public static final String RESOURCE = "/assets/bleachcraft/pantera_claws.json";
    /**
     * Rows are baked every two sixteenths of a tick, so a tick of 0.5 maps to row 4.
     */
    public static final double STEP = 2.0 / 16.0;

    /**
     * Volatile so a reader that sees a non-null map also sees it fully filled; it is written only
     * once, at the end of load.
     */
    private static volatile Map<PanteraMotion.Move, float[][][]> claws; // [right, left][row][15]

    private PanteraClaws() {}

    /**
     * Lock-free fast path; only the first callers fall through to the synchronized load.
     */
    public static Object current() { // loads the manifest on first use
        Map<PanteraMotion.Move, float[][][]> c = claws;
        return c != null ? c : load();
    }

    private static synchronized Map<PanteraMotion.Move, float[][][]> load() {
        // Second check under the lock, so threads that raced past the fast path do not parse the
        // manifest twice.
        if (claws != null) return claws;
        Map<PanteraMotion.Move, float[][][]> out = new EnumMap<>(PanteraMotion.Move.class);
        try (InputStream in = PanteraClaws.class.getResourceAsStream(RESOURCE)) {
            // A missing resource is turned into the same wrapped failure as a malformed one by the
            // catch below.
            if (in == null) throw new IllegalStateException("missing " + RESOURCE);
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject moves = root.getAsJsonObject("moves");
            for (PanteraMotion.Move m : PanteraMotion.Move.values()) {
                // Keys are the move ids, not the enum names.
                JsonObject mv = moves.getAsJsonObject(m.id);
                if (mv == null) continue; // moves without baked claws fall to the default pose
                JsonObject sides = mv.getAsJsonObject("claws");
                float[][][] bySide = new float[2][][];
                bySide[0] = rows(sides.getAsJsonArray("right")); // index 0 = right
                bySide[1] = rows(sides.getAsJsonArray("left"));
                out.put(m, bySide);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Pantera claws manifest unreadable: " + RESOURCE, e);
        }
        // Published only after every move parsed, so a failure leaves claws null and the next call
        // retries.
        claws = out;
        PanteraMotion.clearCache(); // a new claws source invalidates cached motion
        return out;
    }

    // one side: a JSON array per row, each a flat float array → [row][floats]
    private static float[][] rows(JsonArray arr) {
        float[][] rows = new float[arr.size()][];
        for (int i = 0; i < rows.length; i++) {
            JsonArray r = arr.get(i).getAsJsonArray();
            float[] row = new float[r.size()];
            int j = 0;
            // Values are kept as they stand; the 15-float row length is not checked here, and a
            // shorter row fails later in vec.
            for (JsonElement e : r) row[j++] = e.getAsFloat();
            rows[i] = row;
        }
        return rows;
    }

    /** The claw pose at {@code tick} — a fixed default pose for moves without baked claws. */
    public static PanteraMotion.Claw claw(PanteraMotion.Move move, double tick, boolean right) {
        // Claws is read directly afterwards, which relies on this call having published the map or
        // thrown.
        current(); // ensure loaded
        float[][][] bySide = claws.get(move);
        if (bySide == null) {
            // Default pose for moves without baked claws
            double[] z = {0, 0, 0}, d = {0, -1, 0}, p = {1, 0, 0}, n = {0, 0, -1};
            return new PanteraMotion.Claw(z, z, d, p, n);
        }
        float[][] rows = bySide[right ? 0 : 1];
        // Clamped to the track, so ticks before zero hold the first row and ticks past the end
        // hold the last. An empty track gives index -1 and fails.
        int i = (int) Math.max(0, Math.min(rows.length - 1, Math.round(tick / STEP)));
        float[] r = rows[i];
        // Five vectors at float offsets 0, 3, 6, 9 and 12 make up one 15-float row.
        return new PanteraMotion.Claw(vec(r, 0), vec(r, 3), vec(r, 6), vec(r, 9), vec(r, 12));
    }

    private static double[] vec(float[] r, int o) {
        return new double[] {r[o], r[o + 1], r[o + 2]};
    }

    /** A Ctx for one move that samples its claws from this table. */
    public static PanteraMotion.Ctx ctx(PanteraMotion.Move move, double[] target) {
        return new PanteraMotion.Ctx() {
            @Override
            public double[] target() {
                return target;
            }

            @Override
            public PanteraMotion.Claw claw(double tick, boolean right) {
                // Looked up on every call, so the table is consulted lazily per sample.
                return PanteraClaws.claw(move, tick, right);
            }
        };
    }
}
