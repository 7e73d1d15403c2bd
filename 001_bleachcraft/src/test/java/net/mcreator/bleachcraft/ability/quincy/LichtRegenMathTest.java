/*
 * Checks LichtRegenMath's volley numbers and the geometry of one arrow's flight. It covers how
 * many arrows are due at a tick, when the aim locks, and how per-arrow damage keeps the total
 * under budget. It also builds a path from the sigil to a ground point, checks where the flight
 * ends and checks the refund for a miss.
 */
package net.mcreator.bleachcraft.ability.quincy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class LichtRegenMathTest {
    @Test
    void theVolleyLoosesThirtyArrowsIntoALockedAimWithinEachTargetsBudget() {
        assertEquals(0, LichtRegenMath.arrowsDue(0));
        // Arrows due climb with the tick and stop at 30: none at 0, all 30 by 31.
        assertEquals(30, LichtRegenMath.arrowsDue(31));
        assertFalse(LichtRegenMath.aimLocked(19));
        // The aim stays free through 19 and is locked from 20.
        assertTrue(LichtRegenMath.aimLocked(20));
        float dealt = 0;
        // Each arrow's damage is computed from what has been dealt so far, so the 30 arrows total
        // exactly 12.
        for (int arrow = 0; arrow < 30; arrow++)
            dealt += LichtRegenMath.budgetedArrowDamage(dealt);
        assertEquals(12f, dealt, 1e-6f);
        // Arrows fly from the sigil in front of the bow hand, past their point on the ground.
        Vec3 hand = LichtRegenMath.bowHand(Vec3.ZERO, 0f);
        Vec3 aim = new Vec3(0, 0, 10);
        Vec3 normal = LichtRegenMath.sigilNormal(hand, aim, new Vec3(0, 0, 1));
        Vec3 from = LichtRegenMath.spawnPoint(LichtRegenMath.sigilCentre(hand, normal), normal, 0.5, 0.25);
        Vec3 target = LichtRegenMath.targetPoint(aim, 0.5, 0.25);
        Vec3 end = LichtRegenMath.flightEnd(from, target);
        // The flight end lies beyond the target, and the zero cross product shows both lie on the
        // same line from the spawn point.
        assertTrue(end.distanceTo(from) > target.distanceTo(from));
        assertEquals(0, end.subtract(from).normalize().cross(target.subtract(from).normalize()).length(), 1e-9);
        // A miss refunds half: 18 gives 9.
        assertEquals(9.0, LichtRegenMath.missRefund(18.0), 1e-9);
    }
}
