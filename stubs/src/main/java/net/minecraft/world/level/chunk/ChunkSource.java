// Stand-in for the host (net.minecraft.world.level.chunk): the members the mods call; not the real library.
package net.minecraft.world.level.chunk;

/** Hands out the chunks of a level. */
@FunctionalInterface
public interface ChunkSource {
    /** The chunk at chunk coordinates if it is loaded (in the stand-in every chunk is). */
    LevelChunk getChunkNow(int chunkX, int chunkZ);

    /** The chunk once generated to a status; the stand-in's chunks are whole at once. */
    default LevelChunk getChunk(int chunkX, int chunkZ, net.minecraft.world.level.chunk.status.ChunkStatus status, boolean load) {
        // Status and load are ignored here, unlike in Minecraft.
        return getChunkNow(chunkX, chunkZ);
    }
}
