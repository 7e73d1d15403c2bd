/*
 * Exercises TiburonMoveMath as plain numbers, with no game running. One test checks that Ola
 * Azul's dash and cut add up to the target distance and that the distance stops at a cap. Another
 * compares the Trident's flight at two ticks, round-trips a point through its cast and wall
 * frames, and checks when its wall pushes. The last checks that every Tsunami lobe's lip reaches
 * the ground at its crash.
 */
package net.mcreator.bleachcraft.ability.arrancar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class TiburonMoveMathTest {
	@Test
	void olaAzulsCutLandsOnTheTargetItDashedFor() {
		double[] target = {0, 0, -120};
		double dist = TiburonMoveMath.OlaAzul.distance(target);
		// The dash at LAUNCH is zero. At ARRIVE, dash plus CUT must equal the 120-unit distance,
		// so the cut ends exactly on the target.
		assertEquals(0, TiburonMoveMath.OlaAzul.dash(TiburonMoveMath.OlaAzul.LAUNCH, dist), 1e-9);
		assertEquals(120, TiburonMoveMath.OlaAzul.dash(TiburonMoveMath.OlaAzul.ARRIVE, dist) + TiburonMoveMath.OlaAzul.CUT, 1e-9);
		// A target 1000 away is clamped to MAX.
		assertEquals(TiburonMoveMath.OlaAzul.MAX, TiburonMoveMath.OlaAzul.distance(new double[] {0, 0, -1000}), 1e-9);
	}

	@Test
	void theTridentFliesItsSweptCrescentAheadAndItsWallShovesOnlyOnceLanded() {
		List<double[]> start = TiburonMoveMath.tridentFlight(11, 1), late = TiburonMoveMath.tridentFlight(13, 1);
		assertNotNull(start);
		double[] a = start.get(start.size() / 2), b = late.get(late.size() / 2);
		// The midpoint at tick 13 must be further along -z than at tick 11 by nearly two ticks of
		// SPEED, with 10 units of slack.
		assertTrue(b[2] < a[2] - 2 * TiburonMoveMath.Trident.SPEED + 10, "two ticks carry it about 64 pixels ahead");
		double[] origin = {4, 0, -200}, p = {1, 2, -30};
		// toWall(origin, toCast(origin, p)) must give back p's z, so the two conversions undo each
		// other.
		assertEquals(p[2], TiburonMoveMath.Trident.toWall(origin, TiburonMoveMath.Trident.toCast(origin, p))[2], 1e-9);
		double[] body = {0, 0, -128};
		// At 4 the push returns null. At 20 it moves the body SHOVE further along -z, from -128 to
		// -128 - SHOVE.
		assertNull(TiburonMoveMath.Trident.push(4, body));
		double[] landed = TiburonMoveMath.Trident.push(20, body);
		assertEquals(-128 - TiburonMoveMath.Trident.SHOVE, landed[2], 1e-9);
	}

	@Test
	void eachTsunamiLobesLipReachesTheGroundWhenItCrashes() {
		for (double[] lobe : TiburonMoveMath.Tsunami.LOBES) {
			TiburonMoveMath.Tsunami.Wave crash = TiburonMoveMath.Tsunami.at(lobe[0], 38 + lobe[4]);
			double[] tip = TiburonMoveMath.Tsunami.lip(crash, 9).out()[9];
			assertTrue(crash.h() > 12 && tip[0] < 1e-6, "the tip lands on the ground");
			// The tip must also lie ahead of the crest's z, not behind it.
			assertTrue(tip[1] < crash.z(), "ahead of the crest");
		}
		assertEquals(0, TiburonMoveMath.Tsunami.lobeNear(5));
	}
}
