package net.mcreator.bleachcraft.client.trialfx;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.renderer.texture.DynamicTexture;

/**
 * A 3D noise volume for the trial effects.
 *
 * Tileable lattice value noise plus wrapping Worley fields; every field tiles on
 * the 64 grid. Baked once on a background thread, then uploaded as a 64-slice
 * 8x8 atlas.
 */
final class TrialFxNoise {
	static final int N = 64;
	static final int TILE = N + 2; // a wrapped one-texel border on each side of a slice
	static final int SIZE = TILE * 8; // a 528 square atlas of 64 slices, 8x8

	private static CompletableFuture<byte[]> baking;
	private static DynamicTexture texture;

	private TrialFxNoise() {
	}

	/** The atlas view once baked, kicking the bake off on first use. Null until ready. */
	static GpuTextureView view() {
		if (texture != null)
			return texture.getTextureView();
		if (baking == null)
			baking = CompletableFuture.supplyAsync(TrialFxNoise::bake);
		// Callers must handle null until the background bake finishes; join below then returns
		// without waiting.
		if (!baking.isDone())
			return null;
		byte[] data = baking.join();
		NativeImage image = new NativeImage(SIZE, SIZE, true);
		for (int z = 0; z < N; z++) {
			// Slice z sits at column z % 8, row z / 8; z = 10 starts at (132, 66).
			int ox = (z % 8) * TILE, oy = (z / 8) * TILE;
			for (int py = 0; py < TILE; py++) {
				// Border rows wrap: py 0 reads row 63 and py 65 reads row 0, so filtering at slice
				// edges meets the tiled neighbor.
				int y = Math.floorMod(py - 1, N);
				for (int px = 0; px < TILE; px++) {
					int x = Math.floorMod(px - 1, N);
					// The baked volume runs x fastest, then y, then z, four bytes per texel in R,
					// G, B, A order.
					int texel = ((z * N + y) * N + x) * 4;
					int r = data[texel] & 255, g = data[texel + 1] & 255,
							b = data[texel + 2] & 255, a = data[texel + 3] & 255;
					image.setPixel(ox + px, oy + py,
							(a << 24) | (r << 16) | (g << 8) | b);
				}
			}
		}
		texture = new DynamicTexture(() -> "BleachCraft trial VFX noise", image);
		texture.upload();
		return texture.getTextureView();
	}

	/**
	 * The finished bake is kept, so a later view() uploads the atlas again.
	 */
	static void close() {
		if (texture != null)
			texture.close();
		texture = null;
	}

	// ---------------------------------------------------------------- baking

	/** Integer hash to a value in [0, 1). */
	static double hash(int x, int y, int z) {
		int h = x * 73856093 ^ y * 19349663 ^ z * 83492791;
		h = (h ^ (h >>> 13)) * 1540483477;
		// Masking reads the int as unsigned; dividing by 2^32 keeps the result below 1.
		return ((h ^ (h >>> 15)) & 0xFFFFFFFFL) / 4294967296.0;
	}

	/** A tileable lattice-value grid of the given period. */
	private static float[] lattice(int period, int seed) {
		float[] values = new float[period * period * period];
		for (int i = 0; i < values.length; i++)
			values[i] = (float) hash(i, seed, 17);
		return values;
	}

	/** Jittered feature points on a tileable grid, the Worley inputs. */
	private static float[] points(int period, int seed) {
		float[] values = new float[period * period * period * 3];
		for (int i = 0; i < values.length; i++)
			values[i] = (float) hash(i, seed, 29);
		return values;
	}

	private static double sm(double f) {
		// Smoothstep 3f² − 2f³; f = 0.25 gives 0.15625.
		return f * f * (3 - 2 * f);
	}

	/** Trilinear lattice value noise wrapping every `period` cells. */
	private static double vn(float[] grid, int period, double x, double y, double z) {
		int xi = (int) Math.floor(x), yi = (int) Math.floor(y), zi = (int) Math.floor(z);
		double fx = sm(x - xi), fy = sm(y - yi), fz = sm(z - zi);
		// Plain % assumes non-negative coordinates, as bake supplies; the last cell's upper
		// neighbor wraps to 0.
		int x0 = xi % period, y0 = yi % period, z0 = zi % period;
		int x1 = (x0 + 1) % period, y1 = (y0 + 1) % period, z1 = (z0 + 1) % period;
		double l0 = layer(grid, period, x0, x1, y0, y1, z0, fx, fy);
		double l1 = layer(grid, period, x0, x1, y0, y1, z1, fx, fy);
		return l0 + (l1 - l0) * fz;
	}

	private static double layer(float[] grid, int period, int x0, int x1, int y0, int y1, int z,
								double fx, double fy) {
		double g00 = grid[(z * period + y0) * period + x0], g10 = grid[(z * period + y0) * period + x1];
		double g01 = grid[(z * period + y1) * period + x0], g11 = grid[(z * period + y1) * period + x1];
		double a0 = g00 + (g10 - g00) * fx, a1 = g01 + (g11 - g01) * fx;
		return a0 + (a1 - a0) * fy;
	}

