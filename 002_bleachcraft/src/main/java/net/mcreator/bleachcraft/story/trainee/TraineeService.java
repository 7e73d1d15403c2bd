package net.mcreator.bleachcraft.story.trainee;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.faction.Factions;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.network.TutorialCuePayload;
import net.mcreator.bleachcraft.story.academy.AcademyRules;
import net.mcreator.bleachcraft.story.academy.AcademyWorld;
import net.mcreator.bleachcraft.story.arcs.StoryArcs;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.quest.OrderService;
import net.mcreator.bleachcraft.story.quest.QuestConditions;
import net.mcreator.bleachcraft.story.quest.QuestDefinition;
import net.mcreator.bleachcraft.story.quest.QuestLog;
import net.mcreator.bleachcraft.story.quest.QuestMarkers;
import net.mcreator.bleachcraft.story.quest.QuestRegistry;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.mcreator.bleachcraft.story.quest.StarterHollows;
import net.mcreator.bleachcraft.story.silbern.SilbernResidents;
import net.mcreator.bleachcraft.story.silbern.SilbernSpots;
import net.mcreator.bleachcraft.story.trainee.TraineeRules.Scene;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.SilbernArrivalData;
import net.mcreator.bleachcraft.world.SilbernArrivalService;
import net.mcreator.bleachcraft.world.bonfire.ArrivalBonfire;
import net.mcreator.bleachcraft.world.tutorial.TutorialIslandService;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * The Quincy Trainee arc runner.
 *
 * The cross teleports only the caller to Silbern.
 */
public final class TraineeService {
	/**
	 * Delays are in server ticks.
	 */
	static final int START_DELAY = 60;
	static final int SCENE_DELAY = 40;
	static final int CROSS_DELAY = 8;

	private TraineeService() {
	}

	/** Hook once the player has completed character creation, or loaded an existing character. */
	public static void onCharacterReady(ServerPlayer player, boolean newCharacter) {
		if (player == null || !(player.level() instanceof ServerLevel))
			return;
		// 60 ticks after the hook, about 3 seconds at 20 ticks per second. The player must still
		// be online and alive.
		later(player, START_DELAY, p -> {
			StoryState s = StoryState.of(p);
			// A player holding the DONE scene flag whose arc was never closed is finished here,
			// before catch-up can re-enter a scene.
			if (s.flag(TraineeRules.Scene.DONE.flag()) && !s.flag("quincy_trainee.done")) {
				finish(p);
				return;
			}
			catchUp(p);
			if (eligible(p, newCharacter))
				start(p);
			else
				waitingForCrossing(p);
			refreshPresence(p);
			SilbernResidents.ensure(p);
		});
	}

	/** Only Quincy players (main faction QUINCY) get the arc. */
	public static boolean quincy(ServerPlayer player) {
		return Factions.ofPlayer(player).main() == FactionIdentity.Faction.QUINCY;
	}

	static int level(ServerPlayer player) {
		// The level variable is floored, so 4.9 counts as level 4.
		return (int) Math.floor(BleachcraftModVariables.get(player).Level);
	}

	public static boolean eligible(ServerPlayer player, boolean newCharacter) {
		boolean tutorial = CharacterFlowService.isOpen(player) || TutorialIslandService.isOnIsland(player);
		return TraineeRules.shouldStart(quincy(player), tutorial,
				StoryState.of(player).flag("quincy_trainee.started"), level(player), newCharacter);
	}

	/** Starts the arc for a Quincy player and pins down the training grounds in Silbern. */
	public static boolean start(ServerPlayer player) {
		StoryState s = StoryState.of(player);
		if (s.flag("quincy_trainee.started"))
			return false;
		if (!quincy(player))
			return false;
		AcademyWorld.Grounds grounds = makeGrounds(player);
		if (grounds == null) {
			BleachcraftMod.LOGGER.warn("Trainee arc: Silbern is not loaded; not started for {}", player.getGameProfile().name());
			return false;
		}
		// The flag is set only after grounds are found. A start that fails because Silbern is not
		// loaded is tried again on the next ready hook.
		s.setFlag("quincy_trainee.started", true);
		String dimension = grounds.level().dimension().identifier().toString();
		// x and z are floored and y is truncated to whole blocks. grounds() adds 0.5 back, e.g. x
		// 103.7 is stored as 103 and rebuilt as 103.5.
		QuestMarkers.set(s, "quincy_trainee.grounds", dimension, (int) Math.floor(grounds.x()),
				(int) grounds.y(), (int) Math.floor(grounds.z()));
		// The yaw is kept as a rounded whole number in a counter, so fractional yaw is lost.
		s.set("quincy_trainee.grounds.yaw", Math.round(grounds.yaw()));
		markers(s, grounds, dimension);
		placeBrandtHere(player);
		StoryArcs.onTraineeStart(player);
		QuestService.start(player, "quincy_trainee/through_the_shadow", true);
		QuestService.track(player, "quincy_trainee/through_the_shadow");
		BleachcraftMod.LOGGER.info("Trainee arc started for {}; grounds {} {} {} in {}", player.getGameProfile().name(),
				Math.round(grounds.x()), Math.round(grounds.y()), Math.round(grounds.z()), dimension);
		return true;
	}

