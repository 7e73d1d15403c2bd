package net.mcreator.bleachcraft.ability.arrancar.murcielago;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.phys.Vec3;

/**
 * Murciélago's cast memory for the renderer.
 *
 * <p>Three things are held per entity, and they expire differently:
 * <ul>
 *   <li>the <strong>current cast</strong>, until its clip length plus {@link #LINGER}
 *       has passed (looping clips after 30 seconds);</li>
 *   <li>a small <strong>recent list</strong> of the last casts, so events for a cast
 *       already replaced can still be filed and drawn;</li>
 *   <li>the <strong>held lance</strong>, until one second after it is due to go.</li>
 * </ul>
 */
public final class MurcielagoClientCasts {

    private MurcielagoClientCasts() {}

    // ─────────────────────────────────────────────────────────────────── types

    /** One timed event inside a cast. Targets are entity ids. */
    public record Event(int kind,
                        long tick,
                        Vec3 pos,
                        Vec3 to,
                        Vec3 dir,
                        int[] ids,
                        float[] data) {

        /** Value {@code i} of {@link #data}, or {@code otherwise} if it was not sent. */
        public float data(int i, float otherwise) {
            // Negative and out-of-range indexes both give the fallback.
            return i >= 0 && i < data.length ? data[i] : otherwise;
        }
    }

    /**
     * Everything currently known about one cast.
     *
     * <p>Carries the move's frames <em>as cast</em> ({@code aim}, {@code origin},
     * {@code yaw}, {@code look}): the points of {@link #events} are resolved against
     * these rather than against where the caster is now.
     */
    public record Cast(int castId,
                       int move,
                       String clip,
                       long startTick,
                       Vec3 origin,
                       float yaw,
                       Vec3 aim,
                       Vec3 look,
                       int targetId,
                       List<Event> events) {

        public MurcielagoMoves.Move moveEnum() {
            return MurcielagoMoves.Move.byOrdinal(move);
        }

        public MurcielagoMoves.Clip facts() {
            return MurcielagoMoves.clip(clip);
        }

        /** Seconds the cast has been running, for driving a keyframed clip. */
        public double time(long gameTime, float partialTick) {
            // At 20 ticks per second, gameTime 130, start 100 and partialTick 0.5 give 1.525 s. A
            // start still in the future reads as 0.
            return Math.max(0, (gameTime - startTick + partialTick) / 20.0);
        }

        /** True when {@code aim} is a real point rather than a NaN marker. */
        public boolean hasAim() {
            // Only x is tested, so a NaN marker needs at least x set to NaN.
            return aim != null && Double.isFinite(aim.x);
        }

        /** Whether the clip is looping or still within its length. */
        public boolean playing(long gameTime) {
            MurcielagoMoves.Clip c = facts();
            // Uses whole ticks, with no partial tick. An unknown clip counts as not playing.
            return c != null && (c.loop() || (gameTime - startTick) / 20.0 <= c.length());
        }
    }

    /**
     * The held lance — one per caster, not per move.
     *
     * <p>{@code formTick}/{@code untilTick} bracket the time it is held;
     * {@code throwsLeft} counts down as lances are thrown.
     */
    public record Lance(int castId, long formTick, long untilTick, int throwsLeft, float scale) {

        /** Whether it should be on the body at {@code gameTime}. */
        public boolean heldAt(long gameTime) {
            // The lance is still held on the tick equal to untilTick. Once no throws are left it
            // is gone, even before untilTick.
            return gameTime <= untilTick && throwsLeft > 0;
        }

        /**
         * Keeps the cast, the form time and the end time, and changes only the count.
         */
        Lance thrown(int left) {
            return new Lance(castId, formTick, untilTick, left, scale);
        }
    }

    // ─────────────────────────────────────────────────────────────────── state

    private static final Map<Integer, Cast> CASTS = new ConcurrentHashMap<>();
    /**
     * Lists are copy-on-write so the renderer can iterate them while event() and prune() change
     * them.
     */
    private static final Map<Integer, List<Cast>> RECENT = new ConcurrentHashMap<>();
    private static final Map<Integer, Lance> LANCES = new ConcurrentHashMap<>();

    /** How many casts per entity the recent list keeps. */
    private static final int RECENT_MAX = 8;

    /** How long a finished cast is kept, in seconds, beyond its length. */
    private static final double LINGER = 4.0;

    // ─────────────────────────────────────────────────────────────────── writes

    /** Notes that {@code entityId} has started a move. Replaces its current cast. */
    public static void start(int entityId, int castId, int move, long startTick,
                             Vec3 origin, float yaw, Vec3 aim, Vec3 look, int targetId) {
        MurcielagoMoves.Move m = MurcielagoMoves.Move.byOrdinal(move);
        // An unknown move ordinal is ignored, and the entity's existing cast stays current.
        if (m == null) return;

        // Copy-on-write so that events appended later do not disturb a draw already iterating
        // them.
        Cast cast = new Cast(castId, move, m.clip, startTick, origin, yaw, aim, look, targetId,
                new CopyOnWriteArrayList<>());
        CASTS.put(entityId, cast);

        List<Cast> recent = RECENT.computeIfAbsent(entityId, k -> new CopyOnWriteArrayList<>());
        // The current cast is in this list too. With RECENT_MAX 8, the ninth start drops the
        // oldest.
        recent.add(cast);
        while (recent.size() > RECENT_MAX) recent.remove(0);
    }

