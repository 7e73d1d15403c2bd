package net.mcreator.bleachcraft.client.menu;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.joml.Matrix3x2fStack;

/**
 * The tutorial's HUD pieces: the screen cover, the controls legend and the
 * hold prompt.
 */
public final class TutorialHud {
	/** One row of the controls legend: a key and what it does. */
	public record Control(String key, String action) {}

	/**
	 * Cached textures for the legend and prompt bands, keyed by their size.
	 */
	private static final MenuTextures TEXTURES = new MenuTextures("tutorial_hud");
	private static final int ROW = 20; // one control row, in t2 steps
	private static final int PROMPT_ROWS = 18; // the hold prompt's row, in t2 steps
	/**
	 * The hold bar fills in this many equal steps, never smoothly.
	 */
	private static final int BAR_STEPS = 12;
	/** The legend is drawn at this scale. */
	private static final float CONTROLS_SCALE = 0.8F;

	private TutorialHud() {}

	/** Covers the whole screen in near-black at the given opacity. */
	public static void drawCurtain(GuiGraphicsExtractor graphics, float cover) {
		// A zero or negative cover draws nothing, not even a transparent fill.
		if (cover <= 0.0F)
			return;
		graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(),
				MenuPaint.fade(0xFF06070A, MenuPaint.clamp01(cover)));
	}

	/**
	 * The controls legend: a titled ribbon frame over one row per control,
	 * unfolding as {@code shown} rises.
	 */
	public static void drawControls(GuiGraphicsExtractor graphics, String title, List<Control> controls, float shown,
			float leftGui, float topGui) {
		if (shown <= 0.0F)
			return;
		Minecraft minecraft = Minecraft.getInstance();
		MenuMetrics m = MenuMetrics.of(minecraft);
		Font font = minecraft.font;
		float open = MenuPaint.easeOut(MenuPaint.clamp01(shown));

		// Measured and painted in physical pixels.
		Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		try {
			// Undoes the GUI scale, so every unit after this is one screen pixel and t2 is the
			// art's pixel step.
			pose.scale(1.0F / m.guiScale(), 1.0F / m.guiScale());
			int t2 = m.t2();
			int width = 0;
			for (Control control : controls)
				width = Math.max(width, MenuFrame.capWidth(font, m, control.key(), null) + 8 * t2
						+ MenuType.width(font, control.action().toUpperCase(Locale.ROOT), t2, 1.0F));
			// The frame fits the widest row plus 24 steps of padding, or the double-size title
			// plus 40, whichever is wider.
			width = Math.max(width + 24 * t2, MenuType.width(font, title.toUpperCase(Locale.ROOT), t2, 2.0F) + 40 * t2);
			// Rounded up, so the frame never falls short of the measured width: 101 pixels at t2 =
			// 2 gives 51 columns.
			int cols = Math.ceilDiv(width, t2);

			// Scale about the legend's top-left corner, snapped to whole pixels.
			float left = Math.round(leftGui * m.guiScale());
			float top = Math.round(topGui * m.guiScale());
			pose.translate(left, top);
			pose.scale(CONTROLS_SCALE, CONTROLS_SCALE);
			pose.translate(-left, -top);
			int a = Math.round(open * 255.0F);

			// One ribbon frame holds the whole legend: its body, then its end cap.
			MenuTextures.Tex slab = InventoryArt.slab(true, "right");
			// The end cap is the slab's last columns, at most 28 and at most a third of the frame;
			// the body takes the rest. 120 columns give cap 28 and head 92; 60 give cap 20 and
			// head 40.
			int cap = Math.min(28, cols / 3), head = Math.max(0, cols - cap);
			// The body unfolds first; the cap only appears once showCols passes head.
			int showCols = Math.max(0, Math.round(cols * open)); // unfolds left to right
			MenuTextures.drawRegion(graphics, slab, left, top, t2, 0, 0, Math.min(head, showCols), 16,
					MenuPaint.white(open));
			if (showCols > head)
				MenuTextures.drawRegion(graphics, slab, left + head * t2, top, t2, 400 - cap, 0,
						Math.min(cap, showCols - head), 16, MenuPaint.white(open));

			// The title sits in the frame's top band.
			MenuType.draw(graphics, font, title.toUpperCase(Locale.ROOT), left + 9 * t2, top + 4 * t2, t2, 2.0F,
					MenuPaint.fade(0xFF0A0C11, open));

			// Each control sits on its own band: the key cap, then its action.
			int bandCols = cols + 12, bandRows = 30;
			// The key holds the band's size, so a change of width paints a new band rather than
			// stretching the old one.
			MenuTextures.Tex band = TEXTURES.get("band", bandCols + "x" + bandRows,
					() -> MenuPaint.band(bandCols, bandRows, 210));
			float y = top + 22 * t2;
			for (Control control : controls) {
				if (band != null)
					MenuTextures.draw(graphics, band, left - 6 * t2, y + ROW * t2 / 2.0F - bandRows * t2 / 2.0F,
							t2, MenuPaint.white(open));
				float centre = y + ROW * t2 / 2.0F;
				int capW = MenuFrame.capWidth(font, m, control.key(), null);
				MenuChrome.keyCap(graphics, font, control.key(), null, left + 4 * t2, centre, m, a);
				MenuType.draw(graphics, font, control.action().toUpperCase(Locale.ROOT),
						left + 4 * t2 + capW + 8 * t2, Math.round(centre - 8 * t2), t2, 1.0F,
						MenuPaint.fade(0xFFEEF1F5, open));
				y += ROW * t2;
			}
		} finally {
			pose.popMatrix();
		}
	}

	/**
	 * The hold prompt: a key cap and its text, with a stepped progress bar
	 * below. {@code progress} < 0 draws no bar.
	 */
	public static void drawHold(GuiGraphicsExtractor graphics, String key, String hold, String label, float progress) {
		// No flash and no explicit anchor.
		drawHold(graphics, key, hold, label, progress, 0.0F);
	}

	/**
	 * The hold prompt as above; when {@code progress} < 0, {@code flash} lights
	 * the bar's place instead.
	 */
	public static void drawHold(GuiGraphicsExtractor graphics, String key, String hold, String label, float progress,
			float flash) {
		// NaN anchors select the default placement.
		drawHold(graphics, key, hold, label, progress, flash, Float.NaN, Float.NaN);
	}

	/**
	 * Where the hold prompt sits by default, in screen pixels: left, top, right
	 * and bottom, the bar included.
	 */
	public static int[] holdBox(String key, String hold, String label) {
		Minecraft minecraft = Minecraft.getInstance();
		MenuMetrics m = MenuMetrics.of(minecraft);
		int width = holdWidth(minecraft.font, m, key, hold, label);
		int left = Math.round((m.width() - width) / 2.0F);
		int top = Math.round(m.height() * 0.66F);
		// The bottom is the 18 prompt rows, a 3-row gap and the 2-row bar: 23 steps below the top.
		return new int[] { left, top, left + width, top + 23 * m.t2() };
	}

	/** The hold prompt at an explicit screen-pixel anchor. */
	public static void drawHoldAt(GuiGraphicsExtractor graphics, String key, String hold, String label,
			float progress, float left, float top) {
		drawHold(graphics, key, hold, label, progress, 0.0F, left, top);
	}

	/**
	 * This must measure the same as drawHold, or holdBox would not match the prompt that is drawn.
	 */
	private static int holdWidth(Font font, MenuMetrics m, String key, String hold, String label) {
		String text = hold.toUpperCase(Locale.ROOT) + "  " + label.toUpperCase(Locale.ROOT);
		return MenuFrame.capWidth(font, m, key, null) + 8 * m.t2()
				+ MenuType.width(font, text, m.t2(), 1.0F);
	}

	private static void drawHold(GuiGraphicsExtractor graphics, String key, String hold, String label, float progress,
			float flash, float atLeft, float atTop) {
		Minecraft minecraft = Minecraft.getInstance();
		MenuMetrics m = MenuMetrics.of(minecraft);
		Font font = minecraft.font;

		org.joml.Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		try {
			pose.scale(1.0F / m.guiScale(), 1.0F / m.guiScale());
			int t2 = m.t2();
			String text = hold.toUpperCase(Locale.ROOT) + "  " + label.toUpperCase(Locale.ROOT);
			int capW = MenuFrame.capWidth(font, m, key, null);
			int width = capW + 8 * t2 + MenuType.width(font, text, t2, 1.0F);
			// The default placement is centred across the screen with the top at 66% of its
			// height, the same as holdBox.
			float left = Float.isNaN(atLeft) ? Math.round((m.width() - width) / 2.0F) : Math.round(atLeft);
			float top = Float.isNaN(atTop) ? Math.round(m.height() * 0.66F) : Math.round(atTop);

			// A band behind the words keeps them readable over any background.
			int bandCols = Math.ceilDiv(width, t2) + 24;
			MenuTextures.Tex band = TEXTURES.get("hold_band", bandCols + "x30",
					() -> MenuPaint.band(bandCols, 30, 200));
			if (band != null)
				MenuTextures.draw(graphics, band, left - 12 * t2, top + PROMPT_ROWS * t2 / 2.0F - 15 * t2, t2, -1); // no tint

			float centre = top + PROMPT_ROWS * t2 / 2.0F;
			MenuChrome.keyCap(graphics, font, key, null, left, centre, m, 255);
			MenuType.draw(graphics, font, text, left + capW + 8 * t2,
					Math.round(centre - 8 * t2), t2, 1.0F, 0xFFEEF1F5);

			int barTop = Math.round(top + PROMPT_ROWS * t2 + 3 * t2);
			int barW = width;
			// A negative progress draws no grey track at all.
			if (progress < 0.0F) {
				// No meter: only the flash, if any.
				if (flash > 0.0F)
					graphics.fill(Math.round(left), barTop, Math.round(left + barW), barTop + 2 * t2,
							MenuPaint.fade(0xFF2B52F0, MenuPaint.clamp01(flash)));
				return;
			}
			graphics.fill(Math.round(left), barTop, Math.round(left + barW), barTop + 2 * t2, 0xFF8B93A0);
			// Floored to whole steps: 0.5 shows 6 of 12 and 0.99 shows 11, so the bar is full only
			// at 1.
			float filled = (float) Math.floor(MenuPaint.clamp01(progress) * BAR_STEPS) / BAR_STEPS;
			if (filled > 0.0F)
				graphics.fill(Math.round(left), barTop, Math.round(left + barW * filled), barTop + 2 * t2,
						0xFF2B52F0);
		} finally {
			pose.popMatrix();
		}
	}
}
