// Stand-in for the host (net.minecraft.data): the members the mods call; not the real library.
package net.minecraft.data;

public class AtlasIds {
}
