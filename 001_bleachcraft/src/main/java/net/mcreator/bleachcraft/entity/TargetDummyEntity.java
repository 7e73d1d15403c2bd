/*
 * Keeps an immovable training monster in place and, on the server, keeps a chosen combat state
 * topped up each tick. The mode is stored as an enum ordinal in synced entity data. Each server
 * tick, maintainDummyState reads the mode and re-grants invincibility frames, armor, hyper armor,
 * super armor or an NPC parry through the combat services. Setting the mode on the server clears
 * those services first. A mirror setup records an owning player's UUID, copies that player's gear,
 * and holds a synced animation name, duration, loop flag and a counter that rises on every set.
 * All of this state is written to and restored from the entity's save data.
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

import java.util.Locale;
import java.util.UUID;

import net.mcreator.bleachcraft.combat.ParryService;
import net.mcreator.bleachcraft.combat.armor.CombatArmorService;
import net.mcreator.bleachcraft.combat.armor.CombatArmorType;
import net.mcreator.bleachcraft.combat.frames.InvincibilityFrameService;
import net.mcreator.bleachcraft.combat.frames.PlayerStateGlowService;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class TargetDummyEntity extends Monster implements GeoEntity {

    /**
     * Stored as the enum ordinal, not the id string; getDummyType maps any ordinal outside the
     * enum range back to NORMAL.
     */
    private static final EntityDataAccessor<Integer> DUMMY_TYPE = SynchedEntityData.defineId(
            TargetDummyEntity.class, EntityDataSerializers.INT);
    /**
     * An empty string means no owner; parseUuid turns empty or malformed text into null.
     */
    private static final EntityDataAccessor<String> MIRROR_OWNER_UUID = SynchedEntityData.defineId(
            TargetDummyEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> MIRROR_ANIMATION = SynchedEntityData.defineId(
            TargetDummyEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> MIRROR_ANIMATION_DURATION = SynchedEntityData.defineId(
            TargetDummyEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> MIRROR_ANIMATION_LOOP = SynchedEntityData.defineId(
            TargetDummyEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Incremented by every setMirrorAnimation call, so setting the same animation name again still
     * changes a synced value.
     */
    private static final EntityDataAccessor<Integer> MIRROR_ANIMATION_SEQUENCE = SynchedEntityData.defineId(
            TargetDummyEntity.class, EntityDataSerializers.INT);

    /**
     * Combat states are granted for 20 ticks and renewed once 6 or fewer remain, so a renewal
     * comes before the grant can run out.
     */
    private static final int STATE_REFRESH_TICKS = 20;
    private static final int STATE_REFRESH_THRESHOLD_TICKS = 6;
    /**
     * Prefix for the source tag passed to the combat services; source("iframes") yields
     * target_dummy_iframes.
     */
    private static final String SOURCE_PREFIX = "target_dummy_";
    private static final RawAnimation IDLE_ANIM = RawAnimation.begin().thenLoop("animation.target_dummy.idle");

    private final AnimatableInstanceCache animatableCache = GeckoLibUtil.createInstanceCache(this);

    public TargetDummyEntity(EntityType<? extends TargetDummyEntity> type, Level level) {
        super(type, level);
        // Dying drops no experience.
        this.xpReward = 0;
        // Persistence keeps the normal despawn rules from removing it, and no AI means no goals
        // ever run.
        setPersistenceRequired();
        setNoAi(true);
        setCanPickUpLoot(false);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults are NORMAL mode, no mirror owner, no animation, zero duration, not looping, and
        // sequence 0.
        builder.define(DUMMY_TYPE, DummyType.NORMAL.ordinal());
        builder.define(MIRROR_OWNER_UUID, "");
        builder.define(MIRROR_ANIMATION, "");
        builder.define(MIRROR_ANIMATION_DURATION, 0);
        builder.define(MIRROR_ANIMATION_LOOP, false);
        builder.define(MIRROR_ANIMATION_SEQUENCE, 0);
    }

    @Override
    protected void registerGoals() {
        // Immovable training dummy: no AI goals.
    }

    @Override
    public void tick() {
        super.tick();
        // Reapplied every tick, so a setNoAi(false) from elsewhere lasts at most until the next
        // tick.
        setNoAi(true);
        // Pin horizontal motion while still letting gravity settle it onto the ground.
        // Only downward Y survives, so it can't be shoved, but it also can't move up.
        setDeltaMovement(0.0, Math.min(0.0, getDeltaMovement().y), 0.0);
        // Reset each tick, so a drop never builds up fall damage.
        fallDistance = 0.0;

        // Combat services run only on the server; the client just renders the synced data.
        if (!level().isClientSide()) {
            maintainDummyState();
            // Called after maintainDummyState in the same tick, so it sees any state that was just
            // re-granted.
            PlayerStateGlowService.updateNonPlayer(this);
        }
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public void push(Entity entity) {
        // Cannot be pushed by other entities.
    }

    @Override
    protected void doPush(Entity entity) {
        // Does not push other entities.
    }

    /**
     * Both knockback overloads do nothing, so hits never move the dummy, even hits that come from
     * effects.
     */
    @Override
    public void knockback(double power, double x, double z, DamageSource source, float damage) { }

    @Override
    public void knockback(double power, double x, double z, DamageSource source, float damage, boolean comesFromEffect) { }

    @Override
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        super.actuallyHurt(level, source, amount);
        // Max health is capped at the attribute's 1024 (createAttributes asks for 1,000,000), so a
        // dummy worn down by hits is set back to full instead of dying; /kill and the void still kill it.
        if (isDeadOrDying() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            // For example, a 30 damage hit with 20 health left takes it to zero, and health
            // returns to getMaxHealth(), so isDeadOrDying is false again.
            setHealth(getMaxHealth());
        }
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        // Never despawn — this is a permanent training fixture, not a natural spawn.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // Parsed through fromInput, so aliases are accepted; unknown text yields null and falls
        // back to NORMAL, and on the server setDummyType also clears the combat state.
        DummyType type = DummyType.fromInput(input.getStringOr("DummyType", DummyType.NORMAL.getId()));
        this.setDummyType(type == null ? DummyType.NORMAL : type);
        // A missing or malformed UUID becomes null, which is stored as an empty string.
        this.setMirrorOwnerUUID(parseUuid(input.getStringOr("MirrorOwnerUUID", "")));
        // setMirrorAnimation bumps the sequence, so the saved sequence is written afterwards to
        // overwrite that bump; if the key is absent, the bumped value is kept.
        this.setMirrorAnimation(
                input.getStringOr("MirrorAnimation", ""),
                input.getIntOr("MirrorAnimationDuration", 0),
                input.getBooleanOr("MirrorAnimationLoop", false));
        this.entityData.set(MIRROR_ANIMATION_SEQUENCE,
                input.getIntOr("MirrorAnimationSequence", this.entityData.get(MIRROR_ANIMATION_SEQUENCE)));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Saved as the id string rather than the ordinal, so reordering the enum constants leaves
        // saved dummies unchanged.
        output.putString("DummyType", this.getDummyType().getId());
        UUID mirrorOwner = this.getMirrorOwnerUUID();
        // The key is left out when there is no owner; loading then reads the empty default.
        if (mirrorOwner != null) {
            output.putString("MirrorOwnerUUID", mirrorOwner.toString());
        }
        output.putString("MirrorAnimation", this.getMirrorAnimation());
        output.putInt("MirrorAnimationDuration", this.getMirrorAnimationDuration());
        output.putBoolean("MirrorAnimationLoop", this.isMirrorAnimationLooping());
        output.putInt("MirrorAnimationSequence", this.getMirrorAnimationSequence());
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // GeckoLib controller with a 2 tick transition; its predicate plays only the looping idle
        // animation and does not read the mirror animation fields.
        controllers.add(new AnimationController<>("target_dummy", 2, this::predicate));
    }

    private PlayState predicate(AnimationTest<TargetDummyEntity> event) {
        event.setAnimation(IDLE_ANIM);
        return PlayState.CONTINUE;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animatableCache;
    }

    public DummyType getDummyType() {
        int ordinal = this.entityData.get(DUMMY_TYPE);
        DummyType[] values = DummyType.values();
        // Guards against synced or stale ordinals outside the enum, returning NORMAL instead of
        // throwing.
        if (ordinal < 0 || ordinal >= values.length) {
            return DummyType.NORMAL;
        }
        return values[ordinal];
    }

    public void setDummyType(DummyType type) {
        // A null type is treated as NORMAL.
        this.entityData.set(DUMMY_TYPE, (type == null ? DummyType.NORMAL : type).ordinal());
        // On the server, any set clears iframes, armor, parry and glow, even a set to the same
        // mode; the next tick then grants the state for the new mode.
        if (!level().isClientSide()) {
            clearDummyCombatState();
        }
    }

    /**
     * A null owner only clears the owner UUID and leaves the current equipment in place.
     */
    public void configureMirror(ServerPlayer owner) {
        if (owner == null) {
            setMirrorOwnerUUID(null);
            return;
        }

        // Six slots are copied, each as an ItemStack copy, so later changes to the player's items
        // don't reach the dummy.
        setMirrorOwnerUUID(owner.getUUID());
        copyEquipmentSlot(owner, EquipmentSlot.MAINHAND);
        copyEquipmentSlot(owner, EquipmentSlot.OFFHAND);
        copyEquipmentSlot(owner, EquipmentSlot.HEAD);
        copyEquipmentSlot(owner, EquipmentSlot.CHEST);
        copyEquipmentSlot(owner, EquipmentSlot.LEGS);
        copyEquipmentSlot(owner, EquipmentSlot.FEET);
    }

    public UUID getMirrorOwnerUUID() {
        return parseUuid(this.entityData.get(MIRROR_OWNER_UUID));
    }

    public void setMirrorOwnerUUID(UUID ownerId) {
        this.entityData.set(MIRROR_OWNER_UUID, ownerId == null ? "" : ownerId.toString());
    }

    public void setMirrorAnimation(String animation, int durationTicks, boolean loop) {
        this.entityData.set(MIRROR_ANIMATION, animation == null ? "" : animation);
        // A negative duration is clamped to 0, and a null name is stored as empty.
        this.entityData.set(MIRROR_ANIMATION_DURATION, Math.max(0, durationTicks));
        this.entityData.set(MIRROR_ANIMATION_LOOP, loop);
        this.entityData.set(MIRROR_ANIMATION_SEQUENCE, this.entityData.get(MIRROR_ANIMATION_SEQUENCE) + 1);
    }

    public String getMirrorAnimation() {
        return this.entityData.get(MIRROR_ANIMATION);
    }

    public int getMirrorAnimationDuration() {
        return this.entityData.get(MIRROR_ANIMATION_DURATION);
    }

    public boolean isMirrorAnimationLooping() {
        return this.entityData.get(MIRROR_ANIMATION_LOOP);
    }

    public int getMirrorAnimationSequence() {
        return this.entityData.get(MIRROR_ANIMATION_SEQUENCE);
    }

    private void copyEquipmentSlot(ServerPlayer owner, EquipmentSlot slot) {
        this.setItemSlot(slot, owner.getItemBySlot(slot).copy());
    }

    private void maintainDummyState() {
        // Each case renews the state for the selected mode; NORMAL and CLASH reach default and
        // maintain nothing.
        switch (getDummyType()) {
            case IFRAMES -> {
                // Renews only once the remaining ticks reach 6 or fewer, not on every tick.
                if (InvincibilityFrameService.getRemainingTicks(this) <= STATE_REFRESH_THRESHOLD_TICKS) {
                    InvincibilityFrameService.grant(this, STATE_REFRESH_TICKS, source("iframes"));
                }
            }
            // The four armor tiers differ only in the budget passed in: 28, 45, 75 or 100.
            case ARMOR_MINIMAL -> refreshArmor(28.0f, source("armor_minimal"));
            case ARMOR_LIGHT -> refreshArmor(45.0f, source("armor_light"));
            case ARMOR_MEDIUM -> refreshArmor(75.0f, source("armor_medium"));
            case ARMOR_HIGH -> refreshArmor(100.0f, source("armor_high"));
            case HYPER_ARMOR -> {
                // A grant is also made at once whenever the active armor type is anything other
                // than hyper armor, regardless of the ticks remaining.
                if (CombatArmorService.getType(this) != CombatArmorType.HYPER_ARMOR
                        || CombatArmorService.getRemainingTicks(this) <= STATE_REFRESH_THRESHOLD_TICKS) {
                    CombatArmorService.grantHyperArmor(this, STATE_REFRESH_TICKS, source("hyperarmor"));
                }
            }
            case SUPER_ARMOR -> {
                if (CombatArmorService.getType(this) != CombatArmorType.SUPER_ARMOR
                        || CombatArmorService.getRemainingTicks(this) <= STATE_REFRESH_THRESHOLD_TICKS) {
                    CombatArmorService.grantSuperArmor(this, STATE_REFRESH_TICKS, source("superarmor"));
                }
            }
            // Called on every server tick with 7 and no threshold check; how a repeated start is
            // handled is up to ParryService.
            case PARRY -> ParryService.startNpcParry(this, 7);
            default -> { }
        }
    }

    /**
     * The grant is skipped only while plain armor is active, has budget left and has more than 6
     * ticks remaining. For example, a 45 budget worn to 0 by hits is restored to 45 on the next
     * tick.
     */
    private void refreshArmor(float budget, String source) {
        if (CombatArmorService.getType(this) == CombatArmorType.ARMOR
                && CombatArmorService.getCurrentBudget(this) > 0.0f
                && CombatArmorService.getRemainingTicks(this) > STATE_REFRESH_THRESHOLD_TICKS) {
            return;
        }

        CombatArmorService.grantArmor(this, STATE_REFRESH_TICKS, budget, source);
    }

    /**
     * Resets every service the modes use, so a mode change starts with no leftover state.
     */
    private void clearDummyCombatState() {
        InvincibilityFrameService.clear(this);
        CombatArmorService.clear(this);
        ParryService.clearNpcParry(this);
        PlayerStateGlowService.clearNonPlayer(this);
    }

    private String source(String id) {
        return SOURCE_PREFIX + id;
    }

    /**
     * Returns null for null, blank or malformed text instead of throwing, so bad save or synced
     * strings don't break loading.
     */
    private static UUID parseUuid(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }

        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Zero speed, damage and armor, plus full knockback resistance, leave it an inert target.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MOVEMENT_SPEED, 0)
                .add(Attributes.MAX_HEALTH, 1_000_000)
                .add(Attributes.ARMOR, 0)
                .add(Attributes.ATTACK_DAMAGE, 0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 1.0);
    }

    /**
     * Each id is the canonical save string; fromInput also accepts aliases.
     */
    public enum DummyType {
        NORMAL("normal"),
        IFRAMES("iframes"),
        ARMOR_MINIMAL("armor_minimal"),
        ARMOR_LIGHT("armor_light"),
        ARMOR_MEDIUM("armor_medium"),
        ARMOR_HIGH("armor_high"),
        HYPER_ARMOR("hyperarmor"),
        SUPER_ARMOR("superarmor"),
        PARRY("parry"),
        CLASH("clash");

        private final String id;

        DummyType(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        /**
         * Matching runs on the normalized text, so " Hyper-Armor " becomes hyper_armor and maps to
         * HYPER_ARMOR. Null or blank input maps to NORMAL, unknown text maps to null, and a bare
         * "armor" maps to ARMOR_MEDIUM.
         */
        public static DummyType fromInput(String raw) {
            return switch (normalize(raw)) {
                case "", "normal", "default" -> NORMAL;
                case "iframe", "iframes", "i_frame", "i_frames" -> IFRAMES;
                case "armor", "armor_medium", "medium_armor", "medium" -> ARMOR_MEDIUM;
                case "armor_minimal", "minimal_armor", "minimal" -> ARMOR_MINIMAL;
                case "armor_light", "light_armor", "light" -> ARMOR_LIGHT;
                case "armor_high", "high_armor", "high" -> ARMOR_HIGH;
                case "hyperarmor", "hyper_armor" -> HYPER_ARMOR;
                case "superarmor", "super_armor" -> SUPER_ARMOR;
                case "autoparry", "auto_parry", "parry" -> PARRY;
                case "clash", "qte" -> CLASH;
                default -> null;
            };
        }

        private static String normalize(String raw) {
            if (raw == null) {
                return "";
            }
            // Locale.ROOT keeps the lowercasing the same whatever the server's default locale is.
            return raw.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        }
    }
}
