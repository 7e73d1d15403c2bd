// Stand-in for the host (net.minecraft.world): the members the mods call; not the real library.
package net.minecraft.world;

/** The difficulty at a place and time, as handed to a spawning mob. */
public class DifficultyInstance {
    private final Difficulty base;

    /**
     * The level time, chunk inhabited time and moon brightness are ignored here, unlike the game's
     * class, which works an effective difficulty out of them.
     */
    public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonBrightness) {
        this.base = base;
    }

    public Difficulty getDifficulty() { return base; }
}
