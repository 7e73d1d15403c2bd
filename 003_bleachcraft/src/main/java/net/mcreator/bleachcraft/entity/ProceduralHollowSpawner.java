/*
 * Keeps Hueco Mundo stocked with hollows from the server level tick, along two paths. On each
 * configured interval tick, every eligible player may roll for one ambient spawn 28 to 72 blocks
 * away, gated by nearby and wide population caps. Separately, each player gets a quiet check once
 * every 20 ticks, offset by entity id. When a quiet break runs out, one hollow is placed 20 to 34
 * blocks ahead of the player and walked toward them. Both paths pick a SpawnChoice and then share
 * place, findSpawnPosition, canPlace and the density counts, while the per-player maps QUIET,
 * BROUGHT and BUSY_SINCE are touched only by checkQuiet and its helpers.
 */
package net.mcreator.bleachcraft.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachServerConfig;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionService;
import net.mcreator.bleachcraft.entity.hollow.AcidwireEntity;
import net.mcreator.bleachcraft.entity.hollow.FishboneDEntity;
import net.mcreator.bleachcraft.entity.hollow.FishboneDTuning;
import net.mcreator.bleachcraft.entity.hollow.spider.SpiderHollowEntity;
import net.mcreator.bleachcraft.entity.hollow.spider.SpiderSpawnRules;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.story.arcs.seat.Tournament;
import net.mcreator.bleachcraft.story.hollow.AizenTrial;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.event.entity.living.MobDespawnEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Natural Hueco Mundo hollow population, driven from the level tick and sampled
 * around the online players in that dimension.
 */
public final class ProceduralHollowSpawner {

    /**
     * Boolean flag written into the persistent data of every mob that place adds; onMobDespawn
     * reads it to recognise these hollows.
     */
    private static final String KEY = "bc_ambient_hueco_hollow";
    /**
     * Spawn-roll floors per hunt phase; getSpawnChance takes the larger of these and the
     * configured chance, so pressure can only raise it.
     */
    private static final float ADJUCHAS_PRESSURE_PHASE_ONE_CHANCE = 0.22F;
    private static final float ADJUCHAS_PRESSURE_PHASE_TWO_CHANCE = 0.26F;
    private static final float ADJUCHAS_PRESSURE_LATE_CHANCE = 0.30F;
    /**
     * Placement attempts per interval spawn, eight while the player is under hunt pressure; the
     * demi fallback gets three more.
     */
    private static final int ATTEMPTS_PER_PLAYER = 6;
    private static final int ADJUCHAS_PRESSURE_ATTEMPTS_PER_PLAYER = 8;
    /**
     * Ambient spawns land at a horizontal distance picked uniformly between these two bounds.
     */
    private static final int MIN_SPAWN_RADIUS = 28;
    private static final int MAX_SPAWN_RADIUS = 72;
    /**
     * Half-width of the box whose hollow count is compared with the nearby cap; the phase floors
     * below apply only under pressure.
     */
    private static final int NEARBY_RADIUS = 96;
    private static final int ADJUCHAS_PRESSURE_PHASE_ONE_NEARBY_CAP = 4;
    private static final int ADJUCHAS_PRESSURE_PHASE_TWO_NEARBY_CAP = 4;
    private static final int ADJUCHAS_PRESSURE_LATE_NEARBY_CAP = 5;
    /**
     * Half-width of the widest census box; every live hollow in it counts toward the wide cap,
     * which scales with the eligible player count.
     */
    private static final int WIDE_RADIUS = 256;
    private static final int ADJUCHAS_PRESSURE_WIDE_CAP_PER_PLAYER = 6;
    /**
     * A spot is rejected once its 16-block chunk column already holds this many living hollows.
     */
    private static final int CHUNK_CAP = 2;
    /**
     * Cluster, elite and Menos caps are each checked around the candidate floor, not around the
     * player; the cluster cap is skipped for brought hollows.
     */
    private static final int CLUSTER_RADIUS = 36;
    private static final int CLUSTER_CAP = 2;
    /**
     * Elite cap counts static Adjucha and boss hollows and every non-demi procedural hollow within
     * 144 blocks.
     */
    private static final int ELITE_RADIUS = 144;
    private static final int ELITE_CAP = 3;
    /**
     * Only one procedural Menos may stand within 192 blocks of a new Menos spot.
     */
    private static final int MENOS_RADIUS = 192;
    private static final int MENOS_CAP = 1;

    // Per-player quiet break: once a player has gone a while without a fight,
    // one hollow is brought toward them.
    private record Quiet(long until, long seen, double x, double z) { }
    /**
     * Quiet state per player: until is the tick the current break ends, seen is the tick of the
     * last check, and x, z are where the player stood then, used to derive a heading at the next
     * check.
     */
    private static final Map<UUID, Quiet> QUIET = new ConcurrentHashMap<>();
    /**
     * The hollow last brought to a player and the tick it was brought; headOn steers it and drops
     * the entry when steering ends, and a later bring overwrites it.
     */
    private record Brought(UUID mob, long at) { }
    private static final Map<UUID, Brought> BROUGHT = new ConcurrentHashMap<>();
    /**
     * Steering lasts at most 400 ticks (20 seconds) after the bring.
     */
    private static final long HEAD_FOR = 20 * 20L;
    /**
     * Being near hollows counts as a fight for only 300 ticks unless hits keep happening, so a
     * hollow idling nearby cannot hold off quiet breaks forever.
     */
    private static final long STALL = 15 * 20L;
    /**
     * Quiet checks run once per 20 ticks per player; a Quiet entry not seen for over three periods
     * is treated as stale.
     */
    private static final int QUIET_CHECK = 20;
    /**
     * Horizontal radius and vertical half-height of the area near uses to decide whether the
     * player is busy.
     */
    private static final int BUSY_RADIUS = 20;
    private static final int BUSY_DY = 12;
    /**
     * Ring a brought hollow is placed in, 20 to 34 blocks from the player.
     */
    private static final int CLOSE_MIN = 20;
    private static final int CLOSE_MAX = 34;
    /**
     * Tick each player was first found near hollows in the current busy stretch; cleared as soon
     * as nothing is near.
     */
    private static final Map<UUID, Long> BUSY_SINCE = new ConcurrentHashMap<>();
    /**
     * Hit window in player tickCount ticks: damage dealt or taken within the last 200 ticks counts
     * as fighting.
     */
    private static final int FIGHT_GAP = 200;
    // Brought hollows farther than this from their player stop being steered.
    private static final double LEAVE = 64.0;
    /**
     * Minimum horizontal movement in blocks between two quiet checks for the player to count as
     * moving and get a heading.
     */
    private static final double MOVING = 1.5;
    /**
     * Brought hollows are placed within plus or minus 60 degrees of the heading.
     */
    private static final double AHEAD = Math.PI / 3.0;
    /**
     * Brought placements must be within 12 blocks vertically of the player and keep 18 blocks of
     * clearance from players, with 14 attempts, the first half of which require sight.
     */
    private static final int CLOSE_DY = 12;
    private static final int CLOSE_PLAYER_CLEARANCE = 18;
    private static final int CLOSE_ATTEMPTS = 14;

