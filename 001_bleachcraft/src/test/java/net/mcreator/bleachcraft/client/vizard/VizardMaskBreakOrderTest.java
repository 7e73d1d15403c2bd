/*
 * Checks that VizardMaskVfxClient.orderAt gives each mask point a break order in [0, 1]. Pattern 0
 * breaks first on the +x side, and pattern 1 mirrors that to within 0.3. Across a grid from x -4
 * to 4 and y 24 to 32 at z -4, with the seed fixed, VizardMaskField.orderAt must return exactly
 * the same value, so the hair cut and the mask agree.
 */
package net.mcreator.bleachcraft.client.vizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VizardMaskBreakOrderTest {
	@Test
	void theMaskBreaksFromItsPatternsSideAndTheHairCutReadsTheSameOrder() {
		float seed = 0.37f;
		// Lab units: x across the face, y up the head (24..32), z front to back.
		float left = VizardMaskVfxClient.orderAt(3.5f, 28f, -4f, 0, seed);
		float right = VizardMaskVfxClient.orderAt(-3.5f, 28f, -4f, 0, seed);
		assertTrue(left < right, "pattern 0 breaks first on its own side");
		assertEquals(left, VizardMaskVfxClient.orderAt(-3.5f, 28f, -4f, 1, seed), 0.3f,
				"pattern 1 mirrors it");
		for (float x = -4; x <= 4; x += 1)
			for (float y = 24; y <= 32; y += 2) {
				float order = VizardMaskVfxClient.orderAt(x, y, -4f, 0, seed);
				assertTrue(order >= 0f && order <= 1f);
				// The hair field and the mask must give exactly equal values, with no tolerance.
				assertEquals(order, VizardMaskField.orderAt(x, y, -4f, 0, seed), "one order for hair and mask");
			}
	}
}
