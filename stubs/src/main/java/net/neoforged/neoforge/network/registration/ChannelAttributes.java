// Stand-in for the host (net.neoforged.neoforge.network.registration): the members the mods call; not the real library.
package net.neoforged.neoforge.network.registration;

public class ChannelAttributes {
}
