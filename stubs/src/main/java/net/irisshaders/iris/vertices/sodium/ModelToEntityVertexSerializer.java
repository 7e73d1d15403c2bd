// Stand-in for the host (net.irisshaders.iris.vertices.sodium): the members the mods call; not the real library.
package net.irisshaders.iris.vertices.sodium;

public class ModelToEntityVertexSerializer {
}
