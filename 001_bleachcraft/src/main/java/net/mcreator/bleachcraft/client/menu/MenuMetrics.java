package net.mcreator.bleachcraft.client.menu;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;

/**
 * Everything measured from the window, once per frame. Geometry is expressed
 * in texels scaled to the window's height, so it keeps its proportions at every
 * size and GUI scale.
 */
record MenuMetrics(int width, int height, float guiScale, int t1, int t2, int t3) {
	static MenuMetrics of(Minecraft minecraft) {
		Window window = minecraft.getWindow();
		// Clamped to one so a minimised window never gives zero sizes.
		int w = Math.max(1, window.getWidth());
		int h = Math.max(1, window.getHeight());
		return new MenuMetrics(w, h, Math.max(1, window.getGuiScale()),
				texel(h, 1.0f / 360.0f), texel(h, 1.0f / 540.0f), texel(h, 1.0f / 1080.0f));
	}

	/** A texel size as a fraction of {@code height}, never below one pixel. */
	static int texel(int height, float perLine) {
		return Math.max(1, Math.round(height * perLine));
	}

	/** Converts a GUI-pixel quantity to window pixels. */
	float real(double gui) {
		return (float) (gui * guiScale);
	}

	/** The window size that texture caches invalidate on. */
	String key() {
		return width + "x" + height;
	}
}
