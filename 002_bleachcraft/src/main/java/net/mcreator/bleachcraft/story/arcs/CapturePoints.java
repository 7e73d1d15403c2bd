/*
 * Runs one capture-point quest step per player on the server. ensure reads the quest log through
 * current, sets or searches for a site marker, and stores a Point in LIVE. arrive then grounds the
 * point and opens the tear. Each server tick drains PENDING, runs a periodic sweep, and every 10
 * ticks runs heal and check for each live point. check moves a point through HOLDING, RESET and
 * capture into the GARGANTA phase, and a click on the prop completes the step through
 * QuestService.onCapture. The static concurrent sets and maps are shared by the event handlers and
 * by the search callback, which runs its work on the server thread through execute.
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
import net.minecraft.core.BlockPos;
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
 * CAPTURE_POINT objectives: a site is marked for the player, a tear opens at
 * the edge of the ring and spawns hollows while the player holds the ring, and
 * a captured point forms a Garganta whose click completes the step.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class CapturePoints {
    /** Every entity spawned for a point carries this tag. */
    public static final String TAG = "bc_capture";
    /** Carried by the clickable Interaction prop. */
    public static final String PROP_TAG = "bc_capture_prop";
    /** Persistent-data key holding the owning player's UUID. */
    public static final String OWNER_KEY = "bc_capture_owner";

    /** Scale of the tear the hollows spawn from. */
    static final float TEAR_SCALE = 0.55F;
    /** Scale of the Garganta formed on capture. */
    static final float GARGANTA_SCALE = 1.0F;
    /** Open duration handed to the portal. */
    static final int GARGANTA_OPEN = 72_000;
    /** How long the dry-land search may run. */
    static final long SEARCH_TIMEOUT_SECONDS = 20L;

    /** Interval, in ticks, of the backstop sweep that retries ensure. */
    static final int SWEEP_TICKS = 200;
    /** Consecutive missing readings before a tear or Garganta is rebuilt. */
    static final int HEAL_CHECKS = 3;

    /** Players with a dry-land search in flight. */
    private static final Set<UUID> SEARCHING = ConcurrentHashMap.newKeySet();
    /** The live point of each player. */
    private static final Map<UUID, Point> LIVE = new ConcurrentHashMap<>();
    /** Game time each player was last told about the level requirement. */
    private static final Map<UUID, Long> LEVEL_TOLD = new ConcurrentHashMap<>();
    /** Entities spawned by this class; tagged entities not in here are refused on join. */
    private static final Set<UUID> OWNED = ConcurrentHashMap.newKeySet();
    /** Players to ensure on the next server tick. */
    private static final Set<UUID> PENDING = ConcurrentHashMap.newKeySet();

    /**
     * Holds only static state and handlers, so it is never instantiated.
     */
    private CapturePoints() {
    }

    /**
     * Mutable state of one player's point. phase starts at NONE, becomes HOLDING while the ring is
     * held, RESET after a pause or a death, GARGANTA once captured, and CAPTURED only in the final
     * packet sent after the click.
     */
    static final class Point {
        final UUID owner;
        final String questId;
        final String key;
        final String marker;
        final String dimension;
        /**
         * point is the 1-based step number, equal to done + 1 from current. total is the
         * objective's count.
         */
        final int point;
        final int total;
        /**
         * The marker position read when the Point was built. centre replaces it as the real
         * location once arrive has found the ground.
         */
        final int siteX;
        final int siteY;
        final int siteZ;
        /** Set once the surface of the site is known. */
        @Nullable
        Vec3 centre;
        /**
         * The ground spot under the tear. Hollows spawn here, and heal uses it to rebuild the
         * tear.
         */
        @Nullable
        Vec3 tearAt;

        CapturePointPayload.Phase phase = CapturePointPayload.Phase.NONE;
        /**
         * While HOLDING, this is the game time the hold began, shifted back by any kept progress.
         * After pause it carries the kept tick count instead, and after a death it is -1.
         */
        long startTick;
        /**
         * Ticks of progress kept by a pause, clamped to 0..599 and consumed when the player
         * re-enters.
         */
        long held;
        long nextSpawn;
        /** Hollows spawned so far; feeds the spawn pick. */
        int spawned;
        /** The alive count last sent to the client. */
        int aliveSent = -1;
        /**
         * Consecutive heal readings in which the tear or Garganta was missing. It resets on any
         * present or unloaded reading.
         */
        int missingChecks;

        @Nullable
        UUID tear;
        @Nullable
        UUID garganta;
        /** Interaction prop clicked to finish the point. */
        @Nullable
        UUID click;

        /**
         * UUIDs of spawned hollows. alive prunes dead or missing ones, and discardHollows empties
         * the list.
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

    /** The active capture-point objective of a quest; orders never count. */
    record Current(String questId, QuestDefinition.Objective objective, int done) {
    }

    /**
     * Walks the active quests, skipping unknown ids, missing progress, orders and any step that is
     * not CAPTURE_POINT with an area. A match in the player's dimension returns at once; otherwise
     * the first match seen is returned, or null if none.
     */
    static @Nullable Current current(ServerPlayer player) {
        QuestLog log = QuestService.log(player);
        String here = player.level().dimension().identifier().toString();
        Current elsewhere = null;
        for (String id : log.active()) {
            QuestDefinition quest = QuestRegistry.get(id);
            QuestLog.Progress progress = log.get(id);
            if (quest == null || progress == null) {
                continue;
            }
            if (quest.isOrder()) {
                continue;
            }
            QuestDefinition.Objective objective = QuestRules.current(quest, progress);
            if (objective == null || objective.type() != ObjectiveType.CAPTURE_POINT || objective.area() == null) {
                continue;
            }
            // done is the progress count of the current stage, so the point being worked on is
            // done + 1.
            Current current = new Current(id, objective, progress.count(progress.stage()));
            // Prefer an objective in the player's dimension; otherwise the first one found.
            if (objective.area().dimension().equals(here)) {
                return current;
            }
            if (elsewhere == null) {
                elsewhere = current;
            }
        }
        return elsewhere;
    }

    /** Queue an ensure for the next tick. */
    public static void onQuestSaved(ServerPlayer player) {
        // Only connected players are queued; the actual ensure runs in onServerTick.
        if (player != null && player.connection != null) {
            PENDING.add(player.getUUID());
        }
    }

    /** Whether the player has a live point. */
    public static boolean live(ServerPlayer player) {
        return player != null && LIVE.containsKey(player.getUUID());
    }

    /** Debug summary of the player's point. */
    public static String describe(ServerPlayer player) {
        Point point = player == null ? null : LIVE.get(player.getUUID());
        if (point == null) {
            return "none";
        }
        // Produces a single line such as "HOLDING 2/3 questId site 100 -40 centre 101 64 -38
        // hollows 2 spawned 5 tear true garganta false click false". The centre shows "-" until
        // arrive has run.
        return point.phase
                + " " + point.point + "/" + point.total
                + " " + point.questId
                + " site " + point.siteX + " " + point.siteZ
                + " centre " + (point.centre == null
                        ? "-"
                        : ((int) Math.floor(point.centre.x) + " " + (int) Math.floor(point.centre.y) + " " + (int) Math.floor(point.centre.z)))
                + " hollows " + point.hollows.size()
                + " spawned " + point.spawned
                + " tear " + (point.tear != null)
                + " garganta " + (point.garganta != null)
                + " click " + (point.click != null);
    }

    /** Whether a dry-land search is running for the player. */
    public static boolean searching(ServerPlayer player) {
        return player != null && SEARCHING.contains(player.getUUID());
    }

    /** The point's centre, once the site's surface is known. */
    public static @Nullable Vec3 centre(ServerPlayer player) {
        Point point = player == null ? null : LIVE.get(player.getUUID());
        return point == null ? null : point.centre;
    }

    /** Test hook: a holding point captures after the given number of ticks. */
    public static boolean qaCaptureIn(ServerPlayer player, int ticks) {
        Point point = player == null ? null : LIVE.get(player.getUUID());
        if (point == null || point.phase != CapturePointPayload.Phase.HOLDING) {
            return false;
        }
        // Assumes a 600-tick hold. Setting startTick to now + ticks - 600 makes elapsed time 600 -
        // ticks. For example, ticks 100 gives startTick = now - 500, which reaches 600 after 100
        // more ticks.
        point.startTick = player.level().getGameTime() + ticks - 600L;
        return true;
    }

    /** The Garganta's click prop, if one is placed. */
    public static @Nullable Entity clickTarget(ServerPlayer player) {
        Point point = player == null ? null : LIVE.get(player.getUUID());
        // Returns null when there is no point or no click prop, when the level is not a
        // ServerLevel, or when the prop entity is not loaded.
        return point == null || point.click == null || !(player.level() instanceof ServerLevel level)
                ? null
                : level.getEntity(point.click);
    }

    /** The Silbern spot pair for this player: starting from one derived from the
     *  player's UUID, the first pair not within 40 blocks of another player's
     *  live point in the dimension. */
    static int silbernPair(ServerPlayer player, String dimension) {
        // floorMod keeps the start index non-negative for negative hash codes. With 4 pairs and a
        // start of 2, the pairs are tried in the order 2, 3, 0, 1.
        SilbernSpots.Spot[][] pairs = SilbernSpots.CAPTURE_PAIRS;
        int first = Math.floorMod(player.getUUID().hashCode(), pairs.length);
        for (int i = 0; i < pairs.length; i++) {
            int pair = (first + i) % pairs.length;
            boolean taken = false;
            for (Point other : LIVE.values()) {
                // The player's own point and points in other dimensions never block a pair.
                if (other.owner.equals(player.getUUID()) || !other.dimension.equals(dimension)) {
                    continue;
                }
                for (SilbernSpots.Spot spot : pairs[pair]) {
                    double dx = other.siteX - spot.x();
                    double dz = other.siteZ - spot.z();
                    // Compares squared distances against 40² = 1600, avoiding a square root. Any
                    // spot of the pair within 40 blocks of another site marks the pair taken.
                    if (dx * dx + dz * dz < 40.0 * 40.0) {
                        taken = true;
                    }
                }
            }
            if (!taken) {
                return pair;
            }
        }
        // When every pair is taken, the player's derived start pair is used anyway.
        return first;
    }

    /** Bring the player's point in line with the quest log. */
    static void ensure(ServerPlayer player) {
        ensure(player, true);
    }

    /**
     * tell controls only the level-requirement message; the sweep passes false so it stays quiet.
     */
    static void ensure(ServerPlayer player, boolean tell) {
        if (player == null || !player.isAlive() || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        Current current = current(player);
        Point live = LIVE.get(player.getUUID());

        // With no capture objective left, any live point is torn down and the client readout is
        // cleared.
        if (current == null) {
            if (live != null) {
                end(level.getServer(), live, true);
            }
            return;
        }
        String here = level.dimension().identifier().toString();
        if (live != null) {
            // The point is rebuilt when the quest, the step number or the player's dimension no
            // longer matches it.
            boolean changed = !live.questId.equals(current.questId())
                    || live.point != current.done() + 1
                    || !live.dimension.equals(here);
            if (changed) {
                end(level.getServer(), live, true);
                live = null;
            }
        }
        // An unchanged live point needs nothing more.
        if (live != null) {
            return;
        }

        // Below the step's level nothing spawns; the player is told at most once a minute.
        int need = StoryArcs.stepLevelNeeded(player, current.questId());
        // A positive need is the level the player is missing for this step. No point is built and
        // no marker is set while it is above zero.
        if (need > 0) {
            long now = level.getGameTime();
            Long told = LEVEL_TOLD.get(player.getUUID());
            // The now < told test re-arms the message if the game time reads lower than the stored
            // time.
            if (tell && (told == null || now - told >= 1200L || now < told)) {
                LEVEL_TOLD.put(player.getUUID(), now);
                StoryArcs.tellStepLevel(player, need);
            }
            return;
        }

        QuestDefinition.Area area = current.objective().area();
        // The point is only built in the objective's dimension.
        if (!area.dimension().equals(here)) {
            return;
        }
        StoryState state = StoryState.of(player);

        QuestMarkers.Marker marker = QuestMarkers.get(state, area.marker());
        // A missing marker, or one in another dimension, means a new site must be chosen.
        if (marker == null || !here.equals(marker.dimension())) {
            RandomSource random = level.getRandom();
            // Rolls a candidate site from the player's x and z, a random bearing in radians and a
            // random fraction. The result is used as [x, z].
            int[] site = CapturePointRules.site(
                    player.getX(),
                    player.getZ(),
                    random.nextDouble() * Math.PI * 2.0,
                    random.nextDouble());
            // The Silbern quest uses fixed sites.
            String questId = current.questId();
            // Only this quest id gets a fixed site. captureSite may still return null, in which
            // case the dry-land search runs as for any other quest.
            int[] fixed = "quincy_disappearance/schatten_points".equals(questId)
                    ? SilbernSpots.captureSite(level, current.done(), silbernPair(player, here))
                    : null;
            if (fixed == null) {
                /**
                 * Search for dry land near the rolled site on the side; the
                 * marker is set when it completes, falling back to the rolled
                 * site on failure or timeout.
                 */
                if (!SEARCHING.add(player.getUUID())) {
                    return;
                }
                UUID id = player.getUUID();
                int[] roll = site;
                // The search completes off the server thread. orTimeout fails it after
                // SEARCH_TIMEOUT_SECONDS, and whenComplete hands both outcomes back through
                // execute.
                ZoneSites.find(level, site[0], site[1])
                        .orTimeout(SEARCH_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                        .whenComplete((found, failure) -> level.getServer().execute(() -> {
                    SEARCHING.remove(id);
                    ServerPlayer owner = level.getServer().getPlayerList().getPlayer(id);
                    // If the owner logged out or changed level, the result is dropped. SEARCHING
                    // is already cleared, so a later sweep or queued ensure starts over.
                    if (owner == null || owner.level() != level) {
                        return;
                    }
                    // A failure or timeout leaves found null, so the rolled site is used.
                    int[] at = found != null ? found : roll;
                    // The player's current Y is only provisional; arrive moves the marker onto the
                    // ground.
                    QuestMarkers.set(StoryState.of(owner), area.marker(), here, at[0], owner.getBlockY(), at[1]);
                    QuestService.follow(owner, current.questId());
                    QuestWaypoints.refresh(owner);
                    BleachcraftMod.LOGGER.info(
                            "Capture point {} {} for {} at {} {} in {} (dry land search)",
                            current.questId(),
                            current.done() + 1,
                            owner.getGameProfile().name(),
                            at[0],
                            at[1],
                            here);
                    // The second pass finds the new marker and builds the Point.
                    ensure(owner);
                }));
                return;
            }
            site = fixed;
            // A fixed site is marked at once and read back, so the code below builds the Point in
            // this same call.
            QuestMarkers.set(state, area.marker(), here, site[0], player.getBlockY(), site[1]);
            marker = QuestMarkers.get(state, area.marker());
            QuestService.follow(player, current.questId());
            QuestWaypoints.refresh(player);
            BleachcraftMod.LOGGER.info(
                    "Capture point {} {} for {} at {} {} in {}",
                    current.questId(),
                    current.done() + 1,
                    player.getGameProfile().name(),
                    site[0],
                    site[1],
                    here);
        }
        if (marker == null) {
            return;
        }

        // Also reached when a marker from an earlier run already exists in this dimension, so that
        // site is reused.
        Point point = new Point(
                player.getUUID(),
                current.questId(),
                current.objective().key(),
                area.marker(),
                here,
                current.done() + 1,
                current.objective().count(),
                marker.x(),
                marker.y(),
                marker.z());
        LIVE.put(player.getUUID(), point);
        send(player, point);
        // >> 4 turns a block coordinate into a chunk coordinate; for example, -17 becomes -2. An
        // unloaded chunk defers arrive to the tick loop or onChunkWatch.
        if (level.hasChunk(marker.x() >> 4, marker.z() >> 4)) {
            arrive(level, point, player);
        }
    }

    /**
     * Find the ground at the site, move the marker onto it and open the tear
     * at the edge of the ring.
     */
    private static void arrive(ServerLevel level, Point point, ServerPlayer player) {
        // Runs at most once per Point: a set centre means arrive has already run. The ring, tear
        // and hollows all depend on centre.
        if (point.centre != null) {
            return;
        }
        RandomSource random = level.getRandom();
        // The ground is sought within a radius of 3.0 blocks around the marked site.
        Vec3 centre = OrderSites.safeSpot(level, point.siteX, point.siteZ, 3.0, random);
        point.centre = centre;
        // The marker is moved to the floored centre, correcting the provisional Y set when the
        // site was chosen.
        QuestMarkers.set(StoryState.of(player), point.marker, point.dimension,
                (int) Math.floor(centre.x),
                (int) Math.floor(centre.y),
                (int) Math.floor(centre.z));
        QuestWaypoints.refresh(player);

        // The tear stands 8 blocks from the centre on a random bearing.
        double angle = random.nextDouble() * Math.PI * 2.0;
        // For example, an angle of 0 asks for ground at centre.x + 8 and centre.z. The 8 matches
        // the ring radius sent in the packets.
        Vec3 edge = OrderSites.safeSpot(
                level,
                (int) Math.floor(centre.x + Math.cos(angle) * 8.0),
                (int) Math.floor(centre.z + Math.sin(angle) * 8.0),
                1.0,
                random);
        point.tearAt = edge;
        // The tear hovers 1.2 blocks above its ground spot and turns to face the centre. If it
        // fails to spawn, tear stays null until heal rebuilds it.
        DimensionalPortalEntity tear = garganta(level, player, edge.add(0.0, 1.2, 0.0), centre, TEAR_SCALE);
        if (tear != null) {
            point.tear = tear.getUUID();
        }
        send(player, point);
        // A point already held forms its Garganta straight away.
        if (StoryState.of(player).flag(heldFlag(point.marker))) {
            capture(level, player, point);
        }
    }

    /** Story flag marking a point as held. */
    static String heldFlag(String marker) {
        // For example, a marker "foo" gives the flag "foo.held".
        return marker + ".held";
    }

    /** Spawns a scenic Garganta portal facing the given position. */
    private static @Nullable DimensionalPortalEntity garganta(ServerLevel level,
            ServerPlayer owner, Vec3 at, Vec3 facing, float scale) {
        // Used both for the small tear and for the full Garganta; only scale differs between the
        // two.
        DimensionalPortalEntity gate = new DimensionalPortalEntity(BleachEntities.DIMENSIONAL_PORTAL.get(), level);
        gate.setPos(at.x, at.y, at.z);
        // atan2(-dx, dz) gives the yaw that faces the target. A target straight along +z gives 0°,
        // and one along +x gives -90°.
        float yaw = (float) Math.toDegrees(Math.atan2(-(facing.x - at.x), facing.z - at.z));
        gate.configure(PortalType.GARGANTA, owner.getUUID(),
                level.dimension(), at.x, at.y, at.z,
                20, GARGANTA_OPEN, 30, yaw, scale, scale);
        gate.setScenic();
        // own must run before addFreshEntity, because onJoin cancels any TAG-carrying entity whose
        // UUID is not yet in OWNED.
        own(gate, owner);
        // A refused spawn is removed from OWNED again and returns null, which callers store as a
        // missing entity.
        if (!level.addFreshEntity(gate)) {
            OWNED.remove(gate.getUUID());
            return null;
        }
        level.playSound(null, at.x, at.y, at.z, BleachSounds.GARGANTA_SFX.get(),
                SoundSource.HOSTILE, 1.0F, scale < 1.0F ? 1.2F : 0.9F);
        return gate;
    }

    /**
     * Marks an entity as this class's own: the shared tag, the owner UUID in persistent data, and
     * registration in OWNED so onJoin lets it in.
     */
    private static void own(Entity entity, ServerPlayer owner) {
        entity.addTag(TAG);
        entity.getPersistentData().putString(OWNER_KEY, owner.getUUID().toString());
        OWNED.add(entity.getUUID());
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();

        if (!PENDING.isEmpty()) {
            // Iterates over a snapshot. Ids queued while ensure runs stay in PENDING for the next
            // tick.
            for (UUID id : List.copyOf(PENDING)) {
                PENDING.remove(id);
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                if (player != null) {
                    ensure(player);
                }
            }
        }

        // Backstop sweep for players with neither a point nor a search running.
        if (server.getTickCount() % SWEEP_TICKS == 0) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (!LIVE.containsKey(player.getUUID())) {
                    if (SEARCHING.contains(player.getUUID())) {
                        continue;
                    }
                    ensure(player, false);
                }
            }
        }

        // Per-point work runs once every 10 ticks, so HEAL_CHECKS = 3 means about 30 ticks of
        // absence before a rebuild.
        if (LIVE.isEmpty() || server.getTickCount() % 10 != 0) {
            return;
        }
        // A snapshot is used because end and capture handling can remove entries from LIVE during
        // the loop.
        for (Point point : List.copyOf(LIVE.values())) {
            ServerPlayer player = server.getPlayerList().getPlayer(point.owner);
            // An offline owner ends the point without a client packet.
            if (player == null) {
                end(server, point, false);
                continue;
            }
            // A point is left untouched while its owner is in another dimension; the next ensure
            // for that player ends it.
            if (!(player.level() instanceof ServerLevel level)
                    || !level.dimension().identifier().toString().equals(point.dimension)) {
                continue;
            }
            // Points not yet grounded wait here for their site chunk; heal and check need a
            // centre.
            if (point.centre == null) {
                if (level.hasChunk(point.siteX >> 4, point.siteZ >> 4)) {
                    arrive(level, point, player);
                }
                continue;
            }
            heal(level, player, point);
            check(level, player, point);
        }
    }

    /**
     * Rebuilds the tear, or the Garganta and its click prop, once they have
     * read missing for {@link #HEAL_CHECKS} checks in a row while their spot
     * is entity-ticking.
     */
    private static void heal(ServerLevel level, ServerPlayer player, Point point) {
        // Watches the tear before capture, and the Garganta plus its click prop after capture.
        Vec3 centre = point.centre;
        if (centre == null) {
            return;
        }
        boolean garganta = point.phase == CapturePointPayload.Phase.GARGANTA;
        Vec3 spot = garganta ? centre : point.tearAt;
        // An unloaded spot is not counted as missing, so simply walking away never triggers a
        // rebuild.
        if (spot == null || !level.isPositionEntityTicking(BlockPos.containing(spot))) {
            point.missingChecks = 0;
            return;
        }
        boolean missing = garganta
                ? (gone(level, point.garganta) || gone(level, point.click))
                : gone(level, point.tear);
        if (!missing) {
            point.missingChecks = 0;
            return;
        }
        // Only the third missing reading in a row rebuilds. The counter is zeroed first, so the
        // count starts fresh afterwards.
        if (++point.missingChecks < HEAL_CHECKS) {
            return;
        }
        point.missingChecks = 0;
        if (garganta) {
            // Drop whichever is gone, then form what is missing.
            if (gone(level, point.garganta)) {
                drop(level, point.garganta);
                point.garganta = null;
            }
            if (gone(level, point.click)) {
                drop(level, point.click);
                point.click = null;
            }
            // formGarganta recreates only the fields that are null, so an intact Garganta or prop
            // is kept.
            formGarganta(level, player, point);
            send(player, point);
        } else {
            // Any stale tear is removed before a fresh one is spawned at the stored tearAt.
            drop(level, point.tear);
            DimensionalPortalEntity tear = garganta(
                    level, player, point.tearAt.add(0.0, 1.2, 0.0), centre, TEAR_SCALE);
            point.tear = tear == null ? null : tear.getUUID();
        }
        BleachcraftMod.LOGGER.info("Capture point {} {} for {}: {} put back",
                point.questId, point.point, player.getGameProfile().name(),
                garganta ? "the Garganta" : "the tear");
    }

    /** True when the id is null or its entity is missing or removed. */
    private static boolean gone(ServerLevel level, @Nullable UUID id) {
        // A null id counts as gone, so a portal that failed to spawn is rebuilt by heal.
        if (id == null) {
            return true;
        }
        Entity entity = level.getEntity(id);
        return entity == null || entity.isRemoved();
    }

    private static void drop(ServerLevel level, @Nullable UUID id) {
        if (id != null) {
            discard(level, id);
        }
    }

    /** Tracks the player entering and leaving the ring, spawns hollows and completes the capture. */
    private static void check(ServerLevel level, ServerPlayer player, Point point) {
        // Does nothing once the Garganta has formed; from then on, completion comes only from
        // onClicked.
        Vec3 centre = point.centre;
        if (centre == null || point.phase == CapturePointPayload.Phase.GARGANTA) {
            return;
        }
        // The barrier packet is resent on every check, which is every 10 ticks, whatever the
        // phase.
        ring(level, player, centre, point.phase == CapturePointPayload.Phase.HOLDING);
        double dx = player.getX() - centre.x;
        double dz = player.getZ() - centre.z;
        long now = level.getGameTime();

        if (point.phase != CapturePointPayload.Phase.HOLDING) {
            // Entry needs a living player inside the ring per CapturePointRules.inside and within
            // 12 blocks of the centre's height.
            if (player.isAlive()
                    && CapturePointRules.inside(dx, dz)
                    && Math.abs(player.getY() - centre.y) < 12.0) {
                point.phase = CapturePointPayload.Phase.HOLDING;
                // Resume from the progress kept by a pause.
                point.startTick = now - point.held;
                point.held = 0;
                // Setting nextSpawn to now makes a hollow spawn on the first holding check.
                point.nextSpawn = now;
                send(player, point);
            }
            return;
        }

        // Leaving is judged by CapturePointRules.left rather than by the negation of inside, and
        // it does not test height.
        if (CapturePointRules.left(dx, dz)) {
            pause(player, point, now);
            return;
        }
        // Capture is tested before spawning, so no hollow appears on the tick the point is taken.
        if (CapturePointRules.captured(now, point.startTick)) {
            capture(level, player, point);
            return;
        }
        if (now >= point.nextSpawn) {
            spawnHollow(level, player, point);
            // The next spawn time is derived from the previous one, not from now, so the schedule
            // does not drift with the 10-tick check interval.
            point.nextSpawn = CapturePointRules.nextSpawn(point.nextSpawn);
        }
        // alive also prunes the list; a packet is sent only when the count differs from the last
        // one sent.
        int alive = alive(level, point);
        if (alive != point.aliveSent) {
            send(player, point);
        }
    }

    // -------------------------------------------------------------------- ring

    private static void ring(ServerLevel level, ServerPlayer player, Vec3 centre, boolean holding) {
        // The ring is drawn on the client as a field barrier.
        FieldBarrierPayload.send(player, centre, 8.0, false);
    }

    // -------------------------------------------------------------------- waves

    private static void spawnHollow(ServerLevel level, ServerPlayer player, Point point) {
        // Hollows come from the tear, or from the centre if the tear spot is unknown.
        Vec3 at = point.tearAt != null ? point.tearAt : point.centre;
        if (at == null) {
            return;
        }
        RandomSource random = level.getRandom();
        // Picks a demi or beast pool at random; spawned is passed and then incremented, so each
        // pick sees how many came before it.
        String id = StarterHollows.pick(
                random.nextBoolean() ? StarterHollows.DEMI : StarterHollows.BEAST,
                point.spawned++,
                random.nextDouble());
        Entity entity = OrderSites.create(level, id);
        if (entity == null) {
            BleachcraftMod.LOGGER.warn("Capture point: cannot spawn '{}'", id);
            return;
        }
        entity.snapTo(at.x, at.y, at.z, random.nextFloat() * 360.0F, 0.0F);
        if (entity instanceof Mob mob) {
            // Any runtime failure in finalizeSpawn is ignored and the hollow is still placed.
            try {
                mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()), EntitySpawnReason.EVENT, null);
            } catch (RuntimeException ignored) {
            }
        }
        // Move to a safe spot that fits the entity's size.
        Vec3 foot = OrderSites.safeSpot(level, (int) Math.floor(at.x), (int) Math.floor(at.z), 2.0, random, entity.getDimensions(entity.getPose()));
        entity.snapTo(foot.x, foot.y, foot.z, entity.getYRot(), 0.0F);
        own(entity, player);
        // A second, owner-specific tag is added next to the shared one.
        entity.addTag(TAG + "_" + player.getUUID());
        if (!level.addFreshEntity(entity)) {
            OWNED.remove(entity.getUUID());
            return;
        }
        point.hollows.add(entity.getUUID());
        if (entity instanceof Mob mob) {
            // Each spawned mob is set to target the point's owner.
            mob.setTarget(player);
        }
    }

    /** Prunes dead or missing hollows and returns how many remain. */
    private static int alive(ServerLevel level, Point point) {
        // Pruned hollows are also dropped from OWNED, keeping that set in step with the live
        // entities.
        point.hollows.removeIf(id -> {
            Entity entity = level.getEntity(id);
            boolean gone = entity == null || !entity.isAlive();
            if (gone) {
                OWNED.remove(id);
            }
            return gone;
        });
        return point.hollows.size();
    }

    // ----------------------------------------------------------------- resets

    private static void pause(ServerPlayer player, Point point, long now) {
        // Elapsed hold time is clamped to 0..599. For example, 700 elapsed ticks keep 599, and a
        // negative value keeps 0.
        point.held = Math.max(0L, Math.min(599L, now - point.startTick));
        point.phase = CapturePointPayload.Phase.RESET;
        // In RESET, startTick holds the kept tick count rather than a game time; check rebuilds
        // the real start from held on re-entry.
        point.startTick = point.held;
        send(player, point);
        player.sendSystemMessage(Component.translatableWithFallback(
                "bleachcraft.arc.capture.paused",
                "Capture paused. Return to the ring.").withStyle(ChatFormatting.GOLD), true);
    }

    /** Death clears the hollows and the held progress. */
    private static void reset(ServerLevel level, ServerPlayer player, Point point) {
        // Unlike a pause, a death discards the hollows and drops all progress.
        discardHollows(level, point);
        point.phase = CapturePointPayload.Phase.RESET;
        // A startTick of -1 together with held 0 marks a reset with nothing kept; onDeath
        // therefore skips later resets until the ring is held again.
        point.startTick = -1;
        point.held = 0;
        send(player, point);
        player.sendSystemMessage(Component.translatableWithFallback(
                "bleachcraft.arc.capture.reset",
                "The capture was lost. Stand in the ring again.").withStyle(ChatFormatting.RED), true);
    }

    // --------------------------------------------------------------- a capture

    private static void capture(ServerLevel level, ServerPlayer player, Point point) {
        // Hollows are discarded and the tear is closed through the portal rather than discarded.
        discardHollows(level, point);
        // The Garganta replaces the tear.
        closeGarganta(level, point.tear);
        point.tear = null;
        // If centre is null, the tear is still closed but no Garganta forms and the phase is left
        // unchanged.
        if (point.centre == null) {
            return;
        }
        formGarganta(level, player, point);
        point.phase = CapturePointPayload.Phase.GARGANTA;
        // Setting the held flag lets arrive reform the Garganta if the point is rebuilt before the
        // click.
        StoryState.of(player).setFlag(heldFlag(point.marker), true);
        send(player, point);
        player.sendSystemMessage(Component.translatableWithFallback(
                "bleachcraft.arc.capture.captured",
                "Point captured. A Garganta has formed.").withStyle(ChatFormatting.GOLD), true);
    }

    /** Places the Garganta and its click prop, whichever is missing. */
    private static void formGarganta(ServerLevel level, ServerPlayer player, Point point) {
        // Only entities whose UUID field is null are created, so capture and heal can share this
        // method.
        Vec3 centre = point.centre;
        if (centre == null) {
            return;
        }
        if (point.garganta == null) {
            DimensionalPortalEntity gate = garganta(
                    level, player, centre.add(0.0, 1.6, 0.0), player.position(), GARGANTA_SCALE);
            point.garganta = gate == null ? null : gate.getUUID();
        }
        if (point.click == null) {
            Entity click = prop(level, EntityTypes.INTERACTION, interactionTag(), centre, player);
            point.click = click == null ? null : click.getUUID();
        }
    }

    /** NBT for the click prop's Interaction. */
    private static CompoundTag interactionTag() {
        // Standard Interaction entity fields: a 1.8-wide, 3.0-high hitbox with its response flag
        // enabled.
        CompoundTag tag = new CompoundTag();
        tag.putFloat("width", 1.8F);
        tag.putFloat("height", 3.0F);
        tag.putBoolean("response", true);
        return tag;
    }

    /**
     * The entity is built from NBT through loadEntityRecursive, with its position set in the
     * callback. Any runtime failure is logged and returns null.
     */
    private static @Nullable Entity prop(ServerLevel level, EntityType<?> type, CompoundTag tag, Vec3 at, ServerPlayer owner) {
        try {
            Entity entity = EntityType.loadEntityRecursive(type, tag, level, EntitySpawnReason.EVENT, e -> {
                e.snapTo(at.x, at.y, at.z, 0.0F, 0.0F);
                return e;
            });
            if (entity == null) {
                return null;
            }
            own(entity, owner);
            // PROP_TAG is how onClicked recognises a click target, in addition to the shared TAG.
            entity.addTag(PROP_TAG);
            if (!level.addFreshEntity(entity)) {
                OWNED.remove(entity.getUUID());
                return null;
            }
            return entity;
        } catch (RuntimeException failed) {
            BleachcraftMod.LOGGER.warn("Capture point: cannot place a {}", type, failed);
            return null;
        }
    }

    /**
     * Handles a click on a capture prop. Any prop click is consumed; only the
     * player's own prop in the GARGANTA phase completes the point.
     */
    static boolean onClicked(ServerPlayer player, @Nullable Entity target) {
        // Returns false only for targets without PROP_TAG, which leaves the event to other
        // handlers.
        if (target == null || !target.entityTags().contains(PROP_TAG)) {
            return false;
        }
        Point point = LIVE.get(player.getUUID());
        // A click on another player's prop, or on one's own prop outside the GARGANTA phase, is
        // swallowed without effect.
        if (point == null || point.phase != CapturePointPayload.Phase.GARGANTA
                || !target.getUUID().equals(point.click)) {
            return true;
        }
        ServerLevel level = player.level();
        // The point is removed from LIVE before its entities go, so the tick loop and end no
        // longer see it.
        LIVE.remove(player.getUUID());
        discard(level, point.click);
        closeGarganta(level, point.garganta);
        player.sendSystemMessage(Component.translatableWithFallback(
                "bleachcraft.arc.capture.line",
                "Feels like a mixture of Hollow and Shinigami reiatsu...")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        StoryState state = StoryState.of(player);
        // Clearing the marker and the held flag keeps the next step from reusing this site or
        // capturing at once; the quest's point counter goes up by one.
        QuestMarkers.clear(state, point.marker);
        state.setFlag(heldFlag(point.marker), false);
        state.add(CapturePointRules.pointsCounter(point.questId), 1);
        // The final CAPTURED packet is sent even though the Point has already left LIVE.
        point.phase = CapturePointPayload.Phase.CAPTURED;
        send(player, point);
        // onCapture runs last, after all local state is settled, since it advances the quest.
        QuestService.onCapture(player, point.key);
        return true;
    }

    // ---------------------------------------------------------------- teardown

    /** Ends the player's live point and its entities; the quest log is untouched. */
    public static void endFor(ServerPlayer player) {
        // PENDING is cleared as well, so a queued ensure cannot rebuild the point on the next
        // tick.
        if (player == null) {
            return;
        }
        PENDING.remove(player.getUUID());
        Point point = LIVE.get(player.getUUID());
        if (point != null) {
            end(player.level().getServer(), point, false);
        }
    }

    /** Ends a point and removes its entities; with {@code tell} the client readout is cleared. */
    static void end(MinecraftServer server, Point point, boolean tell) {
        // LIVE is cleared first. The point's level is then found by comparing dimension id
        // strings, and only entities in that level are discarded.
        LIVE.remove(point.owner);
        ServerLevel level = null;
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
        // Only a connected owner is sent the NONE packet, and only when tell is set.
        if (tell && player != null && player.connection != null) {
            PacketDistributor.sendToPlayer(player, CapturePointPayload.NONE);
        }
    }

    /**
     * Each id is discarded and the list is then emptied, so alive reports 0 afterwards.
     */
    private static void discardHollows(ServerLevel level, Point point) {
        for (UUID id : point.hollows) {
            discard(level, id);
        }
        point.hollows.clear();
    }

    /**
     * OWNED is cleared even when the entity is not loaded, so a later load of it is refused by
     * onJoin.
     */
    private static void discard(ServerLevel level, @Nullable UUID id) {
        if (id == null) {
            return;
        }
        OWNED.remove(id);
        Entity entity = level.getEntity(id);
        if (entity != null) {
            entity.discard();
        }
    }

    /**
     * Only a loaded portal entity is closed through its own closeGarganta; anything else is just
     * dropped from OWNED.
     */
    private static void closeGarganta(ServerLevel level, @Nullable UUID id) {
        if (id == null) {
            return;
        }
        OWNED.remove(id);
        if (level.getEntity(id) instanceof DimensionalPortalEntity gate) {
            gate.closeGarganta();
        }
    }

    // ----------------------------------------------------------------- packets

    private static void send(ServerPlayer player, Point point) {
        // Skipped for players without a connection, as at login or logout edges.
        if (player.connection == null) {
            return;
        }
        Vec3 at = point.centre;
        int alive = point.hollows.size();
        // Records the count being sent, so check can tell when the alive count has changed.
        point.aliveSent = alive;
        int gargantaId = -1;
        // The Garganta's network entity id is sent when it is loaded, otherwise -1.
        if (point.garganta != null && player.level() instanceof ServerLevel level) {
            Entity gate = level.getEntity(point.garganta);
            if (gate != null) {
                gargantaId = gate.getId();
            }
        }
        // The site coordinates are sent until centre is known. The 8.0F radius matches the ring
        // drawn by ring and the tear distance used in arrive.
        PacketDistributor.sendToPlayer(player, new CapturePointPayload(
                point.phase,
                point.point,
                point.total,
                CapturePointRules.placeKey(point.dimension),
                point.startTick,
                30,
                alive,
                at == null ? point.siteX : (int) Math.floor(at.x),
                at == null ? point.siteY : (int) Math.floor(at.y),
                at == null ? point.siteZ : (int) Math.floor(at.z),
                8.0F,
                gargantaId));
    }

    // --------------------------------------------------------------- lifecycle

    /** Builds the point when the site's chunk is sent to the player. */
    @SubscribeEvent
    public static void onChunkWatch(ChunkWatchEvent.Watch event) {
        // Grounds a point as soon as its site chunk reaches the owner, rather than waiting for the
        // 10-tick loop.
        if (LIVE.isEmpty()) {
            return;
        }
        ServerPlayer player = event.getPlayer();
        Point point = LIVE.get(player.getUUID());
        if (point == null || point.centre != null) {
            return;
        }
        ChunkPos pos = event.getPos();
        // Only the chunk containing the site, found by >> 4 on x and z, triggers arrive.
        if (pos.x() != point.siteX >> 4 || pos.z() != point.siteZ >> 4) {
            return;
        }
        ServerLevel level = event.getLevel();
        if (!level.dimension().identifier().toString().equals(point.dimension)) {
            return;
        }
        // Arrive later on the server thread, if the point is still the live one.
        level.getServer().execute(() -> {
            if (LIVE.get(player.getUUID()) == point) {
                arrive(level, point, player);
            }
        });
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Canceled deaths and non-player deaths are ignored.
        if (LIVE.isEmpty() || !(event.getEntity() instanceof ServerPlayer player) || event.isCanceled()) {
            return;
        }
        Point point = LIVE.get(player.getUUID());
        // A reset happens only when there is progress to lose: while holding, or while paused with
        // held above zero.
        if (point != null
                && (point.phase == CapturePointPayload.Phase.HOLDING
                        || (point.phase == CapturePointPayload.Phase.RESET && point.held > 0))
                && player.level() instanceof ServerLevel level) {
            reset(level, player, point);
        }
    }

    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // A consumed click cancels the interaction and reports SUCCESS.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (onClicked(player, event.getTarget())) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        // Hitting a prop is handled like clicking it, and the attack is canceled.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (onClicked(player, event.getTarget())) {
            event.setCanceled(true);
        }
    }

    /** Refuses tagged entities that were not spawned by this class. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // OWNED is in-memory and cleared on stop. TAG-carrying entities loaded from saved chunks
        // are therefore never in it and are refused.
        if (event.getLevel().isClientSide()) {
            return;
        }
        Entity entity = event.getEntity();
        if (entity.entityTags().contains(TAG) && !OWNED.contains(entity.getUUID())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Login, respawn and dimension changes all queue an ensure for the next tick instead of
        // running it inside the event.
        if (event.getEntity() instanceof ServerPlayer player) {
            PENDING.add(player.getUUID());
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PENDING.add(player.getUUID());
        }
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PENDING.add(player.getUUID());
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout drops the queued ensure and ends the point; no packet is sent to the leaving
        // player.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        PENDING.remove(player.getUUID());
        Point point = LIVE.get(player.getUUID());
        if (point != null) {
            end(player.level().getServer(), point, false);
        }
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Each point is ended first so that its entities are discarded while the levels still
        // exist.
        for (Point point : List.copyOf(LIVE.values())) {
            end(event.getServer(), point, false);
        }
        // Every shared collection is emptied, so nothing carries over into a server started in the
        // same process.
        LIVE.clear();
        OWNED.clear();
        PENDING.clear();
        SEARCHING.clear();
    }
}
