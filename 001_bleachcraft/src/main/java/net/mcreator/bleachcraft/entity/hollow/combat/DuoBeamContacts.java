package net.mcreator.bleachcraft.entity.hollow.combat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Per-victim cooldown for beam contacts: each victim may be hit once per interval. */
public final class DuoBeamContacts {
    private final int interval;
    private final Map<UUID, Long> next = new HashMap<>();

    public DuoBeamContacts(int interval) {
        if (interval < 1) throw new IllegalArgumentException("Beam interval must be positive");
        this.interval = interval;
    }

    public boolean ready(UUID victim, long now) {
        // A victim that has never been hit defaults to Long.MIN_VALUE and is always ready.
        return now >= next.getOrDefault(victim, Long.MIN_VALUE);
    }

    /** Consume one contact window for the victim if it is ready. */
    public boolean take(UUID victim, long now) {
        if (!ready(victim, now)) return false;
        // Entries are never removed, so the map grows by one per distinct victim.
        next.put(victim, now + interval);
        return true;
    }

}
