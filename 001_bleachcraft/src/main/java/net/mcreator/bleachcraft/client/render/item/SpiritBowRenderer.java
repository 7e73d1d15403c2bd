/*
 * Renders every spirit bow item through GeckoLib in three stages that share state only through
 * data tickets on the render state. captureDefaultRenderState resolves the owner, pose, draw
 * frame, reiatsu profile, render context, camera distance, sparkle emitter and light anchor, and
 * stores each one. adjustModelBonesForRender reads the draw frame or pose to bend the string, nock
 * and arrow bones. submitRenderTasks submits the base geometry, then adds a depth-tested reiatsu
 * node when the shader is active, the variant uses the reiatsu material and a descriptor exists.
 * Capture must run first for a frame, and a ticket that is absent falls back to a default.
 */
package net.mcreator.bleachcraft.client.render.item;

import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoItemRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Optional;
import java.util.UUID;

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
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSurfaceSampler;
import net.mcreator.bleachcraft.client.render.reiatsu.light.ReiatsuPackedLight;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.item.SpiritBowItem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Custom renderer for all Spirit Bow variants.
 *
 * <p>Draw length is derived from the rendered stack and use ticks, and runtime bone overrides
 * apply only inside the current snapshot set. Reiatsu variants are additionally drawn through a
 * depth-tested reiatsu submit node after the base geometry.
 */
public final class SpiritBowRenderer extends GeoItemRenderer<SpiritBowItem> {
	/**
	 * Packed light that reiatsu variants store, after ReiatsuPackedLight.withoutColor, in place of
	 * the scene light.
	 */
	private static final int FULL_BRIGHT = 0x00F000F0;
	/**
	 * Public tint that getRenderColor returns for reiatsu variants.
	 */
	public static final int DEFAULT_BASE_COLOR = 0xFF4A90D9;
	/**
	 * Holds a copy of the rendered stack; submitRenderTasks resolves the shader descriptor from
	 * this copy.
	 */
	private static final DataTicket<ItemStack> STACK = DataTicket.create(
			"bleachcraft_spirit_bow_stack",
			ItemStack.class
	);
	/**
	 * Consumed by SpiritBowDrawAnimation.apply; when apply returns true, the POSE ticket is never
	 * read.
	 */
	private static final DataTicket<SpiritBowDrawAnimation.Frame> DRAW_FRAME = DataTicket.create(
			"bleachcraft_spirit_bow_draw_frame",
			SpiritBowDrawAnimation.Frame.class
	);
	/**
	 * Fallback bow pose, which is IDLE in the GUI preview or when the stack isn't the one in use.
	 */
	private static final DataTicket<SpiritBowPose> POSE = DataTicket.create(
			"bleachcraft_spirit_bow_pose",
			SpiritBowPose.class
	);
	/**
	 * Profile taken from the live appearance owner, else from the profile stored on the stack,
	 * else from capture(null).
	 */
	private static final DataTicket<ReiatsuProfileSnapshot> PROFILE = DataTicket.create(
			"bleachcraft_spirit_bow_profile",
			ReiatsuProfileSnapshot.class
	);
	private static final DataTicket<ReiatsuRenderContext> CONTEXT = DataTicket.create(
			"bleachcraft_spirit_bow_context",
			ReiatsuRenderContext.class
	);
	/**
	 * Squared distance from the holder to the camera, handed to the reiatsu submit node.
	 */
	private static final DataTicket<Double> DISTANCE = DataTicket.create(
			"bleachcraft_spirit_bow_distance",
			Double.class
	);
	private static final DataTicket<ReiatsuSparkleEmitter> SPARKLE_EMITTER = DataTicket.create(
			"bleachcraft_spirit_bow_sparkle_emitter",
			ReiatsuSparkleEmitter.class
	);
	/**
	 * World-position anchor keyed per owner and hand, or none in the GUI or without an owner.
	 */
	private static final DataTicket<ReiatsuLightAnchor> LIGHT_ANCHOR = DataTicket.create(
			"bleachcraft_spirit_bow_light_anchor",
			ReiatsuLightAnchor.class
	);

	public SpiritBowRenderer() {
		super(new SpiritBowModel());
	}

	@Override
	public int getRenderColor(SpiritBowItem animatable, RenderData renderData, float partialTick) {
		// Reiatsu variants are tinted with the default base color; others keep GeckoLib's default.
		return animatable.variant().usesReiatsuMaterial() ? DEFAULT_BASE_COLOR : super.getRenderColor(animatable, renderData, partialTick);
	}

