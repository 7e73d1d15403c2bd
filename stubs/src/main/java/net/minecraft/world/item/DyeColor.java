// Stand-in for the host (net.minecraft.world.item): the members the mods call; not the real library.
package net.minecraft.world.item;

import java.util.Locale;

public enum DyeColor {
    WHITE,
    ORANGE,
    MAGENTA,
    LIGHT_BLUE,
    YELLOW,
    LIME,
    PINK,
    GRAY,
    LIGHT_GRAY,
    CYAN,
    PURPLE,
    BLUE,
    BROWN,
    GREEN,
    RED,
    BLACK;

    public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
    public String getName() { return getSerializedName(); }
}
