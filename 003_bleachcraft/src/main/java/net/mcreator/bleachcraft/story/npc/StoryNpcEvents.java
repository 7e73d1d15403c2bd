package net.mcreator.bleachcraft.story.npc;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.entity.yume.YumeEntity;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;

/**
 * Story NPC guards at the event level: damage, targeting, knockback, loading of placed NPCs, and the
 * command registration.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class StoryNpcEvents {
	private StoryNpcEvents() {
	}

	/** Is this {@code /kill} or falling out of the world? */
	static boolean killOrVoid(DamageSource source) {
		return source.is(DamageTypes.GENERIC_KILL) || source.is(DamageTypes.FELL_OUT_OF_WORLD);
	}

	/**
	 * Cancels damage a story NPC's kind does not take, and damage from a player the NPC was not sent to,
	 * including a player whose active character it was not placed for.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		// Kind rules are checked first and cancel regardless of who dealt the damage.
		if (event.getEntity() instanceof StoryNpc npc
				&& !StoryNpcRules.damageReaches(npc.npcKind(), killOrVoid(event.getSource()))) {
			event.setCanceled(true);
			return;
		}
		if (!(event.getEntity() instanceof StoryNpc npc)) {
			return;
		}
		// Damage without a player behind it, such as mobs or the environment, is left to the kind
		// rules alone.
		if (!(event.getSource().getEntity() instanceof Player attacker)) {
			return;
		}
		if (!StoryNpcRules.sentTo(npc.visibility(), npc.npcOwner(), attacker.getUUID())
				|| attacker instanceof ServerPlayer sp && !PlacedNpcs.sentToCharacter(event.getEntity(), sp)) {
			event.setCanceled(true);
		}
	}

	/** Mobs may not target a story NPC whose kind may not be targeted. */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onTarget(LivingChangeTargetEvent event) {
		if (event.getNewAboutToBeSetTarget() instanceof StoryNpc npc && !StoryNpcRules.mayBeTargeted(npc.npcKind())) {
			event.setCanceled(true);
		}
	}

	/**
	 * Cancels knockback on story NPCs that are not pushed, and the knockback of a direct hit by a player,
	 * a human NPC or a Yume landing in the frame the damage was taken.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onKnockback(LivingKnockBackEvent event) {
		if (event.getEntity() instanceof StoryNpc npc && !StoryNpcRules.pushed(npc.npcKind())) {
			event.setCanceled(true);
			return;
		}
		LivingEntity victim = event.getEntity();
		DamageSource last = victim.getLastDamageSource();
		// only knockback from the hit just taken
		if (victim.hurtTime < victim.hurtDuration - 1) return;
		// Only melee-style hits count: a projectile's direct entity differs from its shooter, so
		// its knockback stays.
		if (last != null && last.getDirectEntity() == last.getEntity()
				&& (last.getEntity() instanceof Player
				|| last.getEntity() instanceof HumanNpcEntity
				|| last.getEntity() instanceof YumeEntity))
			event.setCanceled(true);
	}

	/** A placed story NPC that is missing from the index is not loaded. */
	@SubscribeEvent
	public static void onJoin(EntityJoinLevelEvent event) {
		Entity entity = event.getEntity();
		if (!(event.getLevel() instanceof ServerLevel level)
				|| !(entity instanceof StoryNpc npc) || !npc.placed()
				|| PlacedNpcs.get(level).contains(entity.getUUID())) return;
		BleachcraftMod.LOGGER.info(
				"A placed story NPC {} ({}) is no longer indexed; not loading it", entity.getUUID(), npc.definition().id());
		event.setCanceled(true);
	}

	/** Registers the story NPC commands. */
	@SubscribeEvent
	public static void onCommands(RegisterCommandsEvent event) {
		StoryNpcCommand.register(event.getDispatcher());
	}
}
