/*
 * Runs a per-player training-site chapter in the overworld. Each player is teleported to a site
 * placed from their UUID, and a live field object is registered in a shared map. Story NPCs,
 * mission hollows and item nodes are then spawned around a centre, rotated by a stored yaw. The
 * patrol path moves through NEST, BREAK, HIDE or FIGHT, RESOLVE and OVER, driven by callbacks such
 * as onNestDown, onChoice and resolve and by delayed tasks scheduled through TraineeService.later.
 * tickAll drops the fields of offline players and lets each remaining field act once every 20 game
 * ticks. begin calls end first, so a player has at most one live field.
 */
package net.mcreator.bleachcraft.story.trainee;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.combat.ParryService;
import net.mcreator.bleachcraft.combat.frames.InvincibilityFrameService;
import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.network.FieldBarrierPayload;
import net.mcreator.bleachcraft.network.TutorialCuePayload;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.story.academy.AcademyFieldSite;
import net.mcreator.bleachcraft.story.academy.AcademyRules;
import net.mcreator.bleachcraft.story.academy.AcademyWorld;
import net.mcreator.bleachcraft.story.core.Dialogues;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.npc.StoryNpcPlacement;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.npc.human.RaceNpcs;
import net.mcreator.bleachcraft.story.quest.QuestMarkers;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.mcreator.bleachcraft.story.quest.StarterHollows;
import net.mcreator.bleachcraft.world.DimensionTravelHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * The trainee chapter on the overworld training site: the site missions, and the patrol scene with
 * its nest, the break-in of the huge hollows and the patrol, and the hide-or-fight fork that ends
 * with the player being brought back to the grounds.
 */
public final class TraineeField {

	/**
	 * MISSIONS is the non-patrol visit. A patrol goes NEST, BREAK, then HIDE or FIGHT, then
	 * RESOLVE. Only end sets OVER.
	 */
	public enum Phase { MISSIONS, NEST, BREAK, HIDE, FIGHT, RESOLVE, OVER }

	/**
	 * Live fields keyed by player UUID. tickAll iterates over a copy of the values, so entries can
	 * be removed while the loop runs.
	 */
	private static final Map<UUID, TraineeField> LIVE = new ConcurrentHashMap<>();

	static boolean anyLive() {
		return !LIVE.isEmpty();
	}

	/**
	 * Only the UUID is kept. tickAll looks up the ServerPlayer again on every pass, so a relogged
	 * player is picked up.
	 */
	private final UUID player;
	private final ServerLevel level;
	private final Vec3 centre;
	private final float yaw;
	/**
	 * phase and phaseAt are package-visible because the static handlers (onChoice, resolve, end)
	 * change them from outside the instance.
	 */
	Phase phase;
	long phaseAt;
	/**
	 * UUIDs recorded by breakIn and resolved later through level.getEntity. Each lookup is
	 * checked, because the entity may have unloaded or died.
	 */
	final List<UUID> huge = new ArrayList<>();
	final List<UUID> squad = new ArrayList<>();

	private TraineeField(UUID player, ServerLevel level, Vec3 centre, float yaw, Phase phase, long now) {
		this.player = player;
		this.level = level;
		this.centre = centre;
		this.yaw = yaw;
		this.phase = phase;
		this.phaseAt = now;
	}

	public static @Nullable TraineeField of(ServerPlayer player) {
		// A null player yields null instead of a lookup failure.
		return player == null ? null : LIVE.get(player.getUUID());
	}

	public Phase phase() {
		return phase;
	}

	static String describe(ServerPlayer player) {
		TraineeField live = of(player);
		// Gives "off", or the phase and the centre block in short form, such as "NEST at 120, 64,
		// -340".
		return live == null ? "off" : live.phase + " at " + BlockPos.containing(live.centre).toShortString();
	}

	// -------------------------------------------------------------------------
	// Site coordinates.
	// -------------------------------------------------------------------------

	Vec3 at(AcademyRules.Spot spot) {
		// Rotates the spot's site-local offsets by the site yaw around the centre. The height
		// comes from the surface at the resulting column, so every spot sits on the terrain.
		double[] xz = AcademyRules.toWorld(centre.x, centre.z, yaw, spot.lx(), spot.lz());
		return new Vec3(xz[0], AcademyWorld.surface(level, xz[0], xz[1]), xz[1]);
	}

