// Stand-in for the host (net.minecraft.client.renderer.entity.player): the members the mods call; not the real library.
package net.minecraft.client.renderer.entity.player;

public class AvatarRenderer<A> {
}
