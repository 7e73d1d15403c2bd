/*
 * Renders the Acidwire hollow through Geckolib, but takes every bone transform from the entity's
 * own numeric pose sampler. captureDefaultRenderState copies pose, yaw and clip into
 * AcidwireRenderState, and adds world-space hitboxes and named anchors only while the
 * entity-hitbox debug entry is enabled. adjustModelBonesForRender then writes each sampled bone
 * onto Geckolib's snapshots. submitRenderTasks walks the bone tree twice: a body pass under the
 * given render type and an eye pass under an eyes render type. submit draws the debug boxes and
 * anchor crosses as lines after the model. Culling bounds are widened to cover all posed geometry.
 */
package net.mcreator.bleachcraft.client.render.entity;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.util.RenderUtil;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.client.model.AcidwireModel;
import net.mcreator.bleachcraft.client.qa.AcidwireClientAudit;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.mcreator.bleachcraft.entity.hollow.AcidwireEntity;
import net.mcreator.bleachcraft.entity.hollow.animation.AcidwirePose;
import net.mcreator.bleachcraft.entity.hollow.animation.NumericPoseSampler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.debug.DebugScreenEntries;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class AcidwireRenderer extends AuthoredDeathGeoRenderer<AcidwireEntity, AcidwireRenderState> {
    /**
     * Anchors sampled for the debug overlay, kept in this order; submit picks colors from these
     * names and prefixes, so a new or renamed anchor gets the final fallback color.
     */
    private static final List<String> DEBUG_ANCHORS = List.of(
            "contact_claw_left",
            "contact_claw_right",
            "anchor_grip_left",
            "anchor_grip_right",
            "anchor_victim",
            "anchor_mouth_entry",
            "anchor_bite");

    public AcidwireRenderer(EntityRendererProvider.Context context) {
        super(context, new AcidwireModel());
        this.shadowRadius = 1.4F;
    }

    @Override
    public long getInstanceId(AcidwireEntity entity, Void related) {
        return entity.getId();
    }

    @Override
    public AcidwireRenderState createRenderState(AcidwireEntity entity, Void related) {
        return new AcidwireRenderState();
    }

    @Override
    public void captureDefaultRenderState(AcidwireEntity entity, Void related, AcidwireRenderState state, float partialTick) {
        // Calls super first so the dissolve ticket and death-policy changes from
        // AuthoredDeathGeoRenderer are in place before the Acidwire fields are added.
        super.captureDefaultRenderState(entity, related, state, partialTick);
        state.entityId = entity.getId();
        state.pose = entity.animationPose(partialTick);
        state.poseYaw = entity.poseYaw(partialTick);
        state.animationClip = entity.animationClip();
        state.animationSeconds = entity.animationSeconds(partialTick);
        // Read once per capture; when it is off, both debug collections are empty, and submit then
        // skips the boxes and the anchors alike.
        boolean debugBoxes = Minecraft.getInstance().debugEntries.isCurrentlyEnabled(DebugScreenEntries.ENTITY_HITBOXES);
        // The origin is sampled at the same partialTick as the pose and yaw, so the debug shapes
        // line up with the drawn model.
        Vec3 entityOrigin = entity.poseOrigin(partialTick);
        state.debugRegions = debugBoxes
                ? AcidwirePose.hitboxes(state.pose, entityOrigin, state.poseYaw) : List.of();
        if (debugBoxes) {
            // LinkedHashMap keeps DEBUG_ANCHORS order; the result is wrapped read-only before
            // being stored on the state.
            LinkedHashMap<String, Vec3> anchors = new LinkedHashMap<>();
            for (String anchor : DEBUG_ANCHORS) {
                anchors.put(anchor, AcidwirePose.INSTANCE.worldPoint(
                        state.pose, anchor, entityOrigin, state.poseYaw));
            }
            state.debugAnchors = Collections.unmodifiableMap(anchors);
        } else {
            state.debugAnchors = Map.of();
        }
    }

    @Override
    public void adjustRenderPose(RenderPassInfo<AcidwireRenderState> pass) {
        // Turns 180 degrees minus the sampled pose yaw about +Y. For example, poseYaw 90 gives a
        // 90 degree turn and poseYaw 0 a half turn.
        pass.poseStack().mulPose(Axis.YP.rotationDegrees(180.0F - pass.renderState().poseYaw));
    }

    @Override
    public void adjustModelBonesForRender(RenderPassInfo<AcidwireRenderState> pass, BoneSnapshots snapshots) {
        NumericPoseSampler.Pose pose = pass.renderState().pose;
        // With no sampled pose, Geckolib's snapshots keep whatever values they already hold.
        if (pose == null) {
            return;
        }
        // Only bones that exist in the model are written, through ifPresent; sampler bones without
        // a match are ignored. The sampler's double values are narrowed to float.
        pose.bones().forEach((name, bone) -> snapshots.ifPresent(name, snapshot ->
                snapshot.setTranslation((float) bone.translation().x, (float) bone.translation().y,
                        (float) bone.translation().z)
                        .setRotation((float) bone.rotation().x, (float) bone.rotation().y,
                                (float) bone.rotation().z)
                        .setScale((float) bone.scale().x, (float) bone.scale().y,
                                (float) bone.scale().z)));
        // The audit runs after the overrides, so it sees the final bone values.
        AcidwireClientAudit.observe(pass.model(), snapshots, pass.renderState());
    }

    /**
     * The exact, case-sensitive names checked here are the same two that renderBone uses to put a
     * bone in the eye pass.
     */
    public static int lightForBone(String boneName, int worldLight) {
        // Eye bones render at full brightness
        return boneName.equals("right_eye") || boneName.equals("left_eye")
                ? 15728880 : worldLight;
    }

    public void submitRenderTasks(RenderPassInfo<AcidwireRenderState> pass, OrderedSubmitNodeCollector collector, RenderType renderType) {
        // A null render type skips both the body pass and the eye pass.
        if (renderType == null) {
            return;
        }
        if (pass.model().isMissingno()) {
            submitMissingModelRender(pass, collector);
            return;
        }
        // Each pass visits the whole tree; the flag only decides which bones emit vertices.
        submitGeometry(pass, collector, renderType, false);
        submitGeometry(pass, collector, RenderTypes.eyes(AcidwireModel.TEXTURE), true);
    }

    private static void submitGeometry(RenderPassInfo<AcidwireRenderState> pass,
                                       OrderedSubmitNodeCollector collector,
                                       RenderType renderType, boolean eyesOnly) {
        // The lambda runs later, when the collector flushes, not during this call.
        collector.submitCustomGeometry(pass.poseStack(), renderType,
                (submittedPose, vertexConsumer) -> {
                    PoseStack poseStack = pass.poseStack();
                    poseStack.pushPose();
                    try {
                        // The lambda overwrites the top of the stack with the pose captured at
                        // submit time, because the live stack may have moved on by then. The push
                        // and pop, with the pop in finally, restore the stack even if rendering
                        // throws.
                        poseStack.last().set(submittedPose);
                        pass.renderPosed(() -> {
                            for (GeoBone bone : pass.model().topLevelBones()) {
                                renderBone(bone, pass, vertexConsumer, eyesOnly);
                            }
                        });
                    } finally {
                        poseStack.popPose();
                    }
                });
    }

    private static void renderBone(GeoBone bone, RenderPassInfo<AcidwireRenderState> pass,
                                   VertexConsumer vertexConsumer, boolean eyesOnly) {
        // Each bone pushes its own matrix and recurses into its children before popping, so
        // children inherit the parent's transform.
        PoseStack posePath = pass.poseStack();
        posePath.pushPose();
        try {
            RenderUtil.prepMatrixForBoneAndUpdateListeners(posePath, bone, pass);
            // Called for every bone in both passes, so each bone is observed twice per frame.
            AcidwireClientAudit.observePosition(bone, posePath.last().pose(), pass.renderState());
            boolean eyeBone = bone.name().equals("right_eye") || bone.name().equals("left_eye");
            // The body pass (false) draws only non-eye bones and the eye pass (true) draws only
            // eyes. Recursion continues either way, so an eye nested under a body bone is still
            // reached.
            if (eyeBone == eyesOnly) {
                bone.render(pass, posePath, vertexConsumer,
                        lightForBone(bone.name(), pass.packedLight()),
                        pass.packedOverlay(), pass.renderColor());
            }
            for (GeoBone child : bone.children()) {
                renderBone(child, pass, vertexConsumer, eyesOnly);
            }
        } finally {
            posePath.popPose();
        }
    }

    private final CullBoundsMemo cullMemo = new CullBoundsMemo();

    @Override
    protected AABB getBoundingBoxForCulling(AcidwireEntity entity) {
        return cullMemo.get(entity, () -> computeCullingBounds(entity));
    }

    /**
     * Starts from the entity's hitbox and grows it with minmax over every posed geometry box, so a
     * limb reaching past the hitbox does not get the model culled. Samples at partial tick 1.0
     * because no partial tick is available here.
     */
    private AABB computeCullingBounds(AcidwireEntity entity) {
        AABB bounds = entity.getBoundingBox();
        for (BawaBox box : AcidwirePose.INSTANCE.allGeometry(entity.animationPose(1.0F),
                entity.poseOrigin(1.0F), entity.poseYaw(1.0F))) {
            bounds = bounds.minmax(box.bounds());
        }
        return bounds;
    }

    @Override
    public void submit(AcidwireRenderState state, PoseStack poseStack,
                       SubmitNodeCollector collector, CameraRenderState camera) {
        if (AcidwireClientAudit.ENABLED) {
            // Copied because the pose stack's top matrix keeps changing after this call.
            state.auditEntityPose = new Matrix4f(poseStack.last().pose());
        }
        super.submit(state, poseStack, collector, camera);
        // Debug output depends on debugRegions alone, so the anchors are drawn only when hitboxes
        // were captured.
        if (state.isInvisible || state.debugRegions.isEmpty()) {
            return;
        }
        // Corners and anchors are in world space; subtracting the entity position makes them
        // relative to the entity origin that the pose stack is built around.
        Vec3 entityPosition = new Vec3(state.x, state.y, state.z);
        for (BawaBox box : state.debugRegions) {
            List<Vec3> corners = box.corners();
            // Order 100 for boxes and 101 for anchors puts them in separate ordered groups, boxes
            // first.
            collector.order(100).submitCustomGeometry(poseStack, RenderTypes.lines(),
                    (pose, vertexConsumer) -> {
                        // Needs corners() to hold 8 points whose index bits 1, 2 and 4 each pick
                        // one axis extreme. Each corner links to index|axis only for bits it
                        // lacks, so each of the 12 edges is drawn once. For example, corner 0
                        // links to 1, 2 and 4, while corner 3 links only to 7.
                        for (int index = 0; index < 8; index++) {
                            for (int axis = 1; axis <= 4; axis <<= 1) {
                                if ((index & axis) != 0) {
                                    continue;
                                }
                                Vec3 start = corners.get(index).subtract(entityPosition);
                                Vec3 end = corners.get(index | axis).subtract(entityPosition);
                                // The line render type takes the edge direction as its normal.
                                Vec3 normal = end.subtract(start).normalize();
                                vertex(vertexConsumer, pose, start, normal);
                                vertex(vertexConsumer, pose, end, normal);
                            }
                        }
                    });
        }
        collector.order(101).submitCustomGeometry(poseStack, RenderTypes.lines(),
                (pose, vertexConsumer) -> state.debugAnchors.forEach((name, anchor) -> {
                    Vec3 local = anchor.subtract(entityPosition);
                    int color = name.startsWith("contact_claw")
                            ? 0xFFFF4040
                            : name.startsWith("anchor_grip")
                                    ? 0xFFFFFF00
                                    : name.equals("anchor_victim")
                                            ? 0xFFFF40FF
                                            : name.equals("anchor_mouth_entry")
                                                    ? 0xFF4080FF
                                                    : 0xFF40FFFF;
                    // Draws three axis-aligned segments through the anchor, each 2×radius long;
                    // the victim anchor's segments span 0.36 and the others 0.24.
                    double radius = name.equals("anchor_victim") ? 0.18D : 0.12D;
                    for (Vec3 axis : List.of(
                            new Vec3(1.0D, 0.0D, 0.0D),
                            new Vec3(0.0D, 1.0D, 0.0D),
                            new Vec3(0.0D, 0.0D, 1.0D))) {
                        Vec3 offset = axis.scale(radius);
                        vertex(vertexConsumer, pose, local.subtract(offset), axis, color);
                        vertex(vertexConsumer, pose, local.add(offset), axis, color);
                    }
                }));
    }

    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, Vec3 point, Vec3 normal) {
        // Hitbox edges all use this single default color.
        vertex(consumer, pose, point, normal, 0xFF00FF00);
    }

    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, Vec3 point,
                               Vec3 normal, int color) {
        consumer.addVertex(pose, (float) point.x, (float) point.y, (float) point.z)
                .setColor(color)
                .setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z)
                .setLineWidth(2.0F);
    }
}
