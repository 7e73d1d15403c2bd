package net.mcreator.bleachcraft.client.menu;

import com.mojang.blaze3d.platform.NativeImage;

import net.mcreator.bleachcraft.client.characterflow.CharacterSelectRamps;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The chrome every menu surface shares: the colours, the ribbon that
 * divides the ground from the chrome, the rule, the strip, the chips,
 * the footer band and the key caps.
 */
final class MenuChrome {
	private MenuChrome() {
	}

	static final int ACCENT = 0xFF2B52F0;
	static final int OFFWHITE = 0xFFEEF1F5;
	static final int SILVER = 0xFFB7BEC9;
	static final int SILVER_DIM = 0xFF8B93A0;

	static final int ROW_INK = 0xFFD7DAE1;
	/** The alpha of the wash on striped rows. */
	static final float ROW_STRIPE = 0.08f;

	static final int UNAVAILABLE = 0xFF5A616E;

	// The ink used on filled strips and plates.
	static final int INK_ON_PAPER = 0xFF0A0C11;
	static final int REI_BRIGHT = 0xFFB9C6F2;
	static final int INK = 0xFF06070A;

	// A diagonal line given by its top and foot points, as fractions of the screen.
	record Line(float topX, float topY, float footX, float footY) { }
	// The ribbon's diagonal shared by the menus.
	static final Line MENU_LINE = new Line(0.012f, 0.075f, 0.290f, 1.0f);
	/** Ribbon body width, in texels. */
	static final int RIBBON_BODY = 5;
	private static final int RIBBON_SHADOW = 16;
	private static final float RIBBON_SHADOW_PEAK = 0.62f;
	/** Gap between the ribbon body and its hairline, in texels. */
	private static final int RIBBON_HAIRLINE_GAP = 2;
	private static final float RIBBON_FADE_IN = 0.05f;

	private static final int[][] CHIP = {{246, 248, 251}, {232, 236, 242}, {222, 228, 236}};

	/** Whether the row or tap at this index gets the stripe: every odd one. */
	static boolean striped(int index) {
		return (index & 1) == 1;
	}

	/** The ribbon's x at a given y, in GUI pixels, along the shared menu line. */
	static float ribbonX(MenuMetrics m, float y) {
		return ribbonX(MENU_LINE, m, y);
	}

	/** The ribbon's x at a given y, in GUI pixels, along the given line. */
	static float ribbonX(Line line, MenuMetrics m, float y) {
		// t is the fraction along the line from top to foot, and is not clamped: rows above topY
		// or below footY extrapolate the slant.
		float t = (y / m.height() - line.topY) / (line.footY - line.topY);
		return (line.topX + (line.footX - line.topX) * t) * m.width();
	}

	// The ribbon baked one t1 texel per row: a dithered shadow to its left,
	// the body with darker edges, and a hairline to its right, fading in
	// below the line's top.
	static NativeImage paintRibbon(MenuMetrics m) {
		return paintRibbon(MENU_LINE, m);
	}

	static NativeImage paintRibbon(Line line, MenuMetrics m) {
		int t1 = m.t1();
		// Rounding up covers a partial last texel at the right and bottom edges.
		int cols = Math.ceilDiv(m.width(), t1);
		int rows = Math.ceilDiv(m.height(), t1);
		NativeImage img = new NativeImage(cols, rows, true);
		float top = line.topY * m.height();
		for (int i = 0; i < rows; i++) {
			float y = (i + 0.5f) * t1;
			// Rows above the line's top stay fully transparent.
			if (y < top) continue;
			// The ribbon dithers in over the first 5% of screen height below its top.
			float aa = MenuPaint.dithered((y - top) / (RIBBON_FADE_IN * m.height()), 4, i, i * 7);
			if (aa <= 0) continue;
			// The body is centred on the line; x can be negative, and set() drops anything off the
			// image.
			int x = Math.round(ribbonX(line, m, y) / t1 - RIBBON_BODY / 2f);
			for (int d = 1; d <= RIBBON_SHADOW; d++) {
				float t = d / (float) (RIBBON_SHADOW + 1);
				// The shadow falls off as a 1.7 power: the texel next to the body is darkest, near
				// 0.56, and the sixteenth fades near zero.
				float alpha = (float) Math.pow(1f - t, 1.7) * RIBBON_SHADOW_PEAK;
				set(img, x - d, i, 4, 5, 14, MenuPaint.dithered(alpha, 6, x - d, i) * aa);
			}
			for (int d = 0; d < RIBBON_BODY; d++) {
				boolean edge = d == 0 || d == RIBBON_BODY - 1;
				// A sparse grain dims some body texels.
				float grain = CharacterSelectRamps.threshold(x + d, i) > 0.82f ? 0.78f : 1f;
				if (edge) set(img, x + d, i, 150, 160, 180, aa);
				else set(img, x + d, i, 236, 240, 246, 0.90f * grain * aa);
			}
			int h = x + RIBBON_BODY + RIBBON_HAIRLINE_GAP;
			set(img, h, i, 125, 143, 214, MenuPaint.dithered(0.5f, 4, h, i) * aa);
		}
		return img;
	}

