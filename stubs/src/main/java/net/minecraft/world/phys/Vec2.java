// Stand-in for the host (net.minecraft.world.phys): the members the mods call; not the real library.
package net.minecraft.world.phys;

/** An immutable pair of floats (rotations, 2D directions). */
public class Vec2 {
    public static final Vec2 ZERO = new Vec2(0.0F, 0.0F);
    public final float x;
    public final float y;

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float lengthSquared() {
        return x * x + y * y;
    }

    public Vec2 normalized() {
        float length = (float) Math.sqrt(lengthSquared());
        return length < 1.0E-4F ? ZERO : new Vec2(x / length, y / length);
    }
}
