/*
 * Adds a fixed-hunger flag to FoodData through RaceFoodPolicyAccess. While the flag is on, food is
 * pinned at level 20 with zero saturation and zero exhaustion. Every method that would change
 * these values is cancelled at its start, so nothing can drift.
 */
package net.mcreator.bleachcraft.mixin;

import net.mcreator.bleachcraft.stats.RaceFoodPolicyAccess;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.level.storage.ValueInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FoodData.class)
public abstract class RaceHungerMixin implements RaceFoodPolicyAccess {
	@Shadow private int foodLevel;
	@Shadow private float saturationLevel;
	@Shadow private float exhaustionLevel;

	@Unique private boolean bleachcraft$fixedHunger;

	@Override
	public void bleachcraft$setFixedHunger(boolean fixedHunger) {
		// Setting the same value again does nothing, so re-enabling does not reset food. Disabling
		// leaves the current values as they are.
		if (bleachcraft$fixedHunger == fixedHunger)
			return;
		bleachcraft$fixedHunger = fixedHunger;
		if (fixedHunger)
			bleachcraft$initializeFixedFood();
	}

	@Override
	public boolean bleachcraft$hasFixedHunger() {
		return bleachcraft$fixedHunger;
	}

	@Unique
	private void bleachcraft$initializeFixedFood() {
		// The shadowed fields are written directly, because the setters are cancelled while the
		// flag is on.
		foodLevel = 20;
		saturationLevel = 0.0F;
		exhaustionLevel = 0.0F;
	}

	@Inject(method = "add", at = @At("HEAD"), cancellable = true)
	private void bleachcraft$preventNutrition(int nutrition, float saturationModifier, CallbackInfo callback) {
		if (bleachcraft$fixedHunger)
			callback.cancel();
	}

	@Inject(method = "addExhaustion", at = @At("HEAD"), cancellable = true)
	private void bleachcraft$preventExhaustion(float exhaustion, CallbackInfo callback) {
		if (bleachcraft$fixedHunger)
			callback.cancel();
	}

	@Inject(method = "setFoodLevel", at = @At("HEAD"), cancellable = true)
	private void bleachcraft$preventFoodChange(int foodLevel, CallbackInfo callback) {
		if (bleachcraft$fixedHunger)
			callback.cancel();
	}

	@Inject(method = "setSaturation", at = @At("HEAD"), cancellable = true)
	private void bleachcraft$preventSaturationChange(float saturation, CallbackInfo callback) {
		if (bleachcraft$fixedHunger)
			callback.cancel();
	}

	/**
	 * Runs after the saved values are read, so they are overwritten with the fixed values. The
	 * flag itself is not read from the input here; whatever it holds when loading finishes decides
	 * the outcome.
	 */
	@Inject(method = "readAdditionalSaveData", at = @At("RETURN"))
	private void bleachcraft$restoreFoodPolicy(ValueInput input, CallbackInfo callback) {
		if (bleachcraft$fixedHunger)
			bleachcraft$initializeFixedFood();
	}
}
