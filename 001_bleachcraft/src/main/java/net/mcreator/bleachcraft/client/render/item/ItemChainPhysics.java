package net.mcreator.bleachcraft.client.render.item;

import org.joml.Matrix3d;
import org.joml.Matrix4d;
import org.joml.Matrix4dc;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Verlet simulation of a chain hanging from a held item, run in the item's local frame. The nodes
 * follow part of the hand's turns and feel its acceleration, are held together by link, bend and
 * optional floor constraints, and sleep while neither the frame nor the nodes move.
 */
public final class ItemChainPhysics {
    /** Longest time gap, in seconds, that is integrated; beyond it the chain resets. */
    public static final double MAX_GAP = 0.25;
    /** Frame movement between calls beyond which the chain resets. */
    public static final double TELEPORT = 4.0;
    /** Simulated seconds the chain settles for on reset. */
    public static final double SETTLE_SECONDS = 1.5;
    /** Largest matrix element change for the frame to count as still. */
    static final double STILL_FRAME = 1e-7;
    /** Still steps in a row before the chain sleeps. */
    static final int STEPS_TO_SLEEP = 30;
    /** Node movement below which a step counts as still. */
    static final double STILL_NODE = 1e-4;

    /**
     * Kept so the link, pin, floor and skin data can be read on every step.
     */
    private final ItemChainProfile.Chain chain;
    private final ItemChainProfile.Physics physics;
    /** Rest positions of the nodes. */
    private final Vector3d[] rest;
    /** Current node positions, in the item's local frame. */
    private final Vector3d[] pos;
    /** Previous substep's node, so velocity is simply {@code pos - prev}. */
    private final Vector3d[] prev;
    /**
     * Rest length of each link, measured between its rest nodes when the chain is built.
     */
    private final double[] length;
    /** Nodes held at their rest position. */
    private final boolean[] pinned;
    /** Node the carried turn rotates about: the first pin, or node 0. */
    private final int pivot;
    /** Frame at the last step. */
    private final Matrix4d lastFrame = new Matrix4d();
    /** Frame origin at the last step. */
    private final Vector3d lastOrigin = new Vector3d();
    /** Smoothed frame velocity, per second. */
    private final Vector3d velocity = new Vector3d();
    /** Smoothed, clamped frame acceleration. */
    private final Vector3d acceleration = new Vector3d();
    /** Time of the last integration step; {@code NaN} until the chain has been started. */
    private double time = Double.NaN;
    /** Consecutive steps with a still frame and still nodes. */
    private int stillSteps;
    /**
     * While true, advance() only moves the clock forward until the frame moves again.
     */
    private boolean asleep;
    /** Number of steps taken so far. */
    private int steps;

    public ItemChainPhysics(ItemChainProfile.Chain chain) {
        this.chain = chain;
        this.physics = chain.physics();
        int count = chain.nodes().size();
        this.rest = new Vector3d[count];
        this.pos = new Vector3d[count];
        this.prev = new Vector3d[count];
        for (int i = 0; i < count; i++) {
            rest[i] = new Vector3d(chain.nodes().get(i));
            pos[i] = new Vector3d(rest[i]);
            prev[i] = new Vector3d(rest[i]);
        }
        this.length = new double[chain.links().size()];
        for (int i = 0; i < length.length; i++) {
            ItemChainProfile.Link link = chain.links().get(i);
            length[i] = rest[link.from()].distance(rest[link.to()]);
        }
        this.pinned = new boolean[count];
        // Pins outside the node range are ignored rather than rejected.
        for (int pin : chain.pins()) {
            if (pin >= 0 && pin < count) {
                pinned[pin] = true;
            }
        }
        // An out-of-range first pin is not used as the pivot; node 0 is used instead.
        this.pivot = chain.pins().length > 0 && chain.pins()[0] >= 0 && chain.pins()[0] < count
                ? chain.pins()[0] : 0;
    }

    public ItemChainProfile.Chain chain() {
        return chain;
    }

    public boolean started() {
        return !Double.isNaN(time);
    }

    public boolean asleep() {
        return asleep;
    }

    public int steps() {
        return steps;
    }

    public int nodeCount() {
        return pos.length;
    }

    public Vector3dc node(int index) {
        return pos[index];
    }

