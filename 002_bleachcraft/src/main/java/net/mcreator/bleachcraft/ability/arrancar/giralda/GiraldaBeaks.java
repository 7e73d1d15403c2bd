package net.mcreator.bleachcraft.ability.arrancar.giralda;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Giralda's wind beaks, stepped the same way on the server (hits, bites) and on the client
 * (drawing): the two side beaks that grow from his spouts, and the twelve beaks of Ave Mellizos
 * that erupt from two columns.
 *
 * <p>A clip's {@link GiraldaMoves.BeakDrive}s are scheduled as {@link Drive}s on a side, in world
 * seconds. While a drive runs, its beak strikes from its rest pose (through {@code via}) until its
 * mouth reaches the aim at {@code hit}, holds there (reeled, or slammed {@code down}, while it
 * bites) until {@code back}, then draws back to rest. A lash follows its authored path instead.
 * Points are world {x, y, z}; frame-local points use {@link GiraldaFrame}'s axes (+X right, +Y up,
 * +Z behind) in blocks.
 */
public final class GiraldaBeaks {

    private GiraldaBeaks() {
    }

    /** Rest pose of a side beak from its spout: out to its side, up, and ahead. */
    static final double REST_OUT = 0.7;
    static final double REST_UP = 0.5;
    static final double REST_AHEAD = 0.6;
    /** How far the mouth reaches past the head, for a full-size beak. */
    static final double MOUTH_REACH = 0.45;
    /** A held body's feet hang this far under the mouth; an aim is this far over a target's feet. */
    static final double HELD_DROP = 0.9;
    /** Seconds a beak takes to draw back to rest. */
    static final double BACK_TIME = 0.25;
    /** A drive with neither hit nor end lasts this long before drawing back. */
    static final double DEFAULT_HOLD = 0.35;
    /** After a hit with no authored end, the beak holds this long. */
    static final double HOLD_AFTER_HIT = 0.15;
    /** A slam {@code down} reaches the ground in this long. */
    static final double DOWN_TIME = 0.2;
    /** An aim with no target: straight ahead. */
    static final double DEFAULT_REACH = 3.0;
    /** A head never goes lower than this over the ground. */
    static final double HEAD_CLEAR = 0.3;
    static final double JAW_REST = 0.1;
    static final double JAW_OPEN = 1.0;
    static final double JAW_BITE = 0.2;
    static final int TRAIL = 6;
    /** A gap longer than this between two steps starts the trail over. */
    static final double TRAIL_GAP = 0.5;

    /** The swarm: twelve beaks, smaller than the side beaks, about two columns. */
    static final int AVE_BEAKS = 12;
    static final double AVE_SIZE = 0.6;
    static final double AVE_STAGGER = 0.04;
    static final double ORBIT_RADIUS = 1.2;
    static final double ORBIT_SPIN = 1.6;
    static final double AVE_FOOT_DROP = 1.2;
    /** A seizing pair holds the body between its mouths, this far either side. */
    static final double SEIZE_SPREAD = 0.35;
    /** Columns stand either side of the anchor, a little behind, this high. */
    static final double COL_SIDE = 2.5;
    static final double COL_HEIGHT = 3.5;
    static final double COL_BACK = 0.5;
    static final double COL_RISE = 0.4;
    /** A caster this far from the column anchor has jumped away by sonido. */
    static final double SONIDO_JUMP = 2.0;

    /** What a beak is doing. */
    public enum Phase {
        REST, STRIKE, HOLD, LASH, BACK;

        public String lab() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** A caster's frame: feet and yaw. */
    public record Frame(double[] pos, float yaw) {
        public static Frame mc(double[] pos, float yaw) {
            return new Frame(pos, yaw);
        }

        /** The unit forward, (-sin, 0, cos) of the yaw. */
        public double[] fwd() {
            double y = Math.toRadians(yaw);
            return new double[]{-Math.sin(y), 0.0, Math.cos(y)};
        }

        /** A frame-local point in the world. */
        public double[] at(double[] p) {
            double[] d = dir(p);
            return new double[]{pos[0] + d[0], pos[1] + d[1], pos[2] + d[2]};
        }

