package net.mcreator.bleachcraft.client.menu;

import java.util.List;

import net.mcreator.bleachcraft.client.characterflow.CharacterSelectRamps;
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * What the menu screens share: the texture cache, the ground, the paper ribbon,
 * the rules, the masthead, the chevron marker, and the key-hint footer.
 */
final class MenuFrame {
	/**
	 * Red, green, blue and alpha of the paper colour; also the first stop of the strip's fade.
	 */
	private static final int[] PAPER = {246, 248, 251, 255};

	/** The masthead's left edge, as a fraction of the window's width. */
	static final float MASTHEAD_LEFT = 0.05f;
	/** The masthead's top, as a fraction of the window's height. */
	static final float MASTHEAD_TOP = 0.032f;
	/** The rule beneath the masthead. */
	static final float RULE_Y = 0.088f;
	/**
	 * The masthead rule's span, as fractions of the window's width.
	 */
	static final float RULE_FROM = 0.02f;
	static final float RULE_TO = 0.62f;
	/** The footer band's height. */
	static final float FOOTER_HEIGHT = 0.12f;
	/** The footer's side margin. */
	static final float FOOTER_SIDE = 0.031f;
	/** The footer's bottom margin. */
	static final float FOOTER_BOTTOM = 0.028f;
	/** Part of a row's left inset, as a fraction of the window's width. */
	static final float ROW_INSET = 0.006f;
	/** Texels of a strip's fade into the ground. */
	static final int STRIP_FADE_TEXELS = 28;

	/** The strip's fade from paper to clear. */
	private static final int[][] FADE_STOPS = CharacterSelectRamps.ramp(
			new int[][] {PAPER, {224, 230, 238, 235}, {208, 216, 228, 160}, {196, 205, 220, 0}}, 5);

	final MenuTextures textures;
	final MenuGround ground;

	/**
	 * Both the texture cache and the ground are owned here and released together by close().
	 */
	MenuFrame(String key, float originX, float originY) {
		this.textures = new MenuTextures(key);
		this.ground = new MenuGround(textures, key, originX, originY);
	}

	/**
	 * The ground closes before the textures, since it draws from that cache.
	 */
	void close() {
		ground.close();
		textures.close();
	}

	MenuTextures.Tex icon(String name, String[] grid) {
		return textures.get("icon_" + name, "", () -> MenuPaint.icon(grid));
	}

	/** A row's left inset: room for the rail, the chevron and its gap. */
	static float inset(MenuMetrics m) {
		// Example: t1 of 3 and a width of 1920 give 10.5 + 11.52 = 22.02 pixels.
		return 3.5f * m.t1() + ROW_INSET * m.width();
	}

	/** The paper ribbon, revealed from the top down. */
	void drawRibbon(GuiGraphicsExtractor graphics, MenuMetrics m, float reveal) {
		// Cached per window size and texel, so a resize paints a new ribbon.
		MenuTextures.Tex ribbon = textures.get("ribbon", m.key() + "/" + m.t1(), () -> MenuChrome.paintRibbon(m));
		if (ribbon == null || reveal <= 0.0f) {
			return;
		}
		// Only the top fraction of rows is drawn, so a reveal of 0.5 shows the upper half.
		int rows = Math.round(ribbon.height() * reveal);
		MenuTextures.drawRegion(graphics, ribbon, 0.0f, 0.0f, m.t1(), 0, 0, ribbon.width(), rows, -1);
	}

	/** Draws the title and its rule; returns the x where the title ends. */
	int drawMasthead(GuiGraphicsExtractor graphics, Font font, MenuMetrics m, Component title, float alpha) {
		int left = Math.round(MASTHEAD_LEFT * m.width());
		int top = Math.round(MASTHEAD_TOP * m.height());
		String text = title.getString();
		if (alpha > 0.0f) {
			MenuType.draw(graphics, font, text, left, top, m.t1(), 2.0f, MenuPaint.fade(-1117707, alpha));
			drawRule(graphics, m, "rule", RULE_FROM * m.width(), RULE_TO * m.width(), RULE_Y * m.height(), 0.7f, alpha);
		}
		// The width is returned even when alpha is zero, so layout does not jump as the title
		// fades in.
		return left + MenuType.width(font, text, m.t1(), 2.0f);
	}