    public Vector3dc restNode(int index) {
        return rest[index];
    }

    public double linkLength(int link) {
        return length[link];
    }

    /**
     * Puts the chain back to its rest pose under this frame and lets it settle.
     */
    public void reset(Matrix4dc frame, double time, double floorY) {
        for (int i = 0; i < pos.length; i++) {
            pos[i].set(rest[i]);
            prev[i].set(rest[i]);
        }
        lastFrame.set(frame);
        frame.getTranslation(lastOrigin);
        velocity.zero();
        acceleration.zero();
        asleep = false;
        stillSteps = 0;
        this.time = time;
        // Settle for SETTLE_SECONDS at 60 steps per second so the chain starts out hanging.
        int seat = (int) Math.round(SETTLE_SECONDS * 60.0);
        for (int i = 0; i < seat; i++) {
            step(frame, 1.0 / 60.0, floorY);
        }
    }

    /**
     * Advances the simulation to {@code time}. Resets on the first call, when time goes backwards,
     * after a gap longer than {@link #MAX_GAP} or when the frame jumps further than {@link #TELEPORT};
     * sleeps while the frame and the nodes stay still.
     */
    public void advance(Matrix4dc frame, double time, double floorY) {
        // The 1e-6 tolerance keeps tiny backward jitter in the time value from forcing a reset.
        if (Double.isNaN(this.time) || time < this.time - 1e-6
                || time - this.time > MAX_GAP
                || frame.getTranslation(new Vector3d()).distance(lastOrigin) > TELEPORT) {
            reset(frame, time, floorY);
            return;
        }
        double dt = time - this.time;
        if (dt <= 1e-6) {
            return;
        }
        // Despite its name, this is true when the frame has stayed still.
        boolean moved = still(frame, lastFrame);
        // A chain that is asleep under a still frame skips integration and only moves its clock.
        if (asleep && moved) {
            this.time = time;
            return;
        }
        asleep = false;
        double node = step(frame, dt, floorY);
        // Sleep after STEPS_TO_SLEEP steps in a row with a still frame and barely moving nodes.
        stillSteps = moved && node < STILL_NODE ? stillSteps + 1 : 0;
        if (stillSteps >= STEPS_TO_SLEEP) {
            asleep = true;
            velocity.zero();
            acceleration.zero();
        }
        this.time = time;
    }

