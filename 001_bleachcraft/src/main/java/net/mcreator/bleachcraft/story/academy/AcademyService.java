package net.mcreator.bleachcraft.story.academy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.faction.Factions;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.story.arcs.StoryArcs;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.npc.PlacedNpcs;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.quest.QuestMarkers;
import net.mcreator.bleachcraft.world.tutorial.TutorialIslandService;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Runs the Shinigami academy arc: starting it, staging each scene's cast and
 * props on the grounds, sending retired bodies home, and the skip, reset and
 * diagnostic entry points.
 */
public final class AcademyService {
	private AcademyService() {
	}

	/** Ticks to wait after a character is ready before checking eligibility. */
	static final int START_DELAY = 60;
	/** Ticks between a scene flag being set and that scene being staged. */
	static final int SCENE_DELAY = 40;
	/** Search radius for nudging the grounds anchor onto good ground. */
	static final int GROUNDS_REACH = 32;
	/** Search radius for the HOHO spots, kept close to where they were laid out. */
	static final int HOHO_REACH = 8;
	/** Search radius for the away spots and the fallback for tight spots. */
	static final int AWAY_REACH = 24;
	/** A retired body this close to the player walks off instead of vanishing. */
	static final double LEAVE_DISTANCE = 12.0;

	/** Starts the arc a short while after the character is ready if they are
	 * eligible, otherwise resumes a field exercise still in progress. */
	public static void onCharacterReady(ServerPlayer player, boolean created) {
		if (player == null || !(player.level() instanceof ServerLevel))
			return;
		// Eligibility is checked when the delay ends, not now. A player who leaves the tutorial
		// during the wait still qualifies.
		later(player, START_DELAY, p -> {
			if (eligible(p, created))
				start(p);
			else if (scene(p) == AcademyRules.Scene.EXERCISE
					&& !StoryState.of(p).flag("academy.done"))
				FieldExercise.resume(p);
		});
	}

	/** True when the player's main faction is the Shinigami. */
	public static boolean shinigami(ServerPlayer player) {
		return Factions.ofPlayer(player).main() == FactionIdentity.Faction.SHINIGAMI;
	}

	/** Whole levels only, rounded down. */
	static int level(ServerPlayer player) {
		return (int) Math.floor(BleachcraftModVariables.get(player).Level);
	}

	public static boolean eligible(ServerPlayer player, boolean created) {
		// Being in the character flow or on the tutorial island counts as
		// still being in the tutorial.
		boolean tutorial = CharacterFlowService.isOpen(player)
				|| TutorialIslandService.isOnIsland(player);
		return AcademyRules.shouldStart(shinigami(player), tutorial,
				StoryState.of(player).flag("academy.started"), level(player), created);
	}

	/** Begins the arc: anchors the grounds in front of the player, records
	 * every marker and enters the first scene. Returns whether this call
	 * actually started it (false = already started). */
	public static boolean start(ServerPlayer player) {
		StoryState state = StoryState.of(player);
		if (state.flag("academy.started"))
			return false;
		// The flag is set before anything is staged. A second call, or a reentrant one through a
		// story change, returns false instead of anchoring the grounds twice.
		state.setFlag("academy.started", true);
		ServerLevel level = player.level();
		float yaw = AcademyRules.snapYaw(player.getYRot());
		double[] c = AcademyRules.groundsCentre(player.getX(), player.getZ(),
				yaw);
		// The centre may land on bad ground; nudge it to the nearest good
		// column before everything else is anchored to it.
		int[] dry = net.mcreator.bleachcraft.story.quest.SiteGround.nudge(
				level, (int) Math.floor(c[0]), (int) Math.floor(c[1]), GROUNDS_REACH);
		// The fractional centre is kept when the nudge leaves the column unchanged. It is snapped
		// to the block centre (+0.5) only when the nudge moved it.
		if (dry[0] != (int) Math.floor(c[0]) || dry[1] != (int) Math.floor(c[1]))
			c = new double[]{dry[0] + 0.5, dry[1] + 0.5};
		double y = AcademyWorld.surface(level, c[0], c[1]);
		String dim = level.dimension().identifier().toString();
		QuestMarkers.set(state, "academy.grounds", dim,
				(int) Math.floor(c[0]), (int) y, (int) Math.floor(c[1]));
		// The yaw is stored rounded to a whole number. grounds() rebuilds the layout from this
		// counter, so every later placement uses the rounded value.
		state.set("academy.grounds.yaw", Math.round(yaw));
		AcademyWorld.Grounds grounds = grounds(player);
		// This cannot be null, because the grounds marker was recorded one line up.
		if (grounds != null) // can't be null - recorded one line up
			markers(state, grounds, dim);
		enterScene(player, AcademyRules.Scene.GATE);
		StoryArcs.onAcademyStart(player);
		net.mcreator.bleachcraft.story.quest.QuestService.start(player,
				"academy/late", true);
		net.mcreator.bleachcraft.story.quest.QuestService.track(player,
				"academy/soulweaver");
		net.mcreator.bleachcraft.BleachcraftMod.LOGGER.info(
				"Academy arc started for {} at {} {} {} in {}",
				player.getGameProfile().name(), Math.round(c[0]), Math.round(y),
				Math.round(c[1]), dim);
		return true;
	}

