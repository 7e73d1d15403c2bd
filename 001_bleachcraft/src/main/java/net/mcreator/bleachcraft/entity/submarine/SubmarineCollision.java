/*
 * Resolves movement and placement for submersibles whose hulls are sets of oriented boxes, and
 * lets ordinary entities collide with those boxes too. Obstacles merge three sources: ordinary
 * entity shapes (minus any equal to a submarine's axis-aligned envelope), block collision shapes,
 * and each nearby submarine's oriented regions. move and moveEntity sweep against these obstacles
 * one axis at a time with a separating-axis test, then clip the result against the world border.
 * clearRegions and entitySpaceClear test fixed placements. rotationClear checks a turn by testing
 * the midpoint pose with padded boxes and bisecting the turn while that test is inconclusive.
 */
package net.mcreator.bleachcraft.entity.submarine;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.mcreator.bleachcraft.entity.SubmarineEntity;
import net.mcreator.bleachcraft.entity.SubmarinePartEntity;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/** Collision resolver for the orientated submersible boxes. */
public final class SubmarineCollision {
    /**
     * Tiny tolerance that places a resolved body arbitrarily close to a face without encroaching
     * on it.
     */
    private static final double EPSILON = 1.0E-9;

    private SubmarineCollision() {
    }

    /** Finds other submersibles whose oriented envelopes may meet {@code area}. */
    public static List<SubmarineEntity> nearby(Level level, @Nullable Entity source, AABB area) {
        // The hull and its part entities all map to one parent, so the LinkedHashSet collapses
        // them into a single entry while keeping encounter order.
        LinkedHashSet<SubmarineEntity> submarines = new LinkedHashSet<>();
        // The tiny inflation makes sure entities whose boxes merely touch the area are still
        // found.
        for (Entity entity : level.getEntities(source, area.inflate(1.0E-7),
                candidate -> candidate instanceof SubmarineEntity || candidate instanceof SubmarinePartEntity)) {
            SubmarineEntity submarine = entity instanceof SubmarinePartEntity part
                    ? part.getParent() : (SubmarineEntity) entity;
            // Removed hulls, the source itself and any submarine sharing a vehicle with the source
            // are skipped, so a body never collides with its own hull or its fellow passengers.
            if (!submarine.isRemoved() && submarine != source
                    && (source == null || !submarine.isPassengerOfSameVehicle(source))) {
                submarines.add(submarine);
            }
        }
        // The caller gets an unmodifiable list.
        return List.copyOf(submarines);
    }

    private static List<VoxelShape> withoutEnvelopes(List<VoxelShape> shapes, List<SubmarineEntity> submarines) {
        if (submarines.isEmpty()) {
            return shapes;
        }
        // Shapes matching a submarine's envelope are dropped; the oriented regions stand in for them.
        List<AABB> envelopes = submarines.stream().flatMap(sub -> sub.collisionBounds().stream()).toList();
        // Empty shapes are kept without calling bounds() on them. Matching uses AABB equality, so
        // only shapes with exactly an envelope's bounds are removed.
        return shapes.stream()
                .filter(shape -> shape.isEmpty() || !envelopes.contains(shape.bounds()))
                .toList();
    }

    /** Combines ordinary entity collisions, block collisions and oriented submersible cuboids. */
    private static List<BawaBox> obstacles(
            Level level, @Nullable Entity source, AABB area,
            List<VoxelShape> entityShapes, List<SubmarineEntity> submarines
    ) {
        // Entity boxes, block boxes and oriented submarine regions all go into one flat list.
        // resolve takes the minimum fraction over every entry, so their order does not change the
        // result.
        List<BawaBox> result = new ArrayList<>();
        for (VoxelShape shape : withoutEnvelopes(entityShapes, submarines)) {
            addBoxes(result, shape);
        }
        for (VoxelShape shape : level.getBlockCollisions(source, area)) {
            addBoxes(result, shape);
        }
        for (SubmarineEntity submarine : submarines) {
            result.addAll(submarine.collisionRegions());
        }
        return result;
    }

    private static void addBoxes(List<BawaBox> result, VoxelShape shape) {
        for (AABB box : shape.toAabbs()) {
            // Boxes with zero extent on any axis have no volume and are skipped.
            if (box.getXsize() > 0.0 && box.getYsize() > 0.0 && box.getZsize() > 0.0) {
                result.add(BawaBox.fromAabb(box));
            }
        }
    }

