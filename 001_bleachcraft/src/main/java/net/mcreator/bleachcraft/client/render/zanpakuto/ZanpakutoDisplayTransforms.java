/*
 * Converts Blockbench-style display transforms (pixel translation, degree rotations, scale) into
 * pose changes that swap one held model's placement for another's. Greatsword corrections act on a
 * PoseStack directly: the katana slot transform is undone in reverse order and the greatsword
 * transform is applied forward. False Zangetsu corrections instead build a JOML matrix from
 * katanaDisplay and falseZangetsuDisplay through matrix, taken about the model centre at (0.5,
 * 0.5, 0.5). All tables are constants, so each result depends only on the display context.
 */
package net.mcreator.bleachcraft.client.render.zanpakuto;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Pose corrections for held Zanpakuto models authored in Blockbench.
 *
 * <p>Each greatsword correction pairs the common katana slot transform with the absolute greatsword
 * transform, both in Blockbench's 1/16 unit scale; applying a correction undoes the first and
 * applies the second.</p>
 */
public final class ZanpakutoDisplayTransforms {
	private ZanpakutoDisplayTransforms() {}

	public static void applyGreatswordCorrection(ItemDisplayContext context, PoseStack pose) {
		var correction = correction(context);
		// NONE, ON_SHELF and a null context give no correction, leaving the pose as the caller set
		// it.
		if (correction == null)
			return;

		var from = correction.katanaBase();
		var to = correction.greatsword();
		// Undoing a translate-rotate-scale transform needs the inverse scale first, then the
		// conjugate (inverse) rotation, then the negated translation. In third person the scale
		// and rotation are identity, so the net shift is (0, 13.5, 0.5) px = (0, 0.84375, 0.03125)
		// blocks, followed by a 0.97 scale.
		pose.scale(1.0F / from.scaleX(), 1.0F / from.scaleY(), 1.0F / from.scaleZ());
		pose.mulPose(rotation(from).conjugate());
		translateModel(pose, -from.translateX(), -from.translateY(), -from.translateZ());
		translateModel(pose, to.translateX(), to.translateY(), to.translateZ());
		pose.mulPose(rotation(to));
		pose.scale(to.scaleX(), to.scaleY(), to.scaleZ());
	}

	/**
	 * For each context that has a correction, katanaBase equals katanaDisplay's transform, so the
	 * undo step cancels exactly what the katana slot applied.
	 */
	public static Correction correction(ItemDisplayContext context) {
		if (context == null)
			return null;
		return switch (context) {
			case THIRD_PERSON_RIGHT_HAND, THIRD_PERSON_LEFT_HAND -> new Correction(
					transform(0.0F, -7.5F, 0.75F, 0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F),
					transform(0.0F, 6.0F, 1.25F, 0.0F, 0.0F, 0.0F, 0.97F, 0.97F, 0.97F));
			case FIRST_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND -> new Correction(
					transform(1.5F, 1.75F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F),
					transform(2.75F, -3.25F, -2.5F, -7.75F, 21.25F, 0.0F, 0.95F, 0.95F, 0.95F));
			case GUI -> new Correction(transform(-6.75F, -6.75F, 0.0F, -90.0F, -44.5F, -90.0F,
					0.65F, 0.65F, 0.65F),
					transform(0.25F, -0.25F, 0.0F, -90.0F, -43.0F, -90.0F, 0.72F, 0.72F, 0.72F));
			case GROUND -> new Correction(transform(0.0F, 6.75F, 0.0F, 0.0F, 0.0F, 0.0F,
					1.0F, 1.0F, 1.0F),
					transform(0.0F, 1.0F, 0.0F, -116.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F));
			case FIXED -> new Correction(
					transform(0.0F, 29.75F, -0.5F, -180.0F, 90.0F, 0.0F, 4.0F, 4.0F, 4.0F),
					transform(-0.25F, 0.25F, 0.25F, -90.0F, 45.5F, -90.0F, 3.2F, 3.2F, 3.2F));
			case HEAD -> new Correction(
					transform(-8.25F, -4.25F, -7.0F, 0.0F, 0.0F, 90.0F, 2.0F, 2.0F, 2.0F),
					transform(-2.0F, -17.25F, 5.5F, 90.6F, -38.25F, -89.56F, 1.0F, 1.0F, 1.0F));
			case NONE, ON_SHELF -> null;
		};
	}

