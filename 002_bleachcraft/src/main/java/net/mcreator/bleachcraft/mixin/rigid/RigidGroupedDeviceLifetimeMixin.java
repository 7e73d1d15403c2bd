/*
 * Clears rigid program admissions at the head of both GlDevice.clearPipelineCache and
 * GlDevice.close; require and allow of 2 make loading fail unless both methods match.
 */
package net.mcreator.bleachcraft.mixin.rigid;

import net.mcreator.bleachcraft.client.render.rigid.RigidGroupedPrograms;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.mojang.blaze3d.opengl.GlDevice")
public abstract class RigidGroupedDeviceLifetimeMixin {
	@Inject(method = {"clearPipelineCache", "close"}, at = @At("HEAD"), require = 2, allow = 2)
	private void bleachcraft$invalidatePrograms(CallbackInfo callback) {
		RigidGroupedPrograms.clearAdmissions();
	}
}