	/** Records a quest marker for every anchor on the grounds. */
	static void markers(StoryState state, AcademyWorld.Grounds g, String dim) {
		mark(state, g, dim, "academy.gate", new AcademyRules.Spot(0.0, -14.0, 0.0F), 0);
		for (int i = 0; i < AcademyRules.HOHO.size(); i++)
			mark(state, g, dim, "academy.hoho_" + (i + 1),
					AcademyRules.HOHO.get(i), HOHO_REACH);
		mark(state, g, dim, "academy.district", AcademyRules.DISTRICT,
				AWAY_REACH);
		mark(state, g, dim, "academy.child", AcademyRules.CHILD,
				AWAY_REACH);
		mark(state, g, dim, "academy.hunt", AcademyRules.HUNT, AWAY_REACH);
		mark(state, g, dim, "academy.exam_hollow", AcademyRules.EXAM_HOLLOW,
				AWAY_REACH);
		mark(state, g, dim, "academy.demo_hoho", AcademyRules.DEMO_HOHO,
				HOHO_REACH);
	}

	/** Records one anchor: the laid-out spot, nudged onto good ground when a
	 * reach is given, with a wider search if a tight nudge still failed. */
	private static void mark(StoryState state, AcademyWorld.Grounds g,
			String dim, String key, AcademyRules.Spot spot, int reach) {
		Vec3 want = reach > 0 ? onGround(g, g.at(spot), reach) : g.at(spot);
		// Only a tight reach (0 < reach < AWAY_REACH, i.e. HOHO_REACH) gets a second, wider try.
		// Away spots already searched at AWAY_REACH, and reach 0 means the spot is recorded
		// exactly as laid out.
		if (reach > 0 && reach < AWAY_REACH
				&& !net.mcreator.bleachcraft.story.quest.SiteGround.good(
						g.level(), (int) Math.floor(want.x), (int) Math.floor(want.z)))
			want = onGround(g, want, AWAY_REACH);
		QuestMarkers.set(state, key, dim, (int) Math.floor(want.x),
				(int) Math.floor(want.y), (int) Math.floor(want.z));
	}

	/** Nearest good column to {@code at}, as a spot. */
	static Vec3 onGround(AcademyWorld.Grounds g, Vec3 at, int reach) {
		int tx = (int) Math.floor(at.x), tz = (int) Math.floor(at.z);
		int[] n = net.mcreator.bleachcraft.story.quest.SiteGround.nudge(
				g.level(), tx, tz, reach);
		if (n[0] == tx && n[1] == tz)
			return at;
		double px = n[0] + 0.5, pz = n[1] + 0.5;
		return new Vec3(px, AcademyWorld.surface(g.level(), px, pz), pz);
	}

