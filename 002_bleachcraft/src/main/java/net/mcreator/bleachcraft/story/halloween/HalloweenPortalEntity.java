package net.mcreator.bleachcraft.story.halloween;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * The Halloween portal: opens over time (tear → rift → light) and is walked
 * into or clicked to be used.
 */
public class HalloweenPortalEntity extends Entity implements GeoEntity {
	/**
	 * 64 ticks is 3.2 s. The open curves in riftOpen and lightFade are written in seconds and both
	 * end at 3.2 s, so a shorter value would stop them short of 1.
	 */
	public static final int OPEN_TICKS = 64;
	/**
	 * 48 ticks is 2.4 s. The rift shuts in the first 20 ticks and the lights go out by tick 8.4.
	 * tick() discards the portal at tick 48.
	 */
	public static final int CLOSE_TICKS = 48;
	public static final float EXIT_SCALE = 0.6F;
	/**
	 * The walk-in box around the portal, in model pixels relative to the portal's
	 * root and rotated with its yaw; it scales with the portal.
	 */
	static final double WALK_HALF_W = 26; // model px — half width, sideways
	/**
	 * The negative lower bound also catches a player standing a little below the root.
	 */
	static final double WALK_Y0 = -8, WALK_Y1 = 115; // model px — vertical extent, root-relative
	static final double WALK_HALF_D = 8.8; // model px — half depth
	static final int WALK_COOLDOWN = 40; // ticks before the same player may walk in again

	/**
	 * These are game times, synced so the client computes the same progress from its own clock.
	 */
	private static final EntityDataAccessor<Long> OPEN_TIME =
			SynchedEntityData.defineId(HalloweenPortalEntity.class, EntityDataSerializers.LONG);
	private static final EntityDataAccessor<Long> CLOSE_TIME =
			SynchedEntityData.defineId(HalloweenPortalEntity.class, EntityDataSerializers.LONG);
	private static final EntityDataAccessor<Boolean> EXIT =
			SynchedEntityData.defineId(HalloweenPortalEntity.class, EntityDataSerializers.BOOLEAN);

	private static final RawAnimation OPEN = RawAnimation.begin().thenPlayAndHold("open");
	private static final RawAnimation CLOSE = RawAnimation.begin().thenPlayAndHold("close");
	private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	// players inside the walk-in box last tick
	private final Set<UUID> inside = new HashSet<>();
	private final Map<UUID, Long> lastWalk = new HashMap<>(); // game time of each player's last walk-in
	/**
	 * A plain field, neither synced nor saved.
	 */
	private boolean pinned;

	public HalloweenPortalEntity(EntityType<? extends HalloweenPortalEntity> type, Level level) {
		super(type, level);
		this.noPhysics = true;
		this.blocksBuilding = false;
		this.setNoGravity(true);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(OPEN_TIME, 0L);
		builder.define(CLOSE_TIME, -1L); // -1: not closing
		builder.define(EXIT, false); // exit portals are smaller
	}

	public void open() {
		this.entityData.set(OPEN_TIME, this.level().getGameTime());
	}

	/** Closes the portal once: everything after reads back from this moment. */
	public void close() {
		// Only the first call takes effect. Later calls keep the original close time, so progress
		// never restarts.
		if (this.entityData.get(CLOSE_TIME) < 0)
			this.entityData.set(CLOSE_TIME, this.level().getGameTime());
	}

	public boolean isClosing() {
		return this.entityData.get(CLOSE_TIME) >= 0;
	}

	public boolean isExit() {
		return this.entityData.get(EXIT);
	}

	/** The way back wears the same portal, a little smaller. */
	public void setExit(boolean exit) {
		this.entityData.set(EXIT, exit);
		// getDimensions reads scale(), so the bounding box must be rebuilt when the flag changes.
		this.refreshDimensions();
	}

	public boolean isPinned() {
		return this.pinned;
	}

	public void setPinned(boolean pinned) {
		this.pinned = pinned;
	}

	/** Exit portals are drawn and sized smaller. */
	public float scale() {
		return this.isExit() ? HalloweenPortalEntity.EXIT_SCALE : 1.0F;
	}

	/** 0 → 1 while the gate is opening (tear → rift → light). */
	public float openProgress(float partialTick) {
		// Until open() is called OPEN_TIME stays 0, so on a world older than 64 ticks progress
		// reads as already full.
		float age = this.level().getGameTime() - this.entityData.get(OPEN_TIME) + partialTick;
		return Math.clamp(age / OPEN_TICKS, 0, 1);
	}

	/** 0 → 1 once closing has begun (0 before that). */
	public float closeProgress(float partialTick) {
		long closeTime = this.entityData.get(CLOSE_TIME);
		if (closeTime < 0)
			return 0;
		float age = this.level().getGameTime() - closeTime + partialTick;
		return Math.clamp(age / CLOSE_TICKS, 0, 1);
	}

	/**
	 * How far the rift is open, 0..1. While closing it shuts over the first 20
	 * ticks of the close.
	 */
	public float riftOpen(float partialTick) {
		if (this.isClosing())
			return 1 - Math.clamp(this.closeProgress(partialTick) * CLOSE_TICKS / 20.0F, 0, 1);
		// while opening, the rift widens from t = 1.6s to t = 3.2s
		float t = this.openProgress(partialTick) * OPEN_TICKS / 20.0F;
		// Example: t = 2.4 s gives (2.4 - 1.6) / 1.6 = 0.5.
		return Math.clamp((t - 1.6F) / 1.6F, 0, 1);
	}

