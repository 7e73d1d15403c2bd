/*
 * Rolls bonus critical hits on damage a server player deals to another living entity, and reports
 * each such hit to that player. onIncomingDamage may scale the event amount, classifies the hit,
 * and sends the attacker a payload with the final amount and the target's estimated remaining
 * health. Hits on target dummies also feed per-player stats, which are cleared when the player
 * logs out.
 */
package net.mcreator.bleachcraft.combat;

import java.util.Locale;

import net.mcreator.bleachcraft.entity.TargetDummyEntity;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.DamageFeedbackS2CPayload;
import net.mcreator.bleachcraft.progression.adaptation.ArrancarAdaptationEffects;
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
		// Client-side, canceled and non-positive events produce no feedback.
		if (event == null || event.isCanceled() || event.getAmount() <= 0.0F
				|| event.getEntity().level().isClientSide())
			return;
		DamageSource source = event.getSource();
		if (source == null) return;
		if (!(source.getEntity() instanceof ServerPlayer attacker)) return;

		LivingEntity target = event.getEntity();
		if (target == attacker) return;

		boolean isCritical = false;
		// The chance is 10% for a close direct hit plus any adaptation bonus; ranged or indirect
		// hits rely on the bonus alone.
		float critical = (isPhysicalMeleeHit(attacker, target, source) ? CRIT_CHANCE : 0.0F)
				+ ArrancarAdaptationEffects.critBonus(attacker);
		if (critical > 0.0F && attacker.getRandom().nextFloat() <= critical) {
			// Writes back into the event, so a crit raises the real damage: 8 becomes 12.
			event.setAmount(event.getAmount() * CRIT_MULTIPLIER);
			isCritical = true;
		}

		float finalDamage = event.getAmount();
		DamageDisplayType type = classifyDamageType(attacker, source, isCritical);
		// Remaining health is estimated from the event amount at this point and floored at 0; max
		// health is floored at 1.
		final float targetHpAfter = Math.max(0.0F, target.getHealth() - finalDamage);
		final float targetHpMax = Math.max(1.0F, target.getMaxHealth());
		final boolean dummy = target instanceof TargetDummyEntity;
		BleachNetwork.sendDamageFeedbackTo(attacker,
				new DamageFeedbackS2CPayload(target.getId(), finalDamage, type.toId(), isCritical,
						target.getDisplayName().getString(), targetHpAfter, targetHpMax, dummy));
		// Records damage dealt to target dummies per player.
		if (dummy) {
			DamageDummyStatsTracker.onDummyDamage(attacker, (TargetDummyEntity) target, finalDamage, source);
		}
	}

	public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			DamageDummyStatsTracker.clearForPlayer(player.getUUID());
	}

	private static boolean isPhysicalMeleeHit(ServerPlayer attacker, LivingEntity target, DamageSource source) {
		if (source.getDirectEntity() != attacker) return false;
		// Means within 5 blocks, since 25 is the squared distance.
		return attacker.distanceToSqr(target) <= 25.0D;
	}

	private static DamageDisplayType classifyDamageType(ServerPlayer attacker, DamageSource source, boolean isCritical) {
		// A crit overrides every other display type.
		if (isCritical) return DamageDisplayType.CRIT;

		String id = source.getMsgId() == null ? "" : source.getMsgId().toLowerCase(Locale.ROOT);
		boolean sourceFromPlayer = source.getEntity() == attacker;
		Entity direct = source.getDirectEntity();

		// Physical requires the attacker to be both the causing and the direct entity and a
		// message id mentioning player or mob. Otherwise keyword matches pick reiatsu, and
		// anything left is ability.
		if (sourceFromPlayer && direct == attacker && (id.contains("player") || id.contains("mob"))) {
			return DamageDisplayType.PHYSICAL;
		}
		if (id.contains("magic") || id.contains("rei") || id.contains("kido") || id.contains("cero")
				|| id.contains("spirit") || id.contains("reishi")) {
			return DamageDisplayType.REIATSU;
		}
		return DamageDisplayType.ABILITY;
	}
}
