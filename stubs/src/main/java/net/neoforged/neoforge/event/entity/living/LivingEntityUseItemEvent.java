// Stand-in for the host (net.neoforged.neoforge.event.entity.living): the members the mods call; not the real library.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted as a living entity uses an item. */
public abstract class LivingEntityUseItemEvent extends LivingEvent {
    /**
     * This stub holds no item stack or use duration, which NeoForge's event carries.
     */
    protected LivingEntityUseItemEvent(LivingEntity entity) {
        super(entity);
    }

    /** When the use begins; cancelled, it does not. */
    public static class Start extends LivingEntityUseItemEvent implements ICancellableEvent {
        public Start(LivingEntity entity) {
            super(entity);
        }
    }
}
