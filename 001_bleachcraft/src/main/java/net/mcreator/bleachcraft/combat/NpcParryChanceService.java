/*
 * Gives hollow NPCs a random chance to parry direct melee; ParryService.onIncomingDamage consults
 * it before any already-open parry window. The percent comes from the hollow's static definition
 * or procedural tier. On a hit the service opens a ParryService window and consumes it at once
 * with the same damage, then plays a clip chosen per hollow type, locally for static hollows and
 * over the network for others.
 */
package net.mcreator.bleachcraft.combat;

import java.util.Locale;

import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.mcreator.bleachcraft.entity.StaticHollowDefinition;
import net.mcreator.bleachcraft.entity.TargetDummyEntity;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class NpcParryChanceService {
	/**
	 * Chances in whole percent, compared against nextInt(100); a value of 0 turns parrying off for
	 * that tier.
	 */
	private static final int DEMI_CHANCE = 5;
	private static final int BEAST_CHANCE = 7;
	private static final int MENOS_CHANCE = 0;
	private static final int ADJUCHAS_CHANCE = 15;
	private static final int VASTO_CHANCE = 18;

	private NpcParryChanceService() {
	}

	public static boolean tryRandomParry(LivingEntity defender, DamageSource source, float amount) {
		if (defender == null || defender.level().isClientSide() || !defender.isAlive() || defender instanceof Player)
			return false;
		// An open window is left for ParryService.tryNpcParry to consume, so a second roll cannot
		// restart it.
		if (ParryService.isNpcParryActive(defender))
			return false;
		if (!isEligibleCombatNpc(defender) || isInternalParrySource(source))
			return false;

		int chance = resolveChancePercent(defender);
		// nextInt(100) yields 0 to 99 and the parry happens below chance. Example: ADJUCHAS_CHANCE
		// 15 passes on rolls 0 to 14, 15 in 100.
		if (chance <= 0 || defender.getRandom().nextInt(100) >= chance)
			return false;

		ParryService.startNpcParry(defender, ParryService.PARRY_WINDOW_TICKS);
		// tryNpcParry refuses self-inflicted sources; the window just opened is then cleared so it
		// cannot catch a later hit.
		if (!ParryService.tryNpcParry(defender, source, amount)) {
			ParryService.clearNpcParry(defender);
			return false;
		}

		playNpcParryAnimation(defender);
		return true;
	}

	private static boolean isEligibleCombatNpc(LivingEntity entity) {
		if (entity instanceof TargetDummyEntity)
			return false;
		// Static hollows qualify only when their kit has no guard; procedural hollow entities
		// qualify, and other entity types are rejected.
		if (entity instanceof AbstractStaticHollowEntity hollow)
			return hollow.kit().guard() == null;
		return entity instanceof ProceduralHollowEntity.CustomEntity;
	}

	private static int resolveChancePercent(LivingEntity entity) {
		if (entity instanceof AbstractStaticHollowEntity hollow)
			return resolveStaticHollowChance(hollow.getDefinition());
		if (entity instanceof ProceduralHollowEntity.CustomEntity proceduralHollow)
			return resolveProceduralHollowChance(proceduralHollow);
		return DEMI_CHANCE;
	}

	private static int resolveStaticHollowChance(StaticHollowDefinition definition) {
		if (definition == null)
			return DEMI_CHANCE;
		// A switch expression over the enum with no default, so a new definition or tier constant
		// fails compilation until it is given a chance here.
		return switch (definition) {
			case DEMI_MINDLESS -> DEMI_CHANCE;
			case SCORPION, MOSQUITO, CYCLOPS -> BEAST_CHANCE;
			case ADJUCHA_HORNED, ADJUCHA_TENTACLES -> ADJUCHAS_CHANCE;
			case BOSS_DEMON -> VASTO_CHANCE;
		};
	}

	private static int resolveProceduralHollowChance(ProceduralHollowEntity.CustomEntity entity) {
		return switch (entity.getTier()) {
			case DEMI -> DEMI_CHANCE;
			case MENOS -> MENOS_CHANCE;
			case ADJUCHAS -> ADJUCHAS_CHANCE;
			case VASTO -> VASTO_CHANCE;
		};
	}

	private static void playNpcParryAnimation(LivingEntity defender) {
		String animation = resolveNpcParryAnimation(defender);
		// Static hollows play the clip through their own playClip; other entities get it sent to
		// trackers and self, with a length from animationTicks.
		if (defender instanceof AbstractStaticHollowEntity hollow) {
			hollow.playClip(animation);
			return;
		}
		BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(defender, animation, animationTicks(animation), false, 1.0F);
	}

	private static String resolveNpcParryAnimation(LivingEntity defender) {
		if (defender instanceof AbstractStaticHollowEntity hollow) {
			StaticHollowDefinition definition = hollow.getDefinition();
			if (definition == StaticHollowDefinition.SCORPION)
				return "melee_1";
			if (definition == StaticHollowDefinition.MOSQUITO)
				return "melee";
			if (definition == StaticHollowDefinition.ADJUCHA_HORNED)
				return "right_punch";
			if (definition == StaticHollowDefinition.ADJUCHA_TENTACLES)
				return "right_sweep";
			if (definition == StaticHollowDefinition.DEMI_MINDLESS || definition == StaticHollowDefinition.CYCLOPS)
				return "attack1";
			if (definition == StaticHollowDefinition.BOSS_DEMON)
				return "punch";
			return "attack_1";
		}
		if (defender instanceof ProceduralHollowEntity.CustomEntity proceduralHollow) {
			return switch (proceduralHollow.getTier()) {
				case DEMI, ADJUCHAS -> "attack_1";
				case MENOS -> "stomp_1";
				case VASTO -> proceduralHollow.getVariant() == ProceduralHollowEntity.HollowVariant.VASTO_WATER
						? "punch_1" : "white_punch_1";
			};
		}
		return "combat_parry_1";
	}

	/**
	 * Names are matched after normalize, so case and surrounding spaces do not matter; unlisted
	 * names fall back to 10 ticks.
	 */
	private static int animationTicks(String animation) {
		String key = normalize(animation);
		if ("combat_parry_1".equals(key))
			return 9;
		if ("stomp_1".equals(key))
			return 14;
		if ("right_punch".equals(key) || "right_sweep".equals(key))
			return 12;
		if ("white_punch_1".equals(key) || "punch_1".equals(key) || "punch".equals(key))
			return 12;
		if ("melee".equals(key) || "melee_1".equals(key) || "attack1".equals(key) || "attack_1".equals(key))
			return 12;
		return 10;
	}

	private static boolean isInternalParrySource(DamageSource source) {
		if (source == null)
			return false;
		// Damage whose message id starts with parry_ or combat_parried is never rolled against, so
		// parry-generated damage cannot start a random parry.
		String type = normalize(source.getMsgId());
		return type.startsWith("parry_") || type.startsWith("combat_parried");
	}

	private static String normalize(String value) {
		return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
	}
}
