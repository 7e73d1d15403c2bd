package net.mcreator.bleachcraft.ability.underbelly;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

/**
 * The weak-spot ledger: which caster has marked which target, how many holes each mark has opened,
 * and when each mark runs out.
 */
public final class UnderbellyAnalysis {

    private UnderbellyAnalysis() {
    }

    /** A caster's mark on a target: holes (0–5) and the mark's end tick. */
    public static final class Mark {
        int holes;
        long until;

        Mark(long until) {
            this.until = until;
        }

        public int holes() {
            return holes;
        }

        public long until() {
            return until;
        }
    }

    /** What one strike did to a target's ledger — enough for a server to log and cue. */
    public record Hit(boolean newlyMarked, int opened, int holes, long until) {
    }

    /**
     * Every live mark in one place: {@code Map<casterId, Map<targetId, Mark>>}. Keyed by caster so one
     * caster's marks can be cleared without touching anyone else's.
     */
    public static final class Book {
        private final Map<UUID, Map<UUID, Mark>> marks = new HashMap<>();

        /**
         * One strike: marks the target, refreshes the timer, and with 25% (only when the mark was
         * already live) opens one hole.
         */
        public Hit hit(UUID caster, UUID target, long now, Random rng) {
            // live() deletes an expired mark, so a strike on one lands here and starts a fresh
            // mark with no holes instead of rolling for a hole.
            Mark mark = live(caster, target, now);
            long until = now + UnderbellyKitMath.WEAKSPOT_TICKS;
            if (mark == null) {
                mark = new Mark(until);
                marks.computeIfAbsent(caster, k -> new HashMap<>()).put(target, mark);
                // The strike that creates a mark never opens a hole. Only later strikes on a live
                // mark get the 25% roll.
                return new Hit(true, 0, 0, until);
            }
            mark.until = until;
            int opened = 0;
            // At 5 holes, && skips the roll, so a capped mark draws nothing from rng.
            if (mark.holes < 5
                    && rng.nextDouble() < 0.25) {
                mark.holes++;
                opened = 1;
            }
            return new Hit(false, opened, mark.holes, until);
        }

        /**
         * Opens up to {@code n} holes (capped at 5), refreshes the timer; creates the mark if none
         * lives. Returns how many holes it opened.
         */
        public int addHoles(UUID caster, UUID target, int n, long now) {
            Mark mark = live(caster, target, now);
            long until = now + UnderbellyKitMath.WEAKSPOT_TICKS;
            if (mark == null) {
                mark = new Mark(until);
                marks.computeIfAbsent(caster, k -> new HashMap<>()).put(target, mark);
            }
            mark.until = until;
            int before = mark.holes;
            // A negative n opens nothing but still creates or refreshes the mark. Example: 4 holes
            // and n = 3 gives 5 holes and returns 1.
            mark.holes = Math.min(5, before + Math.max(0, n));
            return mark.holes - before;
        }

        /** The target's live mark, or null — expired marks are swept on touch. */
        public Mark live(UUID caster, UUID target, long now) {
            Map<UUID, Mark> byTarget = marks.get(caster);
            if (byTarget == null) {
                return null;
            }
            Mark mark = byTarget.get(target);
            if (mark == null) {
                return null;
            }
            // Expiry is inclusive. A mark whose until is 100 is already gone when now is 100.
            if (now >= mark.until) {
                byTarget.remove(target);
                // Dropping the emptied inner map keeps the outer map free of casters who have no
                // marks, which isEmpty() relies on.
                if (byTarget.isEmpty()) {
                    marks.remove(caster);
                }
                return null;
            }
            return mark;
        }

        public int holes(UUID caster, UUID target, long now) {
            Mark mark = live(caster, target, now);
            return mark == null ? 0 : mark.holes;
        }

        public boolean marked(UUID caster, UUID target, long now) {
            return live(caster, target, now) != null;
        }

        /**
         * Sweeps every mark whose timer ran out as of {@code now} and reports each expiry to
         * {@code onExpire} (caster, target), if given.
         */
        public void expire(long now, BiConsumer<UUID, UUID> onExpire) {
            Iterator<Map.Entry<UUID, Map<UUID, Mark>>> it = marks.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Map<UUID, Mark>> e = it.next();
                Iterator<Map.Entry<UUID, Mark>> jt = e.getValue().entrySet().iterator();
                while (jt.hasNext()) {
                    Map.Entry<UUID, Mark> m = jt.next();
                    if (now >= m.getValue().until) {
                        jt.remove();
                        if (onExpire != null) {
                            // The callback runs mid-iteration. It must not add or remove marks in
                            // this book, or the HashMap iterators throw
                            // ConcurrentModificationException.
                            onExpire.accept(e.getKey(), m.getKey());
                        }
                    }
                }
                if (e.getValue().isEmpty()) {
                    it.remove();
                }
            }
        }

        /** A copy of a caster's marks. */
        public Map<UUID, Mark> of(UUID caster) {
            Map<UUID, Mark> byTarget = marks.get(caster);
            // The copy is a new map that shares the same Mark objects, so holes and timers read
            // through it stay live. With no marks it returns an immutable empty map.
            return byTarget == null ? Map.of() : new HashMap<>(byTarget);
        }

        /** Drops a caster's marks; returns the targets that lost them. */
        public Set<UUID> clearCaster(UUID caster) {
            Map<UUID, Mark> removed = marks.remove(caster);
            // This is the removed map's key view, not checked against the clock. Targets whose
            // marks had expired but were not yet swept are included.
            return removed == null ? Set.of() : removed.keySet();
        }

        /** Drops every mark ON a target; returns the casters who lost them. */
        public Set<UUID> clearTarget(UUID target) {
            Set<UUID> casters = new HashSet<>();
            Iterator<Map.Entry<UUID, Map<UUID, Mark>>> it = marks.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Map<UUID, Mark>> e = it.next();
                // No expiry check is made here, so a caster whose mark on the target ran out but
                // was not swept is still reported.
                if (e.getValue().remove(target) != null) {
                    casters.add(e.getKey());
                }
                if (e.getValue().isEmpty()) {
                    it.remove();
                }
            }
            return casters;
        }

        public boolean isEmpty() {
            return marks.isEmpty();
        }
    }

    /** A scan's hole count: 0–4, uniform. */
    public static int scanHoles(Random rng) {
        // nextInt(5) yields 0 to 4 inclusive, so a scan never reports the 5-hole cap.
        return rng.nextInt(5);
    }
}
