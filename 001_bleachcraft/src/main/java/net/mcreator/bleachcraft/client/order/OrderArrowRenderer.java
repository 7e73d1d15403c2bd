package net.mcreator.bleachcraft.client.order;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoObjectRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** GeckoLib renderer for the order arrow: cutout quads at full brightness, posed in world space from
 *  a per-frame {@link Frame}. */
public final class OrderArrowRenderer extends GeoObjectRenderer<OrderArrowObject, OrderArrowRenderer.Frame, GeoRenderState> {

    public static final Identifier TEXTURE = id("textures/vfx/order_arrow.png");
    public static final Identifier GEOMETRY = id("order_arrow");
    public static final Identifier ANIMATION = id("order_arrow");

    /** Full-bright packed light. */
    private static final int FULL_BRIGHT = 15 << 20 | 15 << 4;

    /** Per-frame pose inputs: where the arrow floats, which way it points and pitches, its scale,
     *  how much tail is visible, and the animation time in ticks. */
    public record Frame(Vec3 centre, float yaw, float tilt, float scale, int segments, double ticks) {
    }

    private static final DataTicket<Frame> FRAME = DataTicket.create("bleachcraft_order_arrow_frame", Frame.class);

    public OrderArrowRenderer() {
        super(new Model());
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("bleachcraft", path);
    }

    @Override
    public void addRenderData(OrderArrowObject object, Frame frame, GeoRenderState state, float partialTick) {
        state.addGeckolibData(FRAME, frame);
        // The animation clock follows game time plus partial tick, so it pauses with the game.
        state.addGeckolibData(DataTickets.TICK, frame.ticks());
        state.addGeckolibData(DataTickets.PACKED_LIGHT, FULL_BRIGHT);
    }

    @Override
    public RenderType getRenderType(GeoRenderState state, Identifier texture) {
        return RenderTypes.entityCutout(texture);
    }

    @Override
    public void adjustRenderPose(RenderPassInfo<GeoRenderState> pass) {
        Frame frame = pass.getGeckolibData(FRAME);
        Vec3 camera = pass.cameraState().pos;
        PoseStack poses = pass.poseStack();
        // Translated relative to the camera because the level pose stack is camera-relative.
        poses.translate(frame.centre().x - camera.x, frame.centre().y - camera.y, frame.centre().z - camera.z);
        // Yaw about Y then pitch about X; no roll.
        poses.mulPose(new Quaternionf().rotationY(frame.yaw()).rotateX(frame.tilt()));
        poses.scale(frame.scale(), frame.scale(), frame.scale());
    }

    /** Distance LOD through visibility: skips rendering of bones whose snapshot scale is zero, and of
     *  every {@code segment_N} with {@code N} below {@link OrderArrowMath#SEGMENTS}{@code - segments}. */
    @Override
    public void adjustModelBonesForRender(RenderPassInfo<GeoRenderState> pass, BoneSnapshots snapshots) {
        Frame frame = pass.getGeckolibData(FRAME);
        // With 4 segments shown, hiddenTail is 2, so segment_0 and segment_1 are skipped.
        int hiddenTail = OrderArrowMath.SEGMENTS - frame.segments();
        for (GeoBone bone : pass.model().boneLookup().get().values()) {
            var snapshot = snapshots.get(bone);
            if (snapshot == null) {
                continue;
            }
            // A bone the animation has scaled to zero is hidden with its children instead of drawn
            // flat.
            boolean hidden = Math.abs(snapshot.getScaleX() * snapshot.getScaleY() * snapshot.getScaleZ()) < 1.0e-9f
                    || OrderArrowMath.tailIndex(bone.name()) < hiddenTail;
            // Children are skipped too, so bones parented under a hidden segment disappear with
            // it.
            snapshot.skipRender(hidden).skipChildrenRender(hidden);
        }
    }

    private static final class Model extends GeoModel<OrderArrowObject> {
        @Override
        public Identifier getModelResource(GeoRenderState state) {
            return GEOMETRY;
        }

        @Override
        public Identifier getTextureResource(GeoRenderState state) {
            return TEXTURE;
        }

        @Override
        public Identifier getAnimationResource(OrderArrowObject object) {
            return ANIMATION;
        }
    }
}
