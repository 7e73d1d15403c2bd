/*
 * Checks on the server whether a flying mount and its rider can stand at a pose or travel along a
 * move without hitting blocks, entities, unloaded chunks or the world border. clearAt tests a
 * single pose. resolve splits the rider's feet path into short, nearly straight pieces and grows
 * one envelope over the pieces whose area is ready. It then gathers obstacles once for that
 * envelope and sweeps the mount box and the rider box piece by piece. The Result gives how far
 * along the move it may go, the scaled movement, and the reason it stopped.
 */
package net.mcreator.bleachcraft.entity.bawa.mount;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleFunction;

import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

public final class BawaFlightCollision {
    /**
     * Boxes shrink by this amount so faces that only touch do not count as overlap; it is also
     * taken off a hit fraction so the box stops just short of contact.
     */
    private static final double EPSILON = 1.0E-7D;
    /**
     * Rider boxes are grown by this margin so a curved path between two samples stays inside the
     * swept box.
     */
    private static final double CURVE_MARGIN = 0.01D;
    private static final int BASE_SEGMENTS = 32;
    /**
     * Caps a rider path at this many pieces, which is MAX_SEGMENTS + 1 samples.
     */
    private static final int MAX_SEGMENTS = 256;

    public enum BlockReason {
        CLEAR,
        COLLISION,
        CHUNK_NOT_READY,
        WORLD_BORDER,
        INVALID_POSE
    }

    /**
     * fraction is the share of the move allowed, from 0 to 1. blockedReason is CLEAR only when the
     * whole move is allowed.
     */
    public record Result(double fraction, Vec3 movement, BlockReason blockedReason) {}

    private BawaFlightCollision() {}

    public static boolean clearAt(ServerLevel level, BawaBawaEntity mount, @Nullable ServerPlayer rider,
            Vec3 rootOrigin, @Nullable Vec3 riderFeet) {
        if (!finite(rootOrigin) || (riderFeet != null && !finite(riderFeet))) return false;
        // Shifts the mount's current box by the offset from its position to rootOrigin, so the
        // test is made at the new pose.
        AABB core = mount.getBoundingBox().move(rootOrigin.subtract(mount.position())).deflate(EPSILON);
        AABB seat = rider != null && riderFeet != null ? riderBox(rider, riderFeet) : null;
        // One box covers both the mount and the seat, so a single readiness check and a single
        // obstacle query serve both of them.
        AABB envelope = seat == null ? core : core.minmax(seat);
        if (readiness(level, rider, envelope) != BlockReason.CLEAR) return false;
        for (AABB obstacle : obstacles(level, mount, rider, envelope)) {
            if (core.intersects(obstacle) || seat != null && seat.intersects(obstacle)) return false;
        }
        return true;
    }

    public static Result resolve(ServerLevel level, BawaBawaEntity mount, @Nullable ServerPlayer rider,
            Vec3 movement, DoubleFunction<Vec3> riderFeetAtFraction) {
        return resolve(level, mount, rider, movement, riderFeetAtFraction, true);
    }

    public static Result resolvePassenger(ServerLevel level, BawaBawaEntity mount, ServerPlayer rider,
            DoubleFunction<Vec3> riderFeetAtFraction) {
        return resolve(level, mount, rider, Vec3.ZERO, riderFeetAtFraction, false);
    }

