// Stand-in for the host (net.minecraft.client.renderer.state): the members the mods call; not the real library.
package net.minecraft.client.renderer.state;

/** Per-frame settings of the renderer. */
public class GameRenderState {
    public int framerateLimit = 260;
}
