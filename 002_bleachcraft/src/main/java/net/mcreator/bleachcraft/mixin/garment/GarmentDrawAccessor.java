/*
 * Exposes private members of the staged vertex buffer's per-pass draw accumulator. Its format,
 * topology, quad sorting and vertex count can be read. Its vertex count, index count and vertex
 * buffer size can be overwritten. Its append and freeVertexData methods can be called.
 */
package net.mcreator.bleachcraft.mixin.garment;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.renderer.StagedVertexBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Inspection and batched adoption of Mojang's per-pass draw accumulator. */
@Mixin(StagedVertexBuffer.Draw.class)
public interface GarmentDrawAccessor {
   @Accessor("format") VertexFormat bleachcraft$format();
   @Accessor("primitiveTopology") PrimitiveTopology bleachcraft$topology();
   @Accessor("quadSorting") VertexSorting bleachcraft$sorting();
   @Accessor("vertexCount") int bleachcraft$vertexCount();
   @Accessor("vertexCount") void bleachcraft$vertexCount(int value);
   @Accessor("indexCount") void bleachcraft$indexCount(int value);
   /**
    * The setter name differs from the field: bleachcraft$vertexBytes writes vertexBufferSize.
    */
   @Accessor("vertexBufferSize") void bleachcraft$vertexBytes(int value);

   @Invoker("append") void bleachcraft$append(MeshData meshData);
   @Invoker("freeVertexData") void bleachcraft$freeVertexData();
}
