/*
 * Writes flora vertices into Sodium's vertex writer in bulk rather than one vertex call at a time,
 * and offers two paths. push() serializes the vanilla 36-byte entity layout. pushPrepared() builds
 * the 56-byte Iris entity layout itself, adding per-quad tangents, mid texture coordinates and the
 * ids of the entity, block entity and item being rendered. At class load both paths check that the
 * live vertex formats match the byte offsets hard-coded here, and both require markInstalled() to
 * have run. When anything does not fit, they record a rejection and return false so the caller can
 * draw the regular way. Static counters and one-time log flags feed diagnostics().
 */
package net.mcreator.bleachcraft.shadercompat;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;

import net.caffeinemc.mods.sodium.api.util.NormI8;
import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.caffeinemc.mods.sodium.api.vertex.serializer.VertexSerializerRegistry;
import net.irisshaders.iris.uniforms.CapturedRenderingState;
import net.irisshaders.iris.vertices.IrisVertexFormats;
import net.irisshaders.iris.vertices.sodium.ModelToEntityVertexSerializer;
import net.mcreator.bleachcraft.client.render.flora.FloraVertexBridge;
import net.mcreator.bleachcraft.shadercompat.mixin.FloraBufferBuilderAccessor;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

public final class FloraSodiumVertexProvider implements FloraVertexBridge.PreparedProvider {
	/**
	 * Each vertex in data holds x, y, z, u, v and then normal x, y, z, which writeStockVertex
	 * reads in that order.
	 */
	private static final int FLOATS_PER_VERTEX = 8;
	private static final int BYTES_PER_VERTEX = 36;
	private static final int IRIS_BYTES_PER_VERTEX = 56;
	/**
	 * Each quad in quadData holds tangent x, y, z, bitangent x, y, z, and then the mid texture u,
	 * v that is written to mc_midTexCoord.
	 */
	private static final int FLOATS_PER_QUAD = 8;
	/**
	 * Vertices staged per stack allocation, at most 1024 × 56 = 57,344 bytes on the Iris path.
	 * Because 1024 is a multiple of four, every batch holds whole quads, which the count / 4 loop
	 * in pushPrepared relies on.
	 */
	private static final int BATCH_VERTICES = 1024;
	/**
	 * Evaluated once at class load. If the live formats differ from the offsets written below,
	 * these stay false and the paths that require them reject every call.
	 */
	private static final boolean STOCK_ENTITY_LAYOUT = stockEntityLayout();
	private static final boolean IRIS_ENTITY_LAYOUT = irisEntityLayout();
	/**
	 * Each flag lets its message be logged only on the first occurrence, even when several threads
	 * race.
	 */
	private static final AtomicBoolean LOGGED_SUCCESS = new AtomicBoolean();
	private static final AtomicBoolean LOGGED_PREPARED_SUCCESS = new AtomicBoolean();
	private static final AtomicBoolean LOGGED_REJECTION = new AtomicBoolean();
	private static final LongAdder PUSHES = new LongAdder();
	private static final LongAdder VERTICES = new LongAdder();
	private static final LongAdder PREPARED_PUSHES = new LongAdder();
	private static final LongAdder PREPARED_VERTICES = new LongAdder();
	private static final LongAdder REJECTIONS = new LongAdder();
	/**
	 * Set by markInstalled; until then both push paths reject. serializerVerified caches only a
	 * successful check, so a failed check is repeated on later pushes.
	 */
	private static volatile boolean installed;
	private static volatile boolean serializerVerified;

	static void markInstalled() {
		installed = true;
	}

	/**
	 * Asks the Sodium registry for the serializer that converts the vanilla entity format into the
	 * Iris entity format. Any runtime or linkage error during the lookup, for example when the
	 * classes are absent, reports false instead of propagating.
	 */
	static boolean serializerRegistered() {
		if (!STOCK_ENTITY_LAYOUT) return false;
		try {
			return VertexSerializerRegistry.instance()
					.get(DefaultVertexFormat.ENTITY, IrisVertexFormats.ENTITY)
					instanceof ModelToEntityVertexSerializer;
		} catch (RuntimeException | LinkageError unavailable) {
			return false;
		}
	}

