/*
 * Observes each block-state-to-id map that Iris builds from a pack's material mapping and passes
 * it to SilbernPaletteShaders.recordStates, leaving the returned map itself unchanged.
 */
package net.mcreator.bleachcraft.shadercompat.mixin;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.mcreator.bleachcraft.shadercompat.silbern.SilbernPaletteShaders;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.irisshaders.iris.shaderpack.materialmap.BlockMaterialMapping", remap = false)
public abstract class SilbernStateMapMixin {
    @Inject(method = "createBlockStateIdMap", at = @At("RETURN"), require = 0)
    private static void silbern$mappedStates(
            CallbackInfoReturnable<Object2IntMap<BlockState>> callback) {
        // The injection is not cancellable, so the caller still receives the same map object that
        // was recorded.
        SilbernPaletteShaders.recordStates(callback.getReturnValue());
    }
}
