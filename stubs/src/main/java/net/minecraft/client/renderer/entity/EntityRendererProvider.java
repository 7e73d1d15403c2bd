// Stand-in for the host (net.minecraft.client.renderer.entity): the members the mods call; not the real library.
package net.minecraft.client.renderer.entity;

public class EntityRendererProvider {
    public static class Context {
    }
}
