/*
 * Walks a model part tree and records an axis-aligned box for each drawn cube, in that cube's own
 * pose frame. capture visits every cube, keeps only those whose whole path is visible and not
 * skip-drawn, bounds the cube's polygon vertices, and pairs the bounds with renderToModel times
 * the cube's pose. Boxes with an identical matrix are pruned by containment, and the returned list
 * is immutable.
 */
package net.mcreator.bleachcraft.client.render.cloth;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/** Snapshots the bounds of every drawn cube of a model as body boxes. */
public final class ClothModelBodyBoxes {
	private ClothModelBodyBoxes() {
	}

	/**
	 * Collects one box per drawn cube. Among boxes sharing the same transform,
	 * a box contained in another is dropped.
	 */
	public static List<ClothPose.BodyBox> capture(final ModelPart body, final Matrix4fc renderToModel) {
		final var result = new ArrayList<ClothPose.BodyBox>();
		// A fresh PoseStack means the visited pose holds only the transforms from body downward;
		// renderToModel supplies the rest of the mapping.
		body.visit(new PoseStack(), (pose, path, index, cube) -> {
			if (!renders(body, path)) {
				return;
			}
			float minX = Float.POSITIVE_INFINITY;
			float minY = Float.POSITIVE_INFINITY;
			float minZ = Float.POSITIVE_INFINITY;
			float maxX = Float.NEGATIVE_INFINITY;
			float maxY = Float.NEGATIVE_INFINITY;
			float maxZ = Float.NEGATIVE_INFINITY;
			for (final var polygon : cube.polygons) {
				for (final var vertex : polygon.vertices()) {
					minX = Math.min(minX, vertex.worldX());
					minY = Math.min(minY, vertex.worldY());
					minZ = Math.min(minZ, vertex.worldZ());
					maxX = Math.max(maxX, vertex.worldX());
					maxY = Math.max(maxY, vertex.worldY());
					maxZ = Math.max(maxZ, vertex.worldZ());
				}
			}
			// The negated test also drops cubes with no vertices (bounds stay infinite), a zero
			// extent on any axis, or NaN bounds.
			if (!(minX < maxX && minY < maxY && minZ < maxZ)) {
				return;
			}
			final var candidate = new ClothPose.BodyBox(minX, minY, minZ, maxX, maxY, maxZ,
					new Matrix4f(renderToModel).mul(pose.pose()));
			// Bounds are compared only between boxes with an equal matrix, since each box lives in
			// its own frame. Of two equal boxes the first is kept; i-- re-examines the shifted
			// slot after a removal.
			for (int i = 0; i < result.size(); i++) {
				final var previous = result.get(i);
				if (!previous.boxToModel().equals(candidate.boxToModel())) {
					continue;
				}
				if (contains(previous, candidate)) {
					return;
				}
				if (contains(candidate, previous)) {
					result.remove(i--);
				}
			}
			result.add(candidate);
		});
		return List.copyOf(result);
	}

	/**
	 * Path segments split on '/', skipping empty ones; each must name a visible child, and the
	 * final part must not be skipDraw.
	 */
	private static boolean renders(final ModelPart body, final String visitPath) {
		if (!body.visible) {
			return false;
		}
		var part = body;
		for (final var segment : visitPath.split("/")) {
			if (segment.isEmpty()) {
				continue;
			}
			if (!part.hasChild(segment)) {
				return false;
			}
			part = part.getChild(segment);
			if (!part.visible) {
				return false;
			}
		}
		return !part.skipDraw;
	}

	private static boolean contains(final ClothPose.BodyBox outer, final ClothPose.BodyBox inner) {
		return outer.minX() <= inner.minX() && outer.minY() <= inner.minY() && outer.minZ() <= inner.minZ()
				&& outer.maxX() >= inner.maxX() && outer.maxY() >= inner.maxY() && outer.maxZ() >= inner.maxZ();
	}
}
