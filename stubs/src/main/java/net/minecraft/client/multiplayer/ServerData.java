// Stand-in for the host (net.minecraft.client.multiplayer): the members the mods call; not the real library.
package net.minecraft.client.multiplayer;

public class ServerData {
    public static class ServerPackStatus {
    }
    public static class State {
    }
    public static class Type {
    }
}
