// Stand-in for the host (net.neoforged.neoforge.client.event): the members the mods call; not the real library.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** The first-person hands are about to be drawn; cancelling hides them. */
public class RenderHandEvent extends Event implements ICancellableEvent {
    private final float partialTick;

    public RenderHandEvent(float partialTick) { this.partialTick = partialTick; }

    public float getPartialTick() { return partialTick; }
}
