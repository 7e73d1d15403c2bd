package net.mcreator.bleachcraft.client.zombie;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.GeoQuad;
import com.geckolib.cache.model.GeoVertex;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;

/**
 * Derives locator transforms - a per-named-bone pivot (position) and basis
 * (orientation) - from the geometry of a creature's cubes.
 *
 * <p>For each cube axis the low- and high-coordinate groups of vertices are
 * centroided separately and their difference, divided by the locator size,
 * becomes that basis axis. An axis without both groups stays zero. The pivot is
 * the mean of the cube's vertices.
 */
public final class DdbcLocators {

    /** Locator size the fitted axes are divided by. */
    public static final float LOCATOR = 0.0375F;

    /** Mirrors the fitted X axis when the system property is set. */
    static final boolean MIRROR_X = Boolean.getBoolean("bleachcraft.zombie.mirrorX");

    /** One source cube's vertex span inside the flat table. */
    public record Cube(int first, int count, String bone) {}

    /** Flat table of normalized in-cube vertex coordinates plus the cube spans. */
    public record Table(List<Cube> cubes, float[] box, int vertices) {}

    private DdbcLocators() {}

    /**
     * Walks the bones depth-first, each bone's cubes before its children's. A cube with no
     * vertices gets no span. The result keeps three floats per vertex, trimmed to the count
     * actually written.
     */
    public static Table table(GeoBone[] topLevel) {
        List<Cube> cubes = new ArrayList<>();
        // Single-slot holders let the recursion replace the grown array and advance the shared
        // vertex count. The 192 starting floats hold 64 vertices.
        float[][] box = {new float[192]};
        int[] count = {0};
        for (GeoBone bone : topLevel) add(bone, cubes, box, count);
        return new Table(List.copyOf(cubes), Arrays.copyOf(box[0], count[0] * 3), count[0]);
    }

    private static void add(GeoBone bone, List<Cube> cubes, float[][] box, int[] count) {
        if (bone instanceof CuboidGeoBone cuboid && cuboid.cubes != null) {
            for (GeoCube cube : cuboid.cubes) {
                float[] lo = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
                float[] hi = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
                int n = 0;
                // The first pass finds the cube's bounds and vertex count, and the second pass
                // writes. Both passes skip null quads, so n matches the number written.
                for (GeoQuad quad : cube.quads()) {
                    if (quad == null) continue;
                    for (GeoVertex v : quad.vertices()) {
                        float[] p = {v.posX(), v.posY(), v.posZ()};
                        for (int k = 0; k < 3; k++) {
                            lo[k] = Math.min(lo[k], p[k]);
                            hi[k] = Math.max(hi[k], p[k]);
                        }
                        n++;
                    }
                }
                if (n == 0) continue;
                int first = count[0];
                // Grows to the larger of double the size or exactly what this cube needs.
                if ((first + n) * 3 > box[0].length)
                    box[0] = Arrays.copyOf(box[0], Math.max(box[0].length * 2, (first + n) * 3));
                for (GeoQuad quad : cube.quads()) {
                    if (quad == null) continue;
                    for (GeoVertex v : quad.vertices()) {
                        float[] p = {v.posX(), v.posY(), v.posZ()};
                        // count[0] counts vertices, so the float offset is three times it. For
                        // example, bounds -2..2 on an axis place a vertex at 1 at 0.75.
                        int o = count[0]++ * 3;
                        // position inside the cube's bounds, 0..1 per axis; flat axes map to 0.5
                        for (int k = 0; k < 3; k++)
                            box[0][o + k] = hi[k] - lo[k] > 1.0e-6F
                                    ? (p[k] - lo[k]) / (hi[k] - lo[k]) : 0.5F;
                    }
                }
                // first and n count vertices, not floats.
                cubes.add(new Cube(first, n, bone.name()));
            }
        }
        GeoBone[] children = bone.children();
        if (children != null) for (GeoBone child : children) add(child, cubes, box, count);
    }

    /**
     * Fits one pivot + basis per named bone from the first cube assigned to it.
     * Bones already present in {@code out} are left untouched.
     */
    public static void poses(float[] xyz, Table table, Map<String, Matrix4f> out) {
        // A bone whose first cube yields no pose stays absent, so a later cube of the same bone
        // can still fill it. xyz must follow the table's vertex order.
        for (Cube cube : table.cubes()) {
            if (out.containsKey(cube.bone())) continue;
            Matrix4f m = pose(xyz, table.box(), cube.first(), cube.count());
            if (m != null) out.put(cube.bone(), m);
        }
    }

    static Matrix4f pose(float[] xyz, float[] box, int first, int count) {
        // Fewer than two vertices, or a span past the end of either array, gives no pose.
        if (count < 2 || (first + count) * 3 > xyz.length || (first + count) * 3 > box.length) return null;
        float[][] axis = new float[3][3];
        float cx = 0, cy = 0, cz = 0;
        for (int ax = 0; ax < 3; ax++) {
            float[] lo = new float[3];
            float[] hi = new float[3];
            int nl = 0, nh = 0;
            for (int v = 0; v < count; v++) {
                int s = (first + v) * 3;
                float c = box[s + ax];
                // Only the outer quarters count. A flat axis was normalized to 0.5, so it fills
                // neither group and its axis stays zero.
                if (c < 0.25F) {
                    for (int d = 0; d < 3; d++) lo[d] += xyz[s + d];
                    nl++;
                } else if (c > 0.75F) {
                    for (int d = 0; d < 3; d++) hi[d] += xyz[s + d];
                    nh++;
                }
            }
            if (nl > 0 && nh > 0)
                for (int d = 0; d < 3; d++)
                    axis[ax][d] = (hi[d] / nh - lo[d] / nl) / LOCATOR;
        }
        // Every stored vertex counts, so a corner is weighed once per quad that lists it.
        for (int v = 0; v < count; v++) {
            int s = (first + v) * 3;
            cx += xyz[s];
            cy += xyz[s + 1];
            cz += xyz[s + 2];
        }
        cx /= count;
        cy /= count;
        cz /= count;
        // JOML's constructor takes columns. The fitted axes become columns 0..2 and the pivot
        // becomes column 3, and the flip negates only the X column.
        float flip = MIRROR_X ? -1F : 1F;
        return new Matrix4f(
                axis[0][0] * flip, axis[0][1] * flip, axis[0][2] * flip, 0,
                axis[1][0], axis[1][1], axis[1][2], 0,
                axis[2][0], axis[2][1], axis[2][2], 0,
                cx, cy, cz, 1);
    }

    /** Keeps only the translation of the given transform. */
    public static Matrix4f placeOnly(Matrix4f m) {
        // m30..m32 form the translation column. The basis is reset to identity.
        return new Matrix4f().translation(m.m30(), m.m31(), m.m32());
    }
}
