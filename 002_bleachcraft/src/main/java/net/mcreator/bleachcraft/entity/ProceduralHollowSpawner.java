/*
 * Spawns ambient hollows around eligible players in Hueco Mundo on a server tick schedule, and
 * between spawn ticks brings a single hollow toward players who have gone a while without a fight.
 * onLevelTick picks one mode per player (Adjuchas hunt pressure first, then Vasto, then beast),
 * and that mode sets the spawn chance, the nearby and wide caps and the species table.
 * trySpawnNearPlayer and bringOne pass a SpawnChoice to place, which creates one mob and retries
 * positions from findSpawnPosition against the density caps and canPlace. Per-player quiet timers,
 * brought mobs and busy start times live in three static maps keyed by player UUID, and forget
 * clears all three together.
 */
package net.mcreator.bleachcraft.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachServerConfig;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionService;
import net.mcreator.bleachcraft.entity.hollow.AcidwireEntity;
import net.mcreator.bleachcraft.entity.hollow.FishboneDEntity;
import net.mcreator.bleachcraft.entity.hollow.FishboneDTuning;
import net.mcreator.bleachcraft.entity.hollow.HollowEncounterFactory;
import net.mcreator.bleachcraft.entity.hollow.spider.SpiderHollowEntity;
import net.mcreator.bleachcraft.entity.hollow.spider.SpiderSpawnRules;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.story.arcs.seat.Tournament;
import net.mcreator.bleachcraft.story.arrancar.ArrancarHordes;
import net.mcreator.bleachcraft.story.hollow.AizenTrial;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.inner.HoloWalls;
import net.mcreator.bleachcraft.world.lasnoches.LasNochesHollowZone;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.event.entity.living.MobDespawnEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Static-only holder; the private constructor blocks instances. The entry points are the two event
 * handlers plus hasSharedOrdinarySpawnCapacity and forget.
 */
public final class ProceduralHollowSpawner {
	/**
	 * Persistent-data flag set on every mob this class adds; onMobDespawn reads it to keep
	 * targeting ambient hollows from despawning.
	 */
	public static final String AMBIENT_HUECO_HOLLOW_KEY = "bc_ambient_hueco_hollow";

	/**
	 * Floors for the spawn chance under Adjuchas hunt pressure, by phase; Math.max keeps a higher
	 * configured chance. Phase 3 and above share the late value.
	 */
	private static final float ADJUCHAS_PRESSURE_PHASE_ONE_CHANCE = 0.22F;
	private static final float ADJUCHAS_PRESSURE_PHASE_TWO_CHANCE = 0.26F;
	private static final float ADJUCHAS_PRESSURE_LATE_CHANCE = 0.30F;
	/**
	 * Vasto mode raises the chance, the caps and the attempt count over ordinary mode, and cuts
	 * quiet breaks to 60 percent.
	 */
	private static final float VASTO_PRESSURE_CHANCE = 0.48F;
	private static final int VASTO_PRESSURE_NEARBY_CAP = 7;
	private static final int VASTO_PRESSURE_WIDE_CAP_PER_PLAYER = 9;
	private static final double VASTO_QUIET_BREAK_SCALE = 0.6;
	/**
	 * Beast mode floors the chance and caps at these values but keeps the ordinary attempt count
	 * and the ordinary species table.
	 */
	private static final float BEAST_PRESSURE_CHANCE = 0.45F;
	private static final int BEAST_PRESSURE_NEARBY_CAP = 6;
	private static final int BEAST_PRESSURE_WIDE_CAP_PER_PLAYER = 8;
	private static final double BEAST_QUIET_BREAK_SCALE = 0.6;
	/**
	 * Position tries per spawn roll; hunt pressure and Vasto mode use the larger count.
	 */
	private static final int ATTEMPTS_PER_PLAYER = 6;
	private static final int ADJUCHAS_PRESSURE_ATTEMPTS_PER_PLAYER = 8;
	/**
	 * Ordinary spawns land 28 to 72 blocks from the player horizontally, with no vertical limit.
	 */
	private static final int MIN_SPAWN_RADIUS = 28;
	private static final int MAX_SPAWN_RADIUS = 72;
	/**
	 * Half-widths of the boxes for the per-player nearby and wide caps; hollowBox stretches each
	 * to at least 64 blocks vertically.
	 */
	private static final int NEARBY_RADIUS = 96;
	private static final int ADJUCHAS_PRESSURE_PHASE_ONE_NEARBY_CAP = 4;
	private static final int ADJUCHAS_PRESSURE_PHASE_TWO_NEARBY_CAP = 4;
	private static final int ADJUCHAS_PRESSURE_LATE_NEARBY_CAP = 5;
	private static final int WIDE_RADIUS = 256;
	private static final int ADJUCHAS_PRESSURE_WIDE_CAP_PER_PLAYER = 6;
	/**
	 * Density limits checked at the spawn position: at most 2 hollows per chunk column, 2 within
	 * 36 blocks (skipped for brought hollows), 3 elites within 144 and 1 Menos within 192.
	 * Reaching the count blocks the spawn.
	 */
	private static final int CHUNK_CAP = 2;
	private static final int CLUSTER_RADIUS = 36;
	private static final int CLUSTER_CAP = 2;
	private static final int ELITE_RADIUS = 144;
	private static final int ELITE_CAP = 3;
	private static final int MENOS_RADIUS = 192;
	private static final int MENOS_CAP = 1;
	/**
	 * Quiet checks run once per 20 ticks per player, offset by entity id so players are spread
	 * across ticks.
	 */
	private static final int QUIET_CHECK = 20;
	/**
	 * A player counts as near hollows within 20 blocks horizontally and 12 vertically of their
	 * bounding box that are also within 20 blocks in straight-line distance.
	 */
	private static final int BUSY_RADIUS = 20;
	private static final int BUSY_DY = 12;
	/**
	 * Brought hollows spawn 20 to 34 blocks away, within 12 blocks of the player's height, with no
	 * player within 18 blocks, over 14 tries. A player who moved at least 1.5 blocks since the
	 * last check gets the spawn within 60 degrees either side of their direction of travel.
	 */
	private static final int CLOSE_MIN = 20;
	private static final int CLOSE_MAX = 34;
	private static final double MOVING = 1.5D;
	private static final double AHEAD = Math.PI / 3.0D;
	private static final int CLOSE_DY = 12;
	private static final int CLOSE_PLAYER_CLEARANCE = 18;
	private static final int CLOSE_ATTEMPTS = 14;
	/**
	 * Per-player quiet state: until is the game time the break ends, seen is the time of the last
	 * check, and x and z are the position at that check, used for the travel heading.
	 */
	private record Quiet(long until, long seen, double x, double z) {}
	private static final Map<UUID, Quiet> QUIET = new ConcurrentHashMap<>();
	/**
	 * Last hollow brought to each player and when; headOn keeps steering it for up to HEAD_FOR
	 * ticks.
	 */
	private record Brought(UUID mob, long at) {}
	private static final Map<UUID, Brought> BROUGHT = new ConcurrentHashMap<>();
	/**
	 * HEAD_FOR is the ticks of steering; STALL is the ticks spent near hollows without damage
	 * after which the player no longer counts as fighting; FIGHT_GAP is the ticks since the player
	 * last dealt or took mob damage that still count as fighting.
	 */
	private static final long HEAD_FOR = 400L;
	private static final long STALL = 300L;
	private static final int FIGHT_GAP = 200;
	/**
	 * Game time at which the player was first seen near hollows in the current stretch; removed as
	 * soon as none are near.
	 */
	private static final Map<UUID, Long> BUSY_SINCE = new ConcurrentHashMap<>();
	/**
	 * Steering stops once the brought hollow is farther than this from the player.
	 */
	private static final double LEAVE = 64.0D;

