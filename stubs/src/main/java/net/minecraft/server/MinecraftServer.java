// Stand-in for the host (net.minecraft.server): the members the mods call; not the real library.
package net.minecraft.server;

public class MinecraftServer {
    public static class MultiplayerScope {
    }
}
