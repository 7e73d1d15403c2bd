// Stand-in for the host (net.neoforged.fml.loading): the members the mods call; not the real library.
package net.neoforged.fml.loading;

/** The loader's own settings; the stand-in host keeps each at its default. */
public class FMLConfig {
    public enum ConfigValue {
        VERSION_CHECK(true);

        private final boolean defaultValue;

        ConfigValue(boolean defaultValue) {
            this.defaultValue = defaultValue;
        }
    }

    public static boolean getBoolConfigValue(ConfigValue value) {
        // NeoForge reads these values from config/fml.toml instead.
        return value.defaultValue;
    }
}
