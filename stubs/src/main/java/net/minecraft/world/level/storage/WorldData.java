// Stand-in for the host (net.minecraft.world.level.storage): the members the mods call; not the real library.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.GameType;

/** The saved settings of a world: its name, its game mode and whether commands are allowed. */
public class WorldData {
    private final String levelName;
    /**
     * Survival and commands allowed are fixed stub defaults; in the game, WorldData is an
     * interface whose values come from the saved level.
     */
    private GameType gameType = GameType.SURVIVAL;
    private boolean allowCommands = true;

    public WorldData(String levelName) { this.levelName = levelName; }

    public String getLevelName() { return levelName; }

    public GameType getGameType() { return gameType; }

    public void setGameType(GameType gameType) { this.gameType = gameType; }

    public boolean isAllowCommands() { return allowCommands; }

    public void setAllowCommands(boolean allowCommands) { this.allowCommands = allowCommands; }
}
