/*
 * Queues draw tasks for a stowed weapon's GeckoLib model, either a sheath with its embedded blade
 * or a set of Quincy parts, onto a SubmitNodeCollector. The entry point first picks the sheath or
 * Quincy path, loads the baked model, and checks that the named root bone exists. It then queues a
 * lambda that, at draw time, walks the bone tree and draws only the subtree under that root. Each
 * bone's transform comes from SheathePoseSnapshot.prepare, and each bone's tint comes from
 * colorFor, which passes a parent's color down to its children. The caller's PoseStack is captured
 * by these lambdas and is pushed and popped around every use, so its depth is unchanged when they
 * return.
 */
package net.mcreator.bleachcraft.client.render.sheathe;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Locale;

import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuLightSource;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderPhases;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmitNode;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSurfaceSampler;
import net.mcreator.bleachcraft.client.render.rigid.RigidGroupCapture;
import net.mcreator.bleachcraft.client.render.rigid.RigidGroupContracts;
import net.mcreator.bleachcraft.client.render.rigid.RigidGroupCore;
import net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

final class SheathedWeaponGeometryRenderer {
    /**
     * Sheath exteriors and Quincy part bodies go to order bucket 54, while blades, items and
     * reiatsu overlays go to 56, which keeps the two layers in separate ordered groups.
     */
    private static final int EXTERIOR_ORDER = 54;
    private static final int WEAPON_ORDER = 56;
    /**
     * Mask texture handed to the reiatsu node for the stowed default bow.
     */
    private static final Identifier DEFAULT_BOW_MASK = Identifier.fromNamespaceAndPath(
            "bleachcraft", "textures/items/spiritbow_default_reiatsu_mask.png");

    private SheathedWeaponGeometryRenderer() {
    }

    /**
     * Shorthand for a weapon that is not moving, outside the normal-world default-bow path.
     */
    static void submit(
            SheathedWeaponRenderSnapshot snapshot,
            SheathePoseSnapshot playerPose,
            PoseStack poseStack,
            SubmitNodeCollector renderTasks,
            int packedLight
    ) {
        submit(snapshot, playerPose, poseStack, renderTasks, packedLight, false, false);
    }

    /**
     * Same as the full overload with normalWorld set to false.
     */
    static void submit(
            SheathedWeaponRenderSnapshot snapshot,
            SheathePoseSnapshot playerPose,
            PoseStack poseStack,
            SubmitNodeCollector renderTasks,
            int packedLight,
            boolean movingWeapon
    ) {
        submit(snapshot, playerPose, poseStack, renderTasks, packedLight, movingWeapon, false);
    }

