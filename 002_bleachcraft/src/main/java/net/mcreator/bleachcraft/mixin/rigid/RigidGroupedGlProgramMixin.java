/*
 * Gives GPU proof a hook immediately before each GL program link inside GlProgram.link.
 */
package net.mcreator.bleachcraft.mixin.rigid;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.mcreator.bleachcraft.client.render.rigid.RigidGroupedGpuProof;
import net.mcreator.bleachcraft.client.render.rigid.RigidGroupedPrograms;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "com.mojang.blaze3d.opengl.GlProgram")
public abstract class RigidGroupedGlProgramMixin {
	@WrapOperation(
			method = "link",
			require = 1,
			allow = 1,
			at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/opengl/GlStateManager;glLinkProgram(I)V")
	)
	private static void bleachcraft$proofLink(int program, Operation<Void> original) {
		// beforeLink runs only when RigidGroupedPrograms.proofLink() is true. The link itself
		// always proceeds afterwards with the same program id, so the hook can act on the program
		// before linking but cannot skip the link.
		if (RigidGroupedPrograms.proofLink()) RigidGroupedGpuProof.beforeLink(program);
		original.call(program);
	}
}
