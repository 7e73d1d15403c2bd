package net.mcreator.bleachcraft.client.deathdealing;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;

import net.mcreator.bleachcraft.ability.deathdealing.DeathdealingLayout;
import net.mcreator.bleachcraft.ability.deathdealing.GiftBereichTimeline;
import net.mcreator.bleachcraft.client.render.reiatsu.DeathdealingMaterial;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuConsumerRole;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuMaterialState;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderPhases;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderDescriptor;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmitNode;
import net.mcreator.bleachcraft.entity.GiftBereichZoneEntity;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

/**
 * The imprint's orbs (layout {@code HASSHEIN_IMPRINT}). Each orb emerges from an arm disc of the
 * caster (or appears scattered around the caster), rises with acceleration and jerk, then follows
 * a cubic comet curve into its own dome seal node, entering along the node's inward normal.
 * Landing spawns a swelling sphere, a spark burst and twinkle sparks until the seal pops.
 * All geometry is collected into a few CPU batches using shared scratch arrays.
 */
public final class HassheinImprint {

    private HassheinImprint() {
    }

    /** Pixel-to-block scale for the caster model's pixel coordinates. */
    public static final double PX = 0.05859375;
    /** Maximum glitter sparks per frame. */
    static final int GLITTER_CAP = 900;
    static final int ORB_CAP = 64;

    /** Submit order for the orb nodes. */
    static final int ORDER = 45;

    /* ── Frame ───────────────────────────────────────────────────────────────── */

    /**
     * Yaw-rotated local frame at a position: local x runs along the right axis,
     * local z toward the back.
     */
    public static final class Frame {

        public final double x, y, z;
        public final double yaw;
        public final double radius;

        /** Frame using the timeline's dome radius. */
        public Frame(double x, double y, double z, double yawDeg) {
            this(x, y, z, yawDeg, GiftBereichTimeline.radius());
        }

        /** Frame with an explicit radius. */
        public Frame(double x, double y, double z, double yawDeg, double radius) {
            this.radius = radius;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yawDeg;
            double r = Math.toRadians(yawDeg);
            // At yaw 0 the forward axis is +z and the right axis is -x; both axes stay unit length
            // and perpendicular for any yaw.
            this.fx = -Math.sin(r);
            this.fz = Math.cos(r);
            this.rx = -fz;
            this.rz = fx;
        }

        /** Right axis. */
        public final double rx, rz;
        /** Forward axis. */
        public final double fx, fz;

        /** Local offsets → world position ({@code pz} positive = rearward). */
        public void world(double px, double py, double pz, double[] o, int at) {
            // Positive pz runs against the forward axis, so it is subtracted. Height is never
            // rotated.
            o[at] = x + rx * px - fx * pz;
            o[at + 1] = y + py;
            o[at + 2] = z + rz * px - fz * pz;
        }

        /** Local direction → world direction ({@code pz} positive = rearward). */
        public void dir(double px, double py, double pz, double[] o, int at) {
            // Same mapping as world() without the origin, so the result stays unit length when the
            // input is unit length.
            o[at] = rx * px - fx * pz;
            o[at + 1] = py;
            o[at + 2] = rz * px - fz * pz;
        }
    }

    /** Frame at the zone's centre, facing its dome yaw, with its wall radius. */
    public static Frame domeFrame(GiftBereichZoneEntity zone) {
        Vec3 c = zone.centre();
        return new Frame(c.x, c.y, c.z, zone.getDomeYaw(), zone.wallRadius());
    }

    /** World position of a seal node: its unit dir scaled slightly inside the dome radius. */
    public static void sealWorld(Frame dome, int node, double[] out) {
        double[] d = Data.get().nodeDir[node];
        // The 0.985 factor keeps the seal point just inside the wall radius instead of on it.
        double r0 = dome.radius * 0.985;
        dome.world(d[0] * r0, d[1] * r0, d[2] * r0, out, 0);
    }

    public static final class Orbs {

        final Orb[] list;
        /** The caster's frame; emit points and disc rests are local to it. */
        final Frame caster;
        /** Cutscene-relative time after which nothing is drawn. */
        public final double end;
        /** Rest position per arm disc, caster-frame {@code {px, py, pz}}. */
        final double[][] discRest;
        /** Rest position per right-side arm disc, caster-frame. */
        final double[][] discRestRight;

