package net.mcreator.bleachcraft.entity.hollow.combat;

import net.mcreator.bleachcraft.entity.hollow.DuoTuning;
import net.mcreator.bleachcraft.entity.hollow.NeutralHollowEntity;
import net.mcreator.bleachcraft.entity.hollow.spider.SpiderHollowEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The shared ground {@link MoveControl} for walking hollows. Turning goes through
 * {@link GroundSteering}, speed eases with heading error and on arrival, and a
 * combat step drives the body directly toward a destination for one tick,
 * bypassing the navigation path.
 */
public final class SmoothGroundMoveControl<T extends Mob> extends MoveControl<T> {
	/** Default distance threshold at which the heading starts facing the combat target. */
	private static final double FACING_ENTER = 8.0;

	/** Default exit threshold: between enter and exit the last choice holds (hysteresis). */
	private static final double FACING_EXIT = 12.0;

	private final GroundSteering steering;
	private final double facingEnter;
	private final double facingExit;
	/** Game time of the last tick this control steered the body. */
	private long lastSteered = Long.MIN_VALUE;
	/** Exact yaw forced by an action for the tick it was set on. */
	private long actionFacingTick = Long.MIN_VALUE;
	private float actionFacingYaw;

	public void actionFacing(float yaw) {
		actionFacingTick = mob.level().getGameTime();
		actionFacingYaw = yaw;
	}
	private float speed;
	/** The current tick had to hold facing for body clearance (spider only). */
	private boolean turnHeld;
	/** Direct-strafe mode: a combat destination consumed on the next tick. The body
	 *  turns to the given combat facing and moves straight toward the destination. */
	private Vec3 strafeDestination;
	private float strafeFacing;
	private double strafeSpeed;

	/** Terminal tick of the current timed combat step, or {@code Long.MIN_VALUE}. */
	private long strikeDeadline = Long.MIN_VALUE;
	private float strikeMaximumSpeed;
	private Vec3 lastCombatDestination;
	private long combatCommandTick = Long.MIN_VALUE;

	public Vec3 movementDestination() {
		// A combat command stays the reported destination for two ticks after it is issued, and
		// after that the path's next waypoint is used.
		if (combatCommandTick != Long.MIN_VALUE && mob.level().getGameTime() - combatCommandTick <= 2)
			return lastCombatDestination;
		return mob.getNavigation().isDone() || mob.getNavigation().getPath() == null ? null
				: mob.getNavigation().getPath().getNextEntityPos(mob);
	}
	private Vec3 approachAim;

	// Facing hysteresis latch: decides whether the approach aim is used this tick.
	private boolean facingCombat;

	/** Aims the next move tick's rotation at a point when within combat range.
	 *  Consumed once — pathing owns facing again from the following tick. */
	public void approachAim(Vec3 observedTarget) {
		// Spiders never use the approach aim, and their latch is reset here.
		if (mob instanceof SpiderHollowEntity) {
			this.approachAim = null;
			this.facingCombat = false;
			return;
		}
		double d2 = mob.position().distanceToSqr(observedTarget);
		this.facingCombat = GroundSteering.combatFacing(d2, this.facingCombat, this.facingEnter, this.facingExit);
		this.approachAim = this.facingCombat ? observedTarget : null;
	}

	/** Faces the target unconditionally on the next move tick, ignoring the
	 *  hysteresis distances. */
	public void finalApproachAim(Vec3 observedTarget) {
		if (mob instanceof SpiderHollowEntity) {
			return;
		}
		this.facingCombat = true;
		this.approachAim = observedTarget;
	}

	/** Direct combat steering: drive toward {@code destination} facing
	 *  {@code rotation} with {@code speedModifier} on the next tick. Supersedes any
	 *  navigation path and clears a pending timed deadline. */
	public void combatStep(Vec3 destination, float rotation, double speedModifier) {
		// The deadline is cleared first so a plain step is never left bound to a stale timed
		// deadline; timedCombatStep sets it again after this call.
		this.strikeDeadline = Long.MIN_VALUE;
		this.strafeDestination = destination;
		this.strafeFacing = rotation;
		this.strafeSpeed = speedModifier;
		this.lastCombatDestination = destination;
		this.combatCommandTick = mob.level().getGameTime();
	}

