// Stand-in for the host (net.minecraft.server.packs.repository): the members the mods call; not the real library.
package net.minecraft.server.packs.repository;

public class Pack {
    public static class Position {
    }
}
