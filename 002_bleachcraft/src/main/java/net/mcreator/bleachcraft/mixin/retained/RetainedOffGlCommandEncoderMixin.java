/*
 * Wraps the setup step of GlCommandEncoder.executeDraw. The original trySetup runs first, then its
 * boolean and the render pass go to RetainedFaceOffAdapter.afterSetup, whose answer becomes the
 * setup result executeDraw sees.
 */
package net.mcreator.bleachcraft.mixin.retained;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Collection;

import net.mcreator.bleachcraft.client.render.player.RetainedFaceOffAdapter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

@Mixin(targets = "com.mojang.blaze3d.opengl.GlCommandEncoder")
public abstract class RetainedOffGlCommandEncoderMixin {
    @WrapOperation(method = "executeDraw(Lcom/mojang/blaze3d/opengl/GlRenderPass;IIILcom/mojang/blaze3d/IndexType;II)V",
            require = 1, allow = 1, at = @At(value = "INVOKE",
            target = "Lcom/mojang/blaze3d/opengl/GlCommandEncoder;trySetup(Lcom/mojang/blaze3d/opengl/GlRenderPass;Ljava/util/Collection;)Z"))
    private boolean bleachcraft$retainedOffSetup(@Coerce Object encoder, @Coerce Object pass, Collection<String> dynamicUniforms, Operation<Boolean> original) {
        return RetainedFaceOffAdapter.afterSetup((RetainedGlRenderPassAccessor) pass, original.call(encoder, pass, dynamicUniforms));
    }
}