	@Override
	public void captureDefaultRenderState(
			SpiritBowItem animatable,
			RenderData renderData,
			GeoRenderState renderState,
			float partialTick
	) {
		// The PACKED_LIGHT write below comes after super, so it is the value left on the state for
		// reiatsu variants.
		super.captureDefaultRenderState(animatable, renderData, renderState, partialTick);
		if (animatable.variant().usesReiatsuMaterial()) {
			// Full-bright packed light with the reiatsu color bits stripped.
			renderState.addGeckolibData(DataTickets.PACKED_LIGHT, ReiatsuPackedLight.withoutColor(FULL_BRIGHT));
		}
		ItemStack stack = renderData.itemStack();
		var itemOwner = renderData.itemOwner();
		// A non-null character-selection frame marks the GUI preview: owner is dropped, the pose
		// is IDLE, and sparkles and the light anchor are disabled.
		boolean gui = SpiritBowDrawAnimation.characterSelectionFrame() != null;
		LivingEntity owner = gui ? null : livingOwner(itemOwner);
		// When the holder isn't a living entity but the stack stores an owner id, that id is used,
		// and the appearance comes from that player if the client level has them loaded.
		UUID ownerId = owner != null
				? owner.getUUID()
				: SpiritBowItem.ownerId(stack).orElse(null);
		LivingEntity appearanceOwner = gui
				? null
				: owner != null ? owner : trackedOwner(ownerId);
		SpiritBowPose pose = gui ? SpiritBowPose.IDLE : resolvePose(stack, owner);
		ReiatsuProfileSnapshot profile = appearanceOwner != null
				? ReiatsuProfileSnapshot.capture(AppearanceVariables.get(appearanceOwner))
				: SpiritBowItem.storedProfile(stack)
						.map(ReiatsuProfileSnapshot::fromVisualProfile)
						.orElseGet(() -> ReiatsuProfileSnapshot.capture(null));
		var displayContext = renderData.renderPerspective();
		// The pose was already resolved against the original stack by identity, so the stored copy
		// only feeds descriptor lookup.
		renderState.addGeckolibData(STACK, stack.copy());
		renderState.addGeckolibData(POSE, pose);
		renderState.addGeckolibData(DRAW_FRAME, SpiritBowDrawAnimation.capture(owner, stack, partialTick));
		renderState.addGeckolibData(PROFILE, profile);
		// Records whether an output color texture override is active at capture time.
		renderState.addGeckolibData(CONTEXT, ReiatsuRenderContext.forItemPass(
				displayContext,
				RenderSystem.outputColorTextureOverride != null
		));
		// Returns 0 when there is no owner or no initialised camera.
		renderState.addGeckolibData(DISTANCE, distanceToCameraSq(itemOwner));
		renderState.addGeckolibData(
				SPARKLE_EMITTER,
				gui ? ReiatsuSparkleEmitter.none() : ReiatsuSparkleEmitter.spiritBow(displayContext, ownerId)
		);
		renderState.addGeckolibData(
				LIGHT_ANCHOR,
				gui || itemOwner == null
						? ReiatsuLightAnchor.none()
						: ReiatsuLightAnchor.world(
								itemOwner.position(),
								lightEmitterKey(itemOwner, displayContext)
						)
		);
	}

	@Override
	public void adjustModelBonesForRender(RenderPassInfo<GeoRenderState> renderPassInfo, BoneSnapshots snapshots) {
		super.adjustModelBonesForRender(renderPassInfo, snapshots);
		// When the draw animation applies itself, the static pose overrides below are skipped
		// entirely.
		if (renderPassInfo.getOrDefaultGeckolibData(
				CURRENT_ITEM,
				null
		) instanceof SpiritBowItem bow
				&& SpiritBowDrawAnimation.apply(bow, renderPassInfo.getOrDefaultGeckolibData(
						DRAW_FRAME,
						SpiritBowDrawAnimation.Frame.NONE
				), renderPassInfo, snapshots)) return;

		SpiritBowPose pose = renderPassInfo.getOrDefaultGeckolibData(POSE, SpiritBowPose.IDLE);
		// Degrees to radians; for example, 30 degrees gives about 0.524 radians, and the right
		// string gets the negated angle.
		float radians = pose.stringRotationDegrees() * ((float) Math.PI / 180F);
		snapshots.ifPresent("LeftString", bone -> bone.setRotY(radians));
		snapshots.ifPresent("RightString", bone -> bone.setRotY(-radians));
		snapshots.ifPresent("LeftNock", bone -> bone.setScaleX(pose.nockScaleX()));
		snapshots.ifPresent("RightNock", bone -> bone.setScaleX(pose.nockScaleX()));
		// Hiding the arrow also hides its child bones, so an undrawn bow shows no partial arrow.
		snapshots.ifPresent("Arrow", bone -> bone
				.skipRender(!pose.arrowVisible())
				.skipChildrenRender(!pose.arrowVisible())
				.setTranslateZ(pose.arrowTranslationZ()));
	}

