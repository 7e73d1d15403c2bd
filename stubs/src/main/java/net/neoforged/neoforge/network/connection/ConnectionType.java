// Stand-in for the host (net.neoforged.neoforge.network.connection): the members the mods call; not the real library.
package net.neoforged.neoforge.network.connection;

/** Whether the other side of a connection runs the loader or the plain game. */
public enum ConnectionType {
    VANILLA,
    NEOFORGE
}
