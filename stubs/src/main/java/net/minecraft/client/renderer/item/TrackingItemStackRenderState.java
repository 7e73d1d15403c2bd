// Stand-in for the host (net.minecraft.client.renderer.item): the members the mods call; not the real library.
package net.minecraft.client.renderer.item;

public class TrackingItemStackRenderState {
}