        /** A frame-local direction in the world. */
        double[] dir(double[] p) {
            double y = Math.toRadians(yaw);
            double fx = -Math.sin(y);
            double fz = Math.cos(y);
            // Right is forward turned a quarter; the frame's +Z points behind.
            return new double[]{-fz * p[0] - fx * p[2], p[1], fx * p[0] - fz * p[2]};
        }
    }

    /** One beak as stepped: everything the hits, the held bodies and the drawing read. */
    public record Beak(int index, char side, boolean ave, Phase phase, double on, double size, double jaw,
                       double speed, double[] root, double[] foot, double[] head, double[] dir, double[] mouth,
                       boolean holding, boolean shown, boolean leaving, double[][] trail) {
        /** Where a held body's feet go: under the mouth. */
        public double[] heldFeet() {
            return mouth == null ? null : new double[]{mouth[0], mouth[1] - HELD_DROP, mouth[2]};
        }
    }

    /** A clip's beak drive placed in world seconds. */
    public static final class Drive {
        final GiraldaMoves.BeakDrive spec;
        final double start;
        public final double from;
        public final double hit;
        public final double release;
        public final double back;

        Drive(GiraldaMoves.BeakDrive spec, double start) {
            this.spec = spec;
            this.start = start;
            this.from = start + spec.from();
            this.hit = start + spec.hit();
            this.release = start + spec.release();
            this.back = Double.isFinite(spec.back()) ? start + spec.back() : start + defaultBack(spec);
        }

        /** With no authored draw-back: after the latest of hit, release, end and path; else soon. */
        private static double defaultBack(GiraldaMoves.BeakDrive d) {
            double end = Double.NEGATIVE_INFINITY;
            if (Double.isFinite(d.hit()))
                end = d.hit() + HOLD_AFTER_HIT;
            for (double t : new double[]{d.release(), d.until()})
                if (Double.isFinite(t))
                    end = Math.max(end, t);
            if (d.lash())
                end = Math.max(end, d.pathT()[d.pathT().length - 1]);
            return Double.isFinite(end) ? end : d.from() + DEFAULT_HOLD;
        }

        public boolean bite() {
            return "bite".equals(spec.kind());
        }

        public boolean free() {
            return "free".equals(spec.kind());
        }

        public boolean lash() {
            return spec.lash();
        }

        /** When a bite lets go: its release, else its draw-back. */
        public double releaseAt() {
            return Double.isFinite(release) ? release : back;
        }
    }

    /** One side's drives, in schedule order, and its last step. */
    public static final class Side {
        private final List<Drive> drives = new ArrayList<>();
        private final ArrayDeque<double[]> trail = new ArrayDeque<>();
        private Drive current;
        private Beak state;
        private double lastT = Double.NaN;
        private double lastOn;

        public List<Drive> drives() {
            return drives;
        }

        /** The last drive begun at the last step, or null. */
        public Drive current() {
            return current;
        }

        /** The beak at the last step, or null before the first. */
        public Beak state() {
            return state;
        }
    }

    /** A caster's beaks: both sides and the swarm. */
    public static final class Runtime {
        public final Side left = new Side();
        public final Side right = new Side();
        private Side[] ave = newAve();
        private double[] seizeAnchor;

        public Side side(char s) {
            return s == 'L' ? left : right;
        }

        /** A new Ave Mellizos: the swarm starts over. */
        public void startAve() {
            ave = newAve();
            seizeAnchor = null;
        }

        private static Side[] newAve() {
            Side[] out = new Side[AVE_BEAKS];
            for (int i = 0; i < AVE_BEAKS; i++)
                out[i] = new Side();
            return out;
        }
    }

    /**
     * One side step at world time {@code t}: its spout and foot, the drive's target (feet, or
     * null), whether it holds a body, how grown the side beaks are, the ground under the caster,
     * and the body frame turned by the clip's spin (null when it does not spin).
     */
    public record SideCtx(double t, Frame frame, double[] spout, double[] foot, double[] target, boolean held,
                          double grown, double ground, Frame body) {
    }

    /** One swarm step at clip time {@code c}, with the columns, the caster's spouts and feet, and the target. */
    public record AveCtx(double c, Frame frame, double[] colL, double[] colR, double[] spoutL, double[] spoutR,
                         double[] footL, double[] footR, double[] target) {
    }

