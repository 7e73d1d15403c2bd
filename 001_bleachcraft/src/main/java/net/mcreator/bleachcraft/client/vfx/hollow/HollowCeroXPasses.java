package net.mcreator.bleachcraft.client.vfx.hollow;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.GpuDevice;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.lwjgl.system.MemoryUtil;

/**
 * Extra cero passes: expanding rings and a full-screen gloom.
 */
final class HollowCeroXPasses {
	private HollowCeroXPasses() {
	}

	static final RenderPipeline RING = HollowArtsVfxBatch.pipeline("hollow_cero_x_ring",
			HollowArtsVfxBatch.id("core/hollow_vfx"), HollowArtsVfxBatch.id("core/hollow_cero_x_ring"),
			HollowArtsPass.Phase.FX, Optional.of(HollowArtsVfxBatch.BLEND_ADD), false,
			HollowArtsVfxBatch.FORMAT, PrimitiveTopology.TRIANGLES, List.of(), HollowArtsVfxBatch.DRAW_LAYOUT);
	/** Alpha-blended full-screen gloom. */
	static final RenderPipeline GLOOM = HollowArtsVfxBatch.pipeline("hollow_cero_x_gloom",
			HollowArtsVfxBatch.id("core/hollow_cero_x_gloom"), HollowArtsVfxBatch.id("core/hollow_cero_x_gloom"),
			HollowArtsPass.Phase.FX, Optional.of(HollowArtsVfxBatch.BLEND_OVER), false,
			HollowArtsVfxBatch.FORMAT, PrimitiveTopology.TRIANGLES, List.of(), HollowArtsVfxBatch.DRAW_LAYOUT);

	private static boolean registered;

	/**
	 * Synchronized and guarded so pipelines register only once even if called again or from
	 * several threads.
	 */
	static synchronized void register() {
		if (registered)
			return;
		registered = true;
		HollowArtsVfxBatch.registerPipelines(RING, GLOOM);
	}

	// ---- per-frame pool (lazy slots, released after the frame) ----

	/** One pass's GPU buffers; slots are created once and reused across frames. */
	private static final class Slot {
		GpuBuffer verts, uniform;
	}

	/**
	 * One pool is shared by every pass. slot() hands out entries in order, and release() rewinds
	 * to the start so buffers are reused next frame.
	 */
	private static final List<Slot> POOL = new ArrayList<>();
	private static int used;

	private static Slot slot() {
		if (used >= POOL.size())
			POOL.add(new Slot());
		return POOL.get(used++);
	}

	/**
	 * This rewinds the whole pool, not just one pass's slot. Any pass's finish() frees every slot,
	 * so all passes must have drawn before the first finish() runs.
	 */
	private static void release() {
		used = 0;
	}

	/** Returns a buffer of at least {@code size} bytes, reallocating with power-of-two growth when needed. */
	private static GpuBuffer ensure(GpuDevice device, GpuBuffer b, String name, int usage, long size) {
		if (b != null && !b.isClosed() && b.size() >= size)
			return b;
		if (b != null && !b.isClosed())
			b.close();
		// Capacity is the next power of two at or above size, with a minimum of 1024 bytes. For
		// example, 5000 bytes gives 8192 and 4096 gives 4096. This keeps reallocation rare as ring
		// counts vary.
		long cap = Math.max(1024L, Long.highestOneBit(Math.max(1, size - 1)) << 1);
		return device.createBuffer(
				() -> "BleachCraft Hollow cero-extras " + name, usage, cap);
	}

	private static void write(HollowArtsPass.Prepare ctx, GpuBuffer b, float[] data, int floats) {
		ByteBuffer bb = MemoryUtil.memAlloc(floats * 4);
		try {
			bb.asFloatBuffer().put(data, 0, floats);
			// Only the first floats*4 bytes are written, so the rest of a larger reused buffer
			// keeps stale data. The draw calls only read the counted range.
			ctx.encoder().writeToBuffer(b.slice(0, (long) floats * 4), bb);
		} finally {
			MemoryUtil.memFree(bb);
		}
	}

	/** Builds the 6-row HollowDraw uniform block: four palette colours, the dark row and the params row. */
	private static float[] block(double[] palette, double[] dark, double[] params) {
		// 24 floats, which are 96 bytes, match UNIFORM_SIZE. Rows 0-3 hold the palette stops with
		// alpha 1, row 4 is dark, and row 5 is params. Only 4 of the 5 palette stops are used.
		float[] f = new float[24];
		for (int i = 0; i < 4; ++i) {
			f[i * 4] = (float) palette[i * 3];
			f[i * 4 + 1] = (float) palette[i * 3 + 1];
			f[i * 4 + 2] = (float) palette[i * 3 + 2];
			f[i * 4 + 3] = 1f;
		}
		for (int i = 0; i < 4; ++i)
			f[16 + i] = (float) dark[i];
		for (int i = 0; i < 4; ++i)
			f[20 + i] = (float) params[i];
		return f;
	}

