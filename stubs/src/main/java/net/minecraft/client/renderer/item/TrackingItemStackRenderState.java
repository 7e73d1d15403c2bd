// Stand-in for the host (net.minecraft.client.renderer.item): the members the mods call; not the real library.
package net.minecraft.client.renderer.item;

/** An item render state that can tell when what it shows has changed. */
public class TrackingItemStackRenderState extends ItemStackRenderState {
}
