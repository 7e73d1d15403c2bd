// Stand-in for the host (net.minecraft.world.level.gameevent): the members the mods call; not the real library.
package net.minecraft.world.level.gameevent;

public class GameEvent {
    public static class Context {
    }
}
