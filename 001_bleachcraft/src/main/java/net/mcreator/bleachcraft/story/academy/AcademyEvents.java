package net.mcreator.bleachcraft.story.academy;

import java.util.UUID;

import net.mcreator.bleachcraft.story.core.DialogueActions;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The Academy arc's NeoForge plumbing: dialogue action registration, the damage
 * rules for academy NPCs and for attackers scripted against a player, the
 * exercise / duel / leaving ticks, join policing, and the academy command.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class AcademyEvents {

	/**
	 * Set by the first call to register, so a second call from setup or elsewhere never adds the
	 * dialogue actions or the story listener twice.
	 */
	private static boolean registered;

	private AcademyEvents() {
	}

	@SubscribeEvent
	public static void onCommonSetup(FMLCommonSetupEvent event) {
		register();
	}

	/** Wire the arc into the shared core exactly once. */
	public static synchronized void register() {
		// Checked and set inside the synchronized method, so two threads calling at once still
		// register only once.
		if (registered) {
			return;
		}
		registered = true;

		DialogueActions.register("academy_teach_kido", (p, args, ctx) -> {
			if (p != null) {
				AcademyService.teachKido(p);
			}
		});
		DialogueActions.register("academy_duel", (p, args, ctx) -> {
			if (p == null) {
				return;
			}
			String npc = ctx.string(args, "npc", "");
			// An empty "npc" argument means the NPC currently speaking; otherwise the named
			// academy NPC is looked up near the player.
			net.minecraft.world.entity.Entity speaker =
				npc.isEmpty() ? ctx.speaker() : AcademyWorld.find(p, npc);
			// No duel starts if the lookup finds nothing or finds something other than a human
			// NPC, but the dialogue is still ended below.
			if (speaker instanceof HumanNpcEntity h) {
				AcademyDuels.start(p, h);
			}
			ctx.end();
		});
		DialogueActions.register("academy_transfer", (p, args, ctx) -> {
			if (p == null) {
				return;
			}
			String to = ctx.string(args, "to");
			ctx.end();
			// Transfer two ticks later, after the dialogue has ended.
			AcademyService.later(p, 2, target -> {
				// Any value other than "site", including a missing one, sends the player to the
				// grounds.
				if ("site".equals(to)) {
					FieldExercise.transferToSite(target);
				} else {
					FieldExercise.transferToGrounds(target);
				}
			});
		}, "to");
		DialogueActions.register("academy_spawn", (p, args, ctx) -> {
			if (p != null) {
				AcademyService.spawn(p, ctx.string(args, "what"));
			}
		}, "what");
		DialogueActions.register("academy_recommend", (p, args, ctx) -> {
			if (p != null) {
				AcademyService.recommend(p);
			}
		});

		StoryState.listen(AcademyService::onStoryChange);
	}

	// --- invulnerability / combat scope ---

	/** True for the two damage types that bypass the academy damage rules:
	 *  generic kill and falling out of the world. */
	static boolean killOrVoid(DamageSource src) {
		return src.is(DamageTypes.GENERIC_KILL) || src.is(DamageTypes.FELL_OUT_OF_WORLD);
	}

	/** Damage to academy NPCs goes through the duel rules; damage to a player from
	 *  a duel partner or from their own scripted attackers is handled so it never kills. */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		LivingEntity victim = event.getEntity();
		// Kill and void damage are left alone so that commands and the world floor can still
		// remove academy NPCs and players.
		if (victim.level().isClientSide() || killOrVoid(event.getSource())) {
			return;
		}
		// Academy NPCs never fall through to the player rules; the duel code alone decides their
		// damage.
		if (victim instanceof HumanNpcEntity npc && AcademyNpcs.isAcademy(npc.npcId())) {
			AcademyDuels.onNpcHurt(event, npc);
			return;
		}
		if (victim instanceof ServerPlayer player) {
			Entity attacker = event.getSource().getEntity();
			if (attacker == null) {
				return;
			}
			// A duel partner's blows on the recruit.
			if (AcademyDuels.anyLive()) {
				AcademyDuels.Bout duel = AcademyDuels.byPlayer(player.getUUID());
				if (duel != null && attacker.getUUID().equals(duel.npc())) {
					AcademyDuels.onPlayerHurt(event, player, duel);
					return;
				}
			}
			// Only attackers scripted for this player are limited here; a training
			// construct's hit is also capped at twice its attack damage.
			String ownerOfAttacker = attacker.getPersistentData().getStringOr("bc_scripted_owner", "");
			// An attacker with no owner tag, or one scripted for another player, keeps its full
			// damage.
			if (ownerOfAttacker.isEmpty() || !ownerOfAttacker.equals(player.getUUID().toString())) {
				return;
			}
			if (attacker.entityTags().contains("bc_training_construct")
					&& attacker instanceof LivingEntity swing && swing.getAttribute(Attributes.ATTACK_DAMAGE) != null) {
				// For example, a construct with attack damage 3 can deal at most 6 per hit.
				float cap = (float) swing.getAttributeValue(Attributes.ATTACK_DAMAGE) * 2f;
				if (event.getAmount() > cap) {
					event.setAmount(cap);
				}
			}
			// Leave the player at least one health point.
			float allowed = Math.max(0f, player.getHealth() - 1f);
			if (allowed <= 0f) {
				event.setCanceled(true);
			} else if (event.getAmount() > allowed) {
				event.setAmount(allowed);
			}
		}
	}

	// --- construct downed ---

	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		LivingEntity dying = event.getEntity();
		// Only training constructs report a kill; every other death is ignored here.
		if (dying.level().isClientSide() || !dying.entityTags().contains("bc_training_construct")) {
			return;
		}
		String ownerId = dying.getPersistentData().getStringOr("bc_academy_owner", "");
		// UUID.fromString throws on the empty default as well as on a malformed tag, so both cases
		// end in the catch.
		try {
			ServerPlayer player =
				dying.level().getServer().getPlayerList().getPlayer(UUID.fromString(ownerId));
			if (player != null) {
				FieldExercise.onConstructDown(player);
			}
		} catch (IllegalArgumentException ignored) {
			// Missing or malformed owner id.
		}
	}

	// --- ticks ---

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		// Each tick runs only while something is live, so idle servers do no academy work.
		if (FieldExercise.anyLive()) {
			FieldExercise.tickAll(event.getServer());
		}
		if (AcademyDuels.anyLive()) {
			AcademyDuels.tick(event.getServer());
		}
		if (AcademyService.anyLeaving()) {
			AcademyService.tickLeaving(event.getServer());
		}
	}

	/** Academy extras only join while their owner is online and still in the
	 *  scene they were spawned for. */
	@SubscribeEvent
	public static void onJoin(EntityJoinLevelEvent event) {
		Entity entity = event.getEntity();
		if (!(event.getLevel() instanceof ServerLevel level)) {
			return;
		}
		if (entity.entityTags().contains("bc_academy_extra")) {
			ServerPlayer owner;
			try {
				String id = entity.getPersistentData().getStringOr("bc_academy_owner", "");
				owner = level.getServer().getPlayerList()
					.getPlayer(UUID.fromString(id));
			} catch (IllegalArgumentException e) {
				// An extra with an unreadable owner id is let in, as is one whose owner is
				// offline.
				return;
			}
			if (owner == null) {
				return;
			}
			AcademyRules.Scene scene = AcademyService.scene(owner);
			// Scene tags are stored as ordinal plus one, so 0 means no scene; an extra tagged 0
			// joins only while its owner has no scene.
			int now = scene == null ? 0 : scene.ordinal() + 1;
			if (entity.getPersistentData().getIntOr("bc_academy_scene", 0) != now) {
				event.setCanceled(true);
			}
			return;
		}
	}

	// --- lifecycle ---

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			// The bout is ended before it is forgotten, so its end handling still sees the state.
			AcademyDuels.endFor(player);
			AcademyDuels.forget(player.getUUID());
			FieldExercise.forget(player.getUUID());
		}
	}

	/** A respawn during the field exercise resets it and resumes it shortly after. */
	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		if (AcademyService.scene(player) == AcademyRules.Scene.EXERCISE) {
			// Exercise state is dropped right away and rebuilt 10 ticks later by resume.
			FieldExercise.forget(player.getUUID());
			AcademyService.later(player, 10, FieldExercise::resume);
		}
	}

	@SubscribeEvent
	public static void onCommands(RegisterCommandsEvent event) {
		AcademyCommand.register(event.getDispatcher());
	}
}
