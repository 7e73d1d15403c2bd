/*
 * Reduces incoming damage to a server-side player by their effective defense percentage and then
 * passes the reduced amount to the Quincy Blut Vene hit handler when that toggle is active.
 */
package net.mcreator.bleachcraft;

import net.mcreator.bleachcraft.ability.quincy.QuincyBlutToggle;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class DefenseSystemHandler {
	private DefenseSystemHandler() {
	}

	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		if (event == null || event.isCanceled())
			return;
		if (event.getAmount() <= 0)
			return;
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		if (player.level().isClientSide())
			return;

		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars == null)
			return;

		double defensePct = RaceDefense.getEffectiveDefensePct(player, vars);
		float incoming = event.getAmount();

		float reduced = applyReduction(incoming, defensePct);

		event.setAmount(reduced);

		// The hook runs after the reduction, so it sees post-defense damage, and it is skipped
		// when defense absorbed everything.
		if (reduced > 0 && QuincyBlutToggle.isVeneActive(player)) {
			QuincyBlutToggle.onBlutVeneHit(player, event.getSource(), reduced);
		}
	}

	/**
	 * Defense is clamped to the range 0 to 100 and a non-finite value counts as 0. For example, 10
	 * damage at 25% becomes 10 × 0.75 = 7.5. Non-finite or non-positive damage is returned
	 * untouched.
	 */
	static float applyReduction(float incoming, double defensePct) {
		if (!Float.isFinite(incoming) || incoming <= 0)
			return incoming;
		double clamped = Double.isFinite(defensePct) ? Math.max(0.0, Math.min(100.0, defensePct)) : 0.0;
		float multiplier = (float) (1.0 - (clamped / 100.0));
		return incoming * multiplier;
	}
}
