package net.mcreator.bleachcraft.client.zombie;

import java.util.Locale;

import net.mcreator.bleachcraft.client.hud.BleachHudFont;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

/**
 * Shared drawing primitives for the zombie UI: textured sprites, filled shapes rasterized texel-wise
 * through the current matrix, small/display text runs, and the face bitmap.
 */
final class ZombieUiDraw {
	private ZombieUiDraw() {
	}

	/** Sprite textures under textures/gui/zombie/, sized in texture pixels. */
	enum Sprite {
		PIP_EMPTY(14, 14), PIP_FULL(14, 14), PIP_READY(14, 14),
		PIP_IMMUNE_EMPTY(14, 14), PIP_IMMUNE_FULL(14, 14),
		PIPS_PLATE(142, 25), PIPS_PLATE_READY(142, 25), PIPS_PLATE_IMMUNE(142, 25),
		TIMER_BADGE(34, 34), TIMER_BADGE_LOW(34, 34),
		HP_BAR_FRAME(106, 15), HP_BAR_FILL(100, 9), HP_CAP_UNIT(2, 9), HP_CAP_EDGE(1, 9),
		WHEEL_FRAME(236, 236), HUB(60, 60),
		SLOT(48, 48), SLOT_HOVER(48, 48), SLOT_EMPTY(48, 48), SLOT_HP_FILL(18, 4),
		LABEL_PLATE(150, 15);

		final int w, h;
		final Identifier id;

		Sprite(int w, int h) {
			this.w = w;
			this.h = h;
			// The path comes from the lowercased constant name, e.g. HP_BAR_FRAME loads
			// textures/gui/zombie/hp_bar_frame.png. Renaming a constant changes the file it loads.
			this.id = Identifier.fromNamespaceAndPath("bleachcraft",
					"textures/gui/zombie/" + name().toLowerCase(Locale.ROOT) + ".png");
		}
	}

	/** Blits a whole sprite scaled {@code t} screen px per texture pixel at (x, y) top-left. */
	static void sprite(GuiGraphicsExtractor g, Sprite s, float x, float y, int t, int argb) {
		crop(g, s, x, y, 0, s.w, t, argb);
	}

	/** Blits {@code w} texture columns of a sprite starting at column {@code u0} (bar fills crop by fraction). */
	static void crop(GuiGraphicsExtractor g, Sprite s, float x, float y, int u0, int w, int t, int argb) {
		if (w <= 0)
			return;
		// Shifts the destination by the skipped columns so a cropped blit lines up with the full
		// sprite drawn at x.
		int ix = Math.round(x) + u0 * t;
		int iy = Math.round(y);
		// Destination is w*t by h*t screen px; the source is w by h texels from column u0 of an
		// s.w by s.h texture.
		g.blit(RenderPipelines.GUI_TEXTURED, s.id, ix, iy, u0, 0f, w * t, s.h * t, w, s.h, s.w, s.h, argb);
	}

	/** Fills a texel rectangle under the current matrix; fully transparent colours draw nothing. */
	static void texels(GuiGraphicsExtractor g, float x, float y, int t, int tx, int ty, int tw, int th, int argb) {
		if (tw <= 0 || th <= 0 || argb >>> 24 == 0)
			return;
		int x0 = Math.round(x) + tx * t;
		int y0 = Math.round(y) + ty * t;
		g.fill(x0, y0, x0 + tw * t, y0 + th * t, argb);
	}

	/**
	 * Cooldown sector sweep: a dark pie of radius {@code ri} at (cx, cy) covering fraction {@code frac}
	 * from straight up, clockwise, with a lighter texel edge along the sweep line. Rasterized per texel,
	 * with same-coloured runs merged into one fill per row.
	 */
	static void sweep(GuiGraphicsExtractor g, float x, float y, int t,
			double cx, double cy, double ri, double frac) {
		if (frac <= 0)
			return;
		final int dark = 0xAA000000, edge = 0xBFC8CEDE;
		for (int ty = (int) Math.floor(cy - ri); ty <= (int) Math.ceil(cy + ri); ty++) {
			int runStart = -1, runColour = 0;
			// The last tx lies more than ri from the centre, so sweepTexel returns 0 there and the
			// final run is drawn.
			for (int tx = (int) Math.floor(cx - ri); tx <= (int) Math.ceil(cx + ri) + 1; tx++) { // +1 flushes run
				int colour = sweepTexel(tx, ty, cx, cy, ri, frac, dark, edge);
				if (colour != runColour) {
					// Colour 0 marks texels outside the pie; those runs are never filled.
					if (runColour != 0)
						texels(g, x, y, t, runStart, ty, tx - runStart, 1, runColour);
					runStart = tx;
					runColour = colour;
				}
			}
		}
	}

