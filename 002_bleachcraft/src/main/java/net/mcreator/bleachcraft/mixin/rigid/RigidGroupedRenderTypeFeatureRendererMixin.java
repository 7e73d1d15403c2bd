/*
 * Hooks the prepare, execute and finish phases of RenderTypeFeatureRenderer to drive a
 * per-renderer RigidGroupCore.RendererState, but only for CustomFeatureRenderer instances; other
 * renderers pass straight through. Prepare and execute are bracketed by begin and end calls whose
 * finally blocks report whether the original finished. Inside executeGroup, the staged-buffer info
 * lookup can be swapped for null on a per-draw basis. Each native draw also runs under an owned
 * draw token that is restored afterwards.
 */
package net.mcreator.bleachcraft.mixin.rigid;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.List;

import net.mcreator.bleachcraft.client.render.rigid.RigidGroupContracts;
import net.mcreator.bleachcraft.client.render.rigid.RigidGroupCore;
import net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof;
import net.mcreator.bleachcraft.client.render.rigid.RigidGroupedStateOwner;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.feature.CustomFeatureRenderer;
import net.minecraft.client.renderer.feature.FeatureFrameContext;
import net.minecraft.client.renderer.feature.RenderTypeFeatureRenderer;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(RenderTypeFeatureRenderer.class)
public abstract class RigidGroupedRenderTypeFeatureRendererMixin implements RigidGroupedStateOwner {
	/**
	 * One state per renderer instance, added as a field of the target.
	 */
	@Unique
	private final RigidGroupCore.RendererState bleachcraft$rigidState = new RigidGroupCore.RendererState();

	@WrapMethod(method = "prepareGroup")
	private void bleachcraft$rigidPrepare(FeatureFrameContext context, List<?> submits,
			boolean strictlyOrdered, Operation<Void> original) {
		// The cast through Object is needed because the mixin class is not statically a
		// CustomFeatureRenderer.
		if (!((Object) this instanceof CustomFeatureRenderer)) {
			original.call(context, submits, strictlyOrdered);
			return;
		}
		// Stays false if the original throws, so endPrepare is told the prepare failed.
		boolean success = false;
		// beginPrepare sits outside the try, so if it throws, endPrepare is not called.
		this.bleachcraft$rigidState.beginPrepare(strictlyOrdered);
		try {
			this.bleachcraft$rigidState.beginProof(context, submits, strictlyOrdered);
			original.call(context, submits, strictlyOrdered);
			success = true;
		} finally {
			this.bleachcraft$rigidState.endPrepare(success);
		}
	}

	@WrapMethod(method = "executeGroup")
	private void bleachcraft$rigidExecute(FeatureFrameContext context, int groupIndex,
			List<?> submits, boolean strictlyOrdered, Operation<Void> original) {
		if (!((Object) this instanceof CustomFeatureRenderer)) {
			original.call(context, groupIndex, submits, strictlyOrdered);
			return;
		}
		// Saved before the try and restored in the innermost finally, so it comes back even when
		// endExecute throws.
		long previous = this.bleachcraft$rigidState.enterProofExecute(groupIndex);
		boolean success = false;
		try {
			this.bleachcraft$rigidState.beginExecute(groupIndex);
			original.call(context, groupIndex, submits, strictlyOrdered);
			success = true;
		} finally {
			try {
				this.bleachcraft$rigidState.endExecute(groupIndex, success);
			} finally {
				this.bleachcraft$rigidState.leaveProofExecute(previous);
			}
		}
	}

	@WrapOperation(
		method = "executeGroup",
		require = 1,
		allow = 1,
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/client/renderer/StagedVertexBuffer;getExecuteInfo(Lnet/minecraft/client/renderer/StagedVertexBuffer$Draw;)Lnet/minecraft/client/renderer/StagedVertexBuffer$ExecuteInfo;"
		)
	)
	private StagedVertexBuffer.ExecuteInfo bleachcraft$rigidSlot(StagedVertexBuffer buffer, StagedVertexBuffer.Draw draw,
			Operation<StagedVertexBuffer.ExecuteInfo> original) {
		// When executeSlot claims the draw, the buffer lookup is skipped and executeGroup gets
		// null instead of the buffer's ExecuteInfo.
		return RigidGroupCore.executeSlot(draw) ? null : original.call(buffer, draw);
	}

	@WrapOperation(
		method = "executeGroup",
		require = 1,
		allow = 1,
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/client/renderer/rendertype/PreparedRenderType;drawFromBuffer(Lnet/minecraft/client/renderer/StagedVertexBuffer$ExecuteInfo;)V"
		)
	)
	private void bleachcraft$rigidNativeOutput(PreparedRenderType prepared, StagedVertexBuffer.ExecuteInfo info,
			Operation<Void> original) {
		// Unlike the method wraps above, this runs for every renderer of this type. The token
		// saved here is handed back through leaveDraw even if the draw throws.
		RigidGroupContracts.OwnedDrawToken previous = RigidGroupCore.nativeOutput();
		try {
			original.call(prepared, info);
		} finally {
			RigidGroupedProof.leaveDraw(previous);
		}
	}

	@WrapMethod(method = "finishExecute")
	private void bleachcraft$rigidFinish(FeatureFrameContext context, Operation<Void> original) {
		try {
			original.call(context);
		} finally {
			// Runs after the original finishExecute, even if it throws.
			if ((Object) this instanceof CustomFeatureRenderer) this.bleachcraft$rigidState.finish();
		}
	}

	@Override
	public void bleachcraft$closeRigidState() {
		if ((Object) this instanceof CustomFeatureRenderer) this.bleachcraft$rigidState.close();
	}
}
