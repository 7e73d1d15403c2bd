/*
 * Keeps entities from passing through the world boss wall during Entity.move while letting them
 * slide along it. At move entry the wall normal is reset and, if a wall exists, the current
 * velocity is saved. When collide returns, a non-null wall clamp replaces the movement and records
 * the wall direction plus which axes vanilla collision had already blocked. At move exit the saved
 * state is cleared and, for a live entity, velocity is rebuilt from the saved velocity minus its
 * into-wall part. The state lives on the entity and is valid only between the start and end of one
 * move call.
 */
package net.mcreator.bleachcraft.mixin;

import net.mcreator.bleachcraft.story.worldboss.WorldBossWall;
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
 * Clamps Entity.collide to the world boss wall and slides the surviving tangential velocity afterwards,
 * so a mob is not pinned against the wall.
 */
@Mixin(Entity.class)
abstract class WorldBossWallCollisionMixin {

   /**
    * Velocity from before the move, captured only when a wall exists; it is consumed and cleared
    * when the move returns.
    */
   @Unique private Vec3 bleachcraft$worldBossPreVelocity;
   /**
    * Direction toward the wall from a clamp in the current move; null means no clamp happened.
    */
   @Unique private Vec3 bleachcraft$worldBossNormal;
   /**
    * True when vanilla collision had already changed that axis of the movement; these axes keep
    * vanilla's velocity after the move.
    */
   @Unique private boolean bleachcraft$worldBossBlockX;
   @Unique private boolean bleachcraft$worldBossBlockY;
   @Unique private boolean bleachcraft$worldBossBlockZ;

   @Inject(method = "move(Lnet/minecraft/world/entity/MoverType;Lnet/minecraft/world/phys/Vec3;)V", at = @At("HEAD"))
   private void bleachcraft$worldBossBeforeMove(MoverType type, Vec3 movement, CallbackInfo ci) {
      // Reset at every move start so a clamp from an earlier move cannot cause sliding in this
      // one.
      this.bleachcraft$worldBossNormal = null;
      if (!WorldBossWall.isEmpty()) {
         this.bleachcraft$worldBossPreVelocity = ((Entity)(Object)this).getDeltaMovement();
      }
   }

   @Inject(method = "collide(Lnet/minecraft/world/phys/Vec3;)Lnet/minecraft/world/phys/Vec3;", at = @At("RETURN"), cancellable = true)
   private void bleachcraft$worldBossCollide(Vec3 wanted, CallbackInfoReturnable<Vec3> cir) {
      if (WorldBossWall.isEmpty()) return;
      Vec3 actual = cir.getReturnValue();
      WorldBossWall.Clamp clamp = WorldBossWall.clamp((Entity)(Object)this, wanted, actual);
      // A null clamp leaves vanilla's collision result and the entity's velocity untouched.
      if (clamp == null) return;
      this.bleachcraft$worldBossNormal = clamp.towardWall();
      this.bleachcraft$worldBossBlockX = !Mth.equal(wanted.x, actual.x);
      // Y uses exact inequality, whereas X and Z go through Mth.equal's small tolerance.
      this.bleachcraft$worldBossBlockY = wanted.y != actual.y;
      this.bleachcraft$worldBossBlockZ = !Mth.equal(wanted.z, actual.z);
      cir.setReturnValue(clamp.movement());
   }

   @Inject(method = "move(Lnet/minecraft/world/entity/MoverType;Lnet/minecraft/world/phys/Vec3;)V", at = @At("RETURN"))
   private void bleachcraft$worldBossAfterMove(MoverType type, Vec3 movement, CallbackInfo ci) {
      Vec3 normal = this.bleachcraft$worldBossNormal;
      Vec3 preVelocity = this.bleachcraft$worldBossPreVelocity;
      // Both fields are cleared before the early returns so nothing carries over into the next
      // move.
      this.bleachcraft$worldBossNormal = null;
      this.bleachcraft$worldBossPreVelocity = null;
      if (normal == null || preVelocity == null) return;
      Entity self = (Entity)(Object)this;
      // The velocity of a removed entity is left alone.
      if (self.isRemoved()) return;

      // Strip only the into-wall component of the pre-move velocity; blocked axes keep vanilla's result.
      double into = preVelocity.dot(normal);
      // Example: a velocity of (0.3, 0, 0.4) with normal (1, 0, 0) gives into = 0.3 and a
      // tangential velocity of (0, 0, 0.4); when into ≤ 0 the entity is moving away and keeps its
      // full velocity.
      Vec3 tangential = into > 0.0 ? preVelocity.subtract(normal.scale(into)) : preVelocity;
      Vec3 vanilla = self.getDeltaMovement();
      self.setDeltaMovement(
         this.bleachcraft$worldBossBlockX ? vanilla.x : tangential.x,
         this.bleachcraft$worldBossBlockY ? vanilla.y : tangential.y,
         this.bleachcraft$worldBossBlockZ ? vanilla.z : tangential.z
      );
   }
}
