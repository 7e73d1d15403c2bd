package net.mcreator.bleachcraft.client.vollstandig;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.DoubleUnaryOperator;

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
import net.minecraft.resources.Identifier;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3d;

/**
 * Procedural bone meshes for the cutscene: a tapered arm with a cap and a barb,
 * plus one tube and one bevelled knob per finger, mirrored on both sides.
 */
public final class ZombieBones {

    /** Submit order of the bone geometry. */
    static final int ORDER = 103;

    /** Texture bound with the bone geometry. */
    private static final Identifier OPAQUE_MASK =
            Identifier.fromNamespaceAndPath("bleachcraft", "textures/block/white_sandstone.png");

    /**
     * Segments along each tube; {@link #RADIAL} is the number of sides around it.
     */
    static final int SEGS_ARM = 30;
    static final int SEGS_FINGER = 22;
    static final int SEGS_BARB = 5;
    static final int RADIAL = 9;

    /**
     * Knob slab depth and rim bevel, as multiples of the finger radius.
     */
    static final double KN_SLAB_DEPTH = 1.2, KN_SLAB_BEVEL = 0.45;

    /** Samples in the arc-length table of a {@link Curve}. */
    private static final int ARC_DIVISIONS = 200;

    private ZombieBones() {
    }

    /**
     * Per-frame inputs of the bone animation.
     */
    public record Frame(VollstandigCutscene.Bones bones, double lt,
                        double dissolve, double form, double idle, double dissolveLen,
                        GeckoMaterialLayers.Look look) {
    }

    /** Quad soup: four vertices of three floats per quad, positions and normals in parallel. */
    record Mesh(float[] pos, float[] nor) {
        int quads() {
            return pos.length / 12;
        }
    }

    /**
     * One drawable mesh with its transform, drawn up to its first {@code quads} quads.
     */
    record Piece(Mesh mesh, Matrix4f transform, int quads) {
    }

    /*-------------------------------------------------------------------
     * Timing curves.
     *-----------------------------------------------------------------*/

