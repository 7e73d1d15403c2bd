package net.mcreator.bleachcraft.client.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

/**
 * Draws a server MOTD in the menu's own type. Style colours and section-sign
 * colour codes colour the text the way the server sets them.
 */
final class MotdDrawer {
    private MotdDrawer() {}

    /** A run of one colour. */
    private record Run(String text, int colour) {}

    /**
     * Draws {@code motd} from {@code (x, y)} in at most {@code maxLines} lines
     * of {@code maxWidth} wide, {@code lineHeight} apart: an overflowing line is
     * ellipsised, and so is the last drawn line when more lines were cut off. A
     * {@code singleLine} MOTD draws in {@code fallbackColour} alone, ignoring
     * colour codes.
     */
    static void draw(GuiGraphicsExtractor graphics, Font font, Component motd,
                     int x, int y, int scale, int maxWidth, int lineHeight, int maxLines,
                     boolean singleLine, int fallbackColour, float alpha) {
        int t2 = scale;
        List<List<Run>> lines = new ArrayList<>();
        lines.add(new ArrayList<>());
        // The Style passed in on each visit is the merged style of the component part; returning
        // empty keeps the visit going over all parts.
        motd.visit((style, string) -> {
            int base = singleLine ? fallbackColour : colourOf(style, fallbackColour);
            int current = base;
            StringBuilder run = new StringBuilder();
            for (int i = 0; i < string.length(); i++) {
                char c = string.charAt(i);
                // A lone § at the end of a string is kept as text.
                if (c == '§' && i + 1 < string.length()) {
                    flush(lines, run, current);
                    ChatFormatting format = ChatFormatting.getByCode(string.charAt(++i));
                    TextColor legacy = format == null ? null : TextColor.fromLegacyFormat(format);
                    if (!singleLine && legacy != null) {
                        // The colour from a legacy code lasts only to the end of this component
                        // part; the next part starts again from its own style.
                        current = 0xFF000000 | legacy.getValue();
                    } else if (!singleLine && format == ChatFormatting.RESET) {
                        current = base;
                    }
                    // other formatting codes (bold, italic, ...) are ignored
                } else if (c == '\n') {
                    flush(lines, run, current);
                    lines.add(new ArrayList<>());
                } else {
                    run.append(c);
                }
            }
            flush(lines, run, current);
            return Optional.empty();
        }, Style.EMPTY);

        int line = 0;
        for (List<Run> pieces : lines) {
            if (line >= maxLines) {
                break;
            }
            int cursor = x;
            // A line is the last drawn one if it is the final line allowed or the final line in
            // the MOTD.
            boolean last = line == maxLines - 1 || line == lines.size() - 1;
            // This is true when lines beyond maxLines were cut off, and then the last drawn line
            // must show an ellipsis.
            boolean more = line == maxLines - 1 && lines.size() > maxLines;
            for (Run run : pieces) {
                String text = run.text();
                int left = maxWidth - (cursor - x);
                // Only the first run that overflows is ellipsised; the rest of the line is
                // dropped.
                if (MenuType.width(font, text, scale, 1f) > left || more && run == pieces.getLast()) {
                    // Padding a run that fits pushes it past the width, so that ellipsise adds the
                    // mark showing lines were cut.
                    String marked = more && MenuType.width(font, text, scale, 1f) <= left
                            ? text + "   " : text;
                    text = CharacterSelectType.ellipsise(font, marked, t2, t2,
                            Math.max(0, Math.round(left)));
                    MenuType.draw(graphics, font, text, cursor, y + line * lineHeight,
                            scale, 1f, MenuPaint.fade(run.colour(), alpha));
                    break;
                }
                MenuType.draw(graphics, font, text, cursor, y + line * lineHeight,
                        scale, 1f, MenuPaint.fade(run.colour(), alpha));
                // Runs are separated by a gap of one pixel.
                cursor += MenuType.width(font, text, scale, 1f) + t2;
            }
            if (last && more) {
                break;
            }
            line++;
        }
    }

    private static void flush(List<List<Run>> lines, StringBuilder run, int colour) {
        if (!run.isEmpty()) {
            lines.getLast().add(new Run(run.toString(), colour));
            run.setLength(0);
        }
    }

    private static int colourOf(Style style, int fallback) {
        TextColor colour = style.getColor();
        return colour == null ? fallback : 0xFF000000 | colour.getValue();
    }
}
