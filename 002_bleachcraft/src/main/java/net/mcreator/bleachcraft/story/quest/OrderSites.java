package net.mcreator.bleachcraft.story.quest;

import com.mojang.math.Transformation;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.RaceStateResolver;
import net.mcreator.bleachcraft.combat.scaling.DamageScaling;
import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.mcreator.bleachcraft.entity.hollow.HollowEncounterFactory;
import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.gear.GearStatBonusService;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.npc.human.RaceNpcs;
import net.mcreator.bleachcraft.story.npc.human.ShinigamiKit;
import net.mcreator.bleachcraft.story.npc.human.ShinigamiKits;
import net.mcreator.bleachcraft.story.silbern.SilbernSpots;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Brightness;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Order sites. When someone holding a still-running order has the order's chunk loaded, the
 * order's event runs: its things appear around the site, and missing targets are made again
 * while a holder stands near, until the order ends.
 *
 * Everything this spawns is tagged {@code bc_order} with its order key, a role and the deadline.
 * That tag is the whole accounting: kills credit the order's holders, nodes and souls credit
 * players nearby, and anything still tagged once its order has ended or its deadline passed is
 * stale. Nothing untagged is ever touched.
 *
 * Runs on the server thread.
 */
public final class OrderSites {
	private OrderSites() {}

	static final String TAG = "bc_order";
	static final String ROLE = "bc_order_role";
	static final String UNTIL = "bc_order_until";
	static final String NODE_DISPLAY = "bc_order_display";
	static final String ROLE_TARGET = "target";
	static final String ROLE_SOUL = "soul";
	static final String ROLE_NODE = "node";
	static final String ROLE_DISPLAY = "display";
	static final String ROLE_SPENT = "spent";
	static final String ROLE_EXTRA = "extra";

	/** A minute past an order's deadline, its things are waste. */
	static final long STALE_GRACE = 1200L;
	static final double MIN_SPREAD = 3d;
	static final double MAX_SPREAD = 12d;
	static final EntityDimensions PERSON = EntityDimensions.scalable(0.6f, 1.8f);
	/** Landing points tried around the site before something has to float there. */
	static final int SPOT_TRIES = 24;
	/** How far above the floor something may be lifted when no flat ground is near. */
	static final int SPOT_CLIMB = 32;

	/** How far from the site open ground is looked for. */
	static final int OPEN_REACH = 48;

	/** How often a player standing at a site is checked for things worth replacing. */
	static final int REFILL_TICKS = 100;
	/** Within this of their site, with its entities loaded, a player gets their targets. */
	static final double REFILL_AT = 48d;
	/** A target this far from its site and out of fight range of the holder has strayed and is removed. */
	static final double STRAY = 64d;
	/** A hollow within this of a holder hunts them. */
	static final double IN_FIGHT = 32d;

	record SiteRef(UUID player, String key, String dimension) {}

	/**
	 * Keyed by packed chunk coordinates; one chunk may hold sites of several players.
	 */
	private static final Long2ObjectOpenHashMap<List<SiteRef>> BY_CHUNK = new Long2ObjectOpenHashMap<>();
	private static final Map<UUID, List<Long>> CHUNKS_OF = new HashMap<>();
	/**
	 * Insertion ordered and free of duplicates, so a key queued twice arrives once.
	 */
	private static final Set<String> PENDING = new LinkedHashSet<>();
	/** Keys whose site's event has already started this run of the server. */
	private static final Set<String> SPAWNED = new HashSet<>();
	/** Keys whose order has ended, so their leftover things count as stale. */
	private static final Set<String> FINISHED = new LinkedHashSet<>();
	static final int FINISHED_CAP = 4096;

	static void arm(ServerPlayer player, QuestLog log) {
		// Any previous index for this player is dropped first, so re-arming replaces their sites
		// rather than listing them twice.
		disarm(player.getUUID());
		List<Long> chunks = new ArrayList<>();
		String here = player.level().dimension().identifier().toString();
		for (String id : log.active()) {
			QuestLog.Progress progress = log.get(id);
			// Orders already spawned in a past run are not armed again.
			if (progress == null || !progress.isOrder() || progress.spawned())
				continue;
			if (SPAWNED.contains(progress.orderKey())) {
				PENDING.add(progress.orderKey()); // rejoiner mid-event; catch up, do not respawn
				continue;
			}
			QuestDefinition quest = QuestRegistry.get(id);
			if (quest == null || quest.order() == null)
				continue;
			// The arithmetic shift floors, so negative blocks map correctly: -1 >> 4 is chunk -1
			// and -17 >> 4 is -2.
			int cx = progress.siteX() >> 4;
			int cz = progress.siteZ() >> 4;
			long chunk = ChunkPos.pack(cx, cz);
			BY_CHUNK.computeIfAbsent(chunk, c -> new ArrayList<>())
					.add(new SiteRef(player.getUUID(), progress.orderKey(), progress.siteDimension()));
			chunks.add(chunk);
			// The site's chunk may already be watched, in which case no watch event will come for it.
			if (here.equals(progress.siteDimension())
					&& player.getChunkTrackingView().contains(cx, cz) && player.level().hasChunk(cx, cz))
				PENDING.add(progress.orderKey());
		}
		// No empty list is stored, so disarm finds nothing for a player without sites and returns
		// early.
		if (!chunks.isEmpty())
			CHUNKS_OF.put(player.getUUID(), chunks);
	}

