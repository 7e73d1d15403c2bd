package net.mcreator.bleachcraft.story.npc.human;

import net.mcreator.bleachcraft.ability.kido.spells.KidoCastEvent;
import net.mcreator.bleachcraft.ability.kido.spells.KidoHitEvent;
import net.mcreator.bleachcraft.ability.quincy.QuincyArtHitEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/** Wires the shinigami duel brains into the casting and damage events, and registers the {@code /bcenemy} command. */
@EventBusSubscriber(modid = "bleachcraft")
public final class ShinigamiEnemyEvents {
	private ShinigamiEnemyEvents() {
	}

	/** An enemy NPC's Kido hit something: tell its duel brain. */
	@SubscribeEvent
	public static void onKidoHit(KidoHitEvent event) {
		// Only server-side casters with a duel brain are notified; other NPCs and players are
		// ignored.
		if (event.caster() instanceof HumanNpcEntity npc && !npc.level().isClientSide()
				&& npc.brain() instanceof ShinigamiDuelBrain brain) {
			brain.onKidoLanded(event.spell(), event.target());
		}
	}

	/** An enemy NPC's Quincy art hit something: tell its duel brain. */
	@SubscribeEvent
	public static void onQuincyArtHit(QuincyArtHitEvent event) {
		if (event.caster() instanceof HumanNpcEntity npc && !npc.level().isClientSide()
				&& npc.brain() instanceof ShinigamiDuelBrain brain) {
			brain.onQuincyLanded(event.art(), event.target());
		}
	}

	/** A Kido was cast: every duelling enemy within 40 blocks that targets the caster sees the cast. */
	@SubscribeEvent
	public static void onKidoCast(KidoCastEvent event) {
		LivingEntity caster = event.caster();
		if (caster.level().isClientSide()) {
			return;
		}
		// Only NPCs whose current target is the caster react, even when the spell is aimed
		// elsewhere.
		for (HumanNpcEntity npc : caster.level().getEntitiesOfClass(HumanNpcEntity.class,
				caster.getBoundingBox().inflate(40D), e -> e.isAlive() && e.target() == caster)) {
			if (npc.brain() instanceof ShinigamiDuelBrain brain) {
				brain.onKidoCast(caster, event.spell());
			}
		}
	}

	/**
	 * Non-lethal kits never kill: a blow from such an NPC that would finish the victim leaves it
	 * at 1 health instead, and the NPC wins the bout.
	 */
	@SubscribeEvent
	public static void onSparBlow(LivingDamageEvent.Pre event) {
		LivingEntity victim = event.getEntity();
		if (victim.level().isClientSide() || !(victim.level() instanceof ServerLevel level)) {
			return;
		}
		DamageSource source = event.getSource();
		// The owning entity is preferred, so a projectile fired by an NPC still counts as that
		// NPC's blow; the direct entity is used only when there is no owner.
		Entity by = source.getEntity() != null ? source.getEntity() : source.getDirectEntity();
		if (by instanceof HumanNpcEntity npc && npc.brain() instanceof ShinigamiDuelBrain brain && brain.kit.nonLethal()) {
			// A blow equal to the remaining health would also kill, so it falls through to the
			// clamp below.
			if (event.getNewDamage() < victim.getHealth()) {
				return; // not the killing blow
			}
			// For example, with 7.5 health and a blow of 20, the damage becomes 6.5; a victim
			// already at or below 1 takes 0.
			event.setNewDamage(Math.max(0F, victim.getHealth() - 1F)); // leave the victim at 1 health
			brain.winBout(level, victim);
		}
	}

	/** Damage dealt by an enemy NPC to another entity is reported to its duel brain. */
	@SubscribeEvent
	public static void onDamage(LivingDamageEvent.Post event) {
		// Fully absorbed or cancelled blows are not reported.
		if (event.getEntity().level().isClientSide() || event.getInflictedDamage() <= 0F) {
			return;
		}
		DamageSource source = event.getSource();
		Entity by = source.getEntity() != null ? source.getEntity() : source.getDirectEntity();
		// Self-inflicted damage is excluded, so an NPC is never told it hit itself.
		if (by instanceof HumanNpcEntity npc && npc != event.getEntity()
				&& npc.brain() instanceof ShinigamiDuelBrain brain) {
			brain.onDealt(event.getEntity(), source.getDirectEntity());
		}
	}

	@SubscribeEvent
	public static void onCommands(RegisterCommandsEvent event) {
		ShinigamiEnemyCommand.register(event.getDispatcher());
	}
}