    static void submit(
            SheathedWeaponRenderSnapshot snapshot,
            SheathePoseSnapshot playerPose,
            PoseStack poseStack,
            SubmitNodeCollector renderTasks,
            int packedLight,
            boolean movingWeapon,
            boolean normalWorld
    ) {
        // Any Quincy part makes the sheath fields irrelevant, because this path returns before any
        // of them are read.
        if (!snapshot.quincyParts().isEmpty()) {
            submitQuincy(snapshot, playerPose, poseStack, renderTasks, packedLight, normalWorld);
            return;
        }
        if (snapshot.sheatheModel() == null || snapshot.sheatheTexture() == null
                || snapshot.sheatheRoot().isEmpty()) {
            return;
        }
        // loadModel returns null for an unknown, placeholder or failing model, and hasBone then
        // rejects it, so nothing is drawn.
        BakedGeoModel sheathModel = loadModel(snapshot.sheatheModel());
        if (!hasBone(sheathModel, snapshot.sheatheRoot())) {
            return;
        }
        // The sling pose is applied only while the blade rests in a sheathed state, and it
        // replaces playerPose for the exterior and for the embedded blade below.
        if (snapshot.slung() > 0.0 && snapshot.weaponSheathed() && !movingWeapon) {
            playerPose = GiraldaSheathSling.sling(
                    playerPose,
                    sheathModel,
                    snapshot.sheatheRoot(),
                    snapshot.slung()
            );
        }
        // Passing true for skipWeaponTemplates drops any zanpakuto_template subtree from the
        // exterior, so that slot can be filled by the embedded weapon or item below.
        submitBranch(
                sheathModel,
                snapshot.sheatheRoot(),
                snapshot.sheatheTexture(),
                snapshot,
                playerPose,
                TintProfile.ZANPAKUTO_SHEATH,
                true,
                poseStack,
                renderTasks,
                packedLight,
                EXTERIOR_ORDER,
                false
        );
        // A drawn weapon that is not in motion leaves only the empty sheath to show.
        if (!snapshot.weaponSheathed() && !movingWeapon) {
            return;
        }

        // An embedded zanpakuto takes precedence over a fixed item. The drawn-out offset is
        // applied only while sheathed, and the entity id is passed only for a moving, unsheathed
        // weapon, with -1 otherwise.
        if (snapshot.embeddedZanpakuto() != null) {
            SheathedZanpakutoPartRenderer.submit(
                    snapshot.embeddedZanpakuto(),
                    sheathModel,
                    snapshot.sheatheRoot(),
                    snapshot.weaponSheathed()
                            ? playerPose.withDrawnOut(snapshot.drawnOut()) : playerPose,
                    poseStack,
                    renderTasks,
                    packedLight,
                    WEAPON_ORDER,
                    movingWeapon && !snapshot.weaponSheathed() ? snapshot.entityId() : -1
            );
        } else if (snapshot.fixedEmbeddedItemState() != null) {
            // The item is placed at the first bone under the sheath root whose name starts with
            // zanpakuto_template.
            submitItemAtTemplate(
                    sheathModel,
                    snapshot.sheatheRoot(),
                    snapshot.fixedEmbeddedItemState(),
                    playerPose,
                    poseStack,
                    renderTasks,
                    packedLight
            );
        }
    }

    /**
     * Handles each Quincy part on its own. A part whose model, root bone or texture cannot be
     * resolved is skipped without affecting the others.
     */
    private static void submitQuincy(
            SheathedWeaponRenderSnapshot snapshot,
            SheathePoseSnapshot playerPose,
            PoseStack poseStack,
            SubmitNodeCollector renderTasks,
            int packedLight,
            boolean normalWorld
    ) {
        for (SheathedWeaponRenderSnapshot.QuincyPart extracted : snapshot.quincyParts()) {
            QuincyStowRenderPolicy.Part part = extracted.visual();
            BakedGeoModel model = loadModel(part.model());
            if (!hasBone(model, part.rootBoneName()) || part.texture() == null) {
                continue;
            }
            // Askin and Candice parts get their own tint rules, and every other kind is left
            // untinted, which also selects the cutout render type.
            TintProfile profile = switch (part.kind()) {
                case ASKIN -> TintProfile.ASKIN;
                case CANDICE -> TintProfile.CANDICE;
                default -> TintProfile.UNTINTED;
            };
            // Template bones are not skipped here. Only a default bow in the normal world is
            // flagged, which is what lets submitBranch try the rigid-group capture.
            submitBranch(
                    model,
                    part.rootBoneName(),
                    part.texture(),
                    snapshot,
                    playerPose,
                    profile,
                    false,
                    poseStack,
                    renderTasks,
                    packedLight,
                    EXTERIOR_ORDER,
                    normalWorld && part.kind() == QuincyStowRenderPolicy.Kind.DEFAULT_BOW
            );
            // The reiatsu overlay is queued in addition to the base bow, and only when a material
            // exists and the shader reports active.
            if (part.kind() == QuincyStowRenderPolicy.Kind.DEFAULT_BOW
                    && extracted.reiatsuMaterial() != null && ReiatsuShaderClient.isActive()) {
                submitReiatsuBow(model, extracted, snapshot, playerPose, poseStack,
                        renderTasks, packedLight);
            }
            // Anchored items attach to the first RIGHT_ITEM_ANCHORS alias the model actually has.
            if (extracted.anchoredItemState() != null) {
                submitItemAtNamedAnchor(
                        model,
                        SheatheAssetCatalog.RIGHT_ITEM_ANCHORS,
                        extracted.anchoredItemState(),
                        playerPose,
                        poseStack,
                        renderTasks,
                        packedLight
                );
            }
        }
    }

