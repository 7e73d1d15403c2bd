/*
 * Computes a player's bone pose for each frame while a weapon is sheathed, drawn or moving between
 * the two, writes it into GeckoLib bone snapshots, and publishes a weapon control through
 * HumanoidPlayerPoseBridge. apply first asks ownsPose whether the sheathe system drives the body.
 * If not, it only crossfades back to the live pose and may briefly keep moving the weapon. The
 * released family goes through applyReleased. Every other family samples a hold clip for idle,
 * walk or run, overlays the action clip and re-attaches the weapon to the hand. A per-instance
 * History keeps the last frame and control, so any change of identity crossfades over 3.0 units of
 * animationGameTime.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.renderer.base.BoneSnapshots;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.client.render.sheathe.SheatheControlHandoff;
import net.mcreator.bleachcraft.client.weapon.WeaponSheatheClient;
import net.mcreator.bleachcraft.combat.melee.SwordVisualTiming;

final class WeaponSheathePose {
	/**
	 * Only these bones are captured into History, so a crossfade in finishHandoff covers these
	 * names and no others.
	 */
	private static final String[] BONES = {"biped", "bipedBody", "bipedHead", "bipedRightArm", "bipedLeftArm", "rightNormal", "leftNormal", "bipedRightLeg", "bipedLeftLeg", "rightItem", "leftItem"};
	/**
	 * Keyed by render instance and filled lazily by apply; entries leave only through clear,
	 * remove or removePlayer.
	 */
	private static final Map<HumanoidPlayerRenderInstance, History> HISTORY = new ConcurrentHashMap<>();

	private WeaponSheathePose() {
	}

	static void apply(HumanoidPlayerGeoRenderState state, BoneSnapshots target, HumanoidPlayerRenderInstance instance) {
		// Null library and motion make sample use the static WeaponSheatheAnimationLibrary.sample
		// and make the control curves come from WeaponSheatheModelMotion.library().
		apply(state, target, instance, null, null);
	}

	static void apply(HumanoidPlayerGeoRenderState state, BoneSnapshots target, HumanoidPlayerRenderInstance instance, WeaponSheatheAnimationLibrary library, WeaponSheatheModelMotion modelMotion) {
		// A null control is passed first, so any path that returns without a later call leaves
		// null as this frame's control.
		HumanoidPlayerPoseBridge.captureSheatheControl(instance, null);
		// An unknown or null family gives "", which ownsPose also treats as not owning the pose.
		String family = sourcePrefix(state.sheatheFamily);
		WeaponSheatheClient.Frame action = state.sheatheAction;
		boolean basePose = !ownsPose(state);
		History history = HISTORY.computeIfAbsent(instance, ignored -> new History());
		// Identity "base" makes a switch away from a sheathe pose crossfade back to the live pose.
		if (basePose) {
			handoff(history, "base", state.animationGameTime, target);
			// Even when the sheathe system does not own the pose, the released weapon still gets a
			// rest map: idle clip at phase 0, overwritten by the live root, body, right arm and
			// item. Reveal is 1 when drawn and 0 when sheathed, and the last flag is true only
			// while sheathed.
			if (family.equals("shikai")) {
				HashMap<String, HumanoidPlayerPoseSnapshot.BonePose> rest = new HashMap<>(sample(library, "shikai_sheathed_idle", 0.0D, state));
				for (String bone : new String[] {"biped", "bipedBody", "bipedRightArm", "rightItem"})
					target.get(bone).ifPresent(value -> rest.put(bone, HumanoidPlayerPoseSnapshot.BonePose.copyOf(value)));
				fixedReleasedMount(rest, library, state);
				HumanoidPlayerPoseBridge.captureSheatheControl(instance, new HumanoidPlayerPoseBridge.SheatheControl("released_katana", HumanoidPlayerPoseSnapshot.BonePose.IDENTITY, HumanoidPlayerPoseSnapshot.BonePose.IDENTITY, state.sheatheDrawn ? 1.0D : 0.0D, rest, !state.sheatheDrawn));
				return;
			}
			// For 3.0 time units after the switch, a control left by the previous pose keeps
			// moving. A draw follows the right arm from the start pose to the live pose. Otherwise
			// the control fades to identity; at 1.5 elapsed the weight is smooth(0.5) = 0.5.
			if (history.fromControl != null && state.animationGameTime - history.started < 3.0D) {
				HumanoidPlayerPoseSnapshot.BonePose arm = history.last.get("bipedRightArm");
				HumanoidPlayerPoseSnapshot.BonePose startingArm = history.from.get("bipedRightArm");
				HumanoidPlayerPoseSnapshot.BonePose body = history.last.get("bipedBody");
				HumanoidPlayerPoseSnapshot.BonePose moving = history.drawing
						? SheatheControlHandoff.follow(history.lastControlName, history.fromControl, startingArm, arm, history.from.get("rightNormal"), history.last.get("rightNormal"), history.fromLocomotionTorso, body)
						: interpolate(history.fromControl, HumanoidPlayerPoseSnapshot.BonePose.IDENTITY, handoffWeight(history, state.animationGameTime));
				HumanoidPlayerPoseSnapshot.BonePose parent = body;
				// follow can give null; then no control is published and the null from the start
				// stands.
				if (moving != null) {
					history.lastControl = moving;
					history.lastLocomotionTorso = parent;
					HumanoidPlayerPoseBridge.captureSheatheControl(instance, new HumanoidPlayerPoseBridge.SheatheControl(history.lastControlName, moving, parent));
				}
			} else {
				// Once the window closes the control is forgotten, so the next beginHandoff
				// records no fromControl.
				history.lastControl = null;
				history.lastControlName = null;
				history.lastLocomotionTorso = null;
			}
			return;
		}
		if (family.equals("shikai")) {
			applyReleased(state, target, instance, library, history);
			return;
		}
		String motion = motion(state);
		double phase = WeaponSheatheClient.loopPhase(instance.playerId(), motion, state.animationGameTime);
		// During an action the source hold is the opposite state. Drawing while walking with
		// "waistkatana" starts from "waistkatana_sheathed_walk" and ends at
		// "waistkatana_drawn_walk".
		String sourceHold = sourceHold(family, motion, state.sheatheDrawn, action);
		String destinationHold = action == null ? sourceHold : family + (action.drawing() ? "_drawn_" : "_sheathed_") + motion;
		Map<String, HumanoidPlayerPoseSnapshot.BonePose> hold = new HashMap<>(sample(library, sourceHold, phase, state));
		// carry stays 0 until phase 0.70 and reaches 1 at 0.90. At phase 0.80, (0.10 / 0.20) = 0.5
		// gives smooth 0.5.
		double carry = action == null ? 0.0D : smooth((action.phase() - 0.70D) / 0.20D);
		if (action != null)
			blendPose(hold, sample(library, destinationHold, phase, state), (float) carry);
		String clip = action == null
				? sourceHold
				: family + (action.drawing() ? "_unsheathe_" : "_sheathe_") + motion;
		// A new family, motion, drawn state or action sequence starts a fresh crossfade. It runs
		// before this frame's writes, so the crossfade source is the previous frame.
		String identity = family + ":" + motion + ":" + (action == null ? Boolean.valueOf(state.sheatheDrawn) : Long.valueOf(action.sequence()));
		beginHandoff(history, identity, state.animationGameTime, target);

		target.ifPresent("biped", bone -> bone.setRotation(0f, 0f, 0f).setTranslation(0f, 0f, 0f));
		// The hold's locomotion_torso entry is the base for torso and arms. It is identity when
		// the clip has none.
		HumanoidPlayerPoseSnapshot.BonePose locomotion = hold.getOrDefault("locomotion_torso", HumanoidPlayerPoseSnapshot.BonePose.IDENTITY);
		for (String bone : new String[] {"bipedRightLeg", "bipedLeftLeg"})
			apply(target, bone, hold.get(bone), 1f);
		// Only the head's translation is taken from the clip; its rotation is left as it was.
		HumanoidPlayerPoseSnapshot.BonePose head = hold.get("bipedHead");
		if (head != null)
			target.ifPresent("bipedHead", bone -> bone.setTranslation(head.translateX(), head.translateY(), head.translateZ()));
		applyUpperBody(target, hold, locomotion);
		String controlName = family + "_weapon_control";
		WeaponSheatheModelMotion curves = modelMotion == null ? WeaponSheatheModelMotion.library() : modelMotion;
		HumanoidPlayerPoseSnapshot.BonePose control = curves.sample(sourceHold, controlName, phase, state);
		if (control == null)
			control = HumanoidPlayerPoseSnapshot.BonePose.IDENTITY;
		if (action != null) {
			HumanoidPlayerPoseSnapshot.BonePose destinationControl = curves.sample(destinationHold, controlName, phase, state);
			if (destinationControl == null)
				destinationControl = HumanoidPlayerPoseSnapshot.BonePose.IDENTITY;
			control = interpolate(control, destinationControl, (float) carry);
			// Snapshot of the hold pose before the action clip is laid over it. It is used below
			// to fade the action in and out.
			Map<String, HumanoidPlayerPoseSnapshot.BonePose> base = capture(target);
			HashMap<String, HumanoidPlayerPoseSnapshot.BonePose> pose = new HashMap<>(sample(library, clip, action.phase(), state));
			// Defaulting these to identity makes applyUpperBody write torso and arms even when the
			// clip does not animate them. Otherwise arm would skip a null bone and the hold pose
			// would leak through.
			for (String masked : new String[] {"action_torso", "bipedRightArm", "bipedLeftArm"})
				pose.putIfAbsent(masked, HumanoidPlayerPoseSnapshot.BonePose.IDENTITY);
			applyUpperBody(target, pose, locomotion);
			// Arm and hand as the action clip alone places them. The authored control is later
			// carried from here to the blended arm.
			HumanoidPlayerPoseSnapshot.BonePose authoredArm = bonePose(target, "bipedRightArm");
			HumanoidPlayerPoseSnapshot.BonePose authoredHand = bonePose(target, "rightNormal");
			// The action fades in over the first 20% of its phase and out over the last 10%. At
			// phase 0.10 the weight is 0.5, at 0.50 it is 1, and at 0.95 it is 0.5 again.
			float weight = actionWeight(action.phase(), action.durationTicks());
			// Blending each base bone back by 1 - weight leaves the action at weight over the hold
			// pose.
			for (Map.Entry<String, HumanoidPlayerPoseSnapshot.BonePose> entry : base.entrySet())
				target.ifPresent(entry.getKey(), bone -> blend(bone, entry.getValue(), 1f - weight));
			HumanoidPlayerPoseSnapshot.BonePose blendedArm = bonePose(target, "bipedRightArm");
			HumanoidPlayerPoseSnapshot.BonePose blendedHand = bonePose(target, "rightNormal");
			// The hold control is carried from the base arm to the blended arm. The clip's own
			// control is carried from the authored arm, and the two are mixed by the action
			// weight.
			control = followGrip(controlName, control, base.get("bipedRightArm"), blendedArm,
					base.get("rightNormal"), blendedHand, locomotion, locomotion, gripWeight(action));
			HumanoidPlayerPoseSnapshot.BonePose authoredControl = curves.sample(clip, controlName, action.phase(), state);
			if (authoredControl != null) {
				authoredControl = followGrip(controlName, authoredControl, authoredArm, blendedArm,
						authoredHand, blendedHand, locomotion, locomotion, gripWeight(action));
				control = interpolate(control, authoredControl, weight);
			}
		}
		// Arm and hand before the crossfade. The grip is followed again after finishHandoff, so
		// the weapon stays in a hand that the crossfade may have moved.
		HumanoidPlayerPoseSnapshot.BonePose desiredArm = bonePose(target, "bipedRightArm");
		HumanoidPlayerPoseSnapshot.BonePose desiredHand = bonePose(target, "rightNormal");
		finishHandoff(history, state.animationGameTime, target);
		float handoff = handoffWeight(history, state.animationGameTime);
		// The mount eases from the previous torso, or from the previous body when no torso was
		// stored, to this frame's locomotion torso over the same 3.0 window.
		HumanoidPlayerPoseSnapshot.BonePose previousMount = history.fromLocomotionTorso == null
				? history.from.get("bipedBody") : history.fromLocomotionTorso;
		HumanoidPlayerPoseSnapshot.BonePose mount = previousMount == null || handoff >= 1f
				? locomotion : interpolate(previousMount, locomotion, handoff);
		if (action != null)
			control = followGrip(controlName, control, desiredArm, bonePose(target, "bipedRightArm"),
					desiredHand, bonePose(target, "rightNormal"), locomotion, mount, gripWeight(action));
		// Stored for the base branch, which uses drawing to choose between following the arm and
		// fading to identity.
		history.drawing = action != null ? action.drawing() : state.sheatheDrawn;
		history.lastControl = control;
		history.lastControlName = controlName;
		history.lastLocomotionTorso = mount;
		// Reveal soon after the draw grip forms, then hide the blade before the sheath closes.
		double reveal = action == null
				? (state.sheatheDrawn ? 1.0D : 0.0D)
				: bladeReveal(action.drawing(), action.phase());
		// waist_front_base from the hold clip is passed on alone and is left empty when the clip
		// lacks it.
		HumanoidPlayerPoseSnapshot.BonePose sway = hold.get("waist_front_base");
		HumanoidPlayerPoseBridge.captureSheatheControl(instance, new HumanoidPlayerPoseBridge.SheatheControl(controlName, control, mount, reveal, sway == null ? java.util.Map.of() : java.util.Map.of("waist_front_base", sway), true));
	}

	/**
	 * Null maps to "". Any name outside these five also gives "", which apply and ownsPose treat
	 * as no sheathe family.
	 */
	static String sourcePrefix(String family) {
		return switch (family == null ? "" : family) {
			case "waist_katana" -> "waistkatana";
			case "back_katana" -> "backkatana";
			case "harribel" -> "harribel";
			case "greatsword" -> "greatsword";
			case "released_katana" -> "shikai";
			default -> "";
		};
	}

	/**
	 * With no action the current drawn flag decides. During an action, drawing starts from
	 * sheathed and sheathing starts from drawn.
	 */
	static String sourceHold(String family, String motion, boolean drawn, WeaponSheatheClient.Frame action) {
		boolean sourceDrawn = action == null ? drawn : !action.drawing();
		return family + (sourceDrawn ? "_drawn_" : "_sheathed_") + motion;
	}

	private static HumanoidPlayerPoseSnapshot.BonePose bonePose(BoneSnapshots target, String name) {
		return target.get(name).map(HumanoidPlayerPoseSnapshot.BonePose::copyOf).orElse(null);
	}

	/**
	 * Before the blade reveal crosses 0.48 progress the grip is not followed at all.
	 */
	private static float gripWeight(WeaponSheatheClient.Frame action) {
		// The grip is followed as strongly as the blade is revealed.
		return (float) bladeReveal(action.drawing(), action.phase());
	}

	/**
	 * Returns control unchanged when the weight is not positive, a needed arm or mount is null, or
	 * arm, hand and mount did not move. Otherwise it mixes toward the attached control by weight,
	 * or keeps control when follow returns null.
	 */
	private static HumanoidPlayerPoseSnapshot.BonePose followGrip(String controlName, HumanoidPlayerPoseSnapshot.BonePose control, HumanoidPlayerPoseSnapshot.BonePose sourceArm, HumanoidPlayerPoseSnapshot.BonePose targetArm, HumanoidPlayerPoseSnapshot.BonePose sourceHand, HumanoidPlayerPoseSnapshot.BonePose targetHand, HumanoidPlayerPoseSnapshot.BonePose sourceMount, HumanoidPlayerPoseSnapshot.BonePose targetMount, float weight) {
		if (weight <= 0f || sourceArm == null || targetArm == null || sourceMount == null || targetMount == null
				|| (sourceArm.equals(targetArm) && java.util.Objects.equals(sourceHand, targetHand)
				&& sourceMount.equals(targetMount)))
			return control;
		HumanoidPlayerPoseSnapshot.BonePose attached = SheatheControlHandoff.follow(controlName, control, sourceArm, targetArm, sourceHand, targetHand, sourceMount, targetMount);
		return attached == null ? control : interpolate(control, attached, weight);
	}

	private static Map<String, HumanoidPlayerPoseSnapshot.BonePose> sample(WeaponSheatheAnimationLibrary library, String clip, double phase, HumanoidPlayerGeoRenderState state) {
		return library == null ? WeaponSheatheAnimationLibrary.sample(clip, phase, state) : library.sampleAtPhase(clip, phase, state);
	}

	/**
	 * Covers the union of bone names, with a missing side counted as identity. A bone only in
	 * destination, at weight 0.25, ends a quarter of the way from identity.
	 */
	private static void blendPose(Map<String, HumanoidPlayerPoseSnapshot.BonePose> into,
			Map<String, HumanoidPlayerPoseSnapshot.BonePose> destination, float weight) {
		HashSet<String> names = new HashSet<>(into.keySet());
		names.addAll(destination.keySet());
		for (String name : names)
			into.put(name, interpolate(into.getOrDefault(name, HumanoidPlayerPoseSnapshot.BonePose.IDENTITY),
					destination.getOrDefault(name, HumanoidPlayerPoseSnapshot.BonePose.IDENTITY), weight));
	}

	/**
	 * Drawing uses the phase directly: reveal is 0 up to 0.48 and 1 from 0.70. Sheathing at phase
	 * 0.50 lies in the 0.40 to 0.55 segment. That gives t 0.667 and smooth 0.741, so progress
	 * 0.532 and reveal about 0.14.
	 */
	static double bladeReveal(boolean drawing, double phase) {
		// When sheathing, the phase is first mapped through a fixed progress curve.
		double progress = phase;
		if (!drawing) {
			double[] times = {0.0D, 0.20D, 0.40D, 0.55D, 0.80D, 0.87D, 1.0D};
			double[] values = {1.0D, 1.0D, 0.68D, 0.48D, 0.30D, 0.23D, 0.0D};
			for (int i = 1; i < times.length; i++) {
				if (phase <= times[i]) {
					progress = values[i - 1] + (values[i] - values[i - 1]) * smooth((phase - times[i - 1]) / (times[i] - times[i - 1]));
					break;
				}
			}
		}
		return smooth((progress - 0.48D) / 0.22D);
	}

	private static void applyReleased(HumanoidPlayerGeoRenderState state, BoneSnapshots target, HumanoidPlayerRenderInstance instance, WeaponSheatheAnimationLibrary library, History history) {
		WeaponSheatheClient.Frame action = state.sheatheAction;
		// A guard or idle clip while resting; an unsheathe or sheathe clip during an action.
		String clip = action == null ? state.sheatheDrawn ? "shikai_drawn_guard" : "shikai_sheathed_idle" : action.drawing() ? "shikai_unsheathe" : "shikai_sheathe";
		// At rest the idle loop phase is used; during an action its own phase.
		double phase = action == null ? WeaponSheatheClient.loopPhase(instance.playerId(), "idle", state.animationGameTime) : action.phase();
		HashMap<String, HumanoidPlayerPoseSnapshot.BonePose> pose = new HashMap<>(sample(library, clip, phase, state));
		// The clip name and sequence form the identity, so a change of clip or a new action
		// restarts the crossfade.
		beginHandoff(history, "released:" + clip + ":" + (action == null ? 0L : action.sequence()), state.animationGameTime, target);
		boolean moving = state.locomotionInput().moving();
		// The root is reset; legs and head translation follow the clip only while standing still.
		target.ifPresent("biped", bone -> bone.setRotation(0f, 0f, 0f).setTranslation(0f, 0f, 0f));
		for (String bone : new String[] {"bipedBody", "bipedRightArm", "bipedLeftArm", "rightItem"})
			apply(target, bone, pose.get(bone), 1f);
		// Hand children are zeroed so only the sampled arm rotation positions the item.
		for (String child : new String[] {"rightNormal", "leftNormal"})
			target.ifPresent(child, bone -> bone.setRotation(0f, 0f, 0f).setTranslation(0f, 0f, 0f));
		if (!moving) {
			for (String bone : new String[] {"bipedRightLeg", "bipedLeftLeg"})
				apply(target, bone, pose.get(bone), 1f);
			HumanoidPlayerPoseSnapshot.BonePose head = pose.get("bipedHead");
			if (head != null)
				target.ifPresent("bipedHead", bone -> bone.setTranslation(head.translateX(), head.translateY(), head.translateZ()));
		}
		finishHandoff(history, state.animationGameTime, target);
		// After the crossfade the published map carries the live root, body, right arm and item in
		// place of the clip's values.
		for (String bone : new String[] {"biped", "bipedBody", "bipedRightArm", "rightItem"})
			target.get(bone).ifPresent(value -> pose.put(bone, HumanoidPlayerPoseSnapshot.BonePose.copyOf(value)));
		// The mount always comes from the sheathed idle rest pose.
		fixedReleasedMount(pose, library, state);
		// A draw shows 0.5 until phase passes about 0.547 (0.52 / 0.95), then 1. A sheathe shows 1
		// until phase reaches about 0.274 (0.37 / 1.35), then 0.5.
		double reveal = action == null ? (state.sheatheDrawn ? 1.0D : 0.0D)
				: action.drawing() ? (action.phase() * 0.95D <= 0.52D ? 0.5D : 1.0D)
						: (action.phase() * 1.35D >= 0.37D ? 0.5D : 1.0D);
		HumanoidPlayerPoseBridge.captureSheatheControl(instance, new HumanoidPlayerPoseBridge.SheatheControl("released_katana", HumanoidPlayerPoseSnapshot.BonePose.IDENTITY, HumanoidPlayerPoseSnapshot.BonePose.IDENTITY, reveal, pose, true));
	}

	/**
	 * Mount body and sheathe come from the idle clip at phase 0, so they do not move with the
	 * action clip.
	 */
	private static void fixedReleasedMount(Map<String, HumanoidPlayerPoseSnapshot.BonePose> pose, WeaponSheatheAnimationLibrary library, HumanoidPlayerGeoRenderState state) {
		Map<String, HumanoidPlayerPoseSnapshot.BonePose> rest = sample(library, "shikai_sheathed_idle", 0.0D, state);
		pose.put("released_mount_body", rest.get("bipedBody"));
		pose.put("sheathe", rest.get("sheathe"));
	}

	/**
	 * Also clears the animation library, model motion and sword timing caches.
	 */
	static void clear() {
		HISTORY.clear();
		WeaponSheatheAnimationLibrary.clear();
		WeaponSheatheModelMotion.clear();
		SwordVisualTiming.clear();
	}

	static void remove(HumanoidPlayerRenderInstance instance) {
		HISTORY.remove(instance);
	}

	/**
	 * Drops every render instance of that player, however many there are.
	 */
	static void removePlayer(java.util.UUID playerId) {
		HISTORY.keySet().removeIf(instance -> instance.playerId().equals(playerId));
	}

	private static void handoff(History history, String identity, double now, BoneSnapshots target) {
		beginHandoff(history, identity, now, target);
		finishHandoff(history, now, target);
	}

	/**
	 * Runs only when the identity changes. The source is the last displayed frame, or the current
	 * snapshot when nothing has been captured yet, and the timer restarts at now.
	 */
	private static void beginHandoff(History history, String identity, double now, BoneSnapshots target) {
		if (!identity.equals(history.identity)) {
			history.from = history.last.isEmpty() ? capture(target) : history.last;
			history.fromControl = history.lastControl;
			history.fromLocomotionTorso = history.lastLocomotionTorso;
			history.identity = identity;
			history.started = now;
		}
	}

	/**
	 * Each stored bone is reset to the source and then blended toward the freshly written pose,
	 * giving source at 1 - weight and new at weight. last is always captured afterward, so a later
	 * switch starts from what was shown.
	 */
	private static void finishHandoff(History history, double now, BoneSnapshots target) {
		float weight = handoffWeight(history, now);
		if (weight < 1f) {
			for (var entry : history.from.entrySet())
				target.ifPresent(entry.getKey(), bone -> {
					var destination = HumanoidPlayerPoseSnapshot.BonePose.copyOf(bone);
					var source = entry.getValue();
					bone.setRotation(source.rotX(), source.rotY(), source.rotZ())
						.setTranslation(source.translateX(), source.translateY(), source.translateZ())
						.setScale(source.scaleX(), source.scaleY(), source.scaleZ());
					blend(bone, destination, weight);
					// The head keeps its current rotation; only its translation and scale are blended.
					if (entry.getKey().equals("bipedHead"))
						bone.setRotation(destination.rotX(), destination.rotY(), destination.rotZ());
				});
		}
		history.last = capture(target);
	}

	/**
	 * Spans 3.0 time units: 1.5 elapsed gives 0.5, and 3.0 or more gives 1.
	 */
	private static float handoffWeight(History history, double now) {
		return smooth((now - history.started) / 3.0D);
	}

	static float actionWeight(double phase, int durationTicks) {
		return smooth(phase / 0.20D) * (1f - smooth((phase - 0.90D) / 0.10D));
	}

	/**
	 * Clamped smoothstep: 0.25 gives 0.15625, 0.5 gives 0.5, and anything at or beyond 1 gives 1.
	 */
	private static float smooth(double value) {
		float t = (float) Math.clamp(value, 0.0D, 1.0D);
		return t * t * (3f - 2f * t);
	}

	/**
	 * Returns an immutable map of the listed bones that exist in the target.
	 */
	private static Map<String, HumanoidPlayerPoseSnapshot.BonePose> capture(BoneSnapshots target) {
		Map<String, HumanoidPlayerPoseSnapshot.BonePose> poses = new HashMap<>();
		for (String name : BONES)
			target.get(name).ifPresent(bone -> poses.put(name, HumanoidPlayerPoseSnapshot.BonePose.copyOf(bone)));
		return Map.copyOf(poses);
	}

	/**
	 * Rotation is slerped as quaternions in the same ZYX order rotation() builds; translation and
	 * scale are lerped linearly.
	 */
	private static HumanoidPlayerPoseSnapshot.BonePose interpolate(HumanoidPlayerPoseSnapshot.BonePose source, HumanoidPlayerPoseSnapshot.BonePose destination, float weight) {
		org.joml.Quaternionf q = rotation(source).slerp(rotation(destination), weight);
		org.joml.Vector3f angles = q.getEulerAnglesZYX(new org.joml.Vector3f());
		return new HumanoidPlayerPoseSnapshot.BonePose(angles.x, angles.y, angles.z,
				net.minecraft.util.Mth.lerp(weight, source.translateX(), destination.translateX()),
				net.minecraft.util.Mth.lerp(weight, source.translateY(), destination.translateY()),
				net.minecraft.util.Mth.lerp(weight, source.translateZ(), destination.translateZ()),
				net.minecraft.util.Mth.lerp(weight, source.scaleX(), destination.scaleX()),
				net.minecraft.util.Mth.lerp(weight, source.scaleY(), destination.scaleY()),
				net.minecraft.util.Mth.lerp(weight, source.scaleZ(), destination.scaleZ()));
	}

	/**
	 * A null on either side yields the other pose unchanged.
	 */
	private static HumanoidPlayerPoseSnapshot.BonePose interpolateNullable(HumanoidPlayerPoseSnapshot.BonePose source, HumanoidPlayerPoseSnapshot.BonePose destination, float weight) {
		if (source == null)
			return destination;
		if (destination == null)
			return source;
		return interpolate(source, destination, weight);
	}

	/**
	 * Mutable per-instance crossfade state, read and written only through apply and the handoff
	 * helpers.
	 */
	private static final class History {
		/**
		 * Starting as "base" lets the first non-owning frame run without a switch; with from still
		 * empty, nothing is blended then.
		 */
		String identity = "base";
		String lastControlName;
		double started;
		boolean drawing;
		Map<String, HumanoidPlayerPoseSnapshot.BonePose> from = Map.of();
		Map<String, HumanoidPlayerPoseSnapshot.BonePose> last = Map.of();
		HumanoidPlayerPoseSnapshot.BonePose fromControl;
		HumanoidPlayerPoseSnapshot.BonePose fromLocomotionTorso;
		HumanoidPlayerPoseSnapshot.BonePose lastControl;
		HumanoidPlayerPoseSnapshot.BonePose lastLocomotionTorso;
	}

	static boolean ownsPose(HumanoidPlayerGeoRenderState state) {
		// An action always owns the pose; a sheathed weapon does only while grounded,
		// with no other weapon, guard or phone action, and not riding or swimming.
		return !sourcePrefix(state.sheatheFamily).isEmpty()
				&& (state.sheatheAction != null || (!state.sheatheDrawn
						&& state.weaponInput().action() == null && state.guardInput == null
						&& state.phoneAction == null && state.locomotionInput().grounded()
						&& !state.isPassenger && !state.isVisuallySwimming));
	}

	/**
	 * Torso rotation is the locomotion rotation followed by action_torso, and its translation is
	 * their sum. Arms are then composed under that torso at pivots plus and minus 5.
	 */
	static void applyUpperBody(BoneSnapshots target, Map<String, HumanoidPlayerPoseSnapshot.BonePose> pose, HumanoidPlayerPoseSnapshot.BonePose locomotion) {
		HumanoidPlayerPoseSnapshot.BonePose authoredAction = pose.get("action_torso");
		org.joml.Quaternionf torso = rotation(locomotion).mul(rotation(authoredAction));
		HumanoidPlayerPoseSnapshot.BonePose torsoPose = transformOf(torso, sum(locomotion, authoredAction));
		target.ifPresent("bipedBody", bone -> blend(bone, torsoPose, 1f));
		arm(target, "bipedRightArm", pose.get("bipedRightArm"), torso, torsoPose, 5f, 1f);
		arm(target, "bipedLeftArm", pose.get("bipedLeftArm"), torso, torsoPose, -5f, 1f);
	}

	static String motion(HumanoidPlayerGeoRenderState state) {
		return switch (DefaultHumanoidLocomotion.groundMode(state.locomotionInput())) {
			case RUN -> "run";
			case WALK -> "walk";
			default -> "idle";
		};
	}

	/**
	 * The arm rotation is torso times authored. Its translation adds the torso translation and how
	 * far the torso rotation swings the pivot (x subtracted, y and z added). The matching hand
	 * child is zeroed afterward.
	 */
	private static void arm(BoneSnapshots target, String name, HumanoidPlayerPoseSnapshot.BonePose authored,
			org.joml.Quaternionf torso,
			HumanoidPlayerPoseSnapshot.BonePose parent, float pivotX, float weight) {
		if (authored == null)
			return;
		// Compose the torso rotation with the authored arm rotation.
		org.joml.Quaternionf rotation = new org.joml.Quaternionf(torso).mul(rotation(authored));
		// Offset of the arm pivot from the torso: +5 for the right arm, -5 for the left.
		org.joml.Vector3f relativePivot = new org.joml.Vector3f(pivotX, -2f, 0f);
		org.joml.Vector3f swung = new org.joml.Quaternionf(torso).transform(new org.joml.Vector3f(relativePivot))
				.sub(relativePivot);
		org.joml.Vector3f angles = rotation.getEulerAnglesZYX(new org.joml.Vector3f());
		var composed = new HumanoidPlayerPoseSnapshot.BonePose(angles.x, angles.y, angles.z,
				authored.translateX() + parent.translateX() - swung.x,
				authored.translateY() + parent.translateY() + swung.y,
				authored.translateZ() + parent.translateZ() + swung.z,
				authored.scaleX(), authored.scaleY(), authored.scaleZ());
		apply(target, name, composed, weight);
		target.ifPresent("bipedRightArm".equals(name) ? "rightNormal" : "leftNormal", child -> child.setRotation(0f, 0f, 0f).setTranslation(0f, 0f, 0f));
	}

	/**
	 * A null source leaves the bone untouched.
	 */
	private static void apply(BoneSnapshots target, String name, HumanoidPlayerPoseSnapshot.BonePose source, float weight) {
		if (source != null)
			target.ifPresent(name, bone -> blend(bone, source, weight));
	}

	/**
	 * Weight 1 copies source exactly and weight 0 leaves the bone as it was. Rotation goes through
	 * ZYX quaternions to avoid blending Euler angles one by one.
	 */
	private static void blend(BoneSnapshot destination, HumanoidPlayerPoseSnapshot.BonePose source, float weight) {
		org.joml.Quaternionf q = new org.joml.Quaternionf().rotationZYX(destination.getRotZ(), destination.getRotY(), destination.getRotX());
		q.slerp(rotation(source), weight);
		org.joml.Vector3f euler = q.getEulerAnglesZYX(new org.joml.Vector3f());
		destination.setRotation(euler.x, euler.y, euler.z)
			.setTranslation(
				net.minecraft.util.Mth.lerp(weight, destination.getTranslateX(), source.translateX()),
				net.minecraft.util.Mth.lerp(weight, destination.getTranslateY(), source.translateY()),
				net.minecraft.util.Mth.lerp(weight, destination.getTranslateZ(), source.translateZ()))
			.setScale(
				net.minecraft.util.Mth.lerp(weight, destination.getScaleX(), source.scaleX()),
				net.minecraft.util.Mth.lerp(weight, destination.getScaleY(), source.scaleY()),
				net.minecraft.util.Mth.lerp(weight, destination.getScaleZ(), source.scaleZ()));
	}

	/**
	 * A null pose counts as no rotation.
	 */
	private static org.joml.Quaternionf rotation(HumanoidPlayerPoseSnapshot.BonePose pose) {
		return pose == null ? new org.joml.Quaternionf()
				: new org.joml.Quaternionf().rotationZYX(pose.rotZ(), pose.rotY(), pose.rotX());
	}

	/**
	 * Rotation is left at zero because transformOf supplies it. Translations add, scales multiply,
	 * and nulls act as identity.
	 */
	private static HumanoidPlayerPoseSnapshot.BonePose sum(HumanoidPlayerPoseSnapshot.BonePose a, HumanoidPlayerPoseSnapshot.BonePose b) {
		if (a == null)
			return b == null ? HumanoidPlayerPoseSnapshot.BonePose.IDENTITY : b;
		if (b == null)
			return a;
		return new HumanoidPlayerPoseSnapshot.BonePose(0f, 0f, 0f,
				a.translateX() + b.translateX(), a.translateY() + b.translateY(), a.translateZ() + b.translateZ(),
				a.scaleX() * b.scaleX(), a.scaleY() * b.scaleY(), a.scaleZ() * b.scaleZ());
	}

	private static HumanoidPlayerPoseSnapshot.BonePose transformOf(org.joml.Quaternionf rotation, HumanoidPlayerPoseSnapshot.BonePose translation) {
		org.joml.Vector3f euler = rotation.getEulerAnglesZYX(new org.joml.Vector3f());
		return new HumanoidPlayerPoseSnapshot.BonePose(euler.x, euler.y, euler.z,
				translation.translateX(), translation.translateY(), translation.translateZ(),
				translation.scaleX(), translation.scaleY(), translation.scaleZ());
	}
}