	/**
	 * Builds the training grounds: the Forum's own grounds when they can be found, otherwise 18 blocks out from the
	 * first arrival bonfire (or the arrival column).
	 */
	static AcademyWorld.@Nullable Grounds makeGrounds(ServerPlayer player) {
		ServerLevel silbern = player.level().getServer().getLevel(BleachDimensions.SILBERN);
		// Without a loaded Silbern there are no grounds, and start() gives up.
		if (silbern == null)
			return null;
		// Prefer the Forum's own grounds over deriving them from the bonfire.
		Vec3 forum = SilbernSpots.feet(silbern, SilbernSpots.FORUM_GROUNDS);
		if (forum != null)
			return new AcademyWorld.Grounds(silbern, forum.x, forum.y, forum.z, SilbernSpots.FORUM_GROUNDS.yaw());
		List<BlockPos> bonfires = ArrivalBonfire.Data.get(silbern).bonfires();
		// Fallback order: the first arrival bonfire, then the stored arrival column, then the
		// fixed city arrival column.
		BlockPos stand = !bonfires.isEmpty() ? bonfires.getFirst()
				: SilbernArrivalData.get(silbern).column().orElse(SilbernArrivalService.CITY_ARRIVAL_COLUMN);
		float yaw = 180.0F;
		// Stands at the block centre of the bonfire or column and goes 18 blocks along yaw 180.
		double[] centre = AcademyRules.toWorld(stand.getX() + 0.5, stand.getZ() + 0.5, yaw, 0, 18.0);
		double cy = AcademyWorld.surface(silbern, centre[0], centre[1]);
		return new AcademyWorld.Grounds(silbern, centre[0], cy, centre[1], yaw);
	}

	/** Records the named points of the parade and the course on {@code s}, against the given grounds. */
	static void markers(StoryState s, AcademyWorld.Grounds grounds, String dimension) {
		mark(s, grounds, dimension, "quincy_trainee.parade", TraineeRules.PARADE);
		for (int i = 0; i < TraineeRules.COURSE.size(); i++)
			mark(s, grounds, dimension, TraineeRules.courseMark(i), TraineeRules.COURSE.get(i));
	}

	/** Marks one named point of the grounds. */
	private static void mark(StoryState s, AcademyWorld.Grounds grounds, String dimension, String name, AcademyRules.Spot spot) {
		Vec3 at = grounds.at(spot);
		QuestMarkers.set(s, name, dimension, (int) Math.floor(at.x), (int) Math.floor(at.y), (int) Math.floor(at.z));
	}

	/** The grounds for this player, rebuilt from the stored marker (null if not started or its level is not loaded). */
	public static AcademyWorld.@Nullable Grounds grounds(ServerPlayer player) {
		StoryState s = StoryState.of(player);
		QuestMarkers.Marker marker = QuestMarkers.get(s, "quincy_trainee.grounds");
		if (marker == null)
			return null;
		ServerLevel level = AcademyWorld.level(player.level().getServer(), marker.dimension());
		return level == null ? null : new AcademyWorld.Grounds(level, marker.x() + 0.5, marker.y(), marker.z() + 0.5,
				s.counter("quincy_trainee.grounds.yaw"));
	}

	/** Places Brandt a few blocks ahead of the player, in the player's current level. Idempotent. */
	static void placeBrandtHere(ServerPlayer player) {
		// Removing first makes repeated calls leave a single Brandt.
		TraineeWorld.remove(player, "brandt"::equals);
		ServerLevel level = player.level();
		float yaw = player.getYRot();
		double[] spot = AcademyRules.toWorld(player.getX(), player.getZ(), yaw, 0, 3.0);
		double y = AcademyWorld.surface(level, spot[0], spot[1]);
		// Brandt stands 3 blocks ahead along the player's yaw. Adding 180° turns him back toward
		// the player.
		TraineeWorld.place(player, level, "brandt", new Vec3(spot[0], y, spot[1]), yaw + 180.0F); // facing the player
	}

	/** Before the cross: keeps Brandt placed near the player. */
	static void waitingForCrossing(ServerPlayer player) {
		StoryState s = StoryState.of(player);
		if (!s.flag("quincy_trainee.started") || s.flag("quincy_trainee.crossed") || s.flag("quincy_trainee.done"))
			return;
		if (!TraineeWorld.has(player, "brandt"))
			placeBrandtHere(player);
	}

