// Stand-in for the host (net.minecraft.world.entity): the members the mods call; not the real library.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    NATURAL,
    CHUNK_GENERATION,
    SPAWNER,
    STRUCTURE,
    MOB_SUMMONED,
    EVENT,
    TRIGGERED,
    BUCKET,
    SPAWN_ITEM_USE,
    COMMAND,
    DISPENSER,
    LOAD;

    public static boolean ignoresLightRequirements(EntitySpawnReason reason) {
        return reason == SPAWNER;
    }
}
