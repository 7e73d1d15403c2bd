/*
 * Hooks Iris's rendering pipeline so that the ShaderCreator.create call inside createShader is
 * paired with a second variant handed to RetainedFaceIrisAdapter, while the pipeline still
 * receives the unaltered baseline. The pipeline object itself acts as the ConstructingOwner and
 * holds a lazily made construction slot. The adapter is told when a pipeline's constructor returns
 * and when its destroy begins, so owner-keyed state can be set up once every field exists and
 * released before teardown.
 */
package net.mcreator.bleachcraft.mixin.retained;

import com.google.common.collect.ImmutableSet;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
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
import net.mcreator.bleachcraft.client.compat.retained.RetainedFaceIrisAdapter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = IrisRenderingPipeline.class, remap = false)
public abstract class RetainedIrisPipelineMixin implements RetainedFaceIrisAdapter.ConstructingOwner {
    /**
     * Per-pipeline slot added by the mixin; it stays null until the accessor below first runs.
     */
    @Unique private RetainedFaceConstructionSlot<Supplier<ShaderSupplier>> bleachcraft$retainedConstruction;

    @Override
    public RetainedFaceConstructionSlot<Supplier<ShaderSupplier>> bleachcraft$retainedConstruction() {
        // Created on first request so callers never get null; each later call returns the same
        // instance for this pipeline.
        if (this.bleachcraft$retainedConstruction == null) {
            this.bleachcraft$retainedConstruction = new RetainedFaceConstructionSlot<>();
        }
        return this.bleachcraft$retainedConstruction;
    }

    /**
     * With require and allow both 1, Mixin fails to load unless exactly one create call inside
     * createShader is matched. The parameters mirror create's arguments in order, followed by the
     * Operation for the wrapped call.
     */
    @WrapOperation(method = "createShader(Ljava/lang/String;Lnet/irisshaders/iris/pipeline/programs/ShaderKey;Lnet/irisshaders/iris/shaderpack/programs/ProgramSource;Lnet/irisshaders/iris/shaderpack/loading/ProgramId;Lnet/irisshaders/iris/gl/blending/AlphaTest;Lcom/mojang/blaze3d/vertex/VertexFormat;Lnet/irisshaders/iris/gl/state/FogMode;ZZZZZLnet/irisshaders/iris/pipeline/transform/Patch;)Lnet/irisshaders/iris/pipeline/programs/ShaderSupplier;",
            remap = false, require = 1, allow = 1, at = @At(value = "INVOKE", remap = false,
                    target = "Lnet/irisshaders/iris/pipeline/programs/ShaderCreator;create(Lnet/irisshaders/iris/pipeline/WorldRenderingPipeline;Ljava/lang/String;Lnet/irisshaders/iris/pipeline/programs/ShaderKey;Lnet/irisshaders/iris/shaderpack/programs/ProgramSource;Lnet/irisshaders/iris/shaderpack/loading/ProgramId;Lnet/irisshaders/iris/gl/framebuffer/GlFramebuffer;Lnet/irisshaders/iris/gl/framebuffer/GlFramebuffer;Lnet/irisshaders/iris/gl/blending/AlphaTest;Lcom/mojang/blaze3d/vertex/VertexFormat;Lnet/irisshaders/iris/gl/state/ShaderAttributeInputs;Lnet/irisshaders/iris/uniforms/FrameUpdateNotifier;Lnet/irisshaders/iris/pipeline/IrisRenderingPipeline;Ljava/util/function/Supplier;Lnet/irisshaders/iris/gl/state/FogMode;ZZZZLnet/irisshaders/iris/uniforms/custom/CustomUniforms;Lnet/irisshaders/iris/pipeline/transform/Patch;)Lnet/irisshaders/iris/pipeline/programs/ShaderSupplier;"))
    private ShaderSupplier bleachcraft$retainedVariant(WorldRenderingPipeline world, String name, ShaderKey key, ProgramSource source, ProgramId programId, GlFramebuffer before, GlFramebuffer after, AlphaTest alpha, VertexFormat vertexFormat, ShaderAttributeInputs inputs, FrameUpdateNotifier notifier, IrisRenderingPipeline owner, Supplier<ImmutableSet<Integer>> flipped, FogMode fog, boolean intensity, boolean fullbright, boolean lines, boolean entityFlag, CustomUniforms uniforms, Patch patch, Operation<ShaderSupplier> original) {
        // The original call runs first with untouched arguments, so the pipeline gets the same
        // shader it would without this hook.
        ShaderSupplier baseline = original.call(world, name, key, source, programId, before, after, alpha, vertexFormat, inputs, notifier, owner, flipped, fog, intensity, fullbright, lines, entityFlag, uniforms, patch);
        // The variant reuses every argument except two: the name gets the suffix
        // _bc_retained_face, and the vertex format is replaced by ownedFormat. For example,
        // gbuffers_entities becomes gbuffers_entities_bc_retained_face. When the supplier runs is
        // up to compileVariant.
        RetainedFaceIrisAdapter.compileVariant(owner, key, () -> {
            try { return ShaderCreator.create(world, name + "_bc_retained_face", key, source, programId, before, after, alpha, RetainedFaceIrisAdapter.ownedFormat(), inputs, notifier, owner, flipped, fog, intensity, fullbright, lines, entityFlag, uniforms, patch); }
            catch (IOException failure) { throw new IllegalStateException("Retained shader creation failed", failure); }
        });
        return baseline;
    }

    /**
     * At RETURN the constructor has finished, so the adapter sees a fully initialised pipeline.
     */
    @Inject(method = "<init>(Lnet/irisshaders/iris/shaderpack/programs/ProgramSet;)V",
            remap = false, require = 1, at = @At("RETURN"))
    private void bleachcraft$retainedReady(CallbackInfo callback) {
        RetainedFaceIrisAdapter.ownerReady((IrisRenderingPipeline) (Object) this);
    }

    /**
     * Runs at HEAD, before destroy's own body, so the adapter drops its per-pipeline state first.
     */
    @Inject(method = "destroy()V", remap = false, require = 1, allow = 1, at = @At("HEAD"))
    private void bleachcraft$retainedDestroy(CallbackInfo callback) { RetainedFaceIrisAdapter.ownerDestroy((IrisRenderingPipeline) (Object) this); }
}
