/*
 * Checks one side beak through a whole bite from an inline move file. The JSON makes a one-second
 * clip whose left beak strikes from 0.1, hits at 0.3 and draws back from 0.6. After scheduling at
 * 10.0, stepping at fixed times walks through STRIKE, the hit, BACK and REST. The hit-crossing
 * test checks that the hit fires exactly once.
 */
package net.mcreator.bleachcraft.ability.arrancar.giralda;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

class GiraldaBeaksTest {
    private static final GiraldaMoves.Clip BITE = GiraldaMoves.parse(new StringReader("""
            {"giralda_m1_1": {"length": 1.0, "hits": [0.3], "by": ["beakL"], "dmg": [4],
              "beaks": [{"b": "L", "kind": "bite", "from": 0.1, "hit": 0.3, "back": 0.6}]}}
            """)).get("giralda_m1_1");

    /**
     * Each step builds the same frame at (0, 64, 0) with yaw 0, a spout offset from it, and a
     * target whose feet are at (0, 64, 4). Only the time and the held flag change between steps.
     */
    private static GiraldaBeaks.Beak step(GiraldaBeaks.Runtime rt, double t, boolean held) {
        GiraldaBeaks.Frame frame = GiraldaBeaks.Frame.mc(new double[]{0, 64, 0}, 0f);
        double[] spout = frame.at(new double[]{-0.3, 1.2, 0.2});
        return GiraldaBeaks.stepSide(rt, 'L', new GiraldaBeaks.SideCtx(t, frame, spout, frame.pos(),
                new double[]{0, 64, 4}, held, 1.0, 64.0, null));
    }

    @Test
    void aSideBeakBitesItsTargetOnTheHitHoldsItAndDrawsBack() {
        GiraldaBeaks.Runtime rt = new GiraldaBeaks.Runtime();
        GiraldaBeaks.schedule(rt, BITE, 10.0);
        // The beak's hit index is 0 because the clip's hits list has only the 0.3 entry.
        assertEquals(0, GiraldaMovesServer.beakHitIndex(BITE, BITE.beaks().getFirst()));

        // 10.2 lies between the strike start (10.0 + 0.1) and the hit (10.3), so the beak is still
        // striking.
        assertEquals(GiraldaBeaks.Phase.STRIKE, step(rt, 10.2, false).phase());
        GiraldaBeaks.Beak bite = step(rt, 10.3, true);
        // An interval ending at 10.3 crosses the hit, but one starting at 10.3 does not. The hit
        // therefore counts in one step only.
        assertTrue(GiraldaMovesServer.crossesHit(rt.left.current(), 10.29, 10.3));
        assertFalse(GiraldaMovesServer.crossesHit(rt.left.current(), 10.3, 10.31));
        // The mouth closes over the target, and the bitten body hangs under it at the target's feet.
        assertTrue(bite.holding());
        assertArrayEquals(new double[]{0, 64, 4}, bite.heldFeet(), 1e-9);
        // At 10.7 the clip is past its back time of 10.6, so the beak is drawing back, still
        // holding.
        assertEquals(GiraldaBeaks.Phase.BACK, step(rt, 10.7, true).phase());
        // At 11.0 the one-second clip has ended and held is false, so the beak rests empty.
        GiraldaBeaks.Beak rest = step(rt, 11.0, false);
        assertEquals(GiraldaBeaks.Phase.REST, rest.phase());
        assertFalse(rest.holding());
    }
}
