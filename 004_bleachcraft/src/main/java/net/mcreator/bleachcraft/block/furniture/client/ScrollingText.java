package net.mcreator.bleachcraft.block.furniture.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;

/** Draws text that fits centred in its box; over-long text slides back and forth
 * inside the box, eased at both ends, clipped by a scissor. */
final class ScrollingText {
    private ScrollingText() {
    }

    /** Draws {@code text} centred in the box, scrolling within it while it overflows. */
    static void draw(GuiGraphicsExtractor g, Font font, String text, int x, int y, int w, int h, int color) {
        int width = font.width(text);
        if (width <= w - 4) {
            g.text(font, text, x + w / 2 - width / 2, y + 3, color, false);
            return;
        }
        double overflow = width - (w - 4);
        // Seconds per sweep, half the overflow in pixels and at least 3. An overflow of 20 pixels
        // gives a 10-second cycle.
        double period = Math.max(overflow * 0.5, 3.0);    // seconds for one sweep there and back
        // Wall-clock time keeps all overlong labels moving in step, at any frame rate.
        double t = System.currentTimeMillis() / 1000.0;
        double phase = 2 * Math.PI * t / period;
        // Eased 0..1 position: lingers at both ends.
        double e = Math.sin(Math.PI / 2 * Math.cos(phase)) / 2.0 + 0.5;
        g.enableScissor(x + 2, y, x + w - 2, y + h);
        // At e = 0 the text starts at the left padding. At e = 1 it has shifted by overflow, so
        // its end meets the right padding.
        g.text(font, text, x + 2 - (int) Mth.lerp(e, 0, overflow), y + 3, color, false);
        g.disableScissor();
    }
}
