package net.mcreator.bleachcraft.mixin;

import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hueco Mundo has no weather: the level reports that it cannot have weather, and its rain and thunder levels are
 * always zero.
 */
@Mixin(Level.class)
public abstract class HuecoMundoWeatherMixin {

    @Inject(method = "canHaveWeather", at = @At("HEAD"), cancellable = true)
    private void bleachcraft$dryHueco(CallbackInfoReturnable<Boolean> cir) {
        // Checked on every call, so the result follows the level's current dimension key.
        if (BleachDimensions.HUECO_MUNDO.equals(((Level) (Object) this).dimension())) {
            cir.setReturnValue(false);
        }
    }

    /**
     * One handler serves both methods because they share the float partialTick signature.
     */
    @Inject(method = {"getRainLevel", "getThunderLevel"}, at = @At("HEAD"), cancellable = true)
    private void bleachcraft$clearHuecoWeatherStrength(float partialTick, CallbackInfoReturnable<Float> cir) {
        if (BleachDimensions.HUECO_MUNDO.equals(((Level) (Object) this).dimension())) {
            cir.setReturnValue(0.0F);
        }
    }
}
