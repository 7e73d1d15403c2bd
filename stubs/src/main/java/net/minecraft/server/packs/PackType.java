// Stand-in for the host (net.minecraft.server.packs): the members the mods call; not the real library.
package net.minecraft.server.packs;

public class PackType {
}
