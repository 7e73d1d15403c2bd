/*
 * Builds sphere and disc geometry for the dome on the CPU and writes it as quads to a
 * VertexConsumer. Each Sphere computes unit directions on a latitude/longitude grid once. sphere()
 * trims bands below a floor, can filter quads through a keep mask from sealNetwork() and a ring
 * window, and for Cull.FRONT first writes warped positions into the sphere's scratch arrays so
 * front() can test which way each quad faces. The shared static spheres keep that scratch data and
 * lastLowestLat between calls, so each pass overwrites the one before. mistDiscs() draws flat fans
 * at the given heights from the precomputed cos/sin tables.
 */
package net.mcreator.bleachcraft.client.deathdealing;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.client.renderer.texture.OverlayTexture;

final class GiftBereichMesh {
	/**
	 * ALL submits every quad in the window; FRONT also warps the vertices and drops quads that
	 * face away from the camera.
	 */
	enum Cull {
		ALL,
		FRONT
	}

	/** Mutable shell deformation amounts for one frame. */
	static final class Warp {
		/**
		 * Each amount acts in warp() only when above zero; haywire stretches the upper half upward
		 * and narrows it.
		 */
		float haywire;
		/**
		 * output tapers the sides toward the top and stretches the shell upward; meshLat()
		 * searches through the same taper.
		 */
		float output;
		/**
		 * collapse shrinks the shell and pulls it down; at 1 every vertex is squeezed to (0,
		 * -0.04, 0) in shell units.
		 */
		float collapse;
	}

	/** Quality tiers; the _FAR variants are coarser meshes. */
	static final Sphere BODY = new Sphere(128, 64);
	static final Sphere AURA = new Sphere(96, 48);
	static final Sphere OCCLUDER = new Sphere(64, 32);

	/**
	 * Half the columns and half the rings of BODY and AURA, so a quarter of the quads.
	 */
	static final Sphere BODY_FAR = new Sphere(64, 32);
	static final Sphere AURA_FAR = new Sphere(48, 24);

	static final int DISC_SEGMENTS = 96;
	/**
	 * One entry more than DISC_SEGMENTS so mistDiscs() can read i + 1 for the last segment; the
	 * extra entry is angle 2π, the same point as entry 0.
	 */
	private static final float[] DISC_COS = new float[DISC_SEGMENTS + 1];
	private static final float[] DISC_SIN = new float[DISC_SEGMENTS + 1];
	private static final int FULL_BRIGHT = 15728880;

	static {
		for (int i = 0; i <= DISC_SEGMENTS; i++) {
			double a = 2.0 * Math.PI * i / DISC_SEGMENTS;
			DISC_COS[i] = (float) Math.cos(a);
			DISC_SIN[i] = (float) Math.sin(a);
		}
	}

	final static class Sphere {
		final int segments;
		final int rings;
		/**
		 * Unit direction of each grid vertex; put() scales it by the radius and also uses it as
		 * the normal.
		 */
		final float[] nx, ny, nz;
		/** Lowest latitude (degrees) of the last submitted band; NaN until a pass runs. */
		float lastLowestLat = Float.NaN;
		/**
		 * Scratch positions written by warp() and read only by front(), in shell-scaled units
		 * around the origin; they hold valid data only from the last pass's j0 upward.
		 */
		private final float[] wx, wy, wz;

		Sphere(int segments, int rings) {
			this.segments = segments;
			this.rings = rings;
			// One extra column per ring stores longitude 2π apart from 0, so quads at the seam
			// need no wrap; ring 0 is the south pole and ring `rings` the north pole.
			int n = (segments + 1) * (rings + 1);
			nx = new float[n];
			ny = new float[n];
			nz = new float[n];
			wx = new float[n];
			wy = new float[n];
			wz = new float[n];
			for (int j = 0; j <= rings; j++) {
				double lat = -Math.PI / 2 + Math.PI * j / rings;
				for (int i = 0; i <= segments; i++) {
					double lon = 2.0 * Math.PI * i / segments;
					int k = j * (segments + 1) + i;
					nx[k] = (float) (Math.cos(lat) * Math.cos(lon));
					ny[k] = (float) Math.sin(lat);
					nz[k] = (float) (Math.cos(lat) * Math.sin(lon));
				}
			}
		}

		int vertex(int i, int j) {
			return j * (segments + 1) + i;
		}
	}

	private GiftBereichMesh() {
	}

