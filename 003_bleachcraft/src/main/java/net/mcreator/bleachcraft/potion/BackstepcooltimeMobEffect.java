/*
 * Defines a neutral mob effect with colour value -1 that does nothing itself; its m_6584_ returns
 * true for any arguments.
 */
package net.mcreator.bleachcraft.potion;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class BackstepcooltimeMobEffect extends MobEffect {
	public BackstepcooltimeMobEffect() {
		super(MobEffectCategory.NEUTRAL, -1);
	}

	@Override
	public boolean m_6584_(int duration, int amplifier) {
		return true;
	}
}