	/**
	 * Biome tags: every spawn needs the habitat tag, and most Menos rolls also check the second
	 * tag.
	 */
	private static final TagKey<Biome> HOLLOW_HABITAT = TagKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath("bleachcraft", "hueco/hollow_habitat"));
	private static final TagKey<Biome> MENOS_HABITAT = TagKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath("bleachcraft", "hueco/menos_habitat"));

	private ProceduralHollowSpawner() {}

	/**
	 * The guards run in order: server side, Hueco Mundo only, config switch, Acidwire population
	 * switch, at least one player. On ticks that are not multiples of the configured interval
	 * (floored at 1 to avoid modulo by zero), only the staggered quiet checks run. Players in Las
	 * Noches have their state dropped by restInLasNoches and are skipped.
	 */
	public static void onLevelTick(LevelTickEvent.Post event) {
		if (!(event.getLevel() instanceof ServerLevel level)) return;
		if (!BleachDimensions.HUECO_MUNDO.equals(level.dimension())) return;
		if (!BleachServerConfig.hollowSpawnsEnabled(level.dimension())) return;
		if (!AcidwireSpawnRules.populationEnabled(level)) return;
		if (level.players().isEmpty()) return;
		long now = level.getGameTime();
		boolean checkSpawn = now % Math.max(1, BleachServerConfig.ambientHollows(true).interval()) == 0L;
		if (!checkSpawn) {
			for (ServerPlayer player : level.players()) {
				if ((now + player.getId()) % QUIET_CHECK == 0L && !restInLasNoches(player) && isSpawnEligiblePlayer(player)) checkQuiet(level, player, now);
			}
			return;
		}
		// Eligible players are counted first because the wide caps scale with that count; a tick
		// with none does nothing more.
		int activePlayers = 0;
		for (ServerPlayer player : level.players()) if (isSpawnEligiblePlayer(player)) activePlayers++;
		if (activePlayers <= 0) return;
		for (ServerPlayer player : level.players()) {
			// Ineligible players still get a staggered Las Noches check so their stored state is
			// cleared.
			if (!isSpawnEligiblePlayer(player)) {
				if ((now + player.getId()) % QUIET_CHECK == 0L) restInLasNoches(player);
				continue;
			}
			// The modes are exclusive, in priority order: hunt pressure, then Vasto, then beast.
			// Hunt phase stays 0 outside hunt pressure, which selects the ordinary caps and
			// tables.
			boolean huntPressure = AdjuchasEvolutionService.isAmbientHuntPressureActive(player);
			int huntPhase = huntPressure ? AdjuchasEvolutionService.getActiveHuntPhase(player) : 0;
			boolean vasto = !huntPressure && vastoPressure(player);
			boolean beast = !huntPressure && !vasto && beastPressure(player);
			int nearbyCap = vasto ? getVastoNearbyCap() : beast ? getBeastNearbyCap() : getNearbyCap(huntPhase);
			int wideCap = vasto ? getVastoWideCap(activePlayers) : beast ? getBeastWideCap(activePlayers) : getWideCap(activePlayers, huntPhase);
			if ((now + player.getId()) % QUIET_CHECK == 0L) checkQuiet(level, player, now);
			// The roll passes when nextFloat is at or below the mode's chance; a chance of 0.22
			// lets about 22 of 100 rolls go on.
			if (level.getRandom().nextFloat() > (vasto ? getVastoSpawnChance() : beast ? getBeastSpawnChance() : getSpawnChance(huntPhase))) continue;
			BlockPos center = player.blockPosition();
			// One 256-block query feeds both caps, and the nearby count takes only the entries
			// whose boxes meet the 96-block box. Reaching either cap skips this player.
			List<Entity> wideHollows = collectAllHollows(level, center, WIDE_RADIUS);
			if (countIntersecting(wideHollows, hollowBox(center, NEARBY_RADIUS)) >= nearbyCap) continue;
			if (wideHollows.size() >= wideCap) continue;
			trySpawnNearPlayer(level, player, huntPressure, huntPhase, vasto);
		}
	}

	/**
	 * Vasto mode applies whenever the Vasto evolution is visible for the player.
	 */
	private static boolean vastoPressure(ServerPlayer player) {
		return VastoEvolutionService.isEvolutionVisible(player);
	}

	/**
	 * The config chance is scaled by 1.4 and floored at 0.48: config 0.2 gives max(0.28, 0.48) =
	 * 0.48, and config 0.4 gives 0.56.
	 */
	private static float getVastoSpawnChance() {
		float base = (float) BleachServerConfig.ambientHollows(true).chance();
		return Math.max(base * 1.4F, VASTO_PRESSURE_CHANCE);
	}

	/**
	 * Configured nearby cap plus 2, floored at 7.
	 */
	private static int getVastoNearbyCap() {
		return Math.max(BleachServerConfig.ambientHollows(true).nearbyCap() + 2, VASTO_PRESSURE_NEARBY_CAP);
	}

	/**
	 * The per-player share is the configured value plus 2, floored at 9. The result is the
	 * players' share (at least the nearby cap), bounded by the larger of wideMax and one share.
	 * With widePerPlayer 4, wideMax 12, nearbyCap 3 and two players: perPlayer 9, nearby 7,
	 * min(max(12, 9), max(7, 18)) = 12.
	 */
	private static int getVastoWideCap(int activePlayers) {
		BleachServerConfig.AmbientHollows config = BleachServerConfig.ambientHollows(true);
		int perPlayer = Math.max(config.widePerPlayer() + 2, VASTO_PRESSURE_WIDE_CAP_PER_PLAYER);
		return Math.min(Math.max(config.wideMax(), perPlayer), Math.max(getVastoNearbyCap(), activePlayers * perPlayer));
	}

	private static boolean beastPressure(ServerPlayer player) {
		return BeastEvolutionService.isAmbientHuntPressureActive(player);
	}

	/**
	 * The beast chance is the configured chance floored at 0.45, with no scaling.
	 */
	private static float getBeastSpawnChance() {
		return Math.max((float) BleachServerConfig.ambientHollows(true).chance(), BEAST_PRESSURE_CHANCE);
	}

	private static int getBeastNearbyCap() {
		return Math.max(BleachServerConfig.ambientHollows(true).nearbyCap(), BEAST_PRESSURE_NEARBY_CAP);
	}

	/**
	 * Same shape as getVastoWideCap, with the per-player value floored at 8 and no +2.
	 */
	private static int getBeastWideCap(int activePlayers) {
		BleachServerConfig.AmbientHollows config = BleachServerConfig.ambientHollows(true);
		int perPlayer = Math.max(config.widePerPlayer(), BEAST_PRESSURE_WIDE_CAP_PER_PLAYER);
		return Math.min(Math.max(config.wideMax(), perPlayer), Math.max(getBeastNearbyCap(), activePlayers * perPlayer));
	}

	/**
	 * Eligible means alive, not creative or spectator, and outside Las Noches, the Aizen trial and
	 * Arrancar horde quieting; null counts as ineligible.
	 */
	private static boolean isSpawnEligiblePlayer(ServerPlayer player) {
		return player != null && player.isAlive() && !player.isCreative() && !player.isSpectator()
				&& !LasNochesHollowZone.holds(player) && !AizenTrial.engaged(player)
				&& !ArrancarHordes.quietsAmbient(player);
	}

	/**
	 * Returns true and drops all three kinds of stored state when the player is inside the Las
	 * Noches zone; false leaves the state untouched.
	 */
	private static boolean restInLasNoches(ServerPlayer player) {
		if (!LasNochesHollowZone.holds(player)) return false;
		forget(player.getUUID());
		return true;
	}

	/**
	 * Phase 0 returns the configured chance; phase 1, phase 2 and phase 3 or later raise it to
	 * their own floors.
	 */
	private static float getSpawnChance(int huntPhase) {
		if (huntPhase <= 0) return (float) BleachServerConfig.ambientHollows(true).chance();
		float base = (float) BleachServerConfig.ambientHollows(true).chance();
		if (huntPhase == 1) return Math.max(base, ADJUCHAS_PRESSURE_PHASE_ONE_CHANCE);
		if (huntPhase == 2) return Math.max(base, ADJUCHAS_PRESSURE_PHASE_TWO_CHANCE);
		return Math.max(base, ADJUCHAS_PRESSURE_LATE_CHANCE);
	}

	/**
	 * Same phase rule as getSpawnChance, applied to the nearby-cap floors 4, 4 and 5.
	 */
	private static int getNearbyCap(int huntPhase) {
		if (huntPhase <= 0) return BleachServerConfig.ambientHollows(true).nearbyCap();
		int base = BleachServerConfig.ambientHollows(true).nearbyCap();
		if (huntPhase == 1) return Math.max(base, ADJUCHAS_PRESSURE_PHASE_ONE_NEARBY_CAP);
		if (huntPhase == 2) return Math.max(base, ADJUCHAS_PRESSURE_PHASE_TWO_NEARBY_CAP);
		return Math.max(base, ADJUCHAS_PRESSURE_LATE_NEARBY_CAP);
	}

	/**
	 * The wide cap is the players' share, at least the nearby cap, bounded by wideMax. With
	 * wideMax 12, widePerPlayer 4, nearbyCap 3 and phase 0, one player gives 4 and four players
	 * give 12. In hunt phases the per-player share is at least 6.
	 */
	private static int getWideCap(int activePlayers, int huntPhase) {
		BleachServerConfig.AmbientHollows config = BleachServerConfig.ambientHollows(true);
		int perPlayerCap = huntPhase > 0 ? Math.max(ADJUCHAS_PRESSURE_WIDE_CAP_PER_PLAYER, config.widePerPlayer()) : config.widePerPlayer();
		return Math.min(config.wideMax(), Math.max(getNearbyCap(huntPhase), activePlayers * perPlayerCap));
	}

	/**
	 * Beast mode reaches here with huntPressure false, so it draws from the ordinary table. If the
	 * chosen hollow finds no spot, three more tries are made with a Demi Mindless.
	 */
	private static void trySpawnNearPlayer(ServerLevel level, ServerPlayer player, boolean huntPressure, int huntPhase, boolean vasto) {
		SpawnChoice choice = vasto ? chooseVastoSpawn(level.getRandom()) : chooseSpawn(player, level.getRandom(), huntPressure, huntPhase);
		int attempts = huntPressure || vasto ? ADJUCHAS_PRESSURE_ATTEMPTS_PER_PLAYER : ATTEMPTS_PER_PLAYER;
		if (place(level, player, choice, attempts, MIN_SPAWN_RADIUS, MAX_SPAWN_RADIUS, -1, 24, false) != null) return;
		if (choice != SpawnChoice.DEMI_MINDLESS) place(level, player, SpawnChoice.DEMI_MINDLESS, 3, MIN_SPAWN_RADIUS, MAX_SPAWN_RADIUS, -1, 24, false);
	}

	/**
	 * Default overload: cluster cap on, no travel heading.
	 */
	private static Mob place(ServerLevel level, ServerPlayer player, SpawnChoice choice, int attempts, int minRadius, int maxRadius, int maxDy, int playerClearance, boolean sightFirst) {
		return place(level, player, choice, attempts, minRadius, maxRadius, maxDy, playerClearance, sightFirst, true, Double.NaN);
	}

	/**
	 * One mob is created per call and moved from spot to spot; it enters the world only through a
	 * successful addFreshEntity. With sightFirst, the first half of the attempts (integer
	 * division, so 14 gives 7) also need a clear line to the player's eyes. Each try runs, in
	 * order: position search, density caps, arena exclusion within 4 blocks, canPlace, then sight.
	 * canPlace comes just before the sight test because it moves the mob onto the spot that the
	 * eye ray starts from.
	 */
	private static Mob place(ServerLevel level, ServerPlayer player, SpawnChoice choice, int attempts, int minRadius, int maxRadius, int maxDy, int playerClearance, boolean sightFirst, boolean clusterCap, double heading) {
		Mob hollow = createHollow(level, choice);
		if (hollow == null) return null;
		for (int attempt = 0; attempt < attempts; attempt++) {
			boolean sight = sightFirst && attempt < attempts / 2;
			BlockPos spawnPos = findSpawnPosition(level, player, choice, hollow, minRadius, maxRadius, maxDy, playerClearance, heading);
			if (spawnPos == null) continue;
			if (!passesDensityCaps(level, spawnPos, choice, clusterCap)) continue;
			if (HoloWalls.inArena(level, spawnPos.getX() + 0.5D, spawnPos.getZ() + 0.5D, 4.0D)) continue;
			if (!canPlace(level, hollow, spawnPos)) continue;
			if (sight && !seesPlayer(level, hollow, player)) continue;
			// Health is reset to the maximum before the mob enters the world, and the flag marks
			// it for onMobDespawn.
			hollow.setHealth(hollow.getMaxHealth());
			hollow.getPersistentData().putBoolean(AMBIENT_HUECO_HOLLOW_KEY, true);
			if (level.addFreshEntity(hollow)) return hollow;
		}
		return null;
	}

	/**
	 * Casts a ray from the hollow's eyes to the player's eyes against block collision shapes,
	 * ignoring fluids; MISS means nothing blocked it.
	 */
	private static boolean seesPlayer(ServerLevel level, Mob hollow, ServerPlayer player) {
		var hit = level.clip(new ClipContext(hollow.getEyePosition(), player.getEyePosition(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, hollow));
		return hit.getType() == HitResult.Type.MISS;
	}

	// After a quiet break without fighting, brings one hollow toward the player, ahead of them when moving.
	private static void checkQuiet(ServerLevel level, ServerPlayer player, long now) {
		// breakTicks holds the minimum and maximum break length; a maximum of 0 or less turns the
		// feature off.
		int[] breakTicks = BleachServerConfig.huecoQuietBreakTicks();
		UUID id = player.getUUID();
		// Steering of an earlier brought hollow happens before any early return, so it continues
		// on every check.
		headOn(level, player, now);
		// Fighting, a tournament bout or the Aizen trial resets the timer, so a full break must
		// pass after they end.
		if (breakTicks[1] <= 0 || fighting(level, player, now) || Tournament.inBout(player) || AizenTrial.engaged(player)) {
			QUIET.remove(id);
			return;
		}
		Quiet prev = QUIET.get(id);
		double px = player.getX(), pz = player.getZ();
		// A missing record, a gap of more than 60 ticks since the last check (checks normally come
		// every 20) or a clock that ran backward starts a fresh break from now.
		if (prev == null || now - prev.seen() > 60L || now < prev.seen()) {
			QUIET.put(id, new Quiet(now + quietBreak(level, player, breakTicks), now, px, pz));
			return;
		}
		// While the break is still running, its end is kept and the time and position are
		// refreshed, so the next heading spans one check interval.
		if (now < prev.until()) {
			QUIET.put(id, new Quiet(prev.until(), now, px, pz));
			return;
		}
		// The heading comes from the move since the last check: dx 2, dz 0 gives 4 ≥ 2.25 and
		// angle 0 (toward +x), while a 1-block step gives NaN, meaning any direction.
		double dx = px - prev.x(), dz = pz - prev.z();
		double heading = dx * dx + dz * dz >= MOVING * MOVING ? Math.atan2(dz, dx) : Double.NaN;
		Mob brought = bringOne(level, player, heading);
		if (brought != null) { BROUGHT.put(id, new Brought(brought.getUUID(), now)); }
		// On success a new break starts; on failure until is set to now, so the next check tries
		// again.
		QUIET.put(id, new Quiet(brought != null ? now + quietBreak(level, player, breakTicks) : now, now, px, pz));
	}

	/**
	 * The break length comes from breakLength and is cut to 60 percent in Vasto or beast mode, so
	 * 1000 ticks become 600. Vasto is checked first, and hunt pressure is not considered here.
	 */
	private static long quietBreak(ServerLevel level, ServerPlayer player, int[] breakTicks) {
		long ticks = breakLength(level.getRandom(), breakTicks);
		if (vastoPressure(player)) return Math.round(ticks * VASTO_QUIET_BREAK_SCALE);
		return beastPressure(player) ? Math.round(ticks * BEAST_QUIET_BREAK_SCALE) : ticks;
	}

	/**
	 * Drops the record if the mob is gone, dead, already has a target, is older than 400 ticks, is
	 * over 64 blocks away or is inside Las Noches, or if the clock went backward. Otherwise,
	 * beyond 10 blocks the mob is sent walking to the player's current spot, and within 10 it is
	 * left alone.
	 */
	private static void headOn(ServerLevel level, ServerPlayer player, long now) {
		Brought b = BROUGHT.get(player.getUUID());
		if (b == null) return;
		Entity entity = level.getEntity(b.mob());
		if (!(entity instanceof Mob m) || !m.isAlive() || m.getTarget() != null
				|| now - b.at() > HEAD_FOR || now < b.at()
				|| m.distanceTo(player) > LEAVE || LasNochesHollowZone.inside(m)) {
			BROUGHT.remove(player.getUUID());
			return;
		}
		if (m.distanceTo(player) > 10.0D) m.getNavigation().moveTo(player.getX(), player.getY(), player.getZ(), 1.0D);
	}

	/**
	 * Returns a uniform integer from t[0] to t[1] inclusive, so {600, 1200} gives 600 to 1200; if
	 * the maximum is not above the minimum, the result is exactly t[0].
	 */
	private static long breakLength(RandomSource r, int[] t) {
		return t[0] + (t[1] > t[0] ? r.nextInt(t[1] - t[0] + 1) : 0);
	}

	/**
	 * With no hollow or targeting mob near, the busy start is cleared and the result is false.
	 * When some are near, mob damage dealt or taken within 200 ticks counts as fighting; otherwise
	 * fighting lasts 300 ticks from the busy start, so after idling that long beside hollows the
	 * quiet timer resumes. The damage timestamps are compared against tickCount.
	 */
	private static boolean fighting(ServerLevel level, ServerPlayer player, long now) {
		UUID id = player.getUUID();
		if (!near(level, player)) { BUSY_SINCE.remove(id); return false; }
		long since = BUSY_SINCE.computeIfAbsent(id, k -> now);
		if (player.tickCount - player.getLastHurtByMobTimestamp() < FIGHT_GAP || player.tickCount - player.getLastHurtMobTimestamp() < FIGHT_GAP) return true;
		return now - since < STALL || now < since;
	}

	/**
	 * Hollows are gathered with the looser hollowBox, then filtered to the tight box and a
	 * 20-block distance (squared, 400). Any other living mob targeting this player within the same
	 * bounds also counts.
	 */
	private static boolean near(ServerLevel level, ServerPlayer player) {
		AABB close = player.getBoundingBox().inflate(BUSY_RADIUS, BUSY_DY, BUSY_RADIUS);
		double far = (double) BUSY_RADIUS * BUSY_RADIUS;
		for (Entity e : collectAllHollows(level, player.blockPosition(), BUSY_RADIUS)) {
			if (e.getBoundingBox().intersects(close) && e.distanceToSqr(player) <= far) return true;
		}
		return !level.getEntitiesOfClass(Mob.class, close, m -> m.isAlive() && m.getTarget() == player && m.distanceToSqr(player) <= far).isEmpty();
	}

	/**
	 * Uses the same mode choice as onLevelTick, but the caps are computed for one player and the
	 * test is at most rather than below, so counts equal to a cap still allow a spawn.
	 */
	private static Mob bringOne(ServerLevel level, ServerPlayer player, double heading) {
		boolean huntPressure = AdjuchasEvolutionService.isAmbientHuntPressureActive(player);
		int huntPhase = huntPressure ? AdjuchasEvolutionService.getActiveHuntPhase(player) : 0;
		boolean vasto = !huntPressure && vastoPressure(player);
		boolean beast = !huntPressure && !vasto && beastPressure(player);
		BlockPos center = player.blockPosition();
		List<Entity> wide = collectAllHollows(level, center, WIDE_RADIUS);
		AABB nearBox = hollowBox(center, NEARBY_RADIUS);
		Mob hollow = null;
		int nearbyCap = vasto ? getVastoNearbyCap() : beast ? getBeastNearbyCap() : getNearbyCap(huntPhase);
		int wideCap = vasto ? getVastoWideCap(1) : beast ? getBeastWideCap(1) : getWideCap(1, huntPhase);
		if (countIntersecting(wide, nearBox) <= nearbyCap && wide.size() <= wideCap) {
			SpawnChoice choice = vasto ? chooseVastoSpawn(level.getRandom()) : chooseSpawn(player, level.getRandom(), huntPressure, huntPhase);
			// Close placement runs with no cluster cap, needs sight on the first 7 of 14 tries and
			// is biased by the heading. The fallbacks then try Demi Mindless and Scorpion, 7 tries
			// each with no sight or heading, skipping the species already tried.
			hollow = place(level, player, choice, CLOSE_ATTEMPTS, CLOSE_MIN, CLOSE_MAX, CLOSE_DY, CLOSE_PLAYER_CLEARANCE, true, false, heading);
			for (SpawnChoice fb : new SpawnChoice[] {SpawnChoice.DEMI_MINDLESS, SpawnChoice.SCORPION}) {
				if (hollow == null && fb != choice) hollow = place(level, player, fb, 7, CLOSE_MIN, CLOSE_MAX, CLOSE_DY, CLOSE_PLAYER_CLEARANCE, false, false, Double.NaN);
			}
		}
		// The new hollow starts walking to the player at once, and headOn later renews the order.
		if (hollow != null) hollow.getNavigation().moveTo(player.getX(), player.getY(), player.getZ(), 1.0D);
		return hollow;
	}

	/**
	 * Keeps ambient hollows in Hueco Mundo from despawning while they target a player; other mobs
	 * and untargeted hollows keep the default result.
	 */
	public static void onMobDespawn(MobDespawnEvent event) {
		Mob mob = event.getEntity();
		if (!mob.getPersistentData().getBooleanOr(AMBIENT_HUECO_HOLLOW_KEY, false)) return;
		if (!(mob.level() instanceof ServerLevel level) || !BleachDimensions.HUECO_MUNDO.equals(level.dimension())) return;
		if (!(mob.getTarget() instanceof ServerPlayer)) return;
		event.setResult(MobDespawnEvent.Result.DENY);
	}
	/**
	 * Under hunt pressure, 68 percent of rolls try a species the player's evolution still needs;
	 * if none is needed, the ambient table for the hunt phase is used.
	 */
	private static SpawnChoice chooseSpawn(ServerPlayer player, RandomSource random, boolean huntPressure, int huntPhase) {
		if (huntPressure && random.nextFloat() < 0.68F) {
			SpawnChoice huntChoice = chooseAdjuchasEvolutionTarget(player, random, huntPhase);
			if (huntChoice != null) return huntChoice;
		}
		return chooseAmbientSpawn(random, huntPhase);
	}
	/**
	 * Vasto mode uses the phase 3 table.
	 */
	private static SpawnChoice chooseVastoSpawn(RandomSource random) {
		return chooseAmbientSpawn(random, 3);
	}

	/**
	 * Hunt phases use tables whose weights sum to 100, with VASTO at weight 0 so it is never
	 * picked. A Tentacles or Horned pick is redrawn among all three Adjuchas; phase 1, for
	 * example, gives 12 percent Adjuchas, 4 percent each.
	 */
	private static SpawnChoice chooseAmbientSpawn(RandomSource random, int huntPhase) {
		if (huntPhase > 0) return anyAdjuchas(random, switch (huntPhase) {
			case 1 -> chooseWeighted(random, SpawnChoice.DEMI_MINDLESS, 46, SpawnChoice.SCORPION, 22, SpawnChoice.CYCLOPS, 16, SpawnChoice.ADJUCHA_TENTACLES, 6, SpawnChoice.ADJUCHA_HORNED, 6, SpawnChoice.MENOS, 4, SpawnChoice.VASTO, 0);
			case 2 -> chooseWeighted(random, SpawnChoice.DEMI_MINDLESS, 28, SpawnChoice.SCORPION, 18, SpawnChoice.CYCLOPS, 14, SpawnChoice.ADJUCHA_TENTACLES, 10, SpawnChoice.ADJUCHA_HORNED, 10, SpawnChoice.MENOS, 20, SpawnChoice.VASTO, 0);
			case 3 -> chooseWeighted(random, SpawnChoice.DEMI_MINDLESS, 20, SpawnChoice.SCORPION, 14, SpawnChoice.CYCLOPS, 12, SpawnChoice.ADJUCHA_TENTACLES, 20, SpawnChoice.ADJUCHA_HORNED, 20, SpawnChoice.MENOS, 14, SpawnChoice.VASTO, 0);
			default -> chooseWeighted(random, SpawnChoice.DEMI_MINDLESS, 16, SpawnChoice.SCORPION, 12, SpawnChoice.CYCLOPS, 10, SpawnChoice.ADJUCHA_TENTACLES, 24, SpawnChoice.ADJUCHA_HORNED, 24, SpawnChoice.MENOS, 14, SpawnChoice.VASTO, 0);
		});
		// In phase 0 a single roll of 0..99 goes first to the Acidwire, Fishbone and Spider rules,
		// in that order; otherwise the bands are 0-39 Demi, 40-61 Scorpion, 62-75 Cyclops, 76-93
		// Adjuchas and 94-99 Menos.
		int roll = random.nextInt(100);
		if (AcidwireSpawnPolicy.acidwireRoll(roll, huntPhase)) {
			return SpawnChoice.ACIDWIRE;
		}
		if (FishboneDTuning.huecoRoll(roll, huntPhase)) {
			return SpawnChoice.FISHBONE_D;
		}
		if (SpiderSpawnRules.huecoRoll(roll, huntPhase)) {
			return SpawnChoice.SPIDER;
		}
		if (roll < 40) return SpawnChoice.DEMI_MINDLESS;
		if (roll < 62) return SpawnChoice.SCORPION;
		if (roll < 76) return SpawnChoice.CYCLOPS;
		if (roll < 94) return chooseAdjuchasSpawn(random);
		return SpawnChoice.MENOS;
	}

	/**
	 * Only targets the player still needs get weight, scaled by phase, and Vasto is possible only
	 * from phase 4. Returns null when nothing is needed. In phase 1, needing Demi and Menos gives
	 * a total of 62: rolls 0-41 give a Demi-tier species and 42-61 give Menos.
	 */
	private static SpawnChoice chooseAdjuchasEvolutionTarget(ServerPlayer player, RandomSource random, int huntPhase) {
		boolean needsDemi = AdjuchasEvolutionService.needsAmbientHuntTarget(player, "demi");
		boolean needsMenos = AdjuchasEvolutionService.needsAmbientHuntTarget(player, "menos");
		boolean needsAdjuchas = AdjuchasEvolutionService.needsAmbientHuntTarget(player, "adjuchas");
		boolean needsEliteAdjuchas = AdjuchasEvolutionService.needsAmbientHuntTarget(player, "elite_adjuchas");
		boolean needsVasto = huntPhase >= 4 && AdjuchasEvolutionService.needsAmbientHuntTarget(player, "vasto");
		int demiWeight = needsDemi ? (huntPhase <= 1 ? 42 : 18) : 0;
		int menosWeight = needsMenos ? (huntPhase == 2 ? 34 : 20) : 0;
		int adjuchasWeight = needsAdjuchas ? (huntPhase >= 3 ? 34 : 24) : 0;
		int eliteAdjuchasWeight = needsEliteAdjuchas ? (huntPhase >= 3 ? 38 : 18) : 0;
		int vastoWeight = needsVasto ? 26 : 0;
		int total = demiWeight + menosWeight + adjuchasWeight + eliteAdjuchasWeight + vastoWeight;
		if (total <= 0) return null;
		int roll = random.nextInt(total);
		if ((roll -= demiWeight) < 0) return chooseDemiSpawn(random);
		if ((roll -= menosWeight) < 0) return SpawnChoice.MENOS;
		if ((roll -= adjuchasWeight) < 0) return chooseAdjuchasSpawn(random);
		if ((roll -= eliteAdjuchasWeight) < 0) return chooseEliteAdjuchasSpawn(random);
		return SpawnChoice.VASTO;
	}

	/**
	 * 52 percent Demi Mindless, 24 percent Scorpion, 24 percent Cyclops.
	 */
	private static SpawnChoice chooseDemiSpawn(RandomSource random) {
		int roll = random.nextInt(100);
		if (roll < 52) return SpawnChoice.DEMI_MINDLESS;
		return roll < 76 ? SpawnChoice.SCORPION : SpawnChoice.CYCLOPS;
	}

	/**
	 * Uniform choice among the three Adjuchas.
	 */
	private static SpawnChoice chooseAdjuchasSpawn(RandomSource random) {
		return switch (random.nextInt(3)) {
			case 0 -> SpawnChoice.ADJUCHA_TENTACLES;
			case 1 -> SpawnChoice.ADJUCHA_HORNED;
			default -> SpawnChoice.ADJUCHA_PANTHER;
		};
	}

	/**
	 * Elite targets are only Tentacles or Horned, 50/50.
	 */
	private static SpawnChoice chooseEliteAdjuchasSpawn(RandomSource random) {
		return random.nextBoolean() ? SpawnChoice.ADJUCHA_TENTACLES : SpawnChoice.ADJUCHA_HORNED;
	}

	private static SpawnChoice anyAdjuchas(RandomSource random, SpawnChoice choice) {
		return choice == SpawnChoice.ADJUCHA_TENTACLES || choice == SpawnChoice.ADJUCHA_HORNED ? chooseAdjuchasSpawn(random) : choice;
	}

	/**
	 * Subtracts each weight in turn from a roll below the total, and the first weight that takes
	 * it negative wins. The total is floored at 1 because nextInt rejects 0, so all-zero weights
	 * return seventh. When the seventh weight is 0, the final test always picks sixth.
	 */
	private static SpawnChoice chooseWeighted(RandomSource random, SpawnChoice first, int firstWeight, SpawnChoice second, int secondWeight, SpawnChoice third, int thirdWeight, SpawnChoice fourth, int fourthWeight, SpawnChoice fifth, int fifthWeight, SpawnChoice sixth, int sixthWeight, SpawnChoice seventh, int seventhWeight) {
		int total = firstWeight + secondWeight + thirdWeight + fourthWeight + fifthWeight + sixthWeight + seventhWeight;
		int roll = random.nextInt(Math.max(1, total));
		if ((roll -= firstWeight) < 0) return first;
		if ((roll -= secondWeight) < 0) return second;
		if ((roll -= thirdWeight) < 0) return third;
		if ((roll -= fourthWeight) < 0) return fourth;
		if ((roll -= fifthWeight) < 0) return fifth;
		return roll < sixthWeight ? sixth : seventh;
	}

	/**
	 * The angle is uniform, or within 60 degrees of the heading; the radius is uniform in [min,
	 * max). The mob is first moved to the column at player height so that its footprint's chunks
	 * are confirmed loaded before the heightmap is read.
	 */
	private static BlockPos findSpawnPosition(ServerLevel level, ServerPlayer player, SpawnChoice choice, Mob hollow, int minRadius, int maxRadius, int maxDy, int playerClearance, double heading) {
		RandomSource random = level.getRandom();
		double angle = Double.isNaN(heading) ? random.nextDouble() * Math.PI * 2.0D : heading + (random.nextDouble() * 2.0D - 1.0D) * AHEAD;
		double radius = minRadius + random.nextDouble() * (maxRadius - minRadius);
		int x = Mth.floor(player.getX() + Math.cos(angle) * radius);
		int z = Mth.floor(player.getZ() + Math.sin(angle) * radius);
		hollow.setPos(x + 0.5D, player.getY(), z + 0.5D);
		if (!HuecoSpawnPlacement.footprintLoaded(level, hollow.getBoundingBox())) return null;
		int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
		// The surface is used when it lies within 24 blocks of the player's height, otherwise the
		// player's own Y, so spawns stay near the caves or overhangs the player is in.
		int preferredY = Math.abs(surface - player.getY()) <= 24.0D ? surface : player.blockPosition().getY();
		// Most Menos rolls (80 percent) also require the Menos habitat biome.
		boolean preferForest = choice == SpawnChoice.MENOS && random.nextFloat() < 0.80F;
		// A candidate floor must be outside hollow-free zones, in a habitat biome (Acidwire in its
		// own tag), within maxDy of the player when maxDy ≥ 0, with no player inside
		// playerClearance, and placeable.
		return HuecoSpawnPlacement.nearestFloor(level, new BlockPos(x, preferredY, z), pos -> {
			if (BleachServerConfig.hollowFreeZone(level.dimension(), pos.getX(), pos.getY(), pos.getZ())) return false;
			Holder<Biome> habitat = level.getBiome(pos);
			if (!habitat.is(HOLLOW_HABITAT) || (preferForest && !habitat.is(MENOS_HABITAT))) return false;
			if (choice == SpawnChoice.ACIDWIRE && !habitat.is(AcidwireSpawnRules.HUECO_HABITAT)) return false;
			if (maxDy >= 0 && Math.abs(pos.getY() - player.getBlockY()) > maxDy) return false;
			if (level.getNearestPlayer(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, playerClearance, false) != null) return false;
			return canPlace(level, hollow, pos);
		});
	}

	/**
	 * Runs the species rules first, then the chunk and cluster counts, then the elite and Menos
	 * counts; the first failure stops the check.
	 */
	private static boolean passesDensityCaps(ServerLevel level, BlockPos pos, SpawnChoice choice, boolean clusterCap) {
		if (choice == SpawnChoice.SPIDER && !SpiderSpawnRules.canSpawnNaturally(level, pos)) {
			return false;
		}
		if (choice == SpawnChoice.ACIDWIRE && !AcidwireSpawnRules.canSpawnNaturally(level, pos)) {
			return false;
		}
		if (choice == SpawnChoice.FISHBONE_D && !FishboneSpawnRules.canSpawnNaturally(level, pos)) {
			return false;
		}
		if (hollowsAtLeast(level, chunkBox(level, pos), CHUNK_CAP) || (clusterCap && hollowsAtLeast(level, hollowBox(pos, CLUSTER_RADIUS), CLUSTER_CAP))) return false;
		if (choice.elite && countEliteHollows(level, pos, ELITE_RADIUS) >= ELITE_CAP) return false;
		return choice != SpawnChoice.MENOS || countMenos(level, pos, MENOS_RADIUS) < MENOS_CAP;
	}

	/**
	 * As a side effect, moves the mob to the block centre with a random yaw and level pitch, then
	 * checks loaded chunks, the world border, the floor, a dry body, block and entity collision
	 * and spawn obstruction.
	 */
	private static boolean canPlace(ServerLevel level, Mob hollow, BlockPos pos) {
		hollow.setPos(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
		hollow.setYRot(level.getRandom().nextFloat() * 360.0F);
		hollow.setXRot(0.0F);
		AABB body = hollow.getBoundingBox();
		return HuecoSpawnPlacement.footprintLoaded(level, body) && level.getWorldBorder().isWithinBounds(body)
				&& HuecoSpawnPlacement.floor(level, pos) && HuecoSpawnPlacement.dryBodyClear(level, body)
				&& level.noCollision(hollow, body) && level.noEntityCollision(hollow, body) && hollow.checkSpawnObstruction(level);
	}

	/**
	 * Covers every SpawnChoice; place drops the attempt when this returns null.
	 */
	private static Mob createHollow(ServerLevel level, SpawnChoice choice) {
		return switch (choice) {
			case SPIDER -> new SpiderHollowEntity((EntityType) BleachEntities.HOLLOW_SPIDER.get(), level);
			case ACIDWIRE -> new AcidwireEntity((EntityType) BleachEntities.HOLLOW_ACIDWIRE.get(), level);
			case FISHBONE_D -> new FishboneDEntity((EntityType) BleachEntities.HOLLOW_FISHBONE_D.get(), level);
			case DEMI_MINDLESS -> new HollowDemiMindlessEntity((EntityType) BleachEntities.HOLLOW_DEMI_MINDLESS.get(), level);
			case SCORPION -> new HollowScorpionEntity((EntityType) BleachEntities.HOLLOW_SCORPION.get(), level);
			case CYCLOPS -> new HollowCyclopsEntity((EntityType) BleachEntities.HOLLOW_CYCLOPS.get(), level);
			case ADJUCHA_TENTACLES -> new HollowAdjuchaTentaclesEntity((EntityType) BleachEntities.HOLLOW_ADJUCHA_TENTACLES.get(), level);
			case ADJUCHA_HORNED -> new HollowAdjuchaHornedEntity((EntityType) BleachEntities.HOLLOW_ADJUCHA_HORNED.get(), level);
			case ADJUCHA_PANTHER -> new HollowAdjuchaPantherEntity((EntityType) BleachEntities.HOLLOW_ADJUCHA_PANTHER.get(), level);
			case MENOS -> ProceduralHollowEntity.create(level, ProceduralHollowEntity.HollowTier.MENOS, ProceduralHollowEntity.HollowVariant.GILLIAN);
			case VASTO -> HollowEncounterFactory.vasto(level, null);
		};
	}

	/**
	 * The horizontal radius is as given and the vertical one is at least 64: radius 36 gives ±36
	 * in x and z and ±64 in y, while 256 gives ±256 on every axis.
	 */
	private static AABB hollowBox(BlockPos center, int radius) {
		return new AABB(center).inflate(radius, Math.max(64, radius), radius);
	}

	/**
	 * Collects living members of the five hollow classes in hollowBox; the list size is the wide
	 * count.
	 */
	private static List<Entity> collectAllHollows(ServerLevel level, BlockPos center, int radius) {
		AABB box = hollowBox(center, radius);
		List<Entity> found = new ArrayList<>();
		found.addAll(level.getEntitiesOfClass(AbstractStaticHollowEntity.class, box, hollow -> hollow != null && hollow.isAlive()));
		found.addAll(level.getEntitiesOfClass(ProceduralHollowEntity.CustomEntity.class, box, hollow -> hollow != null && hollow.isAlive()));
		found.addAll(level.getEntitiesOfClass(SpiderHollowEntity.class, box, Entity::isAlive));
		found.addAll(level.getEntitiesOfClass(AcidwireEntity.class, box, Entity::isAlive));
		found.addAll(level.getEntitiesOfClass(FishboneDEntity.class, box, Entity::isAlive));
		return found;
	}

	private static int countIntersecting(List<Entity> entities, AABB box) {
		int count = 0;
		for (Entity entity : entities) {
			if (entity.getBoundingBox().intersects(box)) count++;
		}
		return count;
	}

	/**
	 * Stops querying once the running count reaches the cap. A cap of 0 or less is met at once, so
	 * a zero configured cap blocks every spawn.
	 */
	private static boolean hollowsAtLeast(ServerLevel level, AABB box, int cap) {
		if (cap <= 0) return true;
		int count = level.getEntitiesOfClass(AbstractStaticHollowEntity.class, box, hollow -> hollow != null && hollow.isAlive()).size();
		if (count >= cap) return true;
		count += level.getEntitiesOfClass(ProceduralHollowEntity.CustomEntity.class, box, hollow -> hollow != null && hollow.isAlive()).size();
		if (count >= cap) return true;
		count += level.getEntitiesOfClass(SpiderHollowEntity.class, box, Entity::isAlive).size();
		if (count >= cap) return true;
		count += level.getEntitiesOfClass(AcidwireEntity.class, box, Entity::isAlive).size();
		if (count >= cap) return true;
		count += level.getEntitiesOfClass(FishboneDEntity.class, box, Entity::isAlive).size();
		return count >= cap;
	}

	/**
	 * The arithmetic shift floors to the chunk edge, also for negatives: x = -5 gives -16,
	 * covering -16 to 0, over the full world height.
	 */
	private static AABB chunkBox(ServerLevel level, BlockPos pos) {
		int minX = (pos.getX() >> 4) << 4;
		int minZ = (pos.getZ() >> 4) << 4;
		return new AABB(minX, level.getMinY(), minZ, minX + 16, level.getMaxY(), minZ + 16);
	}

	/**
	 * Counts as elite the static hollows with an Adjuchas or boss definition, and procedural
	 * hollows of any tier except Demi.
	 */
	private static int countEliteHollows(ServerLevel level, BlockPos center, int radius) {
		AABB box = new AABB(center).inflate(radius, Math.max(64, radius), radius);
		return level.getEntitiesOfClass(AbstractStaticHollowEntity.class, box, hollow -> hollow != null && hollow.isAlive() && isStaticElite(hollow)).size()
				+ level.getEntitiesOfClass(ProceduralHollowEntity.CustomEntity.class, box, hollow -> hollow != null && hollow.isAlive() && hollow.getTier() != ProceduralHollowEntity.HollowTier.DEMI).size();
	}

	/**
	 * Only procedural Menos-tier hollows count.
	 */
	private static int countMenos(ServerLevel level, BlockPos center, int radius) {
		AABB box = new AABB(center).inflate(radius, Math.max(64, radius), radius);
		return level.getEntitiesOfClass(ProceduralHollowEntity.CustomEntity.class, box, hollow -> hollow != null && hollow.isAlive() && hollow.getTier() == ProceduralHollowEntity.HollowTier.MENOS).size();
	}

	private static boolean isStaticElite(AbstractStaticHollowEntity hollow) {
		StaticHollowDefinition definition = hollow.getDefinition();
		return definition == StaticHollowDefinition.ADJUCHA_TENTACLES || definition == StaticHollowDefinition.ADJUCHA_HORNED || definition == StaticHollowDefinition.ADJUCHA_PANTHER || definition == StaticHollowDefinition.BOSS_DEMON;
	}

	/**
	 * Shared ordinary-hollow occupancy check: true when at least one eligible player is present
	 * and the chunk, cluster, nearby and wide hollow caps around the position are not reached.
	 */
	public static boolean hasSharedOrdinarySpawnCapacity(ServerLevel level, BlockPos pos) {
		// Uses the ordinary phase 0 caps whatever any player's mode is, and tests every box
		// through hollowsAtLeast instead of the shared wide list.
		int activePlayers = eligiblePlayers(level);
		return activePlayers > 0
				&& !hollowsAtLeast(level, chunkBox(level, pos), CHUNK_CAP)
				&& !hollowsAtLeast(level, hollowBox(pos, CLUSTER_RADIUS), CLUSTER_CAP)
				&& !hollowsAtLeast(level, hollowBox(pos, NEARBY_RADIUS), BleachServerConfig.ambientHollows(true).nearbyCap())
				&& !hollowsAtLeast(level, hollowBox(pos, WIDE_RADIUS), getWideCap(activePlayers, 0));
	}

	/**
	 * Per-dimension memo of {game time, eligible count}, so repeated capacity checks within one
	 * tick scan the players once.
	 */
	private static final Map<ResourceKey<Level>, long[]> ELIGIBLE_COUNT = new ConcurrentHashMap<>();

	private static int eligiblePlayers(ServerLevel level) {
		long now = level.getGameTime();
		long[] memo = ELIGIBLE_COUNT.get(level.dimension());
		if (memo != null && memo[0] == now) return (int) memo[1];
		int count = 0;
		for (ServerPlayer player : level.players()) if (isSpawnEligiblePlayer(player)) count++;
		ELIGIBLE_COUNT.put(level.dimension(), new long[] {now, count});
		return count;
	}

	/**
	 * Clears all three per-player maps; restInLasNoches calls it, and as a public method it also
	 * lets other code drop a player's state.
	 */
	public static void forget(UUID player) {
		QUIET.remove(player);
		BROUGHT.remove(player);
		BUSY_SINCE.remove(player);
	}

	/**
	 * Species the spawner can pick; the elite ones are subject to ELITE_CAP in passesDensityCaps.
	 */
	private enum SpawnChoice {
		SPIDER(false), ACIDWIRE(false), FISHBONE_D(false), DEMI_MINDLESS(false), SCORPION(false), CYCLOPS(false), ADJUCHA_TENTACLES(true), ADJUCHA_HORNED(true), ADJUCHA_PANTHER(true), MENOS(true), VASTO(true);
		private final boolean elite;

		SpawnChoice(boolean elite) {
			this.elite = elite;
		}
	}
}
