/*
 * Draws a screen-effect layer over the whole GUI from textures generated in code. On the first
 * draw, prepare builds eight noise frames and one radial edge texture and registers them under
 * fixed ids. clear releases them on resource reload or logout, and the ready flag records whether
 * they exist. draw then fills a faint tint, stretches a time-selected noise frame, adds a moving
 * band of strips and finishes with the edge texture. Every colour passes through opacity, which
 * scales only its alpha byte.
 */
package net.mcreator.bleachcraft.client.mount;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * LCD 螢幕質感疊層：對整個 GUI 疊上——
 *   1. 極淡的底色與多幀輪播的動態顆粒；
 *   2. 緩慢下移的淡掃描帶；
 *   3. 邊緣暗角。
 * 紋理全以動態 NativeImage 產生，不需美術資源。
 */
public final class SubmarineLcdOverlay {
    /**
     * The grain texture is stretched to the GUI size when drawn, so these set its detail rather
     * than its screen size.
     */
    private static final int W = 768, H = 432; // 顆粒紋理解析度
    /**
     * Must stay a power of two, because draw picks a frame with & (FRAMES - 1).
     */
    private static final int FRAMES = 8; // 多幀輪播產生動態噪點
    private static final float OPACITY = 0.7225F; // 所有疊層顏色的整體透明度倍率
    private static final Identifier[] GRAIN = new Identifier[FRAMES];
    private static final Identifier VIGNETTE = Identifier.fromNamespaceAndPath("bleachcraft", "dynamic/submarine_lcd_edge");
    /**
     * True from the end of prepare until clear; while set, textures are not rebuilt.
     */
    private static boolean ready;
    static {
        for (int i = 0; i < FRAMES; i++) GRAIN[i] = Identifier.fromNamespaceAndPath("bleachcraft", "dynamic/submarine_lcd_grain_" + i);
    }
    private SubmarineLcdOverlay() {}

    /**
     * The reload listener goes on the given bus and the logout listener on the NeoForge game bus.
     */
    public static void register(IEventBus bus) {
        bus.addListener(SubmarineLcdOverlay::reload);
        NeoForge.EVENT_BUS.addListener(SubmarineLcdOverlay::logout);
    }

    /**
     * The reload listener only calls clear, so the textures are rebuilt on the next draw.
     */
    private static void reload(AddClientReloadListenersEvent event) {
        event.addListener(
                Identifier.fromNamespaceAndPath("bleachcraft", "submarine_lcd"),
                (ResourceManagerReloadListener) resources -> clear());
    }

    private static void logout(ClientPlayerNetworkEvent.LoggingOut event) { clear(); }

    private static void clear() {
        if (!ready) return;
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        for (Identifier id : GRAIN) textures.release(id);
        textures.release(VIGNETTE);
        ready = false;
    }

    /**
     * Costs 8 × 768 × 432 = 2,654,208 hashed pixels, paid only once per ready cycle.
     */
    private static void prepare() {
        if (ready) return;
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        for (int frame = 0; frame < FRAMES; frame++) {
            NativeImage image = new NativeImage(W, H, false);
            for (int y = 0; y < H; y++) {
                for (int x = 0; x < W; x++) {
                    image.setPixel(x, y, grainPixel(x, y, frame));
                }
            }
            textures.register(GRAIN[frame], new DynamicTexture(() -> "Submarine LCD grain", image));
        }

        NativeImage edge = new NativeImage(256, 256, false);
        for (int y = 0; y < 256; y++) {
            for (int x = 0; x < 256; x++) {
                // Pixel centres map to -1..1 around the middle. Dividing by √2 brings corners to
                // about 1: corner alpha ≈ round(110 × 0.996^2.8) = 109, which opacity scales to
                // 79, while the centre stays near 0.
                double nx = (x + 0.5) / 128.0 - 1.0;
                double ny = (y + 0.5) / 128.0 - 1.0;
                double radius = Math.sqrt(nx * nx + ny * ny) / Math.sqrt(2.0);
                int alpha = (int) Math.round(110.0 * Math.pow(radius, 2.8));
                edge.setPixel(x, y, opacity(alpha << 24)); // 暗角強度隨離中心距離以 2.8 次方增加
            }
        }
        textures.register(VIGNETTE, new DynamicTexture(() -> "Submarine LCD edge falloff", edge));
        ready = true;
    }

    /**
     * Deterministic integer hash of position and frame that relies on wrapping overflow; the same
     * inputs always give the same pixel.
     */
    static int grainPixel(int x, int y, int frame) {
        int hash = x * 374761393 + y * 668265263 + frame * 1442695041;
        hash = (hash ^ (hash >>> 13)) * 1274126177;
        hash ^= hash >>> 16;
        // Yields 0..7, varying by row and frame, and adds to dark alpha.
        int row = (y * 19349663 + frame * 83492791) >>> 9 & 7;
        boolean dark = (y & 1) == 0 || (hash & 3) == 0;
        // Before opacity, dark alpha spans 9..31 and light alpha spans 3..34.
        int alpha = dark ? 9 + ((hash >>> 4) & 15) + row : 3 + ((hash >>> 4) & 31);
        // 偶數行與部分雜湊像素為暗色微粒（透明度隨行變化），其餘為淡亮微粒。
        return opacity((alpha << 24) | (dark ? 0x080808 : 0xE3E3E3));
    }

    /**
     * Rounds alpha × 0.7225 and leaves RGB unchanged, e.g. the base fill's alpha 0x08 becomes
     * round(5.78) = 6.
     */
    private static int opacity(int color) {
        return (Math.round((color >>> 24) * OPACITY) << 24) | (color & 0xFFFFFF);
    }

    public static void draw(GuiGraphicsExtractor g, long milliseconds) {
        int width = g.guiWidth(), height = g.guiHeight();
        if (width <= 0 || height <= 0) return;
        prepare();
        // Advances every 63 ms, looping through all eight frames in about 504 ms; at 1000 ms, 1000
        // / 63 = 15 and 15 & 7 = 7.
        int frame = (int) ((milliseconds / 63L) & (FRAMES - 1));
        g.fill(0, 0, width, height, opacity(0x08D7D7D7)); // 極淡的底色疊層
        g.blit(RenderPipelines.GUI_TEXTURED, GRAIN[frame], 0, 0, 0, 0, width, height, W, H, W, H);

        // 緩慢下移的淡掃描帶：每 7.2 秒掃過畫面一次，中心最亮。
        double scanY = (milliseconds % 7200L) / 7200.0 * (height + 80) - 40.0;
        // scanY runs from -40 to height + 40, so the band enters and leaves off screen. There are
        // 21 strips, 2 px apart and 2 px tall; strength is 5 at the centre and 1 at ±20. Strips
        // above the top are skipped and the bottom is clipped with min.
        for (int offset = -20; offset <= 20; offset += 2) {
            int y = (int) scanY + offset;
            if (y >= 0 && y < height) {
                int strength = 1 + (20 - Math.abs(offset)) / 5;
                g.fill(0, y, width, Math.min(height, y + 2), opacity((strength << 24) | 0xE0E0E0));
            }
        }

        // Drawn last so it darkens the grain and the band as well.
        g.blit(RenderPipelines.GUI_TEXTURED, VIGNETTE, 0, 0, 0, 0, width, height, 256, 256, 256, 256); // LCD 邊緣平滑暗角
    }
}
