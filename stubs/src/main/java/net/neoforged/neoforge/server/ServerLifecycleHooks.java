// Stand-in for the host (net.neoforged.neoforge.server): the members the mods call; not the real library.
package net.neoforged.neoforge.server;

public class ServerLifecycleHooks {
}
