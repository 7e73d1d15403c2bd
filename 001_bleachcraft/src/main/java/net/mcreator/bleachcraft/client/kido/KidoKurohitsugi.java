package net.mcreator.bleachcraft.client.kido;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.DoubleUnaryOperator;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.render.reiatsu.KidoPipelines;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

// Kurohitsugi: geometry, analytic stab poses and shader submission. Geometry is plain float
// quads, rebuilt and cached whenever the preset changes.

final class KidoKurohitsugi {

    private KidoKurohitsugi() {}

    static final float STAB_SPREAD = 0.9f;

    private static final int SEGMENTS = 10;

    /** Unit UV per quad corner. */
    private static final float[][] QUAD_UV = {{0f, 0f}, {1f, 0f}, {1f, 1f}, {0f, 1f}};

    /** Flatten placed quads (CCW from outside) to {@code [pos3,uv2,nrm3]} verts, outward flat-normal each. Isotropic UV = corner coords. */
    private static float[] quads(List<float[][]> faces) {
        // 4 vertices × (3 position + 2 uv + 3 normal) = 32 floats per quad. writeQuads relies on
        // this stride.
        float[] out = new float[faces.size() * 32];
        int o = 0;
        for (float[][] q : faces) {
            float[] n = normal(q[0], q[1], q[2]);
            for (int k = 0; k < 4; k++) {
                out[o++] = q[k][0];
                out[o++] = q[k][1];
                out[o++] = q[k][2];
                out[o++] = QUAD_UV[k][0];
                out[o++] = QUAD_UV[k][1];
                out[o++] = n[0];
                out[o++] = n[1];
                out[o++] = n[2];
            }
        }
        return out;
    }

    private static float[] normal(float[] a, float[] b, float[] c) {
        float cbx = c[0] - b[0], cby = c[1] - b[1], cbz = c[2] - b[2];
        float abx = a[0] - b[0], aby = a[1] - b[1], abz = a[2] - b[2];
        float x = cby * abz - cbz * aby, y = cbz * abx - cbx * abz, z = cbx * aby - cby * abx;
        float l = (float) Math.sqrt(x * x + y * y + z * z);
        // Returns null for degenerate triangles such as lathe quads collapsed at a pole. lathe
        // checks for this, but quads assumes box faces are never degenerate.
        return l < 1e-8f ? null : new float[] {x / l, y / l, z / l};
    }

    private static float[] v(float x, float y, float z) {
        return new float[] {x, y, z};
    }

    /** Outward faces of an axis box (CCW from outside). {@code skip}: px nx py ny pz nz — cheaper shell. */
    private static void box(List<float[][]> q, float[] min, float[] max, String... skip) {
        float x0 = min[0], y0 = min[1], z0 = min[2], x1 = max[0], y1 = max[1], z1 = max[2];
        List<String> s = Arrays.asList(skip);
        if (!s.contains("px")) q.add(new float[][] {v(x1, y0, z1), v(x1, y0, z0), v(x1, y1, z0), v(x1, y1, z1)});
        if (!s.contains("nx")) q.add(new float[][] {v(x0, y0, z0), v(x0, y0, z1), v(x0, y1, z1), v(x0, y1, z0)});
        if (!s.contains("py")) q.add(new float[][] {v(x0, y1, z1), v(x1, y1, z1), v(x1, y1, z0), v(x0, y1, z0)});
        if (!s.contains("ny")) q.add(new float[][] {v(x0, y0, z0), v(x1, y0, z0), v(x1, y0, z1), v(x0, y0, z1)});
        if (!s.contains("pz")) q.add(new float[][] {v(x0, y0, z1), v(x1, y0, z1), v(x1, y1, z1), v(x0, y1, z1)});
        if (!s.contains("nz")) q.add(new float[][] {v(x1, y0, z0), v(x0, y0, z0), v(x0, y1, z0), v(x1, y1, z0)});
    }

    // ── geometry ───────────────────────────────────────────────────────────────

    /** The wall: four side walls and a thin floor plate, open at the top. */
    private static float[] slab(float hw, float h, float t) {
        List<float[][]> q = new ArrayList<>();
        box(q, v(-hw, 0, hw - t), v(hw, h, hw));              // +Z wall
        box(q, v(-hw, 0, -hw), v(hw, h, -hw + t));            // -Z wall
        // The side walls are trimmed by t in Z and skip their Z faces, so they butt against the Z
        // walls without overlapping or hidden faces.
        box(q, v(-hw, 0, -hw + t), v(-hw + t, h, hw - t), "pz", "nz"); // -X wall
        box(q, v(hw - t, 0, -hw + t), v(hw, h, hw - t), "pz", "nz");  // +X wall
        // floor plate between the walls
        box(q, v(-hw + t, 0, -hw + t), v(hw - t, t * 0.5f, hw - t), "px", "nx", "pz", "nz");
        return quads(q);
    }

