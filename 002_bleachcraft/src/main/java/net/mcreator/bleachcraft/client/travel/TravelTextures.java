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
 * A map that owns the dynamic textures it paints. Each entry keeps its
 * {@link Identifier} and is keyed by a caller-chosen name and the state it was
 * painted for; nothing is repainted while that state holds. {@link #close()}
 * releases them all.
 */
public final class TravelTextures implements AutoCloseable {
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

	public TravelTextures(String owner) {
		this.owner = owner;
	}

	/**
	 * Paints the named texture for {@code key} (repainting only when the key
	 * changed) and draws it at ({@code x}, {@code y}), every source pixel scaled
	 * by {@code texel}.
	 */
	public void draw(GuiGraphicsExtractor graphics, String name, Object key, Supplier<TravelPie.Canvas> paint, float x, float y,
			float texel, float alpha) {
		// Characters outside a-z, 0-9 and underscore become underscores so the path is a valid
		// identifier; names differing only in those characters share one id.
		Entry e = entries.computeIfAbsent(name,
				n -> new Entry(Identifier.fromNamespaceAndPath("bleachcraft", "dynamic/travel_" + owner + "_" + n.replaceAll("[^a-z0-9_]", "_"))));
		// The key is compared with equals, so it must not be null; an equal key skips painting and
		// reuses the uploaded texture.
		if (e.texture == null || !key.equals(e.key)) {
			TravelPie.Canvas canvas = paint.get();
			try {
				// A same-sized canvas is painted into the existing image; only a size change
				// releases and re-registers the texture.
				if (e.texture == null || e.w != canvas.w || e.h != canvas.h) {
					release(e);
					e.image = new NativeImage(canvas.w, canvas.h, true);
					e.texture = new DynamicTexture(() -> "BleachCraft travel " + name, e.image);
					Minecraft.getInstance().getTextureManager().register(e.id, e.texture);
					e.w = canvas.w;
					e.h = canvas.h;
				}
				// Canvas pixels are row-major: at width 10, pixel (3, 2) is argb[23].
				for (int yy = 0; yy < canvas.h; yy++)
					for (int xx = 0; xx < canvas.w; xx++) {
						e.image.setPixel(xx, yy, canvas.argb[yy * canvas.w + xx]);
					}
				e.texture.upload();
				e.key = key;
			} catch (RuntimeException exception) {
				BleachcraftMod.LOGGER.warn("Could not draw the travel texture {}", name, exception);
				// Dropping the texture forces a full rebuild next call instead of drawing a
				// half-painted image.
				release(e);
				return;
			}
		}
		// Alpha is clamped to [0, 1] and scaled; 0.5 gives 128, and zero draws nothing.
		int a = Math.round(Math.max(0, Math.min(1, alpha)) * 255);
		if (a <= 0)
			return;
		// On-screen size; a 32-pixel canvas at texel 1.5 covers 48 pixels.
		int w = Math.round(e.w * texel), h = Math.round(e.h * texel);
		graphics.blit(RenderPipelines.GUI_TEXTURED, e.id, Math.round(x), Math.round(y), 0, 0, w, h, e.w, e.h, e.w, e.h,
				(a << 24) | 0xFFFFFF);
	}

	private static void release(Entry e) {
		if (e.texture != null)
			Minecraft.getInstance().getTextureManager().release(e.id);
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

	/**
	 * Shared by all instances and never cleared, so a failed read stays cached as its fallback.
	 */
	private static final Map<String, TravelPie.Canvas> EMBLEMS = new HashMap<>();

	/**
	 * A category emblem decoded from the mod's assets at full resolution, cached
	 * per kind. An emblem that cannot be read falls back to a one-pixel canvas.
	 */
	public static TravelPie.Canvas emblem(String kind) {
		TravelPie.Canvas kept = EMBLEMS.get(kind);
		if (kept != null)
			return kept;
		TravelPie.Canvas canvas = null;
		Identifier id = Identifier.fromNamespaceAndPath("bleachcraft", "textures/gui/travel/emblem_" + kind + ".png");
		try {
			Optional<Resource> r = Minecraft.getInstance().getResourceManager().getResource(id);
			if (r.isPresent())
				try (InputStream in = r.get().open(); NativeImage image = NativeImage.read(in)) {
					canvas = new TravelPie.Canvas(image.getWidth(), image.getHeight());
					for (int y = 0; y < canvas.h; y++)
						for (int x = 0; x < canvas.w; x++)
							canvas.argb[y * canvas.w + x] = image.getPixel(x, y);
				}
		} catch (Exception exception) {
			BleachcraftMod.LOGGER.warn("Could not read the travel emblem {}.", id, exception);
		}
		if (canvas == null)
			canvas = new TravelPie.Canvas(1, 1);
		EMBLEMS.put(kind, canvas);
		return canvas;
	}
}