	/** The cross. Only this player is sent to the grounds' arrival point. */
	static void cross(ServerPlayer player) {
		AcademyWorld.Grounds grounds = grounds(player);
		if (grounds == null)
			return;
		// Preloads the arrival site before the fade starts, 8 ticks ahead of the teleport.
		net.mcreator.bleachcraft.story.quest.SitePreload.warm(grounds.level(),
				net.minecraft.core.BlockPos.containing(grounds.x(), grounds.y(), grounds.z()));
		if (player.connection != null)
			PacketDistributor.sendToPlayer(player, TutorialCuePayload.fade(8, 16, 24));
		player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
				net.mcreator.bleachcraft.registry.BleachSounds.HEILIG_SCHATTEN_SINK.get(),
				net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.0F);
		later(player, CROSS_DELAY, p -> {
			// Grounds are read again after the delay, so a reset during the fade cancels the
			// teleport.
			AcademyWorld.Grounds g = grounds(p);
			if (g == null)
				return;
			Vec3 arrival = g.at(TraineeRules.ARRIVAL);
			net.mcreator.bleachcraft.world.DimensionTravelHelper.teleportToExact(p, g.level().dimension(),
					net.minecraft.core.BlockPos.containing(arrival));
			// The crossed flag is set only in this second step. If the player dies or leaves
			// before it runs, the arc stays uncrossed, and the next catch-up either marks the
			// crossing (near the arrival) or sends them across again.
			later(p, 2, q -> {
				face(q, g.yaw());
				q.level().playSound(null, q.getX(), q.getY(), q.getZ(),
						net.mcreator.bleachcraft.registry.BleachSounds.HEILIG_SCHATTEN_EMERGE.get(),
						net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.0F);
				StoryState.of(q).setFlag("quincy_trainee.crossed", true);
				// Brandt's placement ends with the crossing.
				TraineeWorld.remove(q, "brandt"::equals);
				enterScene(q, TraineeRules.Scene.INDUCTION);
			});
		});
	}

	/** Catches the arc up with the scene flags the player already holds. */
	static void catchUp(ServerPlayer player) {
		StoryState s = StoryState.of(player);
		if (!s.flag("quincy_trainee.started") || s.flag("quincy_trainee.skipped") || s.flag("quincy_trainee.done"))
			return;
		if (!s.flag("quincy_trainee.crossed")) {
			// Not crossed yet: once Brandt's objective has progress, a player already near the arrival point is
			// marked as crossed, anyone else is sent across.
			AcademyWorld.Grounds g = grounds(player);
			// Progress of 0 also covers an unknown quest or objective, or a quest missing from the
			// log. In those cases nothing happens.
			if (g != null && progress(player, "quincy_trainee/through_the_shadow", "brandt") != 0) {
				// Within 32 blocks of the arrival point, in the grounds' level, counts as already
				// crossed.
				boolean atArrival = player.level() == g.level()
						&& !(player.position().distanceTo(g.at(TraineeRules.ARRIVAL)) > 32.0);
				if (atArrival) {
					s.setFlag("quincy_trainee.crossed", true);
					TraineeWorld.remove(player, "brandt"::equals);
					enterScene(player, TraineeRules.Scene.INDUCTION);
				} else
					cross(player);
			}
			return;
		}
		TraineeRules.Scene newest = null;
		// Scenes are walked in declaration order, so newest is the last one whose flag is set.
		// PATROL is never a catch-up target.
		for (TraineeRules.Scene scene : TraineeRules.Scene.values())
			if (scene != TraineeRules.Scene.PATROL && s.flag(scene.flag()))
				newest = scene;
		Scene now = scene(player);
		// Catch-up only moves forward. A current scene at or past the newest flag is never
		// rewound.
		if (newest != null && (now == null || now.ordinal() < newest.ordinal())) {
			BleachcraftMod.LOGGER.info("Trainee scene caught up for {}: {} to {}", player.getGameProfile().name(), now, newest);
			if (newest == TraineeRules.Scene.DONE)
				finish(player);
			else
				enterScene(player, newest);
		}
	}

	/** Turns the player to face the given yaw, keeping their position. */
	static void face(ServerPlayer player, float yaw) {
		if (player.level() instanceof ServerLevel level)
			player.teleportTo(level, player.getX(), player.getY(), player.getZ(), java.util.Set.of(), yaw, 5.0F, false);
	}

	public static TraineeRules.@Nullable Scene scene(ServerPlayer player) {
		return TraineeRules.Scene.byCounter(StoryState.of(player).counter("quincy_trainee.scene"));
	}

	/**
	 * Enters a scene: records it, clears extras of other scenes, ends any spar, untracks the soulweaver quest,
	 * and places this scene's cast and its targets and dummies.
	 */
	public static void enterScene(ServerPlayer player, TraineeRules.Scene scene) {
		StoryState s = StoryState.of(player);
		// The scene is stored as ordinal + 1, so a counter of 0 stays free to mean no scene.
		// Reordering the Scene constants changes what stored counters mean, and also which scenes
		// count as earlier or later everywhere ordinals are compared.
		s.set("quincy_trainee.scene", scene.ordinal() + 1);
		// Extras not stamped for this scene vanish before this one's appear.
		int stamp = scene.ordinal() + 1;
		TraineeWorld.clearExtras(player,
				e -> e.getPersistentData().getIntOr("bc_trainee_scene", 0) != stamp);
		endSpar(player);
		// The soulweaver quest is untracked only if it is the one tracked, and any other tracked
		// quest is kept.
		if ("quincy_trainee/soulweaver".equals(QuestService.log(player).tracked()))
			QuestService.track(player, "");
		AcademyWorld.Grounds grounds = grounds(player);
		if (grounds == null)
			return;
		boolean forum = onForum(grounds);
		placeCast(player, s, scene, grounds, false);
		java.util.List<AcademyRules.Spot> extras = new java.util.ArrayList<>();
		if (scene == TraineeRules.Scene.INDUCTION || scene == TraineeRules.Scene.INSPECTION)
			extras.add(TraineeRules.JUDGEMENT_TARGET);
		if (scene == TraineeRules.Scene.EXAM)
			extras.addAll(TraineeRules.RANGE_TARGETS);
		if (scene == TraineeRules.Scene.DISCIPLINES) {
			extras.addAll(TraineeRules.RANGE_TARGETS);
			// Off the Forum the dummies and targets follow the relative layout. On the Forum they
			// stand at Silbern's own marks, and a mark without a surface spot is skipped.
			if (!forum) {
				extras.addAll(TraineeRules.BLUT_DUMMIES);
				extras.addAll(TraineeRules.GINTO_TARGETS);
			} else {
				java.util.List<SilbernSpots.Spot> own = new java.util.ArrayList<>(java.util.List.of(SilbernSpots.ASKIN_TARGETS));
				own.addAll(java.util.List.of(SilbernSpots.BAZZ_B_DUMMIES));
				for (SilbernSpots.Spot mark : own) {
					Vec3 at = SilbernSpots.feet(grounds.level(), mark);
					if (at != null)
						TraineeWorld.dummy(player, grounds.level(), at, mark.yaw(), stamp);
				}
			}
		}
		for (AcademyRules.Spot spot : extras)
			TraineeWorld.dummy(player, grounds.level(), grounds.at(spot), grounds.facing(spot), stamp);
		BleachcraftMod.LOGGER.info("Trainee scene {} for {}", scene, player.getGameProfile().name());
	}

	/** Players with a first presence refresh already pending. */
	private static final java.util.Set<java.util.UUID> PRESENCE_PENDING = java.util.concurrent.ConcurrentHashMap.newKeySet();

	/** Delay before a quest save refreshes presence, and the interval between retries. */
	static final int PRESENCE_DELAY = 60;
	static final int PRESENCE_RETRY = 100;
	/** How many times a refresh is retried at most. */
	static final int PRESENCE_MAX_RETRIES = 40;

	/**
	 * Removes trainee NPCs that are not in {@code scene}'s cast or stand in another dimension, then places any
	 * cast member who is missing. A {@code gentle} pass leaves such a leftover standing while it is in the
	 * player's sight; returns whether one was left.
	 */
	static boolean placeCast(ServerPlayer player, StoryState s, TraineeRules.Scene scene, AcademyWorld.Grounds grounds, boolean gentle) {
		// Scenes declared after PATROL count as patrol over for the cast.
		boolean patrolOver = scene.ordinal() > TraineeRules.Scene.PATROL.ordinal();
		java.util.List<String> cast = TraineePresence.filter(TraineePresence.of(player),
				TraineeRules.cast(scene, s.flag("quincy_trainee.rhea_saved"), patrolOver));
		String here = grounds.level().dimension().identifier().toString();
		boolean kept = false;
		// Drop trainee NPCs no longer in the cast, or outside the grounds' dimension.
		for (net.mcreator.bleachcraft.story.npc.PlacedNpcs.Entry entry : TraineeWorld.owned(player)) {
			boolean ours = TraineeNpcs.isTrainee(entry.npcId());
			// Only trainee NPCs are touched, and other placed NPCs of this player are left alone.
			if (ours && (!cast.contains(entry.npcId()) || !entry.dimension().equals(here))) {
				// A leftover is kept only in a gentle pass, and only if it is in the grounds'
				// dimension and in sight. NPCs in another dimension are always removed.
				if (gentle && entry.dimension().equals(here) && inSight(player, entry.entity())) {
					kept = true;
					continue;
				}
				TraineeWorld.removeEntity(player, entry.entity());
			}
		}
		// On the Forum some cast members stand at fixed marks; the rest line up relative to the grounds.
		boolean forum = onForum(grounds);
		for (String id : cast) {
			SilbernSpots.Spot fixed = forum ? fixedSpot(id, scene) : null;
			Vec3 fixedAt = fixed == null ? null : SilbernSpots.feet(grounds.level(), fixed);
			net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity there = TraineeWorld.find(player, id);
			// A copy more than 8 blocks off its mark is placed anew.
			if (fixedAt != null && there != null && there.position().distanceTo(fixedAt) > 8.0)
				TraineeWorld.remove(player, id::equals);
			else if (TraineeWorld.has(player, id))
				continue;
			if (fixedAt != null) {
				TraineeWorld.place(player, grounds.level(), id, fixedAt, fixed.yaw());
				continue;
			}
			AcademyRules.Spot spot = TraineeRules.spot(id);
			TraineeWorld.place(player, grounds.level(), id, grounds.at(spot), grounds.facing(spot));
		}
		return kept;
	}

	/** Whether the entity is in the player's level, within 40 blocks and in line of sight. */
	private static boolean inSight(ServerPlayer player, java.util.UUID entityId) {
		Entity entity = entity(player.level().getServer(), entityId);
		return entity != null && entity.level() == player.level()
				&& entity.distanceTo(player) < 40.0F && player.hasLineOfSight(entity);
	}

	/** After a quest save, refreshes the cast for the current scene. Debounced. */
	public static void onQuestSaved(ServerPlayer player) {
		if (player == null)
			return;
		StoryState s = StoryState.of(player);
		if (!s.flag("quincy_trainee.started") || s.flag("quincy_trainee.done") || !s.flag("quincy_trainee.crossed"))
			return;
		scheduleRefresh(player, PRESENCE_DELAY, 0);
	}

	/** Schedules a presence refresh. Only one first attempt is pending per player; a pass that left someone standing
	 * is retried, up to {@link #PRESENCE_MAX_RETRIES} times. */
	private static void scheduleRefresh(ServerPlayer player, int delay, int retry) {
		// Only a first attempt is deduplicated. Retries bypass the pending set, so one chain of
		// retries can run beside a newly scheduled first attempt.
		if (retry == 0 && !PRESENCE_PENDING.add(player.getUUID()))
			return;
		java.util.UUID id = player.getUUID();
		MinecraftServer server = player.level().getServer();
		KendoScheduler.runLater(server.overworld(), delay, () -> {
			if (retry == 0)
				PRESENCE_PENDING.remove(id);
			ServerPlayer p = server.getPlayerList().getPlayer(id);
			if (p == null || !p.isAlive())
				return;
			// A retry follows only while a gentle pass still leaves someone standing. At most 40
			// retries × 100 ticks = 4000 ticks after the initial 60.
			if (refreshPresence(p) && retry < PRESENCE_MAX_RETRIES)
				scheduleRefresh(p, PRESENCE_RETRY, retry + 1);
		});
	}

	/** Keeps the crossed player's cast in step with the current scene, in a gentle pass. Returns whether a leftover
	 * was kept standing in the player's sight. */
	public static boolean refreshPresence(ServerPlayer player) {
		StoryState s = StoryState.of(player);
		// at_site also stops refreshes, as do skipped and done.
		if (!s.flag("quincy_trainee.started") || !s.flag("quincy_trainee.crossed") || s.flag("quincy_trainee.skipped")
				|| s.flag("quincy_trainee.done") || s.flag("quincy_trainee.at_site"))
			return false;
		Scene scene = scene(player);
		if (scene == null || scene == Scene.PATROL || scene == Scene.DONE)
			return false;
		// The cast is only placed while the player is in the grounds' level.
		AcademyWorld.Grounds grounds = grounds(player);
		// The cast is placed only while the player is in the grounds' level. Elsewhere this
		// returns false, so no retry follows.
		return grounds != null && player.level() == grounds.level() && placeCast(player, s, scene, grounds, true);
	}

	/** Whether the grounds are the Forum's own grounds in Silbern (within a block of its centre). */
	static boolean onForum(AcademyWorld.Grounds grounds) {
		// Grounds rebuilt from a marker sit on a block centre, so they are compared against the
		// Forum mark's centre with a one-block tolerance.
		return grounds.level().dimension().equals(net.mcreator.bleachcraft.world.BleachDimensions.SILBERN)
				&& Math.abs(grounds.x() - (SilbernSpots.FORUM_GROUNDS.x() + 0.5)) < 1.0
				&& Math.abs(grounds.z() - (SilbernSpots.FORUM_GROUNDS.z() + 0.5)) < 1.0;
	}

	/** The fixed Forum mark of a cast member in a scene, or null for the lineup relative to the grounds. */
	static SilbernSpots.@org.jspecify.annotations.Nullable Spot fixedSpot(String id, TraineeRules.Scene scene) {
		if (scene == TraineeRules.Scene.OATH && "haschwalth".equals(id))
			return SilbernSpots.COURTYARD_HASCHWALTH;
		if (scene == TraineeRules.Scene.OATH && "quilge".equals(id))
			return SilbernSpots.COURTYARD_QUILGE;
		if ("askin".equals(id))
			return SilbernSpots.ASKIN_DOOR;
		if ("bazz_b".equals(id))
			return SilbernSpots.BAZZ_B_COURT;
		return null;
	}

	static void onStoryChange(ServerPlayer player, StoryState state, StoryState.Change change) {
		// Reacts only to a flag turning on, never to counters or flags being cleared.
		if (player == null || change.kind() != StoryState.Change.Kind.FLAG || change.after() != 1)
			return;
		if ("quincy_trainee.patrol.over".equals(change.key())) {
			laterAlive(player, SCENE_DELAY, TraineeField::resolve);
			return;
		}
		Scene scene = Scene.byFlag(change.key());
		if (scene == null || scene == Scene.PATROL)
			return;
		laterAlive(player, SCENE_DELAY, p -> {
			StoryState s = StoryState.of(p);
			if (!s.flag("quincy_trainee.started") || s.flag("quincy_trainee.skipped"))
				return;
			Scene at = scene(p);
			// As in catch-up, a flag only advances the scene and never moves it back.
			if (at == null || at.ordinal() < scene.ordinal()) {
				if (scene == TraineeRules.Scene.DONE)
					finish(p);
				else
					enterScene(p, scene);
			}
		});
	}

	/** Starts a spar between the player and the NPC. */
	static void spar(ServerPlayer player, net.mcreator.bleachcraft.story.npc.human.@Nullable HumanNpcEntity npc) {
		if (player == null || npc == null || !npc.isAlive())
			return;
		npc.setNoAi(false);
		npc.spar(player);
		player.sendSystemMessage(net.minecraft.network.chat.Component
				.literal("Hold Blut Vene. Keep taking his blows.").withStyle(net.minecraft.ChatFormatting.YELLOW), true);
	}

	/** The exam's Hollow: the one still standing, or a newly spawned beast or demi Hollow. */
	@Nullable
	static Entity examHollow(ServerPlayer player) {
		AcademyWorld.Grounds grounds = grounds(player);
		if (grounds == null || !"hollow".equals(QuestService.currentObjective(player, "quincy_trainee/exam_practical")))
			return null;
		List<Entity> standing = TraineeWorld.extras(player, e -> e.isAlive() && e.entityTags().contains("bc_trainee_exam"));
		if (!standing.isEmpty())
			return standing.getFirst();
		Scene scene = scene(player);
		double roll = grounds.level().getRandom().nextDouble();
		// 35% beast and 65% demi Hollow. The separate roll picks within the chosen list.
		String type = grounds.level().getRandom().nextDouble() < 0.35
				? StarterHollows.pick(StarterHollows.BEAST, 0, roll) : StarterHollows.pick(StarterHollows.DEMI, 0, roll);
		return TraineeWorld.hollow(player, grounds.level(), type, grounds.at(TraineeRules.EXAM_HOLLOW),
				scene == null ? 0 : scene.ordinal() + 1, "bc_trainee_exam");
	}

	/** Makes sure the exam's Hollow exists while its objective is open and the entities of its chunk are loaded. */
	static void ensureExamHollow(ServerPlayer player) {
		AcademyWorld.Grounds grounds = grounds(player);
		if (grounds == null || !"hollow".equals(QuestService.currentObjective(player, "quincy_trainee/exam_practical")))
			return;
		Vec3 at = grounds.at(TraineeRules.EXAM_HOLLOW);
		// Block to chunk coordinates, e.g. x -1 floors to -1 and shifts to chunk -1. Nothing is
		// looked up or spawned until that chunk's entities are loaded.
		if (!grounds.level().areEntitiesLoaded(net.minecraft.world.level.ChunkPos.pack(
				(int) Math.floor(at.x) >> 4, (int) Math.floor(at.z) >> 4)))
			return;
		examHollow(player);
	}

	/** Makes the exam's Hollow glow and tells the player where it is. */
	static void showExamHollow(ServerPlayer player) {
		Entity hollow = examHollow(player);
		if (hollow == null)
			return;
		hollow.setGlowingTag(true);
		player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
				"The exam's Hollow is at the far corner of the parade ground, glowing. Destroy it, then report to Quilge."
		).withStyle(net.minecraft.ChatFormatting.YELLOW));
	}

	/** Ends any spar the player's Bazz-B was in. */
	static void endSpar(ServerPlayer player) {
		net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity npc = TraineeWorld.find(player, "bazz_b");
		if (npc != null)
			npc.spar(null);
	}

	/** Ginto's practical: unlocks Heizen and puts it in a move slot. */
	static void teachGinto(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		java.util.LinkedHashSet<String> known = new java.util.LinkedHashSet<>();
		// Quotes and brackets are stripped, so a list-like string is accepted as well as a plain
		// one. Tokens split on commas or semicolons, are trimmed and lowercased, and keep their
		// order without duplicates, e.g. "[\"A\"; heizen]" becomes "a,heizen".
		String raw = vars.QuincyKidoUnlocked == null ? "" : vars.QuincyKidoUnlocked.replace("\"", "")
				.replace("[", "").replace("]", "");
		for (String token : raw.split("[,;]"))
			if (!token.isBlank())
				known.add(token.trim().toLowerCase(java.util.Locale.ROOT));
		known.add("heizen");
		vars.QuincyKidoUnlocked = String.join(",", known);
		assignSlot(vars, "heizen");
		vars.syncPlayerVariables(player);
	}

	private static void assignSlot(BleachcraftModVariables.PlayerVariables vars, String spell) {
		String[] moves = {vars.Move1, vars.Move2, vars.Move3, vars.Move4, vars.Move5};
		// A spell already in a slot (trimmed, any case) is left alone, so no slot is used twice.
		for (String move : moves)
			if (spell.equalsIgnoreCase(move == null ? "" : move.trim()))
				return;
		// Otherwise the first null or blank slot from Move1 to Move5 takes it.
		for (int i = 0; i < moves.length; i++)
			if (moves[i] == null || moves[i].isBlank()) {
				switch (i) {
					case 0 -> vars.Move1 = spell;
					case 1 -> vars.Move2 = spell;
					case 2 -> vars.Move3 = spell;
					case 3 -> vars.Move4 = spell;
					default -> vars.Move5 = spell;
				}
				return;
			}
		vars.Move5 = spell; // all slots full: the last one is replaced
	}

	/** Closes the arc: marks it done, ends spars, duels and the field, and removes the trainee NPCs and extras. */
	static void finish(ServerPlayer player) {
		StoryState s = StoryState.of(player);
		s.setFlag("quincy_trainee.done", true);
		s.set("quincy_trainee.scene", TraineeRules.Scene.DONE.ordinal() + 1);
		endSpar(player);
		TraineeDuels.endFor(player);
		TraineeField.end(player);
		TraineeWorld.remove(player, TraineeNpcs::isTrainee);
		TraineeWorld.clearExtras(player, e -> true);
		// Silbern residents are ensured after the trainee NPCs are gone.
		later(player, SCENE_DELAY, SilbernResidents::ensure);
	}

	/** The Oath: grants the Quincy hat and the Daten. */
	public static void oath(ServerPlayer player) {
		grantHat(player);
		grantDaten(player);
	}

	/** Adds the Quincy hat and equips it. */
	static void grantHat(ServerPlayer player) {
		BleachInventoryService.addVirtualItemCountSilent(player, "gear:quincy_hat", 1);
		net.mcreator.bleachcraft.gear.BleachWearableCatalog.Wearable hat =
				net.mcreator.bleachcraft.gear.BleachWearableCatalog.get("quincy_hat");
		if (hat != null)
			BleachInventoryService.equipGearSlot(player, hat.slot().id(), "quincy_hat");
	}

	/** Quincy only: ensures the Daten and refreshes the player's orders; no-op for anyone else. */
	static void grantDaten(ServerPlayer player) {
		if (!quincy(player))
			return;
		net.mcreator.bleachcraft.daten.DatenService.ensure(player);
		OrderService.refresh(player);
	}

	/** Skips the whole arc: it closes, its rewards are paid and unfinished quests are reset. */
	public static void skip(ServerPlayer player) {
		StoryState s = StoryState.of(player);
		// Setting started too keeps eligible() from starting the arc again after a skip.
		s.setFlag("quincy_trainee.started", true);
		s.setFlag("quincy_trainee.skipped", true);
		s.setFlag("quincy_trainee.done", true);
		s.set("quincy_trainee.scene", TraineeRules.Scene.DONE.ordinal() + 1);
		endSpar(player);
		TraineeDuels.endFor(player);
		TraineeField.end(player);
		net.mcreator.bleachcraft.story.arcs.SkipRewards.pay(player, TraineeRules.QUESTS);
		for (String quest : TraineeRules.QUESTS) {
			// Completed quests keep their state, and every other arc quest is reset.
			if (QuestService.state(player, quest) != QuestConditions.State.COMPLETE)
				QuestService.reset(player, quest);
		}
		TraineeWorld.remove(player, TraineeNpcs::isTrainee);
		TraineeWorld.clearExtras(player, e -> true);
	}

	/** Dev: restarts the arc from induction. */
	public static void restart(ServerPlayer player) {
		// reset() clears the started flag, which start() needs. start() can still return false for
		// a non-Quincy or with Silbern not loaded.
		reset(player);
		start(player);
	}

	/** Dev: fully rewinds the arc. */
	public static void reset(ServerPlayer player) {
		endSpar(player);
		TraineeDuels.endFor(player);
		TraineeField.end(player);
		TraineeWorld.remove(player, TraineeNpcs::isTrainee);
		TraineeWorld.clearExtras(player, e -> true);
		for (String quest : TraineeRules.QUESTS)
			QuestService.reset(player, quest);
		StoryState s = StoryState.of(player);
		for (String flag : s.flags()) {
			if (arcKey(flag))
				s.setFlag(flag, false);
		}
		for (String counter : s.counters()) {
			if (arcKey(counter))
				s.set(counter, 0);
		}
		// NPC memory is zeroed key by key, for the trainee NPC ids only.
		for (String npc : TraineeNpcs.IDS) {
			for (String key : s.memoryKeys(npc))
				s.setMemory(npc, key, 0);
		}
	}

	/** The state keys the arc owns: its flags and counters, its markers and its deeds. */
	static boolean arcKey(String key) {
		// These prefixes decide what reset() clears. A new arc key outside them survives a reset.
		return key.startsWith("quincy_trainee.") || key.startsWith("marker.quincy_trainee.")
				|| key.startsWith("deed.trainee_");
	}

	/** Dev status. */
	public static List<String> status(ServerPlayer player) {
		StoryState s = StoryState.of(player);
		List<String> out = new java.util.ArrayList<>();
		Scene scene = scene(player);
		out.add("Trainee arc: " + (s.flag("quincy_trainee.done") ? (s.flag("quincy_trainee.skipped") ? "skipped" : "done") : (s.flag("quincy_trainee.started") ? "in progress" : "not started"))
				+ ", scene " + (scene == null ? "-" : scene.name()) + ", crossed " + s.flag("quincy_trainee.crossed")
				+ ", level " + level(player) + ", eligible " + eligible(player, false));
		QuestMarkers.Marker grounds = QuestMarkers.get(s, "quincy_trainee.grounds");
		if (grounds != null)
			out.add("Grounds " + grounds.x() + " " + grounds.y() + " " + grounds.z() + " in " + grounds.dimension()
					+ ", facing " + s.counter("quincy_trainee.grounds.yaw"));
		for (String quest : TraineeRules.QUESTS) {
			QuestConditions.State st = QuestService.state(player, quest);
			if (st == QuestConditions.State.NONE)
				continue;
			String objective = QuestService.currentObjective(player, quest);
			out.add("  " + quest + ": " + st + (objective.isEmpty() ? "" : " at " + objective));
		}
		out.add("Mila affinity " + s.memory("mila", "affinity") + ", Tobias affinity " + s.memory("tobias", "affinity")
				+ ", holding Vene " + QuestService.holdingVene(player.getUUID()));
		java.util.Set<String> placed = new java.util.LinkedHashSet<>();
		for (net.mcreator.bleachcraft.story.npc.PlacedNpcs.Entry entry : TraineeWorld.owned(player))
			if (TraineeNpcs.isTrainee(entry.npcId()))
				placed.add(entry.npcId());
		out.add("Placed for them: " + placed);
		return out;
	}

	/** Finds an entity in any loaded level. */
	@Nullable
	static Entity entity(MinecraftServer server, @Nullable UUID id) {
		if (id == null)
			return null;
		// Searches every loaded level in turn and returns null if the entity is in none of them.
		for (ServerLevel level : server.getAllLevels()) {
			Entity e = level.getEntity(id);
			if (e != null)
				return e;
		}
		return null;
	}

	static boolean active(ServerPlayer player, String quest) {
		QuestLog.Progress p = QuestService.log(player).get(quest);
		return p != null && p.status() == QuestLog.Status.ACTIVE;
	}

	static int progress(ServerPlayer player, String quest, String objectiveId) {
		QuestLog.Progress p = QuestService.log(player).get(quest);
		QuestDefinition def = QuestRegistry.get(quest);
		int index = def == null ? -1 : def.indexOf(objectiveId);
		// Returns 0 when the quest, its definition or the objective is not found.
		return p != null && index >= 0 ? p.count(index) : 0;
	}

	/**
	 * The player is looked up again by UUID when the task runs, so the action gets the current
	 * player object. The action is silently dropped if the player is offline or dead by then.
	 */
	static void later(ServerPlayer player, int ticks, Consumer<ServerPlayer> action) {
		MinecraftServer server = player.level().getServer();
		UUID id = player.getUUID();
		KendoScheduler.runLater(server.overworld(), ticks, () -> {
			ServerPlayer now = server.getPlayerList().getPlayer(id);
			if (now != null && now.isAlive())
				action.accept(now);
		});
	}

	/** Like {@link #later}, but while the player is dead it checks again every 20 ticks until they are alive. */
	static void laterAlive(ServerPlayer player, int ticks, Consumer<ServerPlayer> action) {
		MinecraftServer server = player.level().getServer();
		UUID id = player.getUUID();
		KendoScheduler.runLater(server.overworld(), ticks, () -> {
			ServerPlayer now = server.getPlayerList().getPlayer(id);
			if (now == null)
				return;
			// Keeps polling every 20 ticks while the player is dead, and stops for good once they
			// are offline.
			if (now.isAlive()) action.accept(now); else laterAlive(now, 20, action);
		});
	}
}
