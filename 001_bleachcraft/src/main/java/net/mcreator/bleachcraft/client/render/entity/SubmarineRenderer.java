/*
 * Turns a submarine entity into one frame of drawing. captureDefaultRenderState copies the
 * interpolated pose, steering, lights and upgrade look into the render state, and builds three
 * kinds of attached state: spotlight beams clipped against blocks, a rotor-bubble frame and the
 * glass display. The renderer then runs its hooks in order: adjustRenderPose rotates the model
 * root, adjustModelBonesForRender hides the anchor bone and hands the rotor angle to the bubble
 * effect, and submitRenderTasks draws the hull plus an optional preview glow. postRenderPass draws
 * the beams and the display afterwards with their own pose stacks. Spotlight and display objects
 * live in weak maps keyed by entity, so each submarine keeps its own objects from frame to frame.
 */
package net.mcreator.bleachcraft.client.render.entity;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.util.RenderUtil;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.bleachcraft.client.mount.display.SubmarineGlassDisplayClient;
import net.mcreator.bleachcraft.client.mount.display.SubmarineGlassDisplayObject;
import net.mcreator.bleachcraft.client.mount.display.SubmarineGlassDisplayRenderer;
import net.mcreator.bleachcraft.client.vfx.SubmarineRotorBubbles;
import net.mcreator.bleachcraft.client.vfx.SubmarineSpotlightGeometry;
import net.mcreator.bleachcraft.client.vfx.SubmarineSpotlightObject;
import net.mcreator.bleachcraft.client.vfx.SubmarineSpotlightRenderer;
import net.mcreator.bleachcraft.entity.SubmarineEntity;
import net.mcreator.bleachcraft.entity.submarine.SubmarineUpgrades;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the submarine. Yaw, pitch and bank come from
 * {@link SubmarineEntity#poseYaw}, {@link SubmarineEntity#visualPitch} and
 * {@link SubmarineEntity#visualBank} and are applied to the model root; spotlight
 * beams, rotor bubbles and the glass display are captured into the render state.
 */
public final class SubmarineRenderer extends GeoEntityRenderer<SubmarineEntity, SubmarineRenderState> {
    private final SubmarineSpotlightRenderer spotlightRenderer = new SubmarineSpotlightRenderer();
    /**
     * Maps each submarine to its own map from lamp id to beam object. A WeakHashMap entry can be
     * dropped once the entity is no longer strongly referenced elsewhere.
     */
    private final Map<SubmarineEntity, Map<String, SubmarineSpotlightObject>> spotlights =
        new WeakHashMap<>();
    private final SubmarineGlassDisplayRenderer glassDisplayRenderer =
        new SubmarineGlassDisplayRenderer();
    /**
     * Holds one display object per submarine, kept across frames the same way as the spotlight
     * map.
     */
    private final Map<SubmarineEntity, SubmarineGlassDisplayObject> glassDisplays =
        new WeakHashMap<>();

    public SubmarineRenderer(EntityRendererProvider.Context context) {
        super(context, new SubmarineModel());
        this.shadowRadius = 1.5F;
        // Adds the lamp layer, which is drawn with this renderer's passes.
        this.withRenderLayer(new SubmarineLampLayer(this));
    }

    @Override public SubmarineRenderState createRenderState(SubmarineEntity animatable, Void relatedObject) {
        // Returns a fresh state; captureDefaultRenderState then fills every field it relies on.
        return new SubmarineRenderState();
    }

    @Override public void captureDefaultRenderState(SubmarineEntity animatable, Void relatedObject,
                                                    SubmarineRenderState renderState,
                                                    float partialTick) {
        super.captureDefaultRenderState(animatable, relatedObject, renderState, partialTick);
        // The look comes from two upgrade tiers, armour and speed, and its rotor tier is also fed
        // into the bubble frame below.
        renderState.appearance = SubmarineAppearance.forUpgrades(
            animatable.upgradeTier(SubmarineUpgrades.Type.ARMOR),
            animatable.upgradeTier(SubmarineUpgrades.Type.SPEED));
        // The interpolated angles must be set before the spotlight, bubble and display code below,
        // because all three read them from the state.
        renderState.yaw = animatable.poseYaw(partialTick);
        renderState.pitch = animatable.visualPitch(partialTick);
        renderState.bank = animatable.visualBank(partialTick);
        renderState.forward = animatable.steerForward(partialTick);
        renderState.side = animatable.steerSide(partialTick);
        renderState.vertical = animatable.steerVertical(partialTick);
        renderState.lightsEnabled = animatable.lightsEnabled();
        // Capture always resets the preview glow, so the glow pass in submitRenderTasks stays off
        // for submarines drawn in the world.
        renderState.previewGlowBones = java.util.Set.of();
        renderState.previewGlow = 0f;
        // Outside a client level this is null, and SubmarineRotorBubbles.capture receives null.
        renderState.rotorLevel = animatable.level() instanceof ClientLevel level ? level : null;
        // No bubble frame is built for an invisible or removed submarine, so
        // adjustModelBonesForRender skips the bubble capture. withRotorAngle later gives the frame
        // the rotor bone's Z rotation.
        renderState.rotorBubbles = renderState.isInvisible || animatable.isRemoved()
            ? null : new SubmarineRotorBubbles.Frame(animatable.getId(), animatable.getUUID(),
                animatable.level().getGameTime(),
                new Vec3(renderState.x, renderState.y, renderState.z),
                renderState.yaw, renderState.pitch, renderState.bank,
                animatable.rotorSpeed(), 0.0).withRotorTier(renderState.appearance.rotorTier());

        // Cleared first, so the list holds only the beams built in this capture; if the lights are
        // off, it stays empty.
        renderState.spotlights.clear();
        if (renderState.lightsEnabled && !renderState.isInvisible && !animatable.isRemoved()) {
            Vec3 root = new Vec3(renderState.x, renderState.y, renderState.z);
            Map<String, SubmarineSpotlightObject> objects = this.spotlights
                .computeIfAbsent(animatable, ignored -> new HashMap<>());
            for (SubmarineSpotlightGeometry.Lamp light : SubmarineSpotlightGeometry.LIGHTS) {
                Vec3 direction = light.direction(renderState.yaw, renderState.pitch, renderState.bank);
                Vec3 origin = light.origin(root, renderState.yaw, renderState.pitch, renderState.bank);
                // The far end of an unobstructed beam lies at origin + direction × range.
                Vec3 beyond = origin.add(direction.scale(light.range()));
                // Shorten the beam to the first block it hits
                BlockHitResult hit = animatable.level().clip(new ClipContext(
                    origin, beyond, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, animatable));
                // Pulls the beam end 0.04 back from the hit point, never below zero. In vanilla, a
                // clip that hits nothing reports the end point, so that beam gets range − 0.04.
                // Example: a block hit 3.0 away gives 2.96.
                double clampedRange = Math.max(0.0D,
                    origin.distanceTo(hit.getLocation()) - 0.04D);
                // Drops beams of 0.05 or less, such as a hit 0.08 away, which gives 0.04. The
                // negated form also drops a NaN distance.
                if (!(clampedRange > 0.05D)) continue;
                // Each lamp id keeps one object per submarine, reused from frame to frame.
                SubmarineSpotlightObject object = objects
                    .computeIfAbsent(light.id(), ignored -> new SubmarineSpotlightObject());
                SubmarineSpotlightRenderer.Frame frame =
                    new SubmarineSpotlightRenderer.Frame(origin,
                        renderState.yaw, renderState.pitch, renderState.bank,
                        clampedRange,
                        animatable.tickCount + partialTick, light);
                // The beam state is first created and then filled from the same object and frame.
                renderState.spotlights.add(this.spotlightRenderer.fillRenderState(
                    object, frame, this.spotlightRenderer.createRenderState(object, frame), partialTick));
            }
        }
        // Reset to null, so a hidden, removed or frameless submarine draws no display in
        // postRenderPass.
        renderState.glassDisplay = null;
        if (!renderState.isInvisible && !animatable.isRemoved()) {
            SubmarineGlassDisplayRenderer.Frame display =
                SubmarineGlassDisplayClient.frame(animatable, new Vec3(renderState.x, renderState.y, renderState.z),
                    renderState.yaw, renderState.pitch, renderState.bank, partialTick);
            // A null frame from SubmarineGlassDisplayClient means no display is drawn this frame.
            if (display != null) {
                SubmarineGlassDisplayObject object = this.glassDisplays
                    .computeIfAbsent(animatable, ignored -> new SubmarineGlassDisplayObject());
                // The power flag is pushed to the object on every capture, before its state is
                // filled.
                object.power(SubmarineGlassDisplayClient.powered(animatable));
                renderState.glassDisplay = this.glassDisplayRenderer.fillRenderState(object, display,
                    this.glassDisplayRenderer.createRenderState(object, display), partialTick);
            }
        }
    }

    @Override public void adjustRenderPose(RenderPassInfo<SubmarineRenderState> pass) {
        SubmarineRenderState state = pass.renderState();
        applyRootPose(pass.poseStack(), state.yaw, state.pitch, state.bank);
    }

    /** Applies yaw, pitch and bank to the model root. */
    static void applyRootPose(PoseStack pose, float yaw, float pitch, float bank) {
        // Each mulPose right-multiplies the stack, so a vertex is turned by bank (Z) first, then
        // by negated pitch (X), then by 180 − yaw (Y). For example, a yaw of 180 gives no Y turn
        // at all.
        pose.mulPose(Axis.YP.rotationDegrees(180f - yaw));
        pose.mulPose(Axis.XP.rotationDegrees(-pitch));
        pose.mulPose(Axis.ZP.rotationDegrees(bank));
    }

    public void submitRenderTasks(RenderPassInfo<SubmarineRenderState> pass,
                                  OrderedSubmitNodeCollector collector, RenderType renderType) {
        // With no render type, nothing is submitted, and that includes the glow pass.
        if (renderType == null) return;
        // A missing model is drawn with the fallback, and the method returns without a glow pass.
        if (pass.model().isMissingno()) { this.submitMissingModelRender(pass, collector); return; }
        // These values are read now, because the lambda below runs later, when the collector
        // executes it.
        int light = pass.packedLight(), overlay = pass.packedOverlay(), colour = pass.renderColor();
        // The lambda pushes the pass's own stack, loads the pose the collector supplies, and pops
        // in finally, so the stack is restored even if rendering throws.
        collector.submitCustomGeometry(pass.poseStack(), renderType, (pose, vertices) -> {
            PoseStack stack = pass.poseStack(); stack.pushPose();
            try {
                stack.last().set(pose);
                // With lights on, vertices go through the interior wrapper using the inverse pose
                VertexConsumer interior = pass.renderState().lightsEnabled
                    ? new SubmarineInteriorVertices(vertices,
                        new org.joml.Matrix4f(pose.pose()).invert())
                    : vertices;
                pass.renderPosed(() -> pass.model().render(pass, interior, light, overlay, colour));
            } finally { stack.popPose(); }
        });

        // The glow pass runs only with a positive strength and at least one bone named.
        if (pass.renderState().previewGlow > 0f && !pass.renderState().previewGlowBones.isEmpty()) {
            submitGlow(pass, collector);
        }
    }

    private static final Identifier PREVIEW_GLOW = Identifier.fromNamespaceAndPath("bleachcraft",
        "textures/misc/preview_glow.png");

    /** Draws the cubes of the selected preview bones again, full-bright with an
     *  emissive translucent tint whose alpha follows the preview glow strength. */
    private static void submitGlow(RenderPassInfo<SubmarineRenderState> pass,
                                   OrderedSubmitNodeCollector collector) {
        SubmarineRenderState state = pass.renderState();
        // Clamped to 0..1 before scaling, so a strength of 0.5 gives round(127.5) = 128, and 2.0
        // gives 255.
        int alpha = Math.round(Math.clamp(state.previewGlow, 0f, 1f) * 255f);
        // The glow's RGB is 185, 198, 242, with the alpha taken from the preview strength.
        int colour = ARGB.color(alpha, 185, 198, 242);
        java.util.Set<String> bones = state.previewGlowBones;
        collector.submitCustomGeometry(pass.poseStack(),
            net.minecraft.client.renderer.rendertype.RenderTypes
                .entityTranslucentEmissive(PREVIEW_GLOW, false),
            (pose, vertices) -> {
                PoseStack stack = pass.poseStack(); stack.pushPose();
                try {
                    stack.last().set(pose);
                    pass.renderPosed(() -> {
                        // Names with no matching bone are skipped by ifPresent, and bones that are
                        // not cuboid return early.
                        for (String name : bones) pass.model().getBone(name).ifPresent(rawBone -> {
                            if (!(rawBone instanceof CuboidGeoBone bone)) return;
                            ArrayList<GeoBone> chain = new ArrayList<>();
                            // Collects the bone and its ancestors, leaf first. Reversed, this
                            // applies the root's transform first, so the cubes land where the
                            // normal model pass puts them.
                            for (GeoBone current = rawBone; current != null; current = current.parent()) chain.add(current);
                            stack.pushPose();
                            try {
                                for (GeoBone ancestor : chain.reversed())
                                    RenderUtil.prepMatrixForBone(stack, ancestor);
                                for (GeoCube cube : bone.cubes) {
                                    stack.pushPose();
                                    try {
                                        // Packed light 15728880 is the same full-bright value that
                                        // prepareForPreview uses, with no damage overlay.
                                        cube.render(stack, vertices, 15728880,
                                            OverlayTexture.NO_OVERLAY, colour);
                                    } finally { stack.popPose(); }
                                }
                            } finally { stack.popPose(); }
                        });
                    });
                } finally { stack.popPose(); }
            });
    }

    @Override public void postRenderPass(RenderPassInfo<SubmarineRenderState> pass,
                                         SubmitNodeCollector collector) {
        super.postRenderPass(pass, collector);
        // Each beam gets a new PoseStack, so the hull's root rotation is not applied; the beam
        // frame already carries its own origin and orientation.
        for (GeoRenderState beam : pass.renderState().spotlights) {
            this.spotlightRenderer.performRenderPass(beam, new PoseStack(), collector, pass.cameraState());
        }
        // Null whenever capture made no display frame.
        if (pass.renderState().glassDisplay != null) {
            this.glassDisplayRenderer.performRenderPass(pass.renderState().glassDisplay,
                new PoseStack(), collector, pass.cameraState());
        }
    }

    @Override public void adjustModelBonesForRender(RenderPassInfo<SubmarineRenderState> pass,
                                                    BoneSnapshots snapshots) {
        // The anchor bone is never drawn.
        snapshots.ifPresent("player_vehicle_anchor", snapshot -> snapshot.skipRender(true));
        SubmarineRenderState state = pass.renderState();
        // Bubbles are captured only when capture built a frame and the model has a rotor bone; the
        // rotor's current Z rotation goes into the frame.
        if (state.rotorBubbles != null) snapshots.ifPresent("rotor", snapshot ->
            SubmarineRotorBubbles.capture(state.rotorLevel,
                state.rotorBubbles.withRotorAngle(snapshot.getRotZ())));
    }

    @Override protected AABB getBoundingBoxForCulling(SubmarineEntity entity) {
        // The box grows 4 blocks on every side, then by each lamp's full, unclipped beam bounds at
        // partial tick 1. Because of this, the submarine is not culled while any beam could reach
        // into view.
        AABB bounds = entity.getBoundingBox().inflate(4D);
        for (SubmarineSpotlightGeometry.Lamp lamp : SubmarineSpotlightGeometry.LIGHTS) {
            Vec3 direction = lamp.direction(entity.poseYaw(1f), entity.visualPitch(1f), entity.visualBank(1f));
            Vec3 origin = lamp.origin(entity.position(), entity.poseYaw(1f),
                entity.visualPitch(1f), entity.visualBank(1f));
            bounds = bounds.minmax(lamp.bounds(origin, direction, lamp.range()));
        }
        return bounds;
    }

}
