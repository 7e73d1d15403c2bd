package net.mcreator.bleachcraft.ability.shinso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;

/**
 * Shared Shinso state: which caster has a window, which swing is in flight, and how many
 * slivers each target carries.
 *
 * <p>Two sets of registries:</p>
 * <ul>
 *   <li><b>Server</b> maps, keyed by UUID: windows, swings and sliver counts.</li>
 *   <li><b>Client</b> mirrors, keyed by entity id: window deadlines, swings and sliver counts.</li>
 * </ul>
 */
public final class ShinsoState {
    /** Most slivers a target can carry. */
    public static final int MAX_SLIVERS = 5;

    /** How long slivers last after the last one is added, in ticks. */
    public static final int SLIVER_TICKS = 400;

    /** A caster's open window: its deadline, chance, reach and whether it is Bankai's. */
    public record Window(long untilTick, double chance, double reach, boolean bankai) {
        public boolean open(long now) {
            // Exclusive deadline: at now == untilTick the window is already closed.
            return now < untilTick;
        }
    }

    /**
     * The swing in flight: which clip carries it, when it began, and every shot scored so far,
     * sorted by time.
     */
    public record Swing(String clip, long startTick, List<ShinsoCastBlade.WindowShot> shots) {
        public Swing withShot(ShinsoCastBlade.WindowShot shot) {
            // Copies the list, then returns an immutable one, so a Swing held by another thread
            // never changes. List.sort is stable, so shots with equal t keep arrival order.
            List<ShinsoCastBlade.WindowShot> next = new ArrayList<>(shots);
            next.add(shot);
            next.sort((a, b) -> Double.compare(a.t(), b.t()));
            return new Swing(clip, startTick, List.copyOf(next));
        }

        /**
         * Delay in ticks at {@code clipSeconds}: 0.2 s for every shot before that point.
         */
        public int delayTicksAt(double clipSeconds) {
            int n = 0;
            for (ShinsoCastBlade.WindowShot s : shots) {
                // The 1e-6 margin keeps a shot at exactly clipSeconds from counting. Worked
                // example: shots at 0.1, 0.3 and 0.5 with clipSeconds 0.5 give n = 2, so the
                // result is tick(0.4).
                if (s.t() < clipSeconds - 1.0e-6) n++;
            }
            return ShinsoMoves.tick(n * 0.2);
        }
    }

    public record Slivers(int count, long untilTick) {}

    /*
     * Server-side maps. ConcurrentHashMap because they may be read and written from different
     * threads.
     */
    private static final Map<UUID, Window> WINDOWS = new ConcurrentHashMap<>();
    private static final Map<UUID, Swing> SWINGS = new ConcurrentHashMap<>();
    private static final Map<UUID, Slivers> SLIVERS = new ConcurrentHashMap<>();

    /*
     * Client-side mirrors, keyed by entity id.
     */
    private static final Map<Integer, Long> CLIENT_WINDOWS = new ConcurrentHashMap<>();
    private static final Map<Integer, Swing> CLIENT_SWINGS = new ConcurrentHashMap<>();
    private static final Map<Integer, Integer> CLIENT_SLIVERS = new ConcurrentHashMap<>();

    private ShinsoState() {}

    // ---- Server-authoritative core --------------------------------------------------------

    public static void openWindow(UUID caster, Window window) {
        WINDOWS.put(caster, window);
    }

    /** An open window, or {@code null} once it has lapsed; a lapsed window is removed here. */
    public static Window window(UUID caster, long now) {
        Window w = WINDOWS.get(caster);
        // Lapsed windows are removed lazily on read, so WINDOWS may hold expired entries until
        // someone asks.
        if (w != null && !w.open(now)) {
            WINDOWS.remove(caster);
            return null;
        }
        return w;
    }

    public static void closeWindow(UUID caster) {
        WINDOWS.remove(caster);
    }

    public static void startSwing(UUID caster, String clip, long startTick) {
        SWINGS.put(caster, new Swing(clip, startTick, List.of()));
    }

    public static Swing swing(UUID caster) {
        return SWINGS.get(caster);
    }

    public static void addShot(UUID caster, ShinsoCastBlade.WindowShot shot) {
        // With no swing started, the shot is dropped; no swing is created here.
        SWINGS.computeIfPresent(caster, (k, s) -> s.withShot(shot));
    }

    public static void endSwing(UUID caster) {
        SWINGS.remove(caster);
    }

