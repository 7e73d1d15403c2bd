/*
 * Builds three quads to check EyePairTopology.derive: two side-by-side halves (x 0 to 1 and 1 to
 * 2) that both sample around u 0.25, and a third around u 0.75. Under SHADED the plan keeps the
 * input list by identity, merges the pair into one quad spanning x 0 to 2, and passes the odd face
 * through unchanged as the same instance.
 */
package net.mcreator.bleachcraft.client.render.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class EyePairTopologyTest {
	@Test
	void twoHalvesOfOneEyeTexelDrawAsOneQuadAndOtherTexelsStayApart() {
		FaceObjMesh.Face left = quad(0, 1, 0.25f), right = quad(1, 2, 0.25f), other = quad(2, 3, 0.75f);
		List<FaceObjMesh.Face> faces = List.of(left, right, other);
		EyePairTopology.Plan plan = EyePairTopology.derive(faces, EyePairTopology.Partition.SHADED).orElseThrow();
		assertSame(faces, plan.original());
		// One pair plus the untouched face gives two faces in the plan.
		assertEquals(1, plan.pairCount());
		assertEquals(2, plan.paired().size());
		List<FaceObjMesh.Vertex> merged = plan.paired().get(0).vertices();
		float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
		for (FaceObjMesh.Vertex v : merged) {
			minX = Math.min(minX, v.x());
			maxX = Math.max(maxX, v.x());
		}
		assertEquals(0f, minX);
		assertEquals(2f, maxX);
		assertSame(other, plan.paired().get(1));
		// With only faces sampling different texels, derive under EMISSIVE comes back empty.
		assertTrue(EyePairTopology.derive(List.of(left, other), EyePairTopology.Partition.EMISSIVE).isEmpty());
	}

	/** A unit-high quad facing +z from x0 to x1, sampling the texel around u. */
	private static FaceObjMesh.Face quad(float x0, float x1, float u) {
		// Corners run counter-clockwise seen from +z, with u spanning u±0.1 and v 0.4 to 0.6.
		return new FaceObjMesh.Face("eyes", List.of(v(x0, 0, u - 0.1f, 0.4f), v(x1, 0, u + 0.1f, 0.4f),
				v(x1, 1, u + 0.1f, 0.6f), v(x0, 1, u - 0.1f, 0.6f)));
	}

	private static FaceObjMesh.Vertex v(float x, float y, float u, float vv) {
		// Every vertex sits at z 0 with normal (0, 0, 1).
		return new FaceObjMesh.Vertex(x, y, 0, u, vv, 0, 0, 1);
	}
}
