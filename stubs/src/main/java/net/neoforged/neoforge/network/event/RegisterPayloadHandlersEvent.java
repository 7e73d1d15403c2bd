// Stand-in for the host (net.neoforged.neoforge.network.event): the members the mods call; not the real library.
package net.neoforged.neoforge.network.event;

public class RegisterPayloadHandlersEvent {
}
