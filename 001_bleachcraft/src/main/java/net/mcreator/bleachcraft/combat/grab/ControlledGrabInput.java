/*
 * Cancels, at highest priority, the actions a held player could otherwise take: attacking, using
 * items, clicking, mining or breaking blocks and interacting with entities. Each check goes
 * through ControlledGrabService.isHeld, which requires the player's vehicle to be a host whose
 * grab is active. On the server it also cancels any mount onto a living host by anyone other than
 * the victim the service has recorded for that host.
 */
package net.mcreator.bleachcraft.combat.grab;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

@EventBusSubscriber(modid = "bleachcraft")
public final class ControlledGrabInput {
    private ControlledGrabInput() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void mounting(EntityMountEvent event) {
        // Because victim returns null for a host with no session, any mount onto an idle host is
        // cancelled. capture stores the session before calling startRiding, so its own mount
        // matches the recorded victim and goes through.
        if (event.isMounting() && !event.getLevel().isClientSide()
                && event.getEntityBeingMounted() instanceof LivingEntity owner
                && owner instanceof ControlledGrabHost
                && ControlledGrabService.victim(owner) != event.getEntityMounting())
            event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(AttackEntityEvent event) { if (ControlledGrabService.isHeld(event.getEntity())) event.setCanceled(true); }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void item(PlayerInteractEvent.RightClickItem event) {
        if (ControlledGrabService.isHeld(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void block(PlayerInteractEvent.RightClickBlock event) {
        if (ControlledGrabService.isHeld(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void mining(PlayerInteractEvent.LeftClickBlock event) {
        if (ControlledGrabService.isHeld(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void breaking(BreakBlockEvent event) {
        if (ControlledGrabService.isHeld(event.getPlayer())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void entity(PlayerInteractEvent.EntityInteract event) {
        if (ControlledGrabService.isHeld(event.getEntity())) event.setCanceled(true);
    }
}
