/*
 * Renders one part of a thrust with GeckoLib from an explicit Frame: origin, direction, clock
 * seconds and a distance mask. addRenderData stores the frame and turns its seconds into the
 * animation age that KendoThrustObject's controller reads. adjustRenderPose places the model at
 * the origin relative to the camera and turns it to the direction, and adjustModelBonesForRender
 * hides collapsed bones and, for streaks, bones past the mask. submitRenderTasks skips frames
 * outside the part's lifetime and routes drawing through KendoGlow.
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

import java.util.Collection;
import java.util.Map;

import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/** Client-only renderer for one part of the thrust, driven by an explicit clock. */
public final class KendoThrustRenderer
        extends GeoObjectRenderer<KendoThrustObject, KendoThrustRenderer.Frame, GeoRenderState> {

    /** Separate streak and tip models so each receives its own bounded lifetime. */
    public enum Part {
        /**
         * Lengths are in seconds, and a part is shown while its clock lies in [0, seconds); the
         * name serves as the animation name and as the model and animation resource path.
         */
        STREAKS("kendo_thrust_streaks", 0.50F),
        PIERCE("kendo_thrust_pierce", 0.45F);

        final String animation;
        final float seconds;
        final Identifier geometry;

        Part(final String animation, final float seconds) {
            this.animation = animation;
            this.seconds = seconds;
            this.geometry = Identifier.fromNamespaceAndPath("bleachcraft", animation);
        }
    }

    public static final Identifier TEXTURE = Identifier.fromNamespaceAndPath(
            "bleachcraft", "textures/vfx/kendo_thrust.png"
    );

    /**
     * How far, in blocks, a streak bone may lie past the travelled path before
     * it is hidden: rush bones get the larger allowance.
     */
    static final double RUSH_LEAD_ALLOWANCE = 1.60D;

    /**
     * Allowance for any streak bone whose name does not start with "rush".
     */
    static final double LINE_LEAD_ALLOWANCE = 0.30D;

    /**
     * Key that carries the frame from addRenderData to the render pass methods.
     */
    private static final DataTicket<Frame> FRAME = DataTicket.create(
            "bleachcraft_kendo_thrust_frame", Frame.class
    );

    private final Part part;

    public KendoThrustRenderer(final Part part) {
        super(new Model(part));
        this.part = part;
    }

    /** One strike frame to render. */
    public record Frame(Vec3 origin, Vec3 direction, float seconds, double maskBlocks) {
    }

    @Override
    public void addRenderData(
            final KendoThrustObject animatable,
            final Frame frame,
            final GeoRenderState state,
            final float partialTick
    ) {
        // The pose, bone masking and submission check read this frame back during the render pass.
        state.addGeckolibData(FRAME, frame);
        // The animation age follows the frame's clock, not the game's.
        state.addGeckolibData((DataTicket) DataTickets.TICK, frame.seconds() * 20.0D);
        // A constant packed light value is used instead of one sampled from the world.
        state.addGeckolibData(DataTickets.PACKED_LIGHT, 15728880);
    }

    @Override
    public int getRenderColor(
            final KendoThrustObject animatable,
            final Frame frame,
            final float partialTick
    ) {
        // Outside the lifetime the colour stays white but has zero alpha.
        return visible(part, frame.seconds()) ? 0xFFFFFFFF : 0x00FFFFFF;
    }

    public RenderType getRenderType(final GeoRenderState state, final Identifier texture) {
        return RenderTypes.entityTranslucent(texture);
    }

    public void adjustRenderPose(final RenderPassInfo<GeoRenderState> renderPassInfo) {
        final Frame frame = renderPassInfo.getGeckolibData(FRAME);
        // Translating by origin minus camera places the model at its world origin in
        // camera-relative space; the rotation comes from KendoSlashRenderer.orientation for the
        // direction, with a zero second argument.
        final var camera = renderPassInfo.cameraState().pos;
        renderPassInfo.poseStack().translate(
                frame.origin().x - camera.x,
                frame.origin().y - camera.y,
                frame.origin().z - camera.z
        );
        renderPassInfo.poseStack().mulPose(
                KendoSlashRenderer.orientation(frame.direction(), 0.0F)
        );
    }

    public void adjustModelBonesForRender(
            final RenderPassInfo<GeoRenderState> renderPassInfo,
            final BoneSnapshots boneSnapshots
    ) {
        final Frame frame = renderPassInfo.getGeckolibData(FRAME);
        // Walks every bone in the model's lookup; bones without a snapshot are left unchanged.
        for (GeoBone bone : (Collection<GeoBone>) ((Map) renderPassInfo.model().boneLookup().get()).values()) {
            final BoneSnapshot snapshot = boneSnapshots.get(bone);
            if (snapshot == null) continue;

            // A bone whose scales multiply to nearly zero is treated as collapsed and hidden.
            final boolean hiddenByScale = Math.abs(
                    snapshot.getScaleX() * snapshot.getScaleY() * snapshot.getScaleZ()
            ) < 1.0E-9F;
            // Pivot Z in model units is divided by 16 to give blocks along the thrust; only streak
            // bones are masked.
            final boolean pastDisplacement = part == Part.STREAKS
                    && beyondPath(
                            bone.name(), bone.pivotZ() / 16.0D, frame.maskBlocks()
                    );
            final boolean hidden = hiddenByScale || pastDisplacement;
            // Children are hidden with the bone, so a masked group disappears as a whole.
            snapshot.skipRender(hidden).skipChildrenRender(hidden);
        }
    }

    @Override
    public void submitRenderTasks(
            final RenderPassInfo<GeoRenderState> renderPassInfo,
            final OrderedSubmitNodeCollector nodeCollector,
            final RenderType renderType
    ) {
        // A frame past its lifetime draws nothing here, even if its render state was built.
        if (!visible(part, renderPassInfo.getGeckolibData(FRAME).seconds())) return;
        KendoGlow.submit(renderPassInfo, TEXTURE,
                () -> super.submitRenderTasks(renderPassInfo, nodeCollector, renderType));
    }

    /**
     * Example: with mask 4.5 and a bone 5 blocks out, a "rush" bone is kept (5 ≤ 6.1) and any
     * other is hidden (5 > 4.8).
     */
    static boolean beyondPath(final String bone, final double along, final double mask) {
        final double allowance = bone.startsWith("rush")
                ? RUSH_LEAD_ALLOWANCE
                : LINE_LEAD_ALLOWANCE;
        return along > mask + allowance;
    }

    static boolean visible(final Part part, final float seconds) {
        // Rejects NaN and infinities. Example for STREAKS: 0.0 and 0.49 are visible, but 0.5 is
        // not.
        return Float.isFinite(seconds) && seconds >= 0.0F && seconds < part.seconds;
    }

    /**
     * Model and animation resources both use the part's geometry ID, and every part shares one
     * texture.
     */
    private static final class Model extends GeoModel<KendoThrustObject> {
        private final Part part;

        Model(final Part part) {
            this.part = part;
        }

        @Override
        public Identifier getModelResource(final GeoRenderState state) {
            return part.geometry;
        }

        public Identifier getTextureResource(final GeoRenderState state) {
            return TEXTURE;
        }

        @Override
        public Identifier getAnimationResource(final KendoThrustObject animatable) {
            return part.geometry;
        }
    }
}
