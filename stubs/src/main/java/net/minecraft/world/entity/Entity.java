// Stand-in for the host (net.minecraft.world.entity): the members the mods call; not the real library.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.neoforge.attachment.AttachmentHolder;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.EntityEvent;
import net.neoforged.neoforge.event.entity.EntityMountEvent;

/** Keeps what an entity is: position, rotation, motion, box, tags, data and riders. No physics of its own. */
public abstract class Entity extends AttachmentHolder implements SyncedDataHolder, ItemOwner {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ID.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private Vec3 knownMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private EntityDimensions dimensions;
    private Pose pose = Pose.STANDING;
    private boolean onGround;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean invisible;
    private boolean sprinting;
    private boolean shiftKeyDown;
    private boolean glowing;
    private boolean silent;
    private boolean inWater;
    private boolean inLava;
    private int remainingFireTicks;
    private int airSupply = 300;
    private Component customName;
    private boolean customNameVisible;
    private RemovalReason removalReason;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private final InterpolationHandler interpolation = new InterpolationHandler(this);
    private EntityInLevelCallback levelCallback = EntityInLevelCallback.NULL;

    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    public float yRotO;
    public float xRotO;
    public int tickCount;
    public double fallDistance;
    public boolean hurtMarked;
    public boolean needsSync;
    public int invulnerableTime;
    public boolean horizontalCollision;
    public boolean verticalCollisionBelow;
    public boolean noPhysics;
    public boolean blocksBuilding;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        this.defineSynchedData(builder);
        this.entityData = builder.build();
        this.setPos(0.0, 0.0, 0.0);
    }

    // ---- what the entity is ----
    public EntityType<?> getType() { return type; }
    public Holder.Reference<EntityType<?>> typeHolder() { return type.builtInRegistryHolder(); }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public RegistryAccess registryAccess() { return level.registryAccess(); }
    public DamageSources damageSources() { return level.damageSources(); }
    public RandomSource getRandom() { return random; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public String getStringUUID() { return uuid.toString(); }
    public SynchedEntityData getEntityData() { return entityData; }
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {}
    @Override public void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values) {}

    /** NeoForge's per-entity compound, kept across saves and (for players) copied on clone. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }
    public Set<String> entityTags() { return tags; }
    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }
    public boolean removeTag(String tag) { return tags.remove(tag); }

    public Component getName() { return customName != null ? customName : getTypeName(); }
    protected Component getTypeName() { return type.getDescription(); }
    public Component getDisplayName() { return getName(); }
    public Component getCustomName() { return customName; }
    public boolean shouldShowName() { return isCustomNameVisible() && hasCustomName(); }
    /** Messages to a plain entity go nowhere; a server player prints them. */
    public void sendSystemMessage(Component message) {}
    public boolean hasCustomName() { return customName != null; }
    public void setCustomName(Component name) { this.customName = name; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }
    public String getScoreboardName() { return uuid.toString(); }
    public PlayerTeam getTeam() { return level.getScoreboard().getPlayersTeam(getScoreboardName()); }
    public boolean isAlliedTo(Entity other) {
        if (other == null) return false;
        if (considersEntityAsAlly(other)) return true;
        PlayerTeam team = getTeam();
        return team != null && team == other.getTeam();
    }
    protected boolean considersEntityAsAlly(Entity other) { return false; }
    /** Whether this is the entity (a part answers for its whole too). */
    public boolean is(Entity entity) { return this == entity; }

    // ---- position and rotation ----
    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getY(double fraction) { return position.y + getBbHeight() * fraction; }
    public double getZ() { return position.z; }
    public int getBlockX() { return (int) Math.floor(position.x); }
    public int getBlockY() { return (int) Math.floor(position.y); }
    public int getBlockZ() { return (int) Math.floor(position.z); }
    public BlockPos blockPosition() { return BlockPos.containing(position.x, position.y, position.z); }
    public ChunkPos chunkPosition() { return new ChunkPos(getBlockX() >> 4, getBlockZ() >> 4); }
    /** The block under the feet that the entity walks on. */
    public BlockPos getBlockPosBelowThatAffectsMyMovement() { return BlockPos.containing(position.x, position.y - 0.5000001, position.z); }
    public float getEyeHeight() { return dimensions.eyeHeight(); }
    public double getEyeY() { return position.y + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }
    public Vec3 getEyePosition(float partialTick) {
        double x = xo + (getX() - xo) * partialTick;
        double y = yo + (getY() - yo) * partialTick + getEyeHeight();
        double z = zo + (getZ() - zo) * partialTick;
        return new Vec3(x, y, z);
    }
    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (getX() - xo) * partialTick, yo + (getY() - yo) * partialTick, zo + (getZ() - zo) * partialTick);
    }
    public Vec3 getLightProbePosition(float partialTick) { return getEyePosition(partialTick); }

    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        this.bb = makeBoundingBox(position);
    }
    /** Moves the position only; the box follows with the next setPos. */
    public void setPosRaw(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        if (levelCallback != null) levelCallback.onMove();
    }
    public final void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    public void setOldPosAndRot() {
        xo = xOld = getX(); yo = yOld = getY(); zo = zOld = getZ();
        yRotO = yRot; xRotO = xRot;
    }
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }
    public void snapTo(Vec3 pos) { snapTo(pos.x, pos.y, pos.z, yRot, xRot); }
    public void snapTo(Vec3 pos, float yRot, float xRot) { snapTo(pos.x, pos.y, pos.z, yRot, xRot); }
    public void absSnapTo(double x, double y, double z, float yRot, float xRot) { snapTo(x, y, z, yRot, xRot); }
    public void absSnapTo(double x, double y, double z) { snapTo(x, y, z, yRot, xRot); }
    /** Turns to face the position from the eyes (or the feet). */
    public void lookAt(EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor == EntityAnchorArgument.Anchor.EYES ? getEyePosition() : position();
        double dx = target.x - from.x, dy = target.y - from.y, dz = target.z - from.z;
        setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        setYRot((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F);
        setYHeadRot(getYRot());
        xRotO = getXRot();
        yRotO = getYRot();
    }
    public void teleportTo(double x, double y, double z) { snapTo(x, y, z, yRot, xRot); }
    public void teleportRelative(double dx, double dy, double dz) { teleportTo(getX() + dx, getY() + dy, getZ() + dz); }
    /** Moves the entity, into another level if asked; the relative flags add the given values to the current ones. */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yRot, float xRot, boolean resetCamera) {
        double nx = relatives.contains(Relative.X) ? getX() + x : x;
        double ny = relatives.contains(Relative.Y) ? getY() + y : y;
        double nz = relatives.contains(Relative.Z) ? getZ() + z : z;
        float ny2 = relatives.contains(Relative.Y_ROT) ? this.yRot + yRot : yRot;
        float nx2 = relatives.contains(Relative.X_ROT) ? this.xRot + xRot : xRot;
        if (level != this.level) changeLevel(level);
        snapTo(nx, ny, nz, ny2, nx2);
        return true;
    }
    /** Leaves this level for another: removed from the old one and added to the new one. */
    protected void changeLevel(ServerLevel target) {
        // The same object moves to the target level here; Minecraft creates a new entity in the
        // target level from this one and removes this one.
        levelCallback.onRemove(RemovalReason.CHANGED_DIMENSION);
        levelCallback = EntityInLevelCallback.NULL;
        this.level = target;
        target.addDuringTeleport(this);
    }

    public float getYRot() { return yRot; }
    /**
     * Any value is stored here, NaN and infinity included; Minecraft discards non-finite rotations
     * with a warning, for both yaw and pitch.
     */
    public void setYRot(float yRot) { this.yRot = yRot; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public float getYRot(float partialTick) { return partialTick == 1.0F ? yRot : yRotO + (yRot - yRotO) * partialTick; }
    public float getXRot(float partialTick) { return partialTick == 1.0F ? xRot : xRotO + (xRot - xRotO) * partialTick; }
    public float getViewYRot(float partialTick) { return getYRot(partialTick); }
    public float getViewXRot(float partialTick) { return getXRot(partialTick); }
    /** Turns by mouse movement (0.15 degree a unit), the pitch kept between straight up and straight down. */
    public void turn(double yRotDelta, double xRotDelta) {
        // The old rotations are set equal to the new ones here and no vehicle is told; Minecraft
        // adds the same change to the old rotations, clamps the old pitch, and calls the vehicle's
        // onPassengerTurned.
        setXRot((float) Math.max(-90.0, Math.min(90.0, getXRot() + xRotDelta * 0.15)));
        setYRot((float) (getYRot() + yRotDelta * 0.15));
        xRotO = getXRot();
        yRotO = getYRot();
    }
    public float getYHeadRot() { return 0.0F; }
    public void setYHeadRot(float yHeadRot) {}
    public void setYBodyRot(float yBodyRot) {}
    public Vec3 getLookAngle() { return calculateViewVector(xRot, yRot); }
    public Vec3 getViewVector(float partialTick) { return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick)); }
    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double cos = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cos, -Math.sin(pitch), Math.cos(yaw) * cos);
    }
    public Direction getDirection() { return Direction.fromYRot(yRot); }

    // ---- motion ----
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }
    public void addDeltaMovement(Vec3 motion) { setDeltaMovement(deltaMovement.add(motion)); }
    public void push(double x, double y, double z) { setDeltaMovement(deltaMovement.add(x, y, z)); }
    /** Adds the input, turned to the entity's facing and scaled to the speed, to the motion. */
    public void moveRelative(float speed, Vec3 input) {
        double length = input.lengthSqr();
        if (length < 1.0E-7) return;
        Vec3 scaled = (length > 1.0 ? input.normalize() : input).scale(speed);
        double sin = Math.sin(Math.toRadians(yRot));
        double cos = Math.cos(Math.toRadians(yRot));
        addDeltaMovement(new Vec3(scaled.x * cos - scaled.z * sin, scaled.y, scaled.z * cos + scaled.x * sin));
    }
    public void push(Vec3 motion) { addDeltaMovement(motion); }
    /**
     * Empty here; Minecraft pushes both entities apart when their boxes overlap and they do not
     * ride together.
     */
    public void push(Entity other) {}
    public Vec3 getKnownMovement() { return knownMovement; }
    public void setKnownMovement(Vec3 movement) { this.knownMovement = movement; }
    /** Moves by the given amount, as far as collision lets it. */
    public void move(MoverType type, Vec3 movement) {
        // Only the position changes here; Minecraft's move also sets onGround, the collision flags
        // and fallDistance, and lets the entity step up.
        Vec3 moved = collide(movement);
        setPos(getX() + moved.x, getY() + moved.y, getZ() + moved.z);
    }
    /** How much of a movement collision lets through; the stand-in has no block collision, so all of it. */
    private Vec3 collide(Vec3 movement) { return movement; }
    /** The stand-in has no collision: the movement is taken whole. */
    public static Vec3 collideBoundingBox(Entity entity, Vec3 movement, AABB box, Level level, List<VoxelShape> shapes) { return movement; }
    /**
     * Looks up the fluid at the eye block live here; Minecraft answers from a set refreshed once a
     * tick.
     */
    public boolean isEyeInFluid(TagKey<Fluid> fluid) { return level.getFluidState(BlockPos.containing(getEyePosition())).is(fluid); }
    /** What the look from the eyes meets first within the distance: a block or nothing. */
    public HitResult pick(double distance, float partialTick, boolean fluids) {
        Vec3 from = getEyePosition(partialTick);
        Vec3 to = from.add(getViewVector(partialTick).scale(distance));
        return level.clip(new ClipContext(from, to, ClipContext.Block.OUTLINE, fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    public void resetFallDistance() { this.fallDistance = 0.0; }
    /**
     * Every entity steps 0.6 here; Minecraft's plain Entity returns 0, and a living entity reads
     * its step-height attribute.
     */
    public float maxUpStep() { return 0.6F; }

    // ---- box and size ----
    public AABB getBoundingBox() { return bb; }
    public void setBoundingBox(AABB bb) { this.bb = bb; }
    protected AABB makeBoundingBox(Vec3 pos) { return dimensions.makeBoundingBox(pos); }
    protected final AABB makeBoundingBox() { return makeBoundingBox(position); }
    public AABB getBoundingBoxForCulling() { return getBoundingBox(); }
    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }
    /** Takes the size for the pose again (the loader's size event may change it). */
    public void refreshDimensions() {
        EntityEvent.Size event = NeoForge.EVENT_BUS.post(new EntityEvent.Size(this, pose, getDimensions(pose)));
        this.dimensions = event.getNewSize();
        this.bb = makeBoundingBox(position);
    }
    public float getBbWidth() { return dimensions.width(); }
    public float getBbHeight() { return dimensions.height(); }
    public Pose getPose() { return pose; }
    public void setPose(Pose pose) { this.pose = pose; }
    /**
     * A fixed limit here, 128 blocks squared (4096 * 4 = 16384); Minecraft scales it by the box
     * size, times 64 and the view scale.
     */
    public boolean shouldRenderAtSqrDistance(double distance) { return distance < 4096.0 * 4.0; }
    public boolean shouldRender(double x, double y, double z) { return shouldRenderAtSqrDistance(distanceToSqr(x, y, z)); }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public double distanceToSqr(Vec3 pos) { return distanceToSqr(pos.x, pos.y, pos.z); }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }
    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }

    // ---- flags ----
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    /**
     * Ignores teams here; Minecraft also lets a teammate see an invisible entity when the team
     * allows seeing friendly invisibles.
     */
    public boolean isInvisibleTo(Player player) { return invisible && !player.isSpectator(); }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }
    public boolean isDiscrete() { return isShiftKeyDown(); }
    public boolean isCrouching() { return pose == Pose.CROUCHING; }
    public boolean displayFireAnimation() { return isOnFire() && !isSpectator(); }
    /**
     * Read from the pose here; Minecraft reads a synced swimming flag set by setSwimming, which
     * can differ from the pose.
     */
    public boolean isSwimming() { return pose == Pose.SWIMMING; }
    public boolean isVisuallySwimming() { return pose == Pose.SWIMMING; }
    public boolean hasGlowingTag() { return glowing; }
    public void setGlowingTag(boolean glowing) { this.glowing = glowing; }
    public void setSilent(boolean silent) { this.silent = silent; }
    public boolean isInWater() { return inWater; }
    public boolean isInLava() { return inLava; }
    public boolean isSpectator() { return false; }
    public boolean fireImmune() { return type.fireImmune(); }
    public boolean isOnFire() { return remainingFireTicks > 0 && !fireImmune(); }
    public void igniteForTicks(int ticks) { remainingFireTicks = Math.max(remainingFireTicks, ticks); }
    public void igniteForSeconds(float seconds) { igniteForTicks((int) (seconds * 20.0F)); }
    public void clearFire() { remainingFireTicks = 0; }
    public int getMaxAirSupply() { return 300; }
    public int getAirSupply() { return airSupply; }
    public void setAirSupply(int air) { this.airSupply = air; }
    public boolean isPickable() { return false; }
    public boolean isPushable() { return false; }
    public boolean canBeCollidedWith(Entity other) { return false; }
    public boolean canCollideWith(Entity other) { return other.canBeCollidedWith(this) && !isPassengerOfSameVehicle(other); }
    public boolean canBeHitByProjectile() { return isPickable(); }
    public boolean canBePickedFromInside() { return false; }
    /** A player touches the entity (its box meets the player's reach around it). */
    public void playerTouch(Player player) {}
    /** Whether a rider may interact with this entity (its vehicle). */
    public boolean canRiderInteract() { return false; }
    public float getPickRadius() { return 0.0F; }
    public void setRequiresPrecisePosition(boolean precise) {}
    public void startSeenByPlayer(ServerPlayer player) {}
    public void stopSeenByPlayer(ServerPlayer player) {}
    /** Takes the id from the packet that adds it on a client. */
    /** The client's copy of an entity takes the id, uuid, place, turn and motion the server sent. */
    public void recreateFromPacket(ClientboundAddEntityPacket packet) {
        snapTo(packet.getX(), packet.getY(), packet.getZ(), packet.getYRot(), packet.getXRot());
        setYHeadRot(packet.getYHeadRot());
        setDeltaMovement(packet.getMovement());
        setId(packet.getId());
        setUUID(packet.getUUID());
    }
    /** A sound at the entity, heard by everyone near (the level records it). */
    public void playSound(SoundEvent sound, float volume, float pitch) {
        // Always NEUTRAL here; Minecraft uses getSoundSource, which players and hostile mobs
        // change.
        if (!silent) level.playSound(null, getX(), getY(), getZ(), sound, SoundSource.NEUTRAL, volume, pitch);
    }
    protected void markHurt() { this.hurtMarked = true; }
    public double getRandomX(double scale) { return getX() + getBbWidth() * (2.0 * random.nextDouble() - 1.0) * scale; }
    public double getRandomY() { return getY() + getBbHeight() * random.nextDouble(); }
    public double getRandomZ(double scale) { return getZ() + getBbWidth() * (2.0 * random.nextDouble() - 1.0) * scale; }
    public boolean isAttackable() { return true; }
    public boolean skipAttackInteraction(Entity attacker) { return false; }
    public PushReaction getPistonPushReaction() { return PushReaction.NORMAL; }
    public boolean isMultipartEntity() { return false; }
    public PartEntity<?>[] getParts() { return null; }
    public boolean broadcastToPlayer(ServerPlayer player) { return true; }
    /**
     * Only the removal reason decides here; Minecraft also refuses to save a rider, and a vehicle
     * carrying exactly one player.
     */
    public boolean shouldBeSaved() { return removalReason == null || removalReason.shouldSave(); }
    public boolean isClientAuthoritative() { return false; }
    protected boolean isLocalClientAuthoritative() { return false; }
    public InterpolationHandler getInterpolation() { return interpolation; }
    public boolean ignoreExplosion(Explosion explosion) { return false; }
    public void onExplosionHit(Entity source) {}

    public ItemStack getWeaponItem() { return null; }
    public boolean isInvulnerableToBase(DamageSource source) {
        // Only removal and the invulnerable flag count here; in Minecraft the flag also yields to
        // a creative player, and fire-immune entities ignore fire damage.
        return isRemoved() || invulnerable && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) { return InteractionResult.PASS; }

    // ---- life ----
    public void tick() { baseTick(); }
    public void baseTick() {
        // Only these three things happen here; Minecraft also updates water and lava contact, fire
        // damage and portals, so isInWater and isInLava stay false in this stub.
        setOldPosAndRot();
        tickCount++;
        if (remainingFireTicks > 0) remainingFireTicks--;
    }
    /** Damage to a plain entity: nothing happens unless a subclass handles it. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
    public void kill(ServerLevel level) { remove(RemovalReason.KILLED); }
    public boolean isAlive() { return removalReason == null; }
    public boolean isRemoved() { return removalReason != null; }
    public RemovalReason getRemovalReason() { return removalReason; }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    public void setRemoved(RemovalReason reason) {
        if (removalReason != null) return;
        this.removalReason = reason;
        levelCallback.onRemove(reason);
        levelCallback = EntityInLevelCallback.NULL;
        if (reason.shouldDestroy()) ejectPassengers();
        if (vehicle != null) stopRiding();
        onRemovedFromLevel();
    }
    /** The level's hook for this entity: told when it moves and when it is removed. */
    public void setLevelCallback(EntityInLevelCallback callback) { this.levelCallback = callback; }
    public void onAddedToLevel() {}
    public void onRemovedFromLevel() {}
    public void onClientRemoval() {}

    // ---- riding ----
    public Entity getVehicle() { return vehicle; }
    public boolean isPassenger() { return vehicle != null; }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }
    public boolean hasPassenger(Entity entity) { return passengers.contains(entity); }
    public LivingEntity getControllingPassenger() { return null; }
    public Entity getRootVehicle() {
        Entity root = this;
        while (root.vehicle != null) root = root.vehicle;
        return root;
    }
    public boolean isPassengerOfSameVehicle(Entity other) { return getRootVehicle() == other.getRootVehicle(); }
    /** A rider's tick: it does not move by itself, and then sits where its vehicle seats it. */
    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (isPassenger()) getVehicle().positionRider(this);
    }
    public boolean startRiding(Entity vehicle) { return startRiding(vehicle, false, true); }
    public boolean startRiding(Entity vehicle, boolean force, boolean sendEvent) {
        if (vehicle == this.vehicle) return false;
        if (vehicle == null || vehicle.getRootVehicle() == this) return false;
        // Only the vehicle is asked here; Minecraft also asks this entity's canRide, which refuses
        // while sneaking or during a boarding cooldown.
        if (!force && !vehicle.canAddPassenger(this)) return false;
        if (sendEvent && NeoForge.EVENT_BUS.post(new EntityMountEvent(this, vehicle, level, true)).isCanceled()) return false;
        if (isPassenger()) stopRiding();
        setPose(Pose.STANDING);
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        vehicle.sendPassengers(this);
        return true;
    }
    public void stopRiding() {
        Entity old = vehicle;
        if (old == null) return;
        if (NeoForge.EVENT_BUS.post(new EntityMountEvent(this, old, level, false)).isCanceled()) return;
        this.vehicle = null;
        old.removePassenger(this);
        if (this instanceof LivingEntity living) {
            Vec3 at = old.getDismountLocationForPassenger(living);
            teleportTo(at.x, at.y, at.z);
        }
        old.sendPassengers(this);
    }
    /** On a server, who rides this entity now goes to the clients that see it, and to the rider that got on or off. */
    private void sendPassengers(Entity rider) {
        if (level instanceof ServerLevel server) server.getChunkSource().chunkMap.sendPassengers(this, rider);
    }
    public void ejectPassengers() {
        for (Entity passenger : List.copyOf(passengers)) passenger.stopRiding();
    }
    protected void addPassenger(Entity passenger) { passengers.add(passenger); }
    protected void removePassenger(Entity passenger) { passengers.remove(passenger); }
    protected boolean canAddPassenger(Entity passenger) { return passengers.isEmpty(); }
    public void positionRider(Entity passenger) { positionRider(passenger, Entity::setPos); }
    protected void positionRider(Entity passenger, MoveFunction move) {
        Vec3 at = getPassengerRidingPosition(passenger).subtract(passenger.getVehicleAttachmentPoint(this));
        move.accept(passenger, at.x, at.y, at.z);
    }
    public Vec3 getPassengerRidingPosition(Entity passenger) { return position().add(0.0, getBbHeight(), 0.0); }
    public Vec3 getVehicleAttachmentPoint(Entity vehicle) { return Vec3.ZERO; }
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) { return new Vec3(getX(), getBoundingBox().maxY, getZ()); }

    // ---- saving ----
    protected void addAdditionalSaveData(ValueOutput output) {}
    protected void readAdditionalSaveData(ValueInput input) {}
    /** Writes the entity's kept state and then the subclass's own. */
    public void saveWithoutId(ValueOutput output) {
        // Fewer keys here: Minecraft also saves air, fire, the custom name, silence and glowing,
        // and writes "UUID" as four ints, not a string.
        output.store("Pos", Vec3.CODEC, position);
        output.store("Motion", Vec3.CODEC, deltaMovement);
        output.putFloat("YRot", yRot);
        output.putFloat("XRot", xRot);
        output.putDouble("fall_distance", fallDistance);
        output.putBoolean("OnGround", onGround);
        output.putBoolean("Invulnerable", invulnerable);
        output.putBoolean("NoGravity", noGravity);
        output.putString("UUID", uuid.toString());
        output.store("NeoForgeData", CompoundTag.CODEC, getPersistentData());
        output.store("Tags", Codec.STRING.listOf(), List.copyOf(tags));
        addAdditionalSaveData(output);
    }
    /** Reads back what saveWithoutId wrote. */
    public void load(ValueInput input) {
        // A custom name, air, fire, silence and glowing are not restored by this load, since
        // saveWithoutId here never writes them.
        input.read("Pos", Vec3.CODEC).ifPresent(this::setPos);
        input.read("Motion", Vec3.CODEC).ifPresent(this::setDeltaMovement);
        setYRot(input.getFloatOr("YRot", yRot));
        setXRot(input.getFloatOr("XRot", xRot));
        fallDistance = input.getDoubleOr("fall_distance", 0.0);
        onGround = input.getBooleanOr("OnGround", false);
        invulnerable = input.getBooleanOr("Invulnerable", false);
        noGravity = input.getBooleanOr("NoGravity", false);
        input.getString("UUID").ifPresent(s -> uuid = UUID.fromString(s));
        input.read("NeoForgeData", CompoundTag.CODEC).ifPresent(tag -> persistentData = tag);
        input.read("Tags", Codec.STRING.listOf()).ifPresent(list -> { tags.clear(); tags.addAll(list); });
        setOldPosAndRot();
        readAdditionalSaveData(input);
    }

    // ---- ItemOwner ----
    @Override public LivingEntity asLivingEntity() { return null; }

    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() { return destroy; }
        public boolean shouldSave() { return save; }
    }
}
