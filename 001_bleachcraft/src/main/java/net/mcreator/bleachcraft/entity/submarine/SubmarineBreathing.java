package net.mcreator.bleachcraft.entity.submarine;

import net.mcreator.bleachcraft.entity.SubmarineEntity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingBreatheEvent;

/**
 * Recognises a living entity seated at the controlling position of a submersible with air in
 * its cabin. Such a rider can breathe, and its air supply neither drains nor refills.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class SubmarineBreathing {
    private SubmarineBreathing() {
    }

    /** Returns whether {@code rider} is controlling an alive submersible with a real breathing cavity. */
    public static boolean isProtectedRider(LivingEntity rider) {
        // The rider must be the controlling passenger; other occupants breathe normally.
        return rider.isAlive() && rider.getVehicle() instanceof SubmarineEntity submarine
                && !submarine.isRemoved() && submarine.getControllingPassenger() == rider && submarine.cabinHasAir();
    }

    @SubscribeEvent
    public static void onBreathe(LivingBreatheEvent event) {
        if (!isProtectedRider(event.getEntity())) {
            return;
        }

        // Breathing is granted with no drain and no refill, so the air supply stays where it was.
        event.setCanBreathe(true);
        event.setConsumeAirAmount(0);
        event.setRefillAirAmount(0);
    }
}
