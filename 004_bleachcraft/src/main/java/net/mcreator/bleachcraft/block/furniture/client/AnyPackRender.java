/*
 * Draws the special blocks as plain coloured quads when a shader pack is active. It anchors the
 * pose at the camera's block, walks the special cells within render distance, and for every face
 * whose bit is set and that is not culled by its neighbour, emits a quad in the block's map colour
 * through LightWellRender.quad.
 */
package net.mcreator.bleachcraft.block.furniture.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.mcreator.bleachcraft.block.furniture.SpecialBlock;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;

/**
 * The special blocks under an active shader pack. A pack replaces the shaders, so the masked
 * pipeline of {@link LightWellRender} cannot run; instead every shown face of a sky block, light
 * well or FX block near the camera is drawn as a flat quad in the block's map colour, through a
 * vanilla render type any pack handles.
 */
final class AnyPackRender {
	private AnyPackRender() {
	}

	static void submit(SubmitNodeCollector collector, PoseStack pose, ClientLevel level) {
		var mc = Minecraft.getInstance();
		// The camera position in world space, and below it the block that contains it.
		var eye = mc.gameRenderer.mainCamera().position();
		var at = BlockPos.containing(eye);
		// The reach is counted in chunks, one beyond the render distance, which matches the chunk
		// coordinates passed to forEachNear.
		int reach = mc.options.getEffectiveRenderDistance() + 1;
		pose.pushPose();
		// Quads are written relative to the camera block, the same anchor LightWellRender uses.
		pose.translate(at.getX() - eye.x, at.getY() - eye.y, at.getZ() - eye.z);
		// The geometry is filled in later through this callback; the cell and the translation both
		// come from the enclosing call.
		collector.submitCustomGeometry(pose, RenderTypes.debugQuads(), (p, out) -> {
			var cell = new BlockPos.MutableBlockPos();
			SpecialCells.forEachNear(at.getX() >> 4, at.getZ() >> 4, reach, key -> {
				cell.set(key);
				var state = level.getBlockState(cell);
				// A cell may still be listed after its block has changed, so anything that is no
				// longer special is skipped.
				if (!(state.getBlock() instanceof SpecialBlock))
					return;
				// Bit f of the mask stands for the face SpecialBlock.SIDES.get(f).
				int bits = SpecialBlock.mask(state);
				int rgb = state.getMapColor(level, cell).col;
				for (int f = 0; f < 6; f++) {
					Direction side = SpecialBlock.SIDES.get(f);
					// A face is drawn only when its mask bit is set and Block.shouldRenderFace
					// reports it visible against the neighbour on that side.
					if ((bits >> f & 1) == 1 && Block.shouldRenderFace(state, level.getBlockState(cell.relative(side)), side))
						LightWellRender.quad(p, out, cell.getX() - at.getX(), cell.getY() - at.getY(), cell.getZ() - at.getZ(),
								side, rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, 255);
				}
			});
		});
		// Restores the pose, undoing the camera-relative translation.
		pose.popPose();
	}
}