    private static Result resolve(ServerLevel level, BawaBawaEntity mount, @Nullable ServerPlayer rider,
            Vec3 movement, DoubleFunction<Vec3> riderFeetAtFraction, boolean includeCore) {
        // Any movement longer than 16 blocks (squared length 256) is rejected outright.
        if (!finite(movement) || movement.lengthSqr() > 256D) return stopped(BlockReason.INVALID_POSE);
        List<Sample> samples = new ArrayList<>();
        // With no rider there are two samples at times 0 and 1, so the mount core is swept over
        // the whole move as one piece.
        if (rider == null) {
            samples.add(new Sample(0D, Vec3.ZERO));
            samples.add(new Sample(1D, Vec3.ZERO));
        } else {
            Vec3 first = riderFeetAtFraction.apply(0D);
            // Rider feet more than 128 blocks from the mount count as an invalid pose.
            if (!finite(first) || first.distanceToSqr(mount.position()) > 128D * 128D) {
                return stopped(BlockReason.INVALID_POSE);
            }
            samples.add(new Sample(0D, first));
            // The path starts as 32 equal pieces, and subdivide refines each one; for example
            // index 8 gives time 0.25.
            for (int index = 1; index <= BASE_SEGMENTS; index++) {
                double time = index / (double) BASE_SEGMENTS;
                Vec3 next = riderFeetAtFraction.apply(time);
                if (!finite(next) || next.distanceToSqr(mount.position()) > 128D * 128D
                        || !subdivide(samples, time, next, riderFeetAtFraction, 0)) {
                    return stopped(BlockReason.INVALID_POSE);
                }
            }
        }

        AABB originalCore = mount.getBoundingBox().deflate(EPSILON);
        // In passenger mode the mount core is left out, so the envelope starts from the rider's
        // first box.
        AABB envelope = includeCore ? originalCore : riderBox(rider, samples.getFirst().feet).inflate(CURVE_MARGIN);
        int readySegments = 0;
        BlockReason fence = BlockReason.CLEAR;
        for (int index = 1; index < samples.size(); index++) {
            Sample from = samples.get(index - 1);
            Sample to = samples.get(index);
            AABB segment = includeCore
                    ? originalCore.move(movement.scale(from.time)).minmax(originalCore.move(movement.scale(to.time)))
                    : riderBox(rider, from.feet).minmax(riderBox(rider, to.feet)).inflate(CURVE_MARGIN);
            if (includeCore && rider != null) {
                segment = segment.minmax(riderBox(rider, from.feet).minmax(riderBox(rider, to.feet)).inflate(CURVE_MARGIN));
            }
            // Pieces are checked in order, and the loop stops at the first one whose area is not
            // ready; fence keeps that reason and the move is cut off at the end of the last ready
            // piece.
            fence = readiness(level, rider, segment);
            if (fence != BlockReason.CLEAR) break;
            envelope = envelope.minmax(segment);
            readySegments = index;
        }
        // If not even the first piece is ready, nothing can move, and the result carries the
        // readiness reason.
        if (readySegments == 0) return stopped(fence);

        // Obstacles are fetched once for the whole ready envelope and then reused for every piece.
        List<AABB> obstacles = obstacles(level, mount, rider, envelope);
        for (int index = 1; index <= readySegments; index++) {
            Sample from = samples.get(index - 1);
            Sample to = samples.get(index);
            Vec3 delta = movement.scale(to.time - from.time);
            // In passenger mode the core is not swept, so only the seat sweep can shorten the
            // piece.
            double fraction = includeCore
                    ? sweepFraction(originalCore.move(movement.scale(from.time)), delta, obstacles) : 1D;
            if (rider != null) {
                AABB seat = riderBox(rider, from.feet).inflate(CURVE_MARGIN);
                // The seat is swept from its start box along the feet offset of the piece, and the
                // earlier of the two hits wins.
                fraction = Math.min(fraction, sweepFraction(seat, to.feet.subtract(from.feet), obstacles));
            }
            if (fraction < 1D) {
                // Maps the hit back to the whole move. For example, a piece from 0.25 to 0.3125
                // hit at fraction 0.5 gives a time just under 0.28125.
                double time = from.time + (to.time - from.time) * Math.max(0D, fraction - EPSILON);
                return new Result(time, movement.scale(time), BlockReason.COLLISION);
            }
        }
        // No hit in any ready piece: the move ends at the last ready sample, and it is CLEAR only
        // if that sample is at time 1.
        double time = samples.get(readySegments).time;
        return new Result(time, movement.scale(time), time == 1D ? BlockReason.CLEAR : fence);
    }

