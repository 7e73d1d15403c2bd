/*
 * Plans the breakout move's timing and geometry: the roll that picks the grab, which phases are
 * protected, the retreat and speed curves, the travel distance, and the rush's body-part clearance
 * volume placed at the mob's position and yaw. For contact, firstContact sweeps five animated body
 * boxes from their start pose to their end pose against an enlarged victim box. It keeps the
 * earliest sweep fraction at which the victim still lies ahead. At that fraction, contactPoints
 * lists candidate hit points nearest the victim first, and the first point accepted by the
 * visibility predicate becomes the Impact.
 */
package net.mcreator.bleachcraft.entity.hollow.combat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.mcreator.bleachcraft.entity.hollow.animation.AcidwirePose;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;

/** Geometry and timing for Acidwire's breakout rush and grab. */
public final class AcidwireBreakout {
    private AcidwireBreakout() {}

    /** Rolls below 20 out of 100 choose the grab. */
    public static boolean chooseGrab(int roll) {
        // The roll must lie in 0 through 99, so 19 picks the grab and 20 picks the rush; a roll of
        // -1 or 100 throws.
        if (roll < 0 || roll >= 100) throw new IllegalArgumentException("Expected a roll from 0 through 99");
        return roll < 20;
    }

    /**
     * Five of the nine phases return true; NONE, RECOVERY, GRAB_SEQUENCE and GRAB_RECOVERY return
     * false.
     */
    public static boolean protectedPhase(Phase phase) {
        return phase == Phase.WAITING || phase == Phase.RETREAT || phase == Phase.BRACE
                || phase == Phase.LUNGE || phase == Phase.GRAB_WINDUP;
    }

    public static List<BawaBox> clearance(Vec3 origin, float yaw) {
        // JOML applies rotateY after translation, so each local box is turned by the negated yaw
        // first and then moved to origin.
        var transform = new Matrix4d()
                .translation(origin.x, origin.y, origin.z)
                .rotateY(-Math.toRadians(yaw));
        return Clearance.BOUNDS.stream().map(box -> BawaBox.transformed(
                "breakout_clearance", box, transform)).toList();
    }

    /** Union of each body part's bounds over the walk and rush clips. */
    private static final class Clearance {
        /**
         * The nested holder builds BOUNDS on the first clearance call, after which every call
         * shares the same list.
         */
        static final List<AABB> BOUNDS = build();

        static List<AABB> build() {
            // There is one slot per body part, so each hitbox sample must list at least seven
            // parts in the same order.
            AABB[] bounds = new AABB[7];
            for (String clip : new String[] {"walk", "rush_start", "rush_loop"}) {
                // The frames covered are walk ticks 12 to 32, rush_start ticks 0 to 13 and
                // rush_loop ticks 0 to 28, each range inclusive. tick / 20.0 turns ticks into
                // seconds, and sampling at Vec3.ZERO with yaw 0 keeps the bounds local.
                int end = clip.equals("walk") ? 32 : clip.equals("rush_start") ? 13 : 28;
                int start = clip.equals("walk") ? 12 : 0;
                for (int tick = start; tick <= end; tick++) {
                    var parts = AcidwirePose.hitboxes(AcidwirePose.INSTANCE.sample(clip, tick / 20.0),
                            Vec3.ZERO, 0);
                    for (int i = 0; i < bounds.length; i++) {
                        // The first sample seeds each slot, and every later sample widens it with
                        // minmax.
                        bounds[i] = bounds[i] == null ? parts.get(i).bounds() : bounds[i].minmax(parts.get(i).bounds());
                    }
                }
            }
            return List.of(bounds);
        }
    }

    /** Smoothstep retreat of ten blocks over twenty ticks. */
    public static double retreatDistance(double age) {
        // For age 10, t is 0.5, giving 10 * 0.25 * 2 = 5 blocks; at age 20 or later the result
        // stays at 10, and a negative age gives 0.
        double t = Math.clamp(age / 20, 0, 1);
        return 10 * t * t * (3 - 2 * t);
    }

    public static double speed(long tick) {
        // The speed ramps linearly over three ticks: tick 1 gives about 0.367, tick 3 or later
        // gives 1.1, and a negative tick gives 0.
        return 1.1 * Math.clamp(tick / 3.0, 0, 1);
    }

    /** Maximum rush travel in blocks. */
    public static double travelBudget() {
        return 29.700000000000003;
    }

    /** Aim to the player's torso, independent of the clip's ground anchor. */
    public static float aimPitch(Vec3 origin, AABB victim) {
        // For a victim centre 0.9 above origin, (0.9 - 1.8) * 0.45 gives -0.405; results are held
        // between -0.7 and 0.3.
        return (float) Math.clamp((victim.getCenter().y - origin.y - 1.8) * 0.45, -0.7, 0.3);
    }

    public record Impact(double fraction, Vec3 point) {}

