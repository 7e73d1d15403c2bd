package net.mcreator.bleachcraft.client.menu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Helpers for menus drawn over a loaded level: the background blur and a
 * dithered dark scrim over the world.
 */
final class MenuWorld {
    /**
     * How a scrim's opacity varies across the screen's width: {@code alpha} at
     * the width fraction {@code darkest}, falling off linearly over
     * {@code reach} of the width to the {@code base} floor.
     */
    record Shade(float darkest, float alpha, float base, float reach) {}

    /** The pause menu's scrim. */
    static final Shade PAUSE = new Shade(0.62f, 0.78f, 0.38f, 0.50f);
    /** A softer scrim with a wider falloff. */
    static final Shade WIDE = new Shade(0.50f, 0.82f, 0.62f, 0.90f);

    private MenuWorld() {}

    /** Whether a level is loaded. */
    static boolean inWorld() {
        return Minecraft.getInstance().level != null;
    }

    /** Blurs what lies behind the screen, unless the menu background blur option is off. */
    static void blur(GuiGraphicsExtractor graphics) {
        // A blurriness of 0 means the blur option is off.
        if (Minecraft.getInstance().options.getMenuBackgroundBlurriness() >= 1) {
            graphics.blurBeforeThisStratum();
        }
    }

    /**
     * Draws the scrim over the whole screen, faded by {@code amount} (0-1); a
     * flat fill stands in when the texture cannot be painted.
     */
    static void drawShade(GuiGraphicsExtractor graphics, MenuTextures textures,
                          MenuMetrics m, Shade shade, float amount) {
        if (amount <= 0f) {
            return;
        }
        int t1 = m.t1();
        // The texture is rounded up to whole cells so that it covers the whole screen.
        int cols = Math.ceilDiv(m.width(), t1);
        int rows = Math.ceilDiv(m.height(), t1);
        // The key holds the grid size and the Shade record's string form, so a change to the size
        // or the shade repaints the texture.
        MenuTextures.Tex tex = textures.get("shade", cols + "x" + rows + "/" + shade,
                () -> MenuPaint.ditherField(cols, rows, new int[]{6, 7, 10, 255}, 8, (x, y) -> {
                    // The distance is measured in fractions of the width, relative to reach. For
                    // PAUSE at x/cols = 0.12, distance is 1.0, so the opacity sits at the 0.38
                    // floor.
                    float distance = Math.abs((float) x / cols - shade.darkest()) / shade.reach();
                    return shade.base() + (shade.alpha() - shade.base()) * MenuPaint.clamp01(1.0F - distance);
                }));
        if (tex == null) {
            graphics.fill(0, 0, m.width(), m.height(), MenuPaint.fade(0xC006070A, amount));
            return;
        }
        MenuTextures.draw(graphics, tex, 0f, 0f, t1, MenuPaint.white(amount));
    }
}
