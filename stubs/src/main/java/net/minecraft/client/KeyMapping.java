// Stand-in for the host (net.minecraft.client): the members the mods call; not the real library.
package net.minecraft.client;

public class KeyMapping {
    public static class Category {
    }
}
