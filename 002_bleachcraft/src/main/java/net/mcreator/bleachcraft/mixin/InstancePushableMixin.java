package net.mcreator.bleachcraft.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.function.Predicate;

import net.mcreator.bleachcraft.world.instance.Instances;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Partitions <b>entity pushing</b> by instance: while an instance area is active in the pusher's
 * level, {@link EntitySelector#pushableBy(Entity)} also requires that the two entities may interact.
 */
@Mixin(EntitySelector.class)
public abstract class InstancePushableMixin {

    @ModifyReturnValue(method = "pushableBy", at = @At("RETURN"))
    private static Predicate<Entity> bleachcraft$sameInstance(Predicate<Entity> original, @Local(argsOnly = true) Entity pusher) {
        // Without an active area in the pusher's level, vanilla's predicate is returned unchanged.
        if (!Instances.areaActive(pusher.level())) return original;
        // Both the vanilla test and the instance test must pass for a target to be pushed.
        return original.and(target -> Instances.canInteract(pusher, target));
    }
}
