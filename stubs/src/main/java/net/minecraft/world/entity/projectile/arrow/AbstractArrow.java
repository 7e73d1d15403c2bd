// Stand-in for the host (net.minecraft.world.entity.projectile.arrow): the members the mods call; not the real library.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * An arrow. Each tick it flies its motion (falling unless it has no gravity), stops in the first block on its
 * way and hits the first entity before that; stuck, it counts its ticks in the ground.
 */
public abstract class AbstractArrow extends Projectile {
    public Pickup pickup = Pickup.DISALLOWED;
    protected int inGroundTime;
    private boolean inGround;
    private boolean critArrow;
    private double baseDamage = 2.0;
    private ItemStack firedFromWeapon;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level, ItemStack pickupItem,
            ItemStack firedFromWeapon) {
        this(type, level);
        // pickupItem is ignored and pickup stays DISALLOWED even for a player owner; the game
        // keeps the stack and lets a player's arrow be picked up.
        this.firedFromWeapon = firedFromWeapon == null ? null : firedFromWeapon.copy();
        if (owner != null) {
            setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
            setOwner(owner);
        }
    }

    protected abstract ItemStack getDefaultPickupItem();
    @Override public ItemStack getWeaponItem() { return firedFromWeapon; }

    public boolean isInGround() { return inGround; }
    public void setCritArrow(boolean crit) { this.critArrow = crit; }
    public void setBaseDamage(double damage) { this.baseDamage = damage; }

    @Override
    public void tick() {
        super.tick();
        if (inGround) {
            inGroundTime++;
            return;
        }
        Vec3 start = position();
        Vec3 end = start.add(getDeltaMovement());
        HitResult hit = level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.getType() != HitResult.Type.MISS) end = hit.getLocation();
        EntityHitResult entityHit = findHitEntity(start, end);
        if (entityHit != null) hit = entityHit;
        if (hit.getType() != HitResult.Type.MISS && !isRemoved()) onHit(hit);
        if (isRemoved() || inGround) return;
        setPos(end);
        // No air drag here; the game also slows an arrow each tick.
        if (!isNoGravity()) setDeltaMovement(getDeltaMovement().add(0.0, -0.05, 0.0));
    }

    protected EntityHitResult findHitEntity(Vec3 start, Vec3 end) {
        return ProjectileUtil.getEntityHitResult(level(), this, start, end,
                getBoundingBox().expandTowards(getDeltaMovement()).inflate(1.0), this::canHitEntity, 0.3F);
    }

    /** Hurts the entity by the base damage times the speed, as arrow damage from the owner, and is gone. */
    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity target = result.getEntity();
        Entity owner = getOwner();
        if (level() instanceof ServerLevel level) {
            // Not rounded, and critArrow is unused; the game rounds the damage up and gives a crit
            // arrow a random bonus.
            float damage = (float) (getDeltaMovement().length() * baseDamage);
            target.hurtServer(level, damageSources().arrow(this, owner != null ? owner : this), damage);
        }
        discard();
    }

    /** Stops in the block where it hit. */
    @Override
    protected void onHitBlock(BlockHitResult result) {
        setPos(result.getLocation());
        setDeltaMovement(Vec3.ZERO);
        inGround = true;
        inGroundTime = 0;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putDouble("damage", baseDamage);
        output.putBoolean("inGround", inGround);
        output.putBoolean("crit", critArrow);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        baseDamage = input.getDoubleOr("damage", 2.0);
        inGround = input.getBooleanOr("inGround", false);
        critArrow = input.getBooleanOr("crit", false);
    }

    public enum Pickup {
        DISALLOWED,
        ALLOWED,
        CREATIVE_ONLY;
    }
}
