/*
 * After Iris adds its common dynamic uniforms, this adds this mod's material-lighting uniforms and
 * then the Silbern dome uniforms to the same holder. Shader programs built from that holder
 * therefore see both sets next to Iris's own.
 */
package net.mcreator.bleachcraft.shadercompat.mixin;

import net.irisshaders.iris.gl.state.FogMode;
import net.irisshaders.iris.gl.uniform.DynamicUniformHolder;
import net.irisshaders.iris.uniforms.CommonUniforms;
import net.mcreator.bleachcraft.shadercompat.PackMaterialLighting;
import net.mcreator.bleachcraft.shadercompat.silbern.SilbernDomeShaders;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CommonUniforms.class, remap = false)
public abstract class PackMaterialUniformsMixin {

	/**
	 * TAIL runs after every uniform that Iris registers in this method; fogMode is taken only to
	 * match the target signature and is not used.
	 */
	@Inject(method = "addDynamicUniforms", at = @At("TAIL"))
	private static void bleachcraft$materialLightingUniforms(
			DynamicUniformHolder uniforms, FogMode fogMode, CallbackInfo callback) {
		PackMaterialLighting.registerUniforms(uniforms);
		SilbernDomeShaders.registerUniforms(uniforms);
	}
}