	/**
	 * This player's stamp for spawned entities: the current scene's ordinal plus one, or 0 without
	 * a scene.
	 */
	private int stamp(ServerPlayer player) {
		// Example: a scene whose ordinal is 2 gives stamp 3. The stamp is handed to every spawn so
		// entities can be tied to the scene that made them.
		TraineeRules.Scene scene = TraineeService.scene(player);
		return scene == null ? 0 : scene.ordinal() + 1;
	}

	// -------------------------------------------------------------------------
	// Crossings: into the site, and back out to the grounds.
	// -------------------------------------------------------------------------

	/**
	 * Out to the training site, laying it out on the first crossing. With {@code patrol} the patrol
	 * scene is entered on arrival.
	 */
	static void transferToSite(ServerPlayer player, boolean patrol) {
		MinecraftServer server = player.level().getServer();
		ServerLevel overworld = server.overworld();
		StoryState state = StoryState.of(player);
		// The site marker persists in StoryState, so the site is only laid out once and later
		// crossings reuse the stored centre.
		QuestMarkers.Marker site = QuestMarkers.get(state, "quincy_trainee.site");
		BlockPos centre;
		if (site == null) {
			// First crossing: build the site near the player's spot and remember where it is.
			BlockPos near = siteNear(player, overworld);
			// Loads the chunk before AcademyFieldSite.ensure builds there. Shifting right by 4
			// turns block coordinates into chunk coordinates, so x = -37 becomes chunk -3.
			overworld.getChunk(near.getX() >> 4, near.getZ() >> 4);
			centre = AcademyFieldSite.ensure(overworld, near);
			QuestMarkers.set(state, "quincy_trainee.site", "minecraft:overworld",
					centre.getX(), centre.getY(), centre.getZ());
		} else {
			centre = new BlockPos(site.x(), site.y(), site.z());
		}
		// The grounds' yaw is reused, so the site is oriented the same way as the grounds.
		float yaw = (float) state.counter("quincy_trainee.grounds.yaw");
		Vec3 c = Vec3.atBottomCenterOf(centre);
		double[] arrival = AcademyRules.toWorld(c.x, c.z, yaw,
				TraineeRules.SITE_ARRIVAL.lx(), TraineeRules.SITE_ARRIVAL.lz());
		double y = AcademyWorld.surface(overworld, arrival[0], arrival[1]);

		// The cue and the sink sound play at the departure point. Any spar ends and trainee NPCs
		// are removed from the old location before the teleport.
		crossing(player, true);
		TraineeService.endSpar(player);
		TraineeWorld.remove(player, TraineeNpcs::isTrainee);
		DimensionTravelHelper.teleportToExact(player, Level.OVERWORLD,
				BlockPos.containing(arrival[0], y, arrival[1]));
		TraineeService.face(player, yaw);
		// The scene must be entered before begin runs, because begin reads the scene to choose
		// NEST or MISSIONS.
		if (patrol) {
			TraineeService.enterScene(player, TraineeRules.Scene.PATROL);
		}
		// begin runs 10 ticks after the teleport, with the overworld, centre and yaw captured
		// here.
		TraineeService.later(player, 10, p -> begin(p, overworld, c, yaw));
	}

	/**
	 * Where a player's site goes: 200 to 400 blocks from the world spawn, in a direction and at a
	 * distance fixed by the player's UUID.
	 */
	static BlockPos siteNear(ServerPlayer player, ServerLevel overworld) {
		BlockPos spawn = overworld.getServer().getRespawnData().pos();
		// Worked example: if the low 16 bits are 0x4000 (16384), the angle is 16384/65536·2π =
		// π/2. If the next 8 bits are 0x80 (128), the distance is 200 + 128/255·200 ≈ 300.4. The
		// site then lands about 300 blocks along +z from spawn. The distance runs from 200 to 400
		// inclusive.
		long bits = player.getUUID().getMostSignificantBits();
		double angle = ((bits & 0xFFFFL) / 65536.0) * Math.PI * 2.0;
		double dist = 200.0 + (((bits >>> 16) & 0xFFL) / 255.0) * 200.0;
		return BlockPos.containing(spawn.getX() + Math.cos(angle) * dist, spawn.getY(),
				spawn.getZ() + Math.sin(angle) * dist);
	}

