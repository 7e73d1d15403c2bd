/*
 * Flies a blade along a fixed arc computed from the game clock instead of from velocity or
 * physics. launch writes the endpoints, start time, flight length, heading and arc height into
 * synced data, so pivot, spin and progress give the same answer for any given time. On the server,
 * each tick discards the blade if its owner is missing or removed, moves it to the current arc
 * point, and plays a single landing effect once progress reaches 1. It is never saved, damaged,
 * picked, pushed or collided with.
 */
package net.mcreator.bleachcraft.entity.yume;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * A thrown blade flying on an arc. Its position is computed from the synced
 * endpoints, flight time, arc height, heading and the game clock.
 */
public class YumeBladeEntity extends Entity {
    /** Height of the blade's pivot above the ground it lands on. */
    public static final double REST_PIVOT_HEIGHT = 0.45D;
    /**
     * The spin angle goes from 90 to 888 degrees over the flight, a total turn of 798 degrees.
     */
    public static final float SPIN_START = 90F;
    public static final float SPIN_END = 888F;

    /**
     * These six values hold the whole flight, so any side that has them can compute the arc from
     * the clock.
     */
    private static final EntityDataAccessor<Vector3fc> FROM = SynchedEntityData.defineId(YumeBladeEntity.class,
            EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3fc> TO = SynchedEntityData.defineId(YumeBladeEntity.class,
            EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Long> LAUNCH = SynchedEntityData.defineId(YumeBladeEntity.class,
            EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Integer> FLIGHT = SynchedEntityData.defineId(YumeBladeEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> HEADING = SynchedEntityData.defineId(YumeBladeEntity.class,
            EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> ARC = SynchedEntityData.defineId(YumeBladeEntity.class,
            EntityDataSerializers.FLOAT);

    /**
     * A value of -1 means no owner has been set, and tick discards the blade in that case.
     */
    private int ownerId = -1;
    /**
     * Server-side latch that lets the landing particles and sound happen only once.
     */
    private boolean landed;

    public YumeBladeEntity(EntityType<? extends YumeBladeEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.blocksBuilding = false;
        this.setNoGravity(true);
    }

    void launch(YumeEntity owner, Vec3 from, Vec3 ground, int flightTicks, double arcHeight) {
        this.ownerId = owner.getId();
        // The target is lifted by REST_PIVOT_HEIGHT so the pivot comes to rest above the ground
        // point.
        Vec3 to = ground.add(0D, REST_PIVOT_HEIGHT, 0D);
        this.entityData.set(FROM, new Vector3f((float) from.x, (float) from.y, (float) from.z));
        this.entityData.set(TO, new Vector3f((float) to.x, (float) to.y, (float) to.z));
        this.entityData.set(LAUNCH, level().getGameTime());
        // A minimum of 1 keeps progress from dividing by zero.
        this.entityData.set(FLIGHT, Math.max(1, flightTicks));
        // Example: a target due +x gives atan2(0, 1) = 0 degrees, so the heading is -90.
        this.entityData.set(HEADING, (float) (Mth.atan2(to.z - from.z, to.x - from.x) * Mth.RAD_TO_DEG) - 90F);
        // Half of any drop is added to the arc. For example, arcHeight 1 and a start 3 blocks
        // above the target give 2.5. Landing higher than the start adds nothing.
        this.entityData.set(ARC, (float) (arcHeight + Math.max(0D, from.y - to.y) * 0.5D));
        setPos(from.x, from.y, from.z);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(FROM, new Vector3f());
        builder.define(TO, new Vector3f());
        builder.define(LAUNCH, 0L);
        builder.define(FLIGHT, 1);
        builder.define(HEADING, 0F);
        builder.define(ARC, 0F);
    }

    /** Flight progress in [0, 1] at the given game time. */
    public double progress(double gameTime) {
        // Example: launched at 100 with flight 20, time 110 gives 0.5. Earlier times clamp to 0
        // and later ones to 1.
        return Mth.clamp((gameTime - this.entityData.get(LAUNCH)) / (double) this.entityData.get(FLIGHT), 0D, 1D);
    }

    public Vec3 pivot(double gameTime) {
        double t = progress(gameTime);
        Vector3fc from = this.entityData.get(FROM);
        Vector3fc to = this.entityData.get(TO);
        // This parabola is 0 at both ends and peaks at ARC when t = 0.5. For example, ARC 2 and t
        // 0.25 give 4·2·0.25·0.75 = 1.5.
        double lift = 4D * this.entityData.get(ARC) * t * (1D - t);
        return new Vec3(Mth.lerp(t, from.x(), to.x()), Mth.lerp(t, from.y(), to.y()) + lift, Mth.lerp(t, from.z(), to.z()));
    }

    public float spin(double gameTime) {
        return (float) Mth.lerp(progress(gameTime), SPIN_START, SPIN_END);
    }

    public float heading() {
        return this.entityData.get(HEADING);
    }

    @Override
    public void tick() {
        super.tick();
        // Clears any velocity, because the position is set directly from pivot.
        setDeltaMovement(Vec3.ZERO);
        // The owner check, movement and landing effects below run only on a ServerLevel.
        if (!(level() instanceof ServerLevel server)) {
            return;
        }
        Entity owner = this.ownerId < 0 ? null : server.getEntity(this.ownerId);
        if (!(owner instanceof YumeEntity) || owner.isRemoved()) {
            discard();
            return;
        }
        long now = server.getGameTime();
        Vec3 at = pivot(now);
        setPos(at.x, at.y, at.z);
        if (!this.landed && progress(now) >= 1D) {
            this.landed = true;
            // Probes 0.2 below the ground height that the pivot rests above, so particles use the
            // block that was landed on.
            BlockPos below = BlockPos.containing(at.x, at.y - REST_PIVOT_HEIGHT - 0.2D, at.z);
            BlockState ground = server.getBlockState(below);
            if (!ground.isAir()) {
                server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground), at.x, at.y - REST_PIVOT_HEIGHT + 0.05D, at.z,
                        14, 0.18D, 0.04D, 0.18D, 0.08D);
            }
            server.playSound(null, at.x, at.y, at.z, SoundEvents.TRIDENT_HIT_GROUND, SoundSource.HOSTILE, 0.9F, 0.8F);
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    /**
     * The blade is never written to disk, which matches the empty save methods and an owner id
     * that only means something while the game runs.
     */
    @Override
    public boolean shouldBeSaved() {
        return false;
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
}
