/*
 * A stationary effect entity, placed at an owner's position, that plays a timed animation: a
 * pillar rises, a circle forms, a right bar and then a left bar extend, the shape holds, and it
 * shatters and is removed. The whole timeline is measured from tickCount. tick() keeps the synced
 * phase in step and discards the entity on the server, while the progress getters add partialTick
 * for smooth rendering. Owner, color and the shatter and remove ticks live in synced entity data
 * so clients read the same values. Call setShatterStartTick before setRemoveTick, because the
 * remove tick is clamped against the shatter tick stored at that moment.
 */
package net.mcreator.bleachcraft.entity;

import java.util.UUID;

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

public class VollstandigPillarEntity extends Entity {
	public static final int PHASE_FORMING = 0;
	public static final int PHASE_CIRCLE = 1;
	public static final int PHASE_BARS = 2;
	public static final int PHASE_COMPLETE = 3;
	public static final int PHASE_SHATTER = 4;
	/**
	 * All TICK_ values are entity ages in ticks since spawn, compared against tickCount.
	 */
	public static final int TICK_CIRCLE_START = 10;
	public static final int TICK_RIGHT_BAR_START = 15;
	public static final int TICK_LEFT_BAR_START = 20;
	public static final int TICK_FORMATION_DONE = 30;
	public static final int TICK_SHATTER_START = 140;
	public static final int TICK_ENTITY_REMOVE = 220;
	public static final float PILLAR_HEIGHT = 45.0F;
	public static final float BASE_DIAMETER = 9.0F;
	public static final float CIRCLE_HEIGHT = 37.0F;

