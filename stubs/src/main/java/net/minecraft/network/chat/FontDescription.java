// Stand-in for the host (net.minecraft.network.chat): the members the mods call; not the real library.
package net.minecraft.network.chat;

public class FontDescription {
    public static class Resource {
    }
}
