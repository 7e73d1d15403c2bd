/*
 * Draws a Dragon Crest meter card while the local player holds the bankai, as a GUI layer
 * registered above the vanilla hotbar. On each call, render reads the crest value and anchors the
 * card just left of the first right-rail slot in the battle-controls canvas. It sizes the card
 * from text widths, then draws the title, the percentage and a 20-step bar through bar. At a full
 * crest the card grows by one line and its colours blink.
 */
package net.mcreator.bleachcraft.client.hud;

import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruCrest;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruState;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruUtils;
import net.mcreator.bleachcraft.client.hotbar.BattleControlsLayout;
import net.mcreator.bleachcraft.client.menu.QuestUiPaint;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.joml.Matrix3x2fStack;

/**
 * Hozukimaru's Dragon Crest meter: a crimson card with a 20-step bar, placed
 * to the left of the first slot of the battle controls' right rail. Shown only
 * while the bankai is held.
 */
public final class HozukimaruCrestHud {
	private static final Identifier LAYER_ID = Identifier.fromNamespaceAndPath("bleachcraft", "hozukimaru_crest");
	private static final QuestUiPaint ART = new QuestUiPaint("hozukimaru_crest");

	static final int CRIMSON = 0xD8283A, CRIMSON_LIGHT = 0xFF7A68, CRIMSON_DEEP = 0x5A0E16;
	static final int STEPS = 20;
	private static final String TITLE = "DRAGON CREST";
	private static final String FULL_LINE = "R  RYUMON FINALE";

	private HozukimaruCrestHud() {
	}

	public static void register(IEventBus modBus) {
		modBus.addListener(HozukimaruCrestHud::onRegisterGuiLayers);
	}

