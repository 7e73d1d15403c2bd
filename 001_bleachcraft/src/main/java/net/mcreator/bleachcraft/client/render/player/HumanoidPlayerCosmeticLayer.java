/*
 * Draws a player's head cosmetics (up to two hair layers, mouth, eyes, markings and an iris glow)
 * by hooking a per-bone render onto the GeckoLib head bone. Each face feature uses a mesh from
 * FaceMeshResources when one is loaded, and otherwise falls back to a baked GeckoLib overlay model
 * submitted as custom geometry. Overlay bones are walked recursively, and each one is tinted
 * through resolveTintMode from the appearance snapshot. Hair also passes through the strand
 * physics pose, the headwear clip cutter and the gear-damage texture wrapper. Hair draws and
 * face-mesh draws are also recorded on the render state so later passes can draw them again.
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
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.client.garment.GarmentTear;
import net.mcreator.bleachcraft.client.model.player.HumanoidPlayerAnimatable;
import net.mcreator.bleachcraft.client.model.player.HumanoidPlayerModel;
import net.mcreator.bleachcraft.gear.GearDamageState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

final class HumanoidPlayerCosmeticLayer extends GeoRenderLayer<HumanoidPlayerAnimatable, AbstractClientPlayer,
        HumanoidPlayerGeoRenderState> {
    /**
     * Ranks passed to renderTasks.order: hair 20 (a second hair layer uses 21), mouth 22, eyes 24,
     * markings 26 and iris glow 28.
     */
    private static final int HAIR_ORDER = 20;
    private static final int EYE_ORDER = 24;
    private static final int MARKING_ORDER = 26;
    private static final int EYE_GLOW_ORDER = 28;
    private static final int MOUTH_ORDER = 22;
    /**
     * Packed light used for the iris glow in place of the pass's packedLight, so the glow does not
     * follow world lighting.
     */
    private static final int FULL_BRIGHT = 15728880;
    private static final int EYE_GLOW_ALPHA = 209;

    HumanoidPlayerCosmeticLayer(HumanoidPlayerGeoRenderer renderer) {
        super(renderer);
    }

    @Override
    public void addPerBoneRender(RenderPassInfo<HumanoidPlayerGeoRenderState> renderPassInfo,
                                 BiConsumer<GeoBone, PerBoneRender<HumanoidPlayerGeoRenderState>> collector) {
        // Only registers when the default baked model has a bone named bipedHead; without it, no
        // head cosmetics are drawn at all.
        getDefaultBakedModel(renderPassInfo.renderState()).getBone("bipedHead").ifPresent(head ->
                collector.accept(head, (pass, bone, tasks) -> submitHeadCosmetics(pass, bone, tasks)));
    }

    private void submitHeadCosmetics(RenderPassInfo<HumanoidPlayerGeoRenderState> pass,
            GeoBone attachmentBone, SubmitNodeCollector renderTasks) {
        // Cosmetics are skipped in first person and for invisible players, and also when the
        // render state carries no appearance snapshot.
        if (pass.renderState().firstPerson() || pass.renderState().isInvisible) {
            return;
        }

        HumanoidPlayerRenderSnapshot appearance = pass.renderState().getGeckolibData(HumanoidPlayerModel.APPEARANCE);
        if (appearance == null) {
            return;
        }

        PoseStack poseStack = pass.poseStack();
        // The try/finally pops the pose even if a submit throws, so the shared pass pose stack
        // stays balanced for the rest of the render.
        poseStack.pushPose();
        try {
            // The overlay models' own head roots are drawn without their transform (see
            // renderWithoutDuplicateHeadTransform), so the head bone placement comes from here
            // only once.
            attachmentBone.translateAwayFromPivotPoint(poseStack);

            submitOverlay(pass, renderTasks, HumanoidPlayerAssetCatalog.HAIR.get(appearance.hairType()),
                    new OverlayStyle(OverlayKind.HAIR, appearance.hairType(), appearance.hairColor(),
                            appearance.eyeColor(), appearance.skinColor(),
                            strands(pass, appearance.hairType()),
                            clip(appearance, appearance.hairType())),
                    HAIR_ORDER, 0.0f);
            // A negative second hair type means there is no second layer.
            if (appearance.hairType2() >= 0) {
                submitOverlay(pass, renderTasks, HumanoidPlayerAssetCatalog.HAIR.get(appearance.hairType2()),
                        new OverlayStyle(OverlayKind.HAIR, appearance.hairType2(), appearance.hairColor2(),
                                appearance.eyeColor(), appearance.skinColor(),
                                strands(pass, appearance.hairType2()),
                                clip(appearance, appearance.hairType2())),
                        HAIR_ORDER + 1, 0.0f);
            }

            // One snapshot is taken so that the face, eyes and markings are all resolved from the
            // same map of loaded meshes.
            Map<String, FaceMeshResources.LoadedMesh> meshSnapshot = FaceMeshResources.snapshot();
            FaceMeshResources.LoadedMesh faceMesh = FaceMeshResources.face(meshSnapshot, appearance.mouthType());
            FaceMeshResources.LoadedMesh eyeMesh = FaceMeshResources.eyes(meshSnapshot, appearance.eyeType());
            // The lost-soul alpha is computed once here and shared by every face-mesh submit.
            float soul = LostSoulLook.alpha(pass.renderState());
            if (faceMesh != null) {
                FaceMeshRenderer.submitFace(faceMesh, poseStack, renderTasks, pass.packedLight(), pass.packedOverlay(), soul);
                // The face mesh draw is recorded with zero vertical offset, alongside the direct
                // submit above.
                pass.renderState().faceDraws.add(FaceMeshRenderer.FaceDraw.of(faceMesh.texture(), poseStack,
                        faceMesh.parts().face(), 0.0f));
            } else {
                submitOverlay(pass, renderTasks, HumanoidPlayerAssetCatalog.MOUTHS.get(appearance.mouthType()),
                        new OverlayStyle(OverlayKind.MOUTH, -1, appearance.hairColor(), appearance.eyeColor(),
                                appearance.skinColor()),
                        MOUTH_ORDER, 0.0f);
            }
            if (eyeMesh != null) {
                FaceMeshRenderer.submitEyes(eyeMesh, poseStack, renderTasks,
                        appearance.hairColor(), appearance.eyeColor(), pass.renderState().cosmeticReiatsuColor,
                        -(1.0f - appearance.eyeHeight()) * 0.5f, pass.packedLight(), pass.packedOverlay(), soul);
                // The offset scales with eye height: eyeHeight 0.6 gives -(0.4)*0.5 = -0.2, and
                // eyeHeight 1.0 gives 0, which leaves the eyes unshifted.
                float eyeOffset = -(1.0f - appearance.eyeHeight()) * 0.5f;
                pass.renderState().faceDraws.add(FaceMeshRenderer.FaceDraw.of(eyeMesh.texture(), poseStack,
                        eyeMesh.parts().shadedEyes(), eyeOffset));
                pass.renderState().faceDraws.add(FaceMeshRenderer.FaceDraw.of(eyeMesh.texture(), poseStack,
                        eyeMesh.parts().irises(), eyeOffset));
            } else {
                submitOverlay(pass, renderTasks, HumanoidPlayerAssetCatalog.EYES.get(appearance.eyeType()),
                        new OverlayStyle(OverlayKind.EYE, -1, appearance.hairColor(), appearance.eyeColor(),
                                appearance.skinColor()),
                        EYE_ORDER, -(1.0f - appearance.eyeHeight()) * 0.5f);
            }
            if (appearance.markingType() >= 0) {
                // The catalog entry is fetched even when a mesh exists, because it is only
                // consulted when the mesh is null; a disabled entry then draws nothing.
                FaceMeshResources.LoadedMesh markingMesh = FaceMeshResources.markings(meshSnapshot, appearance.markingType());
                HumanoidPlayerAssetCatalog.MarkingAsset marking = HumanoidPlayerAssetCatalog.MARKINGS.get(appearance.markingType());
                if (markingMesh != null) {
                    FaceMeshRenderer.submitMarkings(markingMesh, poseStack, renderTasks, appearance.skinColor(),
                            pass.renderState().cosmeticReiatsuColor,
                            -(1.0f - appearance.markingSize()) * 0.5f, pass.packedLight(), pass.packedOverlay(), soul);
                    pass.renderState().faceDraws.add(FaceMeshRenderer.FaceDraw.of(markingMesh.texture(), poseStack,
                            markingMesh.parts().markings(), -(1.0f - appearance.markingSize()) * 0.5f));
                } else if (marking.enabled()) {
                    // When a marking is set to tint with skin, resolveTintMode gives it the skin
                    // colour; otherwise it stays untinted.
                    OverlayKind kind = marking.tintWithSkin() ? OverlayKind.SKIN_MARKING : OverlayKind.MARKING;
                    submitOverlay(pass, renderTasks, marking.overlay(),
                            new OverlayStyle(kind, -1, appearance.hairColor(), appearance.eyeColor(), appearance.skinColor()),
                            MARKING_ORDER, -(1.0f - appearance.markingSize()) * 0.5f);
                }
            }
            // The glow is only submitted for overlay eyes, since the eye-mesh path receives the
            // eye and reiatsu colours itself.
            if (eyeMesh == null) {
                submitIrisGlow(pass, renderTasks, HumanoidPlayerAssetCatalog.EYES.get(appearance.eyeType()),
                        appearance.eyeColor(), EYE_GLOW_ORDER, -(1.0f - appearance.eyeHeight()) * 0.5f);
            }
        } finally {
            poseStack.popPose();
        }
    }

    /**
     * The key is the runtime model path after its last '/'. For example, "geo/hair/long.geo.json"
     * gives "long.geo.json", and a path with no '/' is used whole because lastIndexOf returns -1.
     */
    private static HairClip.Clip clip(HumanoidPlayerRenderSnapshot appearance, int hairType) {
        String path = HumanoidPlayerAssetCatalog.HAIR.get(hairType).runtimeModel().getPath();
        return HairPhysics.headwearClip(appearance, path.substring(path.lastIndexOf('/') + 1));
    }

    /**
     * Looks up this frame's strand pose for the hair model, keyed by the same file name as clip.
     */
    private static HairPhysics.ModelPose strands(RenderPassInfo<HumanoidPlayerGeoRenderState> pass, int hairType) {
        String path = HumanoidPlayerAssetCatalog.HAIR.get(hairType).runtimeModel().getPath();
        return pass.renderState().hairPose.forModel(path.substring(path.lastIndexOf('/') + 1));
    }

    private static void submitIrisGlow(RenderPassInfo<HumanoidPlayerGeoRenderState> pass,
            SubmitNodeCollector renderTasks, HumanoidPlayerAssetCatalog.OverlayAsset asset, int eyeColor, int order,
            float yOffset) {
        // A missing baked model means the glow is skipped rather than drawn with a placeholder.
        var model = GeckoLibResources.getBakedModels().getModel(asset.runtimeModel());
        if (model.isMissingno()) {
            return;
        }
        // Keeps the eye colour's RGB, forces the alpha byte to 0xD1, and then lets
        // LostSoulLook.fade scale it by the lost-soul alpha.
        int glowColor = LostSoulLook.fade(0xD1000000 | (eyeColor & 0x00FFFFFF), LostSoulLook.alpha(pass.renderState()));
        renderTasks.order(order).submitCustomGeometry(pass.poseStack(), RenderTypes.eyes(asset.texture()),
                (pose, vertexConsumer) -> {
                    // Inside the callback the pose stack is reset to the pose handed back by the
                    // collector, because the callback runs after submitHeadCosmetics has already
                    // popped its own pose.
                    PoseStack poseStack = pass.poseStack();
                    poseStack.pushPose();
                    poseStack.last().set(pose);
                    if (yOffset != 0.0f) {
                        poseStack.translate(0.0f, yOffset, 0.0f);
                    }
                    if (asset.rootBone() != null) {
                        model.getBone(asset.rootBone()).ifPresent(bone -> renderIrisOnly(bone, pass, vertexConsumer, glowColor, false));
                    } else {
                        for (GeoBone root : model.topLevelBones()) {
                            // Head roots are not prepared as bones, only their children, which
                            // matches renderWithoutDuplicateHeadTransform for the coloured
                            // overlay.
                            if (isHeadRoot(root.name())) {
                                for (GeoBone child : root.children()) {
                                    renderIrisOnly(child, pass, vertexConsumer, glowColor, false);
                                }
                            } else {
                                renderIrisOnly(root, pass, vertexConsumer, glowColor, false);
                            }
                        }
                    }
                    poseStack.popPose();
                });
    }

    /**
     * Returns the hair texture singed by the player's hair gear damage once it reaches
     * stage 4 or higher; otherwise the texture is used untouched.
     */
    private static GarmentTear.Damaged singed(RenderPassInfo<HumanoidPlayerGeoRenderState> pass,
            HumanoidPlayerAssetCatalog.OverlayAsset asset) {
        HumanoidPlayerRenderSnapshot appearance =
                pass.renderState().getGeckolibData(HumanoidPlayerModel.APPEARANCE);
        ClientLevel level = Minecraft.getInstance().level;
        // The undamaged result is built first and serves as the fallback for every early return
        // below.
        GarmentTear.Damaged plain = GarmentTear.damaged(asset.texture(), null, false, 0, null);
        if (appearance == null || level == null) {
            return plain;
        }
        // The appearance snapshot only carries an entity id, so the live Player is looked up in
        // the client level. If the lookup fails or finds a non-player, the plain texture is
        // returned.
        if (!(level.getEntity(appearance.entityId()) instanceof Player player)) {
            return plain;
        }
        BleachcraftModVariables.PlayerVariables variables =
                BleachcraftModVariables.get(player);
        int code = variables == null
                ? 0 : GearDamageState.getCode(variables.GearDamageStages, "hair");
        if (code < 4) {
            return plain;
        }
        // The low two bits of the code are cleared before it is passed on. For example, code 6
        // becomes 4 and code 7 becomes 4.
        return GarmentTear.damaged(asset.texture(), GarmentTear.geoPath(asset.model()),
                appearance.female(), code & ~0b11, "hair");
    }

    private static void submitOverlay(RenderPassInfo<HumanoidPlayerGeoRenderState> pass,
            SubmitNodeCollector renderTasks, HumanoidPlayerAssetCatalog.OverlayAsset asset, OverlayStyle style, int order,
            float yOffset) {
        // A missing model aborts the whole overlay, including the hair-draw record below.
        var model = GeckoLibResources.getBakedModels().getModel(asset.runtimeModel());
        if (model.isMissingno()) {
            return;
        }
        // Faded lost souls go through their own submit path.
        float soul = LostSoulLook.alpha(pass.renderState());
        // Only hair goes through the gear-damage lookup; every other kind gets an undamaged
        // wrapper for its own texture.
        GarmentTear.Damaged damaged = style.kind() == OverlayKind.HAIR
                ? singed(pass, asset)
                : GarmentTear.damaged(asset.texture(), null, false, 0, null);
        Identifier texture = damaged.texture();
        if (LostSoulLook.faded(soul)) {
            LostSoulLook.submit(renderTasks, order, pass.poseStack(), texture, soul,
                    (pose, vertexConsumer) -> drawOverlay(pass, model, asset, style, yOffset, pose, vertexConsumer, damaged));
        } else {
            // The same drawOverlay callback is used for both the translucent pass and the optional
            // glow pass, so the two layers share the same geometry.
            renderTasks.order(order).submitCustomGeometry(pass.poseStack(), RenderTypes.entityTranslucent(texture),
                    (pose, vertexConsumer) -> drawOverlay(pass, model, asset, style, yOffset, pose, vertexConsumer, damaged));

            // A damaged texture may bring a separate emissive glow pass.
            if (damaged.glow() != null) {
                renderTasks.order(order).submitCustomGeometry(pass.poseStack(), RenderTypes.eyes(damaged.glow()),
                        (pose, vertexConsumer) -> drawOverlay(pass, model, asset, style, yOffset, pose, vertexConsumer, damaged));
            }
        }
        if (style.kind() == OverlayKind.HAIR) {
            // The pose is copied so that later push and pop calls on the shared stack cannot
            // change the recorded pose before it is replayed.
            pass.renderState().hairDraws.add(new HairDraw(model, asset, style, yOffset,
                    pass.poseStack().last().copy()));
        }
    }

    /** A recorded hair draw that can be replayed later. */
    record HairDraw(BakedGeoModel model,
            HumanoidPlayerAssetCatalog.OverlayAsset asset,
            OverlayStyle style, float yOffset, PoseStack.Pose pose) {
        /**
         * Replay passes null for the damage, so replayed hair draws only go through the clip
         * cutter and skip the damage texture wrapper.
         */
        void replay(RenderPassInfo<HumanoidPlayerGeoRenderState> pass, VertexConsumer vertexConsumer) {
            HumanoidPlayerCosmeticLayer.drawOverlay(pass, model, asset, style, yOffset, pose, vertexConsumer, null);
        }
    }

    private static void drawOverlay(RenderPassInfo<HumanoidPlayerGeoRenderState> pass,
                                    BakedGeoModel model,
                                    HumanoidPlayerAssetCatalog.OverlayAsset asset,
                                    OverlayStyle style,
                                    float yOffset,
                                    PoseStack.Pose pose,
                                    VertexConsumer vertexConsumer,
                                    GarmentTear.Damaged damaged) {
        PoseStack poseStack = pass.poseStack();
        poseStack.pushPose();
        // Restores the pose captured at submit time, because the collector runs this after the
        // head pass has popped its pose.
        poseStack.last().set(pose);
        // Wrap the consumer with the headwear clip and the damage, when present.
        HairClip.Cutter cutter = style.clip() == null ? null
                : HairClip.cutter(vertexConsumer, pose.pose(), style.clip());
        VertexConsumer cut = cutter == null ? vertexConsumer : cutter;
        // The damage wrapper sits outside the cutter. renderBone and renderCubes use
        // GarmentTear.unwrap and rewrap to reach the cutter underneath it.
        VertexConsumer consumer = damaged == null ? cut : damaged.wrap(cut);
        if (yOffset != 0.0f) {
            poseStack.translate(0.0f, yOffset, 0.0f);
        }
        if (asset.rootBone() != null) {
            model.getBone(asset.rootBone()).ifPresent(bone -> renderBone(bone, pass, consumer, style,
                    TintMode.DEFAULT));
        } else {
            renderWithoutDuplicateHeadTransform(model, pass, consumer, style);
        }
        // flush runs after every bone is emitted, so whatever the cutter still holds is passed on
        // before the pose is popped.
        if (cutter != null) {
            cutter.flush();
        }
        poseStack.popPose();
    }

    /**
     * Non-head top-level bones are prepared and rendered normally, while head roots only
     * contribute their cubes and children (see below).
     */
    private static void renderWithoutDuplicateHeadTransform(BakedGeoModel model,
                                                            RenderPassInfo<HumanoidPlayerGeoRenderState> pass,
                                                            VertexConsumer vertexConsumer,
                                                            OverlayStyle style) {
        List<GeoBone> roots = List.of(model.topLevelBones());
        for (GeoBone root : roots) {
            if (isHeadRoot(root.name())) {
                renderHeadRootContentsWithoutTransform(root, pass, vertexConsumer, style);
            } else {
                renderBone(root, pass, vertexConsumer, style, TintMode.DEFAULT);
            }
        }
    }

    private static void renderHeadRootContentsWithoutTransform(GeoBone root,
                                                               RenderPassInfo<HumanoidPlayerGeoRenderState> pass,
                                                               VertexConsumer vertexConsumer,
                                                               OverlayStyle style) {
        // The head root's cubes are drawn at the current pose without preparing the bone's own
        // matrix.
        TintMode rootMode = resolveTintMode(style, TintMode.DEFAULT, root.name());
        renderCubes(root, pass, pass.poseStack(), vertexConsumer, colorFor(style, rootMode));
        for (GeoBone child : root.children()) {
            // Children start again from DEFAULT rather than inheriting rootMode, so each child's
            // tint is resolved from its own name.
            renderBone(child, pass, vertexConsumer, style, TintMode.DEFAULT);
        }
    }

    private static void renderBone(GeoBone bone,
                                   RenderPassInfo<HumanoidPlayerGeoRenderState> pass,
                                   VertexConsumer vertexConsumer,
                                   OverlayStyle style,
                                   TintMode inheritedMode) {
        // A bone hidden by the strand pose or by the clip is skipped along with its entire
        // subtree.
        if (style.strands().hidden().contains(bone.name())
                || style.clip() != null && style.clip().hide().contains(bone.name())) {
            return;
        }
        GarmentTear.bone(bone.name());
        // Bones the clip keeps bypass the cutter but stay under the damage wrapper.
        if (GarmentTear.unwrap(vertexConsumer) instanceof HairClip.Cutter cutter
                && cutter.clip().keep().contains(bone.name())) {
            cutter.flush();
            vertexConsumer = GarmentTear.rewrap(vertexConsumer, cutter.target());
        }
        PoseStack poseStack = pass.poseStack();
        poseStack.pushPose();
        // Strand physics is applied before the bone's own matrix preparation, so the physics
        // transform sits under the bone's transform.
        HairPhysics.apply(poseStack, bone, style.strands());
        RenderUtil.prepMatrixForBoneAndUpdateListeners(poseStack, bone, pass);
        TintMode mode = resolveTintMode(style, inheritedMode, bone.name());

        // A bone with a deformer in the strand pose is drawn as skinned geometry in place of its
        // cubes; its children are still visited normally.
        HairPhysics.Deformer skin = style.strands().skins().get(bone.name());
        if (skin != null) {
            HairPhysics.renderSkinned(bone, skin, poseStack, vertexConsumer,
                    pass.packedLight(), pass.packedOverlay(), colorFor(style, mode));
        } else {
            renderCubes(bone, pass, poseStack, vertexConsumer, colorFor(style, mode));
        }

        for (GeoBone child : bone.children()) {
            // Children get this bone's resolved mode, so once a subtree is tinted or untinted,
            // that choice carries down (see resolveTintMode).
            renderBone(child, pass, vertexConsumer, style, mode);
        }
        poseStack.popPose();
    }

    /**
     * Under a clip cutter, renders a cuboid bone cube by cube so each cube can be
     * marked as a shell and individually kept from clipping; otherwise renders the
     * bone as a whole.
     */
    private static void renderCubes(GeoBone bone, RenderPassInfo<HumanoidPlayerGeoRenderState> pass,
                                    PoseStack poseStack, VertexConsumer vertexConsumer, int colour) {
        if (GarmentTear.unwrap(vertexConsumer) instanceof HairClip.Cutter cutter
                && bone instanceof CuboidGeoBone cuboid) {
            // A cuboid bone hidden in its frame snapshot draws nothing on this path.
            if (cuboid.frameSnapshot != null && cuboid.frameSnapshot.isHidden()) {
                return;
            }
            int index = 0;
            for (GeoCube cube : cuboid.cubes) {
                // Individual cubes are kept by a "bone#index" entry in the clip, counting from 0
                // in cube order; for example, "bangs#2" keeps the third cube of bangs.
                boolean kept = cutter.clip().keep().contains(bone.name() + "#" + index++);
                // The shell flag is set from the cube's size before its vertices reach the cutter,
                // and it is reset to false after the loop so later bones start clear.
                cutter.shell(HairClip.isShell((float) cube.size().x, (float) cube.size().y, (float) cube.size().z));
                poseStack.pushPose();
                cube.render(poseStack,
                        kept ? GarmentTear.rewrap(vertexConsumer, cutter.target()) : vertexConsumer,
                        pass.packedLight(), pass.packedOverlay(), colour);
                poseStack.popPose();
            }
            cutter.shell(false);
            return;
        }
        bone.render(pass, poseStack, vertexConsumer, pass.packedLight(), pass.packedOverlay(), colour);
    }

    private static void renderIrisOnly(GeoBone bone,
                                       RenderPassInfo<HumanoidPlayerGeoRenderState> pass,
                                       VertexConsumer vertexConsumer,
                                       int color,
                                       boolean insideIris) {
        PoseStack poseStack = pass.poseStack();
        poseStack.pushPose();
        RenderUtil.prepMatrixForBoneAndUpdateListeners(poseStack, bone, pass);
        // Once a bone's name matches the iris pattern, all of its descendants are drawn. Bones
        // outside such a subtree are only traversed, so their transforms still reach nested
        // irises.
        boolean renderThisSubtree = insideIris || isEyeIrisBone(bone.name());
        if (renderThisSubtree) {
            bone.render(pass, poseStack, vertexConsumer, FULL_BRIGHT, pass.packedOverlay(), color);
        }
        for (GeoBone child : bone.children()) {
            renderIrisOnly(child, pass, vertexConsumer, color, renderThisSubtree);
        }
        poseStack.popPose();
    }

    /**
     * An inherited mode other than DEFAULT wins, but an untinted eye group lets nested eyebrow and
     * iris bones resolve their own names. Otherwise the kind decides: eyes tint
     * eyebrows with the hair colour and irises with the eye colour, mouths and plain markings stay
     * untinted, skin markings take the skin colour, and hair takes the hair colour unless the bone
     * is a listed accessory.
     */
    private static TintMode resolveTintMode(OverlayStyle style, TintMode inherited, String boneName) {
        // Example: for an EYE overlay, a group named "eyes" resolves to UNTINTED, and its child
        // "left_iris" then falls through and resolves to EYE. Under hair type 20 a "bow" bone
        // resolves to UNTINTED, and its children keep UNTINTED through the first return.
        if (inherited != TintMode.DEFAULT
                && !(style.kind == OverlayKind.EYE && inherited == TintMode.UNTINTED)) {
            return inherited;
        }
        if (style.kind == OverlayKind.EYE) {
            if (isEyeEyebrowBone(boneName)) {
                return TintMode.HAIR;
            }
            if (isEyeIrisBone(boneName)) {
                return TintMode.EYE;
            }
            return TintMode.UNTINTED;
        }
        if (style.kind == OverlayKind.MOUTH) {
            return TintMode.UNTINTED;
        }
        if (style.kind == OverlayKind.MARKING) {
            return TintMode.UNTINTED;
        }
        if (style.kind == OverlayKind.SKIN_MARKING) {
            return TintMode.SKIN;
        }
        // Hair falls back to the hair colour except for the accessory bones listed in
        // isUntintedHairSubtree.
        if (isUntintedHairSubtree(style.hairType, boneName)) {
            return TintMode.UNTINTED;
        }
        return TintMode.HAIR;
    }

    private static boolean isUntintedHairSubtree(int hairType, String boneName) {
        if (boneName == null) {
            return false;
        }
        // Each hair type index exempts one bone name, matched case-insensitively and exactly. Any
        // other type, or another name under these types, is tinted with the hair colour.
        return hairType == 18 && "ties".equalsIgnoreCase(boneName)
                || hairType == 19 && "halo".equalsIgnoreCase(boneName)
                || hairType == 20 && "bow".equalsIgnoreCase(boneName)
                || hairType == 21 && "highlight".equalsIgnoreCase(boneName)
                || hairType == 24 && "hairpiece".equalsIgnoreCase(boneName)
                || hairType == 26 && "frohawk".equalsIgnoreCase(boneName);
    }

    private static boolean isEyeEyebrowBone(String boneName) {
        if (boneName == null) {
            return false;
        }
        // Names are trimmed and lower-cased before matching. For example, " Left_Eyebrow " becomes
        // "left_eyebrow", which matches through the "_eyebrow" suffix, while "eyebrowline" does
        // not match.
        String name = boneName.trim().toLowerCase(Locale.ROOT);
        return "eyebrow".equals(name) || "eyebrows".equals(name)
                || name.startsWith("eyebrow_") || name.startsWith("eyebrows_")
                || name.endsWith("_eyebrow") || name.endsWith("_eyebrows");
    }

    private static boolean isEyeIrisBone(String boneName) {
        if (boneName == null) {
            return false;
        }
        String name = boneName.trim().toLowerCase(Locale.ROOT);
        // "Iris_L" becomes "iris_l" and matches through the "iris_" prefix; a name like "irisl"
        // does not match.
        return "iris".equals(name) || name.startsWith("iris_") || name.endsWith("_iris");
    }

    private static int colorFor(OverlayStyle style, TintMode mode) {
        return switch (mode) {
            // Opaque white leaves the texture's colours as they are, so both DEFAULT and UNTINTED
            // draw the bone untinted.
            case DEFAULT, UNTINTED -> 0xFFFFFFFF;
            case HAIR -> style.hairColor;
            case EYE -> style.eyeColor;
            case SKIN -> style.skinColor;
        };
    }

    private static boolean isHeadRoot(String name) {
        // Any of these three names, matched case-insensitively, marks a top-level bone whose
        // transform is skipped because the head bone already supplies it.
        return "head".equalsIgnoreCase(name) || "bipedHead".equalsIgnoreCase(name) || "skin_head".equalsIgnoreCase(name);
    }

    /**
     * The kind chooses the tint rules in resolveTintMode; only HAIR also gets the damage lookup
     * and a recorded hair draw.
     */
    private enum OverlayKind {
        HAIR,
        EYE,
        MOUTH,
        MARKING,
        SKIN_MARKING
    }

    /**
     * DEFAULT means no tint has been decided yet, so the bone's own name decides; the other values
     * are colour choices passed down to children.
     */
    private enum TintMode {
        DEFAULT,
        HAIR,
        EYE,
        SKIN,
        UNTINTED
    }

    /**
     * strands must not be null because renderBone reads its hidden set and skins on every bone;
     * clip may be null, which means no cutting.
     */
    private record OverlayStyle(OverlayKind kind, int hairType, int hairColor, int eyeColor, int skinColor,
            HairPhysics.ModelPose strands, HairClip.Clip clip) {
        /**
         * The short form is used for non-hair overlays, which get no strand motion
         * (ModelPose.NONE) and no clip; call sites pass -1 as hairType.
         */
        OverlayStyle(OverlayKind kind, int hairType, int hairColor, int eyeColor, int skinColor) {
            this(kind, hairType, hairColor, eyeColor, skinColor, HairPhysics.ModelPose.NONE, null);
        }
    }
}