	static int sphere(VertexConsumer out, PoseStack.Pose pose, Sphere s, float cx, float cy, float cz,
			float r, float shell, Cull cull, Warp warp, float camX, float camY, float camZ, float floorY,
			int argb) {
		// A null keep mask lets every quad through.
		return sphere(out, pose, s, cx, cy, cz, r, shell, cull, warp, camX, camY, camZ, floorY, argb,
				null);
	}

	static int sphere(VertexConsumer out, PoseStack.Pose pose, Sphere s, float cx, float cy, float cz,
			float r, float shell, Cull cull, Warp warp, float camX, float camY, float camZ, float floorY,
			int argb, boolean[] keep) {
		// The window covers every band, 0 to rings.
		return sphere(out, pose, s, cx, cy, cz, r, shell, cull, warp, camX, camY, camZ, floorY, argb,
				keep, 0, s.rings);
	}

	/** Submits quads above floorY that also pass `keep` (when given), face the camera (for
	    Cull.FRONT) and lie in the ring window [ringLo, ringHi). Returns quads submitted. */
	static int sphere(VertexConsumer out, PoseStack.Pose pose, Sphere s, float cx, float cy, float cz,
			float r, float shell, Cull cull, Warp warp, float camX, float camY, float camZ, float floorY,
			int argb, boolean[] keep, int ringLo, int ringHi) {
		float radius = r * shell;
		if (radius <= 0.01F) {
			return 0;
		}
		// floorY is compared with ny, a sine, so it is measured from the sphere centre. Worked:
		// r*shell 10 and floorY -5 give minSin -0.7; with 64 rings (2.8125° apart) j0 stops at
		// ring 16 (-45°, sin -0.707) because ring 17 (-42.19°, sin -0.671) is above it, so the
		// band that straddles the cut is kept.
		float minSin = Math.max(-1F, floorY / Math.max(radius, 1.0E-3F) - 0.2F);
		int j0 = 0;
		// The scan stops at rings - 1, so at least the top band remains.
		while (j0 < s.rings - 1 && s.ny[s.vertex(0, j0 + 1)] < minSin) {
			j0++;
		}
		// Record the deepest ring we submit.
		s.lastLowestLat = (float) Math.toDegrees(Math.asin(Math.max(-1F, Math.min(1F, s.ny[s.vertex(0, j0)]))));
		boolean classify = cull == Cull.FRONT;
		if (classify) {
			// Warps every column from j0 through ring `rings`, one row past the last band, because
			// front() reads both rows of each quad.
			for (int j = j0; j <= s.rings; j++) {
				for (int i = 0; i <= s.segments; i++) {
					int k = s.vertex(i, j);
					warp(s, k, shell, warp);
				}
			}
		}
		// Dividing by r rather than radius puts the camera in the units of the warp positions,
		// which already include shell; like them, the camera is taken relative to the origin.
		float qcx = camX / r;
		float qcy = camY / r;
		float qcz = camZ / r;
		int quads = 0;
		// The window is half-open and clamped to j0 and rings.
		for (int j = Math.max(j0, ringLo); j < Math.min(s.rings, ringHi); j++) {
			for (int i = 0; i < s.segments; i++) {
				int a = s.vertex(i, j);
				int b = s.vertex(i + 1, j);
				int c = s.vertex(i + 1, j + 1);
				int d = s.vertex(i, j + 1);
				// keep is indexed j * segments + i with no seam column, matching the rings *
				// segments array from sealNetwork().
				if (keep != null && !keep[j * s.segments + i]) {
					continue;
				}
				if (classify && !front(s, a, b, c, d, qcx, qcy, qcz)) {
					continue;
				}
				// Vertex positions come from the unit directions times radius, so the warp only
				// decides which quads are submitted.
				put(out, pose, s, a, cx, cy, cz, radius, argb);
				put(out, pose, s, b, cx, cy, cz, radius, argb);
				put(out, pose, s, c, cx, cy, cz, radius, argb);
				put(out, pose, s, d, cx, cy, cz, radius, argb);
				quads++;
			}
		}
		return quads;
	}

	/** Which sphere quads the given node/edge network touches. */
	static boolean[] sealQuads(Sphere s, float[] gbNodes, float[] gbEdges, int nodes, int edges,
			float lineReach, float discReach, float output, float shell) {
		return sealNetwork(s, gbNodes, gbEdges, nodes, edges, lineReach, discReach, output, shell)
				.keep();
	}

	/** The touched quads plus the ring range marked for each node and each edge. */
	record SealNetwork(boolean[] keep, int[] nodeLo, int[] nodeHi, int[] edgeLo, int[] edgeHi) {
	}

