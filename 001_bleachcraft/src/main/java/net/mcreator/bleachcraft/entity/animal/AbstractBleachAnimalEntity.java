/*
 * Base for adult-only, non-breeding, loot-free GeckoLib animals whose stats, clips and sounds are
 * all chosen from an AnimalDefinition. On the server, doHurtTarget and other callers start a
 * one-shot action through AnimalAction, tick advances it, applies its hit on a delayed tick and,
 * when no action runs, picks a looping clip. Clip name, loop flag and a sequence counter are
 * synced to clients, where animate restarts the controller whenever the sequence changes. The
 * variant is picked lazily from habitat rules and saved along with the cooldowns, resting and dark
 * ticks, while a running action is dropped on load.
 */
package net.mcreator.bleachcraft.entity.animal;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.util.GeckoLibUtil;

import java.util.UUID;

import net.mcreator.bleachcraft.registry.BleachAnimals;
import net.mcreator.bleachcraft.world.fauna.AnimalHabitatRules;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

public abstract class AbstractBleachAnimalEntity extends Animal implements GeoEntity {

    private static final EntityDataAccessor<String> VARIANT = SynchedEntityData.defineId(AbstractBleachAnimalEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> CLIP = SynchedEntityData.defineId(AbstractBleachAnimalEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> LOOP = SynchedEntityData.defineId(AbstractBleachAnimalEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Bumped on each action start and on death; clients compare it with clientSequence, so the
     * same clip started twice in a row still replays from the beginning.
     */
    private static final EntityDataAccessor<Integer> SEQUENCE = SynchedEntityData.defineId(AbstractBleachAnimalEntity.class, EntityDataSerializers.INT);
    /**
     * Countdown set to 100 when a glowing squid is hurt and lowered by one per server tick.
     */
    private static final EntityDataAccessor<Integer> DARK_TICKS = SynchedEntityData.defineId(AbstractBleachAnimalEntity.class, EntityDataSerializers.INT);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final AnimalDefinition definition;
    protected final AnimalAction action = new AnimalAction();
    /**
     * Kept as a UUID and resolved again at hit time, so a target that has left the level resolves
     * to null instead of being struck.
     */
    @Nullable protected UUID actionTarget;
    protected boolean resting;
    protected int behaviorCooldown;
    protected int fleeTicks;
    protected int idleTicks;
    @Nullable protected LivingEntity threat;
    @Nullable protected ItemEntity forageTarget;
    private boolean actionLocksMovement;
    /**
     * True only for NATURAL or CHUNK_GENERATION spawns; it decides both persistence and
     * despawning.
     */
    private boolean natural;
    /**
     * Set by setVariant; while false, finalizeSpawn and tick pick a variant from habitat rules.
     */
    private boolean variantInitialized;
    /**
     * Counts down from 5 after the last tick with real motion, so brief stops do not flicker
     * between walk and idle clips.
     */
    private int movingTicks;
    /**
     * Starts at -1 so the first animate call always resets the controller.
     */
    private int clientSequence = -1;

    protected AbstractBleachAnimalEntity(EntityType<? extends AbstractBleachAnimalEntity> type,
                                         Level level, AnimalDefinition definition) {
        super((EntityType) type, level);
        this.definition = definition;
        // Replaces the empty default from defineSynchedData; getFirst throws if the definition
        // lists no variants.
        this.entityData.set(VARIANT, definition.variants().getFirst());
        this.xpReward = 0;
        this.setCanPickUpLoot(false);
        // Goals are installed here, after definition is assigned, so they can read it.
        AnimalGoals.install(this);
    }

    /** Goals are installed by AnimalGoals from the constructor instead. */
    protected void registerGoals() {
    }

    public final void goal(int priority, Goal goal) {
        this.goalSelector.addGoal(priority, goal);
    }

    public final void targetGoal(int priority, Goal goal) {
        this.targetSelector.addGoal(priority, goal);
    }

    public final AnimalDefinition definition() {
        return definition;
    }

    public final String variant() {
        return this.entityData.get(VARIANT);
    }

    public final boolean glowingVariant() {
        return definition == AnimalDefinition.SEA_SQUID && variant().equals("glowing");
    }

    public final int darkTicks() {
        return this.entityData.get(DARK_TICKS);
    }

    public final boolean hasAction() {
        return this.action.active();
    }

    public final boolean resting() {
        return resting;
    }

    public final boolean moving() {
        return movingTicks > 0;
    }

    public final void sound(String name, float volume) {
        // Pitch varies randomly between 0.95 and 1.05.
        this.playSound(BleachAnimals.sound(name), volume, 0.95F + this.random.nextFloat() * 0.1F);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {
        super.defineSynchedData(data);
        data.define(VARIANT, "");
        data.define(CLIP, "idle");
        data.define(LOOP, true);
        data.define(SEQUENCE, 0);
        data.define(DARK_TICKS, 0);
    }

    public final void setVariant(String name) {
        // A name the definition does not list, such as a stale saved value, falls back to the
        // first variant.
        var safe = definition.variants().contains(name) ? name : definition.variants().getFirst();
        this.entityData.set(VARIANT, safe);
        variantInitialized = true;
        if (definition == AnimalDefinition.BEAR) {
            // Bear stats depend on the variant: brown 65 health and 10 damage, black 55 and 8, any
            // other 75 and 12.
            double max = switch (safe) {
                case "brown" -> 65.0;
                case "black" -> 55.0;
                default -> 75.0;
            };
            double damage = switch (safe) {
                case "brown" -> 10.0;
                case "black" -> 8.0;
                default -> 12.0;
            };
            this.getAttribute(Attributes.MAX_HEALTH).setBaseValue(max);
            this.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(damage);
            // Only lowers current health to the new maximum, for example 70 down to 65 for brown;
            // finalizeSpawn refills it afterwards.
            this.setHealth(Math.min(this.getHealth(), (float) max));
        }
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData group) {
        var result = super.finalizeSpawn(level, difficulty, reason, group);
        natural = reason == EntitySpawnReason.NATURAL || reason == EntitySpawnReason.CHUNK_GENERATION;
        // Spawns from eggs, commands and other reasons are marked persistent and never despawn.
        if (!natural) this.setPersistenceRequired();
        if (!variantInitialized)
            setVariant(AnimalHabitatRules.chooseVariant(definition, level, this.blockPosition(), this.random));
        // Refills health after setVariant may have changed the maximum.
        this.setHealth(this.getMaxHealth());
        return result;
    }

    @Override protected boolean canBeABaby() { return false; }
    /**
     * Always stores age 0, so these animals stay adults.
     */
    @Override public void setAge(int age) { super.setAge(0); }
    @Override public boolean isFood(ItemStack food) { return false; }
    @Override public @Nullable AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) { return null; }
    /**
     * Only naturally spawned animals without a custom name may despawn.
     */
    @Override public boolean removeWhenFarAway(double distance) { return natural && !this.hasCustomName(); }

    /** These animals drop no loot. */
    @Override
    protected void dropFromLootTable(ServerLevel level, DamageSource source, boolean playerKill) {
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean playerKill) {
    }

    public static AttributeSupplier.Builder attributes(AnimalDefinition definition) {
        return Animal.createAnimalAttributes()
            .add(Attributes.MAX_HEALTH, definition.health())
            .add(Attributes.ATTACK_DAMAGE, definition.damage())
            .add(Attributes.MOVEMENT_SPEED, definition.speed())
            .add(Attributes.FOLLOW_RANGE, definition.range())
            .add(Attributes.FLYING_SPEED, 0.58)
            .add(Attributes.KNOCKBACK_RESISTANCE, definition.shark() || definition == AnimalDefinition.BEAR ? 0.2 : 0.0);
    }

    /** Melee attacks start an attack action; the damage is applied later on its hit tick. */
    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        if (!(target instanceof LivingEntity living)) return false;
        // Refuses while an action runs, while resting, or for definitions with no damage, so a
        // second attack cannot cut into a running one.
        if (action.active() || resting || definition.damage() <= 0.0) return false;

        // Per-definition attack clip and timing; startAnimation then adds the clip's lead-in. For
        // example, a bear's "attack" has lead 2, so it runs 32 ticks and hits at elapsed 18, and
        // an elk's non-looping "run" has lead 2, giving 18 ticks with a hit at 8.
        var clip = definition == AnimalDefinition.BEAR ? "attack"
            : definition == AnimalDefinition.ELK ? "run" : definition == AnimalDefinition.OWL ? "walk" : "bite";
        int duration = definition == AnimalDefinition.BEAR || definition.shark() ? 30
            : definition == AnimalDefinition.ELK ? 16 : 20;
        int hit = definition == AnimalDefinition.BEAR ? 16 : definition == AnimalDefinition.ELK ? 6 : 10;
        // No damage is dealt here; it comes later from applyActionHit, and a false result tells
        // the caller nothing hit.
        var started = startAction(clip, duration, false, living, hit);
        if (started && definition == AnimalDefinition.BEAR) this.sound("animal_bear_attack", 1.05F);
        if (started && definition == AnimalDefinition.OWL) this.sound("animal_owl_attack", 0.8F);
        return started;
    }

    public boolean startAction(String clip, int ticks, boolean lock, @Nullable LivingEntity target, int hitTick) {
        // Server only; it fails for a dead entity, when an action is already active, or when ticks
        // is below 1.
        if (level().isClientSide() || !this.isAlive() || !action.startAnimation(clip, ticks, hitTick))
            return false;
        actionTarget = target == null ? null : target.getUUID();
        actionLocksMovement = lock;
        // A locking action stops pathing now, and tick keeps it stopped each tick.
        if (lock) this.getNavigation().stop();
        this.entityData.set(SEQUENCE, this.entityData.get(SEQUENCE) + 1);
        // Action clips play once and hold their last frame instead of looping.
        setClip(clip, false);
        return true;
    }

    protected void setClip(String clip, boolean loop) {
        this.entityData.set(CLIP, clip);
        this.entityData.set(LOOP, loop);
    }

    @Nullable
    protected LivingEntity resolveActionTarget() {
        // Null on the client, for no stored target, or when the UUID no longer names a living
        // entity in this level.
        if (actionTarget == null || !(level() instanceof ServerLevel server)
            || !(server.getEntity(actionTarget) instanceof LivingEntity living)) return null;
        return living;
    }

    private void applyActionHit(ServerLevel server) {
        // A spray clip hands off to AnimalGoals.spray instead of a melee check.
        if (action.clip().equals("spray")) {
            AnimalGoals.spray(this, server);
            return;
        }
        var target = resolveActionTarget();
        // Reach is half of each width plus 1.2; two mobs 1.0 wide give 2.2, compared as 4.84
        // against the squared distance.
        double reach = this.getBbWidth() * 0.5 + (target == null ? 0.0 : target.getBbWidth() * 0.5) + 1.2;
        // Strikes only a hostile target that is still in reach and sight at hit time; aquatic
        // attackers also need it in water. The damage goes through super.doHurtTarget because this
        // class's override only starts actions.
        if (target != null && AnimalGoals.hostile(target) && this.distanceToSqr(target) <= reach * reach
                && hasLineOfSight(target) && (!definition.aquatic() || target.isInWater()))
            super.doHurtTarget(server, target);
    }

    @Override
    public void tick() {
        super.tick();
        // Clients stop after the vanilla tick; all behavior and synced state are driven from the
        // server.
        if (!(level() instanceof ServerLevel server) || !this.isAlive()) return;
        // Covers entities that reach their first tick without finalizeSpawn or a loaded save.
        if (!variantInitialized)
            setVariant(AnimalHabitatRules.chooseVariant(definition, server, this.blockPosition(), this.random));
        if (darkTicks() > 0) this.entityData.set(DARK_TICKS, darkTicks() - 1);
        if (behaviorCooldown > 0) behaviorCooldown--;
        if (fleeTicks > 0) fleeTicks--;
        // Land animals measure only horizontal speed, so falling does not count as moving.
        double speed = definition.movement() == AnimalDefinition.Movement.LAND
            ? this.getDeltaMovement().horizontalDistanceSqr() : this.getDeltaMovement().lengthSqr();
        // The squared-speed threshold 0.00025 is about 0.016 blocks per tick.
        movingTicks = speed > 0.00025 ? 5 : Math.max(0, movingTicks - 1);

        // Run the active action: hold still if it locks movement, apply its hit and finish it.
        if (action.active()) {
            if (actionLocksMovement) {
                this.getNavigation().stop();
                // Aquatic animals also lose vertical motion; land animals keep y so gravity still
                // applies.
                this.setDeltaMovement(0, definition.aquatic() ? 0 : this.getDeltaMovement().y, 0);
            }
            // tickHit advances elapsed, so it must run once per tick before finished is tested on
            // that same tick.
            if (action.tickHit()) applyActionHit(server);
            AnimalGoals.actionTick(this, server);
            if (action.finished()) {
                // Taken before clear, which empties the clip name.
                var completed = action.clip();
                action.clear();
                actionTarget = null;
                AnimalGoals.actionComplete(this, completed);
            }
        }

        // Looping clips are only chosen while no action is running.
        AnimalGoals.behaviorTick(this, server);
        // Elk and raccoons switch to "run" above a squared speed of 0.02, about 0.14 blocks per
        // tick; owls use "idle_land" on the ground or while resting, and koi never walk.
        if (!action.active()) {
            var clip = "idle";
            if (definition == AnimalDefinition.BEAR && !resting) clip = "idle_awake";
            if (definition == AnimalDefinition.OWL)
                clip = resting || onGround() ? "idle_land" : moving() ? "walk" : "idle";
            else if (moving() && definition != AnimalDefinition.SOUL_KOI)
                clip = definition == AnimalDefinition.RACCOON || definition == AnimalDefinition.ELK
                    ? (speed > 0.02 ? "run" : "walk") : "walk";
            setClip(clip, true);
        }
    }

    @Override
    public boolean hurtServer(ServerLevel server, DamageSource source, float damage) {
        boolean hurt = super.hurtServer(server, source, damage);
        if (hurt && this.isAlive()) {
            // A glowing squid stays dark for 100 ticks after each hurt.
            if (glowingVariant()) this.entityData.set(DARK_TICKS, 100);
            if (source.getEntity() instanceof LivingEntity living) {
                threat = living;
                // The attacker becomes the threat, and flight lasts 120 ticks.
                fleeTicks = 120;
            }
            AnimalGoals.onHurt(this, server);
        }
        return hurt;
    }

    @Override
    public void die(DamageSource source) {
        if (!level().isClientSide()) {
            // An elk dying faster than 0.18 blocks per tick horizontally uses "run_death".
            var clip = definition == AnimalDefinition.ELK && this.getDeltaMovement().horizontalDistanceSqr() > 0.0324
                ? "run_death" : "death";
            action.clear();
            // The bump makes clients restart into the death clip even if an action clip was
            // playing.
            this.entityData.set(SEQUENCE, this.entityData.get(SEQUENCE) + 1);
            setClip(clip, false);
        }
        super.die(source);
    }

    @Override
    protected void tickDeath() {
        deathTime++;
        // Replaces vanilla death timing: removal happens on the server once deathTime reaches the
        // definition's death ticks plus the 2-tick death lead-in.
        if (deathTime >= definition.deathTicks() + AnimalAction.transition("death", false)
                && !level().isClientSide()) remove(RemovalReason.KILLED);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The 5-tick transition is only a default; animate sets it again on every call.
        controllers.add(new AnimationController<>("animal", 5, this::animate));
    }

    private PlayState animate(AnimationTest<AbstractBleachAnimalEntity> state) {
        int sequence = this.entityData.get(SEQUENCE);
        if (clientSequence != sequence) {
            state.controller().reset();
            clientSequence = sequence;
        }
        var clip = this.entityData.get(CLIP);
        // Blending uses the same transition table that AnimalAction uses for server timing, so the
        // hit lines up with the played frames.
        state.controller().setTransitionTicks(AnimalAction.transition(clip, this.entityData.get(LOOP)));
        // Looping clips repeat, and action and death clips play once and hold.
        state.setAnimation(this.entityData.get(LOOP)
            ? RawAnimation.begin().thenLoop(clip) : RawAnimation.begin().thenPlayAndHold(clip));
        return PlayState.CONTINUE;
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        out.putString("Variant", variant());
        out.putBoolean("NaturalFauna", natural);
        out.putInt("BehaviorCooldown", behaviorCooldown);
        out.putInt("FleeTicks", fleeTicks);
        out.putBoolean("Resting", resting);
        out.putInt("DarkTicksRemaining", darkTicks());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        // setVariant marks the variant initialized and reapplies bear stats, clamping the loaded
        // health.
        setVariant(in.getStringOr("Variant", definition.variants().getFirst()));
        natural = in.getBooleanOr("NaturalFauna", false);
        // Negative saved counters are clamped to zero.
        behaviorCooldown = Math.max(0, in.getIntOr("BehaviorCooldown", 0));
        fleeTicks = Math.max(0, in.getIntOr("FleeTicks", 0));
        resting = in.getBooleanOr("Resting", false);
        this.entityData.set(DARK_TICKS, Math.max(0, in.getIntOr("DarkTicksRemaining", 0)));
        // Actions are not saved, so a loaded animal starts with no action and no target.
        action.clear();
        actionTarget = null;
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return switch (definition) {
            case OWL -> BleachAnimals.sound("animal_owl_ambient");
            // Resting bears make no ambient sound.
            case BEAR -> resting ? null : BleachAnimals.sound("animal_bear_ambient");
            case SEA_SQUID -> SoundEvents.SQUID_AMBIENT;
            case RACCOON -> BleachAnimals.sound("animal_raccoon_ambient");
            default -> null;
        };
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        // Aquatic definitions take precedence, so an aquatic bear would still use cod sounds.
        return definition.aquatic() ? SoundEvents.COD_HURT
            : definition == AnimalDefinition.BEAR ? SoundEvents.POLAR_BEAR_HURT : SoundEvents.FOX_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return definition == AnimalDefinition.BEAR ? BleachAnimals.sound("animal_bear_death")
            : definition.aquatic() ? SoundEvents.COD_DEATH : SoundEvents.FOX_DEATH;
    }
}
