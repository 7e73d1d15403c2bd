package net.mcreator.bleachcraft.client.evolution.hollow;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Arrays;
import java.util.function.IntBinaryOperator;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.clanroll.Texels;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

/**
 * A small ARGB pixel buffer painted in software, uploaded to a dynamic texture and
 * drawn scaled up on screen.
 */
public final class PixelCanvas implements AutoCloseable {

    private final String name;

    private int cols, rows;
    private int[] argb = new int[0];
    private Identifier id;
    private DynamicTexture texture;
    private NativeImage image;

    // Clip window and drawing origin, in buffer pixels.
    private int clipX0, clipY0, clipX1, clipY1;
    private int offX, offY;

    public PixelCanvas(String name) {
        this.name = name;
    }

    /** Starts a frame. Reuses the buffer while the size holds, so a settled panel allocates nothing. */
    public void begin(int cols, int rows) {
        // A size change reallocates, which also clears; the same size reuses the array and
        // zero-fills it, so every frame starts fully transparent.
        if (cols != this.cols || rows != this.rows) {
            // Sizes are at least 1 so the buffer and the texture are never empty.
            this.cols = Math.max(1, cols);
            this.rows = Math.max(1, rows);
            this.argb = new int[this.cols * this.rows];
        } else {
            Arrays.fill(argb, 0);
        }
        // The clip is reset after the size change so it covers the new bounds.
        noClip();
        this.offX = 0;
        this.offY = 0;
    }

    public int cols() {
        return cols;
    }

    public int rows() {
        return rows;
    }

    public int[] pixels() {
        return argb;
    }

    //
    //  Space
    //

    public void offset(int x, int y) {
        this.offX = x;
        this.offY = y;
    }

    public void clip(int x, int y, int w, int h) {
        // Clip bounds are stored in buffer pixels with the current offset applied and clamped to
        // the buffer; a later offset does not move an existing clip.
        this.clipX0 = Math.max(0, x + offX);
        this.clipY0 = Math.max(0, y + offY);
        this.clipX1 = Math.min(cols, x + offX + w);
        this.clipY1 = Math.min(rows, y + offY + h);
    }

    public void noClip() {
        this.clipX0 = 0;
        this.clipY0 = 0;
        this.clipX1 = cols;
        this.clipY1 = rows;
    }

    //
    //  Plotting
    //

    /** Blends one whole pixel at the offset position, if it lies inside the clip window. */
    public void over(int x, int y, int[] rgb, double a) {
        int px = x + offX;
        int py = y + offY;
        // !(a > 0) also rejects NaN alpha.
        if (px < clipX0 || py < clipY0 || px >= clipX1 || py >= clipY1 || !(a > 0)) return;
        blend(py * cols + px, rgb[0], rgb[1], rgb[2], a);
    }

    private void blend(int i, int r, int g, int b, double a) {
        // Alpha 1 or above replaces the pixel outright; colour channels are expected in 0..255, as
        // they are not clamped here.
        if (a >= 1) {
            argb[i] = 0xFF000000 | r << 16 | g << 8 | b;
            return;
        }
        int d = argb[i], dA = d >>> 24;
        // Over a transparent pixel the source colour is kept with its own alpha, avoiding a divide
        // by a zero result alpha.
        if (dA == 0) {
            argb[i] = (int) Math.round(a * 255) << 24 | r << 16 | g << 8 | b;
            return;
        }
        // Source-over with straight alpha: e.g. a 0.5 source over an opaque pixel gives oa = 1 and
        // each channel halfway between the two.
        double da = dA / 255.0;
        double oa = a + da * (1 - a);
        double k = da * (1 - a);
        int nr = (int) Math.round((r * a + (d >> 16 & 255) * k) / oa);
        int ng = (int) Math.round((g * a + (d >> 8 & 255) * k) / oa);
        int nb = (int) Math.round((b * a + (d & 255) * k) / oa);
        argb[i] = (int) Math.round(oa * 255) << 24 | clamp(nr) << 16 | clamp(ng) << 8 | clamp(nb);
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(255, v);
    }

