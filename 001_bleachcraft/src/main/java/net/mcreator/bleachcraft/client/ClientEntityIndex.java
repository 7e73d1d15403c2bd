/*
 * Keeps, for each entity class registered through track, an insertion-ordered set of the client
 * entities of that class that joined the current client level. The first track call hooks join,
 * leave and logout listeners onto the event bus. A join into a different level wipes every bucket
 * and rebinds indexedLevel; logout wipes everything. A type must be tracked before forEach, which
 * iterates a cached array so the set can change during the callback. Only buckets that exist when
 * an entity joins receive it, so entities already present before track are not indexed.
 */
package net.mcreator.bleachcraft.client;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

/**
 * Per-type index of client entities, filled from join/leave events of the current client level.
 * Entries are iterated in insertion order; stale entries are dropped as they are found.
 */
public final class ClientEntityIndex {
    /**
     * Keyed by the exact class given to track; an entity enters every bucket whose type it is an
     * instance of, so one entity may sit in several.
     */
    private static final Map<Class<? extends Entity>, Bucket> BUCKETS = new ConcurrentHashMap<>();

    /**
     * Level the buckets currently describe; null after clear, which makes isEmpty true and forEach
     * a no-op.
     */
    private static ClientLevel indexedLevel;
    private static boolean registered;

    private ClientEntityIndex() {
    }

    /**
     * Synchronized so the listeners are added at most once; later calls only add a bucket if it is
     * absent.
     */
    public static synchronized void track(Class<? extends Entity> type) {
        if (!registered) {
            registered = true;
            // Lowest priority with cancelled events not received, so an entity is indexed only if
            // no other listener cancelled its join.
            NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, ClientEntityIndex::onJoin);
            NeoForge.EVENT_BUS.addListener(ClientEntityIndex::onLeave);
            NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clear());
        }
        BUCKETS.computeIfAbsent(type, Bucket::new);
    }

    /**
     * Also true for an untracked type, a null level, or any level other than the indexed one.
     */
    public static boolean isEmpty(Class<? extends Entity> type, ClientLevel level) {
        Bucket bucket = BUCKETS.get(type);
        return bucket == null || level == null || level != indexedLevel || bucket.entities.isEmpty();
    }

    public static <T extends Entity> void forEach(Class<T> type, ClientLevel level, Consumer<? super T> action) {
        Bucket bucket = BUCKETS.get(type);
        // An untracked type fails loudly here instead of quietly yielding nothing.
        if (bucket == null) {
            throw new IllegalStateException("ClientEntityIndex does not track " + type.getName());
        }
        if (level == null || level != indexedLevel || bucket.entities.isEmpty()) {
            return;
        }

        Entity[] snapshot = bucket.snapshot();
        for (Entity entity : snapshot) {
            // An entity is passed on only if the level still resolves its id to this same
            // instance; one that merely does not resolve but is neither removed nor in another
            // level stays in the bucket.
            if (!entity.isRemoved() && level.getEntity(entity.getId()) == entity) {
                action.accept(type.cast(entity));
            } else if (entity.isRemoved() || entity.level() != level) {
                // Drop entries that were removed or now belong to another level.
                bucket.remove(entity);
            }
        }
    }

    private static void onJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ClientLevel level)) {
            return;
        }
        // The first client join after a level change resets all buckets, so entities from the
        // previous level are not carried over.
        if (level != indexedLevel) {
            clear();
            indexedLevel = level;
        }

        Entity entity = event.getEntity();
        for (Bucket bucket : BUCKETS.values()) {
            if (bucket.type.isInstance(entity)) {
                bucket.add(entity);
            }
        }
    }

    /**
     * Leave events do not check indexedLevel; removing an entity that is not in a bucket changes
     * nothing.
     */
    private static void onLeave(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ClientLevel)) {
            return;
        }

        Entity entity = event.getEntity();
        for (Bucket bucket : BUCKETS.values()) {
            if (bucket.type.isInstance(entity)) {
                bucket.remove(entity);
            }
        }
    }

    private static void clear() {
        indexedLevel = null;
        for (Bucket bucket : BUCKETS.values()) {
            bucket.clear();
        }
    }

    private static final class Bucket {
        private static final Entity[] NONE = new Entity[0];

        private final Class<? extends Entity> type;
        private final Set<Entity> entities = new LinkedHashSet<>();
        private Entity[] snapshot = NONE;
        private boolean dirty;

        Bucket(Class<? extends Entity> type) {
            this.type = type;
        }

        /**
         * dirty is set only when the set really changed, so snapshot() rebuilds the array lazily.
         */
        void add(Entity entity) {
            if (entities.add(entity)) {
                dirty = true;
            }
        }

        void remove(Entity entity) {
            if (entities.remove(entity)) {
                dirty = true;
            }
        }

        void clear() {
            entities.clear();
            // Resetting the array with dirty false keeps a pre-clear snapshot from being served
            // afterwards.
            snapshot = NONE;
            dirty = false;
        }

        /**
         * Returns the cached array and rebuilds it only after an add or remove; e.g. three adds
         * followed by two calls copy the set once.
         */
        Entity[] snapshot() {
            if (dirty) {
                snapshot = entities.toArray(NONE);
                dirty = false;
            }
            return snapshot;
        }
    }
}