	/**
	 * Fade curve for the portal's own lights: while opening, a smoothstep between
	 * t = 2.3s and 3.2s, squared; while closing, a linear fade out early in the
	 * close.
	 */
	public float lightFade(float partialTick) {
		if (this.isClosing()) {
			// g reaches 0.7 at 8.4 ticks (0.7 × 12), and the result is 0 from then on.
			float holdUntil = 0.7F; // lights are out at 70% of the first 12 ticks
			float g = Math.clamp(this.closeProgress(partialTick) * CLOSE_TICKS / 12.0F, 0, 1);
			return Math.clamp(1 - g / holdUntil, 0, 1);
		}
		float t = this.openProgress(partialTick) * OPEN_TICKS / 20.0F;
		// Example: t = 2.75 s gives k = 0.5, s = 0.5, and a result of 0.25.
		float k = Math.clamp((t - 2.3F) / 0.9F, 0, 1);
		float s = k * k * (3 - 2 * k); // smoothstep
		return s * s;
	}

	@Override
	public void tick() {
		super.tick();
		this.setDeltaMovement(Vec3.ZERO);
		if (this.level().isClientSide())
			return;
		// With partialTick 0 this fires on the tick where 48 whole ticks have passed since
		// close().
		if (this.closeProgress(0) >= 1) {
			this.discard(); // fully closed
			return;
		}
		this.walkIn();
	}

	/**
	 * Uses the portal for each player who steps into the walk-in box, once per
	 * entry and at most once per cooldown.
	 */
	private void walkIn() {
		// Clearing the set here means a player already standing in the box when opening finishes
		// counts as a fresh entry.
		if (this.isClosing() || this.openProgress(0) < 1 || !(this.level() instanceof ServerLevel level)) {
			this.inside.clear(); // not walkable yet
			return;
		}
		// Example: an exit portal gives 0.6 / 16 = 0.0375 blocks per px, so the half width is 26
		// px = 0.975 blocks.
		double unit = this.scale() / 16.0; // model px → blocks at this scale
		// Rotates the offset into the portal's frame, so mx runs across the face and mz through
		// it.
		double r = Math.toRadians(180.0F - this.getYRot());
		double c = Math.cos(r), s = Math.sin(r);
		long now = level.getGameTime();
		Set<UUID> still = new HashSet<>();
		for (ServerPlayer player : level.getPlayers(p ->
				p.isAlive() && !p.isSpectator() && p.distanceToSqr(this) < 64)) {
			double dx = player.getX() - this.getX(), dz = player.getZ() - this.getZ();
			double mx = (dx * c - dz * s) / unit; // sideways, in the portal's frame
			double mz = (dx * s + dz * c) / unit; // depth, in the portal's frame
			double my = (player.getY() - this.getY()) / unit; // root-relative height
			if (Math.abs(mx) >= WALK_HALF_W || Math.abs(mz) >= WALK_HALF_D
					|| my < WALK_Y0 || my >= WALK_Y1)
				continue;
			UUID id = player.getUUID();
			still.add(id);
			// the default lies far enough back to pass the cooldown without overflowing
			if (!this.inside.contains(id)
					&& now - this.lastWalk.getOrDefault(id, Long.MIN_VALUE / 2) >= WALK_COOLDOWN) {
				this.lastWalk.put(id, now);
				HalloweenEvent.use(player, this);
			}
		}
		// Players who left the box drop out here, so re-entering counts as a new entry.
		this.inside.clear();
		this.inside.addAll(still);
	}

	@Override
	public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
		// Only the main hand is handled, so one click uses the portal once. Clicking has no
		// cooldown, unlike walking in.
		if (hand == InteractionHand.MAIN_HAND && !this.isClosing()) {
			if (player instanceof ServerPlayer serverPlayer)
				HalloweenEvent.use(serverPlayer, this);
			return InteractionResult.SUCCESS;
		}
		return InteractionResult.PASS;
	}

	@Override
	public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
		super.onSyncedDataUpdated(accessor);
		// Runs on the client when the flag arrives, so its box matches the server's.
		if (EXIT.equals(accessor))
			this.refreshDimensions(); // the smaller body arrives with the flag
	}

	@Override
	public EntityDimensions getDimensions(Pose pose) {
		return super.getDimensions(pose).scale(this.scale());
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
	}

	@Override
	public boolean shouldBeSaved() {
		// The portal is never written to disk, so it is gone after an unload or restart.
		return false;
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		return false;
	}

	@Override
	public boolean isAttackable() {
		return false;
	}

	@Override
	public boolean skipAttackInteraction(Entity entity) {
		return true;
	}

	@Override
	public boolean isPickable() {
		// Pickable while alive, so it can be clicked even though nothing collides with it.
		return !this.isRemoved();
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
		return distance < 192 * 192;
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		controllers.add(new AnimationController<>("life", 0, state -> {
			if (this.isClosing())
				return state.setAndContinue(CLOSE);
			// one-shot: plays the open and holds it a little past its length, then stops
			long age = this.level().getGameTime() - this.entityData.get(OPEN_TIME);
			// Holds for 74 ticks after opening, 10 past OPEN_TICKS.
			return age < OPEN_TICKS + 10 ? state.setAndContinue(OPEN) : PlayState.STOP;
		}));
		// the idle sway keeps looping underneath
		controllers.add(new AnimationController<>("sway", 0, state -> state.setAndContinue(IDLE)));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}
}
