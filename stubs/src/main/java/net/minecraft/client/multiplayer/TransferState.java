// Stand-in for the host (net.minecraft.client.multiplayer): the members the mods call; not the real library.
package net.minecraft.client.multiplayer;

/** What a server hands on when it transfers the client to another. */
public record TransferState(java.util.Map<net.minecraft.resources.Identifier, byte[]> cookies) {
}
