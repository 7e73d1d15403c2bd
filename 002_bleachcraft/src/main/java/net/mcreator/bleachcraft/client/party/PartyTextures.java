/*
 * Keeps one texture per name. draw finds or makes the entry, repaints it from the supplier when it
 * has no texture or the key differs, makes a new image and texture only when the size changes,
 * then blits it with an alpha tint; close releases every registration.
 */
package net.mcreator.bleachcraft.client.party;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * A keyed cache of small in-memory GUI textures. Each texture is repainted only when its key
 * changes, and recreated when its size changes.
 */
final class PartyTextures implements AutoCloseable {
	private static final class Entry {
		final Identifier id;
		NativeImage image;
		DynamicTexture texture;
		Object key;
		int w;
		int h;

		Entry(Identifier id) {
			this.id = id;
		}
	}

	private final Map<String, Entry> entries = new HashMap<>();

	/** Draws {@code name}'s texture at (x, y) scaled by {@code texel}, rebuilding it when stale. */
	void draw(GuiGraphicsExtractor graphics, String name, Object key, Supplier<PartyArt.Tex> paint, int x, int y,
			double texel, double alpha) {
		// Any character outside a-z, 0-9 and underscore becomes an underscore, so "Leader-1" gives
		// the path party__eader_1.
		Entry e = entries.computeIfAbsent(name,
				n -> new Entry(Identifier.fromNamespaceAndPath("bleachcraft", "dynamic/party_" + n.replaceAll("[^a-z0-9_]", "_"))));
		// key must be non-null. An entry without a texture is repainted even when its key matches.
		if (e.texture == null || !key.equals(e.key)) {
			PartyArt.Tex c = paint.get();
			try {
				if (e.texture == null || e.w != c.w || e.h != c.h) {
					release(e);
					e.image = new NativeImage(c.w, c.h, true);
					e.texture = new DynamicTexture(() -> "BleachCraft party " + name, e.image);
					Minecraft.getInstance().getTextureManager().register(e.id, e.texture);
					e.w = c.w;
					e.h = c.h;
				}
				// argb is row-major: pixel (xx, yy) is at yy * w + xx, so it needs w * h values.
				for (int yy = 0; yy < c.h; yy++)
					for (int xx = 0; xx < c.w; xx++)
						e.image.setPixel(xx, yy, c.argb[yy * c.w + xx]);
				e.texture.upload();
				e.key = key;
			} catch (RuntimeException exception) {
				BleachcraftMod.LOGGER.warn("Could not draw the party texture {}", name, exception);
				// A failed build leaves the entry without a texture, so the next draw tries again.
				release(e);
				return;
			}
		}
		// Alpha is clamped to 0..1 and scaled, so 0.5 gives 128. Zero skips the blit.
		int a = (int) Math.round(Math.max(0, Math.min(1, alpha)) * 255);
		if (a <= 0)
			return;
		// texel scales the drawn size: 16 pixels at 1.5 draw 24 wide.
		int w = (int) Math.round(e.w * texel);
		int h = (int) Math.round(e.h * texel);
		graphics.blit(RenderPipelines.GUI_TEXTURED, e.id, x, y, 0.0F, 0.0F, w, h, e.w, e.h, e.w, e.h, (a << 24) | 0xFFFFFF);
	}

	private static void release(Entry e) {
		if (e.texture != null) {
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
}
