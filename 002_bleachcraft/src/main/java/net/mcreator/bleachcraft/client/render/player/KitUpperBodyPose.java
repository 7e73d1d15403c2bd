package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.cache.animation.Animation;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.function.Function;

import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaMoves;
import net.mcreator.bleachcraft.ability.arrancar.tigre.TigreMoves;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;

/**
 * Layers a kit M1 clip's upper body over the walking gait and fades the
 * previous move's pose out over {@link #FADE_TICKS} so chained clips blend
 * instead of popping.
 */
final class KitUpperBodyPose {
	/** Ticks over which the previous move's pose fades out. */
	static final double FADE_TICKS = 3.0;
	/** Shorter fade used for Giralda kicks. */
	static final double GIRALDA_FADE_TICKS = 1.2;
	/** Shorter fade used for Tigre strikes. */
	static final double TIGRE_FADE_TICKS = 1.2;
	/** Fraction of the body lean the arms follow during Tigre strikes. */
	static final float TIGRE_ARM_LEAN = 0.5F;
	private static final java.util.Set<String> TIGRE_ROOT = java.util.Set.of("biped");
	private static final java.util.Set<String> TIGRE_KICK = java.util.Set.of("bipedRightLeg");
	/** Model-space pivots of the upper-body bones. */
	private static final java.util.Map<String, org.joml.Vector3f> TORSO_PIVOTS = java.util.Map.of(
			"bipedBody", new org.joml.Vector3f(0, 24, 0),
			"bipedHead", new org.joml.Vector3f(0, 24, 0),
			"bipedRightArm", new org.joml.Vector3f(5, 22, 0),
			"bipedLeftArm", new org.joml.Vector3f(-5, 22, 0));
	/** Model-space hip joint the lean rotates the upper body about. */
	private static final org.joml.Vector3f HIP = new org.joml.Vector3f(0, 12, 0);
	/** Ticks a remote player must keep travelling before the layer opens. */
	static final double ENTER_TICKS = 3.0;
	/** Ticks of standing still before the layer closes. */
	static final double LEAVE_TICKS = 2.0;
	/** Horizontal step above which a remote player counts as travelling. */
	static final double REMOTE_STEP = 0.05;
	/** Bones captured each frame as the source of the next fade. */
	static final java.util.Set<String> BONES = ZanpakutoLocomotionPose.BONES;
	/** Bones left to the gait during a fade unless the fade covers the lower body. */
	private static final java.util.Set<String> LOWER_BODY = java.util.Set.of("biped", "bipedRightLeg", "bipedLeftLeg");
	/** Bones that move with the hips when a clip is laid over the gait. */
	private static final java.util.Set<String> FOLLOWS_TORSO = java.util.Set.of(
			"bipedBody", "bipedHead", "bipedRightArm", "bipedLeftArm");
	/** Whether the upper-body clip layer is on. */
	private boolean layered;
	/** Start of the current travelling streak (NaN while still). */
	private double travelSince = Double.NaN;
	/** Start of the current still streak (NaN while travelling). */
	private double stillSince = Double.NaN;
	/** Identity of the current move ("" when none). */
	private String key = "";
	/**
	 * Whether the current move counted as M1 when it started.
	 */
	private boolean wasM1;
	/** Layer state when the current move started. */
	private boolean wasLayered;
	/** Whether the current move is a Tigre strike. */
	private boolean wasTigre;
	/** Bones captured on the last frame, the source of the next fade. */
	private java.util.Map<String, Pose> last = java.util.Map.of();
	/** Pose being faded out. */
	private java.util.Map<String, Pose> outgoing = java.util.Map.of();
	/**
	 * Game time of the last capture. Captures older than 2 ticks are not faded from.
	 */
	private double lastAt = Double.NaN;
	/**
	 * NaN while no fade runs.
	 */
	private double fadeStart = Double.NaN;
	/**
	 * Chosen when each fade starts, by the incoming move's kind.
	 */
	private double fadeTicks = FADE_TICKS;
	/** Whether the fade also covers the lower body. */
	private boolean fadeLower;
	/** Whether the fade covers the Tigre-owned root and kick leg. */
	private boolean fadeTigreLegs;