	/** Euclidean distance to the nearest tiled feature point. */
	private static double wor(float[] pts, int period, double x, double y, double z) {
		int xi = (int) Math.floor(x), yi = (int) Math.floor(y), zi = (int) Math.floor(z);
		// Nine exceeds any squared distance to the own cell's point (at most 3), so it is always
		// replaced.
		double m = 9;
		for (int dz = -1; dz <= 1; dz++)
			for (int dy = -1; dy <= 1; dy++)
				for (int dx = -1; dx <= 1; dx++) {
					int cx = xi + dx, cy = yi + dy, cz = zi + dz;
					// Neighbor cells wrap with floorMod, so points across the tile edge are found.
					int k = (((Math.floorMod(cz, period) * period
							+ Math.floorMod(cy, period)) * period
							+ Math.floorMod(cx, period)) * 3);
					double ex = cx + pts[k] - x, ey = cy + pts[k + 1] - y, ez = cz + pts[k + 2] - z;
					double q = ex * ex + ey * ey + ez * ez;
					if (q < m)
						m = q;
				}
		return Math.sqrt(m);
	}

	private static int byteOf(double v) {
		return (int) Math.round(Math.min(1, Math.max(0, v)) * 255);
	}

	/**
	 * Four channels in one RGBA volume. R carries four octaves of value noise, B
	 * three finer octaves of value noise, G an inverted blend of three Worley
	 * octaves, and A a single finer Worley distance.
	 */
	private static byte[] bake() {
		// Every period divides into the 64 grid as an integer frequency, so all
		// fields tile exactly.
		int[] valuePeriods = {4, 8, 16, 32}; // R
		// Tiling comes from scaling u in [0, 1) by the period, so each field repeats once across
		// 64 texels, the period-3 octaves included.
		int[] fineValuePeriods = {8, 16, 32}; // B
		int[] wordPeriods = {3, 6, 12}; // G
		float[][] valueGrids = new float[valuePeriods.length][];
		float[][] fineValueGrids = new float[fineValuePeriods.length][];
		float[][] wordGrids = new float[wordPeriods.length][];
		for (int i = 0; i < valuePeriods.length; i++)
			valueGrids[i] = lattice(valuePeriods[i], 11 + i);
		for (int i = 0; i < fineValuePeriods.length; i++)
			fineValueGrids[i] = lattice(fineValuePeriods[i], 41 + i);
		for (int i = 0; i < wordPeriods.length; i++)
			wordGrids[i] = points(wordPeriods[i], 71 + i);
		float[] wordGrid16 = points(16, 91); // A

		byte[] data = new byte[N * N * N * 4];
		int offset = 0;
		for (int z = 0; z < N; z++)
			for (int y = 0; y < N; y++)
				for (int x = 0; x < N; x++) {
					// u, v and w lie in [0, 1); x = 32 gives 0.5.
					double u = x / (double) N, v = y / (double) N, w = z / (double) N;
					// Red: four octaves of smooth value noise, halving the amplitude each octave.
					double r = 0, amp = 0.5;
					for (int i = 0; i < valuePeriods.length; i++) {
						int p = valuePeriods[i];
						r += amp * vn(valueGrids[i], p, u * p, v * p, w * p);
						amp *= 0.5;
					}
					// Blue: three finer octaves of smooth value noise.
					double b = 0;
					amp = 0.5;
					for (int i = 0; i < fineValuePeriods.length; i++) {
						int p = fineValuePeriods[i];
						b += amp * vn(fineValueGrids[i], p, u * p, v * p, w * p);
						amp *= 0.5;
					}
					// Green: three weighted octaves of Worley distance, inverted.
					double g = 1 - (0.60 * wor(wordGrids[0], 3, u * 3, v * 3, w * 3)
							+ 0.27 * wor(wordGrids[1], 6, u * 6, v * 6, w * 6)
							+ 0.13 * wor(wordGrids[2], 12, u * 12, v * 12, w * 12));
					double wa = wor(wordGrid16, 16, u * 16, v * 16, w * 16);
					// Normalize by the octave amplitude sums and stretch the contrast
					// around the middle before clamping to a byte.
					r = (r / 0.9375 - 0.5) * 1.60 + 0.5;
					b = (b / 0.875 - 0.5) * 1.60 + 0.5;
					// Worley weights sum to 1; g = 0.5 becomes 0.4725.
					g = (g - 0.15) * 1.35;
					data[offset++] = (byte) byteOf(r);
					data[offset++] = (byte) byteOf(g);
					data[offset++] = (byte) byteOf(b);
					data[offset++] = (byte) byteOf(Math.min(1, wa));
				}
		return data;
	}
}
