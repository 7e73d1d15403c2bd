package net.mcreator.bleachcraft.client.render.sheathe;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.GeoQuad;
import com.geckolib.cache.model.GeoVertex;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.mcreator.bleachcraft.client.render.zanpakuto.ZanpakutoPartKind;

import org.joml.Matrix3d;
import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Moves a sheathed zanpakuto from its measured rest pose onto the fixed lab
    guard point and axis. */
public final class GiraldaSheathSling {
	private GiraldaSheathSling() {}

	public static final double LAB_ROT_X = 0.35;
	public static final double LAB_ROT_Y = 0.50;
	public static final double LAB_ROT_Z = 0.20;
	public static final Vector3dc LAB_MOUTH = new Vector3d(-4.6, -11.5, -1.5);
	public static final double LAB_SEATED_GUARD = 0.20;
	public static final Vector3dc NECK = new Vector3d(0.0, 24.0, 0.0);

	/**
	 * JOML post-multiplies, so the matrix is Rx·Ry·Rz and a transformed vector is turned about Z
	 * first, then Y, then X.
	 */
	static Matrix3d labTurn() {
		return new Matrix3d().rotateX(LAB_ROT_X).rotateY(LAB_ROT_Y).rotateZ(LAB_ROT_Z);
	}

	/**
	 * Pixel point at distance z along the lab axis from the mouth, shifted by the neck.
	 * labPoint(0) is (-4.6, 12.5, -1.5).
	 */
	public static Vector3d labPoint(double z) {
		return labTurn().transform(new Vector3d(0.0, 0.0, z)).add(LAB_MOUTH).add(NECK);
	}

	public static Vector3d labAxis() {
		return labTurn().transform(new Vector3d(0.0, 0.0, 1.0));
	}

	/** Guard centroid and unit guard-to-blade axis of the rest pose, in pixels. */
	public record Rest(Vector3dc guard, Vector3dc axis) {}

	/** Maps {@code from} to {@code to} (block units) and rotates by {@code turn}. */
	public record Sling(Vector3fc from, Vector3fc to, Quaternionfc turn) {

		/** Applies the sling blended by {@code w}, clamped to [0, 1]; does
		    nothing when the weight is not positive. */
		void apply(PoseStack stack, float w) {
			// A NaN weight stays NaN through the clamp and is rejected by the next check.
			float f = Math.max(0f, Math.min(1f, w));
			if (!(f > 0f)) return;
			// Full weight copies the targets exactly instead of going through lerp and slerp.
			Vector3f t = f >= 1f ? new Vector3f(to) : new Vector3f(from).lerp(to, f);
			Quaternionf rot = f >= 1f
					? new Quaternionf(turn) : new Quaternionf().slerp(turn, f);
			// Order matters: from moves to the origin, is rotated, then lands on the blended
			// target.
			stack.translate(t.x, t.y, t.z);
			stack.mulPose(rot);
			stack.translate(-from.x(), -from.y(), -from.z());
		}

		/** a pixel-space point through the sling, returned in pixels */
		public Vector3d place(Vector3dc px) {
			// 16 pixels per block, so (16, 32, 0) px becomes (1, 2, 0) blocks. The float narrowing
			// loses precision.
			Vector3f v = new Vector3f((float) (px.x() / 16.0), (float) (px.y() / 16.0),
					(float) (px.z() / 16.0)).sub(from);
			turn.transform(v).add(to);
			return new Vector3d(v.x * 16, v.y * 16, v.z * 16);
		}

		/** a direction through the rotation, no translation */
		public Vector3d turn(Vector3dc dir) {
			// Unlike place, no unit change is applied.
			Vector3f v = turn.transform(new Vector3f((float) dir.x(), (float) dir.y(), (float) dir.z()));
			return new Vector3d(v.x, v.y, v.z);
		}
	}

	public static Sling sling(Rest rest) {
		// A near-vertical axis picks a different up vector so the basis stays defined.
		Vector3d z = new Vector3d(rest.axis()).normalize();
		Vector3d up = Math.abs(z.y) > 0.95
				? new Vector3d(0.0, 0.0, -1.0) : new Vector3d(0.0, 1.0, 0.0);
		// Removes up's component along z, then normalizes, giving a y perpendicular to the axis.
		Vector3d y = up.fma(-up.dot(z), z, new Vector3d()).normalize();
		Vector3d x = y.cross(z, new Vector3d());
		Matrix3d hangs = new Matrix3d().setColumn(0, x).setColumn(1, y).setColumn(2, z);
		// Rotation taking the measured rest frame onto the lab frame.
		Matrix3d turn = labTurn().mul(hangs.transpose(new Matrix3d()));
		Quaterniond q = turn.getNormalizedRotation(new Quaterniond());
		// The guard seats slightly behind the lab mouth along the lab axis.
		Vector3d h = labPoint(-LAB_SEATED_GUARD);
		return new Sling(blocks(rest.guard()), blocks(h), new Quaternionf(q));
	}

