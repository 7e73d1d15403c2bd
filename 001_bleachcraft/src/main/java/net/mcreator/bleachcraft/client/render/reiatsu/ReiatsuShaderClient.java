/*
 * Connects the Reiatsu shader to the client event buses, builds its renderer, and drives that
 * renderer through each frame. The mod bus gets the pipeline-registration listeners and a reload
 * listener. The game bus gets the render-stage, frame-flip, resize, command and light-tick
 * handlers. registerFeatureRenderer picks a backend policy and, when the device supports it, adds
 * one renderer to the shared RENDERERS registry. Every other handler loops over a snapshot of that
 * registry. Each capture must be composited, by afterLevel or the public composite methods, before
 * FlipFrameEvent, which throws on any leftover capture and then ends the frame.
 */
package net.mcreator.bleachcraft.client.render.reiatsu;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;

import net.mcreator.bleachcraft.client.qa.ReiatsuClientAudit;
import net.mcreator.bleachcraft.client.render.reiatsu.light.ReiatsuColoredLightEngine;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.FlipFrameEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterFeatureRenderersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.WindowResizeEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

public final class ReiatsuShaderClient {
	private static final Logger LOGGER = LogUtils.getLogger();
	private static final Identifier RELOAD_LISTENER = Identifier.fromNamespaceAndPath(
			"bleachcraft", "reiatsu_shader");

	/**
	 * Shared by every handler in this class: registerFeatureRenderer adds to it,
	 * unregisterRenderer removes from it, and the composite, stats, reload, resize and flip
	 * handlers iterate snapshot() instead of the registry itself.
	 */
	private static final ReiatsuRendererRegistry<ReiatsuFeatureRenderer> RENDERERS =
			new ReiatsuRendererRegistry<>();
	/**
	 * Set to true only as the last step of registerConsumers, so a throw partway through leaves it
	 * false and the next call starts the registrations over from the top.
	 */
	private static boolean consumersRegistered;

	private ReiatsuShaderClient() {
	}

	/**
	 * Pipeline registration and the reload listener go on the mod bus given here; per-frame,
	 * resize, command and light-tick handlers go on NeoForge.EVENT_BUS.
	 */
	public static void register(IEventBus modEventBus) {
		ReiatsuClientAudit.register(modEventBus);
		modEventBus.addListener(ReiatsuPipelines::register);
		modEventBus.addListener(BlutVenePipelines::register);
		modEventBus.addListener(BlutVeneAnhabenPipelines::register);
		modEventBus.addListener(RansotengaiPipelines::register);
		modEventBus.addListener(LetztStilWingPipelines::register);
		modEventBus.addListener(GillianCeroPipelines::register);
		modEventBus.addListener(DeathdealingPipelines::register);
		modEventBus.addListener(ReiatsuReduxPipelines::register);
		modEventBus.addListener(ZangetsuBankaiPipelines::register);
		modEventBus.addListener(HollowEvolvePipelines::register);
		modEventBus.addListener(KidoPipelines::register);
		modEventBus.addListener(ReiatsuShaderClient::registerReloadListener);
		NeoForge.EVENT_BUS.addListener(ReiatsuShaderClient::registerFeatureRenderer);
		NeoForge.EVENT_BUS.addListener(ReiatsuShaderClient::afterLevel);
		NeoForge.EVENT_BUS.addListener(ReiatsuShaderClient::onFlipFrame);
		NeoForge.EVENT_BUS.addListener(ReiatsuShaderClient::onWindowResize);
		NeoForge.EVENT_BUS.addListener(ReiatsuShaderClient::registerCommands);
		NeoForge.EVENT_BUS.addListener(ReiatsuColoredLightEngine::onClientTick);
	}

	/**
	 * Composites only the FIRST_PERSON capture of each renderer, leaving any WORLD capture for
	 * afterLevel or compositeWorld.
	 */
	public static void compositeFirstPerson() {
		for (ReiatsuFeatureRenderer renderer : RENDERERS.snapshot()) {
			renderer.composite(ReiatsuRenderContext.FIRST_PERSON);
		}
	}