    static double ss(double x) {
        double t = Math.clamp(x, 0.0, 1.0);
        // Smoothstep: 0 at x ≤ 0, 1 at x ≥ 1, 0.5 at x = 0.5.
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * Pop-in starting at {@code p}: 0 before it, then from 0.15 up to {@code peak}
     * and back down to 1.
     */
    static double pop(double lt, double p, double peak) {
        double u = lt - p;
        if (u < 0) return 0;
        // Jumps to 0.15 at p, reaches peak at u = 0.07 and settles at 1 by u = 0.18.
        if (u < 0.07) return 0.15 + (peak - 0.15) * ss(u / 0.07);
        if (u < 0.18) return peak + (1.0 - peak) * ss((u - 0.07) / 0.11);
        return 1;
    }

    /**
     * Pop-out starting at {@code a}: 1 before it, then up to {@code peak} and down to 0.
     */
    static double out(double lt, double a, double peak) {
        double u = lt - a;
        if (u < 0) return 1;
        // Rises from 1 to peak by u = 0.08, then falls to 0 by u = 0.2.
        if (u < 0.08) return 1.0 + (peak - 1.0) * ss(u / 0.08);
        if (u < 0.2) return peak * (1.0 - ss((u - 0.08) / 0.12));
        return 0;
    }

    /**
     * Keyframed yaw in degrees for the opening flare, eased between keys and
     * reaching 0 at {@code form}.
     */
    static double flareYaw(double sweep, double lt, double form) {
        double[][] keys = {
                {0.00, sweep - 4}, {0.30, sweep - 10}, {0.95, -6}, {1.20, 1.5}, {form, 0},
        };
        int i = 0;
        while (i < keys.length - 2 && lt >= keys[i + 1][0]) i++;
        return keys[i][1] + (keys[i + 1][1] - keys[i][1])
                * ss((lt - keys[i][0]) / (keys[i + 1][0] - keys[i][0]));
    }

    /** Number of segments shown at growth fraction {@code f}. */
    static int grown(double f, int segs) {
        // Example: f = 0.5 with 30 segments rounds to 15 segments, which is 135 arm quads.
        return (int) Math.round(Math.clamp(f, 0.0, 1.0) * segs);
    }

    /**
     * The visible pieces of this frame with their transforms.
     */
    static List<Piece> pieces(Frame f) {
        return pieces(f, meshes(f.bones()));
    }

    static List<Piece> pieces(Frame f, Meshes m) {
        VollstandigCutscene.Bones W = f.bones();
        double lt = f.lt(), dis = f.dissolve();

        // idle is the sway period in the units of lt.
        double w = 2 * Math.PI / f.idle();
        double ti = Math.max(0.0, lt - f.form());
        double ry = 0.0, rx = 0.0, py = 0.0;
        if (lt < f.form()) {
            // Keyframed flare until form.
            ry = flareYaw(W.sweep(), lt, f.form());
        } else {
            // Idle sway, timed from form.
            rx = 1.5 * Math.sin(w * (ti - 0.3));
            // Stays between 0 and -4 degrees, since (1 - cos) / 2 is in [0, 1].
            ry = -4.0 * (1.0 - Math.cos(w * ti)) / 2.0;
            py = 0.35 * Math.sin(w * (ti - 0.1));
        }
        // A negative dissolve means no dissolve. Once it runs, the yaw eases toward sweep - 6
        // between dis = 0.35 and dissolveLen.
        if (dis >= 0) {
            double v = ss((dis - 0.35) / (f.dissolveLen() - 0.35));
            ry = ry + ((W.sweep() - 6.0) - ry) * v;
        }

        // Growth pops in; during the dissolve the pieces shrink back out.
        double armG = ss((lt - 0.05) / 0.40), cap = pop(lt, 0.05, 1.3), barb = pop(lt, 0.42, 1.5);
        if (dis >= 0) {
            // The arm shrinks from full at dis = 0.42 to nothing at 0.84.
            armG = 1.0 - ss((dis - 0.42) / 0.42);
            cap = out(dis, 0.70, 1.2);
            barb = out(dis, 0.30, 1.2);
        }

        List<Piece> out = new ArrayList<>(24);
        for (Side sd : new Side[]{m.right, m.left}) {
            // sx mirrors the hinge's x and the yaw for the left side.
            int sx = sd.sx;
            // Hinge lowered by 24 px, then swung about it.
            Matrix4f g = new Matrix4f()
                    .translate((float) (sx * W.hinge()[0]), (float) (W.hinge()[1] - 24.0 + py),
                            (float) W.hinge()[2])
                    .rotateY((float) Math.toRadians(-W.sweep() * sx + ry * sx))
                    .rotateX((float) Math.toRadians(rx));

            // The arm grows by segments along its length.
            int armQuads = grown(armG, SEGS_ARM) * RADIAL;
            if (armQuads > 0) out.add(new Piece(sd.arm, new Matrix4f(g), armQuads));

            // Sphere cap at the arm's base, scaled to its radius there.
            if (cap > 0.001) out.add(new Piece(sd.cap,
                    new Matrix4f(g).translate((float) sd.capAt.x, (float) sd.capAt.y, (float) sd.capAt.z)
                            .scale((float) Math.max(1e-4, cap * sd.capR)), sd.cap.quads()));
            if (barb > 0.001) {
                Vector3d b = sd.barbBase;
                // Translate, scale and translate back, so the barb scales about its base and stays
                // attached to the arm.
                out.add(new Piece(sd.barb, new Matrix4f(g)
                        .translate((float) b.x, (float) b.y, (float) b.z)
                        .scale((float) barb)
                        .translate((float) -b.x, (float) -b.y, (float) -b.z), sd.barb.quads()));
            }

            // Fingers: each tube and knob swings about its head.
            for (int i = 0; i < sd.tubes.length; i++) {
                // Fingers pop in one after another, 0.08 apart, and their tubes start growing 0.06
                // after each knob.
                double lob = pop(lt, 0.42 + 0.08 * i, 1.3);
                double gr = ss((lt - 0.48 - 0.08 * i) / 0.38);
                if (dis >= 0) {
                    // Finger 3 starts dissolving at 0.04 and finger 0 at 0.25, each 0.07 apart.
                    double a = 0.04 + 0.07 * (3 - i); // the reverse order
                    gr = 1.0 - ss((dis - a) / 0.22);
                    lob = out(dis, a + 0.12, 1.2);
                }
                double sway = lt < f.form() ? 0.0 : 1.6 * Math.sin(w * (ti - 0.22 * i));
                Vector3d h = sd.heads[i];
                Matrix4f fg = new Matrix4f(g)
                        .translate((float) h.x, (float) h.y, (float) h.z)
                        .rotateZ((float) Math.toRadians(sx * sway));

                int q = grown(gr, SEGS_FINGER) * RADIAL;
                if (q > 0) out.add(new Piece(sd.tubes[i], new Matrix4f(fg), q));

                if (lob > 0.001) out.add(new Piece(sd.knobs[i],
                        new Matrix4f(fg).scale((float) Math.max(1e-4, lob)), sd.knobs[i].quads()));
            }
        }
        return out;
    }

    /**
     * Submits this frame's pieces as one special render node under the stack's
     * current pose.
     */
    public static void submit(Frame f, PoseStack stack, SubmitNodeCollector tasks, double distanceSq) {
        if (f == null || !ReiatsuShaderClient.isActive()) return;

        List<Piece> pieces = pieces(f);
        if (pieces.isEmpty()) return;
        // A copy, so later pushes and pops on the stack don't change this node's pose.
        PoseStack.Pose pose = stack.last().copy();
        ReiatsuMaterialState material = ReiatsuMaterialState.resolve(
                ReiatsuReduxRouting.ZOMBIE_VFX, f.look().profile(), f.look().palette());
        // An output colour texture override selects the GUI context. Otherwise the node is drawn
        // as world geometry.
        ReiatsuRenderContext context = RenderSystem.outputColorTextureOverride != null
                ? ReiatsuRenderContext.GUI : ReiatsuRenderContext.WORLD;
        tasks.order(ORDER).submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY,
                new ReiatsuSubmitNode(pose, OPAQUE_MASK, material, context,
                        (p, buffer) -> {
                            for (Piece piece : pieces) {
                                // Positions are scaled by 1/16; the normal matrix skips the scale.
                                Matrix4f m = new Matrix4f(p.pose()).scale(1.0F / 16).mul(piece.transform());
                                Matrix3f n = new Matrix4f(p.pose()).mul(piece.transform()).normal(new Matrix3f());
                                // Only the first quads() quads are drawn.
                                int floats = piece.quads() * 12;
                                float[] pos = piece.mesh().pos(), nor = piece.mesh().nor();
                                // emit takes whole arrays, so a partially grown piece is passed as
                                // a trimmed copy of its leading floats.
                                if (floats < pos.length) {
                                    pos = Arrays.copyOf(pos, floats);
                                    nor = Arrays.copyOf(nor, floats);
                                }
                                UnderbellyRings.emit(buffer, m, n, pos, nor);
                            }
                        }, distanceSq, "zombie_bones", ReiatsuSparkleEmitter.none(), ReiatsuLightSource.origin(), ReiatsuLightAnchor.none()));
    }

