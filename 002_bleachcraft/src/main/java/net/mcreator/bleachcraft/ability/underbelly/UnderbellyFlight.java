package net.mcreator.bleachcraft.ability.underbelly;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A projectile sphere launched through the world.
 *
 * <ul>
 *   <li><b>FLY</b> — steps toward {@code goal} by {@code speed} every tick; with a homing id the goal
 *       follows the live target. Touching a body ends in {@link Outcome#HIT}.</li>
 *   <li><b>HOVER</b> — the sphere holds at its goal until a body comes within {@code pickupRadius}
 *       or the hover time runs out.</li>
 *   <li><b>DONE</b> — finished.</li>
 * </ul>
 * <p>This class only owns the motion and hit maths.</p>
 */
public final class UnderbellyFlight {

    public enum Phase {FLY, HOVER, DONE}

    /** What this tick's simulation did. {@link #ARRIVE} = reached the goal. */
    public enum Outcome {NONE, HIT, ARRIVE, PICKUP, EXPIRE}

    /** Something a sphere can hit: an id and its bounding box. */
    public record Body(int id, AABB box) {
    }

    /** A tick's sim result: an {@link Outcome} and, for HIT/PICKUP, the body id, plus the position. */
    public record Event(Outcome outcome, int bodyId, Vec3 at) {
        /**
         * One shared instance: no body (-1) and a zero position that carries no meaning.
         */
        static final Event NONE = new Event(Outcome.NONE, -1, Vec3.ZERO);
    }

    // ── fixed at launch ──────────────────────────────────────────────────

    public final long id;
    public final UUID owner;
    public final String move;
    public final int colour;
    public final double scale;
    public final double radius;

    // ── steered every tick ───────────────────────────────────────────────

    double speed;
    Vec3 pos;
    Vec3 goal;
    /** The homing subject's entity id, or -1 for a fixed point. */
    int homingId;
    final boolean hoverOnArrive;
    final int maxFlyTicks;
    int hoverTicks;
    /** Negative skips pickup. */
    double pickupRadius;

    Phase phase = Phase.FLY;
    int age;
    int hoverLeft;

    /** A caster-owned tag, e.g. the cast's slot. */
    public int tag;

    public UnderbellyFlight(long id, UUID owner, String move, int colour, double scale, double radius,
                      Vec3 spawn, Vec3 goal, double speed, int homingId, boolean hoverOnArrive,
                      int maxFlyTicks, int hoverTicks, double pickupRadius) {
        this.id = id;
        this.owner = owner;
        this.move = move;
        this.colour = colour;
        this.scale = scale;
        this.radius = radius;
        this.pos = spawn;
        this.goal = goal;
        this.speed = speed;
        this.homingId = homingId;
        this.hoverOnArrive = hoverOnArrive;
        this.maxFlyTicks = maxFlyTicks;
        this.hoverTicks = hoverTicks;
        this.pickupRadius = pickupRadius;
    }

    public Vec3 pos() {
        return pos;
    }

    public Vec3 goal() {
        return goal;
    }

    public Phase phase() {
        return phase;
    }

    public int homingId() {
        return homingId;
    }

    public double speed() {
        return speed;
    }

    /**
     * Re-targets the sphere: new goal, new speed, back to FLY (so a hovering sphere can be sent on)
     * and the max-fly clock restarts.
     */
    public void homeOn(int bodyId, Vec3 bodyGoal, double speedPerTick) {
        // A bodyId of -1 makes the new goal a fixed point. hoverLeft is not reset, and it is set
        // again only on the next arrival.
        this.homingId = bodyId;
        this.goal = bodyGoal;
        this.speed = speedPerTick;
        this.phase = Phase.FLY;
        this.age = 0;
    }

    /**
     * One flying tick: step toward the goal by at most {@code speed}, swept-colliding against
     * {@code hittable} (least fraction wins). A hit → HIT; reaching the goal → ARRIVE (then HOVER, or
     * DONE without hovering); running past {@code maxFlyTicks} → EXPIRE.
     *
     * @param homingGoal the guide point when {@code homingId >= 0}, else ignored
     * @param hittable   live bodies
     */
    public Event stepFly(Vec3 homingGoal, List<Body> hittable) {
        if (phase != Phase.FLY) {
            return Event.NONE;
        }
        // age counts up before the expiry check, so maxFlyTicks = 3 expires on the third flying
        // step unless the sphere hit or arrived.
        age++;
        // Homing needs both a non-negative id and a guide point. A null guide keeps the last goal.
        if (homingId >= 0 && homingGoal != null) {
            this.goal = homingGoal; // chase the target's live point
        }
        Vec3 from = pos;
        Vec3 to = UnderbellyKitMath.homingStep(from, goal, speed);

        // Hits are tested before arrival, so a body standing at the goal ends in HIT, never
        // ARRIVE.
        Body first = firstAlong(from, to, radius, hittable);
        if (first != null) {
            pos = to;
            phase = Phase.DONE;
            // The contact point: the swept segment entering that body's padded box.
            Vec3 at = sweep(from, to, first.box(), radius)
                    .map(f -> from.add(to.subtract(from).scale(f)))
                    .orElse(to);
            pos = at;
            return new Event(Outcome.HIT, first.id(), at);
        }
        pos = to;
        // Arrival tolerance is squared: the step must land within about 3e-5 blocks of the goal.
        if (to.distanceToSqr(goal) < 1.0e-9) {
            if (hoverOnArrive) {
                phase = Phase.HOVER;
                hoverLeft = hoverTicks;
            } else {
                phase = Phase.DONE;
            }
            return new Event(Outcome.ARRIVE, -1, pos);
        }
        // A maxFlyTicks of 0 or less means the flight never expires on time.
        if (maxFlyTicks > 0 && age >= maxFlyTicks) {
            phase = Phase.DONE; // flew too long without arriving
            return new Event(Outcome.EXPIRE, -1, pos);
        }
        return Event.NONE;
    }

    /**
     * One hovering tick: pickup check first (the first body in list order within range wins), then
     * the timeout expires it. A negative pickup radius never picks.
     */
    public Event stepHover(List<Body> pickers) {
        if (phase != Phase.HOVER) {
            return Event.NONE;
        }
        for (Body b : pickers) {
            // Pickup range is measured to the body's box, not to its centre. A radius of 0 picks
            // only a body whose box touches or holds the sphere's position.
            if (boxDistance(pos, b.box()) <= pickupRadius) {
                return new Event(Outcome.PICKUP, b.id(), pos);
            }
        }
        // The decrement comes before the test, so a hoverTicks of 1 (or 0) expires on the first
        // hovering tick that has no pickup.
        if (--hoverLeft <= 0) {
            phase = Phase.DONE;
            return new Event(Outcome.EXPIRE, -1, pos);
        }
        return Event.NONE;
    }

    /** Ends the flight from outside the tick. */
    public void end() {
        phase = Phase.DONE;
    }

    // ── pure geometry ────────────────────────────────────────────────────

    /**
     * Swept sphere-vs-box collision: the box grown by {@code radius}, and the fraction along
     * {@code from→to} where the segment enters it, or empty when it misses. A start already inside
     * collides at fraction 0.
     */
    public static Optional<Double> sweep(Vec3 from, Vec3 to, AABB box, double radius) {
        AABB grown = box.inflate(radius);
        // A sphere already overlapping the grown box reports contact at its start, so the entry
        // point is never measured from inside the box.
        if (grown.contains(from)) {
            return Optional.of(0.0);
        }
        Optional<Vec3> hit = grown.clip(from, to);
        if (hit.isEmpty()) {
            return Optional.empty();
        }
        double len = to.subtract(from).length();
        // The fraction is entry distance over step length. Example: a 10-block step that enters at
        // 2.5 blocks gives 0.25. A zero-length step gives 0.
        return Optional.of(len < 1.0e-9 ? 0.0 : hit.get().subtract(from).length() / len);
    }

    /** The FIRST body along the sweep (least fraction; ties → entry order), or null. */
    public static Body firstAlong(Vec3 from, Vec3 to, double radius, List<Body> bodies) {
        Body best = null;
        double bestF = Double.MAX_VALUE;
        // A null list means nothing to hit, not an error.
        if (bodies == null) {
            return null;
        }
        for (Body b : bodies) {
            Optional<Double> f = sweep(from, to, b.box(), radius);
            // The test is strict <, so on equal fractions the earlier body in the list wins.
            if (f.isPresent() && f.get() < bestF) {
                bestF = f.get();
                best = b;
            }
        }
        return best;
    }

    /** Distance from {@code p} to a box (0 when inside) — the pickup metric. */
    public static double boxDistance(Vec3 p, AABB b) {
        // Each axis gives the gap outside the box's span, or 0 within it. Example: x = 5 against a
        // box from 0 to 3 gives dx = 2.
        double dx = Math.max(Math.max(b.minX - p.x, 0.0), p.x - b.maxX);
        double dy = Math.max(Math.max(b.minY - p.y, 0.0), p.y - b.maxY);
        double dz = Math.max(Math.max(b.minZ - p.z, 0.0), p.z - b.maxZ);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