	/**
	 * For each renderer, WORLD is composited before FIRST_PERSON, so first-person content is
	 * applied over the world result.
	 */
	public static void compositeWorld() {
		for (ReiatsuFeatureRenderer renderer : RENDERERS.snapshot()) {
			renderer.composite(ReiatsuRenderContext.WORLD);
			renderer.composite(ReiatsuRenderContext.FIRST_PERSON);
		}
	}

	/**
	 * True when the registry holds a live renderer; it stays false when the backend was
	 * UNSUPPORTED, and the reload listener relies on it to skip precompiling.
	 */
	public static boolean isActive() {
		return RENDERERS.hasLive();
	}

	/** Diagnostic totals summed across every registered renderer. */
	public static ReiatsuFeatureRenderer.PipelineStats pipelineStats() {
		// Folds each renderer's stats into the running total with plus; with no renderers the
		// result is PipelineStats.empty().
		ReiatsuFeatureRenderer.PipelineStats total = ReiatsuFeatureRenderer.PipelineStats.empty();
		for (ReiatsuFeatureRenderer renderer : RENDERERS.snapshot()) {
			total = total.plus(renderer.pipelineStats());
		}
		return total;
	}

	static void unregisterRenderer(ReiatsuFeatureRenderer renderer) {
		RENDERERS.remove(renderer);
	}

	/**
	 * Descriptors are registered before the backend check, so items and entities get their
	 * descriptors even when no renderer is created.
	 */
	private static void registerFeatureRenderer(RegisterFeatureRenderersEvent event) {
		registerConsumers();
		ReiatsuBackendPolicy backend = backendPolicy();
		if (backend == ReiatsuBackendPolicy.UNSUPPORTED) {
			LOGGER.warn(
					"BleachCraft Reiatsu Shader cannot use {} with {} color attachments; using standard rendering.",
					RenderSystem.getDevice().getDeviceInfo().backendName(),
					RenderSystem.getDevice().getDeviceInfo().limits().maxColorAttachments());
			// Returning here leaves RENDERERS empty, so every composite and frame handler becomes
			// a no-op and isActive stays false.
			return;
		}
		var renderer = new ReiatsuFeatureRenderer(backend);
		// The renderer is registered for ReiatsuSubmitNode.TYPE with the event and then added to
		// RENDERERS, which lets the composite and frame handlers reach it.
		event.register(ReiatsuSubmitNode.TYPE, renderer);
		RENDERERS.add(renderer);
		LOGGER.info(
				"Reiatsu Shader selected {} capture on {}",
				backend,
				RenderSystem.getDevice().getDeviceInfo().backendName());
	}

	private static void registerCommands(RegisterClientCommandsEvent event) {
		ReiatsuDebugCommand.register(event.getDispatcher());
	}

	/**
	 * prepare does no work and returns null; all invalidation happens in apply.
	 */
	private static void registerReloadListener(AddClientReloadListenersEvent event) {
		event.addListener(
				RELOAD_LISTENER,
				new SimplePreparableReloadListener<Void>() {
					@Override
					protected Void prepare(
							ResourceManager resourceManager,
							ProfilerFiller profiler) {
						return null;
					}

					@Override
					protected void apply(
							Void preparation,
							ResourceManager resourceManager,
							ProfilerFiller profiler) {
						// Tracked lights, GPU data and targets are stale after a resource reload.
						ReiatsuColoredLightEngine.reset();
						BlutVeneGpuData.invalidate();
						// Every renderer's targets are dropped, whether or not it is live.
						for (var renderer : RENDERERS.snapshot()) {
							renderer.invalidateTargets();
						}
						// Precompiling runs only with a live renderer, so an UNSUPPORTED backend
						// never compiles Reiatsu pipelines.
						if (ReiatsuShaderClient.isActive()) {
							ReiatsuShaderClient.precompilePipelines();
						}
					}
				});
	}

