/*
 * Cancels CustomFeatureRenderer.buildGroup before its body runs whenever RetainedFaceCore.suppress
 * says the group should be skipped; otherwise building goes ahead as normal.
 */
package net.mcreator.bleachcraft.mixin.retained;

import java.util.List;

import net.mcreator.bleachcraft.client.render.player.RetainedFaceCore;
import net.minecraft.client.renderer.feature.CustomFeatureRenderer;
import net.minecraft.client.renderer.feature.FeatureFrameContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Priority 900 is below Mixin's default of 1000, which places this injector ahead of
 * default-priority mixins on the same class.
 */
@Mixin(value = CustomFeatureRenderer.class, priority = 900)
public abstract class RetainedFaceCustomFeatureRendererMixin {
    @Inject(method = "buildGroup", at = @At("HEAD"), cancellable = true, require = 1, allow = 1)
    private void bleachcraft$retainedGroup(FeatureFrameContext context, List<CustomFeatureRenderer.Submit> group, CallbackInfo callback) {
        if (RetainedFaceCore.suppress(group)) callback.cancel();
    }
}
