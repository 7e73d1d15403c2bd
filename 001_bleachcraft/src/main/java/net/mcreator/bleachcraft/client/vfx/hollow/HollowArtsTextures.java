/*
 * Builds two GPU textures lazily on the first ensure call. The first is a 1024-pixel atlas that
 * packs each sheet named in HollowArtsPixelFx.FILES into shelves and records its Region in SHEETS
 * under the same index. The second is a strip of three generated 64-pixel soft images separated by
 * gaps. A failure sets failed, so later ensure calls return false without trying again. close
 * frees both textures and clears the regions, so a later ensure builds them again when no failure
 * was recorded.
 */
package net.mcreator.bleachcraft.client.vfx.hollow;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.renderer.texture.DynamicTexture;

final class HollowArtsTextures {

	static final int SIZE = 1024;

	static final int SOFT_N = 64;
	static final int SOFT_GAP = 4;

	private static DynamicTexture atlas;
	private static DynamicTexture softSheet;
	private static boolean failed;

	record Region(int x, int y, int w, int h) {
		/**
		 * Maps a fraction of the region to an atlas coordinate. With x=100, w=50 and f=0.5 the
		 * result is 125/1024.
		 */
		float u(double f) {
			return (float) ((x + f * w) / (double) SIZE);
		}

		float v(double f) {
			return (float) ((y + f * h) / (double) SIZE);
		}
	}

	private static final Region[] SHEETS = new Region[12];

	private HollowArtsTextures() {
	}

	static float softU(int kind, double u) {

		// The strip is 3*68 = 204 pixels wide, and image kind starts 2 pixels into its 68-pixel
		// slot. For kind 1 and u=0 the result is 70/204.
		int w = 3 * (SOFT_N + SOFT_GAP);
		return (float) ((kind * (SOFT_N + SOFT_GAP) + SOFT_GAP / 2.0 + u * SOFT_N) / w);
	}

	static float softV(double v) {
		return (float) (1.0 - v);
	}

	static Region sheet(int sheet) {
		// Returns null for an index out of range and for a slot ensure has not filled.
		return sheet >= 0 && sheet < SHEETS.length ? SHEETS[sheet] : null;
	}

	static boolean ensure() {
		if (atlas != null)
			return true;
		if (failed)
			return false;
		try {

			NativeImage image = new NativeImage(SIZE, SIZE, true);
			int x = 0, y = 0, rowH = 0;
			for (int i = 0; i < HollowArtsPixelFx.FILES.length; i++) {
				NativeImage sheet = read("/assets/bleachcraft/textures/vfx/hollow_arts/"
						+ HollowArtsPixelFx.FILES[i] + ".png");
				// When the sheet plus its 1-pixel gap does not fit, packing wraps to a new row
				// placed 1 pixel below the tallest sheet in the current row.
				if (x + sheet.getWidth() + 1 > SIZE) {
					x = 0;
					y += rowH + 1;
					rowH = 0;
				}
				if (y + sheet.getHeight() > SIZE)
					throw new IllegalStateException("Hollow Arts atlas full");
				for (int sy = 0; sy < sheet.getHeight(); sy++)
					for (int sx = 0; sx < sheet.getWidth(); sx++)
						image.setPixel(x + sx, y + sy, sheet.getPixel(sx, sy));
				SHEETS[i] = new Region(x, y, sheet.getWidth(), sheet.getHeight());
				x += sheet.getWidth() + 1;
				rowH = Math.max(rowH, sheet.getHeight());
				sheet.close();
			}
			atlas = new DynamicTexture(() -> "BleachCraft Hollow Arts VFX atlas", image);

			int sw = 3 * (SOFT_N + SOFT_GAP);
			NativeImage softImage = new NativeImage(sw, SOFT_N, true);
			for (int k = 0; k < 3; k++) {
				int[] px = HollowArtsPixelFx.softTexture(k);
				for (int sy = 0; sy < SOFT_N; sy++)
					for (int sx = 0; sx < SOFT_N; sx++)
						softImage.setPixel(k * (SOFT_N + SOFT_GAP) + SOFT_GAP / 2 + sx, sy, px[sy * SOFT_N + sx]);
			}
			softSheet = new DynamicTexture(() -> "BleachCraft Hollow Arts soft glitter", softImage);
			return true;
		} catch (Exception | LinkageError e) {
			failed = true;
			BleachcraftMod.LOGGER.warn("Hollow Arts VFX textures could not be made: {}", e.toString());
			return false;
		}
	}

	private static NativeImage read(String path) throws IOException {
		// try-with-resources closes the stream even when decoding throws, and a null stream means
		// the resource was not found.
		try (InputStream stream = HollowArtsTextures.class.getResourceAsStream(path)) {
			if (stream == null)
				throw new FileNotFoundException(path);
			return NativeImage.read(stream);
		}
	}

	static DynamicTexture atlas() {
		return atlas;
	}

	static DynamicTexture softSheet() {
		return softSheet;
	}

	static void close() {
		if (atlas != null)
			atlas.close();
		if (softSheet != null)
			softSheet.close();
		softSheet = null;
		atlas = null;
		Arrays.fill(SHEETS, null);
	}
}
