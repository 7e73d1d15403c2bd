/*
 * Defines a neutral, lasting mob effect that is never reported as beneficial and asks to be ticked
 * on every game tick.
 */
package net.mcreator.bleachcraft.potion;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class KiseiPotionEffect extends MobEffect {
	public KiseiPotionEffect() {
		super(MobEffectCategory.NEUTRAL, 10092288);
	}

	@Override
	public boolean isBeneficial() {
		// Reports not beneficial even though the category passed to super is NEUTRAL.
		return false;
	}

	@Override
	public boolean isInstantaneous() {
		return false;
	}

	@Override
	public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
		// Ticks every tick, whatever the remaining duration or amplifier.
		return true;
	}
}