        public Orbs(Frame caster, Frame dome) {
            var D = Data.get();
            this.caster = caster;
            int n = D.base;
            int A = D.ringA;
            // Seal nodes that receive the arm-disc orbs.
            int[] view = {A + 7, A + 8, 6, A + 6, A + 9, A + 5, A + 10};
            var out = new ArrayList<Orb>();
            final double px = PX;
            // Only as many discs as both the node list and the configured arm heights allow. Extra
            // entries in either are ignored.
            int discs = Math.min(view.length, D.armYs.length);
            discRest = new double[discs][3];
            double mx = 0, my = 0;
            for (int k = 0; k < discs; k++) {
                // For example, an arm height of 22.6 gives -(5 + (22 - 22.6)) * PX = -4.4 *
                // 0.05859375 ≈ -0.258 blocks.
                discRest[k][0] = -(5 + (22 - D.armYs[k])) * px;
                discRest[k][1] = 1.472607421875;
                discRest[k][2] = 0;
                // Running mean of the rest positions. This is the row centre that the emit points
                // fan out from.
                mx += discRest[k][0] / discs;
                my += discRest[k][1] / discs;
            }
            for (int k = 0; k < discs; k++) {
                // A view node at or past the base count gets no orb from either loop, because the
                // scatter loop below also skips every view node.
                if (view[k] < n) {
                    var o = new Orb();
                    o.node = view[k];
                    o.disc = k;
                    /** Emit point fanned out from the disc row's centre, raised and pushed back. */
                    o.p0[0] = mx + (discRest[k][0] - mx) * D.armFan;
                    o.p0[1] = my + (discRest[k][1] - my) * D.armFan + D.armUp;
                    // The modulo lets armBack be shorter than the disc count; its values then
                    // repeat.
                    o.p0[2] = discRest[k][2] + D.armBack[k % D.armBack.length];
                    o.r0 = D.armR0;
                    o.r = D.armR;
                    o.app = D.form0 + k * D.armStagger;
                    o.emerge = D.armEmerge;
                    o.arc = 0.05;
                    // Lift times are staggered by liftOrder rank, not by disc index, so the discs
                    // leave in the configured order.
                    o.lift = D.lift + D.liftOrder[k % D.liftOrder.length] * D.liftStagger;
                    o.h = hash(k, 501);
                    out.add(o);
                }
            }
            discRestRight = new double[discs][3];
            for (int k = 0; k < discs; k++) {
                discRestRight[k][0] = 0.47651367187500004;
                discRestRight[k][1] = D.armYs[k] * px;
                discRestRight[k][2] = 0;
            }
            /** Remaining nodes: orbs appear scattered around the caster. */
            var around = new ArrayList<Orb>();
            int j = 0;
            for (int node = 0; node < n; node++) {
                boolean inView = false;
                // Linear scan over the small fixed view array.
                for (int v : view) inView |= v == node;
                if (!inView) {
                    var o = new Orb();
                    o.node = node;
                    double a = hash(j, 502) * Math.PI * 2;
                    double rr = lerp(D.aroundR0, D.aroundR1, hash(j, 503));
                    o.app = lerp(D.others0, D.others1, hash(j, 504));
                    o.p0[0] = Math.cos(a) * rr;
                    o.p0[1] = lerp(D.aroundY0, D.aroundY1, hash(j, 505));
                    o.p0[2] = Math.sin(a) * rr;
                    o.r = lerp(D.aroundRad0, D.aroundRad1, hash(j, 506));
                    o.r0 = 0;
                    o.grow = D.grow;
                    // Scattered orbs have no hover phase, so they lift the moment they appear.
                    o.lift = o.app;
                    o.h = hash(j, 507);
                    around.add(o);
                    j++;
                }
            }
            /** The rightmost scattered orbs take over the right-side discs ({@code right_row.count}). */
            var byRight = new ArrayList<>(around);
            // Sorted by local x in descending order. The orbs furthest toward the caster's right
            // axis come first.
            byRight.sort((p, q) -> Double.compare(q.p0[0], p.p0[0]));
            // rightCount defaults to 0, so unless the layout sets it, no scattered orb is turned
            // into a right-side disc orb.
            for (int k = 0; k < Math.min(D.rightCount, Math.min(discs, byRight.size())); k++) {
                var o = byRight.get(k);
                o.disc = k;
                o.side = 1;
                o.r0 = D.armR0;
                o.app = D.form0 + k * D.armStagger;
                o.emerge = D.armEmerge;
                o.arc = D.rightArc;
                o.lift = D.lift + D.rightLiftOrder[k % D.rightLiftOrder.length] * D.liftStagger;
                // grow is zeroed here only because disc orbs never read it: the rise branch of
                // orbAt uses o.r directly when disc >= 0.
                o.grow = 0;
            }
            out.addAll(around);
            double end = 0;
            /** Seal pop times are relative to the seal start; shift them onto the cutscene clock. */
            double sealOffset = GiftBereichTimeline.sealStart() - GiftBereichTimeline.cutsceneStart();
            for (var o : out) {
                // The comet starts no sooner than riseMin after lift. Otherwise it starts at a
                // per-node jittered time between cometStart0 and cometStart1.
                o.c0 = Math.max(o.lift + D.riseMin, D.cometStart0 + (D.cometStart1 - D.cometStart0)
                        * hash(o.node, 508));
                o.land = o.c0 + D.cometLen;
                sealWorld(dome, o.node, o.target);
                double[] d = D.nodeDir[o.node];
                // Stores the node direction turned into world space. orbAt enters the seal along
                // this vector, using -normal * L2 as the last control point.
                dome.dir(d[0], d[1], d[2], o.normal, 0);
                o.pop = sealOffset + D.nodePop[o.node];
                // end is the latest moment anything of this run is visible: either a seal's linger
                // fade or a landing burst, whichever finishes later.
                end = Math.max(end, Math.max(o.pop + D.linger, o.land + D.burstLife));
            }
            list = out.toArray(new Orb[0]);
            this.end = end;
        }

        /** Whether left-side disc {@code k} has been replaced by its orb at t. */
        public boolean discHidden(int k, double t) {
            // Convenience overload for the left side (side 0).
            return discHidden(0, k, t);
        }

        /** Whether disc {@code k} on the given side has been replaced by its orb at t. */
        public boolean discHidden(int side, int k, double t) {
            for (var o : list)
                if (o.disc == k && o.side == side) return t >= o.app;
            return false;
        }

        /** Orbs visible at t: appeared and not yet past their seal pop plus linger. */
        public int alive(double t) {
            var D = Data.get();
            int c = 0;
            // Matches the fade window in add(): a landed orb stays drawn until pop + linger.
            for (var o : list) if (t >= o.app && t < o.pop + D.linger) c++;
            return c;
        }

        public int count() {
            return list.length;
        }
    }

    /* ── Flight ──────────────────────────────────────────────────────────────── */

    /** One flying orb. */
    static final class Orb {

        int node;
        /** Arm disc this orb replaces while flying (-1 = none). */
        int disc = -1;
        /** Disc side: 0 left, 1 right. */
        int side;
        /** Emit point, caster-frame local coordinates. */
        final double[] p0 = new double[3];
        double r0, r, app, emerge, arc, lift, h;
        /** Grow-in time for orbs without a disc. */
        double grow;
        double c0, land, pop;
        final double[] target = new double[3];
        final double[] normal = new double[3];
    }