	static SealNetwork sealNetwork(Sphere s, float[] gbNodes, float[] gbEdges, int nodes, int edges,
			float lineReach, float discReach, float output, float shell) {
		boolean[] keep = new boolean[s.rings * s.segments];
		int[] nodeLo = new int[nodes], nodeHi = new int[nodes];
		int[] edgeLo = new int[edges], edgeHi = new int[edges];
		// Edges with out-of-range node indices, or whose samples are all skipped, keep MAX_VALUE
		// and -1, so lo > hi marks an empty range.
		Arrays.fill(edgeLo, Integer.MAX_VALUE);
		Arrays.fill(edgeHi, -1);
		int[] range = new int[2];
		for (int n = 0; n < nodes; n++) {
			// Each node is four floats: a unit direction, then its own angular radius, which is
			// widened by discReach.
			mark(s, keep, gbNodes[n * 4], gbNodes[n * 4 + 1], gbNodes[n * 4 + 2],
					gbNodes[n * 4 + 3] + discReach, output, shell, range);
			nodeLo[n] = range[0];
			nodeHi[n] = range[1];
		}
		for (int e = 0; e < edges; e++) {
			// Edge endpoints are node indices stored as floats and truncated; the other two floats
			// of each edge are not read here.
			int a = (int) gbEdges[e * 4], b = (int) gbEdges[e * 4 + 1];
			if (a < 0 || b < 0 || a >= nodes || b >= nodes) {
				continue;
			}
			float ax = gbNodes[a * 4], ay = gbNodes[a * 4 + 1], az = gbNodes[a * 4 + 2];
			float bx = gbNodes[b * 4], by = gbNodes[b * 4 + 1], bz = gbNodes[b * 4 + 2];
			// Angle between the endpoint directions; the dot is clamped so rounding past ±1 cannot
			// make acos return NaN.
			float span = (float) Math
					.acos(Math.max(-1F, Math.min(1F, ax * bx + ay * by + az * bz)));
			// Worked: a 0.5 rad edge gives 10 samples 0.05 rad apart, each marked with lineReach +
			// 0.025, half the spacing, so neighbouring marks overlap with no gaps.
			int samples = Math.max(2, (int) Math.ceil(span / 0.05F));
			for (int k = 0; k <= samples; k++) {
				float t = (float) k / samples;
				// Linear blend, normalised back onto the sphere; nearly opposite endpoints can put
				// a sample near the origin, and that sample is skipped.
				float x = ax * (1 - t) + bx * t, y = ay * (1 - t) + by * t, z = az * (1 - t) + bz * t;
				float l = (float) Math.sqrt(x * x + y * y + z * z);
				if (l < 1.0E-4F) {
					continue;
				}
				mark(s, keep, x / l, y / l, z / l, lineReach + span / samples * 0.5F, output, shell,
						range);
				edgeLo[e] = Math.min(edgeLo[e], range[0]);
				edgeHi[e] = Math.max(edgeHi[e], range[1]);
			}
		}
		return new SealNetwork(keep, nodeLo, nodeHi, edgeLo, edgeHi);
	}

	/** The ring row at the given lookup latitude. */
	static int ringAt(Sphere s, double lookup, float output, float shell) {
		double lat = meshLat(lookup, output, shell);
		// Worked: with 64 rings, mesh latitude 0 gives (π/2)/(π/64) = 32; the upper clamp allows
		// `rings`, one past the last band row.
		return Math.max(0, Math.min(s.rings, (int) Math
				.floor((lat + Math.PI / 2) / (Math.PI / s.rings))));
	}

