/*
 * Pure guard math shared by the guard service: the parry timing check, the facing test that
 * decides whether a hit came from the front, and the blocked-damage reduction.
 */
package net.mcreator.bleachcraft.combat.guard;

import net.minecraft.world.phys.Vec3;

/** Pure rules for the guard contract. */
public final class GuardRules {
    public static final int PARRY_TICKS = 5;
    public static final float BLOCK_DAMAGE_MULTIPLIER = 0.30F;
    public static final double MOVEMENT_MULTIPLIER = 0.50;
    public static final int PARRIED_STUN_TICKS = 4;
    public static final int SUCCESS_IFRAME_TICKS = 2;
    public static final double FORWARD_DOT_MIN = -0.20;

    private GuardRules() {}

    /**
     * True only for the first PARRY_TICKS game ticks after the guard started and only if no parry
     * used it yet; with a start of 100, ticks 100 to 104 qualify and 105 does not.
     */
    public static boolean parryWindow(long startedGameTick, long currentGameTick, boolean alreadyConsumed) {
        return !alreadyConsumed
                && currentGameTick >= startedGameTick
                && currentGameTick - startedGameTick < PARRY_TICKS;
    }

    /**
     * Only horizontal direction counts; a threat at the defender's own position is always frontal,
     * and a defender looking straight up or down never is.
     */
    public static boolean frontal(Vec3 defenderLook, Vec3 towardThreat) {
        Vec3 forward = new Vec3(defenderLook.x, 0.0, defenderLook.z);
        Vec3 threat = new Vec3(towardThreat.x, 0.0, towardThreat.z);
        return threat.lengthSqr() < 1.0E-6
                || forward.lengthSqr() > 1.0E-6 && forward.normalize().dot(threat.normalize()) >= FORWARD_DOT_MIN;
    }

    public static float blockedDamage(float amount) {
        return Math.max(0.0F, amount) * BLOCK_DAMAGE_MULTIPLIER;
    }
}