    /* Scratch buffers, render thread only. */
    private static final double[] SRC = new double[3];
    private static final double[] A = new double[4];
    private static final double[] B = new double[4];
    private static final double[] W = new double[3];

    /**
     * Orb world position and radius at time {@code t} into {@code out[0..3]}: a quadratic arc from
     * {@code src} to the emit point, then a rise with acceleration and jerk, then a cubic comet
     * curve into the seal along its inward normal.
     */
    static void orbAt(Orbs run, Orb o, double t, double[] src, double[] out) {
        Data D = Data.get();
        // Launch speed matching the dip's upward velocity at its end.
        double v0 = D.dip * Math.PI / D.dipLen;
        Frame f = run.caster;
        if (t < o.lift) {
            // Fraction of the emerge phase completed, clamped to [0, 1]. The orb holds at the emit
            // point once x reaches 1.
            double x = Math.clamp((t - o.app) / o.emerge, 0, 1);
            double e = easeOut(x);
            f.world(o.p0[0], o.p0[1], o.p0[2], W, 0);
            // Control point of a quadratic Bézier. It sits midway in x and z and o.arc above the
            // higher end, so the path bows upward.
            double c0 = (src[0] + W[0]) / 2, c1 = Math.max(src[1], W[1]) + o.arc, c2 = (src[2] + W[2]) / 2;
            // Quadratic Bernstein weights. They sum to 1, so the curve starts at src and ends at
            // the emit point.
            double a = (1 - e) * (1 - e), b = 2 * (1 - e) * e, c = e * e;
            out[0] = a * src[0] + b * c0 + c * W[0];
            out[1] = a * src[1] + b * c1 + c * W[1];
            out[2] = a * src[2] + b * c2 + c * W[2];
            /** Small bob that settles out just before lift. */
            double settle = 1 - Math.clamp((t - (o.lift - 0.45)) / 0.45, 0, 1);
            out[1] += 0.025 * Math.sin(2.4 * t + o.h * 6) * x * settle * settle;
            /** Dip right before lift. */
            double d = (t - (o.lift - D.dipLen)) / D.dipLen;
            if (d > 0) out[1] -= D.dip * Math.sin(Math.PI * d);
            // backOut overshoots past 1 near the end, so the radius briefly exceeds r before
            // settling on it.
            out[3] = o.r0 + (o.r - o.r0) * backOut(x);
        } else if (t < o.c0) {
            double k = t - o.lift;
            /** Rise with acceleration and jerk. */
            f.world(o.p0[0], o.p0[1] + v0 * k + 0.5 * D.accel * k * k + D.jerk * k * k * k / 6,
                    o.p0[2], out, 0);
            // Scattered orbs grow in from radius 0 over grow seconds. Disc orbs already reached
            // full radius while emerging.
            out[3] = o.disc >= 0 ? o.r : o.r * easeOut(Math.min(1, (t - o.app) / o.grow));
        } else {
            double K = o.c0 - o.lift;
            // Position where the comet starts.
            f.world(o.p0[0], o.p0[1] + v0 * K + 0.5 * D.accel * K * K + D.jerk * K * K * K / 6, o.p0[2], W, 0);
            // Derivative of the rise polynomial at K. It is passed into s0 so the comet leaves at
            // the rise's speed.
            double vy = v0 + D.accel * K + 0.5 * D.jerk * K * K;   // vertical speed at comet start
            double dx = o.target[0] - W[0], dy = o.target[1] - W[1], dz = o.target[2] - W[2];
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // L1 is the straight-up handle at the start; L2 is the inward handle at the seal. The
            // 0.001 floor keeps s0 finite when the start and the target coincide.
            double L1 = Math.max(0.001, dist * D.cometOut), L2 = dist * D.cometInto;
            double x = Math.min(1, (t - o.c0) / D.cometLen);
            /** Hermite easing of the curve parameter: start speed follows the rise, end speed is land_speed. */
            double s0 = vy * D.cometLen / (3 * L1), s1 = D.landSpeed;
            // Cubic Hermite with fu(0) = 0, fu(1) = 1, slope s0 at the start and slope s1 at the
            // end.
            double fu = -2 * x * x * x + 3 * x * x + s0 * (x * x * x - 2 * x * x + x) + s1 * (x * x * x - x * x);
            // A large s0 can push fu outside [0, 1]. Clamping keeps u on the curve, at the cost of
            // a brief hold at an endpoint.
            double u = Math.clamp(fu, 0, 1), w = 1 - u;
            double b0 = w * w * w, b1 = 3 * w * w * u, b2 = 3 * w * u * u, b3 = u * u * u;
            for (int i = 0; i < 3; i++) {
                double p0 = W[i];
                // Only the vertical component is offset, so the second control point sits L1
                // straight above the comet start.
                double p1 = W[i] + (i == 1 ? L1 : 0);
                double p2 = o.target[i] - o.normal[i] * L2;
                double p3 = o.target[i];
                out[i] = b0 * p0 + b1 * p1 + b2 * p2 + b3 * p3;
            }
            /** Radius grows toward the landing size, easing in. */
            out[3] = o.r + (D.landR - o.r) * x * x * x;
        }
    }

    /** Clears all batches for a new frame. */
    public static void begin() {
        // Chained assignment resets all four vertex arenas. Their arrays are kept for reuse.
        GLITTER.n = TAIL.n = SHELL.n = CORE.n = 0;
        glitterCount = 0;
        pulse = 0;
    }

    /**
     * Adds every live orb of {@code run} at cutscene-relative time {@code t} to the batches.
     * {@code particles} enables the landing bursts and twinkle sparks.
     *
     * @return number of orbs drawn
     */
    public static int add(Orbs run, double t, double[][] leftDiscs, double cx, double cy,
                          double cz, boolean particles) {
        return add(run, t, leftDiscs, null, cx, cy, cz, particles);
    }

