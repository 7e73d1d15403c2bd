// Stand-in for the host (net.neoforged.neoforge.network): the members the mods call; not the real library.
package net.neoforged.neoforge.network;

public class PacketDistributor {
}
