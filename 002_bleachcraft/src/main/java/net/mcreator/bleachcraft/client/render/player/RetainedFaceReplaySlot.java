/*
 * Each slot owns three GPU buffers and one CPU vertex builder, all sized when it is made. A user
 * checks fits and idle, calls lease, fills the slot through builder, uploadReplay and
 * uploadInstances, and draws with instance and replayBuffers. retire ends the lease with a fence
 * and a release callback, and poll must be called until the fence passes, at which point the
 * callback runs once. releaseUnused ends a lease without a fence.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.GpuFence;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.system.MemoryUtil;

/**
 * One reusable set of GPU buffers for a retained face group: the per-draw instance blocks, and
 * the vertex and index buffers a CPU replay of the group is uploaded into. A slot is leased to one
 * group, in flight from its retirement until the GPU has passed its draws, and then idle again; a
 * slot retired after a failure is poisoned and closed once nothing uses it.
 */
final class RetainedFaceReplaySlot implements AutoCloseable {
	/** Draws (instance blocks) one group may hold. */
	static final int MAX_DRAWS = 64;
	/** The largest replay vertex accepted, in bytes. */
	static final int REPLAY_VERTEX_BYTES = 56;

	final RetainedFaceBridge.Schema schema;
	final int maxVertices;
	final long residentBytes;
	private final int stride;
	private final GpuBuffer uniforms;
	private final GpuBuffer replayVertices;
	private final GpuBuffer replayIndices;
	private final ByteBufferBuilder memory;
	private boolean leased;
	private boolean poisoned;
	private boolean closed;
	private GpuFence fence;
	private Runnable release;

	RetainedFaceReplaySlot(int vertices, RetainedFaceBridge.Schema schema) {
		this.schema = schema;
		this.maxVertices = vertices;
		GpuDevice device = RenderSystem.getDevice();
		// The alignment is at least 1, so a device reporting 0 leaves the stride at the bare
		// instance size.
		this.stride = uniformStride(schema, Math.max(1, device.getDeviceInfo().limits().minUniformOffsetAlignment()));
		this.residentBytes = modeledBytes(vertices, this.stride);
		this.uniforms = device.createBuffer(() -> "BleachCraft retained face instances",
				GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, (long) MAX_DRAWS * this.stride);
		this.replayVertices = device.createBuffer(() -> "BleachCraft retained face replay vertices",
				GpuBuffer.USAGE_VERTEX | GpuBuffer.USAGE_COPY_DST, (long) vertices * REPLAY_VERTEX_BYTES);
		// Index data for vertices / 4 quads at 24 bytes each: 1000 vertices give 250 quads and
		// 6000 bytes, and vertices beyond a multiple of 4 get no indices. The finally frees the
		// CPU copy after upload or if creation throws.
		ByteBuffer indices = MemoryUtil.memAlloc(vertices / 4 * 24).order(ByteOrder.nativeOrder());
		try {
			RetainedFaceEncoding.indices(vertices / 4, indices);
			indices.flip();
			this.replayIndices = device.createBuffer(() -> "BleachCraft retained face replay indices",
					GpuBuffer.USAGE_INDEX, indices);
		} finally {
			MemoryUtil.memFree(indices);
		}
		// CPU staging for replays, as large as the GPU vertex buffer.
		this.memory = new ByteBufferBuilder(vertices * REPLAY_VERTEX_BYTES);
	}

	/** The instance block size rounded up to the device's uniform offset alignment. */
	static int uniformStride(RetainedFaceBridge.Schema schema, int alignment) {
		int a = Math.max(1, alignment);
		// Rounds up to a multiple of the alignment: a 160-byte block takes 256 at alignment 256
		// and 192 at alignment 64.
		return (schema.instanceBytes() + a - 1) / a * a;
	}

	/** The budget a slot of this size is charged: replay vertices and indices, and the instance blocks. */
	static long modeledBytes(int vertices, int stride) {
		// For 1000 vertices and stride 256: 56000 + 6000 + 16384 = 78384 bytes; long arithmetic
		// keeps large counts from overflowing int.
		return (long) vertices * REPLAY_VERTEX_BYTES + (long) (vertices / 4) * 24L + (long) MAX_DRAWS * stride;
	}

	boolean fits(int vertices, int draws, RetainedFaceBridge.Schema schema) {
		return schema == this.schema && vertices <= this.maxVertices && draws <= MAX_DRAWS;
	}

	boolean idle() {
		// Poisoning and closing are never undone, so such a slot stays non-idle and is never
		// leased again.
		return !this.leased && !inflight() && !this.poisoned && !this.closed;
	}

	void lease() {
		// Leasing a leased or in-flight slot throws instead of sharing its buffers.
		if (!idle())
			throw new IllegalStateException("Leasing a busy retained face slot");
		this.leased = true;
	}

	boolean leased() {
		return this.leased;
	}

	boolean inflight() {
		return this.fence != null;
	}

	boolean poisoned() {
		return this.poisoned;
	}

	/** A builder writing into this slot's replay memory. */
	BufferBuilder builder(VertexFormat format) {
		// Clearing first discards the previous replay, so the builder starts at offset 0, where
		// uploadReplay writes.
		this.memory.clear();
		return new BufferBuilder(this.memory, PrimitiveTopology.QUADS, format);
	}

