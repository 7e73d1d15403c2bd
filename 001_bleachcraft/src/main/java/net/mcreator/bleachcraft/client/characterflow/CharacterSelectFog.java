package net.mcreator.bleachcraft.client.characterflow;

import com.mojang.blaze3d.platform.NativeImage;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

/**
 * Reiatsu fog drifting over the lit side of the selector.
 *
 * <p>Unlike the panels, this one must keep moving, so it is not baked once: it re-renders a
 * noise field into a small texture on a fixed clock and redraws it at full scale each frame.
 * The field is tile-able — value noise wrapped on the texture grid — so the drift never
 * visibly seams.</p>
 *
 * <p>With a layout it is clipped to the side right of the dividing line and dimmed by the
 * wing's shadow.</p>
 */
public final class CharacterSelectFog implements AutoCloseable {
	/**
	 * The field is 256 by 256. BASE_PERIOD 4 and its doublings up to 32 all divide it, so every
	 * octave wraps exactly at the tile edge.
	 */
	private static final int FIELD = 256;
	/** Base tile period; each finer octave doubles it. */
	private static final int BASE_PERIOD = 4;
	/** The haze is drawn in this many discrete bands so it reads as ink laid on paper. */
	private static final int LEVELS = 7;

	/** Pale blue-white tint of the haze. */
	private static final int[] TINT = { 0xd8, 0xe2, 0xf2 };
	/** Peak alpha of the densest haze, before the per-pixel coverage gate. */
	private static final float PEAK_ALPHA = 92f;
	/** Overall opacity of the layer. */
	private static final float LAYER_OPACITY = 0.9f;
	/** Field density at which the haze starts. Lower = denser. */
	private static final float COVERAGE_CUT = 0.532f;

	/** Re-render interval, about 30 Hz. */
	private static final long FRAME_NANOS = 33_333_333L;

	/**
	 * The noise field is identical for every fog texture, so it is built once and shared rather
	 * than rebuilt per instance.
	 */
	private static float[] sharedField;

	private final TextureManager textures;
	private final Identifier id;
	private final DynamicTexture texture;
	private final int width;
	private final int height;
	/** Texels per GUI pixel the texture was sized for, so time-windows map to real speed. */
	private final int unit;
	/** Time of the last redraw; 0 until the first, so the first call always draws. */
	private long lastFrame;

	private CharacterSelectFog(TextureManager textures, int width, int height, String idName, int unit) {
		this.textures = textures;
		this.width = width;
		this.height = height;
		this.unit = unit;
		id = Identifier.fromNamespaceAndPath("bleachcraft", "dynamic/" + idName);
		// The image is created with its buffer cleared and then filled by draw() on the first
		// advance, since lastFrame starts at 0.
		texture = new DynamicTexture(() -> "BleachCraft select fog", new NativeImage(width, height, true));
		textures.register(id, texture);
	}