	/**
	 * Composites each renderer's WORLD capture once the level has been rendered.
	 */
	private static void afterLevel(RenderLevelStageEvent.AfterLevel event) {
		for (var renderer : RENDERERS.snapshot()) {
			renderer.composite(ReiatsuRenderContext.WORLD);
		}
	}

	/**
	 * Light state is ended first, so it is cleared even when a pending capture below throws.
	 */
	private static void onFlipFrame(FlipFrameEvent event) {
		// The lights are single-frame state.
		ReiatsuColoredLightEngine.endFrame();
		for (var renderer : RENDERERS.snapshot()) {
			// Every context is checked; one uncomposited capture throws before endFrame, and
			// renderers later in the snapshot are then not ended this frame either.
			for (var context : ReiatsuRenderContext.values()) {
				if (renderer.hasPending(context)) {
					throw new IllegalStateException(
							"Reiatsu Shader reached FlipFrameEvent with an uncomposited "
									+ context + " capture");
				}
			}
			renderer.endFrame();
		}
	}

	/**
	 * Any resize drops every renderer's targets, whatever the new size is.
	 */
	private static void onWindowResize(WindowResizeEvent event) {
		for (var renderer : RENDERERS.snapshot()) {
			renderer.invalidateTargets();
		}
	}

	/**
	 * An exact, case-sensitive comparison against the backend name reported by the device.
	 */
	static boolean isVulkanBackend() {
		return "Vulkan".equals(RenderSystem.getDevice().getDeviceInfo().backendName());
	}

	/**
	 * Recomputed from the current device info on each call; precompilePipelines calls it once per
	 * pipeline family.
	 */
	public static ReiatsuBackendPolicy backendPolicy() {
		return ReiatsuBackendPolicy.select(RenderSystem.getDevice().getDeviceInfo());
	}

	/**
	 * Nine families go into one list that must compile completely, or an IllegalStateException is
	 * thrown; redux pipelines are compiled separately and tolerate failure, and Kido compiles
	 * through its own precompile method.
	 */
	private static void precompilePipelines() {
		var device = RenderSystem.getDevice();
		ArrayList<RenderPipeline> pipelines = new ArrayList<>(
				ReiatsuPipelines.forBackend(backendPolicy()));
		pipelines.addAll(BlutVenePipelines.forBackend(backendPolicy()));
		pipelines.addAll(BlutVeneAnhabenPipelines.forBackend(backendPolicy()));
		pipelines.addAll(RansotengaiPipelines.forBackend(backendPolicy()));
		pipelines.addAll(LetztStilWingPipelines.forBackend(backendPolicy()));
		pipelines.addAll(GillianCeroPipelines.forBackend(backendPolicy()));
		pipelines.addAll(DeathdealingPipelines.forBackend(backendPolicy()));
		pipelines.addAll(ZangetsuBankaiPipelines.forBackend(backendPolicy()));
		pipelines.addAll(HollowEvolvePipelines.forBackend(backendPolicy()));
		// The redux pipelines compile independently — a failure here falls back to the old
		// material instead of breaking Reiatsu as a whole.
		for (RenderPipeline pipeline : ReiatsuReduxPipelines.forBackend(backendPolicy())) {
			if (!device.precompilePipeline(pipeline).isValid()) {
				LOGGER.error(
						"Reiatsu redux pipeline {} failed to compile ({}); the old Reiatsu material stays in use",
						pipeline.getLocation(),
						String.join("; ", device.getLastDebugMessages()));
				// Runs for each redux pipeline that fails, and the loop goes on, so several
				// failures call disable several times.
				ReiatsuReduxRouting.disable();
			}
		}
		KidoPipelines.precompile(device, backendPolicy());
		for (RenderPipeline pipeline : pipelines) {
			if (!device.precompilePipeline(pipeline).isValid()) {
				String debugMessages = String.join("; ", device.getLastDebugMessages());
				// Debug messages are appended after a colon only when the joined text is not
				// blank.
				throw new IllegalStateException(
						"Failed to precompile Reiatsu Shader pipeline "
								+ pipeline.getLocation()
								+ (debugMessages.isBlank() ? "" : ": " + debugMessages));
			}
		}
		// The count covers only the strictly checked list, not the redux or Kido pipelines.
		LOGGER.info(
				"Precompiled {} {} Reiatsu Shader pipelines",
				pipelines.size(),
				RenderSystem.getDevice().getDeviceInfo().backendName());
	}

