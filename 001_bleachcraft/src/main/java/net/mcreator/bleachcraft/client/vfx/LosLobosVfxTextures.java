package net.mcreator.bleachcraft.client.vfx;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.renderer.texture.DynamicTexture;

/**
 * Packs the Los Lobos effect sheets, the wolf art, a white patch and glyph tiles into one
 * atlas, and builds a separate sheet of soft glitter sprites.
 */
final class LosLobosVfxTextures {
	static final int SIZE = 1024;
	/** Side of one soft glitter cell, in pixels. */
	static final int SOFT_N = 64;
	/** Padding around each soft cell, in pixels. */
	static final int SOFT_GAP = 4;

	private static DynamicTexture atlas;
	private static DynamicTexture softSheet;
	private static boolean dirty;
	private static boolean failed;

	/** Pixel rectangle in the atlas, with UV lookup. */
	record Region(int x, int y, int w, int h) {
		float u(double n) { return (float) ((x + n * w) / (double) SIZE); }
		float v(double n) { return (float) ((y + n * h) / (double) SIZE); }
	}

	/**
	 * Indices match the pixel layers SMOKE through PUFF_SOFT.
	 */
	private static final Region[] SHEETS = new Region[4]; // layer order
	private static Region wolf;
	private static Region wolfGlow;
	private static Region white;
	/** Tiles already packed, by tile key. */
	private static final Map<String, Region> TILES = new HashMap<>();
	private static int shelfX;
	private static int shelfY;
	private static int shelfH;
	private static int tileTop;

	private LosLobosVfxTextures() {}

	/**
	 * Each cell is inset by half the gap, matching where ensure writes the soft sprites.
	 */
	static float softU(int kind, double n) { return (float) ((kind * (SOFT_N + SOFT_GAP) + SOFT_GAP / 2.0 + n * SOFT_N) / (SOFT_N * 3 + SOFT_GAP * 3)); }
	/**
	 * V is flipped relative to the pixel rows of the soft sheet.
	 */
	static float softV(double n) { return (float) (1 - n); }

	/**
	 * Builds the atlas the first time an effect renders. If anything fails it is not tried
	 * again and this keeps returning false.
	 */
	static boolean ensure() {
		if (atlas != null) return true;
		if (failed) return false;
		try {
			NativeImage image = new NativeImage(SIZE, SIZE, true);
			int x = 0;
			int y = 0;
			int rowH = 0;
			String[] names = {"smoke", "ring", "ring_thin", "puff_soft"};
			for (int i = 0; i < names.length; i++) {
				NativeImage sheet = read("/assets/bleachcraft/textures/vfx/loslobos_fx_" + names[i] + ".png");
				// Shelf packing with a one-pixel gap between sheets so sampling never picks up a
				// neighbour.
				if (x + sheet.getWidth() + 1 > SIZE) { x = 0; y += rowH + 1; rowH = 0; }
				copy(sheet, image, x, y);
				SHEETS[i] = new Region(x, y, sheet.getWidth(), sheet.getHeight());
				x += sheet.getWidth() + 1;
				rowH = Math.max(rowH, sheet.getHeight());
				sheet.close();
			}
			y += rowH + 1;
			x = 0;
			NativeImage body = read("/assets/bleachcraft/textures/entities/loslobos_wolf.png");
			NativeImage glow = read("/assets/bleachcraft/textures/entities/loslobos_wolf_glow.png");
			copy(body, image, x, y);
			wolf = new Region(x, y, body.getWidth(), body.getHeight());
			copy(glow, image, x + body.getWidth() + 1, y);
			wolfGlow = new Region(x + body.getWidth() + 1, y, glow.getWidth(), glow.getHeight());
			// a 4x4 white block; the inner 2x2 is the region, so sampling never bleeds
			int whiteX = wolfGlow.x() + wolfGlow.w() + 1;
			for (int dy = 0; dy < 4; dy++) for (int dx = 0; dx < 4; dx++) image.setPixel(whiteX + dx, y + dy, 0xffffffff);
			white = new Region(whiteX + 1, y + 1, 2, 2);
			// Everything below this line is the tile area, which tile() may wipe and refill.
			tileTop = y + Math.max(body.getHeight(), glow.getHeight()) + 1;
			body.close();
			glow.close();
			shelfX = 0;
			shelfY = tileTop;
			shelfH = 0;
			atlas = new DynamicTexture(() -> "BleachCraft Los Lobos VFX atlas", image);

			int sw = SOFT_N * 3 + SOFT_GAP * 3;
			NativeImage softImage = new NativeImage(sw, SOFT_N, true);
			for (int k = 0; k < 3; k++) {
				int[] p = LosLobosPixelFx.softTexture(k);
				for (int sy = 0; sy < SOFT_N; sy++)
					for (int sx = 0; sx < SOFT_N; sx++)
						softImage.setPixel(k * (SOFT_N + SOFT_GAP) + SOFT_GAP / 2 + sx, sy, p[sy * SOFT_N + sx]);
			}
			softSheet = new DynamicTexture(() -> "BleachCraft Los Lobos soft glitter", softImage);
			return true;
		} catch (Exception | LinkageError exception) {
			failed = true;
			BleachcraftMod.LOGGER.warn(
					"Los Lobos VFX textures could not be made: {}", exception.toString());
			return false;
		}
	}

