package net.mcreator.bleachcraft.client.render.player;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * One pinned chain of nodes, simulated with Verlet steps, a leash to where the pins say each node
 * should rest, collision against boxes and the floor, and fixed-length links.
 */
final class ChainPhysics {
    /**
     * Each frame's gap is split into substeps no longer than this; at 60 frames a second that is 4
     * substeps of 1/240 s.
     */
    private static final float SUBSTEP      = 1f / 240f;

    /**
     * A gap longer than this, or a clock that did not move forward, is treated as a jump rather
     * than as motion.
     */
    private static final double PAUSE_SECONDS = 0.25;

    /** Consecutive such calls after which the new clock is adopted. */
    private static final int FOREIGN_CALLS_TO_ADOPT = 3;

    /** Sway tuning. */
    private static final float GRAVITY            = 30f;
    /**
     * Share of the origin's filtered acceleration felt by the nodes, opposing it, on top of
     * gravity.
     */
    private static final float INERTIA            = 0.5f;
    private static final float MAX_ACCELERATION   = 20f;
    /**
     * Share of a frame's turn the free nodes resist, capped by MAX_TURN radians per frame; a 0.1
     * rad turn keeps 0.05 rad.
     */
    private static final float TURN_CARRY         = 0.5f;
    private static final float MAX_TURN           = 0.08f;
    private static final float DRAG               = 4f;
    /** Velocity decay rate while a node touches a solid. */
    private static final float CONTACT_FRICTION   = 14f;
    /**
     * Leash, collision and link passes per substep; link passes alternate direction so no end of
     * the chain is always solved last.
     */
    private static final int   ITERATIONS         = 24;
    /**
     * Share of sideways model-space motion cancelled when a node is lifted off the floor.
     */
    private static final float GROUND_GRIP        = 0.85f;
    private static final float RADIUS             = 0.05f;
    /**
     * Depth a node may sink into a box before it is pushed out, so resting contact does not
     * jitter.
     */
    private static final float ALLOWANCE          = 0.025f;

    /** Leash of a node right next to a pin. */
    private static final float LEASH         = 0.125f;
    /** Extra leash per link away from the nearest pin. */
    private static final float LEASH_PER_LINK = 0.0625f;
    /**
     * Leash ceiling, reached four links from the nearest pin: 0.125 + 4 * 0.0625 = 0.375.
     */
    private static final float MAX_LEASH     = 0.375f;

    /**
     * Speed below which every node counts as still; still for {@link #SLEEP_AFTER} seconds, the
     * chain sleeps.
     */
    private static final float STILL_SPEED   = 0.01875f;
    private static final float SLEEP_AFTER   = 0.5f;
    /** How far a pin target may be from its node before a sleeping chain wakes. */
    private static final float WAKE_SHIFT    = 0.00625f;
    private static final float WAKE_ACCELERATION = 1.5f;
    /** Turn rate of the chain's frame that wakes a sleeping chain. */
    private static final float WAKE_TURN_RATE     = 0.6f;

    /**
     * One hung chain: its rest nodes in {@code frame}, the pinned nodes with the frame each one
     * follows, and the links between nodes.
     */
    record Spec(String name, HairColliders.Frame frame, Vector3f[] rest,
            Map<Integer, HairColliders.Frame> pins, List<Link> links, boolean floor) {}
    record Link(String bone, int from, int to) {}

    final Spec spec;
    private final float[] length;
    /**
     * Per node, the weight of each pin it can reach; weights sum to 1 for nodes with at least one
     * reachable pin, and the map is empty otherwise.
     */
    private final Map<Integer, Float>[] pull;
    private final float[] leash;
    private final Vector3f[] position;
    private final Vector3f[] previous;
    private final Vector3f[] lastPin;
    /**
     * Positions at the end of the last simulated step, used only to measure speed for sleeping.
     */
    private final Vector3f[] lastStill;
    private final boolean[] touching;
    private boolean started;
    private int foreignCalls;
    private boolean asleep;
    private float stillFor;

    private final Vector3f lastOrigin = new Vector3f();
    private final Vector3f originVelocity = new Vector3f();
    private final Vector3f originAcceleration = new Vector3f();
    private final Quaternionf lastTurn = new Quaternionf();
    /**
     * NaN until the first advance, so the first gap is never mistaken for real time.
     */
    double lastSeconds = Double.NaN;

