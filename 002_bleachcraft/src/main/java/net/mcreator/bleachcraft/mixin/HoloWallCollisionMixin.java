package net.mcreator.bleachcraft.mixin;

import net.mcreator.bleachcraft.world.inner.HoloWalls;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes the {@link HoloWalls} solid: resolved movement and raw position changes are clamped against
 * them whenever they are not idle.
 */
@Mixin(Entity.class)
abstract class HoloWallCollisionMixin {

    /**
     * Clamps the movement {@code collide} resolved against the walls.
     */
    @Inject(
            method = "collide(Lnet/minecraft/world/phys/Vec3;)Lnet/minecraft/world/phys/Vec3;",
            at = @At("RETURN"),
            cancellable = true
    )
    private void bleachcraft$holoWallCollide(Vec3 requested,
                                             CallbackInfoReturnable<Vec3> cir) {
        // Idle walls cost one check per collide call.
        if (HoloWalls.isIdle()) return;
        // A null result means the movement is already allowed.
        Vec3 clamped = HoloWalls.clamp((Entity) (Object) this, cir.getReturnValue());
        if (clamped != null) cir.setReturnValue(clamped);
    }

    /**
     * Replaces a raw position that the walls reject with the clamped one.
     */
    @Inject(method = "setPosRaw(DDD)V", at = @At("HEAD"), cancellable = true)
    private void bleachcraft$holoWallSetPos(double x, double y, double z, CallbackInfo ci) {
        // Runs for every position change, so the idle case returns at once.
        if (HoloWalls.isIdle()) return;
        // A null result means the requested position is accepted as is.
        Vec3 clamped = HoloWalls.clampPosition((Entity) (Object) this, x, y, z);
        if (clamped == null) return;
        // The re-entrant setPosRaw below runs this injector again. clampPosition must therefore
        // return null for a position it produced, or the calls never end.
        ci.cancel();
        ((Entity) (Object) this).setPosRaw(clamped.x, clamped.y, clamped.z);
    }
}
