// Stand-in for the host (net.minecraft.client.model.player): the members the mods call; not the real library.
package net.minecraft.client.model.player;

public class PlayerModel {
}