    /** One arm's meshes and anchors; {@code sx} is 1 for the right side, -1 for the left. */
    static final class Side {
        final int sx;
        Mesh arm, barb, cap;
        Vector3d capAt; // the arm's start, where the cap sits
        Vector3d barbBase; // fixed point of the barb's scale
        double capR; // the arm's radius at its start

        /**
         * Per finger, parallel to {@link VollstandigCutscene.Bones#fingers()}: the head
         * position, the tube relative to it and the knob.
         */
        Vector3d[] heads;
        Mesh[] tubes;
        Mesh[] knobs;

        Side(int sx) {
            this.sx = sx;
        }
    }

    /**
     * Both sides' meshes for one set of bones.
     */
    static final class Meshes {
        final VollstandigCutscene.Bones key;
        final Side right, left;

        Meshes(VollstandigCutscene.Bones b) {
            key = b;
            right = side(b, 1);
            left = side(b, -1);
        }
    }

    private static volatile Meshes meshes;

    /** The mesh set for these bones, rebuilt only when the bones change. */
    static Meshes meshes(VollstandigCutscene.Bones b) {
        Meshes m = meshes;
        // A single cached set, matched by identity. An equal but different Bones instance causes a
        // rebuild. Reading the field into a local once keeps the check and the return on the same
        // set.
        if (m == null || m.key != b) meshes = m = new Meshes(b);
        return m;
    }

    /**
     * Radius along each tube as a fraction of its base radius.
     */
    static final DoubleUnaryOperator PROFILE_ARM =
            s -> Math.pow(1.0 - s, 0.5) * (0.85 + 0.35 * Math.sin(Math.PI * s));
    static final DoubleUnaryOperator PROFILE_FINGER =
            s -> Math.pow(1.0 - s, 0.6) * (1.0 + 0.25 * Math.sin(Math.PI * s));
    static final DoubleUnaryOperator PROFILE_BARB = s -> Math.pow(1.0 - s, 0.8);

    /** The largest distance of any arm or finger point from the root, in pixels. */
    static double reach(VollstandigCutscene.Bones W) {
        double rx = W.root()[0], ry = W.root()[1], reach = 0;
        List<double[][]> all = new ArrayList<>();
        all.add(W.arm().pts());
        for (VollstandigCutscene.Finger f : W.fingers()) all.add(f.pts());
        for (double[][] pts : all)
            for (double[] p : pts)
                reach = Math.max(reach, Math.hypot(p[0] - rx, p[1] - ry));
        return reach;
    }

