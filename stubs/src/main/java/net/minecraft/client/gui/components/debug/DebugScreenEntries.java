// Stand-in for the host (net.minecraft.client.gui.components.debug): the members the mods call; not the real library.
package net.minecraft.client.gui.components.debug;

public class DebugScreenEntries {
}
