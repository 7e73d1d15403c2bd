// Stand-in for the host (net.neoforged.fml.loading): the members the mods call; not the real library.
package net.neoforged.fml.loading;

import java.nio.file.Path;

/** The folders of a run: the game folder (the working directory) and the ones under it. */
public enum FMLPaths {
    /**
     * NeoForge's FMLPaths also names MODSDIR and other folders.
     */
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return FMLLoader.getCurrent().getGameDir().resolve(relative);
    }
}