	/**
	 * Fallback color, used both when none is stored and when sanitizeColor rejects a near-black
	 * value.
	 */
	private static final int DEFAULT_COLOR = 0xBFFF;
	/**
	 * Owner is stored as a string; an empty string means no owner.
	 */
	private static final EntityDataAccessor<String> OWNER_UUID = SynchedEntityData.defineId(VollstandigPillarEntity.class, EntityDataSerializers.STRING);
	private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(VollstandigPillarEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> REIATSU_COLOR = SynchedEntityData.defineId(VollstandigPillarEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> SHATTER_START_TICK = SynchedEntityData.defineId(VollstandigPillarEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> REMOVE_TICK = SynchedEntityData.defineId(VollstandigPillarEntity.class, EntityDataSerializers.INT);

	public VollstandigPillarEntity(EntityType<? extends VollstandigPillarEntity> type, Level level) {
		super(type, level);
		this.noPhysics = true;
		this.blocksBuilding = false;
		this.setNoGravity(true);
	}

	public static VollstandigPillarEntity spawn(ServerLevel level, Entity owner, int color) {
		return spawn(level, owner, color, owner == null ? 180.0F : owner.getYRot());
	}

	public static VollstandigPillarEntity spawn(ServerLevel level, Entity owner, int color, float frameYaw) {
		if (level == null || owner == null)
			return null;
		VollstandigPillarEntity pillar = BleachEntities.VOLLSTANDIG_PILLAR.get().create(level, EntitySpawnReason.TRIGGERED);
		if (pillar == null)
			return null;
		pillar.setPos(owner.getX(), owner.getY(), owner.getZ());
		// Old rotation and old positions are set to match the new ones, so the first rendered
		// frame does not interpolate from the entity's default rotation and position.
		pillar.setYRot(frameYaw);
		pillar.yRotO = frameYaw;
		pillar.resetOldPosition(owner.position());
		pillar.setOwnerUUID(owner.getUUID());
		pillar.setReiatsuColor(color);
		level.addFreshEntity(pillar);
		return pillar;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(OWNER_UUID, "");
		builder.define(PHASE, PHASE_FORMING);
		builder.define(REIATSU_COLOR, DEFAULT_COLOR);
		builder.define(SHATTER_START_TICK, TICK_SHATTER_START);
		builder.define(REMOVE_TICK, TICK_ENTITY_REMOVE);
	}

	public void setOwnerUUID(UUID uuid) {
		this.entityData.set(OWNER_UUID, uuid == null ? "" : uuid.toString());
	}

	/**
	 * Returns null for a blank or malformed string rather than throwing.
	 */
	public UUID getOwnerUUID() {
		String uuidString = this.entityData.get(OWNER_UUID);
		if (uuidString == null || uuidString.isBlank())
			return null;
		try {
			return UUID.fromString(uuidString);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public int getPhase() {
		return this.entityData.get(PHASE);
	}

	private void setPhase(int phase) {
		this.entityData.set(PHASE, phase);
	}

	public void setReiatsuColor(int color) {
		this.entityData.set(REIATSU_COLOR, sanitizeColor(color));
	}

	public int getReiatsuColor() {
		return sanitizeColor(this.entityData.get(REIATSU_COLOR));
	}

	public void setShatterStartTick(int shatterStartTick) {
		// The shatter can never begin before tick 35, five ticks after formation ends; for
		// example, passing 10 stores 35.
		this.entityData.set(SHATTER_START_TICK, Math.max(TICK_FORMATION_DONE + 5, shatterStartTick));
	}

	public int getShatterStartTick() {
		return this.entityData.get(SHATTER_START_TICK);
	}

	public void setRemoveTick(int removeTick) {
		// Clamped to at least 20 ticks after the current shatter start; with shatter at 140,
		// passing 100 stores 160.
		this.entityData.set(REMOVE_TICK, Math.max(getShatterStartTick() + 20, removeTick));
	}

	public int getRemoveTick() {
		return this.entityData.get(REMOVE_TICK);
	}

	public float getPillarProgress(float partialTick) {
		float age = age(partialTick);
		if (age >= getShatterStartTick())
			return 1.0F;
		if (age <= 0.0F)
			return 0.0F;
		// Quadratic ease-out over the first 10 ticks: at age 5, progress is 0.5, so the result is
		// 1 - 0.25 = 0.75.
		float progress = Math.min(1.0F, age / TICK_CIRCLE_START);
		return 1.0F - (1.0F - progress) * (1.0F - progress);
	}

	public float getCircleProgress(float partialTick) {
		float age = age(partialTick);
		if (age < TICK_CIRCLE_START)
			return 0.0F;
		// Once shattering starts, every formation getter reports 1, so the shatter animates from
		// the fully built shape.
		if (age >= getShatterStartTick())
			return 1.0F;
		// The circle grows linearly from tick 10 to tick 20.
		return Math.min(1.0F, (age - TICK_CIRCLE_START) / 10.0F);
	}

	public float getRightBarProgress(float partialTick) {
		float age = age(partialTick);
		if (age < TICK_RIGHT_BAR_START)
			return 0.0F;
		if (age >= getShatterStartTick())
			return 1.0F;
		// The right bar grows over the five ticks from 15 to 20; at age 17.5 it is at 0.5.
		return Math.min(1.0F, (age - TICK_RIGHT_BAR_START) / (float) (TICK_LEFT_BAR_START - TICK_RIGHT_BAR_START));
	}

	public float getLeftBarProgress(float partialTick) {
		float age = age(partialTick);
		if (age < TICK_LEFT_BAR_START)
			return 0.0F;
		if (age >= getShatterStartTick())
			return 1.0F;
		// The left bar follows the right bar, growing from tick 20 to tick 25.
		return Math.min(1.0F, (age - TICK_LEFT_BAR_START) / 5.0F);
	}

	public float getShatterProgress(float partialTick) {
		float age = age(partialTick);
		int shatterStart = getShatterStartTick();
		if (age < shatterStart)
			return 0.0F;
		// The shatter runs over 40 ticks; with the defaults it completes at 180, before removal at
		// 220.
		return Math.min(1.0F, (age - shatterStart) / 40.0F);
	}

	public boolean isShattered(float partialTick) {
		return age(partialTick) >= getShatterStartTick();
	}

	@Override
	public void tick() {
		// Physics and gravity are turned off both before and after super.tick(), and velocity and
		// fall distance are zeroed, so the base tick cannot move the pillar.
		this.noPhysics = true;
		this.setNoGravity(true);
		super.tick();
		this.noPhysics = true;
		this.setNoGravity(true);
		this.setDeltaMovement(Vec3.ZERO);
		this.fallDistance = 0.0D;

		int age = this.tickCount;
		// Thresholds are checked from latest to earliest, so the highest one reached wins. Below
		// tick 10 the phase stays at its initial PHASE_FORMING.
		if (age >= getShatterStartTick()) {
			if (getPhase() != PHASE_SHATTER)
				setPhase(PHASE_SHATTER);
		} else if (age >= TICK_FORMATION_DONE) {
			if (getPhase() != PHASE_COMPLETE)
				setPhase(PHASE_COMPLETE);
		} else if (age >= TICK_LEFT_BAR_START) {
			if (getPhase() != PHASE_BARS)
				setPhase(PHASE_BARS);
		} else if (age >= TICK_CIRCLE_START && getPhase() != PHASE_CIRCLE) {
			setPhase(PHASE_CIRCLE);
		}

		// Only the server discards the entity, and only once it reaches the synced remove tick.
		if (!this.level().isClientSide() && age >= getRemoveTick())
			this.discard();
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		// Stored values are applied directly here, so the clamps in setShatterStartTick and
		// setRemoveTick are not applied on load.
		this.entityData.set(OWNER_UUID, input.getStringOr("OwnerUUID", ""));
		this.entityData.set(PHASE, input.getIntOr("Phase", PHASE_FORMING));
		this.entityData.set(REIATSU_COLOR, sanitizeColor(input.getIntOr("ReiatsuColor", DEFAULT_COLOR)));
		this.entityData.set(SHATTER_START_TICK, input.getIntOr("ShatterStartTick", TICK_SHATTER_START));
		this.entityData.set(REMOVE_TICK, input.getIntOr("RemoveTick", TICK_ENTITY_REMOVE));
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		output.putString("OwnerUUID", this.entityData.get(OWNER_UUID));
		output.putInt("Phase", getPhase());
		output.putInt("ReiatsuColor", getReiatsuColor());
		output.putInt("ShatterStartTick", getShatterStartTick());
		output.putInt("RemoveTick", getRemoveTick());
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

	@Override
	public boolean shouldBeSaved() {
		// The pillar is not written out with the chunk, so an unload ends the effect rather than
		// restoring it.
		return false;
	}

	@Override
	public boolean shouldRenderAtSqrDistance(double distance) {
		// The argument is a squared distance, which gives a render range of 512 blocks.
		return distance < 512.0D * 512.0D;
	}

	private float age(float partialTick) {
		// A negative partialTick is treated as 0, so the computed age never drops below tickCount.
		return this.tickCount + Math.max(0.0F, partialTick);
	}

	private void resetOldPosition(Vec3 position) {
		this.xo = position.x;
		this.yo = position.y;
		this.zo = position.z;
		this.xOld = position.x;
		this.yOld = position.y;
		this.zOld = position.z;
	}

	// Near-black colors fall back to the default so the pillar stays visible
	private static int sanitizeColor(int rgb) {
		// Alpha bits are dropped first. A color is near-black when all three channels are below
		// 16: 0x0F0F0F falls back to the default, while 0x100000 is kept.
		int value = rgb & 0x00FFFFFF;
		int red = (value >> 16) & 0xFF;
		int green = (value >> 8) & 0xFF;
		int blue = value & 0xFF;
		if (red < 16 && green < 16 && blue < 16)
			return DEFAULT_COLOR;
		return value;
	}
}
