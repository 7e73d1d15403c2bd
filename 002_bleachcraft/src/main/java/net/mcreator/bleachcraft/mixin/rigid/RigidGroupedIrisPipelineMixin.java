/*
 * Makes each Iris shader creation also register rigid grouped variants, and ties that bookkeeping
 * to the Iris pipeline's lifetime. Each IrisRenderingPipeline carries a construction slot, created
 * on demand and exposed through the ConstructingOwner interface. In createShader, the normal
 * ShaderCreator.create call runs first. RigidGroupedIrisPrograms then receives a factory that,
 * given a capacity, creates the same program under a suffixed name. The baseline shader is what
 * createShader returns. When the ProgramSet constructor returns, and at the start of destroy, the
 * programs class is told that the pipeline is ready or going away.
 */
package net.mcreator.bleachcraft.mixin.rigid;

import com.google.common.collect.ImmutableSet;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import net.irisshaders.iris.gl.blending.AlphaTest;
import net.irisshaders.iris.gl.framebuffer.GlFramebuffer;
import net.irisshaders.iris.gl.state.FogMode;
import net.irisshaders.iris.gl.state.ShaderAttributeInputs;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.WorldRenderingPipeline;
import net.irisshaders.iris.pipeline.programs.ShaderCreator;
import net.irisshaders.iris.pipeline.programs.ShaderKey;
import net.irisshaders.iris.pipeline.programs.ShaderSupplier;
import net.irisshaders.iris.pipeline.transform.Patch;
import net.irisshaders.iris.shaderpack.loading.ProgramId;
import net.irisshaders.iris.shaderpack.programs.ProgramSource;
import net.irisshaders.iris.uniforms.FrameUpdateNotifier;
import net.irisshaders.iris.uniforms.custom.CustomUniforms;
import net.mcreator.bleachcraft.client.compat.retained.RetainedFaceConstructionSlot;
import net.mcreator.bleachcraft.client.render.rigid.RigidGroupedIrisPrograms;
import net.mcreator.bleachcraft.client.render.rigid.RigidGroupedPrograms;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = IrisRenderingPipeline.class, remap = false)
public abstract class RigidGroupedIrisPipelineMixin implements RigidGroupedIrisPrograms.ConstructingOwner {
	@Unique private RetainedFaceConstructionSlot<IntFunction<ShaderSupplier>> bleachcraft$rigidConstruction;

	@Override
	public RetainedFaceConstructionSlot<IntFunction<ShaderSupplier>> bleachcraft$rigidConstruction() {
		// Created on first access; from then on this pipeline's accessor returns the same slot
		// instance.
		if (this.bleachcraft$rigidConstruction == null) this.bleachcraft$rigidConstruction = new RetainedFaceConstructionSlot<>();
		return this.bleachcraft$rigidConstruction;
	}

