// Stand-in for the host (net.minecraft.client.resources): the members the mods call; not the real library.
package net.minecraft.client.resources;

public class DefaultPlayerSkin {
}
