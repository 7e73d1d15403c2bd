/*
 * Draws flora block entities with GeckoLib in two passes: a diffuse pass lit by the world and a
 * full-bright emissive glow layer ordered after it. During capture, each frame's state gets its
 * variants and a near/far flag from the camera distance. Both passes ask FloraMaterialGeometry
 * which baked model to draw, then submit deferred geometry. Register wires up the renderer and a
 * reload listener that clears that geometry cache, so selections never outlive the resources they
 * were checked against.
 */
package net.mcreator.bleachcraft.client.render.flora;

import com.geckolib.renderer.GeoBlockRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.TextureLayerGeoLayer;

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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

public final class BioluminescentFloraRenderer
		extends GeoBlockRenderer<BioluminescentFloraBlockEntity, BioluminescentFloraRenderState> {
	/**
	 * Squared, so it can be compared with distanceToSqr without a square root: 24 blocks gives
	 * 576.
	 */
	private static final double DISTANT_MODEL_DISTANCE_SQUARED = 24.0D * 24.0D;

	public BioluminescentFloraRenderer(BlockEntityRendererProvider.Context context) {
		super(context, new BioluminescentFloraModel());
		withRenderLayer(new FloraGlowLayer(this));
	}

	/**
	 * Must be called with the mod event bus during client setup; otherwise neither the renderer
	 * nor the cache reset is installed.
	 */
	public static void register(IEventBus modEventBus) {
		modEventBus.addListener(BioluminescentFloraRenderer::registerRenderers);
		modEventBus.addListener(BioluminescentFloraRenderer::registerReloadListener);
	}

	private static void registerReloadListener(AddClientReloadListenersEvent event) {
		// The geometry cache compares resource bytes and holds baked models, so it is emptied on
		// every resource reload.
		event.addListener(Identifier.fromNamespaceAndPath("bleachcraft", "flora_material_geometry"),
				(ResourceManagerReloadListener) (resources) -> FloraMaterialGeometry.clear());
	}

	private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
		event.registerBlockEntityRenderer(BleachFlora.BLOCK_ENTITY.get(), BioluminescentFloraRenderer::new);
	}

	@Override
	public BioluminescentFloraRenderState createRenderState() {
		return new BioluminescentFloraRenderState();
	}

	@Override
	public void captureDefaultRenderState(BioluminescentFloraBlockEntity blockEntity, Void related,
			BioluminescentFloraRenderState state, float partialTick) {
		// These fields must be set before super runs, because the model's getModelResource reads
		// modelVariant and distant from this same state.
		state.variant = blockEntity.variant();
		state.modelVariant = blockEntity.modelVariant();
		var camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
		// Measured from the block centre, so a camera at 30 blocks gives 900 and selects the
		// distant model.
		state.distant = usesDistantModel(Vec3.atCenterOf(blockEntity.getBlockPos())
				.distanceToSqr(camera));
		super.captureDefaultRenderState(blockEntity, related, state, partialTick);
	}

	/**
	 * A NaN or infinite distance falls back to the near model; for example, 20 blocks gives 400,
	 * which is below 576, so the result is near.
	 */
	static boolean usesDistantModel(double squaredDistance) {
		return Double.isFinite(squaredDistance) && squaredDistance >= DISTANT_MODEL_DISTANCE_SQUARED;
	}

	@Override
	public AABB getRenderBoundingBox(BioluminescentFloraBlockEntity blockEntity) {
		// Cover the plant's full height plus a small margin so tall flora isn't culled early.
		int height = blockEntity.renderHeight();
		// For a height of 3, the unit block grows up to y+3, then inflates to x −0.5..1.5 and y
		// −0.2..3.2.
		return new AABB(blockEntity.getBlockPos()).expandTowards(0.0D, height - 1, 0.0D).inflate(0.5D, 0.2D, 0.5D);
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<BioluminescentFloraRenderState> renderPassInfo,
			OrderedSubmitNodeCollector collector, RenderType renderType) {
		// A null render type means this pass has nothing to draw.
		if (renderType == null) return;
		if (renderPassInfo.model().isMissingno()) {
			submitMissingModelRender(renderPassInfo, collector);
			return;
		}
		// The base pass draws the diffuse view with the light level captured for the block.
		submitMaterial(renderPassInfo, collector, renderType, false, renderPassInfo.packedLight());
	}

	private void submitMaterial(RenderPassInfo<BioluminescentFloraRenderState> baseInfo,
			OrderedSubmitNodeCollector collector, RenderType renderType, boolean glow, int light) {
		// The pair may hold split diffuse/glow models or the original model for both, depending on
		// the resource and texture checks.
		var material = FloraMaterialGeometry.select((BioluminescentFloraModel) getGeoModel(), baseInfo.renderState(), baseInfo.model());
		var view = glow ? material.glow : material.diffuse;
		// Overlay and colour are read now, because the lambda runs later when the collector
		// flushes.
		int packedOverlay = baseInfo.packedOverlay();
		int renderColor = baseInfo.renderColor();
		collector.submitCustomGeometry(baseInfo.poseStack(), renderType, (pose, buffer) -> {
			var poseStack = baseInfo.poseStack();
			// The push and pop in finally keep the shared pose stack balanced even if drawing
			// throws.
			poseStack.pushPose();
			try {
				// Replaces the top pose with the one the collector supplies at draw time, so the
				// view is drawn where the collector placed it.
				poseStack.last().set(pose);
				baseInfo.renderPosed(() -> view.render(baseInfo, buffer, light, packedOverlay, renderColor));
			} finally {
				poseStack.popPose();
			}
		});
	}

	/**
	 * Emissive overlay that redraws the flora with its glowmask texture and the glow view of the
	 * selected geometry.
	 */
	private static final class FloraGlowLayer
			extends TextureLayerGeoLayer<BioluminescentFloraBlockEntity, Void, BioluminescentFloraRenderState> {
		FloraGlowLayer(BioluminescentFloraRenderer renderer) {
			// The constructor's texture is only a default; getTextureResource below picks the
			// glowmask for each state's variant.
			super(renderer, glowMask("cyan_starbloom"),
					texture -> RenderTypes.entityTranslucentEmissive(texture, false));
		}

		private static Identifier glowMask(String variant) {
			// Cached like the model's textures; for example, "cyan_starbloom" maps to
			// textures/block/flora/cyan_starbloom_glowmask.png.
			return GLOWMASKS.computeIfAbsent(String.valueOf(variant),
					key -> Identifier.fromNamespaceAndPath("bleachcraft", "textures/block/flora/" + key + "_glowmask.png"));
		}

		private static final Map<String, Identifier> GLOWMASKS = new ConcurrentHashMap<>();

		@Override
		protected Identifier getTextureResource(BioluminescentFloraRenderState state) {
			return glowMask(state.variant);
		}

		@Override
		protected RenderType getRenderType(BioluminescentFloraRenderState state) {
			return RenderTypes.entityTranslucentEmissive(getTextureResource(state), false);
		}

		public void submitRenderTask(RenderPassInfo<BioluminescentFloraRenderState> renderPassInfo,
				SubmitNodeCollector collector) {
			// Submits with order(1) so the glow draws after the base pass, at the packed
			// full-bright light level.
			if (!renderPassInfo.willRender()) return;
			((BioluminescentFloraRenderer) renderer).submitMaterial(renderPassInfo, collector.order(1),
					getRenderType(renderPassInfo.renderState()), true, 0x00F000F0);
		}
	}
}
