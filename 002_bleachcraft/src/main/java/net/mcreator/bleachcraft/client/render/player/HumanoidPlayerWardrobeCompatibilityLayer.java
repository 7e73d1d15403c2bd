/*
 * Draws a player's worn wearables as GeckoLib geometry attached to the vanilla player model's body
 * parts when the renderer chooses the fallback wardrobe path. submit lets the cloth layer draw
 * what it can first. For each remaining wearable it resolves an asset and baked model, samples an
 * idle pose, and hands each allowed anchor bone to submitAnchor. submitArmWear does the same for
 * one arm, with no cloth, idle pose or coverage. submitAnchor queues a callback in which
 * renderMasked walks the bone tree under the mask. Failures are logged once per id in a static set
 * that reset empties.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.geckolib.util.RenderUtil;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.garment.GarmentTear;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;

final class HumanoidPlayerWardrobeCompatibilityLayer
		extends
			RenderLayer<AvatarRenderState, PlayerModel> {
	/**
	 * Base submission order; each wearable adds its index in the visible list, and a glow pass
	 * uses that order plus one.
	 */
	private static final int WARDROBE_ORDER = 10;
	/**
	 * Converts model pixels to block units, so a part offset of 16 pixels becomes 1.0.
	 */
	private static final float MODEL_UNIT = 1.0F / 16.0F;
	/**
	 * Each name is looked up both as a GeckoLib bone and through partFor, and this list order is
	 * the order anchors are submitted within one piece.
	 */
	private static final List<String> ANCHOR_BONES = List.of("bipedHead", "bipedBody", "bipedRightArm", "bipedLeftArm", "bipedLeftLeg", "bipedRightLeg");
	/**
	 * A concurrent set so the once-only logging holds across threads; ids stay until reset is
	 * called.
	 */
	private static final Set<String> REPORTED_FAILURES = ConcurrentHashMap.newKeySet();

	HumanoidPlayerWardrobeCompatibilityLayer(RenderLayerParent<AvatarRenderState, PlayerModel> renderer) {
		super(renderer);
	}

	@Override
	public void submit(PoseStack poseStack, SubmitNodeCollector renderTasks, int packedLight,
			AvatarRenderState state, float yRot, float xRot) {
		HumanoidPlayerRenderSnapshot snapshot =
				HumanoidPlayerRenderer.appearanceSnapshot(state);
		if (state.isInvisible || !HumanoidPlayerRenderer.shouldSubmitFallbackWardrobe(
				HumanoidPlayerRenderer.ownsPose(state), snapshot)) {
			return;
		}
		List<HumanoidPlayerRenderSnapshot.WearableState> visible =
				snapshot.renderableWearables();
		boolean firstPerson = HumanoidPlayerRenderer.isFirstPerson(state);
		// Returns the ids the cloth layer drew; those wearables are skipped below but still use up
		// an order slot, so each piece's order stays tied to its place in the visible list.
		Set<String> cloth = HumanoidPlayerClothLayer.submitVanilla(
				HumanoidPlayerRenderer.renderInstance(state, snapshot), snapshot,
				getParentModel(), state, poseStack,
				renderTasks, packedLight);
		
		boolean submitted = !cloth.isEmpty();
		int pieceOrder = 0;
		for (HumanoidPlayerRenderSnapshot.WearableState wearable : visible) {
			if (cloth.contains(wearable.id())) {
				pieceOrder++;
				continue;
			}
			BleachWearableAssetCatalog.ResolvedAsset asset;
			BakedGeoModel model;
			// A thrown exception is logged under the wearable id, a null asset is skipped
			// silently, and a missing model is warned about under the asset id.
			try {
				asset = BleachWearableAssetCatalog.resolve(wearable.id(), snapshot.female(),
						wearable.damageStage());
				model = asset == null ? null : GeckoLibResources.getBakedModels()
						.getModel(asset.runtimeModel());
			} catch (RuntimeException exception) {
				reportFailure(wearable.id(), exception);
				pieceOrder++;
				continue;
			}
			if (asset == null) {
				pieceOrder++;
				continue;
			}
			if (model == null || model.isMissingno()) {
				reportFailure(asset.id(), null);
				pieceOrder++;
				continue;
			}
			BleachWearableAssetCatalog.BoneMask mask =
					BleachWearableAssetCatalog.effectiveMask(asset, visible);
			Map<String, WearableIdleAnimation.Transform> idlePose =
					WearableIdleAnimation.sample(asset.id(), model, state);
			for (String anchorName : ANCHOR_BONES) {
				// && binds tighter than ||, so an anchor is skipped when the mask excludes it, or
				// in first person when that anchor is not drawn there.
				if (firstPerson
						&& !HumanoidPlayerWardrobeLayer.rendersInFirstPerson(anchorName)
						|| !mask.includesAnchor(anchorName)) {
					continue;
				}
				GeoBone wearableBone =
						(GeoBone) model.getBone(anchorName).orElse(null);
				ModelPart bodyPart = partFor(getParentModel(), anchorName);
				if (wearableBone == null || bodyPart == null) {
					continue;
				}
				// The third-person path passes a coverage ticket and the idle pose, and hides the
				// chest when the snapshot asks.
				submitAnchor(poseStack, renderTasks, packedLight, bodyPart,
						wearableBone, asset, mask, WARDROBE_ORDER + pieceOrder,
						ClothCanonicalCoverage.ticket(state, asset, anchorName),
						idlePose, snapshot.chestHidden(), false);
				submitted = true;
			}
			pieceOrder++;
		}
		// Only marks the state when cloth or at least one anchor was submitted.
		if (submitted) {
			HumanoidPlayerRenderer.markWardrobeSubmitted(state);
		}
	}

	/**
	 * Everything per wearable sits in one try, so a failing piece is logged and still uses its
	 * order slot; a null asset gives a null model, which short-circuits before the null mask is
	 * touched.
	 */
	static void submitArmWear(PoseStack poseStack, SubmitNodeCollector renderTasks,
			int packedLight, ModelPart arm, String anchorName,
			HumanoidPlayerRenderSnapshot snapshot) {
		List<HumanoidPlayerRenderSnapshot.WearableState> visible =
				snapshot.renderableWearables();
		int pieceOrder = 0;
		for (HumanoidPlayerRenderSnapshot.WearableState wearable : visible) {
			try {
				BleachWearableAssetCatalog.ResolvedAsset asset =
						BleachWearableAssetCatalog.resolve(wearable.id(), snapshot.female(),
								wearable.damageStage());
				BakedGeoModel model = asset == null
						? null
						: GeckoLibResources.getBakedModels().getModel(asset.runtimeModel());
				BleachWearableAssetCatalog.BoneMask mask = asset == null ? null
						: BleachWearableAssetCatalog.effectiveMask(asset, visible);
				GeoBone wearableBone = model == null || model.isMissingno()
						|| !mask.includesAnchor(anchorName) ? null
								: (GeoBone) model.getBone(anchorName).orElse(null);
				if (wearableBone != null) {
					submitAnchor(poseStack, renderTasks, packedLight, arm, wearableBone,
							asset, mask, WARDROBE_ORDER + pieceOrder, null, Map.of(),
							false, true);
				}
			} catch (RuntimeException exception) {
				reportFailure(wearable.id(), exception);
			}
			pieceOrder++;
		}
	}

	private static void submitAnchor(PoseStack poseStack, SubmitNodeCollector renderTasks,
			int packedLight, ModelPart bodyPart, GeoBone wearableBone,
			BleachWearableAssetCatalog.ResolvedAsset asset,
			BleachWearableAssetCatalog.BoneMask mask, int order,
			ClothCanonicalCoverage.Ticket coverage,
			Map<String, WearableIdleAnimation.Transform> idlePose, boolean hideChest,
			boolean modelToGecko) {
		poseStack.pushPose();
		try {
			// After the part's own translation and rotation, the pivot offset is undone, so a part
			// at x = -5 shifts back by +5/16 = 0.3125 blocks and only its rotation stays.
			bodyPart.translateAndRotate(poseStack);
			poseStack.translate(-bodyPart.x * MODEL_UNIT, -bodyPart.y * MODEL_UNIT,
					-bodyPart.z * MODEL_UNIT);
			if (modelToGecko) {
				HumanoidFirstPersonArm.modelToGecko(poseStack);
			}
			GarmentTear.Damaged damaged = GarmentTear.damaged(asset.texture(),
					GarmentTear.geoPath(asset.sourceModel()),
					asset.sourceModel().getPath().contains("female"), asset.damageStage(),
					asset.id());
			// Runs later with a pose from the collector; it borrows the captured stack, overwrites
			// its top and pops it again, so the stack is left as it was.
			SubmitNodeCollector.CustomGeometryRenderer geometry = (pose, vertexConsumer) -> {
				poseStack.pushPose();
				try {
					poseStack.last().set(pose);
					boolean emitted = renderMasked(wearableBone, poseStack,
							damaged.wrap(vertexConsumer), packedLight, mask, false,
							idlePose, hideChest);
					ClothCanonicalCoverage.drawn(coverage, emitted);
				} catch (RuntimeException exception) {
					reportFailure(asset.id(), exception);
				} finally {
					poseStack.popPose();
				}
			};
			renderTasks.order(order).submitCustomGeometry(poseStack,
					RenderTypes.entityTranslucent(damaged.texture()), geometry);
			// The same callback feeds both passes, so coverage is reported once per pass.
			if (damaged.glow() != null) {
				renderTasks.order(order + 1).submitCustomGeometry(poseStack,
						RenderTypes.eyes(damaged.glow()), geometry);
			}
		} finally {
			// Pops in a finally so an exception during setup or submission cannot leave the stack
			// unbalanced.
			poseStack.popPose();
		}
	}

	private static boolean renderMasked(GeoBone bone, PoseStack poseStack,
			VertexConsumer vertexConsumer, int packedLight,
			BleachWearableAssetCatalog.BoneMask mask, boolean parentAllowed,
			Map<String, WearableIdleAnimation.Transform> idlePose, boolean hideChest) {
		// A hidden chest bone is skipped together with its whole subtree.
		if (hideChest && FemaleChestVisibility.isChestBone(bone.name())) {
			return false;
		}
		// Passes the current bone name to GarmentTear before any of its cubes are drawn.
		GarmentTear.bone(bone.name());
		poseStack.pushPose();
		boolean emitted = false;
		try {
			// A sampled idle transform replaces the standard bone setup for this bone.
			WearableIdleAnimation.Transform idle = idlePose.get(bone.name());
			if (idle == null) {
				RenderUtil.prepMatrixForBone(poseStack, bone);
			} else {
				idle.apply(poseStack, bone);
			}
			// Drawing and inheritance are decided apart, so a bone can be hidden while its
			// children still draw, or the other way round.
			boolean allowThis = mask.allows(bone.name(), parentAllowed);
			boolean allowChildren = mask.childParentAllowed(bone.name(), parentAllowed);
			if (allowThis && bone instanceof CuboidGeoBone cuboid) {
				for (GeoCube cube : cuboid.cubes) {
					if (hideChest && FemaleChestVisibility.isChestCube(cube)) {
						continue;
					}
					
					// Colour -1 has every ARGB bit set, which is opaque white and leaves the
					// texture unchanged.
					cube.render(poseStack, vertexConsumer, packedLight,
							OverlayTexture.NO_OVERLAY, -1);
					
					emitted = true;
				}
			}
			for (GeoBone child : bone.children()) {
				// Uses |= so every child is still visited and any drawn descendant makes the
				// result true.
				emitted |= renderMasked(child, poseStack, vertexConsumer, packedLight, mask,
						allowChildren, idlePose, hideChest);
			}
		} finally {
			poseStack.popPose();
		}
		return emitted;
	}

	/**
	 * Unknown names give null, which the caller treats as no anchor.
	 */
	private static ModelPart partFor(PlayerModel model, String anchorName) {
		return switch (anchorName) {
			case "bipedHead" -> model.head;
			case "bipedBody" -> model.body;
			case "bipedRightArm" -> model.rightArm;
			case "bipedLeftArm" -> model.leftArm;
			case "bipedLeftLeg" -> model.leftLeg;
			case "bipedRightLeg" -> model.rightLeg;
			default -> null;
		};
	}

	/**
	 * Emptying the set lets failures that were already logged be logged again.
	 */
	static void reset() {
		REPORTED_FAILURES.clear();
	}

	private static void reportFailure(String assetId, RuntimeException exception) {
		// add returns false for an id seen before, so only the first failure per id is logged.
		if (!REPORTED_FAILURES.add(assetId)) {
			return;
		}
		if (exception == null) {
			BleachcraftMod.LOGGER.warn("Skipping missing wearable model {}", assetId);
		} else {
			BleachcraftMod.LOGGER.error("Skipping failed fallback wardrobe geometry {}",
					assetId, exception);
		}
	}
}
