package net.mcreator.bleachcraft.story.academy;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.story.core.Dialogues;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.quest.QuestMarkers;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The academy field exercise on the overworld: the training constructs, the
 * hollow break-in, the player's hold-or-retreat choice and its resolution.
 */
public final class FieldExercise {

    /** Distance from the centre the player must stay within while holding the line. */
	static final int HOLD_RANGE = 26;

	/** Stages of the exercise. */
	public enum Phase {
		EXERCISE,
		BREAK,
		RETREAT,
		HOLD,
		RESOLVE,
		OVER,
	}

	private static final Map<UUID, FieldExercise> LIVE = new ConcurrentHashMap<>();

	private final UUID player;
	private final ServerLevel level;
	private final Vec3 centre;
	private final float yaw;
	Phase phase = Phase.EXERCISE;
	long phaseAt;
	final List<UUID> hollows = new java.util.ArrayList<>();
	/** The squad spawned when the exercise resolves. */
	final List<UUID> squad = new java.util.ArrayList<>();
	private long nextVolley;

	private FieldExercise(UUID player, ServerLevel level, Vec3 centre, float yaw, long now) {
		this.player = player;
		this.level = level;
		this.centre = centre;
		this.yaw = yaw;
		this.phaseAt = now;
	}

	/** Whether any player has an exercise running. */
	static boolean anyLive() {
		return !LIVE.isEmpty();
	}

	public static @org.jspecify.annotations.Nullable FieldExercise of(ServerPlayer player) {
		return player == null ? null : LIVE.get(player.getUUID());
	}

	public Phase phase() {
		return phase;
	}

	/** Number of spawned hollows still alive. */
	public int hollowsAlive() {
		int live = 0;
		for (UUID id : hollows) {
			if (level.getEntity(id) instanceof LivingEntity e && e.isAlive()) {
				live++;
			}
		}
		return live;
	}

	static String describe(ServerPlayer player) {
		FieldExercise exercise = of(player);
		return exercise == null ? "off"
				: exercise.phase + " at " + net.minecraft.core.BlockPos.containing(exercise.centre).toShortString();
	}

	/** World position of a site spot, on the surface. */
	Vec3 at(AcademyRules.Spot spot) {
		double[] xz = AcademyRules.toWorld(centre.x, centre.z, yaw, spot.lx(), spot.lz());
		return new Vec3(xz[0], AcademyWorld.surface(level, xz[0], xz[1]), xz[1]);
	}

	/**
	 * Move the player to the exercise site in the overworld, creating and
	 * remembering the site on the first visit.
	 */
	static void transferToSite(ServerPlayer player) {
		MinecraftServer server = player.level().getServer();
		ServerLevel overworld = server.overworld();
		StoryState state = StoryState.of(player);
		QuestMarkers.Marker existing = QuestMarkers.get(state, "academy.site");
		net.minecraft.core.BlockPos centre;
		if (existing == null) {
			// build the site near the chosen spot and remember it for the next arrival
			net.minecraft.core.BlockPos near = siteNear(player, overworld);
			// Loads the chunk before the site is built so the surface and structure placement see
			// real terrain rather than an unloaded area.
			overworld.getChunk(near.getX() >> 4, near.getZ() >> 4);
			centre = net.mcreator.bleachcraft.story.academy.AcademyFieldSite.ensure(overworld, near);
			// Stored so later arrivals reuse this centre instead of building a second site.
			QuestMarkers.set(state, "academy.site", "minecraft:overworld",
					centre.getX(), centre.getY(), centre.getZ());
		} else {
			centre = new net.minecraft.core.BlockPos(existing.x(), existing.y(), existing.z());
		}
		float yaw = state.counter("academy.grounds.yaw");
		net.minecraft.world.phys.Vec3 c = net.minecraft.world.phys.Vec3.atBottomCenterOf(centre);
		double[] arrival = AcademyRules.toWorld(c.x, c.z, yaw, AcademyRules.SITE_ARRIVAL.lx(),
				AcademyRules.SITE_ARRIVAL.lz());
		double y = AcademyWorld.surface(overworld, arrival[0], arrival[1]);
		senkaimon(player, true);
		net.mcreator.bleachcraft.world.DimensionTravelHelper.teleportToExact(player,
				net.minecraft.world.level.Level.OVERWORLD,
				net.minecraft.core.BlockPos.containing(arrival[0], y, arrival[1]));
		face(player, yaw);
		AcademyService.enterScene(player, AcademyRules.Scene.EXERCISE);
		/* start the exercise a moment after landing */
		AcademyService.later(player, 10, p -> begin(p, overworld, c, yaw));
	}

