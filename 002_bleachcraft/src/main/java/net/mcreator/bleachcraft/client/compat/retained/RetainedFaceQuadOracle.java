/*
 * Poses four quad corners with pose, then extend derives packed normal and tangent bytes and the
 * UV midpoint from them; fetchedSnorm reads a packed byte back the way the shader sees it.
 */
package net.mcreator.bleachcraft.client.compat.retained;

import org.joml.Matrix4fc;
import org.joml.Vector3f;

/** Java reference for the quad normal and tangent computed by the adapted vertex shader. */
public final class RetainedFaceQuadOracle {
	private RetainedFaceQuadOracle() {
	}

	public record Result(int normal, int tangent, float midpointU, float midpointV) {
	}

	/**
	 * Applies the matrix column-major with translation after adding offset to each y; the nested
	 * sums fix the rounding order. E.g. identity with offset 0.5 moves (1,2,3) to (1,2.5,3).
	 */
	public static float[] pose(Matrix4fc matrix, float[] xyz, float offset) {
		if (xyz.length != 12)
			throw new IllegalArgumentException("Expected four quad corners");
		float[] result = new float[12];
		for (int i = 0; i < 4; i++) {
			float x = xyz[i * 3];
			float y = xyz[i * 3 + 1] + offset;
			float z = xyz[i * 3 + 2];
			result[i * 3] = matrix.m00() * x + (matrix.m10() * y + (matrix.m20() * z + matrix.m30()));
			result[i * 3 + 1] = matrix.m01() * x + (matrix.m11() * y + (matrix.m21() * z + matrix.m31()));
			result[i * 3 + 2] = matrix.m02() * x + (matrix.m12() * y + (matrix.m22() * z + matrix.m32()));
		}
		return result;
	}

	public static Result extend(float[] p, float[] uv) {
		if (p.length != 12 || uv.length != 8)
			throw new IllegalArgumentException("Expected one quad");
		// The normal is the cross product of the diagonals, corner 2 minus 0 and corner 3 minus 1.
		float ax = p[6] - p[0], ay = p[7] - p[1], az = p[8] - p[2];
		float bx = p[9] - p[3], by = p[10] - p[4], bz = p[11] - p[5];

		var n = new Vector3f(ay * bz - az * by, az * bx - ax * bz, ax * by - ay * bx).normalize();
		float ex = p[3] - p[0], ey = p[4] - p[1], ez = p[5] - p[2];
		float fx = p[6] - p[0], fy = p[7] - p[1], fz = p[8] - p[2];
		float u1 = uv[2] - uv[0], v1 = uv[3] - uv[1];
		float u2 = uv[4] - uv[0], v2 = uv[5] - uv[1];
		float det = (u1 * v2) - (u2 * v1);
		// A zero UV determinant uses a scale of one instead of dividing by zero; rsqrt likewise
		// maps zero to one so a zero vector stays zero, not NaN.
		float f = det == 0.0f ? 1.0f : 1.0f / det;
		float tx = f * (v2 * ex - v1 * fx), ty = f * (v2 * ey - v1 * fy), tz = f * (v2 * ez - v1 * fz);
		float ti = rsqrt(tx * tx + ty * ty + tz * tz);
		tx *= ti;
		ty *= ti;
		tz *= ti;
		int t;
		if (tx == 0.0f && ty == 0.0f && tz == 0.0f) {
			// Degenerate tangent: every component packs as -1.
			t = -1;
		} else {
			float btx = f * (-u2 * ex + u1 * fx), bty = f * (-u2 * ey + u1 * fy), btz = f * (-u2 * ez + u1 * fz);
			float bi = rsqrt(btx * btx + bty * bty + btz * btz);
			btx *= bi;
			bty *= bi;
			btz *= bi;
			// Handedness is the sign of the bitangent against tangent cross normal, packed as +127
			// or -127.
			float cx = ty * n.z - tz * n.y, cy = tz * n.x - tx * n.z, cz = tx * n.y - ty * n.x;
			float hand = btx * cx + bty * cy + btz * cz;
			t = pack(tx, ty, tz, hand < 0.0f ? -1.0f : 1.0f);
		}
		float midU = 0.0f, midV = 0.0f;
		for (int i = 0; i < 4; i++) {
			midU += uv[i * 2];
			midV += uv[i * 2 + 1];
		}
		return new Result(pack(n.x, n.y, n.z, 0.0f), t, midU / 4.0f, midV / 4.0f);
	}

	/**
	 * Each component is scaled by 127, truncated toward zero and kept as its low byte: 1.0 gives
	 * 0x7F, -1.0 gives 0x81, 0.5 gives 63.
	 */
	public static int pack(float x, float y, float z, float w) {
		return ((int) (x * 127.0f) & 255) | (((int) (y * 127.0f) & 255) << 8) | (((int) (z * 127.0f) & 255) << 16)
				| (((int) (w * 127.0f) & 255) << 24);
	}

	/**
	 * Reads one byte as signed; -128 would fall below -1, so it is clamped.
	 */
	public static float fetchedSnorm(int packed, int component) {
		return Math.max((byte) (packed >>> component * 8) / 127.0f, -1.0f);
	}

	private static float rsqrt(float v) {
		return v == 0.0f ? 1.0f : (float) (1.0 / Math.sqrt(v));
	}
}