    /** One contour point, mapped: (rx - x)*k mirrored to the side, (ry - y)*k up, and Z curled by distance from the root. */
    static Vector3d at(VollstandigCutscene.Bones W, int sx, double reach, double x, double y) {
        double rx = W.root()[0], ry = W.root()[1], k = W.k();
        double d = Math.hypot(x - rx, y - ry);
        // Y is flipped because contour y grows downward. Z is curl × (d / reach)², which is 0 at
        // the root and curl at the farthest point.
        return new Vector3d(sx * (rx - x) * k, (ry - y) * k, W.curl() * Math.pow(d / reach, 2));
    }

    /**
     * Builds one side's arm, cap, barb and finger meshes.
     */
    static Side side(VollstandigCutscene.Bones W, int sx) {
        Side sd = new Side(sx);
        double k = W.k();
        double reach = reach(W);

        VollstandigCutscene.Arm A = W.arm();
        List<Vector3d> armPts = new ArrayList<>();
        for (double[] p : A.pts()) armPts.add(at(W, sx, reach, p[0], p[1]));
        sd.arm = taperTube(armPts, A.rPx() * k, PROFILE_ARM, SEGS_ARM);

        // The cap sits at the arm's start with the arm's radius there.
        Curve armCurve = new Curve(armPts);
        sd.capAt = armCurve.pointAt(0);
        // The profile at s = 0 is 1 × 0.85, so the cap radius is 0.85 × rPx × k.
        sd.capR = A.rPx() * k * PROFILE_ARM.applyAsDouble(0);
        sd.cap = sphere(8, 6);

        // The barb runs from a point on the arm, bent slightly upward, to its tip.
        Vector3d from = armCurve.pointAt(A.barbAt());
        Vector3d to = at(W, sx, reach, A.barbTo()[0], A.barbTo()[1]);
        Vector3d mid = new Vector3d(from).lerp(to, 0.55).add(0, 0.15, 0);
        sd.barbBase = from;
        sd.barb = taperTube(List.of(from, mid, to), A.barbRPx() * k, PROFILE_BARB, SEGS_BARB);

        int n = W.fingers().size();
        sd.heads = new Vector3d[n];
        sd.tubes = new Mesh[n];
        sd.knobs = new Mesh[n];
        for (int i = 0; i < n; i++) {
            VollstandigCutscene.Finger F = W.fingers().get(i);
            Vector3d head = at(W, sx, reach, F.centre()[0], F.centre()[1]);
            double fr = F.sr() * k;

            // Finger tube, relative to its head.
            List<Vector3d> pts = new ArrayList<>();
            // The tube is relative to its head, so the finger's rotateZ in pieces turns it about
            // the head.
            for (double[] p : F.pts()) pts.add(at(W, sx, reach, p[0], p[1]).sub(head));
            sd.heads[i] = head;
            sd.tubes[i] = taperTube(pts, fr, PROFILE_FINGER, SEGS_FINGER);

            // Knob: the scaled head outline extruded into a bevelled slab.
            sd.knobs[i] = headMesh(headOutline(W, sx, reach, F, head), W.inset() * k * W.headScale(), fr);
        }
        return sd;
    }

    /**
     * The finger's head outline, scaled by headScale about the finger's first point,
     * mapped and taken relative to {@code head}, as XY pairs.
     */
    static double[][] headOutline(VollstandigCutscene.Bones W, int sx, double reach,
                                  VollstandigCutscene.Finger F, Vector3d head) {
        double nx = F.pts()[0][0], ny = F.pts()[0][1];
        double hs = W.headScale();
        double[][] out = new double[F.head().length][];
        for (int j = 0; j < out.length; j++) {
            double[] p = F.head()[j];
            Vector3d v = at(W, sx, reach, nx + (p[0] - nx) * hs, ny + (p[1] - ny) * hs).sub(head);
            out[j] = new double[]{v.x, v.y};
        }
        return out;
    }

    /**
     * A centripetal Catmull-Rom spline through the points, with an arc-length table
     * for even spacing and parallel-transported frames.
     */
    static final class Curve {
        final Vector3d[] p;
        final double[] lengths;

        Curve(List<Vector3d> pts) {
            p = pts.toArray(new Vector3d[0]);
            // Cumulative arc length at evenly spaced parameter values.
            lengths = new double[ARC_DIVISIONS + 1];
            Vector3d last = point(0), cur;
            double sum = 0;
            for (int i = 1; i <= ARC_DIVISIONS; i++) {
                cur = point(i / (double) ARC_DIVISIONS);
                sum += cur.distance(last);
                lengths[i] = sum;
                last = cur;
            }
        }

