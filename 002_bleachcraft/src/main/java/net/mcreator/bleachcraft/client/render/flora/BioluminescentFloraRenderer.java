/*
 * Draws bioluminescent flora block entities through GeckoLib in two passes. The base pass submits
 * the diffuse geometry under the block's own light, and a glow layer submits the glow geometry
 * with the variant's glowmask texture at full-bright light in a later order.
 * captureDefaultRenderState copies the variant, the model variant and a distant flag from the
 * block entity into the render state, and FloraMaterialGeometry.select reads that state to pick
 * the geometry pair for both passes. register must be called on the event bus so the renderer is
 * bound to the flora block entity type and FloraMaterialGeometry is cleared on each client
 * resource reload.
 */
package net.mcreator.bleachcraft.client.render.flora;

import com.geckolib.renderer.GeoBlockRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.TextureLayerGeoLayer;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.block.BioluminescentFloraBlockEntity;
import net.mcreator.bleachcraft.registry.BleachFlora;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Renders bioluminescent flora with GeckoLib: the model is drawn once with its diffuse texture and once more with the
 * variant's glowmask as an emissive layer. Far-away blocks are flagged to use a distant model.
 */
public final class BioluminescentFloraRenderer
        extends GeoBlockRenderer<BioluminescentFloraBlockEntity, BioluminescentFloraRenderState> {
    /**
     * Kept squared so it compares directly with distanceToSqr without a square root; 24 blocks
     * becomes 576.
     */
    private static final double DISTANT_MODEL_DISTANCE_SQUARED = 24.0D * 24.0D;

    public BioluminescentFloraRenderer(BlockEntityRendererProvider.Context context) {
        super(context, new BioluminescentFloraModel());
        withRenderLayer(new FloraGlowLayer(this));
    }

    public static void register(IEventBus bus) {
        bus.addListener(BioluminescentFloraRenderer::registerRenderers);
        bus.addListener(BioluminescentFloraRenderer::registerReloadListener);
    }

    /**
     * Registered under the id bleachcraft:flora_material_geometry, the listener ignores the
     * resource manager and just empties FloraMaterialGeometry each time client resources reload.
     */
    private static void registerReloadListener(AddClientReloadListenersEvent event) {
        event.addListener(
                Identifier.fromNamespaceAndPath("bleachcraft", "flora_material_geometry"),
                (ResourceManagerReloadListener) ignored -> FloraMaterialGeometry.clear());
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The raw BlockEntityType cast lets the registered flora type be passed where the event
        // expects a type generic over this renderer's block entity.
        event.registerBlockEntityRenderer((BlockEntityType) BleachFlora.BLOCK_ENTITY.get(),
                BioluminescentFloraRenderer::new);
    }

    @Override
    public BioluminescentFloraRenderState createRenderState() {
        return new BioluminescentFloraRenderState();
    }

    @Override
    public void captureDefaultRenderState(BioluminescentFloraBlockEntity block, Void relatedEntity,
                                          BioluminescentFloraRenderState state, float partialTick) {
        // The flora fields are filled before the superclass capture runs, so they are already in
        // the state when it proceeds.
        state.variant = block.variant();
        state.modelVariant = block.modelVariant();
        Vec3 camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
        // The distance is measured from the block's centre. Example: a centre 30 blocks from the
        // camera gives 900, which is at least 576, so distant is true; at 10 blocks it gives 100,
        // so distant is false.
        state.distant = usesDistantModel(Vec3.atCenterOf(block.getBlockPos()).distanceToSqr(camera));
        super.captureDefaultRenderState(block, relatedEntity, state, partialTick);
    }

    static boolean usesDistantModel(double squaredDistance) {
        // A NaN or infinite distance never counts as distant, so such a camera position keeps the
        // near model.
        return Double.isFinite(squaredDistance) && squaredDistance >= DISTANT_MODEL_DISTANCE_SQUARED;
    }

    @Override
    public AABB getRenderBoundingBox(BioluminescentFloraBlockEntity block) {
        // Example: a renderHeight of 3 stretches the one-block box up by 2 to span three blocks,
        // and inflate then pads it by 0.5 on each horizontal side and by 0.2 above and below. A
        // height of 1 leaves the single block plus the padding.
        int height = block.renderHeight();
        return new AABB(block.getBlockPos())
                .expandTowards(0, height - 1, 0)
                .inflate(0.5D, 0.2D, 0.5D);
    }

    public void submitRenderTasks(RenderPassInfo<BioluminescentFloraRenderState> pass, OrderedSubmitNodeCollector collector, RenderType type) {
        // With no render type nothing is submitted for the body.
        if (type == null) {
            return;
        }
        // A missing model falls back to GeckoLib's missing-model render instead of the flora
        // geometry.
        if (pass.model().isMissingno()) {
            submitMissingModelRender(pass, collector);
            return;
        }
        // The body pass uses the diffuse view at the block's packed light; the glow view is drawn
        // only by FloraGlowLayer.
        submitMaterial(pass, collector, type, false, pass.packedLight());
    }

    private void submitMaterial(RenderPassInfo<BioluminescentFloraRenderState> pass, OrderedSubmitNodeCollector collector,
                                RenderType type, boolean glow, int light) {
        // Both passes select from the same model, render state and baked model, so the glow flag
        // only chooses which view of that pair is drawn.
        FloraMaterialGeometry.Pair geometry = FloraMaterialGeometry.select(
                (BioluminescentFloraModel) getGeoModel(), pass.renderState(), pass.model());
        FloraMaterialGeometry.View view = glow ? geometry.glow : geometry.diffuse;
        // Overlay and colour are read now, because the callback below runs later, when the
        // collector is flushed.
        int overlay = pass.packedOverlay();
        int color = pass.renderColor();
        // The callback pushes a pose, overwrites it with the pose the collector hands over,
        // renders inside renderPosed, and pops in finally so the stack depth is restored even if
        // rendering throws.
        collector.submitCustomGeometry(pass.poseStack(), type, (pose, vertices) -> {
            PoseStack stack = pass.poseStack();
            stack.pushPose();
            try {
                stack.last().set(pose);
                pass.renderPosed(() -> view.render(pass, vertices, light, overlay, color));
            } finally {
                stack.popPose();
            }
        });
    }

    private static final class FloraGlowLayer extends TextureLayerGeoLayer<BioluminescentFloraBlockEntity, Void, BioluminescentFloraRenderState> {
        FloraGlowLayer(BioluminescentFloraRenderer renderer) {
            // The cyan_starbloom glowmask is only the constructor's default; each draw takes its
            // texture from getTextureResource for the state's variant.
            super(renderer, glowMask("cyan_starbloom"),
                    texture -> RenderTypes.entityTranslucentEmissive(texture, false));
        }

        private static Identifier glowMask(String variant) {
            // String.valueOf turns a null variant into the string "null", so it still yields a key
            // and a path. Example: cyan_starbloom maps to
            // bleachcraft:textures/block/flora/cyan_starbloom_glowmask.png, built once and then
            // reused.
            return GLOWMASKS.computeIfAbsent(String.valueOf(variant),
                    v -> Identifier.fromNamespaceAndPath("bleachcraft",
                            "textures/block/flora/" + v + "_glowmask.png"));
        }

        // Cached glowmask identifier per variant
        private static final Map<String, Identifier> GLOWMASKS = new ConcurrentHashMap<>();

        @Override
        protected Identifier getTextureResource(BioluminescentFloraRenderState state) {
            return glowMask(state.variant);
        }

        @Override
        protected RenderType getRenderType(BioluminescentFloraRenderState state) {
            return RenderTypes.entityTranslucentEmissive(getTextureResource(state), false);
        }

        public void submitRenderTask(RenderPassInfo<BioluminescentFloraRenderState> pass, SubmitNodeCollector collector) {
            // Passes that will not render submit no glow.
            if (!pass.willRender()) {
                return;
            }
            // Order 1 draws after the body; the glow uses full-bright light
            ((BioluminescentFloraRenderer) this.renderer).submitMaterial(pass, collector.order(1),
                    getRenderType(pass.renderState()), true, 15728880);
        }
    }
}