    /**
     * Integrates one slice of {@code dt} seconds and returns the largest free node movement of its
     * last substep.
     */
    double step(Matrix4dc frame, double dt, double floorY) {
        steps++;
        ItemChainProfile.Physics physics = this.physics;
        Vector3d origin = frame.getTranslation(new Vector3d());
        // Smooth the frame velocity with a 50 ms time constant and derive a clamped acceleration from it.
        double blend = 1.0 - Math.exp(-dt / 0.05);
        Vector3d rawVelocity = new Vector3d(origin).sub(lastOrigin).div(dt);
        Vector3d blendedVelocity = new Vector3d(velocity).lerp(rawVelocity, blend);
        // The acceleration is smoothed with the same blend, then capped at maxAcceleration so
        // jerks cannot fling the chain.
        acceleration.lerp(new Vector3d(blendedVelocity).sub(velocity).div(dt), blend);
        if (acceleration.length() > physics.maxAcceleration()) {
            acceleration.normalize(physics.maxAcceleration());
        }
        velocity.set(blendedVelocity);
        lastOrigin.set(origin);

        // Carry part of the frame's turn back into the free nodes, about the pivot, so they lag behind
        // the hand; previous positions turn with them so no velocity is added.
        Matrix4d inverse = new Matrix4d(frame).invertAffine();
        Matrix4d relative = new Matrix4d(inverse).mul(lastFrame);
        Quaterniond frameDelta = rotationOf(relative);
        double turn = 2.0 * Math.acos(Math.min(1.0, Math.abs(frameDelta.w)));
        if (turn > 1e-5) {
            // The carried fraction is turnCarry of the turn, capped at maxTurn radians, and
            // expressed as a share of the full turn for slerp.
            double remaining = Math.min(turn * physics.turnCarry(), physics.maxTurn()) / turn;
            Quaterniond carried = new Quaterniond().slerp(frameDelta, remaining);
            Vector3d pivot = rest[this.pivot];
            for (int i = 0; i < pos.length; i++) {
                if (!pinned[i]) {
                    // pos and prev are rotated in place about the rest position of the pivot.
                    carried.transform(pos[i].sub(pivot)).add(pivot);
                    carried.transform(prev[i].sub(pivot)).add(pivot);
                }
            }
        }
        lastFrame.set(frame);

        // Gravity minus the frame acceleration times inertia, expressed in the item's local frame.
        Matrix3d toTransform = frame.get3x3(new Matrix3d()).invert();
        Vector3d felt = toTransform.transform(new Vector3d(0.0, -physics.gravity(), 0.0)
                .sub(new Vector3d(acceleration).mul(physics.inertia())));
        // The 1e-9 keeps dt that is an exact multiple of the substep from adding one extra substep
        // through rounding.
        int subSteps = Math.max(1, (int) Math.ceil(dt / physics.substep() - 1e-9));
        double h = dt / subSteps;
        // The per-substep damping factor exp(-drag*h) keeps the total damping independent of how
        // many substeps there are.
        double damping = Math.exp(-physics.drag() * h);
        // The minimum bend span is bend times twice the first link's length, and it is zero when
        // there are no links.
        double restBend = physics.bend() * 2.0 * (length.length > 0 ? length[0] : 0.0);
        // The floor only applies when the chain enables it and a finite floorY was given.
        boolean resting = chain.floor() && Double.isFinite(floorY);
        double moved = 0.0;
        Vector3d velocity = new Vector3d();

        for (int sub = 1; sub <= subSteps; sub++) {
            for (int i = 0; i < pos.length; i++) {
                if (pinned[i]) {
                    // Pinned nodes are forced back to rest every substep, and their velocity is
                    // zero.
                    pos[i].set(rest[i]);
                    prev[i].set(rest[i]);
                    continue;
                }
                velocity.set(pos[i]).sub(prev[i]).mul(damping);
                prev[i].set(pos[i]);
                // This is the Verlet update: new position = pos + damped velocity + felt·h².
                pos[i].add(velocity).fma(h * h, felt);
            }
            for (int it = 0; it < physics.iterations(); it++) {
                // Alternate the direction the links are resolved in.
                links((it & 1) == 0);
                bend(restBend, physics.bendStiffness());
                if (resting) {
                    ground(frame, inverse, floorY);
                }
            }
            if (sub == subSteps) {
                // Largest movement of a free node in the last substep.
                for (int i = 0; i < pos.length; i++) {
                    if (!pinned[i]) {
                        moved = Math.max(moved, pos[i].distance(prev[i]));
                    }
                }
            }
        }
        return moved;
    }

    private void links(boolean rootFirst) {
        Vector3d between = new Vector3d();
        int count = chain.links().size();
        for (int n = 0; n < count; n++) {
            int i = rootFirst ? n : count - 1 - n;
            ItemChainProfile.Link link = chain.links().get(i);
            Vector3d a = pos[link.from()];
            Vector3d b = pos[link.to()];
            // A pinned end gets zero weight, so the free end takes the whole correction.
            double wa = pinned[link.from()] ? 0.0 : 1.0;
            double wb = pinned[link.to()] ? 0.0 : 1.0;
            if (wa + wb == 0.0) {
                continue;
            }
            between.set(b).sub(a);
            double distance = between.length();
            if (distance < 1e-9) {
                // Coincident nodes give no direction to restore along; skip them.
                continue;
            }
            // Each side moves by its share of the stretch, so one pass fully restores length[i].
            between.mul((distance - length[i]) / (distance * (wa + wb)));
            a.fma(wa, between);
            b.fma(-wb, between);
        }
    }

