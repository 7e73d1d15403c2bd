/*
 * Overrides both vertex-format getters of RenderPipeline for this mod's own pipelines while the
 * Iris immediate-state bypass is on. In that case callers get the formats stored in the pipeline
 * itself instead of the original method's result. Both getters share one ownership test that runs
 * again on every call, so a change to the bypass or to the active pack takes effect on the next
 * lookup.
 */
package net.mcreator.bleachcraft.shadercompat.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.vertices.ImmediateState;
import net.mcreator.bleachcraft.shadercompat.GlassDisplayCompatibility;
import net.mcreator.bleachcraft.shadercompat.IrisReiatsuBridge;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Keeps this mod's Reiatsu and glass display pipelines on their own vertex formats
 * while the Iris immediate-state bypass is active; all other pipelines keep the
 * original Iris path.
 */
@Mixin(value = RenderPipeline.class, remap = false)
public abstract class ReiatsuPipelineVertexFormatMixin {

    /**
     * The namespace and path of this identifier decide whether a pipeline counts as this mod's
     * own.
     */
    @Shadow @Final private Identifier location;
    /**
     * These are the per-buffer formats the pipeline was built with; owned draws get them
     * unchanged.
     */
    @Shadow @Final private VertexFormat[] vertexFormatPerBuffer;

    /**
     * require = 1 makes mixin application fail outright if the target method cannot be found.
     */
    @WrapMethod(method = "getVertexFormatBindings", require = 1)
    private VertexFormat[] bleachcraft$nativeVertexBindings(
            Operation<VertexFormat[]> original) {
        return bleachcraft$ownsNativeDraw() ? this.vertexFormatPerBuffer : original.call();
    }

    @WrapMethod(method = "getVertexFormatBinding", require = 1)
    private VertexFormat bleachcraft$nativeVertexBinding(int buffer,
            Operation<VertexFormat> original) {
        // buffer indexes the array directly, so it must be within the pipeline's buffer count.
        return bleachcraft$ownsNativeDraw()
                ? this.vertexFormatPerBuffer[buffer]
                : original.call(buffer);
    }

    @Unique
    private boolean bleachcraft$ownsNativeDraw() {
        // All conditions must hold, checked left to right. For example,
        // bleachcraft:pipeline/reiatsu/aura qualifies on the path prefix alone, while
        // minecraft:pipeline/reiatsu/aura falls back to the original method because the namespace
        // test fails.
        return IrisReiatsuBridge.instance != null
                && ImmediateState.bypass
                && Iris.isPackInUseQuick()
                && "bleachcraft".equals(location.getNamespace())
                && (location.getPath().startsWith("pipeline/reiatsu/")
                        || GlassDisplayCompatibility.isDisplay(
                                location.getNamespace(), location.getPath()));
    }
}
