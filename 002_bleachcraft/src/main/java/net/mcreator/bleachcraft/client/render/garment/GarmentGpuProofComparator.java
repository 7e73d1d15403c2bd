/*
 * Computes CPU reference results for the GPU garment path and compares them with what the GPU
 * produced. The sort references come from the game's own centroid sorting, from its sequential
 * quad index generator reached by reflection, or are recovered from an actual sequential index
 * stream. Each is returned as a `Sort` record. The comparison methods return null on a match, or a
 * short message naming the first differing field, so callers can report where output diverged.
 */
package net.mcreator.bleachcraft.client.render.garment;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.CompactVectorArray;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import it.unimi.dsi.fastutil.ints.IntConsumer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/** Reference computations and comparisons for the GPU garment proof. */
final class GarmentGpuProofComparator {
	/**
	 * Holds index bytes, the quad order as quad ordinals, and per-quad sort keys; the sequential
	 * references leave the arrays they do not produce empty.
	 */
	record Sort(byte[] indices, int[] permutation, float[] keys) {
	}

	private GarmentGpuProofComparator() {
	}

	static Sort sort(ByteBuffer vertices, int count, VertexFormat format, VertexSorting sorting,
			GarmentGpuBackend.Projection projection, GarmentGpuSortPolicy policy) {
		// One centroid per quad, with four vertices to a quad, so a count of 8 gives 2 centroids.
		CompactVectorArray centres = new CompactVectorArray(count / 4);
		MeshData.decodeQuadCentroids(vertices, count, format, centres, 0);
		// Six indices per quad, so 8 vertices at 2 bytes each give 2 * 6 * 2 = 24 bytes.
		ByteBuffer output = ByteBuffer
				.allocate(count / 4 * 6 * GarmentGpuDrawPlan.widthForVertexCount(count).bytes)
				.order(ByteOrder.nativeOrder());
		new MeshData.SortState(centres, IndexType.least(count)).writeSortedIndexBuffer(output, sorting);
		float[] keys = GarmentGpuSortOrder.keys(vertices, count, format.getVertexSize(), 0,
				GarmentGpuSortOrder.Projection.valueOf(projection.name()), policy);
		return new Sort(output.array(), sorting.sort(centres), keys);
	}

	/** Reference sequential-quad indices produced by the game's shared sequential generator. */
	static Sort sequentialNative(int count, IndexType actualType) {
		// The count must be a multiple of 4, and short indices allow at most 65536 vertices.
		if (count < 0 || (count & 3) != 0 || actualType == null
				|| (actualType == IndexType.SHORT && count > 65536))
			throw new IllegalArgumentException("Invalid native sequential reference count/type");
		// `multiplyExact` throws ArithmeticException if the byte size overflows an int.
		ByteBuffer indices = ByteBuffer.allocate(Math.multiplyExact(count / 4 * 6, actualType.bytes))
				.order(ByteOrder.nativeOrder());
		int[] permutation = new int[count / 4];
		IntConsumer target = index -> {
			if (actualType == IndexType.SHORT) indices.putShort((short) index);
			else indices.putInt(index);
		};
		try {
			// Reads RenderSystem's private static `sharedSequentialQuad` pool, then its
			// `generator`, and calls `accept(consumer, firstVertex)` with q * 4 for each quad; the
			// expected quad order is the identity.
			Field poolField = RenderSystem.class.getDeclaredField("sharedSequentialQuad");
			poolField.setAccessible(true);
			Object pool = poolField.get(null);
			Field generatorField = pool.getClass().getDeclaredField("generator");
			generatorField.setAccessible(true);
			Object generator = generatorField.get(pool);
			Method accept = generatorField.getType().getDeclaredMethod("accept", IntConsumer.class, int.class);
			accept.setAccessible(true);
			for (int q = 0; q < permutation.length; q++) {
				permutation[q] = q;
				accept.invoke(generator, target, q * 4);
			}
		} catch (ReflectiveOperationException failure) {
			throw new IllegalStateException("Original native sequential generator unavailable", failure);
		}
		// The generator must write exactly six indices per quad for the buffer to be filled.
		if (indices.hasRemaining()) throw new IllegalStateException("Incomplete native sequential reference");
		return new Sort(indices.array(), permutation, new float[0]);
	}

