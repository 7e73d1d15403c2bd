/*
 * Server-side handling of player-dealt damage: close direct hits may become crits, each hit is
 * labelled, the attacker receives a damage-number payload, and target dummy hits go to
 * DamageDummyStatsTracker. Logout clears the player's dummy session.
 */
package net.mcreator.bleachcraft.combat;

import java.util.Locale;

import net.mcreator.bleachcraft.entity.TargetDummyEntity;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.DamageFeedbackS2CPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class DamageFeedbackServerEvents {

	private static final float CRIT_CHANCE = 0.10F;

	private static final float CRIT_MULTIPLIER = 1.5F;

	private DamageFeedbackServerEvents() {
	}

	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		if (event == null || event.isCanceled())
			return;
		if (event.getAmount() <= 0F)
			return;
		if (event.getEntity().level().isClientSide())
			return;
		DamageSource source = event.getSource();
		if (source == null)
			return;

		// Only hits caused by a server player are handled, and self-damage is ignored.
		if (!(source.getEntity() instanceof ServerPlayer attacker))
			return;
		LivingEntity victim = event.getEntity();
		if (victim == attacker)
			return;

		boolean isCrit = false;
		// Close direct hits roll a 10% crit scaling the amount by 1.5, e.g. 8 becomes 12, before
		// the final amount is read so feedback and stats see it.
		if (isPhysicalMeleeHit(attacker, victim, source)) {
			if (attacker.getRandom().nextFloat() <= CRIT_CHANCE) {
				event.setAmount(event.getAmount() * CRIT_MULTIPLIER);
				isCrit = true;
			}
		}

		float finalAmount = event.getAmount();

		DamageDisplayType displayType = classifyDamageType(attacker, source, isCrit);

		// Predicted remaining health is floored at zero and max health at 1.
		float hpAfter = Math.max(0F, victim.getHealth() - finalAmount);
		float hpMax = Math.max(1F, victim.getMaxHealth());
		boolean playHurtSound = victim instanceof TargetDummyEntity;

		var payload = new DamageFeedbackS2CPayload(victim.getId(), finalAmount, displayType.toId(), isCrit, victim.getDisplayName().getString(), hpAfter, hpMax, playHurtSound);

		BleachNetwork.sendDamageFeedbackTo(attacker, payload);

		if (victim instanceof TargetDummyEntity dummy) {
			DamageDummyStatsTracker.onDummyDamage(attacker, dummy, finalAmount, source);
		}
	}

	public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			DamageDummyStatsTracker.clearForPlayer(player.getUUID());
		}
	}

	private static boolean isPhysicalMeleeHit(ServerPlayer attacker, LivingEntity victim, DamageSource source) {
		if (source.getDirectEntity() != attacker)
			return false;
		// Direct hits beyond 5 blocks are not melee.
		if (attacker.distanceToSqr(victim) > 5.0 * 5.0)
			return false;
		return true;
	}

	/**
	 * A crit always shows as CRIT; a direct player hit whose message id mentions player or mob is
	 * PHYSICAL; spirit keywords give REIATSU; anything else is ABILITY.
	 */
	private static DamageDisplayType classifyDamageType(ServerPlayer attacker, DamageSource source, boolean isCrit) {
		if (isCrit)
			return DamageDisplayType.CRIT;
		String msg = source.getMsgId() == null ? "" : source.getMsgId().toLowerCase(Locale.ROOT);
		Entity direct = source.getDirectEntity();
		Entity causing = source.getEntity();
		if (causing == attacker && direct == attacker) {
			if (msg.contains("player") || msg.contains("mob"))
				return DamageDisplayType.PHYSICAL;
		}

		if (msg.contains("magic") || msg.contains("rei") || msg.contains("kido") || msg.contains("cero") || msg.contains("spirit") || msg.contains("reishi"))
			return DamageDisplayType.REIATSU;
		return DamageDisplayType.ABILITY;
	}
}