	/** Whether the state renders the kit upper-body layer over the gait. */
	static boolean layersOverGait(GeoRenderState state) {
		return state instanceof HumanoidPlayerGeoRenderState kit && kit.kitGaitLayer;
	}

	/**
	 * Whether the current action may layer its upper body over the gait: a
	 * layering action outside compatibility abilities, on a living, grounded,
	 * dry biped that is not riding and not in an enhanced movement mode.
	 */
	static boolean allowsGait(HumanoidWeaponAnimations.Input weapon, DefaultHumanoidLocomotion.Input input) {
		return weapon != null && weapon.action() != null && !weapon.compatibilityAbilityActive()
				&& HumanoidWeaponAnimations.layersUpperBodyOverGait(weapon.action().name()) && input != null
				&& input.alive() && !input.passenger() && input.grounded() && !input.inWater()
				&& !input.swimming()
				&& DefaultHumanoidLocomotion.enhancedMovementMode(
						input.movementState()) == DefaultHumanoidLocomotion.Mode.NONE;
	}

	/**
	 * Decides with hysteresis whether this frame layers the clip over the gait:
	 * opens after {@link #ENTER_TICKS} of travel (at once for the local player)
	 * and closes after {@link #LEAVE_TICKS} of standing still. Owned flight
	 * never layers.
	 */
	boolean decide(AbstractClientPlayer player, HumanoidPlayerGeoRenderState state) {
		DefaultHumanoidLocomotion.Input input = state.locomotionInput();
		double now = state.animationGameTime;
		boolean local = player instanceof LocalPlayer self && self == Minecraft.getInstance().player;
		boolean travelling = input != null && input.moving()
				&& (local ? walkKeys((LocalPlayer) player) : input.horizontalStep() > REMOTE_STEP);
		if (travelling) {
			// Restarting the streak when the clock is earlier than its start keeps a clock reset
			// from counting as a long streak.
			if (Double.isNaN(travelSince) || now < travelSince)
				travelSince = now;
			stillSince = Double.NaN;
		} else {
			if (Double.isNaN(stillSince) || now < stillSince)
				stillSince = now;
			travelSince = Double.NaN;
		}
		if (allowsGait(state.weaponInput(), input) && !PlayerFlightLocomotion.ownsPose(state)) {
			// Hysteresis: while layered and travelling, or unlayered and still, the state is kept.
			// The local player opens at once because key presses are exact, while remote players
			// wait ENTER_TICKS of steps above REMOTE_STEP.
			if (!layered && travelling)
				layered = local || (now - travelSince) >= ENTER_TICKS;
			else if (layered && !travelling)
				layered = now - stillSince < LEAVE_TICKS;
		} else {
			// Any frame where the action, ground, water, riding, movement mode or owned flight
			// disqualifies the layer closes it immediately, with no LEAVE_TICKS grace.
			layered = false;
		}
		return layered;
	}

	/** Whether the local player is pressing a movement key. */
	private static boolean walkKeys(LocalPlayer player) {
		if (player.input == null)
			return false;
		net.minecraft.world.entity.player.Input keys = player.input.keyPresses;
		return keys.forward() || keys.backward() || keys.left() || keys.right();
	}