	private static NativeImage read(String path) throws IOException {
		try (InputStream in = LosLobosVfxTextures.class.getResourceAsStream(path)) {
			if (in == null) throw new FileNotFoundException(path);
			return NativeImage.read(in);
		}
	}

	private static void copy(NativeImage from, NativeImage to, int x0, int y0) {
		for (int y = 0; y < from.getHeight(); y++)
			for (int x = 0; x < from.getWidth(); x++)
				to.setPixel(x0 + x, y0 + y, from.getPixel(x, y));
	}

	static DynamicTexture atlas() { return atlas; }
	static DynamicTexture softSheet() { return softSheet; }
	static Region sheet(int index) { return SHEETS[index]; }
	static Region wolf() { return wolf; }
	static Region wolfGlow() { return wolfGlow; }
	static Region white() { return white; }

	/** Packs the tile on first use and returns its region, or null if it cannot be placed. */
	static Region tile(LosLobosCrescent.Tile tile) {
		Region existing = TILES.get(tile.key());
		if (existing != null) return existing;
		if (atlas == null) return null;
		int w = tile.tw(), h = tile.th();
		// row full: start the next shelf
		if (shelfX + w + 1 > SIZE) { shelfX = 0; shelfY += shelfH + 1; shelfH = 0; }
		// out of room: clear the tile area and pack from the top again
		if (shelfY + h + 1 > SIZE) {
			NativeImage img = atlas.getPixels();
			for (int gapY = tileTop; gapY < SIZE; gapY++)
				for (int gapX = 0; gapX < SIZE; gapX++)
					img.setPixel(gapX, gapY, 0);
			TILES.clear();
			shelfX = 0; shelfY = tileTop; shelfH = 0; dirty = true;
			// A tile taller than the whole tile area is refused even after clearing.
			if (h + 1 > SIZE - tileTop) return null;
		}
		NativeImage img = atlas.getPixels();
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int g = tile.grey()[y * w + x];
				// Negative grey values become fully transparent; others become opaque grey.
				img.setPixel(shelfX + x, shelfY + y, g < 0 ? 0 : (0xff000000 | (g << 16) | (g << 8) | g));
			}
		existing = new Region(shelfX, shelfY, w, h);
		TILES.put(tile.key(), existing);
		shelfX += w + 1;
		shelfH = Math.max(shelfH, h);
		dirty = true;
		return existing;
	}

	static void flush() {
		// Changes to the pixels reach the GPU only here, batched once for all tiles packed since
		// the last upload.
		if (dirty && atlas != null) { atlas.upload(); dirty = false; }
	}

	static void close() {
		if (atlas != null) atlas.close();
		if (softSheet != null) softSheet.close();
		softSheet = null;
		atlas = null;
		TILES.clear();
	}
}
