package net.mcreator.bleachcraft.ability.arrancar.tigre;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.phys.Vec3;

/** Client-side registry of the Tigre moves currently in progress, keyed by entity id. */
public final class TigreClientCasts {
    private TigreClientCasts() {
    }

    /** One occurrence on a cast's timeline. */
    public record Event(int kind, long tick, Vec3 point, int[] ids, float[] data) {
    }

    /**
     * One caster mid-move.
     *
     * @param castId    the move's identity; updates are matched on it
     * @param move      ordinal of the {@link TigreMoves.Move}
     * @param clip      clip id of the move
     * @param startTick the tick the move began; elapsed time is derived from it
     * @param origin    where the caster stood at cast, with {@code yaw} the way it faced
     * @param target    the move's target point
     * @param events    everything that has happened so far, in order
     */
    public record Cast(int castId, int move, String clip, long startTick, Vec3 origin, float yaw,
                       Vec3 target, int targetId, boolean cut, List<Event> events) {
        /**
         * Can be null for an ordinal with no matching move.
         */
        public TigreMoves.Move moveEnum() {
            return TigreMoves.Move.byOrdinal(move);
        }

        public TigreMoves.Clip facts() {
            return TigreMoves.clip(clip);
        }

        /** Seconds since the move started, never negative. */
        public double time(long gameTime, float partialTick) {
            // 20 ticks per second. Example: 30 ticks elapsed plus 0.5 partial gives 1.525 s. This
            // is clamped to 0 when startTick lies ahead.
            return Math.max(0.0, (gameTime - startTick + partialTick) / 20.0);
        }

        public boolean hasTarget() {
            // A null target or a non-finite x both mean there is no target point.
            return target != null && Double.isFinite(target.x);
        }

        Cast aimed(Vec3 newOrigin, float newYaw, Vec3 newTarget, int newTargetId) {
            return new Cast(castId, move, clip, startTick, newOrigin, newYaw, newTarget, newTargetId, cut, events);
        }

        Cast broken() {
            return new Cast(castId, move, clip, startTick, origin, yaw, target, targetId, true, events);
        }
    }

    /**
     * One cast per entity, so a new start replaces the previous cast outright.
     */
    private static final Map<Integer, Cast> CASTS = new ConcurrentHashMap<>();

    /** A move began; ignored for unknown move ordinals. */
    public static void start(int entityId, int castId, int move, long startTick, Vec3 origin, float yaw,
                             Vec3 target, int targetId) {
        TigreMoves.Move m = TigreMoves.Move.byOrdinal(move);
        if (m == null) return;
        // The copy-on-write event list lets readers iterate while events are added.
        CASTS.put(entityId, new Cast(castId, move, m.clip, startTick, origin, yaw, target, targetId, false,
                new CopyOnWriteArrayList<>()));
    }

    /** Updates origin, facing and target of the matching cast; the events are kept. */
    public static void aim(int entityId, int castId, Vec3 origin, float yaw, Vec3 target, int targetId) {
        // A castId mismatch leaves the entry untouched, so updates for an earlier cast cannot
        // alter the current one.
        CASTS.computeIfPresent(entityId, (k, c) -> c.castId() == castId ? c.aimed(origin, yaw, target, targetId) : c);
    }

    /** One occurrence on an existing move's timeline. */
    public static void event(int entityId, int castId, Event event) {
        Cast c = CASTS.get(entityId);
        // Events for a missing cast or a different castId are dropped.
        if (c != null && c.castId() == castId) c.events().add(event);
    }

    /** The move finished. Only honoured for the move it belongs to. */
    public static void end(int entityId, int castId) {
        // Returning null from computeIfPresent removes the entry.
        CASTS.computeIfPresent(entityId, (k, c) -> c.castId() == castId ? null : c);
    }

    /** Marks the matching cast as cut. */
    public static void cut(int entityId, int castId) {
        CASTS.computeIfPresent(entityId, (k, c) -> c.castId() == castId ? c.broken() : c);
    }

    public static Cast get(int entityId) {
        return CASTS.get(entityId);
    }

    /** The cast, or null once its clip length plus {@code linger} seconds has passed. */
    public static Cast live(int entityId, long gameTime, double linger) {
        Cast c = CASTS.get(entityId);
        if (c == null) return null;
        TigreMoves.Clip clip = c.facts();
        // An unknown clip counts as 4 s. Example: a 2.5 s clip with linger 0.5 reads as null after
        // 3 s. The entry itself stays in the map.
        double len = (clip == null ? 4.0 : clip.length()) + linger;
        if ((gameTime - c.startTick()) / 20.0 > len) return null;
        return c;
    }

    /** Drop long-dead entries without waiting for an "end" that may never arrive. */
    public static void prune(long gameTime) {
        CASTS.entrySet().removeIf(e -> {
            TigreMoves.Clip clip = e.getValue().facts();
            // Uses a fixed 4 s linger. Example: an unknown clip is dropped once older than 8 s.
            return (gameTime - e.getValue().startTick()) / 20.0 > (clip == null ? 4.0 : clip.length()) + 4.0;
        });
    }

    public static void forget(int entityId) {
        CASTS.remove(entityId);
    }

    public static void clear() {
        CASTS.clear();
    }
}
