package net.mcreator.bleachcraft.client.souls;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Writes small cubes into a vertex buffer: top corners and bottom corners can
 * carry different colours, and each face is shaded by the direction it points
 * so the cube reads as solid.
 */
public final class SoulsCubes {
    /** Full light ({@code 0xF000F0}): the cubes emit, they are never lit. */
    public static final int FULL_BRIGHT = 0xF000F0;

    /**
     * One cube. {@code bottomArgb} paints the lower four corners, {@code topArgb}
     * the upper four. {@code rotation} orients it; null means axis-aligned.
     * {@code shaded} picks the per-face ramp (top/bottom/sides).
     */
    public record Cube(Vector3f centre, Vector3f half, Quaternionf rotation,
                       int bottomArgb, int topArgb, boolean shaded) {
        /** A single-coloured, shaded cube. */
        public static Cube of(Vector3f centre, float half, Quaternionf rotation, int argb) {
            return new Cube(centre, new Vector3f(half), rotation, argb, argb, true);
        }
    }

    /*
     * Per-face brightness: brightest top, darkest bottom, alternating sides.
     */
    private static final float TOP = 1.0f;
    private static final float BOTTOM = 0.72f;
    /**
     * Opposite faces share a value: index 0 and 2 for the Z faces, 1 and 3 for the X faces.
     */
    private static final float[] SIDES = {0.90f, 0.82f, 0.90f, 0.82f};

    private SoulsCubes() {
    }

    /** Emits six quads per cube. */
    public static void write(VertexConsumer buffer, PoseStack.Pose pose, List<Cube> cubes) {
        for (Cube cube : cubes) {
            write(buffer, pose, cube);
        }
    }

    /** {@code bit i} of the corner index picks the {@code +half} component on that axis. */
    public static void write(VertexConsumer buffer, PoseStack.Pose pose, Cube cube) {
        Vector3f[] corners = new Vector3f[8];
        // Corner index bits: bit 0 picks +x, bit 1 +y, bit 2 +z; for example corner 6 is (-x, +y,
        // +z).
        for (int i = 0; i < 8; i++) {
            Vector3f corner = new Vector3f(
                    (i & 1) == 0 ? -cube.half().x : cube.half().x,
                    (i & 2) == 0 ? -cube.half().y : cube.half().y,
                    (i & 4) == 0 ? -cube.half().z : cube.half().z);
            // The rotation is applied around the cube's own centre before it is moved into place.
            if (cube.rotation() != null) {
                cube.rotation().transform(corner);
            }
            corners[i] = corner.add(cube.centre());
        }
        // Each face lists its corners in a fixed winding; swapping two indices would flip the
        // face's facing.
        face(buffer, pose, cube, corners, 2, 6, 7, 3, cube.shaded() ? TOP : 1.0f); // +Y top
        face(buffer, pose, cube, corners, 0, 1, 5, 4, cube.shaded() ? BOTTOM : 1.0f); // -Y bottom
        face(buffer, pose, cube, corners, 0, 2, 3, 1, cube.shaded() ? SIDES[0] : 1.0f); // -Z
        face(buffer, pose, cube, corners, 4, 5, 7, 6, cube.shaded() ? SIDES[2] : 1.0f); // +Z
        face(buffer, pose, cube, corners, 0, 4, 6, 2, cube.shaded() ? SIDES[1] : 1.0f); // -X
        face(buffer, pose, cube, corners, 1, 3, 7, 5, cube.shaded() ? SIDES[3] : 1.0f); // +X
    }

    /** One quad, corners emitted as index {@code a→b→c→d} around the perimeter. */
    private static void face(VertexConsumer buffer, PoseStack.Pose pose, Cube cube,
                             Vector3f[] corners, int a, int b, int c, int d, float shade) {
        vertex(buffer, pose, corners[a], colour(cube, a, shade), 0, 0);
        vertex(buffer, pose, corners[b], colour(cube, b, shade), 0, 1);
        vertex(buffer, pose, corners[c], colour(cube, c, shade), 1, 1);
        vertex(buffer, pose, corners[d], colour(cube, d, shade), 1, 0);
    }

    /** The face's direction scales brightness; the corner's top/bottom picks the paint. */
    private static int colour(Cube cube, int corner, float shade) {
        // Bit 1 is the y bit, so corners 2, 3, 6 and 7 take the top colour.
        int argb = (corner & 2) == 0 ? cube.bottomArgb() : cube.topArgb();
        return scaleRgb(argb, shade);
    }

    private static void vertex(VertexConsumer buffer, PoseStack.Pose pose, Vector3f p,
                               int argb, float u, float v) {
        buffer.addVertex(pose, p.x, p.y, p.z).setColor(argb).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_BRIGHT)
                .setNormal(0, 1, 0);
    }

    /** {@code argb} with its RGB scaled by {@code k} clamped to [0, 1]; alpha kept. */
    public static int scaleRgb(int argb, float k) {
        // Scales above 1 are clamped, so this can only darken.
        float scale = Math.clamp(k, 0f, 1f);
        int red = Math.round(((argb >> 16) & 255) * scale);
        int green = Math.round(((argb >> 8) & 255) * scale);
        int blue = Math.round((argb & 255) * scale);
        return (argb & 0xFF000000) | (red << 16) | (green << 8) | blue;
    }

    /** {@code rgb} with its alpha set from {@code alpha} in [0, 1]. */
    public static int argb(float alpha, int rgb) {
        int a = Math.round(Math.clamp(alpha, 0f, 1f) * 255f);
        return (a << 24) | (rgb & 0xFFFFFF);
    }
}