    /**
     * Add {@code n} slivers to {@code target} and return the new count (capped). Adding
     * refreshes the expiry.
     */
    public static int addSlivers(Entity target, int n, long now) {
        return target == null ? 0 : addSlivers(target.getUUID(), n, now);
    }

    public static int addSlivers(UUID target, int n, long now) {
        // A non-positive n only reads the count. It neither adds slivers nor refreshes the expiry.
        if (target == null || n <= 0) return slivers(target, now);
        Slivers s = SLIVERS.get(target);
        // A lapsed entry counts as 0, so the new stack starts fresh.
        int had = s == null || now >= s.untilTick() ? 0 : s.count();
        // Worked example: 4 live slivers plus 3 caps at 5, and the expiry becomes now + 400
        // whatever the previous expiry was.
        int next = Math.min(MAX_SLIVERS, had + n);
        SLIVERS.put(target, new Slivers(next, now + SLIVER_TICKS));
        return next;
    }

    public static int slivers(Entity target, long now) {
        return target == null ? 0 : slivers(target.getUUID(), now);
    }

    public static int slivers(UUID target, long now) {
        if (target == null) return 0;
        Slivers s = SLIVERS.get(target);
        if (s == null) return 0;
        if (now >= s.untilTick()) {
            SLIVERS.remove(target);
            return 0;
        }
        return s.count();
    }

    /** Remove all of a target's slivers, returning how many were live. */
    public static int takeSlivers(Entity target, long now) {
        return target == null ? 0 : takeSlivers(target.getUUID(), now);
    }

    public static int takeSlivers(UUID target, long now) {
        int n = slivers(target, now);
        // Removes the entry even if it had already lapsed.
        if (target != null) SLIVERS.remove(target);
        return n;
    }

    /** Whether any target has a sliver entry. */
    public static boolean anySlivers() {
        // Counts lapsed entries too, until slivers() or a clear removes them.
        return !SLIVERS.isEmpty();
    }

    /** Whether any caster has a window or a swing in flight. */
    public static boolean anyCaster() {
        return !WINDOWS.isEmpty() || !SWINGS.isEmpty();
    }

    /** A snapshot of every sliver target. */
    public static Map<UUID, Slivers> sliverTargets() {
        // Map.copyOf gives an immutable snapshot, safe to iterate while the live map changes.
        return Map.copyOf(SLIVERS);
    }

    /** Forget every sliver on one target. */
    public static void clearSlivers(UUID target) {
        SLIVERS.remove(target);
    }

    /** Forget every window, swing and sliver. */
    public static void clearServer() {
        WINDOWS.clear();
        SWINGS.clear();
        SLIVERS.clear();
    }

    /** Forget one caster's window and swing. */
    public static void clearCaster(UUID caster) {
        WINDOWS.remove(caster);
        SWINGS.remove(caster);
    }

    // ---- Client mirrors -------------------------------------------------------------------

    public static void applyClientWindow(int entityId, long untilTick) {
        // A non-positive deadline means "closed" and removes the mirror entry.
        if (untilTick <= 0) CLIENT_WINDOWS.remove(entityId);
        else CLIENT_WINDOWS.put(entityId, untilTick);
    }

    public static boolean clientWindowOpen(int entityId, long now) {
        Long until = CLIENT_WINDOWS.get(entityId);
        return until != null && now < until;
    }

    public static long clientWindowUntil(int entityId) {
        return CLIENT_WINDOWS.getOrDefault(entityId, 0L);
    }

    public static void applyClientSwing(int entityId, Swing swing) {
        if (swing == null) CLIENT_SWINGS.remove(entityId);
        else CLIENT_SWINGS.put(entityId, swing);
    }

    public static Swing clientSwing(int entityId) {
        return CLIENT_SWINGS.get(entityId);
    }

    public static void applyClientSlivers(int entityId, int count) {
        // Zero or negative removes the entry. Larger counts are clamped to MAX_SLIVERS, matching
        // the server cap.
        if (count <= 0) CLIENT_SLIVERS.remove(entityId);
        else CLIENT_SLIVERS.put(entityId, Math.min(MAX_SLIVERS, count));
    }

    public static int clientSlivers(int entityId) {
        return CLIENT_SLIVERS.getOrDefault(entityId, 0);
    }

    public static Map<Integer, Integer> clientSliverTargets() {
        return Map.copyOf(CLIENT_SLIVERS);
    }

    /** Forget every client mirror. */
    public static void clearClient() {
        CLIENT_WINDOWS.clear();
        CLIENT_SWINGS.clear();
        CLIENT_SLIVERS.clear();
    }
}
