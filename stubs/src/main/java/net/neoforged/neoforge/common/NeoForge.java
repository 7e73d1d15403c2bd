// Stand-in for the host (net.neoforged.neoforge.common): the members the mods call; not the real library.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

/** The game bus: every event that is not a mod's loading event is posted here. */
public class NeoForge {
    public static final IEventBus EVENT_BUS = BusBuilder.builder().classChecker(type -> {
        if (IModBusEvent.class.isAssignableFrom(type))
            throw new IllegalArgumentException(type + " is a mod bus event and can't be listened to on the game bus");
    }).build();
}