	public static Map<String, Object> diagnostics() {
		return Map.of(
				"pushes", PUSHES.sum(),
				"vertices", VERTICES.sum(),
				"rejections", REJECTIONS.sum(),
				"stockEntityLayout", STOCK_ENTITY_LAYOUT,
				"serializerRegistered", serializerRegistered(),
				"installed", installed,
				"irisEntityLayout", IRIS_ENTITY_LAYOUT,
				"preparedPushes", PREPARED_PUSHES.sum(),
				"preparedVertices", PREPARED_VERTICES.sum());
	}

	/**
	 * Prepared tangents are offered only when the target is a BufferBuilder whose format is the
	 * Iris entity format object itself and Sodium can supply a writer for it.
	 */
	@Override
	public boolean wantsPreparedTangents(VertexConsumer target) {
		return installed && STOCK_ENTITY_LAYOUT && IRIS_ENTITY_LAYOUT
				&& target instanceof BufferBuilder
				&& target instanceof FloraBufferBuilderAccessor accessor
				&& accessor.bleachcraft$getFormat() == IrisVertexFormats.ENTITY
				&& VertexBufferWriter.tryOf(target) != null;
	}

	/**
	 * Bounds are computed in long so a huge vertexCount cannot overflow. For example, 8 vertices
	 * need at least 64 floats in data and 2 × 8 = 16 in quadData. Counts that are not a multiple
	 * of four are rejected because tangents and mid coordinates are shared per quad. Zero vertices
	 * pass the checks, push nothing and return true without touching the counters.
	 */
	@Override
	public boolean pushPrepared(VertexConsumer target, float[] data, float[] quadData, int vertexCount, int light, int overlay, int color) {
		if (!wantsPreparedTangents(target) || data == null || quadData == null
				|| vertexCount < 0 || (vertexCount & 3) != 0
				|| vertexCount * (long) FLOATS_PER_VERTEX > data.length
				|| (vertexCount >>> 2) * (long) FLOATS_PER_QUAD > quadData.length) {
			rejected(target);
			return false;
		}
		VertexBufferWriter writer = VertexBufferWriter.tryOf(target);
		if (writer == null) {
			rejected(target);
			return false;
		}
		// The ids are read once for the whole call and narrowed to short to fit the 16-bit
		// iris_Entity fields.
		CapturedRenderingState state = CapturedRenderingState.INSTANCE;
		short entityId = (short) state.getCurrentRenderedEntity();
		short blockEntityId = (short) state.getCurrentRenderedBlockEntity();
		short itemId = (short) state.getCurrentRenderedItem();
		for (int start = 0; start < vertexCount; start += BATCH_VERTICES) {
			int count = Math.min(BATCH_VERTICES, vertexCount - start);
			try (MemoryStack stack = MemoryStack.stackPush()) {
				// The block is 4-byte aligned and is released when the try block pops the stack,
				// after writer.push has consumed it.
				long destination = stack.nmalloc(4, count * IRIS_BYTES_PER_VERTEX);
				for (int quad = 0; quad < count / 4; quad++) {
					int vertexStart = start + quad * 4;
					// The quad index comes from the absolute vertex position, not the batch-local
					// one, so quadData stays aligned across batches. For example, vertex 1028 is
					// quad 257, which starts at float 2056.
					int quadOffset = (vertexStart >>> 2) * FLOATS_PER_QUAD;
					// One tangent per quad, shared by its four corners
					int tangent = packPreparedTangent(data, vertexStart * FLOATS_PER_VERTEX, quadData, quadOffset);
					for (int corner = 0; corner < 4; corner++) {
						int source = (vertexStart + corner) * FLOATS_PER_VERTEX;
						writeIrisEntityVertex(destination + (quad * 4L + corner) * IRIS_BYTES_PER_VERTEX,
								data, source, quadData, quadOffset, light, overlay, color, entityId,
								blockEntityId, itemId, tangent);
					}
				}
				// The staged data is already in the Iris layout, so it is pushed under that
				// format.
				writer.push(stack, destination, count, IrisVertexFormats.ENTITY);
			}
		}
		if (vertexCount != 0) {
			PUSHES.increment();
			VERTICES.add(vertexCount);
			PREPARED_PUSHES.increment();
			PREPARED_VERTICES.add(vertexCount);
			if (LOGGED_PREPARED_SUCCESS.compareAndSet(false, true)) {
				LogUtils.getLogger().info("BleachCraft flora prepared Iris entity vertices active through Sodium");
			}
		}
		return true;
	}