	/** Layers the current action's upper-body pose over the gait and fades between moves. */
	void apply(HumanoidPlayerGeoRenderState state, BoneSnapshots target, Function<String, Animation> clips) {
		HumanoidWeaponAnimations.Input weapon = state.weaponInput();
		HumanoidWeaponAnimations.Action action = weapon.action();
		boolean kick = action != null && giraldaKick(action.name());
		boolean tigre = action != null && tigreStrike(action.name());
		// Giralda kicks count as M1 for fading and capture even if they are not listed as layering
		// over the gait.
		boolean m1 = action != null
				&& (HumanoidWeaponAnimations.layersUpperBodyOverGait(action.name()) || kick);
		// A running guard takes the rig over, so nothing is layered while it is set.
		boolean over = m1 && state.kitGaitLayer && state.guardInput == null;
		if (over) {
			Animation clip = clips.apply(action.name());
			if (clip != null) {
				double seconds = HumanoidWeaponAnimations.clipSeconds(state.id, action,
						Math.max(0, state.animationGameTime - action.startTick()) * action.speed() / 20.0);
				double at = clipSeconds(seconds, clip.length(), action.loop());
				if (tigre)
					// Lean the upper body about the hip so it follows the gait's lean.
					layOverLeaning(QuincyBowShootingPose.sample(clip, at, state, target, tigreOwns(action.name())),
							target, TIGRE_ARM_LEAN);
				else
					layOver(QuincyBowShootingPose.sample(clip, at, state, target), target);
			}
		}
		// Without an action, the Murciélago lance's ready idle is layered over the gait.
		if (!over && lanceStanceOverGait(weapon, state.locomotionInput()) && state.guardInput == null) {
			Animation ready = clips.apply(HumanoidWeaponAnimations.Family.MURCIELAGO_LANCE.idle);
			if (ready != null) {
				layOver(QuincyBowShootingPose.sample(ready,
						clipSeconds(state.animationGameTime / 20.0, ready.length(), true), state, target), target);
			}
		}
		double now = state.animationGameTime;
		// The action token is part of the key, so repeating the same move name still counts as a
		// new move and starts a fade.
		String nowKey = action == null ? "" : weapon.actionToken() + ":" + action.name();
		// A new move or a change of layer state starts a fade from the last captured pose.
		if (!nowKey.equals(key) || over != wasLayered) {
			// Only fade from a fresh capture (under 2 ticks old) of an M1 move.
			boolean fade = (m1 || (action == null && wasM1 && wasLayered)) && !last.isEmpty()
					&& now >= lastAt && now - lastAt < 2.0;
			if (fade) {
				outgoing = last;
				fadeStart = now;
				fadeTicks = kick ? GIRALDA_FADE_TICKS : (tigre ? TIGRE_FADE_TICKS : FADE_TICKS);
				// The lower body fades too when the previous move was not layered, since its clip
				// posed the legs, or when the new action is not layered either, since the gait no
				// longer owns the legs.
				fadeLower = !wasLayered || (!over && action != null);
				fadeTigreLegs = tigre || wasTigre;
			} else {
				fadeStart = Double.NaN;
			}
			key = nowKey;
			wasM1 = m1;
			wasLayered = over;
			wasTigre = tigre;
		}
		if (!Double.isNaN(fadeStart)) {
			// Smoothstep of the elapsed fraction. For example, 1 tick into a 3-tick fade gives t =
			// 1/3 and incoming ≈ 0.26, so the old pose still weighs about 0.74.
			float incoming = smooth((now - fadeStart) / fadeTicks);
			// A clock earlier than fadeStart ends the fade instead of extrapolating from a
			// negative fraction.
			if (incoming >= 1.0F || now < fadeStart) {
				fadeStart = Double.NaN;
			} else {
				float weight = 1.0F - incoming;
				outgoing.forEach((bone, pose) -> {
					// && binds tighter than ||, so Tigre's root and kick leg fade whenever
					// fadeTigreLegs is set, even when the rest of the lower body is left to the
					// gait.
					if (fadeLower || !LOWER_BODY.contains(bone) || fadeTigreLegs
							&& (TIGRE_ROOT.contains(bone) || TIGRE_KICK.contains(bone)))
						target.ifPresent(bone, snapshot -> pose.blendInto(
								snapshot, weight, bone.equals("bipedHead")));
				});
			}
		}
		// Poses are only kept for M1 moves and kit families.
		if (!m1 && !kitFamily(weapon.family())) {
			last = java.util.Map.of();
		} else {
			java.util.Map<String, Pose> captured = new java.util.HashMap<>();
			// Only bones present in the target are captured. A missing bone is simply not faded.
			BONES.forEach(bone -> target.ifPresent(bone, snapshot -> captured.put(bone, Pose.capture(snapshot))));
			last = captured;
			lastAt = now;
		}
	}

