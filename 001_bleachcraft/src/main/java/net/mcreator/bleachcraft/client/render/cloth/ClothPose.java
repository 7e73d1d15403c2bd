/*
 * Holds one animation pose for the cloth: model-space delta matrices per bone, the
 * model-to-simulation transform, and the body boxes used as colliders. Every incoming matrix is
 * copied and checked for finite values and a non-tiny determinant, and getters hand out fresh
 * copies, so the stored matrices cannot be changed through the public methods. Vertex bindings
 * become deltas by looking up one or two bones and blending them with interpolateMatrix, which
 * interpolate also uses to blend two whole poses. The comparison methods differ in strictness:
 * sameGeometry is exact, sameColliderTopology checks box bounds only, and sameFrameGeometry allows
 * a 1e-5 tolerance on transforms.
 */
package net.mcreator.bleachcraft.client.render.cloth;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Immutable snapshot of the model-space bone deltas, the model-to-simulation transform and the body
 * collision boxes of one animation pose.
 */
public final class ClothPose {
	private final Map<String, Matrix4f> boneDeltas;
	private final Matrix4f modelToSimulation;
	private final List<BodyBox> boxes;

	public ClothPose(Map<String, ? extends Matrix4fc> boneDeltas, Matrix4fc modelToSimulation, List<BodyBox> boxes) {
		Map<String, Matrix4f> copy = new LinkedHashMap<>();
		// Throws on a null bone name or on any matrix that copyMatrix rejects.
		boneDeltas.forEach((bone, matrix) -> copy.put(Objects.requireNonNull(bone), copyMatrix(matrix)));
		this.boneDeltas = Map.copyOf(copy);
		this.modelToSimulation = copyMatrix(modelToSimulation);
		this.boxes = List.copyOf(boxes);
	}

	/**
	 * Builds new matrices on every call so callers cannot alter the stored deltas.
	 */
	public Map<String, Matrix4fc> boneDeltas() {
		Map<String, Matrix4fc> copy = new LinkedHashMap<>();
		boneDeltas.forEach((bone, matrix) -> copy.put(bone, new Matrix4f(matrix)));
		return Map.copyOf(copy);
	}

	public Matrix4f boneDelta(String bone, Matrix4f destination) {
		Matrix4f matrix = boneDeltas.get(bone);
		// Every bone named by a binding must exist in the pose; otherwise resolving that binding
		// fails here.
		if (matrix == null) throw new IllegalArgumentException("Missing cloth anchor pose: " + bone);
		return destination.set(matrix);
	}

	public Matrix4f modelToSimulation() {
		return new Matrix4f(modelToSimulation);
	}

	/** Resolves each distinct vertex binding once into its model-space delta. */
	public Map<ClothProfile.Binding, Matrix4f> bindingDeltas(ClothProfile profile) {
		Map<ClothProfile.Binding, Matrix4f> transforms = new LinkedHashMap<>();
		for (ClothProfile.Vertex vertex : profile.vertices()) {
			// computeIfAbsent resolves a binding once, however many vertices share it. A weight of
			// 0 takes the primary bone alone, and any other weight blends toward the secondary
			// bone; 0.25 lands a quarter of the way.
			transforms.computeIfAbsent(vertex.binding(), binding -> {
				Matrix4f primary = boneDelta(binding.primary(), new Matrix4f());
				if (binding.secondaryWeight() == 0.0f) return primary;
				Matrix4f secondary = boneDelta(binding.secondary(), new Matrix4f());
				return interpolateMatrix(primary, secondary, binding.secondaryWeight());
			});
		}
		return transforms;
	}

	/** Resolves one logical cloth vertex without building the complete binding map. */
	public Matrix4f bindingDelta(ClothProfile.Vertex vertex) {
		Matrix4f primary = boneDelta(vertex.bone(), new Matrix4f());
		if (vertex.secondaryWeight() == 0.0f) return primary;
		Matrix4f secondary = boneDelta(vertex.secondaryBone(), new Matrix4f());
		return interpolateMatrix(primary, secondary, vertex.secondaryWeight());
	}

	public List<BodyBox> boxes() {
		return boxes;
	}

	public boolean sameGeometry(ClothPose other) {
		// Matrices and box records are compared by exact element values, with no tolerance.
		return other != null && (this == other || modelToSimulation.equals(other.modelToSimulation)
				&& boneDeltas.equals(other.boneDeltas) && boxes.equals(other.boxes));
	}

	/** Compares only the bounds of the body boxes. */
	public boolean sameColliderTopology(ClothPose other) {
		// Boxes are matched by list position, so reordering counts as a change; box transforms are
		// ignored.
		if (other == null || boxes.size() != other.boxes.size()) return false;
		for (int i = 0; i < boxes.size(); i++) {
			BodyBox box = boxes.get(i);
			BodyBox otherBox = other.boxes.get(i);
			if (box.minX != otherBox.minX || box.minY != otherBox.minY || box.minZ != otherBox.minZ
					|| box.maxX != otherBox.maxX || box.maxY != otherBox.maxY || box.maxZ != otherBox.maxZ) return false;
		}
		return true;
	}

	/** Compares transforms within a small tolerance and box bounds exactly. */
	public boolean sameFrameGeometry(ClothPose other) {
		if (other == null || !boneDeltas.keySet().equals(other.boneDeltas.keySet())
				|| boxes.size() != other.boxes.size() || !modelToSimulation.equals(other.modelToSimulation, 1.0e-5f)) return false;
		// Each bone's matrix must match the same-named bone in the other pose element by element
		// within 1e-5.
		for (Map.Entry<String, Matrix4f> entry : boneDeltas.entrySet()) if (!entry.getValue().equals(other.boneDeltas.get(entry.getKey()), 1.0e-5f)) return false;
		for (int i = 0; i < boxes.size(); i++) {
			BodyBox box = boxes.get(i);
			BodyBox otherBox = other.boxes.get(i);
			if (box.minX != otherBox.minX || box.minY != otherBox.minY || box.minZ != otherBox.minZ
					|| box.maxX != otherBox.maxX || box.maxY != otherBox.maxY || box.maxZ != otherBox.maxZ
					|| !box.boxToModel.equals(otherBox.boxToModel, 1.0e-5f)) return false;
		}
		return true;
	}

