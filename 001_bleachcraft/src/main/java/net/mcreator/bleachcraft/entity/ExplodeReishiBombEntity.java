package net.mcreator.bleachcraft.entity;

import java.util.List;
import java.util.UUID;

import net.mcreator.bleachcraft.ability.explode.ExplodeBombs;
import net.mcreator.bleachcraft.ability.explode.ExplodeKitMath;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A reishi bomb projectile. The server owns the hit, the AoE and the damage; the renderer only
 * draws the bomb.
 *
 * <p>Lifecycle. {@link #kick} spawns it on the kicking foot's world transform; for a few ticks it
 * is glued to that foot, tracing the kick arc, then it releases and flies. {@link #thrown} spawns
 * it already flying, lets it travel straight for a few arming ticks, then homes gently onto its
 * target. Both use the same sim: constant speed, soft homing, block raycast, entity sweep.
 * Blast radius and damage are per-source values on this class.
 *
 * <p>State changes run server-side and are synced through {@link SynchedEntityData}. The bomb is
 * never saved; removal is its expiry.
 */
public class ExplodeReishiBombEntity extends Entity {
    public static final int SOURCE_KICK = 0;
    public static final int SOURCE_BOMBING_RUN = 1;
    public static final double MAX_TRAVEL = 32.0;

    private static final EntityDataAccessor<Integer> SOURCE =
            SynchedEntityData.defineId(ExplodeReishiBombEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> OWNER =
            SynchedEntityData.defineId(ExplodeReishiBombEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> FLYING =
            SynchedEntityData.defineId(ExplodeReishiBombEntity.class, EntityDataSerializers.BOOLEAN);

    private UUID ownerId;
    private UUID targetId;
    private Vec3 start = Vec3.ZERO;
    private Vec3 motion = Vec3.ZERO;
    private Vec3 look = new Vec3(0.0, 0.0, 1.0);
    /** Flight speed, blocks/tick. */
    private double speed;
    /** Homing strength 0-1 toward the target; 0 = flies straight. */
    private double homing;
    /** Flight ticks before it bursts in the air. */
    private int life;
    /** Ticks still glued to the kicking foot (kick mode only). */
    private int attach;
    /**
     * Divisor for foot-arc progress; kept at least 1 so the division in step never divides by
     * zero.
     */
    private int attachTotal = 1;
    /** Ticks after launch before the homing seek begins; the bomb flies straight along its look until then. */
    private int arm;
    /** AoE radius, blocks. */
    private double aoe;
    /** Damage to living targets. */
    private double damage;
    /** Height fraction of the aim point on the target (0 = feet, 1 = head). */
    private double aimHeight = 0.5;
    private ExplodeKitMath.Frame frame;
    private int bombAge;
    private boolean dead;

    public ExplodeReishiBombEntity(EntityType<? extends ExplodeReishiBombEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.blocksBuilding = false;
        this.setNoGravity(true);
    }

    /** Plant a bomb on the kicking foot, riding the foot's live transform. */
    public static ExplodeReishiBombEntity kick(ServerLevel level, LivingEntity owner,
            ExplodeKitMath.Frame frame,
            @Nullable LivingEntity target, double damage) {
        return kick(level, owner, frame, target, damage, null);
    }

    public static ExplodeReishiBombEntity kick(ServerLevel level, LivingEntity owner,
            ExplodeKitMath.Frame frame,
            @Nullable LivingEntity target, double damage, @Nullable Vec3 aim) {
        ExplodeReishiBombEntity bomb = BleachEntities.EXPLODE_REISHI_BOMB.get()
                .create(level, EntitySpawnReason.TRIGGERED);
        // May return null; callers must handle a failed spawn.
        if (bomb == null) {
            return null;
        }
        bomb.setup(owner, SOURCE_KICK, target,
                frame.world(ExplodeKitMath.kickFootAt(0.0)));
        bomb.frame = frame;
        bomb.start = frame.feet().add(0.0, 0.2, 0.0);
        bomb.look = frame.forward();
        if (target == null && aim != null) {
            // With no target, the kick's aim point turns the release direction, measured from the
            // last foot sample; an aim within 0.001 blocks of that point is ignored so normalize
            // never sees a zero vector.
            final Vec3 toAim = aim.subtract(frame.world(
                    ExplodeKitMath.kickFootAt(
                            ExplodeKitMath.KICK_FOOT.length - 1)));
            if (toAim.lengthSqr() > 1.0E-6) {
                bomb.look = toAim.normalize();
            }
        }
        bomb.speed = 2.05;
        bomb.homing = 0.2;
        bomb.life = 90;
        bomb.attach = 8;
        bomb.attachTotal = 8;
        bomb.aoe = 3.0;
        bomb.damage = damage;
        bomb.entityData.set(FLYING, false);
        level.addFreshEntity(bomb);
        return bomb;
    }

    /** Spawns a bomb already flying from {@code at} along {@code out}, homing gently onto the target. */
    public static ExplodeReishiBombEntity thrown(ServerLevel level, LivingEntity owner, Vec3 at, Vec3 out,
            @Nullable LivingEntity target) {
        ExplodeReishiBombEntity bomb = BleachEntities.EXPLODE_REISHI_BOMB.get()
                .create(level, EntitySpawnReason.TRIGGERED);
        if (bomb == null) {
            return null;
        }
        bomb.setup(owner, SOURCE_BOMBING_RUN, target, at);
        bomb.start = at;
        bomb.look = out.normalize();
        bomb.speed = 1.5;
        // Thrown bombs start with motion, so the zero-motion fallback in step never applies to
        // them.
        bomb.motion = bomb.look.scale(bomb.speed);
        bomb.homing = 0.45;
        bomb.life = 50;
        bomb.arm = 2;
        bomb.aoe = 2.5;
        bomb.damage = 6.0;
        bomb.aimHeight = 0.8;
        bomb.entityData.set(FLYING, true);
        level.addFreshEntity(bomb);
        return bomb;
    }

    private void setup(LivingEntity owner, int source, @Nullable LivingEntity target, Vec3 at) {
        this.ownerId = owner.getUUID();
        this.targetId = target == null ? null : target.getUUID();
        this.entityData.set(SOURCE, source);
        this.entityData.set(OWNER, owner.getId());
        this.setPos(at);
        this.xo = at.x;
        this.yo = at.y;
        this.zo = at.z;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(SOURCE, SOURCE_KICK);
        builder.define(OWNER, -1);
        builder.define(FLYING, false);
    }

    public int source() {
        return this.entityData.get(SOURCE);
    }

    /** Runtime id of the owner entity. */
    public int ownerEntityId() {
        return this.entityData.get(OWNER);
    }

    public boolean flying() {
        return this.entityData.get(FLYING);
    }

    public boolean ownedBy(Entity entity) {
        return entity != null && this.ownerId != null && this.ownerId.equals(entity.getUUID());
    }

    @Override
    public void tick() {
        // Previous position is taken before super.tick() so interpolation covers the whole step.
        this.xo = this.getX();
        this.yo = this.getY();
        this.zo = this.getZ();
        super.tick();
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        // Guards against a second explosion in the same tick after explode() has run.
        if (this.dead) {
            return;
        }
        LivingEntity owner = this.ownerId == null ? null
                : GintoServer.caster(level.getServer(), level, this.ownerId);
        // A kick bomb without its foot frame cannot trace the kick, so it is dropped without
        // exploding; frame is only set server-side at spawn.
        if (this.frame == null && this.source() == SOURCE_KICK) {
            this.discard();
            return;
        }
        this.step(level, owner);
    }

    private void step(ServerLevel level, @Nullable LivingEntity owner) {
        this.bombAge += 1;
        Vec3 pos = this.position();
        // Life counts every step, including ticks glued to the foot and arming ticks.
        if (this.bombAge > this.life) {
            this.explode(level, owner, pos, null);
            return;
        }
        // Distance is from the spawn point, not the path length.
        if (pos.distanceTo(this.start) > MAX_TRAVEL) {
            this.explode(level, owner, pos, null);
            return;
        }

        LivingEntity target = this.target(level);

        if (this.attach > 0) {
            // Glued to the kicking foot: trace the foot's arc along the kick curve.
            this.attach -= 1;
            // Progress runs 0 to 1 as attach counts down, mapped onto the foot curve's sample
            // index; with attachTotal 8, attach 4 gives 0.5 of the way, and attach 0 lands on the
            // last sample.
            Vec3 foot = this.frame.world(ExplodeKitMath.kickFootAt(
                    (1.0 - (double) this.attach / this.attachTotal)
                            * (ExplodeKitMath.KICK_FOOT.length - 1)));
            this.setPos(foot);
            if (this.attach == 0) {
                // The kick connects: the bomb sails off the foot toward the target.
                Vec3 aim = target != null ? target.position().add(0.0, target.getBbHeight() * 0.5, 0.0).subtract(foot)
                        : this.look;
                this.motion = (aim.lengthSqr() < 1.0E-9 ? this.look : aim.normalize()).scale(this.speed);
                this.entityData.set(FLYING, true);
                ExplodeBombs.launched(level, owner, foot);
            }
            return;
        }

        // Free flight: ensure there is motion, then home gently toward the target once armed.
        if (this.motion.lengthSqr() < 1.0E-9) {
            this.motion = this.look.scale(this.speed);
        }
        if (this.arm > 0) {
            // Arming: fly straight along the launch look, no homing and no collision checks yet.
            this.arm -= 1;
            this.setPos(pos.add(this.motion));
            return;
        }
        if (target != null) {
            Vec3 to = target.position().add(0.0, target.getBbHeight() * this.aimHeight, 0.0).subtract(pos);
            // Within 0.85 blocks of the aim point the bomb bursts on the target directly, before
            // any raycast.
            if (to.length() < 0.85) {
                this.explode(level, owner, pos, target);
                return;
            }
            Vec3 desired = to.normalize().scale(this.speed);
            // Linear blend of current and desired motion, then renormalised so speed stays
            // constant; homing 0.45 keeps 55% of the old heading each tick.
            Vec3 blended = this.motion.scale(1.0 - this.homing).add(desired.scale(this.homing));
            // If the two vectors cancel out, fall back to the desired heading instead of
            // normalizing zero.
            this.motion = (blended.lengthSqr() < 1.0E-9 ? desired : blended.normalize()).scale(this.speed);
        }
        Vec3 next = pos.add(this.motion);
        // Blocks are checked before entities, so a wall between the bomb and a target wins.
        BlockHitResult hit = level.clip(new ClipContext(pos, next, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        if (hit.getType() == HitResult.Type.BLOCK) {
            this.explode(level, owner, hit.getLocation(), null);
            return;
        }
        // Entity sweep only runs with a resolvable owner, since candidates are chosen relative to
        // the owner.
        if (owner != null) {
            List<LivingEntity> near =
                    ExplodeBombs.sweepCandidates(level, owner, pos, next);
            // Five samples along this tick's path (0, 1/4 ... 1) so a fast bomb (up to 2.05
            // blocks/tick) cannot skip over a thin target; the first hit sample becomes the burst
            // point.
            for (int k = 0; k <= 4; k++) {
                Vec3 p = pos.add(this.motion.scale(k / 4.0));
                for (LivingEntity candidate : near) {
                    if (ExplodeBombs.boxDistance(p, candidate)
                            <= 0.55 + candidate.getBbWidth() / 2.0F) {
                        this.explode(level, owner, p, candidate);
                        return;
                    }
                }
            }
        }
        this.setPos(next);
    }

    @Nullable
    private LivingEntity target(ServerLevel level) {
        if (this.targetId == null) {
            return null;
        }
        Entity e = level.getEntity(this.targetId);
        if (e instanceof LivingEntity living && living.isAlive() && !living.isRemoved()) {
            return living;
        }
        // A vanished or dead target is forgotten for good; the bomb then flies straight.
        this.targetId = null;
        return null;
    }

    private void explode(ServerLevel level, @Nullable LivingEntity owner, Vec3 at, @Nullable LivingEntity direct) {
        // Marked dead first so nothing re-enters explode before discard.
        this.dead = true;
        this.setPos(at);
        ExplodeBombs.explode(level, owner, this, at, direct,
                this.source(), this.aoe, this.damage);
        this.discard();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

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
        return distance < 160.0 * 160.0;
    }
}
