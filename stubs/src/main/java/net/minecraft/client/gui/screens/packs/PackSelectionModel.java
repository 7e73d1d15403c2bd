// Stand-in for the host (net.minecraft.client.gui.screens.packs): the members the mods call; not the real library.
package net.minecraft.client.gui.screens.packs;

public class PackSelectionModel {
    public static class Entry {
    }
}