	/**
	 * Accepts a target in either the vanilla or the Iris entity format, but always writes vanilla
	 * 36-byte vertices and pushes them as DefaultVertexFormat.ENTITY. The serializer check first
	 * confirms that the registry holds the model-to-entity serializer for the vanilla-to-Iris
	 * conversion.
	 */
	@Override
	public boolean push(VertexConsumer target, float[] data, int vertexCount, int light, int overlay, int color) {
		if (!installed
				|| !STOCK_ENTITY_LAYOUT || data == null || vertexCount < 0
				|| (vertexCount & 3) != 0
				|| vertexCount * (long) FLOATS_PER_VERTEX > data.length
				|| !(target instanceof BufferBuilder)
				|| !(target instanceof FloraBufferBuilderAccessor accessor)
				|| (!DefaultVertexFormat.ENTITY.equals(accessor.bleachcraft$getFormat())
				&& !IrisVertexFormats.ENTITY.equals(accessor.bleachcraft$getFormat()))) {
			rejected(target);
			return false;
		}
		if (!serializerVerified && !verifySerializer()) {
			rejected(target);
			return false;
		}
		VertexBufferWriter writer = VertexBufferWriter.tryOf(target);
		if (writer == null) {
			rejected(target);
			return false;
		}
		for (int start = 0; start < vertexCount; start += BATCH_VERTICES) {
			int count = Math.min(BATCH_VERTICES, vertexCount - start);
			try (MemoryStack stack = MemoryStack.stackPush()) {
				long destination = stack.nmalloc(4, count * BYTES_PER_VERTEX);
				for (int i = 0; i < count; i++) {
					int source = (start + i) * FLOATS_PER_VERTEX;
					long vertex = destination + i * (long) BYTES_PER_VERTEX;
					writeStockVertex(vertex, data, source, light, overlay, color);
				}
				writer.push(stack, destination, count, DefaultVertexFormat.ENTITY);
			}
		}
		if (vertexCount != 0) {
			PUSHES.increment();
			VERTICES.add(vertexCount);
			if (LOGGED_SUCCESS.compareAndSet(false, true)) {
				LogUtils.getLogger().info("BleachCraft flora bulk entity vertices active through Sodium/Iris serializer");
			}
		}
		return true;
	}

	/**
	 * Every rejection is counted, but only the first one is logged, naming the target's class.
	 */
	private static void rejected(VertexConsumer target) {
		REJECTIONS.increment();
		if (LOGGED_REJECTION.compareAndSet(false, true)) {
			LogUtils.getLogger().warn(
					"BleachCraft flora bulk vertices unavailable for {}; using regular vertices",
					target == null ? "null" : target.getClass().getName());
		}
	}

	private static boolean verifySerializer() {
		if (!serializerRegistered()) return false;
		serializerVerified = true;
		return true;
	}

