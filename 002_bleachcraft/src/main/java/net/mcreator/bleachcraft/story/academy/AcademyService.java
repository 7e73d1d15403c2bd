package net.mcreator.bleachcraft.story.academy;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.IntFunction;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.faction.Factions;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.souls.SlotRespawn;
import net.mcreator.bleachcraft.story.academy.AcademyRules.Scene;
import net.mcreator.bleachcraft.story.academy.AcademyWorld.Grounds;
import net.mcreator.bleachcraft.story.arcs.StoryArcs;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.npc.PlacedNpcs;
import net.mcreator.bleachcraft.story.npc.StoryNpcPlacement;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.quest.OrderService;
import net.mcreator.bleachcraft.story.quest.QuestLog;
import net.mcreator.bleachcraft.story.quest.QuestMarkers;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.mcreator.bleachcraft.story.quest.SitePreload;
import net.mcreator.bleachcraft.story.seireitei.SeireiteiResidents;
import net.mcreator.bleachcraft.story.seireitei.SeireiteiSpots;
import net.mcreator.bleachcraft.story.trainee.TraineePresence;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.arena.TemporaryProtection;
import net.mcreator.bleachcraft.world.bonfire.ArrivalBonfire;
import net.mcreator.bleachcraft.world.tutorial.TutorialIslandService;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Runs the academy arc for a shinigami player: checks eligibility, records the grounds, moves
 * through the scenes with their cast and quest spawns, and closes with graduation, a skip or a
 * reset. The bouts are {@link AcademyDuels}, which classmates are present is
 * {@link AcademyPresence}, and the field practical is {@link FieldExercise}.
 */
public final class AcademyService {

	private AcademyService() {
	}

	public static void onCharacterReady(ServerPlayer player, boolean created) {
		if (player == null || !(player.level() instanceof ServerLevel))
			return;
		// 60 ticks, about three seconds at 20 ticks per second. The checks run when the delay
		// ends, not now.
		later(player, START_DELAY, p -> {
			if (eligible(p, created)) {
				// A newly created shinigami is first moved to the Soul Society bonfire.
				if (created && shinigami(p))
					firstSpawn(p, () -> start(p));
				else
					start(p);
			} else if (scene(p) == Scene.EXERCISE && !StoryState.of(p).flag("academy.done"))
				FieldExercise.resume(p); // a player who left during the field exercise
			else
				restore(p); // relog: bring the in-progress arc back to the scene it was on
			// Runs on every branch, whatever state the arc is in.
			SeireiteiResidents.ensure(p);
		});
	}

	/**
	 * Moves the player in front of the Soul Society bonfire, places the shared arrival bonfire
	 * and makes it their respawn point, then runs {@code arrived}. Without the dimension or a
	 * footing at the bonfire, {@code arrived} runs without the move.
	 */
	static void firstSpawn(ServerPlayer player, Runnable arrived) {
		ServerLevel soul = player.level().getServer().getLevel(BleachDimensions.SOUL_SOCIETY);
		if (soul == null) {
			arrived.run();
			return;
		}
		SeireiteiSpots.Spot fire = SeireiteiSpots.BONFIRE;
		SitePreload.afterLoaded(player, soul, new BlockPos(fire.x(), fire.y(), fire.z()), 1, p -> {
			try {
				Vec3 feet = SeireiteiSpots.feet(soul, fire);
				if (feet == null) {
					arrived.run();
					return;
				}
				// Stand three blocks in front of the bonfire, along its facing.
				double rad = Math.toRadians(fire.yaw());
				// Along the yaw's facing, which has the direction (-sin, cos). Yaw 0 puts the
				// player 3 blocks toward +z; yaw 90 puts them 3 blocks toward -x.
				SeireiteiSpots.Spot near = new SeireiteiSpots.Spot(
						(int) Math.round(fire.x() - Math.sin(rad) * 3), (int) Math.round(fire.z() + Math.cos(rad) * 3),
						fire.yaw(), fire.y());
				Vec3 stand = SeireiteiSpots.feet(soul, near);
				// With no footing in front, the player stands on the bonfire spot itself.
				if (stand == null)
					stand = feet;
				BlockPos bonfire = ArrivalBonfire.placeShared(soul, BlockPos.containing(feet), BlockPos.containing(stand));
				p.teleportTo(soul, stand.x, stand.y, stand.z, Set.of(), fire.yaw(), 0f, false);
				// Clears fall distance built up before the teleport, so it is not applied on
				// landing.
				p.fallDistance = 0;
				SlotRespawn.setBonfire(p, soul.dimension(), bonfire, fire.yaw());
			} catch (RuntimeException ex) {
				BleachcraftMod.LOGGER.warn("Academy first spawn for {} failed", p.getGameProfile().name(), ex);
			}
			// Runs after a failure too, so the arc still starts even when the move did not happen.
			arrived.run();
		});
	}

	/** Relog restore: re-place the current scene's cast. The grounds and every flag already exist. */
	static void restore(ServerPlayer player) {
		StoryState st = StoryState.of(player);
		if (!st.flag("academy.started") || st.flag("academy.skipped")
				|| st.flag("academy.done"))
			return;
		// The scene counter can lag behind the scene flags; resume from the newer of the two.
		Scene recorded = newestFlagged(st);
		if (recorded == Scene.DONE) {
			finish(player);
			return;
		}
		Scene now = scene(player);
		// Both values are compared by ordinal; a null on either side yields the other.
		if (recorded != null && (now == null || recorded.ordinal() > now.ordinal()))
			now = recorded;
		Grounds grounds = grounds(player);
		// EXERCISE is resumed by FieldExercise from onCharacterReady, and DONE was already handled
		// above.
		if (now == null || now == Scene.EXERCISE || now == Scene.DONE || grounds == null)
			return;
		// Extras left away from the grounds are cleared.
		AcademyWorld.clearExtras(player,
				e -> e.level() != grounds.level()
						|| !near(grounds, e.getX(), e.getZ(), EXTRAS_RANGE));
		enterScene(player, now);
		topUp(player);
	}

	/** The latest scene whose flag is set, leaving out EXERCISE; null when none is. */
	static @Nullable Scene newestFlagged(StoryState st) {
		Scene newest = null;
		// Scenes are walked in declaration order and the last one flagged wins, so this depends on
		// Scene's order matching the story order.
		for (Scene chapter : Scene.values())
			if (chapter != Scene.EXERCISE && st.flag(chapter.flag()))
				newest = chapter;
		return newest;
	}

	/** After a skip, brings back the spawns the current quest objectives need. */
	public static void topUpAfterSkip(ServerPlayer player) {
		if (grounds(player) != null)
			topUp(player);
	}

	/** Quest spawns the current objectives want; each spawn checks what is already there. */
	private static void topUp(ServerPlayer player) {
		String konso = QuestService.currentObjective(player, "academy/konso_practice");
		if (konso.equals("district") || konso.equals("konso"))
			spawn(player, "district");
		String child = QuestService.currentObjective(player, "academy/lost_child");
		if (child.equals("find") || child.equals("konso"))
			spawn(player, "child");
		if (QuestService.currentObjective(player, "academy/exam_practical").equals("hollow"))
			spawn(player, "exam_hollow");
		if (QuestService.currentObjective(player, "academy/daichi_hunt").equals("hunt"))
			spawn(player, "hunt");
	}

