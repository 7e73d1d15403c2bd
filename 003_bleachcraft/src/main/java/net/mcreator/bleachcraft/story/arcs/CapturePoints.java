/*
 * Runs each player's capture-point quest stages on the server. Events and onQuestSaved queue
 * players in PENDING, and the next tick's ensure turns their active CAPTURE_POINT objective into a
 * Point in LIVE, placing the site at a fixed Silbern spot or after an off-thread dry-land search.
 * Once the site's chunk is loaded, arrive settles the centre and opens a small tear on the ring's
 * edge. Every tenth tick check times the hold and spawns hollows from the tear; leaving pauses the
 * hold and death resets it. A finished hold opens a garganta and a clickable prop whose click
 * completes the objective, and the join barrier admits only TAG entities listed in OWNED.
 */
package net.mcreator.bleachcraft.story.arcs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.entity.DimensionalPortalEntity;
import net.mcreator.bleachcraft.network.FieldBarrierPayload;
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
import net.minecraft.world.level.ChunkPos;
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
 * Capture-point stages: the player holds a ring while hollows spawn from a tear.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class CapturePoints {
	/**
	 * Put on every entity this class spawns; onJoin cancels any entity with this tag whose UUID is
	 * not in OWNED.
	 */
	public static final String TAG = "bc_capture";
	/**
	 * Marks the interaction prop, which is how onClicked tells its own targets apart from other
	 * entities.
	 */
	public static final String PROP_TAG = "bc_capture_prop";
	static final String OWNER_KEY = "bc_capture_owner";
	/**
	 * Below 1, so garganta() plays the tear's sound at pitch 1.2 rather than 0.9.
	 */
	static final float TEAR_SCALE = 0.55f;
	static final float GARGANTA_SCALE = 1.0f;
	/**
	 * Passed to DimensionalPortalEntity.configure for both the tear and the garganta.
	 */
	static final int GARGANTA_OPEN = 72000;
	/**
	 * After this many seconds the dry-land search is abandoned and the rolled site is used.
	 */
	static final long SEARCH_TIMEOUT_SECONDS = 20;

	/**
	 * Players with a dry-land search in flight; add() returning false keeps repeated ensure calls
	 * from starting a second search.
	 */
	private static final Set<UUID> SEARCHING = ConcurrentHashMap.newKeySet();
	/**
	 * At most one Point per owner UUID; a player's presence here is what live() and the tick sweep
	 * test.
	 */
	private static final Map<UUID, Point> LIVE = new ConcurrentHashMap<>();
	/**
	 * Game time of each player's last level reminder, used to space reminders at least 1200 ticks
	 * apart.
	 */
	private static final Map<UUID, Long> LEVEL_TOLD = new ConcurrentHashMap<>();
	/**
	 * UUIDs of the entities live heists have spawned. Entries are removed whenever an entity is
	 * discarded, found dead, or fails to be added.
	 */
	private static final Set<UUID> OWNED = ConcurrentHashMap.newKeySet();
	/**
	 * Players awaiting an ensure; drained at the start of each server tick.
	 */
	private static final Set<UUID> PENDING = ConcurrentHashMap.newKeySet();

	private CapturePoints() {
	}

	/** Live state of one heist. */
	static final class Point {
		final UUID owner;
		final String questId;
		final String key;
		final String marker;
		final String dimension;
		/**
		 * One-based index of this point within the objective, built as done + 1; total is the
		 * objective's count.
		 */
		final int point;
		final int total;
		final int siteX, siteY, siteZ;
		/**
		 * Null until arrive runs; the tick sweep skips the point until it is set.
		 */
		@Nullable Vec3 centre;
		@Nullable Vec3 tearAt;
		CapturePointPayload.Phase phase = CapturePointPayload.Phase.NONE;
		/**
		 * During a hold, game time when the hold began, moved back by earlier held time. After
		 * pause it holds the held tick count, and after a death reset it holds -1.
		 */
		long startTick;
		/**
		 * Ticks held before a pause, capped at 599 so a pause never counts as a finished hold.
		 */
		long held;
		long nextSpawn;
		int spawned;
		/**
		 * Hollow count in the last payload; check resends only when the pruned count differs.
		 */
		int aliveSent = -1;
		@Nullable UUID tear;
		@Nullable UUID garganta;
		@Nullable UUID click;
		/**
		 * Hollows spawned and not yet seen dead, missing or discarded.
		 */
		final List<UUID> hollows = new ArrayList<>();

		Point(UUID owner, String questId, String key, String marker, String dimension,
		      int point, int total, int x, int y, int z) {
			this.owner = owner;
			this.questId = questId;
			this.key = key;
			this.marker = marker;
			this.dimension = dimension;
			this.point = point;
			this.total = total;
			this.siteX = x;
			this.siteY = y;
			this.siteZ = z;
		}
	}

	/**
	 * done is the progress count of the quest's current stage.
	 */
	record Current(String questId, QuestDefinition.Objective objective, int done) {
	}

	/** The player's first active capture-point stage. */
	static @Nullable Current current(ServerPlayer player) {
		QuestLog log = QuestService.log(player);
		String here = player.level().dimension().identifier().toString();
		Current elsewhere = null;
		for (String id : log.active()) {
			QuestDefinition quest = QuestRegistry.get(id);
			QuestLog.Progress progress = log.get(id);
			if (quest == null || progress == null || quest.isOrder()) continue;
			QuestDefinition.Objective objective = QuestRules.current(quest, progress);
			if (objective == null || objective.type() != ObjectiveType.CAPTURE_POINT || objective.area() == null)
				continue;
			Current current = new Current(id, objective, progress.count(progress.stage()));
			// Prefer a stage in the current dimension.
			if (objective.area().dimension().equals(here))
				return current;
			if (elsewhere == null)
				elsewhere = current;
		}
		return elsewhere;
	}

	/** Queue a player for an ensure sweep on the server thread. */
	public static void onQuestSaved(ServerPlayer player) {
		if (player != null && player.connection != null)
			PENDING.add(player.getUUID());
	}

	public static boolean live(ServerPlayer player) {
		return player != null && LIVE.containsKey(player.getUUID());
	}

	/** Live heist state as text. */
	public static String describe(ServerPlayer player) {
		Point point = player == null ? null : LIVE.get(player.getUUID());
		if (point == null) return "none";
		return point.phase + " " + point.point + "/" + point.total + " " + point.questId
				+ " site " + point.siteX + " " + point.siteZ
				+ " centre " + (point.centre == null ? "-"
						: (int) Math.floor(point.centre.x) + " " + (int) Math.floor(point.centre.y)
								+ " " + (int) Math.floor(point.centre.z))
				+ " hollows " + point.hollows.size()
				+ " spawned " + point.spawned
				+ " tear " + (point.tear != null)
				+ " garganta " + (point.garganta != null)
				+ " click " + (point.click != null);
	}

	/** Whether a dry-land search is in flight for this player. */
	public static boolean searching(ServerPlayer player) {
		return player != null && SEARCHING.contains(player.getUUID());
	}

	/** The active heist's centre. */
	public static @Nullable Vec3 centre(ServerPlayer player) {
		Point point = player == null ? null : LIVE.get(player.getUUID());
		return point == null ? null : point.centre;
	}

	/** Test hook: finish the running hold in the given number of ticks. */
	public static boolean qaCaptureIn(ServerPlayer player, int ticks) {
		Point point = player == null ? null : LIVE.get(player.getUUID());
		if (point == null || point.phase != CapturePointPayload.Phase.HOLDING) return false;
		point.startTick = player.level().getGameTime() + ticks - 600L;
		return true;
	}

	/** Test hook: the clickable interaction entity, so a click can be driven through the real path. */
	public static @Nullable Entity clickTarget(ServerPlayer player) {
		Point point = player == null ? null : LIVE.get(player.getUUID());
		if (point == null || point.click == null || !(player.level() instanceof ServerLevel level)) return null;
		return level.getEntity(point.click);
	}

	/** A Silbern pair with no other player's point within forty blocks, else the player's own pick. */
	static int silbernPair(ServerPlayer player, String dimension) {
		SilbernSpots.Spot[][] pairs = SilbernSpots.CAPTURE_PAIRS;
		int first = Math.floorMod(player.getUUID().hashCode(), pairs.length);
		for (int i = 0; i < pairs.length; i++) {
			int pair = (first + i) % pairs.length;
			boolean taken = false;
			for (Point other : LIVE.values()) {
				if (other.owner.equals(player.getUUID()) || !other.dimension.equals(dimension)) continue;
				for (SilbernSpots.Spot spot : pairs[pair]) {
					double dx = other.siteX - spot.x();
					double dz = other.siteZ - spot.z();
					if (dx * dx + dz * dz < 40 * 40.0) taken = true;
				}
			}
			if (!taken) return pair;
		}
		return first;
	}

	/** Reconcile the heist for this player's current stage. */
	static void ensure(ServerPlayer player) {
		if (player == null || !player.isAlive() || !(player.level() instanceof ServerLevel level)) return;
		Current current = current(player);
		Point live = LIVE.get(player.getUUID());
		if (current == null) {
			if (live != null) end(level.getServer(), live, true);
			return;
		}
		String here = level.dimension().identifier().toString();
		// A changed done count means progress moved on, so the old point is stale.
		if (live != null && (!live.questId.equals(current.questId())
				|| live.point != current.done() + 1 || !live.dimension.equals(here))) {
			end(level.getServer(), live, true);
			live = null;
		}
		if (live != null) return;

		// Below the step's level: remind at most once a minute and wait.
		int need = StoryArcs.stepLevelNeeded(player, current.questId());
		if (need > 0) {
			long now = level.getGameTime();
			Long told = LEVEL_TOLD.get(player.getUUID());
			// The now < told case re-arms the reminder when game time runs behind the stored time.
			if (told == null || now - told >= 1200 || now < told) {
				LEVEL_TOLD.put(player.getUUID(), now);
				StoryArcs.tellStepLevel(player, need);
			}
			return;
		}

		QuestDefinition.Area area = current.objective().area();
		// A stage in another dimension waits for it.
		if (!area.dimension().equals(here)) return;

		StoryState state = StoryState.of(player);
		QuestMarkers.Marker marker = QuestMarkers.get(state, area.marker());
		// A missing marker, or one left in another dimension, means no site has been chosen for
		// this point yet.
		if (marker == null || !here.equals(marker.dimension())) {
			RandomSource random = level.getRandom();
			// Rolls a site around the player's position from a random angle and a random fraction.
			int[] site = CapturePointRules.site(player.getX(), player.getZ(),
					random.nextDouble() * Math.PI * 2, random.nextDouble());
			// Only this quest uses fixed Silbern spots, chosen by the point index within a free
			// pair.
			int[] fixed = "quincy_disappearance/schatten_points".equals(current.questId())
					? SilbernSpots.captureSite(level, current.done(), silbernPair(player, here))
					: null;
			if (fixed == null) {
				// Free points search for dry land off the tick loop, falling back to the rolled
				// site when the search fails or times out.
				if (!SEARCHING.add(player.getUUID())) return;
				UUID id = player.getUUID();
				int[] roll = site;
				ZoneSites.find(level, roll[0], roll[1])
						.orTimeout(SEARCH_TIMEOUT_SECONDS, TimeUnit.SECONDS)
						.whenComplete((found, failure) -> level.getServer().execute(() -> {
							SEARCHING.remove(id);
							ServerPlayer owner = level.getServer().getPlayerList().getPlayer(id);
							if (owner == null || owner.level() != level) return;
							int[] at = found != null ? found : roll;
							// The marker's Y is the owner's block Y at completion; arrive later
							// replaces it with the settled centre.
							QuestMarkers.set(StoryState.of(owner), area.marker(), here,
									at[0], owner.getBlockY(), at[1]);
							QuestService.track(owner, current.questId());
							QuestWaypoints.refresh(owner);
							BleachcraftMod.LOGGER.info(
									"Capture point {} {} for {} at {} {} in {} (dry land search)",
									current.questId(), current.done() + 1, owner.getGameProfile().name(),
									at[0], at[1], here);
							// Re-entering ensure now finds the marker and builds the Point.
							ensure(owner);
						}));
				return;
			}
			site = fixed;
			// Fixed Silbern sites are used as they are.
			QuestMarkers.set(state, area.marker(), here, site[0], player.getBlockY(), site[1]);
			marker = QuestMarkers.get(state, area.marker());
			QuestService.track(player, current.questId());
			QuestWaypoints.refresh(player);
			BleachcraftMod.LOGGER.info("Capture point {} {} for {} at {} {} in {}",
					current.questId(), current.done() + 1, player.getGameProfile().name(),
					site[0], site[1], here);
		}
		// Guards against QuestMarkers.get still returning null after set.
		if (marker == null) return;

		Point point = new Point(player.getUUID(), current.questId(), current.objective().key(),
				area.marker(), here, current.done() + 1, current.objective().count(),
				marker.x(), marker.y(), marker.z());
		LIVE.put(player.getUUID(), point);
		send(player, point);
		// When the site's chunk is not loaded yet, onChunkWatch performs the arrival once the
		// player watches that chunk.
		if (level.hasChunk(marker.x() >> 4, marker.z() >> 4))
			arrive(level, point, player);
	}

	/** The site's chunk is loaded: settle the centre and raise the tear. */
	private static void arrive(ServerLevel level, Point point, ServerPlayer player) {
		if (point.centre != null) return;
		RandomSource random = level.getRandom();
		Vec3 centre = OrderSites.safeSpot(level, point.siteX, point.siteZ, 3.0, random);
		point.centre = centre;
		QuestMarkers.set(StoryState.of(player), point.marker, point.dimension,
				(int) Math.floor(centre.x), (int) Math.floor(centre.y), (int) Math.floor(centre.z));
		QuestWaypoints.refresh(player);

		// The tear stands on the ring's edge, eight blocks from the centre.
		double angle = random.nextDouble() * Math.PI * 2;
		Vec3 edge = OrderSites.safeSpot(level,
				(int) Math.floor(centre.x + Math.cos(angle) * 8.0),
				(int) Math.floor(centre.z + Math.sin(angle) * 8.0), 1.0, random);
		point.tearAt = edge;
		// Raised 1.2 blocks above the edge spot and turned toward the centre.
		DimensionalPortalEntity tear = garganta(level, player,
				edge.add(0, 1.2, 0), centre, TEAR_SCALE);
		if (tear != null) point.tear = tear.getUUID();
		send(player, point);
		// A hold completed earlier goes straight back to the garganta.
		if (StoryState.of(player).flag(heldFlag(point.marker))) capture(level, player, point);
	}

	/** The flag marking a completed hold for one marker. */
	static String heldFlag(String marker) {
		// Example: marker "q.a" gives flag "q.a.held".
		return marker + ".held";
	}

	/** Open a scenic garganta at the spot, turned to face the given point. */
	private static @Nullable DimensionalPortalEntity garganta(ServerLevel level, ServerPlayer owner,
			Vec3 at, Vec3 facing, float scale) {
		DimensionalPortalEntity gate = new DimensionalPortalEntity(BleachEntities.DIMENSIONAL_PORTAL.get(), level);
		gate.setPos(at.x, at.y, at.z);
		float yaw = (float) Math.toDegrees(Math.atan2(-(facing.x - at.x), facing.z - at.z));
		gate.configure(PortalType.GARGANTA, owner.getUUID(), level.dimension(),
				at.x, at.y, at.z, 20, GARGANTA_OPEN, 30, yaw, scale, scale);
		gate.setScenic();
		// Must come before addFreshEntity, or onJoin would cancel the tagged entity.
		own(gate, owner);
		if (!level.addFreshEntity(gate)) {
			OWNED.remove(gate.getUUID());
			return null;
		}
		level.playSound(null, at.x, at.y, at.z, BleachSounds.GARGANTA_SFX.get(),
				SoundSource.HOSTILE, 1.0f, scale < 1.0f ? 1.2f : 0.9f);
		return gate;
	}

	/** Own an entity, so the join barrier lets it in. */
	private static void own(Entity entity, ServerPlayer owner) {
		// TAG plus an OWNED entry is what onJoin checks; the owner UUID is also written to the
		// entity's persistent data.
		entity.addTag(TAG);
		entity.getPersistentData().putString(OWNER_KEY, owner.getUUID().toString());
		OWNED.add(entity.getUUID());
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		if (!PENDING.isEmpty()) {
			// Iterates a copy and removes each id before ensure runs, so a re-queue during ensure
			// is kept for the next tick.
			for (UUID id : List.copyOf(PENDING)) {
				PENDING.remove(id);
				ServerPlayer player = server.getPlayerList().getPlayer(id);
				if (player != null) ensure(player);
			}
		}
		if (LIVE.isEmpty() || server.getTickCount() % 10 != 0) return;
		for (Point point : List.copyOf(LIVE.values())) {
			ServerPlayer player = server.getPlayerList().getPlayer(point.owner);
			if (player == null) {
				end(server, point, false);
				continue;
			}
			if (point.centre == null) continue;
			if (!(player.level() instanceof ServerLevel level)
					|| !level.dimension().identifier().toString().equals(point.dimension)) continue;
			check(level, player, point);
		}
	}

	/** Advance the heist for one player in the point's dimension. */
	private static void check(ServerLevel level, ServerPlayer player, Point point) {
		Vec3 centre = point.centre;
		if (centre == null) return;
		if (point.phase == CapturePointPayload.Phase.GARGANTA) return;

		// Redrawn every sweep.
		ring(level, player, centre, point.phase == CapturePointPayload.Phase.HOLDING);

		double dx = player.getX() - centre.x;
		double dz = player.getZ() - centre.z;
		long now = level.getGameTime();
		if (point.phase != CapturePointPayload.Phase.HOLDING) {
			// Inside the ring and within twelve blocks vertically.
			if (player.isAlive() && CapturePointRules.inside(dx, dz) && Math.abs(player.getY() - centre.y) < 12) {
				point.phase = CapturePointPayload.Phase.HOLDING;
				point.startTick = now - point.held;
				point.held = 0;
				// Setting nextSpawn to now makes the first hollow appear on the next sweep, since
				// this sweep returns right away.
				point.nextSpawn = now;
				send(player, point);
			}
			return;
		}

		// Leaving is checked before completion, so stepping out on the final sweep pauses instead
		// of capturing.
		if (CapturePointRules.left(dx, dz)) {
			pause(player, point, now);
			return;
		}
		if (CapturePointRules.captured(now, point.startTick)) {
			capture(level, player, point);
			return;
		}
		if (now >= point.nextSpawn) {
			spawnHollow(level, player, point);
			point.nextSpawn = CapturePointRules.nextSpawn(point.nextSpawn);
		}
		// Prunes dead or vanished hollows and sends an update only when the count changed.
		int alive = alive(level, point);
		if (alive != point.aliveSent) send(player, point);
	}

	/** Draw the barrier around the centre. */
	private static void ring(ServerLevel level, ServerPlayer player, Vec3 centre, boolean holding) {
		FieldBarrierPayload.send(player, centre, 8.0, false);
	}

	/** Raise one hollow at the tear, aimed at the player. */
	private static void spawnHollow(ServerLevel level, ServerPlayer player, Point point) {
		Vec3 at = point.tearAt != null ? point.tearAt : point.centre;
		if (at == null) return;
		RandomSource random = level.getRandom();
		String id = StarterHollows.pick(random.nextBoolean()
				? StarterHollows.DEMI : StarterHollows.BEAST, point.spawned++, random.nextDouble());
		Entity entity = OrderSites.create(level, id);
		if (entity == null) {
			BleachcraftMod.LOGGER.warn("Capture point: cannot spawn '{}'", id);
			return;
		}
		entity.snapTo(at.x, at.y, at.z, random.nextFloat() * 360, 0);
		if (entity instanceof Mob mob)
			try {
				mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()),
						EntitySpawnReason.EVENT, null);
			} catch (RuntimeException ignored) {
			}
		// Stood on the ground under the tear, not in the air the tear hangs in.
		Vec3 foot = OrderSites.safeSpot(level, (int) Math.floor(at.x), (int) Math.floor(at.z), 2.0,
				random, entity.getDimensions(entity.getPose()));
		// Placed at a safe spot for the entity's own size within 2 blocks of the spawn point,
		// keeping its random yaw.
		entity.snapTo(foot.x, foot.y, foot.z, entity.getYRot(), 0);
		own(entity, player);
		entity.addTag(TAG + "_" + player.getUUID());
		if (!level.addFreshEntity(entity)) {
			OWNED.remove(entity.getUUID());
			return;
		}
		point.hollows.add(entity.getUUID());
		// Aim it at the player straight away.
		if (entity instanceof Mob targeted) targeted.setTarget(player);
	}

	/** Count the hollows still standing, forgetting the ones that have fallen. */
	private static int alive(ServerLevel level, Point point) {
		point.hollows.removeIf(id -> {
			Entity entity = level.getEntity(id);
			boolean gone = entity == null || !entity.isAlive();
			if (gone) OWNED.remove(id);
			return gone;
		});
		return point.hollows.size();
	}

	/** Stepping out pauses the hold, keeping the time held so far. */
	private static void pause(ServerPlayer player, Point point, long now) {
		// Capped just below a full hold.
		point.held = Math.max(0, Math.min(599L, now - point.startTick));
		point.phase = CapturePointPayload.Phase.RESET;
		point.startTick = point.held;
		send(player, point);
		player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.arc.capture.paused",
				"Capture paused. Return to the ring.").withStyle(ChatFormatting.GOLD), true);
	}

	/** Death wipes the whole attempt. */
	private static void reset(ServerLevel level, ServerPlayer player, Point point) {
		discardHollows(level, point);
		point.phase = CapturePointPayload.Phase.RESET;
		point.startTick = -1;
		point.held = 0;
		send(player, point);
		player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.arc.capture.reset",
				"The capture was lost. Stand in the ring again.").withStyle(ChatFormatting.RED), true);
	}

	/** The hold completed: the hollows go, the tear closes, a garganta rises. */
	private static void capture(ServerLevel level, ServerPlayer player, Point point) {
		discardHollows(level, point);
		closeGarganta(level, point.tear);
		point.tear = null;
		Vec3 centre = point.centre;
		if (centre == null) return;
		DimensionalPortalEntity gate = garganta(level, player,
				centre.add(0, 1.6, 0), player.position(), GARGANTA_SCALE);
		if (gate != null) point.garganta = gate.getUUID();
		Entity click = prop(level, EntityTypes.INTERACTION, interactionTag(), centre, player);
		point.click = click == null ? null : click.getUUID();
		point.phase = CapturePointPayload.Phase.GARGANTA;
		// Durable, so a rebuilt point goes straight back to the garganta.
		StoryState.of(player).setFlag(heldFlag(point.marker), true);
		send(player, point);
		player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.arc.capture.captured",
				"Point captured. A Garganta has formed.").withStyle(ChatFormatting.GOLD), true);
	}

	/**
	 * Entity data for the interaction prop: a box 1.8 wide and 3 tall, with response set.
	 */
	private static CompoundTag interactionTag() {
		CompoundTag box = new CompoundTag();
		box.putFloat("width", 1.8f);
		box.putFloat("height", 3.0f);
		box.putBoolean("response", true);
		return box;
	}

	/**
	 * Spawn an entity tagged as ours at the site, through the NBT pipeline.
	 */
	private static @Nullable Entity prop(ServerLevel level, EntityType<?> type, CompoundTag data,
			Vec3 at, ServerPlayer owner) {
		try {
			Entity entity = EntityType.loadEntityRecursive(type, data, level, EntitySpawnReason.EVENT,
					e -> {
						e.snapTo(at.x, at.y, at.z, 0, 0);
						return e;
					});
			if (entity == null) return null;
			own(entity, owner);
			entity.addTag(PROP_TAG);
			if (level.addFreshEntity(entity)) return entity;
			OWNED.remove(entity.getUUID());
		} catch (RuntimeException failed) {
			BleachcraftMod.LOGGER.warn("Capture point: cannot place a {}", type, failed);
		}
		return null;
	}

	/** Claim a click on the interaction prop. */
	static boolean onClicked(ServerPlayer player, Entity target) {
		if (target == null || !target.entityTags().contains(PROP_TAG)) return false;
		Point point = LIVE.get(player.getUUID());
		if (point == null || point.phase != CapturePointPayload.Phase.GARGANTA
				|| !target.getUUID().equals(point.click))
			return true; // Ours, so it must not fall through as a real interaction.
		ServerLevel level = player.level();
		// Removing the Point first means a later ensure finds no live point and builds the next
		// one.
		LIVE.remove(player.getUUID());
		discard(level, point.click);
		closeGarganta(level, point.garganta);
		player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.arc.capture.line",
				"Feels like a mixture of Hollow and Shinigami reiatsu...")
				.withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
		// The marker goes with the heist.
		StoryState state = StoryState.of(player);
		QuestMarkers.clear(state, point.marker);
		// Clearing the held flag stops the next point's arrive from skipping its hold.
		state.setFlag(heldFlag(point.marker), false);
		state.add(CapturePointRules.pointsCounter(point.questId), 1);
		point.phase = CapturePointPayload.Phase.CAPTURED;
		// The CAPTURED payload still goes out even though the Point is no longer in LIVE.
		send(player, point);
		QuestService.onCapture(player, point.key);
		return true;
	}

	/** Drop one player's heist without telling the client. */
	public static void endFor(ServerPlayer player) {
		if (player == null) return;
		PENDING.remove(player.getUUID());
		Point point = LIVE.get(player.getUUID());
		if (point != null) end(player.level().getServer(), point, false);
	}

	/** Tear a heist down; the entities go with it, and the client is told if asked. */
	static void end(MinecraftServer server, Point point, boolean tell) {
		LIVE.remove(point.owner);
		ServerLevel level = null;
		for (ServerLevel each : server.getAllLevels())
			if (each.dimension().identifier().toString().equals(point.dimension)) level = each;
		if (level != null) {
			discardHollows(level, point);
			discard(level, point.tear);
			discard(level, point.garganta);
			discard(level, point.click);
		}
		ServerPlayer player = server.getPlayerList().getPlayer(point.owner);
		if (tell && player != null && player.connection != null)
			PacketDistributor.sendToPlayer(player, CapturePointPayload.NONE);
	}

	private static void discardHollows(ServerLevel level, Point point) {
		for (UUID id : point.hollows) discard(level, id);
		point.hollows.clear();
	}

	private static void discard(ServerLevel level, @Nullable UUID id) {
		if (id == null) return;
		OWNED.remove(id);
		Entity entity = level.getEntity(id);
		if (entity != null) entity.discard();
	}

	/**
	 * Lets the portal run its own closing; a missing or non-portal entity is ignored.
	 */
	private static void closeGarganta(ServerLevel level, @Nullable UUID id) {
		if (id == null) return;
		OWNED.remove(id);
		if (level.getEntity(id) instanceof DimensionalPortalEntity gate)
			gate.closeGarganta();
	}

	/** Hand the client everything it needs to draw and to count. */
	private static void send(ServerPlayer player, Point point) {
		if (player.connection == null) return;
		Vec3 at = point.centre;
		int alive = point.hollows.size();
		point.aliveSent = alive;
		// Also carry the raised gate's entity id, or -1 when there is none.
		int gargantaId = -1;
		if (point.garganta != null && player.level() instanceof ServerLevel level) {
			Entity gate = level.getEntity(point.garganta);
			if (gate != null) gargantaId = gate.getId();
		}
		PacketDistributor.sendToPlayer(player, new CapturePointPayload(point.phase, point.point,
				point.total, CapturePointRules.placeKey(point.dimension), point.startTick,
				30, alive,
				at == null ? point.siteX : (int) Math.floor(at.x),
				at == null ? point.siteY : (int) Math.floor(at.y),
				at == null ? point.siteZ : (int) Math.floor(at.z), 8.0f, gargantaId));
	}

	@SubscribeEvent
	public static void onChunkWatch(ChunkWatchEvent.Watch event) {
		if (LIVE.isEmpty()) return;
		ServerPlayer player = event.getPlayer();
		Point point = LIVE.get(player.getUUID());
		// The arrival happens only once.
		if (point == null || point.centre != null) return;
		ChunkPos pos = event.getPos();
		if (pos.x() != point.siteX >> 4 || pos.z() != point.siteZ >> 4) return;
		ServerLevel level = event.getLevel();
		if (!level.dimension().identifier().toString().equals(point.dimension)) return;
		level.getServer().execute(() -> {
			if (LIVE.get(player.getUUID()) == point) arrive(level, point, player);
		});
	}

	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		if (LIVE.isEmpty() || !(event.getEntity() instanceof ServerPlayer player) || event.isCanceled()) return;
		Point point = LIVE.get(player.getUUID());
		if (point == null) return;
		if (point.phase != CapturePointPayload.Phase.HOLDING
				&& !(point.phase == CapturePointPayload.Phase.RESET && point.held > 0)) return;
		if (player.level() instanceof ServerLevel level) reset(level, player, point);
	}

	@SubscribeEvent
	public static void onInteract(PlayerInteractEvent.EntityInteract event) {
		// Cancels with SUCCESS so the click is not handled again as an ordinary interaction.
		if (event.getEntity() instanceof ServerPlayer player && onClicked(player, event.getTarget())) {
			event.setCancellationResult(InteractionResult.SUCCESS);
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onAttack(AttackEntityEvent event) {
		// Left-clicking the prop counts as a click too, and the attack is cancelled.
		if (event.getEntity() instanceof ServerPlayer player && onClicked(player, event.getTarget()))
			event.setCanceled(true);
	}

	@SubscribeEvent
	public static void onJoin(EntityJoinLevelEvent event) {
		if (event.getLevel().isClientSide()) return;
		Entity entity = event.getEntity();
		// Tagged entities that no live heist owns are turned away.
		if (entity.entityTags().contains(TAG) && !OWNED.contains(entity.getUUID()))
			event.setCanceled(true);
	}

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		// Login, respawn and dimension change all queue an ensure, so the heist is rebuilt for the
		// player's new state.
		if (event.getEntity() instanceof ServerPlayer player) PENDING.add(player.getUUID());
	}

	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) PENDING.add(player.getUUID());
	}

	@SubscribeEvent
	public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) PENDING.add(player.getUUID());
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Ends the heist without a payload, since the player is leaving.
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		PENDING.remove(player.getUUID());
		Point point = LIVE.get(player.getUUID());
		if (point != null) end(player.level().getServer(), point, false);
	}

	@SubscribeEvent
	public static void onStopping(ServerStoppingEvent event) {
		// Ends every heist and then empties all shared sets, so nothing carries over into a later
		// server start in the same process.
		for (Point point : List.copyOf(LIVE.values())) end(event.getServer(), point, false);
		LIVE.clear();
		OWNED.clear();
		PENDING.clear();
		SEARCHING.clear();
	}
}
