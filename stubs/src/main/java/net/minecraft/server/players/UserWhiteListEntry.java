// Stand-in for the host (net.minecraft.server.players): the members the mods call; not the real library.
package net.minecraft.server.players;

public class UserWhiteListEntry {
}