	static boolean near(Grounds grounds, double x, double z, double range) {
		double dx = x - grounds.x();
		double dz = z - grounds.z();
		// Squared distances, with no square root. A range of 64 means dx² + dz² ≤ 4096.
		return dx * dx + dz * dz <= range * range;
	}

	/** Whether the player's main faction is the Shinigami. */
	public static boolean shinigami(ServerPlayer player) {
		return Factions.ofPlayer(player).main() == FactionIdentity.Faction.SHINIGAMI;
	}

	static int level(ServerPlayer player) {
		// Level is fractional and is floored, so 4.9 counts as 4.
		return (int) Math.floor(BleachcraftModVariables.get(player).Level);
	}

	public static boolean eligible(ServerPlayer player, boolean created) {
		boolean tutorialFlow = CharacterFlowService.isOpen(player) || TutorialIslandService.isOnIsland(player);
		return AcademyRules.shouldStart(shinigami(player), tutorialFlow,
				StoryState.of(player).flag("academy.started"), level(player), created);
	}

	// ---------------- the arc ----------------

	/**
	 * Records the grounds (the academy yard in the Soul Society, otherwise ahead of the player),
	 * sets the quest markers, enters the first scene and hands out the opening quests. Does
	 * nothing if the arc has already started.
	 */
	public static boolean start(ServerPlayer player) {
		StoryState st = StoryState.of(player);
		// The flag is set before anything else, so a second call or a re-entrant call returns
		// false.
		if (st.flag("academy.started"))
			return false;
		st.setFlag("academy.started", true);
		ServerLevel level = player.level();
		float yaw = AcademyRules.snapYaw(player.getYRot());
		net.minecraft.world.phys.Vec3 campus = level.dimension().equals(BleachDimensions.SOUL_SOCIETY)
				? SeireiteiSpots.feet(level, SeireiteiSpots.ACADEMY)
				: null;
		double[] centre;
		double floor;
		if (campus != null) {
			// In the Soul Society the grounds are the academy yard itself.
			yaw = SeireiteiSpots.ACADEMY.yaw();
			centre = new double[] {campus.x, campus.z};
			floor = campus.y;
		} else {
			// Ahead of the player, moved onto good ground nearby if needed.
			centre = AcademyRules.groundsCentre(player.getX(), player.getZ(), yaw);
			int[] dry = net.mcreator.bleachcraft.story.quest.SiteGround.nudge(level,
					(int) Math.floor(centre[0]), (int) Math.floor(centre[1]), GROUNDS_REACH);
			// nudge returns the same cell when the ground is already good. Only a real move
			// replaces the centre, and then with the block centre.
			if (dry[0] != (int) Math.floor(centre[0]) || dry[1] != (int) Math.floor(centre[1]))
				centre = new double[] {dry[0] + 0.5, dry[1] + 0.5};
			floor = AcademyWorld.surface(level, centre[0], centre[1]);
		}
		String dimension = level.dimension().identifier().toString();
		// The marker stores floored block coordinates and grounds() adds 0.5 back. Example: a
		// centre x of 100.7 is stored as 100 and read back as 100.5.
		QuestMarkers.set(st, "academy.grounds", dimension,
				(int) Math.floor(centre[0]), (int) floor, (int) Math.floor(centre[1]));
		// Kept as a whole-number counter; grounds() reads it back as the yaw.
		st.set("academy.grounds.yaw", Math.round(yaw));
		// Read back from the marker just written, so markers are placed relative to the stored,
		// floored centre.
		Grounds grounds = grounds(player);
		if (grounds != null)
			markers(st, grounds, dimension);
		enterScene(player, Scene.GATE);
		StoryArcs.onAcademyStart(player);
		QuestService.start(player, "academy/late", true);
		QuestService.track(player, "academy/soulweaver");
		BleachcraftMod.LOGGER.info("Academy arc started for {} at {} {} {} in {}",
				player.getGameProfile().name(), Math.round(centre[0]), Math.round(floor), Math.round(centre[1]),
				dimension);
		return true;
	}

	/** The quest markers of the arc, set relative to the grounds or at the campus spots. */
	static void markers(StoryState st, Grounds grounds, String dimension) {
		// Reach 0 puts the gate exactly at the offset. On campus it is overwritten just below by
		// the gatekeeper post when that post has footing.
		mark(st, grounds, dimension, "academy.gate", new AcademyRules.Spot(0, -14, 0), 0);
		if (onCampus(grounds)) {
			net.minecraft.world.phys.Vec3 post = SeireiteiSpots.feet(grounds.level(), SeireiteiSpots.GATEKEEPER);
			if (post != null)
				QuestMarkers.set(st, "academy.gate", dimension, (int) Math.floor(post.x),
						(int) Math.floor(post.y), (int) Math.floor(post.z));
		}
		java.util.List<AcademyRules.Spot> course = AcademyRules.hoho(onCampus(grounds));
		for (int i = 0; i < course.size(); i++)
			mark(st, grounds, dimension, "academy.hoho_" + (i + 1), course.get(i), HOHO_REACH);
		if (onCampus(grounds)) {
			markAt(st, grounds, dimension, "academy.district", SeireiteiSpots.RUKONGAI_DISTRICT);
			markAt(st, grounds, dimension, "academy.child", SeireiteiSpots.RUKONGAI_CHILD);
			markAt(st, grounds, dimension, "academy.hunt", SeireiteiSpots.RUKONGAI_HUNT);
			markAt(st, grounds, dimension, "academy.exam_hollow", SeireiteiSpots.EXAM_HOLLOW);
		} else {
			mark(st, grounds, dimension, "academy.district", AcademyRules.DISTRICT, AWAY_REACH);
			mark(st, grounds, dimension, "academy.child", AcademyRules.CHILD, AWAY_REACH);
			mark(st, grounds, dimension, "academy.hunt", AcademyRules.HUNT, AWAY_REACH);
			mark(st, grounds, dimension, "academy.exam_hollow", AcademyRules.EXAM_HOLLOW,
					AWAY_REACH);
		}
		mark(st, grounds, dimension, "academy.demo_hoho", AcademyRules.demoHoho(onCampus(grounds)),
				HOHO_REACH);
	}

	/** Pins a marker at a grounds spot, moved onto good ground within {@code reach} (0 = exactly there). */
	private static void mark(StoryState st, Grounds grounds, String dimension, String name,
			AcademyRules.Spot spot, int reach) {
		var at = grounds.at(spot);
		if (reach > 0) {
			at = onGround(grounds, at, reach);
			// Still on bad ground after a short search: search wider.
			if (reach < AWAY_REACH && !net.mcreator.bleachcraft.story.quest.SiteGround
					.good(grounds.level(), (int) Math.floor(at.x), (int) Math.floor(at.z)))
				at = onGround(grounds, at, AWAY_REACH);
		}
		QuestMarkers.set(st, name, dimension, (int) Math.floor(at.x), (int) Math.floor(at.y), (int) Math.floor(at.z));
	}

	/** Pins a marker at a Seireitei spot's surface, moved onto good ground if needed. */
	private static void markAt(StoryState st, Grounds grounds, String dimension,
			String name, SeireiteiSpots.Spot spot) {
		var at = new net.minecraft.world.phys.Vec3(spot.x() + 0.5,
				AcademyWorld.surface(grounds.level(), spot.x() + 0.5, spot.z() + 0.5), spot.z() + 0.5);
		at = onGround(grounds, at, AWAY_REACH);
		QuestMarkers.set(st, name, dimension, (int) Math.floor(at.x), (int) Math.floor(at.y),
				(int) Math.floor(at.z));
	}

