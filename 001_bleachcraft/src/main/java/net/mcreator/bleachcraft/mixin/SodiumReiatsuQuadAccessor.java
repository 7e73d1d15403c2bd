/*
 * Mixin accessor that exposes one Sodium field, so reiatsu rendering can read a buffered quad's
 * face normal.
 */
package net.mcreator.bleachcraft.mixin;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads the face normal of the quad Sodium is buffering, by Sodium's field name (remap = false).
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.frapi.mesh.QuadViewImpl", remap = false)
public interface SodiumReiatsuQuadAccessor {
	/**
	 * Only objects of Sodium's quad class carry this method; casting anything else to this
	 * interface fails.
	 */
	@Accessor("faceNormal")
	Vector3f bleachcraft$faceNormal();
}