	private static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
		event.registerAbove(VanillaGuiLayers.HOTBAR, LAYER_ID, HozukimaruCrestHud::render);
	}

	/** Filled Crest steps shown as a 0..20 bar. */
	static int steps(float crest) {
		// The tiny epsilon lets a product that lands just under a whole step, such as 0.15F*20
		// giving 2.9999998, still floor to 3. Crest 0.5 gives 10 steps.
		return Mth.clamp((int)Math.floor(HozukimaruCrest.clamp(crest) * STEPS + 0.0001F), 0, STEPS);
	}

	private static void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
		Minecraft minecraft = Minecraft.getInstance();
		LocalPlayer player = minecraft == null ? null : minecraft.player;
		if (player == null || minecraft.level == null || minecraft.gui.hud.isHidden())
			return;
		if (!BattleHudAnimationState.shouldRender() || !HozukimaruUtils.isHoldingBankai(player))
			return;
		float crest = HozukimaruState.crest(player);
		boolean full = HozukimaruCrest.full(crest);

		QuestUiPaint.Metrics M = QuestUiPaint.metrics();
		Font font = minecraft.font;
		int u = M.u();
		// Positioned in the same canvas space as BattleControlsLayout's rail.
		BleachHudCanvas.Canvas canvas = BleachHudCanvas.controls(graphics);
		BattleControlsLayout.Rect rail = BattleControlsLayout.rightRail(canvas.width(), canvas.height()).slot(0);
		float SC = canvas.poseScale() * M.guiScale();
		float cx = (rail.x() + BattleHudAnimationState.rightOffsetX()) * SC;
		// cx is the slot's left edge shifted by the animation offset, and cy is the slot's
		// vertical centre. Both are multiplied by SC so they share units with the drawing below,
		// which runs under a 1/guiScale pose scale.
		float cy = (rail.y() + rail.height() / 2f) * SC;

		// The card is sized for the widest percentage so it doesn't resize as the value changes.
		String crestPercent = Math.round(HozukimaruCrest.clamp(crest) * 100F) + "%";
		int titleW = QuestUiPaint.upWidth(font, TITLE, u, 1F);
		int percentW = QuestUiPaint.upWidth(font, "100%", u, 1F);
		int fullW = QuestUiPaint.upWidth(font, FULL_LINE, u, 1F);
		// innerW is in pixels at unit u. It fits the title plus a 10u gap plus the widest
		// percentage, or the full-crest line, and is at least 110u. bW adds 15u on the left and
		// 10u on the right, and is expressed in u units.
		int innerW = Math.max(Math.max(titleW + 10 * u + percentW, fullW), 110 * u);
		int bW = Math.round((15 * u + innerW + 10 * u) / (float)u);
		// In u units, 9 of top padding, 10 for the title and a 6 gap put the bar at 25. The 4-tall
		// bar plus a 6 gap put the full line at 35. The card height is 38, or 54 when full.
		float barY = 9F + 10F + 6F;
		float fullY = barY + 4F + 6F;
		int bH = Math.round(full ? fullY + 10F + 9F : barY + 4F + 9F);

		float x1 = cx - 8 * u;
		float x0 = x1 - bW * u;
		// The card ends 8u left of the slot and is vertically centred on it. If it would start
		// past the left edge, nothing is drawn.
		float y0 = Math.round(cy - (bH * u / 2f));
		if (x0 < 0F)
			return;
		long now = Util.getMillis();
		// A full crest blinks at pulse 1 for 440 ms, then at 0.55 for 440 ms. Otherwise pulse
		// stays 0, which keeps the bar in its plain colours.
		float pulse = full ? (Math.floorMod(now / 220L, 4L) < 2L ? 1F : 0.55F) : 0F;

		Matrix3x2fStack m = graphics.pose();
		m.pushMatrix();
		// finally pops the pushed matrix even if a draw call throws, which keeps the pose stack
		// balanced for later layers.
		try {
			m.scale(1F / M.guiScale(), 1F / M.guiScale());
			ART.card(graphics, "crest_card", x0, y0, bW, bH, u, CRIMSON, 0.86F, 4, full ? 0.75F : 0.55F);
			float tx = x0 + 15 * u;
			float right = x0 + bW * u - 10 * u;
			float titleY = y0 + 9F * u;
			QuestUiPaint.diamond(graphics, tx - 8 * u, titleY + 5 * u, 3 * u, full ? CRIMSON_LIGHT : CRIMSON, 1F, false);
			QuestUiPaint.up(graphics, font, TITLE, tx, titleY + 0F, u, 0xEEF1F5, 1F, 1F);
			QuestUiPaint.upRight(graphics, font, crestPercent, right, titleY + 0F, u, full ? CRIMSON_LIGHT : 0xB7BEC9, 1F, 1F);
			bar(graphics, tx, y0 + barY * u, right, u, steps(crest), pulse);
			if (full)
				QuestUiPaint.up(graphics, font, FULL_LINE, tx, y0 + fullY * u, u,
						pulse >= 1F ? 0xF5D547 : CRIMSON_LIGHT, 1F, 1F);
		} finally {
			m.popMatrix();
		}
	}

	private static void bar(GuiGraphicsExtractor graphics, float x0, float y, float x1, int u, int filled, float pulse) {
		QuestUiPaint.fill(graphics, x0, y, x1, y + 4F * u, 0x06070A, 0.95F);
		QuestUiPaint.fill(graphics, x0 + u, y + u, x1 - u, y + 3F * u, 0x1E2330, 1F);
		float inner = x1 - x0 - 2F * u;
		// The fill width is the inner track, inside a 1u border, times filled/20, rounded. For
		// example, a 200-wide track at 10 steps fills 100.
		float fx = x0 + u + Math.round(inner * filled / (float)STEPS);
		if (filled > 0) {
			QuestUiPaint.fill(graphics, x0 + u, y + u, fx, y + 3F * u, pulse > 0F ? CRIMSON_LIGHT : CRIMSON, 1F);
			// This second fill covers only the top half of the filled part as a highlight, which
			// turns opaque and whiter at peak pulse.
			QuestUiPaint.fill(graphics, x0 + u, y + u, fx, y + 2F * u, pulse >= 1F ? 0xEEF1F5 : CRIMSON_LIGHT, pulse > 0F ? 1F : 0.8F);
		}
		// Tick marks on the unfilled steps
		for (int i = Math.max(1, filled + 1); i < STEPS; i++) {
			// Ticks run from the step after the filled end up to 19, skipping both edges. Ten
			// filled steps give ticks at 11..19, zero filled gives 19 ticks, and a full bar gives
			// none.
			float sx = x0 + u + Math.round(inner * i / (float)STEPS);
			QuestUiPaint.fill(graphics, sx, y + u, sx + u, y + 3F * u, CRIMSON_DEEP, 0.6F);
		}
	}

}
