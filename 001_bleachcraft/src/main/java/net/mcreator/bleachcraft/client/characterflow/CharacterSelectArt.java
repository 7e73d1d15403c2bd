package net.mcreator.bleachcraft.client.characterflow;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

/**
 * Paints the character select backdrop into small dynamic textures: the hall, the wing with
 * the shadow cast from the dividing line, and the panel washes. Each is a dithered colour ramp
 * painted once and drawn nearest-neighbour, so each ramp step reads as a distinct value.
 */
final class CharacterSelectArt implements AutoCloseable {
	private static final String NAMESPACE = "bleachcraft";
	/** Depth of the shadow band along the dividing line, in ramp blocks. */
	private static final int SHADOW_BAND = 20;
	/** How soon the shadow falls off away from the line; larger is tighter right up against it. */
	private static final float SHADOW_FALLOFF = 1.7f;
	/** Deepest the shadow gets, so the wing stays legible under it. */
	private static final float SHADOW_PEAK = 0.72f;
	/** Shadow darkens in this many distinct steps, so it reads as ink laid on paper. */
	private static final int SHADOW_LEVELS = 6;
	/** Deep blue-ink the shadow is laid in, in place of straight black. */
	private static final int[] SHADOW_COLOUR = { 0x04, 0x05, 0x0e };
	/** Fixed size of the strip texture; it is stretched over the roster band and footer. */
	private static final int STRIP_WIDTH = 220;
	private static final int STRIP_HEIGHT = 14;

	private final TextureManager textures;
	private final List<Identifier> registered = new ArrayList<>();
	private final int width;
	private final int height;
	/** Art pixels per layout pixel, so display stays 1:1 at any GUI scale. */
	private final int unit;
	private final Identifier hall;
	private final Identifier wing;
	private final Identifier masthead;
	private final Identifier dossier;
	private final Identifier strip;
	private final int hallWidth;
	private final int hallHeight;
	/** Texel sizes the panel textures are painted at, so call sites can scale them. */
	private final int mastheadWidth;
	private final int mastheadHeight;
	private final int dossierWidth;
	private final int dossierHeight;

	private CharacterSelectArt(TextureManager textures, CharacterSelectLayout layout) {
		this.textures = textures;
		this.width = layout.width();
		this.height = layout.height();
		this.unit = unit();

		// The hall is painted one texel per ramp block.
		int ramp = CharacterSelectLayout.RAMP_PIXEL;
		// RAMP_PIXEL is 5, so a 320-wide layout at GUI scale 2 gives ceilDiv(640, 5) = 128 texels.
		// The floor of 8 keeps tiny windows from making a degenerate texture.
		this.hallWidth = Math.max(8, Math.ceilDiv(layout.width() * unit, ramp));
		this.hallHeight = Math.max(8, Math.ceilDiv(layout.height() * unit, ramp));
		this.hall = register("select_hall", paintHall(hallWidth, hallHeight));
		this.wing = register("select_wing", paintWing(layout, unit));
		// Masthead and dossier panels are painted one texel per ramp block too.
		this.mastheadWidth = Math.max(8, Math.round(layout.masthead().width() * unit / (float) ramp));
		this.mastheadHeight = Math.max(3, Math.round(layout.masthead().height() * unit / (float) ramp));
		this.masthead = register("select_masthead",
				paintPanel(mastheadWidth, mastheadHeight, CharacterSelectRamps.MASTHEAD, null));
		this.dossierWidth = Math.max(8, Math.round(layout.dossier().width() * unit / (float) ramp));
		this.dossierHeight = Math.max(3, Math.round(layout.dossier().height() * unit / (float) ramp));
		this.dossier = register("select_dossier", paintPanel(dossierWidth, dossierHeight,
				CharacterSelectRamps.DOSSIER, CharacterSelectRamps.DOSSIER_EDGE));
		// The strip has a fixed size and is stretched over the roster band and footer.
		this.strip = register("select_strip", paintPanel(STRIP_WIDTH, STRIP_HEIGHT, CharacterSelectRamps.STRIP, null));
	}