	@WrapOperation(
			method = "createShader(Ljava/lang/String;Lnet/irisshaders/iris/pipeline/programs/ShaderKey;Lnet/irisshaders/iris/shaderpack/programs/ProgramSource;Lnet/irisshaders/iris/shaderpack/loading/ProgramId;Lnet/irisshaders/iris/gl/blending/AlphaTest;Lcom/mojang/blaze3d/vertex/VertexFormat;Lnet/irisshaders/iris/gl/state/FogMode;ZZZZZLnet/irisshaders/iris/pipeline/transform/Patch;)Lnet/irisshaders/iris/pipeline/programs/ShaderSupplier;",
			remap = false,
			require = 1,
			allow = 1,
			at = @At(
					value = "INVOKE",
					remap = false,
					target = "Lnet/irisshaders/iris/pipeline/programs/ShaderCreator;create(Lnet/irisshaders/iris/pipeline/WorldRenderingPipeline;Ljava/lang/String;Lnet/irisshaders/iris/pipeline/programs/ShaderKey;Lnet/irisshaders/iris/shaderpack/programs/ProgramSource;Lnet/irisshaders/iris/shaderpack/loading/ProgramId;Lnet/irisshaders/iris/gl/framebuffer/GlFramebuffer;Lnet/irisshaders/iris/gl/framebuffer/GlFramebuffer;Lnet/irisshaders/iris/gl/blending/AlphaTest;Lcom/mojang/blaze3d/vertex/VertexFormat;Lnet/irisshaders/iris/gl/state/ShaderAttributeInputs;Lnet/irisshaders/iris/uniforms/FrameUpdateNotifier;Lnet/irisshaders/iris/pipeline/IrisRenderingPipeline;Ljava/util/function/Supplier;Lnet/irisshaders/iris/gl/state/FogMode;ZZZZLnet/irisshaders/iris/uniforms/custom/CustomUniforms;Lnet/irisshaders/iris/pipeline/transform/Patch;)Lnet/irisshaders/iris/pipeline/programs/ShaderSupplier;"
			)
	)
	private ShaderSupplier bleachcraft$rigidVariant(
			WorldRenderingPipeline world, String name, ShaderKey key, ProgramSource source, ProgramId programId,
			GlFramebuffer before, GlFramebuffer after, AlphaTest alpha, VertexFormat vertexFormat, ShaderAttributeInputs inputs,
			FrameUpdateNotifier notifier, IrisRenderingPipeline owner, Supplier<ImmutableSet<Integer>> flipped,
			FogMode fog, boolean intensity, boolean fullbright, boolean lines, boolean ie,
			CustomUniforms uniforms, Patch patch, Operation<ShaderSupplier> original
	) {
		// Built with the untouched arguments before any variant work, and returned as
		// createShader's result.
		var baseline = original.call(world, name, key, source, programId, before, after, alpha, vertexFormat, inputs, notifier, owner, flipped, fog, intensity, fullbright, lines, ie, uniforms, patch);
		// Variants use the rigid vertex format in place of the original one
		RigidGroupedIrisPrograms.compileVariant(owner, key, capacity -> {
			try {
				// compileContext() is read each time the factory is invoked, not when createShader
				// runs. For example, a shader named gbuffers_entities at capacity 64 becomes
				// gbuffers_entities_bc_rigid_64, or gbuffers_entities_bc_rigid_64_proof when the
				// context is a proof build. Every argument except the name and format is forwarded
				// unchanged.
				return ShaderCreator.create(world, name + "_bc_rigid_" + capacity + (RigidGroupedIrisPrograms.compileContext().proof ? "_proof" : ""), key, source, programId, before, after, alpha, RigidGroupedPrograms.format(), inputs, notifier, owner, flipped, fog, intensity, fullbright, lines, ie, uniforms, patch);
			} catch (IOException exception) {
				// The lambda cannot throw the checked IOException, so it is rethrown unchecked
				// with the original as its cause.
				throw new IllegalStateException("Rigid grouped shader creation failed", exception);
			}
		});
		return baseline;
	}

	/**
	 * Fires at the return of the ProgramSet constructor, so ownerReady sees a fully constructed
	 * pipeline.
	 */
	@Inject(method = "<init>(Lnet/irisshaders/iris/shaderpack/programs/ProgramSet;)V", remap = false, at = @At("RETURN"), require = 1)
	private void bleachcraft$rigidReady(CallbackInfo callback) {
		// The cast through Object is needed because the mixin class is not statically a subtype of
		// IrisRenderingPipeline.
		RigidGroupedIrisPrograms.ownerReady((IrisRenderingPipeline) (Object) this);
	}

	@Inject(method = "destroy()V", remap = false, at = @At("HEAD"), require = 1, allow = 1)
	private void bleachcraft$rigidDestroy(CallbackInfo callback) {
		// Runs at the head of destroy, before the rest of Iris's teardown for this pipeline.
		RigidGroupedIrisPrograms.ownerDestroy((IrisRenderingPipeline) (Object) this);
	}
}
