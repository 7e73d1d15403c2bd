/*
 * derive walks a face list once, letting each face not yet consumed take the first later face that
 * merge accepts, and returns a Plan only when at least one pair formed. merge does the geometry:
 * both faces must be quads of one group with equal UV boxes. It then looks for an edge the two
 * share in opposite directions and requires equal facing, one plane and straight outer sides
 * before it builds the covering quad. The remaining helpers are pure vector tests with fixed
 * tolerances.
 */
package net.mcreator.bleachcraft.client.render.player;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Pairs eye quads that draw as one: two quads of the same group that share an edge, lie in one
 * plane, sample the same texel and together make a straight-sided quad are replaced by that
 * larger quad, so the eye draws four fewer vertices per pair and looks the same under nearest
 * sampling.
 */
final class EyePairTopology {
	private EyePairTopology() {
	}

	/** Which eye list a plan is derived for. */
	enum Partition {
		SHADED, EMISSIVE
	}

	/**
	 * A plan for one list: the list it was derived from (compared by identity), the list to draw
	 * instead and how many pairs were merged.
	 */
	record Plan(List<FaceObjMesh.Face> original, List<FaceObjMesh.Face> paired, int pairCount) {
	}

	/** The merged list for these faces, or empty when no two of them pair. */
	static Optional<Plan> derive(List<FaceObjMesh.Face> faces, Partition partition) {
		if (faces == null || faces.isEmpty())
			return Optional.empty();
		List<FaceObjMesh.Face> out = new ArrayList<>(faces.size());
		// used marks faces already emitted or swallowed, so no face is merged twice.
		boolean[] used = new boolean[faces.size()];
		int pairs = 0;
		for (int a = 0; a < faces.size(); a++) {
			if (used[a])
				continue;
			FaceObjMesh.Face merged = null;
			// Greedy: the first later match wins and no better partner is sought, so if A pairs
			// with both B and C, A+B is emitted and C stays alone.
			for (int b = a + 1; b < faces.size() && merged == null; b++) {
				if (used[b])
					continue;
				merged = merge(faces.get(a), faces.get(b));
				if (merged != null)
					used[b] = true;
			}
			used[a] = true;
			if (merged != null)
				pairs++;
			// A merged quad takes the first face's place, so order is kept and the list shrinks by
			// one per pair: A, B, C with A pairing C gives [A+C, B].
			out.add(merged != null ? merged : faces.get(a));
		}
		// An empty result leaves the caller drawing the original list.
		return pairs == 0 ? Optional.empty() : Optional.of(new Plan(faces, List.copyOf(out), pairs));
	}

	/** The quad covering both, or null when they do not pair. */
	static FaceObjMesh.Face merge(FaceObjMesh.Face first, FaceObjMesh.Face second) {
		List<FaceObjMesh.Vertex> a = first.vertices(), b = second.vertices();
		// Triangles, other polygons and faces of different groups never pair.
		if (a.size() != 4 || b.size() != 4 || !first.group().equals(second.group()) || !sameTexel(a, b))
			return null;
		for (int i = 0; i < 4; i++) {
			FaceObjMesh.Vertex a0 = a.get(i), a1 = a.get((i + 1) % 4);
			for (int j = 0; j < 4; j++) {
				// Facing the same way, the second quad runs the shared edge the other way round.
				if (!samePlace(b.get(j), a1) || !samePlace(b.get((j + 1) % 4), a0))
					continue;
				FaceObjMesh.Vertex a2 = a.get((i + 2) % 4), a3 = a.get((i + 3) % 4);
				FaceObjMesh.Vertex b2 = b.get((j + 2) % 4), b3 = b.get((j + 3) % 4);
				// Both outer sides must run straight through the shared edge's ends.
				if (!coplanar(a, b) || !collinear(a3, a0, b2) || !collinear(b3, a1, a2))
					return null;
				// With shared edge a0–a1 the outer ring is a1, a2, a3, a0, b2, b3; since a0 and a1
				// lie on straight sides they drop out, leaving a2, a3, b2, b3 in the same winding.
				return new FaceObjMesh.Face(first.group(), List.of(a2, a3, b2, b3));
			}
		}
		return null;
	}

	private static boolean samePlace(FaceObjMesh.Vertex p, FaceObjMesh.Vertex q) {
		// Exact float comparison: shared corners must carry identical coordinates.
		return p.x() == q.x() && p.y() == q.y() && p.z() == q.z();
	}

	/** Both quads sample one texel: their UV boxes are the same. */
	private static boolean sameTexel(List<FaceObjMesh.Vertex> a, List<FaceObjMesh.Vertex> b) {
		// Compares only the UV bounds, within 1e-6, not which corner carries which UV.
		float[] x = uvBox(a), y = uvBox(b);
		for (int k = 0; k < 4; k++)
			if (Math.abs(x[k] - y[k]) > 1e-6f)
				return false;
		return true;
	}

	private static float[] uvBox(List<FaceObjMesh.Vertex> v) {
		// Layout is min u, min v, max u, max v, seeded so the first vertex sets every entry.
		float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
		for (FaceObjMesh.Vertex p : v) {
			box[0] = Math.min(box[0], p.u());
			box[1] = Math.min(box[1], p.v());
			box[2] = Math.max(box[2], p.u());
			box[3] = Math.max(box[3], p.v());
		}
		return box;
	}

	/** Every corner of the second quad lies in the first quad's plane, both facing one way. */
	private static boolean coplanar(List<FaceObjMesh.Vertex> a, List<FaceObjMesh.Vertex> b) {
		double[] n = normal(a), m = normal(b);
		// A dot product of at least 0.9999 means the normals point the same way; a degenerate
		// quad's zero normal gives 0 and fails.
		if (n[0] * m[0] + n[1] * m[1] + n[2] * m[2] < 0.9999)
			return false;
		FaceObjMesh.Vertex o = a.get(0);
		for (FaceObjMesh.Vertex p : b)
			if (Math.abs((p.x() - o.x()) * n[0] + (p.y() - o.y()) * n[1] + (p.z() - o.z()) * n[2]) > 1e-5)
				return false;
		return true;
	}

	private static double[] normal(List<FaceObjMesh.Vertex> q) {
		FaceObjMesh.Vertex o = q.get(0), p = q.get(1), r = q.get(2);
		double ux = p.x() - o.x(), uy = p.y() - o.y(), uz = p.z() - o.z();
		double vx = r.x() - o.x(), vy = r.y() - o.y(), vz = r.z() - o.z();
		// Cross product of the edges from corner 0 to corners 1 and 2, so the normal follows the
		// winding.
		double nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
		double l = Math.sqrt(nx * nx + ny * ny + nz * nz);
		return l == 0 ? new double[3] : new double[] {nx / l, ny / l, nz / l};
	}

	/** q lies on the straight line from p to r, between them. */
	private static boolean collinear(FaceObjMesh.Vertex p, FaceObjMesh.Vertex q, FaceObjMesh.Vertex r) {
		double ax = q.x() - p.x(), ay = q.y() - p.y(), az = q.z() - p.z();
		double bx = r.x() - q.x(), by = r.y() - q.y(), bz = r.z() - q.z();
		double cx = ay * bz - az * by, cy = az * bx - ax * bz, cz = ax * by - ay * bx;
		// A near-zero cross product makes the points collinear, and a positive dot product puts q
		// between p and r: with p = (0,0,0) and q = (1,0,0), r = (2,0,0) passes, but r = (0.5,0,0)
		// gives a dot of −0.5 and fails.
		return cx * cx + cy * cy + cz * cz < 1e-10 && ax * bx + ay * by + az * bz > 0;
	}
}
