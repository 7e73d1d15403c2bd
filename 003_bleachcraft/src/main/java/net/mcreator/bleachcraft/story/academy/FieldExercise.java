package net.mcreator.bleachcraft.story.academy;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.story.arcs.TickProbe;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.quest.QuestConditions;
import net.mcreator.bleachcraft.story.quest.QuestLog;
import net.mcreator.bleachcraft.story.quest.QuestMarkers;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.mcreator.bleachcraft.story.quest.SitePreload;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The academy field exercise: training constructs at an overworld site, then
 * Huge Hollows break in, Kotaro and Aya fall, and Hisagi offers the obey /
 * turn-back choice, until the squad arrives and the scene resolves.
 *
 * <p>This class also moves the player between the academy grounds and the site.
 */
public final class FieldExercise {
	/** How far from the site centre the player may stand while holding the line. */
	static final int HOLD_RANGE = 26;

	/** Stages of the exercise. */
	public enum Phase {
		EXERCISE, BREAK, RETREAT, HOLD, RESOLVE, OVER
	}

	private static final java.util.Map<UUID, FieldExercise> LIVE = new java.util.concurrent.ConcurrentHashMap<>();

	/** Whether any player has a live exercise. */
	static boolean anyLive() {
		return !LIVE.isEmpty();
	}

	private final UUID player;
	private final ServerLevel level;
	private final Vec3 centre;
	private final float yaw;
	Phase phase = Phase.EXERCISE;
	long phaseAt;
	/** Huge Hollows spawned at the break, by id. */
	final List<UUID> hollows = new ArrayList<>();
	final List<UUID> squad = new ArrayList<>();
	private long nextVolley;
	static final int SPOT_REACH = 32;

	private FieldExercise(UUID player, ServerLevel level, Vec3 centre, float yaw, long now) {
		this.player = player;
		this.level = level;
		this.centre = centre;
		this.yaw = yaw;
		this.phaseAt = now;
	}

	public static @org.jspecify.annotations.Nullable FieldExercise of(net.minecraft.server.level.ServerPlayer player) {
		return player == null ? null : LIVE.get(player.getUUID());
	}

	public Phase phase() {
		return phase;
	}

	/** Live hollows the exercise still has on the field. */
	public int hollowsAlive() {
		int alive = 0;
		for (UUID id : hollows) {
			if (level.getEntity(id) instanceof net.minecraft.world.entity.LivingEntity living && living.isAlive()) {
				alive++;
			}
		}
		return alive;
	}

	static String describe(net.minecraft.server.level.ServerPlayer player) {
		FieldExercise live = of(player);
		return live == null ? "off" : (live.phase + " at " + BlockPos.containing(live.centre).toShortString());
	}

	/** A site-local spot resolved against the site centre, on dry ground. */
	Vec3 at(AcademyRules.Spot spot) {
		double[] xz = AcademyRules.toWorld(centre.x, centre.z, yaw, spot.lx(), spot.lz());
		return net.mcreator.bleachcraft.story.quest.SiteGround.offWater(level, new Vec3(xz[0], AcademyWorld.surface(level, xz[0], xz[1]), xz[1]), SPOT_REACH);
	}

	// ---------- Whole-site transfer ----------

	/** Players with a site transfer in progress; a second transfer is ignored meanwhile. */
	private static final java.util.Set<UUID> TRANSFERRING = java.util.concurrent.ConcurrentHashMap.newKeySet();

	/**
	 * Move the player to their field site. Terrain around the stored site (or a
	 * new spot near the player) is preloaded before the site is chosen.
	 */
	static void transferToSite(net.minecraft.server.level.ServerPlayer player) {
		// Set.add returns false when the UUID is already present, so a second call during a
		// pending preload does nothing.
		if (!TRANSFERRING.add(player.getUUID())) {
			return;
		}
		net.minecraft.server.MinecraftServer server = player.level().getServer();
		net.minecraft.server.level.ServerLevel overworld = server.overworld();
		// Reuse the stored site when there is one, else look near the player.
		net.mcreator.bleachcraft.story.quest.QuestMarkers.Marker site = net.mcreator.bleachcraft.story.quest.QuestMarkers.get(StoryState.of(player), "academy.site");
		BlockPos around = site == null ? siteNear(player, overworld) : new BlockPos(site.x(), site.y(), site.z());
		net.mcreator.bleachcraft.story.arcs.TickProbe.watch("field site transfer", 600);
		// The site is chosen only after the terrain around the spot is loaded, because ensure and
		// recheck read the ground there.
		SitePreload.then(player, overworld, around, p -> chooseSite(p, overworld, around, site == null));
	}

