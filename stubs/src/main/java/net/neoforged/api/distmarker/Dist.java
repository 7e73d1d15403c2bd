// Stand-in for the host (net.neoforged.api.distmarker): the members the mods call; not the real library.
package net.neoforged.api.distmarker;

/** The side a program runs as: the game client, or a dedicated server. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }

    public boolean isDedicatedServer() {
        return this == DEDICATED_SERVER;
    }
}
