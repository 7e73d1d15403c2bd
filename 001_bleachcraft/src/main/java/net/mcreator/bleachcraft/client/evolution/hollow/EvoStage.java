package net.mcreator.bleachcraft.client.evolution.hollow;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectFog;
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectRamps;
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.mcreator.bleachcraft.client.clanroll.Texels;
import net.mcreator.bleachcraft.client.hud.BleachHudPipelines;
import net.mcreator.bleachcraft.client.racepick.RacePieces;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

/**
 * The shared canvas for the hollow evolution screens: the two pixel
 * canvases, the queued text and the textures every stage paints and reuses.
 *
 * <p>Text never lands on a canvas. It is queued as the field is drawn and
 * flushed at full GUI resolution once the matching canvas is down. The queue
 * is split into text under the front canvas and text over it.
 */
public final class EvoStage implements AutoCloseable {
	// --- measured each frame ----------------------------------------------------
	public int width;
	public int height;
	public float guiScale;
	public int t1;
	public int t2;
	public int t3;
	public int cols;
	public int rows;
	public Font font;

	public final PixelCanvas back;
	public final PixelCanvas front;

	private final List<Text> under = new ArrayList<>();
	private final List<Text> over = new ArrayList<>();

	/** The screen this stage belongs to, for unique texture ids. */
	private final String name;

	public EvoStage(String name) {
		this.name = name;
		this.back = new PixelCanvas(name + "_back");
		this.front = new PixelCanvas(name + "_front");
	}

	/** Measure the viewport; call once at the top of every frame. */
	public void begin(Minecraft mc) {
		this.width = Math.max(1, mc.getWindow().getWidth());
		this.height = Math.max(1, mc.getWindow().getHeight());
		this.guiScale = Math.max(1, (float) mc.getWindow().getGuiScale());
		// t1 is the size of one canvas texel in screen pixels, aiming for about 360 rows; a
		// 1080-pixel window gives t1 = 3, and any height below 540 gives 1.
		this.t1 = Math.max(1, Math.round(height / 360.0f));
		this.t2 = Math.max(1, Math.round(height / 540.0f));
		this.t3 = Math.max(1, Math.round(height / 1080.0f));
		// Rounding up makes the canvas cover the whole window, even when the size is not a
		// multiple of t1.
		this.cols = Math.ceilDiv(width, t1);
		this.rows = Math.ceilDiv(height, t1);
		this.font = mc.font;
		back.begin(cols, rows);
		front.begin(cols, rows);
		// The text queues are refilled every frame, so text from the last frame never persists.
		under.clear();
		over.clear();
	}

	/** True when the panorama speed is zero or less, so animations should hold still. */
	public static boolean still() {
		Minecraft mc = Minecraft.getInstance();
		return mc != null && mc.options.panoramaSpeed().get() <= 0.0;
	}

	/** GUI pixels (resolution dependent) to canvas texels. */
	public double texel(double gui) {
		// For example, with guiScale 2 and t1 3, 30 GUI pixels equal 20 texels.
		return gui * guiScale / t1;
	}

	/** Canvas texels back to GUI pixels. */
	public int gui(double texel) {
		return (int) Math.round(texel * t1 / guiScale);
	}

	// --- crisp text -------------------------------------------------------------

	private record Text(String value, double x, double y, int size, int[] colour, double alpha, double tracking,
			int align, int[] clip) {
	}

	/** Measure a string in canvas texels. */
	public double textWidth(String value, int size, double tracking) {
		return CharacterSelectType.width(font, value, size, (float) (tracking * size)) / (double) t1;
	}

	/** One line's height in canvas texels, gap included. */
	public int lineH(int size) {
		// The height is the 8-pixel glyph height in texels, plus a gap of about half a glyph that
		// is never under 2 texels.
		return (int) Math.ceil(8.0 * size / t1) + Math.max(2, (int) Math.round((double) size / t1 * 4.0));
	}

	public List<String> wrap(String text, double maxW, int size, double tracking) {
		return wrap(text, maxW, size, tracking, true);
	}

