// Stand-in for the host (net.minecraft.world.entity): the members the mods call; not the real library.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.serialization.Codec;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

/** An entity with health, attributes, effects, equipment and hands. Damage goes through the loader's events. */
public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorption;
    private DamageSource lastDamageSource;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    private ItemStack useItem = ItemStack.EMPTY;
    private int useItemRemaining;
    private boolean fallFlying;
    private float speed;
    protected boolean dead;
    protected float lastHurt;
    protected boolean jumping;
    protected int attackStrengthTicker;

    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    public boolean swinging;
    public int swingTime;
    public float xxa;
    public float yya;
    public float zza;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.health = getMaxHealth();
    }

    /** The attributes every living entity has. */
    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED).add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.MAX_ABSORPTION).add(Attributes.STEP_HEIGHT).add(Attributes.SCALE).add(Attributes.GRAVITY)
                .add(Attributes.SAFE_FALL_DISTANCE).add(Attributes.FALL_DAMAGE_MULTIPLIER)
                .add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE);
    }

    @Override public LivingEntity asLivingEntity() { return this; }

    // ---- attributes ----
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }
    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }
    public double getAttributeBaseValue(Holder<Attribute> attribute) { return attributes.getBaseValue(attribute); }
    public float getScale() { return (float) getAttributeValue(Attributes.SCALE); }
    @Override public float maxUpStep() { return (float) getAttributeValue(Attributes.STEP_HEIGHT); }
    public float getSpeed() { return speed; }
    public void setSpeed(float speed) { this.speed = speed; }
    public void setJumping(boolean jumping) { this.jumping = jumping; }

    @Override
    public EntityDimensions getDimensions(Pose pose) { return getDefaultDimensions(pose).scale(getScale()); }
    public EntityDimensions getDefaultDimensions(Pose pose) { return getType().getDimensions(); }

    // ---- health ----
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(health, getMaxHealth())); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    /** Heals by the amount the loader's heal event leaves, unless a listener cancels it. */
    public void heal(float amount) {
        LivingHealEvent event = NeoForge.EVENT_BUS.post(new LivingHealEvent(this, amount));
        if (event.isCanceled() || event.getAmount() <= 0.0F) return;
        if (getHealth() > 0.0F) setHealth(getHealth() + event.getAmount());
    }
    public boolean isDeadOrDying() { return getHealth() <= 0.0F; }
    @Override public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }
    public float getAbsorptionAmount() { return absorption; }
    public void setAbsorptionAmount(float amount) { this.absorption = Math.max(0.0F, amount); }

    // ---- damage ----
    public DamageSource getLastDamageSource() { return lastDamageSource; }
    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }
    public void setLastHurtByMob(LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = tickCount;
    }
    public LivingEntity getLastHurtMob() { return lastHurtMob; }
    public int getLastHurtMobTimestamp() { return lastHurtMobTimestamp; }
    public void setLastHurtMob(Entity entity) {
        if (entity instanceof LivingEntity living) this.lastHurtMob = living;
        this.lastHurtMobTimestamp = tickCount;
    }
    /**
     * Only the last mob that hurt it gets the credit here; the game gives it first to a player who
     * hurt it recently.
     */
    public LivingEntity getKillCredit() { return lastHurtByMob; }

    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) { return isInvulnerableToBase(source); }

    /**
     * A hit: the loader's incoming-damage event may change or cancel it; within the invulnerable ticks after a hit
     * only the part above the last hit counts. Death follows when health reaches zero.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source) || isDeadOrDying()) return false;
        LivingIncomingDamageEvent incoming = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (incoming.isCanceled()) return false;
        amount = incoming.getAmount();
        if (amount <= 0.0F) return false;
        if (invulnerableTime > 10 && !source.is(DamageTypeTags.BYPASSES_COOLDOWN)) {
            if (amount <= lastHurt) return false;
            actuallyHurt(level, source, amount - lastHurt);
            lastHurt = amount;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            actuallyHurt(level, source, amount);
            hurtDuration = 10;
            hurtTime = hurtDuration;
        }
        lastDamageSource = source;
        if (source.getEntity() instanceof LivingEntity attacker) {
            setLastHurtByMob(attacker);
            attacker.setLastHurtMob(this);
        }
        // A hit here brings no knockback, sound or shield check. The game pushes the entity away
        // from the attacker and lets a raised shield stop the blow.
        hurtMarked = true;
        if (isDeadOrDying()) die(source);
        return true;
    }

    /** Takes the damage off: resistance lowers it, the loader's damage events see it, absorption goes first. */
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source)) return;
        MobEffectInstance resistance = getEffect(MobEffects.RESISTANCE);
        // Armour and enchantments take nothing off here, and resistance is skipped for damage that
        // bypasses invulnerability. The game lowers damage by armour and skips resistance only for
        // damage tagged as bypassing resistance.
        if (resistance != null && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            amount *= Math.max(0.0F, 1.0F - 0.2F * (resistance.getAmplifier() + 1));
        }
        LivingDamageEvent.Pre pre = NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, source, amount));
        float damage = Math.max(0.0F, pre.getNewDamage());
        float absorbed = Math.min(getAbsorptionAmount(), damage);
        setAbsorptionAmount(getAbsorptionAmount() - absorbed);
        float dealt = damage - absorbed;
        if (dealt > 0.0F) setHealth(getHealth() - dealt);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, pre.getOriginalDamage(), damage, dealt));
    }

    /**
     * Death: the loader's death event may cancel it (health is then kept as it is). Then the drops (the stand-in has
     * no loot tables, so only what listeners add) and the experience go through the loader's drop events.
     */
    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        this.dead = true;
        if (level() instanceof ServerLevel server) {
            List<ItemEntity> drops = new ArrayList<>();
            if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops)).isCanceled()) drops.forEach(server::addFreshEntity);
            if (shouldDropExperience()) NeoForge.EVENT_BUS.post(new LivingExperienceDropEvent(this));
        }
    }

    /** A fall: the loader's fall event may change or cancel it; past the safe distance it hurts. */
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        LivingFallEvent event = NeoForge.EVENT_BUS.post(new LivingFallEvent(this, fallDistance, multiplier));
        if (event.isCanceled()) return false;
        double over = event.getDistance() - getAttributeValue(Attributes.SAFE_FALL_DISTANCE);
        float damage = (float) Math.ceil(over * event.getDamageMultiplier() * getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER));
        if (damage <= 0.0F || !(level() instanceof ServerLevel server)) return false;
        hurtServer(server, source, damage);
        return true;
    }

    /** Counts the ticks after death; after twenty the body goes in a puff (the server tells the clients, which draw it). */
    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !isRemoved()) {
            if (level().isClientSide()) {
                makePoofParticles();
            } else {
                level().broadcastEntityEvent(this, (byte) 60);
                remove(RemovalReason.KILLED);
            }
        }
    }

    public void makePoofParticles() {
        for (int i = 0; i < 20; i++) {
            level().addParticle(ParticleTypes.POOF, getRandomX(1.0), getRandomY(), getRandomZ(1.0),
                    random.nextGaussian() * 0.02, random.nextGaussian() * 0.02, random.nextGaussian() * 0.02);
        }
    }

    @Override
    public void kill(ServerLevel level) { hurtServer(level, damageSources().genericKill(), Float.MAX_VALUE); }

    public void knockback(double strength, double x, double z) {
        // The event is built from the entity alone, so nothing a listener sets is used except a
        // cancel. The game takes the strength and direction back from the event.
        if (NeoForge.EVENT_BUS.post(new LivingKnockBackEvent(this)).isCanceled()) return;
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0) return;
        hurtMarked = true;
        Vec3 old = getDeltaMovement();
        Vec3 push = new Vec3(x, 0.0, z).normalize().scale(strength);
        setDeltaMovement(old.x / 2.0 - push.x, onGround() ? Math.min(0.4, old.y / 2.0 + strength) : old.y, old.z / 2.0 - push.z);
    }
    /** Knocks back away from where the damage came from. */
    protected void dealDefaultKnockback(DamageSource source, float damage, boolean fromEffect) {
        Vec3 from = source.getSourcePosition();
        if (from == null) return;
        knockback(0.4, from.x - getX(), from.z - getZ(), source, damage, fromEffect);
    }
    public void knockback(double strength, double x, double z, DamageSource source, float damage) {
        knockback(strength, x, z, source, damage, false);
    }
    public void knockback(double strength, double x, double z, DamageSource source, float damage, boolean fromEffect) {
        knockback(strength, x, z);
    }

    public boolean doHurtTarget(ServerLevel level, Entity target) {
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        boolean hurt = target.hurtServer(level, damageSources().mobAttack(this), damage);
        if (hurt) setLastHurtMob(target);
        return hurt;
    }
    public boolean canAttack(LivingEntity target) { return !(target instanceof net.minecraft.world.entity.player.Player player && player.isCreative()); }
    public boolean canBeSeenAsEnemy() { return !isInvulnerable() && canBeSeenByAnyone(); }
    public boolean canBeSeenByAnyone() { return !isSpectator() && isAlive(); }
    public boolean isAttackable() { return true; }
    /** A living entity can be looked at and hit while it is in its level. */
    @Override public boolean isPickable() { return !isRemoved(); }
    /**
     * Only checks that both entities are in the same level. The game also casts a ray to find
     * blocks in the way and gives up beyond 128 blocks.
     */
    public boolean hasLineOfSight(Entity other) { return other.level() == level(); }
    public boolean shouldDropExperience() { return true; }
    protected boolean shouldDropLoot(ServerLevel level) { return true; }
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean playerKill) {}
    protected void dropFromLootTable(ServerLevel level, DamageSource source, boolean playerKill) {}
    public void handleDamageEvent(DamageSource source) {}
    protected SoundEvent getHurtSound(DamageSource source) { return null; }
    protected SoundEvent getDeathSound() { return null; }
    public boolean showVehicleHealth() { return false; }
    protected void doPush(Entity entity) {}
    protected void travelInWater(Vec3 input, double gravity, boolean falling, double oldY) {}
    /**
     * Moves by the steering input, turned to the facing and scaled to the speed, and that is the motion it keeps. The
     * stand-in has no inertia, friction, gravity or collision: motion set from outside moves no living entity.
     */
    public void travel(Vec3 input) {
        setDeltaMovement(Vec3.ZERO);
        moveRelative(getSpeed(), input);
        move(MoverType.SELF, getDeltaMovement());
    }
    protected void pushEntities() {}
    /** Swings the limbs by how far the entity moved since the last tick (up and down too, if asked). */
    public void calculateEntityAnimation(boolean includeHeight) {
        double dx = getX() - xo;
        double dy = includeHeight ? getY() - yo : 0.0;
        double dz = getZ() - zo;
        float moved = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        walkAnimation.update(Math.min(moved * 4.0F, 1.0F), 0.4F, 1.0F);
    }
    /**
     * The living entity's own step each tick: where the server moves it (not a player, whom his client moves) and while
     * it lives, it travels by its steering input; a mount that a player controls by his, as it takes it from him.
     */
    public void aiStep() {
        if (level().isClientSide() || isClientAuthoritative() || isDeadOrDying()) return;
        Vec3 input = new Vec3(xxa, yya, zza);
        if (getControllingPassenger() instanceof Player rider) {
            tickRidden(rider, input);
            Vec3 ridden = getRiddenInput(rider, input);
            setSpeed(getRiddenSpeed(rider));
            travel(ridden);
        } else {
            travel(input);
        }
    }
    /** The mount's own work each tick while the player controls it. */
    protected void tickRidden(Player controller, Vec3 input) {}
    /** How the controlling player steers the mount: his input as it is. */
    protected Vec3 getRiddenInput(Player controller, Vec3 selfInput) { return selfInput; }
    /** How fast the controlling player makes the mount go: its own speed. */
    protected float getRiddenSpeed(Player controller) { return getSpeed(); }

    // ---- effects ----
    public Collection<MobEffectInstance> getActiveEffects() { return List.copyOf(activeEffects.values()); }
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect.value()); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect.value()); }
    public final boolean addEffect(MobEffectInstance instance) { return addEffect(instance, null); }
    /** Adds the effect or updates the one there; the loader's applicable event may refuse it. */
    public boolean addEffect(MobEffectInstance instance, Entity source) {
        if (!NeoForge.EVENT_BUS.post(new MobEffectEvent.Applicable(this, instance)).getApplicationResult(true)) return false;
        MobEffect effect = instance.getEffect().value();
        MobEffectInstance old = activeEffects.get(effect);
        if (old == null) {
            activeEffects.put(effect, instance);
            effect.addAttributeModifiers(attributes, instance.getAmplifier());
            return true;
        }
        if (old.update(instance)) {
            effect.removeAttributeModifiers(attributes);
            effect.addAttributeModifiers(attributes, old.getAmplifier());
            return true;
        }
        return false;
    }
    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance removed = activeEffects.remove(effect.value());
        if (removed == null) return false;
        effect.value().removeAttributeModifiers(attributes);
        return true;
    }
    public boolean removeAllEffects() {
        if (activeEffects.isEmpty()) return false;
        for (MobEffect effect : List.copyOf(activeEffects.keySet())) {
            activeEffects.remove(effect);
            effect.removeAttributeModifiers(attributes);
        }
        return true;
    }
    protected void tickEffects() {
        if (!(level() instanceof ServerLevel server)) return;
        for (MobEffectInstance instance : List.copyOf(activeEffects.values())) {
            if (!instance.tick(server, this, () -> {})) removeEffect(instance.getEffect());
        }
    }

    // ---- equipment and hands ----
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    @Override public ItemStack getWeaponItem() { return getMainHandItem(); }
    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }
    public void swing(InteractionHand hand) { swing(hand, false); }
    /** Starts a swing of the arm; it lasts six ticks, counted in swingTime. */
    public void swing(InteractionHand hand, boolean updateSelf) {
        // The hand and updateSelf are ignored, and a swing already under way restarts. The game
        // lets a swing get halfway before it restarts and tells the watching clients.
        swinging = true;
        swingTime = -1;
    }
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        if (NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Start(this)).isCanceled()) return;
        this.useItem = stack;
        this.useItemRemaining = stack.getUseDuration(this);
    }
    public boolean isUsingItem() { return !useItem.isEmpty(); }
    /** One tick of using the stack: counts down, and stops when the time is up. */
    protected void updateUsingItem(ItemStack stack) {
        // When the time runs out, the use simply stops. The game finishes using the item at that
        // point, which for food means eating it.
        if (--useItemRemaining <= 0) stopUsingItem();
    }
    public ItemStack getUseItem() { return useItem; }
    public int getTicksUsingItem() { return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0; }
    public void stopUsingItem() {
        this.useItem = ItemStack.EMPTY;
        this.useItemRemaining = 0;
    }
    /**
     * Never blocks here, even with a shield raised, unlike the game.
     */
    public boolean isBlocking() { return false; }
    public boolean isFallFlying() { return fallFlying; }
    public boolean onClimbable() { return false; }
    public boolean isSleeping() { return false; }
    /** Whether it needs no air under water; air breathers unless a kind says otherwise. */
    public boolean canBreatheUnderwater() { return false; }
    public boolean isBaby() { return false; }
    /** How far into the swimming pose the entity is, from 0 to 1. */
    public float getSwimAmount(float partialTick) { return isVisuallySwimming() ? 1.0F : 0.0F; }

    /** A changed stack in a slot takes the old one's attribute modifiers off, puts its own on, and the loader hears of it. */
    private void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack before = lastEquipment.getOrDefault(slot, ItemStack.EMPTY);
            ItemStack now = getItemBySlot(slot);
            if (ItemStack.matches(before, now)) continue;
            before.forEachModifier(slot, (attribute, modifier) -> getAttribute(attribute).removeModifier(modifier.id()));
            now.forEachModifier(slot, (attribute, modifier) -> getAttribute(attribute).addOrUpdateTransientModifier(modifier));
            lastEquipment.put(slot, now.copy());
            NeoForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(this, slot, before, now));
        }
    }

    // ---- saving ----
    private static final Codec<Map<Identifier, Double>> ATTRIBUTE_BASES = Codec.unboundedMap(Identifier.CODEC, Codec.DOUBLE);
    /** Keeps the attributes' base values and the health. */
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        Map<Identifier, Double> bases = new LinkedHashMap<>();
        BuiltInRegistries.ATTRIBUTE.listElements().filter(attributes::hasAttribute)
                .forEach(attribute -> bases.put(attribute.key().identifier(), attributes.getBaseValue(attribute)));
        // Stored as a map from attribute id to base value, without modifiers. The game writes a
        // list of entries that also carry each attribute's modifiers, so neither can read the
        // other's data.
        output.store("attributes", ATTRIBUTE_BASES, bases);
        // Active effects and absorption are not saved here, while the game keeps both with the
        // entity.
        output.putFloat("Health", health);
        output.putInt("DeathTime", deathTime);
    }
    /** Reads the base values first, so the health comes back under the maximum it was saved with. */
    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        input.read("attributes", ATTRIBUTE_BASES).ifPresent(bases -> bases.forEach((id, base) -> BuiltInRegistries.ATTRIBUTE.get(id)
                .ifPresent(attribute -> getAttribute(attribute).setBaseValue(base))));
        setHealth(input.getFloatOr("Health", getMaxHealth()));
        deathTime = input.getIntOr("DeathTime", 0);
    }

    // ---- rotation ----
    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float rot) { this.yHeadRot = rot; }
    @Override public void setYBodyRot(float rot) { this.yBodyRot = rot; }
    protected void tickHeadTurn(float yBodyRotT) {}

    // ---- ticking ----
    @Override
    public void baseTick() {
        // Here no air is used up, no one drowns under water and nothing is hurt inside blocks. The
        // game does all of these in this step.
        super.baseTick();
        attackStrengthTicker++;
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        if (hurtTime > 0) hurtTime--;
        if (invulnerableTime > 0) invulnerableTime--;
        if (isUsingItem()) updateUsingItem(useItem);
        detectEquipmentUpdates();
        tickEffects();
        if (isDeadOrDying()) tickDeath();
        if (swinging && ++swingTime >= 6) swinging = false;
        if (!swinging) swingTime = 0;
    }

    @Override
    public void tick() {
        super.tick();
        if (!isRemoved()) aiStep();
    }
}
