// Stand-in for the host (net.neoforged.neoforge.event.entity.living): the members the mods call; not the real library.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted when a living entity swaps items between slots. */
public abstract class LivingSwapItemsEvent extends LivingEvent {
    protected LivingSwapItemsEvent(LivingEntity entity) {
        super(entity);
    }

    /** Swapping the main and off hand items; cancelled, nothing moves. */
    public static class Hands extends LivingSwapItemsEvent implements ICancellableEvent {
        /**
         * Final with no setters here; NeoForge lets listeners replace either stack.
         */
        private final ItemStack toMainHand;
        private final ItemStack toOffHand;

        public Hands(LivingEntity entity) {
            super(entity);
            this.toMainHand = entity.getOffhandItem();
            this.toOffHand = entity.getMainHandItem();
        }

        public ItemStack getItemSwappedToMainHand() {
            return toMainHand;
        }

        public ItemStack getItemSwappedToOffHand() {
            return toOffHand;
        }
    }
}