	/** Builds a fresh site or rechecks the stored one, stores its centre when it moved, then arrives. */
	private static void chooseSite(ServerPlayer player, ServerLevel overworld, BlockPos around, boolean fresh) {
		StoryState state = StoryState.of(player);
		BlockPos centre = fresh ? TickProbe.time("field site: ensure", () -> AcademyFieldSite.ensure(overworld, around))
				: TickProbe.time("field site: recheck", () -> AcademyFieldSite.recheck(overworld, around));
		// The marker is rewritten for a fresh site, or when the recheck moved the centre in X or
		// Z; a change in Y alone keeps the stored marker.
		if (fresh || centre.getX() != around.getX() || centre.getZ() != around.getZ()) {
			QuestMarkers.set(state, "academy.site", "minecraft:overworld", centre.getX(), centre.getY(), centre.getZ());
		}
		// The site ended up far from the preloaded spot: preload it too.
		if (centre.distManhattan(around) > 48) {
			SitePreload.then(player, overworld, centre, p -> arrive(p, overworld, centre));
		} else {
			arrive(player, overworld, centre);
		}
	}

	private static void arrive(net.minecraft.server.level.ServerPlayer player, net.minecraft.server.level.ServerLevel overworld, BlockPos centre) {
		// The transfer guard is released here, at arrival. If a preload never calls back, the
		// player stays in TRANSFERRING until forget clears it.
		TRANSFERRING.remove(player.getUUID());
		StoryState state = StoryState.of(player);
		float yaw = state.counter("academy.grounds.yaw");
		// Arrival spot on the site's surface, moved off water.
		Vec3 c = Vec3.atBottomCenterOf(centre);
		double[] raw = AcademyRules.toWorld(c.x, c.z, yaw, AcademyRules.SITE_ARRIVAL.lx(), AcademyRules.SITE_ARRIVAL.lz());
		Vec3 dry = net.mcreator.bleachcraft.story.arcs.TickProbe.time("field site: arrival ground", () -> net.mcreator.bleachcraft.story.quest.SiteGround.offWater(overworld, new Vec3(raw[0], AcademyWorld.surface(overworld, raw[0], raw[1]), raw[1]), 16));
		senkaimon(player, true);
		net.mcreator.bleachcraft.story.arcs.TickProbe.time("field site: teleport", () -> net.mcreator.bleachcraft.world.DimensionTravelHelper.teleportToExact(
				player,
				net.minecraft.world.level.Level.OVERWORLD,
				BlockPos.containing(dry.x, dry.y, dry.z)));
		face(player, yaw);
		// The exercise itself is set up a moment after arrival.
		AcademyService.enterScene(player, AcademyRules.Scene.EXERCISE);
		AcademyService.later(player, 10, p -> net.mcreator.bleachcraft.story.arcs.TickProbe.time("field site: begin", () -> begin(p, overworld, c, yaw)));
	}

	/**
	 * Where a new field site is sought: 160 blocks east of the player's grounds
	 * when those are in the overworld, else on a ring 200 to 400 blocks from the
	 * world spawn, at an angle and distance taken from the player's UUID.
	 */
	static BlockPos siteNear(net.minecraft.server.level.ServerPlayer player, net.minecraft.server.level.ServerLevel overworld) {
		AcademyWorld.Grounds grounds = AcademyService.grounds(player);
		if (grounds != null && AcademyWorld.overworld(grounds.level())) {
			return BlockPos.containing(grounds.x() + 160, grounds.y(), grounds.z());
		}
		BlockPos spawn = overworld.getServer().getRespawnData().pos();
		long bits = player.getUUID().getMostSignificantBits();
		// Angle uses the low 16 bits of the UUID's high half: 0 gives 0 radians, 0x8000 gives pi,
		// so each player gets a fixed bearing from spawn.
		double angle = ((bits & 0xFFFFL) / 65536.0) * Math.PI * 2.0;
		// Distance uses bits 16 to 23: 0 gives 200 blocks, 255 gives 400, 128 gives about 300.
		double distance = 200.0 + ((bits >>> 16) & 0xFFL) / 255.0 * 200.0;
		return BlockPos.containing(spawn.getX() + Math.cos(angle) * distance, spawn.getY(), spawn.getZ() + Math.sin(angle) * distance);
	}

