/*
 * Defines a neutral mob effect with colour -1 and no behaviour of its own; m_6584_ returns true
 * for any arguments.
 */
package net.mcreator.bleachcraft.potion;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class HollowMobEffect extends MobEffect {
	public HollowMobEffect() {
		super(MobEffectCategory.NEUTRAL, -1);
	}

	@Override
	public boolean m_6584_(int duration, int amplifier) {
		return true;
	}
}
