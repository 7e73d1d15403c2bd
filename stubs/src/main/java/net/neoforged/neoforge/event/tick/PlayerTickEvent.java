// Stand-in for the host (net.neoforged.neoforge.event.tick): the members the mods call; not the real library.
package net.neoforged.neoforge.event.tick;

public class PlayerTickEvent {
    public static class Post {
    }
}
