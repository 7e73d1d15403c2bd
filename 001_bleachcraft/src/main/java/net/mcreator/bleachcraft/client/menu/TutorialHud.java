package net.mcreator.bleachcraft.client.menu;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Tutorial overlays drawn with the menu art: the black curtain, the controls
 * box and the hold prompt. Callers pass plain strings for keys and labels.
 */
public final class TutorialHud {
    private TutorialHud() {}

    /** One binding to draw: the key's name and what it does. */
    public record Control(String key, String action) {}

    private static final MenuTextures TEXTURES = new MenuTextures("tutorial_hud");
    /** Height of one control row, in t2 pixels. */
    private static final int ROW = 20;
    /**
     * The charge bar fills in twelfths, so progress 0.5 shows 6 of 12 steps.
     */
    private static final int BAR_STEPS = 12;
    /** Scale of the whole controls box. */
    private static final float CONTROLS_SCALE = 0.80F;

    /** Covers the whole screen in black at the given opacity. */
    public static void drawCurtain(GuiGraphicsExtractor graphics, float cover) {
        // Zero or less draws nothing; values above 1 are clamped to full black.
        if (cover <= 0.0F) return;
        graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(),
                MenuPaint.fade(0xFF06070A, MenuPaint.clamp01(cover)));
    }

    /**
     * Draws a titled box listing key caps and their actions at the given GUI
     * position, opening as {@code shown} goes from 0 to 1.
     */
    public static void drawControls(GuiGraphicsExtractor graphics, String title, List<Control> controls,
                                    float shown, float leftGui, float topGui) {
        if (shown <= 0.0F) return;
        var minecraft = Minecraft.getInstance();
        var m = MenuMetrics.of(minecraft);
        var font = minecraft.font;
        // Callers pass linear progress; easing happens here.
        float open = MenuPaint.easeOut(MenuPaint.clamp01(shown));
        var pose = graphics.pose();
        pose.pushMatrix();
        try {
            pose.scale(1.0F / m.guiScale(), 1.0F / m.guiScale());
            int t2 = m.t2();
            // Width fits the widest row and the title.
            int width = 0;
            for (var control : controls)
                width = Math.max(width, MenuFrame.capWidth(font, m, control.key(), null)
                        + 8 * t2 + MenuType.width(font, control.action().toUpperCase(java.util.Locale.ROOT), t2, 1.0F));
            // 24 t2 of padding around the rows, but never narrower than the title plus 40 t2.
            width = Math.max(width + 24 * t2,
                    MenuType.width(font, title.toUpperCase(java.util.Locale.ROOT), t2, 2.0F) + 40 * t2);
            // Rounded up so the slab is never narrower than its contents.
            int cols = Math.ceilDiv(width, t2);
            float left = Math.round(leftGui * m.guiScale());
            float top = Math.round(topGui * m.guiScale());
            // Shrink the box about its top-left corner.
            var pose2 = pose;
            pose2.translate(left, top);
            pose2.scale(CONTROLS_SCALE, CONTROLS_SCALE);
            pose2.translate(-left, -top);
            int alpha = Math.round(open * 255.0F);

            var slab = InventoryArt.slab(true, "right");
            // The slab's head is revealed with open; its last columns come from
            // the right end of the 400-column art.
            int cap = Math.min(28, cols / 3);
            int head = Math.max(0, cols - cap);
            int showCols = Math.max(0, Math.round(cols * open));
            MenuTextures.drawRegion(graphics, slab, left, top, t2, 0, 0,
                    Math.min(head, showCols), 16, MenuPaint.white(open));
            // The right-end cap appears only once the reveal gets past the head, so the slab grows
            // from the left.
            if (showCols > head)
                MenuTextures.drawRegion(graphics, slab, left + head * t2, top, t2,
                        400 - cap, 0, Math.min(cap, showCols - head), 16, MenuPaint.white(open));
            // Half the 16-px text height in t2 units, used to centre labels on each row.
            int centre = 8;
            MenuType.draw(graphics, font, title.toUpperCase(java.util.Locale.ROOT),
                    left + 9 * t2, top + 4 * t2, t2, 2.0F, MenuPaint.fade(0xFF0A0C11, open));

            // A band behind every row.
            int bandCols = cols + 12;
            int bandRows = ROW + 10;
            var band = TEXTURES.get("band", bandCols + "x" + bandRows,
                    () -> MenuPaint.band(bandCols, bandRows, 210));
            // Rows start under the 16-row slab with a 6-row gap.
            float y = top + (16 + 6) * t2;
            for (var control : controls) {
                if (band != null)
                    MenuTextures.draw(graphics, band, left - 6 * t2,
                            y + ROW * t2 / 2.0F - bandRows * t2 / 2.0F, t2, MenuPaint.white(open));
                float centreY = y + ROW * t2 / 2.0F;
                int capW = MenuFrame.capWidth(font, m, control.key(), null);
                MenuChrome.keyCap(graphics, font, control.key(), null, left + 4 * t2, centreY, m, alpha);
                MenuType.draw(graphics, font, control.action().toUpperCase(java.util.Locale.ROOT),
                        left + 4 * t2 + capW + 8 * t2, Math.round(centreY - centre * t2),
                        t2, 1.0F, MenuPaint.fade(0xFFEEF1F5, open));
                y += ROW * t2;
            }
        } finally {
            pose.popMatrix();
        }
    }

    /**
     * A centred hold prompt: a key cap, a label and a stepped charge bar. A
     * negative {@code progress} hides the bar and shows {@code flash} (0..1)
     * as a blink in its place.
     */
    public static void drawHold(GuiGraphicsExtractor graphics, String key, String hold, String label, float progress) {
        // A flash of 0 means no blink when the bar is hidden.
        drawHold(graphics, key, hold, label, progress, 0.0F);
    }

    public static void drawHold(GuiGraphicsExtractor graphics, String key, String hold, String label,
                                float progress, float flash) {
        var minecraft = Minecraft.getInstance();
        var m = MenuMetrics.of(minecraft);
        var font = minecraft.font;
        var pose = graphics.pose();
        pose.pushMatrix();
        try {
            pose.scale(1.0F / m.guiScale(), 1.0F / m.guiScale());
            int t2 = m.t2();
            String text = hold.toUpperCase(java.util.Locale.ROOT) + "  " + label.toUpperCase(java.util.Locale.ROOT);
            int capW = MenuFrame.capWidth(font, m, key, null);
            int width = capW + 8 * t2 + MenuType.width(font, text, t2, 1.0F);
            // Horizontally centred on the whole prompt: key cap, gap and text.
            float left = Math.round((m.width() - width) / 2.0F);
            // Sits at two thirds of the screen height.
            float top = Math.round(m.height() * 0.66F);
            // A band behind the prompt.
            int bandCols = Math.ceilDiv(width, t2) + 24;
            var band = TEXTURES.get("hold_band", bandCols + "x30", () -> MenuPaint.band(bandCols, 30, 200));
            if (band != null)
                MenuTextures.draw(graphics, band, left - 12 * t2, top + (16 + 2) * t2 / 2.0F - (16 - 1) * t2, t2, -1);
            float centreY = top + (16 + 2) * t2 / 2.0F;
            MenuChrome.keyCap(graphics, font, key, null, left, centreY, m, 255);
            MenuType.draw(graphics, font, text, left + capW + 8 * t2,
                    Math.round(centreY - 8 * t2), t2, 1.0F, 0xFFEEF1F5);
            // Charge bar right under the prompt.
            int barTop = Math.round(top + (16 + 2) * t2 + 3 * t2);
            int barW = width;
            // Negative progress means settled: the grey track is skipped too, not only the fill.
            if (progress < 0.0F) {
                // Settled: no bar, just the flash in its place.
                if (flash > 0.0F)
                    graphics.fill(Math.round(left), barTop, Math.round(left + barW), barTop + 2 * t2,
                            MenuPaint.fade(0xFF2B52F0, MenuPaint.clamp01(flash)));
                return;
            }
            graphics.fill(Math.round(left), barTop, Math.round(left + barW), barTop + 2 * t2, 0xFF8B93A0);
            // Floored to a whole step, so the bar only fills once progress reaches 1.
            float filled = (float) Math.floor(MenuPaint.clamp01(progress) * BAR_STEPS) / BAR_STEPS;
            if (filled > 0.0F)
                graphics.fill(Math.round(left), barTop, Math.round(left + barW * filled), barTop + 2 * t2, 0xFF2B52F0);
        } finally {
            pose.popMatrix();
        }
    }

}