	/** Whether the grounds are the academy yard in the Soul Society. */
	public static boolean onCampus(Grounds grounds) {
		SeireiteiSpots.Spot yard = SeireiteiSpots.ACADEMY;
		return grounds.level().dimension().equals(BleachDimensions.SOUL_SOCIETY)
				&& Math.abs(grounds.x() - (yard.x() + 0.5)) < 1.0
				&& Math.abs(grounds.z() - (yard.z() + 0.5)) < 1.0;
	}

	/** {@code at} itself, or the nearest good ground within {@code reach} at its surface. */
	static net.minecraft.world.phys.Vec3 onGround(Grounds grounds,
			net.minecraft.world.phys.Vec3 at, int reach) {
		int x = (int) Math.floor(at.x);
		int z = (int) Math.floor(at.z);
		var good = net.mcreator.bleachcraft.story.quest.SiteGround.nudge(grounds.level(), x, z, reach);
		// Returns the very same instance when no move was needed; awaySpot relies on this to tell
		// a moved spot from an unmoved one by reference.
		if (good[0] == x && good[1] == z)
			return at;
		double gx = good[0] + 0.5;
		double gz = good[1] + 0.5;
		return new net.minecraft.world.phys.Vec3(gx, AcademyWorld.surface(grounds.level(), gx, gz), gz);
	}

	/**
	 * The spawn point of an away site: its marker while that is on good ground, otherwise a spot
	 * moved onto good ground, which is then saved as the marker.
	 */
	static net.minecraft.world.phys.Vec3 awaySpot(ServerPlayer player, Grounds grounds,
			String name, AcademyRules.Spot spot) {
		StoryState st = StoryState.of(player);
		QuestMarkers.Marker marker = QuestMarkers.get(st, name);
		net.minecraft.world.phys.Vec3 at;
		if (marker != null)
			at = new net.minecraft.world.phys.Vec3(marker.x() + 0.5,
					AcademyWorld.surface(grounds.level(), marker.x() + 0.5, marker.z() + 0.5), marker.z() + 0.5);
		else
			at = grounds.at(spot);
		// A marker already on good ground stays where it is.
		if (marker != null && net.mcreator.bleachcraft.story.quest.SiteGround
				.good(grounds.level(), marker.x(), marker.z()))
			return at;
		var good = onGround(grounds, at, AWAY_REACH);
		// A reference comparison on purpose: onGround hands back the same object when the spot was
		// already good, so the marker is rewritten only when it was missing or the spot actually
		// moved.
		if (marker == null || good != at)
			QuestMarkers.set(st, name,
					marker == null ? grounds.level().dimension().identifier().toString() : marker.dimension(),
					(int) Math.floor(good.x), (int) Math.floor(good.y), (int) Math.floor(good.z));
		return good;
	}

	/** The recorded grounds, or null before the arc set them down. */
	public static @Nullable Grounds grounds(ServerPlayer player) {
		StoryState st = StoryState.of(player);
		QuestMarkers.Marker marker = QuestMarkers.get(st, "academy.grounds");
		if (marker == null)
			return null;
		// If the recorded dimension is not loaded, the grounds fall back to the player's current
		// level.
		ServerLevel level = AcademyWorld.level(player.level().getServer(), marker.dimension());
		if (level == null)
			level = player.level();
		// Only x and z get the block-centre 0.5; y is the stored block height.
		return new Grounds(level, marker.x() + 0.5, marker.y(), marker.z() + 0.5,
				st.counter("academy.grounds.yaw"));
	}

	public static @Nullable Scene scene(ServerPlayer player) {
		return Scene.byCounter(StoryState.of(player).counter("academy.scene"));
	}

	/**
	 * Moves the arc to {@code scene}: records it, retires extras from other scenes, sends away
	 * academy NPCs who are not in the cast or stand away from their spot, places the cast, and
	 * sets out the scene's training dummies.
	 */
	public static void enterScene(ServerPlayer player, Scene scene) {
		StoryState st = StoryState.of(player);
		// Read before the counter is overwritten below. The counter holds ordinal + 1, so a stored
		// 0 never matches any scene.
		boolean again = st.counter("academy.scene") == scene.ordinal() + 1;
		st.set("academy.scene", scene.ordinal() + 1);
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
		// Extras carry the stamp of the scene that spawned them and go when another scene begins.
		int stamp = scene.ordinal() + 1;
		retireExtras(player, stamp);
		// During the exercise no cast stands on the grounds; every academy NPC goes, and no
		// dummies are set out.
		if (scene == Scene.EXERCISE) {
			AcademyWorld.remove(player, AcademyNpcs::isAcademy);
			return;
		}
		Grounds grounds = grounds(player);
		if (grounds == null)
			return;
		List<String> cast = AcademyPresence.filter(TraineePresence.of(player), scene,
				AcademyRules.cast(scene, st.flag("academy.sena_saved")));
		for (PlacedNpcs.Entry entry : AcademyWorld.owned(player)) {
			boolean ours = AcademyNpcs.isAcademy(entry.npcId());
			boolean elsewhere = !entry.dimension().equals(grounds.level().dimension().identifier().toString())
					|| !nearItsSpot(grounds, scene, entry);
			// A cast member standing at their spot no longer has to leave.
			if (ours && cast.contains(entry.npcId()) && !elsewhere) {
				// Takes the NPC back out of the leaving queue, so a cast member who returned to
				// their spot is not sent off by tickLeaving.
				Set<UUID> queued = LEAVING.get(player.getUUID());
				if (queued != null)
					queued.remove(entry.entity());
			}
			// Those away from their spot are removed; those not in the cast are removed too,
			// unless they are close to the player, in which case they leave later.
			if (ours && (!cast.contains(entry.npcId()) || elsewhere) && (elsewhere || !defer(player, entry.entity())))
				StoryNpcPlacement.remove(player.level().getServer(), entry.entity());
		}
		for (String id : cast)
			placeOne(player, st, grounds, scene, id);
		// Trainee extras are cleared at every scene entry, whichever scene it is.
		AcademyWorld.clearExtras(player, e -> e instanceof net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity h
				&& h.archetype() == net.mcreator.bleachcraft.story.npc.human.RaceNpcArchetype.SHINIGAMI_TRAINEE);
		var venue = venue(grounds, scene);
		// The venue is a block position, so 0.5 is added to centre it.
		double cx = venue == null ? grounds.x() : venue.x() + 0.5;
		double cz = venue == null ? grounds.z() : venue.z() + 0.5;
		// On a repeat of the same scene, dummies are set out again only where the area is loaded
		// and none of this scene's dummies are still standing there.
		boolean placeDummies = !again || grounds.level().areEntitiesLoaded(net.minecraft.world.level.ChunkPos.pack(
				(int) Math.floor(cx) >> 4, (int) Math.floor(cz) >> 4))
				&& AcademyWorld.extras(player, e -> e.isAlive() && e.getType() == BleachEntities.TARGET_DUMMY.get()
						&& e.getPersistentData().getIntOr("bc_academy_scene", 0) == stamp
						&& (venue == null ? near(grounds, e.getX(), e.getZ(), CAST_RANGE)
								: Math.abs(e.getX() - cx) < 40.0 && Math.abs(e.getZ() - cz) < 40.0))
						.isEmpty();
		if (placeDummies && venue != null) {
			AcademyWorld.dummy(player, grounds.level(), venueAt(grounds, venue, AcademyRules.VENUE_DUMMY), venue.yaw(), stamp);
			AcademyWorld.dummy(player, grounds.level(), venueAt(grounds, venue, AcademyRules.VENUE_TARGET), venue.yaw(), stamp);
			// The demonstration marker moves to the venue.
			var demo = venueAt(grounds, venue, AcademyRules.VENUE_DEMO_MARK);
			QuestMarkers.set(st, "academy.demo_hoho", grounds.level().dimension().identifier().toString(),
					(int) Math.floor(demo.x), (int) Math.floor(demo.y), (int) Math.floor(demo.z));
		} else if (placeDummies && (scene == Scene.CLASSES || scene == Scene.INSPECTION)) {
			// Classes get the full set, the inspection one of each.
			List<AcademyRules.Spot> dummies = scene == Scene.CLASSES
					? AcademyRules.DUMMIES : AcademyRules.DUMMIES.subList(0, 1);
			List<AcademyRules.Spot> targets = scene == Scene.CLASSES
					? AcademyRules.KIDO_TARGETS : AcademyRules.KIDO_TARGETS.subList(0, 1);
			for (AcademyRules.Spot spot : dummies)
				AcademyWorld.dummy(player, grounds.level(), grounds.at(spot), grounds.facing(spot), stamp);
			for (AcademyRules.Spot spot : targets)
				AcademyWorld.dummy(player, grounds.level(), grounds.at(spot), grounds.facing(spot), stamp);
		}
		BleachcraftMod.LOGGER.info("Academy scene {} for {}", scene, player.getGameProfile().name());
	}

