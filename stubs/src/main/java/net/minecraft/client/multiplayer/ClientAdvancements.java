// Stand-in for the host (net.minecraft.client.multiplayer): the members the mods call; not the real library.
package net.minecraft.client.multiplayer;

/** The advancements the server told the client about. */
public class ClientAdvancements {
}
