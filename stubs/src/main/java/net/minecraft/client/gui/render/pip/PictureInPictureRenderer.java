// Stand-in for the host (net.minecraft.client.gui.render.pip): the members the mods call; not the real library.
package net.minecraft.client.gui.render.pip;

public class PictureInPictureRenderer<A> {
}
