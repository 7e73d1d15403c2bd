/*
 * On the client only, appends the Silbern dome's environment attribute layers after the default
 * layers whenever a Silbern level builds its attribute system.
 */
package net.mcreator.bleachcraft.mixin;

import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.silbern.SilbernDome;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EnvironmentAttributeSystem.Builder.class)
public abstract class SilbernDomeAttributesMixin {
	@Inject(method = "addDefaultLayers", at = @At("TAIL"))
	private void bleachcraft$silbernDome(Level level, CallbackInfoReturnable<EnvironmentAttributeSystem.Builder> ci) {
		// The cast through Object is needed because the mixin class is not the Builder type at
		// compile time.
		if (level.isClientSide() && BleachDimensions.SILBERN.equals(level.dimension()))
			SilbernDome.addLayers((EnvironmentAttributeSystem.Builder) (Object) this, level);
	}
}
