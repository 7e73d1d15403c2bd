// Stand-in for the host (net.minecraft.server.level): the members the mods call; not the real library.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.saveddata.WeatherData;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.SavedDataStorage;

/**
 * A level of the stand-in server: the players in it, its saved data, forced chunks and scheduled block ticks, and
 * its tick (time, weather, block ticks, block entities and entities).
 */
public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final long seed;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final ServerChunkCache chunkSource;
    private final SavedDataStorage dataStorage;
    private final Set<Long> forcedChunks = new HashSet<>();
    private final PriorityQueue<ScheduledTick> scheduledTicks = new PriorityQueue<>();
    private final LevelData levelData;
    private final java.util.Map<MapId, MapItemSavedData> maps = new java.util.HashMap<>();
    private final StructureManager structureManager = new StructureManager();
    private LevelData.RespawnData respawnData;
    private long tickSequence;

    /**
     * A level of a dimension of the server. The nether and end are 256 high from y 0 (the nether with a ceiling),
     * other dimensions 384 high from y -64. A level made without a generator (null) gets the plain superflat one.
     */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, ChunkGenerator generator, long seed) {
        // Heights are fixed by dimension key here, where the game's level takes its dimension type
        // from the registry.
        super(dimension, dimension == NETHER ? new DimensionType(0, 256, true) : dimension == END ? new DimensionType(0, 256, false)
                : new DimensionType(-64, 384, false), server.registryAccess(), false);
        this.server = server;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(this, generator == null ? new FlatLevelSource() : generator);
        this.dataStorage = new SavedDataStorage(DimensionType.getStorageFolder(dimension, server.getWorldPath(LevelResource.ROOT)).resolve("data"));
        this.respawnData = LevelData.RespawnData.of(dimension, BlockPos.ZERO.above(64), 0.0F, 0.0F);
        this.levelData = new LevelData() {
            @Override
            public LevelData.RespawnData getRespawnData() {
                return respawnData;
            }

            @Override
            public boolean isHardcore() {
                return false;
            }

            @Override
            public boolean isDifficultyLocked() {
                return false;
            }
        };
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    @Override
    public long getSeed() {
        return seed;
    }

    @Override
    public LevelData getLevelData() {
        return levelData;
    }

    public LevelData.RespawnData getRespawnData() {
        return respawnData;
    }

    @Override
    public net.minecraft.server.ServerScoreboard getScoreboard() {
        return server.getScoreboard();
    }

    @Override
    public net.minecraft.server.ServerTickRateManager tickRateManager() {
        return server.tickRateManager();
    }

    /** Sets the weather now; the stand-in's weather stays as set (the times are not counted down). */
    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        setRainLevel(raining ? 1.0F : 0.0F);
        setThunderLevel(thundering ? 1.0F : 0.0F);
    }

    /** Freezes still water on the top of the column in the cold, and lets snow settle there when it snows, as the biome says. */
    public void tickPrecipitation(BlockPos pos) {
        // Works on the one column it is given; the game's level picks a random column per chunk
        // tick, stacks snow layers up to a game-rule height and lets precipitation fill cauldrons.
        BlockPos top = getHeightmapPos(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, pos);
        BlockPos ground = top.below();
        Biome biome = getBiome(top).value();
        if (biome.shouldFreeze(this, ground, true)) {
            setBlockAndUpdate(ground, Blocks.ICE.defaultBlockState());
        }
        if (isRaining() && biome.shouldSnow(this, top)) {
            setBlockAndUpdate(top, Blocks.SNOW.defaultBlockState());
        }
    }

    /** The entity with the id, or the part of a multipart entity with it. */
    public Entity getEntityOrPart(int id) {
        Entity entity = getEntity(id);
        if (entity != null) {
            return entity;
        }
        for (Entity part : dragonParts()) {
            if (part.getId() == id) {
                return part;
            }
        }
        return null;
    }

    public GameRules getGameRules() {
        return server.getGameRules();
    }

    @Override
    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public SavedDataStorage getDataStorage() {
        return dataStorage;
    }

    /** The map with the id; maps are kept (in memory) by the overworld for the whole server. */
    public MapItemSavedData getMapData(MapId id) {
        // Maps live only in memory here; the game's level keeps them in the saved data, so they
        // survive a restart.
        return server.overworld().maps.get(id);
    }

    public void setMapData(MapId id, MapItemSavedData data) {
        server.overworld().maps.put(id, data);
    }

    public MapId getFreeMapId() {
        return new MapId(server.overworld().maps.size());
    }

    public WeatherData getWeatherData() {
        return new WeatherData(isRaining(), isThundering());
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        if (!super.addFreshEntity(entity))
            return false;
        chunkSource.chunkMap.addEntity(entity);
        return true;
    }

    @Override
    protected void removeEntity(Entity entity) {
        super.removeEntity(entity);
        chunkSource.chunkMap.removeEntity(entity);
    }

    /** A block set here is sent to the players who see it. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (!super.setBlock(pos, state, flags, recursionLeft))
            return false;
        chunkSource.chunkMap.blockChanged(pos);
        return true;
    }

    /** The block (and its block entity's data) is sent again to the players who see it. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        super.sendBlockUpdated(pos, oldState, newState, flags);
        chunkSource.chunkMap.blockChanged(pos);
    }

    /** A new chunk of a superflat level gets its floor: bedrock, two dirt, grass on top (other generators are not run). */
    @Override
    protected void fillNewChunk(LevelChunk chunk) {
        if (chunkSource.getGenerator() instanceof FlatLevelSource flat)
            flat.fillFromNoise(null, chunkSource.randomState(), structureManager, chunk);
    }

    /** The biome filled into the chunk there, else the one the generator's biome source picks. */
    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        Holder<Biome> stored = getChunk(pos).storedBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
        if (stored != null) {
            return stored;
        }
        return chunkSource.getGenerator().getBiomeSource().getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2,
                chunkSource.randomState().sampler());
    }

    /** The nearest biome that matches, searched by the level's biome source; null without a match. */
    public com.mojang.datafixers.util.Pair<BlockPos, Holder<Biome>> findClosestBiome3d(Predicate<Holder<Biome>> predicate, BlockPos origin,
            int radius, int horizontalStep, int verticalStep) {
        return chunkSource.getGenerator().getBiomeSource().findClosestBiome3d(origin, radius, horizontalStep, verticalStep, predicate,
                chunkSource.randomState().sampler(), this);
    }

    /** How hard the world is at a position: the level's difficulty, grown with the time the level has run. */
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        // Inhabited time and moon brightness are passed as zero; the game's level reads them from
        // the chunk and the sky.
        return new DifficultyInstance(getDifficulty(), getDayTime(), 0L, 0.0F);
    }

    /** The time of day of the overworld, which sets the clock of every dimension. */
    public long getOverworldClockTime() {
        return server.overworld().getDayTime();
    }

    /** Recomputed from the time on each read in the stand-in; kept for the callers that ask for a refresh. */
    public void updateSkyBrightness() {
    }

    /**
     * Does nothing here; the game's level counts the sleepers and tells the players how many are
     * needed to skip the night.
     */
    public void updateSleepingPlayerList() {
    }

    // ---- chunks

    public boolean setChunkForced(int chunkX, int chunkZ, boolean forced) {
        long key = ChunkPos.pack(chunkX, chunkZ);
        // Only recorded here; the game's level also adds a forced ticket that keeps the chunk
        // loaded, and saves the set.
        return forced ? forcedChunks.add(key) : forcedChunks.remove(key);
    }

    int loadedChunks() {
        return chunks().size();
    }

    /** Every chunk of the stand-in ticks its entities, at any height (a mount flies above the build limit). */
    public boolean isPositionEntityTicking(BlockPos pos) {
        return true;
    }

    public boolean areEntitiesLoaded(long chunkPos) {
        return true;
    }

    // ---- players and entities

    @Override
    public List<ServerPlayer> players() {
        players.removeIf(player -> player.isRemoved() || player.level() != this);
        return players;
    }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> predicate) {
        return players().stream().filter(predicate).toList();
    }

    public <T extends Entity> List<T> getEntities(net.minecraft.world.level.entity.EntityTypeTest<Entity, T> test, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            T cast = test.tryCast(entity);
            if (cast != null && predicate.test(cast)) {
                found.add(cast);
            }
        }
        return found;
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    /** Adds a player who logs in or respawns to the level. */
    public void addNewPlayer(ServerPlayer player) {
        addPlayer(player);
    }

    /** Adds a player who respawned into the level. */
    public void addRespawnedPlayer(ServerPlayer player) {
        addPlayer(player);
    }

    /** Adds an entity (a player too) that arrives from another level. */
    public void addDuringTeleport(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            addPlayer(player);
        } else {
            addFreshEntity(entity);
        }
    }

    private void addPlayer(ServerPlayer player) {
        if (addFreshEntity(player) && !players.contains(player)) {
            players.add(player);
        }
    }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
        players.remove(player);
        removeEntity(player);
    }

    /** The entity with the UUID in any level of the server. */
    public Entity getEntityInAnyDimension(UUID uuid) {
        Entity here = getEntity(uuid);
        if (here != null) {
            return here;
        }
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level == this ? null : level.getEntity(uuid);
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }

    // ---- effects

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy,
            double dz, double speed) {
        // Only recorded, with every player of the level counted; the game's level sends a particle
        // packet to the players within reach and counts those.
        record("particles " + particle + " x" + count + " at " + x + "," + y + "," + z);
        return players().size();
    }

    public <T extends ParticleOptions> int sendParticles(T particle, boolean overrideLimiter, boolean alwaysShow, double x, double y,
            double z, int count, double dx, double dy, double dz, double speed) {
        // Both flags are ignored; in the game's level the first widens the reach to players.
        return sendParticles(particle, x, y, z, count, dx, dy, dz, speed);
    }

    // ---- ticks

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        scheduledTicks.add(new ScheduledTick(getGameTime() + delay, tickSequence++, pos.immutable(), block));
    }

    /**
     * One game tick: time and weather move on, due block ticks run, block entities with a ticker
     * and then the entities tick; then who sees which entity is updated.
     */
    public void tick(BooleanSupplier haveTime) {
        // haveTime is not read, where the game's level hands it to the chunk source to cut chunk
        // work short.
        gameTime++;
        if (getGameRules().get(GameRules.ADVANCE_TIME)) {
            dayTime++;
        }
        // Every due tick runs, where the game's level runs at most 65536 per tick.
        while (!scheduledTicks.isEmpty() && scheduledTicks.peek().time() <= gameTime) {
            ScheduledTick due = scheduledTicks.poll();
            BlockState state = getBlockState(due.pos());
            if (state.is(due.block())) {
                state.tick(this, due.pos(), getRandom());
            }
        }
        for (LevelChunk chunk : new ArrayList<>(chunks())) {
            for (BlockEntity blockEntity : new ArrayList<>(chunk.getBlockEntities().values())) {
                tickBlockEntity(blockEntity);
            }
        }
        tickEntities();
        chunkSource.chunkMap.tick();
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(T blockEntity) {
        BlockState state = blockEntity.getBlockState();
        if (!blockEntity.isRemoved() && state.getBlock() instanceof EntityBlock block) {
            BlockEntityTicker<T> ticker = block.getTicker(this, state, (BlockEntityType<T>) blockEntity.getType());
            if (ticker != null) {
                ticker.tick(this, blockEntity.getBlockPos(), state, blockEntity);
            }
        }
    }

    @Override
    public void close() {
        dataStorage.save();
        super.close();
    }

    private record ScheduledTick(long time, long sequence, BlockPos pos, Block block) implements Comparable<ScheduledTick> {
        @Override
        public int compareTo(ScheduledTick other) {
            return time != other.time ? Long.compare(time, other.time) : Long.compare(sequence, other.sequence);
        }
    }
}
