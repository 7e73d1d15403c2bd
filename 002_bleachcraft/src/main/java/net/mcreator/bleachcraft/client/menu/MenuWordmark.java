package net.mcreator.bleachcraft.client.menu;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

/**
 * The wordmark, decoded and resized for each size it is asked for.
 *
 * <p>Each pixel keeps only its alpha, over white, before the picture is resized, so the mark
 * can be tinted when drawn.</p>
 */
public final class MenuWordmark {
	/** Where the artwork lives. */
	static final Identifier SOURCE = Identifier.fromNamespaceAndPath("bleachcraft",
			"textures/gui/menu/wordmark.png");

	/** The artwork's size. */
	public static final int SOURCE_WIDTH = 1245;
	/**
	 * The aspect is about 8:1, so 400 wide keeps it at about 50 high.
	 */
	public static final int SOURCE_HEIGHT = 155;

	private MenuWordmark() {
	}

	/**
	 * The wordmark at {@code width x height} screen pixels, from the cache, or null when either
	 * size is not positive.
	 */
	static MenuTextures.Tex at(MenuTextures textures, int width, int height) {
		if (width <= 0 || height <= 0)
			return null;
		// Cached per exact size. Each new size decodes the artwork again.
		return textures.get("wordmark", width + "x" + height, () -> resized(width, height));
	}

	static void draw(GuiGraphicsExtractor graphics, MenuTextures.Tex tex, int x, int y, float alpha) {
		MenuTextures.draw(graphics, tex, x, y, 1f, MenuPaint.white(alpha));
	}

	/**
	 * The wordmark resized to {@code width x height} as a native image the caller owns, or null if
	 * a size is not positive or the artwork is missing or cannot be read.
	 */
	public static NativeImage paint(int width, int height) {
		// Bypasses the cache. The caller must close the image.
		if (width <= 0 || height <= 0)
			return null;
		return resized(width, height);
	}

	private static NativeImage resized(int width, int height) {
		Minecraft minecraft = Minecraft.getInstance();
		Resource resource = minecraft.getResourceManager().getResource(SOURCE).orElse(null);
		if (resource == null) {
			BleachcraftMod.LOGGER.warn("The menu wordmark {} is missing.", SOURCE);
			return null;
		}
		// Both the stream and the source image are closed here; only the resized copy is returned.
		try (InputStream stream = resource.open();
				NativeImage source = NativeImage.read(stream)) {
			// Keep each pixel's alpha, over white.
			for (int y = 0; y < source.getHeight(); y++)
				for (int x = 0; x < source.getWidth(); x++) {
					// The top byte is alpha. Colour is forced to white so a tint can multiply it.
					int alpha = (source.getPixel(x, y) >>> 24) & 0xFF;
					source.setPixel(x, y, (alpha << 24) | 0xFFFFFF);
				}
			NativeImage out = new NativeImage(width, height, true);
			// Stretches the whole source to out's size. The aspect ratio is not kept.
			source.resizeSubRectTo(0, 0, source.getWidth(), source.getHeight(), out);
			return out;
		} catch (IOException ex) {
			BleachcraftMod.LOGGER.warn("Could not read the menu wordmark.", ex);
			return null;
		}
	}
}
