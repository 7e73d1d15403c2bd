/*
 * Hooks Iris's ShaderCreator at four points for RetainedFaceIrisAdapter. Compile info logs and the
 * vanilla-patched shader sources pass through the adapter, and its return values replace the
 * originals. The GL program and shader IDs created during linking and compiling are recorded in
 * the adapter's current CompileContext when one is present, giving the adapter the GL objects of
 * that compile. Every hook uses require and allow of 1, so Mixin rejects the class unless each
 * target call is matched exactly once.
 */
package net.mcreator.bleachcraft.mixin.retained;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Map;

import net.irisshaders.iris.pipeline.programs.ShaderCreator;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.mcreator.bleachcraft.client.compat.retained.RetainedFaceIrisAdapter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = ShaderCreator.class, remap = false)
public abstract class RetainedShaderCreatorMixin {
    /**
     * The rest of createShader continues with whatever string shaderLog returns, in place of the
     * info log read from GL.
     */
    @ModifyExpressionValue(method = "createShader(Ljava/lang/String;Lnet/irisshaders/iris/gl/shader/ShaderType;Ljava/lang/String;)I",
            remap = false, require = 1, allow = 1, at = @At(value = "INVOKE", remap = false,
            target = "Lnet/irisshaders/iris/gl/IrisRenderSystem;getShaderInfoLog(I)Ljava/lang/String;"))
    private static String bleachcraft$rejectCompileLog(String original) { return RetainedFaceIrisAdapter.shaderLog(original); }

    /**
     * The per-stage source map from patchVanilla is replaced by adaptTransformed's result before
     * create uses it.
     */
    @ModifyExpressionValue(method = "create(Lnet/irisshaders/iris/pipeline/WorldRenderingPipeline;Ljava/lang/String;Lnet/irisshaders/iris/pipeline/programs/ShaderKey;Lnet/irisshaders/iris/shaderpack/programs/ProgramSource;Lnet/irisshaders/iris/shaderpack/loading/ProgramId;Lnet/irisshaders/iris/gl/framebuffer/GlFramebuffer;Lnet/irisshaders/iris/gl/framebuffer/GlFramebuffer;Lnet/irisshaders/iris/gl/blending/AlphaTest;Lcom/mojang/blaze3d/vertex/VertexFormat;Lnet/irisshaders/iris/gl/state/ShaderAttributeInputs;Lnet/irisshaders/iris/uniforms/FrameUpdateNotifier;Lnet/irisshaders/iris/pipeline/IrisRenderingPipeline;Ljava/util/function/Supplier;Lnet/irisshaders/iris/gl/state/FogMode;ZZZZLnet/irisshaders/iris/uniforms/custom/CustomUniforms;Lnet/irisshaders/iris/pipeline/transform/Patch;)Lnet/irisshaders/iris/pipeline/programs/ShaderSupplier;",
            remap = false, require = 1, allow = 1, at = @At(value = "INVOKE", remap = false,
                    target = "Lnet/irisshaders/iris/pipeline/transform/TransformPatcher;patchVanilla(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lnet/irisshaders/iris/gl/blending/AlphaTest;ZZZLnet/irisshaders/iris/gl/state/ShaderAttributeInputs;Lit/unimi/dsi/fastutil/objects/Object2ObjectMap;)Ljava/util/Map;"))
    private static Map<PatchShaderType, String> bleachcraft$retainedSource(Map<PatchShaderType, String> original) { return RetainedFaceIrisAdapter.adaptTransformed(original); }

    @WrapOperation(method = "link(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lcom/mojang/blaze3d/vertex/VertexFormat;Z)Lnet/irisshaders/iris/pipeline/programs/PartialShader;",
            remap = false, require = 1, allow = 1, at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/opengl/GlStateManager;glCreateProgram()I", remap = false))
    private static int bleachcraft$trackProgram(Operation<Integer> original) {
        // The program is created as usual; tracking only observes the returned ID.
        int id = original.call();
        RetainedFaceIrisAdapter.CompileContext context = RetainedFaceIrisAdapter.compileContext();
        // With a null context nothing is recorded, and link gets the same ID either way.
        if (context != null) context.program = id;
        return id;
    }

    @WrapOperation(method = "createShader(Ljava/lang/String;Lnet/irisshaders/iris/gl/shader/ShaderType;Ljava/lang/String;)I",
            remap = false, require = 1, allow = 1, at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/opengl/GlStateManager;glCreateShader(I)I", remap = false))
    private static int bleachcraft$trackShader(int type, Operation<Integer> original) {
        int id = original.call(type);
        RetainedFaceIrisAdapter.CompileContext context = RetainedFaceIrisAdapter.compileContext();
        // Each shader created in createShader is appended to the context's shaders as a boxed
        // Integer, one entry per call, whereas the program field above keeps only the latest ID.
        if (context != null) context.shaders.add(Integer.valueOf(id));
        return id;
    }
}
