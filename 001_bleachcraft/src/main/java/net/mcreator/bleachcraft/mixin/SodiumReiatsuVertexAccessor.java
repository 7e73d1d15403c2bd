/*
 * Exposes Sodium's chunk vertex fields so the block renderer mixin can read a vertex's position
 * and color and rewrite its color and light. @Pseudo lets the accessor load even when Sodium is
 * absent.
 */
package net.mcreator.bleachcraft.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder$Vertex", remap = false)
public interface SodiumReiatsuVertexAccessor {
	@Accessor("x")
	float bleachcraft$x();

	@Accessor("y")
	float bleachcraft$y();

	@Accessor("z")
	float bleachcraft$z();

	@Accessor("color")
	int bleachcraft$color();

	@Accessor("color")
	void bleachcraft$color(int color);

	@Accessor("light")
	void bleachcraft$light(int light);
}
