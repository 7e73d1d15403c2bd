package net.mcreator.bleachcraft.client.travel;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

/**
 * The travel screens' dynamic textures: each canvas is painted in software and held as a
 * {@link DynamicTexture}, then simply drawn; it is repainted and re-uploaded only when its key
 * changes.
 */
final class TravelTextures implements AutoCloseable {
	private final String owner;
	private final Map<String, Entry> entries = new HashMap<>();

	private static final class Entry {
		final Identifier id;
		NativeImage image;
		DynamicTexture texture;
		Object key;
		int w, h;

		Entry(Identifier id) {
			this.id = id;
		}
	}

	/** @param owner part of the texture ids, keeps the registrations of different screens apart. */
	TravelTextures(String owner) {
		this.owner = owner;
	}

	/**
	 * Draws texture {@code name}, repainting via {@code paint} only when {@code key} changes.
	 *
	 * @param texel pixels per canvas texel
	 */
	void draw(GuiGraphicsExtractor graphics, String name, Object key, Supplier<TravelPie.Canvas> paint, float x, float y, float texel, float alpha) {

		// Names are turned into valid id paths: every character outside a-z, 0-9 and _ becomes _.
		Entry e = entries.computeIfAbsent(name, n -> new Entry(Identifier.fromNamespaceAndPath("bleachcraft", "dynamic/travel_" + owner + "_" + n.replaceAll(
				"[^a-z0-9_]", "_"))));
		// Repaints on the first use, after a failed paint, or when the key changes; otherwise the
		// uploaded texture is reused.
		if (e.texture == null || !key.equals(e.key)) {
			TravelPie.Canvas c = paint.get();
			try {
				// A new image and registration are needed only when the canvas size changes;
				// same-size repaints reuse the image.
				if (e.texture == null || e.w != c.w || e.h != c.h) {
					release(e);
					e.image = new NativeImage(c.w, c.h, true);
					e.texture = new DynamicTexture(() -> "BleachCraft travel " + name, e.image);
					Minecraft.getInstance().getTextureManager().register(e.id, e.texture);
					e.w = c.w;
					e.h = c.h;
				}
				for (int yy = 0; yy < c.h; yy++) {
					for (int xx = 0; xx < c.w; xx++) {
						// Canvas pixels are row-major: index y*w+x.
						e.image.setPixel(xx, yy, c.argb[yy * c.w + xx]);
					}
				}
				e.texture.upload();
				// The key is stored only after a successful upload, so a failure repaints next
				// frame.
				e.key = key;
			} catch (RuntimeException exception) {
				BleachcraftMod.LOGGER.warn("Could not draw the travel texture {}", name, exception);
				// After a failure nothing is drawn this frame and the entry is left empty.
				release(e);
				return;
			}
		}
		int a = Math.round(Math.max(0.0f, Math.min(1.0f, alpha)) * 255f);
		// Fully transparent draws are skipped.
		if (a <= 0)
			return;
		int w = Math.round(e.w * texel), h = Math.round(e.h * texel);
		graphics.blit(RenderPipelines.GUI_TEXTURED, e.id, Math.round(x), Math.round(y), 0, 0, w, h, e.w, e.h, e.w, e.h, a << 24
				| 0xFFFFFF);
	}

	private static void release(Entry e) {
		if (e.texture != null) {
			// Only registered textures are released from the texture manager.
			Minecraft.getInstance().getTextureManager().release(e.id);
		}
		e.texture = null;
		e.image = null;
		e.key = null;
	}

	@Override
	public void close() {
		for (Entry e : entries.values())
			release(e);
		entries.clear();
	}

	/** Emblem canvases by kind, each read once. */
	private static final Map<String, TravelPie.Canvas> EMBLEMS = new HashMap<>();

	/**
	 * Reads a travel emblem png as a software canvas; a missing or unreadable one becomes a blank
	 * 1x1 canvas.
	 */
	static TravelPie.Canvas emblem(String kind) {
		TravelPie.Canvas kept = EMBLEMS.get(kind);
		if (kept != null)
			return kept;
		TravelPie.Canvas c = null;
		Identifier id = Identifier.fromNamespaceAndPath("bleachcraft", "textures/gui/travel/emblem_" + kind + ".png");
		try {
			Optional<Resource> resource = Minecraft.getInstance()
					.getResourceManager()
					.getResource(id);
			if (resource.isPresent()) {
				try (InputStream in = resource.get().open(); NativeImage image = NativeImage.read(in)) {
					c = new TravelPie.Canvas(image.getWidth(), image.getHeight());
					for (int y = 0; y < c.h; y++) {
						for (int x = 0; x < c.w; x++) {
							c.argb[y * c.w + x] = image.getPixel(x, y);
						}
					}
				}
			}
		} catch (Exception exception) {
			BleachcraftMod.LOGGER.warn("Could not read the travel emblem {}.", id, exception);
		}
		// A failed or missing read is also cached, so it is tried and logged only once per kind.
		if (c == null) {
			c = new TravelPie.Canvas(1, 1);
		}
		EMBLEMS.put(kind, c);
		return c;
	}
}
