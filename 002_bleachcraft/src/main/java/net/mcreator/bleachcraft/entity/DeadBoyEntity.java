/*
 * Runs a short-lived homing summon from the server side of tick. spawn or spawnForNpc sets the
 * master, index, fallback goal and the synced skull flip, cast id and target, then adds the boy to
 * the level. Each server tick, serverStep measures age from the first tick and discards the boy
 * once its master is not alive in the same level. While alive it holds still while forming, then
 * steers toward the synced target or fallback goal until contact or the end of its lifetime. pop
 * records popTick, switches the synced phase the client animation reads, and reports to the
 * NpcMaster hooks or ZombieDeadBoys; serverStep discards the boy DEAD_BOY_POP_TICKS later.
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

import java.util.UUID;

import net.mcreator.bleachcraft.ability.zombie.ZombieDeadBoys;
import net.mcreator.bleachcraft.ability.zombie.ZombieKitMath;
import net.mcreator.bleachcraft.party.Allies;
import net.mcreator.bleachcraft.party.Ownership;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A homing "dead boy" summoned by a player or an NPC master. It forms, runs toward its target (or a
 * fallback goal), and pops on contact, when its lifetime runs out, or when it is shot down. It
 * discards itself when its master is gone, and is never saved.
 */
public class DeadBoyEntity extends PathfinderMob implements GeoEntity {
	/**
	 * Values of the synced PHASE: FORM until the form clip's length has passed, RUN after that,
	 * POP from pop onward.
	 */
	public static final int PHASE_FORM = 0, PHASE_RUN = 1, PHASE_POP = 2;
	private static final EntityDataAccessor<Boolean> SKULL_FLIP = SynchedEntityData.defineId(
			DeadBoyEntity.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Long> CAST_ID = SynchedEntityData.defineId(
			DeadBoyEntity.class, EntityDataSerializers.LONG);
	private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(
			DeadBoyEntity.class, EntityDataSerializers.INT);
	/**
	 * Network id of the seek target, or -1 for none; serverStep resolves it every tick, so a
	 * target that leaves the level is simply not found.
	 */
	private static final EntityDataAccessor<Integer> TARGET_ID = SynchedEntityData.defineId(
			DeadBoyEntity.class, EntityDataSerializers.INT);
	/**
	 * Plays the form clip once, then loops run, so one animation covers both FORM and RUN and the
	 * client only switches when POP arrives.
	 */
	private static final RawAnimation FORM_RUN = RawAnimation.begin()
			.thenPlay(ZombieKitMath.DEAD_BOY_FORM.name()).thenLoop(ZombieKitMath.DEAD_BOY_RUN.name());
	private static final RawAnimation POP = RawAnimation.begin()
			.thenPlay(ZombieKitMath.DEAD_BOY_POP.name());

	private final AnimatableInstanceCache animatableCache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Null unless set by a factory; a boy created any other way is discarded on its first server
	 * tick for lack of a master.
	 */
	private @Nullable UUID masterId;
	private int index;
	/**
	 * -1 means unset. bornTick is filled on the first server tick, not at spawn; a popTick of zero
	 * or more marks the boy as popped and is only set on the server.
	 */
	private long bornTick = -1, popTick = -1;
	private @Nullable Vec3 fallbackGoal;
	/**
	 * Non-null selects the NPC path: the master is looked up as any entity by UUID, and
	 * retargeting and pops go to these hooks; null means a player master handled by
	 * ZombieDeadBoys.
	 */
	private @Nullable NpcMaster npcMaster;
	/**
	 * Defaults used by spawn; only spawnForNpc overrides speed and lifetime.
	 */
	private double speedBps = 9.0;
	private int lifeTicks = ZombieKitMath.DEAD_BOY_LIFE;

	/**
	 * Server-side construction for an NPC master: sets scale, health, speed and lifetime, and routes
	 * retargeting and pop handling through the given hooks.
	 */
	public static DeadBoyEntity spawnForNpc(ServerLevel level, LivingEntity master, NpcMaster hooks,
			long castId, int index, Vec3 at, float yaw, @Nullable LivingEntity target, Vec3 fallbackGoal,
			double scale, double maxHealth, double speedBps, int lifeTicks) {
		DeadBoyEntity boy = new DeadBoyEntity(BleachEntities.DEAD_BOY.get(), level);
		boy.snapTo(at.x, at.y, at.z, yaw, 0.0F);
		boy.yHeadRot = yaw;
		boy.yBodyRot = yaw;
		boy.masterId = master.getUUID();
		boy.npcMaster = hooks;
		boy.index = index;
		boy.fallbackGoal = fallbackGoal;
		boy.speedBps = speedBps;
		// A lifetime below 1 becomes 1; age is 0 on the first server tick, so such a boy pops on
		// the second.
		boy.lifeTicks = Math.max(1, lifeTicks);
		AttributeInstance scale$ = boy.getAttribute(Attributes.SCALE);
		if (scale$ != null)
			scale$.setBaseValue(scale);
		AttributeInstance hp = boy.getAttribute(Attributes.MAX_HEALTH);
		if (hp != null)
			hp.setBaseValue(Math.max(1.0, maxHealth));
		// Refills health after the base change so current health matches the new maximum instead
		// of the 70 from createAttributes.
		boy.setHealth(boy.getMaxHealth());
		boy.entityData.set(SKULL_FLIP, ZombieKitMath.skullFlipped(index));
		boy.entityData.set(CAST_ID, castId);
		boy.entityData.set(TARGET_ID, target == null ? -1 : target.getId());
		Ownership.set(boy, master);
		level.addFreshEntity(boy);
		return boy;
	}

	/**
	 * Server-side construction for a player master: sets the skull flip, cast id, initial target and
	 * ownership, and spawns.
	 */
	public static DeadBoyEntity spawn(ServerPlayer master, long castId, int index, Vec3 at,
			float yaw, @Nullable LivingEntity target, Vec3 fallbackGoal) {
		// Unlike spawnForNpc, this leaves npcMaster null and keeps the default speed, lifetime,
		// scale and health.
		ServerLevel level = master.level();
		DeadBoyEntity boy = new DeadBoyEntity(BleachEntities.DEAD_BOY.get(), level);
		boy.snapTo(at.x, at.y, at.z, yaw, 0.0F);
		boy.yHeadRot = yaw;
		boy.yBodyRot = yaw;
		boy.masterId = master.getUUID();
		boy.index = index;
		boy.fallbackGoal = fallbackGoal;
		boy.entityData.set(SKULL_FLIP, ZombieKitMath.skullFlipped(index));
		boy.entityData.set(CAST_ID, castId);
		boy.entityData.set(TARGET_ID, target == null ? -1 : target.getId());
		Ownership.set(boy, master);
		level.addFreshEntity(boy);
		return boy;
	}

	public static AttributeSupplier.Builder createAttributes() {
		return Mob.createMobAttributes()
				.add(Attributes.MAX_HEALTH, 70.0)
				.add(Attributes.ATTACK_DAMAGE, 0.0)
				.add(Attributes.MOVEMENT_SPEED, 0.30)
				.add(Attributes.FOLLOW_RANGE, 32.0)
				.add(Attributes.STEP_HEIGHT, 1.0)
				.add(Attributes.ARMOR, 0.0)
				.add(Attributes.KNOCKBACK_RESISTANCE, 0.5);
	}

	public DeadBoyEntity(EntityType<? extends DeadBoyEntity> type, Level level) {
		super(type, level);
		// Exempts the boy from ordinary mob despawning; serverStep and pop decide when it goes.
		this.setPersistenceRequired();
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(SKULL_FLIP, false);
		builder.define(CAST_ID, 0L);
		builder.define(PHASE, PHASE_FORM);
		builder.define(TARGET_ID, -1);
	}

	public boolean skullFlipped() {
		return entityData.get(SKULL_FLIP);
	}

	public long castId() {
		return entityData.get(CAST_ID);
	}

	public int phase() {
		return entityData.get(PHASE);
	}

	public int index() {
		return index;
	}

	public @Nullable UUID masterId() {
		return masterId;
	}

	/** Rewrites the synced seek target. */
	public void retarget(@Nullable LivingEntity target) {
		entityData.set(TARGET_ID, target == null ? -1 : target.getId());
	}

	/**
	 * Always false on the client, where pop returns early without setting popTick.
	 */
	public boolean popped() {
		return popTick >= 0;
	}

	@Override
	public void tick() {
		if (!level().isClientSide()) {
			if (level() instanceof ServerLevel server)
				serverStep(server);
		}
		// Skips super.tick for a boy that serverStep has just discarded.
		if (isRemoved())
			return;
		super.tick();
	}

	private void serverStep(ServerLevel level) {
		long now = level.getGameTime();
		if (bornTick < 0)
			bornTick = now;
		if (popTick >= 0) {
			// While popped, horizontal motion is cleared and upward motion is clipped, so the boy
			// can only fall in place until removal.
			setDeltaMovement(0.0, Math.min(0.0, getDeltaMovement().y), 0.0);
			if (now - popTick >= ZombieKitMath.DEAD_BOY_POP_TICKS)
				discard();
			return;
		}
		// An NPC master may be any loaded entity in this level; a player master is found through
		// the server's player list.
		LivingEntity master = masterId == null ? null
				: npcMaster != null
						? (level.getEntity(masterId) instanceof LivingEntity npc ? npc : null)
						: level.getServer().getPlayerList().getPlayer(masterId);
		if (master == null || master.level() != level || !master.isAlive()) {
			// Master gone, elsewhere or dead: vanish without popping.
			discard();
			return;
		}
		int age = (int) (now - bornTick);
		// Lifetime is checked before forming, so a lifetime shorter than the form clip pops the
		// boy before it ever runs; e.g. a life of 1 pops at age 1.
		if (age >= lifeTicks) {
			pop(false); // lifetime ran out without contact: pops where it is
			return;
		}
		if (age < ZombieKitMath.DEAD_BOY_FORM.length()) {
			setDeltaMovement(0.0, getDeltaMovement().y, 0.0); // holds still while forming
			return;
		}
		if (phase() == PHASE_FORM)
			entityData.set(PHASE, PHASE_RUN);
		// Keep the synced target while it is alive and harmable; otherwise ask the master for a new one.
		LivingEntity target = level.getEntity(entityData.get(TARGET_ID)) instanceof LivingEntity t
				&& t.isAlive() && Allies.canHarm(this, t) ? t : null;
		if (target == null) {
			// The new target may be null, which retarget stores as -1, so the next tick asks
			// again.
			target = npcMaster != null ? npcMaster.retarget(this)
					: ZombieDeadBoys.retarget((ServerPlayer) master, this);
			retarget(target);
		}
		// With no target and no fallback goal, the boy homes on its own position.
		Vec3 goal = target != null ? target.position() : (fallbackGoal != null ? fallbackGoal : position());
		Vec3 v = ZombieKitMath.homingVelocity(position(), goal, ZombieKitMath.perTick(speedBps));
		setDeltaMovement(v.x, getDeltaMovement().y, v.z);
		// Facing only changes while the homing vector's squared length exceeds 1.0E-6, so a
		// near-stationary boy keeps its last yaw.
		if (v.lengthSqr() > 1.0E-6) {
			// Converts the heading to Minecraft yaw; e.g. v = (0, 0, 1) gives atan2 of 90 degrees
			// minus 90 = 0, facing +Z.
			float yaw = (float) (Mth.atan2(v.z, v.x) * Mth.RAD_TO_DEG) - 90.0F;
			setYRot(yaw);
			yHeadRot = yaw;
			yBodyRot = yaw;
		}
		// Contact with the target pops.
		if (target != null && reaches(target))
			pop(false);
		else if (target == null && fallbackGoal != null && position().distanceToSqr(fallbackGoal) < 1.0)
			pop(false); // reached the fallback goal: pops on the spot
	}

	/** Contact test: the boy's hitbox slightly inflated against the target's. */
	private boolean reaches(LivingEntity target) {
		// The boy's box grows 1.2 blocks on every side before the overlap test, so the two
		// hitboxes need not touch.
		double reach = 1.2;
		return getBoundingBox().inflate(reach).intersects(target.getBoundingBox());
	}

	/** Pops the boy and notifies its master. Idempotent. */
	public void pop(boolean shotDown) {
		// Returns on a repeat call or on the client, so the master callbacks fire at most once per
		// boy.
		if (popTick >= 0 || !(level() instanceof ServerLevel level))
			return;
		popTick = level.getGameTime();
		entityData.set(PHASE, PHASE_POP);
		setDeltaMovement(Vec3.ZERO);
		// Callbacks receive the position at the moment of popping.
		if (npcMaster != null)
			npcMaster.popped(this, position(), shotDown);
		else
			ZombieDeadBoys.popped(this, position(), shotDown);
	}

	@Override
	public void die(DamageSource source) {
		// Killed before contact: pops as shot down.
		if (!level().isClientSide())
			pop(true);
		super.die(source);
	}

	@Override
	public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
		// Immune once popped, and to attackers that may not harm it.
		if (popTick >= 0)
			return true;
		// Only sources with a responsible entity are filtered; damage without one falls through to
		// the default rules.
		if (source.getEntity() instanceof Entity attacker && !Allies.canHarm(attacker, this))
			return true;
		return super.isInvulnerableTo(level, source);
	}