	/**
	 * Back to the grounds, and — when a branch is given — flagged into that scene.
	 */
	static void transferToGrounds(ServerPlayer player, @Nullable String then) {
		// The grounds are fetched before end clears the field. If they are null, the field still
		// ends but the player is not moved.
		AcademyWorld.Grounds grounds = TraineeService.grounds(player);
		end(player);
		if (grounds == null) {
			return;
		}
		Vec3 at = grounds.at(TraineeRules.ARRIVAL);
		crossing(player, false);
		TraineeService.endSpar(player);
		DimensionTravelHelper.teleportToExact(player, grounds.level().dimension(), BlockPos.containing(at));
		TraineeService.face(player, grounds.yaw());
		// A branch such as "aftermath" sets the flag "quincy_trainee.scene.aftermath".
		if (then != null && !then.isEmpty()) {
			StoryState.of(player).setFlag("quincy_trainee.scene." + then, true);
		} else if (TraineeService.scene(player) != null) {
			// No branch to enter: re-enter the current scene shortly, unless it is the patrol.
			TraineeService.later(player, 10, p -> {
				// The scene is read again inside the delayed task because it may change during the
				// 10 ticks.
				TraineeRules.Scene now = TraineeService.scene(p);
				if (now != null && now != TraineeRules.Scene.PATROL) {
					TraineeService.enterScene(p, now);
				}
			});
		}
	}

