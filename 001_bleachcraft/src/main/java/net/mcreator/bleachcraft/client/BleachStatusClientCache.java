/*
 * Caches, per entity id, the visible status snapshots received for that entity and turns each
 * one's remaining ticks into an absolute game-time expiry. setStatuses replaces an entity's whole
 * list and leaves out null or hidden snapshots. getVisibleStatuses and stacks read the list back
 * against the current client level's game time. Reads also prune: an entity whose entries have all
 * expired is removed, and a shorter filtered list replaces the stored one. The map is concurrent,
 * and the code here never edits a stored list after putting it.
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

public final class BleachStatusClientCache {
    private static final Map<Integer, List<Entry>> CACHE = new ConcurrentHashMap<>();

    private BleachStatusClientCache() {
    }

    public static void setStatuses(int entityId, List<BleachStatusSnapshot> statuses) {
        if (statuses == null || statuses.isEmpty()) {
            CACHE.remove(entityId);
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // Without a client level the game time falls back to 0, so expiries are then measured from
        // tick 0.
        long now = minecraft != null && minecraft.level != null ? minecraft.level.getGameTime() : 0L;
        List<Entry> entries = new ArrayList<>();
        for (BleachStatusSnapshot snapshot : statuses) {
            if (snapshot == null || !snapshot.isVisible()) {
                continue;
            }
            // Remaining ticks of 0 or less give expiry 0, which isExpired treats as never
            // expiring; e.g. 100 remaining ticks at game time 5000 give expiry 5100.
            long expire = snapshot.getRemainingTicks() > 0 ? now + snapshot.getRemainingTicks() : 0L;
            entries.add(new Entry(snapshot, expire));
        }
        // If every snapshot was null or hidden, the entity is dropped rather than stored with an
        // empty list.
        if (entries.isEmpty()) {
            CACHE.remove(entityId);
        } else {
            CACHE.put(entityId, entries);
        }
    }

    /**
     * Returns only entries that are visible and not expired; the returned list may be the very
     * object now stored in the cache.
     */
    public static List<Entry> getVisibleStatuses(int entityId) {
        List<Entry> entries = CACHE.get(entityId);
        if (entries == null || entries.isEmpty()) {
            return Collections.emptyList();
        }
        List<Entry> active = new ArrayList<>();
        for (Entry entry : entries) {
            if (entry != null && entry.isVisible() && !entry.isExpired()) {
                active.add(entry);
            }
        }
        if (active.isEmpty()) {
            CACHE.remove(entityId);
            return Collections.emptyList();
        }
        // Writes back only when something was dropped, so reads that find nothing expired leave
        // the map untouched.
        if (active.size() != entries.size()) {
            CACHE.put(entityId, active);
        }
        return active;
    }

    public static void clear() {
        CACHE.clear();
    }

    public static Set<Integer> entityIds() {
        // Copies the keys into an immutable set so callers can iterate while entries are removed
        // concurrently.
        return Set.copyOf(CACHE.keySet());
    }

    /**
     * Returns the highest stack count among unexpired entries of the given type, or 0 when there
     * are none; unlike getVisibleStatuses it does not prune, and typeId must not be null.
     */
    public static int stacks(int entityId, String typeId) {
        List<Entry> entries = CACHE.get(entityId);
        if (entries == null) {
            return 0;
        }

        int most = 0;
        for (Entry entry : entries) {
            if (entry != null && !entry.isExpired() && typeId.equals(entry.getTypeId())) {
                most = Math.max(most, entry.getStacks());
            }
        }
        return most;
    }

    /**
     * Immutable copy of a snapshot's display fields plus an absolute expiry game time, where 0
     * means no expiry.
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

        public String getEntryKey() {
            return entryKey;
        }

        public String getTypeId() {
            return typeId;
        }

        public String getSource() {
            return source;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getIcon() {
            return icon;
        }

        public int getColor() {
            return color;
        }

        public int getStacks() {
            return stacks;
        }

        public boolean isVisible() {
            return visible;
        }

        /**
         * Converts ticks left into seconds at 20 ticks per second; e.g. expiry 5100 at game time
         * 5040 gives 3.0. Returns 0 for no expiry, no level, or an expiry already passed.
         */
        public float getRemainingSeconds() {
            if (expireTime <= 0) {
                return 0.0F;
            }
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft == null || minecraft.level == null) {
                return 0.0F;
            }
            long remaining = expireTime - minecraft.level.getGameTime();
            return remaining <= 0 ? 0.0F : remaining / 20.0F;
        }

        /**
         * With no client level nothing counts as expired, so entries survive until a level is
         * present again.
         */
        private boolean isExpired() {
            if (expireTime <= 0) {
                return false;
            }
            Minecraft minecraft = Minecraft.getInstance();
            return minecraft != null && minecraft.level != null && minecraft.level.getGameTime() >= expireTime;
        }
    }
}
