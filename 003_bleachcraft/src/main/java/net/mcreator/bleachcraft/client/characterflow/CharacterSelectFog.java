package net.mcreator.bleachcraft.client.characterflow;

import com.mojang.blaze3d.platform.NativeImage;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.menu.DeferredTextureRelease;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

/**
 * Drifting fog painted into a dynamic texture. Each texture cell covers a six-pixel block and is
 * either clear or the pale tint at one of a few stepped alpha levels. With a layout, the fog is
 * masked at the layout's cut line and dimmed where the layout is shaded.
 */
public final class CharacterSelectFog implements AutoCloseable {
	/** Side length of the square, tiling noise field. */
	private static final int FIELD = 256;
	/**
	 * Tiles per field side for the coarsest octave; each finer octave doubles it, so every octave
	 * wraps at the field edge.
	 */
	private static final int BASE_PERIOD = 4;
	/**
	 * Number of stepped alpha levels; density is quantised into 1..LEVELS.
	 */
	private static final int LEVELS = 7;
	/** Cool pale blue, so the fog reads as haze rather than a veil. Alpha is applied per cell. */
	private static final int[] TINT = {0xd8, 0xe2, 0xf2};
	/** Alpha of the densest fog level before opacity and shading. */
	private static final float PEAK_ALPHA = 92f;

	/** Overall opacity multiplier for the fog layer. */
	private static final float LAYER_OPACITY = 0.9f;
	/** Noise density below which a cell stays clear. */
	private static final float COVERAGE_CUT = 0.532f;
	/** Fog is redrawn at most about 30 times a second. */
	private static final long FRAME_NANOS = 33_333_333L;

	/**
	 * Built once and shared by all fog instances; field() is synchronized so it is created only
	 * once.
	 */
	private static float[] sharedField;

	private final TextureManager textures;
	private final Identifier id;
	private final DynamicTexture texture;
	private final int width;
	private final int height;
	private final int unit;
	private long lastFrame;
	/**
	 * Counter for unique texture ids; it is never reset, so a new id is never the same as one
	 * still waiting for release.
	 */
	private static long made;

	private CharacterSelectFog(TextureManager textures, int width, int height, String slug, int unit) {
		this.textures = textures;
		this.width = width;
		this.height = height;
		this.unit = unit;
		// Each texture gets a fresh id; old ones are released through DeferredTextureRelease.
		this.id = Identifier.fromNamespaceAndPath("bleachcraft", "dynamic/" + slug + "/f" + made++);
		// A new image is allocated for each size change; ensure and ensureOpen reuse it while the
		// size matches.
		this.texture = new DynamicTexture(() -> "BleachCraft select fog", new NativeImage(width, height, true));
		textures.register(this.id, this.texture);
	}

