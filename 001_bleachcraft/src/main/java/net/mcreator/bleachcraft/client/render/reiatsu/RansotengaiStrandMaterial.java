/*
 * Holds a prebuilt quad mesh of Ransotengai strands and serves it through ReiatsuCustomMaterial.
 * render streams the vertices, pipeline defers to RansotengaiPipelines, and writeUniform fills the
 * Ransotengai block from RansotengaiLook.block using the stored frame and perimeter plus the
 * per-draw context values. The constructor rejects arrays whose lengths disagree.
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

import net.mcreator.bleachcraft.client.ginto.RansotengaiLook;

public final class RansotengaiStrandMaterial implements ReiatsuCustomMaterial {
	public static final String BLOCK = "Ransotengai";
	/**
	 * In std140 a vec4 occupies 16 bytes, so sixteen of them give 256 bytes.
	 */
	public static final int UNIFORM_SIZE;

	static {
		var size = new Std140SizeCalculator();
		for (int index = 0; index < 16; index++) {
			size.putVec4();
		}
		UNIFORM_SIZE = size.get();
	}

	/**
	 * Read once from a system property, defaulting to 0, and passed into every uniform block.
	 */
	private static final int DEBUG = Integer.getInteger("bleachcraft.ransotengaiDebug", 0);

	private final float[] positions;
	private final float[] uv;
	private final byte[] arms;
	private final RansotengaiLook.Frame frame;
	private final float perimeter;

	public RansotengaiStrandMaterial(float[] positions, float[] uv, byte[] arms, RansotengaiLook.Frame frame, float perimeter) {
		this.positions = Objects.requireNonNull(positions);
		this.uv = Objects.requireNonNull(uv);
		this.arms = Objects.requireNonNull(arms);
		this.frame = Objects.requireNonNull(frame);
		this.perimeter = perimeter;
		int vertices = positions.length / 3;
		// Three floats of position, two of uv and one arm byte per vertex, in whole quads: e.g. 8
		// vertices need 24, 16 and 8 entries; a 25-float position array fails the first test.
		if (vertices * 3 != positions.length || uv.length != vertices * 2 || arms.length != vertices || vertices % 4 != 0)
			throw new IllegalArgumentException("Ransotengai vertex arrays disagree");
	}

	public int vertexCount() {
		return positions.length / 3;
	}

	public static int armColor(int arm) {
		// Arm index goes in red with green, blue and alpha at 0xFF; & 0xFF turns a negative byte
		// into 0–255, so arm 3 gives 0xFF03FFFF and -1 gives 0xFFFFFFFF.
		return 0xFF000000 | ((arm & 0xFF) << 16) | 0x0000FFFF;
	}

	@Override
	public void render(PoseStack.Pose pose, VertexConsumer consumer) {
		for (int vertex = 0; vertex < positions.length / 3; vertex++) {
			// Overlay, light and the normal are all zero; only position, arm color and uv vary.
			consumer.addVertex(positions[vertex * 3], positions[vertex * 3 + 1], positions[vertex * 3 + 2], armColor(arms[vertex]), uv[vertex * 2], uv[vertex * 2 + 1], 0, 0, 0F, 0F, 0F);
		}
	}

	@Override
	public RenderPipeline pipeline(Pass pass) {
		return RansotengaiPipelines.pipeline(pass);
	}

	@Override
	public boolean prepare() {
		// Nothing needs preparing, so the material is always ready.
		return true;
	}

	@Override
	public String uniformBlock() {
		return BLOCK;
	}

	@Override
	public void bindTextures(RenderPass pass) {
	}

	@Override
	public void writeUniform(ByteBuffer buffer, DrawContext context) {
		// The 1F argument is fixed for this material. Each group of four floats becomes one vec4,
		// so the block length must be a multiple of four.
		float[] block = RansotengaiLook.block(frame, perimeter, context.outlineWidth(), context.outlineIntensity(), context.bloomIntensity(), context.forwardDepth(), 1F, DEBUG);
		Std140Builder builder = Std140Builder.intoBuffer(buffer);
		for (int index = 0; index < block.length; index += 4) {
			builder.putVec4(block[index], block[index + 1], block[index + 2], block[index + 3]);
		}
	}

	public float[] debugPositions() {
		// A copy, so callers cannot change the mesh.
		return positions.clone();
	}
}
