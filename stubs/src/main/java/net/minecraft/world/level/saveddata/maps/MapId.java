// Stand-in for the host (net.minecraft.world.level.saveddata.maps): the members the mods call; not the real library.
package net.minecraft.world.level.saveddata.maps;

/** The number of a map. */
public record MapId(int id) {
}
