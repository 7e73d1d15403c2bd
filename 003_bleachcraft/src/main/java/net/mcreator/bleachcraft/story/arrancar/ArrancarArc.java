package net.mcreator.bleachcraft.story.arrancar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionProgress;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.faction.Factions;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.progression.RaceProgression;
import net.mcreator.bleachcraft.souls.Souls;
import net.mcreator.bleachcraft.story.arcs.inner.ArrancarInnerWorlds;
import net.mcreator.bleachcraft.story.core.Dialogues;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.hollow.HollowMaskTornEvent;
import net.mcreator.bleachcraft.story.hollow.HollowMissionData;
import net.mcreator.bleachcraft.story.npc.StoryNpcPlacement;
import net.mcreator.bleachcraft.story.npc.StoryNpcs;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.quest.QuestCondition;
import net.mcreator.bleachcraft.story.quest.QuestConditions;
import net.mcreator.bleachcraft.story.quest.QuestDefinition;
import net.mcreator.bleachcraft.story.quest.QuestRegistry;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.jspecify.annotations.Nullable;

/**
 * The Arrancar story path: the torn mask, Aizen's assignment, Ceniza's pact, the new look and the
 * chain of Las Noches quests.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class ArrancarArc {
	/** Ticks between the mask tearing and the arc picking up. */
	static final int TEAR_DELAY = 50;
	/** Ticks before a quest sweep or Ceniza's dialogue runs. */
	static final int START_DELAY = 30;
	/** The login sweep's delay. */
	static final int LOGIN_DELAY = 80;
	/** Ticks Aizen is held before he leaves on his own. */
	static final int HOLD_TICKS = 400;
	/**
	 * Tag added to a held Aizen, so he can be told apart from other Aizen instances in the world.
	 */
	static final String AIZEN_TAG = "bc_arr_aizen";
	/** The garb sets one of which is drawn for the new look. */
	static final List<String> GARBS = List.of("grimmjow", "harribel", "starrk");

	/** Held Aizen instances per player for the duration of the assignment beat. */
	private static final Map<UUID, UUID> HELD_AIZEN = new ConcurrentHashMap<>();

	/**
	 * Guards register(): it runs from common setup and may also be called directly, and the story
	 * listener must be attached only once.
	 */
	private static boolean registered;

	private ArrancarArc() {
	}

	@SubscribeEvent
	public static void onCommonSetup(FMLCommonSetupEvent event) {
		register();
	}

	/**
	 * Synchronized so two callers cannot both see registered as false and attach the listeners
	 * twice.
	 */
	public static synchronized void register() {
		if (registered) {
			return;
		}
		registered = true;
		StoryState.listen(ArrancarArc::onStoryChange);
		ArrancarInner.register();
		GinTest.register();
	}

	/** The release that matches the player's Vasto lineage. */
	public static String releaseForVasto(ServerPlayer player) {
		// A null player or no Vasto progress gives an empty lineage, which resolves to "pantera".
		VastoEvolutionProgress vasto = player == null ? null : VastoEvolutionCapability.get(player);
		String lineage = vasto == null ? "" : HollowMissionData.lineageOf(
				HollowMissionData.Stage.VASTO, vasto.variant);
		return releaseFor(lineage);
	}

	public static String releaseFor(@Nullable String vastoLineage) {
		// Only the "water" lineage gives "tiburon"; null, empty or any other lineage gives
		// "pantera".
		return "water".equals(vastoLineage) ? "tiburon" : "pantera";
	}

	/**
	 * Keeps Aizen around for the assignment beat; he leaves once the hold runs out unless the
	 * beat has already sent him off.
	 */
	public static void holdAizen(ServerPlayer player, HumanNpcEntity aizen) {
		if (player == null || aizen == null) {
			return;
		}
		aizen.addTag(AIZEN_TAG);
		// One held Aizen per player; holding a second one replaces the first mapping, and the
		// earlier timer then acts on the newer entry.
		HELD_AIZEN.put(player.getUUID(), aizen.getUUID());
		later(player, HOLD_TICKS, p -> {
			HumanNpcEntity held = heldAizen(p);
			// remove() returning non-null makes sure only one of the hold timer, afterTear and the
			// dialogue end sends Aizen off, whichever gets there first.
			if (held != null && HELD_AIZEN.remove(p.getUUID()) != null) {
				StoryNpcPlacement.leave(held);
			}
		});
	}

	/** The held Aizen, when still in the world: alive and not sent on. */
	static @Nullable HumanNpcEntity heldAizen(ServerPlayer player) {
		UUID id = HELD_AIZEN.get(player.getUUID());
		// The entity lookup needs a ServerLevel; a player in a non-server level has no held Aizen.
		if (id == null || !(player.level() instanceof ServerLevel level)) {
			return null;
		}
		// A dead or already sent-on NPC counts as gone, even while its id is still mapped.
		return level.getEntity(id) instanceof HumanNpcEntity npc && npc.isAlive() && !npc.sentOn()
				? npc : null;
	}

	/**
	 * A beat after the mask tears, the new look is given, the release is marked as set and the
	 * Soulweaver quest goes live.
	 */
	@SubscribeEvent
	public static void onTorn(HollowMaskTornEvent event) {
		ServerPlayer player = event.player();
		if (player == null) {
			return;
		}
		later(player, TEAR_DELAY, ArrancarArc::afterTear);
	}

	/**
	 * The look comes before the flags and quest start, so the Soulweaver quest begins with the
	 * garb already equipped.
	 */
	static void afterTear(ServerPlayer player) {
		giveLook(player);
		StoryState.of(player).setFlag(ArrancarFlags.RELEASE_SET, true);
		QuestService.start(player, ArrancarFlags.SOULWEAVER, true);
		QuestService.track(player, ArrancarFlags.SOULWEAVER);
		// The pact was already offered: complete the meeting instead of replaying it.
		if (pactOffered(player)) {
			// The meet objective is completed through a rest trigger rather than by reopening
			// Ceniza's dialogue.
			QuestService.onRest(player, "soulweaver_meet");
			HumanNpcEntity aizen = heldAizen(player);
			if (aizen != null && HELD_AIZEN.remove(player.getUUID()) != null) {
				StoryNpcPlacement.leave(aizen);
			}
			return;
		}
		assign(player);
	}

	/**
	 * The assignment beat: a held Aizen close by opens the assignment dialogue, and Ceniza arrives
	 * when it ends. No Aizen near: Ceniza arrives right away.
	 */
	static void assign(ServerPlayer player) {
		HumanNpcEntity aizen = heldAizen(player);
		// Farther than 16 blocks counts as absent, which matches the dialogue leash of 16.
		if (aizen == null || aizen.distanceTo(player) > 16.0F) {
			ceniza(player, null);
			return;
		}
		aizen.getLookControl().setLookAt(player);
		Dialogues.open(player, "arrancar_assign", aizen,
				Dialogues.Options.DEFAULT.leash(16.0).host(new Dialogues.Host() {
				@Override
				public void ended(ServerPlayer p, String dialogueId, Dialogues.EndReason reason) {
					HumanNpcEntity now = heldAizen(p);
					// Ceniza appears off to Aizen's side.
					Vec3 beside = now == null ? null : now.position().add(sideOf(p, now).scale(2.2));
					ceniza(p, beside);
					if (now != null) {
						// A beat later, Aizen leaves.
						later(p, 60, q -> {
							// Only sends Aizen off if the hold timer has not already done it.
							if (HELD_AIZEN.remove(q.getUUID()) != null) {
								StoryNpcPlacement.leave(now);
							}
						});
					}
				}
			}));
	}

	/** The horizontal unit perpendicular to the player↔NPC line. */
	static Vec3 sideOf(ServerPlayer player, Entity npc) {
		// Drops the vertical part so height differences do not tilt the offset.
		Vec3 toward = player.position().subtract(npc.position()).multiply(1, 0, 1);
		// Guards against normalizing a near-zero vector when the player stands on the NPC; falls
		// back to +Z.
		toward = toward.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : toward.normalize();
		// Rotating (x, z) by 90 degrees gives (-z, x); for example toward (1, 0, 0) gives side (0,
		// 0, 1).
		return new Vec3(-toward.z, 0, toward.x);
	}

	/**
	 * Spawns Ceniza at the given spot (or a few blocks ahead of the player), opens the pact
	 * dialogue a beat later and removes Ceniza a beat after it ends.
	 */
	static void ceniza(ServerPlayer player, @Nullable Vec3 at) {
		if (!(player.level() instanceof ServerLevel level)) {
			return;
		}
		if (at == null) {
			Vec3 look = player.getLookAngle().multiply(1, 0, 1);
			// Looking straight up or down leaves almost no horizontal part, so it falls back to
			// +Z.
			look = look.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : look.normalize();
			at = player.position().add(look.scale(3.0));
		}
		// The atan2 angle is measured from +X, while Minecraft yaw 0 faces +Z, hence the 90-degree
		// shift so Ceniza faces the player.
		float yaw = (float) (Math.toDegrees(Math.atan2(player.getZ() - at.z, player.getX() - at.x)) - 90);
		Entity ceniza = StoryNpcPlacement.spawn(level, StoryNpcs.CENIZA, at, yaw, player.getUUID());
		if (ceniza == null) {
			BleachcraftMod.LOGGER.warn("Arrancar: Ceniza could not be placed for {}",
					player.getGameProfile().name());
			return;
		}
		UUID id = ceniza.getUUID();
		later(player, START_DELAY, p -> {
			// The player may have changed dimension during the delay, so the speaker is looked up
			// in the current level by id.
			ServerLevel pLevel = p.level();
			Entity speaker = pLevel instanceof ServerLevel here ? here.getEntity(id) : null;
			Dialogues.open(p, "arrancar_pact", speaker,
					Dialogues.Options.DEFAULT.leash(16.0).host(new Dialogues.Host() {
					@Override
					public void ended(ServerPlayer q, String dialogueId,
							Dialogues.EndReason reason) {
						// Removal goes through the server by id, so it works even if Ceniza's
						// chunk or level has changed.
						later(q, 20, r -> StoryNpcPlacement.remove(r.level().getServer(), id));
					}
				}));
		});
	}

	/** Whether Ceniza's pact was taken or at least offered. */
	static boolean pactOffered(ServerPlayer player) {
		StoryState state = StoryState.of(player);
		return state.flag("soulweaver.ceniza.pact") || state.flag("soulweaver.ceniza.offered");
	}

	// ================================================================
	// The new look
	// ================================================================

	/**
	 * Gives the new look once: one of the garb sets is drawn (seeded by the active character) and
	 * its pieces are granted and equipped, and a mask and hole style are rolled.
	 */
	static void giveLook(ServerPlayer player) {
		StoryState state = StoryState.of(player);
		// The look is given only once per story state; the back-fill sets this flag too, so
		// existing Arrancar keep their look.
		if (state.flag(ArrancarFlags.LOOK_GIVEN)) {
			return;
		}
		// Seeding by character keeps the garb, mask and hole draws the same for a given character.
		Random random = seeded(player, 1095914062L);
		String garb = GARBS.get(random.nextInt(GARBS.size()));
		for (String piece : List.of("_torso", "_pants")) {
			String id = "arrancar_garb_" + garb + piece;
			BleachInventoryService.addVirtualItemCountSilent(player, "gear:" + id, 1);
			BleachInventoryService.Result result = BleachInventoryService.equipGearAutoSlot(player, id);
			BleachcraftMod.LOGGER.info("Arrancar look for {}: {} ({})",
					player.getGameProfile().name(), id, result.getMessage());
		}
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		// Mask falls in 1 to 8 and hole in 1 to 7; drawing both before the null check keeps the
		// sequence of draws the same.
		int mask = 1 + random.nextInt(8);
		int hole = 1 + random.nextInt(7);
		if (vars != null) {
			vars.ArrancarMask = mask;
			vars.syncPlayerVariables(player);
		}
		AppearanceVariables appearance = AppearanceVariables.get(player);
		appearance.ArrancarHollowHole = hole;
		appearance.syncAppearance(player);
		state.setFlag(ArrancarFlags.LOOK_GIVEN, true);
		BleachcraftMod.LOGGER.info("Arrancar look for {}: garb {}, mask {}, hole {}",
				player.getGameProfile().name(), garb, mask, hole);
	}

	/** A random seeded by the active character's id (the player's own id when there is none). */
	static Random seeded(ServerPlayer player, long salt) {
		UUID id = Souls.activeCharacterId(player);
		if (id == null) {
			id = player.getUUID();
		}
		// Both UUID halves are XORed with the salt, so different salts give different streams for
		// the same character.
		return new Random(id.getMostSignificantBits() ^ id.getLeastSignificantBits() ^ salt);
	}

	// ================================================================
	// Login sweep + quest chain
	// ================================================================

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			// Delayed so the player's capabilities and story state are in place before the
			// reconciliation runs.
			later(player, LOGIN_DELAY, ArrancarArc::backfill);
		}
	}

	public static boolean arrancar(ServerPlayer player) {
		FactionIdentity identity = Factions.ofPlayer(player);
		return identity.main() == FactionIdentity.Faction.HOLLOW
				&& identity.sub() == FactionIdentity.SubFaction.ARRANCAR;
	}

	/** Idempotent state reconciliation for Arrancar players, then a quest sweep. */
	public static void backfill(ServerPlayer player) {
		if (player == null || !arrancar(player)) {
			return;
		}
		StoryState state = StoryState.of(player);
		// Arrancar players who have no torn-mask flag get the earlier beats' flags rebuilt from
		// stored data; running this again does nothing once the flag is set.
		if (!state.flag("hollow.mask.torn")) {
			// Derive the lineage and release flags from the stored progress and mark the earlier
			// beats as done.
			AdjuchasEvolutionProgress adjuchas = AdjuchasEvolutionCapability.get(player);
			String lineage = adjuchas == null
					? "" : HollowMissionData.lineageOf(HollowMissionData.Stage.ADJUCHAS, adjuchas.variant);
			if (!lineage.isEmpty()) {
				state.setFlag("hollow.lineage." + lineage, true);
			}
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
			// Quotes are stripped from the stored resurrección name; any value other than
			// "tiburon", including empty, maps to the white lineage.
			String release = vars == null ? "" : vars.CurrentResurreccion.replace("\"", "").trim();
			state.setFlag("hollow.vasto." + ("tiburon".equals(release) ? "water" : "white"), true);
			state.setFlag("hollow.mask.torn", true);
			// Marking the look as given stops a later afterTear from handing out a second garb.
			state.setFlag(ArrancarFlags.LOOK_GIVEN, true);
			state.setFlag(ArrancarFlags.RELEASE_SET, true);
			BleachcraftMod.LOGGER.info("Arrancar back-fill for {} (lineage {}, release {})",
					player.getGameProfile().name(), lineage, release);
		}
		ArrancarInnerWorlds.assign(player);
		tryStart(player);
		// Ceniza's pact already offered: complete the meet objective.
		if (QuestService.state(player, ArrancarFlags.SOULWEAVER) == QuestConditions.State.ACTIVE
				&& pactOffered(player)) {
			QuestService.onRest(player, "soulweaver_meet");
		}
	}

	static void onStoryChange(ServerPlayer player, StoryState state, StoryState.Change change) {
		if (player == null || change.kind() != StoryState.Change.Kind.FLAG
				|| change.after() != 1) {
			return;
		}
		String key = change.key();
		// Arc flags landing may unlock the next quests.
		if (key.startsWith("arrancar_numeros.") || key.startsWith("arrancar_resurreccion.")) {
			later(player, START_DELAY, ArrancarArc::tryStart);
		}
		// Re-derive the race progression once the awakening flag lands.
		if (key.equals(ArrancarFlags.AWAKENED)) {
			// Deferred by one tick so the reconciliation reads the flag after the change has been
			// fully applied.
			later(player, 1, RaceProgression::reconcile);
		}
	}

	/**
	 * Starts every Las Noches quest whose prerequisites hold, in chain order. A level gate holding
	 * a quest back tells the player why, once.
	 */
	public static void tryStart(ServerPlayer player) {
		if (player == null || !player.isAlive() || !(player.level() instanceof ServerLevel)) {
			return;
		}
		if (!arrancar(player)) {
			return;
		}
		// Nothing of this arc starts before the mask is torn.
		if (!StoryState.of(player).flag("hollow.mask.torn")) {
			return;
		}
		for (String id : ArrancarFlags.ORDER) {
			QuestDefinition quest = QuestRegistry.get(id);
			// Quests that are unregistered or already in any state other than NONE are skipped, so
			// repeated sweeps never restart them.
			if (quest == null || QuestService.state(player, id) != QuestConditions.State.NONE) {
				continue;
			}
			// The context is rebuilt for each quest so quests started earlier in the same sweep
			// count for later ones in the chain.
			QuestConditions.Context context = QuestService.context(player);
			if (QuestConditions.all(quest.prerequisites(), context)) {
				if (QuestService.start(player, id, false) == QuestService.StartResult.STARTED) {
					BleachcraftMod.LOGGER.info("Arrancar quest {} started for {}",
							id, player.getGameProfile().name());
					QuestService.track(player, id);
					onStarted(player, id);
				}
				continue;
			}
			int level = levelGate(quest);
			// The level notice is sent only when the level gate is the one prerequisite still
			// unmet.
			if (level > 0 && QuestConditions.all(withoutLevel(quest), context)) {
				tellLevel(player, id, level);
			}
		}
		// Runs even when no quest started.
		GinTest.ensure(player);
	}

	/** A freshly started quest's orientation line. */
	static void onStarted(ServerPlayer player, String id) {
		switch (id) {
			case "arrancar_numeros/inner_adjuchas" ->
					say(player, "ceniza", "inner_1", "Something in you wants out. Meditate in Hueco Mundo.");
			case "arrancar_numeros/inner_vasto" ->
					say(player, "ceniza", "inner_2", "Your Vasto Lorde is still in you. Meditate in Hueco Mundo.");
			case "arrancar_resurreccion/inner_arrancar" ->
					say(player, "ceniza", "inner_3", "It fights as an Arrancar now. Meditate in Hueco Mundo.");
			case "arrancar_resurreccion/release" ->
					say(player, "ceniza", "inner_4", "Your release is close. Meditate in Hueco Mundo.");
			case "arrancar_numeros/packs" -> {
				say(player, "aizen", "packs",
						"Adjuchas packs roam the desert. Clear them, then take work from the Las Noches board.");
				ArrancarHordes.placePack(player);
			}
			case "arrancar_resurreccion/patrol" ->
					say(player, "aizen", "patrol",
						"A Shinigami patrol is in the Human World. Go through a Garganta and end it.");
			case "arrancar_resurreccion/orders" ->
					say(player, "aizen", "orders",
						"Take three orders from the Las Noches board. Then thin the Menos Forest.");
			case "arrancar_resurreccion/pledge" -> GinTest.onStarted(player);
			default -> {
			}
		}
	}

	/** One dialogue line: the speaker's tagged name, then the line. */
	static void say(ServerPlayer player, String who, String key, String fallback) {
		String name = "aizen".equals(who) ? "[Sosuke Aizen]" : "[Ceniza]";
		Component line = Component.translatableWithFallback("bleachcraft.arrancar." + who, name)
				.withStyle(ChatFormatting.AQUA)
				.append(Component.literal(" "))
				.append(Component.translatableWithFallback("bleachcraft.arrancar.say." + key, fallback)
						.withStyle(ChatFormatting.WHITE));
		player.sendSystemMessage(line);
	}

	/** Completed Hollow orders step the Orders quest. */
	public static void onOrderCompleted(ServerPlayer player, QuestDefinition order) {
		if (player == null || order == null || order.order() == null) {
			return;
		}
		if (order.order().faction() != FactionIdentity.Faction.HOLLOW) {
			return;
		}
		QuestService.onInteract(player, ArrancarFlags.KEY_ORDER);
	}

	// ================================================================
	// Shared helpers
	// ================================================================

	static boolean active(ServerPlayer player, String questId) {
		QuestConditions.State state = QuestService.state(player, questId);
		return state == QuestConditions.State.ACTIVE || state == QuestConditions.State.READY;
	}

	static boolean objective(ServerPlayer player, String questId, String objective) {
		return active(player, questId)
				&& objective.equals(QuestService.currentObjective(player, questId));
	}

	static int levelGate(QuestDefinition quest) {
		int level = 0;
		for (QuestCondition condition : quest.prerequisites()) {
			if (!"level_at_least".equals(condition.type())) {
				continue;
			}
			try {
				// Values that are missing or not a number are skipped; the highest valid value
				// among several level gates wins.
				level = Math.max(level, Integer.parseInt(condition.arg("value").trim()));
			} catch (RuntimeException ignored) {
			}
		}
		return level;
	}

	static List<QuestCondition> withoutLevel(QuestDefinition quest) {
		List<QuestCondition> out = new ArrayList<>();
		for (QuestCondition condition : quest.prerequisites()) {
			if (!"level_at_least".equals(condition.type())) {
				out.add(condition);
			}
		}
		return out;
	}

	private static void tellLevel(ServerPlayer player, String questId, int level) {
		StoryState state = StoryState.of(player);
		// The flag is keyed per quest with slashes turned into dots, so each gate's notice is
		// shown once per story state.
		String told = "story_arcs.level_told." + questId.replace('/', '.');
		if (state.flag(told)) {
			return;
		}
		state.setFlag(told, true);
		player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.arc.level_gate",
				"Reach level %s to continue. Spend your souls at a Reishi Bonfire.", level)
				.withStyle(ChatFormatting.GOLD));
	}

	/** Runs the action after the given ticks if the player is then still online and alive. */
	static void later(ServerPlayer player, int ticks, Consumer<ServerPlayer> action) {
		MinecraftServer server = player.level().getServer();
		UUID id = player.getUUID();
		// Scheduled on the overworld so the delay keeps running whichever dimension the player is
		// in.
		KendoScheduler.runLater(server.overworld(), ticks, () -> {
			// The player is looked up again by id, because the captured instance may be stale
			// after a respawn or relog.
			ServerPlayer now = server.getPlayerList().getPlayer(id);
			if (now != null && now.isAlive()) {
				action.accept(now);
			}
		});
	}
}
