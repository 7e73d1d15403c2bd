/*
 * Extends FeatureRenderDispatcher.close so that rigid state and the shared GPU bridge are released
 * even when the vanilla close throws.
 */
package net.mcreator.bleachcraft.mixin.rigid;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.mcreator.bleachcraft.client.render.rigid.RigidGroupedGpuBridge;
import net.mcreator.bleachcraft.client.render.rigid.RigidGroupedStateOwner;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.feature.FeatureRenderer;
import net.minecraft.client.renderer.feature.FeatureRendererMap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(FeatureRenderDispatcher.class)
public abstract class RigidGroupedFeatureRenderDispatcherMixin {
	@Shadow @Final private FeatureRendererMap featureRenderers;

	@WrapMethod(method = "close")
	private void bleachcraft$rigidClose(Operation<Void> original) {
		// Nested finally blocks fix the order: vanilla close, then each renderer's rigid state,
		// then the bridge. A throw at any stage still lets the later stages run.
		try {
			original.call();
		} finally {
			try {
				// Renderers that do not implement RigidGroupedStateOwner are skipped; a throw from
				// one owner stops the loop, but the bridge is still closed.
				for (FeatureRenderer<?> renderer : this.featureRenderers.values())
					if (renderer instanceof RigidGroupedStateOwner owner)
						owner.bleachcraft$closeRigidState();
			} finally {
				RigidGroupedGpuBridge.instance().close();
			}
		}
	}
}
