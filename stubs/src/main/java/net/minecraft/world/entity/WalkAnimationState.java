// Stand-in for the host (net.minecraft.world.entity): the members the mods call; not the real library.
package net.minecraft.world.entity;

/** How far and how fast the limbs of a walking entity swing. */
public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    public void update(float target, float factor, float positionScale) {
        speedOld = speed;
        speed += (Math.min(target, 1.0F) - speed) * factor;
        position += speed * positionScale;
    }

    public void stop() {
        speedOld = 0.0F;
        speed = 0.0F;
        position = 0.0F;
    }

    public float speed() { return speed; }
    public float speed(float partialTick) { return speedOld + (speed - speedOld) * partialTick; }
    public float position() { return position; }
}
