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
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.mcreator.bleachcraft.client.render.reiatsu.GillianCeroMaterial;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuMaterialState;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderPhases;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmitNode;
import net.mcreator.bleachcraft.client.vfx.GeckoMaterialLayers;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders one layer of the Gillian Cero effect from a GeckoLib model.
 *
 * <p>Shader parameters ride on reserved bones: the {@code ctl_<group>} bone
 * carries the glow pulse (scale.x) and the reach (scale.z), the
 * {@code g_<group>} zone bone carries the swell/growth (scale.x), and the
 * shared {@code g_arms} bone carries the spin (rotZ). Those readings fill the
 * frame's {@link Readout}. The renderer places the model at the frame
 * position, rotates it by the frame rotation and hides bones per layer:</p>
 *
 * <ul>
 *   <li>{@link Layer#PROXY} — {@code cero_} bones, drawn through the cero
 *       material node.</li>
 *   <li>{@link Layer#GLOW} — {@code hot_}/{@code rh_} bones, drawn through
 *       the cero material node in glow mode.</li>
 *   <li>{@link Layer#REIATSU} — {@code rei_}/{@code rh_} bones, drawn as a
 *       reiatsu node.</li>
 *   <li>{@link Layer#FALLBACK} — every categorized bone except
 *       {@code cero_}, drawn posed with a flat tint.</li>
 * </ul>
 */
public final class GillianCeroRenderer extends GeoObjectRenderer<
        GillianCeroObject, GillianCeroRenderer.Frame, GeoRenderState> {

    /** Per-frame state handed from the effect to the renderer. */
    public record Frame(
            String clip,
            double seconds,
            Vec3 position,
            Quaternionf rotation,
            Vector3f axis,
            String group,
            float beamLength,
            float glowScale,
            float time,
            boolean inside,
            double distanceSq,
            Readout readout
    ) {}

    /**
     * Per-frame shader parameters read from the control bones. Fields are
     * filled by {@link GillianCeroRenderer#adjustModelBonesForRender}; a
     * missing bone leaves the default value.
     *
     * <ul>
     *   <li>{@code glow} ← {@code ctl_<group>.scale.x};</li>
     *   <li>{@code reach} ← {@code ctl_<group>.scale.z}, clamped to 0..1;</li>
     *   <li>{@code swell}/{@code growth} ← {@code g_<group>.scale.x};</li>
     *   <li>{@code spin} ← {@code g_arms.rot.z} scaled.</li>
     * </ul>
     */
    public static final class Readout {
        public float glow = 0.0f;
        public float reach = 0.0f;
        public float swell = 1.0f;
        public float growth = 0.0f;
        public float spin = 0.0f;

    }

    /** Packed light value for full brightness. */
    static final int FULL_BRIGHT = 0xF000F0;

    public static final DataTicket<Frame> FRAME =
            DataTicket.create("bleachcraft_gillian_cero_frame", Frame.class);

    private final Model model;
    private final Layer layer;

    /** Layer models, one per geometry/texture pair. */
    public enum Model {
        CHARGE("gillian_cero_charge"),
        BEAM("gillian_cero_beam"),
        SWIRL("gillian_cero_swirl"),
        SHOCKWAVE("gillian_cero_shockwave"),
        IMPACT("gillian_cero_impact");

        final Identifier geometry;
        final Identifier texture;

        Model(String name) {
            this.geometry = Identifier.fromNamespaceAndPath("bleachcraft", name);
            this.texture = Identifier.fromNamespaceAndPath(
                    "bleachcraft", "textures/vfx/" + name + ".png");
        }
    }

    /** Which bone category a layer instance draws. */
    public enum Layer { PROXY, GLOW, REIATSU, FALLBACK }

    public GillianCeroRenderer(Model model, Layer layer) {
        super(new GeckoModel(model));
        this.model = model;
        this.layer = layer;
    }

    private static final class GeckoModel
            extends GeoModel<GillianCeroObject> {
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
        public Identifier getAnimationResource(GillianCeroObject object) {
            return this.model.geometry;
        }
    }

    /** True when {@code bone} or one of its ancestors is named {@code group}. */
    static boolean under(GeoBone bone, String group) {
        // The walk includes the bone itself, so the group bone counts as under its own group.
        for (GeoBone b = bone; b != null; b = b.parent()) {
            if (b.name().equals(group)) return true;
        }
        return false;
    }

    @Override
    public void addRenderData(GillianCeroObject object, Frame frame,
                              GeoRenderState state, float partialTick) {
        state.addGeckolibData(FRAME, frame);
        // GeckoLib animation time is in ticks. For example, 0.5 seconds × 20 TPS gives tick 10.
        state.addGeckolibData(DataTickets.TICK, frame.seconds() * GillianCeroTimeline.TPS);
        // Cero layers always render at full brightness, ignoring world light.
        state.addGeckolibData(DataTickets.PACKED_LIGHT, FULL_BRIGHT);
    }

    public RenderType getRenderType(
            GeoRenderState state, Identifier texture) {
        return GeckoMaterialLayers.renderType(GeckoMaterialLayers.Mode.HOT, texture);
    }

    public void adjustRenderPose(RenderPassInfo<GeoRenderState> info) {
        Frame frame = info.getGeckolibData(FRAME);
        if (frame == null) return;
        Vec3 camera = info.cameraState().pos;
        // The translation is camera-relative: the frame position minus the camera position.
        // Rotation is applied after it, so the model turns about the frame position.
        info.poseStack().translate(
                frame.position().x - camera.x,
                frame.position().y - camera.y,
                frame.position().z - camera.z);
        info.poseStack().mulPose(frame.rotation());
    }

    /** Per-bone layer visibility: zero-scale bones stay hidden with their
     *  children, every other bone draws only when its category belongs to
     *  this layer and it lies under the frame's group. Afterwards the control
     *  bones are read into the frame's {@link Readout}. */
    public void adjustModelBonesForRender(RenderPassInfo<GeoRenderState> info,
                                          BoneSnapshots snapshots) {
        Frame frame = info.getGeckolibData(FRAME);
        // The zone bone of a group is named g_<group>, its control bone ctl_<group>.
        String group = frame == null ? null
                : GROUP_NAMES.computeIfAbsent(frame.group(), g -> "g_" + g);
        for (GeoBone bone : info.model().boneLookup().get().values()) {
            BoneSnapshot snap = snapshots.get(bone);
            if (snap == null) continue;
            // A bone scaled to nothing hides its whole subtree. Children are skipped too, even if
            // their own category would draw in this layer.
            if (GeckoMaterialLayers.hidden(snap.getScaleX(), snap.getScaleY(),
                    snap.getScaleZ())) {
                snap.skipRender(true).skipChildrenRender(true);
                continue;
            }
            // With no frame, the group is null and the group filter is off: every bone whose
            // category draws in this layer is shown.
            boolean show = drawsIn(cachedCategory(bone), this.layer)
                    && (group == null || under(bone, group));
            // Children are re-enabled explicitly. Snapshots persist between frames, so a bone
            // hidden earlier by zero scale would otherwise keep its subtree hidden.
            snap.skipRender(!show).skipChildrenRender(false);
        }
        // Shader readout from the control, zone and arms bones.
        if (frame == null) return;
        Readout out = frame.readout();
        // Readouts only overwrite fields whose bone exists. Because the Readout object is reused,
        // a missing bone leaves the last written value, not the default.
        snapshots.ifPresent(CONTROL_NAMES.computeIfAbsent(frame.group(),
                g -> "ctl_" + g), snap -> {
            out.glow = snap.getScaleX();
            // Reach is clamped to 0..1 because it multiplies the beam length. For example, a
            // scale.z of 1.4 reads as 1.0.
            out.reach = Math.clamp(snap.getScaleZ(), 0.0f, 1.0f);
        });
        snapshots.ifPresent(group, snap -> {
            out.swell = snap.getScaleX();
            out.growth = snap.getScaleX();
        });
        snapshots.ifPresent("g_arms", snap ->
                out.spin = snap.getRotZ() * 0.6f);
        // Beam length follows the frame's length times the reach, never zero.
        if (model == Model.BEAM) {
            snapshots.ifPresent("g_beam", snap ->
                    snap.setScaleZ(Math.max(0.001f, frame.beamLength() * out.reach)));
        }
    }

    /** True when bones of {@code category} draw in {@code layer}. */
    static boolean drawsIn(String category, Layer layer) {
        if (category == null) return false;
        return switch (layer) {
            case PROXY -> category.equals("cero_");
            case GLOW -> category.equals("hot_") || category.equals("rh_");
            case REIATSU -> category.equals("rei_") || category.equals("rh_");
            // FALLBACK draws every categorized bone except cero_. Uncategorized bones are already
            // rejected by the null check.
            case FALLBACK -> !category.equals("cero_");
        };
    }

    private static final String[] CATEGORY_PREFIXES =
            {"cero_", "hot_", "rei_", "rh_", "fb_"};

    /** Memoized categories (the ancestor walk otherwise repeats for every
     *  bone every frame). */
    private final IdentityHashMap<GeoBone, String> categoryCache =
            new IdentityHashMap<>();

    private String cachedCategory(GeoBone bone) {
        String c = categoryCache.get(bone);
        if (c == null) {
            c = category(bone);
            // A bone with no category is stored as the NO_CATEGORY sentinel so that the miss is
            // cached too; a plain null would look like "not yet computed" and repeat the ancestor
            // walk every frame.
            categoryCache.put(bone, c == null ? NO_CATEGORY : c);
        }
        // The sentinel is compared by identity, so only the stored constant maps back to null.
        return c == NO_CATEGORY ? null : c;
    }

    private static final String NO_CATEGORY = "";

    private static final Map<String, String> GROUP_NAMES =
            new HashMap<>();

    private static final Map<String, String> CONTROL_NAMES =
            new HashMap<>();

    /** A bone's category, by the prefix of itself or its nearest ancestor. */
    static String category(GeoBone bone) {
        // The nearest prefixed name wins: a bone named hot_x under a cero_ parent is hot_.
        // Prefixes are tested in array order on each name.
        for (GeoBone b = bone; b != null; b = b.parent()) {
            String n = b.name();
            for (String p : CATEGORY_PREFIXES) {
                if (n.startsWith(p)) return p;
            }
        }
        return null;
    }

    @Override
    public void submitRenderTasks(RenderPassInfo<GeoRenderState> info,
                                  OrderedSubmitNodeCollector nodes,
                                  RenderType type) {
        Frame frame = info.getGeckolibData(FRAME);
        if (frame == null) return;
        // Pose without drawing; each layer submits its own geometry below.
        info.renderPosed(() -> {});
        Readout r = frame.readout();
        float glow = Math.max(0.0f, r.glow * frame.glowScale());
        // Layers whose glow is effectively zero submit nothing. A negative glow reading is first
        // clamped to 0 and so also skips.
        if (glow <= 0.001f) return;
        switch (layer) {
            case PROXY, GLOW -> nodes.submitSpecial(
                    ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY,
                    ceroNode(info, frame, glow));
            case REIATSU -> {
                // Reiatsu color intensity is capped at 1 even when glow exceeds it.
                int color = GillianCeroLook.scale(0xFF1428, Math.min(1.0f, glow));
                ReiatsuMaterialState state = ReiatsuMaterialState.resolve(
                        GillianCeroLook.REIATSU, GillianCeroLook.PROFILE, color);
                nodes.submitSpecial(
                        ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY,
                        GeckoMaterialLayers.reiatsuNode(info, this.model.texture,
                                state, -1, frame.distanceSq(),
                        this.model.name().toLowerCase() + "_reiatsu"));
            }
            case FALLBACK -> GeckoMaterialLayers.posed(info, nodes, type,
                    0xFF000000 | GillianCeroLook.scale(
                            0xFF1428, glow * 0.85f));
        }
    }

    /** Cero material node: the frame and readout become the shader
     *  parameters of a {@link GillianCeroMaterial}, which draws this model's
     *  posed geometry. */
    private ReiatsuSubmitNode ceroNode(RenderPassInfo<GeoRenderState> info,
                                       Frame frame, float glow) {
        Readout r = frame.readout();
        Vec3 camera = info.cameraState().pos;
        Vec3 center = frame.position().subtract(camera);
        Vector3f forward = frame.axis();
        GillianCeroMaterial.Mode mode = layer == Layer.GLOW
                ? GillianCeroMaterial.Mode.GLOW
                : model == Model.CHARGE ? GillianCeroMaterial.Mode.SPHERE
                : GillianCeroMaterial.Mode.BEAM;
        boolean beam = mode == GillianCeroMaterial.Mode.BEAM;
        // The beam radius follows the zone swell, the sphere the charge growth.
        float radius = beam ? 11.0f * r.swell
                : 3.0f * r.growth;
        GillianCeroMaterial.Frame uniforms = new GillianCeroMaterial.Frame(
                mode, frame.time(),
                1.0f, glow,
                (float) center.x, (float) center.y, (float) center.z, radius,
                forward.x, forward.y, forward.z,
                beam ? frame.beamLength() * r.reach : 0.0f,
                5.0f * r.swell,
                2.2f * r.swell, frame.inside(), r.spin,
                GillianCeroLook.LOOK,
                GillianCeroLook.DEEP,
                GillianCeroLook.BODY,
                GillianCeroLook.HOT,
                GillianCeroLook.CORE, 0.7f,
                0.9f,
                1.0f, 16.0f, 0.28f);
        // Draws this model's posed geometry under the pose the material supplies.
        PoseStack pose = info.poseStack();
        GillianCeroMaterial material = new GillianCeroMaterial(
                (poseStack, consumer) -> {
                    // The shared pose stack is pushed and popped around each material draw, with
                    // the pop in finally. This keeps the renderer's pose intact even if rendering
                    // throws.
                    pose.pushPose();
                    try {
                        // The material's pose replaces the top entry, so the model draws in the
                        // material's space, not the renderer's.
                        pose.last().set(poseStack);
                        info.renderPosed(() -> info.model().render(info, consumer,
                                FULL_BRIGHT, info.packedOverlay(), -1));
                    } finally {
                        pose.popPose();
                    }
                }, this.model.texture, uniforms);
        ReiatsuMaterialState state = ReiatsuMaterialState.resolve(
                GillianCeroLook.CERO, GillianCeroLook.PROFILE, 0xFF1428);
        return new ReiatsuSubmitNode(pose.last(), this.model.texture,
                state, ReiatsuRenderContext.WORLD, material, frame.distanceSq(),
                "gillian_cero_" + this.model.name().toLowerCase()
                        + "_" + this.layer.name().toLowerCase());
    }
}