	/**
	 * A site 160 blocks east of the academy grounds when they are in the
	 * overworld, otherwise 200-400 blocks from spawn in a direction fixed by the
	 * player's UUID.
	 */
	static net.minecraft.core.BlockPos siteNear(ServerPlayer player, ServerLevel overworld) {
		AcademyWorld.Grounds grounds = AcademyService.grounds(player);
		if (grounds != null && AcademyWorld.overworld(grounds.level())) {
			return net.minecraft.core.BlockPos.containing(grounds.x() + 160.0, grounds.y(), grounds.z());
		}
		net.minecraft.core.BlockPos spawn = overworld.getServer().getRespawnData().pos();
		long bits = player.getUUID().getMostSignificantBits();
		// The low 16 bits of the UUID's high half pick the angle (0..65535 mapped onto a full
		// turn); the next 8 bits pick the distance, so 0 gives 200 blocks and 255 gives 400. The
		// same player always gets the same spot.
		double angle = ((bits & 0xffffL) / 65536.0) * Math.PI * 2;
		double distance = 200 + (((bits >>> 16) & 0xffL) / 255.0) * 200;
		return net.minecraft.core.BlockPos.containing(spawn.getX() + Math.cos(angle) * distance,
				spawn.getY(), spawn.getZ() + Math.sin(angle) * distance);
	}

	/** End the exercise and return the player to the academy grounds. */
	static void transferToGrounds(ServerPlayer player) {
		AcademyWorld.Grounds grounds = AcademyService.grounds(player);
		end(player);
		if (grounds == null) {
			return;
		}
		net.minecraft.world.phys.Vec3 at = grounds.at(new AcademyRules.Spot(-4, -12, 0));
		senkaimon(player, false);
		net.mcreator.bleachcraft.world.DimensionTravelHelper.teleportToExact(player,
				grounds.level().dimension(), net.minecraft.core.BlockPos.containing(at));
		face(player, grounds.yaw());
		StoryState.of(player).setFlag(AcademyRules.Scene.AFTERMATH.flag(), true);
	}

	/** Turn the player to the given yaw with a slight downward pitch. */
	static void face(ServerPlayer player, float yaw) {
		if (player.level() instanceof ServerLevel level) {
			player.teleportTo(level, player.getX(), player.getY(), player.getZ(),
					java.util.Set.of(), yaw, 5.0F, false);
		}
	}

