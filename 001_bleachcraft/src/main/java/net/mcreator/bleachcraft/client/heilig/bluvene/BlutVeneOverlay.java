package net.mcreator.bleachcraft.client.heilig.bluvene;

import it.unimi.dsi.fastutil.floats.FloatArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * Erzeugt aus der Geometrie eines Koerperteils die Overlay-Quads fuer das
 * BlutVene-Muster: jedes Quad wird auf eine Seite des gewaehlten Teils
 * gerichtet und mit Muster-Koordinaten, Modus, Wandrichtung, Hoehen und
 * Footprint als Vertex-Daten ausgegeben.
 *
 * Reine Geometrie (keine Minecraft-Typen).
 */
public final class BlutVeneOverlay {

	/** Floats pro Quad-VERTEX: xyz, st, Flaechen-Index, Modus, mx/my, Hoehe, Block-Hoehe, Footprint minS/minT/maxS/maxT. */
	public static final int VERTEX_FLOATS = 15;
	/** Floats pro Quad: vier Vertices. */
	public static final int QUAD_FLOATS = VERTEX_FLOATS * 4;

	/** Schwelle fuer duenne Schichten und vernachlaessigbare Hoehen. */
	public static final float THIN_LAYER = 0.02f;

	/** Modus: flach auf der Seite. */
	public static final int MODE_FLUSH = 0;
	/** Modus: Deckel mit Block-Hoehe. */
	public static final int MODE_TOP = 1;
	/** Modus: Wand mit Richtung (mx/my) und Hoehen pro Vertex. */
	public static final int MODE_WALL = 2;

	/** Achsen-ausgerichtete Box. */
	public record Box(float[] min, float[] max) {
		public static Box of(float x0, float y0, float z0, float x1, float y1, float z1) {
			return new Box(new float[] { x0, y0, z0 }, new float[] { x1, y1, z1 });
		}

		/** Achsen-weise Huelle mit {@code other} (null -> unveraendert). */
		public Box union(Box other) {
			if (other == null) return this;
			float[] lo = new float[3], hi = new float[3];
			for (int k = 0; k < 3; k++) {
				lo[k] = Math.min(min[k], other.min[k]);
				hi[k] = Math.max(max[k], other.max[k]);
			}
			return new Box(lo, hi);
		}
	}

	/**
	 * Quads als reine Geometrie. {@code quads}: 4 Vertices je float[12];
	 * {@code rotated}: Geometrie ist nicht achsen-ausgerichtet.
	 */
	public record Cube(List<float[]> quads, boolean rotated) {

		/** Achsen-Huelle aller Quad-Vertices. */
		public Box bounds() {
			// With no quads the bounds stay inverted (min > max).
			float[] lo = { Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE };
			float[] hi = { -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
			for (float[] q : quads) {
				for (int v = 0; v < 4; v++) {
					for (int k = 0; k < 3; k++) {
						lo[k] = Math.min(lo[k], q[v * 3 + k]);
						hi[k] = Math.max(hi[k], q[v * 3 + k]);
					}
				}
			}
			return new Box(lo, hi);
		}

		/** Degeneriert: hoechstens zwei Quads oder ein Quad mit zu kurzer Kante. */
		public boolean thin() {
			// Two or fewer quads cannot enclose a volume, so they count as thin. The edge check
			// uses the edges from vertex 0 to 1 and from vertex 0 to 3.
			if (quads.size() <= 2) return true;
			for (float[] q : quads) {
				float d = Math.min(dist(q, 0, 1), dist(q, 0, 3));
				if (d < THIN_LAYER) return true;
			}
			return false;
		}

		private static float dist(float[] q, int a, int b) {
			float dx = q[b * 3] - q[a * 3], dy = q[b * 3 + 1] - q[a * 3 + 1], dz = q[b * 3 + 2] - q[a * 3 + 2];
			return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
		}
	}

	private BlutVeneOverlay() {}

