/*
 * Draws the bow summon or stow burst as a GeckoLib object placed in the world. Each call supplies
 * a Frame with origin, facing direction, colour, profile, elapsed seconds and the summon flag.
 * addRenderData stores it on the render state under the FRAME ticket, and the later pose, colour
 * and submit passes read it back from there. The model is moved to the origin relative to the
 * camera and turned to face the direction. Its alpha follows a fade curve, and nothing is drawn
 * while that curve is zero. When the Reiatsu shader is active the model goes through a custom
 * shaded node; otherwise GeckoLib's own translucent path draws it.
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

public final class QuincyBowSummonRenderer
        extends GeoObjectRenderer<QuincyBowSummonObject, QuincyBowSummonRenderer.Frame, GeoRenderState> {
    /**
     * Lengths of the effect in seconds, 0.46 for summon and 0.24 for stow; the animation
     * controller also clamps to these.
     */
    public static float duration(boolean summoning) { return summoning ? 0.46F : 0.24F; }
    private static final DataTicket<Frame> FRAME = DataTicket.create(
            "bleachcraft_bow_summon_frame", Frame.class);

    public QuincyBowSummonRenderer() { super(new Model()); }
    public record Frame(Vec3 origin, Vec3 direction, int color,
            ReiatsuProfileSnapshot profile, float seconds, boolean summoning) {}

    @Override
    public void addRenderData(QuincyBowSummonObject object, Frame frame,
            GeoRenderState state, float delta) {
        state.addGeckolibData(FRAME, frame);
        // Seconds become ticks for GeckoLib, so 0.3 s is stored as 6.0.
        state.addGeckolibData(DataTickets.TICK, (double)frame.seconds() * 20.0);
        state.addGeckolibData(DataTickets.PACKED_LIGHT, 15728880);
    }

    @Override
    public int getRenderColor(QuincyBowSummonObject object, Frame frame,
            float delta) {
        // The fade value is scaled to a byte, so 0.5 becomes 128.
        int alpha = Math.round(alpha(frame.seconds(), frame.summoning()) * 255.0F);
        // The alpha goes in the top byte, and the frame colour keeps only its low 24 RGB bits.
        return alpha << 24 | frame.color() & 0x00FFFFFF;
    }

    @Override
    public RenderType getRenderType(GeoRenderState state, Identifier texture) {
        return RenderTypes.entityTranslucent(texture);
    }

    @Override
    public void adjustRenderPose(RenderPassInfo<GeoRenderState> pass) {
        Frame frame = pass.getGeckolibData(FRAME);
        var camera = pass.cameraState().pos;
        // The pose is relative to the camera, so the world origin is offset by the camera
        // position.
        pass.poseStack().translate(
                frame.origin().x - camera.x,
                frame.origin().y - camera.y,
                frame.origin().z - camera.z);
        pass.poseStack().mulPose(facing(frame.direction()));
    }

    @Override
    public void adjustModelBonesForRender(RenderPassInfo<GeoRenderState> pass,
            BoneSnapshots snapshots) {
        // Bones scaled down to nothing are skipped together with their children.
        for (GeoBone bone : pass.model().boneLookup().get().values()) {
            BoneSnapshot snapshot = snapshots.get(bone);
            if (snapshot == null) {
                continue;
            }
            // A product of the three scales near zero means at least one axis has collapsed, so
            // the bone and its children are skipped rather than drawn flat.
            boolean hidden = Math.abs(snapshot.getScaleX() * snapshot.getScaleY()
                    * snapshot.getScaleZ()) < 1.0E-9F;
            snapshot.skipRender(hidden).skipChildrenRender(hidden);
        }
    }

    @Override
    public void submitRenderTasks(RenderPassInfo<GeoRenderState> pass,
            OrderedSubmitNodeCollector collector, RenderType suggested) {
        Frame frame = pass.getGeckolibData(FRAME);
        // Outside the fade window the pass returns before anything is submitted.
        if (alpha(frame.seconds(), frame.summoning()) <= 0.0F) {
            return;
        }
        // With no active Reiatsu shader, the default GeckoLib submission draws the model.
        if (!ReiatsuShaderClient.isActive()) {
            super.submitRenderTasks(pass, collector, suggested);
            return;
        }
        // Splits the packed colour into 0 to 1 channels, so 0x3366FF gives 0.2, 0.4 and 1.0.
        var material = new ReiatsuMaterialState(
                ReiatsuShaderDescriptor.defaultSpiritBow(), frame.profile(),
                ((frame.color() >>> 16) & 0xFF) / 255.0F,
                ((frame.color() >>> 8) & 0xFF) / 255.0F,
                (frame.color() & 0xFF) / 255.0F);
        PoseStack poses = pass.poseStack();
        // The shader tints the model itself, so only the alpha is kept from the render color.
        int white = pass.renderColor() & 0xFF000000 | 0x00FFFFFF;
        var node = new ReiatsuSubmitNode(
                poses.last(),
                QuincyBowSummonClient.TEXTURE,
                material,
                ReiatsuRenderContext.WORLD,
                (pose, buffer) -> {
                    // Swaps the pose the node supplies onto the shared stack for this draw, and
                    // the finally block pops it even if rendering throws.
                    poses.pushPose();
                    try {
                        poses.last().set(pose);
                        pass.renderPosed(() -> pass.model().render(pass, buffer,
                                pass.packedLight(), pass.packedOverlay(), white));
                    } finally {
                        poses.popPose();
                    }
                },
                frame.origin().distanceToSqr(pass.cameraState().pos),
                "quincy_bow_summon",
                ReiatsuSparkleEmitter.none(),
                ReiatsuLightSource.origin(),
                ReiatsuLightAnchor.world(frame.origin(), ""));
        collector.submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY, node);
    }

    /**
     * Zero for non-finite, negative or finished times. Otherwise it multiplies a fade-in over the
     * first 0.015 s by a fade-out over the last 0.14 s. For a summon at 0.40 s, in is 1 and out is
     * (0.46 - 0.40) / 0.14, about 0.43.
     */
    static float alpha(float seconds, boolean summoning) {
        if (!Float.isFinite(seconds) || seconds < 0.0F
                || seconds >= duration(summoning)) {
            return 0.0F;
        }
        float in = Math.clamp(seconds / 0.015F, 0.0F, 1.0F);
        float out = Math.clamp((duration(summoning) - seconds) / 0.14F, 0.0F, 1.0F);
        return in * out;
    }

    static Quaternionf facing(Vec3 direction) {
        // A zero-length or non-finite direction cannot be normalised, so the identity rotation is
        // returned.
        if (!Double.isFinite(direction.lengthSqr())
                || direction.lengthSqr() < 1.0E-12) {
            return new Quaternionf();
        }
        Vec3 normal = direction.normalize();
        // The shortest rotation that turns the model's +Z axis onto the normalised direction.
        return new Quaternionf().rotationTo(0.0F, 0.0F, 1.0F,
                (float)normal.x, (float)normal.y, (float)normal.z);
    }

    /**
     * Returns the same geometry, texture and animation resources whatever the state or object.
     */
    private static final class Model extends GeoModel<QuincyBowSummonObject> {
        @Override
        public Identifier getModelResource(GeoRenderState state) {
            return QuincyBowSummonClient.GEOMETRY;
        }

        @Override
        public Identifier getTextureResource(GeoRenderState state) {
            return QuincyBowSummonClient.TEXTURE;
        }

        @Override
        public Identifier getAnimationResource(QuincyBowSummonObject object) {
            return QuincyBowSummonClient.ANIMATION;
        }
    }

}