    /** Resolves submarine movement. Later axes see submarine displacement from earlier axes. */
    public static Vec3 move(SubmarineEntity submarine, Vec3 movement) {
        Level level = submarine.level();
        AABB original = submarine.getBoundingBox();
        // The search area covers the whole requested path, so every obstacle the sweep could meet
        // is gathered once, before resolving.
        AABB area = original.expandTowards(movement);
        List<SubmarineEntity> others = nearby(level, submarine, area);
        Vec3 allowed = resolve(
                submarine.collisionRegions(), movement,
                obstacles(level, submarine, area, level.getEntityCollisions(submarine, area), others)
        );
        // The border clip runs after obstacle resolution and can only shorten each axis further.
        return borderLimit(level, submarine, original, allowed);
    }

    /** Resolves a normal entity AABB against the same rotated boxes used by submersible movement. */
    public static Vec3 moveEntity(
            Entity source, Vec3 movement, AABB box, Level level,
            List<VoxelShape> entityShapes, List<SubmarineEntity> submarines
    ) {
        // The entity's axis-aligned box is wrapped as a single BawaBox, so it goes through the
        // same oriented sweep as a hull.
        AABB area = box.expandTowards(movement);
        Vec3 allowed = resolve(
                List.of(BawaBox.fromAabb(box)), movement,
                obstacles(level, source, area, entityShapes, submarines)
        );
        return borderLimit(level, source, box, allowed);
    }

    private static Vec3 borderLimit(Level level, Entity source, AABB box, Vec3 movement) {
        // Away from the border the movement is returned untouched and the border shape is never
        // built.
        if (!level.getWorldBorder().isInsideCloseToBorder(source, box.expandTowards(movement))) {
            return movement;
        }
        List<VoxelShape> border = List.of(level.getWorldBorder().getCollisionShape());
        Vec3 result = Vec3.ZERO;
        // Axes are clipped one at a time, each starting from the box already shifted by the
        // results of earlier axes.
        for (Direction.Axis axis : Direction.axisStepOrder(movement)) {
            result = result.with(axis, Shapes.collide(axis, box.move(result), border, movement.get(axis)));
        }
        return result;
    }

    /**
     * Sweeps the moving boxes along each axis in turn and keeps, per axis, the largest part of the
     * requested distance that does not carry any of them into an obstacle.
     *
     * @return the allowed displacement
     */
    public static Vec3 resolve(List<BawaBox> moving, Vec3 movement, List<BawaBox> obstacles) {
        Vec3 resolved = Vec3.ZERO;

        for (Direction.Axis axis : Direction.axisStepOrder(movement)) {
            double requested = movement.get(axis);
            // A zero component skips its axis, leaving resolved at zero on it.
            if (requested == 0.0) {
                continue;
            }

            Vec3 delta = Vec3.ZERO.with(axis, requested);
            double fraction = 1.0;
            for (BawaBox source : moving) {
                for (BawaBox obstacle : obstacles) {
                    // Each sweep starts from the displacement already granted on earlier axes. The
                    // smallest fraction over every pair of moving box and obstacle wins.
                    fraction = Math.min(fraction, sweepFraction(source, resolved, delta, obstacle));
                }
            }
            // For example, a request of 0.5 on X with the first contact at fraction 0.4 grants
            // 0.2.
            resolved = resolved.with(axis, requested * fraction);
        }
        return resolved;
    }

    /**
     * Returns the first time in {@code [0, 1]} at which original cuboid moves by
     * {@code offset + delta * t} no longer separates it from obstacle. Initial contact permits motion
     * away from the obstacle and blocks motion further into it.
     */
    public static double sweepFraction(BawaBox moving, Vec3 offset, Vec3 delta, BawaBox obstacle) {
        // This is a separating-axis test extended to motion. On each candidate axis the boxes
        // overlap only while the projected gap stays within the summed radii, which gives an
        // interval of t. The boxes meet only where all those intervals intersect.
        Vec3[] sourceEdges = edges(moving);
        Vec3[] obstacleEdges = edges(obstacle);
        // offset places the moving box where earlier axes left it.
        Vec3 centerDistance = obstacle.center().subtract(moving.center()).subtract(offset);
        double entry = Double.NEGATIVE_INFINITY;
        double exit = Double.POSITIVE_INFINITY;

        for (Vec3 sourceAxis : axes(sourceEdges, obstacleEdges)) {
            double length = sourceAxis.length();
            // Parallel edge pairs give zero cross products, which cannot separate anything.
            if (length < 1.0E-12) {
                continue;
            }
            Vec3 axis = sourceAxis.scale(1.0 / length);
            double radius = radius(sourceEdges, axis) + radius(obstacleEdges, axis);
            double initial = centerDistance.dot(axis);
            double velocity = delta.dot(axis);
            // With no motion along this axis, a gap here lasts the whole step, so there is no
            // contact. Without a gap, this axis sets no limit on t.
            if (Math.abs(velocity) < 1.0E-12) {
                if (Math.abs(initial) >= radius - EPSILON) {
                    return 1.0;
                }
                continue;
            }

            // These are the times the projected gap equals the summed radii. For example, initial
            // 3, radius 1 and velocity 4 give 0.5 and 1.0, so overlap on this axis lasts from t =
            // 0.5 to t = 1.0.
            double first = (initial - radius) / velocity;
            double second = (initial + radius) / velocity;
            entry = Math.max(entry, Math.min(first, second));
            exit = Math.min(exit, Math.max(first, second));
            // An empty intersection means at least one axis stays separated while another
            // overlaps, so the boxes never meet.
            if (entry >= exit) {
                return 1.0;
            }
        }

        // An entry below -EPSILON means the pair already overlaps at t = 0, and it is not
        // restricted. An exit at or before 0 means the boxes are touching and moving apart. An
        // entry at or after 1 lies beyond this step.
        if (entry < -EPSILON || exit <= 0.0 || entry >= 1.0) {
            return 1.0;
        }
        // Touching at the start while moving inward gives an entry within EPSILON of zero, so this
        // returns 0 and blocks the axis.
        return Math.max(0.0, entry);
    }