	/** Whether a bout partner stands within 8 blocks of their bout spot. */
	private static boolean atBoutSpot(Grounds grounds, PlacedNpcs.Entry entry) {
		if (!AcademyRules.isBoutPartner(entry.npcId()))
			return false;
		AcademyRules.Spot spot = AcademyRules.boutSpot(entry.npcId(), onCampus(grounds));
		double[] at = AcademyRules.toWorld(grounds.x(), grounds.z(),
				grounds.yaw(), spot.lx(), spot.lz());
		double dx = entry.x() + 0.5 - at[0];
		double dz = entry.z() + 0.5 - at[1];
		// 64 is 8 squared, which gives the 8-block radius.
		return dx * dx + dz * dz <= 64.0;
	}

	/** Whether a placed NPC is near its spot: its campus home if it has one, else the grounds or its bout spot. */
	private static boolean nearItsSpot(Grounds grounds, Scene scene, PlacedNpcs.Entry entry) {
		SeireiteiSpots.Spot home = onCampus(grounds) ? AcademyRules.home(scene, entry.npcId()) : null;
		if (home == null)
			return near(grounds, entry.x() + 0.5, entry.z() + 0.5, 64) || atBoutSpot(grounds, entry);
		// Compared on raw block coordinates, in a square 24 blocks out on each axis.
		return Math.abs(entry.x() - home.x()) < 24 && Math.abs(entry.z() - home.z()) < 24;
	}

	/** The inspection's venue on campus (Ukitake's spot); null otherwise. */
	private static SeireiteiSpots.@Nullable Spot venue(Grounds grounds, Scene scene) {
		return scene == Scene.INSPECTION && onCampus(grounds) ? AcademyRules.home(scene, "ukitake") : null;
	}

	/** The point at an offset from a campus spot, on the surface. */
	private static net.minecraft.world.phys.Vec3 venueAt(Grounds grounds,
			SeireiteiSpots.Spot home, AcademyRules.Offset offset) {
		double x = home.x() + 0.5 + offset.dx();
		double z = home.z() + 0.5 + offset.dz();
		return new net.minecraft.world.phys.Vec3(x, AcademyWorld.surface(grounds.level(), x, z), z);
	}

	private static void placeOne(ServerPlayer player, StoryState st, Grounds grounds,
			Scene scene, String id) {
		// Nothing happens if the NPC is already placed, so calling this again is harmless.
		if (AcademyWorld.has(player, id))
			return;
		SeireiteiSpots.Spot home = onCampus(grounds) ? AcademyRules.home(scene, id) : null;
		if (home != null) {
			net.minecraft.world.phys.Vec3 at = SeireiteiSpots.feet(grounds.level(), home);
			// A campus home with no footing places nobody, and nothing falls back to a grounds
			// spot.
			if (at != null)
				AcademyWorld.place(player, grounds.level(), id, at, home.yaw());
			return;
		}
		AcademyRules.Spot spot = scene == Scene.INSPECTION && id.equals("hinamori")
				? AcademyRules.hinamoriDistant()
				: AcademyRules.placeSpot(id, onCampus(grounds), AcademyDuels.onBoutStep(player, id));
		AcademyWorld.place(player, grounds.level(), id, grounds.at(spot), grounds.facing(spot));
		// reset reads this flag so that it removes only a recruiter the arc placed.
		if (id.equals("gotei_recruiter"))
			st.setFlag("academy.recruiter_placed", true);
	}

	// ---------------- presence refresh ----------------

	/** Players whose quest-driven refresh is already scheduled. */
	private static final Set<UUID> PRESENCE_PENDING = java.util.concurrent.ConcurrentHashMap.newKeySet();
	/**
	 * In ticks: 60 ticks before the first refresh, then 100 between retries.
	 */
	static final int PRESENCE_DELAY = 60;
	static final int PRESENCE_RETRY = 100;
	static final int PRESENCE_MAX_RETRIES = 40;
	/** The temporary protection zone around the exam Hollow. */
	static final String EXAM_ARENA = "academy_exam";
	/** How close to the player an academy NPC has to be to leave later rather than at once. */
	static final double LEAVE_DISTANCE = 12;

	/**
	 * After a quest save, re-checks which academy NPCs should be present (debounced), and drops
	 * the exam protection once the exam is not at its Hollow objective.
	 */
	public static void onQuestSaved(ServerPlayer player) {
		if (player == null)
			return;
		StoryState st = StoryState.of(player);
		if (!st.flag("academy.started") || st.flag("academy.done") || st.flag("academy.skipped"))
			return;
		scheduleRefresh(player, PRESENCE_DELAY, 0);
		// The exam protection is dropped on every save made while the exam is not at its Hollow
		// objective.
		if (!QuestService.currentObjective(player, "academy/exam_practical").equals("hollow"))
			TemporaryProtection.remove(player.getUUID(), EXAM_ARENA);
	}

	private static void scheduleRefresh(ServerPlayer player, int delay, int attempt) {
		// Only the first call in a chain goes through the debounce; retries pass attempt > 0 and
		// skip it. The entry is cleared when the first run fires, so a later save can start a new
		// chain while an older one is still retrying. That allows at most 40 retries of 100 ticks
		// each (4000 ticks).
		if (attempt == 0 && !PRESENCE_PENDING.add(player.getUUID()))
			return; // one pending refresh per player
		java.util.UUID id = player.getUUID();
		// Cleared before the refresh runs, so a save arriving during the refresh schedules
		// another one. Scheduled on its own, so it is cleared even if the player has left.
		KendoScheduler.runLater(player.level().getServer().overworld(), delay, () -> {
			if (attempt == 0)
				PRESENCE_PENDING.remove(id);
		});
		later(player, delay, p -> {
			// Come back while an absent NPC is still in the player's sight.
			if (refreshPresence(p) && attempt < PRESENCE_MAX_RETRIES)
				scheduleRefresh(p, PRESENCE_RETRY, attempt + 1);
		});
	}

