/*
 * Runs a rideable underwater vehicle. Each server tick turns the pilot's latest input into a new
 * yaw, pitch, bank and velocity. Rotation is rejected if it would reach unloaded chunks, cross the
 * world border, hit blocks or block the seat, and the whole move is undone if the seat ends up
 * blocked. Cabin air, depth, over-depth time, hull health, lights, night vision and the smoothed
 * steering values live in synched entity data. Clients only ease the synced pose and steering and
 * rebuild part boxes from them. Pilot input and toggle packets are accepted only when they carry
 * the current session token, which changes at every mount and dismount, and a strictly rising
 * sequence number.
 */
package net.mcreator.bleachcraft.entity;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;

import java.util.List;

import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.mcreator.bleachcraft.entity.submarine.SubmarineCollision;
import net.mcreator.bleachcraft.entity.submarine.SubmarineControl;
import net.mcreator.bleachcraft.entity.submarine.SubmarinePose;
import net.mcreator.bleachcraft.entity.submarine.SubmarineSurfaceSpawn;
import net.mcreator.bleachcraft.entity.submarine.SubmarineUpgrades;
import net.mcreator.bleachcraft.weapon.WeaponDrawService;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Server-authoritative vehicle body with multipart collision and pilot chunk tracking.
 */
public final class SubmarineEntity extends Entity
		implements GeoEntity {
	/**
	 * Random token replaced at every mount and dismount; packets that carry any other value are
	 * refused, so packets from an earlier ride cannot steer or toggle anything.
	 */
	private static final EntityDataAccessor<Long> SESSION =
			SynchedEntityData.defineId(SubmarineEntity.class,
					EntityDataSerializers.LONG);
	private static final EntityDataAccessor<Boolean> LIGHTS =
			SynchedEntityData.defineId(SubmarineEntity.class,
					EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Boolean> NIGHT_VISION =
			SynchedEntityData.defineId(SubmarineEntity.class,
					EntityDataSerializers.BOOLEAN);
	/**
	 * Server pose copied from collisionPitch and collisionBank at the end of every server tick;
	 * clients feed these into clientPitch and clientBank.
	 */
	private static final EntityDataAccessor<Float> PITCH =
			SynchedEntityData.defineId(SubmarineEntity.class,
					EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> BANK =
			SynchedEntityData.defineId(SubmarineEntity.class,
					EntityDataSerializers.FLOAT);
	/**
	 * Steering amounts eased toward the pilot's input by smooth, with a target of zero when the
	 * hull is out of water.
	 */
	private static final EntityDataAccessor<Float> FORWARD =
			SynchedEntityData.defineId(SubmarineEntity.class,
					EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> SIDE =
			SynchedEntityData.defineId(SubmarineEntity.class,
					EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> VERTICAL =
			SynchedEntityData.defineId(SubmarineEntity.class,
					EntityDataSerializers.FLOAT);
	/**
	 * Used as the rotor animation speed; 0.35 is the idle value in water and the target drops to 0
	 * on land.
	 */
	private static final EntityDataAccessor<Float> ROTOR_SPEED =
			SynchedEntityData.defineId(SubmarineEntity.class,
					EntityDataSerializers.FLOAT);
	/**
	 * Packed tiers of every upgrade type, read and written through SubmarineUpgrades.tier and
	 * withTier.
	 */
	private static final EntityDataAccessor<Integer> UPGRADES =
			SynchedEntityData.defineId(SubmarineEntity.class,
					EntityDataSerializers.INT);
	/**
	 * Ticks of cabin air left; starts at the tier-0 capacity.
	 */
	private static final EntityDataAccessor<Integer> AIR =
			SynchedEntityData.defineId(SubmarineEntity.class,
					EntityDataSerializers.INT);
	/**
	 * Ticks spent below maxDepth; reaching 300 destroys the hull in tickCabinAndPressure.
	 */
	private static final EntityDataAccessor<Integer> PRESSURE_TIME =
			SynchedEntityData.defineId(SubmarineEntity.class,
					EntityDataSerializers.INT);
	private static final EntityDataAccessor<Float> HEALTH =
			SynchedEntityData.defineId(SubmarineEntity.class,
					EntityDataSerializers.FLOAT);
	/**
	 * Depth below the water surface, computed on the server and only synced for display and
	 * saving.
	 */
	private static final EntityDataAccessor<Float> DEPTH =
			SynchedEntityData.defineId(SubmarineEntity.class,
					EntityDataSerializers.FLOAT);
	private static final RawAnimation ROTOR =
			RawAnimation.begin().thenLoop("submarine_rotor_spin");
	private static final RawAnimation STEERING =
			RawAnimation.begin().thenLoop("submarine_steering");
	private final AnimatableInstanceCache cache =
			GeckoLibUtil.createInstanceCache(this);
	/**
	 * Advanced once per client tick in tick to move the body smoothly toward server positions.
	 */
	private final InterpolationHandler interpolation =
			new InterpolationHandler(this, 2);
	/**
	 * Client-only easing of the synced pose and steering: each client tick gives it the new
	 * target, advances it by 2, and renderers sample it by partial tick.
	 */
	private final BawaYawInterpolation clientPitch =
			new BawaYawInterpolation();
	private final BawaYawInterpolation clientBank =
			new BawaYawInterpolation();
	private final BawaYawInterpolation clientForward =
			new BawaYawInterpolation();
	private final BawaYawInterpolation clientSide =
			new BawaYawInterpolation();
	private final BawaYawInterpolation clientVertical =
			new BawaYawInterpolation();
	/**
	 * Last accepted pilot input; null means currentInput returns idle input.
	 */
	private SubmarineControl.@Nullable Input pilotInput;
	/**
	 * Game time of the last accepted input; currentInput treats input older than 6 ticks as idle,
	 * and the exit hold needs input no older than EXIT_FRESH_TICKS.
	 */
	private long lastInputTick;
	/**
	 * Starts at -1 so that sequence 0 is the first accepted packet; the action sequence below is
	 * counted separately.
	 */
	private int lastInputSequence = -1;
	private int lastActionSequence = -1;
	private boolean exitHeld;
	/**
	 * Consecutive ticks the exit key has been held; the pilot is dismounted once it reaches
	 * EXIT_HOLD_TICKS.
	 */
	private int exitHoldTicks;
	/**
	 * Game time of the last server tick that ran the exit logic with a pilot; a gap of more than
	 * one tick restarts the hold count.
	 */
	private long lastExitTick = Long.MIN_VALUE;
	/**
	 * The pilot given night vision by this vehicle, and the exact effect instance added, so that
	 * only that instance is ever removed.
	 */
	private @Nullable ServerPlayer visionPilot;
	private @Nullable MobEffectInstance ownedVision;
	public static final int EXIT_HOLD_TICKS = 60;
	private static final int EXIT_FRESH_TICKS = 2;
	/**
	 * Column and time of the last surface scan; MIN_VALUE forces updatePressureSurface to rescan
	 * on its next call.
	 */
	private int surfaceColumnX = Integer.MIN_VALUE;
	private int surfaceColumnZ = Integer.MIN_VALUE;
	private long surfaceCheckTick = Long.MIN_VALUE;
	/**
	 * Y of the water surface above the hull, or NaN until a scan finds one.
	 */
	private double pressureSurface = Double.NaN;
	/**
	 * Pose that every hitbox is built from; on the server it comes from SubmarineControl.step, and
	 * on clients from the eased synced values.
	 */
	private float collisionPitch;
	private float collisionBank;
	/**
	 * Sized to the number of boxes partBounds returns, so part index i always matches box i from
	 * collisionBounds.
	 */
	private final SubmarinePartEntity[] parts = new SubmarinePartEntity[SubmarinePose.partBounds(
			Vec3.ZERO, 0.0F, 0.0F, 0.0F).size()];

	public SubmarineEntity(EntityType<? extends SubmarineEntity> type, Level level) {
		super(type, level);
		this.blocksBuilding = false;
		for (int i = 0; i < this.parts.length; i++) {
			this.parts[i] = new SubmarinePartEntity(this, i);
		}
		// Calling setId with the body's own id hands the following ids to the parts, which setId
		// skipped while the array was still empty.
		if (!level.isClientSide()) {
			setId(getId());
		}
		// Places the parts at the starting pose before the first tick.
		updateParts();
		// All motion comes from SubmarineControl.step, so vanilla gravity would only add to it.
		setNoGravity(true);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder data) {
		data.define(SESSION, 0L);
		data.define(PITCH, 0.0F);
		data.define(BANK, 0.0F);
		data.define(UPGRADES, 0);
		data.define(AIR, SubmarineUpgrades.airCapacityTicks(0));
		data.define(PRESSURE_TIME, 0);
		data.define(HEALTH, SubmarineUpgrades.maxHullHealth(0));
		data.define(DEPTH, 0.0F);
		data.define(LIGHTS, true);
		data.define(NIGHT_VISION, false);
		data.define(FORWARD, 0.0F);
		data.define(SIDE, 0.0F);
		data.define(VERTICAL, 0.0F);
		data.define(ROTOR_SPEED, 0.35F);
	}

	@Override
	public InterpolationHandler getInterpolation() {
		return interpolation;
	}

	/**
	 * Position and motion are decided on the server even while a player is piloting.
	 */
	@Override
	public boolean isClientAuthoritative() {
		return false;
	}

	@Override
	protected boolean isLocalClientAuthoritative() {
		return false;
	}

	@Override
	public boolean isPickable() {
		return false;
	}

	/**
	 * Projectiles can hit the body until it is removed, even though it is not pickable.
	 */
	@Override
	public boolean canBeHitByProjectile() {
		return !isRemoved();
	}

	@Override
	public boolean isMultipartEntity() {
		return true;
	}

	@Override
	public SubmarinePartEntity[] getParts() {
		return this.parts;
	}

	/**
	 * Example: with three parts and a body id of 100, the parts get 101, 102 and 103.
	 */
	@Override
	public void setId(int id) {
		super.setId(id);
		// Parts take the ids directly after the body.
		if (this.parts != null) {
			for (int i = 0; i < this.parts.length; i++) {
				if (this.parts[i] != null) {
					this.parts[i].setId(id + i + 1);
				}
			}
		}
	}

	@Override
	public void setPos(double x, double y, double z) {
		super.setPos(x, y, z);
		updateParts();
	}

	/**
	 * The bounding box depends on yaw, so both the box and the parts are rebuilt after every turn.
	 */
	@Override
	public void setYRot(float yaw) {
		super.setYRot(yaw);
		setBoundingBox(makeBoundingBox());
		updateParts();
	}

	private void updateParts() {
		// setPos and setYRot can run during the superclass constructor, before the array exists or
		// is filled; the array is filled in order, so a set last slot means every part is present.
		if (this.parts == null || this.parts[this.parts.length - 1] == null) {
			return;
		}
		// Boxes come from the current position and collision pose, one per part in the same order.
		List<AABB> boxes = collisionBounds();
		for (int i = 0; i < this.parts.length; i++) {
			this.parts[i].update(boxes.get(i));
		}
	}

	public List<AABB> collisionBounds() {
		return SubmarinePose.partBounds(position(), getYRot(), this.collisionPitch,
				this.collisionBank);
	}

	public List<BawaBox> collisionRegions() {
		return SubmarinePose.regions(position(), getYRot(), this.collisionPitch,
				this.collisionBank);
	}

	/**
	 * The server returns the exact collision pose; clients blend previous and current position and
	 * yaw with the eased pitch and bank for the given partial tick.
	 */
	public List<BawaBox> regions(float partialTick) {
		if (!level().isClientSide()) {
			return collisionRegions();
		}
		Vec3 origin = new Vec3(Mth.lerp(partialTick, xo, getX()),
				Mth.lerp(partialTick, yo, getY()), Mth.lerp(partialTick, zo, getZ()));
		return SubmarinePose.regions(origin, poseYaw(partialTick), visualPitch(partialTick),
				visualBank(partialTick));
	}

	public Vec3 collideParts(Vec3 movement) {
		return SubmarineCollision.move(this, movement);
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	public boolean canBeCollidedWith(@Nullable Entity other) {
		return false;
	}

	@Override
	public boolean canCollideWith(Entity other) {
		// Excludes this body's own parts so it never collides with itself.
		return !(other instanceof SubmarinePartEntity part && part.getParent() == this)
				&& !isPassengerOfSameVehicle(other) && other.canBeCollidedWith(this);
	}

	@Override
	protected net.minecraft.world.phys.AABB makeBoundingBox(Vec3 origin) {
		// One box around the whole rotated hull, using the collision pose rather than the eased
		// visual pose.
		return SubmarinePose.bounds(origin, getYRot(), this.collisionPitch,
				this.collisionBank);
	}

	@Override
	public @Nullable LivingEntity getControllingPassenger() {
		// Only a player in the first seat controls the vehicle.
		return getFirstPassenger() instanceof Player player ? player : null;
	}

	@Override
	protected boolean canAddPassenger(Entity passenger) {
		// Allows a single non-spectator player and nobody else.
		return passenger instanceof Player player && !player.isSpectator()
				&& getPassengers().isEmpty() && !isRemoved();
	}

	@Override
	public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
		// Sneaking or spectating players fall through to other interactions; clients report
		// success and leave the real outcome to the server's startRiding.
		if (player.isSecondaryUseActive() || player.isSpectator()) {
			return InteractionResult.PASS;
		}
		if (level().isClientSide()) {
			return InteractionResult.SUCCESS;
		}
		return player.startRiding(this)
				? InteractionResult.SUCCESS : InteractionResult.FAIL;
	}

	@Override
	protected void addPassenger(Entity passenger) {
		super.addPassenger(passenger);
		if (!level().isClientSide()) {
			// A new session invalidates any packet the new rider sent for an earlier ride.
			resetInputSession();
			if (passenger instanceof ServerPlayer player) {
				WeaponDrawService.lockForSubmarine(player);
			}
			// A pilot who boards while the cabin has air gets full breath straight away.
			if (cabinHasAir() && passenger.getAirSupply() < passenger.getMaxAirSupply()) {
				passenger.setAirSupply(passenger.getMaxAirSupply());
			}
			if (passenger instanceof ServerPlayer player) {
				// Sends the new session straight to the rider in an entity data packet, so their
				// next input can carry it.
				player.connection.send(new ClientboundSetEntityDataPacket(getId(),
						List.of(SynchedEntityData.DataValue.create(SESSION,
								controlSession()))));
			}
		}
	}

	@Override
	protected void removePassenger(Entity passenger) {
		if (!level().isClientSide()) {
			// Removes the night vision this vehicle gave before the rider leaves, then replaces
			// the session so the departed pilot's packets stop matching.
			clearPilotVision();
		}
		super.removePassenger(passenger);
		if (!level().isClientSide()) {
			resetInputSession();
		}
	}

	private void resetInputSession() {
		// Clears every input, action and exit state tied to the previous pilot.
		entityData.set(SESSION, random.nextLong());
		pilotInput = null;
		lastInputSequence = -1;
		lastInputTick = level().getGameTime();
		lastActionSequence = -1;
		exitHeld = false;
		exitHoldTicks = 0;
		lastExitTick = Long.MIN_VALUE;
		clearPilotVision();
	}

	public int upgradeTier(SubmarineUpgrades.Type type) {
		return SubmarineUpgrades.tier(entityData.get(UPGRADES), type);
	}

	public int maxDepth() {
		return SubmarineUpgrades.depthLimit(upgradeTier(SubmarineUpgrades.Type.PRESSURE));
	}

	public int airCapacityTicks() {
		return SubmarineUpgrades.airCapacityTicks(upgradeTier(SubmarineUpgrades.Type.AIR));
	}

	public int airRemainingTicks() {
		return entityData.get(AIR);
	}

	public int overDepthTicks() {
		return entityData.get(PRESSURE_TIME);
	}

	public float hullHealth() {
		return entityData.get(HEALTH);
	}

	public float maxHullHealth() {
		return SubmarineUpgrades.maxHullHealth(upgradeTier(SubmarineUpgrades.Type.ARMOR));
	}

	public double currentDepth() {
		return entityData.get(DEPTH);
	}

	public boolean hasNightVisionUpgrade() {
		return upgradeTier(SubmarineUpgrades.Type.NIGHT_VISION) > 0;
	}

	public float speedMultiplier() {
		return SubmarineUpgrades.speedMultiplier(upgradeTier(SubmarineUpgrades.Type.SPEED));
	}

	public boolean cabinHasAir() {
		return airRemainingTicks() > 0;
	}

	public boolean tryUpgrade(ServerPlayer player, long session,
			SubmarineUpgrades.Type type, int expectedTier) {
		// The expectedTier check makes repeats harmless: once the first request raises the tier, a
		// resent copy no longer matches and is refused, as is any request at the type's maximum
		// tier.
		if (level().isClientSide() || isRemoved() || type == null
				|| getControllingPassenger() != player || !player.isAlive()
				|| player.isSpectator() || session != controlSession()
				|| expectedTier != upgradeTier(type) || expectedTier >= type.maxTier()) {
			return false;
		}
		int oldAirCapacity = airCapacityTicks();
		int oldAir = airRemainingTicks();
		float oldMaxHealth = maxHullHealth();
		entityData.set(UPGRADES,
				SubmarineUpgrades.withTier(entityData.get(UPGRADES), type, expectedTier + 1));
		// Keeps the same air shortfall under the new capacity; for example, 400 of 600 left
		// becomes 1000 of 1200.
		entityData.set(AIR, oldAir + airCapacityTicks() - oldAirCapacity);
		// Breath is restored only when the cabin goes from empty to having air.
		if (oldAir == 0 && cabinHasAir()) {
			restorePilotBreath();
		}
		// Raises health by the same amount the maximum rose, so existing damage is kept.
		entityData.set(HEALTH, hullHealth() + maxHullHealth() - oldMaxHealth);
		// A deeper rating that now covers the current depth resets the over-depth timer.
		if (currentDepth() <= maxDepth()) {
			entityData.set(PRESSURE_TIME, 0);
		}
		playPilotSwitchSound(player, SoundEvents.LEVER_CLICK, 0.35F, 1.15F);
		return true;
	}

	public boolean lightsEnabled() {
		return entityData.get(LIGHTS);
	}

	public boolean nightVisionEnabled() {
		return entityData.get(NIGHT_VISION);
	}

	public int exitHoldTicks() {
		return exitHoldTicks;
	}

	public boolean ownsNightVision(LivingEntity rider, MobEffectInstance effect) {
		// Compares by identity, so only the exact instance this vehicle added counts as owned.
		return rider == visionPilot && effect == ownedVision;
	}

	public boolean acceptPilotAction(ServerPlayer player, long session, int sequence,
			int action) {
		// Action 0 toggles the lights and action 1 toggles night vision; anything else, a stale
		// session or a sequence no higher than the last accepted one is refused.
		if (getControllingPassenger() != player || !player.isAlive()
				|| player.isSpectator() || isRemoved()
				|| session != controlSession() || sequence < 0
				|| sequence <= lastActionSequence || action != 0 && action != 1) {
			return false;
		}
		// A refused night-vision toggle does not use up its sequence number.
		if (action == 1 && !hasNightVisionUpgrade()) {
			return false;
		}
		lastActionSequence = sequence;
		if (action == 0) {
			entityData.set(LIGHTS, !lightsEnabled());
			playPilotSwitchSound(player, SoundEvents.LEVER_CLICK, 0.35F,
					lightsEnabled() ? 0.9F : 0.6F);
		} else {
			if (nightVisionEnabled()) {
				clearPilotVision();
			} else {
				// visionPilot must be set first, because maintainPilotVision clears everything
				// unless it matches the controlling passenger.
				visionPilot = player;
				entityData.set(NIGHT_VISION, true);
				maintainPilotVision();
			}
			// Sound and pitch are chosen after the toggle, so they follow the new state.
			playPilotSwitchSound(player,
					nightVisionEnabled() ? SoundEvents.BEACON_ACTIVATE
							: SoundEvents.BEACON_DEACTIVATE, 0.22F,
					nightVisionEnabled() ? 1.65F : 1.25F);
		}
		return true;
	}

	private void playPilotSwitchSound(ServerPlayer player, SoundEvent sound, float volume,
			float pitch) {
		// Sent only on the pilot's own connection, so only the pilot hears the switch.
		player.connection.send(new ClientboundSoundPacket(Holder.direct(sound),
				SoundSource.PLAYERS, player.getX(), player.getEyeY(), player.getZ(), volume,
				pitch, random.nextLong()));
	}

	public void yieldNightVisionToExternalEffect(MobEffectInstance effect,
			@Nullable Entity source) {
		// When another source applies night vision, ownership is dropped so a later clear leaves
		// that effect alone; the synced flag stays on.
		if (source != this && effect.is(MobEffects.NIGHT_VISION)) {
			removeOwnedVision();
		}
	}

	private void maintainPilotVision() {
		// Runs every server tick and re-adds the effect while the toggle is on, unless the pilot
		// already has night vision from any source.
		if (!nightVisionEnabled()) {
			return;
		}
		if (visionPilot == null || visionPilot != getControllingPassenger()
				|| !visionPilot.isAlive() || visionPilot.isRemoved()) {
			clearPilotVision();
			return;
		}
		if (!visionPilot.hasEffect(MobEffects.NIGHT_VISION)) {
			// Duration -1 makes the effect infinite; it has no ambient flag, no particles and no
			// icon, and it is owned only if addEffect accepts it.
			MobEffectInstance effect = new MobEffectInstance(MobEffects.NIGHT_VISION, -1, 0,
					false, false, false);
			if (visionPilot.addEffect(effect, this)) {
				ownedVision = effect;
			}
		}
	}

	private void removeOwnedVision() {
		// Removes the effect only if the pilot's current night vision is still the instance added
		// here, so a replaced or external effect survives.
		if (visionPilot != null && ownedVision != null && visionPilot
				.getEffect(MobEffects.NIGHT_VISION) == ownedVision) {
			visionPilot.removeEffect(MobEffects.NIGHT_VISION);
		}
		ownedVision = null;
	}

	public void clearPilotVision() {
		removeOwnedVision();
		visionPilot = null;
		entityData.set(NIGHT_VISION, false);
	}

	public long controlSession() {
		return entityData.get(SESSION);
	}

	public float steerForward() {
		return entityData.get(FORWARD);
	}

	public float steerSide() {
		return entityData.get(SIDE);
	}

	public float steerVertical() {
		return entityData.get(VERTICAL);
	}

	public float steerForward(float partialTick) {
		// Clients sample the eased value for rendering; the server returns the synced value
		// unchanged.
		return level().isClientSide() ? this.clientForward.sample(partialTick)
				: steerForward();
	}

	public float steerSide(float partialTick) {
		return level().isClientSide() ? this.clientSide.sample(partialTick) : steerSide();
	}

	public float steerVertical(float partialTick) {
		return level().isClientSide() ? this.clientVertical.sample(partialTick)
				: steerVertical();
	}

	public float rotorSpeed() {
		return entityData.get(ROTOR_SPEED);
	}

	public float poseYaw(float partialTick) {
		// Blends previous and current yaw along the shorter arc.
		return Mth.rotLerp(partialTick, yRotO, getYRot());
	}

	public float visualPitch(float partialTick) {
		return level().isClientSide() ? this.clientPitch.sample(partialTick)
				: entityData.get(PITCH);
	}

	public float visualBank(float partialTick) {
		return level().isClientSide() ? this.clientBank.sample(partialTick)
				: entityData.get(BANK);
	}

	public boolean acceptPilotInput(ServerPlayer player, long session, int sequence,
			float strafe, float forward, boolean up, boolean down, float yaw,
			float pitch) {
		// Inputs without an exit flag count as exit released.
		return acceptPilotInput(player, session, sequence, strafe, forward, up, down, yaw,
				pitch, false);
	}

	public boolean acceptPilotInput(ServerPlayer player, long session, int sequence,
			float strafe, float forward, boolean up, boolean down, float yaw, float pitch,
			boolean exitHeld) {
		// Non-finite axes or angles are refused so NaN or infinity never reaches the pose math;
		// the up and down flags need no check.
		if (getControllingPassenger() != player || !player.isAlive()
				|| player.isSpectator() || isRemoved()
				|| session != controlSession() || sequence <= lastInputSequence
				|| sequence < 0 || !Float.isFinite(strafe) || !Float.isFinite(forward)
				|| !Float.isFinite(yaw) || !Float.isFinite(pitch)) {
			return false;
		}
		this.pilotInput = new SubmarineControl.Input(strafe, forward, up, down, yaw, pitch);
		this.exitHeld = exitHeld;
		// Releasing exit resets the hold count at once instead of waiting for the next tick.
		if (!exitHeld) {
			this.exitHoldTicks = 0;
		}
		this.lastInputSequence = sequence;
		this.lastInputTick = level().getGameTime();
		return true;
	}

	// Falls back to idle input when no pilot is present or the last input is stale.
	private SubmarineControl.Input currentInput() {
		// Stale means more than 6 game ticks since the last accepted input; idle input keeps the
		// current yaw.
		return this.pilotInput == null || getControllingPassenger() == null
				|| level().getGameTime() - this.lastInputTick > 6L
						? SubmarineControl.Input.idle(getYRot()) : this.pilotInput;
	}

	@Override
	public void tick() {
		super.tick();
		if (level().isClientSide()) {
			// Client path: eases pose and steering toward the synced values and rebuilds hitboxes,
			// without any physics.
			this.interpolation.interpolate();
			this.clientPitch.accept(entityData.get(PITCH));
			this.clientBank.accept(entityData.get(BANK));
			this.clientPitch.tick(2);
			this.clientBank.tick(2);
			this.clientForward.accept(steerForward());
			this.clientSide.accept(steerSide());
			this.clientVertical.accept(steerVertical());
			this.clientForward.tick(2);
			this.clientSide.tick(2);
			this.clientVertical.tick(2);
			// Hitboxes follow the fully advanced sample, not a partial one, so they match the end
			// of this tick.
			this.collisionPitch = this.clientPitch.sample(1.0F);
			this.collisionBank = this.clientBank.sample(1.0F);
			setBoundingBox(makeBoundingBox());
			updateParts();
			return;
		}
		ServerLevel server = (ServerLevel) level();
		// Health can reach zero between ticks through hurtServer, absorbRiderHit or the pressure
		// timer.
		if (hullHealth() <= 0.0F) {
			ejectPassengers();
			discard();
			return;
		}
		tickCabinAndPressure();
		// tickCabinAndPressure can destroy the hull when the pressure limit is reached.
		if (isRemoved()) {
			return;
		}
		maintainPilotVision();
		if (getControllingPassenger() instanceof ServerPlayer player) {
			// The weapon lock is reapplied every tick while a player pilots.
			WeaponDrawService.lockForSubmarine(player);
			long now = level().getGameTime();
			// Counts one tick of exit hold per game tick, only while input is fresh; if the last
			// counted tick was not the previous one, counting restarts from zero, so 60
			// consecutive held ticks dismount the pilot.
			if (this.exitHeld && player.isAlive() && !player.isSpectator()
					&& now - this.lastInputTick <= EXIT_FRESH_TICKS) {
				if (this.lastExitTick != now) {
					if (this.lastExitTick != now - 1L) {
						this.exitHoldTicks = 0;
					}
					if (++this.exitHoldTicks >= EXIT_HOLD_TICKS) {
						player.stopRiding();
					}
				}
			} else {
				this.exitHoldTicks = 0;
			}
			// Recorded even when exit is not held, so the next held tick continues a run only
			// after an unbroken tick.
			this.lastExitTick = now;
		} else {
			this.exitHeld = false;
			this.exitHoldTicks = 0;
		}
		SubmarineControl.Input input = currentInput();
		boolean water = immersed();
		Vec3 start = position();
		float oldYaw = getYRot();
		float oldPitch = this.collisionPitch;
		float oldBank = this.collisionBank;
		// Computes the desired yaw, pitch, bank and velocity from input, current momentum, pose,
		// water contact and speed upgrade.
		SubmarineControl.Step step = SubmarineControl.step(input, getDeltaMovement(),
				oldYaw, oldPitch, oldBank, water, speedMultiplier());
		setYRot(step.yaw());
		this.collisionPitch = step.pitch();
		this.collisionBank = step.bank();
		// Covers the hull over the whole turn from the old pose to the new one; a failed check
		// reverts only the rotation, and the computed velocity still applies.
		AABB rotationSweep = SubmarinePose.sweptBounds(start, oldYaw, oldPitch, oldBank,
				step.yaw(), step.pitch(), step.bank());
		if (!SubmarineSurfaceSpawn.loaded(server, rotationSweep)
				|| !server.getWorldBorder().isWithinBounds(rotationSweep)
				|| !SubmarineCollision.rotationClear(server, this, start, oldYaw, oldPitch,
						oldBank, step.yaw(), step.pitch(), step.bank())
				|| !seatClear(server, start)) {
			setYRot(oldYaw);
			this.collisionPitch = oldPitch;
			this.collisionBank = oldBank;
		}
		// Rebuilds hitboxes from whichever pose survived.
		setBoundingBox(makeBoundingBox());
		updateParts();
		Vec3 velocity = step.velocity();
		if (water) {
			// Keeps the hull top 1.1 below the surface. Example: Y 60 with surface 62 gives a
			// ceiling of 60.9, so a vertical speed of 1.0 becomes 0.9; at Y 61.2 the result would
			// be -0.3, held to -0.08 so the hull sinks slowly.
			double ceiling = nearbyWaterSurface() - 1.1D;
			if (Double.isFinite(ceiling) && getY() + velocity.y > ceiling) {
				velocity = new Vec3(velocity.x, Math.max(-0.08D, ceiling - getY()),
						velocity.z);
			}
		}
		// Motion that would reach unloaded chunks or cross the world border is dropped for this
		// tick.
		AABB destination = getBoundingBox().expandTowards(velocity);
		if (!SubmarineSurfaceSpawn.loaded(server, destination)
				|| !server.getWorldBorder().isWithinBounds(destination)) {
			velocity = Vec3.ZERO;
		}
		setDeltaMovement(velocity);
		move(MoverType.SELF, velocity);
		// If the rider's seat ends up blocked after moving, both the move and the rotation are
		// undone.
		if (!seatClear(server, position())) {
			setPos(start);
			setYRot(oldYaw);
			this.collisionPitch = oldPitch;
			this.collisionBank = oldBank;
			setBoundingBox(makeBoundingBox());
			updateParts();
			setDeltaMovement(Vec3.ZERO);
		} else {
			// Stores the real displacement, so momentum for the next step reflects any collision.
			setDeltaMovement(position().subtract(start));
		}
		entityData.set(PITCH, this.collisionPitch);
		entityData.set(BANK, this.collisionBank);
		// Out of water every steering target is zero, so the synced values ease back to rest.
		smooth(FORWARD, water ? input.forward() : 0.0F);
		smooth(SIDE, water ? input.strafe() : 0.0F);
		smooth(VERTICAL, water ? input.vertical() : 0.0F);
		// Rotor target is 0.35 plus up to 1.75 scaled by speed: 0.16 blocks per tick gives 1.225,
		// and 0.32 or faster gives 2.1.
		smooth(ROTOR_SPEED,
				water ? 0.35F + (float) Math.min(1.75D,
						getDeltaMovement().length() / 0.32D * 1.75D) : 0.0F);
		// Keeps a falling hull from building up fall damage.
		this.fallDistance = 0.0D;
	}

	private void tickCabinAndPressure() {
		// Cabin sample point, offset from the origin and rotated with the hull's pose.
		Vec3 cabin = position().add(SubmarinePose.transform(new Vec3(0.0D, 2.3D, -0.625D),
				getYRot(), this.collisionPitch, this.collisionBank));
		BlockPos cabinBlock = BlockPos.containing(cabin);
		boolean loaded = level().hasChunkAt(cabinBlock)
				&& level().hasChunkAt(blockPosition());
		// With either chunk unloaded, air, depth and the pressure timer all stay frozen this tick.
		if (!loaded) {
			return;
		}
		FluidState fluid = loaded ? level().getFluidState(cabinBlock) : null;
		// Submerged means the cabin point is below the water's surface height in its block.
		boolean submerged = fluid != null && fluid.is(FluidTags.WATER)
				&& cabin.y < cabinBlock.getY() + fluid.getHeight(level(), cabinBlock);
		// Breathable means an empty block, or water whose surface lies below the cabin point; a
		// point in any other block is neither breathable nor submerged.
		boolean breathable = loaded && !submerged && (level().isEmptyBlock(cabinBlock)
				|| fluid != null && fluid.is(FluidTags.WATER)
				&& cabin.y >= cabinBlock.getY() + fluid.getHeight(level(), cabinBlock));
		int previousAir = airRemainingTicks();
		entityData.set(AIR,
				SubmarineUpgrades.airTick(previousAir, airCapacityTicks(),
						getControllingPassenger() != null, submerged, breathable));
		if (previousAir == 0 && cabinHasAir()) {
			restorePilotBreath();
		}
		updatePressureSurface();
		// Depth is the surface height minus Y minus 1.1, never negative; for example, surface 63
		// at Y 40 gives 21.9. With no known surface, the previous depth is kept.
		double depth = Double.isFinite(pressureSurface)
				? Math.max(0.0D, pressureSurface - getY() - 1.1D) : currentDepth();
		// A hull with neither probe in water counts as surfaced.
		if (!immersed()) {
			depth = 0.0D;
		}
		entityData.set(DEPTH, (float) depth);
		int elapsed = SubmarineUpgrades.pressureTick(overDepthTicks(), depth, maxDepth());
		entityData.set(PRESSURE_TIME, elapsed);
		// After 300 over-depth ticks the hull plays an explosion sound only, drops to zero health
		// and is removed with its rider ejected.
		if (elapsed >= 300) {
			level().playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_EXPLODE,
					SoundSource.NEUTRAL, 1.0F, 0.65F);
			entityData.set(HEALTH, 0.0F);
			ejectPassengers();
			discard();
		}
	}

	private void restorePilotBreath() {
		LivingEntity pilot = getControllingPassenger();
		if (pilot != null && pilot.getAirSupply() < pilot.getMaxAirSupply()) {
			pilot.setAirSupply(pilot.getMaxAirSupply());
		}
	}

	private void updatePressureSurface() {
		int x = Mth.floor(getX());
		int z = Mth.floor(getZ());
		long now = level().getGameTime();
		// The scan is repeated only when the hull enters a new column or 20 ticks have passed.
		if (x == this.surfaceColumnX && z == this.surfaceColumnZ
				&& now - this.surfaceCheckTick < 20L) {
			return;
		}
		// The cache is updated before the chunk check, so an unloaded probe waits out the interval
		// before the next try.
		this.surfaceColumnX = x;
		this.surfaceColumnZ = z;
		this.surfaceCheckTick = now;
		BlockPos probe = new BlockPos(x, Mth.floor(getY() + 1.1D), z);
		if (!level().hasChunkAt(probe)) {
			return;
		}
		double topWater = Double.NaN;
		// Scans upward from 4 blocks below the probe, tracking the top of each unbroken run of
		// water.
		for (int y = Math.max(level().getMinY(), probe.getY() - 4); y
				< level().getMaxY(); y++) {
			BlockPos at = new BlockPos(x, y, z);
			FluidState fluid = level().getFluidState(at);
			if (fluid.is(FluidTags.WATER)) {
				topWater = y + fluid.getHeight(level(), at);
				// Water lower than a full block is taken as the surface right away.
				if (fluid.getHeight(level(), at) < 1.0F) {
					this.pressureSurface = topWater;
					return;
				}
				continue;
			}
			// A full-water run topped by an empty block ends at that surface; water topped by
			// anything else is dropped and the scan goes on above it.
			if (Double.isFinite(topWater) && level().isEmptyBlock(at)) {
				this.pressureSurface = topWater;
				return;
			}
			topWater = Double.NaN;
		}
	}

	private void smooth(EntityDataAccessor<Float> field, float target) {
		// Moves a quarter of the way each tick, for example 0 to 0.25 to 0.4375 toward 1, and
		// snaps to the target once within 0.001 so it stops changing.
		float next = Mth.lerp(0.25F, entityData.get(field), target);
		entityData.set(field, Math.abs(next - target) < 0.001F ? target : next);
	}

	private boolean immersed() {
		// Two probes along the hull's rotated up axis, at 0.4 and 1.1.
		return hullProbeInWater(0.4D) || hullProbeInWater(1.1D);
	}

	private boolean hullProbeInWater(double height) {
		Vec3 probe = position().add(SubmarinePose
				.transform(new Vec3(0.0D, height, 0.0D), getYRot(), this.collisionPitch,
						this.collisionBank));
		BlockPos block = BlockPos.containing(probe);
		// Unloaded blocks count as dry.
		if (!level().hasChunkAt(block)) {
			return false;
		}
		FluidState fluid = level().getFluidState(block);
		return fluid.is(FluidTags.WATER)
				&& probe.y < block.getY() + fluid.getHeight(level(), block);
	}

	private double nearbyWaterSurface() {
		// Looks down from the block 2.1 above the origin; water in that block means deep water, so
		// no ceiling applies.
		BlockPos top = BlockPos.containing(position().add(0.0D, 2.1D, 0.0D));
		if (level().getFluidState(top).is(FluidTags.WATER)) {
			return Double.POSITIVE_INFINITY;
		}
		// The first water found below gives its surface height; with none, the infinite result
		// turns the ceiling clamp off.
		for (int offset = 0; offset < 4; offset++) {
			BlockPos probe = top.below(offset);
			FluidState fluid = level().getFluidState(probe);
			if (fluid.is(FluidTags.WATER)) {
				return probe.getY() + fluid.getHeight(level(), probe);
			}
		}
		return Double.POSITIVE_INFINITY;
	}

	private boolean seatClear(ServerLevel server, Vec3 origin) {
		if (getControllingPassenger() instanceof Player player) {
			// Moves the rider's box to where their feet would be at the seat for this origin and
			// the current pose, and checks that box for collisions; without a pilot there is
			// nothing to check.
			Vec3 feet = SubmarinePose.seat(origin, getYRot(), this.collisionPitch,
					this.collisionBank)
					.subtract(player.getVehicleAttachmentPoint(this));
			net.minecraft.world.phys.AABB rider = player.getBoundingBox()
					.move(feet.subtract(player.position()));
			return server.noCollision(player, rider);
		}
		return true;
	}

	@Override
	public Vec3 getPassengerRidingPosition(Entity passenger) {
		// Uses the full-tick seat position.
		return seatWorldPosition(1.0F);
	}

	public Vec3 seatWorldPosition(float partialTick) {
		// Clients blend position and yaw by partial tick; the server uses the exact position and
		// yaw.
		Vec3 origin = level().isClientSide()
				? new Vec3(Mth.lerp(partialTick, xo, getX()),
						Mth.lerp(partialTick, yo, getY()), Mth.lerp(partialTick, zo, getZ()))
				: position();
		return SubmarinePose.seat(origin, level().isClientSide() ? poseYaw(partialTick)
				: getYRot(), visualPitch(partialTick), visualBank(partialTick));
	}

	@Override
	protected void positionRider(Entity passenger, Entity.MoveFunction movement) {
		super.positionRider(passenger, movement);
		// Riders are carried with the hull, so they must not build up fall damage.
		passenger.fallDistance = 0.0D;
		if (passenger instanceof ServerPlayer player
				&& level() instanceof ServerLevel server) {
			// Moves the server's per-player chunk view along with the seat.
			server.getChunkSource().move(player);
		}
	}

	@Override
	public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
		net.minecraft.world.phys.AABB hull = getBoundingBox();
		// Tries a spot past each side of the hull along world X, then the roof, and keeps the
		// player where they are if all are blocked.
		for (Vec3 candidate : List.of(new Vec3(hull.maxX + 0.7D, getY() + 1.0D, getZ()),
				new Vec3(hull.minX - 0.7D, getY() + 1.0D, getZ()),
				new Vec3(getX(), hull.maxY + 0.1D, getZ()))) {
			if (level().noCollision(passenger, passenger.getBoundingBox()
					.move(candidate.subtract(passenger.position())))) {
				return candidate;
			}
		}
		return passenger.position();
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Ignores invalid, zero or negative amounts, and damage the entity is immune to.
		if (isInvulnerableToBase(source) || !Float.isFinite(amount) || amount <= 0.0F
				|| isRemoved()) {
			return false;
		}
		// A hit from a creative player empties the hull in one blow.
		float health = source.getEntity() instanceof Player player && player.isCreative()
				? 0.0F : Math.max(0.0F, hullHealth() - amount);
		entityData.set(HEALTH, health);
		markHurt();
		if (health <= 0.0F) {
			ejectPassengers();
			discard();
		}
		return true;
	}

	public boolean absorbRiderHit(ServerLevel level, float amount) {
		// Rider hits bypass the base immunity and creative checks but still ignore invalid
		// amounts.
		if (!Float.isFinite(amount) || amount <= 0.0F || isRemoved()) {
			return false;
		}
		float health = Math.max(0.0F, hullHealth() - amount);
		entityData.set(HEALTH, health);
		markHurt();
		// Plays a metallic clank with a random pitch from 0.8 to 1.0.
		level.playSound(null, getX(), getY() + 1.5D, getZ(),
				SoundEvents.ZOMBIE_ATTACK_IRON_DOOR, SoundSource.NEUTRAL, 0.45F,
				0.8F + this.random.nextFloat() * 0.2F);
		if (health <= 0.0F) {
			ejectPassengers();
			discard();
		}
		return true;
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		// Version 1 marks this save layout; saves without it are read as legacy.
		output.putInt("UpgradeVersion", 1);
		output.putInt("Upgrades", entityData.get(UPGRADES));
		output.putFloat("Health", hullHealth());
		output.putInt("AirRemaining", airRemainingTicks());
		output.putInt("OverDepthTicks", overDepthTicks());
		output.putFloat("Depth", (float) currentDepth());
		// The surface is saved only once known, and a missing value loads back as NaN.
		if (Double.isFinite(this.pressureSurface)) {
			output.putDouble("PressureSurface", this.pressureSurface);
		}
		output.putBoolean("LightsEnabled", lightsEnabled());
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		// Legacy saves default to 80 health and are passed through restoredHealth along with the
		// armor tier.
		boolean legacy = input.getIntOr("UpgradeVersion", 0) == 0;
		entityData.set(UPGRADES, SubmarineUpgrades.sanitize(input.getIntOr("Upgrades", 0)));
		entityData.set(HEALTH, SubmarineUpgrades.restoredHealth(
				input.getFloatOr("Health", legacy ? 80.0F : maxHullHealth()), legacy,
				upgradeTier(SubmarineUpgrades.Type.ARMOR)));
		// Air and over-depth time are clamped, air to the capacity of the saved tier and the timer
		// to 0 through 300.
		entityData.set(AIR,
				Mth.clamp(input.getIntOr("AirRemaining", airCapacityTicks()), 0,
						airCapacityTicks()));
		entityData.set(PRESSURE_TIME,
				Mth.clamp(input.getIntOr("OverDepthTicks", 0), 0, 300));
		float savedDepth = input.getFloatOr("Depth", 0.0F);
		// Depth is clamped to the world height range, and non-finite values become 0.
		entityData.set(DEPTH, Float.isFinite(savedDepth) ? Mth.clamp(savedDepth, 0.0F,
				level().getMaxY() - level().getMinY()) : 0.0F);
		double savedSurface = input.getDoubleOr("PressureSurface", Double.NaN);
		this.pressureSurface = Double.isFinite(savedSurface) ? Mth.clamp(savedSurface,
				level().getMinY(), level().getMaxY()) : Double.NaN;
		// Resetting the cache forces a fresh surface scan on the first tick.
		this.surfaceColumnZ = Integer.MIN_VALUE;
		this.surfaceColumnX = Integer.MIN_VALUE;
		this.surfaceCheckTick = Long.MIN_VALUE;
		entityData.set(LIGHTS, input.getBooleanOr("LightsEnabled", true));
		// Night vision, exit, input and pose state belong to a live pilot, so a load starts level
		// and idle.
		clearPilotVision();
		this.exitHeld = false;
		this.exitHoldTicks = 0;
		this.lastActionSequence = -1;
		this.collisionBank = 0.0F;
		this.collisionPitch = 0.0F;
		this.pilotInput = null;
		this.lastInputSequence = -1;
		setDeltaMovement(Vec3.ZERO);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// Both controllers start with no transition, and the rotor plays at the synced rotor
		// speed.
		controllers.add(new AnimationController<>("rotor", 0, event -> {
			event.controller().setAnimationSpeed(rotorSpeed());
			event.setAnimation(ROTOR);
			return PlayState.CONTINUE;
		}));
		controllers.add(new AnimationController<>("steering", 0, event -> {
			event.setAnimation(STEERING);
			return PlayState.CONTINUE;
		}));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}
}
