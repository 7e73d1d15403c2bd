/*
 * GeckoLib object renderer that draws one slash from a Frame record. addRenderData stores the
 * frame, its age in ticks and a light value on the render state. adjustRenderPose moves to the
 * origin relative to the camera, orients along the direction with roll and scales, flipping Y when
 * mirrored. Bones whose snapshot scale collapses to zero are skipped, and submission outside the
 * [0, DURATION) window does nothing, otherwise going through KendoGlow.submit. DURATION is also
 * used by the client's pruning and the object's seek clamp.
 */
package net.mcreator.bleachcraft.client.vfx;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoObjectRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class KendoSlashRenderer extends GeoObjectRenderer<KendoSlashObject,
        KendoSlashRenderer.Frame, GeoRenderState> {
    /**
     * Lifetime in seconds, 8 game ticks at 20 per second.
     */
    public static final float DURATION = 0.40F;

    /**
     * Carries the Frame from addRenderData to adjustRenderPose and submitRenderTasks.
     */
    private static final DataTicket<Frame> FRAME =
            DataTicket.create("bleachcraft_kendo_slash_frame", Frame.class);

    public KendoSlashRenderer() {
        super(new Model());
    }

    public record Frame(Vec3 origin, Vec3 direction, float rollDegrees,
                        float scale, boolean mirror, float seconds) {
    }

    @Override
    public void addRenderData(KendoSlashObject animatable, Frame frame, GeoRenderState state,
                              float partialTick) {
        state.addGeckolibData(FRAME, frame);
        // Converts seconds back to ticks, e.g. 0.25 s gives 5.0.
        state.addGeckolibData(DataTickets.TICK, frame.seconds() * 20.0D);
        // Full-bright packed light
        state.addGeckolibData(DataTickets.PACKED_LIGHT, 15728880);
    }

    @Override
    public int getRenderColor(KendoSlashObject animatable, Frame frame, float partialTick) {
        // Opaque white inside the visible window; outside it the alpha byte is 0.
        return visible(frame.seconds()) ? 0xFFFFFFFF : 0x00FFFFFF;
    }

    public RenderType getRenderType(GeoRenderState state, Identifier texture) {
        // Translucent render type so the texture's alpha is blended.
        return RenderTypes.entityTranslucent(texture);
    }

    public void adjustRenderPose(RenderPassInfo<GeoRenderState> pass) {
        var frame = pass.getGeckolibData(FRAME);
        var camera = pass.cameraState().pos;
        // The pose stack works relative to the camera, so the world origin is offset by the camera
        // position.
        pass.poseStack().translate(
                frame.origin().x - camera.x,
                frame.origin().y - camera.y,
                frame.origin().z - camera.z
        );
        pass.poseStack().mulPose(orientation(frame.direction(), frame.rollDegrees()));
        // A negative Y scale mirrors the slash across the model's XZ plane.
        pass.poseStack().scale(frame.scale(), frame.mirror() ? -frame.scale() : frame.scale(), frame.scale());
    }

    public void adjustModelBonesForRender(RenderPassInfo<GeoRenderState> pass, BoneSnapshots snapshots) {
        for (GeoBone bone : pass.model().boneLookup().get().values()) {
            var snapshot = snapshots.get(bone);
            if (snapshot == null) {
                continue;
            }
            // The product of the three axis scales falls under 1e-9 when any axis is effectively
            // zero, so an animation can hide a bone and its children by scaling it flat.
            boolean hidden = Math.abs(snapshot.getScaleX() * snapshot.getScaleY()
                    * snapshot.getScaleZ()) < 1.0E-9F;
            snapshot.skipRender(hidden).skipChildrenRender(hidden);
        }
    }

    @Override
    public void submitRenderTasks(RenderPassInfo<GeoRenderState> pass,
                                  OrderedSubmitNodeCollector collector,
                                  RenderType instantRenderType) {
        // Checked here as well, since the colour only fades the slash and would not stop
        // submission.
        if (!visible(pass.getGeckolibData(FRAME).seconds())) {
            return;
        }
        // The normal GeckoLib submission is passed to KendoGlow.submit as a callback.
        KendoGlow.submit(pass, KendoSlashClient.TEXTURE,
                () -> super.submitRenderTasks(pass, collector, instantRenderType));
    }

    static boolean visible(float seconds) {
        return Float.isFinite(seconds) && seconds >= 0.0F && seconds < DURATION;
    }

    static Quaternionf orientation(Vec3 direction, float rollDegrees) {
        // Falls back to +Z when the direction is null, non-finite or near zero.
        Vector3f forward = direction == null || !Double.isFinite(direction.lengthSqr())
                || direction.lengthSqr() < 1.0E-12
                ? new Vector3f(0.0F, 0.0F, 1.0F)
                : new Vector3f((float) direction.x, (float) direction.y, (float) direction.z).normalize();
        // Forward crossed with world up; a vertical forward makes this vanish, so +X is used.
        // Example: forward (0,1,0) gives a zero cross product, so right becomes (1,0,0).
        Vector3f right = new Vector3f(forward).cross(0.0F, 1.0F, 0.0F);
        if (right.lengthSquared() < 1.0E-6F) {
            right.set(1.0F, 0.0F, 0.0F);
        }
        right.normalize();
        // right crossed with forward completes an orthonormal basis.
        Vector3f up = new Vector3f(right).cross(forward).normalize();
        // Columns are negated right, up and forward. Example: forward (0,0,1) gives right
        // (-1,0,0), up (0,1,0), and negated right (1,0,0), so the basis is the identity.
        Matrix3f basis = new Matrix3f()
                .setColumn(0, new Vector3f(right).negate())
                .setColumn(1, up)
                .setColumn(2, forward);
        // Roll turns about the local forward axis after orientation; a non-finite roll counts as
        // 0.
        return new Quaternionf().setFromNormalized(basis)
                .rotateZ((float) Math.toRadians(Float.isFinite(rollDegrees) ? rollDegrees : 0.0D));
    }

    /**
     * Every resource identifier comes from the KendoSlashClient constants.
     */
    private static final class Model extends GeoModel<KendoSlashObject> {
        @Override
        public Identifier getModelResource(GeoRenderState state) {
            return KendoSlashClient.GEOMETRY;
        }

        public Identifier getTextureResource(GeoRenderState state) {
            return KendoSlashClient.TEXTURE;
        }

        @Override
        public Identifier getAnimationResource(KendoSlashObject animatable) {
            return KendoSlashClient.ANIMATION;
        }
    }
}
