package net.mcreator.bleachcraft.mixin.garment;

import net.minecraft.client.renderer.StagedVertexBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Invoker for Mojang's internal method that finishes the last vertex builder. */
@Mixin(StagedVertexBuffer.class)
public interface GarmentStagedAccessor {
   /**
    * Mixin generates the body, and calling it runs the target method unchanged.
    */
   @Invoker("finishLastVertexBuilder") void bleachcraft$finishBuilder();
}
