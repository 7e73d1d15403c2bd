/*
 * Places a stationary acid cloud that nothing can hit, push or damage. It lasts CLOUD_LIFETIME
 * server ticks, while clients scatter particles across its radius. Owner and radius are synced
 * entity data so every client draws the right size. spawn fills these in, along with the position,
 * before the entity is added to the world. Only the server counts ticksAlive and discards the
 * cloud. The count is saved, so a reloaded cloud keeps only its remaining life.
 */
package net.mcreator.bleachcraft.entity;

import java.util.UUID;

import net.mcreator.bleachcraft.particle.BleachParticleTypes;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public class AcidCloudEntity extends Entity {
	/**
	 * 190 ticks is 9.5 seconds at 20 ticks per second.
	 */
	public static final int CLOUD_LIFETIME = 190;
	public static final float DEFAULT_RADIUS = 10.0f;

	/**
	 * The owner is kept as UUID text; a null UUID is stored as blank text and read back as null.
	 */
	private static final EntityDataAccessor<String> OWNER_UUID = SynchedEntityData.defineId(AcidCloudEntity.class, EntityDataSerializers.STRING);
	private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.defineId(AcidCloudEntity.class, EntityDataSerializers.FLOAT);

	private int ticksAlive;

	public AcidCloudEntity(EntityType<? extends AcidCloudEntity> type, Level level) {
		super(type, level);
		this.noPhysics = true;
		this.blocksBuilding = false;
		this.setNoGravity(true);
	}

	public static AcidCloudEntity spawn(ServerLevel level, Vec3 position, UUID ownerUuid, float radius) {
		// Returns null instead of throwing when the arguments are null or the entity type cannot
		// create an instance.
		if (level == null || position == null)
			return null;
		AcidCloudEntity cloud = BleachEntities.ACID_CLOUD.get().create(level, EntitySpawnReason.TRIGGERED);
		if (cloud == null)
			return null;
		cloud.setOwnerUUID(ownerUuid);
		cloud.setCloudRadius(radius);
		cloud.setPos(position);
		// Setting the previous position to the spawn point stops the first rendered frame from
		// interpolating from a stale position.
		cloud.resetOldPosition(position);
		level.addFreshEntity(cloud);
		return cloud;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(OWNER_UUID, "");
		builder.define(RADIUS, DEFAULT_RADIUS);
	}

	public void setOwnerUUID(UUID uuid) {
		this.entityData.set(OWNER_UUID, uuid == null ? "" : uuid.toString());
	}

	public UUID getOwnerUUID() {
		return parseUuid(this.entityData.get(OWNER_UUID));
	}

	public void setCloudRadius(float radius) {
		// The radius never goes below 0.1; the getter clamps too, so values that arrive from the
		// client-side sync stay in range.
		this.entityData.set(RADIUS, Math.max(0.1f, radius));
	}

	public float getCloudRadius() {
		return Math.max(0.1f, this.entityData.get(RADIUS));
	}

	@Override
	public void tick() {
		this.noPhysics = true;
		this.setNoGravity(true);
		// noPhysics and no-gravity are set before and after the base tick, and motion is zeroed,
		// so the cloud cannot drift or fall.
		super.tick();
		this.noPhysics = true;
		this.setNoGravity(true);
		this.setDeltaMovement(Vec3.ZERO);
		this.fallDistance = 0.0;
		// Clients only draw particles and return; the lifetime is counted only on the server.
		if (!(this.level() instanceof ServerLevel)) {
			spawnCloudParticles();
			return;
		}

		this.ticksAlive++;
		if (this.ticksAlive >= CLOUD_LIFETIME) {
			this.discard();
		}
	}

	private void spawnCloudParticles() {
		Level level = this.level();
		RandomSource random = this.random;
		float radius = this.getCloudRadius();

		for (int i = 0; i < 10; i++) {
			double angle = random.nextDouble() * Math.PI * 2.0;
			// The distance is uniform along the radius, so particles gather more densely near the
			// centre than near the rim.
			double distance = random.nextDouble() * radius;
			double px = this.getX() + Math.cos(angle) * distance;
			double py = this.getY() + (random.nextDouble() - 0.5) * 1.5;
			double pz = this.getZ() + Math.sin(angle) * distance;
			level.addParticle(BleachParticleTypes.HIRENKYAKU_STEP, false, false, px, py, pz, 0, 0, 0);
		}

		// Every 5th tick a cluster of 4 particles appears at a random point on the rim, marking
		// the edge.
		if (this.tickCount % 5 == 0) {
			double angle = random.nextDouble() * Math.PI * 2.0;
			double px = this.getX() + Math.cos(angle) * radius;
			double pz = this.getZ() + Math.sin(angle) * radius;
			for (int i = 0; i < 4; i++) {
				level.addParticle(BleachParticleTypes.HIRENKYAKU_STEP, false, false, px + random.nextGaussian() * 0.3, this.getY() + random.nextGaussian() * 0.2, pz + random.nextGaussian() * 0.3, 0,
						0, 0);
			}
		}
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Rejects all damage, matching isInvulnerable.
		return false;
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		// The stored tick count is clamped to be non-negative and the radius to at least 0.1.
		// Missing keys fall back to a fresh cloud with the default radius.
		this.ticksAlive = Math.max(0, input.getIntOr("TicksAlive", 0));
		this.entityData.set(RADIUS, Math.max(0.1f, input.getFloatOr("CloudRadius", DEFAULT_RADIUS)));
		this.entityData.set(OWNER_UUID, input.getStringOr("OwnerUUID", ""));
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		output.putInt("TicksAlive", this.ticksAlive);
		output.putFloat("CloudRadius", getCloudRadius());
		output.putString("OwnerUUID", this.entityData.get(OWNER_UUID));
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
	public PushReaction getPistonPushReaction() {
		return PushReaction.IGNORE;
	}

	@Override
	public boolean shouldRenderAtSqrDistance(double distance) {
		// The argument is a squared distance, so the range is squared before comparing. Example:
		// radius 10 gives ceil(80) = 80 blocks, above the 64-block floor.
		double range = Math.max(64.0, Mth.ceil(getCloudRadius() * 8.0f));
		return distance < range * range;
	}

	private void resetOldPosition(Vec3 position) {
		this.xo = position.x;
		this.yo = position.y;
		this.zo = position.z;
		this.xOld = position.x;
		this.yOld = position.y;
		this.zOld = position.z;
	}

	private static UUID parseUuid(String value) {
		// Blank or malformed text yields null instead of an exception.
		if (value == null || value.isBlank())
			return null;
		try {
			return UUID.fromString(value);
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}
}