    ChainPhysics(Spec spec) {
        this.spec = spec;
        int n = spec.rest().length;
        this.length = new float[spec.links().size()];
        for (int l = 0; l < length.length; l++) {
            var link = spec.links().get(l);
            // Link lengths come from the rest shape and are kept fixed by solveLinks.
            this.length[l] = spec.rest()[link.from()].distance(spec.rest()[link.to()]);
        }
        this.position = new Vector3f[n];
        this.previous = new Vector3f[n];
        this.lastPin = new Vector3f[n];
        this.lastStill = new Vector3f[n];
        this.touching = new boolean[n];
        for (int i = 0; i < n; i++) {
            position[i] = new Vector3f(spec.rest()[i]);
            previous[i] = new Vector3f(spec.rest()[i]);
            lastPin[i] = new Vector3f(spec.rest()[i]);
            lastStill[i] = new Vector3f(spec.rest()[i]);
        }

        /* Each node follows the pins it can reach, weighted by the inverse square of the hops to
         * them, and its leash grows with the hops to the nearest one. */
        int[][] hops = new int[spec.pins().size()][];
        // Index p into hops and nodes refers to the same pin; key order from the map is only used
        // consistently here.
        Integer[] nodes = spec.pins().keySet().toArray(new Integer[0]);
        for (int p = 0; p < nodes.length; p++) hops[p] = hopsFrom(nodes[p], n);

        pull = new Map[n];
        leash = new float[n];
        for (int i = 0; i < n; i++) {
            pull[i] = new HashMap<>();
            float total = 0f;
            int nearest = Integer.MAX_VALUE;
            for (int p = 0; p < nodes.length; p++) {
                if (hops[p][i] != Integer.MAX_VALUE) {
                    // One hop away gives 1/4, two hops 1/9; a node with pins at 1 and 3 hops gets
                    // 0.8 and 0.2 after normalising.
                    float w = 1f / (float) Math.pow(hops[p][i] + 1, 2.0);
                    pull[i].put(nodes[p], w);
                    total += w;
                    nearest = Math.min(nearest, hops[p][i]);
                }
            }
            for (var e : pull[i].entrySet()) e.setValue(e.getValue() / total);
            // For a node no pin reaches, nearest stays Integer.MAX_VALUE and the leash saturates
            // at MAX_LEASH.
            leash[i] = Math.min(MAX_LEASH, LEASH + LEASH_PER_LINK * nearest);
        }
    }

    /**
     * Breadth-first hop counts over the links, treated as undirected; unreachable nodes stay
     * Integer.MAX_VALUE.
     */
    private int[] hopsFrom(int start, int n) {
        int[] hops = new int[n];
        Arrays.fill(hops, Integer.MAX_VALUE);
        hops[start] = 0;
        var queue = new ArrayDeque<Integer>();
        queue.add(start);
        while (!queue.isEmpty()) {
            int at = queue.poll();
            for (Link link : spec.links()) {
                // -1 marks a link not touching this node; node indices are never negative.
                int next = link.from() == at ? link.to() : link.to() == at ? link.from() : -1;
                if (next >= 0 && hops[next] == Integer.MAX_VALUE) {
                    hops[next] = hops[at] + 1;
                    queue.add(next);
                }
            }
        }
        return hops;
    }

    /** A point on {@code frame}, as the model holds it, out in the world. */
    static Vector3f toWorld(HairPhysics.Rig rig, HairColliders.Frame frame, Vector3f model, float scale) {
        var turned = rig.bone(frame);
        // Rotation and offset happen about the frame's pivot in model units, then the
        // head-relative point is scaled and placed in the world.
        return new Vector3f(model).sub(frame.pivot).rotate(turned).add(frame.pivot)
                .add(rig.offset(frame)).sub(HairPhysics.HEAD_PIVOT)
                .mul(scale).rotate(rig.worldFromModel()).add(rig.headWorld());
    }