	static void crossing(ServerPlayer player, boolean out) {
		// The fade cue is only sent when the player has a connection. The sound plays either way.
		if (player.connection != null) {
			PacketDistributor.sendToPlayer(player, TutorialCuePayload.fade(8, 16, 24), new CustomPacketPayload[0]);
		}
		// A null first argument excludes nobody, so the player hears the sound too. out picks the
		// sink sound and arrival picks the emerge sound.
		player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
				out ? BleachSounds.HEILIG_SCHATTEN_SINK.get() : BleachSounds.HEILIG_SCHATTEN_EMERGE.get(),
				SoundSource.PLAYERS, 1.0f, 1.0f);
	}

	// -------------------------------------------------------------------------
	// Lifecycle on the site.
	// -------------------------------------------------------------------------

	static void begin(ServerPlayer player, ServerLevel level, Vec3 centre, float yaw) {
		// Clears any earlier field, with its flag and spawned entities, before a new one is
		// registered.
		end(player);
		TraineeRules.Scene scene = TraineeService.scene(player);
		boolean patrol = scene == TraineeRules.Scene.PATROL;
		TraineeField field = new TraineeField(player.getUUID(), level, centre, yaw,
				patrol ? Phase.NEST : Phase.MISSIONS, level.getGameTime());
		LIVE.put(player.getUUID(), field);
		// Cleared again by end.
		StoryState.of(player).setFlag("quincy_trainee.at_site", true);

		// A mutable copy, because List.of is immutable and the patrol cast is appended to it.
		List<String> cast = new ArrayList<>(List.of("rhea", "mila", "tobias"));
		if (patrol) {
			cast.addAll(List.of("trainee_soldat_a", "trainee_soldat_b"));
		}
		for (String id : cast) {
			AcademyRules.Spot spot = TraineeRules.siteSpot(id);
			// Each NPC faces the site yaw plus its spot's own yaw offset.
			TraineeWorld.place(player, level, id, field.at(spot), yaw + spot.yaw());
		}
		// Quest markers for Rhea's post and the shadow.
		StoryState state = StoryState.of(player);
		marker(state, "quincy_trainee.rhea", field.at(TraineeRules.SITE_RHEA_POST));
		marker(state, "quincy_trainee.shadow", field.at(TraineeRules.SITE_SHADOW));
		BleachcraftMod.LOGGER.info("Trainee site for {} at {} ({})",
				player.getGameProfile().name(), BlockPos.containing(centre).toShortString(), field.phase);
		if (patrol) {
			field.nest(player);
		} else {
			resumeMissions(player);
		}
	}

	private static void marker(StoryState state, String name, Vec3 at) {
		// x and z are floored, so a negative coordinate such as -3.5 lands in block -4.
		QuestMarkers.set(state, name, "minecraft:overworld",
				(int) Math.floor(at.x), (int) at.y, (int) Math.floor(at.z));
	}

	/**
	 * Spawns the nest hollows the patrol quest still needs, tagged and stamped for this player.
	 */
	private void nest(ServerPlayer player) {
		int stamp = stamp(player);
		// At most six nest hollows. While the patrol quest is active, its nest progress is
		// subtracted: progress 4 leaves 2 to spawn. Math.max stops progress above 6 from going
		// negative.
		int left = 6;
		if (TraineeService.active(player, "quincy_trainee/patrol")) {
			left = Math.max(0, 6
					- TraineeService.progress(player, "quincy_trainee/patrol", "nest"));
		}
		// One roll for the whole nest.
		double roll = level.getRandom().nextDouble();
		for (int i = 0; i < left; i++) {
			// Nest hollows face opposite the site yaw.
			Mob hollow = TraineeWorld.scripted(player, level,
					TraineeWorld.type(StarterHollows.pick(StarterHollows.DEMI, i, roll)),
					at(TraineeRules.nest(i)), yaw + 180.0f, stamp, "bc_trainee_nest", 16.0, 1.5);
			// A failed spawn returns null and is skipped, so it gets neither tag nor name.
			if (hollow != null) {
				hollow.addTag("bc_training_construct");
				hollow.setCustomName(Component.literal("Nest Hollow"));
			}
		}
		// With nothing to spawn and no patrol quest running, the break starts at once rather than
		// waiting for onNestDown.
		if (left == 0 && !TraineeService.active(player, "quincy_trainee/patrol")) {
			breakIn(player);
		}
	}

	/**
	 * Once the last nest hollow is down, the break follows shortly after.
	 */
	static void onNestDown(ServerPlayer player) {
		TraineeField field = of(player);
		// Deaths outside the NEST phase are ignored.
		if (field == null || field.phase != Phase.NEST) {
			return;
		}
		// Only the kill that leaves no tagged nest hollow schedules the break.
		if (TraineeWorld.count(player, "bc_trainee_nest") == 0) {
			TraineeService.later(player, 30, p -> {
				TraineeField live = of(p);
				// The phase is checked again after 30 ticks. If two callbacks were queued, the
				// first sets BREAK and the second then does nothing.
				if (live != null && live.phase == Phase.NEST) {
					live.breakIn(p);
				}
			});
		}
	}

	// -------------------------------------------------------------------------
	// The break.
	// -------------------------------------------------------------------------

	/**
	 * The barrier shatters, the huge hollows and the patrol arrive, the soldat die, and Rhea then
	 * asks for the choice.
	 */
	void breakIn(ServerPlayer player) {
		// The phase is set first, so pending nest callbacks see BREAK and stop.
		this.phase = Phase.BREAK;
		this.phaseAt = level.getGameTime();
		int stamp = stamp(player);
		level.playSound(null, centre.x, centre.y, centre.z, SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 2.0f, 0.6f);
		level.playSound(null, centre.x, centre.y, centre.z, SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE, 1.4f, 0.7f);
		// Sends the shattered barrier. tick only resends the barrier during NEST, so no barrier
		// follows this.
		barrier(player, true);

		// The huge hollows: adjucha, alternating between the two kinds.
		List<EntityType<? extends AbstractStaticHollowEntity>> types = List.of(
				BleachEntities.HOLLOW_ADJUCHA_TENTACLES.get(),
				BleachEntities.HOLLOW_ADJUCHA_HORNED.get());
		for (int i = 0; i < TraineeRules.SITE_HUGE.size(); i++) {
			// i % 2 alternates the kinds: index 0 gets tentacles, 1 gets horned, 2 gets tentacles
			// again.
			Mob big = TraineeWorld.scripted(player, level, types.get(i % types.size()),
					at(TraineeRules.SITE_HUGE.get(i)), yaw + 180.0f, stamp, "bc_trainee_huge", 160.0, 3.0);
			if (big != null) {
				big.setCustomName(Component.literal("Huge Hollow"));
				big.setTarget(player);
				// UUIDs are kept so resolve can kill these hollows later.
				huge.add(big.getUUID());
			}
		}

		// The two soldat die in the break.
		for (String id : List.of("trainee_soldat_a", "trainee_soldat_b")) {
			HumanNpcEntity soldat = TraineeWorld.find(player, id);
			// A soldat that is not present, for example one never placed, is skipped.
			if (soldat == null) {
				continue;
			}
			level.playSound(null, soldat.getX(), soldat.getY(), soldat.getZ(),
					SoundEvents.PLAYER_HURT, SoundSource.NEUTRAL, 1.0f, 0.8f);
			scriptedDeath(level, soldat, null);
		}

		// The patrol: three, the first of them the lieutenant, held still until the choice.
		Vec3 arrive = at(TraineeRules.SITE_PATROL_ARRIVAL);
		// Seeded from the player's UUID low bits, so the same player gets the same seed on every
		// break.
		List<HumanNpcEntity> patrol = RaceNpcs.spawnShinigamiSquad(level, arrive, 3,
				RandomSource.create(player.getUUID().getLeastSignificantBits()));
		boolean first = true;
		for (HumanNpcEntity npc : patrol) {
			TraineeWorld.tag(npc, player, stamp);
			npc.addTag("bc_trainee_patrol");
			// first is cleared after the first NPC, so only that one is tagged lieutenant.
			if (first) {
				npc.addTag("bc_trainee_lieutenant");
			}
			first = false;
			npc.getPersistentData().putString("bc_scripted_owner", player.getUUID().toString());
			// NoAI keeps the squad frozen until onChoice wakes it for a fight.
			npc.setNoAi(true);
			squad.add(npc.getUUID());
		}

		// Rhea holds her post.
		HumanNpcEntity rhea = TraineeWorld.find(player, "rhea");
		if (rhea != null) {
			rhea.setNoAi(true);
		}
		// After 50 ticks, Rhea's dialogue opens at "patrol_break", unless a choice flag is already
		// set. Rhea may be null here and is passed as found.
		TraineeService.later(player, 50, p -> {
			StoryState chosen = StoryState.of(p);
			if (chosen.flag("quincy_trainee.choice.hide") || chosen.flag("quincy_trainee.choice.fight")) {
				return;
			}
			HumanNpcEntity r = TraineeWorld.find(p, "rhea");
			Dialogues.open(p, TraineeNpcs.dialogue("rhea"), r,
					Dialogues.Options.DEFAULT.startAt("patrol_break").leash(0.0));
		});
	}

	static void onChoice(ServerPlayer player, boolean hide) {
		TraineeField field = of(player);
		if (field == null) {
			return;
		}
		// Hiding leaves the squad frozen. Fighting wakes each loaded, living squad member and aims
		// it at the player.
		field.phase = hide ? Phase.HIDE : Phase.FIGHT;
		field.phaseAt = field.level.getGameTime();
		if (!hide) {
			for (UUID id : field.squad) {
				if (field.level.getEntity(id) instanceof HumanNpcEntity npc && npc.isAlive()) {
					npc.setNoAi(false);
					npc.setTarget(player);
				}
			}
		}
	}

	/**
	 * Records when the lieutenant of the patrol is killed.
	 */
	static void onSquadDown(ServerPlayer player, LivingEntity victim) {
		// Only an entity tagged as lieutenant sets the flag. Other squad deaths change nothing
		// here.
		if (victim.entityTags().contains("bc_trainee_lieutenant")) {
			StoryState.of(player).setFlag("quincy_trainee.lieutenant_killed", true);
		}
	}

	// -------------------------------------------------------------------------
	// The fork: hide, or fight.
	// -------------------------------------------------------------------------

	/**
	 * Resolves the fork: Quilge arrives, the huge hollows die, the squad leaves, Rhea dies unless
	 * saved, and Quilge's dialogue follows.
	 */
	static void resolve(ServerPlayer player) {
		TraineeField field = of(player);
		// The guard makes resolve run once per field. Any other phase than HIDE, BREAK included,
		// counts as the fight branch.
		if (field == null || field.phase == Phase.RESOLVE || field.phase == Phase.OVER) {
			return;
		}
		boolean hide = field.phase == Phase.HIDE;
		field.phase = Phase.RESOLVE;
		field.phaseAt = field.level.getGameTime();
		StoryState state = StoryState.of(player);
		// Whether Rhea lives comes from TraineeRules.rheaLives, given the branch and whether the
		// player reached Rhea or the shadow.
		boolean saved = TraineeRules.rheaLives(hide,
				state.flag("quincy_trainee.rhea_reached"),
				state.flag("quincy_trainee.shadow_reached"));
		state.setFlag("quincy_trainee.rhea_saved", saved);
		// Record which branch was taken.
		state.setFlag(hide ? "deed.trainee_hid" : "deed.trainee_fought", true);

		ServerLevel level = field.level;
		AcademyRules.Spot spot = TraineeRules.siteSpot("quilge");
		// Quilge is placed at once, facing opposite the site yaw. The returned entity is captured
		// below as the killer in the damage source.
		HumanNpcEntity quilge = TraineeWorld.place(player, level, "quilge", field.at(spot), field.yaw + 180.0f);
		// 40 ticks later the field is looked up again, because it may have ended in the meantime.
		TraineeService.later(player, 40, p -> {
			TraineeField live = of(p);
			if (live == null) {
				return;
			}
			for (UUID id : live.huge) {
				Entity entity = live.level.getEntity(id);
				if (entity instanceof LivingEntity big && big.isAlive()) {
					scriptedDeath(live.level, big, quilge);
				}
			}
			for (UUID id : live.squad) {
				Entity officer = live.level.getEntity(id);
				if (officer != null && officer.isAlive()) {
					// Squad members leave through StoryNpcPlacement rather than dying.
					StoryNpcPlacement.leave(officer);
				}
			}
			HumanNpcEntity rhea = TraineeWorld.find(p, "rhea");
			if (rhea != null) {
				rhea.setNoAi(true);
				// The saved outcome is read back from StoryState, the same flag set above.
				if (!StoryState.of(p).flag("quincy_trainee.rhea_saved")) {
					scriptedDeath(live.level, rhea, null);
				}
			}
			// Quilge's dialogue opens another 40 ticks later, about 80 ticks after resolve began.
			// The NPC is found again by id.
			TraineeService.later(p, 40, q -> {
				HumanNpcEntity h = TraineeWorld.find(q, "quilge");
				Dialogues.open(q, TraineeNpcs.dialogue("quilge"), h,
						Dialogues.Options.DEFAULT.startAt("patrol_resolved").leash(0.0));
			});
		});
	}

	static void end(ServerPlayer player) {
		// The field is removed first, so a second end finds nothing and returns.
		TraineeField field = LIVE.remove(player.getUUID());
		if (field == null) {
			return;
		}
		// OVER marks any still-held instance as finished, which resolve's guard checks.
		field.phase = Phase.OVER;
		StoryState.of(player).setFlag("quincy_trainee.at_site", false);
		// Clears all of the player's extras, because the predicate accepts everything, and then
		// the trainee NPCs.
		TraineeWorld.clearExtras(player, e -> true);
		TraineeWorld.remove(player, TraineeNpcs::isTrainee);
	}

	/**
	 * Drops the map entry only. Flags and spawned entities are left untouched, for cases where
	 * just a UUID is at hand.
	 */
	static void forget(UUID player) {
		LIVE.remove(player);
	}

	/**
	 * Restores the site for a player in the missions or patrol scene who is on the site without a
	 * live field.
	 */
	static void resume(ServerPlayer player) {
		TraineeRules.Scene scene = TraineeService.scene(player);
		// Only the MISSIONS and PATROL scenes qualify, and only when no field is live.
		if ((scene != TraineeRules.Scene.MISSIONS && scene != TraineeRules.Scene.PATROL)
				|| of(player) != null) {
			return;
		}
		if (!(player.level() instanceof ServerLevel here)) {
			return;
		}
		// onSite decides from whether the player is in the overworld and whether a site marker
		// exists.
		if (!TraineeRules.onSite(here.dimension() == Level.OVERWORLD,
				QuestMarkers.get(StoryState.of(player), "quincy_trainee.site") != null)) {
			return;
		}
		if (scene == TraineeRules.Scene.PATROL
				&& !TraineeService.active(player, "quincy_trainee/patrol")
				&& !TraineeService.active(player, "quincy_trainee/hide")
				&& !TraineeService.active(player, "quincy_trainee/fight")) {
			// No patrol quest left running: go back to the grounds, into the aftermath once a choice
			// was made.
			StoryState state = StoryState.of(player);
			// With a choice already made, the player returns into "aftermath". Otherwise no branch
			// is flagged.
			transferToGrounds(player, (state.flag("quincy_trainee.choice.hide")
					|| state.flag("quincy_trainee.choice.fight")) ? "aftermath" : null);
			return;
		}
		// patrol is false, so the scene is not re-entered. begin still reads PATROL from the
		// existing scene.
		transferToSite(player, false);
		// Past the nest: reapply a choice that was already made once the field is back.
		if (scene == TraineeRules.Scene.PATROL && !TraineeService.active(player, "quincy_trainee/patrol")) {
			// The delayed task runs 30 ticks later, after begin's 10-tick delay, so the new field
			// should exist. It returns if it does not.
			TraineeService.later(player, 30, p -> {
				StoryState now = StoryState.of(p);
				if (of(p) == null) {
					return;
				}
				if (now.flag("quincy_trainee.choice.hide") || now.flag("quincy_trainee.choice.fight")) {
					onChoice(p, now.flag("quincy_trainee.choice.hide"));
				}
			});
		}
	}

	/**
	 * Spawns whatever each site mission still needs.
	 */
	static void resumeMissions(ServerPlayer player) {
		// Each name checks its own objective inside spawn, so calling all five is harmless.
		for (String what : List.of("hunt", "samples", "traces", "soul", "chase")) {
			spawn(player, what);
		}
	}

	/**
	 * The mission hollows and nodes of the site, spawned only while their objective is active and
	 * still needs them.
	 */
	public static void spawn(ServerPlayer player, String what) {
		TraineeField field = of(player);
		if (field == null) {
			return; // No site, nothing to spawn.
		}
		// One stamp and one roll are shared by whatever this call spawns.
		int stamp = field.stamp(player);
		ServerLevel level = field.level;
		double roll = level.getRandom().nextDouble();
		switch (what) {
			case "hunt" -> {
				// The hunt hollow spawns only while the quest is active, with no progress and none
				// of its tagged hollows alive.
				if (!TraineeService.active(player, "quincy_trainee/hunt")
						|| TraineeService.progress(player, "quincy_trainee/hunt", "hunt") > 0
						|| TraineeWorld.count(player, "bc_trainee_hunt") > 0) {
					return;
				}
				TraineeWorld.hollow(player, level,
						StarterHollows.pick(StarterHollows.DEMI, 0, roll),
						field.at(TraineeRules.SITE_HUNT), stamp, "bc_trainee_hunt");
			}
			case "samples" -> {
				if (!TraineeService.active(player, "quincy_trainee/samples")) {
					return;
				}
				// Example: 1 sample collected and 2 nodes placed gives missing = 1, so one node
				// goes at SITE_SAMPLES index 0. A result of zero or below skips the loop, and the
				// list size also caps it.
				int missing = 4
						- TraineeService.progress(player, "quincy_trainee/samples", "samples")
						- TraineeNodes.count(player, "quincy_trainee.sample");
				for (int i = 0; i < missing && i < TraineeRules.SITE_SAMPLES.size(); i++) {
					TraineeNodes.place(player, level, field.at(TraineeRules.SITE_SAMPLES.get(i)),
							"bleachcraft:weak_hollow_soul", "quincy_trainee.sample", stamp);
				}
			}
			case "traces" -> {
				if (!TraineeService.active(player, "quincy_trainee/traces")) {
					return;
				}
				// Each trace is placed on its own, only while uncollected and not already present.
				if (TraineeService.progress(player, "quincy_trainee/traces", "senkaimon") == 0
						&& TraineeNodes.count(player, "quincy_trainee.trace_senkaimon") == 0) {
					TraineeNodes.place(player, level, field.at(TraineeRules.SITE_SENKAIMON_TRACE),
							"minecraft:amethyst_shard", "quincy_trainee.trace_senkaimon", stamp);
				}
				if (TraineeService.progress(player, "quincy_trainee/traces", "garganta") == 0
						&& TraineeNodes.count(player, "quincy_trainee.trace_garganta") == 0) {
					TraineeNodes.place(player, level, field.at(TraineeRules.SITE_GARGANTA_TRACE),
							"minecraft:echo_shard", "quincy_trainee.trace_garganta", stamp);
				}
			}
			case "soul" -> {
				if (!TraineeService.active(player, "quincy_trainee/soul")
						|| TraineeService.progress(player, "quincy_trainee/soul", "foe") > 0) {
					return;
				}
				// The soul and its foe are checked separately, so either can be respawned alone.
				if (TraineeWorld.count(player, "bc_trainee_plus") == 0) {
					HumanNpcEntity plus = TraineeWorld.plus(player, level, field.at(TraineeRules.SITE_SOUL),
							player.getUUID().getLeastSignificantBits(), stamp);
					if (plus != null) {
						plus.addTag("bc_trainee_plus");
					}
				}
				if (TraineeWorld.count(player, "bc_trainee_soul_foe") == 0) {
					// The hollow threatening the soul.
					TraineeWorld.hollow(player, level,
							StarterHollows.pick(StarterHollows.DEMI, 1, roll),
							field.at(TraineeRules.SITE_SOUL_FOE), stamp, "bc_trainee_soul_foe");
				}
			}
			case "chase" -> {
				if (!TraineeService.active(player, "quincy_trainee/chase")
						|| TraineeService.progress(player, "quincy_trainee/chase", "chase") > 0
						|| TraineeWorld.count(player, "bc_trainee_chase") > 0) {
					return;
				}
				// The chase uses the BEAST pool, where the other missions use DEMI.
				TraineeWorld.hollow(player, level,
						StarterHollows.pick(StarterHollows.BEAST, 0, roll),
						field.at(TraineeRules.SITE_CHASE), stamp, "bc_trainee_chase");
			}
			case "exam_hollow" -> {
				// Spawned at the grounds instead.
				BleachcraftMod.LOGGER.debug("exam_hollow is spawned at the grounds, not the site");
			}
			// Unknown names are only logged.
			default -> BleachcraftMod.LOGGER.warn("trainee_spawn: unknown '{}'", what);
		}
	}

	// -------------------------------------------------------------------------
	// Keeping to the route.
	// -------------------------------------------------------------------------

	static void keepRoute(ServerPlayer player) {
		TraineeField field = of(player);
		// The deed flag is set even when no field is live.
		StoryState.of(player).setFlag("deed.trainee_kept_route", true);
		if (field == null) {
			return;
		}
		// The soul and its hollow are removed and the soul objective counts as done.
		for (Entity plus : TraineeWorld.extras(player,
				e -> e.isAlive() && e.entityTags().contains("bc_trainee_plus"))) {
			plus.discard();
		}
		TraineeWorld.clearExtras(player, e -> e.entityTags().contains("bc_trainee_soul_foe"));
		QuestService.advance(player, "quincy_trainee/soul", "foe", 1);
	}

	// -------------------------------------------------------------------------
	// The loop.
	// -------------------------------------------------------------------------

	static void tickAll(MinecraftServer server) {
		if (LIVE.isEmpty()) {
			return;
		}
		// Iterates a copy, so removing fields inside the loop is allowed.
		for (TraineeField field : List.copyOf(LIVE.values())) {
			ServerPlayer player = server.getPlayerList().getPlayer(field.player);
			if (player == null) {
				// Offline players lose only the map entry. end is not called, so flags and
				// entities stay.
				LIVE.remove(field.player);
				continue;
			}
			field.tick(player);
		}
	}

	private void tick(ServerPlayer player) {
		long now = level.getGameTime();
		// Acts once per second, on game times divisible by 20.
		if (now % 20 != 0) {
			return;
		}
		if (phase == Phase.NEST) {
			// During NEST the unshattered barrier is resent each second.
			barrier(player, false);
		}
		// While fighting, squad members without a target go back to the player.
		if (phase == Phase.FIGHT) {
			for (UUID id : squad) {
				if (level.getEntity(id) instanceof HumanNpcEntity npc && npc.isAlive()
						&& npc.getTarget() == null) {
					npc.setTarget(player);
				}
			}
		}
	}

	private void barrier(ServerPlayer player, boolean shatter) {
		// Compares level instances, so the barrier is sent only while the player is in the field's
		// own level.
		if (player.level() != level) {
			return;
		}
		FieldBarrierPayload.send(player, centre, 16.0, shatter);
	}

	/**
	 * A scripted death that cannot be parried and ignores invincibility frames, falling back to a
	 * kill and then a discard if the victim survives.
	 */
	static void scriptedDeath(ServerLevel level, LivingEntity victim, @Nullable LivingEntity by) {
		if (victim == null || !victim.isAlive()) {
			return;
		}
		// With a killer, the death is credited as that mob's attack. Otherwise a generic kill
		// source is used.
		DamageSource source = by != null ? level.damageSources().mobAttack(by)
				: level.damageSources().genericKill();
		// Parrying is suppressed, and 100000 damage is dealt ignoring invincibility frames.
		ParryService.unparryable(() -> InvincibilityFrameService.attackIgnoringIFrames(level,
				victim, source, 100000.0f));
		// If the victim is somehow still alive, it is killed and, failing that, discarded.
		if (victim.isAlive()) {
			victim.kill(level);
		}
		if (victim.isAlive()) {
			victim.discard();
		}
	}
}
