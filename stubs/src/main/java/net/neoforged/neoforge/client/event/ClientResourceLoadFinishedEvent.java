// Stand-in for the host (net.neoforged.neoforge.client.event): the members the mods call; not the real library.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Fired on the game bus when the client's resources finished (re)loading. */
public class ClientResourceLoadFinishedEvent extends Event {
    private final boolean initial;

    public ClientResourceLoadFinishedEvent(boolean initial) { this.initial = initial; }

    public boolean isInitial() { return initial; }
}
