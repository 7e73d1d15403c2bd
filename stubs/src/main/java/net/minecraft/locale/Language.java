// Stand-in for the host (net.minecraft.locale): the members the mods call; not the real library.
package net.minecraft.locale;

public class Language {
}
