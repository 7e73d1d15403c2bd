// Stand-in for the host (net.minecraft.stats): the members the mods call; not the real library.
package net.minecraft.stats;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;

/** A kind of statistic kept per value (per block, item, entity type or custom id). */
public class StatType<T> {
    private final Map<T, Stat<T>> map = new IdentityHashMap<>();
    private final Component displayName;

    public StatType(Component displayName) {
        this.displayName = displayName;
    }

    public boolean contains(T value) { return map.containsKey(value); }
    public Stat<T> get(T value) { return map.computeIfAbsent(value, v -> new Stat<>(this, v)); }
    public Component getDisplayName() { return displayName; }
}
