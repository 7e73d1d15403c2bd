// Stand-in for the host (net.neoforged.neoforge.network.connection): the members the mods call; not the real library.
package net.neoforged.neoforge.network.connection;

public class ConnectionType {
}