	/** The Senkaimon cue: a screen fade and the gate sound, pitched lower on the way back. */
	static void senkaimon(ServerPlayer player, boolean outbound) {
		if (player.connection != null) {
			net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, net.mcreator.bleachcraft.network.TutorialCuePayload
					.fade(8, 16, 24));
		}
		player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
				net.mcreator.bleachcraft.registry.BleachSounds.RACE_PICKER_TICK_SENKAIMON.get(),
				net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, outbound ? 1.0F : 0.9F);
	}

	/** Set up the site: place the six NPCs, mark Sena and the retreat point,
	 * and spawn the training constructs still left to defeat. */
	static void begin(ServerPlayer player, ServerLevel level, Vec3 centre, float yaw) {
		// Clears any earlier record, protection and scene entities first, so calling begin twice
		// never leaves two exercises or duplicate NPCs.
		end(player); // idempotent
		FieldExercise exercise = new FieldExercise(player.getUUID(), level, centre, yaw, level.getGameTime());
		LIVE.put(player.getUUID(), exercise);
		net.mcreator.bleachcraft.world.arena.TemporaryProtection.add(player.getUUID(), "academy_field",
				level, centre, 48.0);
		for (String id : java.util.List.of("hisagi", "sena", "kotaro", "aya", "tomoe", "daichi")) {
			AcademyRules.Spot spot = AcademyRules.siteSpot(id);
			AcademyWorld.place(player, level, id, exercise.at(spot), yaw + spot.yaw());
		}
		Vec3 sena = exercise.at(AcademyRules.SITE_SENA);
		StoryState state = StoryState.of(player);
		QuestMarkers.set(state, "academy.sena", "minecraft:overworld",
				(int) Math.floor(sena.x), (int) sena.y, (int) Math.floor(sena.z));
		Vec3 retreat = exercise.at(AcademyRules.SITE_RETREAT);
		QuestMarkers.set(state, "academy.retreat", "minecraft:overworld",
				(int) Math.floor(retreat.x), (int) retreat.y, (int) Math.floor(retreat.z));
		// Scene stamps are the scene ordinal plus one, so a stored value of 0 always means "no
		// scene"; end() matches on this same value when clearing.
		int stamp = AcademyRules.Scene.EXERCISE.ordinal() + 1;
		int left = 6;
		if (AcademyService.active(player, "academy/field_exercise")) {
			net.mcreator.bleachcraft.story.quest.QuestLog.Progress progress = net.mcreator.bleachcraft.story.quest.QuestService
					.log(player).get("academy/field_exercise");
			int index = net.mcreator.bleachcraft.story.quest.QuestRegistry.get("academy/field_exercise") == null
					? -1
					: net.mcreator.bleachcraft.story.quest.QuestRegistry.get("academy/field_exercise")
							.indexOf("constructs");
			if (progress != null && index >= 0) {
				// Constructs already defeated in the quest are not respawned; the count is clamped
				// at 0 if progress exceeds six.
				left = Math.max(0, 6 - progress.count(index));
			}
		}
		// One roll is shared by every construct in this spawn, while each construct also gets its
		// own fresh random value.
		double roll = level.getRandom().nextDouble();
		for (int i = 0; i < left; i++) {
			net.minecraft.world.entity.Mob construct = AcademyWorld.scripted(player, level,
					AcademyWorld.type(AcademyRules.starterHollow(AcademyRules.Scene.EXERCISE, i, roll,
							level.getRandom().nextDouble())),
					exercise.at(AcademyRules.construct(i)), yaw + 180, stamp, "bc_training_construct", 16, 1.5);
			if (construct != null) {
				construct.setCustomName(Component.literal("Training Construct"));
			}
		}
		BleachcraftMod.LOGGER.info("Field exercise for {} at {} ({} constructs)",
				player.getGameProfile().name(), BlockPos.containing(centre).toShortString(), left);
		// no constructs left: go straight
		// to the break
		if (left == 0) {
			exercise.breakIn(player);
		}
	}

	/** A construct died: once none are left, the break follows a moment later. */
	static void onConstructDown(ServerPlayer player) {
		FieldExercise exercise = of(player);
		if (exercise == null || exercise.phase != Phase.EXERCISE) {
			return;
		}
		// Checks the whole scene rather than counting kills, so constructs removed any other way
		// also count as gone.
		boolean any = !AcademyWorld.extras(player,
				e -> e.isAlive() && e.entityTags().contains("bc_training_construct")).isEmpty();
		if (!any) {
			// The phase is checked again inside the delay because the exercise may have ended or
			// moved on during the 30 ticks.
			AcademyService.later(player, 30, p -> {
				FieldExercise live = of(p);
				if (live != null && live.phase == Phase.EXERCISE) {
					live.breakIn(p);
				}
			});
		}
	}

	/** The barrier breaks: huge hollows spawn, Kotaro and Aya die, Hisagi is
	 * wounded, and Hisagi's dialogue follows. */
	void breakIn(ServerPlayer player) {
		// Leaving EXERCISE stops the per-second barrier refresh in tick and blocks a second break
		// from onConstructDown.
		this.phase = Phase.BREAK;
		this.phaseAt = level.getGameTime();
		int stamp = AcademyRules.Scene.EXERCISE.ordinal() + 1;
		level.playSound(null, centre.x, centre.y, centre.z, net.minecraft.sounds.SoundEvents.GLASS_BREAK,
				net.minecraft.sounds.SoundSource.HOSTILE, 2.0F, 0.6F);
		level.playSound(null, centre.x, centre.y, centre.z,
				net.minecraft.sounds.SoundEvents.WARDEN_ROAR, net.minecraft.sounds.SoundSource.HOSTILE,
				1.4F, 0.7F);
		barrier(player, true);
		// huge hollows, alternating between the two types
		List<EntityType<? extends AbstractStaticHollowEntity>> types = java.util.List.of(
				BleachEntities.HOLLOW_ADJUCHA_TENTACLES.get(), BleachEntities.HOLLOW_ADJUCHA_HORNED.get());
		for (int i = 0; i < AcademyRules.SITE_HOLLOWS.size(); i++) {
			AcademyRules.Spot spot = AcademyRules.SITE_HOLLOWS.get(i);
			// i % 2 alternates the two adjucha types whatever the number of hollow spots.
			Mob huge = AcademyWorld.scripted(player, level, types.get(i % types.size()), at(spot),
					yaw + 180, stamp, "bc_academy_huge", 160, 3);
			if (huge != null) {
				huge.setCustomName(Component.literal("Huge Hollow"));
				huge.setTarget(player);
				// Only hollows that actually spawned are tracked; hollowsAlive, volley and resolve
				// all read this list.
				hollows.add(huge.getUUID());
			}
		}
		// the two seniors are killed
		for (String id : java.util.List.of("kotaro", "aya")) {
			net.mcreator.bleachcraft.story.npc
					.human.HumanNpcEntity senior = AcademyWorld.find(player, id);
			if (senior == null) {
				continue;
			}
			/* a visible death cue: hurt sound and damage particles */
			level.sendParticles(net.minecraft.core.particles.ParticleTypes.DAMAGE_INDICATOR,
					senior.getX(), senior.getY() + 1, senior.getZ(), 12, 0.3, 0.5, 0.3, 0.1);
			level.playSound(null, senior.getX(), senior.getY(), senior.getZ(),
					net.minecraft.sounds.SoundEvents.PLAYER_HURT, net.minecraft.sounds.SoundSource.NEUTRAL,
					1.0F, 0.8F);
			scriptedDeath(level, senior, null);
		}
		// hisagi fights on at 30% health; sena is released to move
		net.mcreator.bleachcraft.story.npc
				.human.HumanNpcEntity hisagi = AcademyWorld.find(player, "hisagi");
		if (hisagi != null) {
			hisagi.setNoAi(false);
			hisagi.setHealth(hisagi.getMaxHealth() * 0.3F);
		}
		net.mcreator.bleachcraft.story.npc
				.human.HumanNpcEntity sena = AcademyWorld.find(player, "sena");
		if (sena != null) {
			sena.setNoAi(false);
		}
		// hisagi's dialogue follows a moment later
		AcademyService.later(player, 50, p -> {
			net.mcreator.bleachcraft.story.npc
					.human.HumanNpcEntity h = AcademyWorld.find(p, "hisagi");
			Dialogues.open(p, "academy_hisagi", h, Dialogues.Options.DEFAULT
					.startAt("break").leash(0));
		});
	}

	/** The player chose: turning back means holding the line, otherwise retreating. */
	static void onChoice(ServerPlayer player, boolean turnBack) {
		FieldExercise exercise = of(player);
		if (exercise == null) {
			return;
		}
		exercise.phase = turnBack ? Phase.HOLD : Phase.RETREAT;
		exercise.phaseAt = exercise.level.getGameTime();
		// The first volley comes 60 ticks (three seconds) after the choice; later ones every 70
		// ticks.
		exercise.nextVolley = exercise.phaseAt + 60;
	}

	/** Resolve the exercise: decide Sena's fate, bring in the squad, kill the
	 * remaining hollows and open Hisagi's closing dialogue. */
	static void resolve(ServerPlayer player) {
		FieldExercise exercise = of(player);
		// Resolving twice would spawn a second squad and schedule the kills again, so RESOLVE and
		// OVER are ignored.
		if (exercise == null || exercise.phase == Phase.RESOLVE || exercise.phase == Phase.OVER) {
			return;
		}
		exercise.phase = Phase.RESOLVE;
		exercise.phaseAt = exercise.level.getGameTime();
		StoryState state = StoryState.of(player);
		boolean turnBack = state.flag("academy.choice.turn_back");
		boolean saved = AcademyRules.senaLives(turnBack,
				state.flag("academy.sena_reached"), state.flag("academy.retreat_in_time"));
		state.setFlag("academy.sena_saved", saved);
		/* a shinigami squad arrives at the site */
		ServerLevel level = exercise.level;
		Vec3 arrive = exercise.at(new AcademyRules.Spot(0, -14, 0));
		java.util.List<net.mcreator.bleachcraft.story.npc
				.human.HumanNpcEntity> ninth = net.mcreator.bleachcraft.story.npc
						.human.RaceNpcs.spawnShinigamiSquad(level, arrive, 3,
								net.minecraft.util.RandomSource.create(player.getUUID()
										.getLeastSignificantBits()));
		for (net.mcreator.bleachcraft.story.npc
				.human.HumanNpcEntity npc : ninth) {
			AcademyWorld.tag(npc, player, AcademyRules.Scene.EXERCISE.ordinal() + 1);
			exercise.squad.add(npc.getUUID());
		}
		/* four seconds later the remaining hollows are cut down */
		AcademyService.later(player, 80, p -> {
			// The exercise may have ended during the 80-tick delay; then nothing is killed and no
			// dialogue opens.
			FieldExercise live = of(p);
			if (live == null) {
				return;
			}
			net.mcreator.bleachcraft.story.npc
					.human.HumanNpcEntity hisagi = AcademyWorld.find(p, "hisagi");
			for (UUID id : live.hollows) {
				Entity found = live.level.getEntity(id);
				if (found instanceof LivingEntity e && e.isAlive()) {
					live.level.sendParticles(net.minecraft.core.particles.ParticleTypes.SWEEP_ATTACK,
							e.getX(), e.getY() + 2, e.getZ(), 6, 1, 1, 1, 0);
					scriptedDeath(live.level, e, hisagi);
				}
			}
			// Sena survives only if she was saved
			net.mcreator.bleachcraft.story.npc
					.human.HumanNpcEntity sena = AcademyWorld.find(p, "sena");
			if (sena != null) {
				sena.setNoAi(true);
				// Reads the flag again at kill time rather than the earlier local value, so the
				// stored state decides.
				if (!StoryState.of(p).flag("academy.sena_saved")) {
					live.level.sendParticles(net.minecraft.core.particles.ParticleTypes.DAMAGE_INDICATOR,
							sena.getX(), sena.getY() + 1, sena.getZ(), 10, 0.3, 0.5, 0.3, 0.1);
					scriptedDeath(live.level, sena, null);
				}
			}
			if (hisagi != null) {
				hisagi.setNoAi(true);
			}
			// then hisagi's closing dialogue
			AcademyService.later(p, 60, q -> {
				net.mcreator.bleachcraft.story.npc
						.human.HumanNpcEntity h = AcademyWorld.find(q, "hisagi");
				Dialogues.open(q, "academy_hisagi", h, Dialogues.Options.DEFAULT
						.startAt("resolved").leash(0));
			});
		});
	}

	/** Drop the record, lift the protection and clear the exercise's entities and academy NPCs. */
	static void end(ServerPlayer player) {
		// The protection is lifted even when no record exists, so a record dropped by forget or
		// tickAll does not leave the area protected.
		FieldExercise exercise = LIVE.remove(player.getUUID());
		net.mcreator.bleachcraft.world.arena.TemporaryProtection.remove(player.getUUID(), "academy_field");
		if (exercise == null) {
			return;
		}
		exercise.phase = Phase.OVER;
		AcademyWorld
				.clearExtras(player, e -> e.getPersistentData()
						.getIntOr("bc_academy_scene", 0) == AcademyRules.Scene.EXERCISE.ordinal() + 1);
		AcademyWorld.remove(player, id -> AcademyNpcs.isAcademy(id));
	}

	/** Forget the in-memory record without touching the world. */
	static void forget(UUID player) {
		LIVE.remove(player);
	}

	/** Restore a player who is in the exercise scene but has no live record. */
	static void resume(ServerPlayer player) {
		StoryState state = StoryState.of(player);
		// Only acts when the story says the player is in the exercise scene but the in-memory
		// record was lost, so a running exercise is never restarted.
		if (AcademyService.scene(player) != AcademyRules.Scene.EXERCISE || of(player) != null) {
			return;
		}
		// nothing left to do on the site: back to the grounds
		if (state.flag("academy.exercise.held")
				|| !(AcademyService.active(player, "academy/field_exercise")
				|| AcademyService.active(player, "academy/retreat")
				|| AcademyService.active(player, "academy/hold_the_line"))) {
			transferToGrounds(player);
			return;
		}
		transferToSite(player);
		/* past the drill already: replay the break and any choice already made */
		if (!AcademyService.active(player, "academy/field_exercise")) {
			// 20 ticks is after begin's 10-tick delay in transferToSite, so the new record exists
			// by the time the break is replayed.
			AcademyService.later(player, 20, p -> {
				FieldExercise live = of(p);
				if (live == null) {
					return;
				}
				live.breakIn(p);
				StoryState now = StoryState.of(p);
				if (now.flag("academy.choice.obey") || now.flag("academy.choice.turn_back")) {
					onChoice(p, now.flag("academy.choice.turn_back"));
				}
			});
		}
	}

	/** Tick every live exercise, dropping those whose player is offline. */
	static void tickAll(MinecraftServer server) {
		if (LIVE.isEmpty()) {
			return;
		}
		// Iterates a copy because entries are removed inside the loop and tick may end or restart
		// exercises.
		for (FieldExercise exercise : java.util.List.copyOf(LIVE.values())) {
			ServerPlayer player = server.getPlayerList().getPlayer(exercise.player);
			if (player == null) {
				// Only the in-memory record is dropped; world entities and protection stay until
				// resume or end handles them.
				LIVE.remove(exercise.player);
				continue;
			}
			exercise.tick(player);
		}
	}

	private void tick(ServerPlayer player) {
		long now = level.getGameTime();
		// All phase work runs once per second (every 20 game ticks); the hold objective advances
		// by 1 per such second.
		if (now % 20 != 0) {
			return;
		}
		if (phase == Phase.EXERCISE) {
			barrier(player, false);
		}
		// Holding counts only while the player is alive and in the exercise's level; otherwise
		// neither progress nor volleys happen.
		if (phase == Phase.HOLD && player.level() == level && player.isAlive()) {
			// while holding, the objective advances each second the player stays
			// within HOLD_RANGE of the centre; outside it the player is warned
			boolean inside = player.position().distanceTo(centre) <= HOLD_RANGE;
			if (inside && "hold".equals(net.mcreator.bleachcraft.story.quest.QuestService
					.currentObjective(player, "academy/hold_the_line"))) {
				net.mcreator.bleachcraft.story.quest.QuestService.advance(player, "academy/hold_the_line", "hold", 1);
			} else if (!inside && "hold".equals(net.mcreator.bleachcraft.story.quest.QuestService
					.currentObjective(player, "academy/hold_the_line"))) {
				player.sendSystemMessage(Component.literal("Get back inside the barrier line!"), true);
			}
			if (now >= nextVolley) {
				nextVolley = now + 70;
				volley(player);
			}
		}
	}

	/** Tomoe and Daichi turn to the first living hollow and cast shakkaho at it. */
	private void volley(ServerPlayer player) {
		LivingEntity target = null;
		for (UUID id : hollows) {
			if (level.getEntity(id) instanceof LivingEntity e && e.isAlive()) {
				target = e;
				break;
			}
		}
		if (target == null) {
			return;
		}
		for (String id : java.util.List.of("tomoe", "daichi")) {
			net.mcreator.bleachcraft.story.npc
					.human.HumanNpcEntity caster = AcademyWorld.find(player, id);
			if (caster == null) {
				continue;
			}
			double dx = target.getX() - caster.getX();
			double dz = target.getZ() - caster.getZ();
			// atan2 gives the angle from +X; subtracting 90 converts it to Minecraft yaw, where 0
			// faces +Z. A target due south (dx 0, dz 1) gives 90 - 90 = 0.
			float face = (float) (Math.atan2(dz, dx) * 180 / Math.PI) - 90;
			caster.setYRot(face);
			caster.setYHeadRot(face);
			caster.setYBodyRot(face);
			// A failed cast from one caster is logged and skipped so the other still casts and the
			// tick continues.
			try {
				net.mcreator.bleachcraft.ability.kido.spells.KidoSpellbook.tryUse(caster, "shakkaho", target);
			} catch (RuntimeException exception) {
				BleachcraftMod.LOGGER.debug("Academy volley: {} could not cast", id, exception);
			}
		}
	}

	private void barrier(ServerPlayer player, boolean shatter) {
		// The barrier packet carries positions in the exercise level, so it is only sent while the
		// player is there.
		if (player.level() != level) {
			return;
		}
		net.mcreator.bleachcraft.network.FieldBarrierPayload.send(player, centre, 16, shatter);
	}

	/** Kill an entity for the story: an unparryable hit through invincibility
	 * frames, then a kill, then removal if it still lives. */
	static void scriptedDeath(ServerLevel level, LivingEntity victim, @Nullable LivingEntity by) {
		if (victim == null || !victim.isAlive()) {
			return;
		}
		net.minecraft.world.damagesource.DamageSource source = by != null
				? level.damageSources().mobAttack(by)
				: level.damageSources().genericKill();
		net.mcreator.bleachcraft.combat.ParryService.unparryable(() -> net.mcreator.bleachcraft.combat.frames.InvincibilityFrameService
				.attackIgnoringIFrames(level, victim, source, 100000.0F));
		if (victim.isAlive()) {
			victim.kill(level);
		}
		// Last resort for entities that survive even kill(): they are taken out of the scene
		// instead.
		if (victim.isAlive()) {
			net.mcreator.bleachcraft.story.npc.StoryNpcPlacement.leave(victim);
		}
	}

	/** Whether the entity was spawned by a story script (it has a scripted owner). */
	static boolean scripted(Entity entity) {
		// An absent owner key reads as an empty string, which counts as not scripted.
		return !entity.getPersistentData().getStringOr("bc_scripted_owner", "").isEmpty();
	}
}