	/** A rule from {@code from} to {@code to} at {@code y}. */
	void drawRule(GuiGraphicsExtractor graphics, MenuMetrics m, String name, float from, float to, float y, float strength, float alpha) {
		int t2 = m.t2();
		// At least one column, so a rule whose ends meet or cross still draws one texel.
		int cols = Math.max(1, Math.round((to - from) / t2));
		// The cache variant holds column count and strength, so each length and strength gets its
		// own texture.
		MenuTextures.Tex rule = textures.get(name, cols + "/" + strength, () -> MenuChrome.paintRule(cols, strength));
		MenuTextures.draw(graphics, rule, Math.round(from), Math.round(y), t2, MenuPaint.white(alpha));
	}

	/** The chevron beside a row. */
	void drawMarker(GuiGraphicsExtractor graphics, MenuMetrics m, float centreY, float alpha) {
		MenuTextures.Tex chevron = icon("chevron", MenuIcons.CHEVRON);
		if (chevron == null || alpha <= 0.0f) {
			return;
		}
		int t1 = m.t1();
		// The chevron is centred on the ribbon's edge at this row, then pushed 2.5 texels right.
		float x = MenuChrome.ribbonX(m, centreY) - chevron.width() * t1 / 2.0f + 2.5f * t1;
		MenuTextures.draw(graphics, chevron, Math.round(x), Math.round(centreY - chevron.height() * t1 / 2.0f), t1, MenuPaint.fade(-13937936, alpha));
	}

	/**
	 * One strip of paper over the ground, cut along the ribbon's edge on the
	 * left and opening rightward by {@code open}.
	 */
	void drawStrip(GuiGraphicsExtractor graphics, MenuMetrics m, int top, float right, int t, int rows, float open, float alpha) {
		// Wide enough to reach from the ribbon's edge to right, plus slack, and never narrower
		// than the fade plus one column.
		int cols = Math.max(STRIP_FADE_TEXELS + 1, (int) Math.ceil((right - MenuChrome.ribbonX(m, top) + 2 * t) / t) + 8);
		// The solid run is sized so that paper stops and fade stops share the strip in proportion
		// to their columns.
		int solid = Math.max(1, Math.round(FADE_STOPS.length * (cols - STRIP_FADE_TEXELS) / (float) STRIP_FADE_TEXELS));
		int[][] stops = CharacterSelectRamps.concat(CharacterSelectRamps.hold(PAPER, solid), FADE_STOPS);
		// Painted and cached even when nothing is drawn, so the texture exists before the strip
		// first opens.
		MenuTextures.Tex strip = textures.get("strip_" + rows, cols + "x" + rows + "/" + t,
				() -> MenuPaint.gradient(cols, rows, stops, 90.0f, 0.95f));
		if (strip == null || alpha <= 0.0f || open <= 0.0f) {
			return;
		}
		int stripRight = Math.round(right);
		int stripLeft = stripRight - cols * t;
		int tint = MenuPaint.white(alpha);
		for (int y = 0; y < rows; y++) {
			// Each texel row is cut at the ribbon's edge taken at that row's vertical centre, so a
			// slanted edge steps row by row.
			float cut = MenuChrome.ribbonX(m, top + (y + 0.5f) * t);
			// Clamped at zero so a cut left of the strip starts at its first column.
			int from = Math.max(0, (int) Math.floor((cut - stripLeft) / t));
			// open scales the columns from the cut rightward; at 1 the row runs to the strip's
			// right end.
			int to = from + Math.round((cols - from) * open);
			MenuTextures.drawRegion(graphics, strip, stripLeft + from * t, top + y * t, t, from, y, to - from, 1, tint);
		}
	}