    /**
     * Biome tag every spawn floor must carry; MENOS_HABITAT is additionally required for most
     * Menos spawns.
     */
    private static final TagKey<Biome> HOLLOW_HABITAT = TagKey.create(
            Registries.BIOME, Identifier.fromNamespaceAndPath("bleachcraft", "hueco/hollow_habitat"));
    private static final TagKey<Biome> MENOS_HABITAT = TagKey.create(
            Registries.BIOME, Identifier.fromNamespaceAndPath("bleachcraft", "hueco/menos_habitat"));

    private ProceduralHollowSpawner() { }

    /**
     * Returns at once outside Hueco Mundo, when hollow spawns or the Acidwire population switch
     * are off, or when the level has no players; off-interval ticks run only the staggered quiet
     * checks.
     */
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !BleachDimensions.HUECO_MUNDO.equals(level.dimension())
                || !BleachServerConfig.hollowSpawnsEnabled(level.dimension())
                || !AcidwireSpawnRules.populationEnabled(level)
                || level.players().isEmpty()) return;
        long gameTick = level.getGameTime();
        // The interval is clamped to at least 1, so a zero or negative config cannot cause a
        // division by zero; with interval 200, spawns are rolled on ticks 0, 200, 400 and so on.
        if (gameTick % Math.max(1, BleachServerConfig.ambientHollows(true).interval()) != 0L) {
            for (ServerPlayer player : level.players()) {
                // Adding the entity id spreads players across the 20-tick cycle: a player with id
                // 7 is checked on ticks 13, 33, 53 and so on.
                if ((gameTick + player.getId()) % QUIET_CHECK == 0L && isSpawnEligiblePlayer(player)) checkQuiet(level, player, gameTick);
            }
            return;
        }

        // Eligible players are counted first because the wide cap for every player in the loop
        // scales with this count.
        int activeHuecoPlayers = 0;
        for (ServerPlayer player : level.players()) {
            if (isSpawnEligiblePlayer(player)) activeHuecoPlayers++;
        }
        if (activeHuecoPlayers <= 0) return;

        for (ServerPlayer player : level.players()) {
            // Phase 0 means no active hunt, which makes the cap and chance helpers return the
            // plain config values.
            boolean hollowPressure = AdjuchasEvolutionService.isAmbientHuntPressureActive(player);
            int pressurePhase = hollowPressure ? AdjuchasEvolutionService.getActiveHuntPhase(player) : 0;
            int nearbyCap = getNearbyCap(pressurePhase);
            int wideCap = getWideCap(activeHuecoPlayers, pressurePhase);
            if (!isSpawnEligiblePlayer(player)) {
                continue;
            }
            // Quiet checks must also run here, because the off-interval branch never sees interval
            // ticks; without this, a player whose staggered tick falls on an interval tick would
            // miss that check.
            if ((gameTick + player.getId()) % QUIET_CHECK == 0L) checkQuiet(level, player, gameTick);

            // With chance 0.22, any float above 0.22 skips the player, so about 22 percent of
            // interval ticks try a spawn.
            if (level.getRandom().nextFloat() > getSpawnChance(pressurePhase)) continue;
            BlockPos center = player.blockPosition();
            // One wide query serves both caps: the nearby count filters the wide list by the
            // 96-block box instead of querying again, and reaching either cap skips this player.
            List<Entity> wideHollows = collectAllHollows(level, center, WIDE_RADIUS);
            if (countIntersecting(wideHollows, hollowBox(center, NEARBY_RADIUS)) >= nearbyCap
                    || wideHollows.size() >= wideCap) continue;

            trySpawnNearPlayer(level, player, hollowPressure, pressurePhase);
        }
    }

    private static boolean isSpawnEligiblePlayer(ServerPlayer player) {
        return player != null
                && player.isAlive()
                && !player.isCreative()
                && !player.isSpectator();
    }

    private static float getSpawnChance(int pressurePhase) {
        if (pressurePhase <= 0) {
            return (float) BleachServerConfig.ambientHollows(true).chance();
        }
        float base = (float) BleachServerConfig.ambientHollows(true).chance();
        if (pressurePhase == 1) {
            return Math.max(base, ADJUCHAS_PRESSURE_PHASE_ONE_CHANCE);
        }
        if (pressurePhase == 2) {
            return Math.max(base, ADJUCHAS_PRESSURE_PHASE_TWO_CHANCE);
        }
        return Math.max(base, ADJUCHAS_PRESSURE_LATE_CHANCE);
    }

    private static int getNearbyCap(int pressurePhase) {
        if (pressurePhase <= 0) {
            return BleachServerConfig.ambientHollows(true).nearbyCap();
        }
        int base = BleachServerConfig.ambientHollows(true).nearbyCap();
        if (pressurePhase == 1) {
            return Math.max(base, ADJUCHAS_PRESSURE_PHASE_ONE_NEARBY_CAP);
        }
        if (pressurePhase == 2) {
            return Math.max(base, ADJUCHAS_PRESSURE_PHASE_TWO_NEARBY_CAP);
        }
        return Math.max(base, ADJUCHAS_PRESSURE_LATE_NEARBY_CAP);
    }

    private static int getWideCap(int activeHuecoPlayers, int pressurePhase) {
        BleachServerConfig.AmbientHollows hollows = BleachServerConfig.ambientHollows(true);
        int widePerPlayer = pressurePhase > 0
                ? Math.max(ADJUCHAS_PRESSURE_WIDE_CAP_PER_PLAYER, hollows.widePerPlayer())
                : hollows.widePerPlayer();
        return Math.min(hollows.wideMax(), Math.max(getNearbyCap(pressurePhase), activeHuecoPlayers * widePerPlayer));
    }

    /**
     * Ambient spawns ignore vertical distance (maxYDelta -1), keep 24 blocks of clearance from
     * players, need no sight, pick a random direction and respect the cluster cap.
     */
    private static void trySpawnNearPlayer(ServerLevel level, ServerPlayer player, boolean ambientHuntActive, int pressurePhase) {
        SpawnChoice choice = chooseSpawn(player, level.getRandom(), ambientHuntActive, pressurePhase);
        int attempts = ambientHuntActive ? ADJUCHAS_PRESSURE_ATTEMPTS_PER_PLAYER : ATTEMPTS_PER_PLAYER;
        if (place(level, player, choice, attempts, MIN_SPAWN_RADIUS, MAX_SPAWN_RADIUS, -1, 24, false) != null) return;
        // Low-tier fallback is allowed only after a bounded range of procedural spots.
        if (choice != SpawnChoice.DEMI_MINDLESS) place(level, player, SpawnChoice.DEMI_MINDLESS, 3, MIN_SPAWN_RADIUS, MAX_SPAWN_RADIUS, -1, 24, false);
    }

    /**
     * Shortcut for ambient spawns: the ninth argument becomes the sight flag, the cluster cap
     * stays on, and NaN asks for a random direction.
     */
    private static Mob place(ServerLevel level, ServerPlayer player, SpawnChoice choice,
            int attempts, int minRadius, int maxRadius, int maxYDelta, int playerClearance,
            boolean requireSight) {
        return place(level, player, choice, attempts, minRadius, maxRadius, maxYDelta,
                playerClearance, requireSight, true, Double.NaN);
    }

    /**
     * One candidate entity is built and moved from spot to spot across attempts, and a null from
     * createHollow ends the call at once; returns the added mob, or null when every attempt fails.
     */
    private static Mob place(ServerLevel level, ServerPlayer player, SpawnChoice choice,
            int attempts, int minRadius, int maxRadius, int maxYDelta, int playerClearance,
            boolean interceptAhead, boolean enforceClusterCap, double angle) {
        Mob candidate = createHollow(level, choice);
        if (candidate == null) return null;
        for (int attempt = 0; attempt < attempts; attempt++) {
            // With 14 attempts, attempts 0 to 6 need sight and 7 to 13 do not; with 1 attempt none
            // does, since 1 / 2 is 0.
            boolean needSight = interceptAhead && attempt < attempts / 2;
            BlockPos floor = findSpawnPosition(level, player, choice, candidate,
                    minRadius, maxRadius, maxYDelta, playerClearance, angle);
            // canPlace is repeated on the chosen floor because the floor search calls it on other
            // positions too, leaving the candidate wherever it was last tested; this call moves it
            // back onto the floor before the sight test and the spawn.
            if (floor == null || !passesDensityCaps(level, floor, choice, enforceClusterCap)
                    || !canPlace(level, candidate, floor)) continue;
            // During the first half of the attempts, a spot without line of sight
            // to the player is skipped.
            if (needSight && !seesPlayer(level, candidate, player)) continue;
            candidate.setHealth(candidate.getMaxHealth());
            candidate.getPersistentData().putBoolean(KEY, true);
            // If addFreshEntity refuses the mob, the loop goes on and tries the same candidate at
            // another spot.
            if (level.addFreshEntity(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    // True when no solid block lies between the hollow's eyes and the player's.
    private static boolean seesPlayer(ServerLevel level, Mob mob, ServerPlayer player) {
        var hit = level.clip(new ClipContext(
                mob.getEyePosition(), player.getEyePosition(),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, mob));
        return hit.getType() == HitResult.Type.MISS;
    }

    /**
     * The config pair is the minimum and maximum break length in ticks; a maximum of 0 or less
     * turns quiet breaks off.
     */
    private static void checkQuiet(ServerLevel level, ServerPlayer player, long gameTick) {
        int[] quietBreak = BleachServerConfig.huecoQuietBreakTicks();
        UUID id = player.getUUID();
        headOn(level, player, gameTick);
        // Brought hollows are steered before the gate, so they keep closing in
        // even while the quiet break is paused.
        if (quietBreak[1] <= 0
                || fighting(level, player, gameTick)
                || Tournament.inBout(player)
                || AizenTrial.inFight(player)) {
            // Fighting, a tournament bout or an Aizen trial fight wipes the break, so a fresh full
            // break starts once the player is free again.
            QUIET.remove(id);
            return;
        }
        Quiet q = QUIET.get(id);
        double x = player.getX(), z = player.getZ();
        // A missing entry, a stale one (last seen over 60 ticks ago, as when the player went
        // unchecked for a while) or one dated in the future starts a new break from now.
        if (q == null || gameTick - q.seen() > QUIET_CHECK * 3L || gameTick < q.seen()) {
            long until = gameTick + breakLength(level.getRandom(), quietBreak);
            QUIET.put(id, new Quiet(until, gameTick, x, z));
            return;
        }
        // During a break each check only refreshes seen and the position, so the heading later
        // compares against where the player stood one check (20 ticks) earlier.
        if (gameTick < q.until()) {
            QUIET.put(id, new Quiet(q.until(), gameTick, x, z));
            return;
        }
        double dx = x - q.x(), dz = z - q.z();
        // The hollow is placed ahead of where the player has been moving; a
        // player who stood still gets a random direction.
        double heading = (dx * dx + dz * dz) < MOVING * MOVING
                ? Double.NaN : Math.atan2(dz, dx);
        Mob mob = bringOne(level, player, heading);
        // Only a successful bring is recorded for headOn to steer.
        if (mob != null) BROUGHT.put(id, new Brought(mob.getUUID(), gameTick));
        // Nothing could be placed: retry on the next check instead of waiting
        // out a new break.
        long until = mob != null
                ? gameTick + breakLength(level.getRandom(), quietBreak)
                : gameTick;
        QUIET.put(id, new Quiet(until, gameTick, x, z));
    }

    // Keeps a brought hollow walking toward its player until it picks a target,
    // times out or falls too far behind.
    private static void headOn(ServerLevel level, ServerPlayer player, long gameTick) {
        // Runs once per quiet check, so the path is refreshed at most every 20 ticks; getEntity
        // looks the mob up by UUID in this level only, and an entry dated after the current tick
        // is dropped as well.
        Brought b = BROUGHT.get(player.getUUID());
        if (b == null) return;
        Entity entity = level.getEntity(b.mob());
        if (!(entity instanceof Mob mob) || !mob.isAlive()
                || mob.getTarget() != null
                || gameTick - b.at() > HEAD_FOR
                || gameTick < b.at()
                || mob.distanceTo(player) > LEAVE) {
            BROUGHT.remove(player.getUUID());
            return;
        }
        // Only repath while still more than ten blocks away.
        if (mob.distanceTo(player) > 10.0) {
            mob.getNavigation().moveTo(player.getX(), player.getY(), player.getZ(), 1.0);
        }
    }

    /**
     * Uniform over the inclusive range from minimum to maximum: a pair of 600 and 1200 yields 600
     * plus nextInt(601). When the maximum is not above the minimum, the length is exactly the
     * minimum.
     */
    private static long breakLength(RandomSource random, int[] quietBreak) {
        return quietBreak[0] + (quietBreak[1] > quietBreak[0]
                ? random.nextInt(quietBreak[1] - quietBreak[0] + 1)
                : 0);
    }

    // With hollows close by, the player counts as fighting after recent hits
    // either way, or for a while after the hollows first came close.
    private static boolean fighting(ServerLevel level, ServerPlayer player, long gameTick) {
        UUID id = player.getUUID();
        if (!near(level, player)) {
            BUSY_SINCE.remove(id);
            return false;
        }
        // computeIfAbsent keeps the first tick of the current near stretch, so STALL counts from
        // when hollows first came close, not from the latest check.
        long since = BUSY_SINCE.computeIfAbsent(id, ignored -> gameTick);
        // Both timestamps are compared against the player's own tickCount, not against game time.
        boolean hit = player.tickCount - player.getLastHurtByMobTimestamp() < FIGHT_GAP
                || player.tickCount - player.getLastHurtMobTimestamp() < FIGHT_GAP;
        return hit || gameTick - since < STALL || gameTick < since;
    }

    // Any hollow within BUSY_RADIUS, or any mob that close targeting the player.
    private static boolean near(ServerLevel level, ServerPlayer player) {
        // Candidates come from a taller box (64 blocks up and down); the intersect and
        // squared-distance tests trim them to the 12-block-high area and a 20-block sphere.
        // Example: a hollow 15 blocks away horizontally and 10 below is sqrt(325) ≈ 18 blocks off
        // and counts.
        AABB area = player.getBoundingBox().inflate(BUSY_RADIUS, BUSY_DY, BUSY_RADIUS);
        double r2 = BUSY_RADIUS * (double) BUSY_RADIUS;
        for (Entity entity : collectAllHollows(level, player.blockPosition(), BUSY_RADIUS)) {
            if (entity.getBoundingBox().intersects(area) && entity.distanceToSqr(player) <= r2) return true;
        }
        // Non-hollow mobs count only when alive, targeting this player and within the same 20
        // blocks.
        return !level.getEntitiesOfClass(Mob.class, area,
                mob -> mob.isAlive() && mob.getTarget() == player && mob.distanceToSqr(player) <= r2).isEmpty();
    }

    /**
     * Cap checks here use strict greater-than and a one-player wide cap, so a bring is still
     * allowed when the counts sit exactly at the caps. Example: wideMax 20, 4 per player and
     * nearby cap 3 give a wide limit of 4, and it takes five hollows within 256 blocks to block
     * the bring.
     */
    private static Mob bringOne(ServerLevel level, ServerPlayer player, double heading) {
        boolean ambientHuntActive = AdjuchasEvolutionService.isAmbientHuntPressureActive(player);
        int pressurePhase = ambientHuntActive ? AdjuchasEvolutionService.getActiveHuntPhase(player) : 0;
        BlockPos center = player.blockPosition();
        List<Entity> wide = collectAllHollows(level, center, WIDE_RADIUS);
        if (countIntersecting(wide, hollowBox(center, NEARBY_RADIUS)) > getNearbyCap(pressurePhase)
                || wide.size() > getWideCap(1, pressurePhase)) {
            return null;
        }
        SpawnChoice choice = chooseSpawn(player, level.getRandom(), ambientHuntActive, pressurePhase);
        // First try: the chosen hollow, 14 attempts in the 20 to 34 ring ahead of the heading,
        // sight required for the first 7, cluster cap off.
        Mob mob = place(level, player, choice, CLOSE_ATTEMPTS, CLOSE_MIN, CLOSE_MAX,
                CLOSE_DY, CLOSE_PLAYER_CLEARANCE, true, false, heading);
        if (mob == null) {
            // Fallbacks run in order, demi before scorpion, each with 7 attempts in a random
            // direction and no sight test; a fallback equal to the first choice is skipped, and
            // once one places, the rest are skipped too.
            for (SpawnChoice fallback : new SpawnChoice[]{SpawnChoice.DEMI_MINDLESS,
                    SpawnChoice.SCORPION}) {
                if (mob == null && fallback != choice)
                    mob = place(level, player, fallback, CLOSE_ATTEMPTS / 2, CLOSE_MIN, CLOSE_MAX,
                            CLOSE_DY, CLOSE_PLAYER_CLEARANCE, false, false, Double.NaN);
            }
        }
        // The new mob is sent toward the player at once; headOn keeps renewing the path
        // afterwards.
        if (mob != null) mob.getNavigation().moveTo(player.getX(), player.getY(), player.getZ(), 1.0);
        return mob;
    }

    // Ambient hollows chasing a player in Hueco Mundo are not allowed to despawn.
    public static void onMobDespawn(MobDespawnEvent event) {
        // Mobs without the KEY flag, outside Hueco Mundo or without a player target leave the
        // event result untouched.
        Mob mob = event.getEntity();
        if (mob.getPersistentData().getBooleanOr(KEY, false)
                && mob.level() instanceof ServerLevel level
                && BleachDimensions.HUECO_MUNDO.equals(level.dimension())
                && mob.getTarget() instanceof ServerPlayer) {
            event.setResult(MobDespawnEvent.Result.DENY);
        }
    }

    private static SpawnChoice chooseSpawn(ServerPlayer player, RandomSource random,
                                           boolean ambientHuntActive, int pressurePhase) {
        // Under hunt pressure, 68 percent of picks go to a needed evolution target; the rest, and
        // any pick where nothing is needed, use the ambient tables.
        if (ambientHuntActive && random.nextFloat() < 0.68F) {
            SpawnChoice pressureChoice = chooseAdjuchasEvolutionTarget(player, random, pressurePhase);
            if (pressureChoice != null) {
                return pressureChoice;
            }
        }
        return chooseAmbientSpawn(random, pressurePhase);
    }

    private static SpawnChoice chooseAmbientSpawn(RandomSource random, int pressurePhase) {
        // Each pressure table sums to 100 and gives VASTO weight 0, so VASTO never comes from
        // here, and Spider, Acidwire and Fishbone come from this method only without pressure.
        // Phases 4 and above share the default table. Example: at phase 1 a roll of 70 passes demi
        // (46) and scorpion (68 in total) and lands on cyclops.
        if (pressurePhase > 0) {
            return switch (pressurePhase) {
                case 1 -> chooseWeighted(
                        random,
                        SpawnChoice.DEMI_MINDLESS, 46,
                        SpawnChoice.SCORPION, 22,
                        SpawnChoice.CYCLOPS, 16,
                        SpawnChoice.ADJUCHA_TENTACLES, 6,
                        SpawnChoice.ADJUCHA_HORNED, 6,
                        SpawnChoice.MENOS, 4,
                        SpawnChoice.VASTO, 0);
                case 2 -> chooseWeighted(
                        random,
                        SpawnChoice.DEMI_MINDLESS, 28,
                        SpawnChoice.SCORPION, 18,
                        SpawnChoice.CYCLOPS, 14,
                        SpawnChoice.ADJUCHA_TENTACLES, 10,
                        SpawnChoice.ADJUCHA_HORNED, 10,
                        SpawnChoice.MENOS, 20,
                        SpawnChoice.VASTO, 0);
                case 3 -> chooseWeighted(
                        random,
                        SpawnChoice.DEMI_MINDLESS, 20,
                        SpawnChoice.SCORPION, 14,
                        SpawnChoice.CYCLOPS, 12,
                        SpawnChoice.ADJUCHA_TENTACLES, 20,
                        SpawnChoice.ADJUCHA_HORNED, 20,
                        SpawnChoice.MENOS, 14,
                        SpawnChoice.VASTO, 0);
                default -> chooseWeighted(
                        random,
                        SpawnChoice.DEMI_MINDLESS, 16,
                        SpawnChoice.SCORPION, 12,
                        SpawnChoice.CYCLOPS, 10,
                        SpawnChoice.ADJUCHA_TENTACLES, 24,
                        SpawnChoice.ADJUCHA_HORNED, 24,
                        SpawnChoice.MENOS, 14,
                        SpawnChoice.VASTO, 0);
            };
        }
        // One roll from 0 to 99 is shared: the three species checks see it first, then the bands
        // run demi 0-39, scorpion 40-61, cyclops 62-75, tentacles 76-85, horned 86-93 and Menos
        // 94-99, so any rolls claimed by a species check come out of those bands.
        int roll = random.nextInt(100);
        if (AcidwireSpawnPolicy.acidwireRoll(roll, pressurePhase)) return SpawnChoice.ACIDWIRE;
        if (FishboneDTuning.huecoRoll(roll, pressurePhase)) return SpawnChoice.FISHBONE_D;
        if (SpiderSpawnRules.huecoRoll(roll, pressurePhase)) return SpawnChoice.SPIDER;
        if (roll < 40) return SpawnChoice.DEMI_MINDLESS;
        if (roll < 62) return SpawnChoice.SCORPION;
        if (roll < 76) return SpawnChoice.CYCLOPS;
        if (roll < 86) return SpawnChoice.ADJUCHA_TENTACLES;
        if (roll < 94) return SpawnChoice.ADJUCHA_HORNED;
        return SpawnChoice.MENOS;
    }

    /**
     * Weights depend on which targets the hunt still needs and on the phase, and vasto counts only
     * from phase 4. Example: at phase 3, needing only demi and adjuchas gives 18 + 34 = 52, where
     * rolls 0-17 pick a demi-tier hollow and 18-51 an Adjucha. Returns null when nothing is
     * needed.
     */
    private static SpawnChoice chooseAdjuchasEvolutionTarget(ServerPlayer player, RandomSource random, int pressurePhase) {
        boolean demiNeeded = AdjuchasEvolutionService.needsAmbientHuntTarget(player, "demi");
        boolean menosNeeded = AdjuchasEvolutionService.needsAmbientHuntTarget(player, "menos");
        boolean adjuchasNeeded = AdjuchasEvolutionService.needsAmbientHuntTarget(player, "adjuchas");
        boolean eliteAdjuchasNeeded = AdjuchasEvolutionService.needsAmbientHuntTarget(player, "elite_adjuchas");
        boolean vastoNeeded = pressurePhase >= 4 && AdjuchasEvolutionService.needsAmbientHuntTarget(player, "vasto");

        int demiWeight = demiNeeded
                ? (pressurePhase <= 1 ? 42 : 18)
                : 0;
        int menosWeight = menosNeeded
                ? (pressurePhase == 2 ? 34 : 20)
                : 0;
        int adjuchasWeight = adjuchasNeeded
                ? (pressurePhase >= 3 ? 34 : 24)
                : 0;
        int eliteAdjuchasWeight = eliteAdjuchasNeeded
                ? (pressurePhase >= 3 ? 38 : 18)
                : 0;
        int vastoWeight = vastoNeeded
                ? 26
                : 0;

        int totalWeight = demiWeight + menosWeight + adjuchasWeight + eliteAdjuchasWeight + vastoWeight;
        if (totalWeight <= 0) {
            return null;
        }

        int roll = random.nextInt(totalWeight);
        roll -= demiWeight;
        if (roll < 0) {
            return chooseDemiSpawn(random);
        }
        roll -= menosWeight;
        if (roll < 0) {
            return SpawnChoice.MENOS;
        }
        roll -= adjuchasWeight;
        if (roll < 0) {
            return chooseAdjuchasSpawn(random);
        }
        // Elite adjuchas targets resolve to the same two Adjucha entities as plain ones; only
        // their weight differs.
        roll -= eliteAdjuchasWeight;
        if (roll < 0) {
            return chooseAdjuchasSpawn(random);
        }
        return SpawnChoice.VASTO;
    }

    /**
     * Rolls 0-51 give demi-mindless (52 percent), 52-75 scorpion (24) and 76-99 cyclops (24).
     */
    private static SpawnChoice chooseDemiSpawn(RandomSource random) {
        int roll = random.nextInt(100);
        if (roll < 52) {
            return SpawnChoice.DEMI_MINDLESS;
        }
        return roll < 76 ? SpawnChoice.SCORPION : SpawnChoice.CYCLOPS;
    }

    private static SpawnChoice chooseAdjuchasSpawn(RandomSource random) {
        return random.nextBoolean() ? SpawnChoice.ADJUCHA_TENTACLES : SpawnChoice.ADJUCHA_HORNED;
    }

    /**
     * Walks the cumulative weights in order. Entries with weight 0 are never returned, except
     * seventh, which is returned whenever the roll is at least the sum of the first six; this
     * includes the case where all weights are 0, since nextInt(1) then gives 0.
     */
    private static SpawnChoice chooseWeighted(RandomSource random,
                                              SpawnChoice first, int firstWeight,
                                              SpawnChoice second, int secondWeight,
                                              SpawnChoice third, int thirdWeight,
                                              SpawnChoice fourth, int fourthWeight,
                                              SpawnChoice fifth, int fifthWeight,
                                              SpawnChoice sixth, int sixthWeight,
                                              SpawnChoice seventh, int seventhWeight) {
        int total = firstWeight + secondWeight + thirdWeight + fourthWeight + fifthWeight + sixthWeight + seventhWeight;
        int roll = random.nextInt(Math.max(1, total));
        roll -= firstWeight;
        if (roll < 0) {
            return first;
        }
        roll -= secondWeight;
        if (roll < 0) {
            return second;
        }
        roll -= thirdWeight;
        if (roll < 0) {
            return third;
        }
        roll -= fourthWeight;
        if (roll < 0) {
            return fourth;
        }
        roll -= fifthWeight;
        if (roll < 0) {
            return fifth;
        }
        roll -= sixthWeight;
        return roll < 0 ? sixth : seventh;
    }

    /**
     * Picks one random spot per call: a NaN angle means the full circle, otherwise the heading
     * plus or minus 60 degrees. Example: min 20, max 34 and nextDouble 0.5 put the spot 27 blocks
     * away. Returns null when the candidate's footprint at player height is not loaded.
     */
    private static BlockPos findSpawnPosition(ServerLevel level, ServerPlayer player, SpawnChoice choice,
            Mob candidate, int minRadius, int maxRadius, int maxYDelta, int playerClearance,
            double angle) {
        RandomSource random = level.getRandom();
        double chosenAngle = Double.isNaN(angle)
                ? random.nextDouble() * Math.PI * 2.0
                : angle + (random.nextDouble() * 2.0 - 1.0) * AHEAD;
        double distance = minRadius + random.nextDouble() * (maxRadius - minRadius);
        int x = Mth.floor(player.getX() + Math.cos(chosenAngle) * distance);
        int z = Mth.floor(player.getZ() + Math.sin(chosenAngle) * distance);
        // The column must be loaded; the floor search starts at the surface, or
        // at the player's height when the surface is far above or below them.
        candidate.setPos(x + 0.5, player.getY(), z + 0.5);
        if (!HuecoSpawnPlacement.footprintLoaded(level, candidate.getBoundingBox())) return null;
        int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // Example: a player at y 40 with the surface at y 90 is 50 apart, so the search starts at
        // y 40 rather than on the surface.
        int targetY = Math.abs(surface - player.getY()) <= 24.0 ? surface : player.blockPosition().getY();
        BlockPos column = new BlockPos(x, targetY, z);
        // Rolled once per call: 80 percent of Menos searches accept only Menos habitat, the rest
        // any hollow habitat.
        boolean requireMenosHabitat = choice == SpawnChoice.MENOS && random.nextFloat() < 0.80F;
        return HuecoSpawnPlacement.nearestFloor(level, column, pos -> {
            Holder<Biome> biome = level.getBiome(pos);
            if (!biome.is(HOLLOW_HABITAT) || requireMenosHabitat && !biome.is(MENOS_HABITAT)) return false;
            if (choice == SpawnChoice.ACIDWIRE && !biome.is(AcidwireSpawnRules.HUECO_HABITAT)) return false;
            // A negative maxYDelta turns the vertical limit off, as ambient spawns pass -1.
            if (maxYDelta >= 0 && Math.abs(pos.getY() - player.getBlockY()) > maxYDelta) return false;
            if (level.getNearestPlayer(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
                    playerClearance, false) != null) return false;
            return canPlace(level, candidate, pos);
        });
    }

    /**
     * Runs per spot after a floor is found: species rules first, then the chunk, cluster, elite
     * and Menos counts, each rejecting once it reaches its cap, for example a chunk that already
     * holds two hollows.
     */
    private static boolean passesDensityCaps(ServerLevel level, BlockPos pos, SpawnChoice choice, boolean enforceClusterCap) {
        if (choice == SpawnChoice.SPIDER && !SpiderSpawnRules.canSpawnNaturally(level, pos)) return false;
        if (choice == SpawnChoice.ACIDWIRE && !AcidwireSpawnRules.canSpawnNaturally(level, pos)) return false;
        if (choice == SpawnChoice.FISHBONE_D && !FishboneSpawnRules.canSpawnNaturally(level, pos)) return false;
        if (countAllHollowsInChunk(level, pos) >= CHUNK_CAP) return false;
        if (enforceClusterCap && countAllHollows(level, pos, CLUSTER_RADIUS) >= CLUSTER_CAP) return false;
        if (choice.elite && countEliteHollows(level, pos, ELITE_RADIUS) >= ELITE_CAP) return false;
        return choice != SpawnChoice.MENOS || countMenos(level, pos, MENOS_RADIUS) < MENOS_CAP;
    }

    /**
     * Moves the candidate to the block centre and gives it a random yaw, so every later check
     * reads the bounding box at that spot; all seven tests must pass.
     */
    private static boolean canPlace(ServerLevel level, Mob candidate, BlockPos pos) {
        candidate.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        candidate.setYRot(level.getRandom().nextFloat() * 360.0F);
        candidate.setXRot(0.0F);
        AABB box = candidate.getBoundingBox();
        return HuecoSpawnPlacement.footprintLoaded(level, box)
                && level.getWorldBorder().isWithinBounds(box)
                && HuecoSpawnPlacement.floor(level, pos)
                && HuecoSpawnPlacement.dryBodyClear(level, box)
                && level.noCollision(candidate, box)
                && level.noEntityCollision(candidate, box)
                && candidate.checkSpawnObstruction(level);
    }

    /**
     * Every Menos is the Gillian variant, and Vasto picks white or water with even odds; only
     * these two cases go through ProceduralHollowEntity.create.
     */
    private static Mob createHollow(ServerLevel level, SpawnChoice choice) {
        return switch (choice) {
            case SPIDER -> new SpiderHollowEntity(BleachEntities.HOLLOW_SPIDER.get(), level);
            case ACIDWIRE -> new AcidwireEntity(BleachEntities.HOLLOW_ACIDWIRE.get(), level);
            case FISHBONE_D -> new FishboneDEntity(BleachEntities.HOLLOW_FISHBONE_D.get(), level);
            case DEMI_MINDLESS -> new HollowDemiMindlessEntity(BleachEntities.HOLLOW_DEMI_MINDLESS.get(), level);
            case SCORPION -> new HollowScorpionEntity(BleachEntities.HOLLOW_SCORPION.get(), level);
            case CYCLOPS -> new HollowCyclopsEntity(BleachEntities.HOLLOW_CYCLOPS.get(), level);
            case ADJUCHA_TENTACLES -> new HollowAdjuchaTentaclesEntity(BleachEntities.HOLLOW_ADJUCHA_TENTACLES.get(), level);
            case ADJUCHA_HORNED -> new HollowAdjuchaHornedEntity(BleachEntities.HOLLOW_ADJUCHA_HORNED.get(), level);
            case MENOS -> ProceduralHollowEntity.create(level, ProceduralHollowEntity.HollowTier.MENOS, ProceduralHollowEntity.HollowVariant.GILLIAN);
            case VASTO -> ProceduralHollowEntity.create(
                    level,
                    ProceduralHollowEntity.HollowTier.VASTO,
                    level.getRandom().nextBoolean()
                            ? ProceduralHollowEntity.HollowVariant.VASTO_WHITE
                            : ProceduralHollowEntity.HollowVariant.VASTO_WATER);
        };
    }

    // Search box around a position; its vertical reach is at least 64 blocks.
    private static AABB hollowBox(BlockPos center, int range) {
        // Example: range 20 gives a box 41 blocks wide and 129 tall around the block; range 256
        // gives 513 in every direction.
        return new AABB(center).inflate(range, Math.max(64, range), range);
    }

    /**
     * Collects the live hollows of the five hollow classes inside hollowBox, appended class by
     * class; callers use the list's size as the wide count and filter it for narrower counts.
     */
    private static List<Entity> collectAllHollows(ServerLevel level, BlockPos center, int range) {
        AABB area = hollowBox(center, range);
        List<Entity> hollows = new ArrayList<>();
        hollows.addAll(level.getEntitiesOfClass(AbstractStaticHollowEntity.class, area, hollow -> hollow != null && hollow.isAlive()));
        hollows.addAll(level.getEntitiesOfClass(ProceduralHollowEntity.CustomEntity.class, area, hollow -> hollow != null && hollow.isAlive()));
        hollows.addAll(level.getEntitiesOfClass(SpiderHollowEntity.class, area, Entity::isAlive));
        hollows.addAll(level.getEntitiesOfClass(AcidwireEntity.class, area, Entity::isAlive));
        hollows.addAll(level.getEntitiesOfClass(FishboneDEntity.class, area, Entity::isAlive));
        return hollows;
    }

    /**
     * Counts entities whose bounding box touches the box at all, so a hollow only partly inside
     * still counts.
     */
    private static int countIntersecting(List<Entity> entities, AABB box) {
        int count = 0;
        for (Entity entity : entities) {
            if (entity.getBoundingBox().intersects(box)) count++;
        }
        return count;
    }

    /**
     * Uses the same classes and box shape as collectAllHollows but returns only the total, with no
     * list built.
     */
    private static int countAllHollows(ServerLevel level, BlockPos center, int range) {
        AABB area = new AABB(center).inflate(range, Math.max(64, range), range);
        return level.getEntitiesOfClass(AbstractStaticHollowEntity.class, area,
                        hollow -> hollow != null && hollow.isAlive()).size()
                + level.getEntitiesOfClass(ProceduralHollowEntity.CustomEntity.class, area,
                        hollow -> hollow != null && hollow.isAlive()).size()
                + level.getEntitiesOfClass(SpiderHollowEntity.class, area, Entity::isAlive).size()
                + level.getEntitiesOfClass(AcidwireEntity.class, area, Entity::isAlive).size()
                + level.getEntitiesOfClass(FishboneDEntity.class, area, Entity::isAlive).size();
    }

    // Counts living hollows in the full-height chunk column containing pos.
    private static int countAllHollowsInChunk(ServerLevel level, BlockPos pos) {
        // Arithmetic shifts round toward negative infinity: x = -5 gives -16, so the column spans
        // -16 to 0, while x = 37 gives 32 to 48.
        int minX = (pos.getX() >> 4) << 4;
        int minZ = (pos.getZ() >> 4) << 4;
        AABB chunk = new AABB(minX, level.getMinY(), minZ, minX + 16, level.getMaxY(), minZ + 16);
        return level.getEntitiesOfClass(AbstractStaticHollowEntity.class, chunk,
                        hollow -> hollow != null && hollow.isAlive()).size()
                + level.getEntitiesOfClass(ProceduralHollowEntity.CustomEntity.class, chunk,
                        hollow -> hollow != null && hollow.isAlive()).size()
                + level.getEntitiesOfClass(SpiderHollowEntity.class, chunk, Entity::isAlive).size()
                + level.getEntitiesOfClass(AcidwireEntity.class, chunk, Entity::isAlive).size()
                + level.getEntitiesOfClass(FishboneDEntity.class, chunk, Entity::isAlive).size();
    }

    /**
     * Only static Adjucha and boss hollows and procedural hollows above demi tier count; Spider,
     * Acidwire and Fishbone hollows never do.
     */
    private static int countEliteHollows(ServerLevel level, BlockPos center, int range) {
        AABB area = new AABB(center).inflate(range, Math.max(64, range), range);
        return level.getEntitiesOfClass(AbstractStaticHollowEntity.class, area,
                        hollow -> hollow != null && hollow.isAlive() && isStaticElite(hollow)).size()
                + level.getEntitiesOfClass(ProceduralHollowEntity.CustomEntity.class, area,
                        hollow -> hollow != null && hollow.isAlive() && hollow.getTier() != ProceduralHollowEntity.HollowTier.DEMI).size();
    }

    /**
     * Counts only procedural hollows of Menos tier; static hollows are not checked here.
     */
    private static int countMenos(ServerLevel level, BlockPos center, int range) {
        AABB area = new AABB(center).inflate(range, Math.max(64, range), range);
        return level.getEntitiesOfClass(ProceduralHollowEntity.CustomEntity.class, area,
                hollow -> hollow != null && hollow.isAlive()
                        && hollow.getTier() == ProceduralHollowEntity.HollowTier.MENOS).size();
    }

    private static boolean isStaticElite(AbstractStaticHollowEntity hollow) {
        StaticHollowDefinition definition = hollow.getDefinition();
        return definition == StaticHollowDefinition.ADJUCHA_TENTACLES
                || definition == StaticHollowDefinition.ADJUCHA_HORNED
                || definition == StaticHollowDefinition.BOSS_DEMON;
    }

    /** Whether an ordinary hollow may still spawn at pos under the shared ambient caps. */
    public static boolean hasSharedOrdinarySpawnCapacity(ServerLevel level, BlockPos pos) {
        // Applies these caps without pressure floors: the nearby cap is the plain config value,
        // the wide cap uses phase 0, and every count must stay strictly below its cap. Also
        // returns false when no eligible player is in the level.
        int activePlayers = (int) level.players().stream()
                .filter(ProceduralHollowSpawner::isSpawnEligiblePlayer).count();
        return activePlayers > 0
                && countAllHollowsInChunk(level, pos) < CHUNK_CAP
                && countAllHollows(level, pos, CLUSTER_RADIUS) < CLUSTER_CAP
                && countAllHollows(level, pos, NEARBY_RADIUS) < BleachServerConfig.ambientHollows(true).nearbyCap()
                && countAllHollows(level, pos, WIDE_RADIUS) < getWideCap(activePlayers, 0);
    }

    /**
     * elite marks the choices subject to ELITE_CAP: both Adjuchas, Menos and Vasto.
     */
    private enum SpawnChoice {
        SPIDER(false),
        ACIDWIRE(false),
        FISHBONE_D(false),
        DEMI_MINDLESS(false),
        SCORPION(false),
        CYCLOPS(false),
        ADJUCHA_TENTACLES(true),
        ADJUCHA_HORNED(true),
        MENOS(true),
        VASTO(true);

        private final boolean elite;

        SpawnChoice(boolean elite) {
            this.elite = elite;
        }
    }
}
