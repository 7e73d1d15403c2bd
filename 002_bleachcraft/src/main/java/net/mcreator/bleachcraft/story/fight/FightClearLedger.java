package net.mcreator.bleachcraft.story.fight;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Which entities a fight has loaned a {@link net.mcreator.bleachcraft.story.fight.FightClearRules.Role#HIDE HIDE} to, and the dissolve deaths it has running. Each
 * entity carries at most one hiding claim, and a fight's release only hands back what that
 * fight took. Nothing here touches the world, so the whole contract is testable in isolation.
 */
public final class FightClearLedger {

    /**
     * Result of claim(). Only NEW changes the ledger; every other outcome leaves both maps as they
     * were.
     */
    public enum Claim {
        /** The fight has just taken this entity; the caller may hide it. */
        NEW,
        /** This fight already holds it; renewing is enough. */
        MINE,
        /** Another fight holds it. Leave it alone entirely. */
        OTHER,
        /** The fight is at its cap; leave it alone entirely. */
        FULL,
        /** The fight is not open at all. */
        NO_FIGHT
    }

    /**
     * held keeps claim order, so held() and release() list entities in the order they were taken.
     */
    private static final class Entry {
        final Set<UUID> held = new LinkedHashSet<>();
        /** When the fight began. */
        final long startedAt;
        /** When the fight was asked to end; {@code -1} while no end is pending. */
        long endAt = -1L;

        Entry(long startedAt) {
            this.startedAt = startedAt;
        }
    }

    /** id -> its record. Insertion order is kept. */
    private final Map<String, Entry> fights = new LinkedHashMap<>();
    /** entity -> the id of the fight that holds its hiding claim. */
    private final Map<UUID, String> holder = new HashMap<>();
    /** dissolving entity -> tick it gets discarded. Deliberately outlives every fight id. */
    private final Map<UUID, Long> dissolving = new LinkedHashMap<>();

    /** Open a fight's record. Re-opening keeps the original start tick and drops any pending end. */
    public boolean begin(String id, long now) {
        // An existing record keeps its start tick and every claim, and only its pending end is
        // cleared. This means a re-begin cancels an endAfter grace. Returns true only when a new
        // record was made.
        Entry live = fights.get(id);
        if (live != null) {
            live.endAt = -1;
            return false;
        }
        fights.put(id, new Entry(now));
        return true;
    }

    public boolean active(String id) {
        return fights.containsKey(id);
    }

    /** The tick a fight opened at, or -1 when there is no such fight. */
    public long startedAt(String id) {
        Entry entry = fights.get(id);
        return entry == null ? -1 : entry.startedAt;
    }

    /** The single-claim test for hiding. Only {@link Claim#NEW} leaves anything to restore. */
    public Claim claim(String id, UUID entity, int cap) {
        // A null entity or an unknown id gives NO_FIGHT, and nothing is recorded.
        Entry entry = fights.get(id);
        if (entry == null || entity == null) {
            return Claim.NO_FIGHT;
        }
        // The holder test comes before the cap, so a full fight still reports MINE or OTHER for
        // entities already held. With a cap of 0, every fresh entity is FULL.
        String by = holder.get(entity);
        if (by != null) {
            return by.equals(id) ? Claim.MINE : Claim.OTHER;
        }
        if (entry.held.size() >= cap) {
            return Claim.FULL;
        }
        // Both maps are written together. Every UUID in a fight's held set maps to that fight in
        // holder.
        entry.held.add(entity);
        holder.put(entity, id);
        return Claim.NEW;
    }

    public List<UUID> held(String id) {
        Entry entry = fights.get(id);
        // A copy, so callers may drop() while walking it.
        return entry == null ? List.of() : new ArrayList<>(entry.held);
    }

    public int heldCount(String id) {
        Entry entry = fights.get(id);
        return entry == null ? 0 : entry.held.size();
    }

    /** The fight holding {@code entity}'s claim, or {@code null}. */
    public String holderOf(UUID entity) {
        return holder.get(entity);
    }

    /** Forget one entity held by a fight. */
    public boolean drop(String id, UUID entity) {
        Entry entry = fights.get(id);
        // Fails when the fight is closed or never held the entity.
        if (entry == null || !entry.held.remove(entity)) {
            return false;
        }
        // Two-argument remove: the holder entry goes only while it still names this fight.
        holder.remove(entity, id);
        return true;
    }

    /** Close a fight and hand back everything it held so the caller can restore each one. */
    public List<UUID> release(String id) {
        // The record is removed first, so a second release of the same id returns an empty list.
        Entry entry = fights.remove(id);
        if (entry == null) {
            return List.of();
        }
        for (UUID uuid : entry.held) {
            // Entries naming another fight are left alone.
            holder.remove(uuid, id);
        }
        return new ArrayList<>(entry.held);
    }

    /** Ask a fight to end at {@code at}. An earlier pending end is never pushed later. */
    public boolean scheduleEnd(String id, long at) {
        Entry entry = fights.get(id);
        if (entry == null) {
            return false;
        }
        // A negative endAt means no end is pending. Example: with 120 pending, asking for 200
        // keeps 120, and asking for 100 makes it 100.
        entry.endAt = entry.endAt < 0 ? at : Math.min(entry.endAt, at);
        return true;
    }

    /** Withdraw a pending end. */
    public boolean cancelEnd(String id) {
        Entry entry = fights.get(id);
        if (entry == null || entry.endAt < 0) {
            return false;
        }
        entry.endAt = -1;
        return true;
    }

    public long pendingEnd(String id) {
        Entry entry = fights.get(id);
        return entry == null ? -1 : entry.endAt;
    }

    /** Fights whose end tick has arrived, in the order the fights were opened. */
    public List<String> dueEnds(long now) {
        List<String> due = new ArrayList<>();
        for (Map.Entry<String, Entry> e : fights.entrySet()) {
            // An end at or before now is due. The record stays until release(), so the same id is
            // reported on every call until then.
            if (e.getValue().endAt >= 0 && now >= e.getValue().endAt) {
                due.add(e.getKey());
            }
        }
        return due;
    }

    /** Every open fight, as a copy that is safe to iterate while fights are released. */
    public List<String> ids() {
        return new ArrayList<>(fights.keySet());
    }

    // ---- dissolve deaths, owned outside any fight ----

    public void startDissolve(UUID entity, long removeAt) {
        if (entity != null) {
            // putIfAbsent keeps the first removal tick, so later calls never push a dissolve back.
            dissolving.putIfAbsent(entity, removeAt);
        }
    }

    public boolean dissolving(UUID entity) {
        return dissolving.containsKey(entity);
    }

    public boolean anyDissolving() {
        return !dissolving.isEmpty();
    }

    /** The entities whose window has closed by {@code now}; callers discard and forget them. */
    public List<UUID> dueDissolves(long now) {
        List<UUID> due = new ArrayList<>();
        // Due entries are removed in the same pass, so each UUID is returned once.
        dissolving.entrySet().removeIf(e -> {
            if (now < e.getValue()) {
                return false;
            }
            due.add(e.getKey());
            return true;
        });
        return due;
    }

    /** Shutdown: nothing is left running, but these still have to go. */
    public List<UUID> clearDissolves() {
        List<UUID> all = new ArrayList<>(dissolving.keySet());
        dissolving.clear();
        return all;
    }

    /**
     * Drops every claim without handing anything back. Callers that need restores must release
     * first.
     */
    public void clear() {
        fights.clear();
        holder.clear();
        dissolving.clear();
    }
}