    /** Disjoint intersects test. Planar contact counts as permitted placement. */
    public static boolean overlaps(BawaBox firstBox, BawaBox secondBox) {
        Vec3[] firstEdges = edges(firstBox);
        Vec3[] secondEdges = edges(secondBox);
        Vec3 centerDistance = secondBox.center().subtract(firstBox.center());
        for (Vec3 sourceAxis : axes(firstEdges, secondEdges)) {
            double length = sourceAxis.length();
            if (length < 1.0E-12) {
                continue;
            }
            Vec3 axis = sourceAxis.scale(1.0 / length);
            double distance = Math.abs(centerDistance.dot(axis));
            // A gap on any axis, including exact face contact within EPSILON, means no overlap.
            // Only when all candidate axes overlap do the boxes intersect.
            if (distance >= radius(firstEdges, axis) + radius(secondEdges, axis) - EPSILON) {
                return false;
            }
        }
        return true;
    }

    /** Checks a transform's discrete target. Interpolation uses {@link #rotationClear}. */
    public static boolean clearRegions(Level level, @Nullable Entity source, List<BawaBox> regions) {
        // This is the union of all region bounds. An empty regions list throws here.
        AABB area = regions.stream().map(BawaBox::bounds).reduce(AABB::minmax).orElseThrow();
        // A target reaching outside the world border is rejected before any obstacle lookup.
        if (!level.getWorldBorder().isWithinBounds(area)) {
            return false;
        }
        List<BawaBox> obstacles = obstacles(level, source, area,
                level.getEntityCollisions(source, area), nearby(level, source, area));
        return clear(regions, obstacles);
    }

    public static boolean entitySpaceClear(
            Level level, @Nullable Entity source, AABB area, List<SubmarineEntity> submarines
    ) {
        // Any ordinary entity shape left after removing submarine envelopes blocks the space
        // outright. Submarines are then tested by their oriented regions rather than by their
        // envelopes.
        List<VoxelShape> ordinary = withoutEnvelopes(level.getEntityCollisions(source, area), submarines);
        if (!ordinary.isEmpty()) {
            return false;
        }
        BawaBox box = BawaBox.fromAabb(area);
        return submarines.stream()
                .flatMap(sub -> sub.collisionRegions().stream())
                .noneMatch(region -> overlaps(box, region));
    }

    /** Conservatively checks the poses between an old and a new orientation. */
    public static boolean rotationClear(
            Level level, Entity source, Vec3 origin,
            float oldYaw, float oldPitch, float oldBank,
            float yaw, float pitch, float bank
    ) {
        // These bounds cover every pose along the turn, so this single obstacle query serves all
        // the recursive checks.
        AABB area = SubmarinePose.sweptBounds(origin, oldYaw, oldPitch, oldBank, yaw, pitch, bank);
        List<BawaBox> obstacles = obstacles(level, source, area,
                level.getEntityCollisions(source, area), nearby(level, source, area));
        if (obstacles.isEmpty()) {
            return true;
        }
        return rotationClear(origin, oldYaw, oldPitch, oldBank, yaw, pitch, bank, obstacles, 0);
    }