        Vector3d point(double t) {
            int l = p.length;
            double pp = (l - 1) * t;
            int i = (int) Math.floor(pp);
            double w = pp - i;

            // At t = 1 the index lands on the last point, which has no successor. Stepping back
            // one span with w = 1 gives the same point and keeps p[i + 1] in range. Curves
            // therefore need at least two points.
            if (w == 0 && i == l - 1) {
                i = l - 2;
                w = 1;
            }

            // Past either end, a phantom point mirrors the neighbour about the end point, so the
            // curve still reaches the end points.
            Vector3d p0 = i > 0 ? p[i - 1] : new Vector3d(p[0]).sub(p[1]).add(p[0]);
            Vector3d p1 = p[i], p2 = p[i + 1];
            Vector3d p3 = (i + 2 < l) ? p[i + 2] : new Vector3d(p[l - 1]).sub(p[l - 2]).add(p[l - 1]);

            // Centripetal parameterisation: each knot interval is the square root of the distance,
            // taken as the fourth root of the squared distance.
            double dt0 = Math.pow(p0.distanceSquared(p1), 0.25);
            double dt1 = Math.pow(p1.distanceSquared(p2), 0.25);
            double dt2 = Math.pow(p2.distanceSquared(p3), 0.25);

            // Coincident points would give a zero knot interval and divide by zero in cubic. A
            // zero middle span uses 1, and zero outer spans copy the middle one.
            if (dt1 < 0.0001) dt1 = 1;
            if (dt0 < 0.0001) dt0 = dt1;
            if (dt2 < 0.0001) dt2 = dt1;
            return new Vector3d(cubic(p0.x, p1.x, p2.x, p3.x, dt0, dt1, dt2, w),
                    cubic(p0.y, p1.y, p2.y, p3.y, dt0, dt1, dt2, w),
                    cubic(p0.z, p1.z, p2.z, p3.z, dt0, dt1, dt2, w));
        }

        private static double cubic(double x0, double x1, double x2, double x3,
                                    double dt0, double dt1, double dt2, double w) {
            double t1 = (x1 - x0) / dt0 - (x2 - x0) / (dt0 + dt1) + (x2 - x1) / dt1;
            double t2 = (x2 - x1) / dt1 - (x3 - x1) / (dt1 + dt2) + (x3 - x2) / dt2;
            // Rescales the tangents from knot time to the unit span w in [0, 1], the form the
            // Hermite coefficients below expect.
            t1 *= dt1;
            t2 *= dt1;
            double c0 = x1;
            double c1 = t1;
            // With these coefficients, w = 0 gives x1 and w = 1 gives x2.
            double c2 = -3 * x1 + 3 * x2 - 2 * t1 - t2;
            double c3 = 2 * x1 - 2 * x2 + t1 + t2;
            return c0 + c1 * w + c2 * w * w + c3 * w * w * w;
        }

        /**
         * Maps the target arc ratio to the parameter space of the curve. If the target 
         * matches a precomputed node, it returns that fraction directly. Otherwise, 
         * it identifies the lower-bound segment via binary search and linearly 
         * interpolates the remainder to maintain constant velocity across the span.
         */
        double uToT(double u) {
            // Needs u in [0, 1]. Below 0 the search ends with high = -1, and above 1 it ends on
            // the last entry, whose successor is out of range. Example: total length 10 and u =
            // 0.5 give target 5. With lengths[99] = 4.9 and lengths[100] = 5.1, the result is (99
            // + 0.5) / 200 = 0.4975.
            int il = lengths.length;
            double target = u * lengths[il - 1];
            int low = 0, high = il - 1, i;
            while (low <= high) {
                i = low + (high - low) / 2;
                final double c = lengths[i] - target;
                if (c < 0) low = i + 1;
                else if (c > 0) high = i - 1;
                else {
                    high = i;
                    break;
                }
            }
            // When the search ends without a match, high is the last entry below the target, so
            // the target lies between lengths[i] and lengths[i + 1].
            i = high;
            if (lengths[i] == target) return (double) i / (il - 1);

            final double before = lengths[i], after = lengths[i + 1];
            return (i + (target - before) / (after - before)) / (il - 1);
        }

        Vector3d pointAt(double u) {
            return point(uToT(u));
        }

        Vector3d tangentAt(double u) {
            double t = uToT(u);
            // Central difference of ±1e-4 in t, clamped to [0, 1], so it is one-sided at the ends.
            double t1 = Math.max(0.0, t - 1e-4);
            double t2 = Math.min(1.0, t + 1e-4);
            return point(t2).sub(point(t1)).normalize();
        }

