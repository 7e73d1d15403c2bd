/*
 * Draws a fading hint card each frame from a title, a body line and the seconds since the screen
 * opened. shown turns the time into a 0–1 fade that also gates the whole draw. The band texture is
 * sized to the wider of the two text lines and is cached in a shared MenuTextures, which close
 * releases.
 */
package net.mcreator.bleachcraft.client.menu;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.joml.Matrix3x2fStack;

/**
 * The hint card of the ink meditation: a title and one line of advice on a band, low and centred,
 * fading in a moment after the screen opens. Drawn in physical pixels like the other menu chrome.
 */
public final class InkHintCard {
	private static final MenuTextures TEXTURES = new MenuTextures("ink_hint");
	/** Seconds before the card starts to appear, and seconds it takes to fade in. */
	static final float DELAY = 0.4f;
	static final float FADE = 0.6f;
	/** Band rows, and the card's centre as a share of the screen height. */
	private static final int BAND_ROWS = 34;
	private static final float CENTRE_Y = 0.8f;

	private InkHintCard() {
	}

	/** How far the card has faded in, {@code seconds} after the screen opened: 0 to 1. */
	static float shown(float seconds) {
		// At 0.7 s the fade is (0.7 − 0.4) / 0.6 = 0.5; at or before 0.4 s it is 0, and from 1.0 s
		// on it is 1.
		return Math.clamp((seconds - DELAY) / FADE, 0f, 1f);
	}

	public static void draw(GuiGraphicsExtractor g, Font font, String title, String body, float seconds) {
		float shown = shown(seconds);
		// Returning before MenuMetrics and the textures are touched means a card that is not yet
		// due paints nothing.
		if (shown <= 0f)
			return;
		MenuMetrics m = MenuMetrics.of(Minecraft.getInstance());
		int t2 = m.t2();
		String head = title.toUpperCase(Locale.ROOT);
		int width = Math.max(MenuType.width(font, head, t2, 1f), MenuType.width(font, body, t2, 0f));
		// Band width in texels is the text width in physical pixels divided by t2, rounded up,
		// plus 14 texels of margin (7 on each side once centred); 150 px at t2 = 3 gives 50 + 14 =
		// 64 columns.
		int bandCols = Math.ceilDiv(width, t2) + 14;
		Matrix3x2fStack pose = g.pose();
		pose.pushMatrix();
		try {
			// Undoing the GUI scale lets every position below be given in physical pixels; the
			// finally pops it even if a draw throws.
			pose.scale(1f / m.guiScale(), 1f / m.guiScale());
			float centreX = m.width() / 2f;
			float centreY = Math.round(m.height() * CENTRE_Y);
			// The key carries the band's size, so a different text width paints and caches its own
			// band.
			MenuTextures.Tex band = TEXTURES.get("band", bandCols + "x" + BAND_ROWS,
					() -> MenuPaint.band(bandCols, BAND_ROWS, 200));
			// A missing band texture only skips the backing; the text is still drawn.
			if (band != null)
				MenuTextures.draw(g, band, centreX - bandCols * t2 / 2f, centreY - BAND_ROWS * t2 / 2f, t2,
						MenuPaint.white(shown));
			// The title sits 14 texels above the card's centre and the body 2 texels below it,
			// both faded together with the band.
			MenuType.drawCentred(g, font, head, centreX, centreY - 14 * t2, t2, 1f, MenuPaint.fade(0xFFFFD98A, shown));
			MenuType.drawCentred(g, font, body, centreX, centreY + 2 * t2, t2, 0f, MenuPaint.fade(0xFFEEF1F5, shown));
		} finally {
			pose.popMatrix();
		}
	}

	/** Releases the card's textures; the next draw paints them again. */
	public static void close() {
		TEXTURES.close();
	}
}
