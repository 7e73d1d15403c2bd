// Stand-in for the host (net.minecraft.world.level): the members the mods call; not the real library.
package net.minecraft.world.level;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

/**
 * A level of the stand-in host: chunks of block states and block entities, the entities in it, its clock, weather
 * and border. Sounds, particles, game and level events are accepted and recorded (see {@link #recordedEffects()}),
 * not played.
 */
public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));
    private static final int RECORDED_EFFECTS = 256;
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final RegistryAccess registryAccess;
    private final boolean isClientSide;
    private final RandomSource random = RandomSource.create();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final Deque<String> recordedEffects = new ArrayDeque<>();
    private DamageSources damageSources;
    protected long gameTime;
    protected long dayTime;
    protected float rainLevel;
    protected float thunderLevel;
    private Difficulty difficulty = Difficulty.NORMAL;
    private final net.minecraft.world.scores.Scoreboard scoreboard = new net.minecraft.world.scores.Scoreboard();
    private final net.minecraft.world.TickRateManager tickRateManager = new net.minecraft.world.TickRateManager();
    private final net.minecraft.world.level.lighting.LevelLightEngine lightEngine = new net.minecraft.world.level.lighting.LevelLightEngine(this);
    private net.minecraft.world.attribute.EnvironmentAttributeSystem environmentAttributes;

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, RegistryAccess registryAccess, boolean isClientSide) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public DimensionType dimensionType() {
        return dimensionType;
    }

    @Override
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    @Override
    public Difficulty getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    /** The feature flags the world has on: the stand-in's worlds are made with none. */
    public net.minecraft.world.flag.FeatureFlagSet enabledFeatures() {
        return WorldDataConfiguration.DEFAULT.enabledFeatures();
    }

    public net.minecraft.world.scores.Scoreboard getScoreboard() {
        return scoreboard;
    }

    public net.minecraft.world.TickRateManager tickRateManager() {
        return tickRateManager;
    }

    public net.minecraft.world.level.lighting.LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    public net.minecraft.world.attribute.EnvironmentAttributeSystem environmentAttributes() {
        if (environmentAttributes == null) {
            environmentAttributes = new net.minecraft.world.attribute.EnvironmentAttributeSystem(this);
        }
        return environmentAttributes;
    }

    /** The level's chunks, read as a chunk source. */
    public net.minecraft.world.level.chunk.ChunkSource getChunkSource() {
        return this::getChunk;
    }

    /** A clip that also stops where the segment leaves the world border. */
    public BlockHitResult clipIncludingBorder(ClipContext context) {
        BlockHitResult hit = clip(context);
        Vec3 from = context.getFrom();
        Vec3 to = hit.getLocation();
        WorldBorder border = getWorldBorder();
        if (!border.isWithinBounds(from) || border.isWithinBounds(to)) {
            return hit;
        }
        double leave = 1.0;
        double dx = to.x - from.x;
        double dz = to.z - from.z;
        if (dx > 0) leave = Math.min(leave, (border.getMaxX() - from.x) / dx);
        if (dx < 0) leave = Math.min(leave, (border.getMinX() - from.x) / dx);
        if (dz > 0) leave = Math.min(leave, (border.getMaxZ() - from.z) / dz);
        if (dz < 0) leave = Math.min(leave, (border.getMinZ() - from.z) / dz);
        Vec3 at = from.lerp(to, Math.max(0.0, leave));
        return new BlockHitResult(at, hit.getDirection(), BlockPos.containing(at.x, at.y, at.z), false);
    }

    public DamageSources damageSources() {
        if (damageSources == null) {
            damageSources = new DamageSources(registryAccess);
        }
        return damageSources;
    }

    @Override
    public int getMinY() {
        return dimensionType.minY();
    }

    @Override
    public int getHeight() {
        return dimensionType.height();
    }

    @Override
    public int getSeaLevel() {
        // Always 63 in this stub, whatever the dimension; Minecraft takes it from the level's
        // generator, so the Nether's differs.
        return 63;
    }

    @Override
    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    // ---- time and weather

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    /** How many of 11 light levels the time of day (noon at 6000, midnight at 18000) and the weather take from the sky light. */
    @Override
    public int getSkyDarken() {
        double sun = Math.cos((dayTime % 24000L - 6000L) / 24000.0 * Math.PI * 2.0);
        double daylight = Math.max(0.0, Math.min(1.0, 0.5 + 2.0 * sun));
        return (int) Math.round((1.0 - daylight * (1.0 - rainLevel * 0.3125) * (1.0 - thunderLevel * 0.3125)) * 11.0);
    }

    public boolean isBrightOutside() {
        return getSkyDarken() < 4;
    }

    public boolean isDarkOutside() {
        return !isBrightOutside();
    }

    public float getRainLevel(float partialTick) {
        // partialTick is ignored in this stub; Minecraft blends the previous tick's level into the
        // current one by it.
        return rainLevel;
    }

    public void setRainLevel(float rainLevel) {
        this.rainLevel = Math.max(0.0F, Math.min(1.0F, rainLevel));
    }

    public float getThunderLevel(float partialTick) {
        // partialTick is ignored here too, where Minecraft blends the previous and current thunder
        // levels before multiplying by the rain level.
        return thunderLevel * rainLevel;
    }

    public void setThunderLevel(float thunderLevel) {
        this.thunderLevel = Math.max(0.0F, Math.min(1.0F, thunderLevel));
    }

    public boolean isRaining() {
        return rainLevel > 0.2F;
    }

    public boolean isThundering() {
        // No dimension check here; Minecraft's isThundering is also false where the dimension has
        // no sky light or has a ceiling.
        return getThunderLevel(1.0F) > 0.9F;
    }

    public boolean canHaveWeather() {
        return !dimensionType.hasCeiling();
    }

    // ---- chunks and blocks

    /** The chunk at chunk coordinates; every chunk of the stand-in can be had, and is made when first asked for. */
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        long key = ChunkPos.pack(chunkX, chunkZ);
        LevelChunk chunk = chunks.get(key);
        if (chunk == null) {
            chunk = new LevelChunk(this, new ChunkPos(chunkX, chunkZ));
            chunks.put(key, chunk);
            fillNewChunk(chunk);
        }
        return chunk;
    }

    /** Fills a chunk made just now; the level of a client receives its blocks instead, so here it stays empty. */
    protected void fillNewChunk(LevelChunk chunk) {
    }

    @Override
    public LevelChunk getChunk(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        // Always true in this stub, and isLoaded below is true for any in-bounds position, whereas
        // Minecraft answers by whether the chunk is loaded.
        return true;
    }

    /** The chunks made so far. */
    protected Collection<LevelChunk> chunks() {
        return chunks.values();
    }

    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && pos.getX() >= -30000000 && pos.getZ() >= -30000000 && pos.getX() < 30000000
                && pos.getZ() < 30000000;
    }

    public boolean isLoaded(BlockPos pos) {
        return isInWorldBounds(pos);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return isOutsideBuildHeight(pos) ? Blocks.AIR.defaultBlockState() : getChunk(pos).getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        // Plains everywhere in this stub; Minecraft reads the biome stored for the position.
        return Biome.plains();
    }

    /**
     * Sets a block. A block that changes kind loses its block entity and gets a new one if it holds one; unless
     * the flags say otherwise, the old block's removal hook and the new block's placement hook run, neighbours
     * are told of the change and asked to fit their shapes to it.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (!isInWorldBounds(pos)) {
            return false;
        }
        BlockPos at = pos.immutable();
        LevelChunk chunk = getChunk(at);
        BlockState old = chunk.setBlockState(at, state);
        if (old == null) {
            return false;
        }
        if (old.getBlock() != state.getBlock()) {
            BlockEntity removed = chunk.getBlockEntity(at);
            if (removed != null) {
                if (!isClientSide) {
                    removed.preRemoveSideEffects(at, old);
                }
                chunk.removeBlockEntity(at);
            }
            if (!isClientSide && this instanceof net.minecraft.server.level.ServerLevel server) {
                // Passes false for moved-by-piston even when flag 64 is set, as removeBlock sets
                // it; Minecraft takes that argument from the flag, here and for onPlace below.
                old.affectNeighborsAfterRemoval(server, at, false);
            }
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntity blockEntity = entityBlock.newBlockEntity(at, state);
                if (blockEntity != null) {
                    setBlockEntity(blockEntity);
                }
            }
        } else if (state.hasBlockEntity() && chunk.getBlockEntity(at) != null) {
            chunk.getBlockEntity(at).setBlockState(state);
        }
        if (!isClientSide) {
            state.onPlace(this, at, old, false);
        }
        // setBlock never calls sendBlockUpdated in this stub, so no block update is recorded;
        // Minecraft sends one to clients when the update-clients flag is set.
        if (recursionLeft > 0) {
            if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
                updateNeighborsAt(at, state.getBlock());
            }
            if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0) {
                state.updateNeighbourShapes(this, at, flags, recursionLeft);
            }
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL | (movedByPiston ? 64 : 0));
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        // This one recorded line replaces the level event and game event that Minecraft posts for
        // a broken block.
        record("destroy " + state + " at " + pos);
        if (dropBlock && this instanceof net.minecraft.server.level.ServerLevel server) {
            Block.getDrops(state, server, pos, getBlockEntity(pos), breaker, net.minecraft.world.item.ItemStack.EMPTY)
                    .forEach(stack -> Block.popResource(this, pos, stack));
        }
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
    }

    /** Tells the six neighbours that the block at a position changed. */
    public void updateNeighborsAt(BlockPos pos, Block changed) {
        // Visits the neighbours in Direction.values() order (down, up, north, south, west, east),
        // not Minecraft's west, east, down, up, north, south.
        for (Direction direction : Direction.values()) {
            BlockPos neighborPos = pos.relative(direction);
            BlockState neighbor = getBlockState(neighborPos);
            neighbor.handleNeighborChanged(this, neighborPos, changed, null, false);
        }
    }

    /** The stand-in has no redstone power. */
    public boolean hasNeighborSignal(BlockPos pos) {
        return false;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return isOutsideBuildHeight(pos) ? null : getChunk(pos).getBlockEntity(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        // No check that the block state at the position holds a block entity; Minecraft's chunk
        // refuses the block entity when it does not.
        BlockPos pos = blockEntity.getBlockPos().immutable();
        blockEntity.setLevel(this);
        LevelChunk chunk = getChunk(pos);
        BlockEntity old = chunk.getBlockEntities().put(pos, blockEntity);
        if (old != null && old != blockEntity) {
            old.setRemoved();
        }
        if (old != blockEntity) {
            blockEntity.onLoad();
        }
    }

    public void removeBlockEntity(BlockPos pos) {
        getChunk(pos).removeBlockEntity(pos);
    }

    /** A block update sent to clients; the stand-in's clients read the same level, so it is only recorded. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        record("block update " + newState + " at " + pos);
    }

    public boolean mayInteract(Entity entity, BlockPos pos) {
        // Always true in this stub; Minecraft's server level refuses a player at protected spawn
        // or outside the world border.
        return true;
    }

    // ---- entities

    /**
     * Adds an entity to the level (posting the join event, which may refuse it) and returns whether it was added.
     */
    @Override
    public boolean addFreshEntity(Entity entity) {
        // Refuses a duplicate id; Minecraft's server level refuses an entity whose UUID is already
        // in the level.
        if (entity.isRemoved() || entities.containsKey(entity.getId())) {
            return false;
        }
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) {
            return false;
        }
        entities.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        entity.setLevelCallback(new Callback(entity));
        entity.onAddedToLevel();
        return true;
    }

    /** Removes an entity (as its removal does through the level callback) and posts the leave event. */
    protected void removeEntity(Entity entity) {
        if (entities.remove(entity.getId(), entity)) {
            entitiesByUuid.remove(entity.getUUID(), entity);
            NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        }
    }

    private boolean present(Entity entity) {
        return !entity.isRemoved() && entity.level() == this;
    }

    public Entity getEntity(int id) {
        Entity entity = entities.get(id);
        return entity != null && present(entity) ? entity : null;
    }

    public Entity getEntity(UUID uuid) {
        Entity entity = entitiesByUuid.get(uuid);
        return entity != null && present(entity) ? entity : null;
    }

    public Iterable<Entity> getAllEntities() {
        return entities.values().stream().filter(this::present).toList();
    }

    public int getEntityCount() {
        return (int) entities.values().stream().filter(this::present).count();
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        // Parts of multipart entities are not searched here; Minecraft's getEntities also returns
        // parts whose box meets the area and passes the predicate.
        for (Entity entity : entities.values()) {
            if (entity != except && present(entity) && entity.getBoundingBox().intersects(box) && predicate.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, entity -> !entity.isSpectator());
    }

    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            T cast = test.tryCast(entity);
            if (cast != null && present(entity) && entity.getBoundingBox().intersects(box) && predicate.test(cast)) {
                found.add(cast);
            }
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        return getEntities(EntityTypeTest.<Entity, T>forClass(type), box, predicate);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> !entity.isSpectator());
    }

    public abstract List<? extends Player> players();

    public Player getPlayerByUUID(UUID uuid) {
        for (Player player : players()) {
            if (player.getUUID().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    public Player getNearestPlayer(double x, double y, double z, double distance, Predicate<Entity> predicate) {
        Player nearest = null;
        double best = distance < 0 ? Double.MAX_VALUE : distance * distance;
        for (Player player : players()) {
            double d = player.distanceToSqr(x, y, z);
            if (present(player) && (predicate == null || predicate.test(player)) && d < best) {
                best = d;
                nearest = player;
            }
        }
        return nearest;
    }

    public Player getNearestPlayer(double x, double y, double z, double distance, boolean creativeCounts) {
        return getNearestPlayer(x, y, z, distance, creativeCounts ? player -> !player.isSpectator()
                : player -> !player.isSpectator() && !((Player) player).isCreative());
    }

    public Player getNearestPlayer(Entity entity, double distance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), distance, false);
    }

    /** The parts of the multipart entities in the level. */
    public Collection<net.neoforged.neoforge.entity.PartEntity<?>> dragonParts() {
        List<net.neoforged.neoforge.entity.PartEntity<?>> parts = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (present(entity) && entity.isMultipartEntity()) {
                for (Entity part : entity.getParts()) {
                    parts.add((net.neoforged.neoforge.entity.PartEntity<?>) part);
                }
            }
        }
        return parts;
    }

    @Override
    public List<VoxelShape> getEntityCollisions(Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        // Spectators are kept and a near-zero box is still searched in this stub; Minecraft skips
        // spectators for a moving entity and returns nothing for so small a box.
        for (Entity other : getEntities(entity, box.inflate(1.0E-7), candidate -> true)) {
            if (entity == null ? other.canBeCollidedWith(null) : entity.canCollideWith(other)) {
                shapes.add(net.minecraft.world.phys.shapes.Shapes.create(other.getBoundingBox()));
            }
        }
        return shapes;
    }

    /** Ticks each entity of the level that rides nothing, and then the entities riding it (a rider's tick seats it). */
    protected void tickEntities() {
        for (Entity entity : new ArrayList<>(entities.values())) {
            if (!present(entity)) {
                if (entity.level() != this) {
                    entities.remove(entity.getId(), entity);
                    entitiesByUuid.remove(entity.getUUID(), entity);
                }
                continue;
            }
            if (entity.isPassenger()) {
                continue;
            }
            tickEntity(entity);
        }
    }

    private void tickEntity(Entity entity) {
        if (!net.neoforged.neoforge.event.EventHooks.fireEntityTickPre(entity).isCanceled()) {
            if (entity.isPassenger()) entity.rideTick();
            else entity.tick();
            net.neoforged.neoforge.event.EventHooks.fireEntityTickPost(entity);
        }
        for (Entity passenger : entity.getPassengers()) {
            if (present(passenger) && passenger.getVehicle() == entity) {
                tickEntity(passenger);
            }
        }
    }

    // ---- effects: accepted and recorded

    /** The latest sounds, particles, explosions and events the level was asked to play, newest last. */
    public List<String> recordedEffects() {
        synchronized (recordedEffects) {
            return List.copyOf(recordedEffects);
        }
    }

    protected void record(String effect) {
        synchronized (recordedEffects) {
            if (recordedEffects.size() == RECORDED_EFFECTS) {
                recordedEffects.removeFirst();
            }
            recordedEffects.addLast("t" + gameTime + " " + effect);
        }
    }

    public void playSound(Entity source, double x, double y, double z, SoundEvent sound, SoundSource category, float volume, float pitch) {
        record("sound " + sound + " " + category + " at " + x + "," + y + "," + z);
    }

    public void playSound(Entity source, double x, double y, double z, Holder<SoundEvent> sound, SoundSource category, float volume,
            float pitch) {
        playSound(source, x, y, z, sound.value(), category, volume, pitch);
    }

    public void playSound(Entity source, BlockPos pos, SoundEvent sound, SoundSource category, float volume, float pitch) {
        playSound(source, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, category, volume, pitch);
    }

    public void playSound(Entity source, Entity at, SoundEvent sound, SoundSource category, float volume, float pitch) {
        playSound(source, at.getX(), at.getY(), at.getZ(), sound, category, volume, pitch);
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource category, float volume, float pitch,
            boolean distanceDelay) {
        // Recorded like any sound in this stub; Minecraft's server level ignores a local sound,
        // which only a client level plays.
        playSound(null, x, y, z, sound, category, volume, pitch);
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        record("particle " + particle + " at " + x + "," + y + "," + z);
    }

    public void addParticle(ParticleOptions particle, boolean overrideLimiter, boolean alwaysShow, double x, double y, double z, double dx,
            double dy, double dz) {
        addParticle(particle, x, y, z, dx, dy, dz);
    }

    @Override
    public void levelEvent(Entity source, int type, BlockPos pos, int data) {
        record("level event " + type + " at " + pos + " data " + data);
    }

    public void gameEvent(Entity source, Holder<GameEvent> event, BlockPos pos) {
        record("game event " + event.value() + " at " + pos);
    }

    public void gameEvent(Holder<GameEvent> event, BlockPos pos, GameEvent.Context context) {
        record("game event " + event.value() + " at " + pos);
    }

    public void broadcastEntityEvent(Entity entity, byte event) {
        record("entity event " + event + " of " + entity);
    }

    public void broadcastDamageEvent(Entity entity, DamageSource source) {
        record("damage event of " + entity);
    }

    /** An explosion: damages and pushes the entities near it and breaks blocks as its interaction says (see {@link ServerExplosion}). */
    public ServerExplosion explode(Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator, Vec3 center,
            float radius, boolean fire, ExplosionInteraction interaction) {
        // Any interaction but NONE destroys blocks in this stub; Minecraft reads game rules, so
        // MOB keeps blocks when mob griefing is off.
        ServerExplosion explosion = new ServerExplosion(this, source, damageSource, calculator, center, radius, fire,
                interaction == ExplosionInteraction.NONE ? Explosion.BlockInteraction.KEEP : Explosion.BlockInteraction.DESTROY);
        record("explosion " + radius + " at " + center);
        if (!isClientSide) {
            explosion.explode();
        }
        return explosion;
    }

    public ServerExplosion explode(Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator, double x, double y,
            double z, float radius, boolean fire, ExplosionInteraction interaction) {
        return explode(source, damageSource, calculator, new Vec3(x, y, z), radius, fire, interaction);
    }

    public ServerExplosion explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return explode(source, null, null, new Vec3(x, y, z), radius, false, interaction);
    }

    @Override
    public void close() {
        chunks.clear();
        entities.clear();
        entitiesByUuid.clear();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.identifier() + "]";
    }

    /** What an explosion does to blocks. */
    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT
    }

    /** Drops an entity from the level when it is removed. */
    private final class Callback implements EntityInLevelCallback {
        private final Entity entity;

        private Callback(Entity entity) {
            this.entity = entity;
        }

        @Override
        public void onMove() {
        }

        @Override
        public void onRemove(Entity.RemovalReason reason) {
            removeEntity(entity);
        }
    }
}
