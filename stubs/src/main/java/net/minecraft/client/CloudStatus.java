// Stand-in for the host (net.minecraft.client): the members the mods call; not the real library.
package net.minecraft.client;

/** How clouds are drawn. */
public enum CloudStatus {
    OFF, FAST, FANCY
}
