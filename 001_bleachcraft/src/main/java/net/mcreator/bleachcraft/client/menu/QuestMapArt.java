package net.mcreator.bleachcraft.client.menu;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.mcreator.bleachcraft.client.quest.QuestMapCanvas;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Draws quest map canvases: static ones through a keyed {@link MenuTextures} cache, changing ones
 * through one {@link MenuLiveTexture} per channel name.
 */
public final class QuestMapArt implements AutoCloseable {

    /** Screen size, GUI scale and the three texel sizes from {@link MenuMetrics}. */
    public record Metrics(int width, int height, float guiScale, int t1, int t2, int t3) {}

    private final MenuTextures textures;
    private final String owner;
    /** One live texture per channel name. */
    private final Map<String, MenuLiveTexture> live = new java.util.HashMap<>();

    public QuestMapArt(String owner) {
        this.owner = owner;
        this.textures = new MenuTextures(owner);
    }

    public static Metrics metrics() {
        MenuMetrics m = MenuMetrics.of(Minecraft.getInstance());
        return new Metrics(m.width(), m.height(), m.guiScale(), m.t1(), m.t2(), m.t3());
    }

    /** Copies a canvas's ARGB pixels into a new {@link NativeImage}. */
    static NativeImage image(QuestMapCanvas c) {
        // The canvas argb array is read row-major, so it must hold at least width times height
        // entries.
        NativeImage image = new NativeImage(c.width, c.height, true);
        for (int y = 0; y < c.height; y++) {
            for (int x = 0; x < c.width; x++) {
                image.setPixel(x, y, c.argb[y * c.width + x]);
            }
        }
        return image;
    }

    /**
     * Blit a canvas cached under {@code name}/{@code key}; {@code paint} runs only when the key
     * changes, and a null canvas draws nothing.
     */
    public void draw(GuiGraphicsExtractor graphics, String name, Object key, Supplier<QuestMapCanvas> paint,
            float x, float y, float texel, float alpha) {
        // Zero or negative alpha returns before the cache lookup, so paint never runs for an
        // invisible draw.
        if (alpha <= 0f) return;
        MenuTextures.Tex tex = textures.get(name, key, () -> {
            QuestMapCanvas c = paint.get();
            return c == null ? null : image(c);
        });
        if (tex != null) MenuTextures.draw(graphics, tex, x, y, texel, MenuPaint.white(alpha));
    }

    /**
     * Repaint a channel's live texture in place when {@code changed} is set or the canvas size
     * differs from the last upload, then blit it every frame.
     */
    public void drawLive(GuiGraphicsExtractor graphics, String name, QuestMapCanvas canvas,
                         boolean changed, float x, float y, float texel) {
        // The live texture's name is the owner joined to the channel name, so two owners using the
        // same channel stay apart.
        MenuLiveTexture t = live.computeIfAbsent(name, n -> new MenuLiveTexture(owner + "/" + n));
        // A null image means no texture is available at this size, and the frame draws nothing for
        // this channel.
        NativeImage image = t.ensure(canvas.width, canvas.height);
        if (image == null) return;
        // A changed size forces a repaint even when the caller passes false, because the image was
        // just sized for new dimensions.
        if (changed || !sizes.getOrDefault(name, "").equals(canvas.width + "x" + canvas.height)) {
            sizes.put(name, canvas.width + "x" + canvas.height);
            for (int yy = 0; yy < canvas.height; yy++) {
                for (int xx = 0; xx < canvas.width; xx++) image.setPixel(xx, yy, canvas.argb[yy * canvas.width + xx]);
            }
            t.upload();
        }
        MenuTextures.draw(graphics, t.tex(), x, y, texel, MenuPaint.white(1f));
    }

    /** Last uploaded size per live channel, as "WxH". */
    private final java.util.Map<String, String> sizes = new java.util.HashMap<>();

    /** Drop one cached static texture by name. */
    public void forget(String name) {
        textures.release(name);
    }

    @Override
    public void close() {
        // Static textures and live channels are released separately; sizes is cleared too, so a
        // reused channel name repaints on its next draw.
        textures.close();
        for (MenuLiveTexture t : live.values()) t.close();
        live.clear();
        sizes.clear();
    }
}