	/**
	 * The synchronized check-then-set makes repeated calls do nothing once the first run has
	 * finished.
	 */
	private static synchronized void registerConsumers() {
		if (consumersRegistered) {
			return;
		}
		// All four spirit bows share the defaultSpiritBow preset.
		ReiatsuShaderRegistry.registerItem(
				BleachItems.BOW_SPIRIT_DEFAULT.get(),
				ReiatsuShaderDescriptor.defaultSpiritBow());
		ReiatsuShaderRegistry.registerItem(
				BleachItems.BOW_SPIRIT_LONGBOW.get(),
				ReiatsuShaderDescriptor.defaultSpiritBow());
		ReiatsuShaderRegistry.registerItem(
				BleachItems.BOW_SPIRIT_SPIDERWEB.get(),
				ReiatsuShaderDescriptor.defaultSpiritBow());
		ReiatsuShaderRegistry.registerItem(
				BleachItems.BOW_SPIRIT_X_BOW.get(),
				ReiatsuShaderDescriptor.defaultSpiritBow());
		// The staff and the sword both use spiritWeapon, which differs from the generic additive
		// preset only in its SPIRIT_WEAPON role.
		ReiatsuShaderRegistry.registerItem(
				BleachItems.DEATHDEALING_STAFF.get(),
				ReiatsuShaderDescriptor.spiritWeapon());
		ReiatsuShaderRegistry.registerItem(
				BleachItems.COLMILLO_LOS_LOBOS_SWORD.get(),
				ReiatsuShaderDescriptor.spiritWeapon());
		// Each entity function ignores its argument and builds a new descriptor on every call.
		ReiatsuShaderRegistry.registerEntity(
				BleachEntities.SPIRIT_ARROW.get(),
				entity -> ReiatsuShaderDescriptor.spiritProjectile());
		ReiatsuShaderRegistry.registerEntity(
				BleachEntities.CERO.get(), entity -> ReiatsuShaderDescriptor.additiveEntity());
		ReiatsuShaderRegistry.registerEntity(
				BleachEntities.GIFT_BALL.get(), entity -> ReiatsuShaderDescriptor.additiveEntity());
		// This is the only entity here that uses additiveProfile, so it takes PROFILE color, while
		// the other additive entities take ENTITY color.
		ReiatsuShaderRegistry.registerEntity(
				BleachEntities.GIFT_BALL_DELUXE_BALL.get(),
				entity -> ReiatsuShaderDescriptor.additiveProfile());
		ReiatsuShaderRegistry.registerEntity(
				BleachEntities.GIFT_RING.get(), entity -> ReiatsuShaderDescriptor.additiveEntity());
		ReiatsuShaderRegistry.registerEntity(
				BleachEntities.REIATSU_POISON.get(),
				entity -> ReiatsuShaderDescriptor.additiveEntity());
		ReiatsuShaderRegistry.registerEntity(
				BleachEntities.VOLLSTANDIG_PILLAR.get(),
				entity -> ReiatsuShaderDescriptor.vollstandig());
		ReiatsuShaderRegistry.registerEntity(
				BleachEntities.GIFT_BEREICH_ZONE.get(),
				entity -> ReiatsuShaderDescriptor.additiveEntity());
		consumersRegistered = true;
	}
}
