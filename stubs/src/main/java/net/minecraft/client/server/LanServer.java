// Stand-in for the host (net.minecraft.client.server): the members the mods call; not the real library.
package net.minecraft.client.server;

public class LanServer {
}