	/** Position within a clip: wraps for looping clips, clamps to the end otherwise, 0 for empty clips. */
	static double clipSeconds(double seconds, double length, boolean loop) {
		// The negated test also sends NaN lengths to 0.
		if (!(length > 0.0))
			return 0.0;
		// For a 1.0 s clip, 2.5 s wraps to 0.5 when looping and clamps to 1.0 otherwise.
		return loop ? seconds % length : Math.min(seconds, length);
	}

	/** Kit families whose poses are kept as a fade source. */
	private static boolean kitFamily(HumanoidWeaponAnimations.Family family) {
		return family == HumanoidWeaponAnimations.Family.STARRK
				|| family == HumanoidWeaponAnimations.Family.LOS_LOBOS_SWORDS
				|| family == HumanoidWeaponAnimations.Family.TIBURON
				|| family == HumanoidWeaponAnimations.Family.CLAWS
				|| family == HumanoidWeaponAnimations.Family.UNARMED
				|| HumanoidWeaponAnimations.isHozukiFamily(family)
				|| family == HumanoidWeaponAnimations.Family.SHINSO
				|| family == HumanoidWeaponAnimations.Family.TIGRE
				|| family == HumanoidWeaponAnimations.Family.GIRALDA
				|| HumanoidWeaponAnimations.isMurcielagoFamily(family);
	}

	/** Whether the Murciélago lance ready stance is layered over the gait while moving or airborne. */
	static boolean lanceStanceOverGait(HumanoidWeaponAnimations.Input weapon, DefaultHumanoidLocomotion.Input input) {
		return weapon != null && weapon.action() == null && !weapon.compatibilityAbilityActive()
				&& weapon.family() == HumanoidWeaponAnimations.Family.MURCIELAGO_LANCE && input != null && input.alive()
				&& !input.passenger() && !input.inWater() && !input.swimming() && (input.moving() || !input.grounded())
				&& DefaultHumanoidLocomotion.enhancedMovementMode(
						input.movementState()) == DefaultHumanoidLocomotion.Mode.NONE;
	}

	static boolean giraldaKick(String name) {
		return name != null && GiraldaMoves.M1.contains(name);
	}

	static boolean tigreStrike(String name) {
		return name != null && TigreMoves.M1.contains(name);
	}

	/** Lower-body bones a Tigre move keeps from its clip: m1_3 the root, m1_4 the right leg. */
	static java.util.Set<String> tigreOwns(String name) {
		if ("tigre_m1_3".equals(name))
			return TIGRE_ROOT;
		if ("tigre_m1_4".equals(name))
			return TIGRE_KICK;
		return java.util.Set.of();
	}