    /**
     * As above, with live disc positions per side. Missing side data falls back to that
     * side's rest position.
     */
    public static int add(Orbs run, double t, double[][] leftDiscs, double[][] rightDiscs,
                          double cx, double cy, double cz, boolean particles) {
        Data D = Data.get();
        // Drawing begins half a second before form0 and stops after the run's end.
        if (t < D.form0 - 0.5 || t > run.end) return 0;
        int drawn = 0;
        /** Split the remaining spark budget between landing bursts after reserving the twinkles. */
        int bursting = 0, twinkling = 0;
        for (var o : run.list) {
            if (t >= o.land && t - o.land < D.burstLife) bursting++;
            if (t >= o.land && t < o.pop + D.linger) twinkling++;
        }
        // Each landed orb reserves 8 twinkle sparks; what remains of the cap is split between
        // bursts, at least 4 each and at most burstN. For example, 900 cap, 0 used, 10 twinkling
        // and 4 bursting give (900 - 80)/4 = 205, limited to 36. The floor can exceed the budget,
        // but spark() still enforces the cap.
        int perBurst = bursting == 0 ? 0 : Math.min(D.burstN,
                Math.max(4, (GLITTER_CAP - glitterCount - 8 * twinkling) / bursting));
        for (var o : run.list) {
            if (t < o.app) continue;
            if (t >= o.land) {
                /** Landed: a sphere at the seal, briefly swollen, fading out after the pop. */
                double fade = 1 - Math.clamp((t - o.pop) / D.linger, 0, 1);
                // The landing sphere starts at 1.45 times landR and eases back to landR over 0.25
                // s.
                double k = Math.min(1, (t - o.land) / 0.25);
                double lr = D.landR * (1 + 0.45 * (1 - k) * (1 - k));
                if (fade > 0) {
                    put(CORE, SPHERE, o.target[0], o.target[1], o.target[2], lr, lr, lr, null, fade, cx, cy, cz);
                    put(SHELL, SPHERE, o.target[0], o.target[1], o.target[2], lr * 1.6, lr * 1.6, lr * 1.6, null, fade, cx, cy, cz);
                    drawn++;
                }
                double age = t - o.land;
                /** Landing burst. */
                if (particles && age < D.burstLife) {
                    // The square root makes the burst expand fast at first and slow toward the
                    // end.
                    double reach = D.burstReach * Math.sqrt(age / D.burstLife);
                    for (int k2 = 0; k2 < perBurst; k2++) {
                        double th = hash(o.node, k2, 1) * Math.PI * 2;
                        // acos(2h - 1) spreads the polar angle so the sparks are uniform over the
                        // sphere instead of bunching at the poles.
                        double ph = Math.acos(2 * hash(o.node, k2, 2) - 1);
                        double dd = reach * (0.3 + 0.7 * hash(o.node, k2, 3));
                        spark(o.target[0] + Math.sin(ph) * Math.cos(th) * dd,
                                o.target[1] + Math.cos(ph) * dd,
                                o.target[2] + Math.sin(ph) * Math.sin(th) * dd,
                                (0.6 + 1.2 * hash(o.node, k2, 4)) * 0.3, (1 - age / D.burstLife) * 1.1, cx, cy, cz);
                    }
                }
                /** Twinkle sparks around the landed orb until it fades. */
                if (particles && fade > 0) {
                    for (int k2 = 0; k2 < 8; k2++) {
                        double th = hash(o.node, k2, 11) * Math.PI * 2;
                        double ph = Math.acos(2 * hash(o.node, k2, 12) - 1);
                        double dd = D.landR * (1.2 + 1.4 * hash(o.node, k2, 13));
                        // Negative sine values are cut to 0, so each spark is dark for part of its
                        // own cycle.
                        double tw = Math.max(0, Math.sin(t * (4 + 5 * hash(o.node, k2, 14)) + k2));
                        spark(o.target[0] + Math.sin(ph) * Math.cos(th) * dd, o.target[1] + Math.cos(ph) * dd,
                                o.target[2] + Math.sin(ph) * Math.sin(th) * dd,
                                (0.5 + 0.7 * hash(o.node, k2, 15)) * 0.3, tw * fade, cx, cy, cz);
                    }
                }
                continue;
            }
            /** In flight: the source is the live disc, its rest position, or the emit point. */
            if (o.disc >= 0) {
                double[][] live = o.side == 1 ? rightDiscs : leftDiscs;
                // A live disc position is used only when the array exists, covers this disc and
                // holds an entry. Otherwise the rest position is used.
                if (live != null && o.disc < live.length && live[o.disc] != null) {
                    SRC[0] = live[o.disc][0];
                    SRC[1] = live[o.disc][1];
                    SRC[2] = live[o.disc][2];
                } else {
                    double[] r = (o.side == 1 ? run.discRestRight : run.discRest)[o.disc];
                    run.caster.world(r[0], r[1], r[2], SRC, 0);
                }
            } else run.caster.world(o.p0[0], o.p0[1], o.p0[2], SRC, 0);
            orbAt(run, o, t, SRC, A);
            // The same orb evaluated one 60 Hz frame earlier, so the velocity below is in blocks
            // per second. B is overwritten here while A is kept.
            orbAt(run, o, t - 1.0 / 60, SRC, B);
            double r = A[3];
            double vx = (A[0] - B[0]) * 60, vy = (A[1] - B[1]) * 60, vz = (A[2] - B[2]) * 60;
            double speed = Math.sqrt(vx * vx + vy * vy + vz * vz);
            // Stretch along the velocity when moving fast, keeping the volume.
            double st = 1.0;
            double[] dir = null;
            // Below 0.3 blocks/s no direction is passed and the sphere stays axis-aligned upright.
            if (speed > 0.3) {
                DIR[0] = vx / speed;
                DIR[1] = vy / speed;
                DIR[2] = vz / speed;
                dir = DIR;
                st = 1 + Math.min(D.stretchMax, speed * D.stretchPerSpeed);
            }
            // side² · (r·st) = r³, so the stretched ellipsoid keeps the volume of the unstretched
            // sphere.
            double side = r / Math.sqrt(st);
            put(CORE, SPHERE, A[0], A[1], A[2], side, r * st, side, dir, 1.0, cx, cy, cz);
            put(SHELL, SPHERE, A[0], A[1], A[2], side * 1.55, r * 1.55 * st, side * 1.55, dir, 1.0, cx, cy, cz);
            /** Tail cone pointing against the velocity. */
            if (t > o.lift - 0.05 && speed > 0.05) {
                // DIR is reused as the reversed velocity. This is only sound because put() above
                // already consumed the forward direction.
                DIR[0] = -vx / speed;
                DIR[1] = -vy / speed;
                DIR[2] = -vz / speed;
                double len = Math.min(D.tailMax, r * D.tailSlow + speed * D.tailPerSpeed);
                put(TAIL, CONE, A[0], A[1], A[2], r * D.tailWidth, len, r * D.tailWidth, DIR, 1.0, cx, cy, cz);
            }
            drawn++;
        }
        /** Pulse peaking mid-way through the pulse window. */
        if (t >= D.pulse0 && t < D.pulse1 + 0.3) {
            // The sine of the normalized progress peaks at the window's midpoint. The max lets
            // several runs in one frame share the strongest pulse.
            pulse = Math.max(pulse, Math.sin(Math.min(1, (t - D.pulse0) / (D.pulse1 + 0.3 - D.pulse0)) * Math.PI));
        }
        return drawn;
    }