	/**
	 * Places the current cast and removes academy NPCs no longer in it, except those the player
	 * can see or that are already waiting to leave.
	 *
	 * @return true if an absent NPC is still in the player's sight.
	 */
	public static boolean refreshPresence(ServerPlayer player) {
		StoryState st = StoryState.of(player);
		if (!st.flag("academy.started") || st.flag("academy.done") || st.flag("academy.skipped"))
			return false;
		Scene scene = scene(player);
		if (scene == null || scene == Scene.EXERCISE || scene == Scene.DONE)
			return false;
		Grounds grounds = grounds(player);
		// Compared by identity: a player in another level than the grounds is not refreshed.
		if (grounds == null || player.level() != grounds.level())
			return false;
		List<String> cast = AcademyPresence.filter(TraineePresence.of(player), scene,
				AcademyRules.cast(scene, st.flag("academy.sena_saved")));
		String here = grounds.level().dimension().identifier().toString();
		boolean witnessedAbsentee = false;
		for (PlacedNpcs.Entry entry : AcademyWorld.owned(player)) {
			// Only academy NPCs in the grounds' dimension that are outside the cast are looked at
			// here.
			if (!AcademyNpcs.isAcademy(entry.npcId()) || !entry.dimension().equals(here)
					|| cast.contains(entry.npcId()))
				continue;
			boolean witnessed = entityInSight(player, entry.entity());
			// getOrDefault with Set.of() checks the queue without creating an entry for the
			// player.
			boolean beingSeen = witnessed || LEAVING.getOrDefault(player.getUUID(), Set.of()).contains(entry.entity());
			if (!beingSeen)
				StoryNpcPlacement.remove(player.level().getServer(), entry.entity());
			else if (witnessed)
				witnessedAbsentee = true;
		}
		for (String id : cast)
			placeOne(player, st, grounds, scene, id); // idempotent
		return witnessedAbsentee;
	}

	/** Whether the entity is within 40 blocks of the player in the same level and in line of sight. */
	private static boolean entityInSight(ServerPlayer player, UUID entityId) {
		Entity entity = entity(player.level().getServer(), entityId);
		return entity != null && entity.level() == player.level() && entity.distanceTo(player) < 40
				&& player.hasLineOfSight(entity);
	}

	// ---------------- NPCs waiting to leave ----------------

	/** Per player, the NPCs that leave once the player is no longer close to them; see {@link #tickLeaving}. */
	private static final java.util.Map<UUID, Set<UUID>> LEAVING
			= new java.util.concurrent.ConcurrentHashMap<>();

	/** Whether any NPC is waiting to leave. */
	static boolean anyLeaving() {
		return !LEAVING.isEmpty();
	}

	/** The loaded entity with this id in any level, or null. */
	private static net.minecraft.world.entity.@Nullable Entity loaded(MinecraftServer server, java.util.UUID id) {
		for (ServerLevel level : server.getAllLevels()) {
			net.minecraft.world.entity.Entity entity = level.getEntity(id);
			if (entity != null)
				return entity;
		}
		return null;
	}

	/**
	 * Queues an NPC to leave later when it is loaded within 12 blocks of the player in the same
	 * level; false otherwise, and the caller removes it at once.
	 */
	private static boolean defer(ServerPlayer player, UUID prop) {
		net.minecraft.world.entity.Entity entity = loaded(player.level().getServer(), prop);
		if (entity == null || entity.level() != player.level() || entity.distanceToSqr(player) > LEAVE_DISTANCE * LEAVE_DISTANCE)
			return false;
		// A concurrent key set, because tickLeaving and enterScene may both change it.
		LEAVING.computeIfAbsent(player.getUUID(), unused -> ConcurrentHashMap.newKeySet()).add(prop);
		return true;
	}

	/** Removes the player's extras from other scenes; human ones close to the player leave later instead. */
	private static void retireExtras(ServerPlayer player, int stamp) {
		// Stamp 0 (untagged) always differs from the current stamp, so untagged extras are retired
		// too.
		for (net.minecraft.world.entity.Entity extra : AcademyWorld.extras(player,
				e -> e.getPersistentData().getIntOr("bc_academy_scene", 0) != stamp))
			if (extra instanceof net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity
					&& defer(player, extra.getUUID()))
				continue;
			else
				extra.discard();
	}

	/**
	 * Once a second, lets queued NPCs go: dead or unloaded ones are dropped from the queue, and
	 * those no longer close to their player are removed or walk off.
	 */
	static void tickLeaving(MinecraftServer server) {
		// Every 20 ticks, which is once a second at 20 ticks per second.
		if (server.getTickCount() % 20 != 0)
			return;
		var iterator = LEAVING.entrySet().iterator();
		while (iterator.hasNext()) {
			var line = iterator.next();
			ServerPlayer player = server.getPlayerList().getPlayer(line.getKey());
			var props = line.getValue().iterator();
			while (props.hasNext()) {
				UUID id = props.next();
				net.minecraft.world.entity.Entity prop = loaded(server, id);
				if (prop == null || !prop.isAlive()) {
					props.remove();
					continue;
				}
				// An offline player also releases everything they had queued.
				if (player == null || prop.level() != player.level() || prop.distanceToSqr(player) > LEAVE_DISTANCE * LEAVE_DISTANCE) {
					props.remove();
					// Without a placement to remove, the entity leaves on its own.
					if (!StoryNpcPlacement.remove(server, id))
						StoryNpcPlacement.leave(prop);
				}
			}
			// Empty sets are dropped so that anyLeaving turns false once the queue drains.
			if (line.getValue().isEmpty())
				iterator.remove();
		}
	}

	// ---------------- story flag changes ----------------

	/**
	 * Reacts to academy flags being set: a scene flag enters that scene (or finishes the arc) a
	 * moment later, and the field exercise's choice and hold flags go to {@link FieldExercise}.
	 */
	static void onStoryChange(ServerPlayer player, StoryState store, StoryState.Change change) {
		// Only a flag being switched on (after == 1) counts; clearing a flag does nothing here.
		if (player == null || change.kind() != StoryState.Change.Kind.FLAG || change.after() != 1)
			return;
		String key = change.key();
		if (!key.startsWith("academy."))
			return;
		Scene scene = Scene.byFlag(key);
		if (scene == null || scene == Scene.EXERCISE) {
			if (key.equals("academy.choice.obey") || key.equals("academy.choice.turn_back"))
				later(player, 1, p -> FieldExercise.onChoice(p, key.equals("academy.choice.turn_back")));
			else if (key.equals("academy.exercise.held"))
				later(player, 1, FieldExercise::resolve);
			return;
		}
		// Started and skipped are checked again when the delay ends, since a skip or reset may
		// land during those 40 ticks.
		later(player, SCENE_DELAY, p -> {
			if (StoryState.of(p).flag("academy.started")
					&& !StoryState.of(p).flag("academy.skipped")) {
				if (scene == Scene.DONE)
					finish(p);
				else
					enterScene(p, scene);
			}
		});
	}

	// ---------------- graduation ----------------

