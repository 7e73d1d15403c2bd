/*
 * On each living-entity tick, this checks whether the entity is one of eight mod entity classes.
 * For a match, it moves a pending animation name from getSyncedAnimation into the entity's
 * animationprocedure field. The string "undefined" marks "nothing pending", and writing it back
 * through setAnimation ensures each synced value is consumed exactly once. All eight branches
 * repeat the same three steps, so any change to the handshake must be made in each one.
 */
package net.mcreator.bleachcraft.init;

import net.mcreator.bleachcraft.entity.BadhollowEntity;
import net.mcreator.bleachcraft.entity.DoghollowEntity;
import net.mcreator.bleachcraft.entity.FishboneDEntity;
import net.mcreator.bleachcraft.entity.FishhollowEntity;
import net.mcreator.bleachcraft.entity.GrimmjowEntity;
import net.mcreator.bleachcraft.entity.InoueorihimeEntity;
import net.mcreator.bleachcraft.entity.RedhollowEntity;
import net.mcreator.bleachcraft.entity.SadoyasutoraEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * No bus is named, so the handler uses the default FORGE bus, which is where
 * LivingEvent.LivingTickEvent is posted.
 */
@Mod.EventBusSubscriber
public class EntityAnimationFactory {
	// Copies a pending synced animation into the entity's local animation field and resets the synced value
	@SubscribeEvent
	public static void onEntityTick(LivingEvent.LivingTickEvent event) {
		// This guards against a null event or entity before any instanceof test.
		if (event != null && event.getEntity() != null) {
			if (event.getEntity() instanceof FishboneDEntity) {
				FishboneDEntity syncable = (FishboneDEntity) event.getEntity();
				String animation = syncable.getSyncedAnimation();
				// The check compares against the literal "undefined" by value, so any other
				// string, including an empty one, counts as pending. getSyncedAnimation must not
				// return null, or equals would throw. For example, if the synced value is "x",
				// animationprocedure becomes "x" and the synced value becomes "undefined", so the
				// next tick skips this branch.
				if (!animation.equals("undefined")) {
					syncable.setAnimation("undefined");
					syncable.animationprocedure = animation;
				}
			}
			// These are independent ifs rather than else-ifs; each one repeats the FishboneDEntity
			// steps for its own class.
			if (event.getEntity() instanceof FishhollowEntity) {
				FishhollowEntity syncable = (FishhollowEntity) event.getEntity();
				String animation = syncable.getSyncedAnimation();
				if (!animation.equals("undefined")) {
					syncable.setAnimation("undefined");
					syncable.animationprocedure = animation;
				}
			}
			if (event.getEntity() instanceof DoghollowEntity) {
				DoghollowEntity syncable = (DoghollowEntity) event.getEntity();
				String animation = syncable.getSyncedAnimation();
				if (!animation.equals("undefined")) {
					syncable.setAnimation("undefined");
					syncable.animationprocedure = animation;
				}
			}
			if (event.getEntity() instanceof RedhollowEntity) {
				RedhollowEntity syncable = (RedhollowEntity) event.getEntity();
				String animation = syncable.getSyncedAnimation();
				if (!animation.equals("undefined")) {
					syncable.setAnimation("undefined");
					syncable.animationprocedure = animation;
				}
			}
			if (event.getEntity() instanceof BadhollowEntity) {
				BadhollowEntity syncable = (BadhollowEntity) event.getEntity();
				String animation = syncable.getSyncedAnimation();
				if (!animation.equals("undefined")) {
					syncable.setAnimation("undefined");
					syncable.animationprocedure = animation;
				}
			}
			if (event.getEntity() instanceof SadoyasutoraEntity) {
				SadoyasutoraEntity syncable = (SadoyasutoraEntity) event.getEntity();
				String animation = syncable.getSyncedAnimation();
				if (!animation.equals("undefined")) {
					syncable.setAnimation("undefined");
					syncable.animationprocedure = animation;
				}
			}
			if (event.getEntity() instanceof InoueorihimeEntity) {
				InoueorihimeEntity syncable = (InoueorihimeEntity) event.getEntity();
				String animation = syncable.getSyncedAnimation();
				if (!animation.equals("undefined")) {
					syncable.setAnimation("undefined");
					syncable.animationprocedure = animation;
				}
			}
			// GrimmjowEntity is the last class handled. An entity type not listed here never has
			// its synced animation copied.
			if (event.getEntity() instanceof GrimmjowEntity) {
				GrimmjowEntity syncable = (GrimmjowEntity) event.getEntity();
				String animation = syncable.getSyncedAnimation();
				if (!animation.equals("undefined")) {
					syncable.setAnimation("undefined");
					syncable.animationprocedure = animation;
				}
			}
		}
	}
}
