/*
 * Cancels incoming damage to a player when the attacker's responsible player is in the same party
 * as the victim. A Sakanade possession check can let that friendly fire through instead. Damage of
 * zero or less and victims that are not server players are ignored.
 */
package net.mcreator.bleachcraft;

import net.mcreator.bleachcraft.ability.sakanade.SakanadePossessionController;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class PartyEvents {
	private PartyEvents() {
	}

	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		if (event == null || event.getAmount() <= 0.0F || !(event.getEntity() instanceof ServerPlayer victim)) {
			return;
		}
		// The possession bypass is checked before the party check, so a possessed party member's
		// hit lands even though the party check would cancel it.
		if (shouldBypassForSakanadePossession(event, victim)) {
			return;
		}
		if (PartyRelations.shouldBlockHostilePlayerInteraction(event.getSource(), victim)) {
			event.setCanceled(true);
		}
	}

	private static boolean shouldBypassForSakanadePossession(LivingIncomingDamageEvent event, ServerPlayer victim) {
		if (event.getSource() == null || !(victim.level() instanceof ServerLevel level)) {
			return false;
		}
		// Either the causing entity or the direct entity, such as a projectile, can trigger the
		// bypass.
		return isAssignedPossessedAttacker(event.getSource().getEntity(), level, victim)
				|| isAssignedPossessedAttacker(event.getSource().getDirectEntity(), level, victim);
	}

	private static boolean isAssignedPossessedAttacker(Entity source, ServerLevel level, ServerPlayer victim) {
		ServerPlayer attacker = PartyRelations.resolveResponsiblePlayer(source, level);
		return attacker != null && SakanadePossessionController.shouldBypassFriendlyFire(attacker, victim);
	}
}
