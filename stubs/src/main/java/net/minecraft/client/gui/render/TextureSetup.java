// Stand-in for the host (net.minecraft.client.gui.render): the members the mods call; not the real library.
package net.minecraft.client.gui.render;

public class TextureSetup {
}
