// Stand-in for the host (net.minecraft.world.level.border): the members the mods call; not the real library.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The square edge of a level: a centre and a side length (set at once, never moving over time). */
public class WorldBorder {
    private static final double FAR = 3.0E7;
    private double centerX = Settings.DEFAULT.centerX();
    private double centerZ = Settings.DEFAULT.centerZ();
    private double size = Settings.DEFAULT.size();
    private int absoluteMaxSize = 29999984;

    public double getCenterX() {
        return centerX;
    }

    public double getCenterZ() {
        return centerZ;
    }

    /**
     * The game's border tells its listeners of a new centre or size; this one only stores the
     * values.
     */
    public void setCenter(double x, double z) {
        this.centerX = x;
        this.centerZ = z;
    }

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = Math.min(size, absoluteMaxSize * 2.0);
    }

    /** The size the border is moving to; it does not move in the stand-in, so its size. */
    public double getLerpTarget() {
        return size;
    }

    public int getAbsoluteMaxSize() {
        return absoluteMaxSize;
    }

    public void setAbsoluteMaxSize(int absoluteMaxSize) {
        this.absoluteMaxSize = absoluteMaxSize;
    }

    public double getMinX() {
        return Math.max(centerX - size / 2.0, -absoluteMaxSize);
    }

    public double getMaxX() {
        return Math.min(centerX + size / 2.0, absoluteMaxSize);
    }

    public double getMinZ() {
        return Math.max(centerZ - size / 2.0, -absoluteMaxSize);
    }

    public double getMaxZ() {
        return Math.min(centerZ + size / 2.0, absoluteMaxSize);
    }

    public boolean isWithinBounds(double x, double z) {
        return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ();
    }

    public boolean isWithinBounds(BlockPos pos) {
        return isWithinBounds(pos.getX(), pos.getZ()) && isWithinBounds(pos.getX() + 1.0 - 1.0E-7, pos.getZ() + 1.0 - 1.0E-7);
    }

    public boolean isWithinBounds(Vec3 point) {
        return isWithinBounds(point.x, point.z);
    }

    public boolean isWithinBounds(AABB box) {
        return box.maxX > getMinX() && box.minX < getMaxX() && box.maxZ > getMinZ() && box.minZ < getMaxZ();
    }

    /** Whether the box comes within a block of the border while its entity is inside it. */
    public boolean isInsideCloseToBorder(Entity entity, AABB box) {
        double distance = Math.min(Math.min(box.minX - getMinX(), getMaxX() - box.maxX), Math.min(box.minZ - getMinZ(), getMaxZ() - box.maxZ));
        return distance < 1.0 && isWithinBounds(entity.getX(), entity.getZ());
    }

    /** The space outside the border, as four walls. */
    public VoxelShape getCollisionShape() {
        return Shapes.or(Shapes.create(new AABB(-FAR, -FAR, -FAR, getMinX(), FAR, FAR)), Shapes.create(new AABB(getMaxX(), -FAR, -FAR, FAR, FAR, FAR)),
                Shapes.create(new AABB(getMinX(), -FAR, -FAR, getMaxX(), FAR, getMinZ())),
                Shapes.create(new AABB(getMinX(), -FAR, getMaxZ(), getMaxX(), FAR, FAR)));
    }

    /** The border a level starts with. */
    public record Settings(double centerX, double centerZ, double size) {
        public static final Settings DEFAULT = new Settings(0.0, 0.0, 5.9999968E7);
    }
}
