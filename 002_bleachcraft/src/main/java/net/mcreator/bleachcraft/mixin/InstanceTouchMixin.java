/*
 * Hooks the start of Player.touch and cancels the whole call whenever Instances.canInteract
 * rejects the pair, so none of vanilla's touch handling runs for that entity.
 */
package net.mcreator.bleachcraft.mixin;

import net.mcreator.bleachcraft.world.instance.Instances;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels {@link Player#touch(Entity)} for an entity the player may not interact with across
 * instances.
 */
@Mixin(Player.class)
public abstract class InstanceTouchMixin {

    @Inject(method = "touch", at = @At("HEAD"), cancellable = true)
    private void bleachcraft$noCrossInstanceTouch(Entity target, CallbackInfo ci) {
        // This check runs on every touch, even when no instance is active.
        if (!Instances.canInteract((Player) (Object) this, target)) ci.cancel();
    }

}
