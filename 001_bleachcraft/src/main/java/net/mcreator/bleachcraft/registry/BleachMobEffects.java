/*
 * Declares the mod's mob effect register and queues one effect, "kisei", built through
 * KiseiPotionEffect's constructor. No method here attaches MOB_EFFECTS to an event bus, so whoever
 * uses it must do that before KISEI can resolve.
 */
package net.mcreator.bleachcraft.registry;

import net.mcreator.bleachcraft.potion.KiseiPotionEffect;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Potion effects owned by BleachCraft. */
public final class BleachMobEffects {
	public static final DeferredRegister<MobEffect> MOB_EFFECTS =
			DeferredRegister.create(Registries.MOB_EFFECT, "bleachcraft");

	public static final DeferredHolder<MobEffect, KiseiPotionEffect> KISEI =
			MOB_EFFECTS.register("kisei", KiseiPotionEffect::new);

	private BleachMobEffects() {
	}
}