	/** Word-wrap to the given width, joining words with single spaces. */
	public List<String> wrap(String text, double maxW, int size, double tracking, boolean caps) {
		List<String> lines = new ArrayList<>();
		if (text == null || text.isBlank())
			return lines;
		String value = caps ? text.toUpperCase(Locale.ROOT) : text;
		StringBuilder line = new StringBuilder();
		for (String word : value.trim().split("\\s+")) {
			String candidate = line.isEmpty() ? word : line + " " + word;
			// A word is never split; a single word wider than maxW gets a line of its own.
			if (!line.isEmpty() && textWidth(candidate, size, tracking) > maxW) {
				lines.add(line.toString());
				line.setLength(0);
				line.append(word);
			} else {
				line.setLength(0);
				line.append(candidate);
			}
		}
		if (!line.isEmpty())
			lines.add(line.toString());
		return lines;
	}

	/**
	 * Queue one string of crisp text, positioned in canvas texels.
	 *
	 * @param align 0 centred on x, <0 start at x, >0 end at x
	 * @param upper draw the string in upper case
	 * @param top   queue the text over the front canvas rather than under it
	 * @return the string's width in canvas texels
	 */
	public double text(String value, double x, double y, int size, int[] colour,
			double alpha, double tracking, int align, boolean upper, boolean top) {
		return text(value, x, y, size, colour, alpha, tracking, align, upper, top, null);
	}

	public double text(String value, double x, double y, int size, int[] colour,
			double alpha, double tracking, int align, boolean upper, boolean top, int[] clip) {
		if (value == null || value.isEmpty())
			return 0;
		String text = upper ? value.toUpperCase(Locale.ROOT) : value;
		double advance = textWidth(text, size, tracking);
		// The queued x is always the left edge; align is kept only for the record.
		double left = align == 0 ? x - advance / 2.0 : (align > 0 ? x - advance : x);
		// Nearly invisible text is measured but not queued
		if (alpha * 255.0 >= 4.0)
			(top ? over : under).add(new Text(text, left, y, size, colour, alpha, tracking, align, clip));
		return advance;
	}

	/** Left-aligned, upper-case text at full opacity, queued under the front canvas. */
	public double text(String value, double x, double y, int size, int[] colour) {
		return text(value, x, y, size, colour, 1.0, 1.0, -1, true, false);
	}

	private void flush(GuiGraphicsExtractor g, List<Text> texts, float x0, float y0) {
		for (Text text : texts) {
			// Snap the glyph cell to a whole pixel relative to the line's top
			float top = (float) (text.y() * t1) + y0;
			// The glyph cell is 12*size tall with its baseline at 8*size; rounding the baseline,
			// not the top, keeps glyphs of every size on whole pixels.
			float cell = Math.round(top + 8 * text.size()) - 12 * text.size();
			int colour = EvoArt.argb(text.colour(), text.alpha());
			if (text.clip() != null)
				g.enableScissor(text.clip()[0], text.clip()[1], text.clip()[2], text.clip()[3]);
			CharacterSelectType.draw(g, font, text.value(),
					Math.round(text.x() * t1 + x0), cell,
					text.size(), (float) (text.tracking() * text.size()), colour);
			if (text.clip() != null)
				g.disableScissor();
		}
	}

	/**
	 * Draw a keycap sized to its label, with the label centred in it.
	 * Returns the x just past the cap, so a glyph can sit beside it.
	 */
	public int keyCap(PixelCanvas face, String key, int x, int y, boolean lit, boolean label, double alpha) {
		// The keycap text scale follows the texel size; with t1 = 3 the scale is 1, and with t1 =
		// 5 it is 2.
		int scale = Math.max(1, Math.round(t1 / 2.5f));
		int pitch = keyCapWidth(key);
		int h = 9;
		var cap = EvoArt.cached("cap|" + pitch + "|" + lit,
				() -> RacePieces.keyCap(pitch, h, lit));
		face.put(cap, x, y, alpha);
		// Centre the label's glyph height vertically in the cap
		int glyphPx = 8 * scale;
		// This converts the glyph height to texels so the label sits centred in the 9-texel cap.
		text(key, x + pitch / 2.0, y + (h - (double) glyphPx / t1) / 2.0, scale,
				lit ? EvoArt.INK : EvoArt.OFFWHITE, alpha, 1.0, 0, true, label);
		return x + pitch;
	}

	/** A keycap's width for a label, without drawing it. */
	public int keyCapWidth(String key) {
		int scale = Math.max(1, Math.round(t1 / 2.5f));
		// The extra 6 texels add padding around the label, and the width is also the cap's cache
		// key.
		return (int) Math.ceil(textWidth(key.toUpperCase(Locale.ROOT), scale, 1.0)) + 6;
	}

