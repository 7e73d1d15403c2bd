// Stand-in for the host (net.minecraft.client.renderer.entity.state): the members the mods call; not the real library.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState {
}
