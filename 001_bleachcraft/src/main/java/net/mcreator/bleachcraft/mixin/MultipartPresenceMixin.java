/*
 * Mixin into Entity that forwards every setLevelCallback call to MultipartPresence, passing the
 * entity and the new callback.
 */
package net.mcreator.bleachcraft.mixin;

import net.mcreator.bleachcraft.entity.MultipartPresence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntityInLevelCallback;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Tells MultipartPresence each time an entity's level callback changes: it enters or leaves its level. */
@Mixin(Entity.class)
abstract class MultipartPresenceMixin {
	/**
	 * At TAIL, so it runs once the new callback is already stored.
	 */
	@Inject(method = "setLevelCallback", at = @At("TAIL"))
	private void bleachcraft$levelCallbackChanged(EntityInLevelCallback callback, CallbackInfo ci) {
		// Cast through Object because this mixin class is not an Entity at compile time.
		MultipartPresence.levelCallbackChanged((Entity) (Object) this, callback);
	}
}
