package net.mcreator.bleachcraft.souls;

import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.bleachcraft.registry.BleachEntities;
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
import net.minecraft.world.phys.Vec3;

/**
 * Floating (noGravity, noPhysics) souls pickup: only sent to its recorded owner while the claim
 * is collectible. A pickup whose recorded owner character doesn't match the owner's active
 * character stays dormant. Magnet: 8 blocks for kill souls, 4 for remnants; kill souls expire
 * after 5 minutes.
 */
public class SoulsPickupEntity extends Entity {
	public enum Kind {
		KILL, REMNANT
	}

	private static final EntityDataAccessor<String> OWNER = SynchedEntityData.defineId(SoulsPickupEntity.class,
			EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Long> AMOUNT = SynchedEntityData.defineId(SoulsPickupEntity.class,
            EntityDataSerializers.LONG);
	private static final EntityDataAccessor<Byte> KIND = SynchedEntityData.defineId(SoulsPickupEntity.class,
			EntityDataSerializers.BYTE);
	// Whether the magnet is pulling; synced so clients can follow the flight.
	private static final EntityDataAccessor<Boolean> HOMING = SynchedEntityData.defineId(SoulsPickupEntity.class,
			EntityDataSerializers.BOOLEAN);

	// The game tick this orb spawned, synced for the client. -1 = not yet spawned.
	private static final EntityDataAccessor<Long> SPAWN_TICK = SynchedEntityData.defineId(SoulsPickupEntity.class,
			EntityDataSerializers.LONG);
	/** The owner's character id at spawn time. */
	@Nullable
	private UUID ownerCharacter;

	private String remnantId = "";
	private long expiresAt = Long.MAX_VALUE;
	/** Current homing speed, ramped up on each homing tick. */
	private double speed;
	/** Set once the orb has paid out; prevents double-award. */
	private boolean collected;

    public SoulsPickupEntity(EntityType<? extends SoulsPickupEntity> type, Level world) {
		super(type, world);
		setNoGravity(true);
		noPhysics = true;
		blocksBuilding = false;
	}

	@Nullable
	public static SoulsPickupEntity spawn(ServerLevel level, Vec3 pos, ServerPlayer owner, long amount, Kind kind, @Nullable String remnantId) {
		if (level == null || pos == null || owner == null || amount <= 0 || kind == null)
			return null;
		SoulsPickupEntity orb = ((EntityType<SoulsPickupEntity>) BleachEntities.SOULS_PICKUP.get())
				.create(level, EntitySpawnReason.TRIGGERED);
		if (orb == null)
			return null;
		orb.setPos(pos.x, pos.y, pos.z);
		// Setting the previous positions too keeps the first frame from interpolating in from the
		// origin.
		orb.xo = orb.xOld = pos.x;
		orb.yo = orb.yOld = pos.y;
		orb.zo = orb.zOld = pos.z;
		orb.entityData.set(OWNER, owner.getUUID().toString());
		orb.entityData.set(AMOUNT, amount);
		orb.entityData.set(KIND, (byte) kind.ordinal());
		orb.entityData.set(SPAWN_TICK, level.getGameTime());
		// Recorded once at spawn, so a later character switch makes the pickup dormant rather than
		// moving it.
		orb.ownerCharacter = Souls.activeCharacterId(owner);
		orb.remnantId = kind == Kind.REMNANT && remnantId != null ? remnantId : "";
		// Kill souls expire 6000 ticks after spawn, 5 minutes at 20 ticks per second; remnants
		// never expire.
		orb.expiresAt = kind == Kind.KILL ? level.getGameTime() + 20L * 60L * 5L : Long.MAX_VALUE;
		// Null is returned when the world refuses the entity, so callers must not assume a live
		// orb.
		return level.addFreshEntity(orb) ? orb : null;
	}

	@Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(OWNER, "");
        builder.define(AMOUNT, 0L);
        builder.define(KIND, (byte) 0);
        builder.define(HOMING, false);
        builder.define(SPAWN_TICK, -1L);
    }

