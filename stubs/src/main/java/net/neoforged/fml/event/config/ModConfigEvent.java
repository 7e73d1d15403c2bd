// Stand-in for the host (net.neoforged.fml.event.config): the members the mods call; not the real library.
package net.neoforged.fml.event.config;

public class ModConfigEvent {
    public static class Reloading {
    }
}
