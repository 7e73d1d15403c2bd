/*
 * Draws debris chunks as small shaded, textured cubes. submit moves the pose to each chunk's
 * position relative to the camera and gives the collector a callback in which cube writes the
 * cube's 24 vertices. Every chunk in a Frame uses the frame's light value.
 */
package net.mcreator.bleachcraft.client.vfx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.world.phys.Vec3;

final class ImpactDebrisRenderer {
	/**
	 * angle drives both rotations in cube, u0 to v1 bound a rectangle of the block atlas, and
	 * color is packed as 0xRRGGBB.
	 */
	record Chunk(Vec3 position, float size, float angle, float u0, float u1, float v0, float v1, int color, float alpha) {}

	record Frame(int light, List<Chunk> chunks) {}

	private ImpactDebrisRenderer() {}

	static void submit(SubmitNodeCollector collector, PoseStack pose, Vec3 camera, Frame frame) {
		for (Chunk chunk : frame.chunks) {
			// Push and pop keep each chunk's translation from adding onto the next one.
			pose.pushPose();
			pose.translate(chunk.position.x - camera.x, chunk.position.y - camera.y, chunk.position.z - camera.z);
			collector.submitCustomGeometry(pose, RenderTypes.entityTranslucent(TextureAtlas.LOCATION_BLOCKS),
					(p, buffer) -> cube(p, buffer, chunk, frame.light));
			pose.popPose();
		}
	}

	private static void cube(PoseStack.Pose pose, VertexConsumer buffer, Chunk chunk, int light) {
		// Each row is one quad of corner indices, where bit 0 of an index picks X, bit 1 picks Y
		// and bit 2 picks Z; for example {0, 1, 3, 2} is the face at z = -0.5.
		int[][] faces = {{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1}, {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3}};
		Vec3[] corners = new Vec3[8];
		double yawCos = Math.cos(chunk.angle);
		double yawSin = Math.sin(chunk.angle);
		// The second rotation turns at 0.7 times the angle, so the two axes spin at different
		// rates.
		double rollCos = Math.cos(chunk.angle * 0.7D);
		double rollSin = Math.sin(chunk.angle * 0.7D);

		// Corners of a unit cube scaled to the chunk size, rotated around the X axis and then the Y axis.
		for (int i = 0; i < 8; i++) {
			double x = ((i & 1) == 0) ? -0.5D : 0.5D;
			double y = ((i & 2) == 0) ? -0.5D : 0.5D;
			double z = ((i & 4) == 0) ? -0.5D : 0.5D;
			x *= chunk.size;
			y *= chunk.size;
			z *= chunk.size;
			double rotatedYZ = y * yawCos - z * yawSin;
			double rotatedZX = z * yawCos + y * yawSin;
			y = rotatedYZ;
			z = rotatedZX;
			double rotatedXZ = x * rollCos + z * rollSin;
			z = -x * rollSin + z * rollCos;
			x = rotatedXZ;
			corners[i] = new Vec3(x, y, z);
		}

		for (int face = 0; face < 6; face++) {
			// Corners are emitted in reverse row order, which sets the quad's winding; corners 0
			// and 3 take u0 and corners 0 and 1 take v0.
			for (int corner = 3; corner >= 0; corner--) {
				float u = corner == 0 || corner == 3 ? chunk.u0 : chunk.u1;
				float v = corner < 2 ? chunk.v0 : chunk.v1;
				// Each face gets a fixed brightness, from 0.65 for face 0 up to 0.925 for face 5.
				vertex(buffer, pose, corners[faces[face][corner]], u, v, chunk.color, 0.65F + face * 0.055F, chunk.alpha,
						light);
			}
		}
	}

	private static void vertex(VertexConsumer buffer, PoseStack.Pose pose, Vec3 position, float u, float v, int rgb,
			float shade, float alpha, int light) {
		vertex(buffer, pose, position.x, position.y, position.z, u, v, rgb, shade, alpha, light);
	}

	private static void vertex(VertexConsumer buffer, PoseStack.Pose pose, double x, double y, double z, float u, float v,
			int rgb, float shade, float alpha, int light) {
		// Each channel is scaled by shade, so 200 at 0.65 becomes 130; alpha maps 0 to 1 onto 0 to
		// 255.
		buffer.addVertex(pose, (float) x, (float) y, (float) z)
				.setColor((int) (((rgb >> 16) & 255) * shade), (int) (((rgb >> 8) & 255) * shade),
						(int) ((rgb & 255) * shade), Math.round(alpha * 255F))
				.setUv(u, v)
				.setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(light)
				.setNormal(pose, 0F, 1F, 0F);
	}
}
