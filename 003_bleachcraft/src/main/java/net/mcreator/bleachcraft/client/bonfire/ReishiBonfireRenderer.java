/*
 * Draws the bonfire block entity by running one GeckoLib bonfire model through three bone-filtered
 * passes, plus a separate katana model pass, each with its own renderer and render state.
 * Extraction fills every pass state from the same block entity. Submission then runs solid,
 * katana, cores and glow in a fixed order, each inside its own pushed pose. In the non-katana
 * passes, bones are shown or hidden by mapping them to ReishiBonfireLook layers. Each pass kind
 * then picks its own material when it submits geometry, and the cores pass shares a lazily built
 * reiatsu material held in a static field.
 */
package net.mcreator.bleachcraft.client.bonfire;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoBlockRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.client.render.item.ZanpakutoCustomRenderer;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuConsumerRole;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuMaterialState;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderPhases;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderDescriptor;
import net.mcreator.bleachcraft.client.render.zanpakuto.ZanpakutoMaterialResolver;
import net.mcreator.bleachcraft.client.vfx.GeckoMaterialLayers;
import net.mcreator.bleachcraft.client.vfx.VfxGlowMaterials;
import net.mcreator.bleachcraft.world.bonfire.ReishiBonfireBlockEntity;
import net.mcreator.bleachcraft.world.bonfire.ReishiBonfireLook;
import net.mcreator.bleachcraft.zanpakuto.AsauchiVisuals;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Renders the Reishi bonfire in four GeckoLib passes: solid geometry, the
 * placed katana, the lit cores and the additive glow.
 */
public final class ReishiBonfireRenderer implements BlockEntityRenderer<ReishiBonfireBlockEntity, ReishiBonfireRenderer.State> {
    /**
     * Also serves as the animation resource for every Model here, including the katana one,
     * because getAnimationResource returns it whatever model identifier the instance holds.
     */
    static final Identifier MODEL = Identifier.fromNamespaceAndPath("bleachcraft", "reishi_bonfire");
    static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("bleachcraft", "textures/block/reishi_bonfire.png");
    static final Identifier GLOW = Identifier.fromNamespaceAndPath("bleachcraft", "textures/block/reishi_bonfire_glow.png");
    static final Identifier KATANA_MODEL = Identifier.fromNamespaceAndPath("bleachcraft", "sealed_katana_master");
    /**
     * Packed light with the maximum value 0xF0 in both the block and sky halves.
     */
    static final int FULL_BRIGHT = 0x00F000F0;
    /**
     * Built once on the base texture; the cores pass draws its bones with this type rather than
     * the one getRenderType returns.
     */
    private static final RenderType CORE = RenderTypes.entityCutout(TEXTURE);
    /**
     * Null until the first reiatsu() call, then shared by every renderer instance.
     */
    private static ReiatsuMaterialState reiatsu;

    /**
     * Decides, per pass, which bone layers show, whether the katana pose is applied and which
     * material submitRenderTasks uses.
     */
    enum PassKind {
        SOLID,
        CORES,
        GLOW,
        KATANA
    }

    /**
     * Each pass is a separate GeoBlockRenderer with its own Model instance and its own bone-layer
     * cache.
     */
    private final Pass solid;
    private final Pass cores;
    private final Pass glow;
    private final Pass katana;

    public ReishiBonfireRenderer(BlockEntityRendererProvider.Context context) {
        solid = new Pass(context, PassKind.SOLID, new Model(MODEL, TEXTURE));
        cores = new Pass(context, PassKind.CORES, new Model(MODEL, TEXTURE));
        glow = new Pass(context, PassKind.GLOW, new Model(MODEL, TEXTURE));
        katana = new Pass(context, PassKind.KATANA, new Model(KATANA_MODEL, ZanpakutoMaterialResolver.DEFAULT_KATANA_TEXTURE));
    }

    /**
     * Each pass keeps its own render state.
     */
    @Override
    public State createRenderState() {
        return new State(solid.createRenderState(), cores.createRenderState(), glow.createRenderState(), katana.createRenderState());
    }

