/*
 * Serialises face geometry in the buffer's own byte order. geometry visits each quad's four
 * corners in order and writes one vertex per corner, using the Off layout for OFF_EYE_V1 and the
 * Iris layout for any other schema; indices writes the matching index list. Vertex components are
 * read by slot: 0–2 position, 3–4 uv, 5–7 normal. Callers must size the buffer for the schema,
 * since a full ByteBuffer throws on the next put.
 */
package net.mcreator.bleachcraft.client.render.player;

import java.nio.ByteBuffer;

/**
 * Writes a retained face mesh into GPU buffer bytes for a schema. OFF_EYE_V1 keeps per vertex the
 * rest position, the quad's tint kind, the uv and the rest normal (36 bytes). IRIS_EYE_V1 keeps the
 * Iris entity layout (56 bytes, its colour's red byte carrying the tint kind, the instance block
 * supplying the rest), then the quad's four corners and their uvs (136 bytes).
 */
final class RetainedFaceEncoding {
	private RetainedFaceEncoding() {
	}

	/** Appends every vertex of the geometry in the schema's layout. */
	static void geometry(RetainedFaceBridge.Geometry geometry, ByteBuffer out, RetainedFaceBridge.Schema schema) {
		for (int quad = 0; quad < geometry.quadCount(); quad++) {
			// The tint kind belongs to the quad, so all four corners carry the same value.
			int kind = geometry.tintKind(quad);
			for (int corner = 0; corner < 4; corner++) {
				int v = quad * 4 + corner;
				if (schema == RetainedFaceBridge.Schema.OFF_EYE_V1) {
					putFloats(out, geometry, v, 0, 3);
					out.putInt(kind);
					putFloats(out, geometry, v, 3, 5);
					putFloats(out, geometry, v, 5, 8);
				} else {
					iris(out, geometry, quad, v, kind);
				}
			}
		}
	}

	private static void iris(ByteBuffer out, RetainedFaceBridge.Geometry g, int quad, int v, int kind) {
		putFloats(out, g, v, 0, 3);                                  // Position
		// Only the low byte of kind is kept here; alpha is written as 255 (byte −1).
		out.put((byte) kind).put((byte) 0).put((byte) 0).put((byte) -1); // Color: red = tint kind
		putFloats(out, g, v, 3, 5);                                  // UV0
		out.putInt(0);                                               // UV1, from the instance
		out.putInt(0);                                               // UV2, from the instance
		out.put(snorm(g.vertex(v, 5))).put(snorm(g.vertex(v, 6))).put(snorm(g.vertex(v, 7))).put((byte) 0);
		out.putLong(0L);                                             // iris_Entity, from the instance
		// The mean of the quad's four uvs; corners with u 0, 1, 1, 0 give mu = 0.5.
		float mu = 0, mv = 0;
		for (int c = 0; c < 4; c++) {
			mu += g.vertex(quad * 4 + c, 3) / 4f;
			mv += g.vertex(quad * 4 + c, 4) / 4f;
		}
		out.putFloat(mu).putFloat(mv);                               // mc_midTexCoord
		out.putInt(0);                                               // at_tangent, from the corners
		// Every vertex repeats the whole quad: 48 bytes of corners, then 32 bytes of uvs.
		for (int c = 0; c < 4; c++)
			putFloats(out, g, quad * 4 + c, 0, 3);                  // BcCorner0..3
		for (int c = 0; c < 4; c++)
			putFloats(out, g, quad * 4 + c, 3, 5);                  // BcQuadUv01, BcQuadUv23
	}

	/** Six indices per quad: two triangles over its four vertices. */
	static void indices(int quads, ByteBuffer out) {
		for (int quad = 0; quad < quads; quad++) {
			int base = quad * 4;
			// Quad n uses 4n, 4n+1, 4n+2 and 4n+2, 4n+3, 4n, so quad 1 gives 4, 5, 6, 6, 7, 4;
			// that is 24 bytes per quad.
			out.putInt(base).putInt(base + 1).putInt(base + 2).putInt(base + 2).putInt(base + 3).putInt(base);
		}
	}

	private static void putFloats(ByteBuffer out, RetainedFaceBridge.Geometry g, int vertex, int from, int to) {
		for (int k = from; k < to; k++)
			out.putFloat(g.vertex(vertex, k));
	}

	private static byte snorm(float value) {
		// Scales to −127..127 and truncates toward zero: 0.5 gives 63, and −1 gives −127.
		return (byte) (int) (Math.clamp(value, -1f, 1f) * 127f);
	}
}
