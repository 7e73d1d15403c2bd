/*
 * Accessor for PreparedRenderType's RenderingWrapper field named wrapper; priority 900, below
 * Mixin's default of 1000, orders it ahead of default-priority mixins.
 */
package net.mcreator.bleachcraft.mixin.retained;

import net.irisshaders.iris.layer.RenderingWrapper;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = PreparedRenderType.class, priority = 900)
public interface RetainedPreparedWrapperAccessor {
    @Accessor(value = "wrapper", remap = false)
    RenderingWrapper bleachcraft$wrapper();
}