	/**
	 * Keyed by bone identity. Bones that cannot be measured are stored as empty, so they are not
	 * measured again.
	 */
	private static final Map<GeoBone, Optional<Sling>> CACHE = new IdentityHashMap<>();
	private static final int MAX_CACHED = 32;

	/** Adds the cached sling of the named root bone to the pose; returns the
	    pose unchanged when the weight is not positive or nothing can be measured. */
	static SheathePoseSnapshot sling(
			SheathePoseSnapshot pose, BakedGeoModel model, String crownBone, double w) {
		if (!(w > 0.0) || model == null || crownBone == null || crownBone.isEmpty()) {
			return pose;
		}
		GeoBone root = model.getBone(crownBone).orElse(null);
		if (root == null) return pose;
		Optional<Sling> sling;
		synchronized (CACHE) {
			sling = CACHE.get(root);
		}
		// Null means not cached, while empty means cached as unmeasurable. Two threads may both
		// measure the same bone, and the later put wins.
		if (sling == null) {
			sling = Optional.ofNullable(measure(root)).map(GiraldaSheathSling::sling);
			synchronized (CACHE) {
				// At 32 entries the whole cache is dropped rather than evicting single entries.
				if (CACHE.size() >= MAX_CACHED) CACHE.clear();
				CACHE.put(root, sling);
			}
		}
		return sling.map(s -> pose.withSling(crownBone, s, w)).orElse(pose);
	}

	static void clearCache() {
		synchronized (CACHE) {
			CACHE.clear();
		}
	}

	/** Measures guard and blade centroids of the rest pose; null when either
	    part is missing or the two coincide. */
	public static Rest measure(GeoBone root) {
		var guard = SheathedZanpakutoPartRenderer.findTemplatePart(
				root, ZanpakutoPartKind.GUARD);
		var blade = SheathedZanpakutoPartRenderer.findTemplatePart(
				root, ZanpakutoPartKind.BLADE);
		if (guard == null || blade == null) return null;
		Vector3d g = restCentroid(guard), b = restCentroid(blade);
		if (g == null || b == null) return null;
		Vector3d axis = b.sub(g, new Vector3d());
		// A squared length under 1e-6 means the centroids are less than 0.001 pixels apart.
		if (axis.lengthSquared() < 1.0e-6) return null;
		return new Rest(g, axis.normalize());
	}

	static Vector3d restCentroid(GeoBone part) {
		PoseStack stack = new PoseStack();
		List<GeoBone> chain = SheathedZanpakutoPartRenderer.ancestorChain(part);
		// Stops one short of the chain end because accumulate applies the part's own rest
		// transform.
		for (int i = 0; i < chain.size() - 1; i++) rest(chain.get(i), stack);
		double[] s = new double[4]; // x, y, z, vertex count
		accumulate(part, stack, s);
		// Zero vertices gives null. Otherwise the mean position is multiplied by 16 into pixels.
		return s[3] == 0.0 ? null
				: new Vector3d(s[0], s[1], s[2]).div(s[3]).mul(16.0);
	}

	/** Applies the bone's base (rest) rotation around its pivot. */
	private static void rest(GeoBone bone, PoseStack stack) {
		bone.translateToPivotPoint(stack);
		// Rotations are applied Z, then Y, then X; zero angles are skipped.
		if (bone.baseRotZ() != 0F) stack.mulPose(Axis.ZP.rotation(bone.baseRotZ()));
		if (bone.baseRotY() != 0F) stack.mulPose(Axis.YP.rotation(bone.baseRotY()));
		if (bone.baseRotX() != 0F) stack.mulPose(Axis.XP.rotation(bone.baseRotX()));
		bone.translateAwayFromPivotPoint(stack);
	}

	private static void accumulate(GeoBone bone, PoseStack stack, double[] s) {
		// Popping in finally keeps the stack balanced even if a transform throws.
		stack.pushPose();
		try {
			rest(bone, stack);
			if (bone instanceof CuboidGeoBone cuboids) {
				for (GeoCube cube : cuboids.cubes) {
					stack.pushPose();
					try {
						cube.translateToPivotPoint(stack);
						cube.rotate(stack);
						cube.translateAwayFromPivotPoint(stack);
						Matrix4f pose = stack.last().pose();
						Vector3f out = new Vector3f();
						for (GeoQuad quad : cube.quads()) {
							if (quad == null) continue;
							for (GeoVertex v : quad.vertices()) {
								pose.transformPosition(v.posX(), v.posY(), v.posZ(), out);
								s[0] += out.x; s[1] += out.y; s[2] += out.z; s[3] += 1.0;
							}
						}
					} finally {
						stack.popPose();
					}
				}
			}
			// Children accumulate under this bone's transform, so the centroid covers the whole
			// subtree.
			for (GeoBone child : bone.children()) accumulate(child, stack, s);
		} finally {
			stack.popPose();
		}
	}

	private static Vector3f blocks(Vector3dc px) {
		return new Vector3f((float) (px.x() / 16), (float) (px.y() / 16), (float) (px.z() / 16));
	}
}