	/**
	 * Lays {@code clip} over the gait in {@code target}, moving each upper-body
	 * bone about the hip by the gait body's lean so the clip's hip sits on the
	 * gait's hip. The body takes the full lean, the arms {@code armLean} of it,
	 * and the head keeps its rotation. The root keeps the gait's rotation plus
	 * the clip's yaw; other bones are copied from the clip.
	 */
	static void layOverLeaning(java.util.Map<String, com.geckolib.animation.state.BoneSnapshot> clip,
			com.geckolib.renderer.base.BoneSnapshots target, float armLean) {
		final org.joml.Quaternionf lean = new org.joml.Quaternionf();
		final org.joml.Vector3f hipGait = new org.joml.Vector3f(HIP);
		target.ifPresent("bipedBody", body -> {
			lean.set(turn(body));
			// This is where the gait body's rotation and offset carry the hip. The clip's hip is
			// re-anchored here.
			hipGait.set(place(body, lean, TORSO_PIVOTS.get("bipedBody"), HIP));
		});
		com.geckolib.animation.state.BoneSnapshot clipBody = clip.get("bipedBody");
		final org.joml.Vector3f hipClip = clipBody == null ? new org.joml.Vector3f(HIP)
				: place(clipBody, turn(clipBody), TORSO_PIVOTS.get("bipedBody"), HIP);
		// Slerp from identity by armLean. At 0.5, the arms turn through half the body's lean
		// angle.
		final org.joml.Quaternionf armTurn = new org.joml.Quaternionf().slerp(lean, armLean);
		clip.forEach((name, source) -> target.ifPresent(name, destination -> {
			if (name.equals("biped")) {
				// The root keeps the gait's pitch and roll and adds only the clip's yaw, so the
				// clip's turn survives without undoing the gait's tilt.
				destination.setRotation(destination.getRotX(), destination.getRotY() + source.getRotY(),
						destination.getRotZ());
				return;
			}
			org.joml.Vector3f pivot = TORSO_PIVOTS.get(name);
			if (pivot == null) {
				// Bones without a torso pivot, such as the legs, take the clip's pose unchanged.
				destination.setRotation(source.getRotX(), source.getRotY(), source.getRotZ());
				destination.setTranslation(source.getTranslateX(), source.getTranslateY(), source.getTranslateZ())
						.setScale(source.getScaleX(), source.getScaleY(), source.getScaleZ());
				return;
			}
			// This is the bone's model-space position relative to the clip's hip. It is rotated by
			// the lean, placed on the gait's hip, then turned back into an offset from the bone's
			// own pivot.
			org.joml.Vector3f at = model(source).add(pivot).sub(hipClip);
			lean.transform(at).add(hipGait).sub(pivot);
			// X is negated back because model() mirrors it.
			destination.setTranslation(-at.x, at.y, at.z)
					.setScale(source.getScaleX(), source.getScaleY(), source.getScaleZ());
			// The head moves with the lean but keeps the gait's rotation, so the look direction is
			// unchanged.
			if (name.equals("bipedHead"))
				return;
			boolean arm = name.equals("bipedRightArm") || name.equals("bipedLeftArm");
			// The lean is applied before the bone's own clip rotation, so the clip pose is tilted
			// as a whole.
			org.joml.Vector3f angles = new org.joml.Quaternionf(arm ? armTurn : lean).mul(turn(source))
					.getEulerAnglesZYX(new org.joml.Vector3f());
			destination.setRotation(angles.x, angles.y, angles.z);
		}));
	}

	/** A snapshot's ZYX rotation as a quaternion. */
	private static org.joml.Quaternionf turn(com.geckolib.animation.state.BoneSnapshot bone) {
		return new org.joml.Quaternionf().rotationZYX(bone.getRotZ(), bone.getRotY(), bone.getRotX());
	}

	/** A snapshot's translation in model space, with x mirrored. */
	private static org.joml.Vector3f model(com.geckolib.animation.state.BoneSnapshot bone) {
		return new org.joml.Vector3f(-bone.getTranslateX(), bone.getTranslateY(), bone.getTranslateZ());
	}

	/** Where {@code point} lands once rotated about {@code pivot} and moved by the snapshot's offset. */
	private static org.joml.Vector3f place(com.geckolib.animation.state.BoneSnapshot bone,
			org.joml.Quaternionf turn, org.joml.Vector3f pivot, org.joml.Vector3f point) {
		return turn.transform(new org.joml.Vector3f(point).sub(pivot)).add(pivot).add(model(bone));
	}