	/** Absolute Blockbench display transform for the handed first-party katanas. */
	public static Transform katanaDisplay(ItemDisplayContext context) {
		// Switching on a null enum would throw, so a null context returns null first.
		if (context == null)
			return null;
		return switch (context) {
			case THIRD_PERSON_RIGHT_HAND, THIRD_PERSON_LEFT_HAND ->
					transform(0.0F, -7.5F, 0.75F, 0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F);
			case FIRST_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND ->
					transform(1.5F, 1.75F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F);
			case GUI -> transform(-6.75F, -6.75F, 0.0F, -90.0F, -44.5F, -90.0F,
					0.65F, 0.65F, 0.65F);
			case GROUND -> transform(0.0F, 6.75F, 0.0F, 0.0F, 0.0F, 0.0F,
					1.0F, 1.0F, 1.0F);
			case FIXED -> transform(0.0F, 29.75F, -0.5F, -180.0F, 90.0F, 0.0F, 4.0F, 4.0F, 4.0F);
			case HEAD -> transform(-8.25F, -4.25F, -7.0F, 0.0F, 0.0F, 90.0F, 2.0F, 2.0F, 2.0F);
			case ON_SHELF ->
					transform(0.0F, 0.0F, 8.25F, 90.0F, 90.0F, 90.0F, 4.0F, 4.0F, 4.0F);
			// With no katana transform here, falseZangetsuCorrection returns null for NONE.
			case NONE -> null;
		};
	}

	/** Absolute Blockbench display transform for False Zangetsu. */
	public static Transform falseZangetsuDisplay(ItemDisplayContext context) {
		if (context == null)
			return null;
		return switch (context) {
			case THIRD_PERSON_RIGHT_HAND -> transform(0.0F, -9.25F, 1.0F, 0.0F, 0.0F, 0.0F,
					0.37F, 0.37F, 0.37F);
			case THIRD_PERSON_LEFT_HAND -> transform(0.0F, -9.5F, 1.0F, 0.0F, 0.0F, 0.0F,
					0.37F, 0.37F, 0.37F);
			case FIRST_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND ->
					transform(0.0F, -3.5F, -0.25F, 10.0F, 0.0F, 0.0F, 0.2F, 0.2F, 0.2F);
			case GUI -> transform(-8.75F, -9.0F, 0.0F, -90.0F, -45.0F, -90.0F,
					0.21156F, 0.21156F, 0.21156F);
			case GROUND -> transform(0.0F, 23.25F, 0.0F, 179.07F, -61.23F, -0.46F,
					0.29F, 0.29F, 0.29F);
			case FIXED -> transform(11.25F, -11.25F, -0.5F, -90.0F, 45.0F, 90.0F,
					0.36F, 0.36F, 0.36F);
			// These contexts have no False Zangetsu transform, so its correction leaves the pose
			// untouched.
			case NONE, ON_SHELF, HEAD -> null;
		};
	}

	/**
	 * Matrix that replaces the katana display transform with the False Zangetsu one, taken about
	 * the model centre, or null when either transform is missing for the context.
	 */
	public static Matrix4f falseZangetsuCorrection(ItemDisplayContext context) {
		var own = falseZangetsuDisplay(context);
		var slot = katanaDisplay(context);
		// A null context also ends here, before context.leftHand() is reached.
		if (own == null || slot == null)
			return null;
		boolean left = context.leftHand();
		// Applied to a vertex, this works right to left: move the model centre to the origin,
		// apply the False Zangetsu transform, undo the katana slot transform, then move back.
		return new Matrix4f().translation(0.5F, 0.5F, 0.5F)
				.mul(matrix(slot, left).invert())
				.mul(matrix(own, left))
				.translate(-0.5F, -0.5F, -0.5F);
	}

