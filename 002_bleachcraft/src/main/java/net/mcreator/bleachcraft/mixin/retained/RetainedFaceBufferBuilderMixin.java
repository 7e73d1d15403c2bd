/*
 * Mixin that gives BufferBuilder a public getter, through RetainedFaceBridge.BuilderAccess, for
 * the vertex format it writes.
 */
package net.mcreator.bleachcraft.mixin.retained;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.mcreator.bleachcraft.client.render.player.RetainedFaceBridge;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Lets the retained face path read the vertex format a builder writes. */
@Mixin(BufferBuilder.class)
public abstract class RetainedFaceBufferBuilderMixin implements RetainedFaceBridge.BuilderAccess {
	/**
	 * Bound to BufferBuilder's own final format field. It is fixed when the builder is made, so
	 * the getter reports that format for the builder's whole life.
	 */
	@Shadow
	@Final
	private VertexFormat format;

	@Override
	public VertexFormat retainedFaceFormat() {
		return this.format;
	}
}
