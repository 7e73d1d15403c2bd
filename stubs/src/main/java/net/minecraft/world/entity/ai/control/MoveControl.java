// Stand-in for the host (net.minecraft.world.entity.ai.control): the members the mods call; not the real library.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Where the mob wants to go and how fast. The stand-in has no physics: tick turns the mob toward the
 * wanted place and sets its forward speed; nothing here moves it.
 */
public class MoveControl<T extends Mob> implements Control {
    protected final T mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    protected float strafeForwards;
    protected float strafeRight;
    protected Operation operation = Operation.WAIT;

    public MoveControl(T mob) {
        this.mob = mob;
    }

    public boolean hasWanted() { return operation == Operation.MOVE_TO; }
    public double getWantedX() { return wantedX; }
    public double getWantedY() { return wantedY; }
    public double getWantedZ() { return wantedZ; }

    public void setWantedPosition(double x, double y, double z, double speed) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.speedModifier = speed;
        // Nothing here sets JUMPING, so this always switches to MOVE_TO; Minecraft sets JUMPING in
        // tick when the target is above step height.
        if (operation != Operation.JUMPING) operation = Operation.MOVE_TO;
    }

    public void strafe(float forwards, float right) {
        this.operation = Operation.STRAFE;
        this.strafeForwards = forwards;
        this.strafeRight = right;
        this.speedModifier = 0.25;
    }

    public void setWait() { this.operation = Operation.WAIT; }

    public void tick() {
        float speed = (float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED));
        switch (operation) {
            case STRAFE -> {
                mob.setSpeed(speed);
                mob.setZza(strafeForwards);
                mob.setXxa(strafeRight);
                operation = Operation.WAIT;
            }
            case MOVE_TO -> {
                operation = Operation.WAIT;
                double dx = wantedX - mob.getX();
                double dz = wantedZ - mob.getZ();
                // Only horizontal distance counts here, while Minecraft's check also includes the
                // height difference.
                if (dx * dx + dz * dz < 2.5E-7) {
                    mob.setZza(0.0F);
                    return;
                }
                float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
                mob.setYRot(rotlerp(mob.getYRot(), yaw, 90.0F));
                mob.setSpeed(speed);
                mob.setZza(speed);
            }
            default -> mob.setZza(0.0F);
        }
    }

    protected float rotlerp(float from, float to, float maxDelta) {
        // The result is not wrapped here, whereas Minecraft's rotlerp keeps it within 0 to 360.
        float delta = ((to - from) % 360.0F + 540.0F) % 360.0F - 180.0F;
        return from + Math.max(-maxDelta, Math.min(maxDelta, delta));
    }

    protected enum Operation {
        WAIT,
        MOVE_TO,
        STRAFE,
        JUMPING;
    }
}