    /** The neck's points from the foot to the head. */
    public record Neck(double[][] pts) {
    }

    // ---- Schedule ---------------------------------------------------------------

    /** The side a drive goes to: its own, or the other when its own holds a body; '\0' when both do. */
    public static char lashSide(Runtime rt, GiraldaMoves.BeakDrive d) {
        char own = d.b() == 'R' ? 'R' : 'L';
        char other = own == 'L' ? 'R' : 'L';
        if (!holds(rt.side(own)))
            return own;
        return holds(rt.side(other)) ? '\0' : other;
    }

    private static boolean holds(Side side) {
        return side.state != null && side.state.holding();
    }

    /** Adds the clip's drives, from {@code start} in world seconds, to the sides they go to. */
    public static void schedule(Runtime rt, GiraldaMoves.Clip clip, double start) {
        for (GiraldaMoves.BeakDrive d : clip.beaks()) {
            char s = lashSide(rt, d);
            if (s != '\0')
                rt.side(s).drives.add(new Drive(d, start));
        }
    }

    // ---- Side beaks ---------------------------------------------------------------

    public static Beak stepSide(Runtime rt, char s, SideCtx ctx) {
        Side side = rt.side(s);
        double t = ctx.t();
        Drive cur = null;
        for (Drive d : side.drives)
            if (d.from <= t)
                cur = d;
        side.current = cur;
        Frame body = ctx.body() != null ? ctx.body() : ctx.frame();
        double sign = s == 'L' ? -1.0 : 1.0;
        double[] root = ctx.spout() != null ? ctx.spout() : body.pos();
        double[] foot = ctx.foot() != null ? ctx.foot() : root;
        double[] rest = add(root, body.dir(new double[]{sign * REST_OUT, REST_UP, -REST_AHEAD}));
        double[] restDir = body.fwd();

        Phase phase = Phase.REST;
        double[] head = rest;
        double[] dir = restDir;
        double jaw = JAW_REST;
        boolean holding = false;
        if (cur != null && t < cur.back + BACK_TIME) {
            double[] aim = aimOf(cur, ctx, sign);
            double[] line = normalize(sub(aim, rest), restDir);
            double[] strikeHead = sub(aim, scale(line, MOUTH_REACH));
            // A lash strikes out to its path's first key; any other drive to its hit, or its end.
            double reach = cur.lash() ? cur.start + cur.spec.pathT()[0] : Double.isFinite(cur.hit) ? cur.hit : cur.back;
            if (cur.lash() && t >= reach && t < cur.back) {
                phase = Phase.LASH;
                head = ctx.frame().at(path(cur.spec, t - cur.start));
                jaw = JAW_OPEN;
                dir = normalize(sub(head, side.state == null ? root : side.state.head()), line);
            } else if (t < reach) {
                phase = Phase.STRIKE;
                double u = ease((t - cur.from) / Math.max(1.0e-3, reach - cur.from));
                double[] goal = cur.lash() ? ctx.frame().at(cur.spec.path()[0]) : strikeHead;
                double[] via = cur.spec.via() == null ? null : ctx.frame().at(cur.spec.via());
                head = via == null ? lerp(rest, goal, u) : bezier(rest, via, goal, u);
                dir = line;
                jaw = JAW_REST + (JAW_OPEN - JAW_REST) * ease((u - 0.5) / 0.4);
            } else if (t < cur.back) {
                phase = Phase.HOLD;
                holding = ctx.held() && cur.bite();
                head = holdHead(cur, ctx, strikeHead, t);
                dir = line;
                jaw = holding ? JAW_BITE : 0.0;
            } else {
                phase = Phase.BACK;
                double[] from = cur.lash() ? ctx.frame().at(path(cur.spec, cur.back - cur.start))
                        : holdHead(cur, ctx, strikeHead, cur.back);
                head = lerp(from, rest, ease((t - cur.back) / BACK_TIME));
                dir = normalize(lerp(line, restDir, ease((t - cur.back) / BACK_TIME)), restDir);
            }
        }
        if (Double.isFinite(ctx.ground()))
            head[1] = Math.max(head[1], ctx.ground() + HEAD_CLEAR);
        double on = Math.clamp(ctx.grown(), 0.0, 1.0);
        Beak beak = finish(side, s == 'L' ? 0 : 1, s, false, phase, on, 1.0, jaw, t, root, foot, head, dir, holding);
        side.state = beak;
        return beak;
    }

