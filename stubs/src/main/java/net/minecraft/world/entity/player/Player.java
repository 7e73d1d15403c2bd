// Stand-in for the host (net.minecraft.world.entity.player): the members the mods call; not the real library.
package net.minecraft.world.entity.player;

import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.permissions.PermissionSetSupplier;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.AttackRange;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** A player: profile, inventory, abilities, hunger, menus and experience. Creative and spectator come from the game mode. */
public abstract class Player extends Avatar implements PermissionSetSupplier {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    protected FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public int experienceLevel;
    public int totalExperience;
    private int score;
    private int containerCounter;
    private BlockPos sleepingPos;

    public Player(Level level, GameProfile gameProfile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.id());
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED).add(Attributes.BLOCK_INTERACTION_RANGE).add(Attributes.ENTITY_INTERACTION_RANGE)
                .add(Attributes.CAMERA_DISTANCE).add(Attributes.FLYING_SPEED);
    }

    /** One tick, inside the loader's player tick events; a rider who wants to get off does first. */
    @Override
    public void tick() {
        // Unlike the game's player tick, this one ticks neither the item cooldowns nor the food
        // data.
        if (!level().isClientSide() && wantsToStopRiding() && isPassenger()) {
            stopRiding();
            setShiftKeyDown(false);
        }
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        super.tick();
        updatePlayerPose();
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    protected boolean wantsToStopRiding() { return isShiftKeyDown(); }
    /** A player who gets on sits on his seat at once. */
    @Override
    public boolean startRiding(Entity vehicle, boolean force, boolean sendEvent) {
        if (!super.startRiding(vehicle, force, sendEvent)) return false;
        vehicle.positionRider(this);
        return true;
    }
    /** A player's own movement is his client's: the server does not travel him. */
    @Override public boolean isClientAuthoritative() { return true; }

    /** Touches each entity within reach of its box (a block aside, half a block up and down). */
    @Override
    public void aiStep() {
        super.aiStep();
        if (getHealth() > 0.0F && !isSpectator()) {
            for (Entity entity : level().getEntities(this, getBoundingBox().inflate(1.0, 0.5, 1.0))) {
                if (!entity.isRemoved()) touch(entity);
            }
        }
    }

    private void touch(Entity entity) { entity.playerTouch(this); }

    /** Takes the pose it wants (crouching when sneaking, ...) if it fits there, else crouches or swims. */
    protected void updatePlayerPose() {
        if (!canPlayerFitWithinBlocksAndEntitiesWhen(Pose.SWIMMING)) return;
        Pose desired = isSleeping() ? Pose.SLEEPING : isSwimming() ? Pose.SWIMMING : isFallFlying() ? Pose.FALL_FLYING
                : isShiftKeyDown() && !abilities.flying ? Pose.CROUCHING : Pose.STANDING;
        setPose(isSpectator() || isPassenger() || canPlayerFitWithinBlocksAndEntitiesWhen(desired) ? desired
                : canPlayerFitWithinBlocksAndEntitiesWhen(Pose.CROUCHING) ? Pose.CROUCHING : Pose.SWIMMING);
    }

    protected boolean canPlayerFitWithinBlocksAndEntitiesWhen(Pose pose) {
        return level().noCollision(this, getDimensions(pose).makeBoundingBox(position()).deflate(1.0E-7));
    }

    /** Invulnerable abilities (creative, spectator) keep off all damage but what bypasses invulnerability. */
    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return super.isInvulnerableTo(level, source) || abilities.invulnerable && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public int getScore() { return score; }
    @Override public Component getName() { return Component.literal(gameProfile.name()); }
    @Override public String getScoreboardName() { return gameProfile.name(); }
    @Override public PermissionSet permissions() { return PermissionSet.NO_PERMISSIONS; }
    public boolean isLocalPlayer() { return false; }

    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public void onUpdateAbilities() {}
    public FoodData getFoodData() { return foodData; }
    public void causeFoodExhaustion(float exhaustion) {
        if (!abilities.invulnerable && !level().isClientSide()) foodData.addExhaustion(exhaustion);
    }
    public ItemCooldowns getCooldowns() { return cooldowns; }

    /**
     * Always false in this stub; in the game the player's game mode decides creative and
     * spectator.
     */
    public boolean isCreative() { return false; }
    @Override public boolean isSpectator() { return false; }
    public boolean mayBuild() { return abilities.mayBuild; }
    public boolean preventsBlockDrops() { return abilities.instabuild; }
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }
    public double blockInteractionRange() { return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE); }
    public double entityInteractionRange() { return getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE); }
    public boolean isWithinBlockInteractionRange(BlockPos pos, double extra) {
        double range = blockInteractionRange() + extra;
        // Measured to the block's center here; the game measures from the eyes to the nearest
        // point of the block's box.
        return getEyePosition().distanceToSqr(Vec3.atCenterOf(pos)) < range * range;
    }

    // ---- hands: the main hand is the selected hotbar slot ----
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getSelectedItem() : super.getItemBySlot(slot);
    }
    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) inventory.getNonEquipmentItems().set(inventory.getSelectedSlot(), stack);
        else super.setItemSlot(slot, stack);
    }
    public ItemStack getItemHeldByArm(HumanoidArm arm) { return arm == getMainArm() ? getMainHandItem() : getOffhandItem(); }

    /** Throws the stack out as an item entity in front of the player; the loader's toss event may cancel it. */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        if (stack.isEmpty()) return null;
        // throwRandomly is ignored here; the game sends the item off in a random direction when it
        // is set.
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setDefaultPickUpDelay();
        item.setDeltaMovement(getLookAngle().scale(0.3));
        if (NeoForge.EVENT_BUS.post(new ItemTossEvent(item, this)).isCanceled()) return null;
        level().addFreshEntity(item);
        return item;
    }

    /** A hit with the held weapon, as strong as the attack is charged; the loader's attack event may cancel it. */
    public void attack(Entity target) {
        if (!target.isAttackable() || NeoForge.EVENT_BUS.post(new AttackEntityEvent(this, target)).isCanceled()) return;
        if (!(level() instanceof ServerLevel level)) return;
        // Only the attack damage attribute times the charge; the game's attack also adds
        // enchantment damage, critical hits, knockback and sweeps.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * attackStrength();
        if (target.hurtServer(level, damageSources().playerAttack(this), damage)) setLastHurtMob(target);
        resetAttackStrengthTicker();
    }
    /** A thrust with the weapon in the slot (a spear's stab): the attack damage scaled by the charge; true when it hurt. */
    public boolean stabAttack(EquipmentSlot slot, Entity target, float chargePercent, boolean vertical, boolean horizontal,
            boolean periodic) {
        if (!target.isAttackable() || !(level() instanceof ServerLevel level)) return false;
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * chargePercent;
        return damage > 0.0F && target.hurtServer(level, damageSources().playerAttack(this), damage);
    }
    public void resetAttackStrengthTicker() { attackStrengthTicker = 0; }
    /** How charged the next attack is: from 0 just after one to 1 once the attack speed's delay has passed. */
    private float attackStrength() {
        float delay = (float) (20.0 / getAttributeValue(Attributes.ATTACK_SPEED));
        return Math.max(0.0F, Math.min(1.0F, attackStrengthTicker / delay));
    }
    /** The weapon's reach: from the stack's attack range, else the player's entity interaction range. */
    public AttackRange getAttackRangeWith(ItemStack stack) {
        // The stack is ignored here, so the reach is always the entity interaction range; the game
        // reads the stack's attack range component first.
        return new AttackRange(0.0F, (float) entityInteractionRange(), 0.0F);
    }
    public Vec3 getHeadLookAngle() { return calculateViewVector(getXRot(), getYHeadRot()); }
    /** Whether the game mode keeps the player from changing blocks at the position. */
    public boolean blockActionRestricted(Level level, BlockPos pos, GameType gameType) {
        // Level and pos are ignored here; in the game an adventure player may still act where the
        // held item's can-break rule allows.
        return gameType == GameType.SPECTATOR || gameType == GameType.ADVENTURE && !mayBuild();
    }

    /** Interaction with an entity (the loader's interact event may cancel it): the entity first, then the held stack on a living one. */
    public InteractionResult interactOn(Entity entity, InteractionHand hand, Vec3 location) {
        PlayerInteractEvent.EntityInteract event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(this, hand, entity));
        if (event.isCanceled()) return event.getCancellationResult();
        InteractionResult result = entity.interact(this, hand, location);
        if (result.consumesAction()) return result;
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && entity instanceof LivingEntity living) return stack.interactLivingEntity(this, living, hand);
        return InteractionResult.PASS;
    }

    // ---- menus ----
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        // The game's base player opens nothing and returns empty; this stub opens the menu itself,
        // cycling ids 1 to 100 as the game's server player does.
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) return OptionalInt.empty();
        this.containerMenu = menu;
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Open(this, menu));
        return OptionalInt.of(containerCounter);
    }
    public void closeContainer() {
        containerMenu.removed(this);
        this.containerMenu = inventoryMenu;
    }

    // ---- sleeping ----
    public void startSleeping(BlockPos pos) {
        this.sleepingPos = pos;
        setPose(net.minecraft.world.entity.Pose.SLEEPING);
        setPos(pos.getX() + 0.5, pos.getY() + 0.6875, pos.getZ() + 0.5);
        setDeltaMovement(Vec3.ZERO);
    }
    @Override public boolean isSleeping() { return sleepingPos != null; }

    // ---- stats and messages ----
    public void awardStat(Stat<?> stat) { awardStat(stat, 1); }
    public void awardStat(Stat<?> stat, int amount) {}
    public void awardStat(Identifier stat) { awardStat(Stats.CUSTOM.get(stat)); }
    public void resetStat(Stat<?> stat) {}
    public void sendOverlayMessage(Component message) {}

    public record BedSleepingProblem(Component message) {
        public static final BedSleepingProblem NOT_SAFE = new BedSleepingProblem(Component.translatable("block.minecraft.bed.not_safe"));
    }
}
