package net.mcreator.bleachcraft.client.ginto;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.ability.quincy.ginto.GintoKitMath;
import net.mcreator.bleachcraft.client.vfx.GeckoMaterialLayers;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Shared Ginto models, mount points and orientation helpers: the tube, the splash,
 * the stream, and the Seele Schneider hilt and blades.
 */
public final class GintoKit {

	// The tube, the splash and the stream.
	public static final GintoModel TUBE = GintoModel.of("ginto_tube", null,
			GeckoMaterialLayers.Mode.METAL, Map.of("rei_", GeckoMaterialLayers.Mode.REIATSU),
			Set.of(GeckoMaterialLayers.Mode.METAL, GeckoMaterialLayers.Mode.REIATSU));
	public static final GintoModel SPLASH = GintoModel.of("ginto_splash", null,
			GeckoMaterialLayers.Mode.REIATSU, Map.of(),
			Set.of(GeckoMaterialLayers.Mode.REIATSU));
	public static final GintoModel STREAM = GintoModel.of("ginto_stream", null,
			GeckoMaterialLayers.Mode.REIATSU, Map.of(),
			Set.of(GeckoMaterialLayers.Mode.REIATSU));

	// The hilt and the blades.
	public static final GintoModel HILT = GintoModel.of("seele_schneider_hilt", null,
			GeckoMaterialLayers.Mode.METAL, Map.of(),
			Set.of(GeckoMaterialLayers.Mode.METAL));
	/** Reiatsu blade. */
	public static final GintoModel BLADE = GintoModel.of("seele_schneider_blade", null,
			GeckoMaterialLayers.Mode.REIATSU, Map.of(),
			Set.of(GeckoMaterialLayers.Mode.REIATSU));
	/**
	 * Lit blade: the blade geometry with its own texture and glow, shaded in LIT mode.
	 */
	public static final GintoModel BLADE_LIT = GintoModel.variant("seele_schneider_blade_lit",
			"seele_schneider_blade", "seele_schneider_blade_lit", "seele_schneider_blade_lit_glow",
			GeckoMaterialLayers.Mode.LIT,
			Map.of(), Set.of(GeckoMaterialLayers.Mode.LIT));

	/** The kit models in one list (the lit blade is not among them). */
	public static final List<GintoModel> MODELS = List.of(TUBE, SPLASH, STREAM, HILT, BLADE);

	private GintoKit() {}

	// ---- orientations ------------------------------------------------------

	/** Rotation of {@code deg} degrees about Y. */
	public static Quaternionf yaw(double deg) {
		// JOML angles are radians. Callers here pass degrees.
		return new Quaternionf().rotationY((float) Math.toRadians(deg));
	}

	/**
	 * Rotation composed as {@code rotateZ(roll).rotateY(yaw).rotateX(pitch)}, all in degrees.
	 */
	public static Quaternionf euler(double pitchDeg, double yawDeg, double rollDeg) {
		// JOML post-multiplies each rotate. Pitch therefore applies to the model first, then yaw,
		// then roll, and reordering the calls changes the result.
		return new Quaternionf()
				.rotateZ((float) Math.toRadians(rollDeg))
				.rotateY((float) Math.toRadians(yawDeg))
				.rotateX((float) Math.toRadians(pitchDeg));
	}

	/** {@code {pitch, yaw, roll}} in degrees. */
	public static Quaternionf euler(double[] pyz) {
		// Needs an array of at least three elements: {pitch, yaw, roll}.
		return euler(pyz[0], pyz[1], pyz[2]);
	}

	/**
	 * Rotation for a stream segment: yaw turns it to the bearing, pitch lifts it,
	 * roll is 0.
	 */
	public static Quaternionf streamRotation(GintoKitMath.Segment s) {
		return euler(s.pitchDeg(), s.yawDeg(), 0);
	}

	/** Width on the two side axes, length on the Z axis (0.001 floor: never zero). */
	public static Vector3f streamScale(GintoKitMath.Segment s, double width) {
		return new Vector3f((float) width, (float) width, (float) Math.max(0.001, s.drawn()));
	}

	// ---- live orientation ----------------------------------------------------

	/**
	 * Rotation matrix -> quaternion without extracting Euler angles (column vectors:
	 * the x/y/z axes are where the model's +X/+Y/+Z land).
	 */
	public static Quaternionf fromAxes(Vec3 x, Vec3 y, Vec3 z) {
		// JOML's Matrix3f constructor takes columns, so each argument triple is one axis.
		Matrix3f m = new Matrix3f((float) x.x, (float) x.y, (float) x.z,
				(float) y.x, (float) y.y, (float) y.z, (float) z.x, (float) z.y, (float) z.z);
		// The axes must be orthonormal. setFromNormalized does not rescale them.
		return new Quaternionf().setFromNormalized(m);
	}

	/**
	 * A yaw+pitch rotation (roll 0) derived from the direction {@code d}; a near-zero
	 * {@code d} is treated as straight up.
	 */
	public static Quaternionf yAlong(Vec3 d) {
		Vec3 u = d.lengthSqr() < 1e-9 ? new Vec3(0, 1, 0) : d.normalize();
		// Pitch is minus the angle from +Y, and yaw is atan2(-x, -z). Example: d = (0, 0, -1)
		// gives pitch -90 and yaw 0.
		return euler(-Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, u.y)))),
				Math.toDegrees(Math.atan2(-u.x, -u.z)), 0);
	}

	// ---- mounts ----------------------------------------------------------------

	public static final class Mounts {
		public static final GintoVfxRenderer.Mount TUBE_RIGHT = GintoVfxRenderer.Mount.of(GintoKitMath.TUBE_RIGHT);
		public static final GintoVfxRenderer.Mount TUBE_LEFT = GintoVfxRenderer.Mount.of(GintoKitMath.TUBE_LEFT);
		public static final GintoVfxRenderer.Mount HILT_RIGHT = GintoVfxRenderer.Mount.of(GintoKitMath.HILT_RIGHT);
		private Mounts() {}
	}
}