	/** Marks every sphere quad within the given angular reach of a unit direction and stores the
	    marked ring range. Conservative on purpose. */
	private static void mark(Sphere s, boolean[] keep, float x, float y, float z, float reach,
			float output, float shell, int[] range) {
		double lat = Math.asin(Math.max(-1F, Math.min(1F, y)));
		double lon = Math.atan2(z, x);
		// Both reach bounds pass through meshLat(), so the marked rows follow where the tapered
		// shell puts those latitudes.
		double lo = meshLat(lat - reach, output, shell), hi = meshLat(lat + reach, output, shell);
		double ringStep = Math.PI / s.rings, segStep = 2 * Math.PI / s.segments;
		// Padded by one ring on each side and clamped to [0, rings - 1], the band rows that keep
		// holds.
		int j0 = Math.max(0, (int) Math.floor((lo + Math.PI / 2) / ringStep) - 1);
		int j1 = Math.min(s.rings - 1, (int) Math.floor((hi + Math.PI / 2) / ringStep) + 1);
		// A longitude step covers less arc at high latitude, so the reach is divided by the
		// smallest cosine in the band; 0.03 bounds this near the poles, and a band crossing the
		// equator uses 1.
		double cos = Math.max(0.03, Math.min(Math.cos(lo), Math.cos(hi)));
		if (lo < 0 && hi > 0) {
			cos = 1;
		}
		double width = Math.min(Math.PI, reach / cos + segStep);
		// Within 0.05 rad of a pole the whole ring is marked.
		if (Math.abs(lat) + reach > Math.PI / 2 - 0.05) {
			width = Math.PI;
		}
		// Worked: 128 segments (step 0.0491) and reach 0.2 at the equator give width 0.249 and
		// span 6, so 13 columns per row are marked.
		int span = (int) Math.ceil(width / segStep);
		range[0] = j0;
		range[1] = j1;
		// Wraps longitude from atan2's range into [0, 2π) before picking the column.
		int centre = (int) Math.floor((((lon % (2 * Math.PI)) + 2 * Math.PI) % (2 * Math.PI)) / segStep);
		for (int j = j0; j <= j1; j++) {
			for (int d = -span; d <= span; d++) {
				// The double modulo keeps negative offsets inside the ring.
				int i = ((centre + d) % s.segments + s.segments) % s.segments;
				keep[j * s.segments + i] = true;
			}
		}
	}

	/** Finds by bisection the mesh latitude whose output-tapered position lies at the lookup
	    latitude. */
	private static double meshLat(double lookup, float output, float shell) {
		lookup = Math.max(-Math.PI / 2, Math.min(Math.PI / 2, lookup));
		// At or below the equator, or with no output, the taper leaves latitude unchanged, so no
		// search is run.
		if (output <= 0F || lookup <= 0) {
			return lookup;
		}
		// Kept short of π/2 so tan stays finite.
		lookup = Math.min(lookup, Math.PI / 2 - 0.0001);
		double target = Math.tan(lookup);
		double lo = 0, hi = 1;
		// Bisects on the mesh sine sy in [0, 1]; ratio, tapered height over tapered horizontal
		// radius, grows with sy, and 24 halvings leave an interval of 2^-24.
		for (int it = 0; it < 24; it++) {
			double sy = (lo + hi) * 0.5;
			// The taper formula of warp() with qy = sy * shell.
			double taper = 1 + (Math.pow(1 - Math.min(1, sy * shell), 0.3) - 1) * output;
			double ratio = sy / Math.max(1.0E-6, taper * Math.sqrt(Math.max(1.0E-9, 1 - sy * sy)));
			if (ratio < target) {
				lo = sy;
			} else {
				hi = sy;
			}
		}
		return Math.asin((lo + hi) * 0.5);
	}

	private static boolean front(Sphere s, int a, int b, int c, int d, float qcx, float qcy, float qcz) {
		// The quad normal is the cross product of its two diagonals, taken on the warped
		// positions.
		float ex = s.wx[c] - s.wx[a], ey = s.wy[c] - s.wy[a], ez = s.wz[c] - s.wz[a];
		float fx = s.wx[d] - s.wx[b], fy = s.wy[d] - s.wy[b], fz = s.wz[d] - s.wz[b];
		float nx = ey * fz - ez * fy, ny = ez * fx - ex * fz, nz = ex * fy - ey * fx;
		float px = (s.wx[a] + s.wx[b] + s.wx[c] + s.wx[d]) * 0.25F;
		float py = (s.wy[a] + s.wy[b] + s.wy[c] + s.wy[d]) * 0.25F;
		float pz = (s.wz[a] + s.wz[b] + s.wz[c] + s.wz[d]) * 0.25F;
		// Flipped to agree with the outward directions at a and c, so vertex winding does not
		// matter.
		float ox = s.nx[a] + s.nx[c], oy = s.ny[a] + s.ny[c], oz = s.nz[a] + s.nz[c];
		if (nx * ox + ny * oy + nz * oz < 0) {
			nx = -nx;
			ny = -ny;
			nz = -nz;
		}
		float vx = qcx - px, vy = qcy - py, vz = qcz - pz;
		float dot = nx * vx + ny * vy + nz * vz;
		float len = (float) Math.sqrt((nx * nx + ny * ny + nz * nz) * (vx * vx + vy * vy + vz * vz));
		// Passes when the cosine between the normal and the vector to the camera exceeds -0.04, so
		// quads seen from just behind edge-on (up to about 92.3°) still pass.
		return dot > -0.04F * len;
	}

