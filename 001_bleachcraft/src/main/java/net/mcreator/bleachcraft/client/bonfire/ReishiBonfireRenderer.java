/*
 * Draws the bonfire block entity by running four GeckoLib block renderers over the same entity.
 * Three of them share the bonfire model and differ in which bone layers they draw and how: the
 * solid pass uses cutout, the cores pass uses cutout plus an optional shader overlay, and the glow
 * pass uses additive blending. The fourth draws the katana model in a fixed pose on top. The outer
 * State holds one PassState per pass, and extractRenderState fills every one before submit runs
 * the passes in order, each inside its own pose push and pop. The shader material for the cores is
 * built once on first use and kept in a static field.
 */
package net.mcreator.bleachcraft.client.bonfire;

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

/** Renders the bonfire as solid, core, glow, and built-in katana passes. */
public final class ReishiBonfireRenderer
        implements BlockEntityRenderer<ReishiBonfireBlockEntity, ReishiBonfireRenderer.State> {
    static final Identifier MODEL = Identifier.fromNamespaceAndPath("bleachcraft", "reishi_bonfire");
    static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("bleachcraft", "textures/block/reishi_bonfire.png");
    static final Identifier GLOW = Identifier.fromNamespaceAndPath("bleachcraft", "textures/block/reishi_bonfire_glow.png");
    static final Identifier KATANA_MODEL = Identifier.fromNamespaceAndPath("bleachcraft", "sealed_katana_master");
    static final int FULL_BRIGHT = 0xF000F0;
    /**
     * Cutout render type over the bonfire texture, used for the cores pass's main draw.
     */
    private static final RenderType CORE = RenderTypes.entityCutout(TEXTURE);
    /**
     * Filled lazily by reiatsu() and shared by every renderer instance.
     */
    private static ReiatsuMaterialState reiatsu;

    private final Pass solid, cores, glow, katana;

    /**
     * Gives each pass a separate render state, so the GeckoLib data extracted for one pass never
     * mixes with another's.
     */
    public static final class State extends BlockEntityRenderState {
        final PassState solid, cores, glow, katana;
        State(PassState solid, PassState cores, PassState glow, PassState katana) {
            this.solid = solid; this.cores = cores; this.glow = glow; this.katana = katana;
        }
    }

    /**
     * GeckoLib data is keyed by ticket identity. hasGeckolibData tests for the key, so a ticket
     * stored with a null value still counts as present.
     */
    public static final class PassState extends BlockEntityRenderState implements GeoRenderState {
        private final Map<DataTicket<?>, Object> data = new IdentityHashMap<>();
        @Override public <D> void addGeckolibData(DataTicket<D> ticket, @Nullable D value) { data.put(ticket, value); }
        public boolean hasGeckolibData(DataTicket<?> ticket) { return data.containsKey(ticket); }
        public Map<DataTicket<?>, Object> getDataMap() { return data; }
    }

    enum PassKind { SOLID, CORES, GLOW, KATANA }
    /**
     * getAnimationResource returns MODEL in every case, so the katana pass also uses the bonfire's
     * animation resource.
     */
    static final class Model extends GeoModel<ReishiBonfireBlockEntity> {
        private final Identifier model, texture;
        Model(Identifier model, Identifier texture) { this.model = model; this.texture = texture; }
        @Override public Identifier getModelResource(GeoRenderState state) { return model; }
        public Identifier getTextureResource(GeoRenderState state) { return texture; }
        @Override public Identifier getAnimationResource(ReishiBonfireBlockEntity animatable) { return MODEL; }
    }

    static final class Pass extends GeoBlockRenderer<ReishiBonfireBlockEntity, PassState> {
        private final PassKind kind;
        /**
         * Layers this pass draws. The katana set is empty, but adjustModelBonesForRender returns
         * before reading it for that pass.
         */
        private final Set<ReishiBonfireLook.Layer> shows;
        private final Map<String, ReishiBonfireLook.Layer> layers = new HashMap<>();

        Pass(BlockEntityRendererProvider.Context context, PassKind kind, Model model) {
            super(context, model);
            this.kind = kind;
            // LIT bones belong to both CORES and GLOW, so they are drawn twice: once opaque and
            // once additively with the glow texture.
            this.shows = switch (kind) {
                case SOLID -> EnumSet.of(ReishiBonfireLook.Layer.SOLID);
                case CORES -> EnumSet.of(ReishiBonfireLook.Layer.LIT);
                case GLOW -> EnumSet.of(ReishiBonfireLook.Layer.LIT, ReishiBonfireLook.Layer.HALO);
                case KATANA -> EnumSet.noneOf(ReishiBonfireLook.Layer.class);
            };
        }

        @Override public PassState createRenderState() { return new PassState(); }
        @Override public RenderType getRenderType(PassState state, Identifier texture) { return RenderTypes.entityCutout(texture); }

        /**
         * Only the katana is moved. PoseStack calls compose in order, so the 1.71875 lift and the
         * 180° flip about X act along the axes already rotated by Y 30°, Z 11° and X −7°;
         * reordering these calls changes where the blade ends up.
         */
        @Override
        public void adjustRenderPose(RenderPassInfo<PassState> pass) {
            super.adjustRenderPose(pass);
            if (kind != PassKind.KATANA) return;
            PoseStack stack = pass.poseStack();
            stack.translate(-0.025F, 0.325F, 0.01875F);
            stack.mulPose(Axis.YP.rotationDegrees(30.0F));
            stack.mulPose(Axis.ZP.rotationDegrees(11.0F));
            stack.mulPose(Axis.XP.rotationDegrees(-7.0F));
            stack.translate(0.0F, 1.71875F, 0.0F);
            stack.mulPose(Axis.XP.rotationDegrees(180F));
            stack.scale(1.0F, 1.0F, 1.0F);
        }

        // Nearest layer found walking up the bone hierarchy, cached per bone name
        private ReishiBonfireLook.Layer layerOf(GeoBone bone) {
            return layers.computeIfAbsent(bone.name(), n -> {
                for (GeoBone b = bone; b != null; b = b.parent()) {
                    var layer = ReishiBonfireLook.layerOf(b.name(), ignored -> null);
                    if (layer != null) return layer;
                }
                return null;
            });
        }

        /**
         * Runs for each bone that has a snapshot. A bone scaled to hidden is skipped together with
         * its whole subtree. Otherwise only the bone itself is hidden when its layer is not in
         * shows, and its children stay enabled so they are judged on their own layers; this lets a
         * HALO child under a SOLID parent still appear in the glow pass.
         */
        public void adjustModelBonesForRender(
                RenderPassInfo<PassState> pass,
                BoneSnapshots snapshots) {
            if (kind == PassKind.KATANA) return;
            for (GeoBone bone : pass.model().boneLookup().get().values()) {
                var snapshot = snapshots.get(bone);
                if (snapshot == null) continue;
                if (GeckoMaterialLayers.hidden(
                        snapshot.getScaleX(), snapshot.getScaleY(), snapshot.getScaleZ())) {
                    snapshot.skipRender(true).skipChildrenRender(true);
                    continue;
                }
                ReishiBonfireLook.Layer own = layerOf(bone);
                snapshot.skipRender(own == null || !shows.contains(own)).skipChildrenRender(false);
            }
        }

        @Override
        public void submitRenderTasks(RenderPassInfo<PassState> pass,
                OrderedSubmitNodeCollector collector,
                @Nullable RenderType type) {
            // A missing render type or a missing model draws nothing for this pass.
            if (type == null || pass.model().isMissingno()) return;
            // Cast through the raw type so the helpers that take RenderPassInfo<GeoRenderState>
            // can use the pass; this is sound because PassState implements GeoRenderState.
            @SuppressWarnings({"unchecked", "rawtypes"})
            var geo = (RenderPassInfo<GeoRenderState>) (RenderPassInfo) pass;
            switch (kind) {
                case SOLID -> super.submitRenderTasks(pass, collector, type);
                case CORES -> {
                    // The colour -1 sets every bit, that is 0xFFFFFFFF. The shader overlay is
                    // queued in the depth-tested geometry phase only while the reiatsu shader is
                    // active, and otherwise the cores show only the cutout draw.
                    GeckoMaterialLayers.posed(geo, collector, CORE, -1);
                    if (ReiatsuShaderClient.isActive()) collector.submitSpecial(
                            ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY,
                            GeckoMaterialLayers.reiatsuNode(geo, TEXTURE, reiatsu(),
                                    -1, 0.0, "reishi_bonfire_cores"));
                }
                // The 0xFF000000 mask forces the alpha byte to full, whatever scale returns in the
                // low three bytes.
                case GLOW -> GeckoMaterialLayers.posed(geo, collector,
                        VfxGlowMaterials.additive(GLOW),
                        0xFF000000 | GeckoMaterialLayers.scale(0xFFFFFF,
                                1.0F));
                // The katana bypasses the bone filtering and is drawn through the shared zanpakuto
                // part renderer with the asauchi visual.
                case KATANA -> ZanpakutoCustomRenderer
                        .submitSelectedParts(pass, collector,
                        AsauchiVisuals.VISUAL);
            }
        }
    }

    /**
     * Each pass gets its own Model instance. The katana pass pairs the katana geometry with the
     * default katana texture.
     */
    public ReishiBonfireRenderer(BlockEntityRendererProvider.Context context) {
        this.solid = new Pass(context, PassKind.SOLID, new Model(MODEL, TEXTURE));
        this.cores = new Pass(context, PassKind.CORES, new Model(MODEL, TEXTURE));
        this.glow = new Pass(context, PassKind.GLOW, new Model(MODEL, TEXTURE));
        this.katana = new Pass(context, PassKind.KATANA,
                new Model(KATANA_MODEL, ZanpakutoMaterialResolver.DEFAULT_KATANA_TEXTURE));
    }

    @Override public State createRenderState() {
        return new State(solid.createRenderState(), cores.createRenderState(), glow.createRenderState(), katana.createRenderState());
    }

    @Override
    public void extractRenderState(ReishiBonfireBlockEntity bonfire, State state, float partialTick, Vec3 camera,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        // Only the solid pass receives the crumbling overlay, so block-breaking cracks are drawn
        // once and not over the cores, glow or katana.
        BlockEntityRenderState.extractBase(bonfire, state, breakProgress);
        solid.extractRenderState(bonfire, state.solid, partialTick, camera, breakProgress);
        cores.extractRenderState(bonfire, state.cores, partialTick, camera, null);
        glow.extractRenderState(bonfire, state.glow, partialTick, camera, null);
        katana.extractRenderState(bonfire, state.katana, partialTick, camera, null);
    }

    @Override
    public void submit(State state, PoseStack poses, SubmitNodeCollector collector, CameraRenderState camera) {
        // Passes run as solid, katana, cores, glow, so the additive glow goes last. Pushing and
        // popping around each pass keeps one pass's pose changes, such as the katana transform,
        // from leaking into the next.
        for (Object[] part : new Object[][]{
                {solid, state.solid}, {katana, state.katana}, {cores, state.cores}, {glow, state.glow}}) {
            poses.pushPose();
            ((Pass) part[0]).submit((PassState) part[1], poses, collector, camera);
            poses.popPose();
        }
    }

    /**
     * Fixed view distance of 96 for this renderer.
     */
    public int getViewDistance() { return 96; }

    @Override
    public AABB getRenderBoundingBox(ReishiBonfireBlockEntity bonfire) {
        // Culling box: the unit block box grown 1.3 upward and 0.45 on each side in X and Z. A
        // bonfire at (0,0,0) gives (−0.45, 0, −0.45) to (1.45, 2.3, 1.45).
        return new AABB(bonfire.getBlockPos()).expandTowards(0.0, 1.3, 0.0).inflate(0.45, 0.0, 0.45);
    }

    /**
     * On the first call this builds the descriptor and resolves the material from it and the
     * colour; every later call returns the stored state unchanged.
     */
    static ReiatsuMaterialState reiatsu() {
        if (reiatsu == null) {
            int rgb = 0x4FE0FF;
            ReiatsuShaderDescriptor descriptor = new ReiatsuShaderDescriptor(
                    ReiatsuShaderDescriptor.ColorSource.ENTITY,
                    ReiatsuShaderDescriptor.SurfaceMode.ADDITIVE_OVERLAY,
                    true, false, true, 1.2F, 0.0F, 4.0F, 0.8F,
                    ReiatsuShaderDescriptor.OutlineMode.INTERNAL, 0.0F,
                    ReiatsuShaderDescriptor.DepthPolicy.TEST_ONLY,
                    rgb, ReiatsuConsumerRole.GENERIC);
            reiatsu = ReiatsuMaterialState.resolve(descriptor,
                    ReiatsuProfileSnapshot.parityColor(rgb), rgb);
        }
        return reiatsu;
    }
}
