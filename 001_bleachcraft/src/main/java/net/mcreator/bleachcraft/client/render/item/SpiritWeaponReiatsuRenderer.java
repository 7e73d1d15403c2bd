/*
 * Records per-frame data for an item's owner and camera into the GeckoLib render state during
 * capture. Submission reads that data back and adds a reiatsu shader pass on top of the normal
 * model. The normal GeckoLib path is used whenever the shader client is inactive, the model is
 * missing or the registry has no descriptor for the stack. Submission reads every ticket with a
 * default, so it still works if capture stored nothing, but the defaults carry no owner or
 * distance data.
 */
package net.mcreator.bleachcraft.client.render.item;

import com.geckolib.animatable.GeoItem;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoItemRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Optional;

import net.mcreator.bleachcraft.client.qa.LosLobosMovesClientAudit;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuLightAnchor;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuLightSource;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuMaterialState;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderPhases;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderDescriptor;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderRegistry;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSparkleEmitter;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmitNode;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Subclasses only supply the model; capture and submission are shared here.
 */
abstract class SpiritWeaponReiatsuRenderer<T extends Item & GeoItem> extends GeoItemRenderer<T> {
	/**
	 * Each ticket is one value stored on the render state during capture and read back with a
	 * default in submitRenderTasks.
	 */
	private static final DataTicket<ItemStack> STACK =
			DataTicket.create("bleachcraft_spirit_weapon_stack", ItemStack.class);
	private static final DataTicket<ReiatsuProfileSnapshot> PROFILE =
			DataTicket.create("bleachcraft_spirit_weapon_profile", ReiatsuProfileSnapshot.class);
	private static final DataTicket<ReiatsuRenderContext> CONTEXT =
			DataTicket.create("bleachcraft_spirit_weapon_context", ReiatsuRenderContext.class);
	private static final DataTicket<Double> DISTANCE =
			DataTicket.create("bleachcraft_spirit_weapon_distance", Double.class);
	private static final DataTicket<ReiatsuLightAnchor> LIGHT_ANCHOR =
			DataTicket.create("bleachcraft_spirit_weapon_light_anchor", ReiatsuLightAnchor.class);

	SpiritWeaponReiatsuRenderer(GeoModel<T> model) {
		super(model);
	}

	@Override
	public void captureDefaultRenderState(T animatable, GeoItemRenderer.RenderData renderData, GeoRenderState renderState, float partialTick) {
		super.captureDefaultRenderState(animatable, renderData, renderState, partialTick);
		ItemOwner itemOwner = renderData.itemOwner();
		LivingEntity owner = livingOwner(itemOwner);
		// A copy of the stack is stored, so the pass sees the stack as it was at capture.
		renderState.addGeckolibData(STACK, renderData.itemStack().copy());
		// A missing or non-living owner gives the profile captured from null, the same value
		// submitRenderTasks uses as its default.
		renderState.addGeckolibData(PROFILE,
				ReiatsuProfileSnapshot.capture(owner == null ? null : AppearanceVariables.get(owner)));
		// The context records the display perspective and whether an output colour texture
		// override was set at capture time.
		renderState.addGeckolibData(CONTEXT, ReiatsuRenderContext.forItemPass(
				renderData.renderPerspective(), RenderSystem.outputColorTextureOverride != null));
		// This is zero when there is no owner or the camera is not ready; see distanceToCameraSq.
		renderState.addGeckolibData(DISTANCE, distanceToCameraSq(itemOwner));
		renderState.addGeckolibData(LIGHT_ANCHOR, itemOwner == null
				? ReiatsuLightAnchor.none() : ReiatsuLightAnchor.world(itemOwner.position()));
	}

