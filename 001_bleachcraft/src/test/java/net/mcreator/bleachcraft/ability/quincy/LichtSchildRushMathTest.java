/*
 * Checks LichtSchildRushMath without a world, using a collision test built from one box. It
 * round-trips heading and yaw. It classifies what lies ahead as CLEAR, LEDGE or WALL, and decides
 * when a stopped rush counts as hitting a wall. It also checks which hits the shield faces and how
 * far steering may bend the yaw.
 */
package net.mcreator.bleachcraft.ability.quincy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class LichtSchildRushMathTest {
    /** A caster at the origin, rushing +z toward a one-block step at z 1..2 (and a wall above it from y 2). */
    private static boolean free(AABB box, double stepTop) {
        // The path is free unless the box meets the slab from x -5 to 5, y 0 to stepTop, z 1 to 2.
        // With a stepTop of 1 the slab is a step, and with 4 it is a wall.
        return !box.intersects(-5, 0, 1, 5, stepTop, 2);
    }

    @Test
    void theRushHopsALedgeButImpactsAWallAndTheShieldOnlyFacesFrontalHits() {
        Vec3 heading = LichtSchildRushMath.headingFromYaw(0f);
        assertEquals(0f, LichtSchildRushMath.yawFromHeading(heading), 1e-4f);
        AABB body = new AABB(-0.3, 0, -0.3, 0.3, 1.8, 0.3);
        // The body reaches z 0.3, and a 0.3 probe takes it only to 0.6, short of the step at z 1:
        // CLEAR.
        assertEquals(LichtSchildRushMath.Obstacle.CLEAR, LichtSchildRushMath.classify(body, heading, 0.3, b -> free(b, 1)));
        // A 0.8 probe reaches z 1.1, into the step. Since the step tops out at 1 it is a LEDGE,
        // while a top of 4 makes the same probe a WALL.
        assertEquals(LichtSchildRushMath.Obstacle.LEDGE, LichtSchildRushMath.classify(body, heading, 0.8, b -> free(b, 1)));
        assertEquals(LichtSchildRushMath.Obstacle.WALL, LichtSchildRushMath.classify(body, heading, 0.8, b -> free(b, 4)));
        // A stopped rush impacts a wall, never a ledge it can still hop.
        assertTrue(LichtSchildRushMath.isWallImpact(LichtSchildRushMath.Obstacle.WALL, 0.1, 1.6836));
        assertFalse(LichtSchildRushMath.isWallImpact(LichtSchildRushMath.Obstacle.LEDGE, 0.1, 1.6836));
        assertFalse(LichtSchildRushMath.isWallImpact(LichtSchildRushMath.Obstacle.WALL, 1.6, 1.6836));
        Vec3 chest = new Vec3(0, 1, 0);
        // Hits from straight ahead are faced. Hits from the side at (3, 1, 0) or from behind at
        // (0, 1, -3) are not.
        assertTrue(LichtSchildRushMath.isFrontal(heading, chest, new Vec3(1, 1, 3)));
        assertFalse(LichtSchildRushMath.isFrontal(heading, chest, new Vec3(3, 1, 0)));
        assertFalse(LichtSchildRushMath.isFrontal(heading, chest, new Vec3(0, 1, -3)));
        // Steering bends the rush toward the look, a few degrees a tick and never past the cone.
        assertEquals(4f, LichtSchildRushMath.steerYaw(0f, 0f, 90f), 1e-4f);
        // Here the bend is held at 60 instead of turning fully toward 170.
        assertEquals(60f, LichtSchildRushMath.steerYaw(0f, 58f, 170f), 1e-4f);
    }
}