	/** Recovers the quad order from the first index of each quad in an actual sequential index stream. */
	static Sort sequentialActual(ByteBuffer indices, int count, IndexType actualType) {
		if (count < 0 || (count & 3) != 0 || actualType == null
				|| indices.remaining() != Math.multiplyExact(count / 4 * 6, actualType.bytes))
			throw new IllegalArgumentException("Incomplete actual sequential index stream");
		// Absolute reads on a duplicate leave the caller's buffer position unchanged, so offsets
		// are added to its position.
		ByteBuffer input = indices.duplicate().order(ByteOrder.nativeOrder());
		int[] permutation = new int[count / 4];
		for (int q = 0; q < permutation.length; q++) {
			// Each quad's first index sits at q * 6 * bytes; for short indices quad 2 starts at
			// byte 24.
			int first = q * 6 * actualType.bytes;
			long index = actualType == IndexType.SHORT ? Short.toUnsignedInt(input.getShort(input.position() + first))
					: Integer.toUnsignedLong(input.getInt(input.position() + first));
			// The first index of a sequential quad is its first vertex, so it must be a multiple
			// of 4 below the count, and index / 4 is the quad ordinal.
			if ((index & 3) != 0 || index >= count) throw new IllegalArgumentException("Invalid actual sequential quad ordinal " + q);
			permutation[q] = (int) (index / 4);
		}
		return new Sort(new byte[0], permutation, new float[0]);
	}

	static String skin(GarmentGpuSkinEncoding.Packet packet, List<GarmentGpuSkinLease.Value> expected,
			int[] expectedFlags, ByteBuffer actual) {
		// Counts must agree; then per occurrence the flags must be equal and the position and
		// quaternion components must each lie within 2e-5.
		if (expected.size() != packet.occurrenceCount() || expectedFlags.length != expected.size()
				|| actual.remaining() != packet.outputBytes())
			return "Skin output/mapping count";
		for (int i = 0; i < expected.size(); i++) {
			GarmentGpuSkinLease.Value a = packet.outputValue(actual, i);
			GarmentGpuSkinLease.Value e = expected.get(i);
			if (packet.outputFlags(actual, i) != expectedFlags[i]) return "Skin flags at occurrence " + i;
			float[] left = { a.x(), a.y(), a.z(), a.qx(), a.qy(), a.qz(), a.qw() };
			float[] right = { e.x(), e.y(), e.z(), e.qx(), e.qy(), e.qz(), e.qw() };
			for (int c = 0; c < left.length; c++)
				if (!near(left[c], right[c], 2.0e-5f)) return "Skin component " + c + " at occurrence " + i;
		}
		return null;
	}

