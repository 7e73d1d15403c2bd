// Stand-in for the host (net.minecraft.network.chat): the members the mods call; not the real library.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** A text colour (0xRRGGBB). */
public final class TextColor {
    private final int value;

    private TextColor(int value) {
        this.value = value & 0xFFFFFF;
    }

    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb);
    }

    public static TextColor fromLegacyFormat(ChatFormatting format) {
        return format.isColor() ? new TextColor(format.getColor()) : null;
    }

    public int getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextColor c && value == c.value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        // Always hex here; Minecraft prints a legacy colour's name instead.
        return String.format("#%06X", value);
    }
}
