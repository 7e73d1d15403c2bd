// Stand-in for the host (net.neoforged.neoforge.network.payload): the members the mods call; not the real library.
package net.neoforged.neoforge.network.payload;

public class ConfigFilePayload {
}
