/*
 * Exposes a BufferBuilder's private vertex format so code can read which format the builder is
 * filling.
 */
package net.mcreator.bleachcraft.shadercompat.mixin;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexFormat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BufferBuilder.class)
public interface FloraBufferBuilderAccessor {
	@Accessor("format")
	VertexFormat bleachcraft$getFormat();
}
