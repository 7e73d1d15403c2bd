// Stand-in for the host (net.minecraft.util): the members the mods call; not the real library.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** A line of styled text ready to be drawn: its text and style. */
public record FormattedCharSequence(String text, Style style) {
    /**
     * This holds text and style as given, unlike the game, where it is an interface that feeds
     * characters to a sink.
     */
    public static FormattedCharSequence forward(String text, Style style) {
        return new FormattedCharSequence(text, style);
    }
}
