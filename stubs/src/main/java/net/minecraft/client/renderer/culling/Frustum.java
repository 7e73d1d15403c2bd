// Stand-in for the host (net.minecraft.client.renderer.culling): the members the mods call; not the real library.
package net.minecraft.client.renderer.culling;

public class Frustum {
}
