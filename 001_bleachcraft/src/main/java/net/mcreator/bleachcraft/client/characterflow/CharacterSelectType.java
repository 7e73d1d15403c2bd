package net.mcreator.bleachcraft.client.characterflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

/**
 * Pixel typography shared by the selection-flow screens: the mod's bundled
 * face with per-glyph tracking and pixel-snapped glyph placement.
 */
public final class CharacterSelectType {
	/** One font cell in interface pixels. */
	public static final float CELL = 16.0F;
	private static final float BEARING = 7.0F;
	private static final float SPACE = 5.0F;
	private static final String ELLIPSIS = "...";
	private static final FontDescription.Resource FACE = new FontDescription.Resource(
			Identifier.fromNamespaceAndPath("bleachcraft", "bleachcraft"));
	private static final Style STYLE = Style.EMPTY.withFont(FACE);
	private static final int ADVANCE_CACHE_SIZE = 128;

	private CharacterSelectType() {
	}

	/** Wraps a string in the bundled face. */
	public static Component text(String value) {
		return Component.literal(value == null ? "" : value).withStyle(STYLE);
	}

	/** Line height of one scaled font cell, snapped to whole pixels. */
	public static int lineHeight(float s) {
		return Math.round(CELL * s);
	}

	/** A tracking value (given in font cells) at a text scale. */
	public static float tracking(float cells, float s) {
		return cells * CELL * s;
	}

	/**
	 * Advance of one character at a scale, from the font's metrics. A space
	 * has no drawn glyph, so it uses a fixed advance.
	 */
	public static float advance(Font font, char glyph, float s) {
		if (glyph == ' ') {
			return SPACE * s;
		}
		return unscaledAdvance(font, glyph) * s;
	}

	/** Unscaled advance of {@code glyph}, cached for ASCII and invalidated on font-instance change. */
	private static float unscaledAdvance(Font font, char glyph) {
		if (glyph >= ADVANCE_CACHE_SIZE) {
			// Only char codes below 128 are cached; other glyphs are measured on every call.
			return font.width(text(String.valueOf(glyph)));
		}
		// A new Font instance (after a resource reload, for example) may measure differently, so
		// the whole cache is reset.
		if (cachedFor != font) {
			// -1 marks a slot not yet measured; real widths are never negative.
			Arrays.fill(advances, -1.0F);
			cachedFor = font;
		}
		float cached = advances[glyph];
		if (cached < 0.0F) {
			cached = font.width(text(String.valueOf(glyph)));
			advances[glyph] = cached;
		}
		return cached;
	}

	/** Drops cached advances so they are re-measured on next use. */
	public static void invalidateAdvances() {
		// Clearing the owner makes the next lookup refill every slot.
		cachedFor = null;
	}

	private static final float[] advances = new float[ADVANCE_CACHE_SIZE];
	private static Font cachedFor;

	/** Rounded pixel width of {@code value} when drawn at the given scale and tracking. */
	public static int width(Font font, String value, float s, float trackPx) {
		if (value == null || value.isEmpty()) {
			return 0;
		}
		float width = 0.0F;
		for (int i = 0; i < value.length(); i++) {
			width += advance(font, value.charAt(i), s);
			// Tracking goes between glyphs only, so a single character has no tracking added.
			if (i < value.length() - 1) {
				width += trackPx;
			}
		}
		return Math.round(width);
	}

	/** Draws with per-glyph tracking. */
	public static void draw(GuiGraphicsExtractor graphics, Font font, String value, float x, float y, float s, float trackPx, int color) {
		if (value == null || value.isEmpty()) {
			return;
		}
		float cursor = x;
		for (int i = 0; i < value.length(); i++) {
			char glyph = value.charAt(i);
			if (glyph != ' ') {
				drawGlyph(graphics, font, glyph, cursor, y, s, color);
			}
			// Spaces are not drawn but still advance the cursor by their width plus tracking.
			cursor += advance(font, glyph, s) + trackPx;
		}
	}

