// Stand-in for the host (net.caffeinemc.mods.sodium.api.vertex.serializer): the members the mods call; not the real library.
package net.caffeinemc.mods.sodium.api.vertex.serializer;

/** Copies vertices from one format into another. */
public interface VertexSerializer {
}
