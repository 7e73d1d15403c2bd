// Stand-in for the host (net.neoforged.neoforge.network.handling): the members the mods call; not the real library.
package net.neoforged.neoforge.network.handling;

public class IPayloadContext {
}
