// Stand-in for the host (net.neoforged.neoforge.event.entity.living): the members the mods call; not the real library.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted when a living entity is knocked back; cancelled, it is not. */
public class LivingKnockBackEvent extends LivingEvent implements ICancellableEvent {
    /**
     * Holds no strength or direction, unlike NeoForge's event.
     */
    public LivingKnockBackEvent(LivingEntity entity) {
        super(entity);
    }
}
