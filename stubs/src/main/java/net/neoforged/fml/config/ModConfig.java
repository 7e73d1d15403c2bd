// Stand-in for the host (net.neoforged.fml.config): the members the mods call; not the real library.
package net.neoforged.fml.config;

import net.neoforged.fml.ModContainer;

/** One config file of a mod, as registered with ModContainer.registerConfig. */
public class ModConfig {
    /** When a config loads: STARTUP, COMMON and CLIENT with the game, SERVER with the world. */
    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP
    }

    private final Type type;
    private final IConfigSpec spec;
    private final ModContainer container;
    private final String fileName;

    public ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return container.getModId();
    }

    public String getFileName() {
        return fileName;
    }
}