	static CharacterSelectFog ensure(CharacterSelectFog existing, CharacterSelectLayout layout) {
		// FOG_PIXEL is 6, so a 320 by 180 layout at unit 2 gives ceilDiv(640, 6) = 107 by 60
		// texels.
		int pixel = CharacterSelectLayout.FOG_PIXEL; // the field is a blur — render it small
		int unit = CharacterSelectArt.unit();
		int width = Math.max(8, Math.ceilDiv(layout.width() * unit, pixel));
		int height = Math.max(8, Math.ceilDiv(layout.height() * unit, pixel));
		if (existing != null && existing.width == width && existing.height == height && existing.unit == unit)
			return existing;
		if (existing != null)
			existing.close();
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null)
			return null;
		try {
			return new CharacterSelectFog(minecraft.getTextureManager(), width, height, "select_fog", unit);
		} catch (RuntimeException exception) {
			BleachcraftMod.LOGGER.warn("Could not create the character select fog texture.", exception);
			return null;
		}
	}

	/**
	 * The wrapped noise + motion path for any other screen that wants to drift the same
	 * reiatsu, sized from real pixels.
	 */
	public static CharacterSelectFog ensureOpen(CharacterSelectFog existing, int realWidth,
			int realHeight, String idName) {
		int pixel = CharacterSelectLayout.FOG_PIXEL;
		int width = Math.max(8, Math.ceilDiv(Math.max(1, realWidth), pixel));
		int height = Math.max(8, Math.ceilDiv(Math.max(1, realHeight), pixel));
		// The unit is not compared because open fog is always built with a unit of 1.
		if (existing != null && existing.width == width && existing.height == height)
			return existing;
		if (existing != null)
			existing.close();
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null)
			return null;
		try {
			return new CharacterSelectFog(minecraft.getTextureManager(), width, height, idName, 1);
		} catch (RuntimeException exception) {
			BleachcraftMod.LOGGER.warn("Could not create the {} texture.", idName, exception);
			return null;
		}
	}

	/**
	 * Redraws the fog for another screen without the selector's wing clipping, keeping the same
	 * look and throttle as the in-game flow.
	 */
	public void advanceOpen(long nowNanos, float seconds) {
		// This throttles to about 30 redraws a second. A nanoTime of exactly 0 would also count as
		// never drawn.
		if (lastFrame != 0L && nowNanos - lastFrame < FRAME_NANOS)
			return;
		lastFrame = nowNanos;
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

	/** Texels per GUI pixel — the scale a motion measured in GUI pixels must convert by. */
	int unit() {
		return unit;
	}

	/** Redraws the field at most once per {@link #FRAME_NANOS}. */
	void advance(CharacterSelectLayout layout, long nowNanos, float seconds) {
		if (lastFrame != 0L && nowNanos - lastFrame < FRAME_NANOS)
			return;
		lastFrame = nowNanos;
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
		// Drift: the field scrolls in u (and a touch in v), wrapping so the loop is invisible.
		float driftX = seconds * 0.032f;
		float driftY = seconds * 0.012f;
		// Each texel is this many layout px, so motion is measured in layout px (zoom-invariant).
		float pixel = CharacterSelectLayout.FOG_PIXEL / (float) unit;

		for (int y = 0; y < height; y++) {
			float v = y / (float) height;
			// Three wrapped octaves: a large wash, a mid eddy, a fine wisp, each drifting at its
			// own constant speed.
			float largeV = v * 0.72f + driftY;
			float midV = v * 1.40f + driftY * 1.9f;
			float fineV = v * 2.60f - driftX * 0.7f;
			float layoutY = y * pixel;
			float edgeX = layout == null ? Float.MAX_VALUE : layout.cutX(layoutY);
			for (int x = 0; x < width; x++) {
				float layoutX = x * pixel;
				// Confine to the side right of the dividing line.
				float inside = layout == null ? 1f : CharacterSelectRamps.clamp01((edgeX - layoutX) / pixel);
				if (inside <= 0f) {
					image.setPixel(x, y, 0);
					continue;
				}
				float u = x / (float) this.width;
				float largeU = u + driftX;
				float midU = u * 1.9f - driftX * 1.5f;
				float fineU = u * 3.4f + driftY * 2.4f;
				// 50/32/18 large:mid:fine.
				float density = sample(field, largeU, largeV) * 0.50f
						+ sample(field, midU, midV) * 0.32f
						+ sample(field, fineU, fineV) * 0.18f;
				// Only density above the cut shows, stepped into LEVELS bands.
				float coverage = (density - COVERAGE_CUT) * 3.6f;
				if (coverage <= 0f) {
					image.setPixel(x, y, 0);
					continue;
				}
				// Any visible texel gets at least level 1, so the thinnest haze is 1/7 of the peak
				// rather than vanishing.
				int level = Math.min(LEVELS, 1 + (int) Math.floor(coverage * LEVELS));
				// Dim the haze under the wing's shadow.
				float lit = layout == null ? 1f
						: 1f - CharacterSelectArt.shadowAt(layout, layoutX, layoutY)
								* 0.72f;
				// At the top level with full light, the alpha is 92 * 0.9 = 82.8, which rounds to
				// 83, so the haze never exceeds about a third opacity.
				int alpha = Math.round((level / (float) LEVELS) * PEAK_ALPHA * LAYER_OPACITY * lit * inside);
				image.setPixel(x, y, ((alpha & 0xff) << 24) | (TINT[0] << 16) | (TINT[1] << 8) | TINT[2]);
			}
		}
		// The caller uploads the texture.
	}

	/** Wrapped nearest sample: coordinates wrap across the field, matching the noise tile. */
	private float sample(float[] field, float u, float v) {
		// floorMod keeps negative drifted coordinates in range, so the scrolling wraps instead of
		// indexing out of bounds.
		int x = Math.floorMod((int) Math.floor(u * FIELD), FIELD);
		int y = Math.floorMod((int) Math.floor(v * FIELD), FIELD);
		return field[y * FIELD + x];
	}

	/** Tile-able value noise in 0..1, built once. Sums octaves that each wrap on their own grid. */
	private static synchronized float[] field() {
		if (sharedField != null)
			return sharedField;
		float[] field = new float[FIELD * FIELD];
		for (int y = 0; y < FIELD; y++)
			for (int x = 0; x < FIELD; x++) {
				float u = x / (float) FIELD;
				float v = y / (float) FIELD;
				// Four octaves, amplitudes 0.46/0.28/0.16/0.10.
				field[y * FIELD + x] = periodicNoise(u * BASE_PERIOD, v * BASE_PERIOD, BASE_PERIOD) * 0.46f
						+ periodicNoise(u * BASE_PERIOD * 2f, v * BASE_PERIOD * 2f, BASE_PERIOD * 2) * 0.28f
						+ periodicNoise(u * BASE_PERIOD * 4f, v * BASE_PERIOD * 4f, BASE_PERIOD * 4) * 0.16f
						+ periodicNoise(u * BASE_PERIOD * 8f, v * BASE_PERIOD * 8f, BASE_PERIOD * 8) * 0.10f;
			}
		sharedField = field;
		return field;
	}

	/** Smoothstep-interpolated value noise that wraps on a {@code period}-cell grid. */
	private static float periodicNoise(float x, float y, int period) {
		int cellX = (int) Math.floor(x);
		int cellY = (int) Math.floor(y);
		float fracX = x - cellX;
		float fracY = y - cellY;
		// smoothstep so the grid cells do not show as hard facets.
		float easeX = fracX * fracX * (3f - 2f * fracX);
		float easeY = fracY * fracY * (3f - 2f * fracY);
		int x0 = Math.floorMod(cellX, period);
		int y0 = Math.floorMod(cellY, period);
		// The neighbour index wraps to cell 0 at the last cell, which makes the noise tile
		// seamlessly.
		int x1 = (x0 + 1) % period;
		int y1 = (y0 + 1) % period;
		float top = hash(x0, y0) * (1f - easeX) * (1f - easeY) + hash(x1, y0) * easeX * (1f - easeY);
		return top + hash(x0, y1) * (1f - easeX) * easeY + hash(x1, y1) * easeX * easeY;
	}

	private static float hash(int x, int y) {
		// This is a sine-based pseudo-random hash whose fractional part gives a stable 0..1 value
		// per lattice point.
		double value = Math.sin(x * 127.1 + y * 311.7) * 43758.5453;
		return (float) (value - Math.floor(value));
	}

	@Override
	public void close() {
		textures.release(id);
	}
}
