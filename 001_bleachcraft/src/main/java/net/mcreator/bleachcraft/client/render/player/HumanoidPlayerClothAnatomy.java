/*
 * Widens the gap between the legs when cloth rendering is available and a visible wearable covers
 * both legs with a cloth profile. It rebuilds each leg's transform relative to its parent from the
 * current bone snapshot, passes both to ClothAnatomy.betweenLegs, and writes the returned shift
 * back into the snapshots' X translation.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.renderer.base.BoneSnapshots;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.mcreator.bleachcraft.client.render.cloth.BleachClothClient;
import net.mcreator.bleachcraft.client.render.cloth.ClothAnatomy;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Spreads the legs apart when cloth pants cover both of them. */
final class HumanoidPlayerClothAnatomy {
	private HumanoidPlayerClothAnatomy() {}

	static void apply(
			HumanoidPlayerRenderInstance instance,
			HumanoidPlayerRenderSnapshot appearance,
			BoneSnapshots snapshots,
			HumanoidPlayerGeoRenderState state) {
		if (!BleachClothClient.available(instance) || !hasCoveredPants(appearance)) return;

		BoneSnapshot right = snapshots.get("bipedRightLeg").orElse(null);
		BoneSnapshot left = snapshots.get("bipedLeftLeg").orElse(null);
		// Both legs must share a parent so their local matrices are in the same frame; a missing
		// leg bone skips the adjustment.
		if (right == null || left == null || right.getBone().parent() != left.getBone().parent()) return;

		// The extra 1/64 allowance per side applies only with the vanilla body and that side's
		// pants layer shown; otherwise it is 0.
		ClothAnatomy.Clearance clearance = ClothAnatomy.betweenLegs(
				localMatrix(right, state.clothVanillaBody),
				localMatrix(left, state.clothVanillaBody),
				state.clothVanillaBody && state.showRightPants ? 1f / 64f : 0f,
				state.clothVanillaBody && state.showLeftPants ? 1f / 64f : 0f,
				0.004f);
		if (clearance.shift() == 0f) return;
		// Equal and opposite moves keep the midpoint: a shift of 0.01 moves the right leg by -0.16
		// and the left by +0.16.
		right.setTranslateX(right.getTranslateX() - clearance.shift() * 16f);
		left.setTranslateX(left.getTranslateX() + clearance.shift() * 16f);
	}

	private static boolean hasCoveredPants(HumanoidPlayerRenderSnapshot appearance) {
		List<HumanoidPlayerRenderSnapshot.WearableState> visible = appearance.renderableWearables();
		for (HumanoidPlayerRenderSnapshot.WearableState wearable : visible) {
			BleachWearableAssetCatalog.ResolvedAsset asset = BleachWearableAssetCatalog.resolve(
					wearable.id(), appearance.female(), wearable.damageStage());
			if (asset == null) continue;
			// The mask is computed against all visible wearables, so other worn items can change
			// which anchors this one covers; the first match ends the loop, and an empty list
			// gives false.
			BleachWearableAssetCatalog.BoneMask mask = BleachWearableAssetCatalog.effectiveMask(asset, visible);
			if (mask.includesAnchor("bipedRightLeg") && mask.includesAnchor("bipedLeftLeg")
					&& appearance.clothProfile(asset.id(), mask.name()) != null) return true;
		}
		return false;
	}

	private static Matrix4f localMatrix(BoneSnapshot snapshot, boolean vanilla) {
		PoseStack pose = new PoseStack();
		GeoBone bone = snapshot.getBone();
		// A fresh PoseStack yields the bone's own transform without its parents; rotation and
		// scale happen between the pivot moves, so both act about the pivot.
		snapshot.translate(pose);
		bone.translateToPivotPoint(pose);
		rotateZYX(pose, bone.baseRotZ() + snapshot.getRotZ(), bone.baseRotY() + snapshot.getRotY(),
				bone.baseRotX() + snapshot.getRotX());
		snapshot.scale(pose);
		bone.translateAwayFromPivotPoint(pose);
		Matrix4f result = new Matrix4f(pose.last().pose());
		if (vanilla) {
			// Shift the leg sideways around its pivot for the vanilla body layout.
			float pivotDelta = bone.name().equals("bipedRightLeg") ? -1f / 160f : 1f / 160f;
			// This forms T(d)·M·T(-d), so any rotation or scale in M acts about a point moved by
			// d; with neither, the two translations cancel.
			result.translateLocal(pivotDelta, 0f, 0f).translate(-pivotDelta, 0f, 0f);
		}
		return result;
	}

	private static void rotateZYX(PoseStack pose, float z, float y, float x) {
		if (z == 0f && y == 0f && x == 0f) return;
		Quaternionf rotation = new Quaternionf();
		if (x == 0f && y == 0f) rotation.rotationZ(z);
		else if (x == 0f && z == 0f) rotation.rotationY(y);
		else if (y == 0f && z == 0f) rotation.rotationX(x);
		else rotation.rotationZYX(z, y, x);
		pose.mulPose(rotation);
	}
}