	// ---- rings ----

	static final int SEGMENTS = 72, RING_VERTS = (SEGMENTS + 1) * 2, RING_INDICES = SEGMENTS * 6;
	static final int MAX_RINGS = 16;
	/** Floats per vertex. */
	static final int STRIDE = 11;
	private static final int UNIFORM_SIZE = 96; // 6 vec4 rows

	/** Shared index buffer: ring k indexes its own vertex range, an inner and an outer row of SEGMENTS + 1 vertices. */
	private static GpuBuffer ringIndex;

	private static void ensureRingIndex(GpuDevice device) {
		// The indices depend only on constants, so they are built once and rebuilt only if the
		// buffer was closed.
		if (ringIndex != null && !ringIndex.isClosed())
			return;
		int[] idx = new int[MAX_RINGS * RING_INDICES];
		int o = 0;
		for (int r = 0; r < MAX_RINGS; ++r) {
			int base = r * RING_VERTS;
			for (int i = 0; i < SEGMENTS; ++i) {
				// a and d lie on the inner row, and b and c lie on the outer row one row-length
				// later. Vertex SEGMENTS repeats vertex 0 at 2π, which closes the band without
				// wrapping the index.
				int a = base + i, b = base + i + SEGMENTS + 1, c = base + i + SEGMENTS + 2, d = base + i + 1;
				idx[o++] = a;
				idx[o++] = b;
				idx[o++] = d;
				idx[o++] = b;
				idx[o++] = c;
				idx[o++] = d;
			}
		}
		ByteBuffer bb = MemoryUtil.memAlloc(idx.length * 4);
		try {
			bb.asIntBuffer().put(idx);
			ringIndex = device.createBuffer(() -> "BleachCraft Hollow cero-extras ring indices",
					GpuBuffer.USAGE_INDEX, bb);
		} finally {
			MemoryUtil.memFree(bb);
		}
	}

	/** A batch of up to MAX_RINGS flat rings drawn in one call; each ring is a band
	 * from 0.62 to 1.0 of its radius, perpendicular to its normal. */
	static final class Rings implements HollowArtsPass {
		private final double[] palette;
		private final float[] verts = new float[MAX_RINGS * RING_VERTS * STRIDE];
		private int count;
		private Slot slot;

		Rings(int rgb) {
			this.palette = HollowArtsStrips.palette(rgb);
		}

		boolean full() {
			return count >= MAX_RINGS;
		}

		boolean empty() {
			return count == 0;
		}

		/** @param c centre @param n normal @param r outer radius (blocks)
		 * @param k ring strength; rings at or below 0.01 are skipped
		 * @param white white amount passed to the shader */
		void ring(HollowArtsDraw draw, double[] c, double[] n, double r, double k, double white) {
			// Extra rings beyond MAX_RINGS, faint ones and near-zero radii are dropped silently
			// rather than starting a new batch.
			if (count >= MAX_RINGS || k <= 0.01 || r <= 1.0e-3)
				return;
			double[] N = HollowCeroXMath.norm(n);
			// The helper axis must not be nearly parallel to N, or the cross product collapses.
			// That is why the code swaps to X when the normal is close to vertical.
			double[] ref = Math.abs(N[1]) < 0.9 ? new double[] {0, 1, 0} : new double[] {1, 0, 0};
			double[] ex = HollowCeroXMath.norm(HollowCeroXMath.cross(ref, N));
			double[] ey = HollowCeroXMath.cross(N, ex);
			int o = count * RING_VERTS * STRIDE;
			for (int j = 0; j <= 1; ++j) {
				double rad = j == 0 ? 0.62 : 1.0;
				for (int i = 0; i <= SEGMENTS; ++i) {
					double th = (double) i / SEGMENTS * java.lang.Math.PI * 2;
					double cx = Math.cos(th) * rad * r, cy = Math.sin(th) * rad * r;
					double[] p = {c[0] + ex[0] * cx + ey[0] * cy, c[1] + ex[1] * cx + ey[1] * cy,
							c[2] + ex[2] * cx + ey[2] * cy};
					// Positions are stored relative to the camera when the ring is added, so rings
					// queued before a camera move use the old camera.
					float[] cp = draw.toCamera(p);
					verts[o] = cp[0];
					verts[o + 1] = cp[1];
					verts[o + 2] = cp[2];
					verts[o + 3] = (float) ((rad - 0.62) / 0.38); // 0 on the inner edge, 1 on the outer
					verts[o + 4] = 0f;
					verts[o + 5] = (float) k;
					verts[o + 6] = (float) white;
					verts[o + 7] = 0f;
					verts[o + 8] = 1f;
					verts[o + 9] = 0f;
					verts[o + 10] = 0f;
					o += STRIDE;
				}
			}
			++count;
		}

