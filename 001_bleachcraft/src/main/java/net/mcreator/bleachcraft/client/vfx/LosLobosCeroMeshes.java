package net.mcreator.bleachcraft.client.vfx;

import java.util.Arrays;

/**
 * Flat mesh data for the Los Lobos cero effect: beam, orb and ring.
 */
public final class LosLobosCeroMeshes {
	/** One mesh's flat data: positions (xyz), texture coordinates (uv) and triangle indices. */
	public record Geo(float[] pos, float[] uv, int[] index) {
		int vertices() {
			return pos.length / 3;
		}
	}

	private LosLobosCeroMeshes() {
	}

	/** Open cylinder of radius 1 and length 1, running along -z from the origin. */
	public static Geo beam() {
		final int radial = 40, heightSeg = 96;
		// A seam column is repeated at u = 1 so the texture wraps without bleeding. This gives 41
		// × 97 = 3977 vertices.
		final int n = (radial + 1) * (heightSeg + 1);

		float[] pos = new float[n * 3];
		float[] uv = new float[n * 2];
		int[][] grid = new int[heightSeg + 1][radial + 1];

		int index = 0;
		for (int y = 0; y <= heightSeg; y++) {
			double v = (double) y / heightSeg;
			for (int x = 0; x <= radial; x++) {
				double u = (double) x / radial;
				double theta = u * Math.PI * 2;

				pos[index * 3] = (float) Math.sin(theta);
				// The cylinder is built along y first and then turned onto z below.
				pos[index * 3 + 1] = (float) (-v * 1 + 0.5); // y in [-0.5, 0.5].
				pos[index * 3 + 2] = (float) Math.cos(theta);

				uv[index * 2] = (float) u;
				uv[index * 2 + 1] = (float) (1 - v);

				grid[y][x] = index++;
			}
		}

		int[] idx = new int[radial * heightSeg * 6];
		int k = 0;
		for (int x = 0; x < radial; x++) {
			for (int y = 0; y < heightSeg; y++) {
				int a = grid[y][x], b = grid[y + 1][x], c = grid[y + 1][x + 1], d = grid[y][x + 1];
				// Two triangles per quad.
				idx[k++] = a;
				idx[k++] = b;
				idx[k++] = d;
				idx[k++] = b;
				idx[k++] = c;
				idx[k++] = d;
			}
		}

		// Rotate 90 degrees around x, so the axis runs along z.
		double c = Math.cos(Math.PI / 2), s = Math.sin(Math.PI / 2);
		for (int i = 0; i < n; i++) {
			double py = pos[i * 3 + 1], pz = pos[i * 3 + 2];

			// The cos of 90 degrees is not exactly 0 in double, so the results carry tiny
			// residues.
			pos[i * 3 + 1] = (float) (c * py - s * pz);
			pos[i * 3 + 2] = (float) (s * py + c * pz);
		}
		// Shift so the beam spans z from -1 to 0.
		for (int i = 0; i < n; i++) {
			// After rotation z spans -0.5 to 0.5, so the shift moves it to -1 to 0.
			pos[i * 3 + 2] += -0.5f;
		}

		return new Geo(pos, uv, idx);
	}

	/** Unit UV sphere; the degenerate triangles at the poles are left out. */
	public static Geo orb() {
		final int widthSeg = 40, heightSeg = 24;
		final int n = (widthSeg + 1) * (heightSeg + 1);

		float[] pos = new float[n * 3];
		float[] uv = new float[n * 2];
		int[][] grid = new int[heightSeg + 1][widthSeg + 1];

		int index = 0;
		for (int iy = 0; iy <= heightSeg; iy++) {
			double v = (double) iy / heightSeg;
			// Pole vertices take the u of the middle of their segment.
			double uOffset = iy == 0 ? 0.5 / widthSeg : iy == heightSeg ? -0.5 / widthSeg : 0.0;
			for (int ix = 0; ix <= widthSeg; ix++) {
				double u = (double) ix / widthSeg;

				pos[index * 3] = (float) (-Math.cos(u * Math.PI * 2) * Math.sin(v * Math.PI));
				pos[index * 3 + 1] = (float) Math.cos(v * Math.PI);
				pos[index * 3 + 2] = (float) (Math.sin(u * Math.PI * 2) * Math.sin(v * Math.PI));

				uv[index * 2] = (float) (u + uOffset);
				uv[index * 2 + 1] = (float) (1 - v);

				grid[iy][ix] = index++;
			}
		}

		int[] idx = new int[widthSeg * heightSeg * 6];
		int k = 0;
		for (int iy = 0; iy < heightSeg; iy++) {
			for (int ix = 0; ix < widthSeg; ix++) {
				int a = grid[iy][ix + 1], b = grid[iy][ix], c = grid[iy + 1][ix], d = grid[iy + 1][ix + 1];
				// The top row only gets the lower triangle, because the upper one would collapse
				// at the pole.
				if (iy != 0) {
					idx[k++] = a;
					idx[k++] = b;
					idx[k++] = d;
				}
				if (iy != heightSeg - 1) {
					idx[k++] = b;
					idx[k++] = c;
					idx[k++] = d;
				}
			}
		}

		// The array was sized for every quad, so it is trimmed to the triangles actually emitted,
		// 2 × 40 × 23 × 3 = 5520 indices.
		return new Geo(pos, uv, Arrays.copyOf(idx, k));
	}

	/** Flat ring in the xy plane from radius 0.8 to 1; v runs from the inner to the outer edge. */
	public static Geo ring() {
		final int thetaSeg = 64, phiSeg = 1;
		final double inner = 0.8, outer = 1.0;
		double radius = inner;
		double step = (outer - inner) / phiSeg;
		final int n = (thetaSeg + 1) * (phiSeg + 1);

		float[] pos = new float[n * 3];
		float[] uv = new float[n * 2];

		int index = 0;
		for (int j = 0; j <= phiSeg; j++) {
			for (int i = 0; i <= thetaSeg; i++) {
				double angle = 0.0 + (double) i / thetaSeg * Math.PI * 2;

				pos[index * 3] = (float) (radius * Math.cos(angle));
				pos[index * 3 + 1] = (float) (radius * Math.sin(angle));
				pos[index * 3 + 2] = 0f;

				// U maps x from [-1, 1] to [0, 1], a planar projection rather than one by angle.
				uv[index * 2] = (float) ((pos[index * 3] / outer + 1) / 2);
				index++;
			}
			radius += step;
		}
		for (int i = 0; i < n; i++) {
			// V is the radial position across the band width of 0.2, so the inner edge is 0 and
			// the outer edge is 1.
			uv[i * 2 + 1] = (float) ((Math.hypot(pos[i * 3], pos[i * 3 + 1]) - inner) / 0.2);
		}

		int[] idx = new int[thetaSeg * phiSeg * 6];
		int k = 0;
		for (int j = 0; j < phiSeg; j++) {
			int level = j * (thetaSeg + 1);
			for (int i = 0; i < thetaSeg; i++) {
				int seg = i + level;
				// B and c are the same angles on the next, outer ring, one row of 65 vertices
				// further on.
				int a = seg, b = seg + thetaSeg + 1, c = seg + thetaSeg + 2, d = seg + 1;
				idx[k++] = a;
				idx[k++] = b;
				idx[k++] = d;
				idx[k++] = b;
				idx[k++] = c;
				idx[k++] = d;
			}
		}

		return new Geo(pos, uv, idx);
	}
}
