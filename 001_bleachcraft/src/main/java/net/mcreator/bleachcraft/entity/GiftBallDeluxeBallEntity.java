/*
 * An entity with no physics or collision that cannot be hurt, stays on its owning player and plays
 * a fixed animation: its scale grows from 0 to 1, shrinks back to 0, and then the server discards
 * it. The static spawn method sets the owner, colour and intensity and resets the animation before
 * adding the entity to the level. On the server each tick moves it onto the owner, advances the
 * animation tick and sets the phase. Clients work out the tick from a synced start game time, and
 * each side keeps the last two scale samples for smoothed rendering.
 */
package net.mcreator.bleachcraft.entity;

import java.util.UUID;

import net.mcreator.bleachcraft.registry.BleachEntities;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public class GiftBallDeluxeBallEntity extends Entity {
    /**
     * Used whenever a colour is too dark, meaning every channel is below 16.
     */
    public static final int DEFAULT_BLOOM_COLOR = 0x44FF44;
    public static final int PHASE_EXPANDING = 0;
    public static final int PHASE_DEFLATING = 1;
    public static final int PHASE_DONE = 2;

    /**
     * All durations are in ticks: 60 to expand plus 10 to deflate gives a total of 70.
     */
    public static final int EXPAND_DURATION = 60;
    public static final int DEFLATE_DURATION = 10;
    public static final int TOTAL_DURATION = EXPAND_DURATION + DEFLATE_DURATION;
    public static final float MAX_RADIUS = 6.0F;

    private static final EntityDataAccessor<Integer> BLOOM_COLOR = SynchedEntityData.defineId(GiftBallDeluxeBallEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> BLOOM_INTENSITY = SynchedEntityData.defineId(GiftBallDeluxeBallEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<String> OWNER_UUID = SynchedEntityData.defineId(GiftBallDeluxeBallEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(GiftBallDeluxeBallEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ANIM_TICK = SynchedEntityData.defineId(GiftBallDeluxeBallEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> BALL_SCALE = SynchedEntityData.defineId(GiftBallDeluxeBallEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Game time at which animation tick 0 happened; -1 means it was never set, so readers fall
     * back to ANIM_TICK and BALL_SCALE.
     */
    private static final EntityDataAccessor<Long> ANIM_START = SynchedEntityData.defineId(GiftBallDeluxeBallEntity.class, EntityDataSerializers.LONG);

    /**
     * The scale sampled on the previous and current tick, kept on each side for interpolation in
     * getBallScaleInterpolated.
     */
    private float previousBallScale;
    private float clientBallScale;
    /**
     * The server's own tick counter, returned by getAnimTick on the server once ANIM_START is set.
     */
    private int serverAnimTick;

    public GiftBallDeluxeBallEntity(EntityType<? extends GiftBallDeluxeBallEntity> type, Level world) {
        super(type, world);
        this.noPhysics = true;
        this.blocksBuilding = false;
        this.setNoGravity(true);
    }

    /**
     * Returns null if the level or owner is null, or if the entity type cannot create an instance.
     */
    public static GiftBallDeluxeBallEntity spawn(ServerLevel level, ServerPlayer owner, int bloomColor) {
        if (level == null || owner == null)
            return null;
        GiftBallDeluxeBallEntity entity = BleachEntities.GIFT_BALL_DELUXE_BALL.get().create(level, EntitySpawnReason.TRIGGERED);
        if (entity == null)
            return null;
        entity.setOwnerUUID(owner.getUUID());
        entity.setBloomColor(bloomColor);
        entity.setBloomIntensity(1.5F);
        entity.setPhase(PHASE_EXPANDING);
        entity.setAnimTick(0);
        entity.setBallScale(0.0F);
        // The ball sits 0.9 blocks above the owner's feet, the same offset that tick() applies.
        Vec3 pos = owner.position().add(0.0, 0.9, 0.0);
        entity.setPos(pos);
        // Sets the old position to the spawn point so the first rendered frame does not
        // interpolate from the origin.
        entity.resetOldPosition(pos);
        level.addFreshEntity(entity);
        return entity;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(BLOOM_COLOR, DEFAULT_BLOOM_COLOR);
        builder.define(BLOOM_INTENSITY, 1.5F);
        builder.define(OWNER_UUID, "");
        builder.define(PHASE, PHASE_EXPANDING);
        builder.define(ANIM_TICK, 0);
        builder.define(BALL_SCALE, 0.0F);
        builder.define(ANIM_START, -1L);
    }

    /**
     * Colours pass through sanitizeColor, so 0xFF123456 is stored as 0x123456 and 0x0A0A0A becomes
     * 0x44FF44.
     */
    public void setBloomColor(int color) {
        this.entityData.set(BLOOM_COLOR, sanitizeColor(color));
    }

    public int getBloomColor() {
        return sanitizeColor(this.entityData.get(BLOOM_COLOR));
    }

    public void setBloomIntensity(float intensity) {
        this.entityData.set(BLOOM_INTENSITY, Math.max(0.0F, intensity));
    }

    public float getBloomIntensity() {
        return Math.max(0.0F, this.entityData.get(BLOOM_INTENSITY));
    }

    public void setOwnerUUID(UUID uuid) {
        // A null id is stored as an empty string, which getOwnerUUID turns back into null.
        this.entityData.set(OWNER_UUID, uuid == null ? "" : uuid.toString());
    }

    public UUID getOwnerUUID() {
        return parseUuid(this.entityData.get(OWNER_UUID));
    }

    public void setPhase(int phase) {
        this.entityData.set(PHASE, Mth.clamp(phase, PHASE_EXPANDING, PHASE_DONE));
    }

    public int getPhase() {
        return Mth.clamp(this.entityData.get(PHASE), PHASE_EXPANDING, PHASE_DONE);
    }

    /**
     * Negative ticks become 0. On the server the start time is set back by the tick, so tick 5 at
     * game time 1000 gives a start of 995, and a client reading at time 1000 gets 1000 - 995 = 5.
     */
    public void setAnimTick(int tick) {
        this.entityData.set(ANIM_TICK, Math.max(0, tick));
        this.serverAnimTick = Math.max(0, tick);
        if (!this.level().isClientSide())
            this.entityData.set(ANIM_START, this.level().getGameTime() - this.serverAnimTick);
    }

    // Once a start time is synced, clients derive the tick from the game clock instead of per-tick updates.
    public int getAnimTick() {
        long start = this.entityData.get(ANIM_START);
        if (start < 0L)
            return Math.max(0, this.entityData.get(ANIM_TICK));
        // The server returns its counter rather than the clock, so its tick advances only through
        // tick().
        if (!this.level().isClientSide())
            return this.serverAnimTick;
        // The clamps keep the result at 0 if the clock is behind the start, and stop the long from
        // overflowing the int cast.
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, this.level().getGameTime() - start));
    }

    public void setBallScale(float scale) {
        this.entityData.set(BALL_SCALE, Mth.clamp(scale, 0.0F, 1.0F));
    }

    public float getBallScale() {
        // Once a start time exists, the scale comes from the tick alone and the stored BALL_SCALE
        // is ignored.
        if (this.entityData.get(ANIM_START) >= 0L)
            return scaleAt(this.getAnimTick());
        return Mth.clamp(this.entityData.get(BALL_SCALE), 0.0F, 1.0F);
    }

    /**
     * For example, tick 30 gives 30/60 = 0.5, tick 65 gives 1 - 5/10 = 0.5, and tick 70 or later
     * gives 0.
     */
    private static float scaleAt(int tick) {
        if (tick < EXPAND_DURATION)
            return Mth.clamp(tick / (float) EXPAND_DURATION, 0.0F, 1.0F);
        if (tick < TOTAL_DURATION)
            return Math.max(0.0F, 1.0F - (tick - EXPAND_DURATION) / (float) DEFLATE_DURATION);
        return 0.0F;
    }

    public float getBallScaleInterpolated(float partialTicks) {
        return Mth.lerp(Mth.clamp(partialTicks, 0.0F, 1.0F), this.previousBallScale, this.clientBallScale);
    }

    @Override
    public void tick() {
        this.noPhysics = true;
        this.setNoGravity(true);
        // Sampled on both sides before super.tick(), so each tick shifts the current sample into
        // the previous one.
        this.previousBallScale = this.clientBallScale;
        this.clientBallScale = this.getBallScale();

        super.tick();
        // The flags are set again after super.tick(), and motion and fall distance are zeroed, so
        // the entity stays where this tick puts it.
        this.noPhysics = true;
        this.setNoGravity(true);
        this.setDeltaMovement(Vec3.ZERO);
        this.fallDistance = 0.0;

        if (this.level() instanceof ServerLevel serverLevel) {
            ServerPlayer owner = this.getOwner(serverLevel);
            // Removes the ball as soon as the owner is offline, dead or in another level.
            if (owner == null || !owner.isAlive() || owner.level() != serverLevel) {
                this.discard();
                return;
            }

            Vec3 target = owner.position().add(0.0, 0.9, 0.0);
            this.setPos(target);
            // On the first tick the old position is also set, so rendering does not sweep from the
            // spawn point.
            if (this.tickCount <= 1)
                this.resetOldPosition(target);

            // ANIM_START is not touched here, so clients keep counting from the clock. For
            // example, nextTick 59 is still expanding, 60 to 69 are deflating, and 70 marks the
            // ball done and discards it.
            int nextTick = this.getAnimTick() + 1;
            this.serverAnimTick = nextTick;
            if (nextTick < EXPAND_DURATION) {
                this.setPhase(PHASE_EXPANDING);
            } else if (nextTick < TOTAL_DURATION) {
                this.setPhase(PHASE_DEFLATING);
            } else {
                this.setPhase(PHASE_DONE);
                this.setBallScale(0.0F);
                this.discard();
            }
        }
    }

    private ServerPlayer getOwner(ServerLevel level) {
        UUID ownerId = this.getOwnerUUID();
        // The player list returns null when no online player has this id, and tick() treats that
        // as a lost owner.
        return ownerId == null ? null : level.getServer().getPlayerList().getPlayer(ownerId);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Damage is never applied.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // Missing keys fall back to the same defaults used in defineSynchedData.
        this.entityData.set(BLOOM_COLOR, sanitizeColor(input.getIntOr("BloomColor", DEFAULT_BLOOM_COLOR)));
        this.entityData.set(BLOOM_INTENSITY, input.getFloatOr("BloomIntensity", 1.5F));
        this.entityData.set(OWNER_UUID, input.getStringOr("OwnerUUID", ""));
        this.entityData.set(PHASE, Mth.clamp(input.getIntOr("Phase", PHASE_EXPANDING), PHASE_EXPANDING, PHASE_DONE));
        // Going through setAnimTick sets the start time against the current game time on the
        // server, so the animation carries on from the saved tick.
        this.setAnimTick(Math.max(0, input.getIntOr("AnimTick", 0)));
        this.entityData.set(BALL_SCALE, Mth.clamp(input.getFloatOr("BallScale", 0.0F), 0.0F, 1.0F));
        // Both samples are set to the same value so there is no interpolation jump after loading.
        this.clientBallScale = this.getBallScale();
        this.previousBallScale = this.clientBallScale;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putInt("BloomColor", this.getBloomColor());
        output.putFloat("BloomIntensity", this.getBloomIntensity());
        // The owner string is written as stored, so an empty or malformed value loads back the
        // same way.
        output.putString("OwnerUUID", this.entityData.get(OWNER_UUID));
        output.putInt("Phase", this.getPhase());
        output.putInt("AnimTick", this.getAnimTick());
        output.putFloat("BallScale", this.getBallScale());
    }

    public boolean isPickable() {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith(Entity entity) {
        return false;
    }

    public boolean isInvulnerable() {
        return true;
    }

    @Override
    public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The value passed in is a squared distance, so this renders within 128 blocks.
        return distance < 128.0 * 128.0;
    }

    /**
     * Sets both sets of previous-position fields so every interpolation path starts from the given
     * point.
     */
    private void resetOldPosition(Vec3 position) {
        this.xo = position.x;
        this.yo = position.y;
        this.zo = position.z;
        this.xOld = position.x;
        this.yOld = position.y;
        this.zOld = position.z;
    }

    /**
     * Returns null for null, blank or malformed text instead of throwing.
     */
    private static UUID parseUuid(String value) {
        if (value == null || value.isBlank())
            return null;
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * The alpha byte is dropped, and a colour with every channel below 16 falls back to the
     * default.
     */
    private static int sanitizeColor(int color) {
        int rgb = color & 0xFFFFFF;
        int red = (rgb >> 16) & 0xFF;
        int green = (rgb >> 8) & 0xFF;
        int blue = rgb & 0xFF;
        return red < 16 && green < 16 && blue < 16 ? DEFAULT_BLOOM_COLOR : rgb;
    }
}
