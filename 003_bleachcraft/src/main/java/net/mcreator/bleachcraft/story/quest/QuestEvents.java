/*
 * Routes server events into QuestService: reload-listener and command registration, spell, Ginto,
 * konso, melee and death hooks that feed objective progress, a sweep over watched players, and
 * player lifecycle hooks. A death can credit two players: the killer and a player named in the
 * victim's persistent data, but the owner check keeps one player from being credited twice.
 * Respawn copies the quest log and stash compounds onto the new entity. Login and respawn resume
 * tracking, while logout and characterLeft drop the player's state.
 */
package net.mcreator.bleachcraft.story.quest;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Wires the world into {@link QuestService}: reload-listener registration,
 * commands, spell, strike, konso and kill hooks for objective progress,
 * periodic ticking of watched players, and login/clone/respawn/logout for
 * persistence and watch-set hygiene.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class QuestEvents {

	private QuestEvents() {}

	@SubscribeEvent
	public static void onReloadListeners(AddServerReloadListenersEvent event) {
		event.addListener(QuestRegistry.LISTENER_ID, new QuestRegistry.Listener());
	}

	@SubscribeEvent
	public static void onCommands(RegisterCommandsEvent event) {
		net.mcreator.bleachcraft.story.arcs.SkipQuest.register(event.getDispatcher());
	}

	/** The player behind the killing blow, falling back to the victim's kill credit. */
	static @Nullable ServerPlayer killerOf(LivingDeathEvent event) {
		// getEntity is the causing entity, so the shooter of a projectile counts here; when it is
		// not a player, the victim's kill credit is tried instead.
		Entity source = event.getSource() == null ? null : event.getSource().getEntity();
		if (source instanceof ServerPlayer player) return player;
		return event.getEntity().getKillCredit() instanceof ServerPlayer killCredit ? killCredit : null;
	}


	@SubscribeEvent
	public static void onKidoHit(net.mcreator.bleachcraft.ability.kido.spells.KidoHitEvent event) {
		if (event.caster() instanceof ServerPlayer player) {
			QuestService.onCast(player, event.spell(), event.target());
		}
	}

	@SubscribeEvent
	public static void onGintoHit(net.mcreator.bleachcraft.ability.quincy.ginto.GintoHitEvent event) {
		if (event.caster() instanceof ServerPlayer player) {
			QuestService.onGintoCast(player, event.spell(), event.target());
		}
	}

	@SubscribeEvent
	public static void onKonso(net.mcreator.bleachcraft.story.npc.human.KonsoEvent event) {
		if (event.player() != null && event.soul() != null) {
			QuestService.onKonso(event.player(), event.soul());
		}
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		// Runs at LOWEST priority, after other listeners, and only for players QuestService
		// reports as striking.
		if (!(event.getSource().getEntity() instanceof ServerPlayer player)
				|| !QuestService.striking(player.getUUID())) {
			return;
		}
		// Requiring the direct entity to be the player leaves out projectiles and spells the
		// player only owns, and hits on the player itself are ignored.
		if (event.getSource().getDirectEntity() != player || event.getEntity() == player) return;
		net.mcreator.bleachcraft.combat.melee.MeleeWeaponResolver.Selection selection =
				net.mcreator.bleachcraft.combat.melee.MeleeWeaponResolver.resolve(player);
		String weapon;
		// The checks run in order, so a Quincy ranged item counts as "bow" even if a melee profile
		// resolves. A resolved UNARMED profile gives "unarmed" and any other profile "sword". With
		// no profile, an empty hand gives "unarmed" and anything else "other".
		if (net.mcreator.bleachcraft.combat.QuincyBasicCombatService.isQuincyRangedStack(player.getMainHandItem())) {
			weapon = "bow";
		} else if (selection != null) {
			weapon = selection.profile().family() == net.mcreator.bleachcraft.combat.melee.MeleeProfile.Family.UNARMED
					? "unarmed" : "sword";
		} else {
			weapon = net.mcreator.bleachcraft.combat.melee.MeleeWeaponResolver.emptyHanded(player.getMainHandItem())
					? "unarmed" : "other";
		}
		QuestService.onStrike(player, event.getEntity(), weapon);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onDeath(LivingDeathEvent event) {
		LivingEntity victim = event.getEntity();
		// Player deaths and client-side events are skipped, so only server-side non-player deaths
		// reach onKill.
		if (victim == null || victim.level().isClientSide() || victim instanceof ServerPlayer) return;
		// Kill credit goes to the responsible player, falling back to the
		// mob's kill credit when no player dealt the final blow.
		ServerPlayer killer = killerOf(event);
		if (killer != null && killer != victim) QuestService.onKill(killer, victim);
		// Quest-owned mobs also pay the player that owns them, unless that
		// player already got the kill.
		ServerPlayer owner = ownerOf(victim);
		if (owner != null && owner != killer) QuestService.onKill(owner, victim);
	}

	/** Persistent-data keys that name the player owning a quest mob. */
	private static final List<String> OWNER_KEYS = List.of(
			"bc_trainee_owner", "bc_academy_owner", "bc_scripted_owner",
			"bc_arc6_owner", "bc_inner_spirit_owner");

	static @Nullable ServerPlayer ownerOf(LivingEntity victim) {
		// With no server there is no player list to look owners up in.
		if (victim.level().getServer() == null) return null;
		for (String key : OWNER_KEYS) {
			// Keys are read in list order, and the first one that names an online player wins.
			// Missing keys read as empty and are skipped.
			String owner = victim.getPersistentData().getStringOr(key, "");
			if (owner.isEmpty()) continue;
			try {
				ServerPlayer player = victim.level().getServer().getPlayerList()
						.getPlayer(UUID.fromString(owner));
				if (player != null) return player;
			} catch (IllegalArgumentException ignored) {
				// Not a player uuid — keep looking.
			}
		}
		return null;
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		// Every 10 ticks: watched players still online are ticked, those gone are forgotten.
		if (QuestService.watchedPlayers().isEmpty() || event.getServer().getTickCount()
				% 10 != 0) return;
		// The set is copied first because forget can change the watched set while the loop runs.
		for (UUID id : List.copyOf(QuestService.watchedPlayers())) {
			ServerPlayer player = event.getServer().getPlayerList().getPlayer(id);
			if (player == null) {
				QuestService.forget(id);
			} else if (player.isAlive()) {
				// Dead players are not ticked.
				QuestService.tick(player);
			}
		}
	}

	@SubscribeEvent
	public static void onClone(PlayerEvent.Clone event) {
		// Each compound is copied only when the original has it, and copy() keeps the old and new
		// entity from sharing one tag.
		if (event.getOriginal().getPersistentData().contains("bc_quest_log")) {
			event.getEntity().getPersistentData().put("bc_quest_log",
					event.getOriginal().getPersistentData().getCompoundOrEmpty("bc_quest_log").copy());
		}
		if (event.getOriginal().getPersistentData().contains("bc_quest_stash")) {
			event.getEntity().getPersistentData().put("bc_quest_stash",
					event.getOriginal().getPersistentData().getCompoundOrEmpty("bc_quest_stash").copy());
		}
	}

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) QuestService.resume(player);
	}

	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) QuestService.resume(player);
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		QuestService.forget(event.getEntity().getUUID());
	}

	/**
	 * Unlike logout, this also clears the player's NPC markers and waypoints.
	 */
	public static void characterLeft(ServerPlayer player) {
		QuestService.forget(player.getUUID());
		QuestNpcMarkers.forget(player.getUUID());
		QuestWaypoints.forget(player.getUUID());
	}

}
