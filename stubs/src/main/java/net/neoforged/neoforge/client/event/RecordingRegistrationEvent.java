// Stand-in for the host (net.neoforged.neoforge.client.event): the members the mods call; not the real library.
// (stand-in helper) Base of the client registration events: each records what was registered, for the client start to print.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** A mod-bus registration event that keeps one line per registration made through it. */
public abstract class RecordingRegistrationEvent extends Event implements IModBusEvent {
    private final List<String> registered = new ArrayList<>();

    protected void record(String kind, Object key, Object value) {
        registered.add(kind + " " + key + (value == null ? "" : " -> " + describe(value)));
    }

    /** One line per registration, in the order they were made. */
    public List<String> registered() { return List.copyOf(registered); }

    private static String describe(Object value) {
        if (value instanceof CharSequence text) return text.toString();
        Class<?> type = value.getClass();
        if (type.isSynthetic() || type.isAnonymousClass()) return type.getName().replaceAll("\\$\\$Lambda.*", "") + " (lambda)";
        return type.getName();
    }
}