    /** The inverse — a point that has come back down into what the model holds of {@code frame}. */
    static Vector3f toModel(HairPhysics.Rig rig, HairColliders.Frame frame, Vector3f world, float scale) {
        var invert = new Quaternionf(rig.worldFromModel()).conjugate();
        var headToHead = new Vector3f(world).sub(rig.headWorld()).rotate(invert)
                .div(Math.max(scale, 0.05f)).add(HairPhysics.HEAD_PIVOT);
        return headToHead.sub(rig.offset(frame)).sub(frame.pivot)
                .rotate(new Quaternionf(rig.bone(frame)).conjugate()).add(frame.pivot);
    }

    /** A point carried from one frame's space into another's, with both current. */
    private static Vector3f between(HairPhysics.Rig rig, HairColliders.Frame from,
            HairColliders.Frame to, Vector3f p) {
        if (from == to) return new Vector3f(p);
        // Passes through the world at scale 1; the scale cancels on a round trip, so any common
        // value works.
        return toModel(rig, to, toWorld(rig, from, p, 1f), 1f);
    }

    /** The chain frame's current rotation: its bone, then the model into the world. */
    private Quaternionf frameTurn(HairPhysics.Rig rig) {
        return new Quaternionf(rig.worldFromModel()).mul(rig.bone(spec.frame()));
    }

