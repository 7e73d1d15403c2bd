// Stand-in for the host (net.minecraft.client.gui.screens.inventory): the members the mods call; not the real library.
package net.minecraft.client.gui.screens.inventory;

public class AbstractContainerScreen<A> {
}
