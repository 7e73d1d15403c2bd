// Stand-in for the host (net.caffeinemc.mods.sodium.api.vertex.serializer): the members the mods call; not the real library.
package net.caffeinemc.mods.sodium.api.vertex.serializer;

public class VertexSerializerRegistry {
}
