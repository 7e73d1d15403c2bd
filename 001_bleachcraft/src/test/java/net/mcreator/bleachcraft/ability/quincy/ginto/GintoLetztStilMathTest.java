/*
 * Checks GintoLetztStilMath's arrow and tear-site rules as plain functions. One test covers where
 * the arrow stops among sampled hits, its blast falloff and its head distance. The other builds
 * candidate faces from a solid predicate, then picks destroy sites that stay in range, skip
 * refused blocks, keep apart and come out the same on every call.
 */
package net.mcreator.bleachcraft.ability.quincy.ginto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class GintoLetztStilMathTest {
    @Test
    void theArrowStopsAtTheFirstBlockOrBodyAndItsBlastFallsOff() {
        // Samples are given out of order: a plant at 5, a block at 20 and a body at 12. The plant
        // does not stop the arrow, so it detonates at 12 on the body.
        GintoLetztStilMath.Detonation det = GintoLetztStilMath.detonationDistance(List.of(
                new GintoLetztStilMath.Sample(5, GintoLetztStilMath.Hit.PLANT),
                new GintoLetztStilMath.Sample(20, GintoLetztStilMath.Hit.BLOCK),
                new GintoLetztStilMath.Sample(12, GintoLetztStilMath.Hit.ENTITY)));
        assertEquals(12, det.d(), 1e-9);
        assertEquals(GintoLetztStilMath.Hit.ENTITY, det.by());
        // With no samples, the detonation distance is not under 48.
        assertFalse(GintoLetztStilMath.detonationDistance(List.of()).d() < 48);
        // Damage is 80 at distance 1 and has fallen to 0 by 10.
        assertEquals(80, GintoLetztStilMath.arrowDamageAt(1), 1e-9);
        assertEquals(0, GintoLetztStilMath.arrowDamageAt(10), 1e-9);
        // At 3.7 there is no head distance (NaN), while at 3.9 it is 13.2.
        assertTrue(Double.isNaN(GintoLetztStilMath.arrowHeadDistance(2, 3.7, 48)));
        assertEquals(13.2, GintoLetztStilMath.arrowHeadDistance(2, 3.9, 48), 1e-9);
    }

    @Test
    void tearSitesAreAbsorbableGroundAroundTheCasterAndStandApart() {
        Vec3 feet = new Vec3(0.5, 64, 0.5);
        // Flat ground: every block at y 63 and below is solid.
        List<GintoLetztStilMath.Face> faces = GintoLetztStilMath.candidates(0, 64, 0, (x, y, z) -> y <= 63);
        assertTrue(faces.stream().allMatch(f -> f.y() == 63 && f.face() == GintoLetztStilMath.Side.UP));
        // The predicate refuses column x 4, and 14 sites are asked for within SITE_RADIUS of the
        // feet.
        List<GintoLetztStilMath.Face> sites = GintoLetztStilMath.destroySites(faces, 7, feet, (x, y, z) -> x != 4, 14,
                GintoLetztStilMath.SITE_RADIUS, 1000);
        assertEquals(14, sites.size());
        for (GintoLetztStilMath.Face a : sites) {
            assertTrue(a.x() != 4 && Math.hypot(a.x() + 0.5 - feet.x, a.z() + 0.5 - feet.z) <= GintoLetztStilMath.SITE_RADIUS);
            for (GintoLetztStilMath.Face b : sites)
                assertTrue(a == b || Math.hypot(a.x() - b.x(), a.z() - b.z()) >= 3);
        }
        // A second call with the same inputs must return an equal list, so the choice does not
        // vary between calls.
        assertEquals(sites, GintoLetztStilMath.destroySites(faces, 7, feet, (x, y, z) -> x != 4, 14,
                GintoLetztStilMath.SITE_RADIUS, 1000));
    }
}