    /** Where the drive's mouth goes: its authored mouth or point, else over the target, else ahead. */
    private static double[] aimOf(Drive d, SideCtx ctx, double sign) {
        GiraldaMoves.BeakDrive spec = d.spec;
        if (spec.mouth() != null)
            return ctx.frame().at(spec.mouth());
        if (!spec.atTarget() && spec.at() != null)
            return ctx.frame().at(spec.at());
        if (ctx.target() != null)
            return new double[]{ctx.target()[0], ctx.target()[1] + HELD_DROP, ctx.target()[2]};
        return ctx.frame().at(new double[]{sign * 0.5, 1.0, -DEFAULT_REACH});
    }

    /** The head while it holds: at its strike point, reeled in, or slammed down to the ground. */
    private static double[] holdHead(Drive d, SideCtx ctx, double[] strikeHead, double t) {
        GiraldaMoves.BeakDrive spec = d.spec;
        double[] head = strikeHead.clone();
        if (spec.reel() != null && spec.reelTo() != null) {
            double u = ease((t - d.start - spec.reel()[0]) / Math.max(1.0e-3, spec.reel()[1] - spec.reel()[0]));
            head = lerp(head, ctx.frame().at(spec.reelTo()), u);
        }
        if (spec.down() && Double.isFinite(ctx.ground()) && Double.isFinite(d.hit)) {
            double floor = ctx.ground() + HELD_DROP;
            head[1] += (floor - head[1]) * ease((t - d.hit) / DOWN_TIME);
        }
        return head;
    }

    /** A lash's frame point at clip time {@code c}, between its keys. */
    private static double[] path(GiraldaMoves.BeakDrive d, double c) {
        double[] keys = d.pathT();
        double[][] pts = d.path();
        if (c <= keys[0])
            return pts[0];
        for (int i = 1; i < keys.length; i++)
            if (c <= keys[i])
                return lerp(pts[i - 1], pts[i], (c - keys[i - 1]) / Math.max(1.0e-6, keys[i] - keys[i - 1]));
        return pts[pts.length - 1];
    }

    /** Fills in what every beak carries: mouth, speed, trail and whether it is leaving. */
    private static Beak finish(Side side, int index, char s, boolean ave, Phase phase, double on, double size,
                               double jaw, double t, double[] root, double[] foot, double[] head, double[] dir,
                               boolean holding) {
        double[] last = side.state == null ? null : side.state.head();
        double dt = t - side.lastT;
        // A step back in time, or a long gap, starts the trail over.
        if (!(dt > 0.0 && dt <= TRAIL_GAP)) {
            side.trail.clear();
            last = null;
        }
        double speed = last == null ? 0.0 : dist(head, last) / dt;
        if (last != null) {
            side.trail.addLast(last);
            while (side.trail.size() > TRAIL)
                side.trail.removeFirst();
        }
        double[] mouth = add(head, scale(dir, MOUTH_REACH * size));
        boolean leaving = on < side.lastOn - 1.0e-6;
        side.lastT = t;
        side.lastOn = on;
        return new Beak(index, s, ave, phase, on, size, jaw, speed, root, foot, head, dir, mouth, holding,
                on > 0.02, leaving, side.trail.toArray(new double[0][]));
    }

    // ---- Ave Mellizos -------------------------------------------------------------

    /** The two columns the swarm erupts from, left then right of the anchor. */
    public static double[][] columns(Frame anchor) {
        return new double[][]{anchor.at(new double[]{-COL_SIDE, COL_HEIGHT, COL_BACK}),
                anchor.at(new double[]{COL_SIDE, COL_HEIGHT, COL_BACK})};
    }

    /** The columns rise over their first moments, done by the blink at the latest. */
    public static double columnsOn(double c, double blinkT) {
        return ease(c / Math.max(1.0e-3, Math.min(COL_RISE, blinkT)));
    }

    public static boolean sonidoJumped(Frame f, Frame anchor) {
        return anchor != null
                && Math.hypot(f.pos()[0] - anchor.pos()[0], f.pos()[2] - anchor.pos()[2]) > SONIDO_JUMP;
    }

