/*
 * Forwards four points of the Iris pipeline's frame and lifetime to IrisReiatsuBridge.instance,
 * and does nothing while it is null. The points are the start of level rendering, the end of
 * beginTranslucents, the end of finalizeLevelRendering and the start of destroy. The pipeline's
 * render targets are passed to the two calls that work on its buffers.
 */
package net.mcreator.bleachcraft.shadercompat.mixin;

import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.targets.RenderTargets;
import net.mcreator.bleachcraft.shadercompat.IrisReiatsuBridge;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = IrisRenderingPipeline.class, remap = false)
public abstract class IrisPipelineMixin {
	/**
	 * The shadow field gives these hooks the pipeline's private render targets.
	 */
	@Shadow
	@Final
	private RenderTargets renderTargets;

	@Inject(method = "beginLevelRendering", at = @At("HEAD"), require = 1)
	private void bleachcraft$beginScene(CallbackInfo ci) {
		if (IrisReiatsuBridge.instance != null)
			IrisReiatsuBridge.instance.beginScene();
	}

	/**
	 * Runs after beginTranslucents returns, at the switch from opaque to translucent rendering.
	 */
	@Inject(method = "beginTranslucents", at = @At("RETURN"), require = 1)
	private void bleachcraft$opaqueDepthReady(CallbackInfo ci) {
		if (IrisReiatsuBridge.instance != null)
			IrisReiatsuBridge.instance.opaqueDepthReady(renderTargets);
	}

	@Inject(method = "finalizeLevelRendering", at = @At("RETURN"), require = 1)
	private void bleachcraft$compose(CallbackInfo ci) {
		if (IrisReiatsuBridge.instance != null)
			IrisReiatsuBridge.instance.finishScene(renderTargets);
	}

	/**
	 * Runs before destroy's own body, so the bridge drops its state while this pipeline still
	 * exists.
	 */
	@Inject(method = "destroy", at = @At("HEAD"), require = 1)
	private void bleachcraft$release(CallbackInfo ci) {
		if (IrisReiatsuBridge.instance != null)
			IrisReiatsuBridge.instance.invalidate();
	}
}