	/** Writes each node's instance block at its draw index. */
	void uploadInstances(List<RetainedFaceBridge.Instance> instances) {
		if (instances.size() > MAX_DRAWS)
			throw new IllegalArgumentException("Too many retained face draws");
		// One zero-filled staging block is reused for every draw and freed in the finally.
		ByteBuffer block = MemoryUtil.memCalloc(this.stride).order(ByteOrder.nativeOrder());
		try {
			for (int i = 0; i < instances.size(); i++) {
				block.clear();
				encode(instances.get(i), block);
				// Only the schema's instance bytes are uploaded, not the padded stride; draw i
				// lands at offset i × stride.
				block.position(0).limit(this.schema.instanceBytes());
				RenderSystem.getDevice().createCommandEncoder().writeToBuffer(instance(i), block);
			}
		} finally {
			MemoryUtil.memFree(block);
		}
	}

	/**
	 * The std140 instance block: the pose, for Off its normal matrix, the eye offset, the four tints
	 * in tint-kind order, the packed overlay and light, and for Iris the ids.
	 */
	private void encode(RetainedFaceBridge.Instance instance, ByteBuffer out) {
		Matrix4f pose = instance.pose().pose();
		// JOML writes at absolute index 0 without moving the position, hence the explicit move
		// past the matrix's 64 bytes.
		pose.get(0, out);
		out.position(64);
		if (this.schema == RetainedFaceBridge.Schema.OFF_EYE_V1) {
			Matrix3f normal = instance.pose().normal();
			// std140 stores a mat3 as three columns padded to vec4, 48 bytes.
			for (int column = 0; column < 3; column++)
				out.putFloat(normal.get(column, 0)).putFloat(normal.get(column, 1))
						.putFloat(normal.get(column, 2)).putFloat(0f);
		}
		out.putFloat(instance.eyeOffset()).putFloat(0f).putFloat(0f).putFloat(0f);
		out.putInt(instance.white()).putInt(instance.hair()).putInt(instance.eyes()).putInt(instance.reiatsu());
		// Overlay and light are split into their low and high 16 bits, so light 0x00F000F0 becomes
		// 0xF0 and 0xF0; Off blocks come to 160 bytes here.
		out.putInt(instance.overlay() & 0xFFFF).putInt(instance.overlay() >>> 16)
				.putInt(instance.light() & 0xFFFF).putInt(instance.light() >>> 16);
		if (this.schema != RetainedFaceBridge.Schema.OFF_EYE_V1)
			out.putInt(instance.ids().entity()).putInt(instance.ids().blockEntity())
					.putInt(instance.ids().item()).putInt(0);
	}

	/** The instance block of draw {@code index}. */
	GpuBufferSlice instance(int index) {
		return this.uniforms.slice((long) index * this.stride, this.schema.instanceBytes());
	}

	/** Uploads a built CPU replay of the group, at most {@code maxVertices} vertices. */
	void uploadReplay(MeshData mesh, int maxVertices) {
		MeshData.DrawState state = mesh.drawState();
		// The vertex count must fit both the caller's cap and the slot's own, and the format's
		// vertex size may not exceed 56 bytes.
		if (state.vertexCount() > Math.min(maxVertices, this.maxVertices)
				|| state.format().getVertexSize() > REPLAY_VERTEX_BYTES)
			throw new IllegalStateException("Face replay exceeds its slot");
		ByteBuffer bytes = mesh.vertexBuffer();
		RenderSystem.getDevice().createCommandEncoder()
				.writeToBuffer(this.replayVertices.slice(0, bytes.remaining()), bytes);
	}

	/** The uploaded replay's buffers, drawn as quads. */
	RetainedFaceBridge.DrawBuffers replayBuffers(int vertexCount) {
		return new RetainedFaceBridge.DrawBuffers(this.replayVertices, this.replayIndices, IndexType.INT,
				0, 0, vertexCount / 4 * 6);
	}

	/**
	 * Ends the lease after the group's draws were issued: the slot stays in flight until the GPU
	 * has passed them, then runs {@code release}. A failed group poisons the slot.
	 */
	void retire(Runnable release, boolean failed) {
		this.leased = false;
		// |= keeps poisoning sticky: a later successful retire does not clear it.
		this.poisoned |= failed;
		this.release = release;
		// The fence follows the draws already issued, and the poll right after it runs release at
		// once if the GPU has already passed them.
		this.fence = RenderSystem.getDevice().createCommandEncoder().createFence();
		poll();
	}

	/** Ends a lease under which nothing was drawn. */
	void releaseUnused() {
		// No fence and no callback, so the slot is idle again at once.
		this.leased = false;
	}

	/** Finishes the flight once the GPU has passed the slot's draws. */
	void poll() {
		// A zero timeout makes this a non-blocking check.
		if (this.fence == null || !this.fence.awaitCompletion(0L))
			return;
		this.fence.close();
		this.fence = null;
		Runnable done = this.release;
		// The field is cleared before the callback runs, so the callback runs at most once.
		this.release = null;
		if (done != null)
			done.run();
	}

	@Override
	public void close() {
		if (this.closed)
			return;
		this.closed = true;
		// The fence is closed without waiting, and a pending release is not run here;
		// disposeAtShutdown runs it first.
		if (this.fence != null)
			this.fence.close();
		this.fence = null;
		this.uniforms.close();
		this.replayVertices.close();
		this.replayIndices.close();
		this.memory.close();
	}

	/** Closes the slot at shutdown, first releasing what its last group still holds. */
	void disposeAtShutdown() {
		Runnable done = this.release;
		this.release = null;
		if (done != null)
			done.run();
		close();
	}
}
