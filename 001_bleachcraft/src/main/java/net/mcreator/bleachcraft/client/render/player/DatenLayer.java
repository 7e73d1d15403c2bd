package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.geckolib.util.RenderUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.function.BiConsumer;

import net.mcreator.bleachcraft.client.daten.DatenClient;
import net.mcreator.bleachcraft.client.model.player.HumanoidPlayerAnimatable;
import net.mcreator.bleachcraft.daten.DatenTimeline;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.rendertype.RenderTypes;

/** Daten layer: attaches the current {@link DatenTimeline} frame and arm weights to the render state, and
 *  draws the book model on the right arm using the pose {@link DatenPose} publishes. */
final class DatenLayer extends GeoRenderLayer<HumanoidPlayerAnimatable, AbstractClientPlayer, HumanoidPlayerGeoRenderState> {
	private final HumanoidPlayerRenderInstance renderInstance;

	DatenLayer(HumanoidPlayerGeoRenderer renderer, HumanoidPlayerRenderInstance renderInstance) {
		super(renderer);
		this.renderInstance = renderInstance;
	}
	@Override
	public void addRenderData(HumanoidPlayerAnimatable animatable, AbstractClientPlayer player, HumanoidPlayerGeoRenderState state, float partialTick) {
		// Only for a living player on a channel that shows it.
		if (!LichtSchildLayer.shows(renderInstance.channel(), RenderSystem.outputColorTextureOverride != null) || !player.isAlive()) return;
		DatenTimeline.Frame f = DatenClient.frame(player.getUUID(), player.level().getGameTime() + partialTick);
		// Without FRAME, DatenPose.apply and addPerBoneRender both do nothing, so the player
		// renders as the plain humanoid.
		if (f == null) return; // no frame -> no data, the normal humanoid
		state.addGeckolibData(DatenPose.FRAME, f);
		state.addGeckolibData(DatenPose.ARMS, HeldDeviceArmMask.daten(DatenClient.action(player.getUUID()), f));
	}

	public void addPerBoneRender(RenderPassInfo<HumanoidPlayerGeoRenderState> renderPassInfo,
			BiConsumer<GeoBone, PerBoneRender<HumanoidPlayerGeoRenderState>> perBoneRenderers) {
		// The book is drawn only when addRenderData attached a frame, and never for an invisible
		// player.
		if (renderPassInfo.renderState().getGeckolibData(DatenPose.FRAME) == null || renderPassInfo.renderState().isInvisible) return;
		BakedGeoModel book = GeckoLibResources.getBakedModels().getModel(DatenPose.MODEL);
		if (book.isMissingno()) return;
		getDefaultBakedModel(renderPassInfo.renderState()).getBone("bipedRightArm")
				.ifPresent(bone -> book.getBone("daten").ifPresent(root -> perBoneRenderers.accept(bone, (info, b, queue) -> {
			// The pose DatenPose.apply published for this frame.
			Map<String, WearableIdleAnimation.Transform> tr = info.renderState().getGeckolibData(DatenPose.POSE);
			// POSE is missing when DatenPose.apply left early, for example because the clip was
			// missing, so nothing is drawn.
			if (tr == null) return;
			queue.order(25).submitCustomGeometry(info.poseStack(), RenderTypes.entityCutout(DatenPose.TEXTURE),
					(pose, vc) -> {
						PoseStack bookPose = new PoseStack();
						// The book starts from the arm's final matrix, and its bones are then
						// placed relative to that arm bone's pivot.
						bookPose.last().set(pose);
						b.translateAwayFromPivotPoint(bookPose);
						draw(root, bookPose, info, vc, tr);
					});
		})));
	}

	/** Walk the book model, applying each bone's published transform where there is one. */
	private static void draw(GeoBone bone, PoseStack bookPose, RenderPassInfo<HumanoidPlayerGeoRenderState> info,
			VertexConsumer vertices, Map<String, WearableIdleAnimation.Transform> tr) {
		WearableIdleAnimation.Transform t = tr.get(bone.name());
		// A zero-scaled bone is hidden along with its children.
		if (t != null && t.scaleX() == 0 && t.scaleY() == 0 && t.scaleZ() == 0) return;
		// Every push is matched by the pop after the children, so each bone's transform reaches
		// its own subtree only.
		bookPose.pushPose();
		// A bone the clip does not animate keeps its baked model transform.
		if (t == null) RenderUtil.prepMatrixForBone(bookPose, bone);
		else t.apply(bookPose, bone);
		bone.render(info, bookPose, vertices, info.packedLight(), info.packedOverlay(), -1);
		for (GeoBone child : bone.children()) draw(child, bookPose, info, vertices, tr);
		bookPose.popPose();
	}
}