    /** A sub-pixel coordinate rounds to one pixel. */
    public void dot(double x, double y, int[] rgb, double a) {
        over((int) Math.round(x), (int) Math.round(y), rgb, a);
    }

    public void dot(double x, double y, int[] rgb) {
        dot(x, y, rgb, 1);
    }

    /** Whole cells, no softened edge. */
    public void rect(double x, double y, double w, double h, int[] rgb, double a) {
        int rx = (int) Math.round(x);
        int ry = (int) Math.round(y);
        int rw = (int) Math.round(w);
        int rh = (int) Math.round(h);
        if (rw <= 0 || rh <= 0 || !(a > 0)) return;
        // Both the offset and the clip are applied here, so rectangles partly outside draw only
        // their inside part.
        int x0 = Math.max(clipX0, rx + offX), y0 = Math.max(clipY0, ry + offY);
        int x1 = Math.min(clipX1, rx + offX + rw), y1 = Math.min(clipY1, ry + offY + rh);
        for (int yy = y0; yy < y1; yy++) {
            int row = yy * cols;
            for (int xx = x0; xx < x1; xx++) blend(row + xx, rgb[0], rgb[1], rgb[2], a);
        }
    }

    public void rect(double x, double y, double w, double h, int[] rgb) {
        rect(x, y, w, h, rgb, 1);
    }

    /** A one-pixel rectangle outline whose corners are cut diagonally by {@code cut} pixels. */
    public void frame(int x, int y, int w, int h, int[] c, double a, int cut) {
        // Edge lengths shrink by 2*cut, so with w or h below 2*cut those edges are skipped by
        // rect.
        rect(x + cut, y, w - 2 * cut, 1, c, a);
        rect(x + cut, y + h - 1, w - 2 * cut, 1, c, a);
        rect(x, y + cut, 1, h - 2 * cut, c, a);
        rect(x + w - 1, y + cut, 1, h - 2 * cut, c, a);
        // Starting at 1 and stopping before cut draws cut-1 diagonal dots per corner, joining the
        // shortened edges.
        for (int i = 1; i < cut; i++) {
            dot(x + i, y + cut - i, c, a);
            dot(x + w - 1 - i, y + cut - i, c, a);
            dot(x + i, y + h - 1 - cut + i, c, a);
            dot(x + w - 1 - i, y + h - 1 - cut + i, c, a);
        }
    }

    /**
     * A one-pixel Bresenham line. {@code every} keeps one dot in that many, counting
     * from {@code phase}, so the line can be dashed.
     */
    public void line(double fx0, double fy0, double fx1, double fy1, int[] c, double a, int every, int phase) {
        int x0 = (int) Math.round(fx0), y0 = (int) Math.round(fy0);
        int x1 = (int) Math.round(fx1), y1 = (int) Math.round(fy1);
        int dx = Math.abs(x1 - x0), dy = -Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1, err = dx + dy, n = phase;
        // The guard caps the loop at 100,000 steps, so a huge span cannot run away.
        for (int guard = 0; guard < 100_000; guard++) {
            // With every = 3 and phase 0, dots 0, 3, 6... are drawn; every below 1 is treated as
            // 1, a solid line.
            if (n++ % Math.max(1, every) == 0) dot(x0, y0, c, a);
            if (x0 == x1 && y0 == y1) break;
            int e2 = 2 * err;
            if (e2 >= dy) {
                err += dy;
                x0 += sx;
            }
            if (e2 <= dx) {
                err += dx;
                y0 += sy;
            }
        }
    }