    private void bend(double minimumDistance, double stiffness) {
        // Spreads nodes two apart towards their straight span; closer than the minimum, they aim from
        // the minimum. Stiffness sets how much of the gap each pass closes.
        if (minimumDistance <= 0.0 || length.length < 2) {
            return;
        }
        Vector3d between = new Vector3d();
        for (int i = 0; i + 2 < pos.length; i++) {
            Vector3d a = pos[i];
            Vector3d b = pos[i + 2];
            double wa = pinned[i] ? 0.0 : 1.0;
            double wb = pinned[i + 2] ? 0.0 : 1.0;
            between.set(b).sub(a);
            double distance = between.length();
            if (distance < 1e-9 || wa + wb == 0.0) {
                continue;
            }
            // Straight distance across the two links.
            double limit = length[Math.min(i, length.length - 1)]
                    + length[Math.min(i + 1, length.length - 1)];
            double target = distance < minimumDistance
                    ? minimumDistance + (limit - minimumDistance) * stiffness
                    : distance + (limit - distance) * stiffness;
            // Spans already at or past the straight distance are left alone; this only pushes
            // outward.
            if (Math.abs(target - distance) < 1e-9 || distance >= limit) {
                continue;
            }
            between.mul((distance - target) / (distance * (wa + wb)));
            a.fma(wa, between);
            b.fma(-wb, between);
        }
    }

    /**
     * The check is done in world space because floorY is a world height; 0.01 keeps nodes just
     * above the floor.
     */
    private void ground(Matrix4dc frame, Matrix4dc inverse, double floorY) {
        Vector3d world = new Vector3d();
        Vector3d previous = new Vector3d();
        for (int i = 0; i < pos.length; i++) {
            if (pinned[i]) {
                continue;
            }
            frame.transformPosition(pos[i], world);
            if (world.y >= floorY + 0.01) {
                continue;
            }
            // Lift the node just above the floor and keep only a little of its horizontal movement.
            frame.transformPosition(prev[i], previous);
            // Keeping 15 % of the horizontal move acts as friction against the floor.
            world.set(previous.x + (world.x - previous.x) * 0.15, floorY + 0.01,
                    previous.z + (world.z - previous.z) * 0.15);
            inverse.transformPosition(world, pos[i]);
        }
    }

    /**
     * The rotation part of a matrix, re-orthonormalised so scale and shear are dropped.
     */
    static Quaterniond rotationOf(Matrix4dc m) {
        Vector3d x = m.getColumn(0, new Vector3d()).normalize();
        Vector3d y = m.getColumn(1, new Vector3d());
        // The y column is Gram-Schmidt orthogonalised against x, and z is rebuilt as x cross y.
        y.fma(-y.dot(x), x).normalize();
        Vector3d z = new Vector3d(x).cross(y);
        Matrix3d rotation = new Matrix3d().setColumn(0, x).setColumn(1, y).setColumn(2, z);
        return new Quaterniond().setFromNormalized(rotation);
    }

