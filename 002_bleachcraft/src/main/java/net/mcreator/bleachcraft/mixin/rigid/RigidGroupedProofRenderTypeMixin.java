/*
 * Wraps RenderType.prepare so that, while proof recording is active with a nonzero group, the
 * original call is bracketed by an enter event tagged with the render type and an exit event
 * tagged with the prepared result. Otherwise prepare runs untouched.
 */
package net.mcreator.bleachcraft.mixin.rigid;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(RenderType.class)
public abstract class RigidGroupedProofRenderTypeMixin {
	@WrapMethod(method = "prepare")
	private PreparedRenderType bleachcraft$proofPrepare(Operation<PreparedRenderType> original) {
		if (!RigidGroupedProof.active() || RigidGroupedProof.group() == 0L) return original.call();
		RigidGroupedProof.event("material_prepare_enter", this, 0L, 0L);
		// If the original throws, no exit event is recorded.
		PreparedRenderType prepared = original.call();
		RigidGroupedProof.event("material_prepare_exit", prepared, 0L, 0L);
		return prepared;
	}
}