    /**
     * The swarm's frame at the caster: facing the landing's yaw when one came, else the target
     * after a turning blink, else the anchor's yaw.
     */
    public static Frame aveFrame(Frame f, Frame anchor, double[] target, boolean turn, float landedYaw) {
        float yaw = anchor.yaw();
        if (Float.isFinite(landedYaw))
            yaw = landedYaw;
        else if (turn && target != null) {
            double dx = target[0] - f.pos()[0];
            double dz = target[2] - f.pos()[2];
            if (dx * dx + dz * dz > 1.0e-8)
                yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        }
        return Frame.mc(f.pos(), yaw);
    }

    /** Whether the seizing pair holds its body at clip time {@code c}. */
    public static boolean seizeHolds(GiraldaMoves.Ave ave, double c) {
        return ave.seizeBeaks() != null && Double.isFinite(ave.seizeFrom()) && c >= ave.seizeFrom()
                && c <= ave.seizeRelease();
    }

    /** A seized body's feet: under the middle of the pair's mouths. */
    public static double[] seizedFeet(Beak a, Beak b) {
        double[] m = lerp(a.mouth(), b.mouth(), 0.5);
        return new double[]{m[0], m[1] - HELD_DROP, m[2]};
    }

    /**
     * The swarm at clip time {@code c}: each beak erupts from its column in turn and circles it,
     * dives on the target over its dive, and the seizing pair takes the body at the seize time and
     * lifts it until the release; all fade together.
     */
    public static Beak[] stepAve(Runtime rt, GiraldaMoves.Ave ave, AveCtx ctx) {
        double c = ctx.c();
        Frame frame = ctx.frame();
        double[] aim = ctx.target() != null
                ? new double[]{ctx.target()[0], ctx.target()[1] + HELD_DROP, ctx.target()[2]}
                : frame.at(new double[]{0.0, 1.0, -DEFAULT_REACH});
        if (seizeHolds(ave, c) && rt.seizeAnchor == null)
            rt.seizeAnchor = aim.clone();
        double fade = Double.isFinite(ave.fade0()) ? 1.0 - ease((c - ave.fade0()) / Math.max(1.0e-3, ave.fade1() - ave.fade0())) : 1.0;
        Beak[] out = new Beak[AVE_BEAKS];
        for (int i = 0; i < AVE_BEAKS; i++) {
            boolean left = i % 2 == 0;
            double[] col = left ? ctx.colL() : ctx.colR();
            double on = ease((c - ave.erupt0() - AVE_STAGGER * i) / Math.max(1.0e-3, ave.erupt1() - ave.erupt0())) * fade;
            double a = 2.0 * Math.PI * (i / 2) / (AVE_BEAKS / 2.0) + (left ? 1.0 : -1.0) * c * ORBIT_SPIN;
            double[] orbit = {col[0] + Math.cos(a) * ORBIT_RADIUS, col[1] + 0.6 + 0.35 * (i / 2 % 3),
                    col[2] + Math.sin(a) * ORBIT_RADIUS};
            double[] head = orbit;
            double[] dir = normalize(sub(aim, orbit), frame.fwd());
            Phase phase = Phase.REST;
            double jaw = JAW_REST;
            boolean holding = false;
            GiraldaMoves.Dive dive = ave.dive(i);
            if (ave.seizes(i) && Double.isFinite(ave.seizeT()) && c >= ave.seizeT()
                    && c < ave.seizeRelease() + BACK_TIME) {
                double side = ave.seizeBeaks()[0] == i ? -1.0 : 1.0;
                double[] hold = seizePoint(rt, ave, frame, aim, side, c);
                if (c < ave.seizeFrom()) {
                    phase = Phase.STRIKE;
                    head = lerp(orbit, hold, ease((c - ave.seizeT()) / Math.max(1.0e-3, ave.seizeFrom() - ave.seizeT())));
                    jaw = JAW_OPEN;
                } else if (c <= ave.seizeRelease()) {
                    phase = Phase.HOLD;
                    head = hold;
                    holding = true;
                    jaw = JAW_BITE;
                } else {
                    phase = Phase.BACK;
                    head = lerp(hold, orbit, ease((c - ave.seizeRelease()) / BACK_TIME));
                }
                head = sub(head, scale(dir, MOUTH_REACH * AVE_SIZE));
            } else if (dive != null && c >= dive.t() && c < dive.hit() + BACK_TIME) {
                double[] strike = sub(aim, scale(dir, MOUTH_REACH * AVE_SIZE));
                if (c < dive.hit()) {
                    phase = Phase.STRIKE;
                    head = lerp(orbit, strike, ease((c - dive.t()) / Math.max(1.0e-3, dive.hit() - dive.t())));
                    jaw = JAW_OPEN;
                } else {
                    phase = Phase.BACK;
                    head = lerp(strike, orbit, ease((c - dive.hit()) / BACK_TIME));
                }
            }
            double[] foot = {col[0], col[1] - AVE_FOOT_DROP, col[2]};
            out[i] = finish(rt.ave[i], i, left ? 'L' : 'R', true, phase, on, AVE_SIZE, jaw, c, col, foot, head, dir,
                    holding);
            rt.ave[i].state = out[i];
        }
        return out;
    }

