// Stand-in for the host (net.minecraft.stats): the members the mods call; not the real library.
package net.minecraft.stats;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;

/** A kind of statistic kept per value (per block, item, entity type or custom id). */
public class StatType<T> implements Iterable<Stat<T>> {
    private final Map<T, Stat<T>> map = new IdentityHashMap<>();
    private final Component displayName;

    public StatType(Component displayName) {
        this.displayName = displayName;
    }

    public boolean contains(Object value) { return map.containsKey(value); }
    /** The statistic of the value (made on first use); a value of another kind is taken as this type's. */
    @SuppressWarnings("unchecked")
    public Stat<T> get(Object value) { return map.computeIfAbsent((T) value, v -> new Stat<>(this, v)); }
    public Component getDisplayName() { return displayName; }
    @Override public java.util.Iterator<Stat<T>> iterator() { return map.values().iterator(); }
}
