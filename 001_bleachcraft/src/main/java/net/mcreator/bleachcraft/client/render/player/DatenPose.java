package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.animation.AnimationProcessor;
import com.geckolib.animation.state.AnimationPoint;
import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.animation.state.ControllerState;
import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.Animation;
import com.geckolib.cache.animation.BoneAnimation;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.BoneSnapshots;

import it.unimi.dsi.fastutil.objects.Reference2DoubleOpenHashMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.mcreator.bleachcraft.daten.DatenTimeline;
import net.minecraft.resources.Identifier;

/** Daten pose: samples the book's clip at the current {@link DatenTimeline} frame, blends it onto the
 *  player's body bones and publishes the per-bone transforms for {@link DatenLayer}. */
final class DatenPose {
	private DatenPose() {}

	static final Identifier MODEL = Identifier.fromNamespaceAndPath("bleachcraft", "daten_player");
	static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("bleachcraft", "textures/item/daten_book.png");
	/** The sampled frame on {@link HumanoidPlayerGeoRenderState}; {@code null} keeps the default humanoid. */
	static final DataTicket<DatenTimeline.Frame> FRAME = DataTicket.create("bleachcraft_daten_frame", DatenTimeline.Frame.class);
	/** The arm weights for the frame. */
	static final DataTicket<HeldDeviceArmMask.Weights> ARMS = DataTicket.create("bleachcraft_daten_arms", HeldDeviceArmMask.Weights.class);
	/** The sampled per-bone transforms the per-bone renderer draws the book from. */
	static final DataTicket<Map<String, WearableIdleAnimation.Transform>> POSE = DataTicket.create("bleachcraft_daten_pose", Map.class);
	/** Player bones the clip is blended onto by arm weight. */
	private static final Set<String> BODY = Set.of("bipedBody", "bipedRightArm", "bipedLeftArm");

	/** Sample the clip at the state's frame, blend it onto the player's bones and publish the book's pose. */
	static void apply(HumanoidPlayerGeoRenderState state, BoneSnapshots snapshots) {
		DatenTimeline.Frame f = state.getGeckolibData(FRAME);
		if (f == null) return;
		BakedGeoModel book = GeckoLibResources.getBakedModels().getModel(MODEL);
		Animation anim = GeckoLibResources.getBakedAnimations().getAnimation(MODEL, new Identifier[0], f.clip());
		if (book.isMissingno() || anim == null) return;
		Map<String, BoneSnapshot> sampled = new HashMap<>();
		for (BoneAnimation bone : anim.boneAnimations())
			book.getBone(bone.boneName()).ifPresent(b -> sampled.put(bone.boneName(), BoneSnapshot.create(b)));
		// The floor keeps a zero-length clip from making the modulo produce NaN.
		double length = Math.max(1e-4, anim.length());
		// Example: length 2 s and seconds 5 gives 1 s when looping, and 2 s (held on the last
		// frame) when not.
		double time = f.looping() ? f.seconds() % length : Math.min(f.seconds(), length); // clamp unless looping
		AnimationPoint point = AnimationPoint.createFor(anim, null, anim.loopType(), time);
		AnimationProcessor.createBoneSnapshots(new ControllerState(point, null, -1, 0, false, null, state, new Reference2DoubleOpenHashMap<>()),
				name -> Optional.ofNullable(sampled.get(name)));
		HeldDeviceArmMask.Weights a = state.getGeckolibData(ARMS);
		// With no arm weights the clip drives all body bones fully.
		HeldDeviceArmMask.Weights weights = a == null ? new HeldDeviceArmMask.Weights(1, 1, 1) : a;
		Map<String, WearableIdleAnimation.Transform> out = new HashMap<>();
		sampled.forEach((n, b) -> {
			if (BODY.contains(n))
				HeldDeviceArmMask.blend(snapshots, n, Math.max(0, HeldDeviceArmMask.of(weights, n)), b, 0, 0);
			else if (n.equals("bipedHead") && weights.body() > 0)
				// The head follows the clip's translation by the body weight.
				snapshots.ifPresent(n, s -> s.setTranslation(
						s.getTranslateX() + (b.getTranslateX() - s.getTranslateX()) * (float) Math.min(1, weights.body()),
						s.getTranslateY() + (b.getTranslateY() - s.getTranslateY()) * (float) Math.min(1, weights.body()),
						s.getTranslateZ() + (b.getTranslateZ() - s.getTranslateZ()) * (float) Math.min(1, weights.body())));
			// Every sampled bone is published, body bones included, because the book model may
			// contain bones with those names.
			out.put(n, new WearableIdleAnimation.Transform(b.getTranslateX(), b.getTranslateY(), b.getTranslateZ(),
					b.getRotX(), b.getRotY(), b.getRotZ(), b.getScaleX(), b.getScaleY(), b.getScaleZ()));
		});
		// An immutable copy is published, so the renderer cannot change the pose map it reads.
		state.addGeckolibData(POSE, Map.copyOf(out));
	}
}
