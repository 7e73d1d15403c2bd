package net.mcreator.bleachcraft.client.menu;

import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The menu's own text, drawn through {@link CharacterSelectType} at a given
 * pixel size, with tracking given in those pixels.
 */
final class MenuType {
    /** The height of a line of type, in its pixels. */
    static final int CELL = 16;

    private MenuType() {}

    /** The width of {@code text} at {@code menuPx}-sized pixels and {@code tracking} of a pixel. */
    static int width(Font font, String text, int menuPx, float tracking) {
        // Tracking is given in fractions of a menu pixel, and it is converted to screen pixels
        // here.
        return CharacterSelectType.width(font, text, menuPx, tracking * menuPx);
    }

    /** Draws {@code text} at menu coordinates {@code (x, y)}. */
    static void draw(GuiGraphicsExtractor graphics, Font font, String text,
                     float x, float y, int menuPx, float tracking, int argb) {
        CharacterSelectType.draw(graphics, font, text, x, y, menuPx, tracking * menuPx, argb);
    }

    /** Draws {@code text} so it ends at menu {@code right}. */
    static void drawRight(GuiGraphicsExtractor graphics, Font font, String text,
                          float right, float y, int menuPx, float tracking, int argb) {
        draw(graphics, font, text, right - width(font, text, menuPx, tracking), y, menuPx, tracking, argb);
    }

    /** Draws {@code text} centred on menu {@code centre}. */
    static void drawCentred(GuiGraphicsExtractor graphics, Font font, String text,
                            float centre, float y, int menuPx, float tracking, int argb) {
        // Widths are integers, so halving in float keeps odd widths centred to the half pixel.
        draw(graphics, font, text, centre - width(font, text, menuPx, tracking) / 2f,
                y, menuPx, tracking, argb);
    }
}
