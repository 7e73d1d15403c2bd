/*
 * Before each quad is emitted, adds colored reiatsu light to quads that lie exactly on a face of
 * the block cell. The light is sampled from the cell the face looks into. With ambient occlusion
 * on, each of the four vertices takes its own sample at a smoothed receiver position that includes
 * the block state's offset. With it off, one sample of the neighbouring cell is shared by all four
 * vertices. Each non-black sample is merged into that vertex's packed light through maxColor.
 */
package net.mcreator.bleachcraft.mixin;

import com.mojang.blaze3d.vertex.QuadInstance;

import net.mcreator.bleachcraft.client.render.reiatsu.light.ReiatsuColoredLightEngine;
import net.mcreator.bleachcraft.client.render.reiatsu.light.ReiatsuPackedLight;
import net.mcreator.bleachcraft.client.render.reiatsu.light.ReiatsuTerrainLight;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.BlockQuadOutput;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ModelBlockRenderer.class)
public abstract class ModelBlockRendererReiatsuLightMixin {
	/**
	 * Vanilla's per-quad instance. Its light coords are edited in place here, at the head of
	 * putQuadWithTint, before the vanilla body runs.
	 */
	@Shadow @Final private QuadInstance quadInstance;
	@Shadow @Final private boolean ambientOcclusion;

	@Inject(method = "putQuadWithTint", at = @At("HEAD"))
	private void bleachcraft$sampleExposedReceiverCell(BlockQuadOutput output, float x, float y, float z, BlockAndTintGetter level, BlockState state, BlockPos pos, BakedQuad quad, CallbackInfo callback) {
		if (!bleachcraft$isBlockBoundaryFace(quad))
			return;

		Direction direction = quad.direction();
		// With ambient occlusion the shared face sample is never used, so BLACK skips the lookup.
		ReiatsuPackedLight.Rgb faceLight = ambientOcclusion ? ReiatsuPackedLight.Rgb.BLACK
				: ReiatsuColoredLightEngine.sample(pos.relative(direction));
		Vec3 stateOffset = ambientOcclusion ? state.getOffset(pos) : Vec3.ZERO;

		for (int vertex = 0; vertex < 4; vertex++) {
			ReiatsuPackedLight.Rgb vertexLight = ambientOcclusion
					? ReiatsuColoredLightEngine.sample(ReiatsuTerrainLight.smoothReceiverPosition(pos, direction, stateOffset, quad.position(vertex)))
					: faceLight;
			// A black sample leaves the vertex's existing packed light unchanged.
			if (!vertexLight.isBlack())
				quadInstance.setLightCoords(vertex, ReiatsuPackedLight.maxColor(quadInstance.getLightCoords(vertex), vertexLight));
		}
	}

	/**
	 * Checks that all four vertices sit on the cell plane the face points toward, within 0.0001.
	 * Example: a NORTH quad (Z axis, plane 0.0) with every vertex at z = 0 passes. An inset quad
	 * at z = 0.0625 fails, so it gets no reiatsu light.
	 */
	private static boolean bleachcraft$isBlockBoundaryFace(BakedQuad quad) {
		float plane = switch (quad.direction()) {
			case EAST, UP, SOUTH -> 1.0F;
			case WEST, DOWN, NORTH -> 0.0F;
		};
		for (int vertex = 0; vertex < 4; vertex++) {
			float coordinate = switch (quad.direction().getAxis()) {
				case X -> quad.position(vertex).x();
				case Y -> quad.position(vertex).y();
				case Z -> quad.position(vertex).z();
			};
			if (Math.abs(coordinate - plane) > 0.0001F)
				return false;
		}
		return true;
	}
}