    /**
     * Carry the chain forward to {@code seconds}.
     */
    void advance(double seconds, HairPhysics.Rig rig, float scale, float floor,
            HairColliders.Set colliders) {
        Vector3f origin = toWorld(rig, spec.frame(), spec.frame().pivot, scale);
        Quaternionf turn = frameTurn(rig);
        Vector3f[] pinTarget = new Vector3f[position.length];
        for (var pin : spec.pins().entrySet())
            pinTarget[pin.getKey()] = between(rig, pin.getValue(), spec.frame(),
                    spec.rest()[pin.getKey()]);
        double dt = seconds - lastSeconds;

        // First call only seats the pins and starts the clock; free nodes stay at rest shape.
        if (!started) {
            started = true;
            lastSeconds = seconds;
            lastOrigin.set(origin);
            lastTurn.set(turn);
            for (var pin : spec.pins().entrySet()) {
                lastPin[pin.getKey()].set(pinTarget[pin.getKey()]);
                position[pin.getKey()].set(pinTarget[pin.getKey()]);
                previous[pin.getKey()].set(pinTarget[pin.getKey()]);
            }
            return;
        }
        // A negative, zero, NaN or over-long gap is not simulated; a paused or swapped clock must
        // repeat three times before it is accepted.
        if (!(dt > 0.0) || dt > PAUSE_SECONDS) {
            if (++foreignCalls < FOREIGN_CALLS_TO_ADOPT) {
                // Not adopted yet: only the pinned nodes follow.
                for (int i = 0; i < position.length; i++) if (pinTarget[i] != null) position[i].set(pinTarget[i]);
                return;
            }
            /* Adopt the new clock: reset the origin tracking, snap the pins, relax the chain where
             * it is, and keep each free node's last motion. */
            lastSeconds = seconds;
            foreignCalls = 0;
            Vector3f[] motion = new Vector3f[position.length];
            // Each node's last displacement is saved so free nodes keep their momentum across the
            // adopted jump.
            for (int i = 0; i < position.length; i++) motion[i] = new Vector3f(position[i]).sub(previous[i]);
            lastOrigin.set(origin);
            lastTurn.set(turn);
            originVelocity.zero();
            originAcceleration.zero();
            Vector3f[] reference = references(pinTarget);
            for (int i = 0; i < position.length; i++) if (pinTarget[i] != null) {
                position[i].set(pinTarget[i]);
                lastPin[i].set(pinTarget[i]);
            }
            for (int iteration = 0; iteration < ITERATIONS; iteration++) {
                leash(reference);
                collide(rig, scale, floor, colliders, reference);
                solveLinks((iteration & 1) == 0);
            }
            for (int i = 0; i < position.length; i++)
                previous[i].set(position[i]).sub(pinTarget[i] != null ? new Vector3f() : motion[i]);
            return;
        }
        foreignCalls = 0;
        lastSeconds = seconds;
        float h = (float) dt;

        // Exponential smoothing with a 0.05 s time constant; at h = 1/60 s blend is about 0.28.
        float blend = 1f - (float) Math.exp(-h / 0.05f);
        Vector3f velocity = new Vector3f(origin).sub(lastOrigin).div(h);
        Vector3f filtered = new Vector3f(originVelocity).lerp(velocity, blend);
        // Acceleration is the change of the filtered velocity, so a single jerky frame is damped
        // twice.
        Vector3f raw = new Vector3f(filtered).sub(originVelocity).div(h);
        originAcceleration.lerp(raw, blend);
        if (originAcceleration.length() > MAX_ACCELERATION)
            originAcceleration.normalize(MAX_ACCELERATION);
        originVelocity.set(filtered);
        lastOrigin.set(origin);

        Quaternionf turned = new Quaternionf(lastTurn).conjugate().mul(turn);
        lastTurn.set(turn);
        // Angle of the relative turn; abs(w) picks the shorter way and min guards acos against
        // rounding above 1.
        float turnAngle = 2f * (float) Math.acos(Math.min(1f, Math.abs(turned.w)));

        if (asleep) {
            if (!wakes(pinTarget, turnAngle / h)) {
                // While asleep, nodes stay put with zero velocity.
                for (int i = 0; i < position.length; i++) previous[i].set(position[i]);
                return;
            }
            asleep = false;
            stillFor = 0f;
        }
        if (turnAngle > 1e-5f) {
            float keep = Math.min(turnAngle * TURN_CARRY, MAX_TURN);
            // Rotates the free nodes partway back against the frame's turn, so they lag it, and
            // turns previous alike so no velocity is added.
            Quaternionf back = new Quaternionf().slerp(new Quaternionf(turned).conjugate(),
                    keep / turnAngle);
            /* About this chain's own pivot. */
            Vector3f pivot = spec.frame().pivot;
            for (int i = 0; i < position.length; i++) {
                if (pinTarget[i] != null) continue;
                position[i].sub(pivot).rotate(back).add(pivot);
                previous[i].sub(pivot).rotate(back).add(pivot);
            }
        }

        // Gravity and inertia are built in world space, then turned into the chain frame and
        // scaled to model units.
        Vector3f felt = new Vector3f(0f, -GRAVITY, 0f)
                .sub(new Vector3f(originAcceleration).mul(INERTIA))
                .rotate(new Quaternionf(turn).conjugate())
                .div(Math.max(scale, 0.05f));

        Vector3f[] reference = references(pinTarget);

        int substeps = Math.max(1, (int) Math.ceil(h / SUBSTEP));
        float substep = h / substeps;
        float drag = (float) Math.exp(-DRAG * substep);
        float grip = (float) Math.exp(-CONTACT_FRICTION * substep);
        for (int sub = 1; sub <= substeps; sub++) {
            // Pins move linearly from last frame's target to this one across the substeps, not in
            // one jump.
            float t = (float) sub / substeps;
            for (int i = 0; i < position.length; i++) {
                if (pinTarget[i] != null) {
                    previous[i].set(position[i]);
                    position[i].set(lastPin[i]).lerp(pinTarget[i], t);
                    continue;
                }
                Vector3f v = new Vector3f(position[i]).sub(previous[i])
                        .mul(touching[i] ? grip : drag);
                previous[i].set(position[i]);
                position[i].add(v).add(new Vector3f(felt).mul(substep * substep));
            }
            for (int it = 0; it < ITERATIONS; it++) {
                leash(reference);
                collide(rig, scale, floor, colliders, reference);
                solveLinks((it & 1) == 0);
            }
        }
        for (int i = 0; i < position.length; i++) if (pinTarget[i] != null) lastPin[i].set(pinTarget[i]);
        float fastest = 0f;
        for (int i = 0; i < position.length; i++) {
            // Speed uses positions across the whole frame, so any node moving at STILL_SPEED or
            // more resets the timer.
            fastest = Math.max(fastest, position[i].distance(lastStill[i]) / h);
            lastStill[i].set(position[i]);
        }
        stillFor = fastest < STILL_SPEED ? stillFor + h : 0f;
        if (stillFor >= SLEEP_AFTER) asleep = true;
    }

    /**
     * Whether a sleeping chain should wake: a strong origin acceleration, a fast turn, or a pin
     * target that moved away from its node.
     */
    private boolean wakes(Vector3f[] pinTarget, float turnRate) {
        if (originAcceleration.length() > WAKE_ACCELERATION || turnRate > WAKE_TURN_RATE) return true;
        for (var pin : spec.pins().entrySet())
            if (pinTarget[pin.getKey()].distance(position[pin.getKey()]) > WAKE_SHIFT) return true;
        return false;
    }