	static void disarm(UUID player) {
		List<Long> chunks = CHUNKS_OF.remove(player);
		if (chunks == null)
			return;
		for (long chunk : chunks) {
			List<SiteRef> refs = BY_CHUNK.get(chunk);
			if (refs == null)
				continue;
			refs.removeIf(ref -> ref.player().equals(player));
			// Empty chunk lists are dropped, keeping the map empty when nothing is armed, which
			// onWatch relies on to exit early.
			if (refs.isEmpty())
				BY_CHUNK.remove(chunk);
		}
	}

	/** Queues this player's sites in a chunk they started watching. */
	static void onWatch(ServerPlayer player, ChunkPos pos, ServerLevel level) {
		if (BY_CHUNK.isEmpty())
			return;
		List<SiteRef> refs = BY_CHUNK.get(pos.pack());
		if (refs == null)
			return;
		String dimension = level.dimension().identifier().toString();
		for (SiteRef ref : refs)
			if (ref.player().equals(player.getUUID()) && ref.dimension().equals(dimension))
				PENDING.add(ref.key());
	}

	static boolean hasPending() {
		return !PENDING.isEmpty();
	}

	/** Swap-and-run: keys queued while we spawn are for the next run. */
	static void runPending(MinecraftServer server) {
		// The queue is copied and cleared before any arrival runs. Keys queued during these
		// arrivals land in the emptied set and wait for the next run, and iterating the copy
		// leaves the live set free to change.
		List<String> keys = List.copyOf(PENDING);
		PENDING.clear();
		for (String key : keys)
			arrive(server, key);
	}

	static void arrive(MinecraftServer server, String key) {
		List<ServerPlayer> holders = OrderService.acceptedHolders(server, key);
		if (holders.isEmpty())
			return;
		// The first holder's log decides which quest and progress this key belongs to.
		ServerPlayer first = holders.get(0);
		QuestLog log = QuestService.log(first);
		QuestDefinition quest = null;
		QuestLog.Progress progress = null;
		for (String id : log.active()) {
			QuestLog.Progress candidate = log.get(id);
			if (candidate != null && key.equals(candidate.orderKey())) {
				quest = QuestRegistry.get(id);
				progress = candidate;
				break;
			}
		}
		if (quest == null || quest.order() == null || progress == null)
			return;
		if (quest.order().worldBoss())
			return;
		Map<ObjectiveType, Integer> shortfall = new EnumMap<>(ObjectiveType.class);
		// Both the in-memory set and the persisted flag must say not yet started before anything
		// is made.
		if (!SPAWNED.contains(key) && !progress.spawned()) {
			ServerLevel level = level(server, progress.siteDimension());
			if (level == null || !level.hasChunk(progress.siteX() >> 4, progress.siteZ() >> 4))
				return; // the watch event will come again when it actually loads
			// This must run before spawning. It moves the shared progress, and every spawn
			// position below is read from it.
			openGround(level, quest, progress, key, first, log, holders);
			Map<QuestDefinition.Spawn.Role, Integer> made = spawn(level, quest, progress, holders);
			// The key is marked even when nothing could be made, so the event is not retried this
			// run. The persisted spawned flag covers restarts.
			SPAWNED.add(key);
			// Whatever could not be made at the site is passed on as shortfall.
			int killsHere = QuestRules.orderNeed(quest, progress, ObjectiveType.KILL);
			// In a chain this stop owes at most perStop kills. With 10 still needed and perStop 3,
			// the shortfall is measured against 3.
			if (quest.order().pursuit())
				killsHere = Math.min(killsHere, quest.order().perStop());
			// Only positive gaps are recorded. Needing 5 with 3 made records KILL 2, and a
			// rejoiner's arrival passes an empty map.
			note(shortfall, ObjectiveType.KILL,
					killsHere - made.getOrDefault(QuestDefinition.Spawn.Role.TARGET, 0));
			note(shortfall, ObjectiveType.KONSO,
					QuestRules.orderNeed(quest, progress, ObjectiveType.KONSO) - made.getOrDefault(QuestDefinition.Spawn.Role.SOUL, 0));
			note(shortfall, ObjectiveType.INTERACT,
					QuestRules.orderNeed(quest, progress, ObjectiveType.INTERACT) - made.getOrDefault(QuestDefinition.Spawn.Role.NODE, 0));
			if (!shortfall.isEmpty())
				BleachcraftMod.LOGGER.warn("Order {} ({}): could not make everything at its site, credited {}",
						quest.id(), key, shortfall);
		}
		for (ServerPlayer holder : holders)
			if (QuestService.orderArrived(holder, key, shortfall))
				holder.sendSystemMessage(Component.translatable(OrderService.text(quest, "site_near"), Component.translatable(quest.title())), true);
		BleachcraftMod.LOGGER.info("Order {} ({}): the site's event began at {} {}", quest.id(), key, progress.siteX(), progress.siteZ());
	}

