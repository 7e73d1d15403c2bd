// Stand-in for the host (net.neoforged.fml): the members the mods call; not the real library.
package net.neoforged.fml;

/** The logical side code runs on: the client's own thread, or the server's. */
public enum LogicalSide {
    CLIENT,
    SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }

    public boolean isServer() {
        return this == SERVER;
    }
}