	@Override
	public boolean isPushable() {
		return popTick < 0;
	}

	@Override
	protected void doPush(Entity entity) {
		// Only pushes entities it may harm; allies are left alone.
		if (Allies.canHarm(this, entity))
			super.doPush(entity);
	}

	protected boolean shouldDropLoot(ServerLevel level) {
		return false;
	}

	public boolean shouldDropExperience() {
		return false;
	}

	@Override
	public boolean shouldBeSaved() {
		return false; // never persists
	}

	public boolean removeWhenFarAway(double distanceToClosestPlayer) {
		return false;
	}

	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// A transition length of 0 switches clips at once when PHASE becomes POP.
		controllers.add(new AnimationController<>("dead_boy", 0, this::predicate));
	}

	private PlayState predicate(AnimationTest<DeadBoyEntity> event) {
		event.setAnimation(phase() == PHASE_POP ? POP : FORM_RUN);
		return PlayState.CONTINUE;
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return animatableCache;
	}

	/** NPC-master callbacks: retargeting and pop handling. */
	public interface NpcMaster {
		/**
		 * Called when the synced target is missing, dead or not harmable; returning null sends the
		 * boy to its fallback goal.
		 */
		@Nullable LivingEntity retarget(DeadBoyEntity boy);

		/**
		 * Called once per boy from pop; shotDown is true when the pop comes from die.
		 */
		void popped(DeadBoyEntity boy, Vec3 at, boolean shotDown);
	}
}