    /**
     * Sparks swirling in toward the caster's chest between {@code gather0} and
     * {@code gather1}, fading in and out at the ends.
     */
    public static void gather(HassheinCutscene data, Frame caster, double t,
                              double cx, double cy, double cz) {
        // The extra 0.2 s after gather1 is the fade-out tail.
        if (t < data.gather0 || t >= data.gather1 + 0.2) return;
        double chestY = 1.0546875 + data.hoverBlocks(t);
        double fade = Math.min(1, (t - data.gather0) / 0.3)
                * Math.clamp(1 - (t - data.gather1) / 0.2, 0.0, 1.0);
        for (int i = 0; i < 180; i++) {
            double life = 0.9;
            // Each spark loops on a 0.9 s cycle with its own phase offset, so the stream keeps
            // flowing.
            double ph = ((t - data.gather0) / life + hash(i, 201)) % 1;
            double k = ph * ph;   // ease-in: slow to the body, accelerate into it
            double a = hash(i, 202) * 6.283 + ph * 3.5;
            double r = (1 - k) * (1.2 + 1.8 * hash(i, 203));
            caster.world(Math.cos(a) * r, chestY + (hash(i, 204) - 0.5) * 2.2 * (1 - k),
                    Math.sin(a) * r, W, 0);
            spark(W[0], W[1], W[2], (0.04 + 0.05 * hash(i, 205)) * 0.5,
                    Math.sin(ph * Math.PI) * fade, cx, cy, cz);
        }
    }

    /** Adds one glitter sphere unless the cap is reached or it is invisible. */
    private static void spark(double px, double py, double pz, double radius, double alpha,
                              double cx, double cy, double cz) {
        // The cap covers gather, bursts and twinkles together. Sparks past it in the frame are
        // dropped silently.
        if (glitterCount >= GLITTER_CAP || alpha <= 0.004) return;
        ++glitterCount;
        put(GLITTER, SPARK, px, py, pz, radius, radius, radius, null, alpha, cx, cy, cz);
    }

    private static final ReiatsuShaderDescriptor ORB_DESCRIPTOR = new ReiatsuShaderDescriptor(
            ReiatsuShaderDescriptor.ColorSource.FIXED,
            ReiatsuShaderDescriptor.SurfaceMode.ADDITIVE_OVERLAY,
            true, false,
            true, 1, 0, 2.5F, 0,
            ReiatsuShaderDescriptor.OutlineMode.INTERNAL, 0,
            ReiatsuShaderDescriptor.DepthPolicy.TEST_ONLY,
            0xD41ACB,
            ReiatsuConsumerRole.GENERIC);

    /** Vertex arena: position, uv, normal and alpha per vertex (9 floats). */
    static final class Batch {

        float[] v = new float[0x9000];
        int n;

        void ensure(int more) {
            // Grows by doubling, or to the exact need if that is larger, so repeated appends cost
            // amortized constant time.
            if ((n + more) * 9 > v.length) v = java.util.Arrays.copyOf(v, Math.max(v.length * 2, (n + more) * 9));
        }

        void emit(VertexConsumer consumer) {
            for (int i = 0; i < n; ++i) {
                int o = i * 9;
                int alpha = Math.round(Math.clamp(v[o + 8], 0, 1) * 255);
                // Alpha goes in the top byte over white RGB. The light value is fixed, so it
                // ignores world light.
                consumer.addVertex(v[o], v[o + 1], v[o + 2], (alpha << 24) | 0x00FFFFFF,
                        v[o + 3], v[o + 4], OverlayTexture.NO_OVERLAY, 0x00F000F0,
                        v[o + 5], v[o + 6], v[o + 7]);
            }
        }
    }

