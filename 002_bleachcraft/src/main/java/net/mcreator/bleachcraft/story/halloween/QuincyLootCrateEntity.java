package net.mcreator.bleachcraft.story.halloween;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * A Halloween loot crate prop. It is inert: it never moves, cannot be damaged and is never saved.
 *
 * <p>Main-hand interaction on the server hands the crate to {@link HalloweenEvent}. Clients remember when a crate was
 * opened and play the hit/death open animation; otherwise the crate plays its spawn rise (if first seen while still
 * rising) and then the idle loop.
 */
public class QuincyLootCrateEntity extends Entity implements GeoEntity {
	/** Length of the {@code hit} clip, in seconds. */
	public static final double HIT_S = 1.0;
	/** Length of the {@code death} (open) clip, in seconds. */
	public static final double OPEN_S = 3.935;
	/** Length of the {@code spawn} rise clip, in seconds. */
	public static final double SPAWN_S = 0.5;

	/** Synced game time at which the crate rose; {@code 0} until {@link #rise()} is called. */
	private static final EntityDataAccessor<Long> SPAWN_TIME = SynchedEntityData.defineId(QuincyLootCrateEntity.class,
			EntityDataSerializers.LONG);
	/** {@code spawn} rise, then the {@code idle} loop. */
	private static final RawAnimation RISE = RawAnimation.begin().thenPlay("spawn").thenLoop("idle");
	/** The {@code idle} loop alone, without the rise. */
	private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
	/**
	 * Hit then death, holding death's last frame.
	 */
	private static final RawAnimation OPEN = RawAnimation.begin().thenPlay("hit").thenPlayAndHold("death");
	private static final RawAnimation OPENED = RawAnimation.begin().thenPlayAndHold("death");

	/** Client-side open marks: entity id to the {@link System#nanoTime()} at which the crate was opened. */
	private static final Map<Integer, Long> CLIENT_OPENS = new ConcurrentHashMap<>();

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	/** Whether the crate was still rising when this client first evaluated it — decides rise chain vs idle loop. */
	private Boolean risingWhenSeen;

	public QuincyLootCrateEntity(EntityType<? extends QuincyLootCrateEntity> type, Level level) {
		super(type, level);
		this.noPhysics = true;
		this.blocksBuilding = false;
		setNoGravity(true);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(SPAWN_TIME, 0L);
	}

	/** Start the rise: stamp the current game time as the spawn time. */
	public void rise() {
		// Synced data, so clients receive the same spawn time.
		this.entityData.set(SPAWN_TIME, this.level().getGameTime());
	}

	/** Seconds since {@link #rise()}, partial-tick accurate, never negative. */
	public double ageSeconds(float partialTick) {
		// 20 ticks per second, with partialTick smoothing between ticks. For example, game time
		// 1010, spawn 1000 and partial 0.5 give 10.5 / 20 = 0.525 s.
		return Math.max(0.0, (this.level().getGameTime() - this.entityData.get(SPAWN_TIME) + partialTick) / 20.0);
	}

	/** Record that the entity was opened {@code agoSeconds} ago, as a client-local nanotime mark. */
	public static void markOpened(int entityId, double agoSeconds) {
		// Back-dates the mark so openedSeconds immediately returns about agoSeconds. For example,
		// 1.5 gives now minus 1.5e9 ns. Marks are keyed by entity id only.
		CLIENT_OPENS.put(entityId, System.nanoTime() - (long) (agoSeconds * 1_000_000_000d));
	}

	/** Seconds since entity {@code entityId} was opened, or {@code -1} if it never was. */
	public static double openedSeconds(int entityId) {
		Long opened = CLIENT_OPENS.get(entityId);
		return opened == null ? -1d : (System.nanoTime() - opened) / 1_000_000_000d;
	}

	/** Forget all open marks. */
	public static void clearClientOpens() {
		CLIENT_OPENS.clear();
	}

	/**
	 * {@code {segment, elapsedSeconds}} for the clip the current state would serve: {@code 2} = hit and {@code 3} =
	 * death once opened, {@code 0} = the spawn rise, {@code 1} = the idle loop.
	 */
	public double[] clipNow(float partialTick) {
		double opened = openedSeconds(getId());
		if (opened >= 0.0) {
			// The first HIT_S seconds are the hit, then death time is capped at OPEN_S. For
			// example, opened 2.5 s ago gives {3, 1.5}, and opened 9 s ago gives {3, 3.935}.
			return opened < HIT_S ? new double[]{2, opened} : new double[]{3, Math.min(opened - HIT_S, OPEN_S)};
		}
		double age = ageSeconds(partialTick);
		// A null flag (not yet animated) counts as not rising, so the result is the idle segment.
		if (Boolean.TRUE.equals(risingWhenSeen) && age < SPAWN_S) {
			return new double[]{0, age};
		}
		// Idle time is counted from the end of the rise, wrapping every 4 s. For example, age 9.0
		// gives (9.0 - 0.5) % 4 = 0.5.
		return new double[]{1, (age - SPAWN_S) % 4.0};
	}

	/** Hold the inert prop still every tick. */
	@Override
	public void tick() {
		super.tick();
		this.setDeltaMovement(Vec3.ZERO);
	}

	/** Main-hand interaction passes the crate to {@link HalloweenEvent} on the server. */
	@Override
	public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
		// The off hand passes without acting. The main hand succeeds on both sides, but only the
		// server opens the crate.
		if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
		if (player instanceof ServerPlayer sp) HalloweenEvent.openCrate(sp, this);
		return InteractionResult.SUCCESS;
	}

	// A cosmetic prop: nothing to persist, and it must not be killable.
	@Override
	protected void readAdditionalSaveData(ValueInput input) {
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
	}

	@Override
	public boolean shouldBeSaved() {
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
	public boolean skipAttackInteraction(Entity attacker) {
		return true;
	}

	@Override
	public boolean isPickable() {
		// Kept pickable so the crosshair can target it for interaction, even though attacks are
		// skipped.
		return !this.isRemoved();
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	public boolean canBeCollidedWith(Entity other) {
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
		return distance < 128.0 * 128.0;
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		controllers.add(new AnimationController<QuincyLootCrateEntity>("crate", 0, state -> {
			// The rise-or-idle choice is fixed on the first animation pass and never re-evaluated,
			// so rise() must run before a client first animates the crate. Before rise() the spawn
			// time is 0, age is huge, and the crate goes straight to idle.
			if (this.risingWhenSeen == null) this.risingWhenSeen = ageSeconds(0f) < SPAWN_S;
			double opened = openedSeconds(getId());
			if (opened < 0.0) {
				// Not opened: rise only if first seen while still rising, otherwise the plain idle loop.
				return state.setAndContinue(this.risingWhenSeen ? RISE : IDLE);
			}
			// The open chain is chosen only once; after that the current chain and its speed are
			// kept, so the animation is not restarted every frame.
			if (!state.isCurrentAnimation(OPEN) && !state.isCurrentAnimation(OPENED)) {
				// Only a mark under 0.25 s old plays the full hit and death. Older marks, such as
				// a crate already open when it came into view, skip to the held pose at 40x speed.
				if (opened < 0.25) {
					// Freshly opened: play hit then death at normal speed.
					state.setControllerSpeed(1f);
					return state.setAndContinue(OPEN);
				}
				// Opened a while ago: fast-forward to the held death pose.
				state.setControllerSpeed(40f);
				return state.setAndContinue(OPENED);
			}
			return state.setAndContinue(state.isCurrentAnimation(OPEN) ? OPEN : OPENED);
		}));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}
}
