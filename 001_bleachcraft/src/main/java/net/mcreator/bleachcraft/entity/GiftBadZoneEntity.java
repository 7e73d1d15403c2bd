/*
 * A stationary timed zone whose maximum radius and owner UUID are set once on the server and
 * synced to clients. Clients derive the current radius and opacity from the tick count plus
 * partial ticks, without tracking any extra state. Each server tick checks the lifetime and the
 * owner. Both synced values are also written to and read from save data.
 */
package net.mcreator.bleachcraft.entity;

import java.util.UUID;

import net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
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
 * Client-visible zone that expands to its maximum radius and fades out at the end of its
 * lifetime. It is discarded once its duration runs out or its owner is no longer valid.
 */
public class GiftBadZoneEntity extends Entity {
	/**
	 * All three values are in ticks; expansion and fade both measure 40 ticks within the 500-tick
	 * life.
	 */
	public static final int EXPAND_TICKS = 40;
	public static final int TOTAL_DURATION = 500;
	public static final int FADE_TICKS = 40;

	private static final EntityDataAccessor<Float> MAX_RADIUS = SynchedEntityData
			.defineId(GiftBadZoneEntity.class, EntityDataSerializers.FLOAT);
	/**
	 * The owner is stored as a string; a blank or unparsable value reads back as no owner.
	 */
	private static final EntityDataAccessor<String> OWNER_UUID = SynchedEntityData
			.defineId(GiftBadZoneEntity.class, EntityDataSerializers.STRING);

	public GiftBadZoneEntity(EntityType<? extends GiftBadZoneEntity> type, Level level) {
		super(type, level);
		this.noPhysics = true;
		this.blocksBuilding = false;
		this.setNoGravity(true);
	}

	/**
	 * Returns null for a null level or origin, a non-positive radius, or a failed create. A null
	 * owner is accepted, but then the zone is discarded on its first server tick because
	 * ownerStillValid fails.
	 */
	public static GiftBadZoneEntity spawn(ServerLevel level, Vec3 origin, UUID owner, float maxRadius) {
		if (level == null || origin == null || maxRadius <= 0.0F)
			return null;
		GiftBadZoneEntity e = BleachEntities.GIFT_BAD_ZONE.get().create(level, EntitySpawnReason.TRIGGERED);
		if (e == null)
			return null;
		e.setPos(origin.x, origin.y, origin.z);
		// Sets both previous-position pairs to the spawn point, so the first interpolated frames
		// start there.
		e.resetOldPosition(origin);
		e.setMaxRadius(maxRadius);
		e.setOwnerUUID(owner);
		level.addFreshEntity(e);
		return e;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(MAX_RADIUS, 16.0F);
		builder.define(OWNER_UUID, "");
	}

	public float getMaxRadius() {
		return this.entityData.get(MAX_RADIUS);
	}

	private void setMaxRadius(float maxRadius) {
		// Clamps to at least 1, so a requested 0.5 becomes 1.
		this.entityData.set(MAX_RADIUS, Math.max(1.0F, maxRadius));
	}

	public UUID getOwnerUUID() {
		String value = this.entityData.get(OWNER_UUID);
		if (value == null || value.isBlank())
			return null;
		try {
			return UUID.fromString(value);
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	private void setOwnerUUID(UUID owner) {
		this.entityData.set(OWNER_UUID, owner == null ? "" : owner.toString());
	}

	/**
	 * Ease-out curve: max * (1 - (1 - t)^2.4), kept above 1.25% of max. At age 20, t = 0.5 and
	 * (0.5)^2.4 ≈ 0.19, which gives about 81% of the maximum.
	 */
	public float getCurrentRadius(float partialTicks) {
		float age = Math.max(0.0F, (float) this.tickCount + partialTicks);
		if (age <= 0.0F)
			return 0.0F;
		if (age >= (float) EXPAND_TICKS)
			return this.getMaxRadius();
		float t = age / (float) EXPAND_TICKS;
		return this.getMaxRadius() * Math.max(0.0125F, 1.0F - (float) Math.pow(1.0F - t, 2.4));
	}

	/**
	 * Duration-dependent opacity. The rendered border fades only during the final
	 * 2 seconds of the 25-second lifetime.
	 */
	public float getFadeAlpha(float partialTicks) {
		float age = Math.max(0.0F, (float) this.tickCount + partialTicks);
		float remaining = (float) TOTAL_DURATION - age;
		if (remaining > (float) FADE_TICKS)
			return 1.0F;
		if (remaining <= 0.0F)
			return 0.0F;
		// Smoothstep on the remaining fraction. At age 480, 20 ticks remain, so t = 0.5 and alpha
		// = 0.25 * 2 = 0.5.
		float t = remaining / (float) FADE_TICKS;
		return t * t * (3.0F - 2.0F * t);
	}

	@Override
	public void tick() {
		// Physics flags are reasserted both before and after super.tick, and velocity and fall
		// distance are zeroed, so the zone stays where it was spawned.
		this.noPhysics = true;
		this.setNoGravity(true);
		super.tick();
		this.noPhysics = true;
		this.setNoGravity(true);
		this.setDeltaMovement(Vec3.ZERO);
		this.fallDistance = 0.0;
		// Only the server discards, once tickCount passes 500 or the owner check fails.
		if (!this.level().isClientSide() && (this.tickCount > TOTAL_DURATION || !ownerStillValid()))
			this.discard();
	}

	/**
	 * Always true off the server. Otherwise the owner must resolve through the caster lookup, be
	 * alive and be in this same level.
	 */
	private boolean ownerStillValid() {
		if (!(this.level() instanceof ServerLevel level))
			return true;
		UUID ownerId = this.getOwnerUUID();
		if (ownerId == null)
			return false;
		Entity owner = GintoServer.caster(level.getServer(), level, ownerId);
		return owner != null && owner.isAlive() && owner.level() == level;
	}

	private void resetOldPosition(Vec3 position) {
		this.xo = position.x;
		this.yo = position.y;
		this.zo = position.z;
		this.xOld = position.x;
		this.yOld = position.y;
		this.zOld = position.z;
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		// A missing radius falls back to 16 and is clamped to at least 1, just as setMaxRadius
		// does.
		this.entityData.set(MAX_RADIUS, Math.max(1.0F, input.getFloatOr("MaxRadius", 16.0F)));
		this.entityData.set(OWNER_UUID, input.getStringOr("OwnerUUID", ""));
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput compound) {
		compound.putFloat("MaxRadius", this.getMaxRadius());
		compound.putString("OwnerUUID", this.entityData.get(OWNER_UUID));
	}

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
	public PushReaction getPistonPushReaction() {
		return PushReaction.IGNORE;
	}

	/**
	 * Renders within 160 blocks, compared in squared distance.
	 */
	@Override
	public boolean shouldRenderAtSqrDistance(double distance) {
		return distance < 160.0D * 160.0D;
	}
}
