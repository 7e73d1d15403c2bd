package net.mcreator.bleachcraft.souls;

import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.souls.SoulsRules.Claim;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The soul cloud that kills and remnants spawn. Two modes:
 * <ul>
 *   <li>Hover: stays still where it was spawned.</li>
 *   <li>Homing: once a player allowed to take it comes within range, it moves toward that player
 *       and is collected on contact (of owner and thief, the one whose body is nearer wins).</li>
 * </ul>
 *
 * {@code broadcastToPlayer} runs the {@link SoulsRules} verdict per tracking player: only
 * COLLECTIBLE (owner, matching character) and STEALABLE (the thief of a remnant) claims get the
 * entity synced, everyone else sees nothing. The same verdict decides who it homes toward in the tick.
 */
public class SoulsPickupEntity extends Entity {

    /** KILL = drop from a kill, which expires; REMNANT = a player's dropped souls, which don't. */
    public enum Kind {KILL, REMNANT}

    private static final EntityDataAccessor<String> OWNER = SynchedEntityData.defineId(SoulsPickupEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Long> AMOUNT = SynchedEntityData.defineId(SoulsPickupEntity.class, EntityDataSerializers.LONG);
    /**
     * Kind travels as an ordinal byte but is saved by name. kind() reads any byte other than
     * REMNANT's ordinal as KILL.
     */
    private static final EntityDataAccessor<Byte> KIND = SynchedEntityData.defineId(SoulsPickupEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Boolean> HOMING = SynchedEntityData.defineId(SoulsPickupEntity.class, EntityDataSerializers.BOOLEAN);
    // Game time at spawn, synced for the client's age clock and saved with the entity.
    private static final EntityDataAccessor<Long> SPAWN_TICK = SynchedEntityData.defineId(SoulsPickupEntity.class, EntityDataSerializers.LONG);
    // UUID of the player allowed to steal this remnant (empty = no thief).
    private static final EntityDataAccessor<String> THIEF = SynchedEntityData.defineId(SoulsPickupEntity.class, EntityDataSerializers.STRING);

    /** The owner's active character at spawn time. */
    @Nullable
    private UUID ownerCharacter;
    /** The remnant id this pickup stands for (empty for kill clouds). */
    private String remnantId = "";

    /** Fresh kills expire so the world can't accumulate forever. */
    private long expiresAt = Long.MAX_VALUE;
    /**
     * This default also applies to a loaded kill cloud whose save lacks KillRadius. Remnants
     * ignore it and pull at 4.0.
     */
    private double killRadius = 8.0;
    /**
     * Neither speed nor HOMING is saved, so a reloaded cloud starts out hovering.
     */
    private double speed;
    /**
     * Set before banking, so a repeat collect() in the same tick pays nothing, and the next tick
     * discards the entity.
     */
    private boolean collected;

    public SoulsPickupEntity(EntityType<? extends SoulsPickupEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.blocksBuilding = false;
        this.setNoGravity(true);
    }

    /** Spawn without a thief; null on bad input. */
    @Nullable
    public static SoulsPickupEntity spawn(ServerLevel level, Vec3 at, ServerPlayer owner, long amount, Kind kind, @Nullable String remnantId) {
        return spawn(level, at, owner, amount, kind, remnantId, null);
    }

    /** The public entry. A remnant whose {@code thief} isn't the owner can be stolen by that player. */
    @Nullable
    public static SoulsPickupEntity spawn(ServerLevel level, Vec3 at, ServerPlayer owner, long amount, Kind kind, @Nullable String remnantId, @Nullable ServerPlayer thief) {
        // Any missing argument or a non-positive amount returns null before an entity is created.
        if (level == null || at == null || owner == null || amount <= 0 || kind == null)
            return null;
        SoulsPickupEntity pickup = BleachEntities.SOULS_PICKUP.get().create(level, EntitySpawnReason.TRIGGERED);
        if (pickup == null)
            return null;
        pickup.setPos(at.x, at.y, at.z);
        // Sync old positions too so the spawn frame doesn't interpolate from (0,0,0).
        pickup.xo = pickup.xOld = at.x;
        pickup.yo = pickup.yOld = at.y;
        pickup.zo = pickup.zOld = at.z;
        pickup.entityData.set(OWNER, owner.getUUID().toString());
        pickup.entityData.set(AMOUNT, amount);
        pickup.entityData.set(KIND, (byte) kind.ordinal());
        pickup.entityData.set(SPAWN_TICK, level.getGameTime());
        // The owner's character is stamped once here. A later character switch changes what
        // claimOf returns for the owner.
        pickup.ownerCharacter = Souls.activeCharacterId(owner);
        // Kill clouds never carry a remnant id, even when one is passed.
        pickup.remnantId = (kind == Kind.REMNANT && remnantId != null) ? remnantId : "";
        // Kill clouds live 20 * 300 = 6000 ticks, which is 5 minutes at 20 ticks per second.
        // Remnants never expire.
        pickup.expiresAt = kind == Kind.KILL ? level.getGameTime() + 20L * 300 : Long.MAX_VALUE;
        if (kind == Kind.KILL)
            pickup.killRadius = SoulsTuning.killPickupRadius(owner.position().distanceTo(at));
        // A thief that is the owner, or any thief on a kill cloud, is not stored.
        if (kind == Kind.REMNANT && thief != null && !thief.getUUID().equals(owner.getUUID()))
            pickup.entityData.set(THIEF, thief.getUUID().toString());
        // If the level refuses the entity, null is returned and the pickup is not in the world.
        return level.addFreshEntity(pickup) ? pickup : null;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(OWNER, "");
        builder.define(AMOUNT, 0L);
        builder.define(KIND, (byte) 0);
        builder.define(HOMING, false);
        // -1 marks an unknown spawn tick, which makes ageTicks fall back to tickCount.
        builder.define(SPAWN_TICK, -1L);
        builder.define(THIEF, "");
    }

    public @Nullable UUID owner() {
        return uuidOf(entityData.get(OWNER));
    }

    /** The player allowed to steal this remnant; null when there is none. */
    public @Nullable UUID thief() {
        return uuidOf(entityData.get(THIEF));
    }

    private static @Nullable UUID uuidOf(@Nullable String raw) {
        if (raw == null || raw.isBlank())
            return null;
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            return null; // corrupt data reads as unowned
        }
    }

    public long amount() {
        // A negative synced amount reads as 0, and tick then discards the cloud.
        return Math.max(0L, entityData.get(AMOUNT));
    }

    public Kind kind() {
        int ordinal = entityData.get(KIND);
        return ordinal == Kind.REMNANT.ordinal() ? Kind.REMNANT : Kind.KILL;
    }

    /** Server game time at spawn, or -1 when unknown. */
    public long spawnTick() {
        return entityData.get(SPAWN_TICK);
    }

    /** Age in ticks from the spawn tick; falls back to the entity's own tick count when that is unknown. */
    public double ageTicks(float partialTick) {
        long spawned = spawnTick();
        long gameTime = level().getGameTime();
        // A spawn tick later than the current game time also uses the fallback. For example,
        // spawned 1000, now 1010 and partial 0.5 gives an age of 10.5.
        return spawned >= 0L && gameTime >= spawned
                ? (gameTime - spawned + partialTick)
                : (tickCount + partialTick);
    }

    public boolean homing() {
        return entityData.get(HOMING);
    }

    /** The character this pickup belongs to, as stamped at spawn; may be null. */
    public @Nullable UUID ownerCharacter() {
        return ownerCharacter;
    }

    /** The remnant id this pickup instantiates, empty for a kill cloud. */
    public String remnantId() {
        return remnantId;
    }

    private Claim claimOf(ServerPlayer player) {
        // The remnant id is passed only for REMNANT clouds; kill clouds pass null.
        return SoulsRules.claim(owner(), ownerCharacter, kind() == Kind.REMNANT ? remnantId : null,
                thief(),
                player.getUUID(), Souls.activeCharacterId(player), Souls.remnantIdOf(player));
    }

    private static boolean mayTake(Claim claim) {
        return claim == Claim.COLLECTIBLE || claim == Claim.STEALABLE;
    }

    /** THE sync gate: the entity reaches ONLY collect-capable clients. */
    @Override
    public boolean broadcastToPlayer(ServerPlayer player) {
        return player != null && mayTake(claimOf(player));
    }

    @Override
    public void tick() {
        // The flags are reapplied every tick on both sides; only the server runs the logic below.
        super.tick();
        this.noPhysics = true; // floats through blocks
        this.setNoGravity(true);
        this.fallDistance = 0.0;
        if (!(level() instanceof ServerLevel serverLevel))
            return;
        if (collected || amount() <= 0) {
            this.discard();
            return;
        }
        UUID ownerId = owner();
        ServerPlayer owner = online(serverLevel, ownerId);
        // An offline owner counts as DORMANT: the cloud stays but won't home to them, though a
        // thief still can take it.
        Claim ownerClaim = owner == null ? Claim.DORMANT : claimOf(owner);
        // A STALE claim or a missing owner UUID removes the cloud without paying anyone.
        if (ownerClaim == Claim.STALE || ownerId == null) {
            this.discard();
            return;
        }
        // Expiry is checked before homing. An expiring cloud pays only a COLLECTIBLE owner who is
        // online; otherwise its souls are lost.
        if (serverLevel.getGameTime() >= expiresAt) {
            if (ownerClaim == Claim.COLLECTIBLE)
                collect(owner); // an expiring cloud is banked for an owner who can take it
            else
                this.discard();
            return;
        }
        UUID thiefId = thief();
        ServerPlayer thief = online(serverLevel, thiefId);
        if (thief != null && claimOf(thief) != Claim.STEALABLE)
            thief = null; // a thief only counts while the remnant is stealable for them
        ServerPlayer target = nearer(serverLevel,
                ownerClaim == Claim.COLLECTIBLE ? owner : null, thief);
        boolean targeted = target != null;
        // The cloud aims at 60% of the target's height rather than their feet.
        Vec3 spirit = targeted ? target.position().add(0.0, target.getBbHeight() * 0.6, 0.0) : null;
        double pull = this.kind() == Kind.REMNANT ? 4.0 : killRadius;
        double targetDistance = spirit == null ? Double.MAX_VALUE : toBody(target.getBoundingBox(), position());
        // A fresh kill cloud waits 12 ticks before it may home; remnants home at once.
        boolean graceDone = targeted && (this.kind() == Kind.REMNANT || this.ageTicks(0.0F) >= 12.0);
        // Homing starts within pull but stops only beyond twice pull. With a radius of 8, it locks
        // on within 8 and lets go past 16, so it doesn't flicker at the edge.
        if (homing() && (!graceDone || targetDistance > pull * 2.0))
            setHoming(false); // no target, grace pending, or target left: back to hovering
        else if (!homing() && graceDone && targetDistance <= pull) {
            setHoming(true);
            speed = 0.12;
        }
        if (!homing()) {
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        // Contact is measured to the target's bounding box, not its position, so 0.8 means 0.8
        // blocks from the body.
        if (targetDistance <= 0.8) {
            collect(target);
            return;
        }
        // From 0.12, speed grows 0.045 per tick and reaches the 1.6 cap after 33 ticks.
        speed = Math.min(1.6, speed + 0.045);
        // The step is capped at the gap to the body, so a slow approach doesn't overshoot.
        Vec3 desired = spirit.subtract(position()).normalize().scale(Math.min(speed, targetDistance));
        // Keeping 65% of the old velocity each tick smooths turns when the target moves.
        Vec3 blended = getDeltaMovement().lerp(desired, 0.35);
        if (blended.lengthSqr() < 1.0E-6)
            blended = desired; // no residual velocity yet
        setDeltaMovement(blended);
        // The position is set directly because the cloud has no physics. needsSync pushes the new
        // position to tracking clients.
        setPos(getX() + blended.x, getY() + blended.y, getZ() + blended.z);
        this.needsSync = true;
        // This checks contact again after the move, so reaching the body collects in the same
        // tick.
        if (toBody(target.getBoundingBox(), position()) <= 0.8)
            collect(target);
    }

    private static @Nullable ServerPlayer online(ServerLevel level, @Nullable UUID id) {
        return id == null || level.getServer() == null
                ? null
                : level.getServer().getPlayerList().getPlayer(id);
    }

    /** Of the qualified players, the one whose BODY is nearest this pile; null when neither can take part. */
    private @Nullable ServerPlayer nearer(ServerLevel level,
            @Nullable ServerPlayer owner, @Nullable ServerPlayer thief) {
        ServerPlayer a = here(level, owner) ? owner : null;
        ServerPlayer b = here(level, thief) ? thief : null;
        if (a == null || b == null)
            return a != null ? a : b;
        // The comparison is strict, so a tie goes to the owner.
        return toBody(b.getBoundingBox(), position()) < toBody(a.getBoundingBox(), position()) ? b : a;
    }

    private static boolean here(ServerLevel level, @Nullable ServerPlayer player) {
        // The player must be in this same level, alive and not spectating.
        return player != null && player.level() == level && player.isAlive() && !player.isSpectator();
    }

    /**
     * Distance from a point to the nearest point of the box: 0 when the point is inside or on the
     * surface, otherwise the length of the per-axis gaps outside the box.
     */
    static double toBody(AABB box, Vec3 point) {
        boolean below0 = point.x < box.minX;
        boolean above0 = point.x > box.maxX;
        boolean below1 = point.y < box.minY;
        boolean above1 = point.y > box.maxY;
        boolean below2 = point.z < box.minZ;
        boolean above2 = point.z > box.maxZ;
        // This counts the axes on which the point lies outside the box. For box x 0..1 with y and
        // z inside, a point at x = 3 gives region 1 and distance 2.
        int region = ((below0 || above0) ? 1 : 0) + ((below1 || above1) ? 1 : 0) + ((below2 || above2) ? 1 : 0);
        if (region == 0)
            return 0.0;
        double dx = below0 ? (box.minX - point.x) : (above0 ? (point.x - box.maxX) : 0.0);
        double dy = below1 ? (box.minY - point.y) : (above1 ? (point.y - box.maxY) : 0.0);
        double dz = below2 ? (box.minZ - point.z) : (above2 ? (point.z - box.maxZ) : 0.0);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private void setHoming(boolean value) {
        if (homing() != value)
            entityData.set(HOMING, value);
    }

    private void collect(ServerPlayer taker) {
        if (collected)
            return;
        collected = true;
        boolean stolen = false;
        if (kind() == Kind.REMNANT) {
            // A remnant counts as stolen whenever the taker is not its owner.
            stolen = !taker.getUUID().equals(owner());
            ServerPlayer owner = stolen ? online((ServerLevel) level(), owner()) : taker;
            if (owner != null)
                Souls.clearRemnant(owner, remnantId);
            if (stolen && owner != null) {
                BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(owner);
                // Only on a theft are the owner's variables re-synced and a notice sent to them.
                if (vars != null)
                    vars.syncPlayerVariables(owner);
                owner.sendSystemMessage(Component.literal(taker.getName().getString() + " took your dropped souls.").withStyle(ChatFormatting.RED));
            }
        }
        // Souls are banked only after the remnant is cleared, and the entity is removed last.
        Souls.add(taker, amount());
        discard();
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        entityData.set(OWNER, input.getStringOr("Owner", ""));
        entityData.set(AMOUNT, Math.max(0L, input.getLongOr("Amount", 0L)));
        // Kind loads by name; any value other than "REMNANT", including a missing one, loads as
        // KILL.
        entityData.set(KIND, (byte) (Kind.REMNANT.name().equals(input.getStringOr("Kind", "")) ? 1 : 0));
        // A blank or garbled character stamp reads as null.
        String charRaw = input.getStringOr("OwnerCharacter", "");
        UUID parsedChar;
        try {
            parsedChar = charRaw.isBlank() ? null : UUID.fromString(charRaw);
        } catch (IllegalArgumentException ignored) {
            parsedChar = null;
        }
        ownerCharacter = parsedChar;
        remnantId = input.getStringOr("RemnantId", "");
        // Missing keys fall back to the constructor defaults: no expiry, radius 8 and an unknown
        // spawn tick.
        expiresAt = input.getLongOr("ExpiresAt", Long.MAX_VALUE);
        killRadius = input.getDoubleOr("KillRadius", 8.0);
        entityData.set(SPAWN_TICK, input.getLongOr("SpawnTick", -1L));
        entityData.set(THIEF, input.getStringOr("Thief", ""));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putString("Owner", entityData.get(OWNER));
        output.putLong("Amount", amount());
        output.putString("Kind", kind().name());
        output.putString("OwnerCharacter", ownerCharacter == null ? "" : ownerCharacter.toString());
        output.putString("RemnantId", remnantId == null ? "" : remnantId);
        output.putLong("ExpiresAt", expiresAt);
        output.putDouble("KillRadius", killRadius);
        output.putLong("SpawnTick", spawnTick());
        output.putString("Thief", entityData.get(THIEF));
    }

    // The soul cloud takes no hits, can't be shoved or pushed by pistons, and renders up to 96 blocks away.
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith(Entity entity) {
        return false;
    }

    @Override
    public boolean isInvulnerable() {
        return true;
    }

    @Override
    public boolean fireImmune() {
        return true;
    }

    @Override
    public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // 96 squared is 9216, compared against the squared distance the method receives.
        return distance < 96.0 * 96.0;
    }
}