	/**
	 * Returns fog sized for the layout at the current art unit, reusing the existing texture when
	 * its size and unit still match.
	 */
	static CharacterSelectFog ensure(CharacterSelectFog existing, CharacterSelectLayout layout) {
		int pixel = 6;
		int unit = CharacterSelectArt.unit();
		// One cell per six real pixels, at least 8; for example a 100-unit-wide layout at unit 2
		// gives ceil(200/6) = 34 cells.
		int width = Math.max(8, Math.ceilDiv(layout.width() * unit, pixel));
		int height = Math.max(8, Math.ceilDiv(layout.height() * unit, pixel));
		// A change of unit alters the cell scale and the mask positions, so it forces a new
		// texture even at the same cell count.
		if (existing != null && existing.width == width && existing.height == height && existing.unit == unit) {
			return existing;
		}
		if (existing != null) {
			// The old texture is released before a new one is built, so the caller must not use
			// the old instance afterwards.
			existing.close();
		}
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null) {
			return null;
		}
		try {
			return new CharacterSelectFog(minecraft.getTextureManager(), width, height, "select_fog", unit);
		} catch (RuntimeException exception) {
			BleachcraftMod.LOGGER.warn("Could not create the character select fog texture.", exception);
			return null;
		}
	}

	/**
	 * Returns unmasked fog sized for the given real-pixel area, one texture cell per six pixels,
	 * reusing the existing texture when its size still matches.
	 */
	public static CharacterSelectFog ensureOpen(CharacterSelectFog existing, int realWidth, int realHeight,
			String slug) {
		int pixel = 6;
		int width = Math.max(8, Math.ceilDiv(Math.max(1, realWidth), pixel));
		int height = Math.max(8, Math.ceilDiv(Math.max(1, realHeight), pixel));
		if (existing != null && existing.width == width && existing.height == height) {
			return existing;
		}
		if (existing != null) {
			existing.close();
		}
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null) {
			return null;
		}
		try {
			return new CharacterSelectFog(minecraft.getTextureManager(), width, height, slug, 1);
		} catch (RuntimeException exception) {
			BleachcraftMod.LOGGER.warn("Could not create the {} texture.", slug, exception);
			return null;
		}
	}

	/** Redraws and uploads the unmasked fog, at most once per {@link #FRAME_NANOS}. */
	public void advanceOpen(long nanoTime, float seconds) {
		// A zero lastFrame means never drawn, so the first call always draws.
		if (lastFrame != 0 && nanoTime - lastFrame < FRAME_NANOS) {
			return;
		}
		lastFrame = nanoTime;
		try {
			draw(null, seconds);
			texture.upload();
		} catch (RuntimeException exception) {
			BleachcraftMod.LOGGER.warn("Could not update open fog.", exception);
		}
	}

	public Identifier id() {
		return id;
	}

	public int width() {
		return width;
	}

	public int height() {
		return height;
	}

	int unit() {
		return unit;
	}

	void advance(CharacterSelectLayout layout, long nanoTime, float seconds) {
		if (lastFrame != 0 && nanoTime - lastFrame < FRAME_NANOS) {
			return;
		}
		lastFrame = nanoTime;
		try {
			draw(layout, seconds);
			texture.upload();
		} catch (RuntimeException exception) {
			BleachcraftMod.LOGGER.warn("Could not update the character select fog.", exception);
		}
	}

	private void draw(CharacterSelectLayout layout, float seconds) {
		NativeImage image = texture.getPixels();
		float[] field = field();
		// The noise layers drift over time, mostly horizontally.
		float windX = seconds * 0.032f;
		float windY = seconds * 0.012f;
		// Cell size in layout units, so the mask and shadow lookups use the layout's coordinates.
		float cellPx = 6f / unit;
		for (int y = 0; y < height; y++) {
			float vBroad = (float) y / height;
			float vMid = vBroad * 0.72f + windY;
			float vFine = vBroad * 1.4f + windY * 1.9f;
			float vCurl = vBroad * 2.6f - windX * 0.7f;
			float screenY = y * cellPx;
			float cut = layout == null ? Float.MAX_VALUE : layout.cutX(screenY);
			for (int x = 0; x < width; x++) {
				float screenX = x * cellPx;
				// Cells crossing the layout's cut line get partial coverage instead of a hard edge.
				float alive = layout == null
						? 1f
						: CharacterSelectRamps.clamp01((cut - screenX) / cellPx);
				if (alive <= 0f) {
					image.setPixel(x, y, 0);
					continue;
				}
				float u = (float) x / width;
				float value = sample(field, u + windX, vMid) * 0.50f
						+ sample(field, u * 1.9f - windX * 1.5f, vFine) * 0.32f
						+ sample(field, u * 3.4f + windY * 2.4f, vCurl) * 0.18f;
				// Noise around 0.5 is stretched past COVERAGE_CUT; for example a value of 0.70
				// gives density 0.605, which becomes level 5.
				float density = (value - COVERAGE_CUT) * 3.6f;
				if (density <= 0f) {
					image.setPixel(x, y, 0);
					continue;
				}
				// Capped at LEVELS because density can exceed 1 near noise peaks.
				int level = Math.min(LEVELS, 1 + (int) Math.floor(density * LEVELS));
				// Thinner fog where the layout is shaded.
				float lit = layout == null
						? 1f
						: 1f - CharacterSelectArt.shadowAt(layout, screenX, screenY) * 0.72f;
				// A full cell at level 7 gets alpha round(92*0.9) = 83.
				int alpha = Math.round((float) level / LEVELS * PEAK_ALPHA * LAYER_OPACITY * lit * alive);
				image.setPixel(x, y, (alpha & 0xff) << 24
						| TINT[0] << 16 | TINT[1] << 8 | TINT[2]);
			}
		}
	}

	private float sample(float[] field, float u, float v) {
		// floorMod wraps negative and oversized coordinates, so a drifting sample never leaves the
		// array.
		int px = Math.floorMod((int) Math.floor(u * FIELD), FIELD);
		int py = Math.floorMod((int) Math.floor(v * FIELD), FIELD);
		return field[py * FIELD + px];
	}

	private static synchronized float[] field() {
		if (sharedField != null) {
			return sharedField;
		}
		float[] field = new float[FIELD * FIELD];
		for (int y = 0; y < FIELD; y++) {
			for (int x = 0; x < FIELD; x++) {
				float u = x / (float) FIELD;
				float v = y / (float) FIELD;
				// Four octaves whose weights sum to one; each wraps at a multiple of BASE_PERIOD,
				// so the whole field tiles.
				field[y * FIELD + x] = periodicNoise(u * BASE_PERIOD, v * BASE_PERIOD, BASE_PERIOD) * 0.46f
						+ periodicNoise(u * BASE_PERIOD * 2f, v * BASE_PERIOD * 2f, BASE_PERIOD * 2) * 0.28f
						+ periodicNoise(u * BASE_PERIOD * 4f, v * BASE_PERIOD * 4f, BASE_PERIOD * 4) * 0.16f
						+ periodicNoise(u * BASE_PERIOD * 8f, v * BASE_PERIOD * 8f, BASE_PERIOD * 8) * 0.10f;
			}
		}
		sharedField = field;
		return field;
	}

	/** Smoothed value noise that wraps at {@code period}, so opposite edges meet. */
	private static float periodicNoise(float x, float y, int period) {
		int ix = (int) Math.floor(x);
		int iy = (int) Math.floor(y);
		float fx = x - ix;
		float fy = y - iy;
		// Smoothstep easing hides the grid seams of plain linear interpolation.
		fx = fx * fx * (3f - 2f * fx);
		fy = fy * fy * (3f - 2f * fy);
		int x0 = Math.floorMod(ix, period);
		int y0 = Math.floorMod(iy, period);
		// Wrapping the upper corner to 0 at the period makes opposite edges meet.
		int x1 = (x0 + 1) % period;
		int y1 = (y0 + 1) % period;
		return hash(x0, y0) * (1f - fx) * (1f - fy) + hash(x1, y0) * fx * (1f - fy)
				+ hash(x0, y1) * (1f - fx) * fy + hash(x1, y1) * fx * fy;
	}

	private static float hash(int x, int y) {
		double v = Math.sin(x * 127.1d + y * 311.7d) * 43758.5453d;
		// Keeps only the fractional part, giving a pseudo-random value in [0, 1).
		return (float) (v - Math.floor(v));
	}

	@Override
	public void close() {
		// Release is deferred so a frame that still draws this id does not find it already gone.
		DeferredTextureRelease.later(id);
	}
}
