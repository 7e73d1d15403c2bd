// Stand-in for the host (net.minecraft.network): the members the mods call; not the real library.
package net.minecraft.network;

/** The phases of a connection. */
public enum ConnectionProtocol {
    HANDSHAKING, PLAY, STATUS, LOGIN, CONFIGURATION
}