    // Splits the rider path until each piece is short and close to a straight line.
    private static boolean subdivide(List<Sample> samples, double endTime, Vec3 end,
            DoubleFunction<Vec3> path, int depth) {
        Sample start = samples.getLast();
        double middleTime = (start.time + endTime) * 0.5D;
        Vec3 middle = path.apply(middleTime);
        Vec3 quarter = path.apply(start.time + (endTime - start.time) * 0.25D);
        Vec3 threeQuarter = path.apply(start.time + (endTime - start.time) * 0.75D);
        if (!finite(middle) || !finite(quarter) || !finite(threeQuarter)) return false;
        // A piece counts as curved if the path at its quarter, middle or three-quarter point lies
        // more than 0.005 blocks from the straight line.
        boolean curved = middle.distanceToSqr(start.feet.lerp(end, 0.5D)) > 0.005D * 0.005D
                || quarter.distanceToSqr(start.feet.lerp(end, 0.25D)) > 0.005D * 0.005D
                || threeQuarter.distanceToSqr(start.feet.lerp(end, 0.75D)) > 0.005D * 0.005D;
        // This value is the squared distance, so the 0.25 limit means half a block.
        double length = start.feet.distanceToSqr(end);
        if (length <= 0.25D && !curved) {
            if (samples.size() >= MAX_SEGMENTS + 1) return false;
            samples.add(new Sample(endTime, end));
            return true;
        }
        // Past depth 8, or once the sample limit is reached, the path is refused, and resolve
        // reports INVALID_POSE.
        if (depth >= 8 || samples.size() >= MAX_SEGMENTS) return false;
        // The first half is done before the second. Each call takes the last sample as its start,
        // so samples are appended in time order.
        return subdivide(samples, middleTime, middle, path, depth + 1)
                && subdivide(samples, endTime, end, path, depth + 1);
    }

    private static AABB riderBox(ServerPlayer rider, Vec3 feet) {
        // Moves the player's box so its base sits at the given feet position, then shrinks it by
        // EPSILON.
        return rider.getBoundingBox().move(feet.subtract(rider.position())).deflate(EPSILON);
    }

