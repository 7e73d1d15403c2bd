/*
 * Draws one layer of a Gillian stomp effect from a GeckoLib model, and one renderer instance
 * exists per model and layer pair. addRenderData copies the stomp's Frame into the render state
 * and sets the animation time and light for this layer. adjustRenderPose then uses that state to
 * place, turn and scale the model. adjustModelBonesForRender hides every bone outside this layer.
 * submitRenderTasks tints the posed model with this layer's alpha, and it submits nothing when
 * that alpha rounds to zero. Both pose and submit do nothing when no Frame was attached.
 */
package net.mcreator.bleachcraft.client.gillian;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoObjectRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.math.Axis;

import java.util.IdentityHashMap;

import net.mcreator.bleachcraft.client.vfx.GeckoMaterialLayers;
import net.mcreator.bleachcraft.entity.gillian.GillianStompMath;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * Renders one layer of a Gillian stomp from its GeckoLib model: the glowing
 * shock ring, the dust thrown up (lit by the world) or the flash. Bones belong
 * to the layer their name, or their nearest named ancestor's, starts with
 * ({@code ring}, {@code flash}, otherwise dust). The model stands at the
 * frame's position, turned by its yaw and scaled by its scale.
 */
public final class GillianStompVfxRenderer extends GeoObjectRenderer<
        GillianStompVfxObject, GillianStompVfxRenderer.Frame, GeoRenderState> {

    /** Per-frame state handed from the stomp to the renderer. */
    public record Frame(
            String clip,
            double seconds,
            Vec3 position,
            float yaw,
            boolean tell,
            float scale,
            float ring,
            float dust,
            int light,
            double distanceSq
    ) {}

    /**
     * Key under which the Frame travels in the render state from addRenderData to the pose and
     * submit steps, which read it back and bail out when it is absent.
     */
    public static final DataTicket<Frame> FRAME =
            DataTicket.create("bleachcraft_gillian_stomp_frame", Frame.class);

    /** The two stomp models, one geometry/texture pair each. */
    public enum Model {
        /**
         * Each constant's name gives both its geometry identifier and its texture path under
         * textures/vfx/.
         */
        WINDUP("gillian_stomp_windup"),
        IMPACT("gillian_stomp_impact");

        /**
         * Serves as both the model resource and the animation resource, so a model's geometry and
         * animations share one identifier.
         */
        final Identifier geometry;
        final Identifier texture;

        Model(String name) {
            this.geometry = Identifier.fromNamespaceAndPath("bleachcraft", name);
            this.texture = Identifier.fromNamespaceAndPath("bleachcraft", "textures/vfx/" + name + ".png");
        }
    }

    /**
     * The one layer this instance draws; it chooses the light, the render type, the visible bones
     * and the tint colour.
     */
    private final GillianStompMath.Layer layer;
    /** Memoized layer of each bone. */
    private final IdentityHashMap<GeoBone, GillianStompMath.Layer> layers = new IdentityHashMap<>();

    public GillianStompVfxRenderer(Model model, GillianStompMath.Layer layer) {
        super(new GeckoModel(model));
        this.layer = layer;
    }

    private static final class GeckoModel extends GeoModel<GillianStompVfxObject> {
        private final Model model;

        GeckoModel(Model model) {
            this.model = model;
        }

        @Override
        public Identifier getModelResource(GeoRenderState state) {
            return this.model.geometry;
        }

        public Identifier getTextureResource(GeoRenderState state) {
            return this.model.texture;
        }

        @Override
        public Identifier getAnimationResource(GillianStompVfxObject object) {
            return this.model.geometry;
        }
    }

    @Override
    public void addRenderData(GillianStompVfxObject object, Frame frame, GeoRenderState state, float partialTick) {
        // The whole Frame is stored because the pose and submit steps need its position, yaw,
        // scale and alphas later in the same pass.
        state.addGeckolibData(FRAME, frame);
        // GeckoLib animation time is in ticks, 20 to the second.
        state.addGeckolibData(DataTickets.TICK, frame.seconds() * 20.0);
        // Only the dust takes the world's light; the ring and the flash glow.
        state.addGeckolibData(DataTickets.PACKED_LIGHT,
                this.layer == GillianStompMath.Layer.DUST ? frame.light() : GeckoMaterialLayers.FULL_BRIGHT);
    }

    @Override
    public RenderType getRenderType(GeoRenderState state, Identifier texture) {
        return this.layer == GillianStompMath.Layer.DUST
                ? RenderTypes.entityTranslucent(texture)
                : GeckoMaterialLayers.renderType(GeckoMaterialLayers.Mode.HOT, texture);
    }

    @Override
    public void adjustRenderPose(RenderPassInfo<GeoRenderState> info) {
        Frame frame = info.getGeckolibData(FRAME);
        if (frame == null) return;
        // The model is placed relative to the camera, so the translation is the frame position
        // minus the camera position.
        Vec3 camera = info.cameraState().pos;
        info.poseStack().translate(
                frame.position().x - camera.x,
                frame.position().y - camera.y,
                frame.position().z - camera.z);
        // The order matters: the translation comes first and is not scaled, so the position stays
        // in world units, while yaw and scale then act about the stomp's own origin.
        info.poseStack().mulPose(Axis.YP.rotation(frame.yaw()));
        info.poseStack().scale(frame.scale(), frame.scale(), frame.scale());
    }

    /** Shows only this layer's bones; a bone scaled to nothing hides its whole subtree. */
    @Override
    public void adjustModelBonesForRender(RenderPassInfo<GeoRenderState> info, BoneSnapshots snapshots) {
        // Every bone is visited on every pass, because a bone's snapshot may have been marked
        // skipped on an earlier frame and must be reset.
        for (GeoBone bone : info.model().boneLookup().get().values()) {
            BoneSnapshot snap = snapshots.get(bone);
            // Bones with no snapshot this pass are left untouched.
            if (snap == null) continue;
            if (GeckoMaterialLayers.hidden(snap.getScaleX(), snap.getScaleY(), snap.getScaleZ())) {
                snap.skipRender(true).skipChildrenRender(true);
                continue;
            }
            // Children are re-enabled explicitly, as snapshots persist between frames.
            snap.skipRender(layers.computeIfAbsent(bone, GillianStompVfxRenderer::layerOf) != this.layer)
                    .skipChildrenRender(false);
        }
    }

    /** The layer of the nearest bone, itself first, whose name marks one; dust otherwise. */
    static GillianStompMath.Layer layerOf(GeoBone bone) {
        for (GeoBone b = bone; b != null; b = b.parent()) {
            // The walk stops at the first ring or flash prefix, and GillianStompMath.layerOf maps
            // that name to a layer; a chain with no such name falls through to dust.
            if (b.name().startsWith("ring") || b.name().startsWith("flash")) return GillianStompMath.layerOf(b.name());
        }
        return GillianStompMath.Layer.DUST;
    }

    @Override
    public void submitRenderTasks(RenderPassInfo<GeoRenderState> info, OrderedSubmitNodeCollector nodes,
            RenderType type) {
        Frame frame = info.getGeckolibData(FRAME);
        if (frame == null) return;
        // The flash always draws at full alpha, while the ring and dust alphas come from the
        // frame.
        int color = switch (this.layer) {
            // The ring fades in Gillian's red; the dust keeps its texture colour and fades.
            case RING -> argb(frame.ring(), GillianStompClient.GILLIAN_RED);
            case DUST -> argb(frame.dust(), 0xFFFFFF);
            case FLASH -> argb(1.0f, 0xFFFFFF);
        };
        // The alpha sits in the top byte, so the unsigned shift reads it as 0 to 255. An alpha
        // that rounds to zero submits nothing.
        if (color >>> 24 == 0) return;
        GeckoMaterialLayers.posed(info, nodes, type, color);
    }

    private static int argb(float alpha, int rgb) {
        // The alpha is clamped to 0..1 and rounded into the top byte, and the RGB is masked to 24
        // bits. For example, alpha 0.5 gives round(127.5) = 128 = 0x80, so with white the result
        // is 0x80FFFFFF, which is negative as an int.
        return Math.round(Math.clamp(alpha, 0.0f, 1.0f) * 255.0f) << 24 | rgb & 0xFFFFFF;
    }
}
