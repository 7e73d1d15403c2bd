// Stand-in for the host (net.minecraft.client.multiplayer.resolver): the members the mods call; not the real library.
package net.minecraft.client.multiplayer.resolver;

public class ServerAddress {
}
