package net.mcreator.bleachcraft.story.quest;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.hollow.HollowMissionData;
import net.mcreator.bleachcraft.story.npc.PlacedNpcs;
import net.mcreator.bleachcraft.story.trainee.TraineeWorld;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.RaceHomeRespawn;
import net.mcreator.bleachcraft.world.bonfire.BonfireIndex;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * Server side of the mission waypoint, one per player: resolves where the tracked quest's current
 * objective is and sends it to the client whenever it changes. Hunt targets are followed by entity,
 * and the last place one was found at is kept while the same quest stage is still open.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class QuestWaypoints {

	/** The quest and stage a place was last known for, and the place. */
	private record Seen(String quest, int stage, QuestWaypointPayload at) {
	}

	/** The last waypoint each player was sent, so only changes are sent again. */
	private static final Map<UUID, QuestWaypointPayload> SENT = new ConcurrentHashMap<>();
	/** The last place a hunt target was found at, per player. */
	private static final Map<UUID, Seen> SEEN = new ConcurrentHashMap<>();
	/** How often the marker is looked for again. */
	static final int REFRESH_TICKS = 20;
	/** How far around the player a target is looked for by bounding box. */
	static final double TARGET_RANGE = 128;

	private QuestWaypoints() {
	}

	/** A place to steer to, and what kind of place it is. */
	public record Goal(Goal.Kind kind, String key, String dimension, double x, double y, double z) {
		/** What a waypoint may point at. */
		public enum Kind {MARKER, POSITION, NPC, TAG, ENTITY, BONFIRE, NODE, DIMENSION, BIOME, HUNT, FACTION}
	}

	/** The quest a player should be steered to: the tracked one if it is active, else their first active quest, or nothing. */
	static @Nullable String trackedQuest(QuestLog log) {
		var active = log.active();
		// An empty tracked id counts as not tracking, and then the first active quest in log order
		// is chosen.
		if (!log.tracked().isEmpty() && active.contains(log.tracked())) return log.tracked();
		return active.isEmpty() ? null : active.getFirst();
	}

	/**
	 * The place an open quest is waiting on right now, from the quest's definition and saved progress
	 * alone. Null for orders and when the objective names no place.
	 */
	public static @Nullable Goal goal(@Nullable QuestDefinition quest, QuestLog.@Nullable Progress progress) {
		if (quest == null || progress == null || quest.isOrder()) return null;
		var objective = QuestRules.current(quest, progress);
		if (objective == null) return null;
		return switch (objective.type()) {
			// A bare bonfire-block area has no place of its own, so it becomes a BONFIRE goal,
			// which points at the nearest bonfire.
			case EXPLORE -> nearBonfire(objective.area())
					// an area that only names the reishi bonfire block: any bonfire will do
					? new Goal(Goal.Kind.BONFIRE, "", "", 0, 0, 0)
					: area(objective.area());
			case TALK_TO -> npc(objective.npc());
			case TURN_IN -> npc(QuestRules.turnInNpc(quest, objective)); // this objective's own turn-in NPC
			// hunt keys point at the hunting grounds and tagged interactions at the nearest tagged
			// entity, as long as neither an NPC nor an area is named
			case INTERACT -> HUNT_KEYS.contains(objective.key()) && objective.npc().isEmpty() && objective.area() == null
					? HUNT
					: INTERACT_TAGS.containsKey(objective.key()) && objective.npc().isEmpty() && objective.area() == null
							? new Goal(Goal.Kind.TAG, INTERACT_TAGS.get(objective.key()), "", 0, 0, 0)
							// no area: the NPC; a keyed area: the trainee node, with the area as fallback
							: objective.area() == null ? npc(objective.npc())
									: !objective.key().isEmpty() && area(objective.area()) != null
											? new Goal(Goal.Kind.NODE, objective.key(), "", 0, 0, 0)
											: area(objective.area());
			case SURVIVE -> objective.npc().isEmpty() ? area(objective.area()) : npc(objective.npc());
			case CAPTURE_POINT -> area(objective.area());
			case KILL, KONSO, CAST -> target(objective.kill());
			case STRIKE -> target(objective.kill());
			case REST -> new Goal(Goal.Kind.BONFIRE, "", "", 0, 0, 0);
			// the area if one is named, otherwise the hunting grounds when the key hunts prey
			case EVOLUTION -> objective.area() != null ? area(objective.area())
					: HollowMissionData.huntsPrey(objective.key()) ? HUNT : null;
			default -> null;
		};
	}

	/** INTERACT objectives that point at the nearest entity wearing a tag, by objective key. */
	static final Map<String, String> INTERACT_TAGS = Map.of("hear_reishi", "bc_hear_reishi");

	/** Steer to the hunting grounds: nothing inside them, else the one matching the player's home. */
	private static final Goal HUNT = new Goal(Goal.Kind.HUNT, "", "", 0, 0, 0);
	/** Score added for a place in another dimension, so any place in the current one wins. */
	private static final double OTHER_DIMENSION = 1.0e12;

	/** Dimensions where a hunt needs no further direction. */
	static final Set<String> HUNTING_GROUNDS = Set.of("minecraft:overworld", "bleachcraft:hueco_mundo");
	/** INTERACT objective keys that are pointed at the hunting grounds. */
	static final Set<String> HUNT_KEYS = Set.of("hear_kill");

	/** An area that names nothing but the reishi bonfire block. */
	private static boolean nearBonfire(QuestDefinition.@Nullable Area area) {
		// Any site flag, marker or position takes precedence, so such areas go through area()
		// instead.
		return area != null && !area.site() && area.marker().isEmpty() && !area.hasPosition()
				&& "bleachcraft:reishi_bonfire".equals(area.block());
	}

	static @Nullable Goal area(QuestDefinition.@Nullable Area area) {
		// Site areas never yield a goal. After that the order is marker, then position, then
		// biome, then dimension alone; an area with none of these gives null.
		if (area == null || area.site()) return null;
		if (!area.marker().isEmpty()) return new Goal(Goal.Kind.MARKER, area.marker(), area.dimension(), 0, 0, 0);
		if (area.hasPosition())
			return new Goal(Goal.Kind.POSITION, "", area.dimension(), area.x(), area.y(), area.z());
		if (!area.biome().isEmpty())
			return new Goal(Goal.Kind.BIOME, area.biome(), area.dimension(), 0, 0, 0);
		if (!area.dimension().isEmpty())
			return new Goal(Goal.Kind.DIMENSION, "", area.dimension(), 0, 0, 0);
		return null;
	}

	private static @Nullable Goal npc(@Nullable String id) {
		return id == null || id.isEmpty() ? null : new Goal(Goal.Kind.NPC, id, "", 0, 0, 0);
	}

	/** Where a kill target is found: its NPC, its tag, its faction or its entity types, in that order. */
	private static @Nullable Goal target(QuestDefinition.@Nullable KillTarget kill) {
		if (kill == null) return null;
		if (!kill.npc().isEmpty()) return npc(kill.npc());
		if (!kill.tag().isEmpty()) return new Goal(Goal.Kind.TAG, kill.tag(), "", 0, 0, 0);
		if (kill.entities().isEmpty() && kill.faction() != null)
			return new Goal(Goal.Kind.FACTION, kill.faction().name() + (kill.hostileOnly() ? ":hostile" : ""), "", 0, 0, 0);
		return kill.entities().isEmpty() ? null : new Goal(Goal.Kind.ENTITY, String.join(",", kill.entities()), "", 0, 0, 0);
	}

	/** What the active quest should point at right now, fully resolved. */
	public static QuestWaypointPayload resolve(ServerPlayer player) {
		var log = QuestService.log(player);
		// with no active tracked quest, the guide NPC comes first
		if (log.tracked().isEmpty() || !log.active().contains(log.tracked())) {
			var companion = QuestNpcMarkers.guideNpc(player, log);
			var npc = companion == null ? QuestWaypointPayload.NONE : npc(player, companion);
			if (npc.present()) return npc;
		}
		var id = trackedQuest(log);
		QuestDefinition quest = id == null ? null : QuestRegistry.get(id);
		var goal = id == null ? null : goal(quest, log.get(id));
		if (goal == null || !(player.level() instanceof ServerLevel level)) return QuestWaypointPayload.NONE;
		if (goal.kind() == Goal.Kind.NODE) {
			// the player's own trainee node nearby, else the objective's area
			String key = goal.key();
			// The trainee node must be an Interaction carrying this key and owned by this player,
			// searched only within TARGET_RANGE.
			var node = nearest(player, level, e -> e instanceof Interaction
					&& key.equals(e.getPersistentData().getStringOr("bc_trainee_node", ""))
					&& TraineeWorld.ownedBy(e, player.getUUID()));
			if (node.present()) return node;
			// A NODE goal arises only when the objective's area resolved to a goal, so the area is
			// looked up again here as the fallback.
			goal = area(QuestRules.current(quest, log.get(id)).area());
			if (goal == null) return QuestWaypointPayload.NONE;
		}
		var found = place(player, level, goal);
		// hunt targets: where one is found now, else fallbacks down to the turn-in NPC
		if (goal.kind() == Goal.Kind.TAG || goal.kind() == Goal.Kind.ENTITY) {
			int stage = log.get(id).stage();
			var objective = QuestRules.current(quest, log.get(id));
			var hunting = objective == null ? null : area(objective.area());
			boolean regional = hunting != null
					&& (hunting.kind() == Goal.Kind.DIMENSION || hunting.kind() == Goal.Kind.BIOME);
			// A hit only counts if it lies inside the regional objective's dimension. A match
			// found in another dimension falls through to steering toward the region.
			if (found.present() && !(regional && !hunting.dimension().isEmpty()
					&& !hunting.dimension().equals(found.dimension()))) {
				// Only hits from this branch are remembered, keyed to quest and stage. A later
				// stage or another quest discards the memory on lookup.
				SEEN.put(player.getUUID(), new Seen(id, stage, found));
				return found;
			}
			// not found (or found outside the region): steer to the region itself
			if (regional) {
				var there = place(player, level, hunting);
				if (there.present()) return there;
			}
			// the last place it was found at, while it is still the same quest stage
			var remembered = SEEN.get(player.getUUID());
			// The remembered place is used only while the same quest is still on the same stage,
			// so an advanced objective never points at an old target.
			if (remembered != null && remembered.quest().equals(id) && remembered.stage() == stage)
				return remembered.at();
			if (hunting != null && !regional) {
				var named = place(player, level, hunting);
				if (named.present()) return named;
			}
			if (quest.turnIn().isEmpty()) return QuestWaypointPayload.NONE;
			var back = npc(player, quest.turnIn());
			String here = level.dimension().identifier().toString();
			// for a regional objective, a turn-in NPC in another dimension is not pointed at
			return regional && back.present() && !back.dimension().equals(here) ? QuestWaypointPayload.NONE : back;
		}
		return found;
	}

	/** The waypoint last sent to the player, or a freshly resolved one if none was sent. */
	public static QuestWaypointPayload mission(ServerPlayer player) {
		var sent = SENT.get(player.getUUID());
		// The cached value can lag the live state by up to REFRESH_TICKS ticks. A fresh resolve
		// happens only when nothing was sent yet.
		return sent != null ? sent : resolve(player);
	}

	private static QuestWaypointPayload place(ServerPlayer player, ServerLevel level, Goal goal) {
		String here = level.dimension().identifier().toString();
		return switch (goal.kind()) {
			case MARKER -> {
				var marker = QuestMarkers.get(StoryState.of(player), goal.key());
				if (marker == null) // unknown marker: steer to its dimension if that is elsewhere
					yield goal.dimension().isEmpty() || goal.dimension().equals(here)
							? QuestWaypointPayload.NONE
							: place(player, level, new Goal(Goal.Kind.DIMENSION, "", goal.dimension(), 0, 0, 0));
				// Marker dimension first, then the goal's dimension, then the player's current
				// one.
				yield new QuestWaypointPayload(true,
						marker.dimension().isEmpty() ? (goal.dimension().isEmpty() ? here : goal.dimension())
								: marker.dimension(),
						marker.x(), marker.y(), marker.z());
			}
			// floor rounds toward negative infinity, so -0.5 becomes -1, matching block
			// coordinates.
			case POSITION -> new QuestWaypointPayload(true,
					goal.dimension().isEmpty() ? here : goal.dimension(),
					Mth.floor(goal.x()), Mth.floor(goal.y()),
					Mth.floor(goal.z()));
			case NPC -> npc(player, goal.key());
			case DIMENSION -> {
				// already in that dimension: nothing to point at
				if (goal.dimension().equals(here)) yield QuestWaypointPayload.NONE;
				var dimension = BleachDimensions.byId(goal.dimension());
				var to = BleachDimensions.getDefaultSpawn(dimension);
				yield new QuestWaypointPayload(true, goal.dimension(), to.getX(), to.getY(), to.getZ());
			}
			// a biome in another dimension steers to that dimension first; inside the biome there is
			// nothing to point at, otherwise the nearest spot of it
			case BIOME -> {
				if (!goal.dimension().isEmpty() && !goal.dimension().equals(here)) {
					yield place(player, level, new Goal(Goal.Kind.DIMENSION, "", goal.dimension(), 0, 0, 0));
				}
				if (QuestBiomes.inside(player, goal.key()))
					yield QuestWaypointPayload.NONE;
				var found = QuestBiomes.nearest(player, level, goal.key());
				yield found == null ? QuestWaypointPayload.NONE
						: new QuestWaypointPayload(true, here, found.getX(), found.getY(), found.getZ());
			}
			case HUNT -> {
				// Inside either hunting ground no waypoint is shown.
				if (HUNTING_GROUNDS.contains(here)) yield QuestWaypointPayload.NONE;
				// Hueco Mundo for players whose home is there, the overworld for everyone else
				var home = RaceHomeRespawn.homeFor(player);
				var ground = BleachDimensions.HUECO_MUNDO.equals(home)
						? "bleachcraft:hueco_mundo" : "minecraft:overworld";
				yield place(player, level, new Goal(Goal.Kind.DIMENSION, "", ground, 0, 0, 0));
			}
			// the nearest living entity of the faction; an unseen hollow falls back to the hunting grounds
			case FACTION -> {
				// The key has the form built by target(): the faction's enum name, optionally
				// followed by ":hostile". A second part only sets hostileOnly, and valueOf needs
				// the first part to be an exact constant name.
				String[] parts = goal.key().split(":");
				var target = new QuestDefinition.KillTarget(List.of(),
						FactionIdentity.Faction.valueOf(parts[0]),
						null, "", parts.length > 1, false, "");
				var sighted = nearest(player, level, e -> e instanceof LivingEntity living
						&& e != player && QuestRules.matches(target, QuestService.killFacts(living)));
				// Only HOLLOW falls back to the hunting grounds when no faction member is nearby.
				// Every other faction yields NONE.
				yield !sighted.present() && target.faction() == FactionIdentity.Faction.HOLLOW
						? place(player, level, HUNT) : sighted;
			}
			case BONFIRE -> bonfire(player, level);
			// nodes are resolved in resolve() before a goal gets here
			case NODE -> QuestWaypointPayload.NONE;
			case ENTITY -> {
				// the type check is cached per entity type for this lookup
				var kinds = List.of(goal.key().split(","));
				// The map is created per lookup, so the registry-key check runs once per entity
				// type during this scan and is never reused across refreshes.
				var isWanted = new IdentityHashMap<EntityType<?>, Boolean>();
				yield nearestAnywhere(player, level, e -> isWanted.computeIfAbsent(e.getType(),
						t -> kinds.contains(BuiltInRegistries.ENTITY_TYPE.getKey(t).toString())));
			}
			// only tagged entities that belong to this player or to nobody
			case TAG -> nearestAnywhere(player, level,
					e -> e.entityTags().contains(goal.key()) && ownTarget(e, player));
		};
	}

	private static QuestWaypointPayload npc(ServerPlayer player, String npcId) {
		// several ids may be given, separated by '|': the best placed entry of any of them wins
		var ids = List.of(npcId.split("\\|"));
		String here = player.level().dimension().identifier().toString();
		PlacedNpcs.Entry best = null;
		double bestScore = Double.MAX_VALUE;
		for (var e : PlacedNpcs.get(player.level()).entries()) {
			if (!ids.contains(e.npcId())) continue;
			// entries owned by another player are skipped
			if (e.owner() != null && !e.ownedBy(player)) continue;
			double dx = e.x() - player.getX(), dz = e.z() - player.getZ();
			// the player's own entries first, then ones in this dimension, then the nearest
			double score = (e.owner() == null ? OTHER_DIMENSION : 0) + (e.dimension().equals(here) ? 0 : 1.0e10) + dx * dx + dz * dz;
			if (score < bestScore) { bestScore = score; best = e; }
		}
		if (best == null) return QuestWaypointPayload.NONE;
		// Looks for the live entity in the entry's level, since the entry alone only records where
		// it stood.
		for (var level : player.level().getServer().getAllLevels()) {
			if (!level.dimension().identifier().toString().equals(best.dimension())) continue;
			var resident = level.getEntity(best.entity());
			// A dead or unloaded entity falls through to the stored position.
			if (resident != null && resident.isAlive())
				return new QuestWaypointPayload(true, best.dimension(),
					resident.getBlockX(), resident.getBlockY(), resident.getBlockZ());
		}
		// not loaded: the place it last stood, which is as much as can be said from here
		return new QuestWaypointPayload(true, best.dimension(), best.x(), best.y(), best.z());
	}

	/** The nearest bonfire in the player's level, else in their home level, else anywhere. */
	private static QuestWaypointPayload bonfire(ServerPlayer player, ServerLevel level) {
		// Current level first, then the home level if it differs, then any level.
		var nearest = BonfireIndex.nearestIn(player, level);
		if (nearest == null) {
			var home = RaceHomeRespawn.homeFor(player);
			var homeLevel = home == null ? null : level.getServer().getLevel(home);
			if (homeLevel != null && homeLevel != level)
				nearest = BonfireIndex.nearestIn(player, homeLevel);
		}
		if (nearest == null) nearest = BonfireIndex.nearest(player);
		return nearest == null ? QuestWaypointPayload.NONE
				: new QuestWaypointPayload(true, nearest.level().dimension().identifier().toString(),
						nearest.pos().getX(), nearest.pos().getY(), nearest.pos().getZ());
	}

	/** Whether neither the academy nor the trainee owner tag names another player. */
	static boolean notAnothers(Entity entity, UUID player) {
		String me = player.toString();
		var data = entity.getPersistentData();
		String academy = data.getStringOr("bc_academy_owner", "");
		String trainee = data.getStringOr("bc_trainee_owner", "");
		// An empty tag means no owner, so an untagged entity passes.
		return (academy.isEmpty() || academy.equals(me)) && (trainee.isEmpty() || trainee.equals(me));
	}

	/**
	 * The nearest matching entity not owned by another player: first within range, then in every
	 * loaded level, entities in other dimensions ranked after all of this one's.
	 */
	private static QuestWaypointPayload nearestAnywhere(ServerPlayer player, ServerLevel level, Predicate<Entity> matches) {
		UUID me = player.getUUID();
		Predicate<Entity> mine = e -> matches.test(e) && notAnothers(e, me);
		// The bounding-box search runs first, so the full scan over every loaded level only
		// happens when nothing matches within TARGET_RANGE.
		var local = nearest(player, level, mine);
		if (local.present()) return local;
		Entity nearest = null;
		double best = Double.MAX_VALUE;
		for (var other : level.getServer().getAllLevels()) {
			// Entities in other levels carry the 1e12 offset, which squared distances of up to
			// 1,000,000 blocks stay below, so any match in this level outranks them.
			double offset = other == level ? 0.0 : OTHER_DIMENSION;
			for (Entity entity : other.getAllEntities()) {
				if (entity == null || !entity.isAlive() || !mine.test(entity)) continue;
				double score = offset + entity.distanceToSqr(player.getX(), player.getY(), player.getZ());
				if (score < best) { best = score; nearest = entity; }
			}
		}
		return nearest == null ? QuestWaypointPayload.NONE
				: new QuestWaypointPayload(true, nearest.level().dimension().identifier().toString(),
						nearest.getBlockX(), nearest.getBlockY(), nearest.getBlockZ());
	}

	/** Whether an entity that shares the target's tag belongs to this player (or to nobody). */
	private static boolean ownTarget(Entity entity, ServerPlayer player) {
		String mine = player.getUUID().toString();
		// any owner tag naming another player rules the entity out
		for (String seal : new String[] {"bc_trainee_owner", "bc_academy_owner", "bc_hear_reishi_owner"}) {
			String owner = entity.getPersistentData().getStringOr(seal, "");
			if (!owner.isEmpty() && !owner.equals(mine)) return false;
		}
		return true;
	}

	private static QuestWaypointPayload nearest(ServerPlayer player, ServerLevel level, Predicate<Entity> matches) {
		Entity nearest = null;
		double best = Double.MAX_VALUE;
		// one box query around the player, not a level scan
		for (Entity entity : level.getEntitiesOfClass(Entity.class, player.getBoundingBox().inflate(TARGET_RANGE),
				e -> e.isAlive() && matches.test(e))) {
			// Only a strictly nearer entity replaces the current best, so on a tie the first one
			// returned is kept.
			double distance = entity.distanceToSqr(player);
			if (distance < best) { best = distance; nearest = entity; }
		}
		return nearest == null ? QuestWaypointPayload.NONE
				: new QuestWaypointPayload(true, level.dimension().identifier().toString(),
						nearest.getBlockX(), nearest.getBlockY(), nearest.getBlockZ());
	}

	/** Push the active quest's waypoint to one player, if it changed since the last push. */
	public static void refresh(ServerPlayer player) {
		// Players without a connection are skipped, so nothing is cached or sent for them.
		if (player == null || player.connection == null) return;
		var push = resolve(player);
		// The new value is stored before the comparison, so SENT always holds what is current. A
		// repeated NONE is stored too, so it is not sent again on later refreshes.
		QuestWaypointPayload was = SENT.put(player.getUUID(), push);
		// Payload equality decides whether to send. An unchanged waypoint produces no packet, and
		// the first resolve always sends, because `was` is null then.
		if (push.equals(was)) return;
		PacketDistributor.sendToPlayer(player, push);
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		// each player once every REFRESH_TICKS, spread over the ticks by entity id
		int tick = event.getServer().getTickCount();
		for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
			// Spreads the refreshes so that only the players whose id matches the tick refresh on
			// it. At tick 13, the player with id 7 refreshes because (13 + 7) mod 20 = 0, and
			// again at tick 33. floorMod keeps the result non-negative if the sum overflows.
			if (Math.floorMod(tick + player.getId(), REFRESH_TICKS) != 0 || !player.isAlive()) continue;
			refresh(player);
		}
	}

	/** Drops everything cached for one player, including their biome lookups. */
	public static void forget(UUID player) {
		SENT.remove(player);
		SEEN.remove(player);
		// Unlike logout, this also clears the player's biome lookups.
		QuestBiomes.forget(player);
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Biome lookups are left in place on logout; forget() clears those as well.
		SENT.remove(event.getEntity().getUUID());
		SEEN.remove(event.getEntity().getUUID());
	}

}
