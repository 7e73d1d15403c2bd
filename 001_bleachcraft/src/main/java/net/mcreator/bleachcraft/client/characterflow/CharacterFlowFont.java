/*
 * Draws and measures the character flow's text in the mod's own font. Each requested scale is
 * turned into one that lands on whole physical pixels: it is halved, multiplied by the GUI scale,
 * rounded to at least 1, then divided back by the GUI scale. The width, centering and fitting
 * helpers all measure through renderScale, so their sizes match what draw renders; draw also
 * rounds the position to physical pixels.
 */
package net.mcreator.bleachcraft.client.characterflow;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

/**
 * Canonical font policy for the character-select family.
 */
final class CharacterFlowFont {
    /**
     * Factor applied to requested scales before they are snapped to the
     * physical pixel grid.
     */
    private static final float LEGACY_UI_SCALE_MULTIPLIER = 0.5F;
    private static final FontDescription.Resource FONT = new FontDescription.Resource(
            Identifier.fromNamespaceAndPath("bleachcraft", "bleachcraft"));
    private static final Style STYLE = Style.EMPTY.withFont(FONT);

    private CharacterFlowFont() {
    }

    /**
     * Null becomes an empty string, and every piece of text gets the mod's font style.
     */
    static Component text(String value) {
        return Component.literal(value == null ? "" : value).withStyle(STYLE);
    }

    /**
     * Natural width times the scale actually rendered, rounded to GUI pixels.
     */
    static int width(Font font, String value, float requestedScale) {
        return Math.round(font.width(text(value)) * renderScale(requestedScale));
    }

    /**
     * Snaps the position to the physical pixel grid before scaling the text.
     */
    static void draw(
            GuiGraphicsExtractor graphics,
            Font font,
            String value,
            float x,
            float y,
            float requestedScale,
            int color
    ) {
        Matrix3x2fStack pose = graphics.pose();
        // Push and pop in try/finally keep the translate and scale from leaking into later
        // drawing, even if drawing the text throws.
        pose.pushMatrix();
        try {
            float guiScale = guiScale();
            // For example, at GUI scale 3, x = 10.5 becomes round(31.5) / 3 = 32 / 3, or about
            // 10.667.
            pose.translate(Math.round(x * guiScale) / guiScale,
                    Math.round(y * guiScale) / guiScale);
            float scale = renderScale(requestedScale);
            pose.scale(scale, scale);
            graphics.text(font, text(value), 0, 0, color, false);
        } finally {
            pose.popMatrix();
        }
    }

    static void centered(
            GuiGraphicsExtractor graphics,
            Font font,
            String value,
            float centerX,
            float y,
            float requestedScale,
            int color
    ) {
        // Centres on the measured width and on the rounded glyph height. For example, at GUI scale
        // 3 a requested scale of 2 renders at 1, so a 9-pixel line is drawn 4.5 pixels above y.
        float drawX = centerX - width(font, value, requestedScale) / 2.0F;
        float glyphHeight = font.lineHeight * renderScale(requestedScale);
        float drawY = y - Math.round(glyphHeight) / 2.0F;
        draw(graphics, font, value, drawX, drawY, requestedScale, color);
    }

    static void centeredIn(
            GuiGraphicsExtractor graphics,
            Font font,
            String value,
            CharacterFlowLayout.Rect bounds,
            float preferredScale,
            float minimumScale,
            int color
    ) {
        Component label = text(value);
        // The floor of 1 keeps empty text from dividing by zero, and 2 pixels of margin are left
        // on each side.
        int naturalWidth = Math.max(1, font.width(label));
        float availableWidth = Math.max(1.0F, bounds.width() - 4.0F);
        // Dividing by the multiplier undoes the halving in renderScale. For example, 96 available
        // over 60 natural gives 3.2, so a preferred scale of 2 wins; the minimum scale wins over
        // both even if the text then overflows.
        float fittedScale = availableWidth / naturalWidth / LEGACY_UI_SCALE_MULTIPLIER;
        float scale = Math.max(minimumScale, Math.min(preferredScale, fittedScale));
        int drawnWidth = Math.round(naturalWidth * renderScale(scale));
        int drawnHeight = Math.round(font.lineHeight * renderScale(scale));
        draw(
                graphics,
                font,
                value,
                bounds.x() + (bounds.width() - drawnWidth) / 2.0F,
                bounds.y() + (bounds.height() - drawnHeight) / 2.0F,
                scale,
                color
        );
    }

    /**
     * Draws left-aligned text shrunk to fit the given width, but never below
     * the minimum scale.
     */
    static void leftFitted(
            GuiGraphicsExtractor graphics,
            Font font,
            String value,
            float x,
            float y,
            int maximumWidth,
            float preferredScale,
            float minimumScale,
            int color
    ) {
        // Same fitting as centeredIn, but with no side margin and the width limit floored at 1.
        int naturalWidth = Math.max(1, font.width(text(value)));
        float scale = Math.max(
                minimumScale,
                Math.min(
                        preferredScale,
                        Math.max(1, maximumWidth) / (float) naturalWidth / LEGACY_UI_SCALE_MULTIPLIER
                )
        );
        draw(graphics, font, value, x, y, scale, color);
    }

    /**
     * Actual GUI-pixel scale after rounding the requested size to a whole
     * number of physical pixels.
     */
    static float renderScale(float requestedScale) {
        // For example, at GUI scale 2 a request of 1.5 gives 1.5 physical pixels, rounded to 2,
        // which returns 1.0. A request of 0.1 rounds to 0, is raised to 1, and returns 0.5.
        float guiScale = guiScale();
        float physicalFontScale = requestedScale * LEGACY_UI_SCALE_MULTIPLIER * guiScale;
        int stablePhysicalScale = Math.max(1, Math.round(physicalFontScale));
        return stablePhysicalScale / guiScale;
    }

    private static float guiScale() {
        // Floored at 1 so the divisions in draw and renderScale never use a scale below one.
        return Math.max(1, Minecraft.getInstance().getWindow().getGuiScale());
    }
}
