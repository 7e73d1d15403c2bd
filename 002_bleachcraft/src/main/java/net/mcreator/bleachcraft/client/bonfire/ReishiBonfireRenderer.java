/*
 * Draws the reishi bonfire block entity with GeckoLib, using three Pass renderers over the same
 * model and texture, each showing only the bones in its own layer set. extractRenderState fills
 * the outer base state, then the cores and glow pass states, and the bloom pass state only while
 * the reiatsu shader is active. submit then runs those passes in that order, each inside its own
 * pushed pose. Each Pass resolves bone layers through ReishiBonfireLook, caching them by bone
 * name, and submitRenderTasks chooses the material for its kind. The reiatsu material is built
 * lazily once and shared by every renderer instance.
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

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuConsumerRole;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuMaterialState;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderPhases;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderDescriptor;
import net.mcreator.bleachcraft.client.vfx.GeckoMaterialLayers;
import net.mcreator.bleachcraft.client.vfx.VfxGlowMaterials;
import net.mcreator.bleachcraft.world.bonfire.ReishiBonfireBlockEntity;
import net.mcreator.bleachcraft.world.bonfire.ReishiBonfireLook;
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
 * The reishi bonfire, drawn from one model in up to three passes:
 *
 * - {@code cores}: the lit pieces, cutout.
 * - {@code glow}: the lit and halo pieces, additive glow.
 * - {@code bloom}: the reiatsu shader over the bloom tongues, only while the reiatsu shader is active.
 */
public final class ReishiBonfireRenderer implements BlockEntityRenderer<ReishiBonfireBlockEntity, ReishiBonfireRenderer.State> {
    static final Identifier MODEL = Identifier.fromNamespaceAndPath("bleachcraft", "reishi_bonfire");
    static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("bleachcraft", "textures/block/reishi_bonfire.png");
    /**
     * Texture drawn additively by the glow pass only.
     */
    static final Identifier GLOW = Identifier.fromNamespaceAndPath("bleachcraft", "textures/block/reishi_bonfire_glow.png");
    /**
     * Packed light with both block and sky light at 15.
     */
    static final int FULL_BRIGHT = 0xF000F0;
    /**
     * Built once and used as the cutout material for the cores pass.
     */
    private static final RenderType CORE = RenderTypes.entityCutout(TEXTURE);
    /**
     * Lazily resolved by reiatsu() and static, so every renderer instance shares it.
     */
    private static ReiatsuMaterialState reiatsu;

    private final Pass cores;
    private final Pass glow;
    private final Pass bloom;

    /**
     * Each pass gets its own Model instance, though all three point at the same model and texture
     * resources.
     */
    public ReishiBonfireRenderer(BlockEntityRendererProvider.Context context) {
        this.cores = new Pass(context, PassKind.CORES, new Model(MODEL, TEXTURE));
        this.glow = new Pass(context, PassKind.GLOW, new Model(MODEL, TEXTURE));
        this.bloom = new Pass(context, PassKind.BLOOM, new Model(MODEL, TEXTURE));
    }

    @Override
    public State createRenderState() {
        return new State(this.cores.createRenderState(), this.glow.createRenderState(), this.bloom.createRenderState());
    }

    @Override
    public void extractRenderState(ReishiBonfireBlockEntity blockEntity, State state, float partialTick, Vec3 cameraPosition, ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        // Only the outer state receives the crumbling overlay; every pass is given null instead.
        BlockEntityRenderState.extractBase(blockEntity, state, breakProgress);
        this.cores.extractRenderState(blockEntity, state.cores, partialTick, cameraPosition, null);
        this.glow.extractRenderState(blockEntity, state.glow, partialTick, cameraPosition, null);
        // submit checks the same flag again to decide whether the bloom pass runs.
        if (ReiatsuShaderClient.isActive()) {
            this.bloom.extractRenderState(blockEntity, state.bloom, partialTick, cameraPosition, null);
        }
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector nodeCollector, CameraRenderState camera) {
        Object[][] passes;
        if (ReiatsuShaderClient.isActive()) {
            // The order of the rows is the submission order: cores, then glow, then bloom.
            passes = new Object[][]{{this.cores, state.cores}, {this.glow, state.glow}, {this.bloom, state.bloom}};
        } else {
            passes = new Object[][]{{this.cores, state.cores}, {this.glow, state.glow}};
        }
        for (Object[] pass : passes) {
            // A separate push and pop per pass keeps pose changes made by one pass out of the
            // next.
            poseStack.pushPose();
            ((Pass) pass[0]).submit((PassState) pass[1], poseStack, nodeCollector, camera);
            poseStack.popPose();
        }
    }