	private static void warp(Sphere s, int k, float shell, Warp w) {
		// Starts from the unit direction scaled by shell.
		float qx = s.nx[k] * shell, qy = s.ny[k] * shell, qz = s.nz[k] * shell;
		float out = w.output;
		float hw = w.haywire;
		float cl = w.collapse;
		if (out > 0) {
			// Taper the sides towards the top.
			float taper = 1 + (((float) Math.pow(1 - clamp01(qy), 0.3F)) - 1) * out;
			qx *= taper;
			qz *= taper;
			// Stretch upward more strongly than it widens.
			qy *= 1 + 1.7F * out;
		}
		if (hw > 0) {
			// Clamped to ±1 before it feeds the smoothsteps.
			float up = Math.max(-1F, Math.min(1F, qy));
			qy *= 1 + 0.9F * hw * smooth(-0.2F, 1F, up);
			// Narrow the upper part as it stretches.
			float side = 1 - 0.35F * hw * smooth(0F, 1F, up);
			qx *= side;
			qz *= side;
		}
		if (cl > 0) {
			// Collapse pulls the shell inward and down, upper parts later than lower ones.
			float up = Math.max(-0.3F, Math.min(1F, qy / Math.max(0.5F, 1 + 0.9F * hw)));
			// Worked: delay is 0.075 at up ≥ 1 and 0.375 at up ≤ 0, so a top vertex moves over cl
			// 0.075–0.525 and an equator vertex over 0.375–0.825.
			float delay = 0.075F + (1 - clamp01(up)) * 0.30F;
			float p = clamp01((cl - delay) / 0.45F);
			p = p * p * (3 - 2 * p);
			// Independent of p: at cl 1 the horizontal scale is 0.45.
			float in = 1 - 0.55F * (float) Math.pow(cl, 1.4F);
			qx *= in;
			qz *= in;
			float m = p * p;
			qx *= 1 - m;
			qy += (-0.04F - qy) * m;
			qz *= 1 - m;
			// Final squeeze to a point just below the centre.
			float last = smooth(0.86F, 1F, cl);
			qx *= 1 - last;
			qy += (-0.04F - qy) * last;
			qz *= 1 - last;
		}
		s.wx[k] = qx;
		s.wy[k] = qy;
		s.wz[k] = qz;
	}

	private static void put(VertexConsumer out, PoseStack.Pose pose, Sphere s, int k, float cx,
			float cy, float cz, float radius, int argb) {
		// The normal is the unwarped unit direction; UV is fixed at zero.
		out.addVertex(pose, cx + s.nx[k] * radius, cy + s.ny[k] * radius, cz + s.nz[k] * radius)
				.setColor(argb).setUv(0, 0).setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(FULL_BRIGHT).setNormal(s.nx[k], s.ny[k], s.nz[k]);
	}

	/** Ground mist: one horizontal disc per layer, built from quads with a doubled centre vertex. */
	static int mistDiscs(VertexConsumer out, PoseStack.Pose pose, float cx, float floorY, float cz,
			float r, float[] layers, int argb) {
		int quads = 0;
		for (float layer : layers) {
			float y = floorY + layer;
			for (int i = 0; i < DISC_SEGMENTS; i++) {
				// The centre vertex sent twice turns each quad into one triangle of a fan; the
				// method returns layers.length * 96.
				disc(out, pose, cx, y, cz, argb);
				disc(out, pose, cx, y, cz, argb);
				// Each layer is a height above floorY, and the result is used as an absolute y.
				disc(out, pose, cx + DISC_COS[i] * r, y, cz + DISC_SIN[i] * r, argb);
				disc(out, pose, cx + DISC_COS[i + 1] * r, y, cz + DISC_SIN[i + 1] * r, argb);
				quads++;
			}
		}
		return quads;
	}

	private static void disc(VertexConsumer out, PoseStack.Pose pose, float x, float y, float z,
			int argb) {
		out.addVertex(pose, x, y, z).setColor(argb).setUv(0, 0)
				.setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_BRIGHT)
				.setNormal(0, 1, 0);
	}

	private static float clamp01(float v) {
		return Math.max(0F, Math.min(1F, v));
	}

	/**
	 * Hermite smoothstep; e0 must differ from e1.
	 */
	private static float smooth(float e0, float e1, float x) {
		float t = clamp01((x - e0) / (e1 - e0));
		return t * t * (3 - 2 * t);
	}
}
