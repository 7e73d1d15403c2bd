package net.mcreator.bleachcraft.client.menu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.friends.FriendsOverlayScreen;

/** The world behind the menu: blur and shade. */
final class MenuWorld {
	/**
	 * A horizontal shade: {@code alpha} at the column fraction {@code darkest}, falling to
	 * {@code base} at a distance of {@code reach}.
	 */
	record Shade(float darkest, float alpha, float base, float reach) {
	}

	/**
	 * For example, PAUSE is darkest at 0.78, 62% across, and falls to 0.38 half a width away.
	 */
	static final Shade PAUSE = new Shade(0.62f, 0.78f, 0.38f, 0.50f);
	static final Shade WIDE = new Shade(0.50f, 0.82f, 0.62f, 0.90f);

	private MenuWorld() {
	}

	/** Whether a level is loaded. */
	static boolean inWorld() {
		return Minecraft.getInstance().level != null;
	}

	/** Blurs what is behind, unless the friends overlay is open or the blur setting is off. */
	static void blur(GuiGraphicsExtractor graphics) {
		if (Minecraft.getInstance().gui.screen() instanceof FriendsOverlayScreen)
			return;
		// A blurriness of 0 means the blur is off.
		if (Minecraft.getInstance().options.getMenuBackgroundBlurriness() >= 1)
			graphics.blurBeforeThisStratum();
	}

	/**
	 * A dithered shade across the whole canvas, faded by {@code amount}.
	 */
	static void drawShade(GuiGraphicsExtractor graphics, MenuTextures textures, MenuMetrics m,
			Shade shade, float amount) {
		// Nothing is drawn at zero or below.
		if (amount <= 0f)
			return;
		int t1 = m.t1();
		// ceilDiv covers a last, partial cell.
		int cols = Math.ceilDiv(m.width(), t1);
		int rows = Math.ceilDiv(m.height(), t1);
		// The key includes the Shade's components, so each shade gets its own texture.
		MenuTextures.Tex tex = textures.get("shade", cols + "x" + rows + "/" + shade,
				() -> MenuPaint.ditherField(cols, rows, new int[] {6, 7, 10, 255}, 8, (x, y) -> {
					// For example, PAUSE at 37% across gives u = 0.25 / 0.5 = 0.5 and alpha 0.38 +
					// 0.40 × 0.5 = 0.58.
					float u = Math.abs((float) x / cols - shade.darkest()) / shade.reach();
					return shade.base() + (shade.alpha() - shade.base()) * MenuPaint.clamp01(1f - u);
				}));
		// Without the pattern the fallback is a plain fill.
		if (tex == null) {
			graphics.fill(0, 0, m.width(), m.height(), MenuPaint.fade(0xC006070A, amount));
			return;
		}
		// Drawn at scale t1, so each texture cell covers t1 pixels.
		MenuTextures.draw(graphics, tex, 0f, 0f, t1, MenuPaint.white(amount));
	}
}
