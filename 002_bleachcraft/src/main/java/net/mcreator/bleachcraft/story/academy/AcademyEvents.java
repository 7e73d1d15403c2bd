package net.mcreator.bleachcraft.story.academy;

import net.mcreator.bleachcraft.story.core.DialogueActions;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Game events for the Academy: dialogue actions, damage rules for duels and training constructs,
 * respawning of district souls, scene-bound extra entities and the per-tick loops.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class AcademyEvents {
	/**
	 * Static holder only; never instantiated.
	 */
	private AcademyEvents() {
	}

	@SubscribeEvent
	public static void onCommonSetup(FMLCommonSetupEvent event) {
		// register() guards itself, so an extra call from elsewhere adds nothing twice.
		register();
	}

	public static synchronized void register() {
		if (registered) {
			return;
		}
		// Set before the actions are added, so a second call returns at once and no action is
		// registered twice.
		registered = true;

		DialogueActions.register("academy_teach_kido", (p, a, c) -> {
			if (p != null) {
				AcademyService.teachKido(p);
			}
		});

		DialogueActions.register("academy_duel", (p, a, c) -> {
			if (p == null) {
				return;
			}
			// Prefer the speaker when it matches the requested NPC, otherwise look the NPC up by id.
			String requested = c.string(a, "npc", "");
			net.minecraft.world.entity.Entity speaker = c.speaker();
			net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity faced = null;
			// With no "npc" argument any human speaker is taken as the partner.
			if (speaker instanceof net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity human
					&& (requested.isEmpty() || requested.equals(human.npcId()))) {
				faced = human;
			} else if (!requested.isEmpty()) {
				faced = AcademyWorld.find(p, requested);
			}
			// The conversation is closed whether or not a bout starts.
			c.end();
			if (faced != null && AcademyDuels.start(p, faced)) {
				return;
			}
			// No bout could start: the duel is still credited for the partner's quest step.
			if (requested.isEmpty() && speaker instanceof net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity human) {
				requested = human.npcId();
			}
			if (requested.isEmpty()) {
				// Nothing to credit: no argument and the speaker is not a human NPC.
				return;
			}
			p.sendSystemMessage(net.minecraft.network.chat.Component.literal(
					"Your partner is not here. The bout is counted."), true);
			String key = AcademyDuels.key(requested);
			QuestService.onInteract(p, key);
			if ("academy.duel.exam".equals(key)) {
				AcademyService.spawn(p, "exam_hollow");
			}
		});

		// Moves the player between the training grounds and the site after the conversation has closed.
		DialogueActions.register("academy_transfer", (p, a, c) -> {
			if (p == null) {
				return;
			}
			String to = c.string(a, "to");
			c.end();
			AcademyService.later(p, 2, q -> {
				// Any value other than "site", including a missing one, sends the player to the
				// grounds.
				if ("site".equals(to)) {
					FieldExercise.transferToSite(q);
				} else {
					FieldExercise.transferToGrounds(q);
				}
			});
		}, "to");

		DialogueActions.register("academy_constructs", (p, a, c) -> {
			if (p == null) {
				return;
			}
			// Not away: regroup at once and leave the conversation open.
			if (!FieldExercise.away(p)) {
				FieldExercise.regroup(p);
				return;
			}
			// Close the conversation before regrouping away from it.
			c.end();
			AcademyService.later(p, 2, FieldExercise::regroup);
		});

		DialogueActions.register("academy_spawn", (p, a, c) -> {
			if (p != null) {
				AcademyService.spawn(p, c.string(a, "what"));
			}
		}, "what");

		DialogueActions.register("academy_recommend", (p, a, c) -> {
			if (p != null) {
				AcademyService.recommend(p);
			}
		});

		StoryState.listen(AcademyService::onStoryChange);
	}

	private static boolean registered;

	/** Kill commands and falling out of the world are never altered by the academy rules. */
	static boolean killOrVoid(DamageSource source) {
		return source.is(DamageTypes.GENERIC_KILL) || source.is(DamageTypes.FELL_OUT_OF_WORLD);
	}

	/**
	 * Hits on academy NPCs and hits from a duel partner go to the duel. Entities scripted for a player
	 * can never bring that player below one health, and training constructs hit for at most twice
	 * their attack damage.
	 */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		LivingEntity victim = event.getEntity();
		if (victim.level().isClientSide()) {
			return;
		}
		// Kill and void damage skip every rule below and pass through unchanged.
		if (!killOrVoid(event.getSource())) {
			// Every hit on an academy NPC goes to the duel handler, whatever its source or
			// attacker.
			if (victim instanceof net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity npc
					&& net.mcreator.bleachcraft.story.academy.AcademyNpcs.isAcademy(npc.npcId())) {
				AcademyDuels.onNpcHurt(event, npc);
				return;
			}
			if (victim instanceof ServerPlayer player) {
				net.minecraft.world.entity.Entity attacker = event.getSource().getEntity();
				// Damage with no entity behind it is never altered for players.
				if (attacker == null) {
					return;
				}
				if (AcademyDuels.anyLive()) {
					var bout = AcademyDuels.byPlayer(player.getUUID());
					// Only the duel partner's hits go to the duel; other attackers fall through to
					// the scripted-owner rule.
					if (bout != null && attacker.getUUID().equals(bout.npc())) {
						AcademyDuels.onPlayerHurt(event, player, bout);
						return;
					}
				}
				// The owner is stored as the player's UUID string; an empty value means the
				// attacker is not scripted for anyone.
				String owner = attacker.getPersistentData().getStringOr("bc_scripted_owner", "");
				if (!owner.isEmpty() && owner.equals(player.getUUID().toString())) {
					// A training construct never hits for more than twice its attack damage.
					if (attacker.entityTags().contains("bc_training_construct")
							&& attacker instanceof LivingEntity construct
							&& construct.getAttribute(Attributes.ATTACK_DAMAGE) != null) {
						// Attack damage 3 gives a cap of 6. The cap is applied before the
						// one-health floor, so the floor sees the capped amount.
						float cap = (float) construct.getAttributeValue(Attributes.ATTACK_DAMAGE) * 2.0f;
						if (event.getAmount() > cap) {
							event.setAmount(cap);
						}
					}
					// Leave the player at least one health.
					float allowed = Math.max(0.0f, player.getHealth() - 1.0f);
					if (allowed <= 0.0f) {
						event.setCanceled(true);
					} else if (event.getAmount() > allowed) {
						event.setAmount(allowed);
					}
				}
			}
		}
	}

	/** A destroyed training construct is reported to the field exercise of its owner. */
	@SubscribeEvent
	public static void onDeath(net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
		LivingEntity victim = event.getEntity();
		if (victim.level().isClientSide() || !victim.entityTags().contains("bc_training_construct")) {
			return;
		}
		// Constructs carry their owner under "bc_academy_owner", not the "bc_scripted_owner" key
		// read in the damage rule.
		String owner = victim.getPersistentData().getStringOr("bc_academy_owner", "");
		try {
			var server = victim.level().getServer();
			// A missing or malformed owner string makes fromString throw, caught below.
			var player = server.getPlayerList().getPlayer(java.util.UUID.fromString(owner));
			if (player == null) {
				return;
			}
			FieldExercise.onConstructDown(player);
		} catch (IllegalArgumentException ignored) {
			// No valid owner id.
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onPlayerDeath(net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
		// All three death handlers see every death; each filters for its own case.
		if (event.getEntity() instanceof ServerPlayer player && AcademyDuels.anyLive()) {
			AcademyDuels.onPlayerDeath(event, player);
		}
	}

	/** A district soul or child that dies is spawned again for its owner after 40 ticks. */
	@SubscribeEvent
	public static void onDistrictSoulDeath(net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
		remakeSoon(event.getEntity());
	}

	/** A soul sent on by konso is spawned again the same way. */
	@SubscribeEvent
	public static void onKonso(net.mcreator.bleachcraft.story.npc.human.KonsoEvent event) {
		if (event.soul() != null) {
			remakeSoon(event.soul());
		}
	}

	private static void remakeSoon(LivingEntity soul) {
		if (soul.level().isClientSide()) {
			return;
		}
		// The district tag is checked first, so an entity with both tags counts as a district
		// soul.
		String what = soul.entityTags().contains("bc_academy_district") ? "district"
				: soul.entityTags().contains("bc_academy_child") ? "child" : null;
		if (what == null) {
			return;
		}
		try {
			var owner = java.util.UUID.fromString(soul.getPersistentData().getStringOr("bc_academy_owner", ""));
			var player = soul.level().getServer().getPlayerList().getPlayer(owner);
			if (player != null) {
				// A new soul of the same kind is spawned, not the dead entity. If the owner is
				// offline nothing is spawned.
				AcademyService.later(player, 40, p -> AcademyService.spawn(p, what));
			}
		} catch (IllegalArgumentException ignored) {
			// No valid owner id.
		}
	}

	/** Quest markers away from the grounds, and what is spawned when their chunk comes into view. */
	private static final String[][] AWAY_SPOTS = {
			{ "academy.district", "district" },
			{ "academy.child", "child" },
			{ "academy.exam_hollow", "exam_hollow" },
			{ "academy.hunt", "hunt" },
	};

	/** Spawns the entities of an away spot once the player starts watching the marker's chunk. */
	@SubscribeEvent
	public static void onChunkWatch(net.neoforged.neoforge.event.level.ChunkWatchEvent.Watch event) {
		ServerPlayer player = event.getPlayer();
		// Away spots are spawned only while the player is in a scene.
		if (AcademyService.scene(player) == null) {
			return;
		}
		StoryState state = StoryState.of(player);
		String here = event.getLevel().dimension().identifier().toString();
		for (String[] spot : AWAY_SPOTS) {
			var marker = net.mcreator.bleachcraft.story.quest.QuestMarkers.get(state, spot[0]);
			if (marker != null && marker.dimension().equals(here)
					&& (marker.x() >> 4) == event.getPos().x() && (marker.z() >> 4) == event.getPos().z()) {
				String what = spot[1];
				// Every spot in the watched chunk schedules its own spawn 20 ticks later.
				AcademyService.later(player, 20, p -> AcademyService.spawn(p, what));
			}
		}
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		// The anyLive and anyLeaving checks skip the per-tick work when nothing is active.
		if (FieldExercise.anyLive()) {
			FieldExercise.tickAll(event.getServer());
		}
		if (AcademyDuels.anyLive()) {
			AcademyDuels.tick(event.getServer());
		}
		if (AcademyService.anyLeaving()) {
			AcademyService.tickLeaving(event.getServer());
		}
		// Away spots are refilled once every 100 server ticks.
		if (event.getServer().getTickCount() % 100 == 0) {
			AcademyService.refillAway(event.getServer());
		}
	}

	/** An extra academy entity that joins outside its owner's current scene is not added. */
	@SubscribeEvent
	public static void onJoin(net.neoforged.neoforge.event.entity.EntityJoinLevelEvent event) {
		net.minecraft.world.entity.Entity entity = event.getEntity();
		// Client levels and entities without the extra tag are never affected.
		if (!(event.getLevel() instanceof net.minecraft.server.level.ServerLevel level)
				|| !entity.entityTags().contains("bc_academy_extra")) {
			return;
		}
		String owner = entity.getPersistentData().getStringOr("bc_academy_owner", "");
		net.minecraft.server.level.ServerPlayer player;
		try {
			player = level.getServer().getPlayerList()
					.getPlayer(java.util.UUID.fromString(owner));
		} catch (IllegalArgumentException noOwner) {
			// An extra with no valid owner id is still added.
			return;
		}
		if (player == null) {
			// An extra whose owner is offline is added.
			return;
		}
		var scene = AcademyService.scene(player);
		// Stored scene number: 0 for no scene, otherwise the scene's ordinal plus one.
		int now = scene == null ? 0 : scene.ordinal() + 1;
		// An extra with no stored scene reads 0, so it joins only while its owner has no scene.
		if (entity.getPersistentData().getIntOr("bc_academy_scene", 0) != now) {
			event.setCanceled(true);
		}
	}

	/** Ends the player's duel and forgets their duel and field exercise state. */
	public static void characterLeft(ServerPlayer player) {
		// The live bout is ended before its record is forgotten.
		AcademyDuels.endFor(player);
		AcademyDuels.forget(player.getUUID());
		FieldExercise.forget(player.getUUID());
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			characterLeft(player);
		}
	}

	/** After a respawn the field exercise resumes, any other scene is restored. */
	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		// Players outside any scene are left alone.
		if (!(event.getEntity() instanceof ServerPlayer player) || AcademyService.scene(player) == null) {
			return;
		}
		if (AcademyService.scene(player) == AcademyRules.Scene.EXERCISE) {
			// Exercise state is dropped and rebuilt by resume 10 ticks later.
			FieldExercise.forget(player.getUUID());
			AcademyService.later(player, 10, FieldExercise::resume);
		} else {
			AcademyService.later(player, 10, AcademyService::restore);
		}
	}

	@SubscribeEvent
	public static void onCommands(RegisterCommandsEvent event) {
		AcademyCommand.register(event.getDispatcher());
	}
}