	/** Where an away spot is right now: the recorded marker when it is on good
	 * ground, else a nudged spot - and a bad marker is rewritten in place, so
	 * later lookups read the corrected one. */
	static Vec3 awaySpot(ServerPlayer player, AcademyWorld.Grounds g,
			String key, AcademyRules.Spot spot) {
		StoryState state = StoryState.of(player);
		QuestMarkers.Marker marker = QuestMarkers.get(state, key);
		Vec3 want = marker == null ? g.at(spot)
				: new Vec3(marker.x() + 0.5,
						AcademyWorld.surface(g.level(), marker.x() + 0.5, marker.z() + 0.5),
						marker.z() + 0.5);
		// A good marker is returned unchanged. A bad or missing one goes through the nudge below,
		// and only an existing marker is rewritten.
		if (marker != null && net.mcreator.bleachcraft.story.quest.SiteGround.good(
				g.level(), marker.x(), marker.z()))
			return want; // the record stands where it says
		Vec3 safe = onGround(g, want, AWAY_REACH);
		// Reference inequality is intended here. onGround returns the same Vec3 when no move was
		// needed, and only a moved spot rewrites the marker.
		if (marker != null && safe != want)
			QuestMarkers.set(state, key, marker.dimension(), (int) Math.floor(safe.x),
					(int) Math.floor(safe.y), (int) Math.floor(safe.z));
		return safe;
	}

	/** The grounds as recorded, or null before the arc anchors them. */
	public static AcademyWorld.@Nullable Grounds grounds(ServerPlayer player) {
		StoryState state = StoryState.of(player);
		QuestMarkers.Marker marker = QuestMarkers.get(state, "academy.grounds");
		if (marker == null)
			return null;
		// If the recorded dimension isn't loaded, the grounds fall back to the player's current
		// level while keeping the recorded coordinates.
		ServerLevel level = AcademyWorld.level(player.level().getServer(), marker.dimension());
		if (level == null)
			level = player.level();
		return new AcademyWorld.Grounds(level, marker.x() + 0.5, marker.y(),
				marker.z() + 0.5, state.counter("academy.grounds.yaw"));
	}

	public static AcademyRules.@Nullable Scene scene(ServerPlayer player) {
		return AcademyRules.Scene.byCounter(StoryState.of(player).counter("academy.scene"));
	}

	/**
	 * Records that {@code scene} has begun and stages that scene's cast and
	 * props on the grounds.
	 */
	public static void enterScene(ServerPlayer player, AcademyRules.Scene scene) {
		StoryState state = StoryState.of(player);
		// The scene is stored as ordinal + 1 so that a counter of 0 reads as no scene. The same
		// value is the stamp that retireExtras compares against.
		state.set("academy.scene", scene.ordinal() + 1);
		int stamp = scene.ordinal() + 1;
		// Extras are retired before the EXERCISE early return, so entering the exercise still
		// clears the earlier scene's props.
		retireExtras(player, stamp);
		if (scene == AcademyRules.Scene.EXERCISE) {
			// The field exercise stages its own cast; the academy bodies leave.
			AcademyWorld.remove(player, AcademyNpcs::isAcademy);
			return;
		}
		AcademyWorld.Grounds g = grounds(player);
		if (g == null)
			return;
		List<String> cast = AcademyRules.cast(scene,
				state.flag("academy.sena_saved"));
		for (PlacedNpcs.Entry entry : AcademyWorld.owned(player)) {
			boolean academy = AcademyNpcs.isAcademy(entry.npcId());
			boolean stranded = !entry.dimension().equals(
					g.level().dimension().identifier().toString());
			// A body that walked off last scene but is cast again comes out of LEAVING, so
			// tickLeaving won't later send home an NPC the new scene needs.
			if (academy && cast.contains(entry.npcId()) && !stranded) {
				Set<UUID> waiting = LEAVING.get(player.getUUID());
				if (waiting != null)
					waiting.remove(entry.entity()); // back in the cast - no walk-off
			}
			// Academy bodies not in this cast, or left in another dimension,
			// go; a nearby one in the same level walks off first.
			if (academy && (!cast.contains(entry.npcId()) || stranded)
					&& (stranded || !defer(player, entry.entity())))
				net.mcreator.bleachcraft.story.npc.StoryNpcPlacement
						.remove(player.level().getServer(), entry.entity());
		}
		for (String id : cast) {
			if (AcademyWorld.has(player, id))
				continue;
			AcademyRules.Spot spot = scene == AcademyRules.Scene.INSPECTION && id.equals("hinamori")
					// The inspection places Hinamori at a distant spot.
					? AcademyRules.hinamoriDistant() : AcademyRules.spot(id);
			AcademyWorld.place(player, g.level(), id,
					g.at(spot), g.facing(spot));
			if (id.equals("gotei_recruiter"))
				state.setFlag("academy.recruiter_placed", true);
		}
		// Trainee extras are cleared on every scene change.
		AcademyWorld.clearExtras(player, e -> e instanceof HumanNpcEntity h
				&& h.archetype() == net.mcreator.bleachcraft.story.npc.human.RaceNpcArchetype.SHINIGAMI_TRAINEE);
		// Scene-local props, stamped with the scene that owns them: training
		// dummies and kido targets for the classes, one of each for the
		// inspection.
		if (scene == AcademyRules.Scene.CLASSES || scene == AcademyRules.Scene.INSPECTION) {
			List<AcademyRules.Spot> dummies = scene == AcademyRules.Scene.CLASSES
					? AcademyRules.DUMMIES : AcademyRules.DUMMIES.subList(0, 1);
			List<AcademyRules.Spot> targets = scene == AcademyRules.Scene.CLASSES
					? AcademyRules.KIDO_TARGETS : AcademyRules.KIDO_TARGETS.subList(0, 1);
			for (AcademyRules.Spot s : dummies)
				AcademyWorld.dummy(player, g.level(), g.at(s), g.facing(s), stamp);
			for (AcademyRules.Spot s : targets)
				AcademyWorld.dummy(player, g.level(), g.at(s), g.facing(s), stamp);
		}
		String title = switch (scene) {
			case GATE -> "Prologue: Late";
			case CLASSES -> "Chapter 1: The Four Arts";
			case PATROL -> "Chapter 2: Rukongai Patrol";
			case INSPECTION -> "Chapter 3: The Inspection";
			case BRIEFING -> "Chapter 4: The Field Exercise";
			case EXAM -> "Chapter 5: Final Examination";
			case GRADUATION -> "Graduation: Unseated";
			default -> "";
		};
		net.mcreator.bleachcraft.BleachcraftMod.LOGGER.info(
				"Academy scene {} for {}", scene, player.getGameProfile().name());
	}