	/** The footer band, the description and the key hints. */
	void drawFooter(GuiGraphicsExtractor graphics, Font font, MenuMetrics m, String description, List<Hint> hints, float alpha) {
		if (alpha <= 0.0f) {
			return;
		}
		int t2 = m.t2();
		// Example: a height of 1080 with t2 of 2 gives round(129.6 / 2) = 65 rows.
		int rows = Math.max(1, Math.round(FOOTER_HEIGHT * m.height() / t2));
		// Rounded up so the band reaches the window's right edge.
		int cols = Math.ceilDiv(m.width(), t2);
		MenuTextures.Tex band = textures.get("footer", cols + "x" + rows, () -> MenuChrome.paintFooterBand(cols, rows));
		MenuTextures.draw(graphics, band, 0, m.height() - rows * t2, t2, MenuPaint.white(alpha));

		float side = FOOTER_SIDE * m.width();
		float bottom = m.height() - FOOTER_BOTTOM * m.height();
		// Hints are laid first because the description's width depends on where they stop.
		float hintsLeft = drawHints(graphics, font, m, hints, m.width() - side, bottom - 8 * t2, alpha);

		if (description == null || description.isEmpty()) {
			return;
		}
		// The description takes at most half the window and keeps a 16-texel gap before the hints.
		int room = Math.round(Math.min(0.5f * m.width(), hintsLeft - side - 16 * t2));
		// Never narrower than 40 texels, even when the hints leave less room.
		List<String> lines = CharacterSelectType.wrap(font, description, t2, t2, Math.max(room, 40 * t2));
		int line = Math.round(19.2f * t2);
		// Lines stack upward from bottom, then are centred within the line height above a 16-texel
		// glyph.
		float top = bottom - lines.size() * line + (line - 16 * t2) / 2.0f;
		for (String text : lines) {
			MenuType.draw(graphics, font, text, Math.round(side), Math.round(top), t2, 1.0f, MenuPaint.fade(-1117707, alpha));
			top += line;
		}
	}

	/** Hint groups laid leftward from {@code right}; returns the line's left x. */
	float drawHints(GuiGraphicsExtractor graphics, Font font, MenuMetrics m, List<Hint> hints, float right, float centreY, float alpha) {
		int t2 = m.t2();
		// The key caps take a 0 to 255 alpha, clamped here.
		int a = Math.round(MenuPaint.clamp01(alpha) * 255.0f);
		float cursor = right;
		// Walked last to first because the cursor moves leftward from right.
		for (int index = hints.size() - 1; index >= 0; index--) {
			Hint hint = hints.get(index);
			String text = hint.text().getString();
			cursor -= MenuType.width(font, text, t2, 1.0f);
			MenuType.draw(graphics, font, text, cursor, Math.round(centreY - 8 * t2), t2, 1.0f, MenuPaint.fade(-1117707, alpha));
			cursor -= 3 * t2;
			if (hint.icon() != null) {
				// The key holds the grid's size and a hash of its rows, so different glyphs get
				// different cache entries; the grid must have at least one row.
				MenuTextures.Tex glyph = icon("hint_" + hint.icon().length + "_" + hint.icon()[0].length() + "_"
						+ Integer.toHexString(String.join("", hint.icon()).hashCode()), hint.icon());
				int width = capWidth(font, m, "", glyph);
				cursor -= width;
				MenuChrome.keyCap(graphics, font, "", glyph, cursor, centreY, m, a);
			}
			for (int key = hint.keys().size() - 1; key >= 0; key--) {
				String name = Component.translatable(hint.keys().get(key)).getString();
				int width = capWidth(font, m, name, null);
				cursor -= width;
				MenuChrome.keyCap(graphics, font, name, null, cursor, centreY, m, a);
				// The gap goes between caps only, not before the first.
				if (key > 0) {
					cursor -= 3 * t2;
				}
			}
			// A wider gap between hint groups than inside one.
			cursor -= 10 * t2;
		}
		return cursor;
	}

	static int capWidth(Font font, MenuMetrics m, String key, MenuTextures.Tex glyph) {
		int inner = glyph != null ? glyph.width() * m.t2() : MenuType.width(font, key, m.t3(), 1.0f);
		// A cap is never narrower than 14 texels, so short key names still get a full cap.
		return Math.max(14 * m.t2(), inner + 6 * m.t2());
	}

	/** The transition curtain over the whole window. */
	void drawCurtain(GuiGraphicsExtractor graphics, MenuMetrics m, float cover) {
		if (cover <= 0.0f) {
			return;
		}
		// A new stratum so the curtain covers everything drawn before it.
		graphics.nextStratum();
		graphics.fill(0, 0, m.width(), m.height(), MenuPaint.fade(0xFF06070A, cover));
	}

	/** One footer hint: key names for key caps, or a hand-authored glyph. */
	record Hint(java.util.List<String> keys, String[] icon, Component text) {
		/**
		 * Each factory translates text, so callers pass translation keys.
		 */
		static Hint key(String key, String text) {
			return new Hint(java.util.List.of(key), null, Component.translatable(text));
		}

		static Hint keys(String first, String second, String text) {
			return new Hint(java.util.List.of(first, second), null, Component.translatable(text));
		}

		static Hint icon(String[] icon, String text) {
			return new Hint(java.util.List.of(), icon, Component.translatable(text));
		}
	}
}