	@Override
	public void submitRenderTasks(
			RenderPassInfo<GeoRenderState> renderPassInfo,
			OrderedSubmitNodeCollector renderTasks,
			@Nullable RenderType renderType) {
		// A null render type submits nothing at all, not even the base model.
		if (renderType == null) {
			return;
		}
		LosLobosMovesClientAudit.observeItem(renderPassInfo.poseStack().last().pose());
		if (!ReiatsuShaderClient.isActive()) {
			super.submitRenderTasks(renderPassInfo, renderTasks, renderType);
			return;
		}
		BakedGeoModel model = renderPassInfo.model();
		if (model.isMissingno()) {
			submitMissingModelRender(renderPassInfo, renderTasks);
			return;
		}
		ItemStack stack = renderPassInfo.getOrDefaultGeckolibData(STACK, ItemStack.EMPTY);
		Optional<ReiatsuShaderDescriptor> descriptor = ReiatsuShaderRegistry.resolve(stack);
		if (descriptor.isEmpty()) {
			super.submitRenderTasks(renderPassInfo, renderTasks, renderType);
			return;
		}
		ReiatsuProfileSnapshot profile = renderPassInfo.getOrDefaultGeckolibData(PROFILE, ReiatsuProfileSnapshot.capture(null));
		// The descriptor, the owner's profile and a fixed int are combined into the material for
		// the extra pass.
		ReiatsuMaterialState material = ReiatsuMaterialState.resolve(
				descriptor.get(), profile, 49151);
		ReiatsuRenderContext context = renderPassInfo.getOrDefaultGeckolibData(CONTEXT, ReiatsuRenderContext.WORLD);
		// The override flag is checked again at submit time, because it may differ from the value
		// seen at capture.
		context = ReiatsuRenderContext.forItemPass(context, RenderSystem.outputColorTextureOverride != null);
		// These values are read into locals now because the lambda below runs later, when the node
		// is drawn.
		Identifier texture = getTextureLocation(renderPassInfo.renderState());
		int packedLight = renderPassInfo.packedLight();
		int packedOverlay = renderPassInfo.packedOverlay();
		int renderColor = renderPassInfo.renderColor();
		PoseStack poseStack = renderPassInfo.poseStack();
		// The ordinary model is queued first; the node below adds a second draw of the same model
		// with the reiatsu material.
		super.submitRenderTasks(renderPassInfo, renderTasks, renderType);
		// The string argument joins texture, context and surface mode with '|' characters.
		ReiatsuSubmitNode node = new ReiatsuSubmitNode(
				poseStack.last(),
				texture,
				material,
				context,
				(pose, vertexConsumer) -> {
					// The node's pose replaces the top of the stack for this draw, and popPose in
					// finally restores it even if rendering throws.
					poseStack.pushPose();
					try {
						poseStack.last().set(pose);
						renderPassInfo.renderPosed(() -> model.render(
								renderPassInfo,
								vertexConsumer,
								packedLight,
								packedOverlay,
								renderColor));
					} finally {
						poseStack.popPose();
					}
				},
				renderPassInfo.getOrDefaultGeckolibData(DISTANCE, 0.0D),
				texture + "|" + context + "|" + descriptor.get().surfaceMode(),
				ReiatsuSparkleEmitter.none(),
				ReiatsuLightSource.origin(),
				renderPassInfo.getOrDefaultGeckolibData(LIGHT_ANCHOR, ReiatsuLightAnchor.none()));
		// The node is queued in the depth-tested geometry phase, separately from the base model's
		// tasks.
		renderTasks.submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY, node);
	}

	private static @Nullable LivingEntity livingOwner(@Nullable ItemOwner owner) {
		// asLivingEntity may return null for owners that are not living entities, so callers must
		// handle null either way.
		return owner == null ? null : owner.asLivingEntity();
	}

	/**
	 * Returns a squared distance, so no square root is taken; an owner at (3, 0, 4) with the
	 * camera at the origin gives 25.0. A null owner, or a camera that is missing or not
	 * initialized, gives 0.0.
	 */
	private static double distanceToCameraSq(@Nullable ItemOwner owner) {
		Minecraft minecraft = Minecraft.getInstance();
		if (owner == null || minecraft.gameRenderer == null
				|| minecraft.gameRenderer.mainCamera() == null
				|| !minecraft.gameRenderer.mainCamera().isInitialized()) {
			return 0.0D;
		}
		return owner.position().distanceToSqr(minecraft.gameRenderer.mainCamera().position());
	}
}