	/** Bodies walking off after their scene, keyed by the owning player. */
	private static final Map<UUID, Set<UUID>> LEAVING = new ConcurrentHashMap<>();
	/** Whether any body is still walking off. */
	static boolean anyLeaving() {
		return !LEAVING.isEmpty();
	}

	/** The entity with this id, whichever level it is loaded in. */
	private static @Nullable Entity loaded(MinecraftServer server, UUID id) {
		for (ServerLevel level : server.getAllLevels()) {
			Entity e = level.getEntity(id);
			if (e != null) return e;
		}
		return null;
	}

	/** Lets a body near the player walk off and records it; false means it is
	 * out of reach and must vanish instead. */
	private static boolean defer(ServerPlayer player, UUID prop) {
		Entity entity = loaded(player.level().getServer(), prop);
		// A body counts as in reach only if it is loaded, in the player's level, and within
		// LEAVE_DISTANCE. The squared distance is compared, e.g. 12 blocks is 144.
		if (entity == null || entity.level() != player.level()
				|| entity.distanceToSqr(player) > LEAVE_DISTANCE * LEAVE_DISTANCE)
			return false;
		// A concurrent key set is used so that defer() and tickLeaving can add and remove entries
		// for the same owner without a separate lock.
		LEAVING.computeIfAbsent(player.getUUID(), k -> ConcurrentHashMap.newKeySet()).add(prop);
		return true;
	}

	/** Removes extras stamped with another scene. */
	private static void retireExtras(ServerPlayer player, int stamp) {
		// Extras that carry no stamp read as 0. Every scene's stamp is at least 1, so unstamped
		// extras are always retired.
		for (Entity extra : AcademyWorld.extras(player,
				e -> e.getPersistentData().getIntOr("bc_academy_scene", 0) != stamp)) {
			// An NPC near the player walks off rather than vanishing in
			// front of them; everything else is discarded.
			if (extra instanceof HumanNpcEntity && defer(player, extra.getUUID()))
				continue;
			extra.discard();
		}
	}

