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
 * The Seat Tournament arc. After hear, an order arrives; the player registers
 * with an officer at the side's Battle Arena (Seireitei for Shinigami, Silbern
 * for Quincy), fights the bracket, and a captain then hands over the rank.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class SeatArc {

	/** Who signs the order for each division, index 0 for the Gotei as a whole. */
	static final List<String> SPONSORS = List.of("Chojiro Sasakibe", "Chojiro Sasakibe", "Marechiyo Omaeda",
			"Izuru Kira", "Isane Kotetsu", "Momo Hinamori", "Renji Abarai", "Tetsuzaemon Iba",
			"Nanao Ise", "Shuhei Hisagi", "Rangiku Matsumoto", "Yachiru Kusajishi",
			"Nemu Kurotsuchi", "Kiyone Kotetsu");

	/** Shinigami cameo. */
	static final String TOMOE = "Tomoe Aragaki";
	/** Shinigami cameo. */
	static final String DAICHI = "Daichi Inugami";
	/** Shinigami cameo, only once saved at the academy. */
	static final String SENA = "Sena Mibu";

	/** Quincy cameo. */
	static final String MILA = "Mila";
	/** Quincy cameo. */
	static final String TOBIAS = "Tobias";
	/** Quincy cameo, only once saved. */
	static final String RHEA = "Rhea";
	/** Flag that adds Rhea to the Quincy cameos. */
	static final String RHEA_SAVED = "quincy_trainee.rhea_saved";

	/** Ticks from hear's completion to the first start attempt. */
	static final int START_DELAY = 30;
	/** Ticks from the notice quest starting to the order message. */
	static final int NOTICE_DELAY = 60;

	/** How far north of the arena centre the officer stands. */
	static final double OFFICER_OFFSET = 40.5;

	/**
	 * Guarded by the synchronized register, so repeated setup calls add the listener and actions
	 * only once.
	 */
	private static boolean registered;

	private SeatArc() {
	}

	@SubscribeEvent
	public static void onCommonSetup(FMLCommonSetupEvent event) {
		register();
	}

	/** Idempotent registration. */
	public static synchronized void register() {
		if (registered)
			return;
		registered = true;
		StoryState.listen(SeatArc::onStoryChange);
		registerActions();
	}

	/** The dialogue action ids this arc owns. */
	public static void registerActions() {
		// The short delay lets the dialogue finish before the follow-up runs.
		DialogueActions.register("seat_register", (p, a, c) -> { if (p != null) later(p, 2, SeatArc::afterRegister); });
		DialogueActions.register("seat_bracket", (p, a, c) -> {
			// Players on neither side are ignored by the bracket and captain actions.
			Boolean quincy = p == null ? null : race(p);
			if (quincy != null)
				later(p, 2, p2 -> Tournament.openBracket(p2, quincy, BracketPayload.State.OPENING));
		});
		DialogueActions.register("seat_out_on_top", (p, a, c) -> {
			Boolean quincy = p == null ? null : race(p);
			if (quincy != null)
				QuestService.onTalk(p, quincy ? "seat_haschwalth" : "seat_captain", true);
		});
		DialogueActions.register("seat_rerolls", (p, a, c) -> { if (p != null) giveRerolls(p); });
	}

	/**
	 * @return true for the Quincy side, false for Shinigami, null for any
	 *         other main faction
	 */
	public static @Nullable Boolean race(ServerPlayer player) {
		FactionIdentity.Faction main = Factions.ofPlayer(player).main();
		if (main == FactionIdentity.Faction.SHINIGAMI)
			return false;
		if (main == FactionIdentity.Faction.QUINCY)
			return true;
		return null;
	}

	/** The first word of the character name, or of the profile name - for dialogue vars. */
	public static String firstName(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		// A missing or blank character name falls back to the profile name.
		String name = vars == null || vars.CharacterName == null ? "" : vars.CharacterName.trim();
		if (name.isEmpty())
			name = player.getGameProfile().name();
		int space = name.indexOf(' ');
		// Only a space after the first character splits; a leading space cannot occur after trim.
		return space > 0 ? name.substring(0, space) : name;
	}

	/** @return the player's squad division, clamped to 0..13 */
	public static int division(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		// Clamped so it can index SPONSORS, whose 14 entries cover 0..13.
		return vars == null ? 0 : Math.clamp(vars.Squad, 0, 13);
	}

	/**
	 * The named cameos for the player's side.
	 *
	 * @return display names
	 */
	static List<String> cameos(ServerPlayer player, boolean quincy) {
		StoryState state = StoryState.of(player);
		List<String> out = new ArrayList<>();
		if (quincy) {
			out.add(MILA);
			out.add(TOBIAS);
			if (state.flag(RHEA_SAVED))
				out.add(RHEA);
		} else {
			out.add(TOMOE);
			out.add(DAICHI);
			if (state.flag("academy.sena_saved"))
				out.add(SENA);
		}
		return out;
	}

	static void onStoryChange(ServerPlayer player, StoryState state, StoryState.Change change) {
		// Only flags turning to 1 matter; clearing a flag or other change kinds never starts
		// anything.
		if (player == null || change.kind() != StoryState.Change.Kind.FLAG || change.after() != 1)
			return;
		String key = change.key();
		// hear complete: the first start attempt follows after a delay
		if (key.equals("shinigami_hear.complete") || key.equals("quincy_hear.complete")) {
			later(player, START_DELAY, SeatArc::tryStart);
			return;
		}
		// Any seat flag may satisfy the next quest's prerequisites, so another start attempt
		// follows on the next tick.
		if (key.startsWith("shinigami_seat.") || key.startsWith("quincy_seat."))
			later(player, 1, SeatArc::tryStart);
	}

	/** Start every eligible seat quest, then place the officer. */
	public static void tryStart(ServerPlayer player) {
		if (player == null || !player.isAlive())
			return;
		Boolean quincy = race(player);
		if (quincy == null)
			return;
		for (String step : SeatFlags.STEPS) {
			String id = SeatFlags.quest(quincy, step);
			QuestDefinition quest = QuestRegistry.get(id);
			// Out on Top is never started here; afterFinal starts it once the final is won.
			if (quest == null || QuestService.state(player, id) != QuestConditions.State.NONE || step.equals("out_on_top"))
				continue;
			QuestConditions.Context ctx = QuestService.context(player);
			if (QuestConditions.all(quest.prerequisites(), ctx)) {
				if (QuestService.start(player, id, false) == QuestService.StartResult.STARTED) {
					BleachcraftMod.LOGGER.info("Story arc quest {} started for {}", id, player.getGameProfile().name());
					// Only a quest that actually starts schedules the order, so it is sent once.
					if (step.equals("notice"))
						later(player, NOTICE_DELAY, p -> notice(p, quincy));
				}
			} else if (step.equals("round_1") && QuestConditions.all(withoutLevel(quest), ctx)) {
				tellLevel(player, id);
			}
		}
		placeOfficer(player, quincy);
	}

	/** The prerequisites minus the level gate - for the level nudge. */
	static List<QuestCondition> withoutLevel(QuestDefinition quest) {
		List<QuestCondition> out = new ArrayList<>();
		for (QuestCondition condition : quest.prerequisites())
			if (!"level_at_least".equals(condition.type()))
				out.add(condition);
		return out;
	}

	/** Tell the player about the level gate, once per quest. */
	private static void tellLevel(ServerPlayer player, String questId) {
		StoryState state = StoryState.of(player);
		// Slashes in the id are turned into dots so the flag key keeps its dotted form.
		String told = "story_arcs.level_told." + questId.replace('/', '.');
		if (state.flag(told))
			return;
		state.setFlag(told, true);
		player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.arc.level_gate",
				"Reach level %s to continue. Spend your souls at a Reishi Bonfire.", 40)
				.withStyle(ChatFormatting.GOLD));
	}

	/** The order for the player's side: sender line, then the order itself. */
	static void notice(ServerPlayer player, boolean quincy) {
		if (quincy) {
			player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.arc.order.daten",
					"[Daten] Quilge Opie, Sternritter J").withStyle(ChatFormatting.AQUA));
			player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.seat.notice.quincy",
					"Directive: the Wandenreich will choose a Sternritter from its letter-bearers by combat."
							+ " Go to the Battle Arena outside Silbern's south wall and register.")
					.withStyle(ChatFormatting.WHITE));
		} else {
			int squad = division(player);
			player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.arc.order.denreishinki",
					"[Denreishinki] %s, %s",
					SPONSORS.get(squad),
					squad == 0 ? Component.translatableWithFallback("bleachcraft.arc.order.gotei", "Gotei 13")
							: Component.translatableWithFallback("bleachcraft.arc.order.division", "Division %s", squad))
					.withStyle(ChatFormatting.AQUA));
			player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.seat.notice.shinigami",
					"Order: the squad is holding a tournament between its members for 3rd Seat."
							+ " Go to the Shinigami Battle Arena in the Seireitei and register.")
					.withStyle(ChatFormatting.WHITE));
		}
	}

	/** The arena a side's officer works: Shinigami at the Seireitei, Quincy at Silbern. */
	static BattleArenaSites.Site site(boolean quincy) {
		return quincy ? BattleArenaSites.SILBERN : BattleArenaSites.SHINIGAMI;
	}

	/** The officer's NPC id for each side. */
	static String officerId(boolean quincy) {
		return quincy ? "seat_registrar" : "seat_officer";
	}

	/** Place the side's officer north of its arena, unless already placed. */
	static void placeOfficer(ServerPlayer player, boolean quincy) {
		QuestConditions.State notice = QuestService.state(player, SeatFlags.notice(quincy));
		// No officer before the notice quest exists or after the arc is complete.
		if (notice == QuestConditions.State.NONE || StoryState.of(player).flag(SeatFlags.complete(quincy)))
			return;
		String id = officerId(quincy);
		// Placing again is skipped if this player already has the officer.
		if (AcademyWorld.has(player, id))
			return;
		var site = site(quincy);
		ServerLevel level = player.level().getServer().getLevel(site.dimension());
		if (level == null)
			return;
		// load the chunk before looking for ground
		level.getChunk(site.centreX() >> 4, (int) Math.floor(site.centreZ() - OFFICER_OFFSET) >> 4);
		Vec3 at = Tournament.ground(level, site.centreX() + 0.5, site.centreZ() - OFFICER_OFFSET);
		if (AcademyWorld.place(player, level, id, at, 0.0F) != null)
			BleachcraftMod.LOGGER.info("Story arc NPC {} placed for {} at {}", id, player.getGameProfile().name(), at);
	}

	/** After registering: start what is due, and open the bracket once round 1 is active. */
	static void afterRegister(ServerPlayer player) {
		Boolean quincy = race(player);
		if (quincy == null)
			return;
		tryStart(player);
		// The bracket opens only if round 1 became active, not merely on registering.
		if (QuestService.state(player, SeatFlags.roundQuest(quincy, 0)) == QuestConditions.State.ACTIVE)
			Tournament.openBracket(player, quincy, BracketPayload.State.OPENING);
	}

	/** After the final: start Out on Top and bring in the captain. */
	static void afterFinal(ServerPlayer player, boolean quincy) {
		String id = SeatFlags.outOnTop(quincy);
		var state = QuestService.state(player, id);
		// Once complete, the captain never comes back.
		if (state == QuestConditions.State.COMPLETE)
			return;
		// An already active quest still brings the captain, so a lost captain can return after a
		// relog or retry.
		if (state == QuestConditions.State.NONE
				&& QuestService.start(player, id, false) != QuestService.StartResult.STARTED)
			return;
		// the captain arrives shortly after
		later(player, 20, p -> captainArrives(p, quincy));
	}

	/** The captain's NPC id for the player's side and squad. */
	static String captainId(ServerPlayer player, boolean quincy) {
		return quincy ? "arc6_haschwalth" : Arc6Captains.forSquad(division(player)).id();
	}

	/**
	 * The captain appears in front of the player, facing them, and the
	 * hand-over dialogue opens.
	 */
	static void captainArrives(ServerPlayer player, boolean quincy) {
		if (!(player.level() instanceof ServerLevel level))
			return;
		String id = captainId(player, quincy);
		AcademyWorld.remove(player, id::equals); // a stale orphan of the same body, if any
		// four blocks ahead of the player, level with the ground
		Vec3 look = Vec3.directionFromRotation(0.0F, player.getYRot()).multiply(1, 0, 1);
		// Guards against normalizing a near-zero vector; the fallback is +Z.
		Vec3 north = look.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : look.normalize();
		Vec3 at = Tournament.ground(level, player.getX() + north.x * 4.0, player.getZ() + north.z * 4.0);
		// Adding 180 degrees turns the captain to face back toward the player.
		float yaw = player.getYRot() + 180.0F; // facing the player
		HumanNpcEntity body = AcademyWorld.place(player, level, id, at, yaw);
		if (body == null) {
			BleachcraftMod.LOGGER.warn("Out on Top: {} could not be placed for {}", id, player.getGameProfile().name());
			return;
		}
		level.playSound(null, at.x, at.y, at.z, BleachSounds.FLASHSTEP.get(), SoundSource.NEUTRAL, 0.9F, 1.0F);
		// The captain is looked up again when the dialogue opens, since the delay may have changed
		// it.
		later(player, 15, p -> Dialogues.open(p, quincy ? "seat_haschwalth" : "seat_captain",
				AcademyWorld.find(p, id), Dialogues.Options.DEFAULT
						.var("first_name", firstName(p)).leash(0.0).host(CAPTAIN_HOST)));
	}

	/** When the captain's dialogue ends with Out on Top complete, the captain leaves. */
	static final Dialogues.Host CAPTAIN_HOST = new Dialogues.Host() {
		@Override
		public void ended(ServerPlayer player, String dialogueId, Dialogues.EndReason reason) {
			Boolean quincy = race(player);
			// Ending the dialogue any other way leaves the captain in place so it can be talked to
			// again.
			if (quincy != null
					&& QuestService.state(player, SeatFlags.outOnTop(quincy)) == QuestConditions.State.COMPLETE)
				later(player, 10, SeatArc::captainLeaves);
		}
	};

	/** The captain steps out - flashstep sound, vanish - and the verdict lands in chat. */
	static void captainLeaves(ServerPlayer player) {
		Boolean quincy = race(player);
		if (quincy == null)
			return;
		HumanNpcEntity captain = AcademyWorld.find(player, captainId(player, quincy));
		if (captain != null && captain.level() instanceof ServerLevel level) {
			Vec3 at = captain.position();
			level.playSound(null, at.x, at.y, at.z, BleachSounds.FLASHSTEP.get(), SoundSource.NEUTRAL, 0.9F, 1.0F);
			StoryNpcPlacement.remove(level.getServer(), captain.getUUID());
		}
		// the officer's job is done - he leaves with the captain
		AcademyWorld.remove(player, officerId(quincy)::equals);
		later(player, 60, p -> {
			if (quincy) {
				p.sendSystemMessage(Component.translatableWithFallback("bleachcraft.arc.order.daten",
						"[Daten] Quilge Opie, Sternritter J").withStyle(ChatFormatting.AQUA));
				p.sendSystemMessage(Component.translatableWithFallback("bleachcraft.seat.done.quincy",
						"The selection is over. You are a Sternritter. The rank is yours at level 40.")
						.withStyle(ChatFormatting.WHITE));
			} else {
				// The division is read again when the message is sent, after the delay.
				int squad = division(p);
				p.sendSystemMessage(Component.translatableWithFallback("bleachcraft.arc.order.denreishinki",
						"[Denreishinki] %s, %s",
						SPONSORS.get(squad),
						squad == 0 ? Component.translatableWithFallback("bleachcraft.arc.order.gotei", "Gotei 13")
								: Component.translatableWithFallback("bleachcraft.arc.order.division", "Division %s", squad))
						.withStyle(ChatFormatting.AQUA));
				p.sendSystemMessage(Component.translatableWithFallback("bleachcraft.seat.done.shinigami",
						"The tournament is over. The 3rd Seat is yours at level 40.").withStyle(ChatFormatting.WHITE));
			}
		});
	}

	/** Give each side's pending Element Reroll reward, once. */
	static void giveRerolls(ServerPlayer player) {
		StoryState state = StoryState.of(player);
		for (boolean quincy : new boolean[] { false, true }) {
			// The given flag makes this a one-time reward per side even if pending is set again.
			if (state.flag(SeatFlags.rerollsPending(quincy)) && !state.flag(SeatFlags.rerollsGiven(quincy))) {
				BleachInventoryService.addVirtualItemCountSilent(player, "item:element_reroll", 5);
				state.setFlag(SeatFlags.rerollsPending(quincy), false);
				state.setFlag(SeatFlags.rerollsGiven(quincy), true);
				player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.seat.rerolls",
						"Received 5 Element Rerolls.").withStyle(ChatFormatting.GREEN));
				BleachcraftMod.LOGGER.info("Arc 5: 5 Element Rerolls given to {}", player.getGameProfile().name());
			}
		}
	}

	/** Run an action on the player after a delay, if they are still online and alive. */
	static void later(ServerPlayer player, int ticks, Consumer<ServerPlayer> action) {
		// Scheduled on the overworld whatever the player's dimension.
		MinecraftServer server = player.level().getServer();
		UUID id = player.getUUID();
		KendoScheduler.runLater(server.overworld(), ticks, () -> {
			// The player is looked up by UUID at run time, so a respawned or relogged player still
			// gets the action, and an offline or dead one does not.
			ServerPlayer now = server.getPlayerList().getPlayer(id);
			if (now != null && now.isAlive())
				action.accept(now);
		});
	}
}
