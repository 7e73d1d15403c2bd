// Stand-in for the host (net.minecraft.client.renderer.gizmos): the members the mods call; not the real library.
package net.minecraft.client.renderer.gizmos;

public class DrawableGizmoPrimitives {
    public static class Group {
    }
}