    /** The flame haze box (no bottom face), slightly inside the walls and reaching above them by the flame height. */
    private static float[] flame(float hw, float h, float fh, float floorTop) {
        // 0.92 × hw keeps the haze inside the wall as long as t is no more than 0.08 × hw. For
        // example, hw = 8 gives m = 7.36 against an inner face at 7.5.
        float m = hw * 0.92f; // margin so the haze never pokes out the seal
        List<float[][]> q = new ArrayList<>();
        box(q, v(-m, floorTop + 0.05f, -m), v(m, h + fh, m), "ny");
        return quads(q);
    }

    /** Lathe a profile ({@code r} across axis, {@code y} up) about the local Y axis → flat-shaded
     *  {@code [pos3,uv2,nrm3]} quads, Y range = the profile span. */
    private static float[] lathe(float[][] profile) {
        int n = profile.length;
        // Each lathe quad is 4 vertices × 8 floats = 32 floats. A profile of n points gives
        // SEGMENTS × (n − 1) quads.
        float[] out = new float[SEGMENTS * (n - 1) * 32];
        int o = 0;
        for (int i = 0; i < SEGMENTS; i++) {
            for (int j = 0; j < n - 1; j++) {
                float[][] c = {latheAt(profile, i, j), latheAt(profile, i + 1, j), latheAt(profile, i + 1, j + 1), latheAt(profile, i, j + 1)};
                float[][] uv = {{i / (float) SEGMENTS, j / (float) (n - 1)}, {(i + 1) / (float) SEGMENTS, j / (float) (n - 1)},
                        {(i + 1) / (float) SEGMENTS, (j + 1) / (float) (n - 1)}, {i / (float) SEGMENTS, (j + 1) / (float) (n - 1)}};
                // At the tip and end of a profile two corners share a point, so the first triangle
                // can be degenerate; the second triangle is tried, then +Y is used as the last
                // fallback.
                float[] nn = normal(c[0], c[1], c[3]);
                if (nn == null) nn = normal(c[1], c[2], c[3]);
                if (nn == null) nn = new float[] {0, 1, 0};
                for (int k = 0; k < 4; k++) {
                    out[o++] = c[k][0];
                    out[o++] = c[k][1];
                    out[o++] = c[k][2];
                    out[o++] = uv[k][0];
                    out[o++] = uv[k][1];
                    out[o++] = nn[0];
                    out[o++] = nn[1];
                    out[o++] = nn[2];
                }
            }
        }
        return out;
    }

    private static float[] latheAt(float[][] profile, int i, int j) {
        double phi = i / (double) SEGMENTS * Math.PI * 2;
        float[] p = profile[j];
        // Rotation starts on +Z and i = SEGMENTS wraps to phi = 2π, closing the seam.
        return v((float) (p[0] * Math.sin(phi)), p[1], (float) (p[0] * Math.cos(phi)));
    }

    /** A lathed blade: pointed tip at y = 0, full radius from 30% to 98% of the length, closed at the far end. */
    private static float[] blade(float len, float r) {
        return lathe(new float[][] {
                {0, 0}, {r * 0.55f, len * 0.12f}, {r, len * 0.30f}, {r, len * 0.98f}, {0, len}});
    }

    /** A lathed crossbar spanning ±len/2 about its centre. */
    private static float[] crossbar(float len, float r) {
        float h = len / 2;
        return lathe(new float[][] {
                {0, -h}, {r, -h + len * 0.06f}, {r, h - len * 0.06f}, {0, h}});
    }

    // ── crosses — pure analytic projectile, no physics ─────────────────────────

    private static double hash(double n) {
        // A sine-fract hash gives a deterministic value in [0, 1) for each input. Layouts
        // therefore repeat exactly for the same seed and settings.
        double s = Math.sin(n * 127.1 + 311.7) * 43758.5453;
        return s - Math.floor(s);
    }

    /** Outward normal per face: 0=+X 1=-X 2=+Z 3=-Z. */
    private static final float[][] FACE_N = {{1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}};