    /**
     * Files one event, and folds any lance change into the held-lance line.
     *
     * <p>Events are appended to the matching cast by id, so an event for a cast
     * already superseded can still be drawn against its own frames.
     */
    public static void event(int entityId, int castId, Event event) {
        // File it against the cast it came from, current or remembered.
        Cast owner = null;
        Cast c = CASTS.get(entityId);
        if (c != null && c.castId() == castId) {
            owner = c;
        } else {
            List<Cast> recent = RECENT.get(entityId);
            // If the id matches no cast, the event is not filed, but the lance handling below
            // still runs.
            if (recent != null) for (Cast r : recent) if (r.castId() == castId) owner = r;
        }
        if (owner != null) owner.events().add(event);

        switch (event.kind()) {
            // A hold of 1.5 s gives untilTick = tick + 30. Throws default to 3 with a floor of 1,
            // and scale defaults to 1. The new lance replaces any held lance.
            case 0 -> {
                // data: [1] seconds held, [2] throws, [3] scale
                float hold = event.data(1, 0f);
                if (hold > 0f) {
                    LANCES.put(entityId, new Lance(castId, event.tick(),
                            event.tick() + Math.round(hold * 20f),
                            Math.max(1, Math.round(event.data(2, 3f))),
                            event.data(3, 1f)));
                }
            }
            case 1 -> {
                // data[5]: lances left after this throw, -1 when not a lance
                int left = Math.round(event.data(5, -1f));
                // Only a lance already present is changed. A count of 0 hides it at once, and
                // prune removes it later.
                if (left >= 0) LANCES.computeIfPresent(entityId, (k, l) -> l.thrown(left));
            }
            case 9 -> LANCES.remove(entityId);
            default -> { }
        }
    }

    /** The server closed the cast: drops it as the current cast, if it still is. The recent list keeps it. */
    public static void end(int entityId, int castId) {
        // A late end for an older cast does not remove a newer cast that has started since.
        CASTS.computeIfPresent(entityId, (k, c) -> c.castId() == castId ? null : c);
    }

    // ─────────────────────────────────────────────────────────────────── reads

    /** The current cast of {@code entityId}, however finished. Null if none. */
    public static Cast get(int entityId) {
        return CASTS.get(entityId);
    }

    /** The current cast, if looping or still within its length plus {@code linger} seconds. */
    public static Cast live(int entityId, long gameTime, double linger) {
        Cast c = CASTS.get(entityId);
        if (c == null) return null;
        MurcielagoMoves.Clip clip = c.facts();
        // A looping clip is always live here. Only prune() caps it, at 30 s.
        if (clip != null && clip.loop()) return c;
        // An unknown clip counts as 4 s long. Example: with linger 4 it is live for 8 s.
        double len = (clip == null ? 4.0 : clip.length()) + linger;
        return (gameTime - c.startTick()) / 20.0 > len ? null : c;
    }

    /** Recent casts, oldest first, the current one included. */
    public static List<Cast> recent(int entityId) {
        List<Cast> r = RECENT.get(entityId);
        // Returns an unmodifiable snapshot. Later starts do not show up in it.
        return r == null ? List.of() : List.copyOf(r);
    }

    /** The held lance, or null. */
    public static Lance lance(int entityId) {
        return LANCES.get(entityId);
    }

    /** Whether {@code entityId} holds a lance at {@code gameTime}. */
    public static boolean lanceHeld(int entityId, long gameTime) {
        Lance l = LANCES.get(entityId);
        return l != null && l.heldAt(gameTime);
    }

    /** Drops what has finished. */
    public static void prune(long gameTime) {
        for (List<Cast> recent : RECENT.values()) {
            // prune() always uses LINGER, so a larger linger passed to live() cannot keep a cast
            // past this point.
            recent.removeIf(c -> over(c, gameTime));
        }
        // Removes entities whose recent lists have emptied, so the map does not grow with every
        // caster ever seen.
        RECENT.values().removeIf(List::isEmpty);

        // Current casts go too, or a caster who never casts again would keep one forever.
        CASTS.entrySet().removeIf(e -> over(e.getValue(), gameTime));

        // A lance is kept 20 ticks (one second) past untilTick, even if it is no longer held.
        LANCES.values().removeIf(l -> gameTime > l.untilTick() + 20);
    }

    private static boolean over(Cast c, long gameTime) {
        MurcielagoMoves.Clip clip = c.facts();
        // Looping clips have no natural end, so they are dropped after 30 s.
        if (clip != null && clip.loop()) return (gameTime - c.startTick()) / 20.0 > 30.0;
        return (gameTime - c.startTick()) / 20.0 > (clip == null ? 4.0 : clip.length()) + LINGER;
    }

    /** Forgets one entity outright. */
    public static void forget(int entityId) {
        CASTS.remove(entityId);
        RECENT.remove(entityId);
        LANCES.remove(entityId);
    }

    /** Empties everything. */
    public static void clear() {
        CASTS.clear();
        RECENT.clear();
        LANCES.clear();
    }
}
