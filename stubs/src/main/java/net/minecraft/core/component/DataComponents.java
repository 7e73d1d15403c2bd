// Stand-in for the host (net.minecraft.core.component): the members the mods call; not the real library.
package net.minecraft.core.component;

public class DataComponents {
}
