package net.mcreator.bleachcraft.mixin;

import net.mcreator.bleachcraft.ability.deathdealing.GiftBereichZones;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Tracks one move() call per entity: HEAD clears the wall record, collide() may arm it, and RETURN
 * consumes and clears it, so the fields carry nothing between moves.
 */
@Mixin(Entity.class)
abstract class GiftBereichCollisionMixin {

    @Unique private Vec3 bleachcraft$giftWallPreVelocity;
    @Unique private Vec3 bleachcraft$giftWallNormal;
    @Unique private boolean bleachcraft$giftWallBlockX;
    @Unique private boolean bleachcraft$giftWallBlockY;
    @Unique private boolean bleachcraft$giftWallBlockZ;

    /** Resets the per-move record so a clamp armed by a previous move() can never leak into this one. */
    @Inject(method = "move(Lnet/minecraft/world/entity/MoverType;Lnet/minecraft/world/phys/Vec3;)V",
            at = @At("HEAD"))
    private void bleachcraft$giftWallBeforeMove(MoverType type, Vec3 movement, CallbackInfo ci) {
        // Cleared before the emptiness check so a stale normal never applies if the zones empty
        // between moves.
        bleachcraft$giftWallNormal = null;
        if (!GiftBereichZones.isEmpty()) {
            // Captured before move() changes the velocity; when no zones exist it stays null and
            // the RETURN hook does nothing.
            bleachcraft$giftWallPreVelocity = ((Entity) (Object) this).getDeltaMovement();
        }
    }

    /**
     * Replaces the collision result with the zone clamp's movement and records the wall direction and the axes
     * vanilla collision blocked.
     */
    @Inject(method = "collide(Lnet/minecraft/world/phys/Vec3;)Lnet/minecraft/world/phys/Vec3;",
            at = @At("RETURN"), cancellable = true)
    private void bleachcraft$giftWallCollide(Vec3 requested, CallbackInfoReturnable<Vec3> cir) {
        if (GiftBereichZones.isEmpty()) return;
        Vec3 resolved = cir.getReturnValue();
        GiftBereichZones.Clamp clamp = GiftBereichZones.clamp((Entity) (Object) this, requested, resolved);
        // A null clamp leaves vanilla's collision result and the wall record untouched.
        if (clamp == null) return;
        bleachcraft$giftWallNormal = clamp.towardWall();
        bleachcraft$giftWallBlockX = !Mth.equal(requested.x, resolved.x);
        // Y uses exact comparison while X and Z use Mth.equal, so a tiny vertical difference still
        // counts as blocked.
        bleachcraft$giftWallBlockY = requested.y != resolved.y;
        bleachcraft$giftWallBlockZ = !Mth.equal(requested.z, resolved.z);
        cir.setReturnValue(clamp.movement());
    }

    /**
     * After a clamped move, restores the pre-move velocity minus its component into the wall on every axis that
     * vanilla collision did not block; blocked axes keep the velocity move() left.
     */
    @Inject(method = "move(Lnet/minecraft/world/entity/MoverType;Lnet/minecraft/world/phys/Vec3;)V",
            at = @At("RETURN"))
    private void bleachcraft$giftWallAfterMove(MoverType type, Vec3 movement, CallbackInfo ci) {
        Vec3 normal = bleachcraft$giftWallNormal;
        Vec3 preVelocity = bleachcraft$giftWallPreVelocity;
        bleachcraft$giftWallNormal = null;
        bleachcraft$giftWallPreVelocity = null;
        // Both values are needed; the fields are already cleared, so an early return leaves
        // nothing armed.
        if (normal == null || preVelocity == null) return;
        Entity entity = (Entity) (Object) this;
        if (entity.isRemoved()) return;
        double into = preVelocity.dot(normal);
        // Only a component pointing into the wall is removed, e.g. pre (2,0,1) with normal (1,0,0)
        // slides to (0,0,1); moving away keeps the full velocity.
        Vec3 slide = into > 0 ? preVelocity.subtract(normal.scale(into)) : preVelocity;
        Vec3 now = entity.getDeltaMovement();
        entity.setDeltaMovement(
                bleachcraft$giftWallBlockX ? now.x : slide.x,
                bleachcraft$giftWallBlockY ? now.y : slide.y,
                bleachcraft$giftWallBlockZ ? now.z : slide.z);
    }
}
