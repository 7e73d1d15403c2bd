/*
 * Keeps a per-player combat timer, restarted when another living entity damages the player and
 * counted down each tick, and uses it to choose between slow in-combat and fast out-of-combat
 * healing. The timer is held in both the player's persistent data and the synced player variables.
 */
package net.mcreator.bleachcraft;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class CombatSystem {
	/**
	 * 800 ticks is 40 seconds at 20 ticks per second.
	 */
	public static final int COMBAT_DURATION_TICKS = 800;

	private CombatSystem() {
	}

	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		if (event.isCanceled() || event.getAmount() <= 0)
			return;
		if (!(event.getEntity() instanceof ServerPlayer player) || player.isCreative() || player.isSpectator())
			return;

		Entity source = event.getSource().getEntity();
		// Environmental damage and self-inflicted damage do not start combat.
		if (!(source instanceof LivingEntity attacker) || attacker == player)
			return;

		setTimer(player, COMBAT_DURATION_TICKS, true);
	}

	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || !player.isAlive())
			return;

		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		// Takes the larger of the two stored copies so that a timer held in only one of them still
		// counts.
		int current = Math.max(player.getPersistentData().getIntOr("CombatTicks", 0),
				Math.max(0, (int) vars.CombatTicks));
		boolean exempt = player.isCreative() || player.isSpectator();
		int next = exempt ? 0 : Math.max(0, current - 1);

		if (next != current) {
			// Syncing only on multiples of 20 limits network traffic to about once per second, and
			// the final value of 0 always syncs.
			boolean shouldSync = next % 20 == 0;
			setTimer(player, next, shouldSync);
		}

		// Once per second: slow regen while in combat, fast regen otherwise
		if (exempt || player.tickCount % 20 != 0 || player.getHealth() >= player.getMaxHealth())
			return;

		int grade = Math.max(0, player.getPersistentData().getIntOr("bc_konpaku_grade", 0));
		double gradeRegenMultiplier = 1.0 + 0.02146 * grade;
		// Uses the timer's value from before this tick's decrement. With grade 10 the multiplier
		// is 1.2146, so a player with 20 max health heals about 0.022 per second in combat,
		// compared with 2 per second out of combat.
		double regenPct = current > 0 ? 0.0009 * gradeRegenMultiplier : 0.1;
		player.setHealth(Math.min(player.getMaxHealth(), player.getHealth() + (float) (player.getMaxHealth() * regenPct)));
	}

	private static void setTimer(ServerPlayer player, int value, boolean syncVariable) {
		player.getPersistentData().putInt("CombatTicks", value);
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		vars.CombatTicks = value;
		if (syncVariable)
			vars.syncPlayerVariables(player);
	}
}
