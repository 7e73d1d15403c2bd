package net.mcreator.bleachcraft.entity.hollow.combat;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/** Server-side perception and contact history for one hollow's current target. */
public final class CombatMemory {
    /**
     * Declaration order is significant: contact() keeps the higher ordinal, so PARRY outranks
     * BLOCK, BLOCK outranks HIT and HIT outranks MISS.
     */
    public enum Outcome { MISS, HIT, BLOCK, PARRY }

    /**
     * Each style carries an inclusive reaction window in ticks, minReaction to maxReaction.
     */
    public enum Style {
        FISHBONE(6, 10),
        ACIDWIRE(4, 7),
        SPIDER(4, 7),
        BAWA(8, 12),
        PESCHE(4, 7),
        DONDOCHAKKA(6, 9);

        public final int minReaction;
        public final int maxReaction;

        Style(int min, int max) {
            this.minReaction = min;
            this.maxReaction = max;
        }
    }

    public record Observation(long tick, Vec3 position, Vec3 velocity, boolean visible, boolean swinging,
                              boolean guarding, boolean retreating) {}

    private final Deque<Observation> history = new ArrayDeque<>();
    private UUID target;
    private Outcome outcome = Outcome.MISS;
    /**
     * Half of Long.MIN_VALUE keeps nextContact's additions from overflowing, so a fresh memory is
     * always ready for contact.
     */
    private long lastContact = Long.MIN_VALUE / 2L;

    /** Record a sample for the target; history is kept for the last 120 ticks. */
    public void observe(UUID target, Observation observation) {
        // Never mix perception from one entity with a new target's delay or
        // reaction windows when target selection switches directly to another UUID.
        if (!target.equals(this.target)) {
            // clear() resets target to null, so the new UUID must be assigned after it.
            clear();
            this.target = target;
        }
        // Samples are assumed to arrive in ascending tick order; the front trim and the
        // newest-first scans depend on it.
        history.addLast(observation);
        while (!history.isEmpty() && history.getFirst().tick() < observation.tick() - 120) history.removeFirst();
    }

    /** Return the newest sample that has passed the perception delay and is within the 120-tick history cap. */
    public Observation perceived(long now, int delay) {
        for (Iterator<Observation> iterator = history.descendingIterator(); iterator.hasNext(); ) {
            Observation observation = iterator.next();
            // The first sample old enough for the delay decides the result; if it is more than 120
            // ticks old the method returns null instead of searching further back.
            if (observation.tick() <= now - delay) return now - observation.tick() <= 120 ? observation : null;
        }
        return null;
    }

    /** Return the most recent line-of-sight sample, delayed by perception and capped at 120 ticks old. */
    public Observation lastVisible(long now, int delay) {
        for (Iterator<Observation> iterator = history.descendingIterator(); iterator.hasNext(); ) {
            Observation observation = iterator.next();
            if (observation.visible() && observation.tick() <= now - delay && now - observation.tick() <= 120) return observation;
        }
        return null;
    }

    /** Share of perceived visible samples that showed the requested retreat/guard habit. */
    public double habit(long now, int delay, boolean guard) {
        int samples = 0;
        int matching = 0;
        for (Observation observation : history) {
            // Only visible samples inside the window from now minus 120 to now minus delay are
            // counted; a delay above 120 leaves no samples and yields 0.0.
            if (observation.visible() && observation.tick() >= now - 120 && observation.tick() <= now - delay) {
                samples++;
                if (guard ? observation.guarding() : observation.retreating()) matching++;
            }
        }
        // Example: 3 guarding out of 12 eligible samples gives 0.25.
        return samples == 0 ? 0.0 : matching / (double) samples;
    }

    /** Share of perceived visible samples in which the target was swinging. */
    public double attackHabit(long now, int delay) {
        int samples = 0;
        int matching = 0;
        for (Observation observation : history) {
            if (observation.visible() && observation.tick() >= now - 120 && observation.tick() <= now - delay) {
                samples++;
                if (observation.swinging()) matching++;
            }
        }
        return samples == 0 ? 0.0 : matching / (double) samples;
    }

    public void beginStrike() {
        outcome = Outcome.MISS;
    }

    public void contact(Outcome result, long now) {
        // Several contacts in one strike keep the strongest result rather than the latest one.
        if (result.ordinal() > outcome.ordinal()) outcome = result;
        lastContact = now; // any resolution, including a miss, counts as a contact
    }

    public Outcome outcome() { return outcome; }

    /** Whether a strike started now with the given anticipation would land at or after the next allowed contact. */
    public boolean readyForContact(long now, int anticipation, boolean grab) {
        return now + anticipation >= nextContact(grab);
    }

    /** Earliest tick at which a server-side contact may enter the same arbiter. */
    public long nextContact(boolean grab) {
        // Example: with a contact at tick 100, the next grab may land at 118 and the next ordinary
        // contact at 114.
        return lastContact + 6 + (grab ? 12 : 8);
    }

    public void clear() {
        history.clear();
        target = null;
        outcome = Outcome.MISS;
        lastContact = Long.MIN_VALUE / 2L;
    }
}
