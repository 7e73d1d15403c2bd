// Stand-in for the host (net.neoforged.neoforge.event.entity.living): the members the mods call; not the real library.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted before a dying entity drops experience; cancelled, it drops none. */
public class LivingExperienceDropEvent extends LivingEvent implements ICancellableEvent {
    /**
     * Holds no experience amount or setter, unlike NeoForge.
     */
    public LivingExperienceDropEvent(LivingEntity entity) {
        super(entity);
    }
}