	// --- the line-art ---------------------------------------------------------

	/**
	 * Paint the background: a ramp field, drifting fog and a vignette. Drawn
	 * before the canvases, so everything sketched sits over it.
	 */
	public void ground(GuiGraphicsExtractor g) {
		// The field and vignette are painted at a fifth of the window and stretched, with at least
		// 8 texels per side; both are cached by size.
		int tw = Math.max(8, Math.round(width / 5.0f));
		int th = Math.max(8, Math.round(height / 5.0f));
		String key = tw + "x" + th;
		Tex dust = texture("field", key, () -> {
			NativeImage image = new NativeImage(tw, th, true);
			for (int y = 0; y < th; y++) {
				for (int x = 0; x < tw; x++) {
					var argb = CharacterSelectRamps.pick(CharacterSelectRamps.WING,
							CharacterSelectRamps.linearPosition(x, y, tw, th, 118f), 0.90f, x, y);
					image.setPixel(x, y, CharacterSelectRamps.argb(argb));
				}
			}
			return image;
		});
		// If the field cannot be painted, it falls back to a flat dark fill so the screen is never
		// left undrawn.
		if (dust != null)
			stretch(g, dust);
		else
			g.fill(0, 0, width, height, 0xff0b0d14);

		// Drifting fog, blitted additively at six times scale and advanced by
		// the panorama speed; the vignette below paints over it.
		long now = System.nanoTime();
		// The first frame advances nothing, and a long pause is capped at one second so the fog
		// cannot jump.
		float dt = lastNanos == 0L ? 0f : Math.min(1f, (now - lastNanos) / 1_000_000_000f);
		lastNanos = now;
		Minecraft driveMc = Minecraft.getInstance();
		double panoramaSpeed = driveMc == null ? 1.0 : driveMc.options.panoramaSpeed().get();
		// A negative panorama speed freezes the fog instead of running it backwards.
		fogTime += dt * (float) Math.max(0.0, panoramaSpeed);
		// The fog is reopened or resized for the current window, and may come back null; if it
		// does, the fog is skipped.
		fog = CharacterSelectFog.ensureOpen(fog, width, height, "hollow_evo_fog_" + name);
		if (fog != null) {
			fog.advanceOpen(now, fogTime);
			// The fog texture is at one sixth of the screen, so it is scaled up six times to cover
			// it.
			float scale = 6.0f;
			Matrix3x2fStack pose = g.pose();
			pose.pushMatrix();
			try {
				pose.scale(scale, scale);
				g.blit(BleachHudPipelines.GUI_TEXTURED_ADDITIVE, fog.id(),
						0, 0, 0f, 0f, fog.width(), fog.height(), fog.width(), fog.height());
			} finally {
				pose.popMatrix();
			}
		}

		// The vignette ramp is clear in the centre, with alpha rising to 170 at the edges.
		int[][] sink = CharacterSelectRamps.ramp(new int[][] {
				{ 6, 7, 10, 0 },
				{ 6, 7, 10, 0 },
				{ 6, 7, 10, 70 },
				{ 6, 7, 10, 170 }
		}, 10);
		Tex shade = texture("vignette", key, () -> {
			NativeImage image = new NativeImage(tw, th, true);
			for (int y = 0; y < th; y++) {
				for (int x = 0; x < tw; x++) {
					var argb = CharacterSelectRamps.pick(sink,
							CharacterSelectRamps.radialPosition(x, y, tw, th, 0.4f, 0.5f), 0.90f, x, y);
					image.setPixel(x, y, CharacterSelectRamps.argb(argb));
				}
			}
			return image;
		});
		if (shade != null)
			stretch(g, shade);
	}

	/** Fog clock in seconds, scaled by the panorama speed. */
	private float fogTime;

	/** The previous frame's {@link System#nanoTime()}, or 0 before the first. */
	private long lastNanos;

	/** This stage's own fog texture. */
	private CharacterSelectFog fog;

	private void stretch(GuiGraphicsExtractor g, Tex tex) {
		Matrix3x2fStack m = g.pose();
		m.pushMatrix();
		try {
			// This scales the low-resolution texture non-uniformly to fill the window exactly.
			m.scale((float) width / tex.width(), (float) height / tex.height());
			// A colour of -1 is opaque white, so the texture is drawn untinted.
			drawRegion(g, tex, 0, 0, 1, 0, 0, tex.width(), tex.height(), -1);
		} finally {
			m.popMatrix();
		}
	}

