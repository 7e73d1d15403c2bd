package net.mcreator.bleachcraft.ability.arrancar.giralda;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Per-entity beak poses on the client, keyed by entity id. Last write wins. */
public final class GiraldaClientBeaks {
    /** {@code time} is the snapshot's clock in seconds; {@code frame} the clip frame (may be null);
     *  {@code left}/{@code right} the two beaks; {@code ave} an extra beak set; {@code cols} the
     *  collider data; {@code colsOn} the collider factor; {@code ground} the ground depth. */
    public record Snapshot(double time, GiraldaBeaks.Frame frame,
                           GiraldaBeaks.Beak left, GiraldaBeaks.Beak right,
                           GiraldaBeaks.Beak[] ave, double[][] cols, double colsOn, double ground) {}

    /**
     * ConcurrentHashMap, so put, get and remove may come from different threads without outside
     * locking.
     */
    private static final Map<Integer, Snapshot> BEAKS = new ConcurrentHashMap<>();

    private GiraldaClientBeaks() {}

    public static void put(int entityId, Snapshot snapshot) {
        BEAKS.put(entityId, snapshot);
    }

    public static Snapshot get(int entityId) {
        return BEAKS.get(entityId);
    }

    /** The live backing map of all snapshots. */
    public static Map<Integer, Snapshot> all() {
        // This is the live map, not a copy: callers see later puts and removals, and removing
        // through it drops snapshots from the store.
        return BEAKS;
    }

    public static void forget(int entityId) {
        BEAKS.remove(entityId);
    }

    public static void clear() {
        BEAKS.clear();
    }
}