	/**
	 * Moves a site that is not on open ground to open ground nearby, for every holder of the order.
	 **/
	private static void openGround(ServerLevel level, QuestDefinition quest, QuestLog.Progress progress, String key, ServerPlayer first,
			QuestLog firstLog, List<ServerPlayer> holders) {
		var place = OrderPlaces.get(quest.order().stopPlace(progress.stop()));
		// A named place that is not an area keeps its site where it is.
		if (place != null && !place.area())
			return;
		int fromX = progress.siteX();
		int fromZ = progress.siteZ();
		int[] open = SiteGround.openSite(level, fromX, fromZ, OPEN_REACH);
		// The open array holds the new x and z.
		if (open == null)
			return; // nothing open within reach; work wherever it stood
		// The move is recorded for every holder, the one who started this included.
		for (ServerPlayer holder : holders) {
			// The caller's log is reused for the first holder so its progress object is the one
			// moved.
			QuestLog log = holder == first ? firstLog : QuestService.log(holder);
			for (String id : log.active()) {
				QuestLog.Progress theirs = log.get(id);
				if (theirs != null && key.equals(theirs.orderKey())) {
					theirs.moveSite(open[0], open[1]);
					QuestService.save(holder, log);
					break;
				}
			}
		}
		// The shared progress is moved too, so the spawning that follows uses the new site even if
		// no holder's log matched.
		progress.moveSite(open[0], open[1]);
		BleachcraftMod.LOGGER.info("Order {} ({}): the site at {} {} was not open ground, moved to {} {}",
				quest.id(), key, fromX, fromZ, open[0], open[1]);
	}

	private static void note(Map<ObjectiveType, Integer> shortfall, ObjectiveType type, int missing) {
		if (missing > 0)
			shortfall.put(type, missing);
	}

	static @Nullable ServerLevel level(MinecraftServer server, String dimension) {
		Identifier id = Identifier.tryParse(dimension);
		// Null for an unparsable id or a dimension this server does not have.
		return id == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
	}

	static Map<QuestDefinition.Spawn.Role, Integer> spawn(ServerLevel level, QuestDefinition quest, QuestLog.Progress progress,
			List<ServerPlayer> holders) {
		Map<QuestDefinition.Spawn.Role, Integer> made = new EnumMap<>(QuestDefinition.Spawn.Role.class);
		RandomSource random = level.getRandom();
		QuestDefinition.OrderSpec order = quest.order();
		// The site radius is held between 3 and 12 blocks: 20 gives 12 and 1 gives 3.
		double spread = Mth.clamp(order.siteRadius(), MIN_SPREAD, MAX_SPREAD);
		String key = progress.orderKey();
		long until = progress.deadline();
		int fighter = 0;
		// In a chain only the current stop's fighters are made: the range of fighter indices
		// follows from how many stops are already behind.
		int from = order.pursuit() ? progress.stop() * order.perStop() : 0;
		int to = order.pursuit() ? from + order.perStop() : Integer.MAX_VALUE;
		for (QuestDefinition.Spawn spawn : order.spawns()) {
			String entity = spawn.entity();
			if (spawn.kit() != null) {
				// Every fighter is counted, made or not, so the stop ranges stay aligned.
				for (int i = 0; i < spawn.count(); i++, fighter++)
					if (fighter >= from && fighter < to
							&& fighter(level, quest, progress, spawn, fighter - from, holders, spread, random))
						made.merge(QuestDefinition.Spawn.Role.TARGET, 1, Integer::sum);
				continue;
			}
			// The whole squad is made around one spot. Each member adopted into the world counts
			// as a target.
			if (entity.equals("npc:shinigami_squad")) {
				Vec3 at = safeSpot(level, progress.siteX(), progress.siteZ(), spread, random);
				var squad = RaceNpcs.spawnShinigamiSquad(level, at, spawn.count(), random);
				for (HumanNpcEntity member : squad == null ? List.<HumanNpcEntity>of() : squad)
					if (adopt(level, member, key, ROLE_TARGET, until))
						made.merge(QuestDefinition.Spawn.Role.TARGET, 1, Integer::sum);
				continue;
			}
			// One draw per spawn, not per unit: a family stands together.
			double poolRoll = random.nextDouble();
			for (int i = 0; i < spawn.count(); i++) {
				Vec3 at = safeSpot(level, progress.siteX(), progress.siteZ(), spread, random);
				float yaw = random.nextFloat() * 360f;
				boolean adopt = switch (entity) {
					case "npc:plus", "npc:plus_child" -> adopt(level, RaceNpcs.spawnPlus(level, at, entity.endsWith("child"), random.nextLong()), key, ROLE_SOUL, until);
					case "npc:shinigami_trainee" -> adopt(level, RaceNpcs.spawnShinigami(level, RaceNpcs.ShinigamiRank.TRAINEE, at, yaw, random.nextLong()), key, ROLE_TARGET, until);
					case "npc:shinigami_unseated" -> adopt(level, RaceNpcs.spawnShinigami(level, RaceNpcs.ShinigamiRank.UNSEATED, at, yaw, random.nextLong()), key, ROLE_TARGET, until);
					case "npc:shinigami_lieutenant" -> adopt(level, RaceNpcs.spawnShinigami(level, RaceNpcs.ShinigamiRank.LIEUTENANT, at, yaw, random.nextLong()), key, ROLE_TARGET, until);
					case "node:sample", "node:clue" -> node(level, at, yaw, spawn.item(), quest.order().faction(), key, until);
					default -> mob(level, quest, StarterHollows.resolve(entity, i, poolRoll), progress.siteX(), progress.siteZ(), spread, random, yaw, key, until);
				};
				if (adopt)
					made.merge(spawn.role(), 1, Integer::sum);
			}
		}
		return made;
	}

