package net.mcreator.bleachcraft.story.arcs.seat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.faction.Factions;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.story.academy.AcademyWorld;
import net.mcreator.bleachcraft.story.arcs.arc6.Arc6Captains;
import net.mcreator.bleachcraft.story.core.DialogueActions;
import net.mcreator.bleachcraft.story.core.Dialogues;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.npc.StoryNpcPlacement;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.quest.QuestCondition;
import net.mcreator.bleachcraft.story.quest.QuestConditions;
import net.mcreator.bleachcraft.story.quest.QuestDefinition;
import net.mcreator.bleachcraft.story.quest.QuestRegistry;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.mcreator.bleachcraft.world.arena.BattleArenaSites;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

import org.jspecify.annotations.Nullable;

/**
 * Arc runtime: starts the right race's tournament chain when its opening flag
 * appears, and drives the steps that are not a dialogue beat.
 *
 * <p>Race routing reads the player's {@link Factions} main faction, so the
 * shinigami chain never fires on a quincy and vice versa.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class SeatArc {
	/** Sender of the division letters, per division (0 = Gotei 13). */
	static final List<String> SPONSORS = List.of("Chojiro Sasakibe", "Chojiro Sasakibe", "Marechiyo Omaeda", "Izuru Kira", "Isane Kotetsu", "Momo Hinamori", "Renji Abarai", "Tetsuzaemon Iba", "Nanao Ise", "Shuhei Hisagi", "Rangiku Matsumoto", "Yachiru Kusajishi", "Nemu Kurotsuchi", "Kiyone Kotetsu");
	/** The shinigami cameos. */
	static final String TOMOE = "Tomoe Aragaki";
	static final String DAICHI = "Daichi Inugami";
	static final String SENA = "Sena Mibu";
	/** The quincy cameos. */
	static final String MILA = "Mila";
	static final String TOBIAS = "Tobias";
	static final String RHEA = "Rhea";
	static final String RHEA_SAVED = "quincy_trainee.rhea_saved";

	/** Delay in ticks before the chain starts once the opening arc is complete. */
	static final int START_DELAY = 30;
	/** Delay in ticks between the Notice quest starting and its letters. */
	static final int NOTICE_DELAY = 60;
	/** Officer's distance from the arena centre along -Z. */
	static final double OFFICER_OFFSET = 40.5;

	/**
	 * Guarded by the synchronized register(), so the story listener and the actions are added once
	 * even if setup and a direct call race.
	 */
	private static boolean registered;

	private SeatArc() {}

	@SubscribeEvent
	public static void onCommonSetup(FMLCommonSetupEvent event) {
		register();
	}

	/** Idempotent. */
	public static synchronized void register() {
		if (registered) {
			return;
		}
		// Set before the listener is added, so a repeat call returns early instead of adding a
		// second listener that would run every step twice.
		registered = true;
		StoryState.listen(SeatArc::onStoryChange);
		registerActions();
	}

	/** Action ids this arc owns. */
	public static void registerActions() {
		DialogueActions.register("seat_register", (p, a, c) -> {
			if (p != null) {
				later(p, 2, SeatArc::afterRegister);
			}
		});
		DialogueActions.register("seat_bracket", (p, a, c) -> {
			// A player with no chosen path gets no bracket. The captured Boolean is unboxed when
			// the delayed task runs.
			Boolean quincy = p == null ? null : race(p);
			if (quincy != null) {
				later(p, 2, t -> Tournament.openBracket(t, quincy, BracketPayload.State.OPENING));
			}
		});
		DialogueActions.register("seat_out_on_top", (p, a, c) -> {
			Boolean quincy = p == null ? null : race(p);
			if (quincy != null) {
				QuestService.onTalk(p, captainId(p, quincy), true);
			}
		});
		DialogueActions.register("seat_rerolls", (p, a, c) -> {
			if (p != null) {
				giveRerolls(p);
			}
		});
	}

	/** The player's race, or {@code null} when their path is not chosen yet. */
	public static @Nullable Boolean race(ServerPlayer player) {
		FactionIdentity.Faction faction = Factions.ofPlayer(player).main();
		if (faction == FactionIdentity.Faction.SHINIGAMI) {
			return false;
		}
		if (faction == FactionIdentity.Faction.QUINCY) {
			return true;
		}
		return null;
	}

	/**
	 * The player's first name, for the dialogue variables. {@code CharacterName}
	 * is the full name; falls back to the profile name when it is blank.
	 */
	public static String firstName(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		// A missing variables object or a null name counts as blank, so the profile name is used
		// instead.
		String name = vars == null || vars.CharacterName == null ? "" : vars.CharacterName.trim();
		if (name.isEmpty()) {
			name = player.getGameProfile().name();
		}
		// Only a space after the first character splits the name, e.g. "Tomoe Aragaki" gives
		// "Tomoe". A name without a space is returned whole.
		int space = name.indexOf(' ');
		return space > 0 ? name.substring(0, space) : name;
	}

	/** The player's division: the {@code Squad} variable clamped to 0..13 (0 = Gotei 13). */
	public static int division(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		// The clamp keeps the result a valid index into the 14-entry SPONSORS list and the
		// division lookups.
		return vars == null ? 0 : Math.clamp(vars.Squad, 0, 13);
	}

	/** Names of the cameo characters for the player's race. */
	static List<String> cameos(ServerPlayer player, boolean quincy) {
		StoryState state = StoryState.of(player);
		List<String> out = new ArrayList<>();
		if (quincy) {
			out.add(MILA);
			out.add(TOBIAS);
			if (state.flag(RHEA_SAVED)) {
				out.add(RHEA);
			}
		} else {
			out.add(TOMOE);
			out.add(DAICHI);
			if (state.flag("academy.sena_saved")) {
				out.add(SENA);
			}
		}
		return out;
	}

	static void onStoryChange(ServerPlayer player, StoryState state, StoryState.Change change) {
		// Only a flag becoming 1 matters; cleared flags and other change kinds are ignored.
		if (player == null || change.kind() != StoryState.Change.Kind.FLAG || change.after() != 1) {
			return;
		}
		String key = change.key();
		// The opening arc of either race ends here. tryStart picks the chain from the player's
		// current faction, not from which key fired.
		if (key.equals("shinigami_hear.complete") || key.equals("quincy_hear.complete")) {
			// The opening arc is done: start the seat chain after a short delay.
			later(player, START_DELAY, SeatArc::tryStart);
		} else if (key.equals(SeatFlags.complete(true))) {
			// The quincy seat arc is complete: hand over the uniform, worn.
			later(player, 1, t -> SternritterUniform.give(t, true));
		} else if (key.startsWith("shinigami_seat.") || key.startsWith("quincy_seat.")) {
			// This is checked after the completion key above, so that key takes the uniform branch
			// even if it shares one of these prefixes. Deferring by a tick keeps the start out of
			// this listener.
			later(player, 1, SeatArc::tryStart);
		}
	}

	/**
	 * Start every step of the player's race whose prerequisites hold, in order,
	 * and place the officer once the chain has begun. Idempotent: it runs on
	 * every step flag, and a step that is already started is skipped.
	 */
	public static void tryStart(ServerPlayer player) {
		// Delayed calls may land after death, so a dead player is skipped here as well as in
		// later().
		if (player == null || !player.isAlive()) {
			return;
		}
		Boolean quincy = race(player);
		if (quincy == null) {
			return;
		}
		for (String step : SeatFlags.STEPS) {
			String id = SeatFlags.quest(quincy, step);
			QuestDefinition quest = QuestRegistry.get(id);
			// Skipping any step that is not NONE is what makes repeated calls harmless. It also
			// stops the Notice letters from being sent twice.
			if (quest == null || QuestService.state(player, id) != QuestConditions.State.NONE) {
				continue;
			}
			// Out on Top is started only by afterFinal, or through the captain's talk.
			if (step.equals("out_on_top")) {
				continue; // started by talking to the captain
			}
			QuestConditions.Context context = QuestService.context(player);
			// If the level condition is the only one that fails on round 1, the player is told
			// once. Any other failing condition stays silent.
			if (!QuestConditions.all(quest.prerequisites(), context)) {
				// Only the level gate blocks round 1: tell the player once.
				if (step.equals("round_1")
						&& QuestConditions.all(withoutLevel(quest), context)) {
					tellLevel(player, id);
				}
				continue;
			}
			// Only a fresh start logs and schedules the letters. Other start results fall through
			// to the next step.
			if (QuestService.start(player, id, false) == QuestService.StartResult.STARTED) {
				BleachcraftMod.LOGGER.info("Story arc quest {} started for {}", id, player.getGameProfile().name());
				if (step.equals("notice")) {
					later(player, NOTICE_DELAY, t -> notice(t, quincy));
				}
			}
		}
		// This runs after the loop, so a Notice step started in this same pass already counts for
		// placing the officer.
		placeOfficer(player, quincy);
		if (quincy) {
			// Backfill the uniform for a quincy who already finished the arc.
			SternritterUniform.give(player, false);
		}
		// Backfill for a player already past the final whose captain never came.
		String outOnTop = SeatFlags.outOnTop(quincy);
		// This repairs a save where the final is complete but Out on Top is not, and the captain
		// is absent. It calls the captain in again.
		if (QuestService.state(player, SeatFlags.quest(quincy, "final"))
				== QuestConditions.State.COMPLETE
				&& QuestService.state(player, outOnTop) != QuestConditions.State.COMPLETE
				&& !AcademyWorld.has(player, captainId(player, quincy))) {
			afterFinal(player, quincy);
		}
	}

	/** {@code quest}'s prerequisites without the level gate. */
	static List<QuestCondition> withoutLevel(QuestDefinition quest) {
		List<QuestCondition> out = new ArrayList<>();
		for (QuestCondition condition : quest.prerequisites()) {
			if (!"level_at_least".equals(condition.type())) {
				out.add(condition);
			}
		}
		return out;
	}

	/** Say the level gate exactly once per quest. */
	private static void tellLevel(ServerPlayer player, String questId) {
		StoryState state = StoryState.of(player);
		// A slash in the quest id becomes a dot in the flag key, e.g. "a/b" gives
		// "story_arcs.level_told.a.b".
		String told = "story_arcs.level_told." + questId.replace('/', '.');
		if (state.flag(told)) {
			return;
		}
		// The flag is set before the message, so the many tryStart calls show the notice at most
		// once.
		state.setFlag(told, true);
		// The level in the text is fixed at 40, not read from the quest's condition.
		player.sendSystemMessage(Component.translatableWithFallback(
						"bleachcraft.arc.level_gate",
						"Reach level %s to continue. Spend your souls at a Reishi Bonfire.",
						40)
				.withStyle(ChatFormatting.GOLD));
	}

	/** The Notice step's letters, naming the tournament and where to register. */
	static void notice(ServerPlayer player, boolean quincy) {
		if (quincy) {
			player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.arc.order.daten", "[Daten] Quilge Opie, Sternritter J")
					.withStyle(ChatFormatting.AQUA));
			player.sendSystemMessage(Component.translatableWithFallback(
							"bleachcraft.seat.notice.quincy",
							"Directive: the Wandenreich will choose a Sternritter from its letter-bearers by combat. Go to the Battle Arena outside Silbern's south wall and register.")
					.withStyle(ChatFormatting.WHITE));
		} else {
			// Division 0 is named "Gotei 13" rather than "Division 0". The sponsor comes from the
			// same clamped index.
			int squad = division(player);
			player.sendSystemMessage(Component.translatableWithFallback(
							"bleachcraft.arc.order.denreishinki",
							"[Denreishinki] %s, %s",
							SPONSORS.get(squad),
							squad == 0 ? Component.translatableWithFallback("bleachcraft.arc.order.gotei", "Gotei 13") : Component.translatableWithFallback("bleachcraft.arc.order.division", "Division %s", squad))
					.withStyle(ChatFormatting.AQUA));
			player.sendSystemMessage(Component.translatableWithFallback(
							"bleachcraft.seat.notice.shinigami",
							"Order: the squad is holding a tournament between its members for 3rd Seat. Go to the Shinigami Battle Arena in the Seireitei and register.")
					.withStyle(ChatFormatting.WHITE));
		}
	}

	/** The arena of the player's race. */
	static BattleArenaSites.Site site(boolean quincy) {
		return quincy ? BattleArenaSites.SILBERN : BattleArenaSites.SHINIGAMI;
	}

	/** The tournament officer's NPC id for the race. */
	static String officerId(boolean quincy) {
		return quincy ? "seat_registrar" : "seat_officer";
	}

	/**
	 * Place the race's officer at the arena once the Notice step has started,
	 * unless the arc is already complete or the officer is already there.
	 */
	static void placeOfficer(ServerPlayer player, boolean quincy) {
		QuestConditions.State notice = QuestService.state(player, SeatFlags.notice(quincy));
		// A NONE Notice state means the chain has not begun. The completion flag means the officer
		// is no longer needed.
		if (notice == QuestConditions.State.NONE || StoryState.of(player).flag(SeatFlags.complete(quincy))) {
			return;
		}
		String id = officerId(quincy);
		// This prevents a second officer on every tryStart.
		if (AcademyWorld.has(player, id)) {
			return;
		}
		BattleArenaSites.Site site = site(quincy);
		ServerLevel level = player.level().getServer().getLevel(site.dimension());
		// The site's dimension may not be available on this server, and then nothing is placed.
		if (level == null) {
			return;
		}
		// Load the chunk the officer stands in before finding the ground.
		level.getChunk(site.centreX() >> 4, (int) Math.floor(site.centreZ() - OFFICER_OFFSET) >> 4);
		// The +0.5 on X and the .5 in OFFICER_OFFSET both put the officer at a block centre, e.g.
		// Z -30.5 is the middle of block -31.
		Vec3 at = Tournament.ground(level, site.centreX() + 0.5, site.centreZ() - OFFICER_OFFSET);
		// Yaw 0 faces +Z, toward the arena centre, because the officer stands on its -Z side.
		HumanNpcEntity npc = AcademyWorld.place(player, level, id, at, 0.0f);
		if (npc != null) {
			BleachcraftMod.LOGGER.info("Story arc NPC {} placed for {} at {}", id, player.getGameProfile().name(), at);
		}
	}

	/** After the register beat: advance the chain and open the bracket once round 1 is active. */
	static void afterRegister(ServerPlayer player) {
		Boolean quincy = race(player);
		if (quincy == null) {
			return;
		}
		// tryStart runs first so that round 1 can become ACTIVE before the check below.
		tryStart(player);
		if (QuestService.state(player, SeatFlags.roundQuest(quincy, 0)) == QuestConditions.State.ACTIVE) {
			Tournament.openBracket(player, quincy, BracketPayload.State.OPENING);
		}
	}

	/**
	 * The final is over: start Out on Top directly and call its captain in.
	 * Both races end here; they differ only in which captain comes.
	 */
	public static void afterFinal(ServerPlayer player, boolean quincy) {
		String id = SeatFlags.outOnTop(quincy);
		QuestConditions.State state = QuestService.state(player, id);
		if (state == QuestConditions.State.COMPLETE) {
			return;
		}
		// NONE starts the quest, and a failed start calls no captain. An ACTIVE quest skips the
		// start and only calls the captain again.
		if (state == QuestConditions.State.NONE
				&& QuestService.start(player, id, false) != QuestService.StartResult.STARTED) {
			return;
		}
		later(player, 20, t -> captainArrives(t, quincy));
	}

	/** The captain the player answers to in Out on Top. */
	static String captainId(ServerPlayer player, boolean quincy) {
		return quincy ? "arc6_haschwalth" : Arc6Captains.forSquad(division(player)).id();
	}

	/**
	 * Bring the captain to the player: a Flash Step in front of them, then
	 * their dialogue.
	 */
	static void captainArrives(ServerPlayer player, boolean quincy) {
		if (!(player.level() instanceof ServerLevel level)) {
			return;
		}
		String id = captainId(player, quincy);
		// Any earlier copy of this captain is cleared first, so repeat arrivals leave only one.
		AcademyWorld.remove(player, clearId -> clearId.equals(id));

		// Four blocks ahead of the player, facing them.
		Vec3 look = Vec3.directionFromRotation(0.0f, player.getYRot()).multiply(1.0, 0.0, 1.0);
		look = look.lengthSqr() < 1.0e-4 ? new Vec3(0.0, 0.0, 1.0) : look.normalize();
		Vec3 at = Tournament.ground(level, player.getX() + look.x * 4.0, player.getZ() + look.z * 4.0);
		// Turning by 180 degrees from the player's yaw makes the captain face the player.
		float yaw = player.getYRot() + 180.0f;
		HumanNpcEntity captain = AcademyWorld.place(player, level, id, at, yaw);
		if (captain == null) {
			BleachcraftMod.LOGGER.warn("Out on Top: {} could not be placed for {}", id, player.getGameProfile().name());
			return;
		}
		level.playSound(null, at.x, at.y, at.z, BleachSounds.FLASHSTEP.get(), SoundSource.NEUTRAL, 0.9f, 1.0f);
		// The captain is looked up again when the dialogue opens, 15 ticks after being placed.
		later(player, 15, t -> Dialogues.open(t, quincy ? "seat_haschwalth" : "seat_captain",
				AcademyWorld.find(t, id),
				Dialogues.Options.DEFAULT.var("first_name", firstName(t)).leash(0.0).host(CAPTAIN_HOST)));
	}

	/** After the captain's dialogue: he leaves if Out on Top is done, otherwise he comes back later. */
	static final Dialogues.Host CAPTAIN_HOST = new Dialogues.Host() {
		@Override
		public void ended(ServerPlayer player, String dialogueId, Dialogues.EndReason reason) {
			// The race is re-read when the dialogue ends. A player without one gets neither
			// branch.
			Boolean q = race(player);
			if (q != null && QuestService.state(player, SeatFlags.outOnTop(q)) == QuestConditions.State.COMPLETE) {
				later(player, 10, SeatArc::captainLeaves);
			} else if (q != null) {
				// The dialogue ended before the quest completed: try again later.
				later(player, 100, t -> {
					if (QuestService.state(t, SeatFlags.outOnTop(q)) != QuestConditions.State.COMPLETE) {
						captainArrives(t, q);
					}
				});
			}
		}
	};

	/** The acceptance is over: the captain and the officer leave, then the closing letters arrive. */
	static void captainLeaves(ServerPlayer player) {
		Boolean quincy = race(player);
		if (quincy == null) {
			return;
		}
		HumanNpcEntity captain = AcademyWorld.find(player, captainId(player, quincy));
		// Only a captain found in a server level is removed with the sound. The officer below is
		// removed either way.
		if (captain != null && captain.level() instanceof ServerLevel level) {
			Vec3 at = captain.position();
			level.playSound(null, at.x, at.y, at.z, BleachSounds.FLASHSTEP.get(), SoundSource.NEUTRAL, 0.9f, 1.0f);
			StoryNpcPlacement.remove(level.getServer(), captain.getUUID());
		}
		AcademyWorld.remove(player, id -> id.equals(officerId(quincy)));
		later(player, 60, t -> {
			if (quincy) {
				t.sendSystemMessage(Component.translatableWithFallback("bleachcraft.arc.order.daten", "[Daten] Quilge Opie, Sternritter J").withStyle(ChatFormatting.AQUA));
				t.sendSystemMessage(Component.translatableWithFallback(
								"bleachcraft.seat.done.quincy",
								"The selection is over. You are a Sternritter. The rank is yours at level 40.")
						.withStyle(ChatFormatting.WHITE));
			} else {
				int squad = division(t);
				t.sendSystemMessage(Component.translatableWithFallback(
								"bleachcraft.arc.order.denreishinki",
								"[Denreishinki] %s, %s",
								SPONSORS.get(squad),
								squad == 0 ? Component.translatableWithFallback("bleachcraft.arc.order.gotei", "Gotei 13") : Component.translatableWithFallback("bleachcraft.arc.order.division", "Division %s", squad))
						.withStyle(ChatFormatting.AQUA));
				t.sendSystemMessage(Component.translatableWithFallback(
								"bleachcraft.seat.done.shinigami",
								"The tournament is over. The 3rd Seat is yours at level 40.")
						.withStyle(ChatFormatting.WHITE));
			}
		});
	}

	/** Grant the 5 pending Element Rerolls, once per race line. */
	static void giveRerolls(ServerPlayer player) {
		StoryState state = StoryState.of(player);
		// Both race lines are checked, and each pays at most once because of its given flag. A
		// player who switched race can collect both.
		for (boolean quincy : new boolean[]{false, true}) {
			if (state.flag(SeatFlags.rerollsPending(quincy)) && !state.flag(SeatFlags.rerollsGiven(quincy))) {
				BleachInventoryService.addVirtualItemCountSilent(player, "item:element_reroll", 5);
				state.setFlag(SeatFlags.rerollsPending(quincy), false);
				state.setFlag(SeatFlags.rerollsGiven(quincy), true);
				player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.seat.rerolls", "Received 5 Element Rerolls.")
						.withStyle(ChatFormatting.GREEN));
				BleachcraftMod.LOGGER.info("Arc 5: 5 Element Rerolls given to {}", player.getGameProfile().name());
			}
		}
	}

	/** Run after {@code ticks} server ticks, skipping the player if they left. */
	static void later(ServerPlayer player, int ticks, Consumer<ServerPlayer> action) {
		// Tasks run on the overworld scheduler whatever the player's dimension. The player is
		// looked up again by UUID, so the action gets the current instance after a respawn or
		// relog.
		MinecraftServer server = player.level().getServer();
		UUID id = player.getUUID();
		KendoScheduler.runLater(server.overworld(), ticks, () -> {
			ServerPlayer now = server.getPlayerList().getPlayer(id);
			// An offline or dead player drops the action for good; it is not retried.
			if (now != null && now.isAlive()) {
				action.accept(now);
			}
		});
	}
}