	/**
	 * Entfernt bei achsen-ausgerichteter Geometrie die y-Bereiche, die von einer
	 * Shell-Box umschlossen werden, deren x/z-Ausdehnung die Geometrie ueberdeckt.
	 * Liefert null, wenn nichts uebrig bleibt.
	 */
	public static Cube clipCovered(Cube base, List<Box> shells) {
		if (base == null || shells == null || shells.isEmpty() || base.rotated()) return base;
		Box b = base.bounds();
		List<float[]> spans = new ArrayList<>();
		// A shell counts only if it covers the whole x/z extent, with 0.001 tolerance; shells that
		// cover only part of it are ignored.
		for (Box s : shells) if (s.min()[0] <= b.min()[0] + 0.001f && s.max()[0] >= b.max()[0] - 0.001f
				&& s.min()[2] <= b.min()[2] + 0.001f && s.max()[2] >= b.max()[2] - 0.001f)
			spans.add(new float[] { s.min()[1], s.max()[1] });
		if (spans.isEmpty()) return base;
		List<float[]> out = new ArrayList<>();
		for (float[] q : base.quads()) {
			float y0 = Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
			for (int v = 0; v < 4; v++) {
				y0 = Math.min(y0, q[v * 3 + 1]);
				y1 = Math.max(y1, q[v * 3 + 1]);
			}
			// waagerechtes Quad: behalten, wenn seine Ebene in keiner Spanne liegt
			if (y1 - y0 < 0.0001f) {
				final float plane = y0;
				if (spans.stream().noneMatch(s -> s[0] - 0.001f <= plane && s[1] + 0.001f >= plane))
					out.add(q);
				continue;
			}
			// y-Intervall um die ueberdeckten Spannen verkleinern, Vertices auf die freien Stuecke verteilen
			List<float[]> keep = new ArrayList<>();
			keep.add(new float[] { y0, y1 });
			for (float[] s : spans) {
				List<float[]> next = new ArrayList<>();
				for (float[] k : keep) {
					// A span that only touches the piece at an end leaves it whole. Otherwise the
					// parts below and above the span survive; for example, [0,4] minus [1,2] gives
					// [0,1] and [2,4].
					if (s[1] <= k[0] || s[0] >= k[1]) { next.add(k); continue; }
					if (s[0] > k[0]) next.add(new float[] { k[0], s[0] });
					if (s[1] < k[1]) next.add(new float[] { s[1], k[1] });
				}
				keep = next;
			}
			for (float[] k : keep) {
				// Pieces shorter than 0.001 left between adjacent spans are dropped.
				if (k[1] - k[0] < 0.001f) continue;
				float[] r = q.clone();
				// Each vertex snaps to the top or bottom of the kept piece, depending on which
				// half of the original y range it sat in. A vertical quad thus becomes one band
				// per uncovered piece.
				for (int v = 0; v < 4; v++) r[v * 3 + 1] = q[v * 3 + 1] > (y0 + y1) / 2f ? k[1] : k[0];
				out.add(r);
			}
		}
		// With no remaining quads the result is null, so build later writes nothing. A clipped
		// result is always marked unrotated.
		return out.isEmpty() ? null : new Cube(out, false);
	}

	/**
	 * Schreibt die Overlay-Quads von {@code cube} fuer das Teil {@code partId} nach
	 * {@code out}. {@code srcBox}: Box der Quell-Geometrie (null -> Box des Teils).
	 * Liefert die Anzahl der geschriebenen Quads (0 bei fehlender oder degenerierter Geometrie).
	 */
	public static int build(Cube cube, BlutVeneData data, BlutVeneData.PartId partId, Box srcBox, FloatArrayList out) {
		// Every emitted quad appends QUAD_FLOATS (60) floats to out. The return value counts
		// quads, not floats.
		if (cube == null || cube.quads().isEmpty() || cube.thin()) return 0;
		return new Builder(cube, data, partId, srcBox, out).run();
	}

	/** Arbeitskontext eines Builds. */
	private static final class Builder {
		final List<float[]> quads;
		final boolean rotated;
		final BlutVeneData data;
		final int partIndex;
		final float[] partMin, partMax, srcMin, srcMax;
		final float[] sc = new float[3], cmin, cmax, cc = new float[3];
		final boolean[] covers = new boolean[3];
		final FloatArrayList out;
		int emitted;

