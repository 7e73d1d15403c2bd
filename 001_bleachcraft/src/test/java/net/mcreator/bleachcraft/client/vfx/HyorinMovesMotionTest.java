/*
 * Checks HyorinMovesMotion's pure functions. The time dragonHit returns grows with distance: at
 * 160 units it is past 29, and at 448 it is later still. cast for "freeze" at tick 4401 is
 * compared across three Params that differ only in their fifth and sixth values. Setting the fifth
 * value to 30 instead of NaN yields more elements, and a fifth value of -20 with a sixth of -40
 * yields none.
 */
package net.mcreator.bleachcraft.client.vfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HyorinMovesMotionTest {
    @Test
    void theDragonLandsLaterFartherOutAndTheFrozenTombMeltsAfterItsBreak() {
        double near = HyorinMovesMotion.dragonHit(new double[]{0, 0, -160});
        double far = HyorinMovesMotion.dragonHit(new double[]{0, 0, -448});
        assertTrue(near > 29 && far > near);
        HyorinMovesMotion.Params frozen = new HyorinMovesMotion.Params(new double[]{0, 0, 0}, null, null, Double.NaN,
                30, new double[]{-10}, Double.POSITIVE_INFINITY, null);
        int rings = HyorinMovesMotion.cast("freeze", 4401, 0, new HyorinMovesMotion.Params(new double[]{0, 0, 0}, null,
                null, Double.NaN, Double.NaN, new double[]{-10}, Double.POSITIVE_INFINITY, null)).size();
        assertTrue(HyorinMovesMotion.cast("freeze", 4401, 0, frozen).size() > rings);
        HyorinMovesMotion.Params broken = new HyorinMovesMotion.Params(new double[]{0, 0, 0}, null, null, Double.NaN,
                -20, new double[]{-40}, Double.POSITIVE_INFINITY, null);
        assertEquals(0, HyorinMovesMotion.cast("freeze", 4401, 0, broken).size());
        // The tomb is fitted to the body it holds.
        assertEquals(2.0, HyorinMovesMotion.tombScale(1.2, 3.6)[1], 1e-9);
    }
}
