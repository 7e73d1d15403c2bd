package net.mcreator.bleachcraft;

import net.mcreator.bleachcraft.combat.mode.TransformationModeService;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * Fills the transformation-mode meter when a player deals damage: a full point
 * per hit on another player, a quarter point on anything else, capped at CAP.
 * Server-only. No gain while a major mode is active or transforming.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class ModeMeterHandler {
	public static final double CAP = 500.0;

	private ModeMeterHandler() {
	}

	/**
	 * One point per hit on a player, a quarter point otherwise; four mob hits equal one player
	 * hit.
	 */
	static double gain(boolean victimIsPlayer) {
		return victimIsPlayer ? 1.0 : 0.25;
	}

	@SubscribeEvent
	public static void onDamage(LivingDamageEvent.Post event) {
		if (event == null || event.getInflictedDamage() <= 0f)
			return;
		Entity trueSource = event.getSource().getEntity();
		// The source entity is the attacker, so projectile hits also count.
		if (!(trueSource instanceof Player attacker) || attacker.level().isClientSide())
			return;
		if (TransformationModeService.isMajorModeActiveOrTransforming(attacker))
			return;
		LivingEntity victim = event.getEntity();
		if (victim == null || victim == attacker)
			return;
		var vars = BleachcraftModVariables.get(attacker);
		// A full meter returns early, avoiding a needless sync.
		if (vars == null || vars.ModeMeter >= CAP)
			return;
		double next = Math.min(CAP, Math.max(0.0, vars.ModeMeter + gain(victim instanceof Player)));
		// No sync when clamping leaves the value unchanged.
		if (next == vars.ModeMeter)
			return;
		vars.ModeMeter = next;
		vars.syncPlayerVariables(attacker);
	}
}
