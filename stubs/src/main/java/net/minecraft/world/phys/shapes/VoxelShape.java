// Stand-in for the host (net.minecraft.world.phys.shapes): the members the mods call; not the real library.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/** A shape held as the union of boxes (in block-local units for block shapes). */
public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    /** The box around all parts; throws on an empty shape, which has none. */
    public AABB bounds() {
        if (boxes.isEmpty()) {
            throw new UnsupportedOperationException("No bounds for empty shape.");
        }
        return boxes.stream().reduce(AABB::minmax).orElseThrow();
    }

    public double min(Direction.Axis axis) {
        if (boxes.isEmpty()) {
            return Double.POSITIVE_INFINITY;
        }
        AABB bounds = bounds();
        return axis == Direction.Axis.X ? bounds.minX : axis == Direction.Axis.Y ? bounds.minY : bounds.minZ;
    }

    public double max(Direction.Axis axis) {
        if (boxes.isEmpty()) {
            return Double.NEGATIVE_INFINITY;
        }
        AABB bounds = bounds();
        return axis == Direction.Axis.X ? bounds.maxX : axis == Direction.Axis.Y ? bounds.maxY : bounds.maxZ;
    }

    public VoxelShape move(double dx, double dy, double dz) {
        List<AABB> moved = new ArrayList<>();
        for (AABB box : boxes) {
            moved.add(box.move(dx, dy, dz));
        }
        return new VoxelShape(moved);
    }

    /** Drops parts that lie wholly inside another part. */
    public VoxelShape optimize() {
        // Parts that touch or partly overlap stay separate boxes here, while the game's optimize
        // unites them into one shape.
        List<AABB> kept = new ArrayList<>();
        for (int i = 0; i < boxes.size(); i++) {
            AABB box = boxes.get(i);
            boolean covered = false;
            for (int j = 0; j < boxes.size() && !covered; j++) {
                AABB other = boxes.get(j);
                covered = j != i && other.minX <= box.minX && other.minY <= box.minY && other.minZ <= box.minZ
                        && other.maxX >= box.maxX && other.maxY >= box.maxY && other.maxZ >= box.maxZ
                        && (!other.equals(box) || j < i);
            }
            if (!covered) {
                kept.add(box);
            }
        }
        return new VoxelShape(kept);
    }

    /** How far a box may move along an axis, from the wanted distance, before it runs into this shape. */
    double collide(Direction.Axis axis, AABB moving, double distance) {
        for (AABB box : boxes) {
            if (axis == Direction.Axis.X) {
                if (overlap(moving.minY, moving.maxY, box.minY, box.maxY) && overlap(moving.minZ, moving.maxZ, box.minZ, box.maxZ)) {
                    distance = clamp(distance, moving.minX, moving.maxX, box.minX, box.maxX);
                }
            } else if (axis == Direction.Axis.Y) {
                if (overlap(moving.minX, moving.maxX, box.minX, box.maxX) && overlap(moving.minZ, moving.maxZ, box.minZ, box.maxZ)) {
                    distance = clamp(distance, moving.minY, moving.maxY, box.minY, box.maxY);
                }
            } else if (overlap(moving.minX, moving.maxX, box.minX, box.maxX) && overlap(moving.minY, moving.maxY, box.minY, box.maxY)) {
                distance = clamp(distance, moving.minZ, moving.maxZ, box.minZ, box.maxZ);
            }
        }
        return distance;
    }

    private static boolean overlap(double min1, double max1, double min2, double max2) {
        return min1 < max2 - 1.0E-7 && max1 > min2 + 1.0E-7;
    }

    private static double clamp(double distance, double min, double max, double obstacleMin, double obstacleMax) {
        if (distance > 0 && max <= obstacleMin + 1.0E-7) {
            return Math.min(distance, obstacleMin - max);
        }
        if (distance < 0 && min >= obstacleMax - 1.0E-7) {
            return Math.max(distance, obstacleMax - min);
        }
        return distance;
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