	private static void set(NativeImage img, int x, int y, int r, int g, int b, float a) {
		// Only x is range-checked; callers pass rows inside the image, and clear texels are
		// skipped rather than written.
		if (x < 0 || x >= img.getWidth() || a <= 0) return;
		img.setPixel(x, y, MenuPaint.argb(Math.round(a * 255), r, g, b));
	}

	// A one-row dithered rule that fades out to the right.
	static NativeImage paintRule(int cols, float maxAlpha) {
		return MenuPaint.ditherField(cols, 1, new int[]{0xDD, 0xE4, 0xEE, 0xFF}, 5,
				(x, y) -> maxAlpha * (float) Math.pow(1f - x / (float) cols, 1.1));
	}

	/**
	 * The strip gradient with its left edge cut away along a slant: each
	 * row is cleared up to {@code skew} plus its share of {@code seam}.
	 */
	static NativeImage paintStrip(int cols, int rows, float skew, float seam) {
		NativeImage img = MenuPaint.gradient(cols, rows, CharacterSelectRamps.STRIP, 90f, 0.95f);
		for (int j = 0; j < rows; j++) {
			// The cut widens by seam over the height; for skew 4 and seam 8 over 4 rows, rows
			// clear 5, 7, 9 and 11 columns.
			int red = Math.round(skew + seam * (j + 0.5f) / rows);
			// Capping at cols keeps a cut wider than the strip inside the image.
			for (int i = 0; i < Math.min(cols, red); i++) img.setPixel(i, j, 0x00000000);
		}
		return img;
	}

	// The light chip gradient.
	static NativeImage paintChip(int cols, int rows) {
		return MenuPaint.gradient(cols, rows, CHIP, 180f, 0.90f);
	}

	/**
	 * The key-caps band's backing plate: near-black, dithered in from the
	 * top and fully opaque from 55% of its height down.
	 */
	static NativeImage paintFooterBand(int cols, int rows) {
		return MenuPaint.ditherField(cols, rows, new int[]{0x07, 0x08, 0x0C, 0xEC}, 6,
				(x, y) -> MenuPaint.clamp01(y / (float) rows / 0.55f));
	}

	/**
	 * One key cap: an outlined box around a text label ({@code name}) or
	 * an icon, drawn from {@code x} and centred vertically on
	 * {@code centreY}.
	 *
	 * @return the width drawn
	 */
	static int keyCap(GuiGraphicsExtractor graphics, Font font, String name, MenuTextures.Tex icon, float x, float centreY, MenuMetrics m, int alphaTint) {
		int t2 = m.t2();
		int t3 = m.t3();
		int inner = icon != null ? icon.width() * t2 : MenuType.width(font, name, t3, 1);
		// At least square, otherwise the label plus three t2 each side.
		int w = Math.max((7 + 7) * t2, inner + 6 * t2);
		int h = (7 + 7) * t2;
		int left = Math.round(x);
		int top = Math.round(centreY - h / 2f);
		// 0xB3 is about 70% alpha, scaled further by alphaTint.
		int frame = MenuPaint.fade(0xB3EEF1F5, alphaTint / 255f);
		graphics.fill(left, top, left + w, top + t2, frame);
		graphics.fill(left, top + h - t2, left + w, top + h, frame);
		graphics.fill(left, top + t2, left + t2, top + h - t2, frame);
		graphics.fill(left + w - t2, top + t2, left + w, top + h - t2, frame);
		int color = MenuPaint.fade(MenuChrome.OFFWHITE, alphaTint / 255f);
		if (icon != null) MenuTextures.draw(graphics, icon, left + (w - inner) / 2f, Math.round(centreY - icon.height() * t2 / 2f), t2, color);
		else MenuType.drawCentred(graphics, font, name, left + w / 2f, Math.round(centreY - (7 + 9) * t3 / 2f), t3, 1, color);
		return w;
	}
}
