// Stand-in for the host (net.neoforged.neoforge.client.event): the members the mods call; not the real library.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Fired when a finished frame is shown. */
public class FlipFrameEvent extends Event {
}
