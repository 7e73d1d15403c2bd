// Stand-in for the host (net.minecraft.world.level.gamerules): the members the mods call; not the real library.
package net.minecraft.world.level.gamerules;

/** The group a game rule is listed under. */
public enum GameRuleCategory {
    /**
     * Minecraft has more categories.
     */
    PLAYER,
    SPAWNING,
    MISC
}
