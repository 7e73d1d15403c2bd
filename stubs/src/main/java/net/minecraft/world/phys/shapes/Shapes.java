// Stand-in for the host (net.minecraft.world.phys.shapes): the members the mods call; not the real library.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/** Builds and combines shapes. */
public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    /**
     * Swapped bounds are silently put in order by the AABB constructor, while the game's
     * Shapes.box throws IllegalArgumentException when a min value is greater than its max.
     */
    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return create(new AABB(minX, minY, minZ, maxX, maxY, maxZ));
    }

    public static VoxelShape create(AABB box) {
        // A box is empty only when a side is zero or negative, whereas the game already treats a
        // side under 1.0E-7 as empty.
        return box.getXsize() <= 0 || box.getYsize() <= 0 || box.getZsize() <= 0 ? EMPTY : new VoxelShape(List.of(box));
    }

    /**
     * The parts are only appended, overlaps included, so toAabbs lists every input box; the game
     * merges the shapes into one voxel shape.
     */
    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        List<AABB> boxes = new ArrayList<>(first.toAabbs());
        for (VoxelShape other : others) {
            boxes.addAll(other.toAabbs());
        }
        return new VoxelShape(boxes);
    }

    public static VoxelShape join(VoxelShape first, VoxelShape second, BooleanOp op) {
        List<AABB> out = new ArrayList<>();
        if (op == BooleanOp.OR) {
            return or(first, second);
        }
        for (AABB box : first.toAabbs()) {
            if (op == BooleanOp.AND) {
                for (AABB other : second.toAabbs()) {
                    if (box.intersects(other)) {
                        out.add(new AABB(Math.max(box.minX, other.minX), Math.max(box.minY, other.minY), Math.max(box.minZ, other.minZ),
                                Math.min(box.maxX, other.maxX), Math.min(box.maxY, other.maxY), Math.min(box.maxZ, other.maxZ)));
                    }
                }
            } else {
                List<AABB> rest = List.of(box);
                for (AABB other : second.toAabbs()) {
                    List<AABB> next = new ArrayList<>();
                    for (AABB part : rest) {
                        subtract(part, other, next);
                    }
                    rest = next;
                }
                out.addAll(rest);
            }
        }
        return new VoxelShape(out);
    }

    /** Adds to out the parts of a box that lie outside another (up to six slabs). */
    private static void subtract(AABB box, AABB cut, List<AABB> out) {
        if (!box.intersects(cut)) {
            out.add(box);
            return;
        }
        double minX = box.minX, maxX = box.maxX, minY = box.minY, maxY = box.maxY;
        if (cut.minX > minX) out.add(new AABB(minX, minY, box.minZ, cut.minX, maxY, box.maxZ));
        if (cut.maxX < maxX) out.add(new AABB(cut.maxX, minY, box.minZ, maxX, maxY, box.maxZ));
        minX = Math.max(minX, cut.minX);
        maxX = Math.min(maxX, cut.maxX);
        if (cut.minY > minY) out.add(new AABB(minX, minY, box.minZ, maxX, cut.minY, box.maxZ));
        if (cut.maxY < maxY) out.add(new AABB(minX, cut.maxY, box.minZ, maxX, maxY, box.maxZ));
        minY = Math.max(minY, cut.minY);
        maxY = Math.min(maxY, cut.maxY);
        if (cut.minZ > box.minZ) out.add(new AABB(minX, minY, box.minZ, maxX, maxY, cut.minZ));
        if (cut.maxZ < box.maxZ) out.add(new AABB(minX, minY, cut.maxZ, maxX, maxY, box.maxZ));
    }

    /** How far a box may move along an axis before it runs into one of the shapes. */
    public static double collide(Direction.Axis axis, AABB moving, Iterable<VoxelShape> shapes, double distance) {
        for (VoxelShape shape : shapes) {
            if (Math.abs(distance) < 1.0E-7) {
                return 0.0;
            }
            distance = shape.collide(axis, moving, distance);
        }
        return distance;
    }
}
