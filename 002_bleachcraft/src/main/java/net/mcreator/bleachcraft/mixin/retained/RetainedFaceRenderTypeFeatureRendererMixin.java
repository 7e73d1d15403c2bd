/*
 * Hooks the prepare, execute, finish and close steps of RenderTypeFeatureRenderer, but acts only
 * when the instance is a CustomFeatureRenderer and leaves other subclasses unchanged. Each
 * renderer keeps its own RendererState. prepareGroup is bracketed by beginPrepare and endPrepare.
 * executeGroup for an index is skipped when the state reports it handled that index. finishExecute
 * and close always run the original first and then notify the state, even if the original throws.
 */
package net.mcreator.bleachcraft.mixin.retained;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.List;

import net.mcreator.bleachcraft.client.render.player.RetainedFaceCore;
import net.minecraft.client.renderer.feature.CustomFeatureRenderer;
import net.minecraft.client.renderer.feature.FeatureFrameContext;
import net.minecraft.client.renderer.feature.RenderTypeFeatureRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(RenderTypeFeatureRenderer.class)
public abstract class RetainedFaceRenderTypeFeatureRendererMixin {
    /**
     * Created for every instance, including renderers that are not custom and never use it.
     */
    @Unique private final RetainedFaceCore.RendererState bleachcraft$retainedState = new RetainedFaceCore.RendererState();

    @WrapMethod(method = "prepareGroup")
    private void bleachcraft$prepare(FeatureFrameContext context, List<?> submits, boolean final_, Operation<Void> original) {
        if (!((Object) this instanceof CustomFeatureRenderer)) { original.call(context, submits, final_); return; }
        // Stays false if the original throws, so endPrepare tells the state that preparation
        // failed.
        boolean ok = false;
        bleachcraft$retainedState.beginPrepare();
        try { original.call(context, submits, final_); ok = true; } finally { bleachcraft$retainedState.endPrepare(ok); }
    }

    @WrapMethod(method = "executeGroup")
    private void bleachcraft$execute(FeatureFrameContext context, int index, List<?> submits, boolean final_, Operation<Void> original) {
        // The || short-circuits, so execute is never asked for other renderers, and a false return
        // lets the original group run.
        if (!((Object) this instanceof CustomFeatureRenderer) || !bleachcraft$retainedState.execute(index)) original.call(context, index, submits, final_);
    }

    @WrapMethod(method = "finishExecute")
    private void bleachcraft$finish(FeatureFrameContext context, Operation<Void> original) {
        try { original.call(context); } finally { if ((Object) this instanceof CustomFeatureRenderer) bleachcraft$retainedState.finish(); }
    }

    @WrapMethod(method = "close")
    private void bleachcraft$close(Operation<Void> original) {
        try { original.call(); } finally { if ((Object) this instanceof CustomFeatureRenderer) bleachcraft$retainedState.close(); }
    }
}
