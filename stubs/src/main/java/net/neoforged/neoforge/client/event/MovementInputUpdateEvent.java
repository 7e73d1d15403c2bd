// Stand-in for the host (net.neoforged.neoforge.client.event): the members the mods call; not the real library.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.bus.api.Event;

/** The local player's movement keys were read this tick; listeners may change them. */
public class MovementInputUpdateEvent extends Event {
    private final LocalPlayer player;
    private final ClientInput input;

    public MovementInputUpdateEvent(LocalPlayer player, ClientInput input) {
        this.player = player;
        this.input = input;
    }

    public LocalPlayer getEntity() { return player; }
    public ClientInput getInput() { return input; }
}
