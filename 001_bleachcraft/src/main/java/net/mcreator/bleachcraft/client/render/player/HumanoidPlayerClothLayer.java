/*
 * Captures bone matrices of a humanoid player from a GeckoLib render pass or from a vanilla
 * PlayerModel, builds a ClothPose with collision body boxes, and submits each resolved wearable's
 * simulated cloth mesh to the render collector. Both public entry points run between
 * BleachClothClient.beginCapture and captureFailed, so any RuntimeException or LinkageError yields
 * an empty result instead of breaking the frame. submit walks the renderable wearables, resolves
 * asset and profile, asks BleachClothClient for a laid-out frame, and draw emits its quads through
 * depth, dissolve, translucent and glow passes. The vanilla path conjugates part matrices with
 * GECKO_TO_VANILLA so both paths share one body-box coordinate space.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.util.RenderUtil;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.mcreator.bleachcraft.client.garment.GarmentTear;
import net.mcreator.bleachcraft.client.model.player.HumanoidPlayerModel;
import net.mcreator.bleachcraft.client.render.cloth.BleachClothClient;
import net.mcreator.bleachcraft.client.render.cloth.ClothFrame;
import net.mcreator.bleachcraft.client.render.cloth.ClothModelBodyBoxes;
import net.mcreator.bleachcraft.client.render.cloth.ClothPose;
import net.mcreator.bleachcraft.client.render.cloth.ClothProfile;
import net.mcreator.bleachcraft.client.render.cloth.ClothSubmission;
import net.mcreator.bleachcraft.client.render.cloth.FemaleClothBodyBoxes;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;

final class HumanoidPlayerClothLayer {
    /**
     * Only bones with these names get their accumulated matrix recorded by capture; body boxes
     * look matrices up by these same names.
     */
    private static final Set<String> ANCHORS = Set.of("bipedBody", "bipedHead", "bipedRightArm", "bipedLeftArm", "rightNormal", "leftNormal", "bipedRightLeg", "bipedLeftLeg");
    /**
     * Maps p to (-x, 1.5 - y, z): a GeckoLib point at y = 1.5 lands on the vanilla origin, and
     * feet at y = 0 land at vanilla y = 1.5.
     */
    private static final Matrix4f GECKO_TO_VANILLA = new Matrix4f().translation(0F, 1.5F, 0F).scale(-1F, -1F, 1F);

    /**
     * positions is the array the frame returned; pose is a copy of the stack top at submission
     * time.
     */
    record Drawn(ClothProfile profile, float[] positions, Matrix4f pose) {
    }

    private HumanoidPlayerClothLayer() {
    }

    /**
     * The identity is prefixed with "gecko|" so it never equals the vanilla-path identity for the
     * same appearance.
     */
    static Set<String> submitGecko(HumanoidPlayerRenderInstance instance, RenderPassInfo<HumanoidPlayerGeoRenderState> pass, SubmitNodeCollector collector) {
        var appearance = pass.renderState().getGeckolibData(HumanoidPlayerModel.APPEARANCE);
        String geckoIdentity = "gecko|" + captureIdentity(appearance);
        BleachClothClient.beginCapture(instance, geckoIdentity);
        try {
            return captureAndSubmit(instance, pass, collector);
        } catch (RuntimeException | LinkageError exception) {
            BleachClothClient.captureFailed(instance, geckoIdentity, exception);
            return Set.of();
        }
    }

    private static Set<String> captureAndSubmit(HumanoidPlayerRenderInstance instance, RenderPassInfo<HumanoidPlayerGeoRenderState> pass, SubmitNodeCollector collector) {
        var state = pass.renderState();
        var appearance = state.getGeckolibData(HumanoidPlayerModel.APPEARANCE);
        // Nothing to draw: cloth entries not admitted this frame are retired before leaving.
        if (state.isInvisible || appearance == null || !appearance.hasRenderableWardrobe()) {
            BleachClothClient.retireUnadmitted(instance);
            return Set.of();
        }
        // prepare runs before the availability check; false marks the GeckoLib path.
        ClothCanonicalCoverage.prepare(state, instance, appearance, state.firstPerson(), false);
        if (!BleachClothClient.available(instance)) {
            BleachClothClient.retireUnadmitted(instance);
            return Set.of();
        }
        var bones = new HashMap<String, Matrix4f>();
        pass.renderPosed(() -> {
            // A fresh identity stack makes every captured bone matrix model-relative, without the
            // world pose.
            var stack = new PoseStack();
            for (var root : pass.model().topLevelBones()) capture(root, stack, bones);
        });
        // Relative transform from the pre-render matrix to the current stack top:
        // inverse(preRender) × current pose.
        var objectTransform = new Matrix4f(pass.getPreRenderMatrixState()).invert().mul(pass.poseStack().last().pose());
        var pose = pose(instance, state.clothMotion, objectTransform, bones, appearance.female());
        var drawnCloth = new ArrayList<Drawn>();
        // The list is stored on the state before submit fills it, so the state sees every Drawn
        // entry added below.
        state.clothDraws = drawnCloth;
        // end runs in finally so the dissolve state is cleared even when submit throws.
        HassheinGearDissolve.begin(state, pass.cameraState().pos);
        try {
            return submit(instance, appearance, pose, state.clothMotion, pass.poseStack(), collector, pass.packedLight(),
                    pass.packedOverlay(), 0x00FF_FFFF | pass.renderColor() & 0xFF00_0000, drawnCloth);
        } finally {
            HassheinGearDissolve.end();
        }
    }

    /**
     * Push before and pop after each bone, so siblings never inherit each other's transforms; a
     * recorded anchor is copied because the stack matrix keeps changing.
     */
    private static void capture(GeoBone bone, PoseStack stack, Map<String, Matrix4f> transforms) {
        stack.pushPose();
        RenderUtil.prepMatrixForBone(stack, bone);
        if (ANCHORS.contains(bone.name())) transforms.put(bone.name(), new Matrix4f(stack.last().pose()));
        for (var child : bone.children()) capture(child, stack, transforms);
        stack.popPose();
    }

    static Set<String> submitVanilla(HumanoidPlayerRenderInstance instance, HumanoidPlayerRenderSnapshot appearance, PlayerModel model, AvatarRenderState state, PoseStack stack, SubmitNodeCollector collector, int light) {
        String vanillaIdentity = "vanilla|" + captureIdentity(appearance);
        BleachClothClient.beginCapture(instance, vanillaIdentity);
        try {
            return captureVanillaAndSubmit(instance, appearance, model, state, stack, collector, light);
        } catch (RuntimeException | LinkageError exception) {
            BleachClothClient.captureFailed(instance, vanillaIdentity, exception);
            return Set.of();
        }
    }

    /**
     * Distinct sorted ids make the key independent of order and duplicates: wearables [b, a, b]
     * give "a;b".
     */
    private static String captureIdentity(HumanoidPlayerRenderSnapshot appearance) {
        if (appearance == null) return "missing appearance";
        return appearance.entityId() + "|" + appearance.female() + "|" + appearance.chestHidden() + "|"
                + appearance.renderableWearables().stream().map(HumanoidPlayerRenderSnapshot.WearableState::id).distinct().sorted()
                .collect(Collectors.joining(";"));
    }

    private static Set<String> captureVanillaAndSubmit(HumanoidPlayerRenderInstance instance, HumanoidPlayerRenderSnapshot appearance, PlayerModel model, AvatarRenderState state,
                                                       PoseStack stack, SubmitNodeCollector collector, int light) {
        // true marks the vanilla path.
        ClothCanonicalCoverage.prepare(state, instance, appearance, HumanoidPlayerRenderer.isFirstPerson(state), true);
        if (!BleachClothClient.available(instance)) {
            BleachClothClient.retireUnadmitted(instance);
            return Set.of();
        }
        var objectTransform = HumanoidPlayerRenderer.clothObjectPose(state);
        // Without an object pose there is nothing to anchor the cloth to, so nothing is submitted.
        if (objectTransform == null) return Set.of();
        var bones = new HashMap<String, Matrix4f>();
        vanillaBone(bones, "bipedBody", model.root(), model.body);
        vanillaBone(bones, "bipedHead", model.root(), model.head);
        vanillaBone(bones, "bipedRightArm", model.root(), model.rightArm);
        vanillaBone(bones, "bipedLeftArm", model.root(), model.leftArm);
        vanillaBone(bones, "bipedRightLeg", model.root(), model.rightLeg);
        vanillaBone(bones, "bipedLeftLeg", model.root(), model.leftLeg);
        // The vanilla model has one part per arm, so the normal and small arm bones all reuse the
        // arm matrix; each is a separate copy so no two entries share one mutable matrix.
        bones.put("rightNormal", new Matrix4f(bones.get("bipedRightArm")));
        bones.put("leftNormal", new Matrix4f(bones.get("bipedLeftArm")));
        bones.put("rightSmall", new Matrix4f(bones.get("bipedRightArm")));
        bones.put("leftSmall", new Matrix4f(bones.get("bipedLeftArm")));
        // The final argument is 4 for a female appearance and 3 otherwise.
        var motion = new BleachClothClient.Motion(state.x, state.y, state.z, state.bodyRot, state.scale, appearance.female() ? 4L : 3L);
        var garmentStack = new PoseStack();
        // The garment stack starts from the caller's current pose and then applies
        // GECKO_TO_VANILLA, so cloth positions in GeckoLib space land on the vanilla model.
        garmentStack.last().set(stack.last());
        garmentStack.mulPose(GECKO_TO_VANILLA);
        // JOML invert() changes objectTransform in place before it is multiplied by the garment
        // pose.
        var garmentSpace = objectTransform.invert().mul(garmentStack.last().pose());
        var pose = new ClothPose(bones, instance.channel() == HumanoidPlayerRenderInstance.Channel.PREVIEW ? new Matrix4f() : new Matrix4f(garmentSpace),
                ClothModelBodyBoxes.capture(model.root(), new Matrix4f(GECKO_TO_VANILLA).invert()));
        // Vanilla draws use no overlay, opaque white, and a null list, so no Drawn records are
        // kept.
        return submit(instance, appearance, pose, motion, garmentStack, collector, light, OverlayTexture.NO_OVERLAY, 0xFFFF_FFFF, null);
    }

    /**
     * Composes root and part transforms, then moves back by the part's bind offset (pixels ÷ 16 =
     * blocks, so a y of 12 becomes -0.75), and finally conjugates the result as inverse(G) × M × G
     * so it takes and returns GeckoLib-space points.
     */
    private static void vanillaBone(Map<String, Matrix4f> bones, String name, ModelPart root, ModelPart part) {
        var stack = new PoseStack();
        root.translateAndRotate(stack);
        part.translateAndRotate(stack);
        var bind = part.getInitialPose();
        stack.translate(-bind.x() / 16F, -bind.y() / 16F, -bind.z() / 16F);
        bones.put(name, new Matrix4f(GECKO_TO_VANILLA).invert().mul(stack.last().pose()).mul(GECKO_TO_VANILLA));
    }

    private static ClothPose pose(HumanoidPlayerRenderInstance instance, BleachClothClient.Motion motion,
                                  Matrix4f objectTransform, Map<String, Matrix4f> bones, boolean female) {
        // Preview cloth is simulated in identity garment space rather than following the object
        // transform.
        var garment = instance.channel() == HumanoidPlayerRenderInstance.Channel.PREVIEW ? new Matrix4f() : new Matrix4f(objectTransform);
        var bodyBoxes = bodyBoxes(bones, female);
        return new ClothPose(bones, garment, bodyBoxes);
    }

    /**
     * Boxes are in blocks, in GeckoLib bone space, and each is added only when its bone matrix
     * exists. Female arms end at 0.435 instead of 0.497, making them 0.18 rather than 0.242 wide,
     * roughly 3 and 4 sixteenths.
     */
    static List<ClothPose.BodyBox> bodyBoxes(Map<String, Matrix4f> bones, boolean female) {
        var bodyBoxes = new ArrayList<ClothPose.BodyBox>();
        var torso = bones.get("bipedBody");
        if (female && torso != null) {
            var authored = FemaleClothBodyBoxes.capture(torso);
            // When the authored female boxes come back empty, the legacy torso and bust pair is
            // used.
            if (authored.isEmpty()) {
                legacyFemaleTorso(bodyBoxes, torso);
            } else {
                bodyBoxes.addAll(authored);
            }
        } else {
            box(bodyBoxes, bones, "bipedBody", -0.248F, 0.755F, -0.122F, 0.248F, 1.497F, 0.122F);
        }
        box(bodyBoxes, bones, "bipedHead", -0.248F, 1.502F, -0.248F, 0.248F, 1.998F, 0.248F);
        box(bodyBoxes, bones, "rightNormal", 0.255F, 0.755F, -0.122F, female ? 0.435F : 0.497F, 1.497F, 0.122F);
        box(bodyBoxes, bones, "leftNormal", female ? -0.435F : -0.497F, 0.755F, -0.122F, -0.255F, 1.497F, 0.122F);
        // In this flipped space the right leg lies on positive x: from -0.00625 to 0.24375, 0.25
        // wide and 0.75 tall.
        box(bodyBoxes, bones, "bipedRightLeg", -0.00625F, 0F, -0.125F, 0.24375F, 0.75F, 0.125F);
        box(bodyBoxes, bones, "bipedLeftLeg", -0.24375F, 0F, -0.125F, 0.00625F, 0.75F, 0.125F);
        return bodyBoxes;
    }

    private static void legacyFemaleTorso(List<ClothPose.BodyBox> bodyBoxes, Matrix4f torso) {
        bodyBoxes.add(new ClothPose.BodyBox(-0.248F, 0.755F, -0.122F, 0.248F, 1.497F, 0.122F, torso));
        // Rotates the bust box 35° about x around the pivot (0, 1.25, -0.09375) by translating to
        // the pivot, rotating and translating back.
        var bust = new Matrix4f(torso).translate(0F, 1.25F, -0.09375F).rotateX((float) Math.toRadians(35D)).translate(0F, -1.25F, 0.09375F);
        bodyBoxes.add(new ClothPose.BodyBox(-0.248F, 1.127F, -0.217F, 0.248F, 1.373F, 0.029F, bust));
    }

    private static void box(List<ClothPose.BodyBox> bodyBoxes, Map<String, Matrix4f> bones, String bone,
                            float x0, float y0, float z0, float x1, float y1, float z1) {
        var transform = bones.get(bone);
        if (transform != null) bodyBoxes.add(new ClothPose.BodyBox(x0, y0, z0, x1, y1, z1, transform));
    }

    /**
     * order starts at 10 and rises once per wearable even when it is skipped, so a wearable's slot
     * depends only on its list position: the third gets 12 even if the first two were skipped.
     */
    private static Set<String> submit(HumanoidPlayerRenderInstance instance, HumanoidPlayerRenderSnapshot appearance, ClothPose pose, BleachClothClient.Motion motion, PoseStack stack,
                                      SubmitNodeCollector collector, int light, int overlay, int color, List<Drawn> drawn) {
        var renderable = appearance.renderableWearables();
        var actuallySubmitted = new HashSet<String>();
        var wardrobeItems = new HashSet<String>();
        var activeProfiles = new HashSet<String>();
        int order = 10;
        for (var wearable : renderable) {
            var resolved = BleachWearableAssetCatalog.resolve(wearable.id(), appearance.female(), wearable.damageStage());
            // A second wearable resolving to an already used asset id is skipped.
            if (resolved == null || !wardrobeItems.add(resolved.id())) {
                order++;
                continue;
            }
            // The mask is computed against the full renderable list, so other worn items can
            // change which profile is picked.
            var effectiveMask = BleachWearableAssetCatalog.effectiveMask(resolved, renderable);
            var profile = appearance.clothProfile(resolved.id(), effectiveMask.name());
            if (profile == null) {
                order++;
                continue;
            }
            // The profile is marked active before the submission check, so retain keeps it even
            // when it is not drawn this frame.
            activeProfiles.add(profile.id());
            ClothSubmission laidOut = BleachClothClient.submission(instance, profile, pose, motion, resolved.texture().toString());
            if (laidOut == null || laidOut.frame() == null || !laidOut.isActive()) {
                order++;
                continue;
            }
            // A null result means the garment is drawn undamaged with the latched texture.
            var damaged = GarmentTear.damaged(resolved.texture(), GarmentTear.geoPath(resolved.sourceModel()),
                    appearance.female(), resolved.damageStage(), resolved.id());
            draw(instance, stack, collector, order, laidOut, light, overlay, color, damaged);
            if (drawn != null) drawn.add(new Drawn(laidOut.profile(), laidOut.frame().positions(), new Matrix4f(stack.last().pose())));
            actuallySubmitted.add(resolved.id());
            order++;
        }
        BleachClothClient.retain(instance, activeProfiles);
        return Set.copyOf(actuallySubmitted);
    }

    private static void draw(HumanoidPlayerRenderInstance instance, PoseStack stack, SubmitNodeCollector collector, int order,
                             ClothSubmission laidOut, int light, int overlay, int color, GarmentTear.Damaged damaged) {
        var profile = laidOut.profile();
        var frame = laidOut.frame();
        var latched = Identifier.tryParse(laidOut.materialId());
        // The exception propagates to the catch in submitGecko or submitVanilla, which reports the
        // capture as failed.
        if (latched == null) throw new IllegalArgumentException("Invalid latched cloth material");
        var texture = damaged != null ? damaged.texture() : latched;
        var positions = frame.positions();
        var normals = frame.normals();
        var faces = profile.faces();
        long drawFrame = laidOut.frameId();
        // Each face is a quad of four vertex indices with per-corner UVs; the face's anchor is
        // handed to GarmentTear before its vertices, and a damaged garment writes through a
        // wrapped buffer.
        SubmitNodeCollector.CustomGeometryRenderer mesh = (pose, buffer) -> {
            var target = damaged == null ? buffer : damaged.wrap(buffer);
            for (var face : faces) {
                GarmentTear.bone(face.anchor());
                vertex(target, pose, positions, normals, face.a(), face.au(), face.av(), light, overlay, color);
                vertex(target, pose, positions, normals, face.b(), face.bu(), face.bv(), light, overlay, color);
                vertex(target, pose, positions, normals, face.c(), face.cu(), face.cv(), light, overlay, color);
                vertex(target, pose, positions, normals, face.d(), face.du(), face.dv(), light, overlay, color);
            }
        };
        // A translucent color first gets a depth pass through LostSoulLook.
        if (color >>> 24 < 255) LostSoulLook.submitDepth(collector, stack, texture, (pose, buffer) -> {
            if (laidOut.isActive()) mesh.render(pose, buffer);
        });
        // Every callback checks isActive again when it runs, so a submission that has become
        // inactive by then draws nothing; only this pass and the translucent pass record the draw.
        boolean dissolving = HassheinGearDissolve.submitCurrent(collector.order(order), stack, texture, (pose, buffer) -> {
            if (!laidOut.isActive()) return;
            mesh.render(pose, buffer);
            BleachClothClient.recordDraw(instance, profile.id(), drawFrame);
        });
        // A dissolving garment replaces the normal translucent and glow passes.
        if (dissolving) return;
        collector.order(order).submitCustomGeometry(stack, RenderTypes.entityTranslucent(texture), (pose, buffer) -> {
            if (!laidOut.isActive()) return;
            mesh.render(pose, buffer);
            BleachClothClient.recordDraw(instance, profile.id(), drawFrame);
        });
        // The glow pass needs a glow texture and full alpha.
        if (damaged != null && damaged.glow() != null && color >>> 24 == 255) collector.order(order).submitCustomGeometry(stack,
                RenderTypes.eyes(damaged.glow()), (pose, buffer) -> {if (laidOut.isActive()) mesh.render(pose, buffer);});
    }

    private static void vertex(VertexConsumer buffer, PoseStack.Pose pose, float[] positions, float[] normals, int vertex,
                               float u, float v, int light, int overlay, int color) {
        // Positions and normals are flat xyz arrays, so vertex 5 reads indices 15, 16 and 17; the
        // normal is transformed by the same pose as the position.
        int p = vertex * 3;
        buffer.addVertex(pose, positions[p], positions[p + 1], positions[p + 2]).setColor(color).setUv(u, v)
                .setOverlay(overlay).setLight(light).setNormal(pose, normals[p], normals[p + 1], normals[p + 2]);
    }
}
