/*
 * Three highest-priority listeners apply the instance rules from Instances at entity join, target
 * change and projectile impact. A non-player entity that is newly created rather than loaded from
 * disk, inside an active area, takes the thread's current operation context as its tag if it has
 * no instance yet. Targeting and entity hits across instances are cancelled through
 * Instances.canInteract.
 */
package net.mcreator.bleachcraft.world.instance;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

/** Instance policy at the event seams: tagging new entities, targeting
 *  and projectile hits. */
@EventBusSubscriber(modid = "bleachcraft")
public final class InstanceEvents {
	private InstanceEvents() {}

	/** Untagged non-player entities newly joining an active instance area
	 *  while an operation context is set are tagged with that context. */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onJoin(EntityJoinLevelEvent event) {
		// This is thread-local and non-null only inside Instances.as, enter or carry, so entities
		// joining outside such a block stay untagged.
		UUID current = Instances.current();
		Entity entity = event.getEntity();
		if (current != null && !(entity instanceof Player)
				&& !event.loadedFromDisk() && Instances.inArea(entity)) {
			// Entities that already resolve, through a tag or their owner chain, keep that
			// instance.
			if (Instances.instanceOf(entity) == null) Instances.tag(entity, current);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onTarget(LivingChangeTargetEvent event) {
		LivingEntity target = event.getNewAboutToBeSetTarget();
		// A null target means the target is being cleared, which is always allowed.
		if (target != null && !Instances.canInteract(event.getEntity(), target)) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onImpact(ProjectileImpactEvent event) {
		// Block and miss results are not EntityHitResult, so they pass unchanged.
		if (event.getRayTraceResult() instanceof EntityHitResult hit
				&& !Instances.canInteract(event.getProjectile(), hit.getEntity())) {
			event.setCanceled(true);
		}
	}
}