		@Override
		public double order() {
			return 8;
		}

		@Override
		public void prepare(Prepare ctx) {
			if (count == 0)
				return;
			ensureRingIndex(ctx.device());
			slot = slot();
			int floats = count * RING_VERTS * STRIDE;
			slot.verts = ensure(ctx.device(), slot.verts, "ring vertices",
					GpuBuffer.USAGE_VERTEX | GpuBuffer.USAGE_COPY_DST, floats * 4L);
			slot.uniform = ensure(ctx.device(), slot.uniform, "ring uniforms",
					GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, UNIFORM_SIZE);
			write(ctx, slot.verts, verts, floats);
			double[] dark = {0, 0, 0, 1};
			float[] u = block(palette, dark, new double[] {1, 1, 0, 0});
			write(ctx, slot.uniform, u, u.length);
		}

		@Override
		public void draw(Phase phase, Target target) {
			// slot is null when prepare skipped an empty batch or after finish(). Drawing then
			// would use a released buffer.
			if (count == 0 || slot == null)
				return; // nothing was prepared
			target.pass().setPipeline(RING);
			target.bindCommon();
			target.pass().setUniform("HollowDraw", slot.uniform.slice(0, UNIFORM_SIZE));
			target.pass().setVertexBuffer(0, slot.verts.slice());
			target.pass().setIndexBuffer(ringIndex, IndexType.INT);
			target.pass().drawIndexed(count * RING_INDICES, 1, 0, 0, 0);
		}

		@Override
		public void finish() {
			// The slot is cleared first so a late draw() does nothing instead of using a buffer
			// another pass may now hold.
			slot = null;
			release();
		}
	}

	// ---- the gloom ----

	/** A full-screen gloom centred on a light point given in world space and converted to
	 * camera space at construction. Uniform rows: light position and radius, tint and strength. */
	static final class Gloom implements HollowArtsPass {
		private final float[] light; // camera-space light position
		private final double lr, k;
		private final double[] tint;
		private Slot slot;

		Gloom(HollowArtsDraw draw, double[] lightInSpace, double lr, double k, double[] tint) {
			this.light = draw.toCamera(lightInSpace);
			this.lr = lr;
			this.k = k;
			this.tint = tint;
		}

		@Override
		public double order() {
			return 1;
		}

		@Override
		public boolean phases(Phase phase) {
			return phase == Phase.FX;
		}

		@Override
		public void prepare(Prepare ctx) {
			slot = slot();
			// A single triangle with corners at (-1,-1), (3,-1) and (-1,3) covers the whole [-1,
			// 1] clip square with no diagonal seam.
			float[] v = new float[3 * STRIDE]; // one oversized triangle covering the screen
			double[][] corners = {{-1, -1}, {3, -1}, {-1, 3}};
			for (int i = 0; i < 3; ++i) {
				v[i * STRIDE] = (float) corners[i][0];
				v[i * STRIDE + 1] = (float) corners[i][1];
				v[i * STRIDE + 8] = 1f;
			}
			slot.verts = ensure(ctx.device(), slot.verts, "gloom vertices",
					GpuBuffer.USAGE_VERTEX | GpuBuffer.USAGE_COPY_DST, v.length * 4L);
			slot.uniform = ensure(ctx.device(), slot.uniform, "gloom uniforms",
					GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, UNIFORM_SIZE);
			write(ctx, slot.verts, v, v.length);
			// The palette rows are reused as raw data: row 0 holds the light position, and row 1
			// holds the tint.
			double[] pal = {light[0], light[1], light[2],
					tint[0], tint[1], tint[2], 0, 0, 0, 0, 0, 0};
			float[] u = block(pal, new double[] {0, 0, 0, 1}, new double[] {0, 0, 0, 0});
			// The alpha slots of rows 0 and 1 are overwritten to carry the light radius and
			// strength instead of 1.
			u[3] = (float) lr;
			u[7] = (float) k;
			write(ctx, slot.uniform, u, u.length);
		}

		@Override
		public void draw(Phase phase, Target target) {
			if (slot == null)
				return;
			target.pass().setPipeline(GLOOM);
			target.bindCommon();
			target.pass().setUniform("HollowDraw", slot.uniform.slice(0, UNIFORM_SIZE));
			target.pass().setVertexBuffer(0, slot.verts.slice());
			target.pass().draw(3, 1, 0, 0);
		}

		@Override
		public void finish() {
			slot = null;
			release();
		}
	}
}
