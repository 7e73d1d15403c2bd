/*
 * A route-following entity that ignores physics, damage, pushing and collisions. On the server,
 * each tick goes to DangaiCleanerRouteService, and initializeRoutePose, setRouteProgress and
 * setCleanerYaw set its progress and pose. Yaw reaches clients through a synced data value.
 * Clients run no route logic. Instead they ease a separate visual position toward the synced
 * position and turn a visual yaw toward the synced yaw. The offset and visual-yaw getters return
 * these for rendering. Route progress, the initialized flag and yaw are saved with the entity.
 */
package net.mcreator.bleachcraft.entity;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.util.GeckoLibUtil;

import net.mcreator.bleachcraft.world.DangaiCleanerRouteService;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Invulnerable, non-colliding cleaner moved along its route by the server;
 * clients smooth its position and yaw for rendering.
 */
public class DangaiCleanerEntity extends Entity implements GeoEntity {
	/**
	 * Holds yaw wrapped to -180..180, so clients can turn their visual yaw toward it.
	 */
	private static final EntityDataAccessor<Float> CLEANER_YAW = 
		SynchedEntityData.defineId(DangaiCleanerEntity.class, EntityDataSerializers.FLOAT);

	private static final RawAnimation FLOAT_ANIM = RawAnimation.begin().thenLoop("float");
	private final AnimatableInstanceCache animatableCache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Route progress is only stored and saved here. The route service gives it its meaning.
	 */
	private double routeProgress;
	private boolean routeInitialized;
	/**
	 * Client-side smoothed position and its value one tick earlier, blended by partial tick.
	 */
	private double visualCleanerX;
	private double visualCleanerY;
	private double visualCleanerZ;
	private double prevVisualCleanerX;
	private double prevVisualCleanerY;
	private double prevVisualCleanerZ;
	private boolean visualCleanerPositionInitialized;
	private float visualCleanerYaw;
	private float prevVisualCleanerYaw;
	private boolean visualCleanerYawInitialized;

	public DangaiCleanerEntity(EntityType<? extends DangaiCleanerEntity> type, Level level) {
		super(type, level);
		this.noPhysics = true;
		this.blocksBuilding = false;
		this.setNoGravity(true);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(CLEANER_YAW, 0.0F);
	}

	@Override
	public void tick() {
		// No-physics and no-gravity are set both before and after the base tick, and velocity and
		// fall distance are cleared. This way base entity motion adds nothing to the pose the
		// route sets.
		this.noPhysics = true;
		this.setNoGravity(true);
		super.tick();
		this.noPhysics = true;
		this.setNoGravity(true);
		this.setDeltaMovement(Vec3.ZERO);
		this.fallDistance = 0.0;
		// The server moves the entity, and any other side only updates its smoothed visuals.
		if (!this.level().isClientSide() && this.level() instanceof ServerLevel) {
			DangaiCleanerRouteService.tickCleaner(this);
		} else {
			this.updateVisualCleanerPosition();
			this.updateVisualCleanerYaw();
		}
	}

	public void initializeRoutePose(double progress, double x, double y, double z, float yaw) {
		this.routeProgress = progress;
		this.routeInitialized = true;
		this.setPos(x, y, z);
		// Every previous-position field is set to the new spot, so a placement shows no
		// interpolated slide from the old position.
		this.xo = x;
		this.yo = y;
		this.zo = z;
		this.xOld = x;
		this.yOld = y;
		this.zOld = z;
		// setCleanerYaw syncs the yaw but keeps the old rotation as the previous one. applyYaw
		// with false then sets the previous rotation as well, so there is no turning blend.
		this.setCleanerYaw(yaw);
		this.applyYaw(yaw, false);
	}

	public boolean isRouteInitialized() {
		return this.routeInitialized;
	}

	public double getRouteProgress() {
		return this.routeProgress;
	}

	public void setRouteProgress(double routeProgress) {
		this.routeProgress = routeProgress;
		// Setting progress also marks the route as initialized.
		this.routeInitialized = true;
	}

	public float getCleanerYaw() {
		return this.entityData.get(CLEANER_YAW);
	}

	public void setCleanerYaw(float yaw) {
		this.entityData.set(CLEANER_YAW, Mth.wrapDegrees(yaw));
		this.applyYaw(yaw, true);
	}

	/**
	 * A plain lerp is enough here. The visual yaw is built by adding wrapped steps and is never
	 * wrapped again, so it has no jump at ±180.
	 */
	public float getVisualCleanerYaw(float partialTicks) {
		return Mth.lerp(partialTicks, this.prevVisualCleanerYaw, this.visualCleanerYaw);
	}

	/**
	 * Offset from the entity's interpolated position to the smoothed visual
	 * position, both interpolated with the same partial tick.
	 */
	public double getVisualRenderOffsetX(float partialTicks) {
		// For example, visual 10.0 to 10.5 and entity 10.0 to 11.0 at partial 0.5 give 10.25 minus
		// 10.5, an offset of -0.25.
		double visual = lerp(partialTicks, this.prevVisualCleanerX, this.visualCleanerX);
		double entity = lerp(partialTicks, this.xOld, this.getX());
		return visual - entity;
	}

