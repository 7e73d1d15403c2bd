package net.mcreator.bleachcraft.client.render.player;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;

/**
 * Applies a humanoid bone's translation, rotation and scale outside vanilla's item basis, then
 * restores that basis so later renderers keep their orientation.
 */
public final class HumanoidWeaponItemPose {
	static final float KATANA_GRIP_DEPTH = 2f;
	/**
	 * Vanilla's item basis, a -90 degree X turn then a 180 degree Y turn; its conjugate is the
	 * inverse because both are unit quaternions.
	 */
	private static final Quaternionfc VANILLA_ITEM_BASIS =
			new Quaternionf().rotationX(-1.5707964F).rotateY(3.1415927F);
	private static final Quaternionfc INVERSE_VANILLA_ITEM_BASIS = new Quaternionf(VANILLA_ITEM_BASIS).conjugate();

	private HumanoidWeaponItemPose() {}

	public static void apply(PoseStack stack, HumanoidPlayerPoseSnapshot.BonePose pose) {
		apply(stack, pose, false);
	}

	public static void apply(PoseStack stack, HumanoidPlayerPoseSnapshot.BonePose pose, boolean katanaCoordinates) {
		// The identity pose is skipped, which leaves the stack untouched.
		if (stack == null || pose == null || pose.equals(HumanoidPlayerPoseSnapshot.BonePose.IDENTITY))
			return;
		// The basis is removed first so the bone values apply in bone space and not in the item's
		// turned axes.
		stack.mulPose(INVERSE_VANILLA_ITEM_BASIS);
		if (katanaCoordinates) {
			// Move the pivot by the katana grip depth; undone after rotation and scale.
			stack.translate(0f, 0f, KATANA_GRIP_DEPTH / 16f);
		}
		// Bone X is mirrored into item space; katana coordinates mirror Y instead.
		float translateX = katanaCoordinates ? pose.translateX() : -pose.translateX();
		float translateY = katanaCoordinates ? -pose.translateY() : pose.translateY();
		// Bone units are sixteenths of a block, so a translation of 8 moves half a block.
		stack.translate(translateX / 16f, translateY / 16f, pose.translateZ() / 16f);
		// Y and X are negated to match the mirrored axes; the order is Z, then Y, then X.
		stack.mulPose(new Quaternionf().rotationZYX(pose.rotZ(), -pose.rotY(), -pose.rotX()));
		stack.scale(pose.scaleX(), pose.scaleY(), pose.scaleZ());
		if (katanaCoordinates)
			stack.translate(0f, 0f, -KATANA_GRIP_DEPTH / 16f);
		// Restoring the basis last keeps the orientation that later item rendering expects.
		stack.mulPose(VANILLA_ITEM_BASIS);
	}
}
