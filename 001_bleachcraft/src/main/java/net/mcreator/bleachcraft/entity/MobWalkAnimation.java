package net.mcreator.bleachcraft.entity;

import net.minecraft.world.entity.LivingEntity;

/**
 * Hysteresis gate for a mob's "is walking" flag: walking starts once the walk
 * animation speed exceeds the start threshold, and once walking it only stops
 * when the speed drops below 40% of that threshold, so small speed dips do not
 * toggle the flag.
 */
public final class MobWalkAnimation {
    private MobWalkAnimation() {}

    /**
     * @param wasWalking      the entity's walking flag from the previous tick
     * @param walkStartSpeed  walk animation speed threshold that enters walking
     */
    public static boolean walking(LivingEntity entity, boolean wasWalking, float walkStartSpeed) {
        // Hysteresis: once walking, the speed must drop under 40% of the start threshold to stop.
        // With a threshold of 0.5, walking starts above 0.5 and stops at or below 0.2.
        float speed = entity.walkAnimation.speed();
        return speed > (wasWalking ? walkStartSpeed * 0.4f : walkStartSpeed);
    }
}
