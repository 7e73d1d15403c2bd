/*
 * Pins SoulsCurve to fixed values: two level costs, and a sum over a range whose negative start
 * counts only levels 0 and 1. It also checks an empty range costing 0, and rank XP converted to
 * souls, where NaN gives 0.
 */
package net.mcreator.bleachcraft.souls;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SoulsCurveTest {
    @Test
    void levelCostFollowsBothBranchesAndSumsSaturate() {
        assertEquals(657L, SoulsCurve.levelCost(0));
        assertEquals(2857L, SoulsCurve.levelCost(20));
        assertEquals(657L + SoulsCurve.levelCost(1), SoulsCurve.costBetween(-5, 2));
        assertEquals(0L, SoulsCurve.costBetween(5, 5));
        assertEquals(1840L, SoulsCurve.rankXpToSouls(70.0, 0));
        assertEquals(0L, SoulsCurve.rankXpToSouls(Double.NaN, 0));
    }
}