	static int sweepTexel(int tx, int ty, double cx, double cy, double ri, double frac, int dark,
			int edge) {
		double dx = tx + 0.5 - cx, dy = ty + 0.5 - cy;
		double d = Math.hypot(dx, dy);
		if (d > ri)
			return 0;
		// Angle as a fraction of a turn, 0 straight up, growing clockwise with screen y down. For
		// example, a texel directly right of centre gives 0.25.
		double a = (Math.atan2(dx, -dy) / (2 * Math.PI) + 1.0) % 1.0;
		if (a >= frac)
			return 0;
		// The edge covers texels whose arc distance to the sweep line is under one texel. It is
		// skipped for a full circle and within 2 texels of the centre, where every texel would
		// qualify.
		boolean inner = frac < 1.0 && (frac - a) * Math.PI * 2 * d < 1.0 && d > 2;
		return inner ? edge : dark;
	}

	/** Filled circle at (cx, cy) texel coords with radius {@code ri} texels. */
	static void disc(GuiGraphicsExtractor g, float x, float y, int t, double cx, double cy, double ri, int argb) {
		for (int ty = (int) Math.floor(cy - ri); ty <= (int) Math.ceil(cy + ri); ty++) {
			double dy = ty + 0.5 - cy;
			if (Math.abs(dy) > ri)
				continue;
			double half = Math.sqrt(ri * ri - dy * dy);
			// Takes the columns whose centres (tx + 0.5) fall within the chord at this row.
			int x0 = (int) Math.ceil(cx - half - 0.5);
			int x1 = (int) Math.floor(cx + half - 0.5);
			if (x1 >= x0)
				texels(g, x, y, t, x0, ty, x1 - x0 + 1, 1, argb);
		}
	}

	/** Small UI text (optional 1px drop shadow), scaled and anchored at its top-left. */
	static void small(GuiGraphicsExtractor g, Font font, String text, float x, float y, float scale, int argb,
			int shadow) {
		if (text == null || text.isEmpty())
			return;
		Matrix3x2fStack pose = g.pose();
		pose.pushMatrix();
		// The pop runs in finally so a failed text draw never leaves the pose translated and
		// scaled.
		try {
			pose.translate(x, y);
			pose.scale(scale, scale);
			// A shadow colour of 0 means no shadow pass.
			if (shadow != 0)
				g.text(font, Component.literal(text), 1, 1, shadow, false);
			g.text(font, Component.literal(text), 0, 0, argb, false);
		} finally {
			pose.popMatrix();
		}
	}

	/** Pixel width a small run occupies at {@code scale}. */
	static int smallWidth(Font font, String text, float scale) {
		return text == null ? 0 : Math.round(font.width(text) * scale);
	}

	/** Display text centred on ({@code cx}, {@code cy}). */
	static void big(GuiGraphicsExtractor g, Font font, String text, double cx, double cy, float scale, int argb) {
		BleachHudFont.drawCentred(g, font, text, cx, cy, scale, argb);
	}

	/** Dark recess plate (18x14 texels) plus the 8x8 face with each cell doubled, clipped to the plate's rows. */
	static void face(GuiGraphicsExtractor g, float x, float y, int t, int wx, int wy, int[] argb) {
		texels(g, x, y, t, wx, wy, 18, 14, 0xFF14060A); // dark recess plate
		for (int fy = 0; fy < 8; fy++)
			for (int fx = 0; fx < 8; fx++) {
				// Cells are 2 texels tall, starting one row above the plate, so 16 face rows fit
				// into 14. The first and last rows are clipped to 1 texel. argb needs at least 64
				// entries, row-major.
				int top = wy - 1 + fy * 2, bottom = top + 2;
				int y0 = Math.max(top, wy), y1 = Math.min(bottom, wy + 14);
				if (y1 > y0)
					texels(g, x, y, t, wx + 1 + fx * 2, y0, 2, y1 - y0, argb[fy * 8 + fx]);
			}
	}
}
