/*
 * Server-side handlers for Vizard mode. On each player tick while the mask is active, the meter is
 * kept from rising and is drained, and the player heals slowly. When the meter reaches zero the
 * mask expires and a cooldown starts; while the mask is inactive, that cooldown caps the meter
 * until it runs out. The last meter value and the cooldown markers live in the player's persistent
 * data, and variables are synced only when a step flags a change. Damage dealt in tier 2, variant
 * 0 heals the attacker, and logout, respawn and death reset runtime state through VizardSystem.
 */
package net.mcreator.bleachcraft.ability.vizard;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.BleachcraftModVariables.PlayerVariables;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class VizardServerEvents {
	private static final double DRAIN_PER_TICK = 0.05D;
	private static final double PASSIVE_REGEN_HP_PER_SEC = 0.25D;
	/**
	 * Persistent-data key for the meter value stored at the end of each tick.
	 */
	private static final String TAG_PREV_METER = "bleachcraft_prev_vizard_meter";
	/** Runtime drain is usually tick-to-tick; sync that motion a few times per second, not every tick. */
	private static final int DRAIN_SYNC_INTERVAL_TICKS = 10;
	/** Cooldown after the Vizard meter is depleted (5 minutes). */
	private static final long COOLDOWN_TICKS = 6000L;
	private static final String TAG_CD_UNTIL = "bleachcraft_vizard_cd_until";
	private static final String TAG_CD_CLAMP = "bleachcraft_vizard_cd_clamp";

	private VizardServerEvents() {
	}

	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()
				|| !(player.level() instanceof ServerLevel level)) {
			return;
		}

		PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars == null) {
			return;
		}

		boolean changed = false;
		long now = level.getGameTime();

		if (vars.VizardActive) {
			// With no stored value the current meter is used, so the first tick never clamps.
			double prev = player.getPersistentData().getDoubleOr(TAG_PREV_METER, vars.SubModeMeter);
			// Any rise since the last tick is undone, so while active the meter can only fall.
			if (vars.SubModeMeter > prev) {
				vars.SubModeMeter = prev;
				changed = true;
			}

			// Example: with a multiplier of 1, 0.05 per tick drains a meter of 10 in 200 ticks.
			double drain = DRAIN_PER_TICK * VizardSystem.drainMultiplier(vars);
			if (drain > 0.0D) {
				vars.SubModeMeter -= drain;
				// Adding the entity id spreads players' drain syncs across the 10-tick window. The
				// drain itself still applies every tick, and other flagged changes still sync at
				// once.
				if ((player.tickCount + player.getId()) % DRAIN_SYNC_INTERVAL_TICKS == 0) {
					changed = true;
				}
			}

			// Slowly heal HP every second while active.
			if (player.tickCount % 20 == 0 && player.getHealth() > 0.0F && player.getHealth() < player.getMaxHealth()) {
				// Heals 0.25 hp once every 20 ticks, only while the player is alive and below max
				// health.
				player.heal((float) PASSIVE_REGEN_HP_PER_SEC);
			}

			if (vars.SubModeMeter <= 0.0D) {
				vars.SubModeMeter = 0.0D;
				VizardSystem.expireMask(player);
				// The cooldown end is stored as level game time, 6000 ticks after depletion.
				player.getPersistentData().putLong(TAG_CD_UNTIL, now + COOLDOWN_TICKS);
				// Depleted: the meter is held at 0 until the cooldown ends.
				player.getPersistentData().putDouble(TAG_CD_CLAMP, 0.0D);
				changed = true;
			}
			// Stored after every change, so the next tick compares against this tick's final
			// meter.
			putPrevMeter(player, vars.SubModeMeter);
			VizardSystem.updateBreak(player, vars);
		} else {
			// Enforce the depletion cooldown: while it holds, the meter may not rise above the stored ceiling.
			long cdUntil = player.getPersistentData().getLongOr(TAG_CD_UNTIL, 0L);
			if (cdUntil > now) {
				double cdClamp = player.getPersistentData().getDoubleOr(TAG_CD_CLAMP, 0.0D);
				// Example: with the clamp at 0, any meter gain during the cooldown is reset to 0
				// on the next tick.
				if (vars.SubModeMeter > cdClamp) {
					vars.SubModeMeter = cdClamp;
					changed = true;
				}
			} else if (cdUntil != 0L) {
				// Cooldown over - drop the cooldown markers
				player.getPersistentData().remove(TAG_CD_UNTIL);
				player.getPersistentData().remove(TAG_CD_CLAMP);
			}
			putPrevMeter(player, vars.SubModeMeter);
		}

		if (changed) {
			vars.syncPlayerVariables(player);
		}
	}

	private static void putPrevMeter(ServerPlayer player, double meter) {
		// A missing key reads as NaN, and NaN != meter is always true, so the first call always
		// writes. Later calls write only when the value changed.
		if (player.getPersistentData().getDoubleOr(TAG_PREV_METER, Double.NaN) != meter) {
			player.getPersistentData().putDouble(TAG_PREV_METER, meter);
		}
	}

	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		if (event == null || event.getAmount() <= 0.0F) {
			return;
		}
		if (!(event.getSource().getEntity() instanceof ServerPlayer attacker) || attacker.level().isClientSide()) {
			return;
		}

		PlayerVariables vars = BleachcraftModVariables.get(attacker);
		// The tier and variant are cast to int, so a stored 2.7 still counts as tier 2.
		if (vars == null || !vars.VizardActive || (int) vars.VizardTier != 2 || (int) vars.VizardVariant != 0) {
			return;
		}

		// Example: a 20-point hit heals the attacker 2.
		float heal = event.getAmount() * 0.10F;
		if (heal > 0.0F) {
			attacker.heal(heal);
		}
	}

	public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			VizardSystem.clearRuntimeState(player);
		}
	}

	public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			VizardSystem.clearRuntimeState(player);
		}
	}

	public static void onPlayerDeath(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			VizardSystem.clearRuntimeState(player);
		}
	}
}