    @Override
    public void extractRenderState(
        final ReishiBonfireBlockEntity bonfire,
        final State state,
        final float partialTick,
        final Vec3 camera,
        final ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress
    ) {
        // Fills the outer State itself; only the solid pass then receives breakProgress, so the
        // crumbling overlay is tied to that pass and the others get null.
        BlockEntityRenderState.extractBase(bonfire, state, breakProgress);
        solid.extractRenderState(bonfire, state.solid, partialTick, camera, breakProgress);
        cores.extractRenderState(bonfire, state.cores, partialTick, camera, null);
        glow.extractRenderState(bonfire, state.glow, partialTick, camera, null);
        katana.extractRenderState(bonfire, state.katana, partialTick, camera, null);
    }

    @Override
    public void submit(
        final State state,
        final PoseStack poses,
        final SubmitNodeCollector collector,
        final CameraRenderState camera
    ) {
        // This array, not the field order, sets submission order: solid, katana, cores, then the
        // additive glow. Index 0 must be a Pass and index 1 its PassState for the casts to hold.
        // The push and pop around each pass discard any pose changes made during it before the
        // next pass starts.
        for (final Object[] pass : new Object[][] { {solid, state.solid}, {katana, state.katana}, {cores, state.cores}, {glow, state.glow} }) {
            poses.pushPose();
            ((Pass) pass[0]).submit((PassState) pass[1], poses, collector, camera);
            poses.popPose();
        }
    }

    public int getViewDistance() {
        return 96;
    }

    /**
     * Worked example: a block at the origin spans (0,0,0) to (1,1,1); expandTowards raises the top
     * to y 2.3, and inflate widens x and z by 0.45 on each side, giving (-0.45,0,-0.45) to
     * (1.45,2.3,1.45).
     */
    @Override
    public AABB getRenderBoundingBox(ReishiBonfireBlockEntity bonfire) {
        // Extends upward and sideways so the animated parts stay inside the cull volume.
        return new AABB(bonfire.getBlockPos()).expandTowards(0.0, 1.3, 0.0).inflate(0.45, 0.0, 0.45);
    }

    /**
     * Resolves the material on the first call and returns the cached instance afterwards, so the
     * descriptor is built and resolved once per client. The single colour 0x4FE0FF feeds the
     * descriptor, the parity profile and the final argument alike.
     */
    static ReiatsuMaterialState reiatsu() {
        if (reiatsu == null) {
            final int rgb = 0x4FE0FF;
            // Entity colour source, additive overlay surface, internal outline and a depth policy
            // that tests without writing, per the enum names passed.
            final var descriptor = new ReiatsuShaderDescriptor(
                ReiatsuShaderDescriptor.ColorSource.ENTITY,
                ReiatsuShaderDescriptor.SurfaceMode.ADDITIVE_OVERLAY,
                true,
                false,
                true,
                1.2F,
                0.0F,
                4.0F,
                0.8F,
                ReiatsuShaderDescriptor.OutlineMode.INTERNAL,
                0.0F,
                ReiatsuShaderDescriptor.DepthPolicy.TEST_ONLY,
                rgb,
                ReiatsuConsumerRole.GENERIC
            );
            reiatsu = ReiatsuMaterialState.resolve(descriptor, ReiatsuProfileSnapshot.parityColor(rgb), rgb);
        }
        return reiatsu;
    }

    /**
     * Outer state created once by createRenderState; extraction and submission both reach the four
     * pass states through its fields.
     */
    public static final class State extends BlockEntityRenderState {
        final PassState solid;
        final PassState cores;
        final PassState glow;
        final PassState katana;

        State(final PassState solid, final PassState cores, final PassState glow, final PassState katana) {
            this.solid = solid;
            this.cores = cores;
            this.glow = glow;
            this.katana = katana;
        }
    }

