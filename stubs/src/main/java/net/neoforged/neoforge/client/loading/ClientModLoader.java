// Stand-in for the host (net.neoforged.neoforge.client.loading): the members the mods call; not the real library.
package net.neoforged.neoforge.client.loading;

public class ClientModLoader {
}
