// Stand-in for the host (net.neoforged.fml.config): the members the mods call; not the real library.
package net.neoforged.fml.config;

import java.nio.file.Path;

/** A config's spec as the loader sees it: loaded from its file, and unloaded again. */
public interface IConfigSpec {
    /** Reads the file, writing it with the defaults first when it does not exist yet. */
    void load(Path file);

    void unload();
}
