/*
 * Keeps, on the client, the status effects last sent for each entity, keyed by entity id, and
 * serves them with expired rows dropped. A write replaces an entity's whole list and turns each
 * snapshot's remaining ticks into an absolute game-time deadline. Reads prune lazily against the
 * current game time instead of on a timer. Every public method except clear reads the client's
 * current level and time and passes them to a package-level overload. Each overload first compares
 * that level with the owning level and wipes the cache when they differ.
 */
package net.mcreator.bleachcraft.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.combat.status.BleachStatusSnapshot;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public final class BleachStatusClientCache {
    /**
     * Stored lists are replaced or removed whole and never edited in place, so a list already read
     * from here does not change afterward.
     */
    private static final Map<Integer, List<Entry>> CACHE = new ConcurrentHashMap<>();
    /**
     * The level the cached rows belong to, compared by identity, so a different level instance or
     * null resets the cache.
     */
    private static Object ownerLevel;
    private BleachStatusClientCache() {}

    public static void setStatuses(int entityId, List<BleachStatusSnapshot> snapshots) {
        ClientLevel level = currentLevel();
        // With no level loaded, the overload stores nothing. It still resets ownership to null,
        // which drops every cached row.
        setStatuses(level, level == null ? 0L : level.getGameTime(), entityId, snapshots);
    }

    static void setStatuses(Object level, long now, int entityId, List<BleachStatusSnapshot> snapshots) {
        ensureLevel(level);
        if (level == null) return;
        // A null or empty list means the entity has no statuses, so its row is dropped instead of
        // stored empty.
        if (snapshots == null || snapshots.isEmpty()) {
            CACHE.remove(entityId);
            return;
        }
        List<Entry> entries = new ArrayList<>();
        for (BleachStatusSnapshot snapshot : snapshots) {
            if (snapshot == null || !snapshot.isVisible()) continue;
            // Example: at game time 1000, a snapshot with 60 ticks left expires at 1060. Zero or
            // negative remaining ticks give 0, which isExpired treats as never expiring.
            long expire = snapshot.getRemainingTicks() > 0 ? now + snapshot.getRemainingTicks() : 0L;
            entries.add(new Entry(snapshot, expire));
        }
        // If every snapshot was null or hidden, the row is removed, so a stored list is never
        // empty.
        if (entries.isEmpty()) {
            CACHE.remove(entityId);
        } else {
            CACHE.put(entityId, entries);
        }
    }

    public static List<Entry> getVisibleStatuses(int entityId) {
        ClientLevel level = currentLevel();
        return getVisibleStatuses(level, level == null ? 0L : level.getGameTime(), entityId);
    }

    static List<Entry> getVisibleStatuses(Object level, long now, int entityId) {
        ensureLevel(level);
        List<Entry> entries = prune(entityId, now);
        // Returns a copy so callers cannot alter the cached list. An absent entity gives the
        // shared immutable empty list.
        return entries == null || entries.isEmpty() ? Collections.emptyList() : new ArrayList<>(entries);
    }

    public static void clear() {
        CACHE.clear();
        ownerLevel = null;
    }

    static void clear(Object level) {
        // The identity check stops an unload of some other level from wiping the current level's
        // data.
        if (ownerLevel == level) clear();
    }

    static void remove(Object level, int entityId) {
        if (ownerLevel == level) CACHE.remove(entityId);
    }

    private static void ensureLevel(Object level) {
        if (ownerLevel != level) {
            CACHE.clear();
            ownerLevel = level;
        }
    }

    private static ClientLevel currentLevel() {
        Minecraft mc = Minecraft.getInstance();
        return mc == null ? null : mc.level;
    }

    private static List<Entry> prune(int entityId, long now) {
        List<Entry> entries = CACHE.get(entityId);
        if (entries == null) return null;
        // The first pass only looks for an expired entry, so the common case returns the stored
        // list without allocating.
        boolean expired = false;
        for (Entry entry : entries) {
            if (entry.isExpired(now)) {
                expired = true;
                break;
            }
        }
        if (!expired) return entries;
        List<Entry> active = new ArrayList<>();
        for (Entry entry : entries) {
            if (!entry.isExpired(now)) active.add(entry);
        }
        // A row whose entries have all expired is removed. Otherwise the surviving entries replace
        // it.
        if (active.isEmpty()) {
            CACHE.remove(entityId);
        } else {
            CACHE.put(entityId, active);
        }
        return active;
    }

    /** Returns active client-cached entities after expired rows were pruned. */
    public static Set<Integer> entityIds() {
        ClientLevel level = currentLevel();
        return entityIds(level, level == null ? 0L : level.getGameTime());
    }

    static Set<Integer> entityIds(Object level, long now) {
        ensureLevel(level);
        // Pruning during this loop can remove keys; ConcurrentHashMap key-set iterators are weakly
        // consistent and do not throw on that. The returned set is an immutable copy taken
        // afterward.
        for (int entityId : CACHE.keySet()) {
            prune(entityId, now);
        }
        return Set.copyOf(CACHE.keySet());
    }

    /** Returns the highest cached stack count of one status type on an entity. */
    public static int stacks(int entityId, String typeId) {
        ClientLevel level = currentLevel();
        return stacks(level, level == null ? 0L : level.getGameTime(), entityId, typeId);
    }

    static int stacks(Object level, long now, int entityId, String typeId) {
        ensureLevel(level);
        List<Entry> entries = prune(entityId, now);
        if (entries == null) return 0;
        // typeId must be non-null here. A missing entity or no matching entry yields 0.
        int most = 0;
        for (Entry entry : entries) {
            if (typeId.equals(entry.getTypeId())) most = Math.max(most, entry.getStacks());
        }
        return most;
    }

    /**
     * Immutable copy of a snapshot plus its absolute expiry tick. Only visible snapshots are ever
     * stored, so isVisible is true for every cached entry.
     */
    public static final class Entry {
        private final String entryKey;
        private final String typeId;
        private final String source;
        private final String displayName;
        private final String icon;
        private final int color;
        private final int stacks;
        private final long expireTime;
        private final boolean visible;

        private Entry(BleachStatusSnapshot snapshot, long expireTime) {
            this.entryKey = snapshot.getEntryKey();
            this.typeId = snapshot.getTypeId();
            this.source = snapshot.getSource();
            this.displayName = snapshot.getDisplayName();
            this.icon = snapshot.getIcon();
            this.color = snapshot.getColor();
            this.stacks = snapshot.getStacks();
            this.expireTime = expireTime;
            this.visible = snapshot.isVisible();
        }

        public String getEntryKey() { return entryKey; }
        public String getTypeId() { return typeId; }
        public String getSource() { return source; }
        public String getDisplayName() { return displayName; }
        public String getIcon() { return icon; }
        public int getColor() { return color; }
        public int getStacks() { return stacks; }
        public boolean isVisible() { return visible; }
        public float getRemainingSeconds() {
            // Entries with no deadline report 0 seconds.
            if (expireTime <= 0L) return 0.0F;
            Minecraft mc = Minecraft.getInstance();
            if (mc == null || mc.level == null) return 0.0F;
            // Uses the client's own current game time, not the time used for pruning. At 20 ticks
            // per second, expiry 1060 seen at tick 1030 gives 1.5 seconds.
            long remaining = expireTime - mc.level.getGameTime();
            return remaining <= 0L ? 0.0F : remaining / 20.0F;
        }
        /**
         * A deadline of 0 means no expiry. Otherwise the entry counts as expired from its deadline
         * tick onward.
         */
        private boolean isExpired(long now) { return expireTime > 0L && now >= expireTime; }
    }
}