	/**
	 * End the exercise and bring the player back to their academy grounds once
	 * that area is loaded.
	 */
	static void transferToGrounds(net.minecraft.server.level.ServerPlayer player) {
		AcademyWorld.Grounds grounds = AcademyService.grounds(player);
		// end runs before the grounds are loaded, so the site is torn down even if the player
		// never arrives back.
		end(player);  // remove the site's extras
		if (grounds != null) {
			SitePreload.afterLoaded(player, grounds.level(), BlockPos.containing(grounds.x(), grounds.y(), grounds.z()), 0,
					p -> returnToGrounds(p, grounds));
		} else {
			returnToGrounds(player, null);
		}
	}

	private static void returnToGrounds(net.minecraft.server.level.ServerPlayer player, AcademyWorld.@Nullable Grounds grounds) {
		StoryState state = StoryState.of(player);
		// A finished hold settles Sena's fate and starts the aftermath quest.
		if (state.flag("academy.exercise.held")) {
			// Sena's fate is decided the same way as in resolve, so it is right even when resolve
			// never ran, for example after a reconnect.
			state.setFlag("academy.sena_saved", AcademyRules.senaLives(state.flag("academy.choice.turn_back"),
					state.flag("academy.sena_reached"), state.flag("academy.retreat_in_time")));
			// Here the aftermath quest is started with true. The later start, with false, runs
			// only if the quest is still NONE.
			net.mcreator.bleachcraft.story.quest.QuestService.start(player, "academy/aftermath", true);
		}
		if (grounds == null) {
			return;  // no grounds to return to
		}
		var at = grounds.at(new AcademyRules.Spot(-4, -12, 0));
		senkaimon(player, false);
		net.mcreator.bleachcraft.world.DimensionTravelHelper.teleportToExact(player, grounds.level().dimension(), BlockPos.containing(at));
		face(player, grounds.yaw());
		// Start the aftermath quest if it has not been started yet.
		if (QuestService.state(player, "academy/aftermath") == QuestConditions.State.NONE) {
			QuestService.start(player, "academy/aftermath", false);
		}
		// Enter the aftermath scene when its flag is already set; otherwise only set the flag.
		if (state.flag(AcademyRules.Scene.AFTERMATH.flag())) {
			AcademyService.enterScene(player, AcademyRules.Scene.AFTERMATH);
		} else {
			state.setFlag(AcademyRules.Scene.AFTERMATH.flag(), true);
		}
	}

	static void face(net.minecraft.server.level.ServerPlayer player, float yaw) {
		if (player.level() instanceof net.minecraft.server.level.ServerLevel level) {
			player.teleportTo(level, player.getX(), player.getY(), player.getZ(), java.util.Set.of(), yaw, 5, false);
		}
	}

