// Stand-in for the host (net.minecraft.client.renderer.state.gui.pip): the members the mods call; not the real library.
package net.minecraft.client.renderer.state.gui.pip;

public interface PictureInPictureRenderState {
}
