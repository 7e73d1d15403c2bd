/*
 * Handles living-death events on the mod's event bus. It skips canceled events, client-side
 * deaths, player victims and victims whose main faction is not Hollow. It then asks the
 * kill-credit resolver for the responsible player and requires that player to be alive with Hollow
 * as their main faction.
 */
package net.mcreator.bleachcraft.ability.hollow;

import net.mcreator.bleachcraft.combat.KillCreditResolver;
import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.faction.Factions;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/** A Hollow player who kills a Hollow mob heals by a fixed share of max health. */
@EventBusSubscriber(modid = "bleachcraft")
public final class HollowDevourHeal {
	static final float HEAL_FRACTION = 0.2f;

	private HollowDevourHeal() {
	}

	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		LivingEntity dead = event.getEntity();
		// Player victims are excluded, so killing a Hollow player never heals.
		if (event.isCanceled() || dead.level().isClientSide() || dead instanceof Player
				|| Factions.of(dead).main() != FactionIdentity.Faction.HOLLOW) {
			return;
		}
		ServerPlayer killer = KillCreditResolver.resolveResponsiblePlayer(event.getSource(), dead);
		if (killer == null || !killer.isAlive() || Factions.ofPlayer(killer).main() != FactionIdentity.Faction.HOLLOW) {
			return;
		}
		// A killer with 40 max health regains 40 × 0.2 = 8 health; the vanilla heal stops at max
		// health.
		killer.heal(killer.getMaxHealth() * HEAL_FRACTION);
	}
}