	/**
	 * The Senkaimon cue for a transfer: a screen fade and the Senkaimon sound,
	 * slightly lower when returning.
	 */
	static void senkaimon(net.minecraft.server.level.ServerPlayer player, boolean out) {
		if (player.connection != null) {
			net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
					net.mcreator.bleachcraft.network.TutorialCuePayload.fade(8, 16, 24));
		}
		player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
				net.mcreator.bleachcraft.registry.BleachSounds.RACE_PICKER_TICK_SENKAIMON.get(),
				net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, out ? 1.0F : 0.9F);
	}

	// ---------- The site: spawn the cast ----------

	/**
	 * Set up the live exercise: clear this scene's leftovers, protect the area,
	 * place the six academy NPCs, set the Sena and retreat markers and spawn the
	 * constructs the objective still needs.
	 */
	static void begin(ServerPlayer player, ServerLevel level, Vec3 centre, float yaw) {
		// end removes any live exercise, its protection and the academy NPCs first, so calling
		// begin twice never leaves two sets of NPCs or hollows.
		end(player); // a repeated begin must not double up
		// Scene extras are tagged with ordinal plus one, so the default 0 from getIntOr never
		// matches a real scene.
		int stamp = AcademyRules.Scene.EXERCISE.ordinal() + 1;
		// Leftover extras of this scene from an earlier run.
		AcademyWorld.clearExtras(player, e -> e.getPersistentData().getIntOr("bc_academy_scene", 0) == stamp);
		FieldExercise exercise = new FieldExercise(player.getUUID(), level, centre, yaw, level.getGameTime());
		LIVE.put(player.getUUID(), exercise);
		net.mcreator.bleachcraft.world.arena.TemporaryProtection.add(
				player.getUUID(), "academy_field", level, centre, 48.0);

		List<String> squad = List.of("hisagi", "sena", "kotaro", "aya", "tomoe", "daichi");
		for (String id : squad) {
			AcademyRules.Spot spot = AcademyRules.siteSpot(id);
			AcademyWorld.place(player, level, id, exercise.at(spot), yaw + spot.yaw());
		}
		// Quest markers for Sena and the retreat point
		Vec3 sena = exercise.at(AcademyRules.SITE_SENA);
		StoryState state = StoryState.of(player);
		QuestMarkers.set(state, "academy.sena", "minecraft:" + "overworld", (int) Math.floor(sena.x), (int) sena.y, (int) Math.floor(sena.z));
		Vec3 retreat = exercise.at(AcademyRules.SITE_RETREAT);
		QuestMarkers.set(state, "academy.retreat", "minecraft:" + "overworld", (int) Math.floor(retreat.x), (int) retreat.y, (int) Math.floor(retreat.z));

		int left = constructsLeft(player);
		exercise.spawnConstructs(player, left);
		BleachcraftMod.LOGGER.info("Field exercise for {} at {} ({} constructs)", player.getGameProfile().name(),
				BlockPos.containing(centre).toShortString(), left);
		// With nothing to spawn, no construct can die, so onConstructDown would never move the
		// quest on; this does that step here instead.
		if (left == 0) {
			// No constructs owed: fill the objective and break in if that is next,
			// as the last construct's death would.
			QuestService.fillKill(player, "academy/field_exercise", "constructs");
			if ("break".equals(QuestService.currentObjective(player, "academy/field_exercise"))) {
				exercise.breakIn(player);
			}
		}
	}

	/** How many constructs the objective still needs; zero outside that objective. */
	static int constructsLeft(ServerPlayer player) {
		if (!"constructs".equals(QuestService.currentObjective(player, "academy/field_exercise"))) {
			return 0;
		}
		QuestLog.Progress progress = QuestService.log(player).get("academy/field_exercise");
		net.mcreator.bleachcraft.story.quest.QuestDefinition quest = net.mcreator.bleachcraft.story.quest.QuestRegistry.get("academy/field_exercise");
		int idx = quest == null ? -1 : quest.indexOf("constructs");
		// The objective needs six kills. With no progress record, or a quest without a
		// "constructs" index, all six are owed; otherwise 6 minus kills, never below zero (for
		// example 4 kills gives 2).
		return progress == null || idx < 0 ? 6 : Math.max(0, 6 - progress.count(idx));
	}

	/** Each construct is a starter-tier hollow named "Training Construct". */
	private void spawnConstructs(ServerPlayer player, int count) {
		int stamp = AcademyRules.Scene.EXERCISE.ordinal() + 1;
		// One roll is shared by the whole wave, and each construct also gets its own random value.
		double roll = level.getRandom().nextDouble();
		for (int i = 0; i < count; i++) {
			net.minecraft.world.entity.Mob mob = AcademyWorld.scripted(player, level,
					AcademyWorld.type(AcademyRules.starterHollow(AcademyRules.Scene.EXERCISE, i, roll, level.getRandom().nextDouble())),
					at(AcademyRules.construct(i)), yaw + 180F, stamp,
					"bc_training_construct", 16.0, 1.5);
			if (mob != null) {
				mob.setCustomName(net.minecraft.network.chat.Component.literal("Training Construct"));
			}
		}
	}

	private static List<Entity> constructs(ServerPlayer player) {
		return AcademyWorld.extras(player, e -> e.isAlive() && e.entityTags().contains("bc_training_construct"));
	}

	/**
	 * A construct died: 30 ticks later, credit the objective once none are left,
	 * then break in if the objective moved on, or refill the wave.
	 */
	static void onConstructDown(ServerPlayer player) {
		FieldExercise exercise = of(player);
		if (exercise == null || exercise.phase != Phase.EXERCISE) {
			return;
		}
		// The 30 tick delay lets a group of deaths settle before the field is counted. The
		// exercise is looked up again because it may have ended or changed phase in the meantime.
		AcademyService.later(player, 30, l -> {
			FieldExercise live = of(l);
			if (live == null || live.phase != Phase.EXERCISE) {
				return;
			}
			if (constructs(l).isEmpty()) {
				QuestService.fillKill(l, "academy/field_exercise", "constructs");
			}
			// This is checked on its own, not only after fillKill, so a construct death still
			// triggers the break even when the objective moved on some other way.
			if (!"constructs".equals(QuestService.currentObjective(l, "academy/field_exercise"))) {
				// Objective done: clear what is left and break in
				constructs(l).forEach(Entity::discard);
				live.breakIn(l);
			} else if (constructs(l).isEmpty()) {
				live.refill(l);
			}
		});
	}

	/** Respawn whatever the objective still owes, and re-glow the set. */
	private void refill(ServerPlayer player) {
		int left = constructsLeft(player);
		if (left <= 0) {
			return;
		}
		spawnConstructs(player, left);
		mark(player);
	}

	/**
	 * While the constructs are the objective: bring a player who left the field
	 * back to the site, otherwise refill or re-mark the constructs.
	 */
	static void regroup(ServerPlayer player) {
		if (!"constructs".equals(QuestService.currentObjective(player, "academy/field_exercise"))) {
			return;
		}
		FieldExercise live = of(player);
		if (away(player)) {
			transferToSite(player);
			// The constructs are marked 20 ticks later, after the transfer has had time to run.
			// markLater does nothing if the exercise is not live yet.
			AcademyService.later(player, 20, FieldExercise::markLater);
			return;
		}
		if (constructs(player).isEmpty()) {
			// live is not null here: away returns true when there is no live exercise, and that
			// case returns above.
			live.refill(player);
		} else {
			live.mark(player);
		}
	}

	/** True when the player has walked off the exercise field. */
	static boolean away(ServerPlayer player) {
		FieldExercise live = of(player);
		// 52 blocks is beyond the 48 block protection radius. Being in another level or another
		// phase also counts as away.
		return live == null || live.phase != Phase.EXERCISE || player.level() != live.level
				|| player.position().distanceTo(live.centre) > 52.0;
	}

	private static void markLater(ServerPlayer player) {
		FieldExercise live = of(player);
		if (live != null) {
			live.mark(player);
		}
	}

	/** Make the live constructs discoverable; say what is left to do. */
	private void mark(ServerPlayer player) {
		for (Entity construct : constructs(player)) {
			construct.setGlowingTag(true);
		}
		int left = constructsLeft(player);
		if (left > 0) {
			player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
					left + (left == 1 ? " training construct" : " training constructs") + " left (glowing). Destroy them, then talk to Hisagi.")
					.withStyle(net.minecraft.ChatFormatting.YELLOW));
		}
	}

	// ---------- Phase transitions ----------

	/** Exercise cleared: the barrier shatters, Huge Hollows break in and Kotaro and Aya fall. */
	void breakIn(ServerPlayer player) {
		phase = Phase.BREAK;
		phaseAt = level.getGameTime();
		int stamp = AcademyRules.Scene.EXERCISE.ordinal() + 1;
		level.playSound(null, centre.x, centre.y, centre.z, net.minecraft.sounds.SoundEvents.GLASS_BREAK,
				net.minecraft.sounds.SoundSource.HOSTILE, 2.0F, 0.6F);
		level.playSound(null, centre.x, centre.y, centre.z, net.minecraft.sounds.SoundEvents.WARDEN_ROAR,
				net.minecraft.sounds.SoundSource.HOSTILE, 1.4F, 0.7F);
		barrier(player, true);
		// Huge Hollows, alternating between the two types, hunting the player
		List<net.minecraft.world.entity.EntityType<? extends net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity>> monsters = List.of(
				net.mcreator.bleachcraft.registry.BleachEntities.HOLLOW_ADJUCHA_TENTACLES.get(),
				net.mcreator.bleachcraft.registry.BleachEntities.HOLLOW_ADJUCHA_HORNED.get());
		for (int i = 0; i < AcademyRules.SITE_HOLLOWS.size(); i++) {
			AcademyRules.Spot spot = AcademyRules.SITE_HOLLOWS.get(i);
			net.minecraft.world.entity.Mob mob = AcademyWorld.scripted(player, level, monsters.get(i % monsters.size()),
					at(spot), yaw + 180F, stamp, "bc_academy_huge", 160.0, 3.0);
			if (mob != null) {
				mob.setCustomName(net.minecraft.network.chat.Component.literal("Huge Hollow"));
				mob.setTarget(player);
				hollows.add(mob.getUUID());
			}
		}
		// Kotaro and Aya fall where they stood
		for (String id : List.of("kotaro", "aya")) {
			net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity npc = AcademyWorld.find(player, id);
			if (npc == null) {
				continue;
			}
			level.sendParticles(net.minecraft.core.particles.ParticleTypes.DAMAGE_INDICATOR,
					npc.getX(), npc.getY() + 1.0, npc.getZ(), 12, 0.3, 0.5, 0.3, 0.1);
			level.playSound(null, npc.getX(), npc.getY(), npc.getZ(),
					net.minecraft.sounds.SoundEvents.PLAYER_HURT, net.minecraft.sounds.SoundSource.NEUTRAL, 1.0F, 0.8F);
			scriptedDeath(level, npc, null);
		}
		// Hisagi is wounded and free to move
		net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity hisagi = AcademyWorld.find(player, "hisagi");
		if (hisagi != null) {
			hisagi.setNoAi(false);
			hisagi.setHealth(hisagi.getMaxHealth() * 0.3F);
		}
		net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity sena = AcademyWorld.find(player, "sena");
		if (sena != null) {
			sena.setNoAi(false);
		}
		// Unless the choice is already made, Hisagi opens the break dialogue a moment later.
		if (chosen(player)) {
			return;
		}
		AcademyService.later(player, 50, p -> {
			if (chosen(p)) {
				return;
			}
			net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity h = AcademyWorld.find(p, "hisagi");
			net.mcreator.bleachcraft.story.core.Dialogues.open(p, "academy_hisagi", h,
					net.mcreator.bleachcraft.story.core.Dialogues.Options.DEFAULT.startAt("break").leash(0));
		});
	}

	/** Whether the player already chose, by flag or by a started retreat / hold quest. */
	static boolean chosen(ServerPlayer player) {
		StoryState state = StoryState.of(player);
		return state.flag("academy.choice.obey") || state.flag("academy.choice.turn_back")
				|| QuestService.state(player, "academy/retreat") != net.mcreator.bleachcraft.story.quest.QuestConditions.State.NONE
				|| QuestService.state(player, "academy/hold_the_line") != net.mcreator.bleachcraft.story.quest.QuestConditions.State.NONE;
	}

	/** The player chose. Obey: the retreat phase. Turn back: the hold begins. */
	static void onChoice(ServerPlayer player, boolean turnBack) {
		FieldExercise exercise = of(player);
		if (exercise == null) {
			return;
		}
		exercise.phase = turnBack ? Phase.HOLD : Phase.RETREAT;
		exercise.phaseAt = exercise.level.getGameTime();
		// The first barrage fires no sooner than 60 ticks after the choice. tick checks only every
		// 20 ticks, so it can come up to 19 ticks later.
		exercise.nextVolley = exercise.phaseAt + 60L; // a breath before the first barrage
	}

	/**
	 * Resolve the exercise: settle whether Sena lives, bring in three squad
	 * members, then kill the Huge Hollows (and Sena, unless saved) and let
	 * Hisagi open the resolution dialogue.
	 */
	static void resolve(ServerPlayer player) {
		FieldExercise exercise = of(player);
		// Once the exercise is resolving or over, the call does nothing, so the squad is never
		// spawned twice and the outcome is never settled twice.
		if (exercise == null || exercise.phase == Phase.RESOLVE || exercise.phase == Phase.OVER) {
			return;
		}
		exercise.phase = Phase.RESOLVE;
		exercise.phaseAt = exercise.level.getGameTime();
		StoryState state = StoryState.of(player);
		boolean turnedBack = state.flag("academy.choice.turn_back");
		boolean senaLives = AcademyRules.senaLives(turnedBack, state.flag("academy.sena_reached"),
				state.flag("academy.retreat_in_time"));
		state.setFlag("academy.sena_saved", senaLives);

		// Three squad members arrive, tagged to this scene
		ServerLevel level = exercise.level;
		Vec3 arrive = exercise.at(new AcademyRules.Spot(0, -14, 0));
		java.util.List<net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity> ninth = net.mcreator.bleachcraft.story.npc.human.RaceNpcs.spawnShinigamiSquad(
				level, arrive, 3, net.minecraft.util.RandomSource.create(player.getUUID().getLeastSignificantBits()));
		for (net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity npc : ninth) {
			AcademyWorld.tag(npc, player, AcademyRules.Scene.EXERCISE.ordinal() + 1);
			exercise.squad.add(npc.getUUID());
		}

		AcademyService.later(player, 80, p -> {
			FieldExercise live = of(p);
			if (live == null) {
				return;
			}
			net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity hisagi = AcademyWorld.find(p, "hisagi");
			// The Huge Hollows die, credited to Hisagi when he is there
			for (UUID id : live.hollows) {
				Entity entity = live.level.getEntity(id);
				if (entity instanceof net.minecraft.world.entity.LivingEntity living && living.isAlive()) {
					live.level.sendParticles(net.minecraft.core.particles.ParticleTypes.SWEEP_ATTACK,
							living.getX(), living.getY() + 2.0, living.getZ(), 6, 1.0, 1.0, 1.0, 0);
					scriptedDeath(live.level, living, hisagi);
				}
			}
			net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity sena = AcademyWorld.find(p, "sena");
			if (sena != null) {
				sena.setNoAi(true);
				if (!StoryState.of(p).flag("academy.sena_saved")) {
					// Sena was not saved
					live.level.sendParticles(net.minecraft.core.particles.ParticleTypes.DAMAGE_INDICATOR,
							sena.getX(), sena.getY() + 1.0, sena.getZ(), 10, 0.3, 0.5, 0.3, 0.1);
					scriptedDeath(live.level, sena, null);
				}
			}
			if (hisagi != null) {
				hisagi.setNoAi(true);
			}
			AcademyService.later(p, 60, q -> {
				net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity h = AcademyWorld.find(q, "hisagi");
				net.mcreator.bleachcraft.story.core.Dialogues.open(q, "academy_hisagi", h,
						net.mcreator.bleachcraft.story.core.Dialogues.Options.DEFAULT.startAt("resolved").leash(0));
			});
		});
	}

	/**
	 * Kill a scripted victim: an unparryable hit that ignores invulnerability
	 * frames (from {@code by} when given), then a hard kill, and removal if it
	 * still lives.
	 */
	static void scriptedDeath(ServerLevel level, LivingEntity victim, @Nullable LivingEntity by) {
		if (victim == null || !victim.isAlive()) {
			return;
		}
		net.minecraft.world.damagesource.DamageSource source = by != null
				? level.damageSources().mobAttack(by) : level.damageSources().genericKill();
		net.mcreator.bleachcraft.combat.ParryService.unparryable(() -> net.mcreator.bleachcraft.combat.frames.InvincibilityFrameService
				.attackIgnoringIFrames(level, victim, source, 100000F));
		// There are three steps, each run only if the victim still lives: the hit, then kill, then
		// removal from the world through leave.
		if (victim.isAlive()) {
			victim.kill(level); // a mob whose invulnerability swallowed the first try
		}
		if (victim.isAlive()) {
			net.mcreator.bleachcraft.story.npc.StoryNpcPlacement.leave(victim);
		}
	}

	/** Whether the entity has a scripted owner. */
	static boolean scripted(Entity entity) {
		// An entity counts as scripted when it has any non-empty owner string; when the key is
		// missing, the empty default means it is not.
		return !entity.getPersistentData().getStringOr("bc_scripted_owner", "").isEmpty();
	}

	/**
	 * Tear the site down: drop the live exercise and the area protection, clear
	 * this scene's extras and remove the academy NPCs.
	 */
	static void end(ServerPlayer player) {
		FieldExercise exercise = LIVE.remove(player.getUUID());
		net.mcreator.bleachcraft.world.arena.TemporaryProtection.remove(player.getUUID(), "academy_field");
		if (exercise != null) {
			exercise.phase = Phase.OVER;
		}
		AcademyWorld.clearExtras(player, e -> e.getPersistentData().getIntOr("bc_academy_scene", 0)
				== AcademyRules.Scene.EXERCISE.ordinal() + 1);
		AcademyWorld.remove(player, AcademyNpcs::isAcademy);
	}

	/** Forget a player's live exercise and transfer guard. */
	static void forget(UUID player) {
		LIVE.remove(player);
		TRANSFERRING.remove(player);
	}

	/**
	 * Run {@code action} against the player's live exercise once it exists,
	 * checking every 10 ticks up to {@code tries} times while the player is
	 * still in the exercise scene.
	 */
	static void whenLive(net.minecraft.server.level.ServerPlayer player, int tries, java.util.function.BiConsumer<ServerPlayer, FieldExercise> action) {
		AcademyService.later(player, 10, p -> {
			FieldExercise live = of(p);
			if (live != null) {
				action.accept(p, live);
			} else if (tries > 1 && AcademyService.scene(p) == AcademyRules.Scene.EXERCISE) {
				whenLive(p, tries - 1, action);
			}
		});
	}

	/**
	 * A player in the exercise scene without a live exercise: back to the site
	 * while a site quest is active and the hold is not done, else back to the
	 * grounds.
	 */
	static void resume(net.minecraft.server.level.ServerPlayer player) {
		StoryState state = StoryState.of(player);
		// This runs only for a player in the exercise scene with no live exercise, for example
		// after a relog or a restart emptied LIVE.
		if (AcademyService.scene(player) != AcademyRules.Scene.EXERCISE || of(player) != null) {
			return;
		}
		if (state.flag("academy.exercise.held")) {
			// The hold is already done
			transferToGrounds(player);
			return;
		}
		if (AcademyService.active(player, "academy/field_exercise")
				|| AcademyService.active(player, "academy/retreat")
				|| AcademyService.active(player, "academy/hold_the_line")) {
			transferToSite(player);
			// Past the construct objective: replay the break once the site is live.
			if (!AcademyService.active(player, "academy/field_exercise")) {
				// The site becomes live only after the preload and the 10 tick begin delay. This
				// polls 40 times at 10 ticks apart, about 400 ticks.
				whenLive(player, 40, (p, live) -> {
					if (live.phase == Phase.EXERCISE) {
						live.breakIn(p);  // the construct objective is already done
					}
					// Restore the phase of a choice already made.
					StoryState now = StoryState.of(p);
					if (now.flag("academy.choice.obey") || now.flag("academy.choice.turn_back")) {
						// breakIn left the phase at BREAK, so the stored choice is applied again
						// to restore RETREAT or HOLD and the volley timer.
						onChoice(p, now.flag("academy.choice.turn_back"));
					}
				});
			}
			return;
		}
		transferToGrounds(player);
	}

	/** Tick every live exercise, dropping those whose player is offline. */
	static void tickAll(MinecraftServer server) {
		if (LIVE.isEmpty()) {
			return;
		}
		// The loop runs over a copy, so entries can be removed during it, both here and by end
		// calls made from inside tick.
		for (FieldExercise exercise : List.copyOf(LIVE.values())) {
			ServerPlayer player = server.getPlayerList().getPlayer(exercise.player);
			if (player == null) {
				// An offline player's entry is dropped without end, so protection and extras stay
				// until resume or begin clears them.
				LIVE.remove(exercise.player);
				continue;
			}
			exercise.tick(player);
		}
	}

	private void tick(ServerPlayer player) {
		long now = level.getGameTime();
		// The logic runs once a second, on game times that are multiples of 20.
		if (now % 20L != 0L) {
			return;
		}
		// Keep the barrier drawn during the exercise
		if (phase == Phase.EXERCISE) {
			barrier(player, false);
		}

		if (phase == Phase.HOLD && player.level() == level && player.isAlive()) {
			// HOLD_RANGE is 26 blocks from the centre, measured in 3D from the stored centre.
			boolean inside = player.position().distanceTo(centre) <= HOLD_RANGE;
			// Each second inside the line advances the hold objective; outside, a warning.
			if (inside && "hold".equals(QuestService.currentObjective(player, "academy/hold_the_line"))) {
				QuestService.advance(player, "academy/hold_the_line", "hold", 1);
			} else if (!inside && "hold".equals(QuestService.currentObjective(player, "academy/hold_the_line"))) {
				player.sendSystemMessage(net.minecraft.network.chat.Component.literal("Get back inside the barrier line!"), true);
			}
			if (now >= nextVolley) {
				// Barrages come every 70 ticks. Checks run every 20 ticks, so the real gap is 80
				// ticks, with bursts falling on multiples of 20.
				nextVolley = now + 70L;
				volley(player);
			}
		}
	}

	/** Tomoe and Daichi cast Shakkaho at the first living Huge Hollow. */
	private void volley(ServerPlayer player) {
		LivingEntity target = null;
		for (UUID id : hollows) {
			if (level.getEntity(id) instanceof LivingEntity living && living.isAlive()) {
				target = living;
				break;
			}
		}
		if (target == null) {
			return;
		}
		for (String id : List.of("tomoe", "daichi")) {
			net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity caster = AcademyWorld.find(player, id);
			if (caster == null) {
				continue;
			}
			// Each caster faces the target
			double dx = target.getX() - caster.getX();
			double dz = target.getZ() - caster.getZ();
			// atan2 gives the angle from +X. Subtracting 90 degrees converts it to Minecraft yaw,
			// where 0 faces +Z: a target due +Z gives 90 - 90 = 0.
			float face = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90F;
			caster.setYRot(face);
			caster.setYHeadRot(face);
			caster.setYBodyRot(face);
			try {
				net.mcreator.bleachcraft.ability.kido.spells.KidoSpellbook.tryUse(caster, "shakkaho", target);
			} catch (RuntimeException failure) {
				BleachcraftMod.LOGGER.debug("Academy volley: {} could not cast", id, failure);
			}
		}
	}

	/** Send the barrier visual around the site centre when the player is in the site's level. */
	private void barrier(ServerPlayer player, boolean shatter) {
		// The barrier visual goes only to a player in the site's level, since it is drawn around
		// this level's centre.
		if (player.level() != level) {
			return;
		}
		net.mcreator.bleachcraft.network.FieldBarrierPayload.send(player, centre, AcademyRules.BARRIER_RADIUS, shatter);
	}
}
