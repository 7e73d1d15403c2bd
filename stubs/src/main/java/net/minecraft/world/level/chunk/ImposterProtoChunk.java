// Stand-in for the host (net.minecraft.world.level.chunk): the members the mods call; not the real library.
package net.minecraft.world.level.chunk;

/** A finished chunk handed to generation as if it were still being generated; the stand-in makes none. */
public final class ImposterProtoChunk {
    private ImposterProtoChunk() {
    }
}