        /** Normals and binormals at segs + 1 evenly spaced points, by parallel transport. */
        Vector3d[][] frenet(int segs) {
            Vector3d[] tangents = new Vector3d[segs + 1], normals = new Vector3d[segs + 1], binormals = new Vector3d[segs + 1];
            for (int i = 0; i <= segs; i++) tangents[i] = tangentAt((double) i / segs);
            Vector3d t0 = tangents[0];
            // Start from the axis least aligned with the first tangent.
            Vector3d normal = new Vector3d();
            double min = Double.MAX_VALUE, tx = Math.abs(t0.x), ty = Math.abs(t0.y), tz = Math.abs(t0.z);
            // Comparisons use <=, so on a tie the later axis wins, with z before y before x.
            if (tx <= min) {
                min = tx;
                normal.set(1, 0, 0);
            }

            if (ty <= min) {
                min = ty;
                normal.set(0, 1, 0);
            }

            if (tz <= min) normal.set(0, 0, 1);
            Vector3d vec = new Vector3d(t0).cross(normal).normalize();
            // t0 × (t0 × axis) is perpendicular to the first tangent. It starts the transported
            // frame.
            normals[0] = new Vector3d(t0).cross(vec);
            binormals[0] = new Vector3d(t0).cross(normals[0]);

            for (int i = 1; i <= segs; i++) {
                normals[i] = new Vector3d(normals[i - 1]);
                vec = new Vector3d(tangents[i - 1]).cross(tangents[i]);
                // Consecutive tangents that are parallel have no rotation axis, so the previous
                // normal is carried over unchanged.
                if (vec.length() > EPSILON) {
                    vec.normalize();
                    double theta = Math.acos(Math.clamp(tangents[i - 1].dot(tangents[i]), -1.0, 1.0));
                    normals[i].rotateAxis(theta, vec.x, vec.y, vec.z);
                }

                binormals[i] = new Vector3d(tangents[i]).cross(normals[i]);
            }
            return new Vector3d[][]{normals, binormals};
        }
    }

    private static final double EPSILON = Math.ulp(1.0);

    static Mesh taperTube(List<Vector3d> pts, double r0, DoubleUnaryOperator profile, int segs) {
        Curve curve = new Curve(pts);
        Vector3d[][] frames = curve.frenet(segs);
        // Each ring repeats its first vertex at j = RADIAL, at angle 2π. Quads can then use j + 1
        // without wrapping around.
        int ring = RADIAL + 1;
        double[][] vp = new double[(segs + 1) * ring][];
        double[][] vn = new double[vp.length][];

        for (int i = 0; i <= segs; i++) {
            double s = (double) i / segs, r = r0 * profile.applyAsDouble(s);
            Vector3d P = curve.pointAt(s), N = frames[0][i], B = frames[1][i];
            for (int j = 0; j <= RADIAL; j++) {
                double a = (double) j / RADIAL * Math.PI * 2, c = Math.cos(a), sn = Math.sin(a);
                double dx = N.x * c + B.x * sn, dy = N.y * c + B.y * sn, dz = N.z * c + B.z * sn;
                vp[i * ring + j] = new double[]{P.x + dx * r, P.y + dy * r, P.z + dz * r};
                vn[i * ring + j] = new double[]{dx, dy, dz};
            }
        }

        float[] pos = new float[segs * RADIAL * 12], nor = new float[pos.length];
        int o = 0;
        for (int i = 0; i < segs; i++)
            for (int j = 0; j < RADIAL; j++) {
                int a = i * ring + j, b = a + ring;
                // Quads are written segment by segment from the tube's start. This is why drawing
                // only the first grown(...) * RADIAL quads shows the tube growing along its
                // length.
                for (int v : new int[]{a, b, b + 1, a + 1}) o = put(pos, nor, o, vp[v], vn[v]);
            }
        return new Mesh(pos, nor);
    }

    static Mesh sphere(int ws, int hs) {
        double[][][] grid = new double[hs + 1][ws + 1][];
        for (int iy = 0; iy <= hs; iy++) {
            double v = iy / (double) hs;
            for (int ix = 0; ix <= ws; ix++) {
                double u = ix / (double) ws;
                // Unit sphere, so each position is also its own normal. Size is applied by the
                // piece transform, and 8 × 6 gives 48 quads.
                grid[iy][ix] = new double[]{-Math.cos(u * Math.PI * 2) * Math.sin(v * Math.PI),
                        Math.cos(v * Math.PI), Math.sin(u * Math.PI * 2) * Math.sin(v * Math.PI)};
            }
        }

        float[] pos = new float[hs * ws * 12], nor = new float[pos.length];
        int o = 0;
        for (int iy = 0; iy < hs; iy++)
            for (int ix = 0; ix < ws; ix++) {
                double[] tl = grid[iy][ix + 1], tr = grid[iy][ix];
                double[] bl = grid[iy + 1][ix], br = grid[iy + 1][ix + 1];
                // Pole rows collapse to triangles.
                double[][] q;
                // The rows at the poles collapse to a point, so one vertex is repeated and the
                // quad is a triangle.
                if (iy == 0) q = new double[][]{tr, bl, br, br};
                else if (iy == hs - 1) q = new double[][]{tl, tr, br, br};
                else q = new double[][]{tl, tr, bl, br};
                for (double[] vq : q) o = put(pos, nor, o, vq, vq);
            }
        return new Mesh(pos, nor);
    }

