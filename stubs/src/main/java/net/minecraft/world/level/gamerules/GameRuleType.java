// Stand-in for the host (net.minecraft.world.level.gamerules): the members the mods call; not the real library.
package net.minecraft.world.level.gamerules;

/** The kind of value a game rule holds. */
public enum GameRuleType {
    BOOL,
    INT
}
