/*
 * Holds a validated snapshot of per-vertex positions and normals as packed xyz floats, copied on
 * construction and on array access so the stored data cannot be changed.
 */
package net.mcreator.bleachcraft.client.render.cloth;

import org.joml.Vector3f;

public final class ClothFrame {
	private final float[] positions;
	private final float[] normals;

	public ClothFrame(float[] positions, float[] normals) {
		// Nine floats in each array means three vertices.
		if (positions.length % 3 != 0 || positions.length != normals.length)
			throw new IllegalArgumentException("Cloth frame arrays must contain matching xyz triples");
		this.positions = checkedCopy(positions);
		this.normals = checkedCopy(normals);
	}

	public int vertexCount() { return positions.length / 3; }
	public float[] positions() { return positions.clone(); }
	public float[] normals() { return normals.clone(); }

	/** Writes a vertex position into a caller-owned destination. */
	public Vector3f position(int index, Vector3f destination) { return read(positions, index, destination); }

	/** Writes a vertex normal into a caller-owned destination. */
	public Vector3f normal(int index, Vector3f destination) { return read(normals, index, destination); }

	private static Vector3f read(float[] values, int index, Vector3f destination) {
		// multiplyExact throws on overflow instead of wrapping to a wrong offset.
		int offset = Math.multiplyExact(index, 3);
		return destination.set(values[offset], values[offset + 1], values[offset + 2]);
	}

	private static float[] checkedCopy(float[] source) {
		float[] target = source.clone();
		// NaN and infinite values are rejected before the frame is created.
		for (float value : target) if (!Float.isFinite(value)) throw new IllegalArgumentException("Non-finite cloth render data");
		return target;
	}
}
