// Stand-in for the host (com.mojang.blaze3d.platform): the members the mods call; not the real library.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import org.lwjgl.system.MemoryUtil;

/**
 * An RGBA image in native memory (four bytes a pixel, R first, so an int read little-endian is ABGR).
 * Pixels are read and written as ARGB ints; PNG files are decoded and encoded through javax.imageio.
 */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private long pixels;

    public NativeImage(int width, int height, boolean clear) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid image size " + width + "x" + height);
        this.width = width;
        this.height = height;
        long bytes = (long) width * height * 4L;
        this.pixels = clear ? MemoryUtil.nmemCalloc(1L, bytes) : MemoryUtil.nmemAlloc(bytes);
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage decoded = ImageIO.read(in);
        if (decoded == null) throw new IOException("Not a readable image");
        NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
        for (int y = 0; y < image.height; y++)
            for (int x = 0; x < image.width; x++) image.setPixel(x, y, decoded.getRGB(x, y));
        return image;
    }

    /**
     * The format argument is ignored and pixels are always decoded as four-channel RGBA. The
     * game's NativeImage reads the image with the channel layout asked for.
     */
    public static NativeImage read(Format format, InputStream in) throws IOException { return read(in); }

    public static NativeImage read(byte[] bytes) throws IOException { return read(new ByteArrayInputStream(bytes)); }

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    public long getPointer() {
        checkAllocated();
        return pixels;
    }

    private void checkAllocated() {
        if (pixels == 0L) throw new IllegalStateException("Image is not allocated.");
    }

    private long offset(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of " + width + "x" + height);
        checkAllocated();
        return pixels + ((long) y * width + x) * 4L;
    }

    /** The pixel as ARGB. */
    public int getPixel(int x, int y) { return abgrToArgb(MemoryUtil.memGetInt(offset(x, y))); }

    public void setPixel(int x, int y, int argb) { MemoryUtil.memPutInt(offset(x, y), abgrToArgb(argb)); }

    public void setPixelABGR(int x, int y, int abgr) { MemoryUtil.memPutInt(offset(x, y), abgr); }

    /** Copies a rectangle of this image into the whole of another, scaled to its size (nearest pixel). */
    public void resizeSubRectTo(int x, int y, int width, int height, NativeImage to) {
        for (int ty = 0; ty < to.height; ty++)
            for (int tx = 0; tx < to.width; tx++)
                to.setPixel(tx, ty, getPixel(x + tx * width / to.width, y + ty * height / to.height));
    }

    public void fillRect(int x, int y, int width, int height, int argb) {
        for (int row = y; row < y + height; row++)
            for (int col = x; col < x + width; col++) setPixel(col, row, argb);
    }

    public int[] getPixelsABGR() {
        int[] out = new int[width * height];
        MemoryUtil.memIntBuffer(getPointer(), out.length).get(out);
        return out;
    }

    public ByteBuffer getPixelBytes() { return MemoryUtil.memByteBuffer(getPointer(), width * height * 4); }

    public void writeToFile(Path path) throws IOException {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) out.setRGB(x, y, getPixel(x, y));
        if (!ImageIO.write(out, "png", path.toFile())) throw new IOException("No PNG writer");
    }

    /** The channel layout of an image; pixels here are always RGBA. */
    public enum Format { RGBA, RGB, LUMINANCE_ALPHA, LUMINANCE }

    /** Swaps red and blue: ARGB to ABGR and back. */
    private static int abgrToArgb(int color) { return color & 0xFF00FF00 | (color & 0xFF) << 16 | color >> 16 & 0xFF; }

    @Override
    public void close() {
        if (pixels != 0L) {
            MemoryUtil.nmemFree(pixels);
            pixels = 0L;
        }
    }
}
