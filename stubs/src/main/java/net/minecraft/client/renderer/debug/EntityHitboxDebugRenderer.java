// Stand-in for the host (net.minecraft.client.renderer.debug): the members the mods call; not the real library.
package net.minecraft.client.renderer.debug;

public class EntityHitboxDebugRenderer {
}
