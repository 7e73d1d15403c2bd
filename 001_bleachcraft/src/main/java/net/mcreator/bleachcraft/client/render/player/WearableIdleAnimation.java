package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.animation.AnimationProcessor;
import com.geckolib.animation.state.AnimationPoint;
import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.animation.state.ControllerState;
import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.Animation;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.GeoRenderState;
import com.mojang.blaze3d.vertex.PoseStack;

import it.unimi.dsi.fastutil.objects.Reference2DoubleOpenHashMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;

import org.joml.Quaternionf;

/// Evaluates bundled wearable idle animations without mutating the shared hierarchy.

final class WearableIdleAnimation {
	private static final Identifier RESOURCE = Identifier.fromNamespaceAndPath(// Name the profile's GeckoLib animation document.
			"bleachcraft", "senjumaru_arms");

	private static final Identifier[] NO_FALLBACKS = new Identifier[0]; // Require the exact clip, not a fallback of the same name.

	/**
	 * Only the senjumaru_arms profile has an idle clip; any other id yields an empty map.
	 */
	static Map<String, Transform> sample(String id, BakedGeoModel model, AvatarRenderState state) {
		if (!"senjumaru_arms".equals(id))
			return Map.of();
		// The result may be null, which the overload below turns into an empty map.
		Animation animation = GeckoLibResources.getBakedAnimations().getAnimation(RESOURCE, NO_FALLBACKS, "senjumaru_arms_idle");
		var renderState = state instanceof GeoRenderState geoState
			? geoState // Retain any state data supplied by the caller.
			: new GeoRenderState() { // Provide a complete empty state for the API.
				@Override
				public Map<DataTicket<?>, Object> getDataMap() {
					return Map.of();
				}
			};
		// Age in ticks drives the loop, so the idle pose does not depend on any controller timer.
		return sample(model, animation, state.ageInTicks, renderState);
	}

	/**
	 * Non-finite ticks or a missing or zero-length clip yield no transforms.
	 */
	static Map<String, Transform> sample(BakedGeoModel model, Animation animation, double ticks, GeoRenderState renderState) {
		if (animation == null || animation.length() <= 0 || !Double.isFinite(ticks))
			return Map.of();
		// Negative ticks count as zero; for example 50 ticks in a 2.0 second clip gives 2.5 % 2.0
		// = 0.5 seconds.
		double seconds = Math.max(0, ticks) / 20.0D % animation.length(); // Wrap to the loaded clip's duration.
		var runtime = new HashMap<String, BoneSnapshot>(); // Own this render call's Molang handles.
		// Clip bones absent from the model are ignored.
		for (var bone : animation.boneAnimations()) // Index overlaid bones by their public Geo names.
			model.getBone(bone.boneName()).ifPresent(value -> runtime.put(bone.boneName(), BoneSnapshot.create(value)));

		var point = AnimationPoint.createFor(animation, null, animation.loopType(), seconds); // Evaluate only the idle clip instance.
		AnimationProcessor.createBoneSnapshots(new ControllerState(
			point,
			null,
			-1,
			0,
			false,
			null,
			renderState,
			new Reference2DoubleOpenHashMap<>()
		), name -> Optional.ofNullable(runtime.get(name)));

		var transforms = new HashMap<String, Transform>(); // Extract immutable values before models change.
		runtime.forEach((name, pose) -> transforms.put(name, new Transform(
			pose.getTranslateX(), pose.getTranslateY(), pose.getTranslateZ(),
			pose.getRotX(), pose.getRotY(), pose.getRotZ(),
			pose.getScaleX(), pose.getScaleY(), pose.getScaleZ()
		)));
		return Map.copyOf(transforms);
	}

	/**
	 * Translations are in model pixels, and apply() converts them at 16 pixels per block.
	 */
	record Transform(float x, float y, float z, float rotX, float rotY, float rotZ, float scaleX, float scaleY, float scaleZ) {
		void apply(PoseStack pose, GeoBone bone) {
			// X is negated, unlike Y and Z, so the pixel axes match the pose stack's axes.
			pose.translate(-x / 16.0F, y / 16.0F, z / 16.0F);
			bone.translateToPivotPoint(pose);
			// Add the animated rotation to the bone's base rotation in ZYX order.
			pose.mulPose(new Quaternionf().rotationZYX(bone.baseRotZ() + rotZ, bone.baseRotY() + rotY, bone.baseRotX() + rotX));
			pose.scale(scaleX, scaleY, scaleZ);
			bone.translateAwayFromPivotPoint(pose);
		}
	}
}
