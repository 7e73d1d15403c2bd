/*
 * Holds the lock-on state the server last synced as static fields read by the client handlers: a
 * lock flag, target entity id, UUID and status. getTarget resolves the id against the current
 * client level on each call, so a target that is absent, dead, not living, or carries another UUID
 * reads as null while the synced flag stays set.
 */
package net.mcreator.bleachcraft.client.lockon;

import java.util.UUID;

import net.mcreator.bleachcraft.network.LockOnTargetS2CPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Synced client-side lock-on state. */
public final class LockOnClientState {
    private static boolean locked;
    private static int targetEntityId = -1;
    private static UUID targetUuid;
    private static LockOnTargetS2CPayload.Status status = LockOnTargetS2CPayload.Status.CLEARED;

    private LockOnClientState() {}

    /**
     * When unlocked, the sent id and UUID are discarded; a null status is stored as INVALID.
     */
    public static void handleSync(boolean isLocked, int entityId, UUID uuid, LockOnTargetS2CPayload.Status newStatus) {
        locked = isLocked;
        targetEntityId = isLocked ? entityId : -1;
        targetUuid = isLocked ? uuid : null;
        status = newStatus == null ? LockOnTargetS2CPayload.Status.INVALID : newStatus;
    }

    /**
     * Unlike hasServerLock, which reports the synced flag alone, this also requires a target that
     * resolves in the local level.
     */
    public static boolean isLocked() {
        return locked && getTarget() != null;
    }

    public static boolean hasServerLock() {
        return locked;
    }

    public static LivingEntity getTarget() {
        Minecraft minecraft = Minecraft.getInstance();
        if (!locked || minecraft == null || minecraft.level == null || targetEntityId < 0) {
            return null;
        }

        Entity entity = minecraft.level.getEntity(targetEntityId);
        if (!(entity instanceof LivingEntity living) || !living.isAlive()) {
            return null;
        }

        // A stored UUID must match the entity found under the id; a null UUID skips the check, so
        // the id alone decides.
        if (targetUuid != null && !targetUuid.equals(entity.getUUID())) {
            return null;
        }

        return living;
    }

    public static void clearLocal() {
        locked = false;
        targetEntityId = -1;
        targetUuid = null;
        status = LockOnTargetS2CPayload.Status.CLEARED;
    }

    public static LockOnTargetS2CPayload.Status getStatus() {
        return status;
    }
}