    /** A seizing beak's mouth: either side of the body taken at the seize, raised by the lift. */
    private static double[] seizePoint(Runtime rt, GiraldaMoves.Ave ave, Frame frame, double[] aim, double side,
                                       double c) {
        double[] base = rt.seizeAnchor != null ? rt.seizeAnchor : aim;
        double[] right = frame.dir(new double[]{1.0, 0.0, 0.0});
        double lift = 0.0;
        double[] l = ave.lift();
        if (l != null && l.length >= 3)
            lift = l[2] * ease((c - l[0]) / Math.max(1.0e-3, l[1] - l[0]));
        else if (l != null && l.length > 0)
            lift = l[0] * ease((c - ave.seizeFrom()) / Math.max(1.0e-3, ave.seizeRelease() - ave.seizeFrom()));
        return add(add(base, scale(right, side * SEIZE_SPREAD)), new double[]{0.0, lift, 0.0});
    }

    // ---- Neck ---------------------------------------------------------------------

    /**
     * {@code n + 1} points of the neck: from the foot up through the root, then curving into the
     * head along its heading; never under the ground.
     */
    public static Neck neckCurve(Beak b, int n, double ground) {
        double[] p0 = b.foot();
        double[] p1 = b.root();
        double[] p3 = b.head();
        double len = dist(p1, p3);
        double[] p2 = sub(p3, scale(b.dir(), 0.6 * len));
        double[][] pts = new double[n + 1][];
        for (int k = 0; k <= n; k++) {
            double u = k / (double) n;
            double v = 1.0 - u;
            double[] p = new double[3];
            for (int i = 0; i < 3; i++)
                p[i] = v * v * v * p0[i] + 3 * v * v * u * p1[i] + 3 * v * u * u * p2[i] + u * u * u * p3[i];
            if (Double.isFinite(ground))
                p[1] = Math.max(p[1], ground + 0.05);
            pts[k] = p;
        }
        return new Neck(pts);
    }

    // ---- Vectors ------------------------------------------------------------------

    static double ease(double u) {
        return GiraldaMoves.ease(u);
    }

    static double[] add(double[] a, double[] b) {
        return new double[]{a[0] + b[0], a[1] + b[1], a[2] + b[2]};
    }

    static double[] sub(double[] a, double[] b) {
        return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    static double[] scale(double[] a, double k) {
        return new double[]{a[0] * k, a[1] * k, a[2] * k};
    }

    static double[] lerp(double[] a, double[] b, double u) {
        return new double[]{a[0] + (b[0] - a[0]) * u, a[1] + (b[1] - a[1]) * u, a[2] + (b[2] - a[2]) * u};
    }

    static double[] bezier(double[] a, double[] b, double[] c, double u) {
        return lerp(lerp(a, b, u), lerp(b, c, u), u);
    }

    static double dist(double[] a, double[] b) {
        return Math.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]) + (a[2] - b[2]) * (a[2] - b[2]));
    }

    static double[] normalize(double[] a, double[] fallback) {
        double l = Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
        return l < 1.0e-6 ? fallback : scale(a, 1.0 / l);
    }
}
