package net.mcreator.bleachcraft.client.render.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/**
 * Caches one culling box per entity for the current tick. Entries are checked by entity
 * identity as well as id, so a reused id cannot return another entity's box.
 */
public final class CullBoundsMemo {
    /**
     * Keeping the entity reference lets an entry be rejected when its id has been reused by
     * another entity.
     */
    private record Entry(Entity entity, int tick, AABB box) {}

    private final Map<Integer, Entry> entries = new HashMap<>();

    /** Returns the cached box for this entity and tick, else computes it; the cache is cleared once it exceeds 256 entries. */
    public AABB get(Entity entity, Supplier<AABB> compute) {
        Entry entry = this.entries.get(entity.getId());
        // A hit needs the same instance and the same tickCount. Anything else recomputes.
        if (entry != null && entry.entity == entity && entry.tick == entity.tickCount) return entry.box;
        // The whole map is dropped rather than evicted one by one. This bounds the stale entries
        // left by removed entities.
        if (this.entries.size() > 256) this.entries.clear();
        AABB box = compute.get();
        this.entries.put(entity.getId(), new Entry(entity, entity.tickCount, box));
        return box;
    }
}
