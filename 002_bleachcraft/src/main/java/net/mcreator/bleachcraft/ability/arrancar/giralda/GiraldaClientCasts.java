package net.mcreator.bleachcraft.ability.arrancar.giralda;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.phys.Vec3;

/** Per-entity live cast and its client events, plus a short history of recent casts. */
public final class GiraldaClientCasts {
    /** A one-shot beat of a cast: its kind, game tick, world point and an optional
     *  payload of entity ids and float data. */
    public record Event(int kind, long tick, Vec3 point, int[] ids, float[] data) {}

    /** A live cast. {@code aim} replaces its origin, yaw and target; {@code cut} marks it broken. */
    public record Cast(int castId, int move, String clip, long startTick, Vec3 origin, float yaw, Vec3 target,
                       int targetId, boolean cut, List<Event> events) {
        public GiraldaMoves.Move moveEnum() { return GiraldaMoves.Move.byOrdinal(move); }
        public GiraldaMoves.Clip facts() { return GiraldaMoves.clip(clip); }

        /** Seconds since the cast started, never negative. */
        public double time(long gameTime, float partialTick) {
            // Ticks become seconds at 20 per second. For example, startTick 100, gameTime 130 and
            // partialTick 0.5 give 30.5 / 20 = 1.525. The result is clamped to 0 when the start
            // tick is ahead of the clock.
            return Math.max(0.0, (gameTime - startTick + partialTick) / 20.0);
        }

        public boolean hasTarget() {
            // A null target and a target with a non-finite x both count as no target.
            return target != null && Double.isFinite(target.x);
        }

        // records are immutable; the store's computeIfPresent swaps in the new one
        Cast aimed(Vec3 newOrigin, float newYaw, Vec3 newTarget, int newTargetId) {
            // The new record shares the same events list, so events added before the re-aim stay
            // with the cast.
            return new Cast(castId, move, clip, startTick, newOrigin, newYaw, newTarget, newTargetId, cut, events);
        }

        Cast broken() {
            return new Cast(castId, move, clip, startTick, origin, yaw, target, targetId, true, events);
        }
    }

    private static final Map<Integer, Cast> CASTS = new ConcurrentHashMap<>();
    /** entityId -> the last few casts of that entity, oldest first. */
    private static final Map<Integer, List<Cast>> RECENT = new ConcurrentHashMap<>();
    private static final int RECENT_MAX = 8;

    private GiraldaClientCasts() {}

    public static void start(int entityId, int castId, int move, long startTick, Vec3 origin, float yaw,
                             Vec3 target, int targetId) {
        GiraldaMoves.Move m = GiraldaMoves.Move.byOrdinal(move);
        // An unknown move ordinal is ignored, and any earlier cast for the entity stays in place.
        if (m == null) return;
        // A copy-on-write events list lets event() add while another thread iterates the list.
        Cast cast = new Cast(castId, move, m.clip, startTick, origin, yaw, target, targetId, false, new CopyOnWriteArrayList<>());
        CASTS.put(entityId, cast);
        List<Cast> recent = RECENT.computeIfAbsent(entityId, k -> new CopyOnWriteArrayList<>());
        // History is trimmed from the front, keeping only the newest RECENT_MAX (8) casts.
        recent.add(cast);
        while (recent.size() > RECENT_MAX) recent.remove(0);
    }

    /** Recent casts, old to new. */
    public static List<Cast> recent(int entityId) {
        List<Cast> r = RECENT.get(entityId);
        // A snapshot copy, so a later add or trim never changes what the caller holds.
        return r == null ? List.of() : List.copyOf(r);
    }

    public static void aim(int entityId, int castId, Vec3 origin, float yaw, Vec3 target, int targetId) {
        // Only the cast with a matching castId is re-aimed. A late aim for an older cast leaves
        // the current one alone, and nothing is inserted when the entity has no cast.
        CASTS.computeIfPresent(entityId, (k, c) -> c.castId() == castId ? c.aimed(origin, yaw, target, targetId) : c);
    }

    public static void event(int entityId, int castId, Event event) {
        Cast c = CASTS.get(entityId);
        // Events for a cast that is no longer current are dropped.
        if (c != null && c.castId() == castId) c.events().add(event);
    }

    public static void end(int entityId, int castId) {
        // Returning null from computeIfPresent removes the entry. The castId check stops a late
        // end for an older cast from removing a newer one.
        CASTS.computeIfPresent(entityId, (k, c) -> c.castId() == castId ? null : c);
    }

    public static void cut(int entityId, int castId) {
        CASTS.computeIfPresent(entityId, (k, c) -> c.castId() == castId ? c.broken() : c);
    }

    public static Cast get(int entityId) {
        return CASTS.get(entityId);
    }

    /** The cast to render/gate, or null once spent (plus a visual linger). */
    public static Cast live(int entityId, long gameTime, double linger) {
        Cast c = CASTS.get(entityId);
        if (c == null) return null;
        GiraldaMoves.Clip clip = c.facts();
        double len = (clip == null ? 4.0 : clip.length()) + linger;
        // For example, a 2.5 s clip with 0.5 s linger stops being live once more than 3 s (60
        // ticks) have passed. An unknown clip counts as 4 s. The cast stays stored; only prune or
        // forget removes it.
        if ((gameTime - c.startTick()) / 20.0 > len) return null;
        return c;
    }

    public static void prune(long gameTime) {
        for (List<Cast> recent : RECENT.values()) recent.removeIf(c -> over(c, gameTime));
        // Entities whose history emptied are dropped so their keys do not pile up.
        RECENT.values().removeIf(List::isEmpty);
        CASTS.entrySet().removeIf(e -> {
            GiraldaMoves.Clip clip = e.getValue().facts();
            // Same test as over(): clip length (4 s when unknown) plus a 4 s grace. Change both
            // together.
            return (gameTime - e.getValue().startTick()) / 20.0 > (clip == null ? 4.0 : clip.length()) + 4.0;
        });
    }

    /** Past its clip length (4s when unknown) by a further 4s grace. */
    private static boolean over(Cast c, long gameTime) {
        GiraldaMoves.Clip clip = c.facts();
        return (gameTime - c.startTick()) / 20.0 > (clip == null ? 4.0 : clip.length()) + 4.0;
    }

    public static void forget(int entityId) {
        CASTS.remove(entityId);
        RECENT.remove(entityId);
    }

    public static void clear() {
        CASTS.clear();
        RECENT.clear();
    }
}
