// Stand-in for the host (net.minecraft.client.renderer.chunk): the members the mods call; not the real library.
package net.minecraft.client.renderer.chunk;

/** The pass a block quad is drawn in. */
public enum ChunkSectionLayer {
    SOLID, CUTOUT, TRANSLUCENT
}
