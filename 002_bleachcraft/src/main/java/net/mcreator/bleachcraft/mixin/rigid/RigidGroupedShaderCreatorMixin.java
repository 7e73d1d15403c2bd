/*
 * Hooks Iris's ShaderCreator so the compile context from compileContext() learns the GL program
 * and shader ids created during link and createShader. Transformed vanilla sources pass through
 * adaptTransformed, and shader info logs pass through shaderLog. When a context exists and is
 * flagged proof, beforeLink receives the program id just before glLinkProgram. The handlers are
 * static because the target methods are static. remap=false keeps Mixin from looking these Iris
 * names up in the game mappings.
 */
package net.mcreator.bleachcraft.mixin.rigid;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Map;

import net.irisshaders.iris.pipeline.programs.ShaderCreator;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.mcreator.bleachcraft.client.render.rigid.RigidGroupedGpuProof;
import net.mcreator.bleachcraft.client.render.rigid.RigidGroupedIrisPrograms;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = ShaderCreator.class, remap = false)
public abstract class RigidGroupedShaderCreatorMixin {
	@WrapOperation(
		method = "link(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lcom/mojang/blaze3d/vertex/VertexFormat;Z)Lnet/irisshaders/iris/pipeline/programs/PartialShader;",
		remap = false,
		require = 1,
		allow = 1,
		at = @At(value = "INVOKE", remap = false, target = "Lcom/mojang/blaze3d/opengl/GlStateManager;glLinkProgram(I)V")
	)
	private static void bleachcraft$rigidProofLink(int id, Operation<Void> original) {
		// A null context means the link is outside a tracked compile, so the call passes through
		// unchanged.
		RigidGroupedIrisPrograms.CompileContext context = RigidGroupedIrisPrograms.compileContext();
		// Called before the original link call, so it acts on the program while it is still
		// unlinked.
		if (context != null && context.proof) RigidGroupedGpuProof.beforeLink(id);
		original.call(id);
	}

	@ModifyExpressionValue(
		method = "createShader(Ljava/lang/String;Lnet/irisshaders/iris/gl/shader/ShaderType;Ljava/lang/String;)I",
		remap = false,
		require = 1,
		allow = 1,
		at = @At(
			value = "INVOKE",
			remap = false,
			target = "Lnet/irisshaders/iris/gl/IrisRenderSystem;getShaderInfoLog(I)Ljava/lang/String;"
		)
	)
	private static String bleachcraft$rigidRejectCompileLog(String original) {
		// The string shaderLog returns replaces the info log that createShader goes on to use.
		return RigidGroupedIrisPrograms.shaderLog(original);
	}

	@ModifyExpressionValue(
		method = "create(Lnet/irisshaders/iris/pipeline/WorldRenderingPipeline;Ljava/lang/String;Lnet/irisshaders/iris/pipeline/programs/ShaderKey;Lnet/irisshaders/iris/shaderpack/programs/ProgramSource;Lnet/irisshaders/iris/shaderpack/loading/ProgramId;Lnet/irisshaders/iris/gl/framebuffer/GlFramebuffer;Lnet/irisshaders/iris/gl/framebuffer/GlFramebuffer;Lnet/irisshaders/iris/gl/blending/AlphaTest;Lcom/mojang/blaze3d/vertex/VertexFormat;Lnet/irisshaders/iris/gl/state/ShaderAttributeInputs;Lnet/irisshaders/iris/uniforms/FrameUpdateNotifier;Lnet/irisshaders/iris/pipeline/IrisRenderingPipeline;Ljava/util/function/Supplier;Lnet/irisshaders/iris/gl/state/FogMode;ZZZZLnet/irisshaders/iris/uniforms/custom/CustomUniforms;Lnet/irisshaders/iris/pipeline/transform/Patch;)Lnet/irisshaders/iris/pipeline/programs/ShaderSupplier;",
		remap = false,
		require = 1,
		allow = 1,
		at = @At(
			value = "INVOKE",
			remap = false,
			target = "Lnet/irisshaders/iris/pipeline/transform/TransformPatcher;patchVanilla(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lnet/irisshaders/iris/gl/blending/AlphaTest;ZZZLnet/irisshaders/iris/gl/state/ShaderAttributeInputs;Lit/unimi/dsi/fastutil/objects/Object2ObjectMap;)Ljava/util/Map;"
		)
	)
	private static Map<PatchShaderType, String> bleachcraft$rigidSource(Map<PatchShaderType, String> original) {
		// The stage-keyed source map from patchVanilla is replaced by the adapted map before
		// create uses it.
		return RigidGroupedIrisPrograms.adaptTransformed(original);
	}

	@WrapOperation(
		method = "link(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lcom/mojang/blaze3d/vertex/VertexFormat;Z)Lnet/irisshaders/iris/pipeline/programs/PartialShader;",
		remap = false,
		require = 1,
		allow = 1,
		at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/opengl/GlStateManager;glCreateProgram()I", remap = false)
	)
	private static int bleachcraft$rigidTrackProgram(Operation<Integer> original) {
		// The id is stored after creation and overwrites any earlier value, so the context keeps
		// the last program made by link.
		int id = original.call();
		RigidGroupedIrisPrograms.CompileContext context = RigidGroupedIrisPrograms.compileContext();
		if (context != null) context.program = id;
		return id;
	}

	@WrapOperation(
		method = "createShader(Ljava/lang/String;Lnet/irisshaders/iris/gl/shader/ShaderType;Ljava/lang/String;)I",
		remap = false,
		require = 1,
		allow = 1,
		at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/opengl/GlStateManager;glCreateShader(I)I", remap = false)
	)
	private static int bleachcraft$rigidTrackShader(int type, Operation<Integer> original) {
		int id = original.call(type);
		RigidGroupedIrisPrograms.CompileContext context = RigidGroupedIrisPrograms.compileContext();
		// Shader ids build up in context.shaders, one per createShader call; nothing here removes
		// them.
		if (context != null) context.shaders.add(id);
		return id;
	}
}
