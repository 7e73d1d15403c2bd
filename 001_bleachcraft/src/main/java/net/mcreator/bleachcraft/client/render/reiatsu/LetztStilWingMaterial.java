/*
 * Supplies a custom reiatsu material built from given vertex arrays plus one frame of look data.
 * render streams the arrays to a vertex consumer, and pipeline delegates to
 * LetztStilWingPipelines. writeUniform packs the frame, together with outline, bloom and depth
 * values from the draw context, into the LetztStilWing uniform block as vec4s.
 */
package net.mcreator.bleachcraft.client.render.reiatsu;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.nio.ByteBuffer;
import java.util.Objects;

import net.mcreator.bleachcraft.client.ginto.LetztStilWingLook;

public final class LetztStilWingMaterial implements ReiatsuCustomMaterial {
	public static final String BLOCK = "LetztStilWing";
	public static final int UNIFORM_SIZE;
	/**
	 * Read once from a system property at class load, defaulting to 0, and passed unchanged to
	 * LetztStilWingLook.block.
	 */
	private static final int DEBUG = Integer.getInteger("bleachcraft.letztStilWingDebug", 0);

	// The uniform block is laid out as 11 vec4s
	static {
		Std140SizeCalculator size = new Std140SizeCalculator();
		for (int i = 0; i < 11; i++) size.putVec4();
		// Under std140 each vec4 takes 16 bytes, so this comes to 176.
		UNIFORM_SIZE = size.get();
	}

	private final float[] positions, uv;
	private final int[] colors;
	private final LetztStilWingLook.Frame frame;

	public LetztStilWingMaterial(float[] positions, float[] uv, int[] colors, LetztStilWingLook.Frame frame) {
		// The arrays are kept by reference, not copied, so later changes by the caller show up in
		// render.
		this.positions = Objects.requireNonNull(positions);
		this.uv = Objects.requireNonNull(uv);
		this.colors = Objects.requireNonNull(colors);
		this.frame = Objects.requireNonNull(frame);
		// Each vertex needs three position floats, two UV floats and one color, and the count must
		// be a multiple of four for quads. For example, 8 vertices means 24 positions, 16 UVs and
		// 8 colors.
		int vertices = positions.length / 3;
		if (vertices * 3 != positions.length || uv.length != vertices * 2 || colors.length != vertices || vertices % 4 != 0)
			throw new IllegalArgumentException("Letzt Stil wing vertex arrays disagree");
	}

	public int vertexCount() {
		return positions.length / 3;
	}

	@Override
	public void render(PoseStack.Pose pose, VertexConsumer consumer) {
		// Positions are written as stored, and the arguments after the UV are constant zeros.
		for (int v = 0; v < positions.length / 3; v++)
			consumer.addVertex(positions[v * 3], positions[v * 3 + 1], positions[v * 3 + 2], colors[v],
					uv[v * 2], uv[v * 2 + 1], 0, 0, 0.0F, 0.0F, 0.0F);
	}

	@Override
	public RenderPipeline pipeline(Pass pass) {
		return LetztStilWingPipelines.pipeline(pass);
	}

	/**
	 * This material needs no setup, has no textures to bind and asks for no bridge depth prepass.
	 */
	@Override
	public boolean prepare() {
		return true;
	}

	@Override
	public String uniformBlock() {
		return BLOCK;
	}

	@Override
	public void bindTextures(RenderPass pass) {}

	@Override
	public boolean bridgeDepthPrepass() {
		return false;
	}

	@Override
	public void writeUniform(ByteBuffer buffer, DrawContext context) {
		float[] block = LetztStilWingLook.block(frame, context.outlineWidth(), context.outlineIntensity(),
				context.bloomIntensity(), context.forwardDepth(), DEBUG);
		Std140Builder b = Std140Builder.intoBuffer(buffer);
		// The loop reads four floats per step, so the block's length must be a multiple of four;
		// each group of four becomes one vec4.
		for (int i = 0; i < block.length; i += 4) b.putVec4(block[i], block[i + 1], block[i + 2], block[i + 3]);
	}
}
