// Stand-in for the host (net.caffeinemc.mods.sodium.api.vertex.buffer): the members the mods call; not the real library.
package net.caffeinemc.mods.sodium.api.vertex.buffer;

public class VertexBufferWriter {
}