    /** One thrown blade: entry point on the wall, unit flight direction, length and radius, the
     *  optional crossbars ({@code barLen} = span, {@code barFrom} = distance from the hilt end),
     *  a fixed roll about its own axis, the embed depth and the strike time. */
    record Cross(float[] entry, float[] dir, float len, float radius, boolean bar,
                 float barLen, float barFrom, boolean bar2, float bar2Len, float bar2From,
                 float roll, float depth, float strike) {}

    /** Seeded permutation of the four faces for one lap of four throws. */
    private static int[] lapOrder(double s0, int lap) {
        Integer[] faces = {0, 1, 2, 3};
        double[] keys = new double[4];
        // The sort keys depend only on s0 and lap, so a lap's order is the same every time it is
        // asked for.
        for (int f = 0; f < 4; f++) keys[f] = hash(s0 * 5.3 + lap * 3.7 + f * 1.9);
        java.util.Arrays.sort(faces, Comparator.comparingDouble(face -> keys[face]));
        return new int[] {faces[0], faces[1], faces[2], faces[3]};
    }

    /**
     * Place the throws on the four walls. Dealt throws follow a seeded per-lap face order, so every
     * four of them use all four faces; the rest pick a face freely. Each throw keeps the attempt
     * farthest from the earlier entries, preferring ones at least {@code crossGap}×half-width apart.
     * Deterministic in {@code seed}; the result is sorted by strike time.
     */
    static List<Cross> crossLayout(float hw, float h, double seed, Map<String, String> v) {
        // Negative counts clamp to zero, which yields an empty layout.
        int count = Math.max(0, (int) Math.round(f(v, "crossCount", 16)));
        double placeSeed = f(v, "crossPlaceSeed", 0); // 0 → the main seed
        // Adding 101 keeps a placement seed from reproducing the sequence of an equal main seed.
        double s0 = placeSeed > 0 ? placeSeed + 101 : seed;
        double spacing = f(v, "crossSpacing", 0.75);
        double gap = f(v, "crossGap", 0.3);
        double faceBalance = f(v, "crossFaceBalance", 1); // 0 = pure hash face roulette ("live")
        double overTopShare = f(v, "crossOverTop", 0.25);
        double faceSpread = f(v, "crossFaceSpread", 0.85); // along-wall reach, ≤1
        double hMin = f(v, "crossHeightMin", 0.45), hMax = f(v, "crossHeightMax", 0.95);
        double tiltK = f(v, "crossTilt", 1); // how steeply down
        double sideTilt = f(v, "crossSideTilt", 0.45); // lateral share
        double lenMin = f(v, "crossLenMin", 18), lenMax = f(v, "crossLenMax", 32);
        double rMin = f(v, "crossRadiusMin", 0.22), rMax = f(v, "crossRadiusMax", 0.38);
        double depthK = f(v, "crossDepth", 0.38), depthVary = f(v, "crossDepthVary", 0.08);
        double barChance = f(v, "crossBarChance", 0.9), bar2Chance = f(v, "crossBar2Chance", 0.35);
        double bar2Ratio = f(v, "crossBar2Ratio", 0.5);
        double spread = f(v, "crossStrikeSpread", 0.9f); // strike-time stagger (chaos feel)
        // spacing is clamped to [0, 1], giving 1 to 16 attempts per throw. For example, 0.75 gives
        // 1 + round(11.25) = 12.
        int tries = 1 + (int) Math.round(Math.min(1, Math.max(0, spacing)) * 15); // spacing → attempts
        double minGap = Math.max(0, gap) * hw;
        double hLo = Math.min(hMin, hMax), hHi = Math.max(hMin, hMax);
        List<Cross> out = new ArrayList<>();
        List<float[]> placed = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int fi = i;
            DoubleUnaryOperator r = k -> hash(s0 * 31.7 + fi * 7.13 + k * 1.618);
            // dealt throws take the next face of their lap; faceBalance gates which strikes play
            // roulette instead
            int dealt = r.applyAsDouble(20) < faceBalance ? lapOrder(s0, i / 4)[i % 4] : -1;
            int bestFace = 0;
            boolean bestOver = false;
            float[] bestEntry = null;
            double bestScore = 0;
            for (int j = 0; j < tries; j++) {
                int fj = j;
                DoubleUnaryOperator q = k -> hash(s0 * 17.9 + fi * 7.13 + fj * 3.31 + k * 1.618);
                // The hash lies in [0, 1), so floor(q × 4) stays in 0..3.
                int face = dealt >= 0 ? dealt : (int) Math.floor(q.applyAsDouble(1) * 4); // free mode: any face
                double along = (q.applyAsDouble(2) * 2 - 1) * hw * faceSpread; // along the wall
                boolean overTop = q.applyAsDouble(3) < overTopShare;
                // over-top entries sit just under the rim (at most 1.5 blocks down); wall entries
                // anywhere in the height band
                double y = overTop ? h - q.applyAsDouble(4) * Math.min(1.5, 0.1 * h)
                        : h * (hLo + (hHi - hLo) * q.applyAsDouble(4));
                float[] n = FACE_N[face];
                float[] entry = face < 2 ? v(n[0] * hw, (float) y, (float) along)
                        : v((float) along, (float) y, n[2] * hw);
                // The first throw has no earlier entries, so d stays infinite and its first
                // attempt wins.
                double d = Double.POSITIVE_INFINITY; // farthest-APART attempt wins
                for (float[] e : placed) {
                    d = Math.min(d, Math.sqrt(sq(e[0] - entry[0]) + sq(e[1] - entry[1]) + sq(e[2] - entry[2])));
                }
                // The 1e6 penalty keeps any attempt that clears minGap ahead of every attempt that
                // does not, while rejects still rank among themselves by distance.
                double score = d >= minGap ? d : d - 1e6; // a real spacing pass always beats rejects
                if (bestEntry == null || score > bestScore) {
                    bestFace = face;
                    bestOver = overTop;
                    bestEntry = entry;
                    bestScore = score;
                }
            }
            placed.add(bestEntry);
            float[] n = FACE_N[bestFace];
            // FLIGHT: inward through the face, tilted down and sideways along the wall
            double down = (bestOver ? 0.9 + r.applyAsDouble(5) * 0.6
                    : 0.15 + r.applyAsDouble(5) * 0.45) * tiltK; // top: down & in; wall: rather sideways
            double side = (r.applyAsDouble(6) * 2 - 1) * sideTilt;
            // Faces 0 and 1 are the X walls, which run along Z; faces 2 and 3 run along X.
            float[] t = bestFace < 2 ? v(0, 0, 1) : v(1, 0, 0); // wall tangent
            double dx = -n[0] + t[0] * side, dy = -down, dz = -n[2] + t[2] * side;
            // dl is never zero because the inward component is always ±1.
            double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
            double len = lenMin + r.applyAsDouble(8) * Math.max(0, lenMax - lenMin);
            boolean bar = r.applyAsDouble(7) < barChance;
            out.add(new Cross(bestEntry, v((float) (dx / dl), (float) (dy / dl), (float) (dz / dl)),
                    (float) len, (float) (rMin + r.applyAsDouble(9) * Math.max(0, rMax - rMin)),
                    bar, (float) (len * (0.36 + r.applyAsDouble(10) * 0.16)),
                    (float) (len * (0.22 + r.applyAsDouble(14) * 0.08)), bar && r.applyAsDouble(15) < bar2Chance,
                    (float) (len * (0.36 + r.applyAsDouble(10) * 0.16) * bar2Ratio),
                    (float) (len * (0.22 + r.applyAsDouble(14) * 0.08) * 0.45), // bar2 sits nearer the hilt end
                    (float) (r.applyAsDouble(11) * Math.PI), (float) (len * Math.min(0.9, depthK + r.applyAsDouble(12) * depthVary)),
                    (float) (spread * Math.pow(i / (double) Math.max(1, count - 1), 0.75) + r.applyAsDouble(13) * 0.05)));
        }
        // strike order drives playback
        out.sort(Comparator.comparingDouble(Cross::strike));
        return out;
    }

    private static double sq(double x) {
        return x * x;
    }

    // ── data reads ─────────────────────────────────────────────────────────────

    private static double f(Map<String, String> v, String key, double fallback) {
        String s = v.get(key);
        if (s == null) return fallback;
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException bad) {
            return fallback;
        }
    }

    private static float[] hex(Map<String, String> v, String key, String fallback) {
        String s = v.getOrDefault(key, fallback);
        int c;
        try {
            c = Integer.parseInt(s.startsWith("#") ? s.substring(1) : s, 16);
        } catch (NumberFormatException bad) {
            // If the fallback itself is malformed or lacks a leading '#', this throws.
            c = Integer.parseInt(fallback.substring(1), 16);
        }
        return new float[] {((c >> 16) & 0xFF) / 255.0f, ((c >> 8) & 0xFF) / 255.0f, (c & 0xFF) / 255.0f};
    }

    // ── the shader block ───────────────────────────────────────────────────────

    /** Packs the shader block: 31 × vec4 of timing, placement, geometry, look levers and palette. */
    private static float[] block(Map<String, String> v, float t, int mode, float progress, float rate, float dissolve, Vec3 origin, float yaw) {
        // The block is 31 vec4s. The puts below must total exactly 31, since one more overruns the
        // array and one fewer leaves trailing zeros the shader would read.
        float[] b = new float[31 * 4];
        // A one-element array lets the lambda advance the shared vec4 cursor.
        int[] i = {0};
        Consumer<float[]> put = x -> {
            System.arraycopy(x, 0, b, i[0] * 4, 4);
            i[0]++;
        };
        put.accept(new float[] {t, (float) f(v, "alpha", 1), mode, dissolve});
        put.accept(new float[] {(float) origin.x, (float) origin.y, (float) origin.z, yaw}); // camera-relative origin + yaw
        put.accept(new float[] {                                                       // geometry
                (float) f(v, "halfWidth", 8), (float) f(v, "wallHeight", 32), (float) f(v, "flameHeight", 12), rate});
        put.accept(new float[] {
                (float) f(v, "seal", 0), (float) f(v, "crack", 0), (float) f(v, "flame", 0.8), (float) f(v, "close", 0)});
        put.accept(new float[] {
                (float) f(v, "veinLevel", 1), (float) f(v, "paneLevel", 1), (float) f(v, "rim", 0.35), (float) f(v, "star", 1)});
        put.accept(new float[] {
                (float) f(v, "marbleScale", 0.28), (float) f(v, "flowSpeed", 0.6), (float) f(v, "starDensity", 1.2), (float) f(v, "starChance", 0.12)});
        put.accept(new float[] {
                (float) f(v, "fresnel", 0.8), (float) f(v, "fresnelPower", 3), (float) f(v, "skyRefl", 0.6), (float) f(v, "glassDepth", 1.5)});
        // palette — 9 × rgb, w unused
        String[][] colours = {{"ink", "#05030a"}, {"body", "#140a26"}, {"bodyHi", "#2a1250"},
                {"vein", "#7f5cff"}, {"veinHi", "#b9a4ff"}, {"pane", "#c44dff"}, {"paneHi", "#ff6bf0"}, {"hot", "#ffffff"}, {"rimC", "#e8e0ff"}};
        for (String[] c : colours) {
            float[] rgb = hex(v, c[0], c[1]);
            put.accept(new float[] {rgb[0], rgb[1], rgb[2], 0});
        }
        float[] victim = hex(v, "victim", "#d01818");
        put.accept(new float[] {victim[0], victim[1], victim[2], (float) f(v, "victimVis", 0)});
        float[] sky = hex(v, "sky", "#8a1424");
        put.accept(new float[] {sky[0], sky[1], sky[2], 0});
        put.accept(new float[] {(float) f(v, "bloomGain", 0.6), (float) f(v, "heatGain", 0.6), (float) f(v, "rimCut", 0.5), 0});
        put.accept(new float[] {0, 0, 0, 0});                                          // reserved
        put.accept(new float[] {
                progress, (float) f(v, "cellSize", 0.97), (float) f(v, "flash", 0.44), (float) f(v, "seed", 4)});
        put.accept(new float[] {
                (float) f(v, "smoke", 1), (float) f(v, "smokeDepth", 1.5), (float) f(v, "smokeFlow", 0.6), (float) f(v, "spill", 0.5)});
        put.accept(new float[] {
                (float) f(v, "variation", 0.6), (float) f(v, "ragged", 0.7), (float) f(v, "linger", 0.2), (float) f(v, "lingerDrop", 0.17)});
        put.accept(new float[] {
                (float) f(v, "voidHint", 0), (float) f(v, "voidCov", 0), (float) f(v, "voidScale", 0), (float) f(v, "voidSoft", 0)});
        put.accept(new float[] {
                (float) f(v, "holeShare", 0.3), (float) f(v, "holeDelay", 0.25), (float) f(v, "holeGlow", 0), (float) f(v, "earlyShare", 0.12)});
        float[] glow = hex(v, "glowC", "#c9b6ff");
        put.accept(new float[] {glow[0], glow[1], glow[2], (float) f(v, "bodyGlow", 0.8)});
        put.accept(new float[] {
                (float) f(v, "edgeWidth", 2.2), (float) f(v, "edgeBox", 1.2), (float) f(v, "edgeCross", 1), (float) f(v, "bodyGlowWhole", 0)});
        put.accept(new float[] {
                (float) f(v, "glitchChance", 0.3), (float) f(v, "glitchShare", 0.35), (float) f(v, "glitchSubdiv", 4), (float) f(v, "glitchDelay", 0.2)});
        put.accept(new float[] {
                (float) f(v, "marbleErratic", 0.65), (float) f(v, "marbleChurn", 0.94), (float) f(v, "marbleFlicker", 0.48), (float) f(v, "marbleDrift", 2.17)});
        put.accept(new float[] {(float) f(v, "gapOutline", 0.54), (float) f(v, "gapGlow", 0.21), 0, 0});
        put.accept(new float[] {(float) f(v, "outlineWidth", 0), (float) f(v, "outlineIntensity", 0), (float) f(v, "bloomIntensity", 1), 0});
        return b;
    }

    // ── prepare → draw ─────────────────────────────────────────────────────────

    private static final Identifier WALL_MASK = Identifier.fromNamespaceAndPath("bleachcraft", "dynamic/kido/kurohitsugi_wall_mask");
    private static final Identifier CROSS_MASK = Identifier.fromNamespaceAndPath("bleachcraft", "dynamic/kido/kurohitsugi_cross_mask");
    private static boolean dummies;

    private record Built(float[] slab, float[] flame, List<Cross> crosses, List<float[][]> crossMeshes,
                         float shakeAmt) {}

    private static String builtKey;
    private static Built built;

    private static Built build(Map<String, String> v) {
        // The cache key is the map's string form, so two maps with equal entries but a different
        // iteration order rebuild.
        String key = v.toString();
        if (built != null && key.equals(builtKey)) return built;
        // rebuilt only when the preset changes
        float hw = (float) f(v, "halfWidth", 8), h = (float) f(v, "wallHeight", 32);
        float fh = (float) f(v, "flameHeight", 12), t = 0.5f;
        List<Cross> crosses = crossLayout(hw, h, f(v, "seed", 7), v);
        List<float[][]> meshes = new ArrayList<>();
        for (Cross c : crosses) {
            meshes.add(new float[][] {
                    blade(c.len(), c.radius()),
                    c.bar() ? crossbar(c.barLen(), c.radius() * 0.95f) : null,
                    c.bar2() ? crossbar(c.bar2Len(), c.radius() * 0.9f) : null});
        }
        // The haze floor sits at t × 0.5, the top of the floor plate slab builds for the same t.
        built = new Built(slab(hw, h, t), flame(hw, h, fh, t * 0.5f), crosses, meshes,
                (float) f(v, "crossShake", 0)); // shakeAmt rides the cached build — no per-frame property read
        builtKey = key;
        return built;
    }

    /** Registers the mask textures once: the wall mask is black with a red edge ring, the cross mask plain black. */
    private static void ensureMasks() {
        // The flag is set before the attempt, so a failure is logged once and not retried.
        if (dummies) return;
        dummies = true;
        try {
            NativeImage wall = new NativeImage(64, 64, true);
            for (int y = 0; y < 64; y++)
                for (int x = 0; x < 64; x++) {
                    boolean edge = x == 0 || y == 0 || x == 63 || y == 63;
                    wall.setPixel(x, y, edge ? 0xFFFF0000 : 0xFF000000);
                }
            NativeImage cross = new NativeImage(1, 1, true);
            cross.setPixel(0, 0, 0xFF000000);
            TextureManager textures = Minecraft.getInstance().getTextureManager();
            textures.register(WALL_MASK, new DynamicTexture(() -> "BleachCraft Kurohitsugi wall mask", wall));
            textures.register(CROSS_MASK, new DynamicTexture(() -> "BleachCraft Kurohitsugi cross mask", cross));
        } catch (RuntimeException e) {
            BleachcraftMod.LOGGER.warn("Kido VFX: could not make the Kurohitsugi masks: {}", e.toString());
        }
    }

    static void submit(SubmitNodeCollector collector, Vec3 cam, Map<String, String> preset, Vec3 at, float yaw, float t, KidoTimelines.Kuro k) {
        if (!KidoPipelines.enabled() || k == null) return;
        ensureMasks();
        Built b = build(preset);
        Vec3 rel = at.subtract(cam);
        double dist = rel.lengthSqr();

        // shake: summed, decaying stab-hit impulses along each landed cross's direction
        float sx = 0, sy = 0, sz = 0;
        for (Cross c : b.crosses()) {
            // The 0.06 matches the flight time in crossNode, so each impulse starts when its cross
            // reaches the wall rather than when it is thrown.
            float since = k.stabTime() - c.strike() - 0.06f;
            if (since < 0) continue;
            // A decay rate of 14 per time unit leaves about 0.25 of the impulse after 0.1 and
            // about 0.2% after 0.45, so only recent hits shake noticeably.
            float e = (float) Math.exp(-since * 14);
            sx += c.dir()[0] * e;
            sy += c.dir()[1] * e;
            sz += c.dir()[2] * e;
        }
        // The sine is the jitter carrier. With crossShake at 0 the whole shake is zero while the
        // summed directions are still computed.
        float j = (float) Math.sin(t * 90) * 0.18f * b.shakeAmt();
        // the impulse is summed in local space and turned by the yaw before offsetting
        Matrix4f turn = new Matrix4f().rotateY(yaw);
        // Vertical shake is halved relative to the horizontal axes.
        Vector3f shake = turn.transformDirection(new Vector3f(sx * j, sy * j * 0.5f, sz * j));
        float ox = (float) rel.x + shake.x, oy = (float) rel.y + shake.y, oz = (float) rel.z + shake.z;
        float[] slabBlock = block(preset, t, 0, k.progress(), k.rate(), (float) f(preset, "dissolve", 0), rel, yaw);
        // Both wall and haze use rel plus the shake offset, so the box moves as one body with the
        // crosses.
        KidoShaderMaterial.submit(collector, 44, new KidoShaderMaterial(KidoPipelines.KUROHITSUGI_SOLID, "Kurohitsugi", slabBlock, WALL_MASK, (pose, out) -> writeQuads(out, b.slab(), turn, ox, oy, oz, null), true), dist, "kido_kurohitsugi_slab");

        // crosses — posed on the CPU, submitted in the solid pipeline with camera back-face culling.
        // Every stage: local orientation → object yaw → shared offset.
        float[] glassBlock = block(preset, t, 4, k.progress(), k.rate(), k.crossDissolve(), rel, yaw);
        List<Matrix4f> frames = new ArrayList<>();
        List<float[]> meshes = new ArrayList<>();
        for (int i = 0; i < b.crosses().size(); i++) {
            Cross c = b.crosses().get(i);
            Matrix4f strike = crossNode(c, k.stabTime());
            if (strike == null) continue;
            Matrix4f node = new Matrix4f(turn).mul(strike);
            float[][] m = b.crossMeshes().get(i);
            // Pulling the spine back by depth leaves len − depth of the blade outside the wall;
            // the crossbar offsets below are measured from that far end.
            frames.add(new Matrix4f(node).translate(0, -c.depth(), 0)); // spine, sunk by the embed depth
            meshes.add(m[0]);
            // The bar offset len − depth − barFrom counts barFrom from the hilt end, matching the
            // Cross record.
            if (m[1] != null) { // crossbars lathe along Y — a quarter turn lays them across the blade
                frames.add(new Matrix4f(node).translate(0, c.len() - c.depth() - c.barFrom(), 0)
                        .rotateZ((float) (Math.PI / 2)));
                meshes.add(m[1]);
            }
            if (m[2] != null) {
                frames.add(new Matrix4f(node).translate(0, c.len() - c.depth() - c.bar2From(), 0)
                        .rotateZ((float) (Math.PI / 2)));
                meshes.add(m[2]);
            }
        }
        if (!meshes.isEmpty()) KidoShaderMaterial.submit(collector, 45, new KidoShaderMaterial(KidoPipelines.KUROHITSUGI_SOLID, "Kurohitsugi", glassBlock, CROSS_MASK, (pose, out) -> {
            for (int i = 0; i < meshes.size(); i++) writeQuads(out, meshes.get(i), frames.get(i), ox, oy, oz, cam);
        }, true), dist, "kido_kurohitsugi_cross");

        // haze box — translucent pipeline, submitted last
        float[] flameBlock = block(preset, t, 2, k.progress(), k.rate(), (float) f(preset, "dissolve", 0), rel, yaw);
        KidoShaderMaterial.submit(collector, 46, new KidoShaderMaterial(KidoPipelines.KUROHITSUGI, "Kurohitsugi", flameBlock, WALL_MASK, (pose, out) -> writeQuads(out, b.flame(), turn, ox, oy, oz, null), false), dist, "kido_kurohitsugi_haze");
    }

    /**
     * Pose of one cross at the given stab time, analytic: flies in along its direction, eases to a
     * stop at its embed depth, then rests. Local = translate(entry − dir×out) · rot(dir) · roll.
     * Before its strike there is no mesh at all ({@code null}).
     */
    private static Matrix4f crossNode(Cross c, float stabTime) {
        float dt = stabTime - c.strike();
        if (dt < 0) return null;
        float fly = 0.06f;
        float push = 0.35f;
        float hit = c.depth() * 0.6f;          // how far short of rest the flight ends
        float along;
        if (dt < fly) {
            float k = dt / fly;
            // At dt = 0 the cross sits hit + 1.6×len back; with len 20 and depth 7.6 that is 4.56
            // + 32 = 36.56 units, closing quadratically to exactly -hit at dt = fly, where the
            // push phase starts from the same value.
            along = -hit - c.len() * 1.6f * (1 - k * k);   // fly in from far out, arriving at -hit
        } else if (dt < fly + push) {
            float k = (dt - fly) / push;
            // Starts at -hit when k = 0 and reaches 0 at k = 1, so the pose is continuous with
            // both the flight and the rest phase.
            along = (float) (-hit * Math.pow(1 - k, 3));   // cubic ease into rest
        } else {
            along = 0;
        }
        // Negating turns the non-positive "along" into a distance back up the flight path, so the
        // blade starts behind its entry and slides forward to rest.
        float out = -along; // distance back along the flight path, 0 = rest
        float[] e = c.entry(), d = c.dir();
        Matrix4f m = new Matrix4f().translate(e[0] - d[0] * out, e[1] - d[1] * out, e[2] - d[2] * out);
        // turn local +Y against the flight direction
        m.rotate(new Quaternionf().rotationTo(0, 1, 0, -d[0], -d[1], -d[2]));
        m.rotateY(c.roll()); // fixed spin about the blade axis
        return m;
    }

    /** Emits packed {@code [pos3,uv2,nrm3]×4} quads, white and full-bright: optional frame transform,
     *  then the {@code (ox, oy, oz)} offset. With {@code cam} set, quads facing away from the camera
     *  are skipped. */
    private static void writeQuads(VertexConsumer out, float[] q, Matrix4f frame, float ox, float oy, float oz, Vec3 cam) {
        Vector3f p = new Vector3f(), n = new Vector3f();
        float[] pos = new float[12];
        float[] nor = new float[3];
        // Packed light with block and sky both at 15, which is full-bright.
        int light = 15 << 20 | 15 << 4;
        // Trailing floats that do not fill a whole 32-float quad are ignored.
        for (int o = 0; o + 32 <= q.length; o += 32) {
            for (int k = 0; k < 4; k++) { // transform the quad once, cull-test before emitting
                int b = o + k * 8;
                p.set(q[b], q[b + 1], q[b + 2]);
                if (frame != null) frame.transformPosition(p);
                pos[k * 3] = p.x + ox;
                pos[k * 3 + 1] = p.y + oy;
                pos[k * 3 + 2] = p.z + oz;
            }
            n.set(q[o + 5], q[o + 6], q[o + 7]);
            if (frame != null) frame.transformDirection(n).normalize();
            nor[0] = n.x;
            nor[1] = n.y;
            nor[2] = n.z;
            if (cam != null) {
                float cx = (pos[0] + pos[6]) * 0.5f, cy = (pos[1] + pos[7]) * 0.5f, cz = (pos[2] + pos[8]) * 0.5f;
                // Positions here are camera-relative, so the quad centre doubles as the view
                // vector; a positive dot with the normal means the face points away and is
                // dropped. The centre uses corners 0 and 2, the diagonal.
                if (cx * nor[0] + cy * nor[1] + cz * nor[2] > 0) continue; // looking at a back face → skip
            }
            for (int k = 0; k < 4; k++) {
                int b = o + k * 8;
                out.addVertex(pos[k * 3], pos[k * 3 + 1], pos[k * 3 + 2], 0xFFFFFFFF, q[b + 3], q[b + 4], OverlayTexture.NO_OVERLAY, light, nor[0], nor[1], nor[2]);
            }
        }
    }
}