	/** Closes the arc: ends the exercise and bouts, removes the academy NPCs and extras, and hands out the graduate's gear. */
	static void finish(ServerPlayer player) {
		StoryState st = StoryState.of(player);
		// Set first, so restore and the presence refresh stop early from here on.
		st.setFlag("academy.done", true);
		st.set("academy.scene", Scene.DONE.ordinal() + 1);
		FieldExercise.end(player);
		AcademyDuels.endFor(player);
		AcademyWorld.remove(player, AcademyNpcs::isAcademy);
		AcademyWorld.clearExtras(player, e -> true);
		grantDenreishinki(player);
		dressGraduate(player);
		SeireiteiResidents.ensure(player);
	}

	/** A shinigami graduate's trainee uniform is swapped for the standard one. */
	static void dressGraduate(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables v = BleachcraftModVariables.get(player);
		if (v == null || !"shinigami".equals(
				net.mcreator.bleachcraft.RaceStateResolver.resolveEffectiveRace(v.Race, v.Rank, v.ArrancarStage)))
			return;
		swapUniform(player, "torso", "trainee_kimono", "shihakusho_kimono");
		swapUniform(player, "legs", "trainee_hakama", "shihakusho_hakama");
	}

	private static void swapUniform(ServerPlayer player, String slot, String trainee, String dressed) {
		try {
			var data = net.mcreator.bleachcraft.inventory.BleachInventoryService.getData(player);
			String equipped = data.getGearSlots().get(slot);
			// The trainee piece is taken off only when it is the piece being worn.
			if (trainee.equals(equipped))
				net.mcreator.bleachcraft.inventory.BleachInventoryService.unequipSlot(player, slot);
			int held = net.mcreator.bleachcraft.inventory.BleachInventoryService.getVirtualItemCount(
					player, "gear:" + trainee);
			// Every copy held is removed by adding the negative count.
			if (held > 0)
				net.mcreator.bleachcraft.inventory.BleachInventoryService.addVirtualItemCountSilent(
						player, "gear:" + trainee, -held);
			// Something else is worn in that slot: leave it on.
			var gearSlots = net.mcreator.bleachcraft.inventory.BleachInventoryService.getData(player).getGearSlots();
			String stillEquipped = gearSlots.get(slot);
			if (stillEquipped != null && !stillEquipped.isEmpty())
				return;
			// The standard piece is added only when the player holds none, so graduating twice
			// does not duplicate it.
			if (net.mcreator.bleachcraft.inventory.BleachInventoryService.getVirtualItemCount(
					player, "gear:" + dressed) <= 0)
				net.mcreator.bleachcraft.inventory.BleachInventoryService.addVirtualItemCountSilent(
						player, "gear:" + dressed, 1);
			net.mcreator.bleachcraft.inventory.BleachInventoryService.equipGearSlot(player, slot, dressed);
		} catch (RuntimeException ex) {
			BleachcraftMod.LOGGER.warn("Academy graduation: could not change the {} uniform", slot, ex);
		}
	}

	static void grantDenreishinki(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables v = BleachcraftModVariables.get(player);
		if (v == null || !"shinigami".equals(
				net.mcreator.bleachcraft.RaceStateResolver.resolveEffectiveRace(v.Race, v.Rank, v.ArrancarStage)))
			return;
		// Given only when the player holds none, so they never get more than one from this.
		if (net.mcreator.bleachcraft.inventory.BleachInventoryService.getVirtualItemCount(player,
				"item:denreishinki") <= 0)
			net.mcreator.bleachcraft.inventory.BleachInventoryService.addVirtualItemCountSilent(player,
					"item:denreishinki", 1);
		OrderService.refresh(player);
	}

	/** The skip command: marks the arc skipped and done, pays the skip rewards and resets the unfinished quests. */
	public static void skip(ServerPlayer player) {
		StoryState st = StoryState.of(player);
		// Started is set as well, so eligibility does not start the arc again after a skip.
		st.setFlag("academy.started", true);
		st.setFlag("academy.skipped", true);
		st.setFlag("academy.done", true);
		st.set("academy.scene", Scene.DONE.ordinal() + 1);
		FieldExercise.end(player);
		AcademyDuels.endFor(player);
		net.mcreator.bleachcraft.story.arcs.SkipRewards.pay(player, AcademyRules.QUESTS);
		// Quests not completed are reset.
		for (String quest : AcademyRules.QUESTS) {
			if (QuestService.state(player, quest) != net.mcreator.bleachcraft.story.quest.QuestConditions.State.COMPLETE)
				QuestService.reset(player, quest);
		}
		AcademyWorld.remove(player, AcademyNpcs::isAcademy);
		AcademyWorld.clearExtras(player, e -> true);
		grantDenreishinki(player);
		dressGraduate(player);
		SeireiteiResidents.ensure(player);
	}

	/** Resets the arc and starts it again from where the player stands. */
	public static void restart(ServerPlayer player) {
		reset(player);
		// reset clears academy.started through the academy. prefix; without it start would return
		// false.
		start(player);
	}

	/** Clears the arc: its NPCs, extras, quests, flags, counters, markers and classmate memories. */
	public static void reset(ServerPlayer player) {
		FieldExercise.end(player);
		AcademyDuels.endFor(player);
		StoryState st = StoryState.of(player);
		// The recruiter is removed only if the arc placed him.
		boolean hadRecruiter = st.flag("academy.recruiter_placed");
		AcademyWorld.remove(player, id -> AcademyNpcs.isAcademy(id)
				|| (hadRecruiter && id.equals("gotei_recruiter")));
		AcademyWorld.clearExtras(player, e -> true);
		for (String quest : AcademyRules.QUESTS)
			QuestService.reset(player, quest);
		// Arc flags are switched off and counters set to 0 instead of being removed.
		for (String flag : st.flags())
			if (arcKey(flag))
				st.setFlag(flag, false);
		for (String counter : st.counters())
			if (arcKey(counter))
				st.set(counter, 0);
		for (String npc : AcademyNpcs.IDS)
			for (String key : st.memoryKeys(npc))
				st.setMemory(npc, key, 0);
	}

	/** Whether a story key belongs to the arc. */
	static boolean arcKey(String key) {
		// marker.academy. covers the quest markers, the grounds included, so start sets new ones
		// afterwards.
		return key.startsWith("academy.") || key.startsWith("marker.academy.")
				|| key.startsWith("deed.academy_");
	}

	// ---------------- status (read-only) ----------------

	public static List<String> status(ServerPlayer player) {
		StoryState st = StoryState.of(player);
		List<String> out = new ArrayList<>();
		Scene scene = scene(player);
		out.add("Academy: " + (st.flag("academy.done")
				? (st.flag("academy.skipped") ? "skipped" : "graduated")
				: st.flag("academy.started") ? "in progress" : "not started")
				+ ", scene " + (scene == null ? "-" : scene.name()) + ", level " + level(player)
				+ ", eligible " + eligible(player, false));
		QuestMarkers.Marker grounds = QuestMarkers.get(st, "academy.grounds");
		if (grounds != null)
			out.add("Grounds " + grounds.x() + " " + grounds.y() + " " + grounds.z()
					+ " in " + grounds.dimension() + ", facing " + st.counter("academy.grounds.yaw"));
		for (String quest : AcademyRules.QUESTS) {
			var qstate = QuestService.state(player, quest);
			if (qstate == net.mcreator.bleachcraft.story.quest.QuestConditions.State.NONE)
				continue;
			String objective = QuestService.currentObjective(player, quest);
			out.add("  " + quest + ": " + qstate
					+ (objective.isEmpty() ? "" : " at " + objective));
		}
		java.util.List<Integer> top = AcademyRules.topLeanings(d -> st.counter(AcademyRules.lean(d)));
		out.add("Sena saved " + st.flag("academy.sena_saved")
				+ ", turned back " + st.flag("academy.choice.turn_back")
				+ ", obeyed " + st.flag("academy.choice.obey")
				+ ", quiz " + st.counter("academy.quiz.correct")
				+ ", leanings " + top
				+ ", Tomoe affinity " + st.memory("tomoe", "affinity")
				+ ", Daichi affinity " + st.memory("daichi", "affinity"));
		java.util.Set<String> placed = new java.util.LinkedHashSet<>();
		for (PlacedNpcs.Entry entry : AcademyWorld.owned(player))
			placed.add(entry.npcId());
		out.add("Placed for them: " + placed + "; exercise " + FieldExercise.describe(player));
		return out;
	}

