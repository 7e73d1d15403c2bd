// Stand-in for the host (net.neoforged.neoforge.client.network): the members the mods call; not the real library.
package net.neoforged.neoforge.client.network;

public class ClientPacketDistributor {
}