    /**
     * Keys are compared by reference, so a ticket is found only through the same instance that
     * added it; adding a ticket again replaces its value.
     */
    public static final class PassState extends BlockEntityRenderState implements GeoRenderState {
        private final Map<DataTicket<?>, Object> data = new IdentityHashMap<>();

        @Override
        public <D> void addGeckolibData(final DataTicket<D> ticket, final D value) {
            data.put(ticket, value);
        }

        @Override
        public boolean hasGeckolibData(final DataTicket<?> ticket) {
            return data.containsKey(ticket);
        }

        /**
         * Returns the live map rather than a copy, so changes made through it are also seen by
         * hasGeckolibData.
         */
        public Map<DataTicket<?>, Object> getDataMap() {
            return data;
        }
    }

    /**
     * One GeckoLib renderer per PassKind: shows holds the layers this pass draws, and layers
     * caches the result of each bone-name lookup.
     */
    static final class Pass extends GeoBlockRenderer<ReishiBonfireBlockEntity, PassState> {
        private final PassKind kind;
        private final Set<ReishiBonfireLook.Layer> shows;
        private final Map<String, ReishiBonfireLook.Layer> layers = new HashMap<>();

        Pass(final BlockEntityRendererProvider.Context context, final PassKind kind, final Model model) {
            super(context, model);
            this.kind = kind;
            // LIT bones appear in both the cores and glow passes, each time with a different
            // material; the katana set is empty, but that pass skips bone filtering anyway.
            shows = switch (kind) {
                case SOLID -> EnumSet.of(ReishiBonfireLook.Layer.SOLID);
                case CORES -> EnumSet.of(ReishiBonfireLook.Layer.LIT);
                case GLOW -> EnumSet.of(ReishiBonfireLook.Layer.LIT, ReishiBonfireLook.Layer.HALO);
                case KATANA -> EnumSet.noneOf(ReishiBonfireLook.Layer.class);
            };
        }

        @Override
        public PassState createRenderState() {
            return new PassState();
        }

        @Override
        public RenderType getRenderType(final PassState state, final Identifier texture) {
            // Every pass gets a non-null cutout type on its model texture, so submitRenderTasks
            // does not return early; only SOLID draws with this type itself.
            return RenderTypes.entityCutout(texture);
        }

        @Override
        public void adjustRenderPose(final RenderPassInfo<PassState> pass) {
            // The base pose is applied first, so the katana offsets below build on top of it;
            // other passes leave it unchanged.
            super.adjustRenderPose(pass);
            if (kind != PassKind.KATANA) {
                return;
            }
            final PoseStack stack = pass.poseStack();
            // Places the katana tilted into the bonfire.
            stack.translate(-0.025F, 0.325F, 0.01875F);
            stack.mulPose(Axis.YP.rotationDegrees(30.0F));
            stack.mulPose(Axis.ZP.rotationDegrees(11.0F));
            stack.mulPose(Axis.XP.rotationDegrees(-7.0F));
            // Because this runs after the tilts, the 1.71875-block lift (27.5 model pixels) moves
            // along the tilted axis, and the 180-degree X turn that follows flips the model upside
            // down about that raised point.
            stack.translate(0.0F, 1.71875F, 0.0F);
            stack.mulPose(Axis.XP.rotationDegrees(180.0F));
            stack.scale(1.0F, 1.0F, 1.0F);
        }

        // Cached per bone name: the layer of the bone itself or of its nearest
        // ancestor that maps to one.
        private ReishiBonfireLook.Layer layerOf(final GeoBone bone) {
            // Because HashMap.computeIfAbsent stores nothing when the function returns null,
            // unmapped names are searched again on every frame. Entries are keyed by name, so
            // every later bone with a given name reuses the first result, whatever its ancestors.
            return layers.computeIfAbsent(
                bone.name(),
                name -> {
                    for (GeoBone owner = bone; owner != null; owner = owner.parent()) {
                        // The second argument is a function that returns null for any input.
                        final ReishiBonfireLook.Layer layer = ReishiBonfireLook.layerOf(owner.name(), ignored -> null);
                        if (layer != null) {
                            return layer;
                        }
                    }
                    return null;
                }
            );
        }