	/**
	 * Blends this pose toward the target pose. Both poses must have the same bones and the same
	 * number of boxes, and the fraction must lie in [0, 1].
	 */
	public ClothPose interpolate(ClothPose target, float fraction) {
		Objects.requireNonNull(target);
		if (!Float.isFinite(fraction) || fraction < 0.0f || fraction > 1.0f) {
			throw new IllegalArgumentException("Cloth interpolation fraction must be in [0, 1]");
		}
		// The endpoints return an existing pose unchanged and skip the topology check below.
		if (fraction == 0.0f) return this;
		if (fraction == 1.0f) return target;
		if (!boneDeltas.keySet().equals(target.boneDeltas.keySet()) || boxes.size() != target.boxes.size()) {
			throw new IllegalArgumentException("Cloth pose topology changed during a simulation interval");
		}
		Map<String, Matrix4f> bones = new LinkedHashMap<>();
		boneDeltas.forEach((bone, source) -> bones.put(bone, interpolateMatrix(source, target.boneDeltas.get(bone), fraction)));
		List<BodyBox> mixedBoxes = new ArrayList<>(boxes.size());
		for (int i = 0; i < boxes.size(); i++) {
			BodyBox source = boxes.get(i);
			BodyBox destination = target.boxes.get(i);
			mixedBoxes.add(new BodyBox(mix(source.minX, destination.minX, fraction), mix(source.minY, destination.minY, fraction),
					mix(source.minZ, destination.minZ, fraction), mix(source.maxX, destination.maxX, fraction),
					mix(source.maxY, destination.maxY, fraction), mix(source.maxZ, destination.maxZ, fraction),
					interpolateMatrix(source.boxToModel, destination.boxToModel, fraction)));
		}
		// The blended pose goes through the constructor, so a blended transform with a near-zero
		// determinant throws here.
		return new ClothPose(bones, interpolateMatrix(modelToSimulation, target.modelToSimulation, fraction), mixedBoxes);
	}

	public static Matrix4f interpolateMatrix(Matrix4fc source, Matrix4fc target, float fraction) {
		if (!Float.isFinite(fraction) || fraction < 0.0f || fraction > 1.0f) {
			throw new IllegalArgumentException("Cloth interpolation fraction must be in [0, 1]");
		}
		if (fraction == 0.0f) return new Matrix4f(source);
		if (fraction == 1.0f) return new Matrix4f(target);
		// Splits each matrix into a normalized rotation, a remainder (the inverse rotation times
		// the matrix without translation, holding scale and shear) and a translation. The rotation
		// is slerped, the remainder and translation are lerped, and the result is rotation times
		// remainder with the blended translation. At 0.5, a 0 and a 90 degree turn about one axis,
		// moved from the origin to (2, 0, 0), give a 45 degree turn at (1, 0, 0).
		Quaternionf sourceRotation = source.getUnnormalizedRotation(new Quaternionf()).normalize();
		Quaternionf targetRotation = target.getUnnormalizedRotation(new Quaternionf()).normalize();
		Matrix4f sourceRemainder = new Matrix4f().rotation(sourceRotation).invert()
				.mul(new Matrix4f(source).setTranslation(0.0f, 0.0f, 0.0f));
		Matrix4f targetRemainder = new Matrix4f().rotation(targetRotation).invert()
				.mul(new Matrix4f(target).setTranslation(0.0f, 0.0f, 0.0f));
		Vector3f translation = source.getTranslation(new Vector3f()).lerp(target.getTranslation(new Vector3f()), fraction);
		return new Matrix4f().rotation(sourceRotation.slerp(targetRotation, fraction))
				.mul(sourceRemainder.lerp(targetRemainder, fraction)).setTranslation(translation);
	}

	private static float mix(float source, float target, float fraction) {
		// Source 1, target 3 and fraction 0.25 give 1.5.
		return source + (target - source) * fraction;
	}

	private static Matrix4f copyMatrix(Matrix4fc source) {
		Matrix4f copy = new Matrix4f(Objects.requireNonNull(source));
		// Rejects non-finite matrices and near-singular ones whose determinant magnitude is below
		// 1e-8; a null matrix throws NullPointerException.
		if (!copy.isFinite() || Math.abs(copy.determinant()) < 1.0e-8f) {
			throw new IllegalArgumentException("Invalid cloth pose transform");
		}
		return copy;
	}

	/** Model-space proxy box plus the exact transform used by its collider. */
	public record BodyBox(float minX, float minY, float minZ, float maxX, float maxY, float maxZ, Matrix4fc boxToModel) {
		public BodyBox {
			// Bounds must be finite with min not above max on each axis, so a flat box where min
			// equals max is accepted.
			if (!Float.isFinite(minX) || !Float.isFinite(minY) || !Float.isFinite(minZ) || !Float.isFinite(maxX)
					|| !Float.isFinite(maxY) || !Float.isFinite(maxZ) || minX > maxX || minY > maxY || minZ > maxZ) {
				throw new IllegalArgumentException("Invalid cloth collision bounds");
			}
			boxToModel = copyMatrix(boxToModel);
		}

		public Matrix4fc boxToModel() {
			// Returns a copy so the stored transform stays unchanged.
			return new Matrix4f(boxToModel);
		}
	}
}