	/**
	 * Keeps {@code existing} if it is still the right size, builds a fresh one if not, and
	 * returns {@code null} if the textures cannot be made — callers then draw flat fills.
	 */
	static CharacterSelectArt ensure(CharacterSelectArt existing, CharacterSelectLayout layout) {
		// The cache is keyed on layout size and GUI scale. A scale change alone forces a repaint,
		// because the wing is painted in art pixels of unit size.
		if (existing != null && existing.width == layout.width() && existing.height == layout.height()
				&& existing.unit == unit())
			return existing;
		// The old textures are released before new ones are registered under the same identifiers,
		// so each name maps to one live texture.
		if (existing != null)
			existing.close();
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null)
			return null;
		try {
			return new CharacterSelectArt(minecraft.getTextureManager(), layout);
		} catch (RuntimeException exception) {
			BleachcraftMod.LOGGER.warn("Could not paint the character select background; falling back to flat fills.",
					exception);
			return null;
		}
	}

	Identifier hall() {
		return hall;
	}

	Identifier wing() {
		return wing;
	}

	/** Width of the hall texture, in texels. */
	int hallWidth() {
		return hallWidth;
	}

	int hallHeight() {
		return hallHeight;
	}

	Identifier masthead() {
		return masthead;
	}

	Identifier dossier() {
		return dossier;
	}

	Identifier strip() {
		return strip;
	}

	int width() {
		return width;
	}

	/** Art pixels per layout pixel the wing is painted at — 1:1 display at any GUI scale. */
	static int unit() {
		Minecraft minecraft = Minecraft.getInstance();
		// With no client instance, a unit of 1 keeps callers dividing by a non-zero value.
		return minecraft == null ? 1 : Math.max(1, minecraft.getWindow().getGuiScale());
	}

	/** Width of the wing texture — the full layout width, in art pixels. */
	int wingWidth() {
		return width * unit;
	}

	/** Height of the wing texture — the full layout height, in art pixels. */
	int wingHeight() {
		return height * unit;
	}

	/** Art pixels per layout pixel this art was painted at. */
	int paintedUnit() {
		return unit;
	}

	int height() {
		return height;
	}

	int mastheadWidth() {
		return mastheadWidth;
	}

	int mastheadHeight() {
		return mastheadHeight;
	}

	int dossierWidth() {
		return dossierWidth;
	}

	int dossierHeight() {
		return dossierHeight;
	}

	/**
	 * Texture size of the roster band & footer strips. Fixed regardless of screen size.
	 */
	static int stripWidth() {
		return STRIP_WIDTH;
	}

	static int stripHeight() {
		return STRIP_HEIGHT;
	}

	/**
	 * How shadowed a point is, from 0 at or right of the dividing line up to 1 against it on the
	 * left. The wing's shadow is baked from this and the fog reads it, so both share one gradient.
	 */
	static float shadowAt(CharacterSelectLayout layout, float x, float y) {
		float cut = layout.cutX(y);
		if (x >= cut)
			return 0f;
		// Fall off across the depth measured perpendicular to the leaning line.
		float lean = leanCosine(layout);
		// The band is a fixed 20 ramp blocks deep in art pixels. Dividing by the unit gives it in
		// layout pixels, e.g. 5 * 20 / 2 = 50 layout px at scale 2. It repeats SHADOW_BAND, so
		// changing that constant alone leaves this band unchanged.
		float band = CharacterSelectLayout.RAMP_PIXEL * 20f / unit();
		// The horizontal gap is multiplied by the lean cosine to give the perpendicular distance.
		// Without it, the band would look wider the more the line leans.
		float distance = (cut - x) * lean;
		if (distance > band)
			return 0f;
		// The depth is (1 - d/band)^1.7, so it is 1 at the line and 0 at the band edge. Halfway in
		// it is about 0.31, so the dark area stays tight to the line.
		float depth = (float) Math.pow(1f - distance / band, SHADOW_FALLOFF);
		return CharacterSelectRamps.clamp01(depth);
	}

	/** Cosine of the line's lean, so a distance along x becomes depth in from the edge. */
	private static float leanCosine(CharacterSelectLayout layout) {
		// run is the line's horizontal travel top to bottom in pixels. It is negative on narrow
		// layouts, where the foot is left of the edge; hypot and the cosine are unaffected by the
		// sign.
		float run = (layout.wingFoot() - layout.wingEdge()) * layout.width();
		return (float) (layout.height() / Math.hypot(run, layout.height()));
	}

	// Hall — the dark surround, a radial wash. Not cut by the line (the wing is drawn over it).
	private static NativeImage paintHall(int width, int height) {
		NativeImage image = new NativeImage(width, height, false);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				float t = CharacterSelectRamps.radialPosition(x, y, width, height, 1f, 0f);
				image.setPixel(x, y, CharacterSelectRamps.argb(
						CharacterSelectRamps.pick(CharacterSelectRamps.HALL, t, 0.75f, x, y)));
			}
		return image;
	}

	// The wing — everything left of the dividing line, with an antialiased cut edge and the
	// shadow cast from the line baked in.
	private static NativeImage paintWing(CharacterSelectLayout layout, int unit) {
		int width = layout.width() * unit;
		int height = layout.height() * unit;
		// Colour is picked once per block so each block reads as one value; coverage is per pixel.
		int block = CharacterSelectLayout.RAMP_PIXEL;
		NativeImage image = new NativeImage(width, height, true);
		for (int y = 0, rows = height; y < rows; y++) {
			// The row is snapped to its block origin so every pixel in the block samples the same
			// colour and shadow.
			int blockY = (y / block) * block;
			// Reach sub-layout precision before scaling to fine texels, avoiding coarse terraces.
			float cut = layout.cutX((float) y / unit) * unit;
			// The loop runs through the pixel the line passes into, so that partial pixel gets its
			// antialiased coverage. It is capped at the last column.
			int lastLit = Math.min(width - 1, (int) Math.ceil(cut));
			for (int x = 0, columns = lastLit; x <= columns; x++) {
				// Partial coverage at the cut edge antialiases the line.
				float coverage = CharacterSelectRamps.clamp01(cut - x);
				if (coverage <= 0f)
					continue;
				int blockX = (x / block) * block;
				int[] colour = CharacterSelectRamps.pick(CharacterSelectRamps.WING,
						CharacterSelectRamps.linearPosition(blockX, blockY, width, height, 118f),
						0.9f, blockX, blockY);
				int shaded = shade(colour, layout, blockX, blockY, unit);
				// The coverage becomes the alpha; the pixels right of the line stay fully
				// transparent from the fresh image.
				image.setPixel(x, y, (Math.round(coverage * 255f) << 24) | (shaded & 0x00ffffff));
			}
		}
		return image;
	}

	/**
	 * Darkens the wing toward the dividing line with the blue-ink shadow colour. The depth is
	 * snapped to one of {@link #SHADOW_LEVELS} steps with the screen-anchored dither, so the shadow
	 * lands as ink laid down in a few values rather than a smooth fade.
	 */
	private static int shade(int[] wing, CharacterSelectLayout layout, int blockX, int blockY, int unit) {
		int base = CharacterSelectRamps.argb(wing);
		float depth = shadowAt(layout, (float) blockX / unit, (float) blockY / unit);
		if (depth <= 0f)
			return base;
		// The depth is spread across 6 levels, and the dither threshold decides whether the
		// fractional part rounds up. For example, a depth of 0.5 gives 3.0, which is level 3 and
		// an alpha of 0.5 * 0.72 = 0.36.
		float scaled = depth * SHADOW_LEVELS;
		int level = (int) Math.floor(scaled);
		if (CharacterSelectRamps.threshold(blockX, blockY) < scaled - level)
			level++;
		if (level <= 0)
			return base;
		float alpha = Math.min(1f, level / (float) SHADOW_LEVELS) * SHADOW_PEAK;
		return blend(base, 0xff000000 | (SHADOW_COLOUR[0] << 16) | (SHADOW_COLOUR[1] << 8) | SHADOW_COLOUR[2], alpha);
	}

	// Panels — a rectangular wash, optionally with a printed line along its top edge.
	private static NativeImage paintPanel(int width, int height, int[][] stops, int[] edgeTop) {
		NativeImage image = new NativeImage(width, height, false);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				int[] colour = CharacterSelectRamps.pick(stops,
						CharacterSelectRamps.linearPosition(x, y, width, height, 90f), 0.95f, x, y);
				// A colour stop may carry a fourth alpha channel; otherwise the panel is opaque.
				int baseAlpha = colour.length > 3 ? colour[3] : 255;
				if (edgeTop != null && y == 0) {
					// The top row is the line printed along the panel edge. It keeps the panel's
					// own translucency.
					int edgeAlpha = Math.round(edgeTop[3] * (baseAlpha / 255f));
					image.setPixel(x, y, ((edgeAlpha & 0xff) << 24) | (edgeTop[0] << 16) | (edgeTop[1] << 8) | edgeTop[2]);
				} else
					image.setPixel(x, y, CharacterSelectRamps.argb(colour));
			}
		return image;
	}

	/** Mixes the colour of {@code over} into {@code under} by {@code amount}; the result is opaque. */
	private static int blend(int under, int over, float amount) {
		float weight = CharacterSelectRamps.clamp01(amount);
		int red = Math.round((under >> 16 & 0xff) * (1f - weight) + (over >> 16 & 0xff) * weight);
		int green = Math.round((under >> 8 & 0xff) * (1f - weight) + (over >> 8 & 0xff) * weight);
		int blue = Math.round((under & 0xff) * (1f - weight) + (over & 0xff) * weight);
		return 0xff000000 | (red << 16) | (green << 8) | blue;
	}

	/** Registers {@code image} as a dynamic texture and tracks it for {@link #close()}. */
	private Identifier register(String name, NativeImage image) {
		// The ids are fixed per name, so only one CharacterSelectArt may hold them at a time;
		// ensure() closes the old one first.
		Identifier id = Identifier.fromNamespaceAndPath(NAMESPACE, "dynamic/" + name);
		textures.register(id, new DynamicTexture(() -> "BleachCraft " + name, image));
		registered.add(id);
		return id;
	}

	@Override
	public void close() {
		for (Identifier id : registered)
			textures.release(id);
		registered.clear();
	}
}
