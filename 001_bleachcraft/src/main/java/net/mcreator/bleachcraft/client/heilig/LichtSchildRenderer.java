/*
 * Draws one shield per call through GeckoLib, from a Frame that the client code builds for each
 * frame. addRenderData stores the Frame in the render state under FRAME, where the shield object's
 * seeked controllers read it to pick and seek their clips. Before geometry is drawn, the pose is
 * shifted by the mount values and zero-scaled bones are culled. At submission, the active Reiatsu
 * shader gets a custom submit node tinted by the pre-captured palette; otherwise the default
 * GeckoLib path draws with an entity-translucent render type.
 */
package net.mcreator.bleachcraft.client.heilig;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoObjectRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;

import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuLightAnchor;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuLightSource;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuMaterialState;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderPhases;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderDescriptor;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSparkleEmitter;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmitNode;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Renders one Heiliger Schild through GeckoLib, on the Reiatsu shader path when
 * it is active and the plain translucent path otherwise.
 *
 * <p>The renderer reads only the per-frame {@link Frame} (geometry sample and
 * palette).
 */
public final class LichtSchildRenderer
		extends GeoObjectRenderer<LichtSchildObject, LichtSchildRenderer.Frame, GeoRenderState> {

	/**
	 * Key shared with the animatable; when no Frame is stored under it, the controllers receive no
	 * clip and stop.
	 */
	public static final DataTicket<Frame> FRAME = DataTicket.create(
			"bleachcraft_licht_schild_frame", Frame.class);

	/**
	 * Packed light with block and sky light both at maximum, so world lighting never dims the
	 * shield.
	 */
	private static final int FULL_BRIGHT = 0xF000F0;

	public LichtSchildRenderer() {
		// The inner Model always returns the same geometry, texture and animation ids, whatever
		// the render state.
		super(new Model());
	}

	/**
	 * Per-frame input: the geometry sample drives the controllers, and the
	 * pre-captured palette drives colour and shader.
	 */
	public record Frame(int entityId, LichtSchildTimeline.Sample sample,
						int color, ReiatsuProfileSnapshot profile, Vec3 anchor) {
	}

	@Override
	public void addRenderData(LichtSchildObject animatable, Frame frame, GeoRenderState renderState, float partialTick) {
		renderState.addGeckolibData(FRAME, frame);
		// Drives GeckoLib's clock from the sampled main-clip time in ticks, for example 1.5
		// seconds gives 30.0.
		renderState.addGeckolibData(DataTickets.TICK, frame.sample().mainSeconds() * 20.0);
		renderState.addGeckolibData(DataTickets.PACKED_LIGHT, FULL_BRIGHT);
	}

	@Override
	public int getRenderColor(LichtSchildObject animatable, Frame frame, float partialTick) {
		// Forces full alpha over the stored RGB, so 0x00bfff becomes 0xFF00BFFF; translucency then
		// comes only from the texture.
		return 0xFF000000 | (frame.color() & 0x00FFFFFF);
	}

	@Override
	public RenderType getRenderType(GeoRenderState renderState, Identifier texture) {
		return RenderTypes.entityTranslucent(texture);
	}

	/** Applies the {@link LichtSchildMount} offset and rotation. */
	@Override
	public void adjustRenderPose(RenderPassInfo<GeoRenderState> renderPassInfo) {
		// The translation is applied before the rotation, so the offset is not turned by the mount
		// angles.
		Vector3f offset = LichtSchildMount.translation();
		renderPassInfo.poseStack().translate(offset.x, offset.y, offset.z);
		renderPassInfo.poseStack().mulPose(LichtSchildMount.rotation());
	}

	@Override
	public void adjustModelBonesForRender(RenderPassInfo<GeoRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// Skip rendering of bones (and their children) animated to zero scale.
		for (GeoBone bone : renderPassInfo.model().boneLookup().get().values()) {
			BoneSnapshot snapshot = snapshots.get(bone);
			// Bones without a snapshot keep their existing render flags.
			if (snapshot == null) {
				continue;
			}
			boolean hidden = hidden(snapshot.getScaleX(), snapshot.getScaleY(), snapshot.getScaleZ());
			// Hiding the children too removes the whole subtree under a collapsed bone.
			snapshot.skipRender(hidden).skipChildrenRender(hidden);
		}
	}

	@Override
	public void submitRenderTasks(
			RenderPassInfo<GeoRenderState> renderPassInfo,
			OrderedSubmitNodeCollector submitNodeCollector,
			RenderType renderType) {
		Frame frame = renderPassInfo.getGeckolibData(FRAME);
		if (frame == null) {
			return;
		}
		// Without the shader, the shield is drawn by the normal GeckoLib submission using
		// getRenderType.
		if (!ReiatsuShaderClient.isActive()) {
			super.submitRenderTasks(renderPassInfo, submitNodeCollector, renderType);
			return;
		}

		// The palette is pre-captured; no live re-sampling.
		int color = frame.color();
		// The palette colour is unpacked into 0 to 1 channels, so 0x00bfff gives 0.0, 0.749 and
		// 1.0.
		ReiatsuMaterialState materialState = new ReiatsuMaterialState(
				ReiatsuShaderDescriptor.defaultSpiritBow(),
				frame.profile(),
				((color >>> 16) & 0xFF) / 255.0f,
				((color >>> 8) & 0xFF) / 255.0f,
				(color & 0xFF) / 255.0f);
		PoseStack poseStack = renderPassInfo.poseStack();
		// Keeps the pass alpha but whitens RGB, so on this path the tint reaches the model only
		// through the material state.
		int renderColor = (renderPassInfo.renderColor() & 0xFF000000) | 0x00FFFFFF;
		ReiatsuSubmitNode submitNode = new ReiatsuSubmitNode(
				poseStack.last(),
				LichtSchildClient.TEXTURE,
				materialState,
				ReiatsuRenderContext.WORLD,
				(matrices, vertexConsumer) -> {
					// The node replaces the top pose with the matrices it is given, so the push
					// and the finally-pop put the shared stack back even if rendering throws.
					poseStack.pushPose();
					try {
						poseStack.last().set(matrices);
						renderPassInfo.renderPosed(() -> renderPassInfo.model().render(
								renderPassInfo,
								vertexConsumer,
								renderPassInfo.packedLight(),
								renderPassInfo.packedOverlay(),
								renderColor));
					} finally {
						poseStack.popPose();
					}
				},
				frame.anchor().distanceToSqr(renderPassInfo.cameraState().pos),
				"licht_schild",
				ReiatsuSparkleEmitter.none(),
				ReiatsuLightSource.origin(),
				ReiatsuLightAnchor.world(frame.anchor(), "licht_schild_" + frame.entityId()));
		// Queued in the depth-tested geometry phase, so world geometry in front still hides the
		// shield.
		submitNodeCollector.submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY, submitNode);
	}

	/** Hide rule: any zero-scaled axis hides the bone. */
	static boolean hidden(float scaleX, float scaleY, float scaleZ) {
		// Tests the product of the scales, so a single zero axis hides the bone, and so do three
		// tiny ones: 0.0005 on each axis gives 1.25e-10, under the threshold.
		return Math.abs(scaleX * scaleY * scaleZ) < 1.0e-9F;
	}

	/** GeckoLib model wiring for the shield's geometry, texture and animation. */
	private static final class Model extends GeoModel<LichtSchildObject> {
		@Override
		public Identifier getModelResource(GeoRenderState renderState) {
			return LichtSchildClient.GEOMETRY;
		}

		@Override
		public Identifier getTextureResource(GeoRenderState renderState) {
			return LichtSchildClient.TEXTURE;
		}

		@Override
		public Identifier getAnimationResource(LichtSchildObject animatable) {
			return LichtSchildClient.ANIMATION;
		}
	}
}
