// Stand-in for the host (net.minecraft.util): the members the mods call; not the real library.
package net.minecraft.util;

/** A colour as 0xRRGGBBAA. */
public record ColorRGBA(int rgba) {
}