    @Override
    public int getViewDistance() {
        // The bonfire is drawn out to 96 blocks.
        return 96;
    }

    /** Extends the bounds above and around the block so the flame is not culled. */
    @Override
    public AABB getRenderBoundingBox(ReishiBonfireBlockEntity blockEntity) {
        // The unit block box is raised 1.3 at the top, to y + 2.3, and widened 0.45 on each x and
        // z side, spanning -0.45 to 1.45 around the block.
        return new AABB(blockEntity.getBlockPos()).expandTowards(0.0, 1.3, 0.0).inflate(0.45, 0.0, 0.45);
    }

    /**
     * Built on first use, from the bloom pass's submitRenderTasks. The same accent colour feeds
     * both the descriptor and the parity colour of the profile.
     */
    static ReiatsuMaterialState reiatsu() {
        if (reiatsu == null) {
            int accent = 0x4FE0FF;
            ReiatsuShaderDescriptor descriptor = new ReiatsuShaderDescriptor(
                    ReiatsuShaderDescriptor.ColorSource.ENTITY,
                    ReiatsuShaderDescriptor.SurfaceMode.ADDITIVE_OVERLAY,
                    true, false, true, 1.2F, 0.0F, 4.0F, 0.8F,
                    ReiatsuShaderDescriptor.OutlineMode.INTERNAL, 0.0F,
                    ReiatsuShaderDescriptor.DepthPolicy.TEST_ONLY, accent,
                    ReiatsuConsumerRole.GENERIC);
            reiatsu = ReiatsuMaterialState.resolve(descriptor, ReiatsuProfileSnapshot.parityColor(accent), accent);
        }
        return reiatsu;
    }

    enum PassKind {
        CORES,
        GLOW,
        BLOOM
    }

    public static final class State extends BlockEntityRenderState {
        final PassState cores;
        final PassState glow;
        final PassState bloom;

        State(PassState cores, PassState glow, PassState bloom) {
            this.cores = cores;
            this.glow = glow;
            this.bloom = bloom;
        }
    }

    /**
     * GeckoLib data is keyed by the identity of each DataTicket, and getDataMap returns the live
     * map rather than a copy.
     */
    public static final class PassState extends BlockEntityRenderState implements GeoRenderState {
        private final Map<DataTicket<?>, Object> data = new IdentityHashMap<>();

        @Override
        public <D> void addGeckolibData(DataTicket<D> dataTicket, D data) {
            this.data.put(dataTicket, data);
        }

        @Override
        public boolean hasGeckolibData(DataTicket<?> dataTicket) {
            return this.data.containsKey(dataTicket);
        }

        @Override
        public Map<DataTicket<?>, Object> getDataMap() {
            return this.data;
        }
    }

    static final class Pass extends GeoBlockRenderer<ReishiBonfireBlockEntity, PassState> {
        private final PassKind kind;
        /**
         * Layers this pass may draw: CORES and BLOOM draw LIT only, GLOW draws LIT and HALO.
         */
        private final Set<ReishiBonfireLook.Layer> shows;
        /**
         * Cache from bone name to its resolved layer, filled by layerOf.
         */
        private final Map<String, ReishiBonfireLook.Layer> layers = new HashMap<>();

        Pass(BlockEntityRendererProvider.Context context, PassKind kind, Model model) {
            super(context, model);
            this.kind = kind;
            this.shows = switch (kind) {
                case CORES, BLOOM -> EnumSet.of(ReishiBonfireLook.Layer.LIT);
                case GLOW -> EnumSet.of(ReishiBonfireLook.Layer.LIT, ReishiBonfireLook.Layer.HALO);
            };
        }

        @Override
        public PassState createRenderState() {
            return new PassState();
        }