	@Nullable
	public UUID owner() {
		String value = entityData.get(OWNER);
		if (value == null || value.isBlank())
			return null;
		try {
			return UUID.fromString(value);
		} catch (IllegalArgumentException ex) {
			return null;
		}
	}

	public long amount() {
		return Math.max(0L, entityData.get(AMOUNT));
	}

	public Kind kind() {
		int ordinal = entityData.get(KIND);
		// Any byte other than the REMNANT ordinal reads as KILL, including unknown values.
		return ordinal == Kind.REMNANT.ordinal() ? Kind.REMNANT : Kind.KILL;
	}

	/** Game time this orb spawned (server value, synced). -1 before it is placed. */
	public long spawnTick() {
		return entityData.get(SPAWN_TICK);
	}

	/**
	 * Ticks since spawn: game time minus the spawn tick, plus the partial tick. Falls back to
	 * {@code tickCount} when the spawn tick is unset (-1) or ahead of the current game time.
	 */
	public double ageTicks(float partial) {
		long spawn = spawnTick();
		long now = level().getGameTime();
		// Also covers a spawn tick saved in a world whose game time is now lower.
		if (spawn < 0 || now < spawn)
            return tickCount + partial;
		return (double) (now - spawn + partial);
	}

	/** Whether the magnet is actively pulling (synced). */
	public boolean homing() {
		return entityData.get(HOMING);
	}

	@Nullable
	public UUID ownerCharacter() {
		return ownerCharacter;
	}

    public String remnantId() {
        return remnantId;
    }

	/**
	 * The collect gate: stale remnants are destroyed without award; foreign pickups are never
	 * seen or collected; dormant pickups wait for their owner's character.
	 */
	private SoulsRules.Claim claimOf(ServerPlayer player) {
		return SoulsRules.claim(owner(), ownerCharacter,
				kind() == Kind.REMNANT ? remnantId : null,
				player.getUUID(), Souls.activeCharacterId(player), Souls.remnantIdOf(player));
	}

	/** Only a player whose claim is collectible is sent this entity. */
	@Override
	public boolean broadcastToPlayer(ServerPlayer player) {
		// Dormant, stale and foreign pickups are never sent, so other players cannot see them.
		return player != null && claimOf(player) == SoulsRules.Claim.COLLECTIBLE;
	}