	public double getVisualRenderOffsetY(float partialTicks) {
		double visual = lerp(partialTicks, this.prevVisualCleanerY, this.visualCleanerY);
		double entity = lerp(partialTicks, this.yOld, this.getY());
		return visual - entity;
	}

	public double getVisualRenderOffsetZ(float partialTicks) {
		double visual = lerp(partialTicks, this.prevVisualCleanerZ, this.visualCleanerZ);
		double entity = lerp(partialTicks, this.zOld, this.getZ());
		return visual - entity;
	}

	/**
	 * Client-side easing toward the synced position; the visual position
	 * snaps to it when it falls too far behind.
	 */
	private void updateVisualCleanerPosition() {
		// The first call snaps both visual values to the entity, so easing does not sweep in from
		// the origin.
		if (!this.visualCleanerPositionInitialized) {
			this.visualCleanerX = this.getX();
			this.visualCleanerY = this.getY();
			this.visualCleanerZ = this.getZ();
			this.prevVisualCleanerX = this.visualCleanerX;
			this.prevVisualCleanerY = this.visualCleanerY;
			this.prevVisualCleanerZ = this.visualCleanerZ;
			this.visualCleanerPositionInitialized = true;
			return;
		}
		this.prevVisualCleanerX = this.visualCleanerX;
		this.prevVisualCleanerY = this.visualCleanerY;
		this.prevVisualCleanerZ = this.visualCleanerZ;
		this.visualCleanerX = smoothVisualCoordinate(this.visualCleanerX, this.getX());
		this.visualCleanerY = smoothVisualCoordinate(this.visualCleanerY, this.getY());
		this.visualCleanerZ = smoothVisualCoordinate(this.visualCleanerZ, this.getZ());
	}

	private void updateVisualCleanerYaw() {
		float targetYaw = this.getCleanerYaw();
		if (!this.visualCleanerYawInitialized) {
			this.visualCleanerYaw = targetYaw;
			this.prevVisualCleanerYaw = targetYaw;
			this.visualCleanerYawInitialized = true;
			return;
		}
		this.prevVisualCleanerYaw = this.visualCleanerYaw;
		// Turns the shorter way by at most 12 degrees a tick. From 170 toward -170 the wrapped
		// delta is 20, which is clamped to 12.
		float delta = Mth.wrapDegrees(targetYaw - this.visualCleanerYaw);
		float maxStep = 12.0F;
		if (delta > maxStep) {
			delta = maxStep;
		} else if (delta < -maxStep) {
			delta = -maxStep;
		}
		this.visualCleanerYaw += delta;
	}

	/**
	 * Moves 45% of the way each tick, so a 10-block gap shrinks to 5.5 and then 3.025. Gaps over
	 * 12 blocks snap straight to the target.
	 */
	private static double smoothVisualCoordinate(double current, double target) {
		double delta = target - current;
		if (Math.abs(delta) > 12.0) {
			return target;
		}
		return current + delta * 0.45;
	}

	private static double lerp(float partialTicks, double previous, double current) {
		return previous + (current - previous) * partialTicks;
	}

	/**
	 * With keepPrevious, the old yaw stays as the previous rotation, which gives a render blend.
	 * Without it, previous and current are both set to the wrapped yaw.
	 */
	private void applyYaw(float yaw, boolean keepPrevious) {
		float wrapped = Mth.wrapDegrees(yaw);
		if (keepPrevious) {
			this.yRotO = this.getYRot();
		} else {
			this.yRotO = wrapped;
		}
		this.setYRot(wrapped);
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		this.entityData.set(CLEANER_YAW, input.getFloatOr("CleanerYaw", 0.0F));
		this.routeProgress = input.getDoubleOr("CleanerRouteProgress", 0.0);
		// A missing yaw or progress loads as 0, and a missing initialized flag loads as true.
		this.routeInitialized = input.getBooleanOr("CleanerRouteInitialized", true);
		// The previous rotation is set to match, so the loaded entity starts without turning.
		this.applyYaw(this.entityData.get(CLEANER_YAW), false);
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		output.putFloat("CleanerYaw", this.getCleanerYaw());
		output.putDouble("CleanerRouteProgress", this.routeProgress);
		output.putBoolean("CleanerRouteInitialized", this.routeInitialized);
	}

	/**
	 * Every server hit returns false.
	 */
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
	public boolean shouldRenderAtSqrDistance(double distance) {
		// 65536 is 256 squared, so the entity renders within 256 blocks.
		return distance < 65536.0;
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// A single controller with zero transition time keeps the float animation looping.
		controllers.add(new AnimationController<>("cleaner", 0, this::predicate));
	}

	private PlayState predicate(AnimationTest<DangaiCleanerEntity> event) {
		event.setAnimation(FLOAT_ANIM);
		return PlayState.CONTINUE;
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return animatableCache;
	}
}