    /**
     * Extrudes the outline into a slab of depth KN_SLAB_DEPTH * r, centred on z = 0,
     * with a bevel of KN_SLAB_BEVEL * r on both faces that grows the rim by
     * {@code bevelSize}.
     */
    static Mesh headMesh(double[][] outline, double bevelSize, double r) {
        double depth = KN_SLAB_DEPTH * r, bt = KN_SLAB_BEVEL * r;
        List<double[]> contour = new ArrayList<>(List.of(outline));
        // The contour is made clockwise (negative area) so the left-hand offsets in bevelVec point
        // away from the interior and the rim grows outward. A zero-area contour is reversed too.
        if (area(contour) >= 0) Collections.reverse(contour);
        int n = contour.size();
        double[][] move = new double[n][];
        for (int i = 0; i < n; i++)
            move[i] = bevelVec(contour.get(i), contour.get((i + n - 1) % n), contour.get((i + 1) % n));
        // Example for r = 1: depth 1.2 and bevel 0.45 give layer z values -1.05, -0.6, 0.6 and
        // 1.05 after centring. The rim widens by bevelSize only on the two middle layers.
        double[] zs = new double[]{-bt, 0, depth, depth + bt}, grow = new double[]{0, bevelSize, bevelSize, 0};
        double[][][] layer = new double[4][n][];
        for (int s = 0; s < 4; s++)
            for (int i = 0; i < n; i++) {
                double[] c = contour.get(i);
                layer[s][i] = new double[]{c[0] + move[i][0] * grow[s], c[1] + move[i][1] * grow[s], zs[s] - depth / 2};
            }

        List<int[]> faces = triangulate(contour);
        List<double[][]> tris = new ArrayList<>();
        // The triangles are clockwise like the contour, so the back face keeps their order to face
        // -z, and the front face takes the reversed index order to face +z.
        for (int[] f : faces) tris.add(new double[][]{layer[0][f[0]], layer[0][f[1]], layer[0][f[2]]});
        for (int[] f : faces) tris.add(new double[][]{layer[3][f[2]], layer[3][f[1]], layer[3][f[0]]});
        // Side walls: three bands between the four layers, each edge split into two triangles.
        for (int i = n - 1; i >= 0; i--) {
            int j = i, k = (i - 1 < 0) ? (n - 1) : (i - 1);
            for (int s = 0; s < 3; s++) {
                double[] a = layer[s][j], b = layer[s][k], c = layer[s + 1][k], d = layer[s + 1][j];
                tris.add(new double[][]{a, b, d});
                tris.add(new double[][]{b, c, d});
            }
        }

        // Each triangle is stored as a degenerate quad.
        float[] pos = new float[tris.size() * 12], nor = new float[pos.length];
        int o = 0;
        for (double[][] t : tris) {
            double[] nn = faceNormal(t[0], t[1], t[2]);
            // The third vertex is repeated to fill the quad slot. Each triangle has a single flat
            // normal.
            for (double[] v : new double[][]{t[0], t[1], t[2], t[2]}) o = put(pos, nor, o, v, nn);
        }
        return new Mesh(pos, nor);
    }

    // ---- polygon maths ----
    public static double area(List<double[]> c) {
        double a = 0;
        int p = c.size() - 1;
        for (int q = 0; q < c.size(); p = q++)
            a += c.get(p)[0] * c.get(q)[1] - c.get(q)[0] * c.get(p)[1];
        return a * 0.5;
    }

