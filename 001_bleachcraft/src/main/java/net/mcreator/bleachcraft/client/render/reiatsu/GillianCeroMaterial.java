/*
 * Supplies one frame of Gillian's cero effect to the reiatsu renderer. Geometry comes from a
 * callback given by the caller, pipelines come from GillianCeroPipelines by pass, and the uniform
 * block is packed from a Frame plus the per-draw DrawContext. prepare gates the draw on visible
 * alpha and intensity, and bindTextures fills the two samplers the pipeline layout declares.
 */
package net.mcreator.bleachcraft.client.render.reiatsu;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * Gillian's cero material ({@link GillianCeroPipelines}): the sphere, beam and glow looks share one
 * uniform block, selected by {@link Frame#mode()}.
 */
public final class GillianCeroMaterial implements ReiatsuCustomMaterial {
	/** The shader's uniform-buffer block name. */
	public static final String BLOCK = "GillianCero";
	/** Energy atlas texture, sampled alongside the mask. */
	public static final Identifier ENERGY_ATLAS = Identifier.fromNamespaceAndPath(
			"bleachcraft", "textures/effect/energy_atlas.png");

	/** std140 block size: 11 vec4s, matching {@link #writeUniform}. */
	public static final int UNIFORM_SIZE = new Std140SizeCalculator()
			.putVec4().putVec4().putVec4().putVec4().putVec4()
			.putVec4().putVec4().putVec4().putVec4().putVec4()
			.putVec4()
			.get();

	/** The three cero looks; the id is written into the uniform block. */
	public enum Mode {
		/**
		 * The id is sent as a float in the w slot of the first uniform vec4, so BEAM arrives as
		 * 1.0.
		 */
		SPHERE(0), BEAM(1), GLOW(2);
		final int id;
		Mode(int id) { this.id = id; }
	}

	/** One frame of the cero uniform block. */
	public record Frame(Mode mode, float time, float alpha, float intensity,
						float cx, float cy, float cz, float radius,
						float ax, float ay, float az, float length,
						float core, float inner, boolean inside, float spin,
						float[] look, float[] deep, float[] body, float[] hot, float[] coreColour,
						float halo, float bloomGain, float heatGain, float taper, float taperStart) {}

	private final BiConsumer<PoseStack.Pose, VertexConsumer> geometry;
	private final Identifier mask;
	private final Frame frame;

	/**
	 * A null geometry, mask or frame throws NullPointerException here. The arrays inside Frame are
	 * not checked, so a look with fewer than four entries, or a colour with fewer than three,
	 * fails only later in writeUniform.
	 */
	public GillianCeroMaterial(BiConsumer<PoseStack.Pose, VertexConsumer> geometry, Identifier mask, Frame frame) {
		this.geometry = Objects.requireNonNull(geometry);
		this.mask = Objects.requireNonNull(mask);
		this.frame = Objects.requireNonNull(frame);
	}

	@Override
	public void render(PoseStack.Pose pose, VertexConsumer consumer) {
		geometry.accept(pose, consumer);
	}

	@Override
	public RenderPipeline pipeline(Pass pass) {
		return GillianCeroPipelines.pipeline(pass);
	}

	@Override
	public boolean prepare() {
		// Both values must be strictly positive; an alpha or intensity of zero or below skips the
		// draw.
		return frame.alpha() > 0f && frame.intensity() > 0f;
	}

	@Override
	public String uniformBlock() {
		return BLOCK;
	}

	@Override
	public void bindTextures(RenderPass pass) {
		var textures = Minecraft.getInstance().getTextureManager();
		var mask = textures.getTexture(this.mask);
		var energy = textures.getTexture(ENERGY_ATLAS);
		var sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
		// These names match the samplers in GillianCeroPipelines.LAYOUT, and both textures share
		// one linear clamp-to-edge sampler.
		pass.bindTexture("CgMask", mask.getTextureView(), sampler);
		pass.bindTexture("CgEnergy", energy.getTextureView(), sampler);
	}

	@Override
	public boolean bridgeDepthPrepass() {
		return false;
	}

	@Override
	public void writeUniform(ByteBuffer buffer, DrawContext context) {
		Frame f = frame;
		Std140Builder builder = Std140Builder.intoBuffer(buffer);
		// The order of writes must match UNIFORM_SIZE: eleven vec4s, which is 176 bytes in std140,
		// one row per call.
		builder.putVec4(f.time(), f.alpha(), f.intensity(), f.mode().id);
		builder.putVec4(f.cx(), f.cy(), f.cz(), f.radius());
		builder.putVec4(f.ax(), f.ay(), f.az(), f.length());
		// The inside flag is encoded as 1 or 0 in the z slot.
		builder.putVec4(f.core(), f.inner(), f.inside() ? 1f : 0f, f.spin());
		builder.putVec4(f.look()[0], f.look()[1], f.look()[2], f.look()[3]);
		// Only the RGB of deep, body and hot is read, with w fixed at 1; the w of coreColour's row
		// carries halo instead.
		builder.putVec4(f.deep()[0], f.deep()[1], f.deep()[2], 1f);
		builder.putVec4(f.body()[0], f.body()[1], f.body()[2], 1f);
		builder.putVec4(f.hot()[0], f.hot()[1], f.hot()[2], 1f);
		builder.putVec4(f.coreColour()[0], f.coreColour()[1], f.coreColour()[2], f.halo());
		builder.putVec4(f.bloomGain(), f.heatGain(), f.taper(), f.taperStart());
		// The last row is taken per draw from the context rather than from the frame.
		builder.putVec4(context.outlineWidth(), context.outlineIntensity(),
				context.bloomIntensity(), context.forwardDepth() ? 1f : 0f);
	}
}
