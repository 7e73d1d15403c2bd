// Stand-in for the host (net.neoforged.neoforge.event.entity): the members the mods call; not the real library.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted before an entity is teleported; cancelled, it stays where it is. */
public class EntityTeleportEvent extends EntityEvent implements ICancellableEvent {
    private final Level targetLevel;
    private final Vec3 target;

    public EntityTeleportEvent(Entity entity, Level targetLevel, double targetX, double targetY, double targetZ) {
        super(entity);
        this.targetLevel = targetLevel;
        this.target = new Vec3(targetX, targetY, targetZ);
    }

    /** The level the entity goes to; null when it stays in its own. */
    public Level getTargetLevel() {
        return targetLevel;
    }

    public Vec3 getTarget() {
        return target;
    }

    /** A teleport by the /teleport command. */
    public static class TeleportCommand extends EntityTeleportEvent {
        public TeleportCommand(Entity entity, Level targetLevel, double targetX, double targetY, double targetZ) {
            super(entity, targetLevel, targetX, targetY, targetZ);
        }
    }

    /** A teleport by the /spreadplayers command. */
    public static class SpreadPlayersCommand extends EntityTeleportEvent {
        public SpreadPlayersCommand(Entity entity, Level targetLevel, double targetX, double targetY, double targetZ) {
            super(entity, targetLevel, targetX, targetY, targetZ);
        }
    }
}