		Builder(Cube cube, BlutVeneData data, BlutVeneData.PartId partId, Box srcBox, FloatArrayList out) {
			this.quads = cube.quads();
			this.rotated = cube.rotated();
			this.data = data;
			this.partIndex = partId.ordinal();
			BlutVeneData.Part part = data.part(partId);
			this.partMin = part.min(); this.partMax = part.max();
			Box src = srcBox == null ? new Box(part.min(), part.max()) : srcBox;
			this.srcMin = src.min(); this.srcMax = src.max();
			Box b = cube.bounds();
			this.cmin = b.min(); this.cmax = b.max();
			for (int k = 0; k < 3; k++) {
				sc[k] = (srcMin[k] + srcMax[k]) / 2f;
				cc[k] = (cmin[k] + cmax[k]) / 2f;
				// Geometrie spannt die Quell-Box auf dieser Achse bis auf 0.6 Einheiten
				covers[k] = cmin[k] <= srcMin[k] + 0.6f && cmax[k] >= srcMax[k] - 0.6f;
			}
			this.out = out;
		}

		/**
		 * Quell-Koordinate -> Teil-Koordinate auf Achse {@code k}: bei ueberspannender,
		 * nicht gedrehter Geometrie linear auf deren Box, sonst linear ueber die
		 * Quell-Box und auf die Teil-Box geklemmt.
		 */
		float mapAxis(float x, int k) {
			if (covers[k] && !rotated) {
				// Geometry that spans the source box is stretched onto the part box exactly, with
				// no clamping. The 1e-6 floor guards against flat extents.
				return partMin[k] + (x - cmin[k]) / Math.max(1e-6f, cmax[k] - cmin[k]) * (partMax[k] - partMin[k]);
			}
			float y = partMin[k] + (x - srcMin[k]) / Math.max(1e-6f, srcMax[k] - srcMin[k]) * (partMax[k] - partMin[k]);
			return Math.min(partMax[k], Math.max(partMin[k], y));
		}

		BlutVeneData.Face faceFor(int axis, int sign) {
			return data.face(partIndex, axis, sign);
		}

		/**
		 * Legt einen Geometrie-Punkt auf die Seite (axis/sign) des Teils und liefert
		 * seine Teil-Koordinate.
		 */
		float[] restOn(float[] p, int b, int sg) {
			float[] r = new float[3];
			for (int k = 0; k < 3; k++) {
				r[k] = k == b ? (sg > 0 ? partMax[b] : partMin[b]) : mapAxis(p[k], k);
			}
			return r;
		}

		/** Lage der Seite der Quell-Box auf Achse {@code b}. */
		float splane(int b, int sg) {
			return sg > 0 ? srcMax[b] : srcMin[b];
		}

		/** Iteriert alle Quad-Vertices als [x,y,z]. */
		void forEachVertex(Consumer<float[]> action) {
			for (float[] q : quads) {
				for (int v = 0; v < 4; v++) {
					action.accept(new float[] { q[v * 3], q[v * 3 + 1], q[v * 3 + 2] });
				}
			}
		}

