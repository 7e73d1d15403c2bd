package net.mcreator.bleachcraft.client.render.item;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps one set of {@link ItemChainPhysics} per (holder, hand, perspective, profile) so each held item
 * swings its own chains. Sets that have not been asked for within {@link #FORGET_NANOS} are dropped.
 */
public final class HeldItemChains {
    /** One set of chains; the profile is kept so a new profile instance rebuilds them. */
    private static final class Entry {
        /**
         * Compared by identity in of(), so an equal but distinct profile instance still causes a
         * rebuild.
         */
        final ItemChainProfile profile;
        final ItemChainPhysics[] chains;
        /**
         * nanoTime of the last of() call; sweep compares against it, and existing() does not
         * update it.
         */
        long used;
        Entry(ItemChainProfile profile, ItemChainPhysics[] chains) {
            this.profile = profile;
            this.chains = chains;
        }
    }

    private HeldItemChains() {}

    /** How long an unused set survives, in nanoseconds (ten seconds). */
    static final long FORGET_NANOS = 10_000_000_000L;

    /**
     * The profile name keeps separate sets for different profiles on the same hand.
     */
    public record Key(int holder, boolean leftHand, boolean firstPerson, String profile) {}

    /**
     * A plain HashMap with no locking, so every call is expected on the render thread.
     */
    private static final Map<Key, Entry> SETS = new HashMap<>();
    private static long lastSweep;

    /** The chains for this hand, created the first time this profile is seen. */
    public static ItemChainPhysics[] of(Key key, ItemChainProfile profile) {
        long now = System.nanoTime();
        // Sweeping before the lookup can drop the entry for this key, which is then rebuilt below.
        sweep(now);
        Entry entry = SETS.get(key);
        // Rebuild when the profile instance changes.
        if (entry == null || entry.profile != profile) {
            var chains = new ItemChainPhysics[profile.chains().size()];
            for (int i = 0; i < chains.length; i++) {
                chains[i] = new ItemChainPhysics(profile.chains().get(i));
            }
            entry = new Entry(profile, chains);
            SETS.put(key, entry);
        }
        // Refreshed on every request, so a set that is asked for each frame is never swept.
        entry.used = now;
        return entry.chains;
    }

    /** The chains for this hand, or null, without creating any. */
    public static ItemChainPhysics[] existing(Key key) {
        Entry entry = SETS.get(key);
        return entry == null ? null : entry.chains;
    }

    public static void clear() {
        SETS.clear();
    }

    static int size() {
        return SETS.size();
    }

    /** Drops sets nobody has asked for recently; runs at most once a second. */
    private static void sweep(long now) {
        // The very first call sweeps at once because lastSweep starts at zero.
        if (now - lastSweep < 1_000_000_000L) {
            return;
        }
        lastSweep = now;
        Iterator<Entry> iterator = SETS.values().iterator();
        while (iterator.hasNext()) {
            // The nanoTime difference keeps this check correct even if the clock value wraps.
            if (now - iterator.next().used > FORGET_NANOS) {
                iterator.remove();
            }
        }
    }
}
