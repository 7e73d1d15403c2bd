// Stand-in for the host (net.neoforged.neoforge.client.submit): the members the mods call; not the real library.
package net.neoforged.neoforge.client.submit;

public class RenderPhaseKeys {
}