	// ---------------- command verbs ----------------

	/** Teaches Shakkaho and Sai, and puts each into a free move slot unless a slot already holds it. */
	public static void teachKido(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		// The unlocked list may be stored with quotes and brackets; keep what is already known.
		java.util.Set<String> known = new java.util.LinkedHashSet<>();
		// Tolerant parsing. Example: ["Sai";"Byakurai"] becomes {sai, byakurai}, and after
		// shakkaho is added the stored value is "sai,byakurai,shakkaho".
		String raw = vars.KidoUnlocked == null ? "" : vars.KidoUnlocked.replace("\"", "");
		for (String token : raw.replace("[", "").replace("]", "").split("[,;]"))
			if (!token.isBlank())
				known.add(token.trim().toLowerCase(java.util.Locale.ROOT));
		known.add("shakkaho");
		known.add("sai");
		// Always written back as lower-case names joined by commas.
		vars.KidoUnlocked = String.join(",", known);
		for (String spell : new String[] {"shakkaho", "sai"}) {
			assignSlot(vars, spell);
		}
		vars.syncPlayerVariables(player);
	}

	/** Puts the spell into the first empty move slot; a slot already holding it is left alone. */
	private static void assignSlot(BleachcraftModVariables.PlayerVariables vars, String spell) {
		String[] slots = new String[] {vars.Move1, vars.Move2, vars.Move3, vars.Move4, vars.Move5};
		for (String slot : slots)
			if (spell.equalsIgnoreCase(slot == null ? "" : slot.trim()))
				return; // already in a slot
		// If all five slots are taken, the spell is unlocked but put into no slot.
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] == null || slots[i].isBlank()) {
				switch (i) {
					case 0 -> vars.Move1 = spell;
					case 1 -> vars.Move2 = spell;
					case 2 -> vars.Move3 = spell;
					case 3 -> vars.Move4 = spell;
					default -> vars.Move5 = spell;
				}
				return;
			}
		}
	}

	/** Spawns the quest extras named by {@code what}: district souls, the lost child, hunt or exam Hollows. */
	public static void spawn(ServerPlayer player, String what) {
		Grounds grounds = grounds(player);
		if (grounds == null)
			return;
		// Stamp with the scene a pending scene flag is about to enter, so that scene's sweep
		// keeps these extras.
		Scene current = scene(player);
		// Example: the scene is CLASSES and the PATROL flag is already set while its delayed entry
		// is still pending. Spawns are stamped for PATROL, so entering PATROL does not retire
		// them. EXERCISE and DONE never take a pending stamp.
		Scene pending = newestFlagged(StoryState.of(player));
		Scene scene = pending != null && pending != Scene.DONE
				&& current != Scene.EXERCISE && (current == null || pending.ordinal() > current.ordinal())
				? pending : current;
		int stamp = scene == null ? 0 : scene.ordinal() + 1;
		ServerLevel level = grounds.level();
		// The seed is fixed per player and per kind of spawn; the district souls add i to it.
		long seed = player.getUUID().getLeastSignificantBits() ^ what.hashCode();
		// One roll shared by the whole spawn, plus a fresh one per Hollow.
		double volley = level.getRandom().nextDouble();
		IntFunction<String> pick = slot -> AcademyRules.starterHollow(scene, slot, volley,
				level.getRandom().nextDouble());
		switch (what) {
			case "district" -> {
				if (!active(player, "academy/konso_practice"))
					return;
				var at = awaySpot(player, grounds, "academy.district", AcademyRules.DISTRICT);
				if (!firstOrLoaded(player, level, what, at))
					return;
				int sent = count(player, "academy/konso_practice", "konso");
				int alive = AcademyWorld.extras(player,
						e -> e.isAlive() && e.entityTags().contains("bc_academy_district")).size();
				int missing = AcademyRules.districtMissing(sent, alive);
				for (int i = 0; i < missing; i++) {
					// Offsets by index: 0 → (-3, 0, 0), 1 → (0, 0, 3), 2 → (3, 0, 0).
					HumanNpcEntity soul = AcademyWorld.plus(player, level, at.add(i * 3 - 3, 0, (i % 2) * 3),
							false, seed + i, stamp);
					if (soul != null)
						soul.addTag("bc_academy_district");
				}
				// A full set of souls at the district objective comes with a Hollow.
				if (missing == DISTRICT_SOULS
						&& QuestService.currentObjective(player, "academy/konso_practice").equals("district"))
					AcademyWorld.hollow(player, level, pick.apply(0), at.add(10, 0, 8), stamp, null);
			}
			case "child" -> {
				// Only while the quest is active and the child has not been sent on yet.
				if (!active(player, "academy/lost_child")
						|| count(player, "academy/lost_child", "konso") > 0)
					return;
				var at = awaySpot(player, grounds, "academy.child", AcademyRules.CHILD);
				if (!firstOrLoaded(player, level, what, at))
					return;
				// One child at a time.
				if (!AcademyWorld.extras(player,
						e -> e.isAlive() && e.entityTags().contains("bc_academy_child")).isEmpty())
					return;
				HumanNpcEntity child = AcademyWorld.plus(player, level, at, true, seed, stamp);
				if (child != null)
					child.addTag("bc_academy_child");
				if (QuestService.currentObjective(player, "academy/lost_child")
						.equals("find")) {
					AcademyWorld.hollow(player, level, pick.apply(0), at.add(9, 0, 4), stamp, null);
					AcademyWorld.hollow(player, level, pick.apply(1), at.add(-8, 0, 7), stamp, null);
				}
			}
			case "hunt" -> {
				var at = awaySpot(player, grounds, "academy.hunt", AcademyRules.HUNT);
				if (!firstOrLoaded(player, level, what, at))
					return;
				int missing = AcademyRules.huntMissing(huntKills(player),
						AcademyWorld.extras(player,
								e -> e.isAlive() && e.entityTags().contains("bc_academy_hunt")).size());
				// Fill up to the hunt's target, alternating between two spots.
				Vec3[] perches = {at, at.add(4, 0, 3)};
				for (int i = 0; i < missing; i++)
					AcademyWorld.hollow(player, level, pick.apply(i),
							perches[i % perches.length], stamp, "bc_academy_hunt");
			}
			case "exam_hollow" -> {
				if (!QuestService.currentObjective(player, "academy/exam_practical").equals("hollow"))
					return;
				var at = awaySpot(player, grounds, "academy.exam_hollow",
						AcademyRules.EXAM_HOLLOW);
				// On campus the exam Hollow stands at its fixed spot.
				boolean campus = onCampus(grounds);
				if (campus) {
					net.minecraft.world.phys.Vec3 exact = SeireiteiSpots.feet(level, SeireiteiSpots.EXAM_HOLLOW);
					if (exact != null)
						at = exact;
				}
				if (!firstOrLoaded(player, level, what, at))
					return;
				if (campus) {
					QuestMarkers.set(StoryState.of(player), "academy.exam_hollow",
							level.dimension().identifier().toString(),
							(int) Math.floor(at.x), (int) Math.floor(at.y), (int) Math.floor(at.z));
					// The protection zone is 24 blocks around the Hollow's spot.
					TemporaryProtection.add(player.getUUID(), EXAM_ARENA, level, at, 24.0);
					// A player far from the exam ground is brought to the examinee's spot.
					net.minecraft.world.phys.Vec3 stand = SeireiteiSpots.feet(level, SeireiteiSpots.EXAM_PLAYER);
					// The player is moved only when in the same level and more than 40 blocks
					// away.
					if (stand != null && player.level() == level && player.position().distanceTo(at) > 40)
						player.teleportTo(level, stand.x, stand.y, stand.z, Set.of(),
								SeireiteiSpots.EXAM_PLAYER.yaw(), 0f, false);
				}
				// One exam Hollow at a time.
				if (!AcademyWorld.extras(player,
						e -> e.isAlive() && e.entityTags().contains("bc_academy_exam")).isEmpty())
					return;
				Mob exam = AcademyWorld.hollow(player, level, pick.apply(0), at, stamp, "bc_academy_exam");
				BleachcraftMod.LOGGER.info("Academy exam Hollow for {}: {} at {}",
						player.getGameProfile().name(),
						exam == null ? "not placed" : exam.getType().getDescriptionId(), BlockPos.containing(at).toShortString());
			}
			default -> BleachcraftMod.LOGGER.warn("academy_spawn: unknown '{}'", what);
		}
	}

	/** Tops up the district souls and the lost child for living players near those markers. */
	static void refillAway(MinecraftServer server) {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (!player.isAlive() || player.isSpectator())
				continue;
			StoryState st = StoryState.of(player);
			if (!st.flag("academy.started") || st.flag("academy.done")
					|| st.flag("academy.skipped"))
				continue;
			String konso = QuestService.currentObjective(player, "academy/konso_practice");
			if ((konso.equals("district") || konso.equals("konso"))
					&& nearMarker(player, st, "academy.district"))
				spawn(player, "district");
			String t = QuestService.currentObjective(player, "academy/lost_child");
			if ((t.equals("find") || t.equals("konso"))
					&& nearMarker(player, st, "academy.child"))
				spawn(player, "child");
		}
	}

	private static boolean nearMarker(ServerPlayer player, StoryState st, String name) {
		QuestMarkers.Marker marker = QuestMarkers.get(st, name);
		if (marker == null
				|| !marker.dimension().equals(player.level().dimension().identifier().toString()))
			return false;
		double dx = player.getX() - (marker.x() + 0.5);
		double dz = player.getZ() - (marker.z() + 0.5);
		// A 32-block radius around the marker's block centre.
		return dx * dx + dz * dz <= 32 * 32;
	}

	/** The first spawn of a kind always goes ahead; later ones wait until the site's chunk has its entities loaded. */
	private static boolean firstOrLoaded(ServerPlayer player, ServerLevel level, String what, net.minecraft.world.phys.Vec3 at) {
		StoryState st = StoryState.of(player);
		String key = "academy.spawned." + what;
		// The first spawn skips the chunk check because its flag is not yet set. The flag uses the
		// academy. prefix, so reset clears it.
		if (st.flag(key)
				&& !level.areEntitiesLoaded(net.minecraft.world.level.ChunkPos.pack(
						(int) Math.floor(at.x) >> 4, (int) Math.floor(at.z) >> 4)))
			return false;
		st.setFlag(key, true);
		return true;
	}

	private static int huntKills(ServerPlayer player) {
		return count(player, "academy/daichi_hunt", "hunt");
	}

	private static int count(ServerPlayer player, String questId, String objectiveId) {
		var quest = net.mcreator.bleachcraft.story.quest.QuestRegistry.get(questId);
		net.mcreator.bleachcraft.story.quest.QuestLog.Progress log = QuestService.log(player).get(questId);
		// An unknown quest or objective counts as 0.
		int index = quest == null ? -1 : quest.indexOf(objectiveId);
		return log != null && index >= 0 ? log.count(index) : 0;
	}

	/** Records the divisions Tomoe and Daichi head for, from the player's leanings and their affinity. */
	static void recommend(ServerPlayer player) {
		StoryState st = StoryState.of(player);
		List<Integer> top = AcademyRules.topLeanings(d -> st.counter(AcademyRules.lean(d)));
		Integer recommended = top.isEmpty() ? null : top.getFirst();
		int tomoe = AcademyRules.classmateDivision("tomoe",
				st.memory("tomoe", "affinity"), recommended);
		int daichi = AcademyRules.classmateDivision("daichi",
				st.memory("daichi", "affinity"), recommended);
		st.set("academy.tomoe.division", tomoe);
		st.set("academy.daichi.division", daichi);
		if (!top.isEmpty()) {
			String grade = top.size() == 1 ? "the " + AcademyRules.ordinal(top.get(0)) + " Division"
					: "the " + AcademyRules.ordinal(top.get(0)) + " or the "
							+ AcademyRules.ordinal(top.get(1)) + " Division";
		}
	}

	/**
	 * In ticks: 60 is three seconds and 40 is two seconds at 20 ticks per second.
	 */
	static final int START_DELAY = 60;
	static final int SCENE_DELAY = 40;
	static final double CAST_RANGE = 64;
	static final double EXTRAS_RANGE = 160;
	static final int DISTRICT_SOULS = 3;
	static final int GROUNDS_REACH = 32;
	static final int HOHO_REACH = 8;
	static final int AWAY_REACH = 24;

	/**
	 * Runs {@code beat} for the player after {@code ticks}; skipped if the player has left, and
	 * retried every second while they are dead.
	 */
	static void later(ServerPlayer player, int ticks, Consumer<ServerPlayer> beat) {
		MinecraftServer server = player.level().getServer();
		UUID id = player.getUUID();
		// Always scheduled on the overworld, whatever level the player is in.
		KendoScheduler.runLater(server.overworld(), ticks, () -> {
			ServerPlayer p = server.getPlayerList().getPlayer(id); // re-fetch: the player may have relogged
			if (p == null)
				return;
			// A dead player is retried every 20 ticks until they respawn or leave.
			if (p.isAlive())
				beat.accept(p);
			else
				later(p, 20, beat);
		});
	}

	/** The entity with this id in any level, or null. */
	static @Nullable Entity entity(MinecraftServer server, @Nullable UUID id) {
		if (id == null)
			return null;
		for (ServerLevel level : server.getAllLevels()) {
			Entity entity = level.getEntity(id);
			if (entity != null)
				return entity;
		}
		return null;
	}

	static boolean active(ServerPlayer player, String questId) {
		QuestLog.Progress log = QuestService.log(player).get(questId);
		return log != null && log.status() == QuestLog.Status.ACTIVE;
	}
}
