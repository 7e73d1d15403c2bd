/*
 * Attaches wearable GeckoLib models to the GeckoLib player body during its render pass.
 * addPerBoneRender registers submitAnchor for each anchor bone the default body model has, so
 * submitAnchor runs per anchor. For each visible wearable whose mask includes that anchor, it
 * queues the wearable bone that wearableAnchorName picks. submitWearableBone builds one deferred
 * geometry lambda and routes it through the soul-fade, dissolve, or normal translucent and glow
 * passes. renderMasked walks the bone tree, applying the mask, idle pose, cloth skinning and chest
 * hiding. rendersInFirstPerson is also called by the vanilla compatibility layer.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.geckolib.util.RenderUtil;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.client.garment.GarmentTear;
import net.mcreator.bleachcraft.client.model.player.HumanoidPlayerAnimatable;
import net.mcreator.bleachcraft.client.model.player.HumanoidPlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;

final class HumanoidPlayerWardrobeLayer
        extends GeoRenderLayer<HumanoidPlayerAnimatable, AbstractClientPlayer, HumanoidPlayerGeoRenderState> {
    /**
     * Base order: each wearable gets 10 plus its index in the visible list, and its glow pass one
     * more.
     */
    private static final int WARDROBE_ORDER = 10;
    /**
     * Besides the six limb anchors, rightNormal, rightSmall, leftNormal and leftSmall are anchors
     * of their own, each resolved through wearableAnchorName.
     */
    private static final List<String> ANCHOR_BONES = List.of(
            "bipedHead", "bipedBody",
            "bipedRightArm", "rightNormal", "rightSmall",
            "bipedLeftArm", "leftNormal", "leftSmall",
            "bipedLeftLeg", "bipedRightLeg");

    HumanoidPlayerWardrobeLayer(HumanoidPlayerGeoRenderer renderer) {
        super(renderer);
    }

    @Override
    public void addPerBoneRender(
            RenderPassInfo<HumanoidPlayerGeoRenderState> renderPassInfo,
            BiConsumer<GeoBone, PerBoneRender<HumanoidPlayerGeoRenderState>> consumer) {
        BakedGeoModel body = getDefaultBakedModel(renderPassInfo.renderState());
        HassheinGearDissolve.capture(renderPassInfo, consumer, body);
        // Anchors missing from the body model get no callback, so no wearable can attach there.
        for (String anchorName : ANCHOR_BONES) {
            body.getBone(anchorName).ifPresent(anchor ->
                    consumer.accept(anchor, HumanoidPlayerWardrobeLayer::submitAnchor));
        }
    }

    private static void submitAnchor(
            RenderPassInfo<HumanoidPlayerGeoRenderState> pass,
            GeoBone attachmentBone,
            SubmitNodeCollector renderTasks) {
        HumanoidPlayerRenderSnapshot snapshot =
                pass.renderState().getGeckolibData(HumanoidPlayerModel.APPEARANCE);
        // && binds tighter than ||, so the first-person test skips only anchors that
        // rendersInFirstPerson rejects.
        if (snapshot == null || pass.renderState().isInvisible
                || !snapshot.hasRenderableWardrobe()
                || pass.renderState().firstPerson()
                && !rendersInFirstPerson(attachmentBone.name())) return;

        List<HumanoidPlayerRenderSnapshot.WearableState> visible =
                snapshot.renderableWearables();
        // Incremented once for every wearable, skipped or not, so a wearable keeps the same order
        // at every anchor.
        int pieceOrder = 0;
        for (HumanoidPlayerRenderSnapshot.WearableState wearable : visible) {
            // Wearables listed in the render state's clothReplacements are left to the cloth path.
            if (pass.renderState().clothReplacements.contains(wearable.id())) {
                pieceOrder++; continue;
            }
            BleachWearableAssetCatalog.ResolvedAsset asset =
                    BleachWearableAssetCatalog.resolve(
                            wearable.id(), snapshot.female(),
                            wearable.damageStage());
            BleachWearableAssetCatalog.BoneMask mask =
                    BleachWearableAssetCatalog.effectiveMask(asset, visible);
            // A wearable whose mask leaves out this anchor adds nothing here but may still draw
            // when other anchors run.
            if (asset == null || !mask.includesAnchor(attachmentBone.name())) {
                pieceOrder++; continue;
            }
            BakedGeoModel model = GeckoLibResources.getBakedModels()
                    .getModel(asset.runtimeModel());
            // A placeholder model is skipped here without logging.
            if (model.isMissingno()) {
                pieceOrder++; continue;
            }
            int order = WARDROBE_ORDER + pieceOrder;
            // Map the body anchor to the bone the wearable model actually provides.
            String wearableAnchor = wearableAnchorName(
                    attachmentBone.name(), name -> model.getBone(name).isPresent());
            if (wearableAnchor != null) {
                model.getBone(wearableAnchor).ifPresent(wearableBone ->
                        submitWearableBone(
                                pass, renderTasks, attachmentBone, wearableBone, asset, mask,
                                order, WearableIdleAnimation.sample(asset.id(), model,
                                        pass.renderState()), snapshot.chestHidden()));
            }
            pieceOrder++;
        }
    }

    private static void submitWearableBone(
            RenderPassInfo<HumanoidPlayerGeoRenderState> pass,
            SubmitNodeCollector renderTasks,
            GeoBone attachmentBone,
            GeoBone wearableBone,
            BleachWearableAssetCatalog.ResolvedAsset asset,
            BleachWearableAssetCatalog.BoneMask mask,
            int order,
            Map<String, WearableIdleAnimation.Transform> idlePose,
            boolean hideChest) {
        // Everything that reads the render state is resolved now: coverage ticket, cloth pose for
        // this model's name, soul alpha and damaged texture. The lambda below only draws.
        ClothCanonicalCoverage.Ticket coverage = ClothCanonicalCoverage.ticket(
                pass.renderState(), asset, attachmentBone.name());
        HairPhysics.ModelPose cloth = pass.renderState().garmentPose
                .forModel(GarmentPhysics.modelName(asset.runtimeModel().getPath()));
        float soul = LostSoulLook.alpha(pass.renderState());
        HumanoidPlayerRenderSnapshot appearance = pass.renderState()
                .getGeckolibData(HumanoidPlayerModel.APPEARANCE);
        GarmentTear.Damaged damaged = GarmentTear.damaged(asset.texture(),
                GarmentTear.geoPath(asset.sourceModel()),
                appearance != null && appearance.female(),
                asset.damageStage(), asset.id());
        // Pushes the pass PoseStack, replaces its top with the collector's matrices, and pops
        // before returning whether anything was emitted.
        WearableGeometry geometry = (matrices, vertices) -> {
            PoseStack poseStack = pass.poseStack();
            poseStack.pushPose();
            poseStack.last().set(matrices);
            // Steps back out of the body anchor's pivot, since the wearable bone's own matrix
            // setup applies its pivot again.
            attachmentBone.translateAwayFromPivotPoint(poseStack);
            // When the wearable arm parent is drawn at its own anchor, its split children are left
            // out because they attach at their own anchors. For example, at bipedRightArm a child
            // rightNormal is skipped and is drawn when the rightNormal anchor runs.
            boolean splitAnimatedArmChildren =
                    attachmentBone.name().equals(wearableBone.name())
                            && isArmParent(attachmentBone.name());
            boolean emitted = renderMasked(wearableBone, pass,
                    LostSoulLook.fade(damaged.wrap(vertices), soul), mask, false,
                    splitAnimatedArmChildren, wearableBone.name(), idlePose, hideChest, cloth);
            poseStack.popPose();
            return emitted;
        };
        // When the soul alpha counts as faded, the same geometry first goes to
        // LostSoulLook.submitDepth, ahead of the colour pass.
        if (LostSoulLook.faded(soul)) LostSoulLook.submitDepth(
                renderTasks, pass.poseStack(), damaged.texture(), geometry::render);
        // If the dissolve path takes the draw, it records coverage itself and the normal passes
        // below are skipped.
        if (HassheinGearDissolve.submit(pass.renderState(), renderTasks.order(order),
                pass.poseStack(), damaged.texture(), (matrices, vertices) ->
                        ClothCanonicalCoverage.drawn(coverage, geometry.render(matrices, vertices)),
                pass.cameraState().pos)) return;
        // Faded pieces use LostSoulLook's colour type instead of entityTranslucent; this pass
        // records coverage.
        renderTasks.order(order).submitCustomGeometry(pass.poseStack(),
                LostSoulLook.faded(soul) ? LostSoulLook.colour(damaged.texture())
                        : RenderTypes.entityTranslucent(damaged.texture()),
                (matrices, vertices) -> ClothCanonicalCoverage.drawn(
                        coverage, geometry.render(matrices, vertices)));
        // The glow pass runs only when not faded and records no coverage.
        if (damaged.glow() != null && !LostSoulLook.faded(soul)) {
            renderTasks.order(order + 1).submitCustomGeometry(pass.poseStack(),
                    RenderTypes.eyes(damaged.glow()),
                    (matrices, vertices) -> geometry.render(matrices, vertices));
        }
    }

    /**
     * Depth-first walk that returns true if any cube in the subtree was emitted. The root gets
     * parentAllowed false, so only the mask decides whether it draws.
     */
    private static boolean renderMasked(GeoBone bone,
            RenderPassInfo<HumanoidPlayerGeoRenderState> pass,
            VertexConsumer vertexConsumer,
            BleachWearableAssetCatalog.BoneMask mask,
            boolean parentAllowed,
            boolean splitAnimatedArmChildren,
            String splitParent,
            Map<String, WearableIdleAnimation.Transform> idlePose,
            boolean hideChest,
            HairPhysics.ModelPose cloth) {
        if (hideChest && FemaleChestVisibility.isChestBone(bone.name())) return false;
        GarmentTear.bone(bone.name());
        PoseStack poseStack = pass.poseStack();
        poseStack.pushPose();
        WearableIdleAnimation.Transform idle = idlePose.get(bone.name());
        if (idle == null) {
            // Without an idle transform, GeckoLib prepares the bone matrix and updates its
            // listeners for this pass.
            RenderUtil.prepMatrixForBoneAndUpdateListeners(poseStack, bone, pass);
        } else {
            idle.apply(poseStack, bone);
        }
        boolean allowThis = mask.allows(bone.name(), parentAllowed);
        boolean allowChildren = mask.childParentAllowed(bone.name(), parentAllowed);
        boolean emitted = false;

        // A cloth deformer is used only for an allowed bone; it draws skinned and, when the chest
        // is hidden, filters chest cubes by predicate.
        HairPhysics.Deformer bent = allowThis
                ? cloth.skins().get(bone.name()) : null;
        if (bent != null) {
            emitted = HairPhysics.renderSkinned(bone, bent, poseStack,
                    vertexConsumer, pass.packedLight(), pass.packedOverlay(), -1,
                    hideChest ? FemaleChestVisibility::isChestCube : null);
        } else if (allowThis && hideChest) {
            emitted = FemaleChestVisibility.renderCubes(bone, poseStack,
                    vertexConsumer, pass.packedLight(), pass.packedOverlay(), -1);
        } else if (allowThis) {
            bone.render(pass, poseStack, vertexConsumer,
                    pass.packedLight(), pass.packedOverlay(), -1);
            if (bone instanceof CuboidGeoBone cuboid
                    && (cuboid.frameSnapshot == null
                    || !cuboid.frameSnapshot.isHidden())) {
                // bone.render reports nothing, so emission is inferred. It is true only if the
                // cuboid has at least one cube and no frame snapshot marks it hidden; a non-cuboid
                // bone counts as not emitted.
                for (GeoCube ignored : cuboid.cubes) emitted = true;
            }
        }

        for (GeoBone child : bone.children()) {
            // splitParent stays the top wearable bone's name at every depth, so a matching split
            // child is skipped wherever it sits.
            if (splitAnimatedArmChildren && isAnimatedArmChild(splitParent, child.name())) continue;
            // Children are walked even when this bone is masked out, and inherit allowChildren.
            emitted |= renderMasked(child, pass, vertexConsumer, mask, allowChildren,
                    splitAnimatedArmChildren, splitParent, idlePose, hideChest, cloth);
        }
        poseStack.popPose();
        return emitted;
    }

    private static boolean isArmParent(String boneName) {
        return "bipedRightArm".equals(boneName) || "bipedLeftArm".equals(boneName);
    }

    private static boolean isAnimatedArmChild(String parentName, String childName) {
        // Only the two arm parents have split children; any other parent name returns false.
        return switch (parentName) {
            case "bipedRightArm" -> "rightNormal".equals(childName) || "rightSmall".equals(childName);
            case "bipedLeftArm" -> "leftNormal".equals(childName) || "leftSmall".equals(childName);
            default -> false;
        };
    }

    /**
     * Geometry callback that reports whether cubes were emitted, so callers can pass the result to
     * ClothCanonicalCoverage.drawn.
     */
    @FunctionalInterface
    private interface WearableGeometry {
        boolean render(PoseStack.Pose matrices, VertexConsumer vertices);
    }

    // Every anchor except the head is drawn in first person.
    static boolean rendersInFirstPerson(String anchorName) {
        // bipedHead and any unknown name fall to default and return false.
        return switch (anchorName) {
            case "bipedBody", "bipedRightArm", "rightNormal", "rightSmall",
                    "bipedLeftArm", "leftNormal", "leftSmall" -> true;
            case "bipedLeftLeg", "bipedRightLeg" -> true;
            default -> false;
        };
    }

    // True if the mask includes at least one anchor that is drawn in first person.
    static boolean maskRendersInFirstPerson(
            BleachWearableAssetCatalog.BoneMask mask) {
        // A null mask returns false; only the ten names in ANCHOR_BONES are checked.
        return mask != null && ANCHOR_BONES.stream().anyMatch(anchor ->
                rendersInFirstPerson(anchor) && mask.includesAnchor(anchor));
    }

    // Picks the wearable bone to attach at the given body anchor, or null if the model has none.
    // An arm parent is only used directly when the model also has a split arm child; otherwise
    // the normal arm anchor falls back to the parent bone.
    static String wearableAnchorName(
            String bodyAnchor, Predicate<String> hasWearableBone) {
        // Example with a model holding bipedRightArm and rightNormal: bipedRightArm maps to
        // itself, rightNormal to rightNormal, and rightSmall to null. With only bipedRightArm:
        // that anchor gets null and rightNormal falls back to bipedRightArm, so the whole arm
        // draws once.
        return switch (bodyAnchor) {
            case "bipedRightArm" -> hasWearableBone.test("bipedRightArm")
                    && (hasWearableBone.test("rightNormal") || hasWearableBone.test("rightSmall"))
                    ? "bipedRightArm" : null;
            case "rightNormal" -> hasWearableBone.test("rightNormal") ? "rightNormal"
                    : (!hasWearableBone.test("rightSmall")
                            && hasWearableBone.test("bipedRightArm")
                    ? "bipedRightArm" : null);
            case "rightSmall" -> hasWearableBone.test("rightSmall") ? "rightSmall" : null;
            case "bipedLeftArm" -> hasWearableBone.test("bipedLeftArm")
                    && (hasWearableBone.test("leftNormal") || hasWearableBone.test("leftSmall"))
                    ? "bipedLeftArm" : null;
            case "leftNormal" -> hasWearableBone.test("leftNormal") ? "leftNormal"
                    : (!hasWearableBone.test("leftSmall")
                            && hasWearableBone.test("bipedLeftArm")
                    ? "bipedLeftArm" : null);
            case "leftSmall" -> hasWearableBone.test("leftSmall") ? "leftSmall" : null;
            // Head, body and legs map to the bone of the same name when the model has it.
            default -> hasWearableBone.test(bodyAnchor) ? bodyAnchor : null;
        };
    }

}
