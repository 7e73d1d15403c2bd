package net.mcreator.bleachcraft.story.arcs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.entity.DimensionalPortalEntity;
import net.mcreator.bleachcraft.portal.PortalType;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.quest.ObjectiveType;
import net.mcreator.bleachcraft.story.quest.OrderSites;
import net.mcreator.bleachcraft.story.quest.QuestDefinition;
import net.mcreator.bleachcraft.story.quest.QuestLog;
import net.mcreator.bleachcraft.story.quest.QuestMarkers;
import net.mcreator.bleachcraft.story.quest.QuestRegistry;
import net.mcreator.bleachcraft.story.quest.QuestRules;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.mcreator.bleachcraft.story.quest.QuestWaypoints;
import net.mcreator.bleachcraft.story.quest.StarterHollows;
import net.mcreator.bleachcraft.story.silbern.SilbernSpots;
import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * The capture-point objectives of an arc. The point exists only once the player is
 * there: where it stands is read from the quest's map marker, which is set once, the
 * first time it is needed. Any player carrying a point builds one of their own (see
 * CapturePointRules).
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class CapturePoints {
	/** The tag of every entity a capture builds. */
	public static final String TAG = "bc_capture";
	/** The tag of the click prop, to find it again by. */
	public static final String PROP_TAG = "bc_capture_prop";
	/** The persistent-data key holding the owning player's UUID. */
	static final String OWNER_KEY = "bc_capture_owner";

	/** Size of the tear Garganta. */
	static final float TEAR_SCALE = 0.55F;

	static final float GARGANTA_SCALE = 1F;

	/** The Garganta stays open for an hour. */
	static final int GARGANTA_OPEN = 20 * 60 * 60;

	/** Every in-progress capture, by owner. One per player. */
	private static final Map<UUID, Point> LIVE = new ConcurrentHashMap<>();

	/** Every entity this system has built, by uuid; a tagged entity not in here is refused
			when it joins a level. */
	private static final Set<UUID> OWNED = ConcurrentHashMap.newKeySet();

	/** Players whose active quests may have changed and whose point should be re-read. */
	private static final Set<UUID> PENDING = ConcurrentHashMap.newKeySet();

	private CapturePoints() {
	}

	/** One in-progress point. */
	static final class Point {
		/** The player this point belongs to. */
		final UUID owner;
		/** The quest this point counts for. */
		final String questId;
		final String key;
		final String marker;
		final String dimension;
		final int point;
		final int total;
		/** Where the marker put it, before it is settled on the ground. */
		final int siteX;
		final int siteY;
		final int siteZ;

		@Nullable
		Vec3 centre;
		@Nullable
		Vec3 tearAt;
		CapturePointPayload.Phase phase = CapturePointPayload.Phase.NONE;
		long startTick;
		long nextSpawn;
		int spawned;
		int aliveSent = -1;

		@Nullable
		UUID tear;
		@Nullable
		UUID garganta;
		@Nullable
		UUID click;

		/** The Hollows spawned for this point; the dead are pruned by alive(). */
		final List<UUID> hollows = new ArrayList<>();

		Point(UUID owner, String questId, String key, String marker, String dimension, int point, int total, int siteX,
				int siteY, int siteZ) {
			this.owner = owner;
			this.questId = questId;
			this.key = key;
			this.marker = marker;
			this.dimension = dimension;
			this.point = point;
			this.total = total;
			this.siteX = siteX;
			this.siteY = siteY;
			this.siteZ = siteZ;
		}
	}

	/** The capture a player is carrying right now. */
	record Current(String questId, QuestDefinition.Objective objective, int done) {
	}

	/** Which quest's capture this player is on, if any: the first found in this dimension,
			and failing that the first in another. */
	@Nullable
    static Current current(ServerPlayer player) {
		var log = QuestService.log(player);
		String here = player.level().dimension().identifier().toString();
		Current elsewhere = null;
		for (String id : log.active()) {
			QuestDefinition quest = QuestRegistry.get(id);
			QuestLog.Progress progress = log.get(id);
			if (quest == null || progress == null || quest.isOrder())
				continue;
			QuestDefinition.Objective objective = QuestRules.current(quest, progress);
			if (objective == null || objective.type() != ObjectiveType.CAPTURE_POINT || objective.area() == null)
				continue;
			Current current = new Current(id, objective, progress.count(progress.stage()));
			if (objective.area().dimension().equals(here))
				return current;
			if (elsewhere == null)
				elsewhere = current;
		}
		return elsewhere;
	}

	/** A quest just saved: re-read the player's point on the next server tick. */
	public static void onQuestSaved(ServerPlayer player) {
		if (player != null && player.connection != null)
			PENDING.add(player.getUUID());
	}

	/** Whether the player has a capture in progress. */
	public static boolean live(ServerPlayer player) {
		return player != null && LIVE.containsKey(player.getUUID());
	}

	/** What the capture is doing, in one line. */
	public static String describe(ServerPlayer player) {
		Point point = player == null ? null : LIVE.get(player.getUUID());
		if (point == null)
			return "none";
		return point.phase + " " + point.point + "/" + point.total + " " + point.questId + " site " + point.siteX + " "
				+ point.siteZ + " centre "
				+ (point.centre == null ? "-" : (int) Math.floor(point.centre.x) + " " + (int) Math.floor(point.centre.y)
						+ " " + (int) Math.floor(point.centre.z))
				+ " hollows " + point.hollows.size() + " spawned " + point.spawned + " tear " + (point.tear != null)
				+ " garganta " + (point.garganta != null) + " click " + (point.click != null);
	}

	/** Where the capture stands - null until it has been placed. */
	@Nullable
    public static Vec3 centre(ServerPlayer player) {
		Point point = player == null ? null : LIVE.get(player.getUUID());
		return point == null ? null : point.centre;
	}

	/** Hold the capture as though it completes in the given ticks: backdate when it started.
			Returns whether a capture is being held at all. */
	public static boolean qaCaptureIn(ServerPlayer player, int ticks) {
		Point point = player == null ? null : LIVE.get(player.getUUID());
		if (point == null || point.phase != CapturePointPayload.Phase.HOLDING)
			return false;
		point.startTick = player.level().getGameTime() + ticks - 2400L;
		return true;
	}

	/** The click box the capture formed, if it is loaded. */
	@Nullable
    public static Entity clickTarget(ServerPlayer player) {
		Point point = player == null ? null : LIVE.get(player.getUUID());
		if (point == null || point.click == null || !(player.level() instanceof ServerLevel level))
			return null;
		return level.getEntity(point.click);
	}

	/**
	 * Bring this player's point into line with their quests: end one they no longer
	 * carry, and place the one they do. Queued by a quest save or a player's lifecycle
	 * event and run on the next server tick.
	 */
	static void ensure(ServerPlayer player) {
		if (player == null || !player.isAlive() || !(player.level() instanceof ServerLevel level))
			return;
		Current current = current(player);
		Point live = LIVE.get(player.getUUID());
		if (current == null) {
			if (live != null)
				end(level.getServer(), live, true);
			return;
		}
		String here = level.dimension().identifier().toString();
		// The point number is done + 1: with 2 of 3 captured the live point must be number 3, and
		// any other number means the stage moved under it.
		if (live != null && (!live.questId.equals(current.questId())
				|| live.point != current.done() + 1 || !live.dimension.equals(here))) {
			// A different point, or this one is over and the next is already active: the old
			// one is never held into the new one.
			end(level.getServer(), live, true);
			live = null;
		}
		if (live != null)
			return;
		// A point in another dimension waits until the player gets there.
		QuestDefinition.Area area = current.objective().area();
		if (!area.dimension().equals(here))
			return;
		StoryState state = StoryState.of(player);
		QuestMarkers.Marker marker = QuestMarkers.get(state, area.marker());
		if (marker == null || !here.equals(marker.dimension())) {
			// No marker in this dimension yet: pick a site some distance from the player.
			RandomSource random = level.getRandom();
			int[] site = CapturePointRules.site(player.getX(), player.getZ(), random.nextDouble() * Math.PI * 2,
					random.nextDouble());
			// This quest has fixed sites; use one when there is one.
			if ("quincy_disappearance/schatten_points".equals(current.questId())) {
				int[] spot = SilbernSpots.captureSite(level, current.done());
				if (spot != null)
					site = spot;
			}
			// The marker takes the player's own block height for now; arrive() moves it to the
			// ground it actually finds once the chunk is loaded.
			QuestMarkers.set(state, area.marker(), here, site[0], player.getBlockY(), site[1]);
			marker = QuestMarkers.get(state, area.marker());
			// Track it at once so the compass points at the new marker.
			QuestService.track(player, current.questId());
			QuestWaypoints.refresh(player);
			BleachcraftMod.LOGGER.info("Capture point {} {} for {} at {} {} in {}", current.questId(),
					current.done() + 1, player.getGameProfile().name(), site[0], site[1], here);
		}
		// Set can still leave no marker to read back, so no point is built without one.
		if (marker == null)
			return;
		Point point = new Point(player.getUUID(), current.questId(), current.objective().key(), area.marker(),
				here, current.done() + 1, current.objective().count(), marker.x(), marker.y(), marker.z());
		// Put before send() and arrive() so onChunkWatch, which checks LIVE by identity, sees this
		// point.
		LIVE.put(player.getUUID(), point);
		send(player, point);
		// If the site's chunk is already loaded, place the ring now; otherwise onChunkWatch does.
		if (level.hasChunk(marker.x() >> 4, marker.z() >> 4))
			arrive(level, point, player);
	}

	/** Place the ring centre and the tear the Hollows come out of. */
	private static void arrive(ServerLevel level, Point point, ServerPlayer player) {
		// Runs at most once per point, whether it is reached from ensure() or from onChunkWatch.
		if (point.centre != null)
			return;
		RandomSource random = level.getRandom();
		// Settle the centre on safe ground near the marker.
		Vec3 centre = OrderSites.safeSpot(level, point.siteX, point.siteZ, 3, random);
		point.centre = centre;
		// Move the marker to the ground actually found.
		QuestMarkers.set(StoryState.of(player), point.marker, point.dimension, (int) Math.floor(centre.x),
				(int) Math.floor(centre.y), (int) Math.floor(centre.z));
		QuestWaypoints.refresh(player);

		// One tear, on the ring's edge at a random angle.
		double angle = random.nextDouble() * Math.PI * 2;
		// The 8.0 matches the ring radius drawn in ring() and sent to the client in send(), so the
		// tear stands on the drawn circle.
		int tx = (int) Math.floor(centre.x + Math.cos(angle) * 8.0);
		int tz = (int) Math.floor(centre.z + Math.sin(angle) * 8.0);
		Vec3 edge = OrderSites.safeSpot(level, tx, tz, 1, random);
		point.tearAt = edge;
		DimensionalPortalEntity tear = garganta(level, player, edge.add(0, 1.2, 0), centre, TEAR_SCALE);
		if (tear != null)
			point.tear = tear.getUUID();
		send(player, point);
	}

	/**
	 * Open a Garganta owned by this player, facing the given point. Null if the world
	 * refused the entity.
	 */
	@Nullable
    private static DimensionalPortalEntity garganta(ServerLevel level, ServerPlayer owner, Vec3 at,
			Vec3 facing, float scale) {
		DimensionalPortalEntity gate = new DimensionalPortalEntity(BleachEntities.DIMENSIONAL_PORTAL.get(), level);
		gate.setPos(at.x, at.y, at.z);
		// Minecraft yaw from the gate toward the target: a target straight along +z gives 0
		// degrees, one straight along +x gives -90.
		float yaw = (float) Math.toDegrees(Math.atan2(-(facing.x - at.x), (facing.z - at.z)));
		gate.configure(PortalType.GARGANTA, owner.getUUID(), level.dimension(), at.x, at.y, at.z, 20,
				GARGANTA_OPEN, 30, yaw, scale, scale);
		gate.setScenic();
		// Recorded in OWNED before it is added, because onJoin runs during addFreshEntity and
		// would cancel a tagged entity it does not yet know.
		own(gate, owner);
		if (!level.addFreshEntity(gate)) {
			// A refused entity never joins, so it is forgotten again to keep OWNED to entities
			// that exist.
			OWNED.remove(gate.getUUID());
			return null;
		}
		level.playSound(null, at.x, at.y, at.z, BleachSounds.GARGANTA_SFX.get(), SoundSource.HOSTILE, 1.4F,
				scale < 1 ? 1.2F : 0.9F);
		return gate;
	}

	/** Tag an entity as this owner's capture, and remember that it is ours. */
	private static void own(Entity entity, ServerPlayer owner) {
		entity.addTag(TAG);
		entity.getPersistentData().putString(OWNER_KEY, owner.getUUID().toString());
		OWNED.add(entity.getUUID());
	}

	// ─── Runtime ─────────────────────────────────────────────────────────────────────

	/** Every tick, re-read the queued players; twice a second, check each live capture. */
	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		// The queue is copied and each id removed before ensure() runs, so a quest save made
		// during ensure() queues the player again for the next tick instead of being lost.
		if (!PENDING.isEmpty()) {
			for (UUID id : List.copyOf(PENDING)) {
				PENDING.remove(id);
				ServerPlayer player = server.getPlayerList().getPlayer(id);
				if (player != null)
					ensure(player);
			}
		}
		// At 20 ticks a second, a tick count divisible by 10 gives two checks a second.
		if (LIVE.isEmpty() || server.getTickCount() % 10 != 0)
			return;
		// Copied because end() and onClicked() remove entries from LIVE while this loop runs.
		for (Point point : List.copyOf(LIVE.values())) {
			ServerPlayer player = server.getPlayerList().getPlayer(point.owner);
			// An owner who is no longer online loses the point without a packet, since there is no
			// one to send it to.
			if (player == null) {
				end(server, point, false);
				continue;
			}
			// Its own dimension only: a point is not reachable from any other.
			if (point.centre == null || !(player.level() instanceof ServerLevel level)
					|| !level.dimension().identifier().toString().equals(point.dimension))
				continue;
			check(level, player, point);
		}
	}

	private static void check(ServerLevel level, ServerPlayer player, Point point) {
		Vec3 centre = point.centre;
		// After capture only the click box is waited on, so the ring and the Hollows stop.
		if (centre == null || point.phase == CapturePointPayload.Phase.GARGANTA)
			return;
		ring(level, player, centre, point.phase == CapturePointPayload.Phase.HOLDING);

		double dx = player.getX() - centre.x;
		double dz = player.getZ() - centre.z;
		long now = level.getGameTime();

		if (point.phase != CapturePointPayload.Phase.HOLDING) {
			if (player.isAlive()
					&& CapturePointRules.inside(dx, dz) && Math.abs(player.getY() - centre.y) < 12) {
				point.phase = CapturePointPayload.Phase.HOLDING;
				point.startTick = now;
				// Holding begins the tick the player steps in; entering again after a reset starts
				// the hold over from zero.
				point.nextSpawn = now; // The first Hollow comes at once.
				send(player, point);
			}
			return;
		}
		if (CapturePointRules.left(dx, dz)) {
			reset(level, player, point);
			return;
		}
		// Leaving is tested before the capture time, so a player who steps out on the very tick it
		// would complete still loses it.
		if (CapturePointRules.captured(now, point.startTick)) {
			capture(level, player, point);
			return;
		}
		// Spawn the next Hollow when it is due.
		if (now >= point.nextSpawn) {
			spawnHollow(level, player, point);
			// The next spawn is worked out from the previous due time rather than from now, so the
			// spawns keep to their schedule even when a check comes late.
			point.nextSpawn = CapturePointRules.nextSpawn(point.nextSpawn);
		}
		// Resend when the count of live Hollows changes, so the player sees it drop.
		int alive = alive(level, point);
		// aliveSent starts at -1, so the first check after holding begins always sends the count.
		if (alive != point.aliveSent)
			send(player, point);
	}

	/** The ring drawn to a player - theirs alone, so standing beside another's fight shows
			them nothing. */
	private static void ring(ServerLevel level, ServerPlayer player, Vec3 centre, boolean holding) {
		// 32 particles around a circle of radius 8 places them about 1.57 blocks apart.
		int steps = 32;
		for (int i = 0; i < steps; i++) {
			double a = (Math.PI * 2) * i / steps;
			level.sendParticles(player, holding ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.END_ROD, true,
					false, centre.x + Math.cos(a) * 8.0, centre.y + 0.15,
					centre.z + Math.sin(a) * 8.0, 1, 0, 0, 0, 0);
		}
	}

	/** One more Hollow out of the tear, of a randomly picked kind, set on the player. */
	private static void spawnHollow(ServerLevel level, ServerPlayer player, Point point) {
		// The tear is placed when the ring is, so the centre is only a fallback when the tear
		// could not be placed.
		Vec3 at = point.tearAt != null ? point.tearAt : point.centre;
		if (at == null)
			return;
		RandomSource random = level.getRandom();
		String id = StarterHollows.pick(random.nextBoolean() ? StarterHollows.DEMI : StarterHollows.BEAST,
				point.spawned++, random.nextDouble());
		Entity entity = OrderSites.create(level, id);
		if (entity == null) {
			// Unknown id: log it and skip this spawn.
			BleachcraftMod.LOGGER.warn("Capture point: cannot spawn '{}'", id);
			return;
		}
		entity.snapTo(at.x, at.y, at.z, random.nextFloat() * 360, 0);
		if (entity instanceof Mob mob) {
			try {
				mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()),
						EntitySpawnReason.EVENT, null);
			} catch (RuntimeException ignored) {
				// Spawn it anyway, without its spawn setup.
			}
		}
		// Settle it on safe ground near the tear, sized for its hitbox.
		Vec3 foot = OrderSites.safeSpot(level, (int) Math.floor(at.x), (int) Math.floor(at.z), 2,
				random, entity.getDimensions(entity.getPose()));
		entity.snapTo(foot.x, foot.y, foot.z, entity.getYRot(), 0);
		// Owned before it is added so onJoin lets it through; the second tag carries the owner's
		// UUID for anything that looks Hollows up by player.
		own(entity, player);
		entity.addTag("bc_capture_" + player.getUUID());
		if (!level.addFreshEntity(entity)) {
			OWNED.remove(entity.getUUID());
			return;
		}
		point.hollows.add(entity.getUUID());
		if (entity instanceof Mob mob)
			mob.setTarget(player);
	}

	/** The Hollows still there, dropping the dead and the unloaded out of the list. */
	private static int alive(ServerLevel level, Point point) {
		// Unloaded Hollows count as gone as well as dead ones and are dropped from OWNED, so if
		// they are loaded again later onJoin refuses them.
		point.hollows.removeIf(id -> {
			Entity entity = level.getEntity(id);
			boolean gone = entity == null || !entity.isAlive();
			if (gone)
				OWNED.remove(id);
			return gone;
		});
		return point.hollows.size();
	}

	/** Step out of the ring, or die in it: the capture is lost, its Hollows go, and the
			point can be held again. */
	private static void reset(ServerLevel level, ServerPlayer player, Point point) {
		discardHollows(level, point);
		point.phase = CapturePointPayload.Phase.RESET;
		// RESET is not HOLDING, so the next check re-enters the ring test and a fresh startTick is
		// set on entry.
		point.startTick = 0;
		send(player, point);
		player.sendSystemMessage(
				Component.translatableWithFallback("bleachcraft.arc.capture.reset",
						"The capture was lost. Stand in the ring again.").withStyle(ChatFormatting.RED),
				true);
	}

	/** Held long enough: the tear closes, a Garganta forms and the click box is placed. */
	private static void capture(ServerLevel level, ServerPlayer player, Point point) {
		discardHollows(level, point);
		// The tear is closed through its own closing rather than removed on the spot.
		closeGarganta(level, point.tear);
		point.tear = null;

		Vec3 centre = point.centre;
		if (centre == null)
			return;
		// The Garganta faces where the player stood at the moment of capture.
		DimensionalPortalEntity gate = garganta(level, player, centre.add(0, 1.6, 0), player.position(), GARGANTA_SCALE);
		if (gate != null)
			point.garganta = gate.getUUID();

		// The click box stands at the centre, under the Garganta.
		Entity click = prop(level, EntityTypes.INTERACTION, interactionTag(), centre, player);
		// A click box that could not be placed leaves click null; onClicked then never matches it,
		// and the point stays in the GARGANTA phase.
		point.click = click == null ? null : click.getUUID();

		point.phase = CapturePointPayload.Phase.GARGANTA;
		send(player, point);
		player.sendSystemMessage(
				Component.translatableWithFallback("bleachcraft.arc.capture.captured",
						"Point captured. A Garganta has formed.").withStyle(ChatFormatting.GOLD),
				true);
	}

	/** The data of the invisible click box. */
	private static CompoundTag interactionTag() {
		CompoundTag box = new CompoundTag();
		box.putFloat("width", 1.8F);
		box.putFloat("height", 3F);
		box.putBoolean("response", true);
		return box;
	}

	/**
	 * Place an entity loaded from its tag at `at`, owned by this player. Null if it could
	 * not be placed; a failure while loading is logged.
	 */
	@Nullable
    private static Entity prop(ServerLevel level, EntityType<?> type, CompoundTag data, Vec3 at,
			ServerPlayer owner) {
		try {
			Entity entity = EntityType.loadEntityRecursive(type, data, level, EntitySpawnReason.EVENT,
					e -> {
						e.snapTo(at.x, at.y, at.z, 0, 0);
						return e;
					});
			if (entity == null)
				return null;
			own(entity, owner);
			entity.addTag(PROP_TAG);
			if (level.addFreshEntity(entity))
				return entity;
			OWNED.remove(entity.getUUID());
			return null;
		} catch (RuntimeException failed) {
			BleachcraftMod.LOGGER.warn("Capture point: cannot place a {}", type, failed);
			return null;
		}
	}

	// ─── Events ──────────────────────────────────────────────────────────────────────

	/** Click or punch the click box to finish the point. Returns whether the target was a
			capture prop, so the event is cancelled for any of them. */
	static boolean onClicked(ServerPlayer player, Entity target) {
		// Any capture prop is claimed, whoever owns it, so the event is cancelled even when the
		// click does nothing.
		if (target == null || !target.entityTags().contains(PROP_TAG))
			return false;
		Point point = LIVE.get(player.getUUID());
		if (point == null || point.phase != CapturePointPayload.Phase.GARGANTA
				|| !target.getUUID().equals(point.click))
			// Someone else's prop: swallow the click and say nothing.
			return true;
		var level = player.level();
		// Removed from LIVE first, so a second click in the same tick finds no point and cannot
		// count the capture twice.
		LIVE.remove(player.getUUID());
		discard(level, point.click);
		closeGarganta(level, point.garganta);
		player.sendSystemMessage(Component
				.translatableWithFallback("bleachcraft.arc.capture.line",
						"Feels like a mixture of Hollow and Shinigami reiatsu...")
				.withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));

		// The count goes up, the marker is cleared, and the quest hears of the capture.
		StoryState state = StoryState.of(player);
		QuestMarkers.clear(state, point.marker);
		// The counter is raised before the quest hears of the capture, so anything QuestService
		// reads then already sees the new count.
		state.add(CapturePointRules.pointsCounter(point.questId), 1);
		point.phase = CapturePointPayload.Phase.CAPTURED;
		send(player, point);
		QuestService.onCapture(player, point.key);
		return true;
	}

	/** End a capture: discard its Hollows and props, and if asked, tell its owner's client
			that there is no capture any more. */
	static void end(MinecraftServer server, Point point, boolean tell) {
		// Removed first so nothing else in this tick treats the point as live while its entities
		// are being discarded.
		LIVE.remove(point.owner);
		ServerLevel level = null;
		// Find the level by its dimension id.
		for (ServerLevel each : server.getAllLevels()) {
			if (each.dimension().identifier().toString().equals(point.dimension)) {
				level = each;
			}
		}
		if (level != null) {
			discardHollows(level, point);
			discard(level, point.tear);
			discard(level, point.garganta);
			discard(level, point.click);
		}
		ServerPlayer player = server.getPlayerList().getPlayer(point.owner);
		// Only when asked: logout and shutdown pass false, since that player's connection is going
		// away.
		if (tell && player != null && player.connection != null)
			PacketDistributor.sendToPlayer(player,
					CapturePointPayload.NONE);
	}

	private static void discardHollows(ServerLevel level, Point point) {
		for (UUID id : point.hollows)
			discard(level, id);
		point.hollows.clear();
	}

	private static void discard(ServerLevel level, @Nullable UUID id) {
		if (id == null)
			return;
		// Forgotten even when the entity is not loaded, so it is refused if it ever loads again.
		OWNED.remove(id);
		Entity entity = level.getEntity(id);
		if (entity != null)
			entity.discard();
	}

	/** Close a Garganta through its own closing rather than discard it. */
	private static void closeGarganta(ServerLevel level, @Nullable UUID id) {
		if (id == null)
			return;
		OWNED.remove(id);
		if (level.getEntity(id) instanceof DimensionalPortalEntity gate)
			gate.closeGarganta();
	}

	/** Tell one player where their own capture stands. The Garganta is sent as its entity
			id, or -1 when there is none loaded. */
	private static void send(ServerPlayer player, Point point) {
		if (player.connection == null)
			return;
		Vec3 at = point.centre;
		int alive = point.hollows.size();
		// Recording the size sent here stops check() from resending the same count on the next
		// pass.
		point.aliveSent = alive;
		// The Garganta's network entity id, not its UUID, is sent; -1 when none is loaded in the
		// player's level.
		int gargantaId = -1;
		if (point.garganta != null && player.level() instanceof ServerLevel level) {
			Entity gate = level.getEntity(point.garganta);
			if (gate != null)
				gargantaId = gate.getId();
		}
		// The 8.0F radius matches the ring drawn in ring(); until the centre is settled, the
		// marker's site is sent as the position.
		PacketDistributor
				.sendToPlayer(player, new CapturePointPayload(point.phase, point.point,
						point.total, CapturePointRules.placeKey(point.dimension), point.startTick,
						120, alive, at == null ? point.siteX : (int) Math.floor(at.x),
						at == null ? point.siteY : (int) Math.floor(at.y),
						at == null ? point.siteZ : (int) Math.floor(at.z),
						8.0F, gargantaId));
	}

	/** Place the ring once the owner starts watching the site's chunk. */
	@SubscribeEvent
	public static void onChunkWatch(ChunkWatchEvent.Watch event) {
		if (LIVE.isEmpty())
			return;
		ServerPlayer player = event.getPlayer();
		Point point = LIVE.get(player.getUUID());
		if (point == null || point.centre != null)
			return;
		var pos = event.getPos();
		// Only the chunk holding the marker's site triggers placement; the site is converted to
		// chunk coordinates the same way as in ensure().
		if (pos.x() != point.siteX >> 4 || pos.z() != point.siteZ >> 4)
			return;
		// Only in the dimension the point is in: another dimension's chunk at the same x/z
		// must not place it.
		ServerLevel level = event.getLevel();
		if (!level.dimension().identifier().toString().equals(point.dimension))
			return;
		// On the server thread, and only if it is still this point.
		level.getServer().execute(() -> {
			if (LIVE.get(player.getUUID()) == point)
				arrive(level, point, player);
		});
	}

	/** Dying while holding the ring resets the capture. */
	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		// A cancelled death is not a death, so the hold goes on.
		if (LIVE.isEmpty() || !(event.getEntity() instanceof ServerPlayer player) || event.isCanceled())
			return;
		Point point = LIVE.get(player.getUUID());
		if (point == null || point.phase != CapturePointPayload.Phase.HOLDING
				|| !(player.level() instanceof ServerLevel level))
			return;
		reset(level, player, point);
	}

	/** Clicking a capture prop. */
	@SubscribeEvent
	public static void onInteract(PlayerInteractEvent.EntityInteract event) {
		if (event.getEntity() instanceof ServerPlayer player
				&& onClicked(player, event.getTarget())) {
			event.setCancellationResult(InteractionResult.SUCCESS);
			event.setCanceled(true);
		}
	}

	/** Punching a capture prop does the same as clicking it. */
	@SubscribeEvent
	public static void onAttack(AttackEntityEvent event) {
		if (event.getEntity() instanceof ServerPlayer player && onClicked(player, event.getTarget()))
			event.setCanceled(true);
	}

	/** Refuse any tagged entity this server session did not build, such as one reloaded
			from disk. */
	@SubscribeEvent
	public static void onJoin(EntityJoinLevelEvent event) {
		// Only the server keeps OWNED, so on the client it would refuse everything.
		if (event.getLevel().isClientSide())
			return;
		Entity entity = event.getEntity();
		// OWNED lives only in memory and is cleared when the server stops, so a tagged entity
		// saved to disk is refused whenever it loads again.
		if (entity.entityTags().contains(TAG) && !OWNED.contains(entity.getUUID()))
			event.setCanceled(true);
	}

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			PENDING.add(player.getUUID());
	}

	/** Respawned: re-read this player's point. */
	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			PENDING.add(player.getUUID());
	}

	/** Changed dimension: re-read this player's point. */
	@SubscribeEvent
	public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			PENDING.add(player.getUUID());
	}

	/** Logging out ends the live capture; the marker stays for the next login. */
	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			PENDING.remove(player.getUUID());
			Point point = LIVE.get(player.getUUID());
			if (point != null)
				end(player.level().getServer(), point, false);
		}
	}

	/** Nothing of ours outlives the server. */
	@SubscribeEvent
	public static void onStopping(ServerStoppingEvent event) {
		for (Point point : List.copyOf(LIVE.values()))
			end(event.getServer(), point, false);
		LIVE.clear();
		// Cleared only after every end() has run, because end() itself removes ids from OWNED
		// through discard().
		OWNED.clear();
		PENDING.clear();
	}
}
