/*
 * Hooks the custom-feature renderer's group build so a rigid grouping core sees each group before
 * it is drawn and wraps each per-submit geometry render call. At the head of buildGroup the whole
 * submit list goes to RigidGroupCore.prepare. After that, every CustomGeometryRenderer.render call
 * inside buildGroup is routed through RigidGroupCore.callback along with its submit and vertex
 * consumer. The core receives the original render as a runnable, and the render happens only when
 * the core runs it.
 */
package net.mcreator.bleachcraft.mixin.rigid;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.mcreator.bleachcraft.client.render.rigid.RigidGroupCore;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.feature.CustomFeatureRenderer;
import net.minecraft.client.renderer.feature.FeatureFrameContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CustomFeatureRenderer.class, priority = 950)
public abstract class RigidGroupedCustomFeatureRendererMixin {
	/**
	 * Runs before the method body, so prepare always sees the full list before any wrapped render
	 * call for that group; require and allow of 1 make loading fail unless exactly one match
	 * exists.
	 */
	@Inject(method = "buildGroup", at = @At("HEAD"), require = 1, allow = 1)
	private void bleachcraft$rigidGroup(FeatureFrameContext frameContext, List<CustomFeatureRenderer.Submit> submits, CallbackInfo callback) {
		RigidGroupCore.prepare(frameContext, submits);
	}

	@WrapOperation(
			method = "buildGroup",
			require = 1,
			allow = 1,
			at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/SubmitNodeCollector$CustomGeometryRenderer;render(Lcom/mojang/blaze3d/vertex/PoseStack$Pose;Lcom/mojang/blaze3d/vertex/VertexConsumer;)V")
	)
	private void bleachcraft$rigidCallback(SubmitNodeCollector.CustomGeometryRenderer renderer, PoseStack.Pose pose, VertexConsumer consumer, Operation<Void> original, @Local CustomFeatureRenderer.Submit submit) {
		// The @Local submit is the buildGroup local of that type at the call site, which lets the
		// core pair each consumer with the submit being drawn.
		RigidGroupCore.callback(submit, consumer, () -> original.call(renderer, pose, consumer));
	}
}
