/*
 * Draws a vizard mask, baked as a GeckoLib model, over the head of player models. During
 * render-state extraction, a registered modifier asks VizardMaskLayerBridge and VizardMaskCatalog
 * for the current mask and stores a small snapshot on each avatar's render state. Later, submit
 * reads that snapshot back and fetches the mask's head bone from GeckoLib's baked model cache. It
 * moves the pose onto the player model's head and queues one cutout pass, plus a second glow pass
 * when the snapshot asks for one. Both listeners from register must be on the mod bus, because the
 * layer only draws what the modifier captured.
 */
package net.mcreator.bleachcraft.client.render.layer;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.mcreator.bleachcraft.ability.vizard.VizardMaskCatalog;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerRenderer;
import net.mcreator.bleachcraft.client.render.sheathe.GeckoBakedModelIds;
import net.mcreator.bleachcraft.client.vizard.VizardMaskLayerBridge;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

/**
 * Renders the vizard mask on the player's head.
 *
 * <p>The mask state is captured into the render state during state extraction, then
 * the mask model is drawn through {@code submitCustomGeometry}. The renderer never
 * reads live player data.
 */
public final class VizardMaskLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

	/**
	 * Submission order for the cutout pass; the glow pass uses ORDER + 1 so it is ordered right
	 * after it.
	 */
	private static final int ORDER = 40;
	/**
	 * Key for the per-frame snapshot; it is written by the render-state modifier and read back in
	 * submit.
	 */
	private static final ContextKey<MaskRenderInfo> MASK_SNAPSHOT =
			new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "vizard_mask_snapshot"));

	public VizardMaskLayer(RenderLayerParent<AvatarRenderState, PlayerModel> renderer) {
		super(renderer);
	}

	public static void register(IEventBus modBus) {
		modBus.addListener(VizardMaskLayer::onAddLayers);
		modBus.addListener(VizardMaskLayer::onRegisterRenderStateModifiers);
	}

	private static void onRegisterRenderStateModifiers(RegisterRenderStateModifiersEvent event) {
		event.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
			@Override
			public <T extends Avatar & ClientAvatarEntity> void accept(T avatar, AvatarRenderState state) {
				// Non-player avatars get an explicit null, so submit skips them at the snapshot
				// check.
				state.setRenderData(MASK_SNAPSHOT, avatar instanceof Player player
						? captureMask(player, state.partialTick) : null);
			}
		});
	}

	private static void onAddLayers(EntityRenderersEvent.AddLayers event) {
		// Each player skin type has its own renderer, so the layer is added once per type, and a
		// skin with no renderer is skipped.
		for (PlayerModelType skin : event.getSkins()) {
			AvatarRenderer<AbstractClientPlayer> renderer = event.getPlayerRenderer(skin);
			if (renderer != null) {
				renderer.addLayer(new VizardMaskLayer(renderer));
			}
		}
	}

	@Override
	public void submit(PoseStack pose, SubmitNodeCollector collector, int packedLight, AvatarRenderState state, float yRot, float xRot) {
		// All three early exits return before pushPose, so there is never an unbalanced pop.
		if (!hasVisibleHead(state)) {
			return;
		}
		MaskRenderInfo mask = state.getRenderData(MASK_SNAPSHOT);
		if (mask == null) {
			return;
		}
		GeoBone head = loadMaskHead(mask.model());
		if (head == null) {
			return;
		}
		pose.pushPose();
		try {
			// Inherits the head part's rotation and offset, so the mask follows head yaw and
			// pitch.
			getParentModel().head.translateAndRotate(pose);
			enterAuthoredHeadSpace(pose);

			// The lambda gets the pose entry at draw time and wraps it in a fresh PoseStack, so
			// renderBone's push and pop never touch the caller's stack; a color of -1 is opaque
			// white, meaning no tint.
			collector.order(ORDER).submitCustomGeometry(pose, RenderTypes.entityCutout(mask.texture()), (entry, vertexConsumer) -> {
				PoseStack current = new PoseStack();
				current.last().set(entry);
				renderBone(head, current, vertexConsumer, packedLight, -1);
			});
			if (mask.glows()) {
				// Redraws the same bone tree with the glow texture through the eyes render type.
				collector.order(ORDER + 1).submitCustomGeometry(pose, RenderTypes.eyes(mask.glow()), (entry, vertexConsumer) -> {
					PoseStack current = new PoseStack();
					current.last().set(entry);
					// full-bright light
					renderBone(head, current, vertexConsumer, 15728880, -1);
				});
			}
		} finally {
			pose.popPose();
		}
	}

	/** The mask is only drawn when the head is visible and not in first person. */
	static boolean hasVisibleHead(AvatarRenderState state) {
		return !state.isInvisible && !HumanoidPlayerRenderer.isFirstPerson(state);
	}

	/** Flips X and Y and moves into the model's authored head space. */
	static void enterAuthoredHeadSpace(PoseStack pose) {
		// The translate runs after the flip, so a -1.5 step in flipped Y moves the origin by +1.5
		// in the head part's own Y.
		pose.scale(-1.0F, -1.0F, 1.0F);
		pose.translate(0.0F, -1.5F, 0.0F);
	}

	/**
	 * Returns null when the bridge has nothing to draw or the catalog has no model for the mask
	 * id, so no snapshot is stored.
	 */
	private static MaskRenderInfo captureMask(Player player, float partialTick) {
		VizardMaskLayerBridge.Drawn drawn = VizardMaskLayerBridge.draw(player, partialTick);
		if (drawn == null) {
			return null;
		}
		Identifier model = VizardMaskCatalog.getModel(drawn.maskId());
		if (model == null) {
			return null;
		}
		return new MaskRenderInfo(drawn.maskId(), model, drawn.base(), drawn.glow(), drawn.glows());
	}

	/** Looks up the mask's head bone in the baked model cache. */
	private static GeoBone loadMaskHead(Identifier modelId) {
		// Any RuntimeException from the cache lookup is treated as a missing model, so the frame
		// skips the mask instead of failing.
		try {
			BakedGeoModel model = GeckoLibResources.getBakedModels()
					.getModel(GeckoBakedModelIds.cacheKey(modelId));
			// A missingno placeholder model, or a model without a bone named bipedHead, also
			// yields null.
			return model == null || model.isMissingno()
					? null
					: model.getBone("bipedHead").orElse(null);
		} catch (RuntimeException ignored) {
			return null;
		}
	}

	/**
	 * Recursive: the push on entry and the pop in finally let each child inherit its parent's
	 * transform while siblings stay independent.
	 */
	private static void renderBone(GeoBone bone, PoseStack pose, VertexConsumer vertexConsumer, int packedLight, int color) {
		pose.pushPose();
		try {
			bone.translateToPivotPoint(pose);
			// Base rotations are applied about the pivot in Z, then Y, then X order; zero angles
			// are skipped.
			if (bone.baseRotZ() != 0.0F) {
				pose.mulPose(Axis.ZP.rotation(bone.baseRotZ()));
			}
			if (bone.baseRotY() != 0.0F) {
				pose.mulPose(Axis.YP.rotation(bone.baseRotY()));
			}
			if (bone.baseRotX() != 0.0F) {
				pose.mulPose(Axis.XP.rotation(bone.baseRotX()));
			}
			bone.translateAwayFromPivotPoint(pose);
			// Only cuboid bones carry cubes; other bone types just pass their transform on to
			// their children.
			if (bone instanceof CuboidGeoBone cuboidBone) {
				for (GeoCube cube : cuboidBone.cubes) {
					pose.pushPose();
					try {
						cube.render(pose, vertexConsumer, packedLight, OverlayTexture.NO_OVERLAY, color);
					} finally {
						pose.popPose();
					}
				}
			}
			for (GeoBone child : bone.children()) {
				renderBone(child, pose, vertexConsumer, packedLight, color);
			}
		} finally {
			pose.popPose();
		}
	}

	/**
	 * Per-frame snapshot: texture feeds the cutout pass, and glow is used only when glows is true.
	 */
	private record MaskRenderInfo(int maskId, Identifier model, Identifier texture, Identifier glow, boolean glows) {
	}
}