	@Override
	public void submitRenderTasks(
			RenderPassInfo<GeoRenderState> renderPassInfo,
			OrderedSubmitNodeCollector renderTasks,
			@Nullable RenderType renderType
	) {
		SpiritBowItem bow = renderPassInfo.getOrDefaultGeckolibData(
				CURRENT_ITEM,
				null
		) instanceof SpiritBowItem spiritBow ? spiritBow : null;
		// Plain GeckoLib rendering unless the shader is active and the bow is a reiatsu variant.
		if (!ReiatsuShaderClient.isActive()
				|| bow == null
				|| !bow.variant().usesReiatsuMaterial()) {
			super.submitRenderTasks(renderPassInfo, renderTasks, renderType);
			return;
		}
		// On the reiatsu path, a null render type submits nothing at all, not even the base
		// geometry.
		if (renderType == null) return;
		var model = renderPassInfo.model();
		if (model.isMissingno()) {
			submitMissingModelRender(renderPassInfo, renderTasks);
			return;
		}
		ItemStack stack = renderPassInfo.getOrDefaultGeckolibData(STACK, ItemStack.EMPTY);
		Optional<ReiatsuShaderDescriptor> descriptor = ReiatsuShaderRegistry.resolve(stack);
		// A stack with no registered shader descriptor falls back to plain rendering.
		if (descriptor.isEmpty()) {
			super.submitRenderTasks(renderPassInfo, renderTasks, renderType);
			return;
		}
		ReiatsuProfileSnapshot profile = renderPassInfo.getOrDefaultGeckolibData(
				PROFILE,
				ReiatsuProfileSnapshot.capture(null)
		);
		ReiatsuMaterialState material = ReiatsuMaterialState.resolve(descriptor.get(), profile, 0x00BFFF);
		ReiatsuRenderContext context = renderPassInfo.getOrDefaultGeckolibData(
				CONTEXT,
				ReiatsuRenderContext.WORLD
		);
		// The captured context is adjusted again with the override flag as it stands at submit
		// time.
		context = ReiatsuRenderContext.forItemPass(
				context,
				RenderSystem.outputColorTextureOverride != null
		);
		Identifier texture = SpiritBowModel.DEFAULT_REIATSU_MASK;
		int packedLight = renderPassInfo.packedLight();
		int packedOverlay = renderPassInfo.packedOverlay();
		int renderColor = renderPassInfo.renderColor();
		PoseStack poseStack = renderPassInfo.poseStack();
		ReiatsuSparkleEmitter sparkleEmitter = renderPassInfo.getOrDefaultGeckolibData(
				SPARKLE_EMITTER,
				ReiatsuSparkleEmitter.none()
		);
		// Posed-surface variants never emit sparkles in the GUI context.
		if (usesPosedSparkleSurface(bow.variant())
				&& context == ReiatsuRenderContext.GUI) {
			sparkleEmitter = ReiatsuSparkleEmitter.none();
		}
		// Sampling runs only when the emitter is enabled and intensity, density and size are all
		// positive.
		if (usesPosedSparkleSurface(bow.variant())
				&& sparkleEmitter.enabled()
				&& context != ReiatsuRenderContext.GUI
				&& profile.outerSparkleEnabled()
				&& profile.outerSparkleIntensity() > 0.0F
				&& profile.outerSparkleDensity() > 0.0F
				&& profile.outerSparkleSize() > 0.0F) {
			// Samples the posed model surface in model space so sparkles follow the drawn bow.
			ReiatsuSurfaceSampler sampler = new ReiatsuSurfaceSampler();
			poseStack.pushPose();
			try {
				// Resetting the top pose and normal to identity makes the sampler collect
				// model-space positions; the push and pop restore the caller's matrices.
				poseStack.last().pose().identity();
				poseStack.last().normal().identity();
				renderPassInfo.renderPosed(() -> model.render(
						renderPassInfo,
						sampler,
						packedLight,
						packedOverlay,
						renderColor
				));
			} finally {
				poseStack.popPose();
			}
			// The sampler derives a new emitter from the points it collected during the posed
			// render.
			sparkleEmitter = sampler.emitter(sparkleEmitter);
		}
		// Base geometry goes first, so the reiatsu layer is drawn over it.
		super.submitRenderTasks(renderPassInfo, renderTasks, renderType);
		// The reiatsu layer is submitted after the base geometry as depth-tested special geometry.
		ReiatsuSubmitNode node = new ReiatsuSubmitNode(
				poseStack.last(),
				texture,
				material,
				context,
				(pose, vertexConsumer) -> {
					// Deferred callback: the node supplies the pose, and the model is re-rendered
					// into the node's vertex consumer under that pose.
					poseStack.pushPose();
					try {
						poseStack.last().set(pose);
						renderPassInfo.renderPosed(() -> model.render(
								renderPassInfo,
								vertexConsumer,
								packedLight,
								packedOverlay,
								renderColor
						));
					} finally {
						poseStack.popPose();
					}
				},
				renderPassInfo.getOrDefaultGeckolibData(DISTANCE, 0.0D),
				texture + "|" + context + "|" + descriptor.get().surfaceMode(),
				sparkleEmitter,
				ReiatsuLightSource.spiritBow(),
				renderPassInfo.getOrDefaultGeckolibData(
						LIGHT_ANCHOR,
						ReiatsuLightAnchor.none()
				)
		);
		// Queued in the depth-tested geometry phase, so the reiatsu layer is hidden behind nearer
		// geometry.
		renderTasks.submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY, node);
	}

	/** Variants whose sparkles are sampled from the posed model surface. */
	static boolean usesPosedSparkleSurface(SpiritBowItem.Variant variant) {
		return switch (variant) {
			case SPIDERWEB, X_BOW, LONGBOW -> true;
			default -> false;
		};
	}

	/**
	 * The identity check (==) means an equal copy, such as the STACK ticket copy, never gets a
	 * draw pose.
	 */
	static SpiritBowPose resolvePose(
			ItemStack renderedStack,
			@Nullable LivingEntity owner
	) {
		// Only the exact stack the owner is using gets a draw pose, based on its use ticks.
		return owner != null && owner.isUsingItem() && owner.getUseItem() == renderedStack
				? SpiritBowPose.fromUseTicks(owner.getTicksUsingItem())
				: SpiritBowPose.IDLE;
	}

	private static @Nullable LivingEntity livingOwner(@Nullable ItemOwner owner) {
		return owner != null && ownerEntity(owner) instanceof LivingEntity living ? living : null;
	}

	/**
	 * Looks the id up only among players in the client level; returns null when there is no id or
	 * no level.
	 */
	private static @Nullable LivingEntity trackedOwner(@Nullable UUID ownerId) {
		Minecraft minecraft = Minecraft.getInstance();
		return ownerId == null || minecraft.level == null
				? null
				: minecraft.level.getPlayerByUUID(ownerId);
	}

	/**
	 * The result is in squared blocks; for example, a holder 3 blocks from the camera gives 9.0.
	 */
	private static double distanceToCameraSq(@Nullable ItemOwner owner) {
		Minecraft minecraft = Minecraft.getInstance();
		return owner == null || minecraft.gameRenderer == null
				|| minecraft.gameRenderer.mainCamera() == null
				|| !minecraft.gameRenderer.mainCamera().isInitialized()
				? 0.0D
				: owner.position().distanceToSqr(minecraft.gameRenderer.mainCamera().position());
	}

	/**
	 * Builds a light emitter key from the owner entity's UUID and the hand the bow is shown in.
	 * Returns an empty key when no owner entity can be resolved.
	 */
	private static String lightEmitterKey(ItemOwner owner, ItemDisplayContext displayContext) {
		// For example, an entity holding the bow in the left hand in first person gets
		// "spirit_bow/" plus its UUID plus "/left"; contexts other than a hand get the base key.
		Entity entity = ownerEntity(owner);
		if (entity == null) return "";
		String base = "spirit_bow/" + entity.getUUID();
		return switch (displayContext) {
			case FIRST_PERSON_LEFT_HAND, THIRD_PERSON_LEFT_HAND -> base + "/left";
			case FIRST_PERSON_RIGHT_HAND, THIRD_PERSON_RIGHT_HAND -> base + "/right";
			default -> base;
		};
	}

	/**
	 * Offset owners are unwrapped recursively down to the underlying owner; otherwise the owner's
	 * asLivingEntity result is used.
	 */
	private static @Nullable Entity ownerEntity(ItemOwner owner) {
		if (owner instanceof Entity entity) return entity;
		if (owner instanceof ItemOwner.OffsetFromOwner offset) return ownerEntity(offset.owner());
		return owner.asLivingEntity();
	}
}