	/** One kitted fighter of the order, placed, tagged and scaled against its first holder. */
	private static boolean fighter(ServerLevel level, QuestDefinition quest, QuestLog.Progress progress,
			QuestDefinition.Spawn spawn, int index, List<ServerPlayer> holders, double spread, RandomSource random) {
		ShinigamiKit kit = ShinigamiKits.byId(spawn.kit());
		if (kit == null)
			return false;
		QuestDefinition.OrderSpec order = quest.order();
		var place = OrderPlaces.get(order.stopPlace(progress.stop()));
		// A named place that is not an area stands its fighters in a line facing its way;
		// otherwise they land around the site facing its centre.
		boolean ground = place != null && !place.area();
		Vec3 at = null;
		if (ground) {
			// A line spot may have no standing ground. In that case at stays null and the fighter
			// falls back to a spot around the site.
			double[] spot = OrderPlaces.lineSpot(place, index, order.perStop());
			at = SilbernSpots.feet(level, Mth.floor(spot[0]), Mth.floor(spot[1]));
		}
		if (at == null)
			at = safeSpot(level, progress.siteX(), progress.siteZ(), spread, random);
		double dx = progress.siteX() + 0.5 - at.x;
		double dz = progress.siteZ() + 0.5 - at.z;
		float yaw = ground ? place.yaw()
				: dx * dx + dz * dz < 1d ? random.nextFloat() * 360f
				: (float) (Mth.atan2(dz, dx) * 180d / Math.PI - 90d);
		HumanNpcEntity npc = RaceNpcs.spawnEnemy(level, kit, at, yaw, random.nextLong());
		if (npc == null)
			return false;
		tag(npc, progress.orderKey(), ROLE_TARGET, progress.deadline());
		// Fighters are scaled against the first holder only. Without one, health falls back to 100
		// and offense to 1.
		ServerPlayer holder = holders.isEmpty() ? null : holders.getFirst();
		scaleFighter(npc, kit, order.difficulty(), order.perStop(), holder);
		if (spawn.spar() && holder != null)
			npc.sparWith(holder.getUUID());
		return true;
	}

	/** Sizes a fighter of this order against the holder's health and offense. */
	public static void scaleFighter(HumanNpcEntity npc, ShinigamiKit kit, String difficulty, int fighters,
			@Nullable ServerPlayer holder) {
		float playerMax = holder == null ? 100f : holder.getMaxHealth();
		npc.scaleForOrder(
				OrderRules.fighterHealth(kit.health(), playerMax, difficulty, fighters, offense(holder)),
				OrderRules.fighterHitScale(playerMax, difficulty));
		npc.guardBursts(OrderRules.burstCap(difficulty));
	}

	/** What attacking the holder deals today, in the multiple the health scales against. */
	public static double offense(@Nullable ServerPlayer holder) {
		if (holder == null)
			return 1d;
		var variables = BleachcraftModVariables.get(holder);
		if (variables == null)
			return 1d;
		// Effective race, not raw.
		String race = RaceStateResolver.resolveEffectiveRace(variables.Race, variables.Rank, variables.ArrancarStage);
		double kido = DamageScaling.kidoFor(holder, GearStatBonusService.getKidoPower(holder, variables));
		return OrderRules.offense(race, DamageScaling.kendoFor(holder), kido, DamageScaling.heiligFor(holder));
	}

	/** An open point around the site; falls back to a point above the centre if none is found. */
	public static Vec3 safeSpot(ServerLevel level, int x, int z, double spread, RandomSource random) {
		return safeSpot(level, x, z, spread, random, PERSON);
	}

