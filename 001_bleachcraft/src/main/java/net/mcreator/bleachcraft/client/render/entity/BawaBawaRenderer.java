/*
 * Renders the Bawa Bawa entity through a GeckoLib model, with debug hitbox outlines drawn on top
 * when the entity-hitbox debug entry is on. captureDefaultRenderState copies the animation clip
 * and time, the arrival scale, the buried flag, the bone pose, the orientation and any debug
 * regions into the render state each frame. adjustRenderPose turns that state into the root yaw,
 * pitch, bank and scale, and adjustModelBonesForRender writes the authored bone pose and hides
 * helper bones. submit draws the model only while the arrival scale is positive, but draws the
 * outlines either way. Culling bounds join the entity box with every hitbox and are memoized per
 * entity and tick.
 */
package net.mcreator.bleachcraft.client.render.entity;

import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;

import net.mcreator.bleachcraft.client.qa.BawaBawaClientAudit;
import net.mcreator.bleachcraft.client.qa.BawaTransitionClientAudit;
import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.bawa.BawaAnimationState;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.mcreator.bleachcraft.entity.bawa.BawaPose;
import net.mcreator.bleachcraft.entity.bawa.mount.BawaAirArrival;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.debug.DebugScreenEntries;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class BawaBawaRenderer extends AuthoredDeathGeoRenderer<BawaBawaEntity, BawaBawaRenderState> {
    /**
     * Opaque green in ARGB, used for every debug region edge.
     */
    private static final int REGION_COLOR = 0xFF00FF00;

    public BawaBawaRenderer(EntityRendererProvider.Context context) {
        super(context, new BawaBawaModel());
        // Base shadow radius; getShadowRadius and getShadowStrength scale it by the arrival scale
        // every frame.
        this.shadowRadius = 6.1875F;
    }

    @Override
    public BawaBawaRenderState createRenderState(BawaBawaEntity entity, Void relatedObject) {
        return new BawaBawaRenderState();
    }

    @Override
    public void captureDefaultRenderState(BawaBawaEntity entity, Void relatedObject, BawaBawaRenderState renderState, float partialTick) {
        super.captureDefaultRenderState(entity, relatedObject, renderState, partialTick);
        // Clip and seconds must be stored first, because the arrival scale and the buried flag
        // below are derived from them.
        renderState.animationClip = entity.animationClip();
        renderState.animationSeconds = entity.animationSeconds(partialTick);
        renderState.arrivalScale = arrivalScale(
                entity.isArriving(),
                entity.isMountFlying(),
                renderState.animationClip,
                entity.isAlive(),
                entity.isVehicle(),
                renderState.animationSeconds
        );
        renderState.buried = BawaAnimationState.buried(renderState.animationClip, renderState.animationSeconds);
        renderState.pose = entity.animationPose(partialTick);
        renderState.poseYaw = entity.poseYaw(partialTick);
        renderState.posePitch = entity.posePitch(partialTick);
        renderState.poseBank = entity.poseBank(partialTick);
        // Hitboxes are computed only while the entity-hitboxes debug entry is enabled; otherwise
        // the empty list makes submit skip the outlines.
        renderState.debugRegions = Minecraft.getInstance().debugEntries.isCurrentlyEnabled(DebugScreenEntries.ENTITY_HITBOXES)
                ? entity.hitboxes(partialTick)
                : List.of();
    }

    @Override
    public void adjustRenderPose(RenderPassInfo<BawaBawaRenderState> pass) {
        BawaBawaRenderState state = pass.renderState();
        applyRootPose(pass.poseStack(), state.poseYaw, state.posePitch, state.poseBank, state.arrivalScale);
    }

    /**
     * Returns 1 unless the entity is arriving, mount-flying, alive, unridden and playing the "fly"
     * clip. Otherwise it converts seconds to ticks at 20 per second for BawaAirArrival, so 0.5 s
     * becomes 10 ticks.
     */
    static float arrivalScale(
            boolean arriving,
            boolean mountFlying,
            String animation,
            boolean alive,
            boolean ridden,
            double seconds
    ) {
        return arriving && mountFlying && animation.equals("fly") && alive && !ridden
                ? BawaAirArrival.appearanceScale(seconds * 20.0)
                : 1.0F;
    }

    @Override
    protected float getShadowRadius(BawaBawaRenderState state) {
        return super.getShadowRadius(state) * state.arrivalScale;
    }

    @Override
    protected float getShadowStrength(BawaBawaRenderState state) {
        // A buried pose casts no shadow at all; otherwise strength fades with the same arrival
        // scale as the radius.
        return state.buried ? 0.0F : super.getShadowStrength(state) * state.arrivalScale;
    }

    /**
     * Convenience overloads that default pitch and bank to zero and the arrival scale to 1.
     */
    static void applyRootPose(PoseStack stack, float bodyYaw) { applyRootPose(stack, bodyYaw, 0.0F, 0.0F); }
    static void applyRootPose(PoseStack stack, float bodyYaw, float pitch, float bank) {
        applyRootPose(stack, bodyYaw, pitch, bank, 1.0F);
    }

    /**
     * Returns false and leaves the stack untouched when the scale is zero, negative or NaN.
     * Because each call multiplies on the right, vertices are scaled first, then banked, pitched
     * and finally yawed. The 180-degree offset turns the model to face the body yaw.
     */
    static boolean applyRootPose(
            PoseStack stack,
            float bodyYaw,
            float pitch,
            float bank,
            float arrivalScale
    ) {
        if (!(arrivalScale > 0.0F)) return false;
        stack.mulPose(Axis.YP.rotationDegrees(180.0F - bodyYaw));
        stack.mulPose(Axis.XP.rotationDegrees(-pitch));
        stack.mulPose(Axis.ZP.rotationDegrees(bank));
        // The model is drawn at three times its size, shrunk by arrival; an arrival scale of 0.5
        // gives 1.5.
        float scale = 3.0F * arrivalScale;
        stack.scale(scale, scale, scale);
        return true;
    }

    @Override
    public void adjustModelBonesForRender(RenderPassInfo<BawaBawaRenderState> pass, BoneSnapshots snapshots) {
        // The pose is applied before the audits, so they observe the final bone snapshots.
        applyAuthoredPose(snapshots, pass.renderState().pose);
        if (BawaTransitionClientAudit.ENABLED) {
            BawaBawaRenderState currentState = pass.renderState();
            BawaTransitionClientAudit.observePose(pass.model(), snapshots, currentState.pose,
                    currentState.animationClip, currentState.animationSeconds,
                    new BawaPose.Orientation(currentState.poseYaw, currentState.posePitch, currentState.poseBank));
        }
        if (BawaBawaClientAudit.ENABLED) {
            BawaBawaRenderState currentState = pass.renderState();
            BawaBawaClientAudit.observePose(pass.model(), snapshots, currentState.animationClip,
                    currentState.animationSeconds, currentState.poseYaw);
        }
    }

    /** Applies the authored bone pose, if any, and hides the hitbox and riding-anchor helper bones. */
    static void applyAuthoredPose(BoneSnapshots snapshots, BawaPose.Pose pose) {
        // With a null pose the animated bones are kept. Otherwise each named bone found in the
        // snapshots has its translation, rotation and scale replaced, and names with no matching
        // bone are ignored.
        if (pose != null) pose.bones().forEach((name, bone) -> snapshots.ifPresent(name, snapshot -> snapshot
                .setTranslation((float) bone.translation().x, (float) bone.translation().y,
                        (float) bone.translation().z)
                .setRotation((float) bone.rotation().x, (float) bone.rotation().y,
                        (float) bone.rotation().z)
                .setScale((float) bone.scale().x, (float) bone.scale().y, (float) bone.scale().z)));
        // The helper bones hitbox_1 to hitbox_9 are hidden whether or not a pose was given.
        for (int region = 1; region <= 9; region++) {
            snapshots.ifPresent("hitbox_" + region, bone -> bone.skipRender(true));
        }
        snapshots.ifPresent("player_riding_anchor", bone -> bone.skipRender(true));
    }

    // Culling bounds are memoized per entity and tick.
    private final CullBoundsMemo cullMemo = new CullBoundsMemo();

    @Override
    protected AABB getBoundingBoxForCulling(BawaBawaEntity entity) {
        return this.cullMemo.get(entity, () -> computeCullingBounds(entity));
    }

    private AABB computeCullingBounds(BawaBawaEntity entity) {
        AABB bounds = entity.getBoundingBox();
        // The union covers every hitbox at partial tick 1.0, then grows 6 blocks on each side so
        // that parts outside the main box are not culled.
        for (BawaBox box : entity.hitboxes(1.0F)) bounds = bounds.minmax(box.bounds());
        return bounds.inflate(6.0);
    }

    @Override
    public void submit(BawaBawaRenderState state, PoseStack stack, SubmitNodeCollector collector, CameraRenderState camera) {
        // The outlines do not depend on the model: they are still drawn while the arrival scale
        // hides the model, but not while the entity is invisible.
        if (state.arrivalScale > 0.0F) super.submit(state, stack, collector, camera);
        if (!state.isInvisible && !state.debugRegions.isEmpty()) submitHitboxes(state, stack, collector);
    }

    /** Draws the twelve edges of each debug hitbox region as lines. */
    private static void submitHitboxes(BawaBawaRenderState state, PoseStack stack, SubmitNodeCollector collector) {
        // Corners are in world space; subtracting the entity's render position makes them offsets
        // from the point the pose stack is placed at.
        Vec3 origin = new Vec3(state.x, state.y, state.z);
        for (BawaBox box : state.debugRegions) {
            var corners = box.corners();
            collector.order(100).submitCustomGeometry(stack, RenderTypes.lines(), (pose, vertices) -> {
                // Bits 1, 2 and 4 of a corner index each select one axis, so indices that differ
                // in one bit are joined by an edge. Pairing each corner only with neighbours whose
                // bit is clear emits each edge once: 24 pairs, half of them skipped, leaves 12.
                // For example corner 0 pairs with 1, 2 and 4, while corner 3 pairs only with 7.
                for (int corner = 0; corner < 8; corner++) {
                    for (int axis = 1; axis <= 4; axis <<= 1) {
                        if ((corner & axis) != 0) continue;
                        Vec3 from = corners.get(corner).subtract(origin);
                        Vec3 to = corners.get(corner | axis).subtract(origin);
                        // The lines render type takes the segment direction as its normal.
                        Vec3 normal = to.subtract(from).normalize();
                        lineVertex(vertices, pose, from, normal, REGION_COLOR);
                        lineVertex(vertices, pose, to, normal, REGION_COLOR);
                    }
                }
            });
        }
    }

    /**
     * Emits one line endpoint in the given colour at width 2.
     */
    private static void lineVertex(VertexConsumer vertices, PoseStack.Pose pose, Vec3 point, Vec3 normal, int color) {
        vertices.addVertex(pose, (float) point.x, (float) point.y, (float) point.z).setColor(color)
                .setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z).setLineWidth(2.0F);
    }
}
