// Stand-in for the host (net.minecraft.world.level): the members the mods call; not the real library.
package net.minecraft.world.level;

import net.minecraft.world.Difficulty;

/** The settings a new world is made with. */
public record LevelSettings(String levelName, GameType gameType, DifficultySettings difficultySettings, boolean allowCommands,
        WorldDataConfiguration dataConfiguration) {
    /** The difficulty, whether the world is hardcore, and whether the difficulty is locked. */
    public record DifficultySettings(Difficulty difficulty, boolean hardcore, boolean locked) {
        public static final DifficultySettings DEFAULT = new DifficultySettings(Difficulty.NORMAL, false, false);
    }
}
