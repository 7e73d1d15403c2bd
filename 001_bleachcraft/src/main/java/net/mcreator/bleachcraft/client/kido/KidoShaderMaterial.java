/*
 * Adapts a Kido pipeline set to the Reiatsu custom material contract. submit wraps a material in a
 * ReiatsuSubmitNode on the depth-tested geometry phase, using a shared fixed STATE and an identity
 * pose. The render side then calls back for the pipeline, texture binding, uniform block name,
 * uniform data and vertices. Both submission and prepare depend on KidoPipelines.enabled().
 */
package net.mcreator.bleachcraft.client.kido;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.function.BiConsumer;

import net.mcreator.bleachcraft.client.render.reiatsu.KidoPipelines;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuCustomMaterial;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuMaterialState;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderPhases;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderDescriptor;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmitNode;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

/**
 * Binds one Kido shader pipeline set to one custom material through the shared
 * Reiatsu material contract.
 */
final class KidoShaderMaterial implements ReiatsuCustomMaterial {

	/**
	 * The descriptor fixes a white colour, additive overlay blending and test-only depth, shared
	 * by every material.
	 */
	private static final ReiatsuShaderDescriptor DESCRIPTOR = new ReiatsuShaderDescriptor(
			ReiatsuShaderDescriptor.ColorSource.FIXED,
			ReiatsuShaderDescriptor.SurfaceMode.ADDITIVE_OVERLAY,
			true, false, true, 1f, 0f, 2.5f, 0f,
			ReiatsuShaderDescriptor.OutlineMode.INTERNAL,
			0f, ReiatsuShaderDescriptor.DepthPolicy.TEST_ONLY, 0xFFFFFF);

	private static final ReiatsuMaterialState STATE = ReiatsuMaterialState.resolve(
			DESCRIPTOR, ReiatsuProfileSnapshot.parityColor(0xFFFFFF), 0xFFFFFF);

	/**
	 * This single identity pose is shared by all submissions and is what the geometry callback
	 * receives.
	 */
	private static final PoseStack.Pose IDENTITY = new PoseStack().last();

	private final KidoPipelines.Set set;
	private final String block;
	/**
	 * writeUniform reads these values as consecutive vec4 groups, so at least four values are
	 * needed.
	 */
	private final float[] values;
	private final Identifier texture;
	private final BiConsumer<PoseStack.Pose, VertexConsumer> geometry;
	private final boolean seedsDepth;

	KidoShaderMaterial(
			final KidoPipelines.Set set,
			final String block,
			final float[] values,
			final Identifier texture,
			final BiConsumer<PoseStack.Pose, VertexConsumer> geometry,
			final boolean seedsDepth) {
		// Only set is null-checked; the other arguments are stored as given.
		this.set = Objects.requireNonNull(set);
		this.block = block;
		this.values = values;
		this.texture = texture;
		this.geometry = geometry;
		this.seedsDepth = seedsDepth;
	}

	static void submit(
			final SubmitNodeCollector collector,
			final int order,
			final KidoShaderMaterial material,
			final double distanceSq,
			final String batchKey) {
		// Nothing is queued when the pipelines are disabled or the material is null.
		if (!KidoPipelines.enabled() || material == null)
			return;
		// The order selects the collector slot, while distanceSq and batchKey pass through
		// unchanged to the node.
		collector.order(order).submitSpecial(
				ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY,
				new ReiatsuSubmitNode(
						IDENTITY,
						material.texture,
						STATE,
						ReiatsuRenderContext.WORLD,
						material,
						distanceSq,
						batchKey));
	}

	@Override
	public void render(final PoseStack.Pose pose, final VertexConsumer consumer) {
		geometry.accept(pose, consumer);
	}

	@Override
	public RenderPipeline pipeline(final Pass pass) {
		return set.pipeline(pass);
	}

	@Override
	public boolean prepare() {
		// Re-checks the pipelines at draw time, since they may be disabled after submission.
		return KidoPipelines.enabled();
	}

	@Override
	public String uniformBlock() {
		return block;
	}

	@Override
	public void bindTextures(final RenderPass pass) {
		AbstractTexture tex = Minecraft.getInstance().getTextureManager().getTexture(texture);
		// Binds the texture as Sampler0 with clamp-to-edge, nearest filtering.
		pass.bindTexture("Sampler0", tex.getTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
	}

	@Override
	public boolean writesSceneDepth() {
		return seedsDepth;
	}

	@Override
	public void writeUniform(final ByteBuffer buffer, final DrawContext context) {
		Std140Builder b = Std140Builder.intoBuffer(buffer);
		// Only whole vec4 groups are written, and the last group's w is overwritten. For example,
		// 10 values give n = 2: values 0 to 3 go out unchanged, values 4 to 6 go out with the flag
		// as w, and values 7 to 9 are not written.
		int n = values.length / 4;
		for (int i = 0; i < n - 1; i++)
			b.putVec4(values[i * 4], values[i * 4 + 1], values[i * 4 + 2], values[i * 4 + 3]);
		// The last vec4's w component carries the forward-depth flag.
		int o = (n - 1) * 4;
		b.putVec4(values[o], values[o + 1], values[o + 2], context.forwardDepth() ? 1f : 0f);
	}
}
