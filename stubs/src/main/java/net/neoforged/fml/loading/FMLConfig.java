// Stand-in for the host (net.neoforged.fml.loading): the members the mods call; not the real library.
package net.neoforged.fml.loading;

public class FMLConfig {
    public static class ConfigValue {
    }
}
