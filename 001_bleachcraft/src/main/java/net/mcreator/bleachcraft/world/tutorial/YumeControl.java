package net.mcreator.bleachcraft.world.tutorial;

import net.mcreator.bleachcraft.entity.yume.YumeEntity;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

import org.jspecify.annotations.Nullable;

/**
 * Handle to a Yume the tutorial is directing: creation, owner bond, arrival,
 * pointing, the fight and defeat. One home for every YumeEntity method the
 * tutorial calls.
 */
final class YumeControl {

    private YumeControl() {}

    /** A fresh, unbonded Yume instance. Null if the type could not create
     *  one. */
    static @Nullable Mob create(ServerLevel level) {
        // TRIGGERED is the spawn reason given to the new entity.
        return BleachEntities.YUME.get()
                .create(level, EntitySpawnReason.TRIGGERED);
    }

    /** Bind her to her player. */
    static void bindOwner(Mob yume, ServerPlayer p) {
        // Each helper does nothing, or returns false, for a Mob that is not a YumeEntity, so a
        // non-Yume can never count as defeated.
        if (yume instanceof YumeEntity ye) ye.bindOwner(p);
    }

    /** Mark her arrived, right after she is added to the level. */
    static void arrive(Mob yume) {
        // Called only after addFreshEntity succeeds.
        if (yume instanceof YumeEntity ye) ye.arrive();
    }

    /** Turn her to point at her owner. */
    static void pointAt(Mob yume) {
        if (yume instanceof YumeEntity ye) ye.pointAtOwner();
    }

    /** Hand her off to battle. */
    static void fight(Mob yume) {
        if (yume instanceof YumeEntity ye) ye.fight();
    }

    /** Whether she has been defeated. */
    static boolean defeated(Mob yume) {
        return yume instanceof YumeEntity ye && ye.isDefeated();
    }
}