        /**
         * Shows only the bones whose layer belongs to this pass; zero-scaled
         * bones are hidden together with their children.
         */
        public void adjustModelBonesForRender(final RenderPassInfo<PassState> pass, final BoneSnapshots snapshots) {
            // The katana model bypasses layer filtering, so its bones keep their own skip state.
            if (kind == PassKind.KATANA) {
                return;
            }
            // Walks every bone in the model, not only the roots, and rewrites each snapshot's skip
            // flags on every frame.
            for (final GeoBone bone : pass.model().boneLookup().get().values()) {
                final BoneSnapshot snapshot = snapshots.get(bone);
                if (snapshot == null) {
                    continue;
                }
                if (GeckoMaterialLayers.hidden(snapshot.getScaleX(), snapshot.getScaleY(), snapshot.getScaleZ())) {
                    snapshot.skipRender(true).skipChildrenRender(true);
                    continue;
                }
                final ReishiBonfireLook.Layer layer = layerOf(bone);
                // Children are never skipped here, so a child whose layer belongs to this pass
                // still draws under a parent from another layer. For example, in the CORES pass a
                // SOLID parent is skipped while its LIT child is drawn.
                snapshot.skipRender(layer == null || !shows.contains(layer)).skipChildrenRender(false);
            }
        }

        @Override
        public void submitRenderTasks(
            final RenderPassInfo<PassState> pass,
            final OrderedSubmitNodeCollector collector,
            final @Nullable RenderType type
        ) {
            // With no type or a missing model, this pass submits nothing.
            if (type == null || pass.model().isMissingno()) {
                return;
            }
            // The material helpers take the pass typed on GeoRenderState.
            @SuppressWarnings("unchecked")
            final RenderPassInfo<GeoRenderState> geo = (RenderPassInfo<GeoRenderState>) (RenderPassInfo<?>) pass;
            switch (kind) {
                // Only the solid pass uses GeckoLib's default path, with the cutout type from
                // getRenderType.
                case SOLID -> super.submitRenderTasks(pass, collector, type);
                case CORES -> {
                    // Draws the posed LIT bones with CORE in opaque white; while the reiatsu
                    // shader is active, it also queues a depth-tested reiatsu node over the same
                    // geometry.
                    GeckoMaterialLayers.posed(geo, collector, CORE, 0xFFFFFFFF);
                    if (ReiatsuShaderClient.isActive()) {
                        collector.submitSpecial(
                            ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY,
                            GeckoMaterialLayers.reiatsuNode(geo, TEXTURE, reiatsu(), 0xFFFFFFFF, 0.0D, "reishi_bonfire_cores")
                        );
                    }
                }
                // Additive draw on the glow texture; the alpha byte is forced to 0xFF over
                // whatever RGB scale returns.
                case GLOW -> GeckoMaterialLayers.posed(geo, collector, VfxGlowMaterials.additive(GLOW), 0xFF000000 | GeckoMaterialLayers.scale(0xFFFFFF, 1.0F));
                // The katana geometry is handed to the zanpakuto part renderer with the asauchi
                // visual settings instead of GeckoLib's default submission.
                case KATANA -> ZanpakutoCustomRenderer.submitSelectedParts(pass, collector, AsauchiVisuals.VISUAL);
            }
        }
    }

    /**
     * Holds a fixed model and texture per instance, while every instance takes its animation from
     * the bonfire MODEL.
     */
    static final class Model extends GeoModel<ReishiBonfireBlockEntity> {
        private final Identifier model;
        private final Identifier texture;

        Model(final Identifier model, final Identifier texture) {
            this.model = model;
            this.texture = texture;
        }

        @Override
        public Identifier getModelResource(final GeoRenderState state) {
            return model;
        }

        public Identifier getTextureResource(final GeoRenderState state) {
            return texture;
        }

        @Override
        public Identifier getAnimationResource(final ReishiBonfireBlockEntity animatable) {
            return MODEL;
        }
    }
}
