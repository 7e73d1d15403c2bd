// Stand-in for the host (net.neoforged.neoforge.event): the members the mods call; not the real library.
package net.neoforged.neoforge.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;

/** Posted when the server loads its data; listeners add the reload listeners that read the data files. */
public class AddServerReloadListenersEvent extends Event {
    private final Map<Identifier, PreparableReloadListener> listeners = new LinkedHashMap<>();

    public void addListener(Identifier id, PreparableReloadListener listener) {
        if (listeners.putIfAbsent(id, listener) != null)
            throw new IllegalArgumentException("Duplicate reload listener " + id);
    }

    /** The listeners added, in order, by their ids. */
    public Map<Identifier, PreparableReloadListener> getListeners() {
        return listeners;
    }
}
