/*
 * Draws a string in the mod's own font, shrunk to fit a rectangle and placed either centred or
 * against its left edge. Both placement methods find the largest scale that fits the text inside
 * the bounds, capped at maxScale, and then hand off to draw. draw scales the pose matrix, draws
 * the text with a shadow, and restores the matrix afterwards.
 */
package net.mcreator.bleachcraft.client.customization;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

final class BleachCraftCustomizationFont {

    private static final FontDescription.Resource FONT =
            new FontDescription.Resource(Identifier.fromNamespaceAndPath("bleachcraft", "bleachcraft"));
    private static final Style STYLE = Style.EMPTY.withFont(FONT);

    private BleachCraftCustomizationFont() {
    }

    static Component text(String value) {
        // A null value becomes an empty string, so callers can pass null without a check.
        return Component.literal(value == null ? "" : value).withStyle(STYLE);
    }

    static void centered(GuiGraphicsExtractor graphics, Font font, String value,
            HumanoidCustomizationLayout.Rect bounds, float maxScale, int color) {
        Component component = text(value);
        // The floor of 1 keeps the division below from dividing by zero when the text is empty.
        int naturalWidth = Math.max(1, font.width(component));
        // Two pixels of width and one of height are kept as margin. Example: bounds 100×12, text
        // 200 wide, lineHeight 9 and maxScale 1 give widthScale 0.49 and heightScale 1.22. The
        // scale is therefore 0.49, the drawn width is 98, and x lands one pixel in from the left.
        float widthScale = Math.max(0.1F, (bounds.width() - 2.0F) / naturalWidth);
        float heightScale = Math.max(0.1F, (bounds.height() - 1.0F) / Math.max(1, font.lineHeight));
        // The 0.1 floor means text can spill past very small bounds instead of vanishing.
        float scale = Math.max(0.1F, Math.min(maxScale, Math.min(widthScale, heightScale)));
        int scaledWidth = Math.round(naturalWidth * scale);
        int scaledHeight = Math.round(font.lineHeight * scale);
        int x = bounds.x() + (bounds.width() - scaledWidth) / 2;
        int y = bounds.y() + (bounds.height() - scaledHeight) / 2;
        draw(graphics, font, component, x, y, scale, color);
    }

    static void left(GuiGraphicsExtractor graphics, Font font, String value, HumanoidCustomizationLayout.Rect bounds,
            float maxScale, int color) {
        Component component = text(value);
        int naturalWidth = Math.max(1, font.width(component));
        float widthScale = Math.max(0.1F, (bounds.width() - 2.0F) / naturalWidth);
        float heightScale = Math.max(0.1F, (bounds.height() - 1.0F) / Math.max(1, font.lineHeight));
        float scale = Math.max(0.1F, Math.min(maxScale, Math.min(widthScale, heightScale)));
        int scaledHeight = Math.round(font.lineHeight * scale);
        int y = bounds.y() + (bounds.height() - scaledHeight) / 2;
        // Only the vertical position is centred; the horizontal margin affects the scale but not
        // x.
        draw(graphics, font, component, bounds.x(), y, scale, color);
    }

    private static void draw(GuiGraphicsExtractor graphics, Font font, Component component, int x, int y, float scale,
            int color) {
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        // The finally block pops the matrix even when drawing throws, which keeps the shared pose
        // stack balanced.
        try {
            pose.translate(x, y);
            pose.scale(scale, scale);
            graphics.text(font, component, 0, 0, color, true);
        } finally {
            pose.popMatrix();
        }
    }
}