    /** Blends a texel image in at (x, y), its own alpha scaled by {@code alpha} (capped at 1). */
    public void put(Texels src, double x, double y, double alpha) {
        if (src == null || !(alpha > 0)) return;
        int dx = (int) Math.round(x) + offX, dy = (int) Math.round(y) + offY;
        for (int sy = 0; sy < src.rows; sy++) {
            int ty = sy + dy;
            if (ty < clipY0 || ty >= clipY1) continue;
            int srow = sy * src.cols, trow = ty * cols;
            for (int sx = 0; sx < src.cols; sx++) {
                int tx = sx + dx;
                if (tx < clipX0 || tx >= clipX1) continue;
                int s = src.argb[srow + sx];
                int sa = s >>> 24;
                if (sa == 0) continue;
                // Alpha scales each texel's own alpha and is capped at 1, so an alpha above 1
                // cannot brighten past the source.
                double a = (sa / 255.0) * Math.min(1, alpha);
                blend(trow + tx, s >> 16 & 255, s >> 8 & 255, s & 255, a);
            }
        }
    }

    public void put(Texels src, double x, double y) {
        put(src, x, y, 1);
    }

    /**
     * Blends a source image, shifted sideways by {@code shift}, at the pixels where
     * {@code keep} returns non-zero. Ignores the offset and the clip window.
     */
    public void stamp(int[] src, int srcCols, int srcRows, int shift, IntBinaryOperator keep) {
        // Source and buffer rows share the same index; only the sideways shift moves the image,
        // and rows beyond either height are skipped.
        for (int y = 0; y < Math.min(rows, srcRows); y++) {
            for (int x = 0; x < cols; x++) {
                int sx = x + shift;
                if (sx < 0 || sx >= srcCols || keep.applyAsInt(x, y) == 0) continue;
                int s = src[y * srcCols + sx];
                int sa = s >>> 24;
                if (sa != 0) blend(y * cols + x, s >> 16 & 255, s >> 8 & 255, s & 255, sa / 255.0);
            }
        }
    }

    //
    //  Output
    //

    /** Draws the buffer at (realX, realY), each cell {@code t1} screen pixels across. */
    public void draw(GuiGraphicsExtractor graphics, int t1, float realX, float realY) {
        // Nothing is drawn if the upload failed, so a broken texture is never blitted.
        if (!upload()) return;
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            // The whole buffer goes out as one scaled blit.
            pose.translate(realX, realY);
            pose.scale(t1, t1);
            graphics.blit(RenderPipelines.GUI_TEXTURED, id, 0, 0, 0.0F, 0.0F, cols, rows, cols, rows, cols, rows, -1);
        } finally {
            pose.popMatrix();
        }
    }

    private boolean upload() {
        try {
            // The native image and texture are rebuilt only when the buffer size changes;
            // otherwise the same image is refilled each frame.
            if (image == null || image.getWidth() != cols || image.getHeight() != rows) {
                // The old texture is released before the id is registered again under the same
                // name.
                close();
                image = new NativeImage(cols, rows, true);
                // One texture id per canvas name.
                id = Identifier.fromNamespaceAndPath("bleachcraft", "dynamic/hollow_evolution/" + name);
                texture = new DynamicTexture(() -> "BleachCraft hollow evolution " + name, image);
                Minecraft.getInstance().getTextureManager().register(id, texture);
            }
            for (int y = 0; y < rows; y++) {
                int row = y * cols;
                // The whole buffer is copied every call, even if nothing changed since the last
                // frame.
                for (int x = 0; x < cols; x++) image.setPixel(x, y, argb[row + x]);
            }
            texture.upload();
            return true;
        } catch (RuntimeException exception) {
            BleachcraftMod.LOGGER.warn("Could not upload the hollow evolution layer {}.", name, exception);
            // After a failure the state is cleared, so the next frame tries again with a fresh
            // image.
            close();
            return false;
        }
    }

    @Override
    public void close() {
        // Releasing through the texture manager frees the registered texture; the fields are then
        // nulled so upload rebuilds everything.
        if (id != null) Minecraft.getInstance().getTextureManager().release(id);
        id = null;
        texture = null;
        image = null;
    }
}