	/** Draw the back canvas and the text queued under the front one. */
	public void drawUnder(GuiGraphicsExtractor g, float x0, float y0) {
		back.draw(g, t1, x0, y0);
		flush(g, under, x0, y0);
	}

	/** Draw the front canvas and the text queued over it. */
	public void drawOver(GuiGraphicsExtractor g, float x0, float y0) {
		front.draw(g, t1, x0, y0);
		flush(g, over, x0, y0);
	}

	// --- shared textures --------------------------------------------------------

	public record Tex(Identifier id, int width, int height) {
	}

	private record Entry(Object key, Tex tex) {
	}

	private final Map<String, Entry> entries = new HashMap<>();

	/** Paint a stage texture, unless the key has not changed. */
	public Tex texture(String slot, Object key, Supplier<NativeImage> paint) {
		Entry held = entries.get(slot);
		// A matching key returns the held texture without painting; keys must implement equals by
		// value.
		if (held != null && held.key().equals(key))
			return held.tex();
		// The old texture is released before painting, so a failed paint leaves the slot empty
		// rather than stale.
		release(slot);
		NativeImage image = null;
		try {
			image = paint.get();
			if (image == null)
				return null;
			String path = ("dynamic/hollow_evolution/" + name + "/" + slot).toLowerCase(Locale.ROOT)
					.replaceAll("[^a-z0-9/._-]", "_");
			Identifier id = Identifier.fromNamespaceAndPath("bleachcraft", path);
			Tex tex = new Tex(id, image.getWidth(), image.getHeight());
			// The texture manager now owns the image; it is not closed here.
			NativeImage registered = image;
			Minecraft.getInstance().getTextureManager()
					.register(id, new DynamicTexture(() -> "BleachCraft " + slot, registered));
			entries.put(slot, new Entry(key, tex));
			return tex;
		} catch (RuntimeException e) {
			// The image is closed here only when it failed before registration.
			if (image != null)
				image.close();
			BleachcraftMod.LOGGER.warn("Could not paint the hollow evolution texture {}.", slot, e);
			return null;
		}
	}

	/** Texels-backed form of {@link #texture(String, Object, Supplier)}. */
	public Tex texture(String slot, Object key, Texels texels) {
		return texture(slot, key, () -> image(texels));
	}

	public static NativeImage image(Texels texels) {
		NativeImage image = new NativeImage(texels.cols, texels.rows, true);
		for (int y = 0; y < texels.rows; y++)
			for (int x = 0; x < texels.cols; x++)
				image.setPixel(x, y, texels.argb[y * texels.cols + x]);
		return image;
	}

	private void release(String slot) {
		Entry held = entries.remove(slot);
		if (held != null)
			Minecraft.getInstance().getTextureManager().release(held.tex().id());
	}

	/** Blit an integer region of a texture, translated and scaled on the current pose. */
	public static void drawRegion(GuiGraphicsExtractor graphics, Tex tex, float px, float py, float scale,
			int u, int v, int rw, int rh, int colour) {
		// Empty regions and fully transparent tints draw nothing.
		if (tex == null || rw <= 0 || rh <= 0 || ((colour >>> 24) & 0xff) == 0)
			return;
		Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		try {
			pose.translate(px, py);
			pose.scale(scale, scale);
			graphics.blit(RenderPipelines.GUI_TEXTURED, tex.id(), 0, 0, u, v, rw, rh,
					rw, rh, tex.width(), tex.height(), colour);
		} finally {
			pose.popMatrix();
		}
	}

