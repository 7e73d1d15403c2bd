/*
 * Defines a neutral, behaviourless mob effect with colour -1; m_6584_ returns true for any
 * duration and amplifier.
 */
package net.mcreator.bleachcraft.potion;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class CooltimeMobEffect extends MobEffect {
	public CooltimeMobEffect() {
		super(MobEffectCategory.NEUTRAL, -1);
	}

	@Override
	public boolean m_6584_(int duration, int amplifier) {
		return true;
	}
}
