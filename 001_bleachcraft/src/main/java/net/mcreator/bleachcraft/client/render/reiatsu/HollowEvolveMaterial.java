package net.mcreator.bleachcraft.client.render.reiatsu;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.function.BiConsumer;

/**
 * The hollow evolution effect ({@link HollowEvolvePipelines}): one uniform family whose
 * {@linkplain Mode mode} decides which look draws, driven by a single progress value {@code k}.
 */
public final class HollowEvolveMaterial implements ReiatsuCustomMaterial {
	/** The shader's uniform-buffer block name. */
	public static final String BLOCK = "HollowEvolve";

	/** The looks; the id is written into the uniform block. */
	public enum Mode {
		/**
		 * The ids are sent to the shader as floats and must match its branch values, so reordering
		 * the constants is fine but changing the ids is not.
		 */
		GROUND(0), SMOKE(1), DOME(2), WISP(3), STREAK(4),
		CORE(5),
		SHOCK(6),
		RING(7),
		JET(8),
		SHARD(9),
		ARC(10);
		final int id;
		Mode(int id) { this.id = id; }
	}

	/** One frame of the uniform block. */
	public record Frame(Mode mode, float time, float k, float param,
						float[] tint,                          // R,G,B
						float[] origin, float[] scale,
						float[] core,                          // four components, all written
						float[] smoke,                         // R,G,B
						float bloomGain,
						float heatGain,
						float coreGlow) {}

	private final BiConsumer<PoseStack.Pose, VertexConsumer> geometry;
	private final Frame frame;

	public HollowEvolveMaterial(BiConsumer<PoseStack.Pose, VertexConsumer> geometry, Frame frame) {
		this.geometry = Objects.requireNonNull(geometry);
		this.frame = Objects.requireNonNull(frame);
	}

	@Override
	public void render(PoseStack.Pose pose, VertexConsumer consumer) {
		geometry.accept(pose, consumer);
	}

	@Override
	public RenderPipeline pipeline(ReiatsuCustomMaterial.Pass pass) {
		return HollowEvolvePipelines.pipeline(pass);
	}

	@Override
	public boolean prepare() {
		// A k of 0.004 or less, including zero or a negative value, skips the draw.
		return frame.k() > 0.004f; // skip frames with negligible progress
	}

	@Override
	public String uniformBlock() {
		return BLOCK;
	}

	@Override
	public void bindTextures(RenderPass pass) {
	}

	// Smoke is the only look left out of the capture.
	@Override
	public boolean captures() {
		return frame.mode() != Mode.SMOKE;
	}

	@Override
	public boolean writesSceneDepth() {
		// Only CORE writes scene depth, and it is also the only mode that requests the bridge
		// prepass below. Keep the two conditions in step.
		return frame.mode() == Mode.CORE;
	}

	@Override
	public boolean bridgeDepthPrepass() {
		return frame.mode() == Mode.CORE;
	}

	@Override
	public void writeUniform(ByteBuffer buffer, DrawContext context) {
		Frame f = frame;
		Std140Builder builder = Std140Builder.intoBuffer(buffer);
		// Eight vec4s in total, in the order the shader block expects. tint, origin, scale and
		// smoke need 3 entries and core needs 4, or indexing throws an exception. The spare slot
		// in the seventh vec4 is written as 0.
		builder.putVec4(f.time(), f.k(), f.mode().id, f.param());
		builder.putVec4(f.tint()[0], f.tint()[1], f.tint()[2], 1f);
		builder.putVec4(f.origin()[0], f.origin()[1], f.origin()[2], 1f);
		builder.putVec4(f.scale()[0], f.scale()[1], f.scale()[2], 1f);
		builder.putVec4(f.core()[0], f.core()[1], f.core()[2], f.core()[3]);
		builder.putVec4(f.smoke()[0], f.smoke()[1], f.smoke()[2], 1f);
		builder.putVec4(f.bloomGain(), f.heatGain(), f.coreGlow(), 0f);
		builder.putVec4(context.outlineWidth(), context.outlineIntensity(), context.bloomIntensity(),
				context.forwardDepth() ? 1f : 0f);
	}
}
