/*
 * Draws a full-screen GUI layer above all other layers while BurnTextPayload holds a client
 * variant. Seconds elapsed since the payload's start time drive the whole scene. A dark smoke
 * cover with drifting noise cells fades in. Four word textures fade in one after another, with a
 * tinted glow during each fade, then fade out in the same order. After 14.4 s the client state is
 * cleared. Word rectangles are given in a 941 by 1672 source space, scaled to 86% of screen height
 * and centred.
 */
package net.mcreator.bleachcraft.client.story;

import net.mcreator.bleachcraft.story.arcs.arc6.BurnTextPayload;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class BurnTextOverlay {
	private static final Identifier LAYER =
			Identifier.fromNamespaceAndPath("bleachcraft", "arc6_burn_text");

	private static final int SRC_W = 941;
	private static final int SRC_H = 1672;

	/**
	 * Each row is {x, y, width, height} in source space. Width and height are also used as the
	 * texture size when drawing.
	 */
	private static final int[][] BLADE = {
			{171, 123, 586, 220},
			{36, 546, 871, 217},
			{350, 976, 228, 216},
			{245, 1340, 438, 221}
	};
	private static final int[][] WORSHIP = {
			{444, 160, 56, 145},
			{35, 562, 873, 152},
			{281, 972, 382, 145},
			{240, 1374, 464, 152}
	};

	private static final int GLOW_BLADE = 0xFFD27A;
	private static final int GLOW_WORSHIP = 0xB8E0FF;

	/**
	 * Side of each noise cell in GUI pixels.
	 */
	private static final int CELL = 24;

	private BurnTextOverlay() {
	}

	@SubscribeEvent
	public static void register(RegisterGuiLayersEvent event) {
		event.registerAboveAll(LAYER, BurnTextOverlay::render);
	}

	private static Identifier word(BurnTextPayload.Variant variant, int index) {
		String base = variant == BurnTextPayload.Variant.WORSHIP ? "worship" : "blade";
		return Identifier.fromNamespaceAndPath("bleachcraft", "textures/gui/arc6_burn/" + base + "_" + (index + 1) + ".png");
	}

	/**
	 * Ramps from 0 to 1 over the first 0.8 s, holds, then fades to 0 from 13.2 s to 14.4 s, which
	 * matches the cutoff in render.
	 */
	static double smoke(double t) {
		double outStart = 13.2;
		if (t < 0.8) return t / 0.8;
		if (t > outStart) return Math.max(0, 1.0 - (t - outStart) / 1.2);
		return 1.0;
	}

	/**
	 * Word i starts at 0.8 + 0.6i s, fades in over 0.6 s, holds until 8.2 + 1.25i s, then fades
	 * out over 1.25 s. Example, i = 3: it starts at 2.6, is full at 3.2, begins fading at 11.95
	 * and is gone at 13.2.
	 */
	static double word(int i, double t) {
		double onStart = 0.8 + i * 0.6;
		double allOn = 3.2;
		double step = 1.25;
		double offStart = allOn + 5.0 + i * step;
		if (t < onStart) return 0;
		if (t < onStart + 0.6) return (t - onStart) / 0.6;
		if (t < offStart) return 1.0;
		return Math.max(0, 1.0 - (t - offStart) / step);
	}

	private static void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
		BurnTextPayload.Variant variant = BurnTextPayload.clientVariant();
		if (variant == null) return;
		double t = (System.nanoTime() - BurnTextPayload.clientStartNanos()) / 1_000_000_000.0;
		if (t > 14.399999999999999) {
			BurnTextPayload.clearClient();
			return;
		}
		int w = graphics.guiWidth();
		int h = graphics.guiHeight();

		double cover = smoke(t);
		// Solid base layer at up to 95% opacity.
		graphics.fill(0, 0, w, h, argb(cover * 0.95, 0x050507));
		for (int y = 0; y < h; y += CELL) {
			for (int x = 0; x < w; x += CELL) {
				// Sample coordinates drift with t, so the pattern moves. Cells with noise above
				// 0.55 use the slightly lighter colour.
				double n = noise(x * 0.02 + t * 0.35, y * 0.02 - t * 0.60);
				double a = cover * (0.12 + 0.18 * n);
				graphics.fill(x, y, x + CELL, y + CELL, argb(a, n > 0.55 ? 0x1A1A1E : 0x000000));
			}
		}

		int[][] rects = variant == BurnTextPayload.Variant.WORSHIP ? WORSHIP : BLADE;
		int glow = variant == BurnTextPayload.Variant.WORSHIP ? GLOW_WORSHIP : GLOW_BLADE;
		// Example: h = 480 gives scale 412.8 / 1672, about 0.247. With w = 854, x0 is about (854 -
		// 232.3) / 2, which is 310.8.
		double scale = (h * 0.86) / SRC_H;
		double x0 = (w - SRC_W * scale) / 2.0;
		double y0 = (h - SRC_H * scale) / 2.0;

		for (int i = 0; i < rects.length; i++) {
			double p = word(i, t);
			if (p <= 0) continue;
			int[] r = rects[i];
			int dx = (int) Math.round(x0 + r[0] * scale);
			int dy = (int) Math.round(y0 + r[1] * scale);
			int dw = Math.max(1, (int) Math.round(r[2] * scale));
			int dh = Math.max(1, (int) Math.round(r[3] * scale));
			// 4p(1 - p) peaks at 1 when p = 0.5 and is 0 at 0 and 1. The glow therefore shows
			// during both fade-in and fade-out. It is drawn 6% wider and 12% taller, centred on
			// the word.
			double front = p < 1 ? 4.0 * p * (1.0 - p) : 0;
			if (front > 0.02) {
				int gw = (int) Math.round(dw * 1.06);
				int gh = (int) Math.round(dh * 1.12);
				graphics.blit(RenderPipelines.GUI_TEXTURED, word(variant, i),
						dx - (gw - dw) / 2, dy - (gh - dh) / 2,
						0, 0, gw, gh, r[2], r[3], r[2], r[3], argb(front * 0.85, glow));
			}
			// The source region equals the full texture size, so the whole image is scaled into dw
			// by dh.
			graphics.blit(RenderPipelines.GUI_TEXTURED, word(variant, i), dx, dy,
					0, 0, dw, dh, r[2], r[3], r[2], r[3], argb(Mth.clamp(p, 0, 1), 0xFFFFFF));
		}
	}

	/**
	 * Example: alpha 0.5 gives round(127.5) = 128 in the top byte. Alpha outside 0..1 is clamped
	 * first.
	 */
	private static int argb(double alpha, int rgb) {
		int a = (int) Math.round(Mth.clamp(alpha, 0, 1) * 255);
		return (a << 24) | (rgb & 0xFFFFFF);
	}

	/**
	 * Value noise: hashed lattice corners are blended with a smoothstep weight, giving a result in
	 * 0..1.
	 */
	private static double noise(double x, double y) {
		int xi = Mth.floor(x);
		int yi = Mth.floor(y);
		double fx = x - xi;
		double fy = y - yi;
		fx = fx * fx * (3 - 2 * fx);
		fy = fy * fy * (3 - 2 * fy);
		double a = hash(xi, yi);
		double b = hash(xi + 1, yi);
		double c = hash(xi, yi + 1);
		double d = hash(xi + 1, yi + 1);
		return Mth.lerp(fy, Mth.lerp(fx, a, b), Mth.lerp(fx, c, d));
	}

	/**
	 * Integer mixing with wrap-around overflow. The low 16 bits are scaled into 0..1.
	 */
	private static double hash(int x, int y) {
		int h = x * 374761393 + y * 668265263;
		h = (h ^ (h >>> 13)) * 1274126177;
		return ((h ^ (h >>> 16)) & 0xFFFF) / 65535.0;
	}
}
