/*
 * Draws a custom status cluster in place of the vanilla heart and food rows. The cluster has
 * health and reiatsu bars, plus mode and vizard bars where the presentation calls for them.
 * register puts layer and pipeline registration on the mod bus, and the tick and logout listeners
 * on the game bus. Each frame, renderHudLayer checks HUD visibility and the screen policy, then
 * renderStatus advances STATUS_STATE and the battle animation state, applies the canvas transform
 * and corner-motion offset, and hands off to renderCluster. All animated effects come from session
 * elapsed time and fixed seeds through a hash, so no random state is kept between frames.
 */
package net.mcreator.bleachcraft.client.hud;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.client.ginto.GintoLetztStilClient;
import net.mcreator.bleachcraft.client.vfx.ScreenInk;
import net.mcreator.bleachcraft.client.vfx.ScreenReleaseFx;
import net.mcreator.bleachcraft.client.vfx.ScreenSmokeVeil;
import net.mcreator.bleachcraft.gear.GearStatBonusService;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix3x2fStack;

/**
 * Holds only static state and entry points; the private constructor keeps it from being
 * instantiated.
 */
public final class BleachStatusHudClient {
	/**
	 * Every texture below resolves under the bleachcraft namespace inside this folder.
	 */
	private static final String TEXTURE_ROOT = "textures/screens/combatmode/";
	private static final Identifier LAYER_ID = id("bleach_status_hud");
	private static final Identifier BACKPLATE = texture("health_bar_gui_backplate_corner.png");
	private static final Identifier BACKPLATE_VIZARD = texture("health_bar_gui_backplate_vizard_corner.png");
	private static final Identifier OUTLINE = texture("health_bar_gui_outline_corner.png");
	private static final Identifier OUTLINE_VIZARD = texture("health_bar_gui_outline_withvizard_corner.png");
	private static final Identifier LOGO_SHINIGAMI = texture("health_bar_gui_outline_shinigami_corner.png");
	private static final Identifier LOGO_HOLLOW = texture("health_bar_gui_outline_hollow_corner.png");
	private static final Identifier LOGO_QUINCY = texture("health_bar_gui_quincy_corner.png");
	private static final Identifier HEALTH = texture("health_bar_gui_health_corner.png");
	private static final Identifier REIATSU = texture("health_bar_gui_reiatsu_corner.png");
	private static final Identifier MODE = texture("health_bar_gui_vizardunlocked_mode_corner.png");
	private static final Identifier VIZARD = texture("health_bar_gui_vizardunlocked_vizard_corner.png");
	private static final Identifier MODE_CRACKLE = texture("effects/bar_effect_mode_crackle_masked.png");
	private static final Identifier VIZARD_STATIC = texture("effects/bar_effect_vizard_static_masked.png");
	/**
	 * Counts of streaks, fireflies, motes and static specks drawn over each affected bar every
	 * frame.
	 */
	private static final int FLOW_STREAK_COUNT = 5;
	private static final int FIREFLY_COUNT = 10;
	private static final int REIATSU_MOTE_COUNT = 7;
	private static final int VIZARD_STATIC_COUNT = 12;
	/**
	 * Shine positions are fractions of DRAW_WIDTH. The band travels from 0.8 widths left of the
	 * bar to 1.2 widths in, a travel of 2.0, so one pass takes 2.0 / 0.731 ≈ 2.74 s. Its width is
	 * 0.96 of the bar and its peak alpha is 0.1085.
	 */
	private static final float SHINE_SPEED = 0.731f;
	private static final float SHINE_WIDTH = 0.96f;
	private static final float SHINE_OPACITY = 0.1085f;
	private static final float SHINE_START = -0.8f;
	private static final float SHINE_END = 1.2f;
	/**
	 * White tint with alpha 0xD9, which is 217 of 255 or about 85% opacity, so the backplate is
	 * slightly see-through.
	 */
	private static final int BACKPLATE_COLOR = 0xD9FFFFFF;
	/**
	 * Shared by renderStatus, which updates it each frame, and by the tick and logout handlers,
	 * which reset it.
	 */
	private static final BleachStatusHudState STATUS_STATE = new BleachStatusHudState();

	private BleachStatusHudClient() {
	}

	/**
	 * Must be given the mod bus. Layer, pipeline and screen-effect registration listen there,
	 * while tick and logout listen on the NeoForge game bus.
	 */
	public static void register(IEventBus modBus) {
		modBus.addListener(BleachStatusHudClient::onRegisterGuiLayers);
		modBus.addListener(BleachHudPipelines::register);
		modBus.addListener(ScreenSmokeVeil::register);
		modBus.addListener(ScreenInk::register);
		modBus.addListener(ScreenReleaseFx::register);
		NeoForge.EVENT_BUS.addListener(BleachStatusHudClient::onClientTick);
		NeoForge.EVENT_BUS.addListener(BleachStatusHudClient::onClientLogout);
	}

