// Stand-in for the host (net.neoforged.fml.loading): the members the mods call; not the real library.
package net.neoforged.fml.loading;

/** The window shown while the game loads; the stand-in host opens none. */
public interface EarlyLoadingScreenController {
    static EarlyLoadingScreenController current() {
        return null;
    }
}
