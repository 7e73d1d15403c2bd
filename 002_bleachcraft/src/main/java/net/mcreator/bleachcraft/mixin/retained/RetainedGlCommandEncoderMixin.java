/*
 * Wraps the trySetup call inside GlCommandEncoder.executeDraw so that
 * RetainedFaceIrisAdapter.afterSetup gets the render pass and the original setup result, and
 * executeDraw continues with whatever afterSetup returns.
 */
package net.mcreator.bleachcraft.mixin.retained;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Collection;

import net.mcreator.bleachcraft.client.compat.retained.RetainedFaceIrisAdapter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

@Mixin(targets = "com.mojang.blaze3d.opengl.GlCommandEncoder")
public abstract class RetainedGlCommandEncoderMixin {
	@WrapOperation(method = "executeDraw(Lcom/mojang/blaze3d/opengl/GlRenderPass;IIILcom/mojang/blaze3d/IndexType;II)V",
			require = 1, allow = 1,
			at = @At(value = "INVOKE",
				target = "Lcom/mojang/blaze3d/opengl/GlCommandEncoder;trySetup(Lcom/mojang/blaze3d/opengl/GlRenderPass;Ljava/util/Collection;)Z"))
	private boolean bleachcraft$retainedSetup(@Coerce Object encoder, @Coerce Object pass,
			Collection<String> declared, Operation<Boolean> setup) {
		return RetainedFaceIrisAdapter.afterSetup((RetainedGlRenderPassAccessor) pass,
				setup.call(encoder, pass, declared));
	}
}
