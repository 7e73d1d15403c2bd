/*
 * Draws one bow shot burst from a Frame snapshot through GeckoLib. addRenderData stores the Frame
 * in the render state, and the later steps read it back. adjustRenderPose moves the model to the
 * burst origin relative to the camera and turns its +Z axis toward the shot direction.
 * adjustModelBonesForRender hides bones that the animation has scaled to nothing.
 * submitRenderTasks either takes the default GeckoLib path or, when the Reiatsu shader is active,
 * wraps the model draw in a custom submit node, and opacity fades in and out over DURATION through
 * the render color.
 */
package net.mcreator.bleachcraft.client.vfx;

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

public final class QuincyBowShotRenderer extends GeoObjectRenderer<QuincyBowShotObject,
        QuincyBowShotRenderer.Frame, GeoRenderState> {
    /**
     * Lifetime in seconds, equal to 8.4 game ticks; client expiry, the extract filter, the
     * animation clamp and alpha all use it.
     */
    public static final float DURATION = 0.42F;
    private static final DataTicket<Frame> FRAME = DataTicket.create(
        "bleachcraft_bow_shot_frame", Frame.class);

    public QuincyBowShotRenderer() {
        super(new Model());
    }

    public record Frame(Vec3 origin, Vec3 direction, int color,
                        ReiatsuProfileSnapshot profile, float seconds) {}

    @Override
    public void addRenderData(QuincyBowShotObject object, Frame frame,
                              GeoRenderState state, float partial) {
        // The Frame has to be stored here because the pose step and the submit step read it back
        // from the state.
        state.addGeckolibData(FRAME, frame);
        // The animation tick is the burst age in ticks: 0.225 s gives 4.5.
        state.addGeckolibData(DataTickets.TICK, frame.seconds() * 20.0);
        // 0xF000F0 is full block light and full sky light, so the shot stays bright in darkness.
        state.addGeckolibData(DataTickets.PACKED_LIGHT, 0xF000F0);
    }

    @Override
    public int getRenderColor(QuincyBowShotObject object, Frame frame,
                              float partial) {
        // The alpha byte comes from the fade curve. At 0.3 s alpha is 0.5, so 127.5 rounds to 128
        // (0x80), which is then combined with the burst's RGB.
        return Math.round(alpha(frame.seconds()) * 255.0F) << 24
            | (frame.color() & 0x00FFFFFF);
    }

    public RenderType getRenderType(GeoRenderState state, Identifier texture) {
        // A translucent type, so the fading alpha is visible.
        return RenderTypes.entityTranslucent(texture);
    }

    public void adjustRenderPose(RenderPassInfo<GeoRenderState> pass) {
        Frame frame = pass.getGeckolibData(FRAME);
        Vec3 camera = pass.cameraState().pos;
        // Subtracting the camera position places the model at the burst origin in camera-relative
        // space, and the rotation is applied after that move.
        pass.poseStack().translate(frame.origin().x - camera.x,
            frame.origin().y - camera.y, frame.origin().z - camera.z);
        pass.poseStack().mulPose(facing(frame.direction()));
    }

    public void adjustModelBonesForRender(RenderPassInfo<GeoRenderState> pass,
                                          BoneSnapshots snapshots) {
        // A bone whose scale product is below 1.0E-9 in magnitude, such as scale (1, 0, 1), is
        // skipped together with its children instead of being drawn flattened.
        for (GeoBone bone : pass.model().boneLookup().get().values()) {
            BoneSnapshot snapshot = snapshots.get(bone);
            if (snapshot == null) continue;
            boolean hidden = Math.abs(snapshot.getScaleX() * snapshot.getScaleY()
                * snapshot.getScaleZ()) < 1.0E-9F;
            snapshot.skipRender(hidden).skipChildrenRender(hidden);
        }
    }

    @Override
    public void submitRenderTasks(RenderPassInfo<GeoRenderState> pass,
                                  OrderedSubmitNodeCollector collector,
                                  RenderType type) {
        Frame frame = pass.getGeckolibData(FRAME);
        // Nothing is submitted for a fully transparent frame.
        if (alpha(frame.seconds()) <= 0.0F) return;
        if (!ReiatsuShaderClient.isActive()) {
            // Without the Reiatsu shader, the burst is drawn through the standard GeckoLib path.
            super.submitRenderTasks(pass, collector, type);
            return;
        }
        // Splits the burst color into 0 to 1 channels for the material: 0xFF8000 becomes 1.0,
        // about 0.502, and 0.0.
        ReiatsuMaterialState material = new ReiatsuMaterialState(
            ReiatsuShaderDescriptor.defaultSpiritBow(), frame.profile(),
            ((frame.color() >>> 16) & 0xFF) / 255.0F,
            ((frame.color() >>> 8) & 0xFF) / 255.0F,
            (frame.color() & 0xFF) / 255.0F);
        PoseStack poses = pass.poseStack();
        // The vertex color keeps the fade alpha but uses white RGB; the tint travels in the
        // material instead.
        int white = pass.renderColor() & 0xFF000000 | 0x00FFFFFF;
        ReiatsuSubmitNode node = new ReiatsuSubmitNode(poses.last(),
            QuincyBowShotClient.TEXTURE, material, ReiatsuRenderContext.WORLD,
            (pose, buffer) -> {
                // The callback installs the pose it is given on top of the pass's pose stack and
                // pops it in finally, so the stack stays balanced even if the model render throws.
                poses.pushPose();
                try {
                    poses.last().set(pose);
                    pass.renderPosed(() -> pass.model().render(pass, buffer,
                        pass.packedLight(), pass.packedOverlay(), white));
                } finally {
                    poses.popPose();
                }
            }, frame.origin().distanceToSqr(pass.cameraState().pos),
            "quincy_bow_shot", ReiatsuSparkleEmitter.none(),
            ReiatsuLightSource.origin(),
            ReiatsuLightAnchor.world(frame.origin(), ""));
        // Queued in the depth-tested geometry phase.
        collector.submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY, node);
    }

    /**
     * Returns zero outside [0, DURATION) or for non-finite input. Otherwise it returns a 0.015 s
     * fade-in ramp multiplied by a fade-out over the last 0.24 s: 0.0075 s gives 0.5, 0.1 s gives
     * 1.0, and 0.3 s gives 0.5.
     */
    static float alpha(float seconds) {
        if (!Float.isFinite(seconds) || seconds < 0.0F || seconds >= DURATION) {
            return 0.0F;
        }
        float fadeIn = Math.clamp(seconds / 0.015F, 0.0F, 1.0F);
        float fadeOut = Math.clamp((DURATION - seconds) / 0.24F, 0.0F, 1.0F);
        return fadeIn * fadeOut;
    }

    /**
     * Builds the rotation that takes model +Z onto the direction; a non-finite or near-zero
     * direction yields the identity rotation.
     */
    static Quaternionf facing(Vec3 direction) {
        if (!Double.isFinite(direction.lengthSqr()) || direction.lengthSqr() < 1.0E-12) {
            return new Quaternionf();
        }
        Vec3 normal = direction.normalize();
        return new Quaternionf().rotationTo(0.0F, 0.0F, 1.0F,
            (float) normal.x, (float) normal.y, (float) normal.z);
    }

    /**
     * Returns the client class's fixed identifiers whatever the state or object.
     */
    private static final class Model extends GeoModel<QuincyBowShotObject> {
        @Override
        public Identifier getModelResource(GeoRenderState state) {
            return QuincyBowShotClient.GEOMETRY;
        }

        public Identifier getTextureResource(GeoRenderState state) {
            return QuincyBowShotClient.TEXTURE;
        }

        @Override
        public Identifier getAnimationResource(QuincyBowShotObject object) {
            return QuincyBowShotClient.ANIMATION;
        }
    }
}