	/**
	 * Copies {@code clip} over the gait in {@code target}, shifting the torso
	 * bones by the difference between the gait's and the clip's hips. The head
	 * and headwear keep their rotation.
	 */
	static void layOver(java.util.Map<String, com.geckolib.animation.state.BoneSnapshot> clip,
			com.geckolib.renderer.base.BoneSnapshots target) {
		com.geckolib.animation.state.BoneSnapshot clipBody = clip.get("bipedBody");
		final org.joml.Vector3f shift = new org.joml.Vector3f();
		// The shift is gait hips minus clip hips. Only torso bones take it, so the clip's upper
		// body sits on the gait's hips while legs and root keep the clip's translation.
		target.ifPresent("bipedBody", body -> shift.set(hips(body)));
		if (clipBody != null)
			shift.sub(hips(clipBody));
		clip.forEach((name, source) -> target.ifPresent(name, destination -> {
			boolean torso = FOLLOWS_TORSO.contains(name);
			// Head and headwear keep the gait's rotation, so the look direction is unchanged.
			if (!name.equals("bipedHead") && !name.equals("bipedHeadwear"))
				destination.setRotation(source.getRotX(), source.getRotY(), source.getRotZ());
			destination.setTranslation(source.getTranslateX() + (torso ? shift.x : 0),
					source.getTranslateY() + (torso ? shift.y : 0),
					source.getTranslateZ() + (torso ? shift.z : 0))
					.setScale(source.getScaleX(), source.getScaleY(), source.getScaleZ());
		}));
	}

	private static final org.joml.Vector3f NECK_TO_HIPS = new org.joml.Vector3f(0.0F, -12.0F, 0.0F);

	/** Position of the hips for a body snapshot, from its rotation about the neck and its translation. */
	static org.joml.Vector3f hips(com.geckolib.animation.state.BoneSnapshot body) {
		// This is how far the hips move when the body rotates about the neck. For a pure 90°
		// pitch, (0,-12,0) becomes (0,0,-12), an offset of (0,12,-12).
		org.joml.Vector3f turned = new org.joml.Matrix3f().rotateZ(body.getRotZ()).rotateY(body.getRotY())
				.rotateX(body.getRotX()).transform(new org.joml.Vector3f(NECK_TO_HIPS)).sub(NECK_TO_HIPS);
		// X is subtracted because snapshot x runs mirrored to model x.
		return new org.joml.Vector3f(body.getTranslateX() - turned.x, body.getTranslateY() + turned.y,
				body.getTranslateZ() + turned.z);
	}

	private static float smooth(double value) {
		float t = (float) Math.clamp(value, 0.0, 1.0);
		// Smoothstep has zero slope at both ends, so a fade neither jumps in nor snaps out. The
		// input is clamped to 0..1 first.
		return t * t * (3.0F - 2.0F * t);
	}

	/** One bone's captured rotation, translation and scale. */
	private record Pose(float x, float y, float z, float px, float py, float pz,
			float sx, float sy, float sz) {
		static Pose capture(com.geckolib.animation.state.BoneSnapshot snapshot) {
			return new Pose(snapshot.getRotX(), snapshot.getRotY(), snapshot.getRotZ(),
					snapshot.getTranslateX(), snapshot.getTranslateY(), snapshot.getTranslateZ(),
					snapshot.getScaleX(), snapshot.getScaleY(), snapshot.getScaleZ());
		}

		/** Blends {@code target} toward this pose by {@code weight}; its rotation is kept when {@code preserveLook}. */
		void blendInto(com.geckolib.animation.state.BoneSnapshot target, float weight, boolean preserveLook) {
			if (!preserveLook) {
				org.joml.Vector3f angles = ZanpakutoLocomotionPose.rotation(
						target.getRotX(), target.getRotY(), target.getRotZ(), x, y, z, weight);
				target.setRotation(angles.x, angles.y, angles.z);
			}
			// Weight 1 gives the captured values and 0 leaves the current ones.
			target.setTranslation(Mth.lerp(weight, target.getTranslateX(), px), Mth.lerp(weight, target.getTranslateY(), py), Mth.lerp(weight, target.getTranslateZ(), pz)).setScale(Mth.lerp(weight, target.getScaleX(), sx), Mth.lerp(weight, target.getScaleY(), sy), Mth.lerp(weight, target.getScaleZ(), sz));
		}
	}
}
