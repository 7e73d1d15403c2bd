// Stand-in for the host (net.minecraft.client.renderer.state.level): the members the mods call; not the real library.
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
}