    @Override
    public void tick() {
        super.tick();
        // re-pin the flight flags every tick
        noPhysics = true;
        setNoGravity(true);
        fallDistance = 0.0;
        if (!(level() instanceof ServerLevel sl))
            return;
        // Catches a collected orb whose discard has not taken effect yet, and a loaded orb with
        // zero amount.
        if (collected || amount() <= 0) {
            // nothing left to pay out
            discard();
            return;
        }
        UUID ownerId = owner();
        ServerPlayer player = ownerId == null || sl.getServer() == null ? null
                : sl.getServer().getPlayerList().getPlayer(ownerId);
        // An offline owner counts as dormant, so the orb waits rather than being destroyed.
        SoulsRules.Claim claim = player == null ? SoulsRules.Claim.DORMANT : claimOf(player);
        // A missing or unreadable owner can never be claimed, so the orb is removed.
        if (claim == SoulsRules.Claim.STALE || ownerId == null) {
            discard();
            return;
        }
        // An expired kill orb is paid to its collectible owner even far away; dormant ones are
        // lost.
        if (sl.getGameTime() >= expiresAt) {
            // expired: pay out to the owner if collectible, otherwise drop it
            if (claim == SoulsRules.Claim.COLLECTIBLE)
                collect(player);
            else
                discard();
            return;
        }

        boolean ownerOnline = claim == SoulsRules.Claim.COLLECTIBLE && player.level() == sl && player.isAlive()
                && !player.isSpectator();
        Vec3 target = ownerOnline ? player.position().add(0, player.getBbHeight() * 0.6, 0) : null;
        double magnet = kind() == Kind.REMNANT ? 4.0 : 8.0;
        double dist = target == null ? Double.MAX_VALUE : target.distanceTo(position());
        // Kill orbs wait 12 ticks before homing so they are seen before flying off; remnants home
        // at once.
        boolean canHome = ownerOnline && (kind() == Kind.REMNANT || ageTicks(0) >= 12.0);
        // homing stops only once the player is well beyond the magnet radius (hysteresis against jitter).
        if (homing() && (!canHome || dist > magnet * 2.0))
            setHoming(false);
        else if (!homing() && canHome && dist <= magnet) {
            setHoming(true);
            // Each homing run starts slow; speed rises by 0.045 a tick up to 1.6, so the cap is
            // reached after about 33 ticks.
            speed = 0.12;
        }

        if (!homing()) {
            // hold still while not homing
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        if (dist <= 0.8) {
            collect(player);
            return;
        }
        speed = Math.min(1.6, speed + 0.045);
        // blend the velocity toward the target each tick so the orb arcs smoothly instead of snapping.
        Vec3 desired = target.subtract(position()).normalize().scale(Math.min(speed, dist));
        Vec3 velocity = getDeltaMovement().lerp(desired, 0.35);
        // A near-zero blended velocity would stall the orb, so the full desired step is used.
        if (velocity.lengthSqr() < 1.0E-6)
            velocity = desired;
        setDeltaMovement(velocity);
        // move directly, ignoring collisions
        setPos(getX() + velocity.x, getY() + velocity.y, getZ() + velocity.z);
        // Position is changed directly, so a sync is forced for clients to see the move.
        needsSync = true;
        // Rechecked after moving so a collect happens in the same tick the orb arrives.
        if (target.distanceTo(position()) <= 0.8)
            collect(player);
    }

    private void setHoming(boolean value) {
        // Writing only on change avoids sending an update every tick.
        if (homing() != value)
            entityData.set(HOMING, value);
	}

	/**
	 * Single collect path: pays out at most once. A remnant is cleared before the souls are added.
	 */
	private void collect(ServerPlayer player) {
		if (collected)
			return;
		// Set before paying so a re-entrant call cannot award twice.
		collected = true;
		if (kind() == Kind.REMNANT)
			Souls.clearRemnant(player, remnantId);
		Souls.add(player, amount());
		discard();
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		entityData.set(OWNER, input.getStringOr("Owner", ""));
		entityData.set(AMOUNT, Math.max(0L, input.getLongOr("Amount", 0L)));
		// The kind is saved by name, so reordering the enum does not change saved orbs.
		entityData.set(KIND, (byte) (Kind.REMNANT.name().equals(input.getStringOr("Kind", "")) ? 1 : 0));
		String characterId = input.getStringOr("OwnerCharacter", "");
		try {
			ownerCharacter = characterId.isBlank() ? null : UUID.fromString(characterId);
		} catch (IllegalArgumentException ex) {
			ownerCharacter = null;
		}
		remnantId = input.getStringOr("RemnantId", "");
		// An older save without ExpiresAt loads as never expiring.
		expiresAt = input.getLongOr("ExpiresAt", Long.MAX_VALUE);
		entityData.set(SPAWN_TICK, input.getLongOr("SpawnTick", -1L));
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		output.putString("Owner", entityData.get(OWNER));
		output.putLong("Amount", amount());
		output.putString("Kind", kind().name());
		output.putString("OwnerCharacter", ownerCharacter == null ? "" : ownerCharacter.toString());
		output.putString("RemnantId", remnantId == null ? "" : remnantId);
		output.putLong("ExpiresAt", expiresAt);
		output.putLong("SpawnTick", spawnTick());
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		return false; // not damageable
	}

	@Override
	public boolean isPickable() {
		return false;
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	/** No collision box: orbs pass through other entities. */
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
        // render up to 96 blocks away
        return distance < 96.0 * 96.0;
    }
}
