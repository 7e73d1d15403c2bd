// Stand-in for the host (net.minecraft.client.gui.components.events): the members the mods call; not the real library.
package net.minecraft.client.gui.components.events;

public class ContainerEventHandler {
}