	public static void drawRight(GuiGraphicsExtractor graphics, Font font, String value, float rightX, float y, float s, float trackPx, int color) {
		draw(graphics, font, value, rightX - width(font, value, s, trackPx), y, s, trackPx, color);
	}

	public static void drawCentered(GuiGraphicsExtractor graphics, Font font, String value, float centerX, float y, float s, float trackPx, int color) {
		draw(graphics, font, value, centerX - width(font, value, s, trackPx) / 2.0F, y, s, trackPx, color);
	}

	/** Truncates a string to the pixel budget, adding an ellipsis when anything was cut. */
	public static String ellipsise(Font font, String value, float s, float trackPx, int maxPx) {
		if (value == null || value.isEmpty() || maxPx <= 0) {
			return "";
		}
		if (width(font, value, s, trackPx) <= maxPx) {
			return value;
		}
		int ellipsisWidth = width(font, ELLIPSIS, s, trackPx);
		// Drops characters from the end until the prefix plus the ellipsis fit; if even one
		// character will not fit, only the ellipsis is returned.
		for (int cut = value.length() - 1; cut > 0; cut--) {
			String candidate = value.substring(0, cut);
			if (width(font, candidate, s, trackPx) + ellipsisWidth <= maxPx) {
				return candidate + ELLIPSIS;
			}
		}
		return ELLIPSIS;
	}

	/** Greedy word wrap to a pixel budget. */
	public static List<String> wrap(Font font, String value, float s, float trackPx, int maxPx) {
		List<String> lines = new ArrayList<>();
		if (value == null || value.isBlank() || maxPx <= 0) {
			return lines;
		}
		StringBuilder current = new StringBuilder();
		for (String word : value.trim().split("\\s+")) {
			String candidate = current.isEmpty() ? word : current + " " + word;
			// The first word on a line is always accepted, even when too wide on its own, so a
			// long word is never dropped.
			if (current.isEmpty() || width(font, candidate, s, trackPx) <= maxPx) {
				current.setLength(0);
				current.append(candidate);
			} else {
				lines.add(current.toString());
				current.setLength(0);
				current.append(word);
			}
		}
		if (!current.isEmpty()) {
			lines.add(current.toString());
		}
		return lines;
	}

	/**
	 * Snaps a local coordinate so it lands on a physical-pixel boundary in the
	 * final framebuffer, given the pose transform it will be drawn under.
	 */
	private static float snap(float localCoordinate, float scale, float translation) {
		float guiScale = Minecraft.getInstance().getWindow().getGuiScale();
		float physicalPerLocal = scale * guiScale;
		// A zero or negative scale cannot be snapped, so the coordinate is passed through
		// unchanged.
		if (physicalPerLocal <= 0.0F) {
			return localCoordinate;
		}
		float physical = (localCoordinate * scale + translation) * guiScale;
		// Rounds in framebuffer pixels and then maps back through the pose, so glyphs land on
		// whole device pixels.
		return (Math.round(physical) / guiScale - translation) / scale;
	}

	private static void drawGlyph(GuiGraphicsExtractor graphics, Font font, char glyph, float cellX, float cellY, float s, int color) {
		Matrix3x2fStack pose = graphics.pose();
		float x = snap(cellX, pose.m00(), pose.m20());
		// The bearing moves the glyph down inside its cell; it scales with the text and is snapped
		// as well.
		float y = snap(cellY + BEARING * s, pose.m11(), pose.m21());
		pose.pushMatrix();
		// The finally block pops the matrix even if drawing throws, keeping the pose stack
		// balanced.
		try {
			pose.translate(x, y);
			pose.scale(s, s);
			graphics.text(font, text(String.valueOf(glyph)), 0, 0, color, false);
		} finally {
			pose.popMatrix();
		}
	}
}