    /**
     * Queues one subtree of the model as custom geometry. Untinted branches use entityCutout and
     * tinted ones use entityTranslucent.
     */
    private static void submitBranch(
            BakedGeoModel model,
            String selectedRoot,
            Identifier texture,
            SheathedWeaponRenderSnapshot snapshot,
            SheathePoseSnapshot playerPose,
            TintProfile tintProfile,
            boolean skipWeaponTemplates,
            PoseStack poseStack,
            SubmitNodeCollector renderTasks,
            int packedLight,
            int order,
            boolean normalDefaultBow
    ) {
        RenderType renderType = tintProfile == TintProfile.UNTINTED
                ? RenderTypes.entityCutout(texture)
                : RenderTypes.entityTranslucent(texture);
        // The lambda runs later with the collector's pose. It loads that pose into the shared
        // stack and walks every top-level bone, because the selected root may sit at any depth.
        SubmitNodeCollector.CustomGeometryRenderer original = (pose, buffer) -> {
            poseStack.pushPose();
            try {
                poseStack.last().set(pose);
                for (GeoBone root : List.of(model.topLevelBones())) {
                    renderSelectedBranch(
                            root,
                            selectedRoot,
                            false,
                            poseStack,
                            buffer,
                            packedLight,
                            snapshot,
                            playerPose,
                            tintProfile,
                            skipWeaponTemplates,
                            -1
                    );
                }
            } finally {
                poseStack.popPose();
            }
        };
        // The rigid-group path needs all four conditions at once; a null handle from
        // RigidGroupCapture falls through to the plain submission below.
        if (normalDefaultBow && tintProfile == TintProfile.UNTINTED
                && !skipWeaponTemplates && RigidGroupCore.enabled()) {
            RigidGroupCapture.Handle handle = RigidGroupCapture.selected(model, selectedRoot);
            if (handle != null) {
                // The capture callback and the ordinary draw lambda are both handed to the marker.
                // The player id is attached only while RigidGroupedProof reports active.
                renderTasks.order(order).submitCustomGeometry(
                        poseStack,
                        renderType,
                        RigidGroupCore.proofActor(
                                RigidGroupCore.marker(
                                        handle,
                                        (pose, ids) -> captureDefaultBow(
                                                model, selectedRoot, snapshot, playerPose,
                                                poseStack, packedLight, handle, pose, ids),
                                        original),
                                RigidGroupedProof.active() ? snapshot.playerId() : null));
                // Returning here keeps the branch from also being queued by the plain submission
                // below.
                return;
            }
        }
        renderTasks.order(order).submitCustomGeometry(poseStack, renderType, original);
    }

    /**
     * Follows the same tree walk as the draw lambda, but feeds each selected cube into a capture
     * packet begun with the given ids instead of into a vertex buffer, then returns the finished
     * packet.
     */
    private static RigidGroupCapture.Captured captureDefaultBow(
            BakedGeoModel model,
            String selectedRoot,
            SheathedWeaponRenderSnapshot snapshot,
            SheathePoseSnapshot playerPose,
            PoseStack stack,
            int packedLight,
            RigidGroupCapture.Handle handle,
            PoseStack.Pose pose,
            RigidGroupContracts.IrisIds ids
    ) {
        RigidGroupCapture.CaptureBuilder packet = handle.begin(ids);
        stack.pushPose();
        try {
            stack.last().set(pose);
            for (GeoBone root : model.topLevelBones()) {
                captureDefaultBowBone(root, selectedRoot, false, stack, packet,
                        packedLight, snapshot, playerPose, -1);
            }
        } finally {
            stack.popPose();
        }
        return packet.finish();
    }

    /**
     * Uses the same selection rule as renderSelectedBranch without template skipping. Because
     * UNTINTED yields -1, every captured cube gets that color.
     */
    private static void captureDefaultBowBone(
            GeoBone bone,
            String selectedRoot,
            boolean selectedAncestor,
            PoseStack stack,
            RigidGroupCapture.CaptureBuilder packet,
            int packedLight,
            SheathedWeaponRenderSnapshot snapshot,
            SheathePoseSnapshot playerPose,
            int inheritedColor
    ) {
        String name = normalize(bone.name());
        boolean selected = selectedAncestor || normalize(selectedRoot).equals(name);
        stack.pushPose();
        try {
            // Unselected ancestors still apply their transforms so that the selected subtree lands
            // where it would when drawn normally.
            playerPose.prepare(bone, stack);
            int color = colorFor(TintProfile.UNTINTED, name, inheritedColor, snapshot);
            if (selected && bone instanceof CuboidGeoBone cuboid) {
                for (GeoCube cube : cuboid.cubes) {
                    packet.cube(bone, cube, stack.last(), color, packedLight,
                            OverlayTexture.NO_OVERLAY);
                }
            }
            for (GeoBone child : bone.children()) {
                captureDefaultBowBone(child, selectedRoot, selected, stack, packet,
                        packedLight, snapshot, playerPose, color);
            }
        } finally {
            stack.popPose();
        }
    }