    public static void submit(SubmitNodeCollector collector, PoseStack.Pose pose, float time,
                              float[] reiatsu, double distanceSq) {
        var D = Data.get();
        float[] hot = DeathdealingLook.tint(D.hot, reiatsu);
        int hotRgb = rgb(hot);
        ReiatsuMaterialState state = new ReiatsuMaterialState(ORB_DESCRIPTOR,
                ReiatsuProfileSnapshot.parityColor(hotRgb),
                hot[0], hot[1], hot[2]);
        // Only the core pass receives the pulse; the other passes send 0.
        node(collector, pose, CORE, 0, (float) pulse, time, hot, reiatsu, state, distanceSq, "hasshein_orb_core");
        node(collector, pose, SHELL, 1, 0, time, hot, reiatsu, state, distanceSq, "hasshein_orb_shell");
        node(collector, pose, TAIL, 2, 0, time, hot, reiatsu, state, distanceSq, "hasshein_orb_tail");
        node(collector, pose, GLITTER, 0, 0, time, hot, reiatsu, state, distanceSq, "hasshein_glitter");
    }

    private static void node(SubmitNodeCollector collector, PoseStack.Pose pose, Batch batch,
                             float pass, float pulseK, float time, float[] hot, float[] reiatsu,
                             ReiatsuMaterialState state, double distanceSq, String key) {
        // Empty batches are not submitted at all.
        if (batch.n == 0) return;
        Data D = Data.get();
        DeathdealingMaterial material = DeathdealingMaterial.builder(DeathdealingMaterial.Block.POISON,
                        (p, consumer) -> batch.emit(consumer))
                .set(0, time, 1, 9, 0).set(1, 0, 0, 0, 1).set(2, 0, 1, 0, 1)
                .rgb(3, reiatsu, 1).rgb(6, hot, 1).rgb(8, D.core, 1).set(9, pass, pulseK, 0, 0)
                .set(11, 1, 1, 0, 0).captures(true).build();
        collector.order(ORDER).submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY,
                new ReiatsuSubmitNode(pose, DeathdealingMaterial.PIXEL_ATLAS, state,
                        ReiatsuRenderContext.WORLD, material, distanceSq, key));
    }

    /* ── Tuning, read once from the layout JSON ──────────────────────────────── */

    static final class Data {

        /**
         * volatile is required for the double-checked locking in get(): a reader must never see a
         * partly built Data.
         */
        private static volatile Data instance;
        // Timing in cutscene-relative seconds.
        final double form0, pulse0, pulse1;
        final double lift, others0, others1, imprint, discsBack;
        final double landR, linger;
        final double[] armBack;
        final double[] armYs;
        final float[] hot, core;
        final int[] liftOrder;
        final double armUp, armFan;
        final double armR0, armR, armStagger, armEmerge, liftStagger;
        final double aroundR0, aroundR1, aroundY0, aroundY1, aroundRad0, aroundRad1;
        final double grow, accel, jerk, dip, dipLen, cometStart0, cometStart1, cometLen, cometOut, cometInto, landSpeed, riseMin;
        final int rightCount;
        final double rightArc;
        final int[] rightLiftOrder;
        final double tailSlow, tailPerSpeed, tailMax, tailWidth;
        final double stretchPerSpeed, stretchMax;
        final int burstN;
        final double burstReach, burstLife;
        final double[][] nodeDir;
        final double[] nodePop;
        final int base, ringA;

        private Data() {
            var I = DeathdealingLayout.get("HASSHEIN_IMPRINT");
            var f = HassheinCutscene.arr(I, "form", 10.75, 12.0);
            var p = HassheinCutscene.arr(I, "pulse", 12.85, 13.35);
            var o = HassheinCutscene.arr(I, "others", 13.0, 14.0);
            form0 = f[0];
            pulse0 = p[0];
            pulse1 = p[1];
            lift = HassheinCutscene.num(I, "lift", 13.35);
            others0 = o[0];
            others1 = o[1];
            imprint = HassheinCutscene.num(I, "imprint", 19.75);
            discsBack = HassheinCutscene.num(I, "discs_back", 0.6);
            landR = HassheinCutscene.num(I, "land_r", 3.0);
            linger = HassheinCutscene.num(I, "linger", 0.35);
            var R = HassheinCutscene.obj(I, "arm_row");
            armBack = HassheinCutscene.arr(R, "back", 0.25, 0.75, 0.45, 1.05, 0.30, 0.85, 0.55);
            var lo = HassheinCutscene.arr(R, "lift_order", 3, 0, 5, 1, 6, 2, 4);
            liftOrder = new int[lo.length];
            // JSON numbers are rounded to int indices. Values outside the disc range would yield
            // lift ranks beyond the intended stagger.
            for (int i = 0; i < lo.length; i++) liftOrder[i] = (int) Math.round(lo[i]);
            armUp = HassheinCutscene.num(R, "up", 0.1);
            armFan = HassheinCutscene.num(R, "fan", 3.2);
            armR0 = HassheinCutscene.num(R, "r0", 0.035);
            armR = HassheinCutscene.num(R, "r", 0.075);
            armStagger = HassheinCutscene.num(R, "stagger", 0.14);
            armEmerge = HassheinCutscene.num(R, "emerge", 1.1);
            liftStagger = HassheinCutscene.num(R, "lift_stagger", 0.24);
            armYs = HassheinCutscene.arr(HassheinCutscene.obj(
                    DeathdealingLayout.get("HASSHEIN"), "arm_ovals"), "ys",
                    22.6, 21.1, 19.6, 18.1, 16.6, 15.1, 13.6);
            var A = HassheinCutscene.obj(I, "around");
            var ar = HassheinCutscene.arr(A, "radius", 1.6, 4.2);
            var ay = HassheinCutscene.arr(A, "y", 0.2, 2.4);
            var arr = HassheinCutscene.arr(A, "r", 0.08, 0.18);
            aroundR0 = ar[0];
            aroundR1 = ar[1];
            aroundY0 = ay[0];
            aroundY1 = ay[1];
            aroundRad0 = arr[0];
            aroundRad1 = arr[1];
            grow = HassheinCutscene.num(A, "grow", 0.5);
            var rise = HassheinCutscene.obj(I, "rise");
            accel = HassheinCutscene.num(rise, "accel", 1.2);
            jerk = HassheinCutscene.num(rise, "jerk", 1.5);
            dip = HassheinCutscene.num(rise, "dip", 0.05);
            dipLen = HassheinCutscene.num(rise, "dip_len", 0.18);
            var C = HassheinCutscene.obj(I, "comet");
            var cs = HassheinCutscene.arr(C, "start", 17.0, 18.4);
            cometStart0 = cs[0];
            cometStart1 = cs[1];
            cometLen = HassheinCutscene.num(C, "len", 1.1);
            riseMin = HassheinCutscene.num(C, "rise_min", 1.5);
            var RR = HassheinCutscene.obj(I, "right_row");
            rightCount = (int) Math.round(HassheinCutscene.num(RR, "count", 0));
            rightArc = HassheinCutscene.num(RR, "arc", 0.30);
            var rl = HassheinCutscene.arr(RR, "lift_order", 5, 2, 6, 0, 4, 1, 3);
            rightLiftOrder = new int[rl.length];
            for (int i = 0; i < rl.length; i++) rightLiftOrder[i] = (int) Math.round(rl[i]);
            cometOut = HassheinCutscene.num(C, "out", 0.45);
            cometInto = HassheinCutscene.num(C, "into", 0.35);
            landSpeed = HassheinCutscene.num(C, "land_speed", 1.2);
            var T = HassheinCutscene.obj(I, "tail");
            tailSlow = HassheinCutscene.num(T, "slow", 3);
            tailPerSpeed = HassheinCutscene.num(T, "per_speed", 0.35);
            tailMax = HassheinCutscene.num(T, "max", 5);
            tailWidth = HassheinCutscene.num(T, "width", 0.16);
            var S = HassheinCutscene.obj(I, "stretch");
            stretchPerSpeed = HassheinCutscene.num(S, "per_speed", 0.03);
            stretchMax = HassheinCutscene.num(S, "max", 0.45);
            var B = HassheinCutscene.obj(I, "burst");
            burstN = (int) Math.round(HassheinCutscene.num(B, "n", 36));
            burstReach = HassheinCutscene.num(B, "reach", 9);
            burstLife = HassheinCutscene.num(B, "life", 0.9);
            hot = DeathdealingLayout.rgb("HASSHEIN_IMPRINT", "look.hot", 0xD41ACB);
            core = DeathdealingLayout.rgb("HASSHEIN_IMPRINT", "look.core", 0xFFF2FD);
            var seals = DeathdealingLayout.get("DELUXE_SEALS");
            var nodes = seals.get("nodes");
            var dirs = new java.util.ArrayList<double[]>();
            var pops = new java.util.ArrayList<Double>();
            int a = 0;
            if (nodes != null && nodes.isJsonArray()) for (var e : nodes.getAsJsonArray()) {
                var n = e.getAsJsonObject();
                var d = n.getAsJsonArray("dir");
                dirs.add(new double[]{d.get(0).getAsDouble(), d.get(1).getAsDouble(), d.get(2).getAsDouble()});
                pops.add(HassheinCutscene.num(n, "pop", 0));
                // Counts nodes tagged with ring "A". The count is used as an index offset when the
                // arm-disc node list is built.
                if (n.has("ring") && "A".equals(n.get("ring").getAsString())) ++a;
            }
            nodeDir = dirs.toArray(new double[0][]);
            nodePop = new double[pops.size()];
            for (int i = 0; i < nodePop.length; ++i) nodePop[i] = pops.get(i);
            // Capped at the number of nodes read, so every node index below base has a direction
            // and a pop time.
            base = Math.min(nodeDir.length, (int) Math.round(HassheinCutscene.num(seals, "base", 28)));
            // Falls back to 12 when no node is tagged ring A.
            ringA = a > 0 ? a : 12;
        }

        static Data get() {
            var d = instance;
            // The first caller builds Data under the lock, and later callers skip the lock. Layout
            // changes are not picked up after the first build.
            if (d == null) synchronized (Data.class) {
                if (instance == null) instance = new Data();
                d = instance;
            }
            return d;
        }
    }

    static int rgb(float[] c) {
        return Math.round(Math.clamp(c[0], 0, 1) * 255) << 16 | Math.round(Math.clamp(c[1], 0, 1) * 255) << 8
                | Math.round(Math.clamp(c[2], 0, 1) * 255);
    }

    /** Stable jitter in [0,1) off a node id + salt (FNV mix). */
    static double hash(double... p) {
        int h = 0x811C9DC5;
        for (double v : p) {
            // Inputs are quantized to thousandths, so values closer than 0.001 hash alike. The int
            // cast folds large values.
            h ^= (int) Math.floor(v * 1000);
            h *= 0x01000193;
        }
        // The unsigned value modulo 100000 gives 100000 evenly spaced steps in [0, 1).
        return Integer.toUnsignedLong(h) % 100000 / 100000.0;
    }

    static double lerp(double a, double b, double k) {
        return a + (b - a) * k;
    }

    static double easeOut(double x) {
        return 1 - Math.pow(1 - x, 3);
    }

    static double backOut(double x) {
        // Standard back-out easing: 0 at x = 0, 1 at x = 1, overshooting about 10% in between.
        double c1 = 1.70158, c3 = c1 + 1;
        return 1 + c3 * Math.pow(x - 1, 3) + c1 * Math.pow(x - 1, 2);
    }

    private static final double[] AX = new double[3], AZ = new double[3];

    private static double pulse;
    private static final double[] DIR = new double[3];

    /**
     * Appends a mesh at {@code (px,py,pz)} relative to {@code (cx,cy,cz)}, scaled per axis, with
     * its y axis turned onto {@code dir} (up when null). Normals use the inverse scale and are
     * renormalized. Skips fades at or below 0.004.
     */
    private static void put(Batch b, float[] mesh, double px, double py, double pz,
                            double sx, double sy, double sz, double[] dir, double fade,
                            double cx, double cy, double cz) {
        if (fade <= 0.004) return;
        int verts = mesh.length / 8;
        b.ensure(verts);
        double dx = 0, dy = 1, dz = 0;
        if (dir != null) {
            dx = dir[0];
            dy = dir[1];
            dz = dir[2];
        }
        // The helper axis is x unless dir is nearly along x, in which case it is z. This keeps the
        // cross product from collapsing to zero.
        double ax = Math.abs(dx) < 0.9 ? 1 : 0, az = ax == 1 ? 0 : 1;
        AX[0] = 0 * dz - az * dy;
        AX[1] = az * dx - ax * dz;
        AX[2] = ax * dy - 0 * dx;
        double l = Math.sqrt(AX[0] * AX[0] + AX[1] * AX[1] + AX[2] * AX[2]);
        AX[0] /= l;
        AX[1] /= l;
        AX[2] /= l;
        // dir, AX and AZ form an orthonormal basis when dir is unit length. The mesh's y axis maps
        // onto dir.
        AZ[0] = AX[1] * dz - AX[2] * dy;
        AZ[1] = AX[2] * dx - AX[0] * dz;
        AZ[2] = AX[0] * dy - AX[1] * dx;
        float[] v = b.v;
        int o = b.n * 9;
        float alpha = (float) Math.min(1, fade);
        for (int i = 0; i < verts; ++i) {
            int m = i * 8;
            double lx = mesh[m] * sx, ly = mesh[m + 1] * sy, lz = mesh[m + 2] * sz;
            // Dividing normals by the scale is the inverse-transpose of a diagonal scale, so they
            // stay perpendicular to the stretched surface.
            double nx = mesh[m + 3] / sx, ny = mesh[m + 4] / sy, nz = mesh[m + 5] / sz;
            double wx = AX[0] * lx + dx * ly + AZ[0] * lz;
            double wy = AX[1] * lx + dy * ly + AZ[1] * lz;
            double wz = AX[2] * lx + dz * ly + AZ[2] * lz;
            double qx = AX[0] * nx + dx * ny + AZ[0] * nz;
            double qy = AX[1] * nx + dy * ny + AZ[1] * nz;
            double qz = AX[2] * nx + dz * ny + AZ[2] * nz;
            double ql = Math.sqrt(qx * qx + qy * qy + qz * qz);
            // Guards the division for a degenerate normal.
            if (ql < 1e-9) ql = 1;
            // Positions are stored relative to the camera point before the float cast, which keeps
            // precision far from the origin.
            v[o] = (float) (px + wx - cx);
            v[o + 1] = (float) (py + wy - cy);
            v[o + 2] = (float) (pz + wz - cz);
            v[o + 3] = mesh[m + 6];
            v[o + 4] = mesh[m + 7];
            v[o + 5] = (float) (qx / ql);
            v[o + 6] = (float) (qy / ql);
            v[o + 7] = (float) (qz / ql);
            v[o + 8] = alpha;
            o += 9;
        }
        b.n += verts;
    }

    /* ── Mesh builders (CPU-side, built once) ────────────────────────────────── */

    private static final float[] SPHERE = sphere(16, 12), SPARK = sphere(6, 4), CONE = cone(16);
    static final Batch CORE = new Batch();
    static final Batch SHELL = new Batch();
    static final Batch TAIL = new Batch();
    static final Batch GLITTER = new Batch();
    private static int glitterCount;

    /** Unit UV sphere as quads: position, normal and uv per vertex. */
    private static float[] sphere(int seg, int rings) {
        // Each cell is one quad: 4 vertices of 8 floats each. For 16×12 that is 768 vertices.
        float[] m = new float[seg * rings * 4 * 8];
        int k = 0;
        for (int j = 0; j < rings; ++j) for (int i = 0; i < seg; ++i) {
            int[][] q = {{i, j}, {i + 1, j}, {i + 1, j + 1}, {i, j + 1}};
            for (int[] c : q) {
                double th = c[0] * Math.PI * 2 / seg, ph = c[1] * Math.PI / rings;
                float x = (float) (Math.sin(ph) * Math.cos(th)), y = (float) Math.cos(ph),
                        z = (float) (Math.sin(ph) * Math.sin(th));
                m[k++] = x;
                m[k++] = y;
                m[k++] = z;   // position (unit radius)
                m[k++] = x;
                m[k++] = y;
                m[k++] = z;   // normal (unit ⇒ unscaled)
                m[k++] = (float) c[0] / seg;
                m[k++] = (float) c[1] / rings;   // uv
            }
        }
        return m;
    }

    /** Unit cone as quads around +y: base radius 1 at y=0, apex at y=1. */
    private static float[] cone(int seg) {
        float[] m = new float[seg * 4 * 8];
        int k = 0;
        // Slant normal components, normalized.
        float ny = 0.5f / (float) Math.sqrt(1.25), nr = 1 / (float) Math.sqrt(1.25);
        for (int i = 0; i < seg; ++i) {
            double a0 = i * Math.PI * 2 / seg, a1 = (i + 1) * Math.PI * 2 / seg;
            double[][] q = {{a0, 0}, {a1, 0}, {a1, 1}, {a0, 1}};
            for (double[] c : q) {
                float cx = (float) Math.cos(c[0]), cz = (float) Math.sin(c[0]), y = (float) c[1], r = 1 - y;
                m[k++] = cx * r;
                m[k++] = y;
                m[k++] = cz * r;
                m[k++] = cx * nr;
                m[k++] = ny;
                m[k++] = cz * nr; // slant normal
                m[k++] = (float) (c[0] / (Math.PI * 2)); // u
                m[k++] = y;        // v
            }
        }
        return m;
    }
}