    /**
     * Only the upper 3 rows are compared, so projective terms are ignored.
     */
    private static boolean still(Matrix4dc a, Matrix4dc b) {
        for (int column = 0; column < 4; column++) {
            for (int row = 0; row < 3; row++) {
                if (Math.abs(a.get(column, row) - b.get(column, row)) > STILL_FRAME) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A snapshot of the current nodes for bending rest-space points along the chain.
     */
    public Bender bender() {
        ItemChainProfile.Skin skin = chain.skin();
        Vector3d axis = skin == null ? new Vector3d(0, -1, 0) : new Vector3d(skin.axis());
        // Without any links, the segment length defaults to 1.0.
        return new Bender(pos, rest[0], axis, length.length > 0 ? length[0] : 1.0);
    }

    /**
     * @return the transform taking link {@code index} from its rest pose to its current pose
     */
    public Matrix4d linkLocal(int index, Matrix4d destination) {
        ItemChainProfile.Link link = chain.links().get(index);
        Vector3d restDir = new Vector3d(rest[link.to()]).sub(rest[link.from()]).normalize();
        Vector3d dir = new Vector3d(pos[link.to()]).sub(pos[link.from()]);
        // A collapsed link yields the identity rotation rather than NaN.
        Quaterniond rotation = dir.lengthSquared() < 1e-12
                ? new Quaterniond() : new Quaterniond().rotationTo(restDir, dir.normalize());
        Vector3d restMid = new Vector3d(rest[link.from()]).add(rest[link.to()]).mul(0.5);
        Vector3d mid = new Vector3d(pos[link.from()]).add(pos[link.to()]).mul(0.5);
        // Rotation happens about the link's midpoint: the rest midpoint is moved to the origin,
        // rotated, then moved to the current midpoint.
        return destination.translation(mid).rotate(rotation)
                          .translate(-restMid.x, -restMid.y, -restMid.z);
    }

    /**
     * Bends rest-space points along a uniform Catmull-Rom curve through a copy of the chain's nodes.
     */
    public static final class Bender {
        private final Vector3d[] p;
        /** Unit tangent at each node. */
        private final Vector3d[] tangent;
        /** Rotation from the rest axis onto each node's tangent, accumulated along the chain. */
        private final Quaterniond[] turn;
        private final Vector3d origin;
        private final Vector3d axis;
        private final double segment;

        Bender(Vector3d[] nodes, Vector3dc origin, Vector3dc axis, double segment) {
            int n = nodes.length;
            this.p = new Vector3d[n];
            for (int i = 0; i < n; i++) {
                // The nodes are copied so the simulation can keep running while the snapshot is in
                // use.
                p[i] = new Vector3d(nodes[i]);
            }
            this.tangent = new Vector3d[n];
            for (int i = 0; i < n; i++) {
                tangent[i] = new Vector3d(p[Math.min(n - 1, i + 1)])
                        .sub(p[Math.max(0, i - 1)]).normalize();
            }
            this.axis = new Vector3d(axis).normalize();
            this.turn = new Quaterniond[n];
            // Each turn is built on the previous one, giving a twist-minimising frame along the
            // chain.
            this.turn[0] = new Quaterniond().rotationTo(this.axis, tangent[0]);
            for (int i = 1; i < n; i++) {
                turn[i] = new Quaterniond().rotationTo(tangent[i - 1], tangent[i]).mul(turn[i - 1]);
            }
            this.origin = new Vector3d(origin);
            this.segment = segment;
        }

        private Vector3d at(int i) {
            // Indices are clamped to the ends, so the end segments repeat their endpoint as a
            // ghost sample.
            return p[Math.max(0, Math.min(p.length - 1, i))];
        }

        /** Uniform Catmull-Rom between nodes. Clamped ghost samples keep the ends finite. */
        Vector3d point(double u, Vector3d destination) {
            int i = (int) Math.floor(u);
            double t = u - i;
            double t2 = t * t;
            double t3 = t2 * t;
            Vector3d p0 = at(i - 1);
            Vector3d p1 = at(i);
            Vector3d p2 = at(i + 1);
            Vector3d p3 = at(i + 2);
            return destination.set(p0).mul(-0.5 * t3 + t2 - 0.5 * t)
                    .fma(1.5 * t3 - 2.5 * t2 + 1.0, p1)
                    .fma(-1.5 * t3 + 2.0 * t2 + 0.5 * t, p2)
                    .fma(0.5 * t3 - 0.5 * t2, p3);
        }

        /**
         * @param restPoint a point in rest space
         * @param rotation  if not null, filled with the rotation applied to the point
         */
        public Vector3d apply(Vector3dc restPoint, Quaterniond rotation, Vector3d destination) {
            int n = p.length;
            Vector3d offset = new Vector3d(restPoint).sub(origin);
            double along = offset.dot(axis);
            Vector3d across = offset.fma(-along, axis);
            // u is the distance along the axis measured in segments, so u = 1.5 is half way
            // between nodes 1 and 2.
            double u = along / segment;
            Vector3d position;
            Quaterniond plane;
            if (u <= 0.0) {
                // Before the first node, the point is extrapolated straight along the first
                // tangent.
                position = new Vector3d(p[0]).fma(along, tangent[0]);
                plane = turn[0];
            } else if (u >= n - 1) {
                // Past the last node, the point is extended along the last tangent by the length
                // that overshoots the chain.
                position = new Vector3d(p[n - 1]).fma(along - (n - 1) * segment, tangent[n - 1]);
                plane = turn[n - 1];
            } else {
                int i = (int) Math.floor(u);
                position = point(u, new Vector3d());
                // The rotation is slerped between the two node frames by the fraction within the
                // segment.
                plane = new Quaterniond(turn[i]).slerp(turn[i + 1], u - i);
            }
            if (rotation != null) {
                rotation.set(plane);
            }
            return destination.set(position).add(plane.transform(across));
        }
    }
}
