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
 * Makes Gift Bereich zone walls solid: the movement {@link Entity#collide(Vec3)} resolved is clamped
 * by {@link GiftBereichZones#clamp}, and after the move the velocity from before the move is slid
 * along the wall on every axis the block collision did not already stop.
 */
@Mixin(Entity.class)
abstract class GiftBereichCollisionMixin {

    /**
     * The velocity at the start of the current move, captured only while some zone exists.
     */
    @Unique
    private Vec3 bleachcraft$giftWallPreVelocity;

    /**
     * Direction toward the wall that clamped this move, or {@code null} when no wall did.
     */
    @Unique
    @org.jetbrains.annotations.Nullable
    private Vec3 bleachcraft$giftWallNormal;

    /**
     * Which axes of the requested movement the block collision already changed; those keep the
     * engine's velocity after the move.
     */
    @Unique
    private boolean bleachcraft$giftWallBlockX, bleachcraft$giftWallBlockY, bleachcraft$giftWallBlockZ;

    /**
     * Clamps the resolved movement at a zone wall and records the wall direction for the move's end.
     */
    @Inject(
            method = "collide(Lnet/minecraft/world/phys/Vec3;)Lnet/minecraft/world/phys/Vec3;", at = @At("RETURN"), cancellable = true)
    private void bleachcraft$giftWallCollide(Vec3 requested, CallbackInfoReturnable<Vec3> cir) {
        // With no zones in this level, the resolved movement is passed through untouched.
        if (GiftBereichZones.isEmpty(((Entity) (Object) this).level())) return;
        Vec3 resolved = cir.getReturnValue();
        GiftBereichZones.Clamp clamp = GiftBereichZones.clamp(((Entity) (Object) this), requested, resolved);
        // A null clamp means no wall touched this move. The wall normal then stays null and the
        // after-move slide is skipped.
        if (clamp == null) return;
        // The block flags below are set only together with this normal. They are read only while
        // it is non-null, so old flag values from an earlier clamp are never used.
        bleachcraft$giftWallNormal = clamp.towardWall();
        // Axes the block collision already stopped.
        bleachcraft$giftWallBlockX = !Mth.equal(requested.x, resolved.x);
        // Y is compared exactly, while X and Z use Mth.equal's tolerance.
        bleachcraft$giftWallBlockY = requested.y != resolved.y;
        bleachcraft$giftWallBlockZ = !Mth.equal(requested.z, resolved.z);
        // The clamp replaces the block-resolved movement, so it must not undo stops the block
        // collision already made.
        cir.setReturnValue(clamp.movement());
    }

    @Inject(
            method = "move(Lnet/minecraft/world/entity/MoverType;Lnet/minecraft/world/phys/Vec3;)V", at = @At("HEAD"))
    private void bleachcraft$giftWallBeforeMove(MoverType type, Vec3 delta, CallbackInfo ci) {
        // Clear the wall direction every move so a stale one is never applied.
        bleachcraft$giftWallNormal = null;
        // The pre-move velocity is captured only while zones exist. Otherwise it stays null and
        // the end-of-move step does nothing.
        if (!GiftBereichZones.isEmpty(((Entity) (Object) this).level())) bleachcraft$giftWallPreVelocity = ((Entity) (Object) this).getDeltaMovement();
    }

    /**
     * After a move clamped by a wall, removes the part of the pre-move velocity pointing into the wall
     * and keeps the rest, except on axes the block collision stopped.
     */
    @Inject(
            method = "move(Lnet/minecraft/world/entity/MoverType;Lnet/minecraft/world/phys/Vec3;)V", at = @At("RETURN"))
    private void bleachcraft$giftWallOvershoot(MoverType type, Vec3 delta, CallbackInfo ci) {
        // Consume both values first so nothing carries over into the next move.
        Vec3 left = bleachcraft$giftWallPreVelocity;
        bleachcraft$giftWallPreVelocity = null;
        Vec3 normal = bleachcraft$giftWallNormal;
        bleachcraft$giftWallNormal = null;
        Vec3 before = left;
        if (normal == null || before == null) return;
        // A removed entity keeps whatever velocity the move left.
        if (((Entity) (Object) this).isRemoved()) return;
        // Only a positive component points into the wall. For example, before (0.5, 0, 0.2) with
        // normal (1, 0, 0) gives strength 0.5 and slide (0, 0, 0.2).
        double strength = before.dot(normal);
        // Velocity already moving away from the wall is kept whole.
        Vec3 slide = strength > 0 ? before.subtract(normal.scale(strength)) : before;
        Vec3 now = ((Entity) (Object) this).getDeltaMovement();
        // Axes the block collision stopped keep the engine's velocity; the others get the slide.
        ((Entity) (Object) this).setDeltaMovement(bleachcraft$giftWallBlockX ? now.x : slide.x,
                bleachcraft$giftWallBlockY ? now.y : slide.y, bleachcraft$giftWallBlockZ ? now.z : slide.z);
    }
}
