package net.mcreator.bleachcraft.client.vollstandig;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuLightAnchor;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuLightSource;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuMaterialState;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuReduxRouting;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderPhases;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSparkleEmitter;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmitNode;
import net.mcreator.bleachcraft.client.vfx.GeckoMaterialLayers;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class UnderbellyRings {
    /** Queue order for the submitted ring geometry. */
    static final int ORDER = 103;
    /**
     * Texture bound for the material routing; the rings themselves are
     * untextured geometry (every vertex samples UV 0,0).
     */
    private static final Identifier OPAQUE_MASK = Identifier.fromNamespaceAndPath("bleachcraft", "textures/block/white_sandstone.png");

    // Torus mesh resolution: radial x tubular quads.
    static final int RADIAL = 16;
    static final int TUBULAR = 48;

    private UnderbellyRings() {}

    /** Ring evaluation context, one per node per frame. */
    public record Frame(VollstandigCutscene.Rings rings, double lt, double dissolve,
            double form, double idle, double dissolveLen, GeckoMaterialLayers.Look look) {}

    /** One placed ring panel: a kind plus its bone-relative transform. */
    record Piece(int kind, Matrix4f transform) {
        static final int RING = 0, CROWN_RIGHT = 1, CROWN_LEFT = 2;
    }

    /** First-derivative-zero ease. */
    static double smoothstep(double x) {
        double t = Math.clamp(x, 0, 1);
        return t * t * (3 - 2 * t);
    }

    /**
     * Pop-in scale: snaps on at 0.15, eases up to {@code peak}, then settles
     * to 1.0.
     */
    static double pop(double lt, double p, double peak) {
        double u = lt - p;
        if (u < 0) return 0;
        // For peak 1.25: 0.15 at u = 0, 1.25 at u = 0.07, and 1 from u = 0.18.
        if (u < 0.07) return 0.15 + (peak - 0.15) * smoothstep(u / 0.07);
        if (u < 0.18) return peak + (1 - peak) * smoothstep((u - 0.07) / 0.11);
        return 1;
    }

    /** Dissolve-out scale: eases from 1 up to {@code peak}, then down to 0. */
    static double out(double lt, double a, double peak) {
        double u = lt - a;
        if (u < 0) return 1;
        // For peak 1.2: 1.2 at u = 0.08, then 0 from u = 0.20.
        if (u < 0.08) return 1 + (peak - 1) * smoothstep(u / 0.08);
        if (u < 0.20) return peak * (1 - smoothstep((u - 0.08) / 0.12));
        return 0;
    }

    /** Yaw offset while flaring open, eased through keyframes until it locks at 0 at the form time. */
    static double flareYaw(VollstandigCutscene.Rings r, double lt, double form) {
        double[][] k = {
                {0, r.sweep() - 4}, {0.30, r.sweep() - 10}, {0.95, -6}, {1.20, 1.5}, {form, 0}};
        int i = 0;
        while (i < k.length - 2 && lt >= k[i + 1][0]) i++;
        return k[i][1] + (k[i + 1][1] - k[i][1])
                * smoothstep((lt - k[i][0]) / (k[i + 1][0] - k[i][0]));
    }

    /**
     * The placed pieces for one ring frame: flare-open and pop-on before the
     * form time, an idle sway afterwards, and the staggered scale-out once
     * dissolving. Pieces whose scale has dropped to 0 are left out.
     */
    static List<Piece> pieces(Frame f) {
        var r = f.rings();
        double lt = f.lt(), dis = f.dissolve();
        // Angular speed for one sway cycle per idle; idle must be nonzero. ti is 0 until the form
        // time.
        double w = 2 * Math.PI / f.idle(), ti = Math.max(0, lt - f.form());

        double ry = 0, rx = 0, py = 0; // idle sway once formed
        if (lt < f.form()) {
            ry = flareYaw(r, lt, f.form());
        } else {
            rx = 1.5 * Math.sin(w * (ti - 0.30));
            // Starts at 0 when ti = 0 and dips to -4 at half a period, so there is no jump from
            // the locked flare yaw.
            ry = -4 * (1 - Math.cos(w * ti)) / 2;
            py = 0.35 * Math.sin(w * (ti - 0.10));
        }
        // Only active while dissolve >= 0. Up to dis = 0.35 the ease is clamped to 0 and the yaw
        // is unchanged; at dissolveLen it reaches sweep - 6. dissolveLen must exceed 0.35.
        if (dis >= 0) ry += ((r.sweep() - 6) - ry) * smoothstep((dis - 0.35) / (f.dissolveLen() - 0.35));

        double e = Math.toRadians(r.elev()), k = r.scale();
        // Two mirrored sides, each with count rings plus one crown.
        var out = new ArrayList<Piece>(2 * (r.count() + 1));
        for (int s : new int[]{1, -1}) { // one mirrored group per side
            Matrix4f g = new Matrix4f()
                    .translate((float) (s * r.hinge()[0]), (float) (r.hinge()[1] - 24 + py), (float) r.hinge()[2])
                    .rotateY((float) Math.toRadians(-r.sweep() * s + ry * s))
                    .rotateX((float) Math.toRadians(rx));
            double ax = s * Math.cos(e), ay = Math.sin(e);
            for (int i = 0; i <= r.count(); i++) {
                boolean crown = i == r.count();
                // A breathing swell between 1 and 1.05 once formed, lagging 0.18 per ring so it
                // ripples outward.
                double swell = lt < f.form() ? 1 : 1 + 0.05 * (0.5 - 0.5 * Math.cos(w * (ti - 0.18 * i)));
                // Pop-in stagger of 0.08 per piece. With count = 3, ring 0 starts at 0.10 and the
                // crown at 0.34.
                double a = 0.10 + 0.08 * i;
                double sc = pop(lt, a, 1.25) * swell;
                // Dissolving replaces the pop-in scale. The order is reversed: the crown (i =
                // count) starts at 0.05 and ring 0 last. With count = 3, ring 0 starts at 0.35 and
                // is gone 0.20 later.
                if (dis >= 0) sc = swell * out(dis, 0.05 + 0.10 * (r.count() - i), 1.2);
                // pop returns 0 before a piece starts and out returns 0 after it ends; such pieces
                // are dropped.
                if (sc <= 0.001) continue;
                // The crown sits burstAt past the last ring. Only the spacing and burstAt terms
                // are multiplied by k, so first stays unscaled.
                double d = crown ? r.first() + (r.count() - 1) * r.spacing() * k + r.burstAt() * k
                        : r.first() + i * r.spacing() * k;
                Matrix4f m = new Matrix4f(g).translate((float) (ax * d), (float) (ay * d), 0);
                if (crown) m.rotateZ((float) (s * e));
                m.scale((float) (k * sc));
                out.add(new Piece(crown ? (s > 0 ? Piece.CROWN_RIGHT : Piece.CROWN_LEFT) : Piece.RING, m));
            }
        }
        return out;
    }

    /**
     * Submit the entity's underbelly rings as one depth-tested geometry node
     * drawn against a copy of the current pose. Does nothing when the reiatsu
     * shader is inactive or no piece is visible.
     */
    public static void submit(Frame f, PoseStack stack, SubmitNodeCollector tasks, double distanceSq) {
        if (f == null || !ReiatsuShaderClient.isActive()) return;
        List<Piece> pieces = pieces(f);
        if (pieces.isEmpty()) return;
        Meshes mesh = meshes(f.rings()); // cached per rings shape
        // Copied so that later pushes on the stack do not move the deferred node.
        final PoseStack.Pose pose = stack.last().copy();
        pose.pose().set(base(stack.last().pose()));
        var material = ReiatsuMaterialState.resolve(
                ReiatsuReduxRouting.UNDERBELLY_VFX, f.look().profile(), f.look().palette());
        // GUI context while an output color texture override is set.
        var ctx = RenderSystem.outputColorTextureOverride != null
                ? ReiatsuRenderContext.GUI : ReiatsuRenderContext.WORLD;
        tasks.order(ORDER).submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY,
                new ReiatsuSubmitNode(pose, OPAQUE_MASK, material, ctx, (p, buf) -> {
                    for (Piece piece : pieces) {
                        Matrix4f m = place(p.pose(), piece);
                        // The normal matrix leaves out the uniform 1/16 scale. Uniform scaling
                        // does not change normal directions, and emit renormalizes.
                        var n = new Matrix4f(p.pose()).mul(piece.transform())
                                .normal(new Matrix3f());
                        float[][] g = switch (piece.kind()) {
                            case Piece.RING -> mesh.ring;
                            case Piece.CROWN_RIGHT -> mesh.crownRight;
                            // Covers CROWN_LEFT, the only remaining kind.
                            default -> mesh.crownLeft;
                        };
                        emit(buf, m, n, g[0], g[1]);
                    }
                }, distanceSq, "underbelly_rings",
                ReiatsuSparkleEmitter.none(), ReiatsuLightSource.origin(),
                ReiatsuLightAnchor.none()));
    }

    /** The node pose used for the rings: a copy of the bone pose. */
    static Matrix4f base(Matrix4f bonePose) {
        return new Matrix4f(bonePose);
    }

    /**
     * Placement of one piece: the node pose scaled from model pixels to
     * blocks (1/16), then the piece transform.
     */
    static Matrix4f place(Matrix4f nodePose, Piece piece) {
        // The 1/16 scale comes before the piece transform, so piece offsets are in model pixels.
        return new Matrix4f(nodePose).scale(1 / 16f).mul(piece.transform());
    }

    /** Emit the mesh vertices, transformed, in white at full brightness. */
    public static void emit(VertexConsumer buf, Matrix4f m, Matrix3f n, float[] pos, float[] nor) {
        // -1 is 0xFFFFFFFF, opaque white.
        emit(buf, m, n, pos, nor, -1);
    }

    /** Same, tinted with {@code argb}. */
    public static void emit(VertexConsumer buf, Matrix4f m, Matrix3f n, float[] pos, float[] nor, int argb) {
        Vector3f p = new Vector3f(), q = new Vector3f();
        for (int i = 0; i < pos.length; i += 3) {
            m.transformPosition(pos[i], pos[i + 1], pos[i + 2], p);
            n.transform(nor[i], nor[i + 1], nor[i + 2], q);
            // Skips normalizing a near-zero normal, avoiding NaN components.
            if (q.lengthSquared() > 1e-12f) q.normalize();
            // 0xF000F0 is full block and sky light, so the rings ignore world lighting.
            buf.addVertex(p.x, p.y, p.z).setColor(argb).setUv(0, 0)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0)
                    .setNormal(q.x, q.y, q.z);
        }
    }

    /** Keyed mesh cache, rebuilt only when the rings shape changes. */
    static final class Meshes {
        final VollstandigCutscene.Rings key;
        final float[][] ring, crownRight, crownLeft;

        Meshes(VollstandigCutscene.Rings r) {
            key = r;
            ring = torus(r.r(), r.tube(), r.flat(), RADIAL, TUBULAR);
            crownRight = burst(r, 1);
            crownLeft = burst(r, -1);
        }
    }

    private static volatile Meshes meshes;

    private static Meshes meshes(VollstandigCutscene.Rings r) {
        Meshes m = meshes;
        // Cache hits compare the rings by identity, not equals, so an equal but new Rings instance
        // rebuilds all three meshes. Two threads racing here may each build one; each still draws
        // with the mesh it built or read.
        if (m == null || m.key != r) meshes = m = new Meshes(r);
        return m;
    }

    // ---- Geometry ----

    /**
     * The ring panel: a torus in the XY plane (normal +Z) with centerline
     * radius {@code ringR} and tube radius {@code tube}, scaled along Z by
     * {@code flat}. Returns {positions, normals}, four vertices per quad.
     */
    public static float[][] torus(double ringR, double tube, double flat, int radial, int tubular) {
        // 12 floats per quad: four vertices with three coordinates each.
        float[] pos = new float[radial * tubular * 12], nor = new float[pos.length];
        int o = 0;
        for (int i = 0; i < tubular; i++) for (int j = 0; j < radial; j++) {
            int[][] q = {{i, j}, {i + 1, j}, {i + 1, j + 1}, {i, j + 1}}; // corner (tubular i, radial j)
            for (int[] c : q) {
                // The corners at index tubular or radial land on 2π, the same point as 0, which
                // closes the seams.
                double u = c[0] * 2 * Math.PI / tubular, v = c[1] * 2 * Math.PI / radial;
                double cu = Math.cos(u), su = Math.sin(u), cv = Math.cos(v), sv = Math.sin(v);
                pos[o] = (float) ((ringR + tube * cv) * cu);
                pos[o + 1] = (float) ((ringR + tube * cv) * su);
                pos[o + 2] = (float) (tube * sv * flat);
                // Unit normal of the Z-scaled torus surface.
                double nx = cv * cu, ny = cv * su, nz = sv / flat;
                double n = Math.sqrt(nx * nx + ny * ny + nz * nz);
                nor[o] = (float) (nx / n);
                nor[o + 1] = (float) (ny / n);
                nor[o + 2] = (float) (nz / n);
                o += 3;
            }
        }
        return new float[][]{pos, nor};
    }

    /**
     * The crown outline in XY: each tip followed by a valley point halfway to
     * the next tip, short valleys next to short tips.
     */
    static double[][] burstOutline(VollstandigCutscene.Rings r, int s) {
        double[][] t = r.tips();
        double[][] pts = new double[t.length * 2][];
        for (int i = 0; i < t.length; i++) {
            double[] a = t[i], b = t[(i + 1) % t.length];
            // The closing pair wraps past 360. Tips at 300 and 20 give a valley at 340, not 160.
            double mid = (a[0] + b[0] + (i == t.length - 1 ? 360 : 0)) / 2; // wrap the closing gap by +360
            // The long valley is used only when both neighbouring tips reach shortTip.
            double v = !(a[1] < r.shortTip()) && !(b[1] < r.shortTip()) ? r.valleyLong() : r.valleyShort();
            pts[2 * i] = new double[]{a[0], a[1]};
            pts[2 * i + 1] = new double[]{mid, v};
        }
        double[][] xy = new double[pts.length][];
        for (int i = 0; i < pts.length; i++) {
            double a = Math.toRadians(pts[i][0]);
            xy[i] = new double[]{s * Math.cos(a) * pts[i][1], Math.sin(a) * pts[i][1]}; // s = -1 mirrors x
        }
        return xy;
    }

    /**
     * The crown: the outline extruded to {@code r.depth()}, with a fanned front
     * cap, a fanned back cap and a side wall per outline edge. Returns
     * {positions, normals}, four vertices per quad.
     */
    public static float[][] burst(VollstandigCutscene.Rings r, int s) {
        double[][] xy = burstOutline(r, s);
        int n = xy.length;
        float half = (float) (r.depth() / 2);
        float[] pos = new float[n * 3 /*quads per edge*/ * 12 /*floats per quad*/];
        float[] nor = new float[pos.length];
        int o = 0;
        // Each cap quad repeats the center vertex, so it draws as a triangle of the fan.
        for (int i = 0; i < n; i++) {
            double[] a = xy[i], b = xy[(i + 1) % n];
            // keep the winding consistent on the mirrored side
            double[] lo = s > 0 ? a : b, hi = s > 0 ? b : a;
            // FRONT cap: fan from the center at +half
            o = quad(pos, nor, o, new double[][]{{0, 0, half}, {lo[0], lo[1], half}, {hi[0], hi[1], half}, {0, 0, half}},
                    0, 0, 1);
            // BACK cap: fan at -half, reversed winding
            o = quad(pos, nor, o, new double[][]{{0, 0, -half}, {hi[0], hi[1], -half}, {lo[0], lo[1], -half}, {0, 0, -half}},
                    0, 0, -1);
            // Side wall along the edge, normal perpendicular to it in XY.
            double ex = hi[0] - lo[0], ey = hi[1] - lo[1];
            double len = Math.hypot(ex, ey);
            // The perpendicular (ey, -ex) of the edge; a zero-length edge gets a zero normal,
            // which emit leaves unnormalized.
            double wx = len > 0 ? ey / len : 0, wy = len > 0 ? -ex / len : 0;
            o = quad(pos, nor, o, new double[][]{{lo[0], lo[1], -half}, {hi[0], hi[1], -half}, {hi[0], hi[1], half}, {lo[0], lo[1], half}},
                    wx, wy, 0);
        }
        return new float[][]{pos, nor};
    }

    /** Writes four vertices sharing one flat normal; returns the next offset. */
    private static int quad(float[] pos, float[] nor, int o, double[][] v, double nx, double ny, double nz) {
        for (double[] c : v) {
            pos[o] = (float) c[0];
            pos[o + 1] = (float) c[1];
            pos[o + 2] = (float) c[2];
            nor[o] = (float) nx;
            nor[o + 1] = (float) ny;
            nor[o + 2] = (float) nz;
            o += 3;
        }
        return o;
    }
}
