// Stand-in for the host (net.minecraft.world.level.chunk): the members the mods call; not the real library.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;

/** A finished chunk handed to generation as if it were still being generated; the stand-in makes none. */
public final class ImposterProtoChunk extends ChunkAccess {
    /**
     * Minecraft's constructor is public and wraps a LevelChunk.
     */
    private ImposterProtoChunk(ChunkPos chunkPos, LevelHeightAccessor heightAccessor) {
        super(chunkPos, heightAccessor);
    }
}