	/**
	 * Clamps the value to [-1, 1], scales it by 127 and truncates toward zero. For example, 0.5
	 * gives 63, -1 gives -127 and 2.0 gives 127.
	 */
	private static byte normalByte(float value) {
		return (byte) (int) (Math.max(-1.0F, Math.min(1.0F, value)) * 127.0F);
	}

	/**
	 * Normalizes the quad's tangent and packs it with w set to the sign of bitangent · (tangent ×
	 * normal). With tangent (1,0,0) and normal (0,0,1), the cross product is (0,-1,0), so
	 * bitangent (0,1,0) gives a negative dot product and w = -1. A zero tangent returns -1 without
	 * packing.
	 */
	static int packPreparedTangent(float[] data, int vertexOffset, float[] quadData, int quadOffset) {
		float tx = quadData[quadOffset];
		float ty = quadData[quadOffset + 1];
		float tz = quadData[quadOffset + 2];
		float tangentScale = reciprocalLength(tx, ty, tz);
		tx *= tangentScale;
		ty *= tangentScale;
		tz *= tangentScale;
		if (tx == 0.0F && ty == 0.0F && tz == 0.0F) return -1;

		float bx = quadData[quadOffset + 3];
		float by = quadData[quadOffset + 4];
		float bz = quadData[quadOffset + 5];
		float bitangentScale = reciprocalLength(bx, by, bz);
		bx *= bitangentScale;
		by *= bitangentScale;
		bz *= bitangentScale;

		// The normal goes through the same byte quantization that writeStockVertex stores and is
		// then unpacked, so handedness is computed from the normal the vertex actually carries.
		int normal = (normalByte(data[vertexOffset + 5]) & 255)
				| ((normalByte(data[vertexOffset + 6]) & 255) << 8)
				| ((normalByte(data[vertexOffset + 7]) & 255) << 16);
		float nx = NormI8.unpackX(normal);
		float ny = NormI8.unpackY(normal);
		float nz = NormI8.unpackZ(normal);
		float sx = ty * nz - tz * ny;
		float sy = tz * nx - tx * nz;
		float sz = tx * ny - ty * nx;
		float handedness = bx * sx + by * sy + bz * sz;
		return net.irisshaders.iris.vertices.NormI8.pack(tx, ty, tz, handedness < 0.0F ? -1.0F : 1.0F);
	}

	/**
	 * Returns 1 for a zero vector, so scaling leaves it zero instead of dividing by zero. For (3,
	 * 0, 4) it returns 0.2.
	 */
	private static float reciprocalLength(float x, float y, float z) {
		float square = x * x + y * y + z * z;
		return square == 0.0F ? 1.0F : (float) (1.0 / Math.sqrt(square));
	}

	/**
	 * Fills one 36-byte vanilla entity vertex at the offsets that stockEntityLayout verified.
	 * Color is read as ARGB and stored as R, G, B, A. Overlay and light are each split into their
	 * low and high 16-bit halves. The fourth normal byte is zero padding.
	 */
	static void writeStockVertex(long vertex, float[] data, int source, int light, int overlay, int color) {
		MemoryUtil.memPutFloat(vertex, data[source]);
		MemoryUtil.memPutFloat(vertex + 4L, data[source + 1]);
		MemoryUtil.memPutFloat(vertex + 8L, data[source + 2]);
		MemoryUtil.memPutByte(vertex + 12L, (byte) (color >>> 16));
		MemoryUtil.memPutByte(vertex + 13L, (byte) (color >>> 8));
		MemoryUtil.memPutByte(vertex + 14L, (byte) color);
		MemoryUtil.memPutByte(vertex + 15L, (byte) (color >>> 24));
		MemoryUtil.memPutFloat(vertex + 16L, data[source + 3]);
		MemoryUtil.memPutFloat(vertex + 20L, data[source + 4]);
		MemoryUtil.memPutShort(vertex + 24L, (short) overlay);
		MemoryUtil.memPutShort(vertex + 26L, (short) (overlay >>> 16));
		MemoryUtil.memPutShort(vertex + 28L, (short) light);
		MemoryUtil.memPutShort(vertex + 30L, (short) (light >>> 16));
		MemoryUtil.memPutByte(vertex + 32L, normalByte(data[source + 5]));
		MemoryUtil.memPutByte(vertex + 33L, normalByte(data[source + 6]));
		MemoryUtil.memPutByte(vertex + 34L, normalByte(data[source + 7]));
		MemoryUtil.memPutByte(vertex + 35L, (byte) 0);
	}

