// Stand-in for the host (net.minecraft.util): the members the mods call; not the real library.
package net.minecraft.util;

/** Yes, no, or the default. */
public enum TriState {
    TRUE, FALSE, DEFAULT
}
