package net.mcreator.bleachcraft.entity.hollow.combat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Server authority for the duo's shared melee contact slots, with at most three actions at once. */
public final class DuoContactSchedule {
    private static final int LIMIT = 3;

    private static final class Slot {
        final UUID actor;
        long end;
        /**
         * A quarter of Long.MIN_VALUE keeps the +14 in nextContact from overflowing.
         */
        long contactTick = Long.MIN_VALUE / 4L;
        boolean active;
        boolean contactClosed;

        Slot(UUID actor, long end) {
            this.actor = actor;
            this.active = true;
            this.end = end;
        }
    }

    private final List<Slot> slots = new ArrayList<>();
    /**
     * Continuations use capacity without owning a slot; only clear() resets them.
     */
    private int continuations;

    /** Earliest point when the next locally chained melee action may release its contact. */
    public long nextContact() {
        // Finished slots stay in the list until clear(), so they still push the next contact out
        // by 14 ticks. An empty schedule returns 0.
        return slots.stream().mapToLong(slot -> Math.max(slot.end, slot.contactTick) + 14L).max().orElse(0L);
    }

    /** Whether the actor may join and a windup started now would not land before the next allowed contact. */
    public boolean canPrepare(UUID actor, long now, int anticipation) {
        return canJoin(actor) && now + anticipation >= nextContact();
    }

    public boolean hasCapacity() {
        // Capacity counts every slot ever started, inactive ones included, plus continuations;
        // LIMIT caps the total at three.
        return slots.size() + continuations < LIMIT;
    }

    public int remainingActions() {
        return LIMIT - slots.size() - continuations;
    }

    public boolean canJoin(UUID actor) {
        return hasCapacity() && !active(actor);
    }

    /** An actor with an active slot may reserve one more action while capacity remains. */
    public void reserveContinuation(UUID actor) {
        if (!active(actor) || !hasCapacity()) throw new IllegalStateException("Invalid local continuation");
        continuations++;
    }

    public void started(UUID actor, long lastPossibleContact) {
        if (!hasCapacity() || active(actor)) throw new IllegalStateException("Invalid duo action membership");
        slots.add(new Slot(actor, lastPossibleContact));
    }

    /** Record the contact tick and pull the slot's end forward to it. */
    public void resolved(UUID actor, long tick) {
        // Searching newest first means the actor's latest open slot receives the contact.
        for (int index = slots.size() - 1; index >= 0; index--) {
            Slot slot = slots.get(index);
            if (!slot.actor.equals(actor) || !slot.active || slot.contactClosed) continue;
            slot.contactTick = Math.max(slot.contactTick, tick);
            // Pulling the end forward makes nextContact follow the real contact instead of the
            // worst-case deadline.
            slot.end = Math.min(slot.end, tick);
            return;
        }
    }

    public void recordContact(UUID actor, long tick) {
        for (int index = slots.size() - 1; index >= 0; index--) {
            Slot slot = slots.get(index);
            if (!slot.actor.equals(actor) || !slot.active || slot.contactClosed) continue;
            slot.contactTick = Math.max(slot.contactTick, tick);
            return;
        }
    }

    public void interrupted(UUID actor) {
        for (Slot slot : slots) {
            if (slot.actor.equals(actor) && slot.active) {
                slot.active = false;
                slot.contactClosed = true;
                // An interrupted slot without any contact keeps the sentinel tick, so its end
                // stops holding back nextContact.
                slot.end = slot.contactTick;
            }
        }
    }

    /** Close the actor's newest active slot for contacts; returns false if it was already closed. */
    public boolean closeContact(UUID actor) {
        for (int index = slots.size() - 1; index >= 0; index--) {
            Slot slot = slots.get(index);
            if (!slot.actor.equals(actor) || !slot.active) continue;
            if (slot.contactClosed) return false;
            slot.contactClosed = true;
            return true;
        }
        return false;
    }

    public boolean active(UUID actor) {
        return slots.stream().anyMatch(slot -> slot.active && slot.actor.equals(actor));
    }

    /** All of the actor's slots finish together. */
    public void finished(UUID actor) {
        // This also marks slots that were already inactive, and nothing is removed, so capacity is
        // not freed.
        slots.stream().filter(slot -> slot.actor.equals(actor)).forEach(slot -> slot.active = false);
    }

    public boolean recovered() {
        return slots.stream().noneMatch(slot -> slot.active);
    }

    public void clear() {
        slots.clear();
        continuations = 0;
    }
}