	/**
	 * One frame of the animated Arrancar seal, tinted with the given colour;
	 * bright texels use a lightened form of it.
	 */
	public Tex seal(String treeId, int frameIndex, int[] argb) {
		loadSeal();
		if (sealFrames == null)
			return null;
		// floorMod keeps negative or overflowing frame counters within the sheet, so frame -1
		// becomes the last frame.
		int index = Math.floorMod(frameIndex, sealFrames.length);
		int[] lit = EvoArt.mix(argb, EvoArt.WHITE, 0.45);
		// The key pairs the tree with the frame, so the seal slot is repainted whenever either one
		// changes; a new tint with the same tree and frame reuses the old image.
		return texture("seal", treeId + "|" + index, () -> {
			byte[] values = sealFrames[index];
			NativeImage image = new NativeImage(sealSize, sealSize, true);
			for (int y = 0; y < sealSize; y++) {
				for (int x = 0; x < sealSize; x++) {
					int texel = values[y * sealSize + x] & 0xff;
					// The stored 7 bits hold half the alpha, so doubling restores it; the low bit
					// is lost, so the largest alpha is 254.
					int alpha = (texel & 0x7f) << 1;
					// Fully transparent texels are skipped, which relies on the new image starting
					// cleared.
					if (alpha == 0)
						continue;
					// The eighth bit marks a bright texel, which takes the lightened tint.
					int[] colour = (texel & 0x80) != 0 ? lit : argb;
					image.setPixel(x, y, (alpha << 24) | (colour[0] << 16) | (colour[1] << 8) | colour[2]);
				}
			}
			return image;
		});
	}

	/** Each frame of the sheet, one byte a texel: half the alpha in 7 bits, bright in the eighth. */
	private static byte[][] sealFrames;

	private static int sealSize;

	private static boolean sealTried;

	private static void loadSeal() {
		if (sealTried)
			return;
		// Set before loading, so a failed read is never retried and sealFrames stays null for the
		// rest of the session.
		sealTried = true;
		// Sheet geometry comes from the catalogue, with these as defaults
		int size = 236;
		int frames = 60;
		int columns = 8;
		Minecraft mc = Minecraft.getInstance();
		try (Reader reader = new InputStreamReader(mc.getResourceManager()
				.open(Identifier.fromNamespaceAndPath("bleachcraft", "skill_tree/catalog.json")), StandardCharsets.UTF_8)) {
			JsonObject seal = JsonParser.parseReader(reader).getAsJsonObject()
					.getAsJsonObject("seals").getAsJsonObject("arrancar");
			// If any field is missing, the defaults stay and the sheet is still read with them.
			size = seal.get("size").getAsInt();
			frames = seal.get("frames").getAsInt();
			columns = seal.get("columns").getAsInt();
		} catch (Exception e) {
			BleachcraftMod.LOGGER.debug("Using the default Arrancar seal sheet layout.", e);
		}
		try (InputStream in = mc.getResourceManager().open(Identifier
				.fromNamespaceAndPath("bleachcraft", "textures/gui/skill_tree/seals/arrancar.png"));
				NativeImage image = NativeImage.read(in)) {
			byte[][] out = new byte[frames][];
			for (int f = 0; f < frames; f++) {
				// Frames are laid out row by row, columns wide; with the defaults, frame 9 starts
				// at (236, 236).
				int ox = (f % columns) * size;
				int oy = (f / columns) * size;
				byte[] values = new byte[size * size];
				for (int y = 0; y < size; y++) {
					for (int x = 0; x < size; x++) {
						int argb = image.getPixel(ox + x, oy + y);
						int alpha = (argb >>> 24) & 0xff;
						// A zero byte already decodes as transparent, so these texels are left at
						// their default.
						if (alpha == 0)
							continue;
						boolean light = ((argb >> 16) & 0xff) > 127;
						// Alpha is halved to fit in 7 bits; the top bit records whether red is
						// above 127, and the sheet's other channels are ignored.
						values[y * size + x] = (byte) (Math.min(127, alpha >> 1) | (light ? 0x80 : 0));
					}
				}
				out[f] = values;
			}
			sealFrames = out;
			sealSize = size;
		} catch (Exception e) {
			BleachcraftMod.LOGGER.warn("Could not read the Arrancar seal for the evolution screen.", e);
		}
	}

	/** A mask glyph band texture, read from its PNG. */
	public Tex band(int index) {
		return texture("band" + index, "mask", () -> {
			try (InputStream in = Minecraft.getInstance().getResourceManager().open(
					Identifier.fromNamespaceAndPath("bleachcraft",
							"textures/gui/skill_tree/bands/mask_" + index + ".png"))) {
				return NativeImage.read(in);
			} catch (Exception e) {
				BleachcraftMod.LOGGER.warn("Could not read the mask glyph band {}.", index, e);
				return null;
			}
		});
	}

	@Override
	public void close() {
		// The keys are copied because release removes entries while the loop runs.
		for (String slot : new ArrayList<>(entries.keySet()))
			release(slot);
		back.close();
		front.close();
		if (fog != null) {
			fog.close();
			fog = null;
		}
	}
}
