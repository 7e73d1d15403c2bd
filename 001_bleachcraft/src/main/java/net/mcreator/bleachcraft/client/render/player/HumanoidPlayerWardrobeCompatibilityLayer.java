/*
 * Draws wearable GeckoLib models onto the plain vanilla PlayerModel, but only when the player is
 * visible and HumanoidPlayerRenderer allows a fallback wardrobe for this pose owner and snapshot.
 * submit first lets the vanilla cloth layer draw what it can. It then resolves each remaining
 * visible wearable to a baked model and queues custom geometry for each of six anchors. Each
 * anchor is posed by the matching vanilla ModelPart. The cubes are emitted later, when the
 * collector runs the queued lambdas, through renderMasked's recursive walk. Failures are logged
 * once per id, using a shared set that reset clears.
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
        extends RenderLayer<AvatarRenderState, PlayerModel> {
    /**
     * Base collector order. Each wearable adds its index in the visible list, and a glow pass adds
     * one more.
     */
    private static final int WARDROBE_ORDER = 10;
    /**
     * Converts ModelPart offsets from model pixels to pose-stack units: a part at y = 12 moves
     * 12/16 = 0.75.
     */
    private static final float MODEL_UNIT = 1.0F / 16.0F;

    /**
     * Only these six anchors exist here, because partFor maps exactly these names to PlayerModel
     * parts; split arm bones are not placed by this layer.
     */
    private static final List<String> ANCHOR_BONES = List.of(
            "bipedHead", "bipedBody", "bipedRightArm", "bipedLeftArm",
            "bipedLeftLeg", "bipedRightLeg");
    /**
     * Concurrent set of ids already logged, shared by every instance of the layer.
     */
    private static final Set<String> REPORTED_FAILURES =
            ConcurrentHashMap.newKeySet();

    HumanoidPlayerWardrobeCompatibilityLayer(
            RenderLayerParent<AvatarRenderState, PlayerModel> renderer) {
        super(renderer);
    }

    @Override
    public void submit(
            PoseStack poseStack,
            SubmitNodeCollector renderTasks,
            int packedLight,
            AvatarRenderState state,
            float yRot,
            float xRot) {
        HumanoidPlayerRenderSnapshot snapshot =
                HumanoidPlayerRenderer.appearanceSnapshot(state);
        if (state.isInvisible
                || !HumanoidPlayerRenderer.shouldSubmitFallbackWardrobe(
                HumanoidPlayerRenderer.ownsPose(state), snapshot)) {
            return;
        }

        List<HumanoidPlayerRenderSnapshot.WearableState> visible =
                snapshot.renderableWearables();
        boolean firstPerson =
                HumanoidPlayerRenderer.isFirstPerson(state);
        // Wearables drawn as vanilla cloth are skipped in the loop below.
        Set<String> cloth = HumanoidPlayerClothLayer.submitVanilla(
                HumanoidPlayerRenderer.renderInstance(state, snapshot), snapshot, getParentModel(), state,
                poseStack, renderTasks, packedLight);
        // Cloth drawn by the vanilla layer already counts as output, so the mark at the end fires
        // even if no GeckoLib piece draws.
        boolean submitted = !cloth.isEmpty();
        // Incremented exactly once per wearable on every path, so a wearable's order is always 10
        // plus its position in the visible list.
        int pieceOrder = 0;
        for (HumanoidPlayerRenderSnapshot.WearableState wearable : visible) {
            if (cloth.contains(wearable.id())) {
                pieceOrder++; continue;
            }
            BleachWearableAssetCatalog.ResolvedAsset asset;
            // Catalog resolution and model lookup are guarded together; an exception skips only
            // this wearable and is logged under its id.
            BakedGeoModel model; try {
                asset = BleachWearableAssetCatalog.resolve(
                        wearable.id(), snapshot.female(), wearable.damageStage());
                model = asset == null ? null
                        : GeckoLibResources.getBakedModels().getModel(
                        asset.runtimeModel());
            } catch (RuntimeException exception) {
                reportFailure(wearable.id(), exception);
                pieceOrder++; continue;
            }
            // A null asset means the catalog has nothing for this id and stage, and it is skipped
            // without logging.
            if (asset == null) {
                pieceOrder++; continue;
            }
            // A missing or placeholder model is logged as a warning (null exception) once per
            // asset id.
            if (model == null || model.isMissingno()) {
                reportFailure(asset.id(), null);
                pieceOrder++; continue;
            }
            // The mask is computed from the whole visible list, so other worn pieces can change
            // which bones of this one show.
            BleachWearableAssetCatalog.BoneMask mask =
                    BleachWearableAssetCatalog.effectiveMask(asset, visible);
            Map<String, WearableIdleAnimation.Transform> idlePose = WearableIdleAnimation.sample(
                    asset.id(), model, state);
            for (String anchorName : ANCHOR_BONES) {
                // In first person only anchors that rendersInFirstPerson accepts are drawn, which
                // leaves out the head; the mask must also include the anchor.
                if ((!firstPerson
                        || HumanoidPlayerWardrobeLayer.rendersInFirstPerson(anchorName))
                        && mask.includesAnchor(anchorName)) {
                    GeoBone wearableBone =
                            model.getBone(anchorName).orElse(null);
                    ModelPart bodyPart = partFor(getParentModel(), anchorName);
                    if (wearableBone == null || bodyPart == null) continue;
                    submitAnchor(poseStack, renderTasks, packedLight, bodyPart,
                            wearableBone, asset, mask, WARDROBE_ORDER + pieceOrder,
                            ClothCanonicalCoverage.ticket(state, asset, anchorName), idlePose,
                            snapshot.chestHidden());
                    submitted = true;
                }
            }
            pieceOrder++;
        }
        if (!submitted) return;

        HumanoidPlayerRenderer.markWardrobeSubmitted(state);
    }

    /**
     * Captures the pose now but defers emission to the geometry lambda, which the collector calls
     * later.
     */
    private static void submitAnchor(PoseStack poseStack,
            SubmitNodeCollector renderTasks, int packedLight, ModelPart bodyPart,
            GeoBone wearableBone, BleachWearableAssetCatalog.ResolvedAsset asset,
            BleachWearableAssetCatalog.BoneMask mask, int order,
            ClothCanonicalCoverage.Ticket coverage,
            Map<String, WearableIdleAnimation.Transform> idlePose, boolean hideChest) {
        poseStack.pushPose(); try {
            bodyPart.translateAndRotate(poseStack);
            // translateAndRotate moves to the part's pivot and rotates; moving back by the pivot
            // keeps the rotation about that pivot while the wearable bones, which carry their own
            // pivots, start from the model origin. Example: a part at x = -5 moves -5/16, rotates,
            // then moves +5/16 along the rotated axes.
            poseStack.translate(-bodyPart.x * MODEL_UNIT,
                    -bodyPart.y * MODEL_UNIT, -bodyPart.z * MODEL_UNIT);
            // Female is taken from the source model path containing "female", not from the
            // snapshot.
            GarmentTear.Damaged damaged = GarmentTear.damaged(asset.texture(),
                    GarmentTear.geoPath(asset.sourceModel()),
                    asset.sourceModel().getPath().contains("female"),
                    asset.damageStage(), asset.id());

            // The lambda pushes the caller's PoseStack, replaces its top with the collector's
            // matrices, and pops in finally, so the stack is left as found; exceptions are logged
            // instead of escaping the deferred draw.
            SubmitNodeCollector.CustomGeometryRenderer geometry = (matrices, vertices) -> {
                poseStack.pushPose();
                try {
                    poseStack.last().set(matrices);
                    boolean emitted = renderMasked(
                            wearableBone, poseStack, damaged.wrap(vertices), packedLight,
                            mask, false, idlePose, hideChest);
                    ClothCanonicalCoverage.drawn(coverage, emitted);
                } catch (RuntimeException exception) {
                    reportFailure(asset.id(), exception);
                } finally { poseStack.popPose(); }
            };
            renderTasks.order(order).submitCustomGeometry(poseStack,
                    RenderTypes.entityTranslucent(damaged.texture()), geometry);
            // A glow texture submits the same geometry a second time with the eyes render type,
            // one order later.
            if (damaged.glow() != null) {
                renderTasks.order(order + 1).submitCustomGeometry(poseStack,
                        RenderTypes.eyes(damaged.glow()), geometry);
            }
        } finally { poseStack.popPose(); }
    }

    /**
     * Walks the bone tree depth first and returns true if any cube was emitted below. The root
     * gets parentAllowed false, so the mask alone decides whether it draws.
     */
    private static boolean renderMasked(GeoBone bone, PoseStack poseStack,
            VertexConsumer vertexConsumer, int packedLight,
            BleachWearableAssetCatalog.BoneMask mask, boolean parentAllowed,
            Map<String, WearableIdleAnimation.Transform> idlePose, boolean hideChest) {
        // A hidden chest bone drops its whole subtree before anything is pushed, so nothing needs
        // popping.
        if (hideChest && FemaleChestVisibility.isChestBone(bone.name())) return false;
        GarmentTear.bone(bone.name()); poseStack.pushPose(); boolean emitted = false; try {
            WearableIdleAnimation.Transform idle = idlePose.get(bone.name());
            // A sampled idle transform replaces GeckoLib's usual bone matrix setup for this bone.
            if (idle == null) RenderUtil.prepMatrixForBone(poseStack, bone);
            else idle.apply(poseStack, bone);
            boolean allowThis = mask.allows(bone.name(), parentAllowed);
            boolean allowChildren = mask.childParentAllowed(bone.name(), parentAllowed);
            if (allowThis && bone instanceof CuboidGeoBone cuboid) for (GeoCube cube : cuboid.cubes) {
                if (hideChest && FemaleChestVisibility.isChestCube(cube)) continue;
                cube.render(poseStack, vertexConsumer, packedLight,
                        OverlayTexture.NO_OVERLAY, -1); emitted = true;
            }
            // Children are visited even when this bone is masked out, so childParentAllowed can
            // still enable a descendant.
            for (GeoBone child : bone.children()) emitted |= renderMasked(
                    child, poseStack, vertexConsumer, packedLight, mask, allowChildren,
                    idlePose, hideChest);
        } finally { poseStack.popPose(); } return emitted;
    }

    /**
     * Names outside the six anchors give null, which submit treats as a skip.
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
     * Clears the record of logged ids so failures are reported again.
     */
    static void reset() {
        REPORTED_FAILURES.clear();
    }

    private static void reportFailure(String assetId,
            RuntimeException exception) {
        // Set.add returns false for an id already present, which limits logging to once per id.
        if (!REPORTED_FAILURES.add(assetId)) return;
        if (exception == null) BleachcraftMod.LOGGER.warn(
                "Skipping missing wearable model {}", assetId);
        else BleachcraftMod.LOGGER.error(
                "Skipping failed fallback wardrobe geometry {}", assetId, exception);
    }
}
