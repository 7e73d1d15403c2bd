package net.mcreator.bleachcraft.entity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.mcreator.bleachcraft.entity.hollow.AcidwireEntity;
import net.mcreator.bleachcraft.entity.hollow.spider.SpiderHollowEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityInLevelCallback;

import org.jspecify.annotations.Nullable;

/**
 * Tracks which instances of certain multipart entity types are currently in a
 * level, so callers can ask whether any exist without scanning the level.
 *
 * <p>Entries are held as weak references in a copy-on-write array: reads in
 * {@link #anyIn} take a volatile snapshot, and {@link #update} rebuilds the
 * array under a lock whenever an entity's level callback changes.
 */
public final class MultipartPresence {
    /**
     * Shared empty array; it also acts as the type template for toArray.
     */
    private static final WeakReference<Entity>[] NONE = new WeakReference[0];

    public static final MultipartPresence SUBMARINES = new MultipartPresence();
    /** Spider Hollows, Bawa Bawas and Acidwires. */
    public static final MultipartPresence COMBAT_MULTIPARTS = new MultipartPresence();

    /**
     * Readers take a snapshot without locking; only update writes this field, and it always
     * replaces the whole array.
     */
    private volatile WeakReference<Entity>[] live = NONE;

    private MultipartPresence() {}

    /**
     * Records the entity as present when it has a real level callback and as
     * gone when the callback is {@code null} or the NULL sentinel. Entities of
     * untracked types are ignored.
     */
    public static void levelCallbackChanged(Entity entity, @Nullable EntityInLevelCallback callback) {
        MultipartPresence index = indexFor(entity);
        if (index == null) return;
        // Both a null callback and the NULL sentinel mean the entity has left its level.
        if (callback == null || callback == EntityInLevelCallback.NULL) {
            index.update(entity, false);
        } else {
            index.update(entity, true);
        }
    }

    private static @Nullable MultipartPresence indexFor(Entity entity) {
        if (entity instanceof SubmarineEntity) return SUBMARINES;
        if (entity instanceof SpiderHollowEntity
                || entity instanceof BawaBawaEntity
                || entity instanceof AcidwireEntity) return COMBAT_MULTIPARTS;
        return null;
    }

    /**
     * True if at least one live instance is currently in {@code level}. A
     * {@code null} level returns true while any instance is tracked.
     */
    public boolean anyIn(@Nullable Level level) {
        WeakReference<Entity>[] snapshot = this.live;
        if (snapshot.length == 0) return false;
        // A null level asks whether any reference is tracked at all, even one whose entity has
        // already been collected.
        if (level == null) return true;
        for (WeakReference<Entity> ref : snapshot) {
            Entity entity = ref.get();
            if (entity != null && entity.level() == level) return true;
        }
        return false;
    }

    private synchronized void update(Entity changed, boolean present) {
        WeakReference<Entity>[] current = this.live;
        // A new array is built each time, so snapshots already handed to readers are never
        // changed.
        ArrayList<WeakReference<Entity>> next = new ArrayList<>(current.length + 1);
        for (WeakReference<Entity> ref : current) {
            Entity entity = ref.get();
            // Cleared references and the changed entity's old entry are dropped.
            if (entity != null && entity != changed) next.add(ref);
        }
        // Dropping the old entry before re-adding it means an entity is never listed twice.
        if (present) next.add(new WeakReference<>(changed));
        this.live = next.isEmpty() ? NONE : next.toArray(NONE);
    }
}
