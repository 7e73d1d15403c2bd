// Stand-in for the host (net.minecraft.client.renderer.rendertype): the members the mods call; not the real library.
package net.minecraft.client.renderer.rendertype;

public class PreparedRenderType {
    public static class Texture {
    }
}