	static String vertices(ByteBuffer expected, ByteBuffer actual, int stride, Matrix4f clip, int width, int height) {
		// Only 36- or 56-byte vertices are accepted, and both buffers must hold the same whole
		// number of them.
		if ((stride != 36 && stride != 56)
				|| expected.remaining() != actual.remaining() || expected.remaining() % stride != 0 || clip == null
				|| width <= 0 || height <= 0)
			return "Final vertex format/count/projection witness";
		ByteBuffer e = expected.slice().order(ByteOrder.nativeOrder());
		ByteBuffer a = actual.slice().order(ByteOrder.nativeOrder());
		for (int v = 0; v < expected.remaining() / stride; v++) {
			int p = v * stride;
			// XYZ floats sit at bytes 0, 4 and 8, each allowed 1e-4.
			for (int c = 0; c < 12; c += 4) if (!near(e.getFloat(p + c), a.getFloat(p + c), 1.0e-4f))
				return "Final XYZ vertex " + v + " component " + c;
			Vector4f ec = clip.transform(new Vector4f(e.getFloat(p), e.getFloat(p + 4), e.getFloat(p + 8), 1.0f));
			Vector4f ac = clip.transform(new Vector4f(a.getFloat(p), a.getFloat(p + 4), a.getFloat(p + 8), 1.0f));
			// The NDC difference times half the viewport gives pixels, so on a 1920-wide view an x
			// difference of 1e-4 is 0.096 pixels and passes the 0.1 limit.
			if (!ec.isFinite() || !ac.isFinite() || ec.w == 0.0f || ac.w == 0.0f
					|| Math.abs((double) ec.x / ec.w - (double) ac.x / ac.w) * width / 2.0 > 0.1
					|| Math.abs((double) ec.y / ec.w - (double) ac.y / ac.w) * height / 2.0 > 0.1)
				return "Projected position vertex " + v;
			for (int c : new int[] { 16, 20 })
				if (!near(e.getFloat(p + c), a.getFloat(p + c), 2.0e-6f)) return "UV vertex " + v;
			// Bytes 12-15 and 24-31 must match exactly; bytes 16-23 are the UV floats checked
			// above.
			for (int c = 12; c < 32; c++)
				if ((c < 16 || c >= 24) && e.get(p + c) != a.get(p + c))
					return "Discrete base field vertex " + v + " byte " + c;
			// `get` returns a signed byte, so each normal component lies in -128..127.
			int ex = e.get(p + 32);
			int ey = e.get(p + 33);
			int ez = e.get(p + 34);
			int ax = a.get(p + 32);
			int ay = a.get(p + 33);
			int az = a.get(p + 34);
			// Each component may differ by one step, and the angle between the two normals must
			// then be at most 0.1 degrees.
			if (Math.abs(ex - ax) > 1 || Math.abs(ey - ay) > 1 || Math.abs(ez - az) > 1)
				return "Packed normal vertex " + v;
			double en = Math.sqrt(ex * ex + ey * ey + ez * ez);
			double an = Math.sqrt(ax * ax + ay * ay + az * az);
			// A zero normal passes only if the other is also zero, which also keeps the angle from
			// dividing by zero.
			if ((en == 0.0) != (an == 0.0) || (en != 0.0 && Math.toDegrees(Math.acos(Math.max(-1.0,
					Math.min(1.0, (ex * ax + ey * ay + ez * az) / (en * an))))) > 0.1))
				return "Normal angle vertex " + v;
			// The 56-byte layout adds exact bytes 35-43, floats at 44 and 48, bytes 52-54 within
			// one step, and an exact byte 55.
			if (stride == 56) {
				for (int c = 35; c < 44; c++) if (e.get(p + c) != a.get(p + c)) return "Iris exact ID/padding vertex " + v + " byte " + c;
				for (int c : new int[] { 44, 48 })
					if (!near(e.getFloat(p + c), a.getFloat(p + c), 2.0e-6f)) return "Iris midUV vertex " + v;
				for (int c = 52; c < 55; c++)
					if (Math.abs(e.get(p + c) - a.get(p + c)) > 1) return "Iris tangent vertex " + v;
				if (e.get(p + 55) != a.get(p + 55)) return "Iris tangent handedness vertex " + v;
			}
		}
		return null;
	}

	static boolean near(float a, float b, float tolerance) {
		// NaN or infinite values never count as near, even when equal; the difference is taken in
		// double.
		return Float.isFinite(a) && Float.isFinite(b) && Math.abs((double) a - b) <= tolerance;
	}

	static String bytes(byte[] expected, ByteBuffer actual, String name) {
		if (expected.length != actual.remaining()) return name + " length";
		for (int i = 0; i < expected.length; i++)
			if (expected[i] != actual.get(actual.position() + i)) return name + " byte " + i;
		return null;
	}
}