	public SmoothGroundMoveControl(T mob, float rotationSpeed, float maxTurn) {
		this(mob, rotationSpeed, maxTurn, FACING_ENTER, FACING_EXIT);
	}

	public SmoothGroundMoveControl(T mob, float rotationSpeed, float maxTurn, double facingEnter, double facingExit) {
		super(mob);
		this.steering = new GroundSteering(rotationSpeed, maxTurn);
		this.facingEnter = facingEnter;
		this.facingExit = facingExit;
	}

	public boolean steeringNow() {
		// This is true on the tick of steering and the tick after, so readers on either side of
		// the move tick see it.
		return this.lastSteered != Long.MIN_VALUE && mob.level().getGameTime() - this.lastSteered <= 1;
	}

	/** The authored spider uses its own acceleration and turn handling. */
	private boolean authoredSpider() {
		return mob instanceof SpiderHollowEntity;
	}

	private boolean duo() {
		return mob instanceof NeutralHollowEntity;
	}

	private float duoSpeed(float legacyFinalSpeed) {
		return DuoTuning.groundSpeed(((NeutralHollowEntity) mob).getDefinition(), legacyFinalSpeed);
	}

	/** Movement speed derived from the current speed and the friction of the block underfoot. */
	private float groundAcceleration() {
		BlockPos below = mob.getBlockPosBelowThatAffectsMyMovement();
		return GroundSteering.groundAcceleration(this.speed,
				mob.level().getBlockState(below).getFriction(mob.level(), below, mob));
	}

	/** A combat step that must arrive by {@code deadline}; a new deadline caps the
	 *  current speed to what reaches the destination in time. */
	public void timedCombatStep(Vec3 destination, float rotation, double speedModifier, long deadline, float maximumSpeed) {
		if (this.strikeDeadline != deadline) {
			// Entry speed spreads the remaining horizontal distance over the ticks left, counting
			// the deadline tick itself. Example: 3 blocks with the deadline 5 ticks away gives 3 /
			// 6 = 0.5 per tick. The max with 1 keeps a past deadline from dividing by zero or a
			// negative count.
			float entrySpeed = (float) (destination.subtract(mob.position()).horizontalDistance()
					/ Math.max(1L, deadline - mob.level().getGameTime() + 1L));
			this.speed = Math.min(this.speed, entrySpeed);
		}
		combatStep(destination, rotation, speedModifier);
		this.strikeDeadline = deadline;
		this.strikeMaximumSpeed = maximumSpeed;
	}

	@Override
	protected float rotlerp(float current, float target, float maxIncrease) {
		// A yaw forced by an action wins only on the exact tick it was set, and it overrides both
		// the approach aim and the steering limit.
		if (this.actionFacingTick == mob.level().getGameTime()) {
			return this.actionFacingYaw;
		}
		float target2 = this.approachAim != null ? FishboneCombatReach.facing(mob.position(), this.approachAim) : target;
		float proposed = this.steering.step(current, target2);
		if (mob instanceof SpiderHollowEntity spider) {
			// Veto a turn that would swing the body into a wall, here or at the next waypoint.
			if (!spider.routeBodyClear(mob.position(), proposed)) {
				this.turnHeld = true;
				return current;
			}
			Path path = mob.getNavigation().getPath();
			if (path != null && !path.isDone()
					&& !spider.routeBodyClear(path.getNextEntityPos(mob), proposed)) {
				this.turnHeld = true;
				return current;
			}
		}
		return proposed;
	}

