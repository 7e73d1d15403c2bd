/*
 * Server-side damage hook that cancels incoming damage when Allies.canHarm says the attacker may
 * not hurt the target.
 */
package net.mcreator.bleachcraft.party;

import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** Cancels damage {@link Allies#canHarm} forbids: between teammates, owners and what they own, riders and mounts. */
public final class AllyDamageGate {
	private AllyDamageGate() {
	}

	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		// Runs only on the server; client-side damage events pass untouched.
		if (event.getEntity().level().isClientSide()) return;
		// Prefers the entity responsible for the damage and falls back to the one that struck
		// directly, for example a shooter over its projectile.
		Entity attacker = event.getSource().getEntity() != null ? event.getSource().getEntity() : event.getSource().getDirectEntity();
		if (!Allies.canHarm(attacker, event.getEntity())) event.setCanceled(true);
	}
}
