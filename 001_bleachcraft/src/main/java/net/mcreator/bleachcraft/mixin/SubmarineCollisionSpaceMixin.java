/*
 * Replaces vanilla's noEntityCollision answer with a submarine-aware check whenever submarines lie
 * near the tested box, so their oriented collision shape is respected.
 */
package net.mcreator.bleachcraft.mixin;

import java.util.List;

import net.mcreator.bleachcraft.entity.MultipartPresence;
import net.mcreator.bleachcraft.entity.SubmarineEntity;
import net.mcreator.bleachcraft.entity.submarine.SubmarineCollision;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(CollisionGetter.class)
interface SubmarineCollisionSpaceMixin {
	@Inject(method = "noEntityCollision", at = @At("HEAD"), cancellable = true)
	private void bleachcraft$orientedEntitySpace(@Nullable Entity source, AABB box, CallbackInfoReturnable<Boolean> cir) {
		// Collision getters that are not a Level, and levels with no submarines, fall straight
		// through to vanilla.
		if (!(this instanceof Level level) || !MultipartPresence.SUBMARINES.anyIn(level))
			return;
		List<SubmarineEntity> submarines = SubmarineCollision.nearby(level, source, box);
		// With no submarine near the box, vanilla's check runs. Otherwise the submarine-aware
		// result replaces vanilla's entirely, including its ordinary entity checks.
		if (!submarines.isEmpty())
			cir.setReturnValue(SubmarineCollision.entitySpaceClear(level, source, box, submarines));
	}
}
