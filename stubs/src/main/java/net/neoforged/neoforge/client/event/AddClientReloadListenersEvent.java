// Stand-in for the host (net.neoforged.neoforge.client.event): the members the mods call; not the real library.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;

/** Lets mods add listeners run whenever the client's resources are (re)loaded. */
public class AddClientReloadListenersEvent extends RecordingRegistrationEvent {
    private final Map<Identifier, PreparableReloadListener> listeners = new LinkedHashMap<>();

    public void addListener(Identifier id, PreparableReloadListener listener) {
        listeners.put(id, listener);
        record("client reload listener", id, listener);
    }

    public Map<Identifier, PreparableReloadListener> listeners() { return Map.copyOf(listeners); }
}