    /**
     * A box is ready only if it is inside the world border, not below the minimum Y, and every
     * chunk it touches is loaded, entity-ticking at the box's bottom, has its entities loaded and,
     * with a rider, is tracked for that rider.
     */
    private static BlockReason readiness(ServerLevel level, @Nullable ServerPlayer rider, AABB box) {
        if (!withinFlightBounds(level.getMinY(), level.getWorldBorder(), box)) return BlockReason.WORLD_BORDER;
        // An arithmetic shift by 4 turns a block coordinate into a chunk coordinate, negatives
        // included; for example block -1 becomes chunk -1.
        int minX = Mth.floor(box.minX) >> 4;
        int maxX = Mth.floor(box.maxX) >> 4;
        int minZ = Mth.floor(box.minZ) >> 4;
        int maxZ = Mth.floor(box.maxZ) >> 4;
        for (int chunkX = minX; chunkX <= maxX; chunkX++) {
            for (int chunkZ = minZ; chunkZ <= maxZ; chunkZ++) {
                if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null
                        || !level.isPositionEntityTicking(new BlockPos(
                        chunkX << 4, Mth.floor(box.minY), chunkZ << 4))
                        || !level.areEntitiesLoaded(ChunkPos.pack(chunkX, chunkZ))
                        || rider != null && !level.getChunkSource().chunkMap.isChunkTracked(rider, chunkX, chunkZ)) {
                    return BlockReason.CHUNK_NOT_READY;
                }
            }
        }
        return BlockReason.CLEAR;
    }

    /**
     * Only the bottom of the box is checked against the minimum Y; no upper height limit is tested
     * here.
     */
    static boolean withinFlightBounds(int minimumY, WorldBorder border, AABB box) {
        return box.minY >= minimumY && box.minX >= border.getMinX() && box.maxX <= border.getMaxX()
                && box.minZ >= border.getMinZ() && box.maxZ <= border.getMaxZ();
    }

    private static List<AABB> obstacles(ServerLevel level, BawaBawaEntity mount,
            @Nullable ServerPlayer rider, AABB box) {
        List<AABB> result = new ArrayList<>();
        for (VoxelShape shape : level.getBlockCollisions(mount, box)) result.addAll(shape.toAabbs());
        // The rider, entities that cannot collide with the mount, and passengers of the same
        // vehicle are excluded.
        for (Entity entity : level.getEntities(mount, box, candidate -> candidate != rider
                && candidate.canBeCollidedWith(mount) && !candidate.isPassengerOfSameVehicle(mount))) {
            result.add(entity.getBoundingBox());
        }
        return result;
    }

    // Slab test of the box center against each obstacle grown by half the box size.
    public static double sweepFraction(AABB box, Vec3 movement, List<AABB> obstacles) {
        // A non-finite movement allows no motion.
        if (!finite(movement)) return 0D;
        double fraction = 1D;
        Vec3 center = box.getCenter();
        for (AABB obstacle : obstacles) {
            // A box that already overlaps an obstacle cannot move at all.
            if (box.intersects(obstacle)) return 0D;
            // Growing the obstacle by half the box size turns the sweep into a test of the moving
            // center point as a ray.
            AABB expanded = obstacle.inflate(box.getXsize() * 0.5D, box.getYsize() * 0.5D, box.getZsize() * 0.5D);
            double enter = Double.NEGATIVE_INFINITY;
            double leave = Double.POSITIVE_INFINITY;
            boolean misses = false;
            for (int axis = 0; axis < 3; axis++) {
                double origin = axis == 0 ? center.x : axis == 1 ? center.y : center.z;
                double delta = axis == 0 ? movement.x : axis == 1 ? movement.y : movement.z;
                double min = axis == 0 ? expanded.minX : axis == 1 ? expanded.minY : expanded.minZ;
                double max = axis == 0 ? expanded.maxX : axis == 1 ? expanded.maxY : expanded.maxZ;
                // On an axis with no motion, the center must lie strictly inside the slab, or the
                // ray misses.
                if (Math.abs(delta) < EPSILON) {
                    if (origin <= min || origin >= max) { misses = true; break; }
                } else {
                    // a and b are the move fractions at which the center crosses the two slab
                    // planes. For example, a center at x 0 moving 4 against a slab from 1 to 3
                    // gives 0.25 and 0.75.
                    double a = (min - origin) / delta;
                    double b = (max - origin) / delta;
                    enter = Math.max(enter, Math.min(a, b));
                    leave = Math.min(leave, Math.max(a, b));
                }
            }
            // The obstacle is skipped if the entry and exit times do not overlap, if the obstacle
            // lies wholly behind the start, or if it is entered no earlier than the nearest hit so
            // far.
            if (misses || leave <= Math.max(0D, enter) || enter >= fraction || leave <= 0D) continue;
            fraction = Math.max(0D, enter);
        }
        return fraction;
    }

    /**
     * A null vector counts as not finite.
     */
    private static boolean finite(@Nullable Vec3 vector) {
        return vector != null && Double.isFinite(vector.x) && Double.isFinite(vector.y)
                && Double.isFinite(vector.z);
    }

    /**
     * A stopped result allows no motion and carries the given reason.
     */
    private static Result stopped(BlockReason reason) {
        return new Result(0D, Vec3.ZERO, reason);
    }

    /**
     * time is the fraction along the move, and feet is the rider's feet position at that time.
     */
    private record Sample(double time, Vec3 feet) {}
}