    public static boolean rotationClear(
            Vec3 origin, float oldYaw, float oldPitch, float oldBank,
            float yaw, float pitch, float bank, List<BawaBox> obstacles, int depth
    ) {
        // Yaw turns the shorter way round, while pitch and bank interpolate linearly without
        // wrapping.
        float yawDelta = Mth.wrapDegrees(yaw - oldYaw);
        float pitchDelta = pitch - oldPitch;
        float bankDelta = bank - oldBank;
        float midYaw = oldYaw + yawDelta / 2.0F;
        float midPitch = oldPitch + pitchDelta / 2.0F;
        float midBank = oldBank + bankDelta / 2.0F;
        List<BawaBox> middle = SubmarinePose.regions(origin, midYaw, midPitch, midBank);
        // A blocked midpoint proves the turn collides, so this false is definite rather than
        // conservative.
        if (!clear(middle, obstacles)) {
            return false;
        }

        // This is half the summed turn in radians, the most any pose in the interval differs from
        // the midpoint. A point at distance r from origin moves at most r times this. For example,
        // a 90 degree yaw gives about 0.785, so a corner 4 blocks out is padded by about 3.14.
        double angle = Math.toRadians(Math.abs(yawDelta) + Math.abs(pitchDelta) + Math.abs(bankDelta)) / 2.0;
        // With no pitch or bank on either side, the vertical edges are not padded.
        boolean levelYaw = oldPitch == 0.0F && pitch == 0.0F && oldBank == 0.0F && bank == 0.0F;
        boolean uncertain = false;
        for (BawaBox box : middle) {
            // The corner farthest from the pivot bounds how far any point of the box can sweep.
            double radius = box.corners().stream().mapToDouble(point -> point.distanceTo(origin)).max().orElseThrow();
            BawaBox swept = expanded(box, radius * angle, levelYaw);
            for (BawaBox obstacle : obstacles) {
                if (overlaps(swept, obstacle)) {
                    uncertain = true;
                    break;
                }
            }
        }
        // If no padded box touches an obstacle, every pose in this interval is clear.
        if (!uncertain) {
            return true;
        }
        // An inconclusive result counts as blocked once 16 halvings are reached (intervals of
        // 1/65536 of the turn) or once the interval is negligible.
        if (depth >= 16 || angle < 1.0E-8) {
            return false;
        }
        // Otherwise both halves must pass on their own.
        return rotationClear(origin, oldYaw, oldPitch, oldBank, midYaw, midPitch, midBank, obstacles, depth + 1)
                && rotationClear(origin, midYaw, midPitch, midBank, yaw, pitch, bank, obstacles, depth + 1);
    }

    private static boolean clear(List<BawaBox> regions, List<BawaBox> obstacles) {
        for (BawaBox region : regions) {
            for (BawaBox obstacle : obstacles) {
                if (overlaps(region, obstacle)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static BawaBox expanded(BawaBox box, double padding, boolean preserveY) {
        Vec3[] edges = edges(box);
        // Each half-edge is lengthened by padding along its own direction. For example, a
        // half-edge of length 2 with padding 0.5 is scaled by 1.25 to length 2.5.
        return new BawaBox(
                box.name(), box.center(),
                edges[0].scale(1.0 + padding / edges[0].length()),
                preserveY ? edges[1] : edges[1].scale(1.0 + padding / edges[1].length()),
                edges[2].scale(1.0 + padding / edges[2].length())
        );
    }

    private static Vec3[] edges(BawaBox box) {
        // These are the vectors from the center to the middle of the +X, +Y and +Z local faces. As
        // half-edges, they carry both the box's orientation and its half extents.
        return new Vec3[] {
                box.pointAt(1.0, 0.5, 0.5).subtract(box.center()),
                box.pointAt(0.5, 1.0, 0.5).subtract(box.center()),
                box.pointAt(0.5, 0.5, 1.0).subtract(box.center())
        };
    }

    private static double radius(Vec3[] edges, Vec3 axis) {
        // This is the projected half-length of a box on a unit axis: the sum of the absolute
        // projections of its three half-edges.
        return Math.abs(edges[0].dot(axis)) + Math.abs(edges[1].dot(axis)) + Math.abs(edges[2].dot(axis));
    }

    private static List<Vec3> axes(Vec3[] first, Vec3[] second) {
        List<Vec3> axes = new ArrayList<>(15);
        for (int i = 0; i < 3; i++) {
            // The candidates are each box's three face normals, each taken as the cross product of
            // its other two edges, plus the nine cross products of one edge from each box: 15 axes
            // in all.
            axes.add(first[(i + 1) % 3].cross(first[(i + 2) % 3]));
            axes.add(second[(i + 1) % 3].cross(second[(i + 2) % 3]));
            for (Vec3 secondEdge : second) {
                axes.add(first[i].cross(secondEdge));
            }
        }
        return axes;
    }
}
