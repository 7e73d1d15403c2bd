/*
 * Renders one Part of the tobikomi effect as a translucent, glowing GeckoLib model, with one
 * renderer instance per part. addRenderData stores the Frame and turns its seconds into the
 * animation tick. adjustRenderPose then moves the model to its origin relative to the camera,
 * orients it along its direction or toward the camera, and mirrors it through a negative X scale.
 * adjustModelBonesForRender hides bones per part, and submitRenderTasks skips out-of-range frames
 * and near-camera cuts before wrapping the draw in KendoGlow. The static strip helpers define the
 * stroke layout that the client's paintClock also relies on.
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

import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public final class KendoTobikomiRenderer
        extends GeoObjectRenderer<KendoTobikomiObject, KendoTobikomiRenderer.Frame, GeoRenderState> {
    public static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("bleachcraft", "textures/vfx/kendo_tobikomi.png");
    /**
     * The stroke model lies 6 blocks behind its origin as 12 strips of 0.5 blocks; strip n starts
     * at z = -6 + 0.5n.
     */
    static final double STROKE_BLOCKS = 6.0;
    static final double STRIP_BLOCKS = 0.5;
    static final int STRIPS = 12;
    static final double AHEAD_ALLOWANCE = 0.1;
    static final double END_ALLOWANCE = 0.3;
    /**
     * The cut distance is multiplied by the frame scale; the line distance is measured
     * horizontally only.
     */
    static final double CUT_NEAR_CAMERA = 1.3;
    static final double LINE_NEAR_CAMERA = 0.9;

    /**
     * Each part's animation name also serves as its geometry and animation resource id; seconds is
     * its lifetime, after which the client drops it, and camera-facing parts turn horizontally
     * toward the viewer.
     */
    public enum Part {
        STROKE("kendo_tobikomi_stroke", 0.76F, false),
        CUT("kendo_tobikomi_cut", 0.58F, false),
        VANISH("kendo_tobikomi_vanish", 0.30F, true),
        ARRIVE("kendo_tobikomi_arrive", 0.36F, true),
        FINALE("kendo_tobikomi_finale", 0.36F, true);

        final String animation;
        final float seconds;
        final boolean facesCamera;
        final Identifier geometry;

        Part(String animation, float seconds, boolean facesCamera) {
            this.animation = animation;
            this.seconds = seconds;
            this.facesCamera = facesCamera;
            geometry = Identifier.fromNamespaceAndPath("bleachcraft", animation);
        }
    }

    /**
     * Snapshot of one mark for one frame; length and reachedZ are only read for strokes.
     */
    public record Frame(Vec3 origin, Vec3 direction, float seconds, float scale, boolean mirror,
                        double length, double reachedZ) {
    }

    private static final DataTicket<Frame> FRAME = DataTicket.create("bleachcraft_kendo_tobikomi_frame", Frame.class);
    private final Part part;

    public KendoTobikomiRenderer(Part part) {
        super(new Model(part));
        this.part = part;
    }

    @Override
    public void addRenderData(KendoTobikomiObject object, Frame frame, GeoRenderState state, float partial) {
        state.addGeckolibData(FRAME, frame);
        // The tick value is the frame's clock in ticks, so 0.3 s is stored as 6.0, which the
        // object's controller converts back to seconds.
        state.addGeckolibData(DataTickets.TICK, (double) frame.seconds() * 20.0);
        state.addGeckolibData(DataTickets.PACKED_LIGHT, 15728880);
    }

    @Override
    public int getRenderColor(KendoTobikomiObject object, Frame frame, float partial) {
        // Outside the part's time range, the color's alpha is zero.
        return visible(part, frame.seconds()) ? 0xFFFFFFFF : 0x00FFFFFF;
    }

    @Override
    public RenderType getRenderType(GeoRenderState state, Identifier texture) {
        return RenderTypes.entityTranslucent(texture);
    }

    @Override
    public void adjustRenderPose(RenderPassInfo<GeoRenderState> pass) {
        Frame frame = pass.getGeckolibData(FRAME);
        Vec3 camera = pass.cameraState().pos;
        pass.poseStack().translate(frame.origin().x - camera.x, frame.origin().y - camera.y,
                frame.origin().z - camera.z);
        // Camera-facing parts use the horizontal direction to the camera; the others use the
        // mark's direction.
        Vec3 facing = part.facesCamera ? toCamera(frame.origin(), camera) : frame.direction();
        pass.poseStack().mulPose(KendoSlashRenderer.orientation(facing, 0.0F));
        float scale = frame.scale();
        pass.poseStack().scale(frame.mirror() ? -scale : scale, scale, scale);
    }

    @Override
    public void adjustModelBonesForRender(RenderPassInfo<GeoRenderState> pass,
            BoneSnapshots snapshots) {
        Frame frame = pass.getGeckolibData(FRAME);
        // Vanish/arrive marks hide their "line" and "glint" bones while the camera stands
        // horizontally close to them.
        Vec3 camera = pass.cameraState().pos;
        // Horizontal distance only, so a camera just above or below the mark still counts as
        // close.
        boolean inLine = (part == KendoTobikomiRenderer.Part.VANISH || part == KendoTobikomiRenderer.Part.ARRIVE)
                && Math.hypot(camera.x - frame.origin().x, camera.z - frame.origin().z) < LINE_NEAR_CAMERA;
        for (GeoBone bone : pass.model().boneLookup().get().values()) {
            BoneSnapshot snapshot = snapshots.get(bone);
            if (snapshot == null)
                continue;
            // Bones scaled to nothing are skipped; stroke strips are revealed against the
            // depth the blades have reached so far.
            boolean hidden = Math.abs(snapshot.getScaleX() * snapshot.getScaleY()
                    * snapshot.getScaleZ()) < 1.0e-9F
                    || part == KendoTobikomiRenderer.Part.STROKE
                            && strokeBoneHidden(bone.name(), frame.length(), frame.reachedZ())
                    || inLine && (bone.name().equals("line") || bone.name().equals("glint"));
            snapshot.skipRender(hidden).skipChildrenRender(hidden);
        }
    }

    @Override
    public void submitRenderTasks(RenderPassInfo<GeoRenderState> pass,
            OrderedSubmitNodeCollector collector, RenderType type) {
        Frame frame = pass.getGeckolibData(FRAME);
        if (!visible(part, frame.seconds()))
            return;
        // A cut is not drawn while the camera is inside it.
        if (part == KendoTobikomiRenderer.Part.CUT
                && pass.cameraState().pos.distanceTo(frame.origin()) < KendoTobikomiRenderer.CUT_NEAR_CAMERA
                        * frame.scale())
            return;
        KendoGlow.submit(pass, TEXTURE, () -> super.submitRenderTasks(pass, collector, type));
    }

    static Vec3 toCamera(Vec3 origin, Vec3 camera) {
        Vec3 flat = new Vec3(camera.x - origin.x, 0, camera.z - origin.z);
        return flat.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : flat.normalize();
    }

    /** The first of the twelve strips that a stroke of the given length shows (0..11). */
    static int firstStrip(double length) {
        // Example: length 6 or more gives strip 0; length 3 gives (6 - 3) / 0.5 = 6; length 0.2
        // gives floor(11.6) = 11. The tiny addend keeps an exact multiple of 0.5 from flooring one
        // strip low through rounding.
        double shown = Math.clamp(length, 0.0, KendoTobikomiRenderer.STROKE_BLOCKS);
        return Math.clamp((int) Math.floor(
                (KendoTobikomiRenderer.STROKE_BLOCKS - shown) / KendoTobikomiRenderer.STRIP_BLOCKS
                        + 1.0e-6), 0, KendoTobikomiRenderer.STRIPS - 1);
    }

    /**
     * A strip bone is hidden if it lies before the stroke's first strip or more than
     * {@link KendoTobikomiRenderer#AHEAD_ALLOWANCE} beyond the reached depth. The "exit" and
     * "dust" bones hide until the blades are near the end. Bones that are not strip bones
     * are left alone.
     */
    static boolean strokeBoneHidden(String name, double length, double reachedZ) {
        // Exit and dust bones appear once reachedZ is at least -0.3, that is, when the blades are
        // within 0.3 blocks of the landing point.
        if (name.startsWith("exit") || name.startsWith("dust"))
            return reachedZ < -KendoTobikomiRenderer.END_ALLOWANCE;
        // Strip bones are named with a letter s, e or f, two digits and an underscore, such as
        // s07_a; any other name is left visible.
        if (name.length() < 4 || name.charAt(3) != '_' || !Character.isDigit(name.charAt(1))
                || !Character.isDigit(name.charAt(2)))
            return false;
        char kind = name.charAt(0);
        if (kind != 's' && kind != 'e' && kind != 'f')
            return false;
        int strip = (name.charAt(1) - '0') * 10 + name.charAt(2) - '0';
        int first = firstStrip(length);
        // Example: strip 7 starts at -6 + 3.5 = -2.5, so it shows once reachedZ is at least -2.6.
        double start = -KendoTobikomiRenderer.STROKE_BLOCKS + strip * KendoTobikomiRenderer.STRIP_BLOCKS;
        if (strip < first || start > reachedZ + KendoTobikomiRenderer.AHEAD_ALLOWANCE)
            return true;
        // 'e' bones show only on the first strip, 's' bones everywhere but the first strip.
        return switch (kind) {
            case 'e' -> strip != first;
            case 's' -> strip == first;
            default -> false;
        };
    }

    static boolean visible(Part part, float seconds) {
        // NaN, infinite, negative or past-lifetime clocks count as not visible.
        return Float.isFinite(seconds) && seconds >= 0.0F && seconds < part.seconds;
    }

    /**
     * Geometry and animation share the part's identifier, and every part uses the one shared
     * texture.
     */
    private static final class Model extends GeoModel<KendoTobikomiObject> {
        private final Part part;

        Model(Part part) {
            this.part = part;
        }

        @Override
        public Identifier getModelResource(GeoRenderState state) {
            return part.geometry;
        }

        @Override
        public Identifier getTextureResource(GeoRenderState state) {
            return KendoTobikomiRenderer.TEXTURE;
        }

        @Override
        public Identifier getAnimationResource(KendoTobikomiObject object) {
            return part.geometry;
        }
    }
}
