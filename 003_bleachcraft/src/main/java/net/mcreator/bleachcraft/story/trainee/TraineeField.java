package net.mcreator.bleachcraft.story.trainee;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import net.mcreator.bleachcraft.story.quest.QuestConditions;
import net.mcreator.bleachcraft.story.quest.QuestMarkers;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.mcreator.bleachcraft.story.quest.SiteGround;
import net.mcreator.bleachcraft.story.quest.SitePreload;
import net.mcreator.bleachcraft.story.quest.StarterHollows;
import net.mcreator.bleachcraft.world.DimensionTravelHelper;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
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
 * The Quincy trainee's scenes at the overworld field site: the missions, the nest inside
 * the barrier, the break-in, the hide-or-fight choice against the Gotei patrol and its
 * resolution.
 *
 * <p>Spots on the site are written in local {@code (lx, lz)} coordinates and turned by
 * {@link AcademyRules#toWorld} around the site's centre and yaw before anything is placed.
 */
public final class TraineeField {

	/**
	 * Where the scene stands. {@code OVER} is set when the field is ended.
	 */
	public enum Phase { MISSIONS, NEST, BREAK, HIDE, FIGHT, RESOLVE, OVER }

	/** Each player's live field. */
	private static final Map<UUID, TraineeField> LIVE = new ConcurrentHashMap<>();

	/**
	 * The overworld tick each player was last carried to the site, so that a resume
	 * straight after the arrival does not carry them again.
	 */
	private static final Map<UUID, Long> RESUMED = new ConcurrentHashMap<>();

	/** The persistent-data key under which an entity records the field that spawned it. */
	static final String FIELD_KEY = "bc_trainee_field";

	/** Who it belongs to. */
	private final UUID player;
	/** The level the site stands in. */
	private final ServerLevel level;
	/** The centre of the site, which every spot is worked out from. */
	private final Vec3 centre;
	/** The site's heading. */
	private final float yaw;
	/** When the field was built; never zero, so an untagged entity never matches it. */
	private final long born;
	/** True while the field's own spawns are being placed, which are never turned away. */
	private boolean spawning;

	Phase phase;
	/** Whether the patrol has seen the player while they hide. */
	private boolean spotted;
	/** The tick the current phase began, against the level's clock. */
	long phaseAt;

	/** The huge Hollows of the break-in, by id. */
	final List<UUID> huge = new ArrayList<>();

	/** The patrol, by id. */
	final List<UUID> squad = new ArrayList<>();

	static final int SPOT_REACH = 32;

	private TraineeField(UUID player, ServerLevel level, Vec3 centre, float yaw, Phase phase, long now) {
		this.player = player;
		this.level = level;
		this.centre = centre;
		this.yaw = yaw;
		this.phase = phase;
		this.phaseAt = now;
		// Zero is the default read back for an entity without the key, so a field born at tick 0
		// is stored as 1; otherwise an untagged nest Hollow would match it in refuses.
		this.born = Math.max(1L, now);
	}

	/**
	 * Whether any player has a live field.
	 */
	static boolean anyLive() {
		return !LIVE.isEmpty();
	}

	/**
	 * The player's live field, or null when they have none.
	 */
	public static @Nullable TraineeField of(ServerPlayer player) {
		return player == null ? null : LIVE.get(player.getUUID());
	}

	/**
	 * The current phase.
	 */
	public Phase phase() {
		return phase;
	}

	/**
	 * The field's phase and centre as text, or "off" when there is none.
	 */
	static String describe(ServerPlayer player) {
		TraineeField live = of(player);
		return live == null ? "off" : live.phase + " at " + BlockPos.containing(live.centre).toShortString();
	}

	/**
	 * Where a local spot sits on the site, as a dry surface position.
	 */
	Vec3 at(AcademyRules.Spot spot) {
		double[] xz = AcademyRules.toWorld(centre.x, centre.z, yaw, spot.lx(), spot.lz());
		return SiteGround.offWater(level, new Vec3(xz[0], AcademyWorld.surface(level, xz[0], xz[1]), xz[1]), SPOT_REACH);
	}

	/**
	 * The stamp put on whatever the field spawns: the current scene's ordinal plus one, or
	 * 0 when there is no scene.
	 */
	private int stamp(ServerPlayer player) {
		TraineeRules.Scene scene = TraineeService.scene(player);
		return scene == null ? 0 : scene.ordinal() + 1;
	}

	/**
	 * Players already being carried to the site, so that a second call cannot transfer
	 * them twice.
	 */
	private static final Set<UUID> TRANSFERRING = ConcurrentHashMap.newKeySet();

	/**
	 * How far from the centre the player may be before they count as away from the field.
	 */
	static final double SITE_REACH = 96.0;

	static final double SPOT_RANGE = 12.0;

	/**
	 * Carry the player to the field site, preloading the ground around the saved site
	 * marker, or around a spot near spawn when no site has been chosen yet.
	 */
	static void transferToSite(ServerPlayer player, boolean patrol) {
		// The add fails when a transfer for this player is already under way, so overlapping calls
		// from resume and regroup make one journey; the entry is cleared in arrive or forgetAll.
		if (!TRANSFERRING.add(player.getUUID()))
			return;
		MinecraftServer server = player.level().getServer();
		ServerLevel overworld = server.overworld();
		QuestMarkers.Marker site = QuestMarkers.get(StoryState.of(player), "quincy_trainee.site");
		BlockPos around = site == null ? siteNear(player, overworld) : new BlockPos(site.x(), site.y(), site.z());
		SitePreload.then(player, overworld, around,
				p -> chooseSite(p, overworld, around, site == null, patrol));
	}

	/**
	 * Raise or recheck the site, record where it ended up, and go to it.
	 */
	private static void chooseSite(ServerPlayer player, ServerLevel overworld, BlockPos around, boolean fresh,
			boolean patrol) {
		StoryState state = StoryState.of(player);
		BlockPos centre = fresh
				? AcademyFieldSite.ensure(overworld, around)
				: AcademyFieldSite.recheck(overworld, around);
		// Remember the site whenever it is new or was moved.
		if (fresh || centre.getX() != around.getX() || centre.getZ() != around.getZ())
			QuestMarkers.set(state, "quincy_trainee.site", "minecraft:overworld",
					centre.getX(), centre.getY(), centre.getZ());
		// A moved centre more than 48 blocks (Manhattan) from the preloaded point may stand on
		// unloaded ground, so it is preloaded before arriving.
		if (centre.distManhattan(around) > 48)
			// Moved too far from the preloaded ground: preload the new spot first.
			SitePreload.then(player, overworld, centre, p -> arrive(p, overworld, centre, patrol));
		else
			arrive(player, overworld, centre, patrol);
	}

	/**
	 * Carry the player to the site's arrival spot and build the field a moment later.
	 */
	private static void arrive(ServerPlayer player, ServerLevel overworld, BlockPos centre, boolean patrol) {
		// The guard is released here, before the teleport, so a later regroup may start a new
		// transfer once this one has landed.
		TRANSFERRING.remove(player.getUUID());
		StoryState state = StoryState.of(player);
		float yaw = state.counter("quincy_trainee.grounds.yaw");
		Vec3 c = Vec3.atBottomCenterOf(centre);
		double[] arrival = AcademyRules.toWorld(c.x, c.z, yaw, TraineeRules.SITE_ARRIVAL.lx(),
				TraineeRules.SITE_ARRIVAL.lz());
		Vec3 dry = SiteGround.offWater(overworld, new Vec3(arrival[0], AcademyWorld.surface(overworld, arrival[0],
				arrival[1]), arrival[1]), 16);
		// Marked before the move, so a resume triggered by the move itself is skipped.
		RESUMED.put(player.getUUID(), overworld.getGameTime());
		crossing(player, true);
		TraineeService.endSpar(player);
		// Retire whatever of a previous trial still stands, before the new one is placed.
		TraineeWorld.remove(player, TraineeNpcs::isTrainee);
		state.setFlag("quincy_trainee.at_site", true);
		DimensionTravelHelper.teleportToExact(player, Level.OVERWORLD, BlockPos.containing(dry.x, dry.y, dry.z));
		TraineeService.face(player, yaw);
		if (patrol)
			TraineeService.enterScene(player, TraineeRules.Scene.PATROL);
		// The field is built 10 ticks after the teleport, and begin first ends any field still
		// registered, so the player is in the overworld before spawns are placed.
		TraineeService.later(player, 10, p -> begin(p, overworld, c, yaw));
	}

	/**
	 * A spot 200 to 400 blocks from the world spawn, in a direction derived from the
	 * player's UUID, for a site that has not been chosen yet.
	 * @param player
	 * @param overworld
	 * @return the spot
	 */
	static BlockPos siteNear(ServerPlayer player, ServerLevel overworld) {
		BlockPos spawn = overworld.getServer().getRespawnData().pos();
		long bits = player.getUUID().getMostSignificantBits();
		// The low 16 bits of the UUID give the angle, e.g. 0x4000 / 65536 is a quarter turn, about
		// 1.57 radians.
		double angle = ((bits & 0xffffL) / 65536.0) * java.lang.Math.PI * 2;
		// Bits 16 to 23 give the distance: 0 gives 200 blocks, 255 gives 400, 0x80 gives about
		// 300.
		double distance = 200 + (((bits >>> 16) & 0xffL) / 255.0) * 200;
		return BlockPos.containing(spawn.getX() + java.lang.Math.cos(angle) * distance, spawn.getY(),
				spawn.getZ() + java.lang.Math.sin(angle) * distance);
	}

	/**
	 * End the field and carry the player back to the academy grounds.
	 * @param player
	 * @param then   the grounds scene to run on return, or null
	 */
	static void transferToGrounds(ServerPlayer player, @Nullable String then) {
		AcademyWorld.Grounds grounds = TraineeService.grounds(player);
		// The field is ended before the grounds are looked up as present, so even with no grounds
		// the site is torn down and the player stays where they are.
		end(player);
		if (grounds == null)
			return;
		SitePreload.afterLoaded(player, grounds.level(), BlockPos.containing(grounds.x(), grounds.y(),
				grounds.z()), 0, p -> arriveAtGrounds(p, grounds, then));
	}

	/**
	 * Arrive on the grounds.
	 * @param player
	 * @param grounds
	 * @param then    the grounds scene to run, or null
	 */
	private static void arriveAtGrounds(ServerPlayer player, AcademyWorld.Grounds grounds, @Nullable String then) {
		Vec3 at = grounds.at(TraineeRules.ARRIVAL);
		crossing(player, false);
		TraineeService.endSpar(player);
		DimensionTravelHelper.teleportToExact(player, grounds.level().dimension(), BlockPos.containing(at));
		TraineeService.face(player, grounds.yaw());
		// A named scene is only flagged here; with none named, the current grounds scene is
		// re-entered after 10 ticks, except PATROL, which belongs to the site.
		if (then != null && !then.isEmpty())
			StoryState.of(player).setFlag("quincy_trainee.scene." + then, true);
		else if (TraineeService.scene(player) != null)
			// Re-enter the current grounds scene once the player has settled.
			TraineeService.laterAlive(player, 10, p -> {
				TraineeRules.Scene now = TraineeService.scene(p);
				if (now != null && now != TraineeRules.Scene.PATROL)
					TraineeService.enterScene(p, now);
			});
	}

	/**
	 * The fade and sound of a crossing between the grounds and the site.
	 * @param player
	 * @param out    true for the sinking sound, false for the emerging one
	 */
	static void crossing(ServerPlayer player, boolean out) {
		if (player.connection != null)
			PacketDistributor.sendToPlayer(player, TutorialCuePayload.fade(8, 16, 24));
		player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
				(out ? BleachSounds.HEILIG_SCHATTEN_SINK : BleachSounds.HEILIG_SCHATTEN_EMERGE).get(),
				SoundSource.PLAYERS, 1.0F, 1.0F);
	}

	/**
	 * Build the field, place the cast and open the phase that suits the scene.
	 */
	static void begin(ServerPlayer player, ServerLevel level, Vec3 centre, float yaw) {
		// Any previous field is dropped first, so LIVE never holds a stale field whose phase is
		// not OVER; its extras stay standing for the nest and break to take back in.
		TraineeField previous = LIVE.remove(player.getUUID());
		if (previous != null)
			previous.phase = Phase.OVER;
		TraineeWorld.remove(player, TraineeNpcs::isTrainee);
		TraineeRules.Scene scene = TraineeService.scene(player);
		boolean patrol = scene == TraineeRules.Scene.PATROL;
		// A patrol scene whose patrol quest is no longer active was already past the nest.
		boolean broken = patrol && !TraineeService.active(player, "quincy_trainee/patrol");
		TraineeField field = new TraineeField(player.getUUID(), level, centre, yaw,
				patrol ? Phase.NEST : Phase.MISSIONS, level.getGameTime());
		StoryState state = StoryState.of(player);
		state.set("quincy_trainee.site_run", state.counter("quincy_trainee.site_run") + 1);
		LIVE.put(player.getUUID(), field);
		state.setFlag("quincy_trainee.at_site", true);
		List<String> cast = new ArrayList<>(List.of("rhea", "mila", "tobias"));
		// The two soldiers are only placed before the break, since breakIn kills them.
		if (patrol && !broken)
			cast.addAll(List.of("trainee_soldat_a", "trainee_soldat_b"));
		for (String id : cast) {
			AcademyRules.Spot spot = TraineeRules.siteSpot(id);
			TraineeWorld.place(player, level, id, field.at(spot), yaw + spot.yaw());
		}
		marker(state, "quincy_trainee.rhea", field.at(TraineeRules.SITE_RHEA_POST));
		marker(state, "quincy_trainee.shadow", field.at(TraineeRules.SITE_SHADOW));
		BleachcraftMod.LOGGER.info("Trainee site for {} at {} ({})", player.getGameProfile().name(),
				BlockPos.containing(centre).toShortString(), field.phase);
		if (broken)
			field.rebreak(player);
		else if (patrol)
			field.nest(player);
		else
			resumeMissions(player);
	}

	private static void marker(StoryState state, String key, Vec3 at) {
		// x and z are floored so negative coordinates round toward minus infinity; y is cast,
		// which only truncates, as surface heights are used here.
		QuestMarkers.set(state, key, "minecraft:overworld", (int) java.lang.Math.floor(at.x), (int) at.y, (int) java.lang.Math.floor(at.z));
	}

	/**
	 * Open the nest: adopt the nest Hollows still standing, spawn the rest, and break in
	 * straight away when none are owed.
	 */
	private void nest(ServerPlayer player) {
		// Arriving at the nest completes the briefing objective once, so nestLeft then sees the
		// nest objective.
		if ("briefing".equals(QuestService.currentObjective(player, "quincy_trainee/patrol")))
			QuestService.advance(player, "quincy_trainee/patrol", "briefing", 1);
		List<Entity> standing = TraineeWorld.extras(player, e -> e.isAlive() && e.entityTags().contains("bc_trainee_nest"));
		standing.forEach(this::adopt);
		// Hollows already standing count against what is owed: with progress 2 and 3 standing, 6 -
		// 2 - 3 leaves 1 to spawn.
		int left = Math.max(0, nestLeft(player) - standing.size());
		spawnNest(player, left);
		BleachcraftMod.LOGGER.info("Trainee nest for {}: {} Hollows", player.getGameProfile().name(), left);
		// Only with nothing owed and nothing standing is the nest skipped; the kill objective is
		// filled so the patrol quest moves past nest before the break.
		if (left == 0 && standing.isEmpty()) {
			QuestService.fillKill(player, "quincy_trainee/patrol", "nest");
			breakIn(player);
			// A choice already made is applied at once.
			StoryState state = StoryState.of(player);
			if (state.flag("quincy_trainee.choice.hide") || state.flag("quincy_trainee.choice.fight"))
				onChoice(player, state.flag("quincy_trainee.choice.hide"));
		}
	}

	/**
	 * The nest Hollows still owed: none unless the patrol quest is on its nest objective.
	 * @param player
	 * @return how many are left
	 */
	static int nestLeft(ServerPlayer player) {
		if (!"nest".equals(QuestService.currentObjective(player, "quincy_trainee/patrol")))
			return 0;
		// The nest asks for six kills in all; progress above six still yields zero.
		return Math.max(0, 6 - TraineeService.progress(player, "quincy_trainee/patrol", "nest"));
	}

	/**
	 * Spawn {@code count} nest Hollows.
	 * @param player
	 * @param count  how many to spawn
	 */
	private void spawnNest(ServerPlayer player, int count) {
		int stamp = stamp(player);
		// One roll is shared by the whole batch, so StarterHollows.pick varies the kinds by index
		// i within a batch.
		double roll = level.getRandom().nextDouble();
		spawning = true;
		try {
			for (int i = 0; i < count; i++) {
				Mob hollow = TraineeWorld.scripted(player, level,
						TraineeWorld.type(StarterHollows.pick(StarterHollows.DEMI, i, roll)), at(TraineeRules.nest(i)),
						yaw + 180, stamp, "bc_trainee_nest", 16.0, 1.5);
				if (hollow != null) {
					adopt(hollow);
					hollow.addTag("bc_training_construct");
					hollow.setCustomName(Component.literal("Nest Hollow"));
				}
			}
		} finally {
			spawning = false;
		}
	}

	/**
	 * Mark an entity as belonging to this field.
	 * @param entity the thing
	 */
	private void adopt(Entity entity) {
		entity.getPersistentData().putLong(FIELD_KEY, born);
	}

	/**
	 * Restore the break phase for a field rebuilt after the break-in had already happened:
	 * the huge Hollows and the patrol still standing are taken back in, nothing is spawned.
	 */
	private void rebreak(ServerPlayer player) {
		phase = Phase.BREAK;
		phaseAt = level.getGameTime();
		for (Entity big : TraineeWorld.extras(player,
				e -> e.isAlive() && e.entityTags().contains("bc_trainee_huge")))
			join(player, big);
		for (Entity officer : TraineeWorld.extras(player,
				e -> e.isAlive() && e.entityTags().contains("bc_trainee_patrol")))
			join(player, officer);
		HumanNpcEntity rhea = TraineeWorld.find(player, "rhea");
		if (rhea != null)
			rhea.setNoAi(true);
		StoryState state = StoryState.of(player);
		if (state.flag("quincy_trainee.choice.hide") || state.flag("quincy_trainee.choice.fight"))
			onChoice(player, state.flag("quincy_trainee.choice.hide"));
	}

	/**
	 * Count a huge Hollow or patrol officer among this field's, and set it on the player
	 * where the phase calls for it.
	 * @param player
	 * @param entity
	 */
	private void join(ServerPlayer player, Entity entity) {
		if (entity.entityTags().contains("bc_trainee_huge")) {
			if (!huge.contains(entity.getUUID()))
				huge.add(entity.getUUID());
			// Targets are set only when the player is in the field's level, so no mob chases
			// across dimensions.
			if (entity instanceof Mob big && player.level() == level)
				big.setTarget(player);
		} else if (entity.entityTags().contains("bc_trainee_patrol")) {
			if (entity instanceof HumanNpcEntity npc) {
				if (!squad.contains(npc.getUUID()))
					squad.add(npc.getUUID());
				// Officers stand still in every phase but FIGHT; in HIDE they are woken only when
				// watch spots the player.
				npc.setNoAi(phase != Phase.FIGHT);
				if (phase == Phase.FIGHT && player.level() == level)
					npc.setTarget(player);
			}
		}
	}

	/**
	 * Whether an entity entering the field's level should be turned away: nest Hollows that
	 * are not this field's, or that arrive outside the nest phase. Anything else arriving
	 * after the missions and nest is taken into the field.
	 */
	static boolean refuses(ServerPlayer player, Entity entity, Level into) {
		TraineeField field = of(player);
		// While the field itself is spawning, every arrival passes unchecked; spawnNest tags its
		// Hollows by adopt only after scripted returns, so without this flag they would be refused
		// as untagged.
		if (field == null || field.spawning || into != field.level)
			return false;
		if (entity.entityTags().contains("bc_trainee_nest")) {
			long stamp = entity.getPersistentData().getLongOr(FIELD_KEY, 0L);
			// A nest Hollow is admitted only in the nest phase and only when its stamp equals this
			// field's birth tick, so Hollows left from an earlier field of the same player, which
			// carry an older tick, are turned away.
			return field.phase != Phase.NEST || stamp != field.born;
		}
		// During missions and the nest nothing foreign is taken in; from the break on, huge
		// Hollows and patrol officers that enter are counted through join, and anything else is
		// let through untouched.
		if (field.phase != Phase.NEST && field.phase != Phase.MISSIONS)
			field.join(player, entity);
		return false;
	}

	/**
	 * A nest Hollow went down. Checked a moment later: once the nest objective is done the
	 * barrier breaks, otherwise an emptied nest is refilled.
	 * @param player
	 */
	static void onNestDown(ServerPlayer player) {
		TraineeField field = of(player);
		if (field == null || field.phase != Phase.NEST)
			return;
		// The check runs 30 ticks later, after the kill has been counted; the phase is checked
		// again because the field may have changed in between.
		TraineeService.later(player, 30, p -> {
			TraineeField live = of(p);
			if (live == null || live.phase != Phase.NEST)
				return;
			// An empty nest fills the kill objective even if the count lags, so the barrier cannot
			// stay up with no Hollows left.
			if (TraineeWorld.count(p, "bc_trainee_nest") == 0)
				QuestService.fillKill(p, "quincy_trainee/patrol", "nest");
			if (!"nest".equals(QuestService.currentObjective(p, "quincy_trainee/patrol"))) {
				TraineeWorld.clearExtras(p, e -> e.entityTags().contains("bc_trainee_nest"));
				live.breakIn(p);
			} else if (TraineeWorld.count(p, "bc_trainee_nest") == 0) {
				live.spawnNest(p, nestLeft(p));
				live.mark(p);
			}
		});
	}

	/**
	 * The barrier breaks: huge Hollows come through, the two soldiers die, the patrol
	 * arrives, and Rhea offers the choice unless one was already made.
	 */
	void breakIn(ServerPlayer player) {
		phase = Phase.BREAK;
		phaseAt = level.getGameTime();
		int stamp = stamp(player);
		level.playSound(null, centre.x, centre.y, centre.z, SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 2.0F, 0.6F);
		level.playSound(null, centre.x, centre.y, centre.z, SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE, 1.4F, 0.7F);
		barrier(player, true);
		List<EntityType<? extends AbstractStaticHollowEntity>> types = List.of(
				BleachEntities.HOLLOW_ADJUCHA_TENTACLES.get(), BleachEntities.HOLLOW_ADJUCHA_HORNED.get());
		// Unlike spawnNest this flag is not reset in a finally block; a throw inside the loop
		// leaves it set.
		spawning = true;
		// Huge Hollows alternate between the two kinds by index: even spots get tentacles, odd
		// spots horned.
		for (int i = 0; i < TraineeRules.SITE_HUGE.size(); i++) {
			Mob big = TraineeWorld.scripted(player, level,
					types.get(i % types.size()), at(TraineeRules.SITE_HUGE.get(i)), yaw + 180, stamp,
					"bc_trainee_huge", 160.0, 3.0);
			if (big != null) {
				big.setCustomName(Component.literal("Huge Hollow"));
				big.setTarget(player);
				huge.add(big.getUUID());
			}
		}
		spawning = false;

		// The two soldiers are killed by the break.
		for (String id : List.of("trainee_soldat_a", "trainee_soldat_b")) {
			HumanNpcEntity soldat = TraineeWorld.find(player, id);
			if (soldat == null)
				continue;
			level.playSound(null, soldat.getX(), soldat.getY(), soldat.getZ(), SoundEvents.PLAYER_HURT,
					SoundSource.NEUTRAL, 1.0F, 0.8F);
			scriptedDeath(level, soldat, null);
		}
		spawnPatrol(player, patrolLeft(player), false);
		HumanNpcEntity rhea = TraineeWorld.find(player, "rhea");
		if (rhea != null)
			rhea.setNoAi(true);
		// Rhea's choice dialogue opens 50 ticks after the break unless a choice was already
		// recorded, so a rebuilt or resumed field never asks twice.
		TraineeService.later(player, 50, p -> {
			StoryState chosen = StoryState.of(p);
			if (chosen.flag("quincy_trainee.choice.hide") || chosen.flag("quincy_trainee.choice.fight"))
				return;
			HumanNpcEntity r = TraineeWorld.find(p, "rhea");
			Dialogues.open(p, TraineeNpcs.dialogue("rhea"), r,
					Dialogues.Options.DEFAULT.startAt("patrol_break").leash(0.0));
		});
	}

	/**
	 * How many of the patrol the fight quest still owes.
	 * @param player
	 * @return 0 once the fight quest is complete, the full four before it starts
	 */
	static int patrolLeft(ServerPlayer player) {
		// Complete is checked before active, since a completed quest is no longer active and would
		// otherwise read as the full four.
		if (QuestService.state(player, "quincy_trainee/fight") == QuestConditions.State.COMPLETE)
			return 0;
		if (!TraineeService.active(player, "quincy_trainee/fight"))
			return 4;
		return Math.max(0, 4 - TraineeService.progress(player, "quincy_trainee/fight", "squad"));
	}

	/**
	 * Spawn {@code count} patrolmen, the first of them the lieutenant unless one is already
	 * standing.
	 * @param player
	 * @param count
	 * @param fighting whether they are set on the player at once
	 */
	private void spawnPatrol(ServerPlayer player, int count, boolean fighting) {
		if (count <= 0)
			return;
		int stamp = stamp(player);
		// The lieutenant tag goes to the first spawned officer only when none is standing, so
		// refills never make a second one.
		boolean lieutenant = TraineeWorld.count(player, "bc_trainee_lieutenant") == 0;
		List<HumanNpcEntity> patrol = RaceNpcs.spawnShinigamiSquad(level,
				at(TraineeRules.SITE_PATROL_ARRIVAL), count - 1,
				RandomSource.create(player.getUUID().getLeastSignificantBits() + squad.size()));
		for (HumanNpcEntity npc : patrol) {
			TraineeWorld.tag(npc, player, stamp);
			npc.addTag("bc_trainee_patrol");
			if (lieutenant)
				npc.addTag("bc_trainee_lieutenant");
			lieutenant = false;
			npc.getPersistentData().putString("bc_scripted_owner", player.getUUID().toString());
			npc.setNoAi(!fighting);
			if (fighting)
				npc.setTarget(player);
			squad.add(npc.getUUID());
		}
		if (patrol.size() < count)
			BleachcraftMod.LOGGER.warn("Trainee patrol for {}: {} of {} placed", player.getGameProfile().name(), patrol.size(), count);
	}

	/**
	 * Top the patrol up to what is still owed.
	 * @param player
	 * @param fighting whether the arrivals are set on the player
	 */
	private void refillPatrol(ServerPlayer player, boolean fighting) {
		// Standing officers count against what is owed; with 3 owed and 2 standing only 1 arrives.
		int missing = patrolLeft(player) - TraineeWorld.count(player, "bc_trainee_patrol");
		if (missing <= 0)
			return;
		spawnPatrol(player, missing, fighting);
		if (fighting)
			player.sendSystemMessage(Component.literal("More of the Gotei patrol come through the Senkaimon. Defeat them.")
					.withStyle(ChatFormatting.YELLOW));
	}

	/**
	 * Play the choice out: hiding starts the watch, fighting sets the whole patrol on the
	 * player.
	 * @param player
	 * @param hide   true to hide from the patrol, false to fight it
	 */
	static void onChoice(ServerPlayer player, boolean hide) {
		TraineeField field = of(player);
		if (field == null)
			return;
		// Spotted is cleared on every choice so a later hide starts unseen.
		field.phase = hide ? Phase.HIDE : Phase.FIGHT;
		field.spotted = false;
		field.phaseAt = field.level.getGameTime();
		if (!hide) {
			field.refillPatrol(player, true);
			for (Entity officer : patrol(player)) {
				if (officer instanceof HumanNpcEntity npc) {
					npc.setNoAi(false);
					npc.setTarget(player);
				}
			}
			// Checked a moment later, in case no patrol is left standing.
			TraineeService.later(player, 20, p -> {
				if (TraineeWorld.count(p, "bc_trainee_patrol") == 0)
					QuestService.fillKill(p, "quincy_trainee/fight", "squad");
			});
		}
	}

	/**
	 * The live patrol.
	 * @param player
	 * @return the officers
	 */
	private static List<Entity> patrol(ServerPlayer player) {
		return TraineeWorld.extras(player, e -> e.isAlive() && e.entityTags().contains("bc_trainee_patrol"));
	}

	/**
	 * A patrolman went down: records the lieutenant's death, fills the squad objective
	 * when none are left, and during the fight tops the patrol up a few seconds later.
	 * @param player
	 * @param victim
	 */
	static void onSquadDown(ServerPlayer player, LivingEntity victim) {
		if (victim.entityTags().contains("bc_trainee_lieutenant"))
			StoryState.of(player).setFlag("quincy_trainee.lieutenant_killed", true);
		// The kill objective is filled 5 ticks on so the victim has left the tagged count.
		if (TraineeWorld.count(player, "bc_trainee_patrol") == 0)
			TraineeService.later(player, 5,
					p -> QuestService.fillKill(p, "quincy_trainee/fight", "squad"));
		TraineeField field = of(player);
		if (field != null && field.phase == Phase.FIGHT)
			TraineeService.later(player, 60, p -> {
				TraineeField live = of(p);
				if (live != null && live.phase == Phase.FIGHT)
					live.refillPatrol(p, true);
			});
	}

	/**
	 * Whether the player has no field, is in another level, or is too far from its centre.
	 * @param player the player to test
	 * @return true when the player is away from the field
	 */
	static boolean away(ServerPlayer player) {
		TraineeField live = of(player);
		return live == null || player.level() != live.level
				|| player.position().distanceTo(live.centre) > SITE_REACH;
	}

	/**
	 * Bring the player back to the field, or top up what the current phase needs, and mark
	 * the targets.
	 * @param player
	 */
	static void regroup(ServerPlayer player) {
		TraineeRules.Scene scene = TraineeService.scene(player);
		if (scene != TraineeRules.Scene.MISSIONS && scene != TraineeRules.Scene.PATROL)
			return;
		// Away from the field, the stale entry is dropped without clearing the world and the
		// player is carried back; marking is retried every 10 ticks, up to 40 times.
		if (away(player)) {
			forget(player.getUUID());
			transferToSite(player, false);
			// Marked once the new field stands.
			markWhenLive(player, 40);
			return;
		}
		TraineeField live = of(player);
		switch (live.phase) {
			case MISSIONS -> resumeMissions(player);
			case NEST -> {
				int missing = nestLeft(player) - TraineeWorld.count(player, "bc_trainee_nest");
				if (missing > 0)
					live.spawnNest(player, missing);
			}
			case FIGHT -> live.refillPatrol(player, true);
			default -> { }
		}
		live.mark(player);
	}

	/**
	 * Make the current phase's targets glow and tell the player about them.
	 */
	private void mark(ServerPlayer player) {
		String line = null;
		switch (phase) {
			case MISSIONS -> {
				List<Entity> targets = TraineeWorld.extras(player, e -> e.isAlive()
						&& (e.entityTags().contains("bc_trainee_hunt")
						|| e.entityTags().contains("bc_trainee_soul_foe")
						|| e.entityTags().contains("bc_trainee_chase")));
				targets.forEach(e -> e.setGlowingTag(true));
				if (!targets.isEmpty())
					line = "Your mission's Hollow is glowing. Destroy it, then report back.";
			}
			case NEST -> {
				List<Entity> nest = TraineeWorld.extras(player, e -> e.isAlive()
						&& e.entityTags().contains("bc_trainee_nest"));
				nest.forEach(e -> e.setGlowingTag(true));
				int left = nestLeft(player);
				if (left > 0)
					line = left + (left == 1 ? " nest Hollow" : " nest Hollows")
							+ " left inside the barrier. They're glowing: destroy them.";
			}
			case FIGHT -> {
				List<Entity> officers = patrol(player);
				officers.forEach(e -> e.setGlowingTag(true));
				int left = patrolLeft(player);
				if (left > 0)
					line = left + " of the Gotei patrol left. They're glowing: defeat them.";
			}
			default -> { }
		}
		if (line != null)
			player.sendSystemMessage(Component.literal(line).withStyle(ChatFormatting.YELLOW));
	}

	/**
	 * End the patrol scene: Quilge arrives, kills the huge Hollows, the patrol leaves,
	 * Rhea dies unless she was saved, and Quilge speaks.
	 * @param player
	 */
	static void resolve(ServerPlayer player) {
		TraineeField field = of(player);
		// Resolve runs once: a second call in RESOLVE or OVER does nothing.
		if (field == null || field.phase == Phase.RESOLVE || field.phase == Phase.OVER)
			return;
		// Whether the player hid is read before the phase is overwritten.
		boolean hide = field.phase == Phase.HIDE;
		field.phase = Phase.RESOLVE;
		field.phaseAt = field.level.getGameTime();
		// Recorded now so that the later dialogue already knows who lived.
		fate(StoryState.of(player), hide);
		ServerLevel level = field.level;
		AcademyRules.Spot spot = TraineeRules.siteSpot("quilge");
		HumanNpcEntity quilge = TraineeWorld.place(player, level, "quilge", field.at(spot),
				field.yaw + 180);
		// Quilge is placed at once; 40 ticks later the huge Hollows die by his hand, the patrol
		// leaves and Rhea dies unless saved, then 40 more ticks until he speaks.
		TraineeService.later(player, 40, p -> {
			TraineeField live = of(p);
			if (live == null)
				return;
			for (UUID id : live.huge) {
				Entity entity = live.level.getEntity(id);
				if (entity instanceof LivingEntity big && big.isAlive())
					scriptedDeath(live.level, big, quilge);
			}
			for (UUID id : live.squad) {
				Entity officer = live.level.getEntity(id);
				if (officer != null && officer.isAlive())
					StoryNpcPlacement.leave(officer);
			}
			HumanNpcEntity rhea = TraineeWorld.find(p, "rhea");
			if (rhea != null) {
				rhea.setNoAi(true);
				if (!StoryState.of(p).flag("quincy_trainee.rhea_saved"))
					scriptedDeath(live.level, rhea, null);
			}
			TraineeService.later(p, 40, q -> {
				HumanNpcEntity h = TraineeWorld.find(q, "quilge");
				Dialogues.open(q, TraineeNpcs.dialogue("quilge"), h,
						Dialogues.Options.DEFAULT.startAt("patrol_resolved").leash(0.0));
			});
		});
	}

	/**
	 * Record whether Rhea lives and which way the player chose.
	 * @param state the player's story state
	 * @param hide  whether the patrol was hidden from
	 */
	static void fate(StoryState state, boolean hide) {
		boolean saved = TraineeRules.rheaLives(hide,
				state.flag("quincy_trainee.rhea_reached"), state.flag("quincy_trainee.shadow_reached"));
		state.setFlag("quincy_trainee.rhea_saved", saved);
		state.setFlag(hide ? "deed.trainee_hid" : "deed.trainee_fought", true);
	}

	/**
	 * Tear the field down: clear the at-site flag, drop the field and remove everything it
	 * placed, trainees included.
	 * @param player
	 */
	static void end(ServerPlayer player) {
		StoryState.of(player).setFlag("quincy_trainee.at_site", false);
		TraineeField field = LIVE.remove(player.getUUID());
		if (field != null)
			field.phase = Phase.OVER;
		// Every extra the player owns is cleared, nest, huge, patrol and mission spawns alike.
		TraineeWorld.clearExtras(player, e -> true);
		TraineeWorld.remove(player, TraineeNpcs::isTrainee);
	}

	/**
	 * Drop the registry entry without touching the world.
	 * @param player
	 */
	static void forget(UUID player) {
		LIVE.remove(player);
	}

	/**
	 * Drop everything kept for a player.
	 * @param player who is going
	 */
	static void forgetAll(UUID player) {
		LIVE.remove(player);
		RESUMED.remove(player);
		TRANSFERRING.remove(player);
	}

	/**
	 * Put a player without a live field back where their scene is: to the site, or back to
	 * the grounds once the patrol quests are all done.
	 * @param player who is back
	 */
	static void resume(ServerPlayer player) {
		// Catch-up runs first, even when a field stands.
		TraineeService.catchUp(player);
		if (of(player) != null)
			return;
		TraineeRules.Scene scene = TraineeService.scene(player);
		StoryState state = StoryState.of(player);
		if (scene != TraineeRules.Scene.MISSIONS && scene != TraineeRules.Scene.PATROL) {
			if (state.flag("quincy_trainee.at_site"))
				state.setFlag("quincy_trainee.at_site", false);
			return;
		}
		if (!TraineeRules.resumesAtSite(scene == TraineeRules.Scene.PATROL,
				state.flag("quincy_trainee.at_site"),
				QuestMarkers.get(state, "quincy_trainee.site") != null))
			return;
		// Skipped within a second of the last arrival at the site.
		long now = player.level().getServer().overworld().getGameTime();
		Long last = RESUMED.get(player.getUUID());
		// Within 20 ticks, one second, of the last arrival a resume does nothing, so the arrival's
		// own teleport cannot send the player again.
		if (last != null && now - last < 20)
			return;
		// A patrol scene with none of its three quests active is finished: the player goes back to
		// the grounds, to the aftermath when a choice was made.
		if (scene == TraineeRules.Scene.PATROL
				&& !TraineeService.active(player, "quincy_trainee/patrol")
				&& !TraineeService.active(player, "quincy_trainee/hide")
				&& !TraineeService.active(player, "quincy_trainee/fight")) {
			boolean chose = state.flag("quincy_trainee.choice.hide")
					|| state.flag("quincy_trainee.choice.fight");
			// The fate is recorded here only when the patrol had ended, in case resolve never ran
			// for this field.
			if (chose && state.flag("quincy_trainee.patrol.over"))
				fate(state, state.flag("quincy_trainee.choice.hide"));
			transferToGrounds(player, chose ? "aftermath" : null);
			return;
		}
		transferToSite(player, false);
	}

	/**
	 * Mark the field's targets once it stands, trying again every half second.
	 * @param player the player returning
	 * @param tries  how many more passes to take
	 */
	private static void markWhenLive(ServerPlayer player, int tries) {
		TraineeService.later(player, 10, p -> {
			TraineeField live = of(p);
			if (live != null)
				live.mark(p);
			else if (tries > 1)
				markWhenLive(p, tries - 1);
		});
	}

	/**
	 * The player left the field's level: drop the field and resume a moment later.
	 * @param player who has gone
	 */
	static void onLeft(ServerPlayer player) {
		TraineeField field = of(player);
		if (field == null || player.level() == field.level)
			return;
		forget(player.getUUID());
		TraineeService.later(player, 10, TraineeField::resume);
	}

	/**
	 * Respawn the mission encounters after a skip, when a field stands.
	 * @param player
	 */
	public static void resumeMissionsAfterSkip(ServerPlayer player) {
		if (of(player) != null)
			resumeMissions(player);
	}

	/**
	 * Spawn every mission encounter the active quests still need.
	 * @param player
	 */
	static void resumeMissions(ServerPlayer player) {
		for (String what : List.of("hunt", "samples", "traces", "soul", "chase"))
			spawn(player, what);
	}

	/**
	 * Spawn one of the field's mission encounters, if its quest is active and it is still
	 * owed.
	 * @param player
	 * @param what   which encounter
	 */
	public static void spawn(ServerPlayer player, String what) {
		TraineeField field = of(player);
		if (field == null)
			return;
		int stamp = field.stamp(player);
		ServerLevel level = field.level;
		double roll = level.getRandom().nextDouble();
		switch (what) {
			case "hunt" -> {
				if (!TraineeService.active(player, "quincy_trainee/hunt")
						|| TraineeService.progress(player, "quincy_trainee/hunt", "hunt") > 0
						|| TraineeWorld.count(player, "bc_trainee_hunt") > 0)
					return;
				TraineeWorld.hollow(player, level, StarterHollows.pick(StarterHollows.DEMI, 0, roll),
						field.at(TraineeRules.SITE_HUNT), stamp, "bc_trainee_hunt");
			}
			case "samples" -> {
				if (!TraineeService.active(player, "quincy_trainee/samples"))
					return;
				int missing = 4
						- TraineeService.progress(player, "quincy_trainee/samples", "samples")
						- TraineeNodes.count(player, "quincy_trainee.sample");
				for (int i = 0; i < missing && i < TraineeRules.SITE_SAMPLES.size(); i++)
					TraineeNodes.place(player, level, field.at(TraineeRules.SITE_SAMPLES.get(i)),
							"bleachcraft:weak_hollow_soul", "quincy_trainee.sample", stamp);
			}
			case "traces" -> {
				if (!TraineeService.active(player, "quincy_trainee/traces"))
					return;
				if (TraineeService.progress(player, "quincy_trainee/traces",
						"senkaimon") == 0
						&& TraineeNodes.count(player, "quincy_trainee.trace_senkaimon") == 0)
					TraineeNodes.place(player, level, field.at(TraineeRules.SITE_SENKAIMON_TRACE),
							"minecraft:amethyst_shard", "quincy_trainee.trace_senkaimon", stamp);
				if (TraineeService.progress(player, "quincy_trainee/traces",
						"garganta") == 0
						&& TraineeNodes.count(player, "quincy_trainee.trace_garganta") == 0)
					TraineeNodes.place(player, level, field.at(TraineeRules.SITE_GARGANTA_TRACE),
							"minecraft:echo_shard", "quincy_trainee.trace_garganta", stamp);
			}
			case "soul" -> {
				if (!TraineeService.active(player, "quincy_trainee/soul")
						|| TraineeService.progress(player, "quincy_trainee/soul", "foe") > 0)
					return;
				if (TraineeWorld.count(player, "bc_trainee_plus") == 0) {
					HumanNpcEntity plus = TraineeWorld.plus(player, level,
							field.at(TraineeRules.SITE_SOUL), player.getUUID().getLeastSignificantBits(),
							stamp);
					if (plus != null)
						plus.addTag("bc_trainee_plus");
				}
				if (TraineeWorld.count(player, "bc_trainee_soul_foe") == 0)
					TraineeWorld.hollow(player, level, StarterHollows.pick(StarterHollows.DEMI, 1, roll),
							field.at(TraineeRules.SITE_SOUL_FOE), stamp, "bc_trainee_soul_foe");
			}
			case "chase" -> {
				if (!TraineeService.active(player, "quincy_trainee/chase")
						|| TraineeService.progress(player, "quincy_trainee/chase", "chase") > 0
						|| TraineeWorld.count(player, "bc_trainee_chase") > 0)
					return;
				TraineeWorld.hollow(player, level, StarterHollows.pick(StarterHollows.BEAST, 0, roll),
						field.at(TraineeRules.SITE_CHASE), stamp, "bc_trainee_chase");
			}
			case "exam_hollow" -> BleachcraftMod.LOGGER.debug("exam_hollow is spawned at the grounds, not the site");
			default -> BleachcraftMod.LOGGER.warn("trainee_spawn: unknown '{}'", what);
		}
	}

	/**
	 * The player kept to the route: record the deed and, with a field standing, clear the
	 * soul encounter and advance its objective.
	 * @param player who kept their word
	 */
	static void keepRoute(ServerPlayer player) {
		TraineeField field = of(player);
		StoryState.of(player).setFlag("deed.trainee_kept_route", true);
		if (field == null)
			return;
		for (Entity plus : TraineeWorld.extras(player,
				e -> e.isAlive() && e.entityTags().contains("bc_trainee_plus")))
			plus.discard();
		TraineeWorld.clearExtras(player, e -> e.entityTags().contains("bc_trainee_soul_foe"));
		QuestService.advance(player, "quincy_trainee/soul", "foe", 1);
	}

	/**
	 * The server tick's part: ticks every live field and drops those whose player is
	 * offline.
	 * @param server the server being ticked
	 */
	static void tickAll(MinecraftServer server) {
		if (!anyLive())
			return;
		// The values are copied because entries are removed during the loop and ticks can end
		// fields.
		for (TraineeField field : List.copyOf(LIVE.values())) {
			ServerPlayer player = server.getPlayerList().getPlayer(field.player);
			if (player == null) {
				LIVE.remove(field.player);
				continue;
			}
			field.tick(player);
		}
	}

	/**
	 * The phase's upkeep, once a second.
	 * @param player the player
	 */
	private void tick(ServerPlayer player) {
		long now = level.getGameTime();
		// Upkeep runs on game ticks divisible by 20, once a second of level time.
		if (now % 20 != 0)
			return;
		// Traces are replenished every five seconds.
		if (phase == Phase.MISSIONS && now % 100L == 0)
			spawn(player, "traces");
		if (phase == Phase.NEST)
			barrier(player, false);
		// Officers that lost their target are set on the player again.
		if (phase == Phase.FIGHT)
			for (UUID id : squad)
				if (level.getEntity(id) instanceof HumanNpcEntity npc && npc.isAlive() && npc.getTarget() == null)
					npc.setTarget(player);
		if (phase == Phase.HIDE)
			watch(player);
	}

	/**
	 * While the player hides, the first officer within twelve blocks with line of sight
	 * spots them and the whole patrol attacks.
	 * @param player the player being hidden from
	 */
	private void watch(ServerPlayer player) {
		// Once spotted the watch stops; the patrol stays on the player.
		if (spotted || player.level() != level)
			return;
		for (UUID id : squad) {
			if (!(level.getEntity(id) instanceof HumanNpcEntity npc) || !npc.isAlive())
				continue;
			// Spotting needs both twelve blocks and line of sight; the first officer that has both
			// wakes every live officer.
			if (npc.distanceTo(player) > SPOT_RANGE || !npc.hasLineOfSight(player))
				continue;
			spotted = true;
			for (UUID other : squad)
				if (level.getEntity(other) instanceof HumanNpcEntity officer && officer.isAlive()) {
					officer.setNoAi(false);
					officer.duel(player);
				}
			player.sendSystemMessage(Component.literal("The patrol has seen you.")
					.withStyle(ChatFormatting.RED), true);
			return;
		}
	}

	/**
	 * Send the barrier around the centre to the player, when they are in the field's level.
	 * @param player
	 * @param shatter whether the barrier is shown shattering
	 */
	private void barrier(ServerPlayer player, boolean shatter) {
		if (player.level() != level)
			return;
		FieldBarrierPayload.send(player, centre, TraineeRules.BARRIER_RADIUS, shatter);
	}

	/**
	 * Kill an entity for the script: an unparryable hit that ignores invincibility frames,
	 * then kill, then discard if it still lives.
	 * @param level  the level the victim stands in
	 * @param victim who dies
	 * @param by     who the blow is credited to, or null
	 */
	static void scriptedDeath(ServerLevel level, LivingEntity victim, @Nullable LivingEntity by) {
		if (victim == null || !victim.isAlive())
			return;
		DamageSource source = by != null ? level.damageSources().mobAttack(by)
				: level.damageSources().genericKill();
		// The hit is huge and bypasses parry and invincibility frames; kill and discard follow in
		// case it was still survived.
		ParryService.unparryable(() ->
				InvincibilityFrameService.attackIgnoringIFrames(
						level, victim, source, 100000.0f));
		if (victim.isAlive())
			victim.kill(level);
		if (victim.isAlive())
			victim.discard();
	}
}