        /**
         * Cutout of the given texture, needed only so submitRenderTasks receives a non-null type.
         * The material actually drawn is chosen per kind there.
         */
        @Override
        public RenderType getRenderType(PassState renderState, Identifier texture) {
            return RenderTypes.entityCutout(texture);
        }

        /**
         * Walks from the bone up through its parents and returns the first layer any of them
         * names. For example, an unnamed child under a LIT bone gets LIT, and the result is cached
         * under the child's name.
         */
        private ReishiBonfireLook.Layer layerOf(GeoBone bone) {
            return this.layers.computeIfAbsent(bone.name(), name -> {
                for (GeoBone cursor = bone; cursor != null; cursor = cursor.parent()) {
                    ReishiBonfireLook.Layer found = ReishiBonfireLook.layerOf(cursor.name(), child -> null);
                    if (found != null) {
                        return found;
                    }
                }
                return null;
            });
        }

        @Override
        public void adjustModelBonesForRender(RenderPassInfo<PassState> renderPassInfo, BoneSnapshots snapshots) {
            // Every bone gets its own show or skip decision, so a parent that is skipped still
            // leaves its children to be judged on their own.
            for (GeoBone bone : renderPassInfo.model().boneLookup().get().values()) {
                BoneSnapshot snapshot = snapshots.get(bone);
                // Bones without a snapshot are left as they are.
                if (snapshot == null) {
                    continue;
                }
                if (GeckoMaterialLayers.hidden(snapshot.getScaleX(), snapshot.getScaleY(), snapshot.getScaleZ())) {
                    // When GeckoMaterialLayers.hidden reports the animated scale as hidden, the
                    // bone and its whole subtree are skipped.
                    snapshot.skipRender(true).skipChildrenRender(true);
                    continue;
                }
                ReishiBonfireLook.Layer layer = this.layerOf(bone);
                // A bone shows only if its layer is in this pass's set, and the bloom pass also
                // requires the bone to be a bloom tongue.
                boolean show = layer != null && this.shows.contains(layer)
                        && (this.kind != PassKind.BLOOM || ReishiBonfireLook.bloomTongue(bone.name()));
                snapshot.skipRender(!show).skipChildrenRender(false);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public void submitRenderTasks(RenderPassInfo<PassState> renderPassInfo, OrderedSubmitNodeCollector nodeCollector, @Nullable RenderType renderType) {
            // Nothing is submitted without a render type or when the model failed to load.
            if (renderType == null || renderPassInfo.model().isMissingno()) {
                return;
            }
            // Generic types are invariant, so the pass info is recast through a wildcard to the
            // GeoRenderState form the GeckoMaterialLayers calls take.
            RenderPassInfo<GeoRenderState> geo = (RenderPassInfo<GeoRenderState>) (RenderPassInfo<?>) renderPassInfo;
            switch (this.kind) {
                // A colour of -1 is 0xFFFFFFFF, opaque white, so the texture is drawn unchanged.
                case CORES -> GeckoMaterialLayers.posed(geo, nodeCollector, CORE, -1);
                case GLOW -> GeckoMaterialLayers.posed(geo, nodeCollector,
                        VfxGlowMaterials.additive(GLOW),
                        0xFF000000 | GeckoMaterialLayers.scale(0xFFFFFF, 1.0F));
                // Submitted as a special node in the depth-tested geometry phase, drawn with the
                // shared reiatsu material.
                case BLOOM -> nodeCollector.submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY,
                        GeckoMaterialLayers.reiatsuNode(geo, TEXTURE, reiatsu(), -1, 0.0, "reishi_bonfire_cores"));
            }
        }
    }

    /**
     * The model and texture ids are fixed per instance, while the animation id is always the MODEL
     * constant.
     */
    static final class Model extends GeoModel<ReishiBonfireBlockEntity> {
        private final Identifier model;
        private final Identifier texture;

        Model(Identifier model, Identifier texture) {
            this.model = model;
            this.texture = texture;
        }

        @Override
        public Identifier getModelResource(GeoRenderState renderState) {
            return this.model;
        }

        @Override
        public Identifier getTextureResource(GeoRenderState renderState) {
            return this.texture;
        }

        @Override
        public Identifier getAnimationResource(ReishiBonfireBlockEntity animatable) {
            return MODEL;
        }
    }
}
