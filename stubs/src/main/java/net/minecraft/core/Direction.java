// Stand-in for the host (net.minecraft.core): the members the mods call; not the real library.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** The six block faces: down, up and the four compass directions. */
public enum Direction implements StringRepresentable {
    DOWN(0, 1, -1, "down", AxisDirection.NEGATIVE, Axis.Y, new Vec3i(0, -1, 0)),
    UP(1, 0, -1, "up", AxisDirection.POSITIVE, Axis.Y, new Vec3i(0, 1, 0)),
    NORTH(2, 3, 2, "north", AxisDirection.NEGATIVE, Axis.Z, new Vec3i(0, 0, -1)),
    SOUTH(3, 2, 0, "south", AxisDirection.POSITIVE, Axis.Z, new Vec3i(0, 0, 1)),
    WEST(4, 5, 1, "west", AxisDirection.NEGATIVE, Axis.X, new Vec3i(-1, 0, 0)),
    EAST(5, 4, 3, "east", AxisDirection.POSITIVE, Axis.X, new Vec3i(1, 0, 0));

    public static final Codec<Direction> CODEC = StringRepresentable.fromEnum(Direction::values);
    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};

    private final int data3d;
    private final int oppositeIndex;
    private final int data2d;
    private final String name;
    private final AxisDirection axisDirection;
    private final Axis axis;
    private final Vec3i normal;

    Direction(int data3d, int oppositeIndex, int data2d, String name, AxisDirection axisDirection, Axis axis, Vec3i normal) {
        this.data3d = data3d;
        this.oppositeIndex = oppositeIndex;
        this.data2d = data2d;
        this.name = name;
        this.axisDirection = axisDirection;
        this.axis = axis;
        this.normal = normal;
    }

    public int get3DDataValue() {
        return data3d;
    }

    public int get2DDataValue() {
        return data2d;
    }

    public static Direction from3DDataValue(int index) {
        // A negative index wraps with floorMod here, so -1 gives EAST. The game takes the absolute
        // remainder, so -1 gives UP there.
        return values()[Math.floorMod(index, 6)];
    }

    public static Direction from2DDataValue(int index) {
        // floorMod sends -1 to slot 3, EAST, here, while the game's absolute remainder sends it to
        // slot 1, WEST.
        return BY_2D[Math.floorMod(index, 4)];
    }

    /** The horizontal direction a yaw (degrees, 0 = south) faces. */
    public static Direction fromYRot(double yRot) {
        return from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5) & 3);
    }

    public float toYRot() {
        return (data2d & 3) * 90.0F;
    }

    public static Direction byName(String name) {
        for (Direction d : values()) {
            if (d.name.equals(name)) {
                return d;
            }
        }
        return null;
    }

    public static Direction fromAxisAndDirection(Axis axis, AxisDirection direction) {
        return get(direction, axis);
    }

    public static Direction get(AxisDirection direction, Axis axis) {
        for (Direction d : values()) {
            if (d.axisDirection == direction && d.axis == axis) {
                return d;
            }
        }
        throw new IllegalArgumentException("No such direction: " + direction + " " + axis);
    }

    /** The face whose normal is closest to the vector. */
    public static Direction getApproximateNearest(double x, double y, double z) {
        Direction best = NORTH;
        // Because the search starts from negative infinity, a zero vector gives DOWN here (the
        // first face, with dot 0). The game starts from Float.MIN_VALUE, so a zero vector there
        // stays NORTH.
        double bestDot = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            double dot = x * d.normal.getX() + y * d.normal.getY() + z * d.normal.getZ();
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    public static Direction getApproximateNearest(float x, float y, float z) {
        return getApproximateNearest((double) x, (double) y, (double) z);
    }

    public static Direction getApproximateNearest(Vec3 vector) {
        return getApproximateNearest(vector.x, vector.y, vector.z);
    }

    /** The six directions, nearest to where the entity looks first. */
    public static Direction[] orderedByNearest(Entity entity) {
        Vec3 look = entity.getLookAngle();
        Direction[] all = values().clone();
        Arrays.sort(all, (a, b) -> Double.compare(b.dot(look), a.dot(look)));
        return all;
    }

    private double dot(Vec3 v) {
        return normal.getX() * v.x + normal.getY() * v.y + normal.getZ() * v.z;
    }

    public static Direction getRandom(RandomSource random) {
        return values()[random.nextInt(6)];
    }

    /** The three axes in the order a movement is stepped along them: the largest component first. */
    public static Iterable<Axis> axisStepOrder(Vec3 movement) {
        // Sorts all three axes by size here, whereas the game's version always steps Y first, then
        // the larger of X and Z, then the other.
        List<Axis> axes = new java.util.ArrayList<>(List.of(Axis.X, Axis.Y, Axis.Z));
        axes.sort((a, b) -> Double.compare(Math.abs(b.choose(movement.x, movement.y, movement.z)),
                Math.abs(a.choose(movement.x, movement.y, movement.z))));
        return axes;
    }

    public Direction getOpposite() {
        return values()[oppositeIndex];
    }

    /** Turned a quarter clockwise around the vertical axis (up and down have no such turn). */
    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public Direction getCounterClockWise() {
        return switch (this) {
            case NORTH -> WEST;
            case WEST -> SOUTH;
            case SOUTH -> EAST;
            case EAST -> NORTH;
            default -> throw new IllegalStateException("Unable to get CCW facing of " + this);
        };
    }

    public Axis getAxis() {
        return axis;
    }

    public AxisDirection getAxisDirection() {
        return axisDirection;
    }

    public int getStepX() {
        return normal.getX();
    }

    public int getStepY() {
        return normal.getY();
    }

    public int getStepZ() {
        return normal.getZ();
    }

    public Vec3i getUnitVec3i() {
        return normal;
    }

    public org.joml.Vector3f getUnitVec3f() {
        return new org.joml.Vector3f(normal.getX(), normal.getY(), normal.getZ());
    }

    public String getName() {
        return name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    /** The three coordinate axes. */
    public enum Axis implements StringRepresentable, Predicate<Direction> {
        X("x"), Y("y"), Z("z");

        public static final Axis[] VALUES = values();
        private final String name;

        Axis(String name) {
            this.name = name;
        }

        public int choose(int x, int y, int z) {
            return this == X ? x : this == Y ? y : z;
        }

        public double choose(double x, double y, double z) {
            return this == X ? x : this == Y ? y : z;
        }

        public boolean isHorizontal() {
            return this != Y;
        }

        public boolean isVertical() {
            return this == Y;
        }

        public String getName() {
            return name;
        }

        public static Axis byName(String name) {
            for (Axis a : values()) {
                if (a.name.equals(name)) {
                    return a;
                }
            }
            return null;
        }

        @Override
        public boolean test(Direction direction) {
            return direction != null && direction.getAxis() == this;
        }

        @Override
        public String getSerializedName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** The sign of a direction along its axis. */
    public enum AxisDirection {
        POSITIVE, NEGATIVE;

        public AxisDirection opposite() {
            return this == POSITIVE ? NEGATIVE : POSITIVE;
        }
    }

    /** The horizontal or the vertical directions. */
    public enum Plane implements Iterable<Direction>, Predicate<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST), VERTICAL(UP, DOWN);

        private final Direction[] faces;

        Plane(Direction... faces) {
            this.faces = faces;
        }

        @Override
        public boolean test(Direction direction) {
            return direction != null && List.of(faces).contains(direction);
        }

        @Override
        public Iterator<Direction> iterator() {
            return List.of(faces).iterator();
        }

        public Stream<Direction> stream() {
            return Arrays.stream(faces);
        }

        public int length() {
            return faces.length;
        }
    }
}
