/*
 * Drives a boss mob whose look, size and animation are pushed to clients through synced entity
 * data: the hollow form, body tint, energy colour, the current clip with its end tick and sequence
 * number, and a hide deadline. On the server, setup creates a BossRunner that is ticked each AI
 * step and steers the body back through the BossBody methods (playClip, approach, circle, stand
 * and the rest). On the client, the GeckoLib controller reads the synced clip fields to choose
 * between a one-shot clip and a form-specific idle, walk or run loop. Until setup runs there is no
 * runner, so damage, knockback and the combat callbacks behave as for a plain mob.
 */
package net.mcreator.bleachcraft.story.boss;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.util.GeckoLibUtil;

import net.mcreator.bleachcraft.entity.hollow.combat.TacticalCombatant;
import net.mcreator.bleachcraft.hollowform.HollowForm;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * Common client-renderable body for the inner-hollow bosses, synced by {@link HollowForm}. Runs the shared
 * {@link BossRunner}; the clip names come from {@link #form()}. Not persisted and won't despawn while far away.
 *
 * <p>Lethal absorption is built in: when a hit would bring the body to 0 HP, it is hurt down to 1 HP instead and
 * {@link BossRunner#absorbLethal} decides what happens next.
 */
public class InnerHollowBeastEntity extends PathfinderMob implements GeoEntity, BossBody, TacticalCombatant {
    /**
     * Holds the HollowForm ordinal; form() turns it back into an enum value.
     */
    private static final EntityDataAccessor<Integer> FORM = SynchedEntityData.defineId(InnerHollowBeastEntity.class,
            EntityDataSerializers.INT);
    /**
     * Name of the clip now playing; the empty string means none.
     */
    private static final EntityDataAccessor<String> CLIP = SynchedEntityData.defineId(InnerHollowBeastEntity.class,
            EntityDataSerializers.STRING);
    /**
     * Raised by one on every playClip, so the client can tell a replay of the same clip name from
     * one that is still running.
     */
    private static final EntityDataAccessor<Integer> CLIP_SEQUENCE = SynchedEntityData.defineId(
            InnerHollowBeastEntity.class, EntityDataSerializers.INT);
    /**
     * Game tick at which the current clip stops counting as active.
     */
    private static final EntityDataAccessor<Long> CLIP_END = SynchedEntityData.defineId(InnerHollowBeastEntity.class,
            EntityDataSerializers.LONG);
    /**
     * Game tick until which hidden() reports true.
     */
    private static final EntityDataAccessor<Long> HIDDEN_UNTIL = SynchedEntityData.defineId(
            InnerHollowBeastEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Integer> TINT = SynchedEntityData.defineId(InnerHollowBeastEntity.class,
            EntityDataSerializers.INT);
    /**
     * Energy colour as 24-bit RGB.
     */
    private static final EntityDataAccessor<Integer> REIATSU = SynchedEntityData.defineId(InnerHollowBeastEntity.class,
            EntityDataSerializers.INT);

    /** Render + hitbox scale over the raw form. */
    public static final float BOSS_SCALE = 1.25F;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Null until setup; every method that uses it checks for null first.
     */
    @Nullable private BossRunner runner;
    /**
     * Last CLIP_SEQUENCE value the animation controller acted on. Starting at -1 makes the first
     * clip seen always reset the controller.
     */
    private int clientSequence = -1;

    public InnerHollowBeastEntity(EntityType<? extends InnerHollowBeastEntity> type, Level level) {
        super(type, level);
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 200.0D)
                .add(Attributes.ATTACK_DAMAGE, 4.0D).add(Attributes.MOVEMENT_SPEED, 0.32D)
                .add(Attributes.FOLLOW_RANGE, 64.0D).add(Attributes.KNOCKBACK_RESISTANCE, 0.6D)
                .add(Attributes.STEP_HEIGHT, 1.5D).add(Attributes.ARMOR, 0.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {
        super.defineSynchedData(data);
        // These defaults apply until setup overwrites FORM and TINT.
        data.define(FORM, HollowForm.ADJUCHAS_DEFAULT.ordinal());
        data.define(CLIP, "");
        data.define(CLIP_SEQUENCE, 0);
        data.define(CLIP_END, 0L);
        data.define(HIDDEN_UNTIL, 0L);
        data.define(TINT, 0x4D4757);
        data.define(REIATSU, 0xC41A2E);
    }

    /** Configures the body and drives it with a {@link BossRunner}; call once after spawn. */
    public void setup(HollowForm form, int tint, BossData.Stage stage, BossRunner.Listener listener) {
        getEntityData().set(FORM, form.ordinal());
        getEntityData().set(TINT, tint);
        // The hitbox depends on FORM, so it is recomputed right after the form changes.
        refreshDimensions();
        // Calling setup again replaces any earlier runner with a fresh one.
        this.runner = new BossRunner(this, stage, listener);
    }

    public HollowForm form() {
        HollowForm form = HollowForm.byOrdinal(getEntityData().get(FORM));
        // Falls back to ADJUCHAS_DEFAULT when byOrdinal yields null for the stored ordinal.
        return form == null ? HollowForm.ADJUCHAS_DEFAULT : form;
    }

    /** Recolours the body's energy effects (only the low 24 RGB bits are kept). */
    public void reiatsu(int rgb) {
        // For example, 0xFF123456 is stored as 0x123456.
        getEntityData().set(REIATSU, rgb & 0xFFFFFF);
    }

    public int reiatsuRgb() {
        return getEntityData().get(REIATSU);
    }

    public int tint() {
        return getEntityData().get(TINT);
    }

    @Nullable public BossRunner runner() {
        return runner;
    }

    public boolean hidden(long gameTime) {
        // For example, hide(20) at tick 100 stores 120, so ticks 100 through 119 count as hidden.
        return gameTime < getEntityData().get(HIDDEN_UNTIL);
    }

    public float renderScale() {
        return form().renderScale * BOSS_SCALE;
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        HollowForm form = form();
        // Non-VASTO forms get an extra 15% on top of the boss scale.
        float s = BOSS_SCALE * (form.name().startsWith("VASTO") ? 1.0F : 1.15F);
        // Worked sizes: a VASTO form gives s = 1.25, so the box is 1.125 wide and 2.75 tall. Any
        // other form gives s = 1.4375, so the box is 1.29375 wide and 3.1625 tall, or 2.0125 tall
        // for ADJUCHAS_PANTHER.
        return EntityDimensions.scalable(0.9F * s, (form == HollowForm.ADJUCHAS_PANTHER ? 1.4F : 2.2F) * s);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (FORM.equals(key)) {
            // Clients get FORM through this callback, so their hitbox follows the server's.
            refreshDimensions();
        }
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // The runner only advances while the body is alive, and only from the server AI step.
        if (runner != null && isAlive()) {
            runner.tick(level, level.getGameTime());
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        BossRunner r = this.runner;
        // Damage that bypasses invulnerability always goes straight through, so the boss stays dismissable.
        if (r != null && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            // Once the runner reports defeat, every hit without the bypass tag is refused and
            // false is returned.
            if (r.defeated()) {
                return false;
            }
            // A lethal blow: leave the body at 1 HP instead, then let the runner decide what happens.
            if (amount >= getHealth() - 0.5F) {
                // Math.max keeps the amount from going negative when health is already below 1.
                boolean hurt = super.hurtServer(level, source, Math.max(0.0F, getHealth() - 1.0F));
                // The runner is told even when the reduced hit did not land.
                r.absorbLethal(level, level.getGameTime());
                return hurt;
            }
        }
        // Reached for non-lethal hits, for damage that bypasses invulnerability, and whenever no
        // runner exists.
        return super.hurtServer(level, source, amount);
    }

    /** Tells the runner that one of our attacks was parried or guarded. */
    @Override
    public void onAttackDefended(boolean parried) {
        if (runner != null) runner.onAttackDefended(parried, level().getGameTime());
    }

    /** Breaks off the runner's current move. */
    @Override
    public void yieldToBreakout() {
        if (runner != null) runner.breakMove();
    }

    /** No knockback while the runner is armoured. */
    @Override
    public void knockback(double strength, double x, double z, DamageSource source, float damage,
            boolean successfulHit) {
        // With no runner, knockback always applies.
        if (runner == null || !runner.armoured()) {
            super.knockback(strength, x, z, source, damage, successfulHit);
        }
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distanceSquared) {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // Adds nothing of its own, so runner and clip state are never read from a save.
        super.readAdditionalSaveData(input);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
    }

    // BossBody.
    @Override
    public Mob mob() {
        return this;
    }

    @Override
    public void playClip(String clip, int ticks) {
        // A null clip is stored as the empty string, which animate treats as no clip.
        getEntityData().set(CLIP, clip == null ? "" : clip);
        // Each clip lasts at least one tick: playClip at tick 500 with 0 ticks sets the end to
        // 501.
        getEntityData().set(CLIP_END, level().getGameTime() + Math.max(1, ticks));
        // Bumping the counter makes the client restart the clip even when its name has not
        // changed.
        getEntityData().set(CLIP_SEQUENCE, getEntityData().get(CLIP_SEQUENCE) + 1);
    }

    @Override
    public void stopClip() {
        // Only the end tick moves to now, which fails animate's now < end test, so the body falls
        // back to its loop. The clip name stays set.
        getEntityData().set(CLIP_END, level().getGameTime());
    }

    @Override
    public void hide(int ticks) {
        // There is no clamp, so zero or negative ticks leave the body visible.
        getEntityData().set(HIDDEN_UNTIL, level().getGameTime() + ticks);
    }

    @Override
    public void staggerClip(int ticks) {
        // The stagger uses the form's guard-parry clip.
        String parried = "guard_parry";
        playClip(parried, ticks);
    }

    @Override
    public void approach(LivingEntity target, boolean sprint) {
        getLookControl().setLookAt(target);
        // Asks for a new path only when the current one is finished or on every fifth game tick,
        // instead of each call.
        if (getNavigation().isDone() || level().getGameTime() % 5 == 0) {
            getNavigation().moveTo(target, sprint ? 1.5D : 1.15D);
        }
    }

    @Override
    public void circle(LivingEntity target, int dir, double dist) {
        getNavigation().stop();
        getLookControl().setLookAt(target);
        double dx = target.getX() - getX(), dz = target.getZ() - getZ();
        double d = Math.sqrt(dx * dx + dz * dz);
        // atan2(-dx, dz) turns the offset into a yaw that faces the target.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        setYRot(yaw);
        this.yBodyRot = yaw;
        // Keeps the body inside a band around dist. With dist 6, it backs off below 5, closes in
        // above 8.5, and holds range in between.
        float forward = d < dist - 1.0 ? -0.5F : (d > dist + 2.5 ? 0.5F : 0.0F);
        // Strafes sideways at 0.45 scaled by dir, so the sign of dir picks the side it circles
        // toward.
        getMoveControl().strafe(forward, 0.45F * dir);
    }

    @Override
    public void stand() {
        getNavigation().stop();
        // Also puts the move control into its waiting state, so no queued move resumes.
        getMoveControl().setWait();
        // Drop all horizontal velocity so the body stays put.
        setDeltaMovement(0.0D, getDeltaMovement().y, 0.0D);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller drives every clip, with a 3-tick blend between animations.
        controllers.add(new AnimationController<>("inner_hollow", 3, this::animate));
    }

    private PlayState animate(AnimationTest<InnerHollowBeastEntity> test) {
        HollowForm form = form();
        long now = level().getGameTime();
        String clip = getEntityData().get(CLIP);
        int sequence = getEntityData().get(CLIP_SEQUENCE);
        // A clip counts as active only while its name is non-empty and the game tick is before
        // CLIP_END.
        if (!clip.isEmpty() && now < getEntityData().get(CLIP_END)) {
            if (sequence != clientSequence) {
                clientSequence = sequence;
                // A new sequence number restarts the controller, so the clip plays from its first
                // frame.
                test.controller().reset();
            }
            // Hold the clip's final pose until the authoritative clip end.
            test.setAnimation(RawAnimation.begin().thenPlayAndHold(name(form, clip)));
            return PlayState.CONTINUE;
        }

        boolean moving = test.isMoving();
        String loop = moving
                ? (form.runClip != null && getDeltaMovement().horizontalDistanceSqr() > 0.04D ? form.runClip
                        : form.walkClip)
                : form.idleClip;
        test.setAnimation(RawAnimation.begin().thenLoop(name(form, loop)));
        return PlayState.CONTINUE;
    }

    static String name(HollowForm form, String clip) {
        // Names that already start with "animation." pass through unchanged, as does any name when
        // the form has no prefix. Otherwise the prefix goes in front, so the prefix "beast_" with
        // clip "walk" gives "beast_walk".
        return (clip.startsWith("animation.") || form.clipPrefix.isEmpty()) ? clip : form.clipPrefix + clip;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
