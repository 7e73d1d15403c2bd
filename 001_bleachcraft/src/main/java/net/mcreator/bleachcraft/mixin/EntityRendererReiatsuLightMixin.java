/*
 * After vanilla computes an entity's packed light, samples the Reiatsu colour at the entity's
 * light probe position and attaches it to the packed value, then lets SubmarineInteriorLight
 * adjust the result for riders. The submarine step therefore receives the already coloured value.
 */
package net.mcreator.bleachcraft.mixin;

import net.mcreator.bleachcraft.client.render.reiatsu.light.ReiatsuColoredLightEngine;
import net.mcreator.bleachcraft.client.render.reiatsu.light.ReiatsuPackedLight;
import net.mcreator.bleachcraft.client.render.reiatsu.light.SubmarineInteriorLight;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityRenderer.class)
public abstract class EntityRendererReiatsuLightMixin {
	@Inject(method = "getPackedLightCoords", at = @At("RETURN"), cancellable = true)
	private void bleachcraft$attachEntityReiatsuLight(Entity entity, float partialTick,
			CallbackInfoReturnable<Integer> callback) {
		int packedLight = callback.getReturnValueI();
		// Sampled at the interpolated light probe position, so the colour follows the entity
		// between ticks.
		ReiatsuPackedLight.Rgb reiatsuLight = ReiatsuColoredLightEngine.sample(entity.getLightProbePosition(partialTick));
		callback.setReturnValue(SubmarineInteriorLight.applyRider(entity, partialTick,
				ReiatsuPackedLight.attach(packedLight, reiatsuLight)));
	}
}
