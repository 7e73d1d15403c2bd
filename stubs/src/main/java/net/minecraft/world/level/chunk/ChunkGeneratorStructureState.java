// Stand-in for the host (net.minecraft.world.level.chunk): the members the mods call; not the real library.
package net.minecraft.world.level.chunk;

/** What structure placement may read: the level's seed. */
public class ChunkGeneratorStructureState {
    /**
     * Only the seed here; the game's state also keeps the biome source, structure sets and ring
     * placements.
     */
    private final long levelSeed;

    public ChunkGeneratorStructureState(long levelSeed) {
        this.levelSeed = levelSeed;
    }

    public long getLevelSeed() {
        return levelSeed;
    }
}
