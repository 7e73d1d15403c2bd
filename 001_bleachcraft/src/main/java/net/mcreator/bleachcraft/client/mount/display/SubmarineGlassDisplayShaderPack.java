/*
 * Captures the vertices drawn for the submarine glass display into an in-memory Recording,
 * together with the model-view matrix, projection buffer and projection type current when record()
 * is called. drawOverFinalImage() later copies them into a staged vertex buffer and draws them
 * with those saved matrices, then restores the render system's own. record() must come first, and
 * each draw takes and clears the pending recording, so one recording is drawn at most once. The
 * staged buffer is built on first use and kept across frames until release() closes it.
 */
package net.mcreator.bleachcraft.client.mount.display;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderBridge;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * Records the submarine glass display's vertices together with the camera
 * matrices of that moment, and replays them over the final image in
 * {@link #drawOverFinalImage()}.
 */
public final class SubmarineGlassDisplayShaderPack {
	/**
	 * Packed light value given to every replayed vertex; whatever light the caller passed through
	 * setUv2 is dropped.
	 */
	private static final int FULL_BRIGHT = 15_728_880;

	/**
	 * Volatile, so a condition installed on one thread is seen by readers on another; until
	 * activeWhen is called, active() reports false.
	 */
	private static volatile BooleanSupplier active = () -> false;
	/**
	 * Pending capture: replaced by each record() call and cleared by drawOverFinalImage() and
	 * release().
	 */
	private static Recording recording;
	private static StagedVertexBuffer staged;

	private SubmarineGlassDisplayShaderPack() {}

	public static void activeWhen(final BooleanSupplier condition) {
		// Rejects null, so active() never calls through a null supplier.
		active = Objects.requireNonNull(condition);
	}

	static boolean active() {
		return active.getAsBoolean();
	}

	/**
	 * Starts a new recording. Returns {@code null} when
	 * {@link ReiatsuRenderBridge#shouldRender()} reports nothing should be drawn.
	 */
	static VertexConsumer record() {
		if (!ReiatsuRenderBridge.shouldRender())
			return null;
		// A recording not yet drawn is discarded here; the matrices are taken now so the later
		// replay uses this moment's camera, not whatever is set when the final image is drawn.
		recording = new Recording(RenderSystem.getModelViewMatrixCopy(), RenderSystem.getProjectionMatrixBuffer(),
				RenderSystem.getProjectionType());
		return recording;
	}

	public static boolean drawOverFinalImage() {
		// The recording is cleared before any check, so an empty, failed or early-returning draw
		// never repeats it next frame.
		final Recording frame = recording;
		recording = null;
		if (frame == null || frame.count == 0)
			return false;
		final RenderType type = SubmarineGlassDisplayMaterials.solid(SubmarineGlassDisplayTexture.ID);
		if (staged == null)
			staged = new StagedVertexBuffer(() -> "BleachCraft submarine glass display", 8_192);
		final StagedVertexBuffer.Draw draw;
		// Replay runs inside the bridge's geometry scope, which try-with-resources closes before
		// the upload.
		try (ReiatsuRenderBridge.Scope ignored = ReiatsuRenderBridge.openGeometry()) {
			draw = staged.appendDraw(type.format(), type.primitiveTopology(), VertexSorting.DISTANCE_TO_ORIGIN);
			frame.replay(staged.getVertexBuilder(draw));
		}
		try {
			staged.upload();
			final StagedVertexBuffer.ExecuteInfo info = staged.getExecuteInfo(draw);
			// With no execute info nothing is drawn; the outer finally still ends the frame.
			if (info == null)
				return false;
			final Matrix4fStack modelView = RenderSystem.getModelViewStack();
			// The saved camera is pushed and set, and the projection is backed up, so the inner
			// finally can undo both in reverse order even if the draw throws.
			modelView.pushMatrix();
			modelView.set(frame.modelView);
			RenderSystem.backupProjectionMatrix();
			RenderSystem.setProjectionMatrix(frame.projection, frame.projectionType);
			try {
				type.prepare().drawFromBuffer(info);
			} finally {
				RenderSystem.restoreProjectionMatrix();
				modelView.popMatrix();
			}
			return true;
		} finally {
			// Runs on every path after the upload, including the early false return.
			staged.endFrame();
		}
	}

	/**
	 * Drops the pending recording and closes the buffer; the next draw builds a fresh one.
	 */
	static void release() {
		recording = null;
		if (staged != null)
			staged.close();
		staged = null;
	}

	/**
	 * VertexConsumer that stores each vertex in parallel arrays indexed by count; attribute
	 * setters write to the last added vertex (count - 1), so addVertex must come first.
	 */
	private static final class Recording implements VertexConsumer {
		private final Matrix4f modelView;
		private final GpuBufferSlice projection;
		private final ProjectionType projectionType;
		/**
		 * Initial room for 64 vertices: 192 position floats at 3 each, 128 uv floats at 2 each,
		 * 192 normal floats and 64 colours.
		 */
		private float[] positions = new float[48 * 4];
		private float[] uvs = new float[32 * 4];
		private float[] normals = new float[48 * 4];
		private int[] colours = new int[16 * 4];
		private int count;

		Recording(final Matrix4f modelView, final GpuBufferSlice projection, final ProjectionType projectionType) {
			this.modelView = modelView;
			this.projection = projection;
			this.projectionType = projectionType;
		}

		/**
		 * Attributes never set for a vertex replay as zero, since new array slots start at zero.
		 */
		void replay(final VertexConsumer out) {
			for (int i = 0; i < count; i++)
				out.addVertex(positions[i * 3], positions[i * 3 + 1], positions[i * 3 + 2])
						.setColor(colours[i])
						.setUv(uvs[i * 2], uvs[i * 2 + 1])
						.setOverlay(OverlayTexture.NO_OVERLAY)
						.setLight(FULL_BRIGHT)
						.setNormal(normals[i * 3], normals[i * 3 + 1], normals[i * 3 + 2]);
		}

		@Override
		public VertexConsumer addVertex(final float x, final float y, final float z) {
			// Capacity is read from colours, which holds one entry per vertex; doubling all four
			// arrays together keeps them in step, e.g. the 65th vertex grows room from 64 to 128.
			if (count == colours.length) {
				positions = Arrays.copyOf(positions, positions.length * 2);
				uvs = Arrays.copyOf(uvs, uvs.length * 2);
				normals = Arrays.copyOf(normals, normals.length * 2);
				colours = Arrays.copyOf(colours, colours.length * 2);
			}
			positions[count * 3] = x;
			positions[count * 3 + 1] = y;
			positions[count * 3 + 2] = z;
			count++;
			return this;
		}

		@Override
		public VertexConsumer setColor(final int r, final int g, final int b, final int a) {
			// Packs ARGB with alpha in the top byte; each component is expected in 0–255.
			colours[count - 1] = a << 24 | r << 16 | g << 8 | b;
			return this;
		}

		@Override
		public VertexConsumer setColor(final int colour) {
			colours[count - 1] = colour;
			return this;
		}

		@Override
		public VertexConsumer setUv(final float u, final float v) {
			uvs[(count - 1) * 2] = u;
			uvs[(count - 1) * 2 + 1] = v;
			return this;
		}

		/**
		 * Secondary UVs are ignored; replay writes fixed overlay and light values instead.
		 */
		@Override
		public VertexConsumer setUv1(final int u, final int v) {
			return this;
		}

		@Override
		public VertexConsumer setUv2(final int u, final int v) {
			return this;
		}

		@Override
		public VertexConsumer setNormal(final float x, final float y, final float z) {
			normals[(count - 1) * 3] = x;
			normals[(count - 1) * 3 + 1] = y;
			normals[(count - 1) * 3 + 2] = z;
			return this;
		}

		@Override
		public VertexConsumer setLineWidth(final float width) {
			return this;
		}
	}
}
