/*
 * Exposes LivingEntity's private lastHurt float through a getter and a setter that share one name
 * and differ only by parameter.
 */
package net.mcreator.bleachcraft.mixin;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LivingEntity.class)
public interface LivingDamageMemoryAccessor {
    @Accessor("lastHurt")
    float bleachcraft$previousDamage();

    @Accessor("lastHurt")
    void bleachcraft$previousDamage(float previousDamage);
}