    /**
     * Walks the bow twice. A first walk with a fresh PoseStack feeds Bounds to get model-space
     * extents and surface samples. A second walk lives in the node's callback and draws into
     * whatever buffer and pose the reiatsu phase supplies.
     */
    private static void submitReiatsuBow(
            BakedGeoModel model,
            SheathedWeaponRenderSnapshot.QuincyPart part,
            SheathedWeaponRenderSnapshot snapshot,
            SheathePoseSnapshot playerPose,
            PoseStack poseStack,
            SubmitNodeCollector renderTasks,
            int packedLight
    ) {
        Bounds bounds = new Bounds();
        PoseStack localPose = new PoseStack();
        for (GeoBone root : model.topLevelBones()) {
            renderSelectedBranch(
                    root,
                    part.visual().rootBoneName(),
                    false,
                    localPose,
                    bounds,
                    packedLight,
                    snapshot,
                    playerPose,
                    TintProfile.UNTINTED,
                    false,
                    -1
            );
        }
        // An active output color texture override is taken as GUI rendering, and the chosen
        // context also becomes part of the node's key string.
        ReiatsuRenderContext context =
                RenderSystem.outputColorTextureOverride != null
                        ? ReiatsuRenderContext.GUI
                        : ReiatsuRenderContext.WORLD;
        ReiatsuSubmitNode node = new ReiatsuSubmitNode(
                poseStack.last(),
                DEFAULT_BOW_MASK,
                part.reiatsuMaterial(),
                context,
                (pose, buffer) -> {
                    PoseStack geometryPose = new PoseStack();
                    geometryPose.last().set(pose);
                    for (GeoBone root : model.topLevelBones()) {
                        renderSelectedBranch(root, part.visual().rootBoneName(), false,
                                geometryPose, buffer, packedLight, snapshot, playerPose,
                                TintProfile.UNTINTED, false, -1);
                    }
                },
                part.distanceToCameraSq(),
                "stowed_defaultbow|" + context,
                bounds.sparkles.emitter(snapshot.playerId().hashCode()),
                bounds.lightSource(),
                part.lightAnchor()
        );
        // Queued in the depth-tested reiatsu phase at the weapon order, after the base bow has
        // been queued at the exterior order.
        renderTasks.order(WEAPON_ORDER)
                .submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY, node);
    }

    // Collects the bow's local bounds and surface samples without drawing anything.
    private static final class Bounds implements VertexConsumer {
        /**
         * Receives every vertex and normal so the sampler sees the same surface the bounds are
         * built from.
         */
        private final ReiatsuSurfaceSampler sparkles = new ReiatsuSurfaceSampler();
        /**
         * The mins start at positive infinity and the maxes at negative infinity, so the first
         * vertex sets all six.
         */
        private float minX = Float.POSITIVE_INFINITY;
        private float minY = Float.POSITIVE_INFINITY;
        private float minZ = Float.POSITIVE_INFINITY;
        private float maxX = Float.NEGATIVE_INFINITY;
        private float maxY = Float.NEGATIVE_INFINITY;
        private float maxZ = Float.NEGATIVE_INFINITY;

        @Override public VertexConsumer addVertex(float x, float y, float z) {
            sparkles.addVertex(x, y, z);
            minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
            return this;
        }
        /**
         * Color, UV, line width and light data are ignored; only positions and normals matter
         * here.
         */
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer setColor(int color) { return this; }
        @Override public VertexConsumer setUv(float u, float v) { return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) {
            sparkles.setNormal(x, y, z); return this;
        }
        @Override public VertexConsumer setLineWidth(float width) { return this; }

        /**
         * With no vertices, minX is still infinite and the light falls back to the origin.
         * Otherwise a segment runs through the box center along its longest axis. For x 0..2, y
         * 0..10 and z 0..1, dy is largest, giving (1,0,0.5) to (1,10,0.5). Ties favour x, then y.
         */
        ReiatsuLightSource lightSource() {
            if (!Float.isFinite(minX)) return ReiatsuLightSource.origin();
            float x = (minX + maxX) * 0.5F;
            float y = (minY + maxY) * 0.5F;
            float z = (minZ + maxZ) * 0.5F;
            float dx = maxX - minX;
            float dy = maxY - minY;
            float dz = maxZ - minZ;
            return dx >= dy && dx >= dz
                    ? ReiatsuLightSource.segment(minX, y, z, maxX, y, z, 0.18F, 1.0F)
                    : dy >= dz
                    ? ReiatsuLightSource.segment(x, minY, z, x, maxY, z, 0.18F, 1.0F)
                    : ReiatsuLightSource.segment(x, y, minZ, x, y, maxZ, 0.18F, 1.0F);
        }
    }

    /**
     * Once a bone's normalized name equals the normalized selectedRoot, it and all its descendants
     * are drawn. Bones above it only contribute their transforms.
     */
    private static void renderSelectedBranch(
            GeoBone bone,
            String selectedRoot,
            boolean selectedAncestor,
            PoseStack poseStack,
            VertexConsumer buffer,
            int packedLight,
            SheathedWeaponRenderSnapshot snapshot,
            SheathePoseSnapshot playerPose,
            TintProfile tintProfile,
            boolean skipWeaponTemplates,
            int inheritedColor
    ) {
        String name = normalize(bone.name());
        boolean selected = selectedAncestor || normalize(selectedRoot).equals(name);
        // Returning before the push skips the template bone and its whole subtree, including any
        // cubes below it.
        if (selected && skipWeaponTemplates && isTemplateRoot(name)) {
            return;
        }
        poseStack.pushPose();
        try {
            playerPose.prepare(bone, poseStack);
            // The computed color is passed to the children as their inherited value, so an
            // untagged child takes its parent's tint; -1 is opaque white in packed ARGB.
            int color = colorFor(tintProfile, name, inheritedColor, snapshot);
            if (selected && bone instanceof CuboidGeoBone cuboid) {
                for (GeoCube cube : cuboid.cubes) {
                    // Each cube gets its own push and pop, so nothing a cube's render leaves on
                    // the stack carries into the next cube or into the children.
                    poseStack.pushPose();
                    try {
                        cube.render(
                                poseStack,
                                buffer,
                                packedLight,
                                OverlayTexture.NO_OVERLAY,
                                color
                        );
                    } finally {
                        poseStack.popPose();
                    }
                }
            }
            for (GeoBone child : bone.children()) {
                renderSelectedBranch(
                        child,
                        selectedRoot,
                        selected,
                        poseStack,
                        buffer,
                        packedLight,
                        snapshot,
                        playerPose,
                        tintProfile,
                        skipWeaponTemplates,
                        color
                );
            }
        } finally {
            poseStack.popPose();
        }
    }

    /**
     * A root name the model lacks yields null, findDescendant returns null for that, and nothing
     * is queued.
     */
    private static void submitItemAtTemplate(
            BakedGeoModel model,
            String sheathRoot,
            ItemStackRenderState itemState,
            SheathePoseSnapshot playerPose,
            PoseStack poseStack,
            SubmitNodeCollector renderTasks,
            int packedLight
    ) {
        GeoBone root = model.getBone(sheathRoot).orElse(null);
        GeoBone template = findDescendant(root, "zanpakuto_template");
        if (template == null) {
            return;
        }
        submitItemAtBone(template, itemState, playerPose, poseStack, renderTasks, packedLight);
    }

    /**
     * Aliases are tried in array order, and the first bone found wins.
     */
    private static void submitItemAtNamedAnchor(
            BakedGeoModel model,
            String[] aliases,
            ItemStackRenderState itemState,
            SheathePoseSnapshot playerPose,
            PoseStack poseStack,
            SubmitNodeCollector renderTasks,
            int packedLight
    ) {
        GeoBone anchor = null;
        for (String alias : aliases) {
            anchor = model.getBone(alias).orElse(null);
            if (anchor != null) {
                break;
            }
        }
        if (anchor == null) {
            return;
        }
        submitItemAtBone(anchor, itemState, playerPose, poseStack, renderTasks, packedLight);
    }

    /**
     * Applies every bone of the ancestor chain, in the order ancestorChain returns it, inside a
     * single push, so that the item inherits the full bone transform.
     */
    private static void submitItemAtBone(
            GeoBone bone,
            ItemStackRenderState itemState,
            SheathePoseSnapshot playerPose,
            PoseStack poseStack,
            SubmitNodeCollector renderTasks,
            int packedLight
    ) {
        List<GeoBone> chain = SheathedZanpakutoPartRenderer.ancestorChain(bone);
        poseStack.pushPose();
        try {
            for (GeoBone entry : chain) {
                playerPose.prepare(entry, poseStack);
            }
            itemState.submit(
                    poseStack,
                    renderTasks,
                    packedLight,
                    OverlayTexture.NO_OVERLAY,
                    0
            );
        } finally {
            poseStack.popPose();
        }
    }

    /**
     * Bone names arrive normalized, so every match is lowercase. For a sheath, "scabbard_base"
     * gets baseColor and "accessory_ring" gets accessoryColor when accessoryTint is set, while an
     * unmatched child keeps its parent's color.
     */
    private static int colorFor(
            TintProfile profile,
            String boneName,
            int inherited,
            SheathedWeaponRenderSnapshot snapshot
    ) {
        return switch (profile) {
            case ZANPAKUTO_SHEATH -> {
                // The leather strap is never tinted.
                if ("leather_strap".equals(boneName)) {
                    // -1 here overrides any tint the strap would otherwise inherit from its
                    // parent.
                    yield -1;
                }
                if (boneName.startsWith("base") || boneName.contains("_base")) {
                    yield snapshot.baseColor();
                }
                if (snapshot.accessoryTint()
                        && (boneName.startsWith("accessory") || boneName.contains("_accessory")
                                || "chains".equals(boneName))) {
                    yield snapshot.accessoryColor();
                }
                yield inherited;
            }
            // color2 is tested first, so a name containing both color2 and color3 gets the
            // accessory color.
            case ASKIN -> boneName.contains("color2") ? snapshot.accessoryColor()
                    : boneName.contains("color3") ? snapshot.wrapColor()
                    : snapshot.baseColor();
            case CANDICE -> snapshot.baseColor();
            case UNTINTED -> -1;
        };
    }

    /**
     * Searches depth-first, checking each bone before its children in child order, and matches by
     * the start of the normalized name. The root itself counts as a match.
     */
    private static GeoBone findDescendant(GeoBone root, String prefix) {
        if (root == null) {
            return null;
        }
        if (normalize(root.name()).startsWith(prefix)) {
            return root;
        }
        for (GeoBone child : root.children()) {
            GeoBone found = findDescendant(child, prefix);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * A null location, an absent model, the missingno placeholder or any runtime exception from
     * the lookup all come back as null.
     */
    private static BakedGeoModel loadModel(Identifier modelLocation) {
        if (modelLocation == null) {
            return null;
        }
        try {
            BakedGeoModel model = GeckoLibResources.getBakedModels()
                    .getModel(GeckoBakedModelIds.cacheKey(modelLocation));
            return model == null || model.isMissingno() ? null : model;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * The lookup uses the raw root string, while the tree walk compares normalized names.
     */
    private static boolean hasBone(BakedGeoModel model, String root) {
        return model != null && root != null && !root.isEmpty()
                && model.getBone(root).isPresent();
    }

    private static boolean isTemplateRoot(String name) {
        return name.startsWith("zanpakuto_template");
    }

    private static String normalize(String name) {
        // Null becomes an empty string, which never equals a trimmed non-empty name. Locale.ROOT
        // keeps lowercasing independent of the user's locale.
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * UNTINTED also selects the cutout render type, and each of the other profiles selects the
     * translucent one.
     */
    private enum TintProfile {
        ZANPAKUTO_SHEATH,
        ASKIN,
        CANDICE,
        UNTINTED
    }
}