    public static double[] bevelVec(double[] pt, double[] prev, double[] next) {
        double vpx = pt[0] - prev[0], vpy = pt[1] - prev[1], vnx = next[0] - pt[0], vny = next[1] - pt[1];
        double vpl2 = vpx * vpx + vpy * vpy, collinear = vpx * vny - vpy * vnx, vtx, vty, shrink;

        if (Math.abs(collinear) > EPSILON) {
            double vpl = Math.sqrt(vpl2), vnl = Math.sqrt(vnx * vnx + vny * vny);
            double psx = prev[0] - vpy / vpl, psy = prev[1] + vpx / vpl;
            double nsx = next[0] - vny / vnl, nsy = next[1] + vnx / vnl;
            double sf = ((nsx - psx) * vny - (nsy - psy) * vnx) / (vpx * vny - vpy * vnx);
            vtx = psx + vpx * sf - pt[0];
            vty = psy + vpy * sf - pt[1];

            double l2 = vtx * vtx + vty * vty;
            // The miter offset stays as it is while its length is at most √2. Beyond that it is
            // rescaled to length √2, so sharp corners don't spike.
            if (l2 <= 2.0) return new double[]{vtx, vty};
            shrink = Math.sqrt(l2 / 2.0);
        } else {
            // Collinear edges. If they run the same way, the offset is the unit left normal. If
            // the outline doubles back, it is the edge direction at length √2.
            boolean same = (vpx > EPSILON) ? (vnx > EPSILON) : (vpx < -EPSILON) ? (vnx < -EPSILON) : Math.signum(vpy) == Math.signum(vny);
            if (same) {
                vtx = -vpy;
                vty = vpx;
                shrink = Math.sqrt(vpl2);
            } else {
                vtx = vpx;
                vty = vpy;
                shrink = Math.sqrt(vpl2 / 2.0);
            }
        }

        return new double[]{vtx / shrink, vty / shrink};
    }

    /** Ear-clipping triangulation of a simple polygon, as index triples. */
    public static List<int[]> triangulate(List<double[]> c) {
        List<Integer> idx = new ArrayList<>();
        for (int i = 0; i < c.size(); i++) idx.add(i);
        double sign = Math.signum(area(c));
        List<int[]> out = new ArrayList<>();

        for (int guard = 0; idx.size() > 3 && guard++ < 10000; ) {
            boolean clipped = false;
            for (int i = 0; i < idx.size(); i++) {
                int a = idx.get((i + idx.size() - 1) % idx.size()), b = idx.get(i), d = idx.get((i + 1) % idx.size());
                double[] A = c.get(a), B = c.get(b), D = c.get(d);
                double cross = (B[0] - A[0]) * (D[1] - B[1]) - (B[1] - A[1]) * (D[0] - B[0]);
                // Reflex and near-degenerate corners are skipped. Multiplying by the area's sign
                // makes the test work for either winding.
                if (cross * sign <= +1e-12) continue;
                boolean empty = true;
                for (int q : idx) {
                    if (q == a || q == b || q == d) continue;
                    if (inTriangle(c.get(q), A, B, D)) {
                        empty = false;
                        break;
                    }
                }
                if (!empty) continue;
                out.add(new int[]{a, b, d});
                idx.remove(i);
                clipped = true;
                break;
            }
            // No ear found: clip the first vertex anyway so the loop ends.
            if (!clipped) {
                out.add(new int[]{idx.get(idx.size() - 1), idx.get(0), idx.get(1)});
                idx.remove(0);
            }
        }

        if (idx.size() == 3) out.add(new int[]{idx.get(0), idx.get(1), idx.get(2)});
        return out;
    }

    private static boolean inTriangle(double[] p, double[] a, double[] b, double[] c) {
        double d1 = (p[0] - b[0]) * (a[1] - b[1]) - (a[0] - b[0]) * (p[1] - b[1]);
        double d2 = (p[0] - c[0]) * (b[1] - c[1]) - (b[0] - c[0]) * (p[1] - c[1]);
        double d3 = (p[0] - a[0]) * (c[1] - a[1]) - (c[0] - a[0]) * (p[1] - a[1]);
        boolean neg = d1 < 0 || d2 < 0 || d3 < 0, pos = d1 > 0 || d2 > 0 || d3 > 0;
        // Points on an edge count as inside, so a vertex touching a candidate ear, including a
        // duplicate, blocks it.
        return !(neg && pos);
    }

    public static double[] faceNormal(double[] a, double[] b, double[] c) {
        double cbx = c[0] - b[0], cby = c[1] - b[1], cbz = c[2] - b[2];
        double abx = a[0] - b[0], aby = a[1] - b[1], abz = a[2] - b[2];
        // (c - b) × (a - b) equals (b - a) × (c - a), so counter-clockwise triangles face toward
        // the viewer. A degenerate triangle falls back to +z.
        double x = cby * abz - cbz * aby, y = cbz * abx - cbx * abz, z = cbx * aby - cby * abx;
        double l = Math.sqrt(x * x + y * y + z * z);
        return l > 0 ? new double[]{x / l, y / l, z / l} : new double[]{0, 0, 1};
    }

    private static int put(float[] pos, float[] nor, int o, double[] p, double[] n) {
        pos[o] = (float) p[0];
        pos[o + 1] = (float) p[1];
        pos[o + 2] = (float) p[2];
        nor[o] = (float) n[0];
        nor[o + 1] = (float) n[1];
        nor[o + 2] = (float) n[2];
        // Returns the offset after the three floats just written.
        return o + 3;
    }
}