		/** Footprint [minS,minT,maxS,maxT] aller Vertices auf der Seite. */
		float[] footprint(BlutVeneData.Face f, int b, int sg) {
			float[] r = { Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
			forEachVertex(p -> {
				float[] rest = restOn(p, b, sg);
				float[] st = f.st(rest[0], rest[1], rest[2]);
				r[0] = Math.min(r[0], st[0]);
				r[2] = Math.max(r[2], st[0]);
				r[1] = Math.min(r[1], st[1]);
				r[3] = Math.max(r[3], st[1]);
			});
			return r;
		}

		/** Groesster Ueberstand der Geometrie ueber die Seite; 0, wenn die uebrigen Achsen ueberspannt sind. */
		float blockHeight(int b, int sg) {
			boolean coversOthers = true;
			for (int k = 0; k < 3; k++) if (k != b && !covers[k]) coversOthers = false;
			// Geometry that spans both in-plane axes counts as a full cover and has no block
			// height. An overhang then only matters for narrower geometry.
			if (coversOthers) return 0f;
			float[] h = { 0f };
			// The overhang is measured against the source box, not the part box, and never drops
			// below 0.
			forEachVertex(p -> h[0] = Math.max(h[0], sg * (p[b] - splane(b, sg))));
			return h[0];
		}

		/** Schreibt ein Quad mit VERTEX_FLOATS Floats je Vertex. */
		void emit(float[][] pts, float[][] rest, BlutVeneData.Face f, int mode, float[] wallN,
				float[] heights, float hc, float[] foot) {
			float mx = 0f, my = 0f;
			if (wallN != null) {
				// Wandrichtung in der Seitenebene, normalisiert
				mx = wallN[0] * f.uDir()[0] + wallN[1] * f.uDir()[1] + wallN[2] * f.uDir()[2];
				my = wallN[0] * f.vDir()[0] + wallN[1] * f.vDir()[1] + wallN[2] * f.vDir()[2];
				float ml = (float) Math.sqrt(mx * mx + my * my);
				// If the wall normal is perpendicular to the face plane, mx/my stay 0 and are not
				// normalised.
				if (ml > 0f) { mx /= ml; my /= ml; }
			}
			for (int i = 0; i < 4; i++) {
				float[] st = f.st(rest[i][0], rest[i][1], rest[i][2]);
				out.add(pts[i][0]);
				out.add(pts[i][1]);
				out.add(pts[i][2]);
				out.add(st[0]);
				out.add(st[1]);
				out.add(f.index());
				out.add(mode);
				out.add(mx);
				out.add(my);
				out.add(heights == null ? 0f : heights[i]);
				out.add(hc);
				out.add(foot[0]);
				out.add(foot[1]);
				out.add(foot[2]);
				out.add(foot[3]);
			}
			emitted++;
		}

		int run() {
			// gedrehte Geometrie: Seite mit dem groessten Ueberstand bestimmen
			int cubeB = -1, cubeS = 0;
			float cubeH = 0f;
			if (rotated) for (int b = 0; b < 3; b++) for (int sg = -1; sg <= 1; sg += 2) {
				if (faceFor(b, sg).hidden()) continue;
				final int bb = b, ss = sg;
				// This starts at -MAX rather than 0, so a side whose vertices all lie inside the
				// source box still gets a real (negative) overhang. It can only win if that value
				// is above the running best, which starts at 0.
				float[] h = { -Float.MAX_VALUE };
				forEachVertex(p -> h[0] = Math.max(h[0], ss * (p[bb] - splane(bb, ss))));
				if (h[0] > cubeH) { cubeH = h[0]; cubeB = b; cubeS = ss; }
			}
			// An overhang under 0.05 counts as no dominant side, so rotated quads that do not sit
			// on their own side are then skipped.
			if (cubeH < 0.05f) cubeB = -1;
			for (float[] q : quads) {
				float[][] m = new float[4][];
				float[] centre = new float[3];
				for (int v = 0; v < 4; v++) {
					m[v] = new float[] { q[v * 3], q[v * 3 + 1], q[v * 3 + 2] };
					for (int k = 0; k < 3; k++) centre[k] += m[v][k] / 4f;
				}
				float[] n = cross(sub(m[1], m[0]), sub(m[3], m[0]));
				float nl = (float) Math.sqrt(dot(n, n));
				// A degenerate quad (collinear or repeated corners) has no usable normal and is
				// skipped. The squared length is compared, so 1e-12 matches a normal length of
				// 1e-6.
				if (nl * nl < 1e-12f) continue;
				for (int k = 0; k < 3; k++) n[k] /= nl;
				// Normale vom Geometrie-Zentrum weg ausrichten
				if (dot(n, sub(centre, cc)) < 0f) for (int k = 0; k < 3; k++) n[k] = -n[k];
				int ax = 0;
				for (int k = 1; k < 3; k++) if (Math.abs(n[k]) > Math.abs(n[ax])) ax = k;
				int sg = n[ax] >= 0 ? 1 : -1;
				if (rotated) {
					// nahezu achsen-ausgerichtetes Quad auf oder vor seiner Seite
					if (Math.abs(n[ax]) > 0.9f && sg * (centre[ax] - splane(ax, sg)) >= -0.1f) {
						BlutVeneData.Face f = faceFor(ax, sg);
						if (!f.hidden() && (cubeB < 0 || ax == cubeB)) {
							float[][] rest = restAll(m, ax, sg);
							float hc = cubeB == ax && cubeS == sg ? cubeH : 0f;
							emit(m, rest, f, hc > THIN_LAYER ? MODE_TOP : MODE_FLUSH, null, null, hc,
									footprint(f, ax, sg));
							continue;
						}
					}
					// uebrige Quads auf die Seite mit dem groessten Ueberstand legen
					if (cubeB < 0) continue;
					BlutVeneData.Face f = faceFor(cubeB, cubeS);
					float dn = n[cubeB] * cubeS;
					// Quads facing more than about 0.3 away from the dominant side are dropped.
					// Those facing within 0.3 to 1 of it become tops, and the band in between
					// becomes walls.
					if (dn < -0.3f) continue;
					float[][] rest = restAll(m, cubeB, cubeS);
					float[] heights = new float[4];
					for (int v = 0; v < 4; v++) heights[v] = Math.max(0f, cubeS * (m[v][cubeB] - splane(cubeB, cubeS)));
					int mode = dn >= 0.3f ? MODE_TOP : MODE_WALL;
					emit(m, rest, f, mode, mode == MODE_WALL ? n : null, heights, cubeH, footprint(f, cubeB, cubeS));
					continue;
				}
				// Unrotated geometry keeps only quads almost exactly on an axis, within about 8
				// degrees.
				if (Math.abs(n[ax]) < 0.99f) continue;
				float d = sg * (centre[ax] - splane(ax, sg));
				// The quad lies on its side or up to 0.02 in front of it. Otherwise it is behind
				// the side and is cut into wall cells.
				if (d >= -0.02f) {
					// This drops quads that face outward but sit on the inner half of the source
					// box, such as inner faces of hollow geometry.
					if (sg * (centre[ax] - sc[ax]) <= 0f) continue;
					BlutVeneData.Face f = faceFor(ax, sg);
					if (f.hidden()) continue;
					float hcBlock = blockHeight(ax, sg);
					float[][] rest = restAll(m, ax, sg);
					float[][] sts = new float[4][];
					for (int v = 0; v < 4; v++) sts[v] = f.st(rest[v][0], rest[v][1], rest[v][2]);
					// Quad, das auf einer Muster-Achse am Rand der Seite zusammenfaellt, als Wand behandeln
					float[] wallN = null, hs = null;
					float hc = 0f;
					for (int ci = 0; ci < 2; ci++) {
						float len = ci == 0 ? f.lenU() : f.lenV();
						float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
						for (float[] st : sts) { lo = Math.min(lo, st[ci]); hi = Math.max(hi, st[ci]); }
						// A quad collapses on a pattern axis when its coordinates there span at
						// most 0.02. It becomes a wall only if that edge lies within 0.02 of s/t =
						// 0 or of the face length.
						if (hi - lo > 0.02f) continue;
						boolean atMax = Math.abs(sts[0][ci] - len) < 0.02f;
						boolean atMin = Math.abs(sts[0][ci]) < 0.02f;
						if (!(atMax || atMin)) continue;
						float[] dir = ci == 0 ? f.uDir() : f.vDir();
						float[] dir3 = { dir[0] * (atMax ? 1 : -1), dir[1] * (atMax ? 1 : -1), dir[2] * (atMax ? 1 : -1) };
						int k3 = 0;
						while (k3 < 2 && dir3[k3] == 0f) k3++;
						// Hoehen als Abstand zur Kante
						float edge = splane(k3, dir3[k3] > 0f ? 1 : -1);
						hs = new float[4];
						hc = 0f;
						for (int v = 0; v < 4; v++) {
							hs[v] = Math.max(0f, Math.abs(m[v][k3] - edge));
							hc = Math.max(hc, hs[v]);
						}
						// Walls lower than 0.1 stay flush or top. When both pattern axes qualify,
						// the v axis overrides the u axis, since it runs later.
						if (hc > 0.1f) wallN = dir3;
					}
					if (wallN != null) {
						emit(m, rest, f, MODE_WALL, wallN, hs, hc, footprint(f, ax, sg));
						continue;
					}
					emit(m, rest, f, hcBlock > THIN_LAYER ? MODE_TOP : MODE_FLUSH, null, null, hcBlock,
							footprint(f, ax, sg));
					continue;
				}
				splitWall(m, centre, n, ax);
			}
			return emitted;
		}

		/**
		 * Achsen-ausgerichtetes Quad hinter seiner Seite: an den Grenzen der Quell-Box
		 * in Zellen zerlegen und jede Zelle ausserhalb als Wand auf die naechste Seite legen.
		 */
		void splitWall(float[][] m, float[] centre, float[] n, int ax) {
			// j and k are the two axes other than ax, in ascending order; for example, ax=1 gives
			// j=0 and k=2.
			int j = ax == 0 ? 1 : 0, k = ax == 2 ? 1 : 2;
			float loJ = Float.MAX_VALUE, hiJ = -Float.MAX_VALUE, loK = Float.MAX_VALUE, hiK = -Float.MAX_VALUE;
			for (float[] p : m) {
				loJ = Math.min(loJ, p[j]);
				hiJ = Math.max(hiJ, p[j]);
				loK = Math.min(loK, p[k]);
				hiK = Math.max(hiK, p[k]);
			}
			float[] cutsJ = cuts(loJ, hiJ, srcMin[j], srcMax[j]);
			float[] cutsK = cuts(loK, hiK, srcMin[k], srcMax[k]);
			for (int a = 0; a + 1 < cutsJ.length; a++) for (int c = 0; c + 1 < cutsK.length; c++) {
				float j0 = cutsJ[a], j1 = cutsJ[a + 1], k0 = cutsK[c], k1 = cutsK[c + 1];
				float cj = (j0 + j1) / 2, ck = (k0 + k1) / 2;
				// Abstand der Zellmitte zur Quell-Box (0 = innerhalb)
				float ej = cj < srcMin[j] ? srcMin[j] - cj : cj > srcMax[j] ? cj - srcMax[j] : 0f;
				float ek = ck < srcMin[k] ? srcMin[k] - ck : ck > srcMax[k] ? ck - srcMax[k] : 0f;
				if (ej <= 0f && ek <= 0f) continue;
				// The cell is pushed onto the side of the axis where its centre sticks out
				// further; ties go to axis j.
				int b = ej >= ek ? j : k;
				float bc = b == j ? cj : ck;
				int bs = bc < srcMin[b] ? -1 : 1;
				BlutVeneData.Face f = faceFor(b, bs);
				if (f.hidden()) continue;
				float hc = blockHeight(b, bs);
				// Cells whose part exceeding the side is at most THIN_LAYER are not drawn.
				if (hc <= THIN_LAYER) continue;
				float[][] pts = { corner(ax, j, k, centre[ax], j0, k0), corner(ax, j, k, centre[ax], j1, k0),
						corner(ax, j, k, centre[ax], j1, k1), corner(ax, j, k, centre[ax], j0, k1) };
				// Umlaufsinn an die Normale des Ausgangs-Quads anpassen
				float[] cr = cross(sub(pts[1], pts[0]), sub(pts[3], pts[0]));
				// When the new corners wind against the original normal, the order is reversed so
				// the output faces the same way.
				if (dot(cr, n) <= 0f) pts = new float[][] { pts[0], pts[3], pts[2], pts[1] };
				float[] heights = new float[4];
				for (int v = 0; v < 4; v++) heights[v] = Math.max(0f, bs * (pts[v][b] - splane(b, bs)));
				emit(pts, restAll(pts, b, bs), f, MODE_WALL, n, heights, hc, footprint(f, b, bs));
			}
		}

		float[][] restAll(float[][] pts, int b, int sg) {
			float[][] rest = new float[pts.length][];
			for (int v = 0; v < pts.length; v++) rest[v] = restOn(pts[v], b, sg);
			return rest;
		}

		static float[] corner(int ax, int j, int k, float a, float pj, float pk) {
			float[] p = new float[3];
			p[ax] = a;
			p[j] = pj;
			p[k] = pk;
			return p;
		}

		/** Schnittstellen einer Achse: Randbereich plus die dazwischen liegenden Box-Grenzen, sortiert. */
		static float[] cuts(float lo, float hi, float c0, float c1) {
			FloatArrayList list = new FloatArrayList();
			list.add(lo);
			for (float c : new float[] { Math.min(c0, c1), Math.max(c0, c1) })
				if (c > lo + 1e-4f && c < hi - 1e-4f) list.add(c);
			list.add(hi);
			float[] r = list.toFloatArray();
			Arrays.sort(r);
			return r;
		}
	}

	static float[] sub(float[] a, float[] b) {
		return new float[] { a[0] - b[0], a[1] - b[1], a[2] - b[2] };
	}

	static float dot(float[] a, float[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	static float[] cross(float[] a, float[] b) {
		return new float[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
	}
}
