// Stand-in for the host (net.minecraft.client.player): the members the mods call; not the real library.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Input;

/** The movement keys the local player holds this tick. */
public class ClientInput {
    public Input keyPresses = Input.EMPTY;
}
