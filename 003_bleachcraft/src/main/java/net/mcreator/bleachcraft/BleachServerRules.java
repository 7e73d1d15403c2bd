package net.mcreator.bleachcraft;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Enforces the post-respawn grace window and the PvP damage multiplier.
 *
 * Grace is tracked as an absolute game time in the player's persistent data.
 */
public final class BleachServerRules {
	static final String PROTECTED_UNTIL = "bc_respawn_protected_until";

	private BleachServerRules() {
	}

	/** Arms the grace window on respawn, or clears it when protection is off.
	 *  Leaving the End does not count. */
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		// Returning from the End keeps whatever window is already stored, so a respawn there
		// neither arms nor clears it.
		if (event.isEndConquered() || !(event.getEntity() instanceof ServerPlayer player)) return;
		int ticks = BleachServerConfig.respawnProtectionTicks();
		if (ticks > 0)
			player.getPersistentData().putLong(PROTECTED_UNTIL,
					player.level().getGameTime() + ticks);
		else
			player.getPersistentData().remove(PROTECTED_UNTIL);
	}

	/** Cancels damage to a protected player (unless it bypasses
	 *  invulnerability), then scales player-vs-player damage. */
	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		Player attacker = event.getSource().getEntity() instanceof Player p ? p : null;
		// grace ends when the protected player attacks anything
		if (attacker != null && attacker != event.getEntity())
			attacker.getPersistentData().remove(PROTECTED_UNTIL);
		if (!(event.getEntity() instanceof ServerPlayer target)) return;
		// 0 means no window. A stored time is left in place until it is checked after expiry or
		// cleared on respawn.
		long until = target.getPersistentData().getLongOr(PROTECTED_UNTIL, 0L);
		if (until > 0) {
			// Damage tagged as bypassing invulnerability still goes through during the window, and
			// the stored time is kept for later hits.
			if (target.level().getGameTime() < until
					&& !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
				event.setCanceled(true);
				return;
			}
			// Once the window has passed, the key is dropped so later hits skip this check.
			if (target.level().getGameTime() >= until) target.getPersistentData().remove(PROTECTED_UNTIL);
		}
		if (attacker == null || attacker == target) return;
		float scaled = pvpScaled(event.getAmount(), BleachServerConfig.pvpDamageMultiplier());
		// The amount is written back only when it actually changed, so a multiplier of 1 leaves
		// other handlers' values untouched.
		if (scaled != event.getAmount()) event.setAmount(scaled);
	}

	/** The multiplier's arithmetic, pure: a multiplier of 1 and non-positive
	 *  amounts pass through untouched, otherwise the amount is scaled and
	 *  floored at 0. */
	static float pvpScaled(float amount, double multiplier) {
		if (multiplier == 1 || amount <= 0) return amount;
		// The product is computed in double and cast back, so a multiplier of 0 yields 0 damage
		// instead of cancelling the hit.
		return (float) Math.max(0, amount * multiplier);
	}
}
