/*
 * Draws the Licht Regen sigil as a GeckoLib object whose data comes from a per-render Frame.
 * addRenderData stores the frame under FRAME, with a tick value and full-bright light; the pose
 * and bone steps read the frame back, so it must run first. The pose is placed relative to the
 * camera, and bones animated to zero scale are hidden. The final draw either uses GeckoLib's
 * default path or, while the Reiatsu shader is active, wraps the posed model in a Reiatsu submit
 * node.
 */
package net.mcreator.bleachcraft.client.heilig;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoObjectRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;

import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuLightAnchor;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuLightSource;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuMaterialState;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderPhases;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderDescriptor;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSparkleEmitter;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmitNode;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Client renderer for the Licht Regen sigil. The pose is translated to the
 *  frame's position relative to the camera and then rotated. */
public final class LichtRegenSigilRenderer
        extends GeoObjectRenderer<LichtRegenSigilObject,
        LichtRegenSigilRenderer.Frame, GeoRenderState> {
    /**
     * The same key is read back by LichtRegenSigilObject.frame to drive the controllers.
     */
    public static final DataTicket<Frame> FRAME =
            DataTicket.create("bleachcraft_licht_regen_sigil_frame", Frame.class);
    /**
     * Packed light with block and sky light both at 15, so the sigil ignores world lighting.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;

    public LichtRegenSigilRenderer() {
        super(new Model());
    }

    /** Everything one sigil render needs. */
    public record Frame(int casterId, LichtRegenTimeline.Sample sample,
            Vec3 position, Quaternionf rotation, int color,
            ReiatsuProfileSnapshot profile, double distanceSq) {}

    @Override
    public void addRenderData(LichtRegenSigilObject object, Frame frame,
            GeoRenderState state, float partialTick) {
        state.addGeckolibData(FRAME, frame);
        // Converts clip time to ticks, for example 0.15s × 20 = 3.0 ticks.
        state.addGeckolibData(DataTickets.TICK, frame.sample().clipSeconds() * 20.0);
        state.addGeckolibData(DataTickets.PACKED_LIGHT, FULL_BRIGHT);
    }

    /** The frame's RGB with full alpha. */
    @Override
    public int getRenderColor(LichtRegenSigilObject object, Frame frame, float partialTick) {
        // Keeps the low 24 bits and forces alpha to 0xFF, for example 0x00336699 becomes
        // 0xFF336699. Any alpha in the frame color is dropped.
        return 0xFF000000 | (frame.color() & 0x00FFFFFF);
    }

    public RenderType getRenderType(GeoRenderState state, Identifier texture) {
        return RenderTypes.entityTranslucent(texture);
    }

    public void adjustRenderPose(
            RenderPassInfo<GeoRenderState> pass) {
        Frame frame = pass.getGeckolibData(FRAME);
        // The pose stack is camera-relative. For example, a position of (10, 64, 5) seen from a
        // camera at (8, 62, 5) is translated by (2, 2, 0).
        Vec3 camera = pass.cameraState().pos;
        pass.poseStack().translate(frame.position().x - camera.x,
                frame.position().y - camera.y, frame.position().z - camera.z);
        // Rotating after translating turns the sigil about its own position rather than the
        // camera.
        pass.poseStack().mulPose(frame.rotation());
    }

    /** Bones whose animated scale is (near) zero are hidden together with
     *  their children. */
    public void adjustModelBonesForRender(
            RenderPassInfo<GeoRenderState> pass, BoneSnapshots snapshots) {
        // Bones with no snapshot are left as they are.
        for (GeoBone bone : pass.model().boneLookup().get().values()) {
            BoneSnapshot snapshot = snapshots.get(bone);
            if (snapshot == null) continue;
            boolean hidden = hidden(snapshot.getScaleX(), snapshot.getScaleY(),
                    snapshot.getScaleZ());
            // Children are skipped too, so a zero-scaled parent hides its whole subtree even if
            // the children have scale.
            snapshot.skipRender(hidden).skipChildrenRender(hidden);
        }
    }

    @Override
    public void submitRenderTasks(RenderPassInfo<GeoRenderState> pass,
            OrderedSubmitNodeCollector nodeCollector, RenderType renderType) {
        Frame frame = pass.getGeckolibData(FRAME);
        // Without a frame, nothing is drawn.
        if (frame == null) return;
        if (!ReiatsuShaderClient.isActive()) {
            // Default GeckoLib drawing when the Reiatsu shader is inactive.
            super.submitRenderTasks(pass, nodeCollector, renderType);
            return;
        }

        // With the Reiatsu shader active, the posed model is drawn white
        // through a Reiatsu submit node tinted by the resolved material.
        ReiatsuMaterialState material = ReiatsuMaterialState.resolve(
                ReiatsuShaderDescriptor.defaultSpiritBow(),
                frame.profile(), frame.color());
        PoseStack poseStack = pass.poseStack();
        // Keeps the render color's alpha but sets the RGB to white, so the tint comes from the
        // Reiatsu material instead of the vertex color.
        int packedColor = (pass.renderColor() & 0xFF000000) | 0x00FFFFFF;
        ReiatsuSubmitNode node = new ReiatsuSubmitNode(
                poseStack.last(), LichtRegenClient.SIGIL_TEXTURE, material,
                ReiatsuRenderContext.WORLD,
                (pose, buffer) -> {
                    // The node invokes this callback later with its own pose. Pushing, overwriting
                    // the top and popping in finally restores the shared pose stack even if
                    // rendering throws.
                    poseStack.pushPose();
                    try {
                        poseStack.last().set(pose);
                        pass.renderPosed(() -> pass.model().render(pass, buffer,
                                pass.packedLight(), pass.packedOverlay(), packedColor));
                    } finally {
                        poseStack.popPose();
                    }
                }, frame.distanceSq(), "licht_regen_sigil",
                ReiatsuSparkleEmitter.none(), ReiatsuLightSource.origin(),
                ReiatsuLightAnchor.world(frame.position(),
                        "licht_regen_" + frame.casterId()));
        // Submitted in the depth-tested geometry phase, so world geometry can hide the sigil.
        nodeCollector.submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY, node);
    }

    /** True when the combined scale is effectively zero. */
    static boolean hidden(float scaleX, float scaleY, float scaleZ) {
        // Tests the product of the three scales, so one zero axis hides the bone. For example, (1,
        // 0, 1) gives 0, and 1e-4 on each axis gives 1e-12; both are hidden. A NaN scale fails the
        // comparison, so the bone stays visible.
        return Math.abs(scaleX * scaleY * scaleZ) < 1.0E-9F;
    }

    private static final class Model
            extends GeoModel<LichtRegenSigilObject> {
        @Override
        public Identifier getModelResource(GeoRenderState state) {
            // The model and the animations share the SIGIL identifier; the texture is separate.
            return LichtRegenClient.SIGIL;
        }

        public Identifier getTextureResource(GeoRenderState state) {
            return LichtRegenClient.SIGIL_TEXTURE;
        }

        @Override
        public Identifier getAnimationResource(
                LichtRegenSigilObject animatable) {
            return LichtRegenClient.SIGIL;
        }
    }
}
