/*
 * Two predicates about spawning in Hueco Mundo, keyed on the dimension, mob category and spawn
 * reason.
 */
package net.mcreator.bleachcraft.world;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

public final class HuecoMundoWildlife {
    private HuecoMundoWildlife() {}

    public static boolean blocksNaturalSpawn(ResourceKey<Level> dimension, MobCategory category,
            EntitySpawnReason reason) {
        // True only in Hueco Mundo, for a non-null, non-monster category spawned naturally or
        // during chunk generation. For example, a natural creature spawn gives true, while a
        // monster or a spawn-egg creature gives false.
        return BleachDimensions.HUECO_MUNDO.equals(dimension)
            && category != null
            && category != MobCategory.MONSTER
            && (reason == EntitySpawnReason.NATURAL || reason == EntitySpawnReason.CHUNK_GENERATION);
    }

    public static boolean explicitSpawn(ResourceKey<Level> dimension, EntitySpawnReason reason) {
        // True in Hueco Mundo for spawns from commands, spawn items, dispensers or buckets.
        return BleachDimensions.HUECO_MUNDO.equals(dimension)
            && (reason == EntitySpawnReason.COMMAND
                || reason == EntitySpawnReason.SPAWN_ITEM_USE
                || reason == EntitySpawnReason.DISPENSER
                || reason == EntitySpawnReason.BUCKET);
    }
}