	/** Once a second, sends home every walking-off body that is out of its
	 * owner's reach, and forgets bodies that are gone. */
	static void tickLeaving(net.minecraft.server.MinecraftServer server) {
		// Runs only on every 20th server tick, so a body near the edge of reach is checked about
		// once a second rather than every tick.
		if (server.getTickCount() % 20 != 0)
			return;
		java.util.Iterator<Map.Entry<UUID, Set<UUID>>> it = LEAVING.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<UUID, Set<UUID>> entry = it.next();
			ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
			for (java.util.Iterator<UUID> ids = entry.getValue().iterator(); ids.hasNext();) {
				UUID id = ids.next();
				Entity e = loaded(server, id);
				// Gone bodies are dropped; one still near its owner keeps
				// walking, any other is sent home.
				if (e == null || !e.isAlive()) {
					ids.remove();
				} else if (player == null || e.level() != player.level()
						|| e.distanceToSqr(player) > LEAVE_DISTANCE * LEAVE_DISTANCE) {
					// The id is dropped before the body is sent home, so a failed removal is never
					// retried here. A body that is no longer placed falls back to leave() instead.
					ids.remove();
					if (!net.mcreator.bleachcraft.story.npc.StoryNpcPlacement.remove(server, id))
						net.mcreator.bleachcraft.story.npc.StoryNpcPlacement.leave(e);
				}
			}
			// An owner with no bodies left is dropped, so anyLeaving() goes false once every
			// walk-off has resolved.
			if (entry.getValue().isEmpty())
				it.remove();
		}
	}

	/**
	 * Reacts to an academy flag turning on: a scene flag stages that scene a
	 * little later (or finishes the arc), and the exercise choice and hold
	 * flags are passed to the field exercise.
	 */
	static void onStoryChange(ServerPlayer player, StoryState state,
			StoryState.Change change) {
		// Only a flag turning on (after == 1) matters. Clearing a flag, for example during reset,
		// never stages a scene.
		if (player == null || change.kind() != StoryState.Change.Kind.FLAG
				|| change.after() != 1)
			return;
		String key = change.key();
		if (!key.startsWith("academy."))
			return;
		AcademyRules.Scene scene = AcademyRules.Scene.byFlag(key);
		if (scene == null || scene == AcademyRules.Scene.EXERCISE) {
			// The exercise is driven by the field runner, not by scene staging.
			if (key.equals("academy.choice.obey") || key.equals("academy.choice.turn_back"))
				later(player, 1, p -> FieldExercise.onChoice(p, key.equals("academy.choice.turn_back")));
			else if (key.equals("academy.exercise.held"))
				later(player, 1, FieldExercise::resolve);
			return;
		}
		later(player, SCENE_DELAY, p -> {
			// This is checked again when the delayed task runs. A skip or reset during the
			// SCENE_DELAY window cancels the staging.
			if (!StoryState.of(p).flag("academy.started") || StoryState.of(p).flag("academy.skipped"))
				return;
			if (scene == AcademyRules.Scene.DONE)
				finish(p);
			else
				enterScene(p, scene);
		});
	}

	/** Ends the arc: marks it done, sends the cast home, clears the extras and
	 * grants the Denreishinki. */
	static void finish(ServerPlayer player) {
		StoryState state = StoryState.of(player);
		state.setFlag("academy.done", true);
		state.set("academy.scene", AcademyRules.Scene.DONE.ordinal() + 1);
		FieldExercise.end(player); // any field exercise still running, out
		AcademyDuels.endFor(player); // duels end with the arc
		// The academy bodies go home with the arc.
		AcademyWorld.remove(player, AcademyNpcs::isAcademy);
		AcademyWorld.clearExtras(player, e -> true);
		grantDenreishinki(player);
	}

	/** Grants the Denreishinki unless the player already has one, then
	 * refreshes their orders. */
	static void grantDenreishinki(ServerPlayer player) {
		// This is guarded by the current count, so a skip after finish, or repeated calls, never
		// give a second Denreishinki.
		if (BleachInventoryService.getVirtualItemCount(player, "item:denreishinki") <= 0)
			BleachInventoryService.addVirtualItemCountSilent(player, "item:denreishinki", 1);
		net.mcreator.bleachcraft.story.quest.OrderService.refresh(player);
	}

	/** Marks the whole arc finished and skipped without playing it. */
	public static void skip(ServerPlayer player) {
		StoryState state = StoryState.of(player);
		state.setFlag("academy.started", true);
		state.setFlag("academy.skipped", true);
		state.setFlag("academy.done", true);
		state.set("academy.scene", AcademyRules.Scene.DONE.ordinal() + 1);
		FieldExercise.end(player);
		AcademyDuels.endFor(player);
		// Completed arc quests stay; the rest are reset.
		for (String quest : AcademyRules.QUESTS) {
			if (net.mcreator.bleachcraft.story.quest.QuestService.state(player, quest)
					== net.mcreator.bleachcraft.story.quest.QuestConditions.State.COMPLETE)
				continue; // credit is credit
			net.mcreator.bleachcraft.story.quest.QuestService.reset(player, quest);
		}
		AcademyWorld.remove(player, AcademyNpcs::isAcademy);
		AcademyWorld.clearExtras(player, e -> true);
		grantDenreishinki(player);
	}

	/** Resets the arc and starts it again. */
	public static void restart(ServerPlayer player) {
		reset(player);
		start(player);
	}

	/** Rewinds everything the arc owns without starting it again. */
	public static void reset(ServerPlayer player) {
		FieldExercise.end(player);
		AcademyDuels.endFor(player);
		StoryState state = StoryState.of(player);
		// The recruiter only goes if the arc placed it.
		boolean recruiter = state.flag("academy.recruiter_placed");
		// The recruiter is removed only when the arc placed it. The rest of the cast is matched by
		// isAcademy.
		AcademyWorld.remove(player, id -> AcademyNpcs.isAcademy(id) || recruiter && id.equals("gotei_recruiter"));
		AcademyWorld.clearExtras(player, e -> true);
		for (String quest : AcademyRules.QUESTS)
			net.mcreator.bleachcraft.story.quest.QuestService.reset(player, quest);
		// Flags and counters are cleared by prefix. This covers the grounds marker, the scene, the
		// choices and the deeds, so start() can anchor the grounds afresh.
		for (String flag : state.flags())
			if (arcKey(flag))
				state.setFlag(flag, false);
		for (String counter : state.counters())
			if (arcKey(counter))
				state.set(counter, 0);
		// Affinity and any other memory: a replayed character meets the
		// academy NPCs as strangers.
		for (String npc : AcademyNpcs.IDS)
			for (String key : state.memoryKeys(npc))
				state.setMemory(npc, key, 0);
	}

	static boolean arcKey(String key) {
		return key.startsWith("academy.")
				|| key.startsWith("marker.academy.")
				|| key.startsWith("deed.academy_");
	}

	/** Diagnostics: arc state, grounds, quest progress, choices, leanings and
	 * the placed cast. */
	public static List<String> status(ServerPlayer player) {
		StoryState state = StoryState.of(player);
		List<String> out = new ArrayList<>();
		AcademyRules.Scene scene = scene(player);
		out.add("Academy: " + (state.flag("academy.done") ? state.flag("academy.skipped")
				? "skipped" : "graduated" : state.flag("academy.started") ? "in progress" : "not started")
				+ ", scene " + (scene == null ? "-" : scene.name())
				+ ", level " + level(player)
				+ ", eligible " + eligible(player, false));
		QuestMarkers.Marker grounds = QuestMarkers.get(state, "academy.grounds");
		if (grounds != null)
			out.add("Grounds " + grounds.x() + " " + grounds.y() + " " + grounds.z()
					+ " in " + grounds.dimension() + ", facing "
					+ state.counter("academy.grounds.yaw"));
		for (String quest : AcademyRules.QUESTS) {
			var quest_state = net.mcreator.bleachcraft.story.quest.QuestService.state(player, quest);
			if (quest_state == net.mcreator.bleachcraft.story.quest.QuestConditions.State.NONE)
				continue;
			String objective = net.mcreator.bleachcraft.story.quest.QuestService.currentObjective(player, quest);
			out.add("  " + quest + ": " + quest_state
					+ (objective.isEmpty() ? "" : " at " + objective));
		}
		List<Integer> leanings = AcademyRules.topLeanings(
				d -> state.counter(AcademyRules.lean(d)));
		out.add("Sena saved " + state.flag("academy.sena_saved")
				+ ", turned back " + state.flag("academy.choice.turn_back")
				+ ", obeyed " + state.flag("academy.choice.obey")
				+ ", quiz " + state.counter("academy.quiz.correct")
				+ ", leanings " + leanings
				+ ", Tomoe affinity " + state.memory("tomoe", "affinity")
				+ ", Daichi affinity " + state.memory("daichi", "affinity"));
		Set<String> placed = new java.util.LinkedHashSet<>();
		for (PlacedNpcs.Entry entry : AcademyWorld.owned(player))
			placed.add(entry.npcId());
		out.add("Placed for them: " + placed + "; exercise "
				+ FieldExercise.describe(player));
		return out;
	}

	/** Adds Shakkaho and Sai to the player's kido list and puts each in a free
	 * move slot if it isn't slotted yet. Idempotent. */
	public static void teachKido(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		java.util.Set<String> known = new java.util.LinkedHashSet<>();
		// The stored list may look like a JSON array or a plain list. Quotes and brackets are
		// stripped, and tokens split on commas or semicolons.
		String raw = vars.KidoUnlocked == null ? "" : vars.KidoUnlocked.replace("\"", "")
				.replace("[", "").replace("]", "");
		for (String token : raw.split("[,;]"))
			if (!token.isBlank())
				known.add(token.trim().toLowerCase(java.util.Locale.ROOT));
		known.add("shakkaho");
		known.add("sai");
		// The list is rewritten as plain comma-joined text in first-seen order, e.g.
		// "byakurai,shakkaho,sai".
		vars.KidoUnlocked = String.join(",", known);
		for (String kido : List.of("shakkaho", "sai"))
			assignSlot(vars, kido);
		vars.syncPlayerVariables(player);
	}

	/** Puts {@code kido} in the first empty move slot; does nothing if it is
	 * already slotted or every slot is taken. */
	private static void assignSlot(BleachcraftModVariables.PlayerVariables vars, String kido) {
		String[] slots = {vars.Move1, vars.Move2, vars.Move3, vars.Move4, vars.Move5};
		// A kido already in any slot is left alone (compared ignoring case and spaces), so
		// repeated calls never fill a second slot.
		for (String slot : slots)
			if (kido.equalsIgnoreCase(slot == null ? "" : slot.trim()))
				return;
		for (int i = 0; i < slots.length; ++i) {
			if (slots[i] != null && !slots[i].isBlank())
				continue;
			switch (i) {
				case 0 -> vars.Move1 = kido;
				case 1 -> vars.Move2 = kido;
				case 2 -> vars.Move3 = kido;
				case 3 -> vars.Move4 = kido;
				// i can only reach 4 here because slots has five entries, so default stands for
				// the fifth slot.
				default -> vars.Move5 = kido;
			}
			return;
		}
	}

	/**
	 * Spawns the bodies for one of the arc's away encounters: the district,
	 * the child, the hunt or the exam hollow.
	 */
	public static void spawn(ServerPlayer player, String what) {
		AcademyWorld.Grounds g = grounds(player);
		if (g == null)
			return;
		// Every body is stamped with the current scene, so a later scene
		// retires it.
		AcademyRules.Scene scene = scene(player);
		// A player with no scene stamps bodies 0. Any later enterScene retires those bodies
		// because its stamp is never 0.
		int stamp = scene == null ? 0 : scene.ordinal() + 1;
		ServerLevel level = g.level();
		// The seed is fixed per player and encounter, so the plus souls of a given spawn come out
		// the same each time it is rerun.
		long seed = player.getUUID().getLeastSignificantBits() ^ what.hashCode();
		// One roll is shared by every hollow of this spawn; each pick also
		// rolls its own - see AcademyRules.starterHollow.
		double roll = level.getRandom().nextDouble();
		java.util.function.IntFunction<String> pick = i -> AcademyRules.starterHollow(scene, i, roll, level.getRandom().nextDouble());
		switch (what) {
			case "district" -> {
				// Three plus souls in the street and one hollow nearby.
				Vec3 at = awaySpot(player, g, "academy.district", AcademyRules.DISTRICT);
				for (int i = 0; i < 3; i++)
					AcademyWorld.plus(player, level, at.add(i * 3 - 3.0, 0, i % 2 * 3.0), false, seed + i, stamp);
				AcademyWorld.hollow(player, level, pick.apply(0), at.add(10, 0, 8), stamp, null);
			}
			case "child" -> {
				Vec3 at = awaySpot(player, g, "academy.child", AcademyRules.CHILD);
				net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity kid = AcademyWorld
						.plus(player, level, at, true, seed, stamp);
				if (kid != null)
					kid.addTag("bc_academy_child");
				// Two hollows close in on the child.
				AcademyWorld.hollow(player, level, pick.apply(0), at.add(9, 0, 4), stamp, null);
				AcademyWorld.hollow(player, level, pick.apply(1), at.add(-8, 0, 7), stamp, null);
			}
			case "hunt" -> {
				// Tops the hunt up to however many hollows are still
				// missing, given the kills so far and the ones alive.
				Vec3 at = awaySpot(player, g, "academy.hunt", AcademyRules.HUNT);
				// Only the hollows still needed are spawned. With kills and live hunt hollows
				// counted, rerunning the spawn does not overfill the hunt.
				int missing = AcademyRules.huntMissing(huntKills(player),
						AcademyWorld.extras(player, e -> e.isAlive()
								&& e.entityTags().contains("bc_academy_hunt")).size());
				Vec3[] spots = {at, at.add(4, 0, 3)};
				for (int i = 0; i < missing; i++)
					AcademyWorld.hollow(player, level, pick.apply(i), spots[i % spots.length],
							stamp, "bc_academy_hunt");
			}
			case "exam_hollow" -> AcademyWorld.hollow(player, level, pick.apply(0),
					awaySpot(player, g, "academy.exam_hollow", AcademyRules.EXAM_HOLLOW), stamp, "bc_academy_exam");
			default -> net.mcreator.bleachcraft.BleachcraftMod.LOGGER.warn(
					"academy_spawn: unknown '{}'", what);
		}
	}

	private static int huntKills(ServerPlayer player) {
		net.mcreator.bleachcraft.story.quest.QuestDefinition q =
				net.mcreator.bleachcraft.story.quest.QuestRegistry.get("academy/daichi_hunt");
		var log = net.mcreator.bleachcraft.story.quest.QuestService.log(player)
				.get("academy/daichi_hunt");
		// If the quest or its "hunt" objective is missing, the count is 0 kills.
		int i = q == null ? -1 : q.indexOf("hunt");
		return log != null && i >= 0 ? log.count(i) : 0;
	}

	/**
	 * Works out Tomoe's and Daichi's divisions from the player's top division
	 * leaning and their affinity, and stores them.
	 */
	static void recommend(ServerPlayer player) {
		StoryState state = StoryState.of(player);
		List<Integer> top = AcademyRules.topLeanings(d -> state.counter(AcademyRules.lean(d)));
		// With no leaning at all, null is passed, and classmateDivision decides from affinity
		// alone.
		Integer first = top.isEmpty() ? null : top.getFirst();
		int tomoe = AcademyRules.classmateDivision("tomoe", state.memory("tomoe", "affinity"), first);
		int daichi = AcademyRules.classmateDivision("daichi", state.memory("daichi", "affinity"), first);
		state.set("academy.tomoe.division", tomoe);
		state.set("academy.daichi.division", daichi);
		if (!top.isEmpty()) {
			String blurb = top.size() == 1
					? "the " + AcademyRules.ordinal(top.get(0)) + " Division"
					: "the " + AcademyRules.ordinal(top.get(0)) + " or the "
							+ AcademyRules.ordinal(top.get(1)) + " Division";
		}
	}

	/** Runs {@code action} after {@code ticks} for the same player, if they are
	 * still online and alive then. */
	static void later(ServerPlayer player, int ticks, java.util.function.Consumer<ServerPlayer> action) {
		MinecraftServer server = player.level().getServer();
		UUID id = player.getUUID();
		// The task runs on the overworld's scheduler, whichever level the player is in. The player
		// is looked up again by UUID, so a relog or respawn is still reached and a player who left
		// is skipped.
		net.mcreator.bleachcraft.ability.kendo.KendoScheduler.runLater(server.overworld(), ticks, () -> {
			ServerPlayer current = server.getPlayerList().getPlayer(id);
			if (current != null && current.isAlive())
				action.accept(current);
		});
	}

	/** The loaded entity with this id in any level, or null. */
	static @Nullable Entity entity(MinecraftServer server, @Nullable UUID id) {
		if (id == null)
			return null;
		for (ServerLevel level : server.getAllLevels()) {
			Entity e = level.getEntity(id);
			if (e != null)
				return e;
		}
		return null;
	}

	/** Whether the quest is currently active in the player's quest log. */
	static boolean active(ServerPlayer player, String quest) {
		net.mcreator.bleachcraft.story.quest.QuestLog.Progress progress =
				net.mcreator.bleachcraft.story.quest.QuestService.log(player).get(quest);
		return progress != null && progress.status() == net.mcreator.bleachcraft.story.quest.QuestLog.Status.ACTIVE;
	}
}
