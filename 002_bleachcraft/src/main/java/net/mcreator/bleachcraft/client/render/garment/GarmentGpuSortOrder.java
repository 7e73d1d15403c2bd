/*
 * Builds a draw order for translucent quads. keys reads each quad's position midpoint from a
 * packed vertex buffer and asks a GarmentGpuSortPolicy for one float key per quad. permutation
 * orders quad indices by the rank policy.descendingRank returns, smallest first, breaking ties by
 * lower index. writeIndices turns that order into two triangles of index data per quad, and the
 * overloads without a policy use VANILLA_JOML.
 */
package net.mcreator.bleachcraft.client.render.garment;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Objects;

/**
 * Translucent quad ordering: descending key rank, with the lower source quad
 * index as the tie-breaker.
 */
public final class GarmentGpuSortOrder {
	private GarmentGpuSortOrder() {}

	public enum Projection {
		DISTANCE_TO_ORIGIN,
		ORTHOGRAPHIC_Z
	}

	/** Ascending rank of a key under the default policy. */
	public static int ascendingRank(float key) {
		return GarmentGpuSortPolicy.VANILLA_JOML.ascendingRank(key);
	}

	/** Descending comparator order, with lower source quad as the tie-breaker. */
	public static int[] permutation(float[] keys) {
		return permutation(keys, GarmentGpuSortPolicy.VANILLA_JOML);
	}

	public static int[] permutation(float[] keys, GarmentGpuSortPolicy policy) {
		Objects.requireNonNull(keys, "keys");
		Objects.requireNonNull(policy, "policy");
		var ordered = new long[keys.length];
		for (var quad = 0; quad < keys.length; quad++) {
			// Rank goes in the high 32 bits and the quad index in the low 32, so one sort of longs
			// orders by rank and then by index; with ranks 5 and 2 on quads 0 and 1, quad 1 comes
			// first, and equal ranks on quads 2 and 0 put quad 0 first.
			var descendingRank = Integer.toUnsignedLong(
				policy.descendingRank(keys[quad], keys.length)
			);
			/* Flip the sign bit so signed long order matches unsigned order. */
			ordered[quad] = ((descendingRank << 32) | Integer.toUnsignedLong(quad))
				^ Long.MIN_VALUE;
		}
		Arrays.sort(ordered);
		var result = new int[ordered.length];
		for (var position = 0; position < result.length; position++) {
			// The cast keeps the low 32 bits, which hold the quad index; the flipped sign bit lies
			// in the discarded half.
			result[position] = (int) ordered[position];
		}
		return result;
	}

	/** One key per quad, from the midpoint of its first and third vertex positions. */
	public static float[] keys(
		ByteBuffer finalVertices,
		int vertexCount,
		int stride,
		int positionOffset,
		Projection projection
	) {
		return keys(
			finalVertices,
			vertexCount,
			stride,
			positionOffset,
			projection,
			GarmentGpuSortPolicy.VANILLA_JOML
		);
	}

	public static float[] keys(
		ByteBuffer finalVertices,
		int vertexCount,
		int stride,
		int positionOffset,
		Projection projection,
		GarmentGpuSortPolicy policy
	) {
		Objects.requireNonNull(policy, "policy");
		Objects.requireNonNull(finalVertices, "finalVertices");
		Objects.requireNonNull(projection, "projection");
		// The buffer must hold exactly vertexCount * stride remaining bytes, in whole quads with
		// four-byte alignment and room for three position floats at positionOffset; multiplyExact
		// throws ArithmeticException on overflow.
		if (vertexCount < 0
			|| (vertexCount & 3) != 0
			|| stride < 12
			|| (stride & 3) != 0
			|| positionOffset < 0
			|| (positionOffset & 3) != 0
			|| positionOffset > stride - 12
			|| finalVertices.remaining() != Math.multiplyExact(vertexCount, stride)) {
			throw new IllegalArgumentException("Invalid complete final Position stream");
		}
		var keys = new float[vertexCount / 4];
		// Absolute reads leave the buffer's position unchanged and use its byte order.
		var start = finalVertices.position() + positionOffset;
		for (var quad = 0; quad < keys.length; quad++) {
			// Vertices 0 and 2 span the quad's diagonal; with stride 28 and offset 0, quad 1 reads
			// at start + 112 and start + 168.
			var first = start + quad * 4 * stride;
			var opposite = first + 2 * stride;
			var x = (finalVertices.getFloat(first) + finalVertices.getFloat(opposite)) / 2.0F;
			var y = (finalVertices.getFloat(first + 4) + finalVertices.getFloat(opposite + 4)) / 2.0F;
			var z = (finalVertices.getFloat(first + 8) + finalVertices.getFloat(opposite + 8)) / 2.0F;
			keys[quad] = policy.key(x, y, z, projection);
		}
		return keys;
	}

	/** Writes two triangles per quad in sorted order. */
	public static void writeIndices(
		GarmentGpuDrawPlan plan,
		float[] completeDrawKeys,
		ByteBuffer output
	) {
		writeIndices(plan, completeDrawKeys, output, GarmentGpuSortPolicy.VANILLA_JOML);
	}

	public static void writeIndices(
		GarmentGpuDrawPlan plan,
		float[] completeDrawKeys,
		ByteBuffer output,
		GarmentGpuSortPolicy policy
	) {
		Objects.requireNonNull(plan, "plan");
		Objects.requireNonNull(output, "output");
		// One key per quad of the plan is required, and output must have at least the plan's index
		// byte count remaining.
		if (completeDrawKeys.length != plan.quadCount()
			|| output.remaining() < plan.indexBytes()) {
			throw new IllegalArgumentException(
				"Incomplete key stream or insufficient index capacity"
			);
		}
		var permutation = permutation(completeDrawKeys, policy);
		for (var quad : permutation) {
			// Emits triangles (0, 1, 2) and (2, 3, 0) relative to the quad's first vertex,
			// advancing output's position by six indices.
			var base = quad * 4;
			putIndex(output, plan.indexWidth(), base);
			putIndex(output, plan.indexWidth(), base + 1);
			putIndex(output, plan.indexWidth(), base + 2);
			putIndex(output, plan.indexWidth(), base + 2);
			putIndex(output, plan.indexWidth(), base + 3);
			putIndex(output, plan.indexWidth(), base);
		}
	}

	private static void putIndex(
		ByteBuffer output,
		GarmentGpuDrawPlan.IndexWidth width,
		int index
	) {
		// Short indices are written with a narrowing cast.
		if (width == GarmentGpuDrawPlan.IndexWidth.SHORT) {
			output.putShort((short) index);
		} else {
			output.putInt(index);
		}
	}
}