	public static void applyFalseZangetsuCorrection(ItemDisplayContext context, PoseStack pose) {
		var correction = falseZangetsuCorrection(context);
		if (correction != null)
			pose.mulPose(correction);
	}

	/**
	 * False Zangetsu's third-person right-hand transform expressed relative to the greatsword's.
	 * The small +Y offsets nudge the false blade slightly upward.
	 */
	public static Matrix4f falseZangetsuToGreatswordMaster() {
		var cleaverTransform = falseZangetsuDisplay(ItemDisplayContext.THIRD_PERSON_RIGHT_HAND);
		var cleaver = matrix(cleaverTransform, false).translate(0.0F, 0.01F, 0.0F);
		// correction returns a value for THIRD_PERSON_RIGHT_HAND, so calling greatsword() here
		// cannot hit null.
		var greatsword = correction(ItemDisplayContext.THIRD_PERSON_RIGHT_HAND).greatsword();
		var master = new Matrix4f().translation(-0.5F, -0.5F, -0.5F)
				.mul(matrix(greatsword, false))
				.translate(0.5F, 0.51F, 0.5F);
		// The result X solves master * X = cleaver, so applying it after the greatsword pose
		// reproduces the False Zangetsu pose.
		return master.invert().mul(cleaver);
	}

	/** Same 1/16-unit Blockbench convention used by item display JSON, mirrored for the left hand. */
	public static Matrix4f matrix(Transform transform, boolean leftHand) {
		// The left hand mirrors across X: the X translation and the Y and Z rotations change sign,
		// while the X rotation and scale stay. For example, the first-person katana offset (1.5,
		// 1.75, 0) px becomes (-0.09375, 0.109375, 0) blocks.
		float mirror = leftHand ? -1.0F : 1.0F;
		return new Matrix4f()
				.translate(mirror * transform.translateX() / 16.0F,
						transform.translateY() / 16.0F,
						transform.translateZ() / 16.0F)
				.rotate(new Quaternionf().rotationXYZ(
						transform.rotateX() * Mth.DEG_TO_RAD,
						mirror * transform.rotateY() * Mth.DEG_TO_RAD,
						mirror * transform.rotateZ() * Mth.DEG_TO_RAD))
				.scale(transform.scaleX(), transform.scaleY(), transform.scaleZ());
	}

	private static Transform transform(float tx, float ty, float tz, float rx, float ry, float rz,
			float sx, float sy, float sz) {
		return new Transform(tx, ty, tz, rx, ry, rz, sx, sy, sz);
	}

	private static Quaternionf rotation(Transform transform) {
		// Uses the same Euler order as matrix, but without left-hand mirroring.
		return new Quaternionf().rotationXYZ(transform.rotateX() * Mth.DEG_TO_RAD,
				transform.rotateY() * Mth.DEG_TO_RAD,
				transform.rotateZ() * Mth.DEG_TO_RAD);
	}

	private static void translateModel(PoseStack pose, float x, float y, float z) {
		// Blockbench JSON units are pixels at 1/16 Minecraft block size.
		pose.translate(x / 16.0F, y / 16.0F, z / 16.0F);
	}

	/**
	 * Translation is in pixels (1/16 block), rotation is in degrees fed to rotationXYZ, and scale
	 * is per axis.
	 */
	public record Transform(float translateX, float translateY, float translateZ,
			float rotateX, float rotateY, float rotateZ,
			float scaleX, float scaleY, float scaleZ) {
	}

	/**
	 * katanaBase is the transform to undo, and greatsword is the absolute transform applied in its
	 * place.
	 */
	public record Correction(Transform katanaBase, Transform greatsword) {
	}
}