	/**
	 * Writes the stock 36 bytes, then the Iris tail. Bytes 36–43 hold the entity, block entity and
	 * item ids followed by a zero short, bytes 44–51 hold the quad's mid texture u, v, and bytes
	 * 52–55 hold the packed tangent, filling all 56 bytes.
	 */
	static void writeIrisEntityVertex(long vertex, float[] data, int source, float[] quadData,
			int quadOffset, int light, int overlay, int color, short entityId,
			short blockEntityId, short itemId, int tangent) {
		writeStockVertex(vertex, data, source, light, overlay, color);
		MemoryUtil.memPutShort(vertex + 36L, entityId);
		MemoryUtil.memPutShort(vertex + 38L, blockEntityId);
		MemoryUtil.memPutShort(vertex + 40L, itemId);
		MemoryUtil.memPutShort(vertex + 42L, (short) 0);
		MemoryUtil.memPutFloat(vertex + 44L, quadData[quadOffset + 6]);
		MemoryUtil.memPutFloat(vertex + 48L, quadData[quadOffset + 7]);
		MemoryUtil.memPutInt(vertex + 52L, tangent);
	}

	/**
	 * Confirms that the vanilla entity format is 36 bytes and that each element sits at the offset
	 * and GPU format writeStockVertex assumes.
	 */
	private static boolean stockEntityLayout() {
		var format = DefaultVertexFormat.ENTITY;
		return format.getVertexSize() == BYTES_PER_VERTEX
				&& element(format, "Position", 0, GpuFormat.RGB32_FLOAT)
				&& element(format, "Color", 12, GpuFormat.RGBA8_UNORM)
				&& element(format, "UV0", 16, GpuFormat.RG32_FLOAT)
				&& element(format, "UV1", 24, GpuFormat.RG16_SINT)
				&& element(format, "UV2", 28, GpuFormat.RG16_SINT)
				&& element(format, "Normal", 32, GpuFormat.RGBA8_SNORM);
	}

	/**
	 * Runs the same check for the Iris layout, including the three Iris elements that
	 * writeIrisEntityVertex fills.
	 */
	private static boolean irisEntityLayout() {
		var format = IrisVertexFormats.ENTITY;
		return format.getVertexSize() == IRIS_BYTES_PER_VERTEX
				&& element(format, "Position", 0, GpuFormat.RGB32_FLOAT)
				&& element(format, "Color", 12, GpuFormat.RGBA8_UNORM)
				&& element(format, "UV0", 16, GpuFormat.RG32_FLOAT)
				&& element(format, "UV1", 24, GpuFormat.RG16_SINT)
				&& element(format, "UV2", 28, GpuFormat.RG16_SINT)
				&& element(format, "Normal", 32, GpuFormat.RGBA8_SNORM)
				&& element(format, "iris_Entity", 36, GpuFormat.RGBA16_UINT)
				&& element(format, "mc_midTexCoord", 44, GpuFormat.RG32_FLOAT)
				&& element(format, "at_tangent", 52, GpuFormat.RGBA8_SNORM);
	}

	/**
	 * A missing element, a shifted offset or a different format each makes the check fail.
	 */
	private static boolean element(VertexFormat format, String name, int offset, GpuFormat type) {
		VertexFormatElement element = format.getElement(name);
		return element != null && element.offset() == offset && element.format() == type;
	}
}
