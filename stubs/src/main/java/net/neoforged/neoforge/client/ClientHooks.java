// Stand-in for the host (net.neoforged.neoforge.client): the members the mods call; not the real library.
package net.neoforged.neoforge.client;

public class ClientHooks {
}