    /** Earliest sweep of the animated body boxes against the expanded victim broadphase. */
    public static double contact(List<BawaBox> from, List<BawaBox> to, Vec3 origin, Vec3 destination,
                                 Vec3 direction, AABB victim) {
        var impact = firstContact(from, to, origin, destination, direction, victim);
        // Returns NaN when no box reaches the victim.
        return impact == null ? Double.NaN : impact.fraction();
    }

    public static Impact firstContact(List<BawaBox> from, List<BawaBox> to, Vec3 origin, Vec3 destination,
                                      Vec3 direction, AABB victim) {
        // Accepts every candidate, so the nearest contact point at the earliest fraction wins.
        return firstContact(from, to, origin, destination, direction, victim, impact -> true);
    }

    public static Impact firstContact(List<BawaBox> from, List<BawaBox> to, Vec3 origin, Vec3 destination,
                                      Vec3 direction, AABB victim, Predicate<Impact> visible) {
        Impact best = null;
        // The sweep test uses a box grown 0.45 on each horizontal side and 0.9 above and below.
        // The final points are still measured against the unexpanded victim.
        var broadphase = victim.inflate(0.45, 0.9, 0.45);
        // Only boxes 0 through 4 are swept, so from and to must pair the same parts at those
        // indices.
        for (int index : new int[] {0, 1, 2, 3, 4}) {
            double fraction = SweptContact.firstIntersection(from.get(index), to.get(index), broadphase);
            if (Double.isNaN(fraction)) continue;
            var root = origin.lerp(destination, fraction);
            // The victim point nearest a spot 100 blocks ahead shows whether the victim is in
            // front of the root at that fraction. If it falls behind along direction, or the
            // fraction is no earlier than the best so far, the box is skipped.
            var forward = SweptContact.closest(root.add(direction.scale(100)), victim);
            if (forward.subtract(root).dot(direction) < 0 || best != null && fraction >= best.fraction()) continue;

            // If none of this box's points pass the visibility test, best is left unchanged and
            // the next box is tried.
            var blade = SweptContact.interpolate(from.get(index), to.get(index), fraction);
            for (var point : contactPoints(blade, broadphase, victim)) {
                var candidate = new Impact(fraction, point);
                if (visible.test(candidate)) {
                    best = candidate;
                    break;
                }
            }
        }
        return best;
    }

    /** Keeps obstruction tracing focused on where the damaging blade could plausibly land. */
    private static List<Vec3> contactPoints(BawaBox blade, AABB broadphase, AABB victim) {
        // The points gathered are the blade point nearest the victim centre, blade corners inside
        // the broadphase, and where blade edges enter the broadphase. Broadphase corners inside
        // the blade and broadphase edges entering the blade are added as well, and duplicates may
        // appear.
        List<Vec3> points = new ArrayList<>();

        var interior = blade.closestPoint(victim.getCenter());
        // The tiny inflation keeps points that lie exactly on a face from being dropped by
        // rounding.
        if (broadphase.inflate(1.0E-6).contains(interior)) points.add(interior);

        var bladeCorners = blade.corners();
        for (int index = 0; index < 8; index++) {
            var corner = bladeCorners.get(index);
            if (broadphase.inflate(1.0E-7).contains(corner)) points.add(corner);

            for (int axis : new int[] {1, 2, 4}) {
                // A corner index is paired with index | axis only where that bit is clear, giving
                // 12 pairs in all: index 0 meets 1, 2 and 4, while index 3 meets only 7.
                if ((index & axis) != 0) continue;
                Optional<Vec3> entry = broadphase.clip(corner, bladeCorners.get(index | axis));
                if (entry.isPresent()) points.add(blade.closestPoint(entry.get()));
            }
        }

        var victimCorners = BawaBox.fromAabb(broadphase).corners();
        for (int index = 0; index < 8; index++) {
            var corner = victimCorners.get(index);
            if (blade.contains(corner)) points.add(corner);

            for (int axis : new int[] {1, 2, 4}) {
                if ((index & axis) != 0) continue;
                Optional<Vec3> entry = blade.clip(corner, victimCorners.get(index | axis));
                if (entry.isPresent()) points.add(entry.get());
            }
        }
        // Sorting puts the points nearest the victim centre first, which is the order firstContact
        // tests them in; an empty list yields no impact for that box.
        points.sort(Comparator.comparingDouble(point -> point.distanceToSqr(victim.getCenter())));
        return points;
    }

    /** Distance to the target's center plus ten blocks, capped by the travel budget. */
    public static double plannedTravel(Vec3 origin, Vec3 direction, AABB target) {
        // With a unit direction, a target 12 blocks ahead gives 22. One 25 ahead gives 35, which
        // is cut to the travel budget, and one more than 10 behind gives 0.
        double range = target.getCenter().subtract(origin).dot(direction) + 10;
        return Math.clamp(range, 0, travelBudget());
    }

    public enum Phase { NONE, WAITING, RETREAT, BRACE, LUNGE, RECOVERY, GRAB_WINDUP, GRAB_SEQUENCE, GRAB_RECOVERY }
}
