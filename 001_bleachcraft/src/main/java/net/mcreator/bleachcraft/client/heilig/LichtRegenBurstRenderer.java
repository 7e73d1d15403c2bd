/*
 * Renders the burst model with GeckoLib at a world position given by a Frame record. addRenderData
 * stores the Frame in the render state, along with the tick count and full-bright light.
 * adjustRenderPose moves the pose to the Frame position relative to the camera.
 * adjustModelBonesForRender skips bones whose scale LichtRegenSigilRenderer.hidden flags.
 * submitRenderTasks uses GeckoLib's default submission unless the Reiatsu shader client is active,
 * in which case model rendering is wrapped in a Reiatsu submit node. adjustRenderPose reads the
 * Frame without a null check.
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

public final class LichtRegenBurstRenderer
		extends GeoObjectRenderer<LichtRegenBurstObject, LichtRegenBurstRenderer.Frame, GeoRenderState> {
	/**
	 * Key shared with LichtRegenBurstObject's controller, which reads the same Frame to seek its
	 * clip.
	 */
	public static final DataTicket<Frame> FRAME = DataTicket.create(
			"bleachcraft_licht_regen_burst_frame", Frame.class);
	private static final int FULL_BRIGHT = 0x00F000F0;

	public LichtRegenBurstRenderer() {
		super(new Model());
	}

	public record Frame(Vec3 position, double seconds, boolean entityHit, int color,
			ReiatsuProfileSnapshot profile, double distanceSq) {}

	@Override
	public void addRenderData(LichtRegenBurstObject object, Frame frame, GeoRenderState state,
			float partial) {
		state.addGeckolibData(FRAME, frame);
		// Seconds to ticks at 20 per second; e.g. 0.45 s becomes 9.0.
		state.addGeckolibData(DataTickets.TICK, frame.seconds() * 20.0);
		state.addGeckolibData(DataTickets.PACKED_LIGHT, FULL_BRIGHT);
	}

	@Override
	public int getRenderColor(LichtRegenBurstObject object, Frame frame, float partial) {
		// Forces full alpha whatever the Frame colour holds; e.g. 0x4080FFC0 becomes 0xFF80FFC0.
		return 0xFF000000 | (frame.color() & 0x00FFFFFF);
	}

	public RenderType getRenderType(GeoRenderState state, Identifier texture) {
		return RenderTypes.entityTranslucent(texture);
	}

	public void adjustRenderPose(RenderPassInfo<GeoRenderState> pass) {
		Frame frame = pass.getGeckolibData(FRAME);
		Vec3 camera = pass.cameraState().pos;
		pass.poseStack().translate(frame.position().x - camera.x, frame.position().y - camera.y,
				frame.position().z - camera.z);
	}

	public void adjustModelBonesForRender(RenderPassInfo<GeoRenderState> pass,
			BoneSnapshots snapshots) {
		for (GeoBone bone : pass.model().boneLookup().get().values()) {
			BoneSnapshot snapshot = snapshots.get(bone);
			if (snapshot == null) continue;
			// Decided from the bone's current scale; a hidden bone also hides all its children.
			boolean hidden = LichtRegenSigilRenderer.hidden(snapshot.getScaleX(),
					snapshot.getScaleY(), snapshot.getScaleZ());
			snapshot.skipRender(hidden).skipChildrenRender(hidden);
		}
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<GeoRenderState> pass,
			OrderedSubmitNodeCollector collector, RenderType type) {
		Frame frame = pass.getGeckolibData(FRAME);
		// Without a Frame nothing is submitted on either path.
		if (frame == null) return;
		if (!ReiatsuShaderClient.isActive()) {
			super.submitRenderTasks(pass, collector, type);
			return;
		}
		ReiatsuMaterialState material = ReiatsuMaterialState.resolve(
				ReiatsuShaderDescriptor.lichtRegenBurst(), frame.profile(), frame.color());
		PoseStack poses = pass.poseStack();
		// Keeps the pass alpha but sets the vertex colour to white, so the Frame colour only
		// enters through the material; with getRenderColor's full alpha this is 0xFFFFFFFF.
		int white = (pass.renderColor() & 0xFF000000) | 0x00FFFFFF;
		ReiatsuSubmitNode node = new ReiatsuSubmitNode(poses.last(), LichtRegenClient.BURST_TEXTURE,
				material, ReiatsuRenderContext.WORLD, (pose, buffer) -> {
					// The callback runs later with the pose the node supplies. It pushes,
					// overwrites the top entry with that pose so renderPosed draws there, then
					// pops to restore the shared stack.
					poses.pushPose();
					try {
						poses.last().set(pose);
						pass.renderPosed(() -> pass.model().render(pass, buffer,
								pass.packedLight(), pass.packedOverlay(), white));
					} finally {
						poses.popPose();
					}
				}, frame.distanceSq(), "licht_regen_burst", ReiatsuSparkleEmitter.none(),
				ReiatsuLightSource.origin(), ReiatsuLightAnchor.none());
		collector.submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY, node);
	}

	/**
	 * Model and animation come from the same BURST resource; the texture is BURST_TEXTURE.
	 */
	private static final class Model extends GeoModel<LichtRegenBurstObject> {
		@Override
		public Identifier getModelResource(GeoRenderState state) {
			return LichtRegenClient.BURST;
		}

		public Identifier getTextureResource(GeoRenderState state) {
			return LichtRegenClient.BURST_TEXTURE;
		}

		@Override
		public Identifier getAnimationResource(LichtRegenBurstObject object) {
			return LichtRegenClient.BURST;
		}
	}
}