    /**
     * Where every node should rest: the rest shape, with each node carried by the pins it
     * follows, weighted by its pull.
     */
    private Vector3f[] references(Vector3f[] pinTarget) {
        Vector3f[] reference = new Vector3f[position.length];
        for (int i = 0; i < position.length; i++) {
            Vector3f r = new Vector3f(spec.rest()[i]);
            for (var e : pull[i].entrySet())
                r.add(new Vector3f(pinTarget[e.getKey()]).sub(spec.rest()[e.getKey()]).mul(e.getValue()));
            reference[i] = r;
        }
        return reference;
    }

    private void solveLinks(boolean forward) {
        for (int n = 0; n < length.length; n++) {
            int i = forward ? n : length.length - 1 - n;
            var link = spec.links().get(i);
            Vector3f a = position[link.from()];
            Vector3f b = position[link.to()];
            // Pinned ends have zero inverse mass; a link between two pins is skipped.
            float wa = spec.pins().containsKey(link.from()) ? 0f : 1f;
            float wb = spec.pins().containsKey(link.to()) ? 0f : 1f;
            if (wa + wb == 0) continue;
            Vector3f d = new Vector3f(b).sub(a);
            float distance = d.length();
            // Coincident nodes have no direction to correct along, so they are left.
            if (distance < 1e-6f) continue;
            // Moves each free end by its share of the length error; with both free, each takes
            // half.
            d.mul((distance - length[i]) / (distance * (wa + wb)));
            a.add(new Vector3f(d).mul(wa));
            b.sub(d.mul(wb));
        }
    }

    private void leash(Vector3f[] reference) {
        for (int i = 0; i < position.length; i++) {
            if (spec.pins().containsKey(i)) continue;
            Vector3f away = new Vector3f(position[i]).sub(reference[i]);
            float distance = away.length();
            // Pulled back onto the leash sphere around its reference, keeping its direction.
            if (distance > leash[i]) position[i].set(reference[i]).add(away.mul(leash[i] / distance));
        }
    }

    /**
     * Push every free node out of the colliders, the non-body boxes before the body ones, then
     * lift it above the floor.
     */
    private void collide(HairPhysics.Rig rig, float scale, float floor,
            HairColliders.Set colliders, Vector3f[] reference) {
        for (int i = 0; i < position.length; i++) {
            touching[i] = false;
            if (spec.pins().containsKey(i)) continue;

            if (colliders != null) {
                /* Body boxes last. */
                for (HairColliders.Box box : colliders.boxes())
                    if (box.frame() != HairColliders.Frame.BODY) pushOut(rig, box, i, reference[i]);
                for (HairColliders.Box box : colliders.boxes())
                    if (box.frame() == HairColliders.Frame.BODY) pushOut(rig, box, i, reference[i]);
            }

            if (Float.isNaN(floor)) continue;
            Vector3f world = toWorld(rig, spec.frame(), position[i], scale);
            float radius = RADIUS * scale;
            // The floor margin scales with the model while box margins use RADIUS unscaled in
            // model space.
            if (world.y < floor + radius) {
                world.y = floor + radius;
                Vector3f lifted = toModel(rig, spec.frame(), world, scale);
                // Keeps only 15% of the sideways step since the previous position, so floor
                // contact holds the node.
                lifted.x = previous[i].x + (lifted.x - previous[i].x) * (1f - GROUND_GRIP);
                lifted.z = previous[i].z + (lifted.z - previous[i].z) * (1f - GROUND_GRIP);
                position[i].set(lifted);
                touching[i] = true;
            }
        }
    }

    /**
     * Index of the face the point lies furthest outside of, in the order -x, +x, -y, +y, -z, +z;
     * -1 when inside all.
     */
    private static int faceBeyond(Vector3f p, Vector3f lo, Vector3f hi) {
        float[] beyond = new float[]{ lo.x - p.x, p.x - hi.x, lo.y - p.y, p.y - hi.y,
                lo.z - p.z, p.z - hi.z };
        int face = -1;
        for (int f = 0; f < 6; f++)
            if (beyond[f] > 0f && (face < 0 || beyond[f] > beyond[face])) face = f;
        return face;
    }

