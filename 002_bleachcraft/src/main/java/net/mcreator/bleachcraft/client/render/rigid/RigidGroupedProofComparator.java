/*
 * Checks a GPU feedback buffer against the original interleaved vertex data, record by record.
 * Each quad of an actor expands into two triangles, six records using vertices 0,1,2,2,3,0, and
 * every record must match its source vertex: position within 2 ULP, instance and vertex index, the
 * quad's cube and bone indices, color, overlay, light, UV and normal, plus id, mid-UV and tangent
 * fields for the 56-byte stride. The first difference is returned as a Result naming record and
 * field; bad arguments or sizes give record -1 with field "bounds".
 */
package net.mcreator.bleachcraft.client.render.rigid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Objects;

final class RigidGroupedProofComparator {
	static final int RECORD_BYTES = 144;
	static final int MAX_RECORDS = 16384;
	/**
	 * expectedBits and actualBits hold the raw int values of the mismatched field; a match uses
	 * record -1 and an empty field.
	 */
	record Result(boolean matches, int record, String field, int expectedBits, int actualBits) {}
	private RigidGroupedProofComparator() {}

	static Result compare(ByteBuffer original, int stride, int actors, int perActor, ByteBuffer feedback,
			List<RigidGroupContracts.Quad> quads) {
		// Long math keeps large counts from overflowing before the bounds check. Example: 2 actors
		// of 8 vertices give 16 vertices and 24 records.
		long vertices = (long) actors * perActor;
		long records = vertices * 3L / 2L;
		// perActor must be a multiple of 4 so vertices form whole quads, both buffers must have
		// exactly the implied sizes, and one actor's quad list is shared by all actors.
		if (original == null || feedback == null || quads == null || (stride != 36 && stride != 56) || actors < 1 || actors > 64
				|| perActor < 4 || perActor % 4 != 0 || records > MAX_RECORDS || original.remaining() != vertices * stride
				|| feedback.remaining() != records * RECORD_BYTES || quads.size() != perActor / 4 || quads.stream().anyMatch(Objects::isNull))
			return mismatch(-1, "bounds", 0, 0);
		// Slices keep offsets relative to the caller's current position, and absolute gets leave
		// that position unchanged.
		ByteBuffer ref = original.slice().order(ByteOrder.nativeOrder());
		ByteBuffer actual = feedback.slice().order(ByteOrder.nativeOrder());
		int[] tri = {0, 1, 2, 2, 3, 0};
		for (int record = 0; record < records; record++) {
			/**
			 * Example with perActor 8: 12 records per actor, so record 15 is actor 1, local 3,
			 * quad 0, tri[3] = 2, vertex 2.
			 */
			int local = record % (perActor * 3 / 2);
			int actor = record / (perActor * 3 / 2);
			int vertex = (local / 6) * 4 + tri[local % 6];
			int r = (actor * perActor + vertex) * stride, a = record * RECORD_BYTES;
			for (int component = 0; component < 3; component++)
				if (!ulp(ref.getInt(r + component * 4), actual.getInt(a + component * 4), 2))
					return mismatch(record, "position_" + component, ref.getInt(r + component * 4), actual.getInt(a + component * 4));
			if (actual.getInt(a + 96) != actor) return mismatch(record, "instance_order", actor, actual.getInt(a + 96));
			if (actual.getInt(a + 100) != vertex) return mismatch(record, "vertex_order", vertex, actual.getInt(a + 100));
			RigidGroupContracts.Quad quad = quads.get(vertex / 4);
			if (actual.getInt(a + 104) != quad.cubeIndex()) return mismatch(record, "cube_identity", quad.cubeIndex(), actual.getInt(a + 104));
			if (actual.getInt(a + 108) != quad.boneIndex()) return mismatch(record, "bone_identity", quad.boneIndex(), actual.getInt(a + 108));
			/**
			 * Example: source color 0x11223344 is expected in the feedback as 0x11443322.
			 */
			int color = ref.getInt(r + 12);
			// swaps the red and blue bytes of the packed color
			int argb = (color & 0xFF00FF00) | ((color & 0xFF) << 16) | ((color >>> 16) & 0xFF);
			if (argb != actual.getInt(a + 32)) return mismatch(record, "color", argb, actual.getInt(a + 32));
			/**
			 * Overlay and light change places: source offsets 24 and 28 map to feedback offsets 40
			 * and 36.
			 */
			if (ref.getInt(r + 24) != actual.getInt(a + 40)) return mismatch(record, "overlay", ref.getInt(r + 24), actual.getInt(a + 40));
			if (ref.getInt(r + 28) != actual.getInt(a + 36)) return mismatch(record, "light", ref.getInt(r + 28), actual.getInt(a + 36));
			for (int component = 0; component < 2; component++)
				if (ref.getInt(r + 16 + component * 4) != actual.getInt(a + 24 + component * 4))
					return mismatch(record, "UV0_" + component, ref.getInt(r + 16 + component * 4), actual.getInt(a + 24 + component * 4));
			/**
			 * get() sign-extends the normal byte, so the feedback must hold the signed value.
			 */
			for (int component = 0; component < 3; component++)
				if (ref.get(r + 32 + component) != actual.getInt(a + 64 + component * 4))
					return mismatch(record, "packed_normal_" + component, ref.get(r + 32 + component), actual.getInt(a + 64 + component * 4));
			/**
			 * The 56-byte stride adds the fields stored at source offsets 36 to 55.
			 */
			if (stride == 56) {
				for (int component = 0; component < 3; component++)
					if (Short.toUnsignedInt(ref.getShort(r + 36 + component * 2)) != actual.getInt(a + 48 + component * 4))
						return mismatch(record, "iris_id_" + component, Short.toUnsignedInt(ref.getShort(r + 36 + component * 2)),
								actual.getInt(a + 48 + component * 4));
				for (int component = 0; component < 2; component++)
					if (!ulp(ref.getInt(r + 44 + component * 4), actual.getInt(a + 16 + component * 4), 1))
						return mismatch(record, "midUV_" + component, ref.getInt(r + 44 + component * 4), actual.getInt(a + 16 + component * 4));
				for (int component = 0; component < 4; component++)
					if (ref.get(r + 52 + component) != actual.getInt(a + 80 + component * 4))
						return mismatch(record, "packed_tangent_" + component, ref.get(r + 52 + component), actual.getInt(a + 80 + component * 4));
			}
		}
		return new Result(true, -1, "", 0, 0);
	}
	// Compares two float bit patterns by their distance in units in the last place.
	private static boolean ulp(int a, int b, int max) {
		float x = Float.intBitsToFloat(a), y = Float.intBitsToFloat(b);
		// Any NaN matches any NaN; infinities must be bit-identical.
		if (!Float.isFinite(x) || !Float.isFinite(y)) return Float.isNaN(x) ? Float.isNaN(y) : a == b;
		// Maps sign-magnitude bits onto one increasing scale so neighbouring floats differ by 1
		// and both zeros map to 0x80000000, e.g. 1.0f (0x3F800000) and the next float up are 1
		// apart.
		long left = a < 0 ? 0x8000_0000L - (a & 0x7FFF_FFFFL) : 0x8000_0000L + a;
		long right = b < 0 ? 0x8000_0000L - (b & 0x7FFF_FFFFL) : 0x8000_0000L + b;
		return Math.abs(left - right) <= max;
	}
	private static Result mismatch(int record, String field, int expected, int actual) {
		return new Result(false, record, field, expected, actual);
	}
}
