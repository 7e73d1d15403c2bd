// Stand-in for the host (net.neoforged.neoforge.common): the members the mods call; not the real library.
package net.neoforged.neoforge.common;

public class Tags {
    public static class Blocks {
    }
}
