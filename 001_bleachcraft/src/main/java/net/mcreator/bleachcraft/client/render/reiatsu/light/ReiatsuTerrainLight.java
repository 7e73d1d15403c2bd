/*
 * Computes the world point where a terrain vertex samples light: the block position plus the model
 * offset plus the vertex position, pushed half a block along the face normal. Example: block (10,
 * 64, 5), face UP, a zero offset and vertex (0, 1, 0) give (10, 65.5, 5).
 */
package net.mcreator.bleachcraft.client.render.reiatsu.light;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;

/** Continuous sample position half a block out from the receiving face. */
public final class ReiatsuTerrainLight {
	private ReiatsuTerrainLight() {}

	public static Vec3 smoothReceiverPosition(BlockPos pos, Direction direction, Vec3 modelOffset, Vector3fc vertex) {
		return new Vec3(pos.getX() + modelOffset.x + vertex.x() + direction.getStepX() * 0.5, pos.getY() + modelOffset.y + vertex.y() + direction.getStepY() * 0.5, pos.getZ() + modelOffset.z + vertex.z() + direction.getStepZ() * 0.5);
	}
}
