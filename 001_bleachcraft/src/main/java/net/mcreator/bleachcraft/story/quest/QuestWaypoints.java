package net.mcreator.bleachcraft.story.quest;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.npc.PlacedNpcs;
import net.mcreator.bleachcraft.story.trainee.TraineeWorld;
import net.mcreator.bleachcraft.world.bonfire.ArrivalBonfire;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Interaction;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * Quest target resolver.
 *
 * <p>Resolves the tracked quest's target on the server and sends the concrete position to
 * that player only, whenever it changes.</p>
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class QuestWaypoints {
	static final int REFRESH_TICKS = 20;
	static final double TARGET_RANGE = 128.0;
	/**
	 * Last payload sent to each player, keyed by UUID; cleared on logout so the next login sends
	 * again.
	 */
	private static final Map<UUID, QuestWaypointPayload> SENT = new ConcurrentHashMap<>();

	/** A resolved destination. */
	public record Goal(Kind kind, String key, String dimension, double x, double y, double z) {
		public enum Kind {
			MARKER,
			POSITION,
			NPC,
			TAG,
			ENTITY,
			// Resolved live to the nearest known bonfire in the player's level.
			BONFIRE,
			// The trainee node for the current objective, matched by its stamped key.
			NODE
		}

	}

	private QuestWaypoints() {
	}

	/** The tracked quest if it is still active, else the first active quest, else null. */
	static @Nullable String trackedQuest(QuestLog log) {
		List<String> active = log.active();
		// An empty or inactive tracked id falls back to the first active quest.
		if (!log.tracked().isEmpty() && active.contains(log.tracked())) {
			return log.tracked();
		}
		return active.isEmpty() ? null : active.getFirst();
	}

	/**
	 * The compass goal for the current objective of a quest, read through {@link QuestRules}.
	 * Order quests have no goal.
	 */
	public static @Nullable Goal goal(@Nullable QuestDefinition quest, QuestLog.@Nullable Progress progress) {
		if (quest == null || progress == null || quest.isOrder()) {
			return null;
		}
		QuestDefinition.Objective active = QuestRules.current(quest, progress);
		if (active == null) {
			return null;
		}
		return switch (active.type()) {
			case EXPLORE -> area(active.area());
			case TALK_TO -> npc(active.npc());
			case TURN_IN -> npc(QuestRules.turnInNpc(quest, active));
			case INTERACT -> {
				// Without an area the interaction is with an NPC.
				if (active.area() == null) {
					yield npc(active.npc());
				}
				// A keyed interaction inside a trackable area points at its node; resolve()
				// falls back to the area when the node is not found.
				if (!active.key().isEmpty() && area(active.area()) != null) {
					yield new Goal(Goal.Kind.NODE, active.key(), "", 0, 0, 0);
				}
				yield area(active.area());
			}
			case SURVIVE -> npc(active.npc());
			case KILL, KONSO, CAST, STRIKE -> target(active.kill());
			// A bonfire goal has no fixed coordinates; place() finds the nearest one when it
			// resolves.
			case REST -> new Goal(Goal.Kind.BONFIRE, "", "", 0, 0, 0);
			case CAPTURE_POINT -> area(active.area());
			case EVOLUTION -> area(active.area());
			default -> null;
		};
	}

	private static @Nullable Goal area(QuestDefinition.@Nullable Area area) {
		// A null area or a site area gives no goal.
		if (area == null || area.site()) {
			// Sites have no fixed point to track.
			return null;
		}
		if (!area.marker().isEmpty()) {
			return new Goal(Goal.Kind.MARKER, area.marker(), area.dimension(), 0, 0, 0);
		}
		return area.hasPosition()
				? new Goal(Goal.Kind.POSITION, "", area.dimension(), area.x(), area.y(), area.z())
				: null;
	}

	private static @Nullable Goal npc(@Nullable String id) {
		return id == null || id.isEmpty() ? null : new Goal(Goal.Kind.NPC, id, "", 0, 0, 0);
	}

	private static @Nullable Goal target(QuestDefinition.@Nullable KillTarget kill) {
		if (kill == null) {
			return null;
		}
		if (!kill.npc().isEmpty()) {
			return npc(kill.npc());
		}
		if (!kill.tag().isEmpty()) {
			return new Goal(Goal.Kind.TAG, kill.tag(), "", 0, 0, 0);
		}
		return kill.entities().isEmpty()
				? null
				: new Goal(Goal.Kind.ENTITY, String.join(",", kill.entities()), "", 0, 0, 0);
	}

	public static QuestWaypointPayload resolve(ServerPlayer player) {
		QuestLog log = QuestService.log(player);
		// Without a valid tracked quest, point at a guide NPC if one is wanted.
		if (log.tracked().isEmpty() || !log.active().contains(log.tracked())) {
			String guide = QuestNpcMarkers.guideNpc(player, log);
			if (guide != null) {
				return npc(player, guide);
			}
		}
		String quest = trackedQuest(log);
		QuestDefinition definition = quest == null ? null : QuestRegistry.get(quest);
		Goal target = quest == null ? null : goal(definition, log.get(quest));
		// Players not in a server level get no target.
		if (target == null || !(player.level() instanceof ServerLevel level)) {
			return QuestWaypointPayload.NONE;
		}
		// NODE: the nearest live interaction owned by this player with the objective's key;
		// when none is in range, fall back to the objective's area.
		if (target.kind() == Goal.Kind.NODE) {
			String want = target.key();
			QuestWaypointPayload node = nearest(player, level,
					entity -> entity instanceof Interaction
							&& want.equals(entity.getPersistentData().getStringOr("bc_trainee_node", ""))
							&& TraineeWorld.ownedBy(entity, player.getUUID()));
			if (node.present()) {
				return node;
			}
			// The fallback uses the same objective as goal() and needs an area that resolves, or
			// no target is sent.
			target = area(QuestRules.current(definition, log.get(quest)).area());
			if (target == null) {
				return QuestWaypointPayload.NONE;
			}
		}
		return place(player, level, target);
	}

	/** Turns a resolved goal into a concrete position. */
	private static QuestWaypointPayload place(ServerPlayer player, ServerLevel level, Goal target) {
		String here = level.dimension().identifier().toString();
		return switch (target.kind()) {
			case MARKER -> {
				QuestMarkers.Marker marker = QuestMarkers.get(StoryState.of(player), target.key());
				if (marker == null) {
					yield QuestWaypointPayload.NONE;
				}
				String dimension = !marker.dimension().isEmpty()
						? marker.dimension()
						: !target.dimension().isEmpty() ? target.dimension() : here;
				yield new QuestWaypointPayload(true, dimension, marker.x(), marker.y(),
						marker.z());
			}
			case POSITION -> new QuestWaypointPayload(true,
					target.dimension().isEmpty() ? here : target.dimension(),
					Mth.floor(target.x()), Mth.floor(target.y()), Mth.floor(target.z()));
			case NPC -> npc(player, target.key());
			case TAG -> nearest(player, level, entity -> entity.entityTags().contains(target.key()));
			case ENTITY -> {
				List<String> types = List.of(target.key().split(","));
				// Caches the type test per entity type within this one search, so each registry
				// lookup runs once.
				Map<EntityType<?>, Boolean> typeMatch = new IdentityHashMap<>();
				yield nearest(player, level,
						entity -> typeMatch.computeIfAbsent(entity.getType(),
								type -> types.contains(BuiltInRegistries.ENTITY_TYPE
										.getKey(type)
										.toString())));
			}
			case BONFIRE -> bonfire(player, level);
			// NODE goals are handled in resolve(); there is nothing to place here.
			case NODE -> QuestWaypointPayload.NONE;
		};
	}

	private static QuestWaypointPayload npc(ServerPlayer player, String ids) {
		// Several '|'-separated ids may be allowed; pick the best matching placement.
		List<String> allowed = List.of(ids.split("\\|"));
		String here = player.level().dimension().identifier().toString();
		PlacedNpcs.Entry best = null;
		// Placements owned by the player beat unowned ones, then the current dimension wins,
		// then horizontal distance decides.
		double bestDistance = Double.MAX_VALUE;
		for (PlacedNpcs.Entry entry : PlacedNpcs.get(player.level()).entries()) {
			// Placements owned by another player are skipped; unowned ones stay.
			if (!allowed.contains(entry.npcId()) || entry.owner() != null && !entry.owner().equals(player.getUUID())) {
				continue;
			}
			// The added penalties rank the results: 1e12 for unowned and 1e10 for another
			// dimension dominate any normal squared distance, so ownership wins first, then
			// dimension.
			double distance = (entry.owner() == null ? 1.0E12 : 0.0)
					+ (entry.dimension().equals(here) ? 0.0 : 1.0E10)
					+ (entry.x() - player.getX()) * (entry.x() - player.getX())
					+ (entry.z() - player.getZ()) * (entry.z() - player.getZ());
			if (distance < bestDistance) {
				bestDistance = distance;
				best = entry;
			}
		}
		if (best == null) {
			return QuestWaypointPayload.NONE;
		}
		// Prefer the live entity position; the stored placement is the fallback when the
		// entity is not loaded.
		for (ServerLevel level : player.level().getServer().getAllLevels()) {
			if (!level.dimension().identifier().toString().equals(best.dimension())) {
				continue;
			}
			Entity entity = level.getEntity(best.entity());
			if (entity != null && entity.isAlive()) {
				return new QuestWaypointPayload(true, best.dimension(), entity.getBlockX(),
						entity.getBlockY(), entity.getBlockZ());
			}
		}
		return new QuestWaypointPayload(true, best.dimension(), best.x(), best.y(),
				best.z());
	}

	/** The known bonfire in this level nearest the player. */
	private static QuestWaypointPayload bonfire(ServerPlayer player, ServerLevel level) {
		BlockPos bestPos = null;
		double bestDistance = Double.MAX_VALUE;
		for (BlockPos fire : ArrivalBonfire.Data.get(level).bonfires()) {
			double distance = fire.distToCenterSqr(player.position());
			if (distance < bestDistance) {
				bestDistance = distance;
				bestPos = fire;
			}
		}
		return bestPos == null
				? QuestWaypointPayload.NONE
				: new QuestWaypointPayload(true, level.dimension().identifier().toString(),
						bestPos.getX(), bestPos.getY(), bestPos.getZ());
	}

	private static QuestWaypointPayload nearest(ServerPlayer player, ServerLevel level, Predicate<Entity> accepts) {
		Entity best = null;
		double bestDistance = Double.MAX_VALUE;
		// The search is limited to a box 128 blocks around the player in the current level;
		// entities farther away are not found.
		for (Entity entity : level.getEntitiesOfClass(Entity.class,
				player.getBoundingBox().inflate(TARGET_RANGE),
				candidate -> candidate.isAlive() && accepts.test(candidate))) {
			double distance = entity.distanceToSqr(player);
			if (distance < bestDistance) {
				bestDistance = distance;
				best = entity;
			}
		}
		return best == null
				? QuestWaypointPayload.NONE
				: new QuestWaypointPayload(true, level.dimension().identifier().toString(),
						best.getBlockX(), best.getBlockY(), best.getBlockZ());
	}

	public static void refresh(ServerPlayer player) {
		if (player == null || player.connection == null) {
			return;
		}
		QuestWaypointPayload payload = resolve(player);
		// Only send when the target changed since the last packet.
		if (payload.equals(SENT.put(player.getUUID(), payload))) {
			return;
		}
		PacketDistributor.sendToPlayer(player, payload);
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		int tick = event.getServer().getTickCount();
		for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
			// Offsetting by entity id spreads refreshes over the 20-tick cycle, so each player
			// refreshes about once a second but not all on the same tick.
			if (Math.floorMod(tick + player.getId(), REFRESH_TICKS) != 0 || !player.isAlive()) {
				continue;
			}
			refresh(player);
		}
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		SENT.remove(event.getEntity().getUUID());
	}
}
