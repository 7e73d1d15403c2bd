// Stand-in for the host (net.irisshaders.iris.vertices.sodium): the members the mods call; not the real library.
package net.irisshaders.iris.vertices.sodium;

import net.caffeinemc.mods.sodium.api.vertex.serializer.VertexSerializer;

/** Iris's serializer from vanilla entity vertices to its extended entity format. */
public class ModelToEntityVertexSerializer implements VertexSerializer {
}
