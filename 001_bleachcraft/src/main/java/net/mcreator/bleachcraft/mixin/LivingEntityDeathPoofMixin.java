/*
 * Cancels vanilla's makePoofParticles before any of its code runs whenever DeathDissolveClient
 * reports this entity's id as dissolving, so the dissolve effect is not overlaid by the particle
 * cloud.
 */
package net.mcreator.bleachcraft.mixin;

import net.mcreator.bleachcraft.client.deathdissolve.DeathDissolveClient;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Suppresses vanilla's "poof" death particle cloud on dissolving mobs.
@Mixin(LivingEntity.class)
public abstract class LivingEntityDeathPoofMixin {
    @Inject(method = "makePoofParticles", at = @At("HEAD"), cancellable = true)
    private void bleachcraft$noPoofAfterDissolve(CallbackInfo ci) {
        // The lookup uses the numeric entity id from getId(), not the UUID; entities that are not
        // dissolving fall through to the vanilla particles.
        if (DeathDissolveClient.dissolving(((LivingEntity) (Object) this).getId())) {
            ci.cancel();
        }
    }
}