	@Override
	public void tick() {
		this.turnHeld = false;
		if (this.strafeDestination != null) {
			this.approachAim = null;
			// Direct combat motion: face the combat facing and move along the
			// horizontal vector to the destination.
			double ry = this.strafeDestination.y - mob.getY();
			Vec3 d = this.strafeDestination.subtract(mob.position()).multiply(1, 0, 1);
			// The destination is cleared before moving, so a step runs for one tick only unless
			// combatStep is called again.
			this.strafeDestination = null;
			this.lastSteered = mob.level().getGameTime();
			mob.setYRot(rotlerp(mob.getYRot(), this.strafeFacing, 7.0F));

			double gap = d.length();
			double a = Math.toRadians(mob.getYRot());
			// A timed step owns its speed for the whole interval.
			boolean timed = this.strikeDeadline != Long.MIN_VALUE;
			// The step-ahead probe is skipped during a timed step so that the timed step keeps
			// full control of its speed.
			boolean stepAhead = duo() && !timed && climbableStepAhead(d.x, d.z);
			if (GroundSteering.climbStep(mob.onGround(), true, ry, mob.maxUpStep(), gap, mob.getBbWidth(),
					mob.horizontalCollision, stepAhead)) {
				this.mob.getJumpControl().jump();
			}
			float cap = (float) (mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * this.strafeSpeed);
			if (timed) {
				// Same ticks-left spreading as in timedCombatStep, recomputed every tick so the
				// cap shrinks as the deadline nears.
				float entitled = (float) (gap / Math.max(1L,
						this.strikeDeadline - mob.level().getGameTime() + 1L));
				cap = Math.min(this.strikeMaximumSpeed, entitled);
				// This clamps any speed carried over from earlier movement at once, rather than
				// waiting for the gradual 0.06 approach.
				this.speed = Math.min(this.speed, this.strikeMaximumSpeed);
			} else if (duo()) {
				cap = duoSpeed(cap);
			}
			this.speed = Mth.approach(this.speed, cap, 0.06F);
			float magnitude = timed ? 1.0F
					: (authoredSpider() || duo() ? 1.0F : this.speed) * (float) Math.clamp(gap / 0.6D, 0.0D, 1.0D);
			Vec3 dir = gap > 1.0E-2D ? d.scale(1.0D / gap) : Vec3.ZERO;
			mob.setSpeed(authoredSpider() || duo() || timed ? groundAcceleration() : this.speed);
			// The world-space direction is projected onto the body's forward (zza) and sideways
			// (xxa) axes for the current yaw, so the body can strafe while it faces elsewhere.
			mob.setZza((float) (-Math.sin(a) * dir.x + Math.cos(a) * dir.z) * magnitude);
			mob.setXxa((float) (Math.cos(a) * dir.x + Math.sin(a) * dir.z) * magnitude);
			this.operation = MoveControl.Operation.WAIT;
			return;
		}
		boolean jumping = this.operation == MoveControl.Operation.JUMPING;
		boolean hasTarget = this.hasWanted() || jumping;
		double dx = this.wantedX - mob.getX();
		double dz = this.wantedZ - mob.getZ();
		double horizontalDistance = Math.hypot(dx, dz);
		// With combat navigation, arrival counts only at the final waypoint;
		// other navigations always allow it.
		boolean pathComplete = !(mob.getNavigation() instanceof CombatGroundNavigation route)
				|| route.finalWaypoint();
		// Arrival needs both horizontal and vertical error under 0.25, and it never triggers while
		// a jump is in progress.
		if (hasTarget && !jumping && pathComplete && horizontalDistance < 0.25D
				&& Math.abs(wantedY - mob.getY()) < 0.25D) {
			this.setWait();
			mob.setSpeed(0.0F);
			mob.setZza(0.0F);
			this.speed = 0.0F;
			this.steering.reset();
			return;
		}
		mob.setXxa(0.0F);
		if (GroundSteering.climbStep(mob.onGround(), hasTarget, wantedY - mob.getY(), mob.maxUpStep(), horizontalDistance,
				mob.getBbWidth(), mob.horizontalCollision,
				duo() && !jumping && climbableStepAhead(dx, dz))) {
			this.mob.getJumpControl().jump();
		}
		super.tick();
		if (hasTarget) {
			lastSteered = mob.level().getGameTime();
			// The -90 converts the atan2 angle into Minecraft yaw, where 0 faces +Z.
			float diff = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
			if (jumping) {
				mob.setYRot(actionFacingTick == mob.level().getGameTime() ? actionFacingYaw
						: this.steering.step(mob.getYRot(), this.approachAim != null
								? FishboneCombatReach.facing(mob.position(), this.approachAim) : diff));
			}
			// Speed eases with heading error and on arrival.
			float facing = this.approachAim != null || this.authoredSpider() ? 0.0F : diff - mob.getYRot();
			float factor = GroundSteering.speedFactor(facing, horizontalDistance, pathComplete);
			// The spider's speed also scales with how well it faces its heading,
			// unless its turn was held for clearance.
			if (this.authoredSpider()) {
				float alignment = this.turnHeld ? 1.0F
						: Math.max(0.25F, GroundSteering.speedFactor(diff - mob.getYRot(), 2.0D, false));
				factor *= alignment;
			}
			float vanillaTarget = mob.getSpeed() * factor;
			if (duo()) {
				vanillaTarget = duoSpeed(vanillaTarget);
			}
			// A zero factor stops the body at once rather than easing down.
			this.speed = factor == 0.0F ? 0.0F : Mth.approach(this.speed, vanillaTarget, 0.06F);
			mob.setSpeed(authoredSpider() || duo() ? groundAcceleration() : this.speed);
			if (authoredSpider() || duo()) {
				// For the spider and duo, speed is applied through setSpeed(groundAcceleration()),
				// so the forward input is only on or off.
				this.mob.setZza(this.speed > 0.0F ? 1.0F : 0.0F);
			}
			// Drive along the vector to the wanted point relative to the current yaw.
			if ((this.approachAim != null || this.authoredSpider() || duo()) && horizontalDistance > 0.01D) {
				double a = Math.toRadians(mob.getYRot());
				float magnitude = (authoredSpider() || duo()) ? (this.speed > 0.0F ? 1 : 0) : this.speed;
				mob.setZza((float)((-Math.sin(a) * dx + Math.cos(a) * dz) / horizontalDistance) * magnitude);
				mob.setXxa((float)((Math.cos(a) * dx + Math.sin(a) * dz) / horizontalDistance) * magnitude);
			}
		} else if (this.operation != MoveControl.Operation.JUMPING) {
			this.speed = 0.0F;
			this.steering.reset();
		}
		// The approach aim is valid for one tick only.
		this.approachAim = null;
	}

	private boolean climbableStepAhead(double dx, double dz) {
		double length = Math.hypot(dx, dz);
		if (length < 0.01D) {
			return false;
		}
		AABB current = mob.getBoundingBox();
		double probe = 0.30D;
		double x = dx / length * probe;
		double z = dz / length * probe;
		Level level = mob.level();
		// A step counts only if the path is blocked 0.30 ahead at the current height, the space
		// 1.2 above is free, and the box raised 1.2 and moved ahead is also free.
		if (level.noCollision(mob, current.move(x, 0.0D, z))) return false;
		if (!level.noCollision(mob, current.move(0.0D, 1.2D, 0.0D))) return false;
		return level.noCollision(mob, current.move(x, 1.2D, z));
	}

	@Override
	public void setWait() {
		super.setWait();
		this.strafeDestination = null;
		this.approachAim = null;
		this.strikeDeadline = Long.MIN_VALUE;
		this.combatCommandTick = Long.MIN_VALUE;
		mob.setXxa(0.0F);
		this.speed = 0.0F;
		this.steering.reset();
		this.lastSteered = Long.MIN_VALUE;
	}
}