	public static Vec3 safeSpot(ServerLevel level, int x, int z, double spread, RandomSource random, EntityDimensions size) {
		// Open flat ground first.
		for (int attempt = 0; attempt < SPOT_TRIES; attempt++) {
			// The search widens linearly from spread on the first try to three times spread on the
			// last. With spread 12, try 0 reaches 12 blocks and try 23 reaches 36, on a square
			// around the site.
			double reach = spread * (1d + 2d * attempt / (SPOT_TRIES - 1));
			int px = x + (int) Math.round((random.nextDouble() * 2d - 1d) * reach);
			int pz = z + (int) Math.round((random.nextDouble() * 2d - 1d) * reach);
			if (!SiteGround.openFlat(level, px, pz))
				continue;
			Vec3 foot = new Vec3(px + 0.5, SiteGround.top(level, px, pz), pz + 0.5);
			if (fits(level, size.makeBoundingBox(foot)))
				return foot;
		}
		// Then any loaded ground that is not fluid, leaves or air, not roofed, not over a room
		// and not off a city floor.
		for (int attempt = 0; attempt < SPOT_TRIES; attempt++) {
			double reach = spread * (1d + 2d * attempt / (SPOT_TRIES - 1));
			int px = x + (int) Math.round((random.nextDouble() * 2d - 1d) * reach);
			int pz = z + (int) Math.round((random.nextDouble() * 2d - 1d) * reach);
			if (!level.hasChunk(px >> 4, pz >> 4))
				continue;
			int y = SiteGround.top(level, px, pz);
			BlockState ground = level.getBlockState(new BlockPos(px, y - 1, pz));
			// Fluid, leaves and air are tested on the block under the feet.
			if (!ground.getFluidState().isEmpty() || ground.is(BlockTags.LEAVES) || ground.isAir()
					|| roofed(level, px, y, pz) || SiteGround.overRoom(level, px, y, pz)
					|| SiteGround.offCityFloor(level, px, y, pz))
				continue;
			Vec3 foot = new Vec3(px + 0.5, y, pz + 0.5);
			if (fits(level, size.makeBoundingBox(foot)))
				return foot;
		}
		// Last, climb above the centre until the body fits.
		int y = level.dimensionType().hasCeiling()
				? SiteGround.top(level, x, z)
				: Math.max(SiteGround.top(level, x, z), level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z));
		for (int up = 1; up <= SPOT_CLIMB; up++) {
			Vec3 foot = new Vec3(x + 0.5, y + up, z + 0.5);
			if (fits(level, size.makeBoundingBox(foot)))
				return foot;
		}
		// When nothing fits within SPOT_CLIMB blocks, the base spot above the centre is returned
		// without a fit check.
		return new Vec3(x + 0.5, y, z + 0.5);
	}

	/** Whether something overhead blocks the sky; never true in a dimension with a ceiling. */
	static boolean roofed(ServerLevel level, int x, int y, int z) {
		// A motion-blocking block at head height or above, leaves ignored, counts as a roof.
		return !level.dimensionType().hasCeiling()
				&& level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) > y + 1;
	}

	/** Whether a body of that size fits there: loaded, no collision, no liquid. */
	static boolean fits(ServerLevel level, AABB box) {
		// Every chunk the box spans must be loaded, not only the one under its centre.
		return level.hasChunksAt(Mth.floor(box.minX), Mth.floor(box.minZ), Mth.floor(box.maxX), Mth.floor(box.maxZ))
				&& level.noCollision(box) && !level.containsAnyLiquid(box);
	}

	private static boolean adopt(ServerLevel level, @Nullable HumanNpcEntity npc, String key, String role, long until) {
		if (npc == null)
			return false;
		tag(npc, key, role, until);
		// The NPC spawner may already have added the entity, so it is only added when the level
		// does not yet hold it. Tags are set first so they are saved with it.
		return level.getEntity(npc.getUUID()) != null || level.addFreshEntity(npc);
	}

	private static boolean mob(ServerLevel level, QuestDefinition quest, String id, int x, int z, double spread,
			RandomSource random, float yaw, String key, long until) {
		Entity entity = create(level, id);
		if (entity == null) {
			BleachcraftMod.LOGGER.warn("Order {}: cannot spawn '{}'", quest.id(), id);
			return false;
		}
		// The entity is first placed at the site centre so that finalizeSpawn reads the difficulty
		// there. Its final spot comes after.
		entity.snapTo(x + 0.5, SiteGround.top(level, x, z), z + 0.5, yaw, 0f);
		tag(entity, key, ROLE_TARGET, until);
		// Equipment and a fitting difficulty, from the game.
		if (entity instanceof Mob mob)
			try {
				mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()), EntitySpawnReason.EVENT, null);
			} catch (RuntimeException e) {
				// equipment is a bonus, not a need
			}
		// Placed last so the size read here is the one the finalize could change.
		Vec3 at = safeSpot(level, x, z, spread, random, entity.getDimensions(entity.getPose()));
		entity.snapTo(at.x, at.y, at.z, yaw, 0f);
		return level.addFreshEntity(entity);
	}

	/** An entity from an id: "hollow:tier/variant" through the hollow factory, else a registered entity type. */
	public static @Nullable Entity create(ServerLevel level, String id) {
		if (id.startsWith("hollow:")) {
			String[] parts = id.substring("hollow:".length()).split("/");
			try {
				ProceduralHollowEntity.HollowTier tier = ProceduralHollowEntity.HollowTier.valueOf(parts[0].toUpperCase(Locale.ROOT));
				ProceduralHollowEntity.HollowVariant variant = ProceduralHollowEntity.HollowVariant.valueOf(
						(parts.length > 1 ? parts[1] : "gillian").toUpperCase(Locale.ROOT));
				return HollowEncounterFactory.create(level, tier, variant);
			} catch (RuntimeException bad) {
				return null;
			}
		}
		Identifier key = Identifier.tryParse(id);
		if (key == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(key))
			return null;
		EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(key);
		return type == null ? null : type.create(level, EntitySpawnReason.EVENT);
	}

	static void tag(Entity entity, String key, String role, long until) {
		// The order key lives under a literal "bc_order_key" entry, apart from the TAG entity tag.
		// Every reader here looks up that same literal.
		entity.getPersistentData().putString("bc_order_key", key);
		entity.getPersistentData().putString(ROLE, role);
		entity.getPersistentData().putLong(UNTIL, until);
		entity.addTag(TAG);
		if (entity instanceof Mob mob)
			mob.setPersistenceRequired(); // these must not vanish mid-order
	}

	/**
	 * A sample or a clue: a glowing item display with an interaction hitbox beneath it. The
	 * display is what the eye reads; the interaction is what the hand clicks.
	 **/
	private static boolean node(ServerLevel level, Vec3 at, float yaw, String itemId, FactionIdentity.Faction faction,
			String key, long until) {
		Item item = QuestService.itemOf(itemId);
		// An unknown item id still makes a node, shown as an amethyst shard.
		ItemStack stack = new ItemStack(item == null ? Items.AMETHYST_SHARD : item);
		try {
			RegistryOps<Tag> ops = level.registryAccess().createSerializationContext(NbtOps.INSTANCE);
			CompoundTag look = new CompoundTag();
			look.put("item", ItemStack.CODEC.encodeStart(ops, stack).getOrThrow());
			look.putString("item_display", "ground");
			look.putString("billboard", "vertical");
			look.put("brightness", Brightness.CODEC.encodeStart(NbtOps.INSTANCE, Brightness.FULL_BRIGHT).getOrThrow());
			look.put("transformation", Transformation.CODEC.encodeStart(NbtOps.INSTANCE,
					new Transformation(new Vector3f(0f, 0f, 0f), new Quaternionf(),
							new Vector3f(1.6f, 1.6f, 1.6f), new Quaternionf())).getOrThrow());
			// Quincy nodes glow blue, every other faction's a pale cyan.
			look.putInt("glow_color_override", faction == FactionIdentity.Faction.QUINCY ? 0x40B6F4 : 0x9CF0FF);
			Entity display = EntityType.loadEntityRecursive(EntityTypes.ITEM_DISPLAY, look, level, EntitySpawnReason.EVENT,
					entity -> {
						// The display floats 0.55 above the hitbox's base.
						entity.snapTo(at.x, at.y + 0.55, at.z, yaw, 0f);
						return entity;
					});
			CompoundTag box = new CompoundTag();
			box.putFloat("width", 0.9f);
			box.putFloat("height", 1.2f);
			box.putBoolean("response", true); // the click answers the client
			Entity click = EntityType.loadEntityRecursive(EntityTypes.INTERACTION, box, level, EntitySpawnReason.EVENT,
					entity -> {
						entity.snapTo(at.x, at.y, at.z, yaw, 0f);
						return entity;
					});
			if (display == null || click == null)
				return false;
			display.setGlowingTag(true); // visible through walls
			tag(display, key, ROLE_DISPLAY, until);
			tag(click, key, ROLE_NODE, until);
			// The click remembers its display so removing the node can take both.
			click.getPersistentData().putString(NODE_DISPLAY, display.getUUID().toString());
			level.addFreshEntity(display);
			// The display's own add result is not checked; success is the click's.
			return level.addFreshEntity(click);
		} catch (RuntimeException failed) {
			BleachcraftMod.LOGGER.warn("Order {}: cannot place a node of '{}'", key, itemId, failed);
			return false;
		}
	}

	/**
	 * Replace, do not re-roll: each started order is topped up once per run, for the first
	 * living player found near its site.
	 **/
	static void refill(MinecraftServer server) {
		// Each order key is refilled once per call, for the first eligible player in list order.
		// Later players near the same site are skipped.
		Set<String> done = new HashSet<>();
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (!player.isAlive() || player.isSpectator() || !(player.level() instanceof ServerLevel level))
				continue;
			String here = level.dimension().identifier().toString();
			QuestLog log = QuestService.peek(player);
			for (String id : log.active()) {
				QuestLog.Progress progress = log.get(id);
				if (progress == null || !progress.isOrder() || done.contains(progress.orderKey()))
					continue;
				// Only sites whose event started are topped up. Either the persisted flag or this
				// run's set counts.
				if (!(progress.spawned() || SPAWNED.contains(progress.orderKey())))
					continue; // its site never started, so its things have not been made
				QuestDefinition quest = QuestRegistry.get(id);
				if (quest == null || quest.order() == null || !here.equals(progress.siteDimension()))
					continue;
				double dx = player.getX() - (progress.siteX() + 0.5);
				double dz = player.getZ() - (progress.siteZ() + 0.5);
				if (dx * dx + dz * dz > REFILL_AT * REFILL_AT
						|| !level.areEntitiesLoaded(ChunkPos.pack(progress.siteX() >> 4, progress.siteZ() >> 4)))
					continue;
				done.add(progress.orderKey());
				refill(level, quest, progress, player);
			}
		}
	}

	private static void refill(ServerLevel level, QuestDefinition quest, QuestLog.Progress progress,
			ServerPlayer holder) {
		// need is what is still owed. Every live tagged target counts as standing, kitted fighters
		// and humans included, so with need 5 and 3 standing, 2 are made.
		int need = QuestRules.orderNeed(quest, progress, ObjectiveType.KILL);
		// Only plain target mobs are refilled: no kitted fighters and no named (npc:) spawns.
		List<QuestDefinition.Spawn> mobs = new ArrayList<>();
		for (QuestDefinition.Spawn spawn : quest.order().spawns())
			if (spawn.role() == QuestDefinition.Spawn.Role.TARGET && spawn.kit() == null && !spawn.entity().startsWith("npc:"))
				mobs.add(spawn);
		if (need <= 0 || mobs.isEmpty())
			return;
		String key = progress.orderKey();
		// Only X and Z of this point are used, so the holder's height does not matter.
		Vec3 site = new Vec3(progress.siteX() + 0.5, holder.getY(), progress.siteZ() + 0.5);
		int standing = 0;
		for (Entity e : level.getEntities(EntityTypeTest.forClass(LivingEntity.class), c -> c.isAlive()
				&& c.entityTags().contains(TAG) && key.equals(c.getPersistentData().getStringOr("bc_order_key", ""))
				&& ROLE_TARGET.equals(c.getPersistentData().getStringOr(ROLE, ROLE_TARGET)))) {
			// A non-human target far from the site and out of fight range of the holder has strayed.
			double sx = e.getX() - site.x, sz = e.getZ() - site.z;
			// Human NPCs are never removed as strays. Only other targets are, and only when both
			// far from the site and out of fight range of the holder.
			if (!(e instanceof HumanNpcEntity) && sx * sx + sz * sz > STRAY * STRAY
					&& e.distanceTo(holder) > IN_FIGHT)
				e.discard();
			else {
				if (e instanceof Mob mob && (mob.getTarget() == null || !mob.getTarget().isAlive())
						&& mob.distanceTo(holder) < IN_FIGHT)
					mob.setTarget(holder);
				standing++;
			}
		}
		int missing = need - standing;
		if (missing <= 0)
			return;
		// Once targets are owed again, the key must not count as finished, or the new mobs would
		// be stale at once.
		FINISHED.remove(key); // an armed site's event is plainly not over
		RandomSource random = level.getRandom();
		double spread = Mth.clamp(quest.order().siteRadius(), MIN_SPREAD, MAX_SPREAD);
		double poolRoll = random.nextDouble();
		int made = 0;
		for (int i = 0; i < missing; i++) {
			// Spawns are used round robin: with two mob entries and 5 missing, the order is A, B,
			// A, B, A.
			QuestDefinition.Spawn spawn = mobs.get(i % mobs.size());
			if (mob(level, quest, StarterHollows.resolve(spawn.entity(), i, poolRoll),
					progress.siteX(), progress.siteZ(), spread, random, random.nextFloat() * 360f,
					key, progress.deadline()))
				made++;
		}
		BleachcraftMod.LOGGER.info("Order {} ({}): {} of {} owed targets stand again at its site for {}",
				quest.id(), key, made, missing, holder.getGameProfile().name());
	}

	/** A tagged death: a lost soul is reported, a target's death credits a kill. */
	static void onDeath(LivingEntity victim) {
		if (!(victim.level() instanceof ServerLevel level))
			return;
		// Entities without a key are not the order's. A missing role counts as a target, and souls
		// are reported lost instead of credited.
		String key = victim.getPersistentData().getStringOr("bc_order_key", "");
		if (key.isEmpty())
			return;
		String role = victim.getPersistentData().getStringOr(ROLE, ROLE_TARGET);
		if (role.equals(ROLE_SOUL)) {
			OrderService.soulLost(level.getServer(), key);
			return;
		}
		if (!role.equals(ROLE_TARGET))
			return;
		credit(level, victim, key, ObjectiveType.KILL);
	}

	/**
	 * A sparring target yielded without dying: its role is spent first, so it is credited once,
	 * and then the kill is credited.
	 **/
	static void onSparYield(HumanNpcEntity npc) {
		if (!(npc.level() instanceof ServerLevel level) || !npc.entityTags().contains(TAG))
			return;
		String key = npc.getPersistentData().getStringOr("bc_order_key", "");
		if (!key.isEmpty() && ROLE_TARGET.equals(npc.getPersistentData().getStringOr(ROLE, ""))) {
			// The role is spent before crediting. A later death of the same body is then no longer
			// a target in onDeath, so the kill is not credited twice.
			npc.getPersistentData().putString(ROLE, ROLE_SPENT);
			credit(level, npc, key, ObjectiveType.KILL);
		}
	}

	/** A summoned ally of an order's fighter joins the order as an extra. */
	static void passOn(HumanNpcEntity summoner, HumanNpcEntity ally) {
		if (!summoner.entityTags().contains(TAG))
			return;
		String key = summoner.getPersistentData().getStringOr("bc_order_key", "");
		if (key.isEmpty())
			return;
		// The ally takes the summoner's deadline. A summoner without one gives 0, which stale()
		// treats as having no deadline.
		tag(ally, key, ROLE_EXTRA, summoner.getPersistentData().getLongOr(UNTIL, 0L));
		ally.scaleForOrder(0f, summoner.hitScale()); // inherits the summoner's hit scale
	}

	/** A soul of this order was sent on: it leaves the order and scores the konso objective. */
	static void onKonso(HumanNpcEntity soul) {
		if (!(soul.level() instanceof ServerLevel level) || !soul.entityTags().contains(TAG))
			return;
		String key = soul.getPersistentData().getStringOr("bc_order_key", "");
		if (!key.isEmpty() && ROLE_SOUL.equals(soul.getPersistentData().getStringOr(ROLE, ""))) {
			// The tags are removed before crediting, so the soul's later death is not reported as
			// a lost soul.
			untag(soul);
			credit(level, soul, key, ObjectiveType.KONSO);
		}
	}

	/** Credit a click on a node. Returns true when it was ours, so others pass over it. */
	static boolean onNodeClicked(ServerPlayer player, Entity target) {
		if (!(target instanceof Interaction) || target.isRemoved() || !target.entityTags().contains(TAG)
				|| !(target.level() instanceof ServerLevel level))
			return false;
		String key = target.getPersistentData().getStringOr("bc_order_key", "");
		if (key.isEmpty() || !ROLE_NODE.equals(target.getPersistentData().getStringOr(ROLE, "")))
			return false;
		// The node is removed before crediting, so a second click sees it removed and falls
		// through.
		removeNode(level, target);
		level.sendParticles(ParticleTypes.END_ROD, target.getX(), target.getY() + 0.6, target.getZ(), 14, 0.25, 0.35, 0.25, 0.03);
		level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1f, 1.2f);
		credit(level, target, key, ObjectiveType.INTERACT);
		return true;
	}

	private static void removeNode(ServerLevel level, Entity click) {
		try {
			// A missing display id makes UUID.fromString throw. That is caught and the click is
			// still discarded.
			Entity display = level.getEntity(UUID.fromString(click.getPersistentData().getStringOr(NODE_DISPLAY, "")));
			if (display != null)
				display.discard();
		} catch (IllegalArgumentException ignored) {}
		click.discard();
	}

	private static void credit(ServerLevel level, Entity at, String key, ObjectiveType type) {
		Set<UUID> credited = new HashSet<>();
		// The 128-block reach is measured to the entity that died or was clicked, not to the site.
		for (ServerPlayer player : List.copyOf(level.players()))
			if (player.distanceTo(at) <= 128d && QuestService.creditOrder(player, key, type))
				credited.add(player.getUUID());
		// Kills are also credited to every holder of the order wherever they are; node
		// interactions and soul placements need the player near.
		if (type != ObjectiveType.KILL)
			return;
		for (ServerPlayer holder : OrderService.acceptedHolders(level.getServer(), key))
			if (!credited.contains(holder.getUUID()))
				QuestService.creditOrder(holder, key, type);
	}

	private static void untag(Entity entity) {
		entity.removeTag(TAG);
		entity.getPersistentData().remove("bc_order_key");
		entity.getPersistentData().remove(ROLE);
		entity.getPersistentData().remove(UNTIL);
	}

	/** Positively our dead weight: tagged, and the deal is over. The only thing the clean-up will touch. */
	static boolean stale(Entity entity, Level level) {
		if (!entity.entityTags().contains(TAG))
			return false;
		String key = entity.getPersistentData().getStringOr("bc_order_key", "");
		// A tagged entity with no key is stale at once, as is anything whose order is recorded as
		// finished.
		if (key.isEmpty() || FINISHED.contains(key))
			return true;
		// A spent spar body is always stale.
		if (ROLE_SPENT.equals(entity.getPersistentData().getStringOr(ROLE, "")))
			return true;
		long until = entity.getPersistentData().getLongOr(UNTIL, 0L);
		// A deadline of 0 never goes stale by time. With deadline 24000, the entity is stale after
		// game time 25200.
		return until > 0L && level.getGameTime() > until + STALE_GRACE;
	}

	/** An order has ended, whatever the reason. One bounded sweep over its site. */
	static void clear(MinecraftServer server, QuestLog.Progress progress, boolean finished) {
		String key = progress.orderKey();
		if (key.isEmpty())
			return;
		SPAWNED.remove(key);
		PENDING.remove(key);
		// Orders that end without finishing are not recorded. Their leftovers go stale only
		// through their deadline.
		if (finished) {
			// Removing and adding moves the key to the end of the insertion order. Only one key is
			// added per call, so evicting the single oldest keeps the size at FINISHED_CAP.
			FINISHED.remove(key); // re-added so the most recent stays longest
			FINISHED.add(key);
			if (FINISHED.size() > FINISHED_CAP) {
				Iterator<String> oldest = FINISHED.iterator();
				oldest.next();
				oldest.remove();
			}
		}
		ServerLevel level = level(server, progress.siteDimension());
		if (level == null)
			return;
		// The sweep box spans about 96 blocks each way around the site and 320 up and down from
		// sea level. Only loaded entities are reached; anything beyond is left to stale().
		BlockPos at = new BlockPos(progress.siteX(), level.getSeaLevel(), progress.siteZ());
		// Spent spar bodies are left to stale().
		for (Entity entity : level.getEntities((Entity) null, new AABB(at).inflate(96d, 320d, 96d),
				e -> e.entityTags().contains(TAG) && key.equals(e.getPersistentData().getStringOr("bc_order_key", ""))
						&& !ROLE_SPENT.equals(e.getPersistentData().getStringOr(ROLE, ""))))
			entity.discard();
	}

	/** A player gone for good takes their arming with them. */
	static void forget(UUID player) {
		disarm(player);
	}

	/** A chain moved to its next stop: its site may spawn again when it is next reached. */
	static void nextStop(String key) {
		// Clearing both lets the next stop's site be queued and spawned afresh.
		SPAWNED.remove(key);
		PENDING.remove(key);
	}

	static void reset() {
		// All of this state lives only for one run of the server. After a restart, the persisted
		// spawned flag is what keeps sites from spawning again.
		BY_CHUNK.clear();
		CHUNKS_OF.clear();
		PENDING.clear();
		SPAWNED.clear();
		FINISHED.clear();
	}
}
