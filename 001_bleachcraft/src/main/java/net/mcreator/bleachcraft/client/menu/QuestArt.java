package net.mcreator.bleachcraft.client.menu;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Draws the quest journal's chrome: panels, slabs, bands, rules, key caps and the footer.
 *
 * <p>Panel and band textures are baked per shape and kept in the frame's texture cache.
 */
public final class QuestArt implements AutoCloseable {
    public static final int ACCENT       = 0xFF2B52F0;
    public static final int OFFWHITE     = 0xFFEEF1F5;
    public static final int SILVER       = 0xFFB7BEC9;
    public static final int SILVER_DIM   = 0xFF8B93A0;
    public static final int ROW_INK      = 0xFFD7DAE1;
    public static final int UNAVAILABLE  = 0xFF5A616E;
    public static final int INK_ON_PAPER  = 0xFF0A0C11;
    public static final int INK            = 0xFF06070A;
    public static final int REI_BRIGHT    = 0xFFB9C6F2;

    public static final int CELL = 16;
    public static final int SLAB_ROWS = 16;

    private final MenuFrame frame;

    /** The page's geometry, taken from {@link MenuMetrics}. */
    public record Metrics(int width, int height, float guiScale, int t1, int t2, int t3) {}
    public QuestArt(String owner) {
        this.frame = new MenuFrame(owner, 0.5F, 0.5F);
    }

    @Override
    public void close() {
        frame.close();
    }

    // --- metrics -----------------------------------------------------------------

    /** The page's geometry. */
    public static Metrics metrics() {
        MenuMetrics m = menu();
        return new Metrics(m.width(), m.height(), m.guiScale(), m.t1(), m.t2(), m.t3());
    }

    private static MenuMetrics menu() {
        return MenuMetrics.of(Minecraft.getInstance());
    }

    // --- text ---------------------------------------------------------------------

    public static int width(Font font, String text, int texel, float tracking) {
        return MenuType.width(font, text, texel, tracking);
    }

    /** Draws text with its position rounded to whole pixels. */
    public static void text(GuiGraphicsExtractor g, Font font, String s, float x, float y, int texel, float tracking, int color) {
        MenuType.draw(g, font, s, Math.round(x), Math.round(y), texel, tracking, color);
    }

    /** Right-anchored text with its position rounded to whole pixels. */
    public static void textRight(GuiGraphicsExtractor g, Font font, String s, float right, float y, int texel, float tracking, int color) {
        MenuType.drawRight(g, font, s, Math.round(right), Math.round(y), texel, tracking, color);
    }

    /** Wraps text to the given width. */
    public static List<String> wrap(Font font, String text, int texel, int width) {
        return CharacterSelectType.wrap(font, text, texel, texel, width);
    }

    /** Fades a colour by {@code alpha}. */
    public static int fade(int color, float alpha) {
        return MenuPaint.fade(color, alpha);
    }

    // --- the slab -----------------------------------------------------------

    /** Draws a panel body, baked once per side and size and cached. */
    public void panel(GuiGraphicsExtractor g, float x, float y, int cols, int rows, int t, boolean nearRight, float alpha) {
        // The cache key carries side and size, so each distinct shape is baked once.
        MenuTextures.Tex body = frame.textures.get("panel_" + (nearRight ? "r" : "l") + "_" + cols + "x" + rows, "",
                () -> InventoryArt.panelBody(cols, rows, nearRight));
        MenuTextures.draw(g, body, Math.round(x), Math.round(y), t, MenuPaint.white(alpha));
    }

    /**
     * Draws a slab: its head over the columns less the cap, then the cap taken from the right end of
     * the 400-column slab texture.
     */
    public void slab(GuiGraphicsExtractor g, float x, float y, int cols, int t, boolean lit, String flare, float alpha) {
        MenuTextures.Tex slab = InventoryArt.slab(lit, flare);
        // The cap is at most 28 columns and at most a third of the width. Example: cols=30 gives
        // cap 10 and head 20.
        int cap = Math.min(28, cols / 3);
        int head = Math.max(0, cols - cap);
        int tint = MenuPaint.white(alpha);
        MenuTextures.drawRegion(g, slab, Math.round(x), Math.round(y), t, 0,          0, head, 16, tint);
        // The cap is read from the right end of the 400-column slab, so the slab's end shape is
        // kept at any width.
        MenuTextures.drawRegion(g, slab, Math.round(x) + head * t, Math.round(y), t, 400 - cap, 0, cap,  16, tint);
    }

    /** Draws a band, baked once per size and density and cached. See {@link MenuPaint#band}. */
    public void band(GuiGraphicsExtractor g, float x, float y, int cols, int rows, int t, int density, float alpha) {
        // Density is part of the key, because the same size can bake into different band textures.
        MenuTextures.Tex tex = frame.textures.get("band_" + cols + "x" + rows + "_" + density, "",
                () -> MenuPaint.band(cols, rows, density));
        MenuTextures.draw(g, tex, Math.round(x), Math.round(y), t, MenuPaint.white(alpha));
    }

    /** Draws the named rule across the given span. */
    public void rule(GuiGraphicsExtractor g, String name, float from, float to, float y, float strength, float alpha) {
        frame.drawRule(g, menu(), name, from, to, y, strength, alpha);
    }

    /** Draws a key cap, returning its width. */
    public static int keyCap(GuiGraphicsExtractor g, Font font, String name, float x, float centreY, float alpha) {
        // The alpha is clamped to 0 to 1 and then turned into a 0 to 255 byte.
        return MenuChrome.keyCap(g, font, name, null, x, centreY, menu(), Math.round(MenuPaint.clamp01(alpha) * 255));
    }

    /** A key cap's drawn width. */
    public static int keyCapWidth(Font font, String name) {
        return MenuFrame.capWidth(font, menu(), name, null);
    }

    /** One footer entry: its keys and the translation key of its text. */
    public record Hint(List<String> keys, String text) {}

    /** Draws the footer with the given description and hints. */
    public void footer(GuiGraphicsExtractor g, Font font, String description, List<Hint> hints,
                       float alpha) {
        List<MenuFrame.Hint> converted = new ArrayList<>();
        for (Hint hint : hints) converted.add(new MenuFrame.Hint(
                hint.keys(),
                null, Component.translatable(hint.text())));
        frame.drawFooter(g, font, menu(), description, converted, alpha);
    }
}
