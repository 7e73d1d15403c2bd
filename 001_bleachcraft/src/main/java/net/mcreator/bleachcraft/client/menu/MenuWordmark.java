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
 * The title wordmark: painted from the source image at the requested size with
 * its ink forced to white, then drawn back tinted by the fade alpha.
 */
final class MenuWordmark {
    /** The source image. */
    static final Identifier SOURCE =
            Identifier.fromNamespaceAndPath("bleachcraft", "textures/gui/menu/wordmark.png");
    /**
     * The source image's pixel size; aspect ratios are taken from these two values.
     */
    static final int SOURCE_WIDTH = 1245;
    static final int SOURCE_HEIGHT = 155;

    private MenuWordmark() {}

    /**
     * The wordmark painted at exactly {@code width}×{@code height} texels,
     * cached per size. Null for a non-positive size or when the source cannot
     * be read.
     */
    static MenuTextures.Tex at(MenuTextures textures, int width, int height) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        // The key is the size, so any new size repaints the texture and releases the old one.
        return textures.get("wordmark", width + "x" + height,
                () -> resized(width, height));
    }

    /** Draws an already-sized wordmark at {@code (x, y)} with the given alpha. */
    static void draw(GuiGraphicsExtractor graphics, MenuTextures.Tex tex,
                     int x, int y, float alpha) {
        MenuTextures.draw(graphics, tex, x, y, 1, MenuPaint.white(alpha));
    }

    /** Reads the source, keeps only its alpha over white ink, and resizes it. */
    private static NativeImage resized(int width, int height) {
        Minecraft minecraft = Minecraft.getInstance();
        Resource resource = minecraft.getResourceManager().getResource(SOURCE).orElse(null);
        if (resource == null) {
            BleachcraftMod.LOGGER.warn("The menu wordmark {} is missing.", SOURCE);
            return null;
        }
        try (InputStream stream = resource.open();
             NativeImage source = NativeImage.read(stream)) {
            for (int y = 0; y < source.getHeight(); y++) {
                for (int x = 0; x < source.getWidth(); x++) {
                    int alpha = source.getPixel(x, y) >>> 24 & 0xFF;
                    // Only the alpha is kept and the colour is made white, so that the draw tint's
                    // colour and alpha can recolour and fade the mark.
                    source.setPixel(x, y, (alpha << 24) | 0x00FFFFFF);
                }
            }
            // NativeImage with true clears its pixels, so uncovered texels are transparent.
            NativeImage out = new NativeImage(width, height, true);
            source.resizeSubRectTo(0, 0, source.getWidth(), source.getHeight(), out);
            return out;
        } catch (IOException exception) {
            BleachcraftMod.LOGGER.warn("Could not read the menu wordmark.", exception);
            return null;
        }
    }
}
