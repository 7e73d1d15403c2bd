/*
 * Drives HozukimaruStaffSim step by step from a fixed hand and compares its poses with the rest
 * pose. In split stance the ends must hang on chains while the held middle stays put, sections
 * keep their length and no link stretches past the pitch. A single JOINED step must bring the tip
 * back to its rest place.
 */
package net.mcreator.bleachcraft.ability.hozukimaru;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HozukimaruStaffSimTest {
	/**
	 * The hand sits at (0, 64, 0) with NONE's axes, so poses can be compared with the rest pose
	 * directly.
	 */
	private static final HozukimaruFrame HAND = new HozukimaruFrame(new double[] {0, 64, 0},
			HozukimaruFrame.NONE.axes());

	@Test
	void splitStanceHangsTheEndsOnSlackChainsAndJoiningSnapsThemHome() {
		HozukimaruLayout.Spear spear = HozukimaruLayout.spear();
		HozukimaruStaffSim sim = new HozukimaruStaffSim(spear);
		// The first advance passes an infinite step. Forty steps of 0.05 then give the chains two
		// seconds to settle.
		sim.advance(HAND, Double.POSITIVE_INFINITY, HozukimaruStaffSim.Input.SPLIT_STANCE, Double.NEGATIVE_INFINITY);
		for (int i = 0; i < 40; i++)
			sim.advance(HAND, 0.05, HozukimaruStaffSim.Input.SPLIT_STANCE, Double.NEGATIVE_INFINITY);
		HozukimaruStaffPose split = sim.pose(HAND);
		HozukimaruStaffPose rest = HozukimaruStaffPose.rest();
		assertTrue(split.split());
		// The held middle stays put; the tip section has fallen below its rest place.
		assertArrayEquals(rest.a()[1], split.a()[1], 1e-9);
		// The tip section must hang more than 10 units below its rest height.
		assertTrue(split.b()[2][1] < rest.b()[2][1] - 10);
		// Sections keep their length; no chain link is stretched past its pitch.
		assertEquals(spear.to()[2] - spear.from()[2], HozukimaruMath.len(HozukimaruMath.sub(split.b()[2], split.a()[2])), 0.5);
		for (double[][] chain : split.chains())
			for (int k = 0; k + 1 < chain.length; k++)
				assertTrue(HozukimaruMath.len(HozukimaruMath.sub(chain[k + 1], chain[k])) <= spear.pitch() + 0.05);

		// A single 0.05 step of JOINED must restore the tip to rest within 1e-6.
		sim.advance(HAND, 0.05, HozukimaruStaffSim.Input.JOINED, Double.NEGATIVE_INFINITY);
		HozukimaruStaffPose joined = sim.pose(HAND);
		assertFalse(joined.split());
		assertArrayEquals(rest.b()[2], joined.b()[2], 1e-6);
	}
}
