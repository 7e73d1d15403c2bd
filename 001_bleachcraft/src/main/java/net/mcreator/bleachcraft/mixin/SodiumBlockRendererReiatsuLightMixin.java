/*
 * Tints Sodium's chunk-mesh vertices with reiatsu colored light. renderModel runs first for each
 * block and decides whether tinting is on, recording the world origin of the block's local
 * coordinates. bufferQuad then records the quad's face normal, and the redirected vertex light
 * write samples colored light near each vertex and rewrites its color and light. The fields carry
 * this per-block and per-quad state between those calls, so they rely on that call order. @Pseudo
 * and require = 0 let the mixin load, and its hooks lapse, when Sodium or these methods are
 * absent.
 */
package net.mcreator.bleachcraft.mixin;

import net.mcreator.bleachcraft.client.render.reiatsu.light.ReiatsuColoredLightEngine;
import net.mcreator.bleachcraft.client.render.reiatsu.light.ReiatsuPackedLight;
import net.mcreator.bleachcraft.client.render.reiatsu.light.ReiatsuSodiumTerrainLight;
import net.mcreator.bleachcraft.client.render.reiatsu.light.ReiatsuTerrainVertexLight;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderer", remap = false)
public abstract class SodiumBlockRendererReiatsuLightMixin {
	@Unique
	private boolean bleachcraft$nativeLight;
	@Unique
	private int bleachcraft$originX;
	@Unique
	private int bleachcraft$originY;
	@Unique
	private int bleachcraft$originZ;
	@Unique
	private float bleachcraft$normalX;
	@Unique
	private float bleachcraft$normalY;
	@Unique
	private float bleachcraft$normalZ;

	@Inject(method = "renderModel", at = @At("HEAD"), require = 0)
	private void bleachcraft$beginBlock(BlockStateModel model, BlockState state, BlockPos pos, BlockPos localPos, CallbackInfo callback) {
		// Tinting only runs when the terrain light option is on and the colored light field
		// currently holds something.
		bleachcraft$nativeLight = ReiatsuSodiumTerrainLight.enabled() && !ReiatsuColoredLightEngine.fieldSnapshot().isEmpty();
		bleachcraft$originX = pos.getX() - localPos.getX();
		bleachcraft$originY = pos.getY() - localPos.getY();
		bleachcraft$originZ = pos.getZ() - localPos.getZ();
	}

	@Inject(method = "bufferQuad", at = @At("HEAD"), require = 0)
	private void bleachcraft$receiverFace(@Coerce Object quad, float[] brightness, @Coerce Object material, CallbackInfo callback) {
		if (!bleachcraft$nativeLight)
			return;
		Vector3f normal = ((SodiumReiatsuQuadAccessor) quad).bleachcraft$faceNormal();
		bleachcraft$normalX = normal.x;
		bleachcraft$normalY = normal.y;
		bleachcraft$normalZ = normal.z;
	}

	@Redirect(method = "bufferQuad", at = @At(value = "FIELD", target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/vertex/format/ChunkVertexEncoder$Vertex;light:I", opcode = Opcodes.PUTFIELD), require = 0)
	private void bleachcraft$applyMaterialLight(@Coerce Object target, int light) {
		SodiumReiatsuVertexAccessor vertex = (SodiumReiatsuVertexAccessor) target;
		if (!bleachcraft$nativeLight) {
			vertex.bleachcraft$light(light);
			return;
		}
		// Sample the colored light half a block out from the face, in world space.
		ReiatsuPackedLight.Rgb color = ReiatsuColoredLightEngine.sample(new Vec3(bleachcraft$originX + vertex.bleachcraft$x() + bleachcraft$normalX * 0.5D, bleachcraft$originY + vertex.bleachcraft$y() + bleachcraft$normalY * 0.5D, bleachcraft$originZ + vertex.bleachcraft$z() + bleachcraft$normalZ * 0.5D));
		// Channels are divided by 15, so a channel of 15 becomes 1.0 and 6 becomes 0.4. The result
		// supplies both the new ABGR color and the light value written back to the vertex.
		ReiatsuTerrainVertexLight.Result result = ReiatsuTerrainVertexLight.apply(vertex.bleachcraft$color(), light, color.red() / 15.0F, color.green() / 15.0F, color.blue() / 15.0F, ReiatsuSodiumTerrainLight.skyDarken());
		vertex.bleachcraft$color(result.colorAbgr());
		vertex.bleachcraft$light(result.light());
	}
}