	private static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
		// The vanilla heart and food layers still draw whenever the custom status is not eligible,
		// for example while spectating or dead, so the player is never left without vitals.
		event.wrapLayer(VanillaGuiLayers.PLAYER_HEALTH, BleachStatusHudClient::suppressPlayerVitalsInWorld);
		event.wrapLayer(VanillaGuiLayers.FOOD_LEVEL, BleachStatusHudClient::suppressPlayerVitalsInWorld);
		// Registered above FOOD_LEVEL, so the cluster draws after the suppressed vanilla food
		// layer.
		event.registerAbove(VanillaGuiLayers.FOOD_LEVEL, LAYER_ID, BleachStatusHudClient::renderHudLayer);
	}

	private static GuiLayer suppressPlayerVitalsInWorld(GuiLayer original) {
		return (graphics, deltaTracker) -> {
			Minecraft minecraft = Minecraft.getInstance();
			LocalPlayer player = minecraft == null ? null : minecraft.player;
			if (!isCustomStatusEligible(minecraft, player)) {
				original.render(graphics, deltaTracker);
			}
		};
	}

	private static void renderHudLayer(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
		Minecraft minecraft = Minecraft.getInstance();
		Screen screen = minecraft == null ? null : minecraft.gui.screen();
		if (minecraft == null || minecraft.gui.hud.isHidden())
			return;
		if (!BleachHudScreenPolicy.shouldRender(screen))
			return;

		// The numeric health label only shows when no screen is open.
		renderStatus(graphics, screen, screen == null);
	}

	private static void onClientTick(ClientTickEvent.Post event) {
		Minecraft minecraft = Minecraft.getInstance();
		LocalPlayer player = minecraft == null ? null : minecraft.player;
		// Outside a world both states are cleared, so the next session's animations and elapsed
		// time start fresh.
		if (minecraft == null || minecraft.level == null || player == null) {
			BattleHudAnimationState.reset();
			STATUS_STATE.reset();
			return;
		}

		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		BattleHudAnimationState.observe(minecraft.level, player,
				variables != null && variables.BattleMode,
				player.getHealth());
	}

	private static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		BattleHudAnimationState.reset();
		STATUS_STATE.reset();
	}

	private static void renderStatus(GuiGraphicsExtractor graphics, Screen screen, boolean showHealthText) {
		Minecraft minecraft = Minecraft.getInstance();
		LocalPlayer player = minecraft == null ? null : minecraft.player;
		if (!isCustomStatusEligible(minecraft, player))
			return;
		if (graphics.guiWidth() <= 0 || graphics.guiHeight() <= 0)
			return;

		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		if (variables == null)
			return;

		// Wall-clock time goes to the state, which turns it into sessionElapsedMillis; every
		// effect below animates from that value.
		long nowMillis = System.currentTimeMillis();
		// The reiatsu bar's maximum includes gear bonuses, not just the stored base value.
		double effectiveMaxReiryoku = GearStatBonusService.getEffectiveMaxReiryoku(player, variables);
		BattleHudAnimationState.observe(minecraft.level, player,
				variables.BattleMode,
				player.getHealth());
		// The state is updated before the screen policy check below, so it keeps advancing even on
		// frames where the cluster is not drawn.
		BleachStatusHudState.Snapshot snapshot = STATUS_STATE.update(minecraft.level, player, nowMillis,
				player.getHealth(), player.getMaxHealth(),
				variables.CurrentReiryoku, effectiveMaxReiryoku,
				variables.ModeMeter, variables.SubModeMeter);
		if (!BleachHudScreenPolicy.shouldRender(screen))
			return;

		BleachHudCanvas.Canvas canvas = BleachHudCanvas.bars(graphics);
		BleachStatusHudLayout.Layout layout = BleachStatusHudLayout.fixed();
		BleachStatusHudPresentation.Variant presentation = BleachStatusHudPresentation.resolve(variables.Race, variables.VizardUnlocked);
		boolean showMode = presentation.renderMode();
		boolean showVizard = presentation.renderVizard();

		// Vizard-unlocked players get the wider backplate and outline art that has room for the
		// extra bar.
		Identifier backplate = showVizard ? BACKPLATE_VIZARD : BACKPLATE;
		Identifier outline = showVizard ? OUTLINE_VIZARD : OUTLINE;
		Identifier raceLogo = raceLogo(presentation.raceLogo());
		float[] modeColor = modeColor(variables);
		BattleHudAnimationState.CornerMotion motion = BattleHudAnimationState.cornerMotion();
		Matrix3x2fStack pose = graphics.pose();
		// The push and pop sit inside try/finally so the canvas transform cannot leak into later
		// HUD layers if drawing throws.
		pose.pushMatrix();
		try {
			canvas.apply(pose);
			// Every coordinate in renderCluster is local to this origin, so the whole cluster
			// moves together with the corner-motion offset.
			pose.translate(layout.originX() + motion.offsetX(), layout.originY() + motion.offsetY());

			renderCluster(graphics, minecraft, player, snapshot, showMode, showVizard,
					backplate, outline, raceLogo, modeColor, showHealthText);
		} finally {
			pose.popMatrix();
		}
	}

	private static void renderCluster(GuiGraphicsExtractor graphics, Minecraft minecraft, LocalPlayer player,
			BleachStatusHudState.Snapshot snapshot, boolean showMode, boolean showVizard,
			Identifier backplate, Identifier outline, Identifier raceLogo, float[] modeColor,
			boolean showHealthText) {
		// The backplate is larger than the bar art and is centred on it by shifting back half the
		// size difference. For example, if it were 20 px wider, backplateX would be -10.
		int backplateX = -(BleachStatusHudLayout.BACKPLATE_DRAW_WIDTH - BleachStatusHudLayout.DRAW_WIDTH) / 2;
		int backplateY = -(BleachStatusHudLayout.BACKPLATE_DRAW_HEIGHT - BleachStatusHudLayout.DRAW_HEIGHT) / 2;
		BleachStatusHudLayout.LayerRegion backplateRegion = BleachStatusHudLayout.backplateLayerRegion();
		// The backplate texture is 378 by 102 source pixels, while the bar layers below use 290 by
		// 80.
		graphics.blit(RenderPipelines.GUI_TEXTURED, backplate,
				backplateX, backplateY, 0.0f, 0.0f,
				backplateRegion.drawWidth(), backplateRegion.drawHeight(),
				backplateRegion.sourceWidth(), backplateRegion.sourceHeight(),
				378, 102,
				BACKPLATE_COLOR);

		// Draw order matters: fills first, then shine, then particle effects, then outline and
		// logo on top, so the frame art always covers effect edges.
		renderFill(graphics, HEALTH, snapshot.healthRatio(), 0xFFFFFFFF);
		renderFill(graphics, REIATSU, snapshot.reiatsuRatio(), 0xFFFFFFFF);
		if (showMode) {
			renderFill(graphics, MODE, snapshot.modeRatio(), argb(1f, modeColor));
		}
		if (showVizard) {
			renderFill(graphics, VIZARD, snapshot.vizardRatio(), 0xFFFFFFFF);
		}

		renderShine(graphics, HEALTH, snapshot.healthRatio(), snapshot.sessionElapsedMillis());
		renderShine(graphics, REIATSU, snapshot.reiatsuRatio(), snapshot.sessionElapsedMillis());
		if (showMode) {
			renderShine(graphics, MODE, snapshot.modeRatio(), snapshot.sessionElapsedMillis());
		}
		if (showVizard) {
			renderShine(graphics, VIZARD, snapshot.vizardRatio(), snapshot.sessionElapsedMillis());
		}

		// sourceY converts rows of the 80-pixel-tall source art to draw pixels, so health effects
		// stay between source rows 4 and 70.
		int healthEffectMinY = sourceY(4);
		int healthEffectMaxY = sourceY(70);
		// A warm red tint at intensity 0.45; health gets streaks and fireflies but no motes.
		renderBarEffects(graphics, HEALTH, snapshot.healthRatio(), new float[] { 1.0f, 0.24f, 0.16f },
				0x51a1c01L, 0.45f, false, healthEffectMinY, healthEffectMaxY, snapshot.sessionElapsedMillis());
		if (showMode) {
			int modeEffectMinY = sourceY(52);
			int modeEffectMaxY = sourceY(68);
			renderBarEffects(graphics, MODE, snapshot.modeRatio(), modeColor, 0x35b7d2efL, 0.65f, true,
					modeEffectMinY, modeEffectMaxY, snapshot.sessionElapsedMillis());
			// The crackle sheet advances a frame every 95 ms and blends additively at 0.62 alpha,
			// while the vizard static sheet uses 70 ms frames with normal blending at 0.55 alpha.
			renderSpriteSheet(graphics, MODE_CRACKLE, snapshot.modeRatio(), 95L, 0.62f,
					BleachHudPipelines.GUI_TEXTURED_ADDITIVE, snapshot.sessionElapsedMillis());
		}
		if (showVizard) {
			renderVizardStatic(graphics, VIZARD, snapshot.vizardRatio(), sourceY(66), sourceY(79),
					snapshot.sessionElapsedMillis());
			renderSpriteSheet(graphics, VIZARD_STATIC, snapshot.vizardRatio(), 70L, 0.55f,
					RenderPipelines.GUI_TEXTURED, snapshot.sessionElapsedMillis());
		}

		renderFullLayer(graphics, outline, 0xFFFFFFFF);
		if (raceLogo != null) {
			renderFullLayer(graphics, raceLogo, 0xFFFFFFFF);
		}

		if (showHealthText) {
			// Ceiling keeps a nearly dead player from reading 0. For example, 0.4 of 20 health
			// shows "1 / 20", and 19.2 shows "20 / 20".
			String label = (int) Math.ceil(player.getHealth()) + " / " + (int) Math.ceil(player.getMaxHealth());
			// The text is centred in a box at source position (82, 32) that is 130 source pixels
			// wide, with a height of at least 11 draw pixels so the font fits.
			BleachHudFont.centeredIn(graphics, minecraft.font, label, sourceX(82), sourceY(32),
					sourceX(130), Math.max(11, sourceY(16)), 1.0f, 0xE6FFFFFF);
		}
		if (showMode) {
			renderLetztStil(graphics, minecraft, player);
		}
	}

	private static void renderLetztStil(GuiGraphicsExtractor graphics, Minecraft minecraft, LocalPlayer player) {
		GintoLetztStilClient.Hud hud = GintoLetztStilClient.hud(player.level(), player.getId(),
				minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false));
		// A null HUD from the Letzt Stil client means there is nothing to show this frame.
		if (hud == null)
			return;
		// Remaining time is rounded up and shown as m:ss; for example, 75.3 becomes 76 and reads
		// "1:16".
		int seconds = (int) Math.ceil(hud.remaining());
		String label = String.format(Locale.ROOT, "LETZT STIL %d:%02d  ARROW %s", seconds / 60, seconds % 60, hud.arrow());
		BleachHudFont.centeredIn(graphics, minecraft.font, label, sourceX(66), sourceY(54),
				sourceX(128), Math.max(9, sourceY(12)), 0.8f, 0xE6FFFFFF);
	}

	/**
	 * The layout maps the ratio to a cropped draw width and matching source width, so the bar
	 * grows rightward from x 0 and shows the left part of the 290 by 80 texture. Zero width means
	 * an empty bar and draws nothing.
	 */
	private static void renderFill(GuiGraphicsExtractor graphics, Identifier texture, float ratio, int color) {
		BleachStatusHudLayout.FillRegion region = BleachStatusHudLayout.fillRegion(ratio);
		if (region.drawWidth() <= 0 || region.sourceWidth() <= 0)
			return;
		graphics.blit(RenderPipelines.GUI_TEXTURED, texture,
				0, 0, 0f, 0f, region.drawWidth(), BleachStatusHudLayout.DRAW_HEIGHT,
				region.sourceWidth(), 80,
				290, 80, color);
	}

	/**
	 * Draws the whole layer (outline or logo) at its full region without any ratio cropping.
	 */
	private static void renderFullLayer(GuiGraphicsExtractor graphics, Identifier texture, int color) {
		BleachStatusHudLayout.LayerRegion region = BleachStatusHudLayout.fullLayerRegion();
		graphics.blit(RenderPipelines.GUI_TEXTURED, texture, 0, 0, 0f, 0f,
				region.drawWidth(), region.drawHeight(), region.sourceWidth(), region.sourceHeight(),
				290, 80, color);
	}

	/**
	 * A soft light band sweeps across the filled part of a bar on a fixed cycle and is invisible
	 * over empty space.
	 */
	private static void renderShine(GuiGraphicsExtractor graphics, Identifier fillTexture, float ratio, long elapsedMillis) {
		FillRange range = fillRange(ratio);
		if (range.width() <= 0)
			return;

		float travel = SHINE_END - SHINE_START;
		float cycleSeconds = travel / SHINE_SPEED;
		// The fractional cycle maps elapsed time onto the travel. For example, 1368 ms out of a
		// 2.736 s cycle gives 0.5, so the band starts at -0.8 + 0.5 × 2.0 = 0.2 widths.
		float cycle = fract((elapsedMillis / 1000.0f) / cycleSeconds);
		float shinePosition = SHINE_START + cycle * travel;
		int shineWidth = Math.max(1, Math.round(BleachStatusHudLayout.DRAW_WIDTH * SHINE_WIDTH));
		int shineStart = Math.round(BleachStatusHudLayout.DRAW_WIDTH * shinePosition);
		int shineEnd = shineStart + shineWidth;
		int shineCenter = shineStart + shineWidth / 2;
		// The band is clipped to the filled range, so a half-full bar only shines across its left
		// half.
		int clippedStart = Math.max(range.startX(), shineStart);
		int clippedEnd = Math.min(range.startX() + range.width(), shineEnd);
		if (clippedEnd <= clippedStart)
			return;

		int halfWidth = Math.max(1, shineWidth / 2);
		// The band is drawn as 4-pixel slices, each with its own alpha, to approximate a smooth
		// horizontal gradient.
		int step = 4;
		for (int x = clippedStart; x < clippedEnd; x += step) {
			int segmentWidth = Math.min(step, clippedEnd - x);
			// Distance from the band centre, normalised by half the band width, becomes a linear
			// falloff that smoothstep (3g² - 2g³) then softens. A slice at the centre gets alpha
			// 0.1085; one halfway out gets g = 0.5 and alpha of about 0.054.
			float distance = Math.abs(x + segmentWidth * 0.5f - shineCenter) / halfWidth;
			float gradient = Math.max(0f, 1f - distance);
			gradient = gradient * gradient * (3f - 2f * gradient);
			float alpha = SHINE_OPACITY * gradient;
			// Slices that would barely show are skipped to save draw calls.
			if (alpha < 0.01f)
				continue;
			drawAdditiveMaskedRect(graphics, fillTexture, range, x, 0, segmentWidth,
					BleachStatusHudLayout.DRAW_HEIGHT, 1f, 1f, 1f, alpha);
		}
	}

	/**
	 * Fireflies and motes use the seed XORed with different constants, so the three layers never
	 * share positions even on the same bar.
	 */
	private static void renderBarEffects(GuiGraphicsExtractor graphics, Identifier fillTexture, float ratio,
			float[] color, long seed, float intensity, boolean includeMotes, int minimumY, int maximumY,
			long elapsedMillis) {
		FillRange range = fillRange(ratio);
		if (range.width() <= 0)
			return;

		renderFlowStreaks(graphics, fillTexture, range, color, seed, elapsedMillis, intensity,
				minimumY, maximumY);
		renderFireflies(graphics, fillTexture, range, color, seed ^ 0x5deece66dL, elapsedMillis, intensity,
				minimumY, maximumY);
		if (includeMotes) {
			renderReiatsuMotes(graphics, fillTexture, range, color, seed ^ 0x9e3779b97f4a7c15L,
					elapsedMillis, intensity, minimumY, maximumY);
		}
	}

	private static void renderFlowStreaks(GuiGraphicsExtractor graphics, Identifier fillTexture, FillRange range,
			float[] color, long seed, long elapsedMillis, float intensity, int minimumY, int maximumY) {
		// Streaks loop every 5 s; each one runs at 0.85 to 1.2 passes per loop from a seeded
		// starting phase.
		float time = (elapsedMillis % 5000L) / 5000.0f;
		// Keeps at least 2 rows of vertical spread even when the min and max rows nearly coincide.
		int yRange = Math.max(2, maximumY - minimumY);
		for (int i = 0; i < FLOW_STREAK_COUNT; i++) {
			float phase = fract(time * (0.85f + seededFloat(seed, i, 0) * 0.35f) + seededFloat(seed, i, 1));
			int length = 18 + Math.round(seededFloat(seed, i, 2) * 24f);
			// Streaks move right to left. Phase 0 puts the head at the right edge of the fill, and
			// phase 1 puts the whole streak, 18 to 42 px long, just past the left edge, where
			// clipping hides it.
			int localX = range.startX() + range.width() - Math.round((range.width() + length) * phase);
			int localY = minimumY + Math.round(seededFloat(seed, i, 3) * yRange);
			float alpha = (0.08f + 0.12f * seededFloat(seed, i, 4)) * intensity;
			// A bright one-pixel line with a dimmer half-length line a row below, offset a third
			// of the length, gives each streak some thickness.
			drawAdditiveMaskedRect(graphics, fillTexture, range, localX, localY, length, 1,
					color[0] + 0.18f, color[1] + 0.18f, color[2] + 0.18f, alpha);
			drawAdditiveMaskedRect(graphics, fillTexture, range, localX + length / 3, localY + 1,
					length / 2, 1, color[0], color[1], color[2], alpha * 0.45f);
		}
	}

	private static void renderFireflies(GuiGraphicsExtractor graphics, Identifier fillTexture, FillRange range,
			float[] color, long seed, long elapsedMillis, float intensity, int minimumY, int maximumY) {
		float time = (elapsedMillis % 7000L) / 7000.0f;
		int yRange = Math.max(2, maximumY - minimumY);
		for (int i = 0; i < FIREFLY_COUNT; i++) {
			// Fireflies drift rightward, 0.12 to 0.34 of the fill per 7 s loop, and wrap through
			// fract.
			float drift = fract(seededFloat(seed, i, 0) + time * (0.12f + seededFloat(seed, i, 1) * 0.22f));
			int localX = range.startX() + Math.round(range.width() * drift);
			int localY = minimumY + Math.round(seededFloat(seed, i, 2) * yRange);
			// About 22% of fireflies are 2 px; the rest are single pixels.
			int size = seededFloat(seed, i, 3) > 0.78f ? 2 : 1;
			// Twinkle swings between 0.1 and 1.0 with a period of 2π × 210 ms, about 1.32 s, and a
			// seeded phase per firefly.
			float twinkle = 0.55f + 0.45f * (float) Math.sin(elapsedMillis / 210.0
					+ seededFloat(seed, i, 4) * Math.PI * 2.0);
			float alpha = (0.18f + 0.18f * seededFloat(seed, i, 5)) * twinkle * intensity;
			drawAdditiveMaskedRect(graphics, fillTexture, range, localX, localY, size, size,
					color[0] + 0.35f, color[1] + 0.35f, color[2] + 0.35f, alpha);
			// Only small, bright fireflies get a faint 3-pixel horizontal halo.
			if (size == 1 && alpha > 0.22f) {
				drawAdditiveMaskedRect(graphics, fillTexture, range, localX - 1, localY, 3, 1,
						color[0], color[1], color[2], alpha * 0.25f);
			}
		}
	}

	private static void renderReiatsuMotes(GuiGraphicsExtractor graphics, Identifier fillTexture, FillRange range,
			float[] color, long seed, long elapsedMillis, float intensity, int minimumY, int maximumY) {
		float time = (elapsedMillis % 9000L) / 9000.0f;
		int yRange = Math.max(2, maximumY - minimumY);
		for (int i = 0; i < REIATSU_MOTE_COUNT; i++) {
			// Subtracting time makes motes drift leftward, and fract wraps the negative results
			// back into 0 to 1.
			float phase = fract(seededFloat(seed, i, 0) - time * (0.2f + seededFloat(seed, i, 1) * 0.18f));
			int localX = range.startX() + Math.round(range.width() * phase);
			int localY = minimumY + Math.round(seededFloat(seed, i, 2) * yRange);
			// Motes are 2 px, or 3 px for roughly 18% of them.
			int size = 2 + (seededFloat(seed, i, 3) > 0.82f ? 1 : 0);
			float alpha = (0.1f + 0.12f * seededFloat(seed, i, 4)) * intensity;
			drawAdditiveMaskedRect(graphics, fillTexture, range, localX, localY, size, size,
					color[0] + 0.22f, color[1] + 0.22f, color[2] + 0.22f, alpha);
			// A dim 3-pixel line just left of each mote acts as a short tail.
			drawAdditiveMaskedRect(graphics, fillTexture, range, localX - 3, localY, 3, 1,
					color[0], color[1], color[2], alpha * 0.35f);
		}
	}

	private static void renderVizardStatic(GuiGraphicsExtractor graphics, Identifier fillTexture, float ratio,
			int minimumY, int maximumY, long elapsedMillis) {
		FillRange range = fillRange(ratio);
		if (range.width() <= 0)
			return;

		// The seed changes every 70 ms, so the whole static pattern jumps rather than moves.
		long frameSeed = 0x7c42b17aL + elapsedMillis / 70L;
		int yRange = Math.max(2, maximumY - minimumY);
		for (int i = 0; i < VIZARD_STATIC_COUNT; i++) {
			int localX = range.startX() + Math.round(range.width() * seededFloat(frameSeed, i, 0));
			int localY = minimumY + Math.round(seededFloat(frameSeed, i, 1) * yRange);
			int width = 2 + Math.round(seededFloat(frameSeed, i, 2) * 8f);
			int height = seededFloat(frameSeed, i, 3) > 0.78f ? 2 : 1;
			float alpha = 0.14f + 0.22f * seededFloat(frameSeed, i, 4);
			// About 58% of specks are light and the rest near-black, both with normal blending, so
			// the static both brightens and darkens the bar.
			if (seededFloat(frameSeed, i, 5) > 0.42f) {
				drawMaskedRect(graphics, fillTexture, range, localX, localY, width, height,
						1f, 1f, 1f, alpha);
			} else {
				drawMaskedRect(graphics, fillTexture, range, localX, localY, width, height,
						0.06f, 0.06f, 0.08f, alpha * 0.9f);
			}
		}
	}

	private static void drawAdditiveMaskedRect(GuiGraphicsExtractor graphics, Identifier fillTexture,
			FillRange range, int localX, int localY, int width, int height,
			float red, float green, float blue, float alpha) {
		drawMaskedRect(graphics, BleachHudPipelines.GUI_TEXTURED_ADDITIVE, fillTexture, range,
				localX, localY, width, height, red, green, blue, alpha);
	}

	private static void drawMaskedRect(GuiGraphicsExtractor graphics, Identifier fillTexture, FillRange range,
			int localX, int localY, int width, int height, float red, float green, float blue, float alpha) {
		drawMaskedRect(graphics, RenderPipelines.GUI_TEXTURED, fillTexture, range,
				localX, localY, width, height, red, green, blue, alpha);
	}

	/**
	 * Clips the rectangle to the fill range and the bar height, then samples the same area of the
	 * fill texture, so the effect takes that texture's shape. If DRAW_WIDTH were 145, a draw x of
	 * 10 and width 3 would sample u 20 and width 6. U and V are clamped so the sample never runs
	 * past the 290 by 80 texture.
	 */
	private static void drawMaskedRect(GuiGraphicsExtractor graphics, RenderPipeline pipeline, Identifier fillTexture,
			FillRange range, int localX, int localY, int width, int height, float red, float green, float blue, float alpha) {
		if (alpha <= 0f || width <= 0 || height <= 0)
			return;

		int x0 = Math.max(localX, range.startX());
		int x1 = Math.min(localX + width, range.startX() + range.width());
		int y0 = clamp(localY, 0, BleachStatusHudLayout.DRAW_HEIGHT);
		int y1 = clamp(localY + height, 0, BleachStatusHudLayout.DRAW_HEIGHT);
		if (x1 <= x0 || y1 <= y0)
			return;

		int sourceWidth = Math.max(1, Math.round((x1 - x0)
				* (290.0f / BleachStatusHudLayout.DRAW_WIDTH)));
		int sourceHeight = Math.max(1, Math.round((y1 - y0)
				* (80.0f / BleachStatusHudLayout.DRAW_HEIGHT)));
		int sourceU = Math.round(x0
				* (290.0f / BleachStatusHudLayout.DRAW_WIDTH));
		int sourceV = Math.round(y0
				* (80.0f / BleachStatusHudLayout.DRAW_HEIGHT));
		sourceU = clamp(sourceU, 0, 290 - sourceWidth);
		sourceV = clamp(sourceV, 0, 80 - sourceHeight);
		graphics.blit(pipeline, fillTexture,
				x0, y0, sourceU, sourceV, x1 - x0, y1 - y0, sourceWidth, sourceHeight,
				290, 80,
				argb(alpha, red, green, blue));
	}

	/**
	 * The layout picks the sheet's source U from elapsed time and the frame length, and crops the
	 * width to the fill ratio. The sheet is 2320 px wide and shares the 80 px height.
	 */
	private static void renderSpriteSheet(GuiGraphicsExtractor graphics, Identifier sheet, float ratio, long frameMillis,
			float alpha, RenderPipeline pipeline, long elapsedMillis) {
		FillRange range = fillRange(ratio);
		if (range.width() <= 0)
			return;
		BleachStatusHudLayout.SheetRegion sheetRegion = BleachStatusHudLayout.sheetRegion(ratio, elapsedMillis, frameMillis);

		graphics.blit(pipeline, sheet,
				range.startX(), 0, sheetRegion.sourceU(), 0f,
				sheetRegion.drawWidth(), BleachStatusHudLayout.DRAW_HEIGHT,
				sheetRegion.sourceWidth(), 80,
				2320, 80,
				argb(alpha, 1f, 1f, 1f));
	}

	/**
	 * Effect ranges always start at x 0 and span the filled width for the ratio.
	 */
	private static FillRange fillRange(float ratio) {
		BleachStatusHudLayout.FillRegion region = BleachStatusHudLayout.fillRegion(ratio);
		return new FillRange(0, region.drawWidth());
	}

	/**
	 * Builds the mode bar tint from the player's reiatsu colour. If all three channels are below
	 * 1/16, the near-black colour is replaced with a fixed default blue. The colour is then pushed
	 * 0.30 more saturated and brightened by ×1.45 + 0.10, clamped. The default (0, 0.749, 1) is
	 * already fully saturated and ends as (0.1, 1, 1).
	 */
	private static float[] modeColor(BleachcraftModVariables.PlayerVariables variables) {
		float red = channel(variables.ReiatsuR);
		float green = channel(variables.ReiatsuG);
		float blue = channel(variables.ReiatsuB);
		if (red < 0.0625f && green < 0.0625f && blue < 0.0625f) {
			red = 0.0f;
			green = 0.7490196f;
			blue = 1.0f;
		}
		float[] saturated = increaseSaturation(red, green, blue, 0.30f);
		return new float[] {
				clamp(saturated[0] * 1.45f + 0.10f, 0.0f, 1.0f),
				clamp(saturated[1] * 1.45f + 0.10f, 0.0f, 1.0f),
				clamp(saturated[2] * 1.45f + 0.10f, 0.0f, 1.0f)
		};
	}

	/**
	 * Converts to HSL, raises saturation, and converts back, keeping hue and lightness. Greys have
	 * no hue and are returned unchanged.
	 */
	private static float[] increaseSaturation(float red, float green, float blue, float amount) {
		float maximum = Math.max(red, Math.max(green, blue));
		float minimum = Math.min(red, Math.min(green, blue));
		float lightness = (maximum + minimum) / 2.0f;
		if (maximum == minimum)
			return new float[] { red, green, blue };

		float delta = maximum - minimum;
		// Standard HSL saturation, where the divisor depends on whether lightness is above one
		// half.
		float saturation = lightness > 0.5f ? delta / (2.0f - maximum - minimum) : delta / (maximum + minimum);
		float hue;
		// Hue is chosen by which channel is largest, and gives sixths of the wheel before dividing
		// by 6. Red-max with green below blue adds 6 to keep the hue non-negative.
		if (maximum == red) {
			hue = (green - blue) / delta + (green < blue ? 6.0f : 0.0f);
		} else if (maximum == green) {
			hue = (blue - red) / delta + 2.0f;
		} else {
			hue = (red - green) / delta + 4.0f;
		}
		hue /= 6.0f;

		saturation = Math.min(1.0f, saturation + amount);
		return hslToRgb(hue, saturation, lightness);
	}

	/**
	 * Standard HSL-to-RGB: q and p bound each channel, and the three channels sample hue offset by
	 * a third of the wheel.
	 */
	private static float[] hslToRgb(float hue, float saturation, float lightness) {
		if (saturation == 0.0f)
			return new float[] { lightness, lightness, lightness };

		float q = lightness < 0.5f
				? lightness * (1.0f + saturation)
				: lightness + saturation - lightness * saturation;
		float p = 2.0f * lightness - q;
		return new float[] {
				hueToRgb(p, q, hue + 1.0f / 3.0f),
				hueToRgb(p, q, hue),
				hueToRgb(p, q, hue - 1.0f / 3.0f)
		};
	}

	/**
	 * Wraps the hue into 0 to 1, then rises linearly over the first sixth, holds at q until one
	 * half, and falls back to p by two thirds.
	 */
	private static float hueToRgb(float p, float q, float hue) {
		if (hue < 0.0f)
			hue += 1.0f;
		if (hue > 1.0f)
			hue -= 1.0f;
		if (hue < 1.0f / 6.0f)
			return p + (q - p) * 6.0f * hue;
		if (hue < 0.5f)
			return q;
		if (hue < 2.0f / 3.0f)
			return p + (q - p) * (2.0f / 3.0f - hue) * 6.0f;
		return p;
	}

	private static Identifier raceLogo(BleachStatusHudPresentation.RaceLogo raceLogo) {
		return switch (raceLogo) {
			case SHINIGAMI -> LOGO_SHINIGAMI;
			case HOLLOW -> LOGO_HOLLOW;
			case QUINCY -> LOGO_QUINCY;
			// NONE yields null, which makes renderCluster skip the logo layer.
			case NONE -> null;
		};
	}

	/**
	 * Used both to decide when vanilla vitals are hidden and whether the cluster draws, so the two
	 * cases always stay in step.
	 */
	private static boolean isCustomStatusEligible(Minecraft minecraft, LocalPlayer player) {
		return minecraft != null
				&& minecraft.level != null
				&& player != null
				&& player.isAlive()
				&& !player.isSpectator();
	}

	// Accepts channel values given either as 0-1 or as 0-255.
	private static float channel(double value) {
		if (!Double.isFinite(value))
			return 0.0f;
		// A value of exactly 1.0 is read on the 0-1 scale, so on the 0-255 scale a 1 becomes full
		// intensity. Values that are not finite become 0, and for example 128 becomes about 0.502.
		double normalized = value > 1.0 ? value / 255.0 : value;
		return clamp((float) normalized, 0.0f, 1.0f);
	}

	private static int argb(float alpha, float[] color) {
		return argb(alpha, color[0], color[1], color[2]);
	}

	private static int argb(float alpha, float red, float green, float blue) {
		// Each component is clamped to 0 to 1 and scaled to 0 to 255 before packing; for example,
		// alpha 0.62 becomes 158, or 0x9E.
		int a = Math.round(clamp(alpha, 0f, 1f) * 255f);
		int r = Math.round(clamp(red, 0f, 1f) * 255f);
		int g = Math.round(clamp(green, 0f, 1f) * 255f);
		int b = Math.round(clamp(blue, 0f, 1f) * 255f);
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	/**
	 * Converts a position in the 290-pixel-wide source art to draw pixels.
	 */
	private static int sourceX(int sourcePixels) {
		return Math.round(sourcePixels * (BleachStatusHudLayout.DRAW_WIDTH / 290.0f));
	}

	private static int sourceY(int sourcePixels) {
		return Math.round(sourcePixels * (BleachStatusHudLayout.DRAW_HEIGHT / 80.0f));
	}

	// Deterministic SplitMix64-style hash of (seed, index, salt) mapped to [0, 1).
	private static float seededFloat(long seed, int index, int salt) {
		long value = seed + 0x9e3779b97f4a7c15L * (index + 1L) + 0xbf58476d1ce4e5b9L * (salt + 1L);
		value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
		value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
		value ^= value >>> 31;
		return (value >>> 40) / 16_777_216.0f;
	}

	/**
	 * Works for negatives too: -0.25 gives 0.75, which the leftward-moving motes rely on.
	 */
	private static float fract(float value) {
		return value - (float) Math.floor(value);
	}

	private static int clamp(int value, int minimum, int maximum) {
		return Math.max(minimum, Math.min(maximum, value));
	}

	private static float clamp(float value, float minimum, float maximum) {
		return Math.max(minimum, Math.min(maximum, value));
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("bleachcraft", path);
	}

	private static Identifier texture(String path) {
		return id(TEXTURE_ROOT + path);
	}

	/**
	 * The horizontal span of the filled part of a bar in local draw pixels; drawMaskedRect clips
	 * every effect to it.
	 */
	private record FillRange(int startX, int width) {
	}

}
