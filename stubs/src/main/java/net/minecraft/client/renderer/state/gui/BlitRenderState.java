// Stand-in for the host (net.minecraft.client.renderer.state.gui): the members the mods call; not the real library.
package net.minecraft.client.renderer.state.gui;

public class BlitRenderState {
}
