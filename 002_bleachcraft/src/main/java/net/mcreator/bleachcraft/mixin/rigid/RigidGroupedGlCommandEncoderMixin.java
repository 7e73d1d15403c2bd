/*
 * Wraps both native indexed instanced draws inside GlCommandEncoder.drawFromBuffers, and the pass
 * setup call in executeDraw. When GPU proof is armed and the proof group is non-zero, each draw is
 * bracketed by capture and completion calls. Otherwise, if screen metrics are enabled, the draw
 * runs through the metrics path with the bridge's screen route. In every other case it runs
 * unchanged. The setup wrapper gives the GPU bridge the pass and the vanilla setup result, and the
 * bridge decides the boolean that executeDraw receives.
 */
package net.mcreator.bleachcraft.mixin.rigid;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Collection;

import net.mcreator.bleachcraft.client.render.rigid.RigidGroupedGpuBridge;
import net.mcreator.bleachcraft.client.render.rigid.RigidGroupedGpuProof;
import net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof;
import net.mcreator.bleachcraft.client.render.rigid.RigidGroupedScreenMetrics;
import net.mcreator.bleachcraft.mixin.retained.RetainedGlRenderPassAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

@Mixin(targets = "com.mojang.blaze3d.opengl.GlCommandEncoder")
public abstract class RigidGroupedGlCommandEncoderMixin {
	@WrapOperation(
			method = "drawFromBuffers",
			require = 1,
			allow = 1,
			at = @At(value = "INVOKE", remap = false, target = "Lorg/lwjgl/opengl/GL33C;glDrawElementsInstancedBaseVertex(IIIJII)V")
	)
	private void bleachcraft$rigidNative(int mode, int indexCount, int type, long offset, int instanceCount, int baseVertex, Operation<Void> original) {
		// Both conditions are needed. An armed proof with group 0 falls through to the metrics
		// path or the plain draw.
		if (RigidGroupedGpuProof.armed() && RigidGroupedProof.group() != 0L) {
			var binding = RigidGroupedGpuBridge.proofBinding();
			// This GL entry point takes no base instance, so 0 goes in that slot of the proof
			// signature.
			var capture = RigidGroupedGpuProof.beforeNative(mode, indexCount, type, offset, instanceCount, baseVertex, 0, binding);
			// A non-null binding that produces no capture is a hard error; with a null binding, a
			// null capture is accepted and the draw proceeds.
			if (binding != null && capture == null) throw new IllegalStateException("Rigid proof refused native resident output");
			// Tracks whether the native call returned normally, so the finally reports
			// returned(capture, false) if the draw throws; completed is reached only after a
			// normal return.
			boolean returned = false;
			try {
				original.call(mode, indexCount, type, offset, instanceCount, baseVertex);
				returned = true;
			} finally {
				RigidGroupedGpuProof.returned(capture, returned);
			}
			RigidGroupedGpuProof.completed(indexCount, instanceCount, baseVertex, 0);
		} else if (RigidGroupedScreenMetrics.enabled()) {
			// The false flag marks the entry point without a base instance; the base-instance
			// wrapper below passes true.
			RigidGroupedScreenMetrics.drawNative(original, mode, indexCount, type, offset, instanceCount, baseVertex, 0, false, RigidGroupedGpuBridge.screenRoute());
		} else original.call(mode, indexCount, type, offset, instanceCount, baseVertex);
	}

	@WrapOperation(
			method = "drawFromBuffers",
			require = 1,
			allow = 1,
			at = @At(value = "INVOKE", remap = false, target = "Lorg/lwjgl/opengl/ARBBaseInstance;glDrawElementsInstancedBaseVertexBaseInstance(IIIJIII)V")
	)
	private void bleachcraft$rigidNativeBase(int mode, int indexCount, int type, long offset, int instanceCount, int baseVertex, int baseInstance, Operation<Void> original) {
		// Same flow as the wrapper above, for the ARBBaseInstance entry point, with the real base
		// instance forwarded to both proof and metrics.
		if (RigidGroupedGpuProof.armed() && RigidGroupedProof.group() != 0L) {
			var binding = RigidGroupedGpuBridge.proofBinding();
			var capture = RigidGroupedGpuProof.beforeNative(mode, indexCount, type, offset, instanceCount, baseVertex, baseInstance, binding);
			if (binding != null && capture == null) throw new IllegalStateException("Rigid proof refused native resident base-instance output");
			boolean returned = false;
			try {
				original.call(mode, indexCount, type, offset, instanceCount, baseVertex, baseInstance);
				returned = true;
			} finally {
				RigidGroupedGpuProof.returned(capture, returned);
			}
			RigidGroupedGpuProof.completed(indexCount, instanceCount, baseVertex, baseInstance);
		} else if (RigidGroupedScreenMetrics.enabled()) {
			RigidGroupedScreenMetrics.drawNative(original, mode, indexCount, type, offset, instanceCount, baseVertex, baseInstance, true, RigidGroupedGpuBridge.screenRoute());
		} else original.call(mode, indexCount, type, offset, instanceCount, baseVertex, baseInstance);
	}

	@WrapOperation(
			method = "executeDraw(Lcom/mojang/blaze3d/opengl/GlRenderPass;IIILcom/mojang/blaze3d/IndexType;II)V",
			require = 1,
			allow = 1,
			at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/opengl/GlCommandEncoder;trySetup(Lcom/mojang/blaze3d/opengl/GlRenderPass;Ljava/util/Collection;)Z")
	)
	private boolean bleachcraft$rigidSetup(@Coerce Object encoder, @Coerce Object pass, Collection<String> dynamicUniforms, Operation<Boolean> original) {
		// @Coerce lets the encoder and pass arrive as Object. The cast succeeds only if the pass
		// object implements RetainedGlRenderPassAccessor. Vanilla setup always runs first, and the
		// bridge's answer replaces its result.
		return RigidGroupedGpuBridge.afterSetup((RetainedGlRenderPassAccessor) pass, original.call(encoder, pass, dynamicUniforms));
	}
}
