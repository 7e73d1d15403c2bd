// Stand-in for the host (net.neoforged.neoforge.client.renderstate): the members the mods call; not the real library.
package net.neoforged.neoforge.client.renderstate;

public class RegisterRenderStateModifiersEvent {
}
