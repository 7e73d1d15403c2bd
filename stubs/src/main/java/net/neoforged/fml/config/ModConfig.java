// Stand-in for the host (net.neoforged.fml.config): the members the mods call; not the real library.
package net.neoforged.fml.config;

public class ModConfig {
    public static class Type {
    }
}