    private void pushOut(HairPhysics.Rig rig, HairColliders.Box box, int i, Vector3f reference) {
        Vector3f p = between(rig, spec.frame(), box.frame(), position[i]);
        float r = RADIUS;
        Vector3f lo = new Vector3f(box.min()).sub(r, r, r);
        Vector3f hi = new Vector3f(box.max()).add(r, r, r);
        float[] depth = new float[]{ p.x - lo.x, hi.x - p.x, p.y - lo.y, hi.y - p.y,
                p.z - lo.z, hi.z - p.z };
        // Any non-positive depth means the node is outside the padded box.
        for (float d : depth) if (d <= 0f) return;
        touching[i] = true;

        /* Exit through the face the previous position was beyond, with the box shrunk inward;
         * failing that, the face the rest reference is beyond; failing that, the shallowest. */
        float in = 0.028125001f;
        int face = faceBeyond(between(rig, spec.frame(), box.frame(), previous[i]),
                new Vector3f(lo).add(in, in, in), new Vector3f(hi).sub(in, in, in));
        if (face < 0) face = faceBeyond(between(rig, spec.frame(), box.frame(), reference), lo, hi);
        if (face < 0) {
            face = 0;
            for (int f = 1; f < 6; f++) if (depth[f] < depth[face]) face = f;
        }
        float excess = depth[face] - ALLOWANCE;
        if (excess <= 0f) return;
        // Even faces are minimum sides, so the node is pushed toward negative.
        float sign = (face & 1) == 0 ? -1 : 1;
        switch (face >> 1) {
            case 0 -> p.x += sign * excess;
            case 1 -> p.y += sign * excess;
            default -> p.z += sign * excess;
        }
        position[i].set(between(rig, box.frame(), spec.frame(), p));
    }

    /**
     * One rigid deformer per link, turning it from its rest direction to its current one and
     * moving its centre along.
     */
    Map<String, HairPhysics.Deformer> deformers(HairPhysics.Rig rig, float scale) {
        Map<String, HairPhysics.Deformer> out = new HashMap<>();
        for (var link : spec.links()) {
            Vector3f restFrom = spec.rest()[link.from()];
            Vector3f restTo = spec.rest()[link.to()];
            Vector3f from = position[link.from()];
            Vector3f to = position[link.to()];
            Vector3f restWay = new Vector3f(restTo).sub(restFrom);
            Vector3f way = new Vector3f(to).sub(from);
            // A collapsed link keeps the identity turn since no direction can be taken.
            Quaternionf turn = way.lengthSquared() < 1e-12f ? new Quaternionf()
                    : new Quaternionf().rotationTo(restWay.normalize(new Vector3f()),
                        way.normalize(new Vector3f()));
            out.put(link.bone(), new Rigid(
                    new Vector3f(restFrom).add(restTo).mul(0.5f),
                    new Vector3f(from).add(to).mul(0.5f),
                    turn, restWay.normalize()));
        }
        return out;
    }

    /** Where a node now is in the chain frame's model space. */
    Vector3f drawnNode(HairPhysics.Rig rig, float scale, int node) {
        // Rig and scale are not used; positions are already in the chain frame's model space.
        return new Vector3f(position[node]);
    }

    /** Where a node rests, carried by the pins. */
    Vector3f reference(HairPhysics.Rig rig, int node) {
        Vector3f[] pinTarget = new Vector3f[position.length];
        for (var pin : spec.pins().entrySet())
            pinTarget[pin.getKey()] = between(rig, pin.getValue(), spec.frame(),
                    spec.rest()[pin.getKey()]);
        return references(pinTarget)[node];
    }
    float leashOf(int node) { return leash[node]; }
    boolean asleep() { return asleep; }

    /** A link under its own turn — no slices, only a rotation about its centre. */
    record Rigid(Vector3f restCentre, Vector3f centre, Quaternionf turn,
            Vector3f restAxis) implements HairPhysics.Deformer {

        @Override public Vector3f axis() { return restAxis; }
        /**
         * Zero slices: the whole link moves as one rigid piece.
         */
        @Override public float slicesAlong() { return 0f; }

        @Override public Vector3f deform(Vector3f point, Quaternionf rotationOut) {
            rotationOut.set(turn);
            return new Vector3f(point).sub(restCentre).rotate(turn).add(centre);
        }
    }
}
