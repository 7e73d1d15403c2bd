package net.mcreator.bleachcraft.client.hollowform;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.WeaponGuardClient;
import net.mcreator.bleachcraft.entity.hollow.animation.NumericPoseSampler;
import net.mcreator.bleachcraft.hollowform.HollowForm;
import net.minecraft.world.entity.player.Player;

/**
 * Decides the pose a hollow form is in this frame and hands it to the sampler.
 *
 * <p>Picks idle, walk or run from the player's movement and plays it at the speed
 * the player covers ground, crossfades from one clip to the next, layers actions
 * and a raised guard over the locomotion, and turns the head toward where the
 * player looks. A form whose art will not sample falls back to drawing at rest and
 * says so, once, in the log.
 */
public final class HollowFormAnimator {

	// Seconds to crossfade from one locomotion clip to the next.
	private static final double CROSSFADE = 0.2;
	private static final double ATTACK_EASE = 0.12;

	private static final Map<HollowForm, NumericPoseSampler> SAMPLERS = new EnumMap<>(HollowForm.class);
	private static final Map<HollowForm, Boolean> BROKEN = new EnumMap<>(HollowForm.class);

	// Each player, and each preview, keeps its own place in its cycle.
	private static final Map<Integer, Clock> CLOCKS = new HashMap<>();

	private HollowFormAnimator() {
	}

	/**
	 * The one {@link NumericPoseSampler} a form samples. A form whose art will not
	 * sample is drawn at rest and reported once, not every frame.
	 */
	public static NumericPoseSampler sampler(HollowForm form) {
		if (BROKEN.containsKey(form)) return null;
		return SAMPLERS.computeIfAbsent(form, key -> {
			try {
				return NumericPoseSampler.lenient(
						key.modelResourcePath(), key.animationResourcePath(), key.clipPrefix);
			} catch (RuntimeException problem) {
				BleachcraftMod.LOGGER.error(
						"Hollow form {} cannot sample its clips; drawing it at rest", key, problem);
				BROKEN.put(key, true);
				return null;
			}
		});
	}

	private static final class Clock {
		HollowForm form;
		String clip = "";
		double seconds;
		// The clip we are easing out of, and where in it we are.
		String previous = "";
		double previousSeconds;
		double blendStart = -1.0;
		double lastTime = Double.NaN;
		// The guard currently held, the block or parry reaction playing in it, and
		// the last guard pose, kept to fade out once the guard drops.
		long guardStart = Long.MIN_VALUE;
		String reaction;
		long reactionStart = Long.MIN_VALUE;
		NumericPoseSampler.Pose lastGuard;
		double releaseStart = -1.0;
		// Where the drawn body currently faces. It eases toward the player's body
		// yaw rather than snapping to it, and never twists far enough that the head
		// cannot meet it.
		double bodyYaw = Double.NaN;
		// How fast the drawn body is turning, in degrees per second.
		double turnSpeed;
		double shuffleSeconds;
		// The upper body's own clock in the current clip.
		double upperSeconds;
	}

	/** The body yaw the model is drawn at, or {@code fallback} before it has one. */
	public static float bodyYaw(Player player, float fallback) {
		Clock clock = CLOCKS.get(player.getId());
		return clock == null || Double.isNaN(clock.bodyYaw) ? fallback : (float) clock.bodyYaw;
	}

	/**
	 * This frame's pose for {@code player}, or {@code null} when there is nothing to
	 * move (no clips, an unreadable form) — in which case the caller draws at rest.
	 */
	public static NumericPoseSampler.Pose pose(Player player, HollowForm form, float partialTick) {
		return pose(player, form, partialTick, false);
	}

	/**
	 * @param preview a menu preview: it keeps its own clock and does not react to
	 * the player's movement, actions, guard or look.
	 */
	public static NumericPoseSampler.Pose pose(
			Player player, HollowForm form, float partialTick, boolean preview) {
		NumericPoseSampler sampler = sampler(form);
		if (sampler == null) return null;

		// Game time counts ticks at 20 per second; adding the partial tick keeps the clock smooth
		// between ticks, e.g. tick 40 plus 0.5 gives 2.025 seconds.
		double time = (player.level().getGameTime() + partialTick) / 20.0;
		// The preview gets its own clock, one per (player, form): a second preview
		// must not inherit where the first one was in its cycle, nor the player's own.
		int key = preview ? -1 - (player.getId() * 64 + form.ordinal()) : player.getId();
		Clock clock = CLOCKS.computeIfAbsent(key, id -> new Clock());
		// Switching form wipes the clip state, so the new form starts fresh and never crossfades
		// from a clip name of the old one.
		if (clock.form != form) {
			clock.form = form;
			clock.clip = "";
			clock.previous = "";
			clock.lastTime = Double.NaN;
		}
		// The step is clamped to 0 to 0.25 seconds, so a paused or lagging frame advances the
		// cycle by a quarter second at most, and time running backwards never rewinds it.
		double dt = Double.isNaN(clock.lastTime) ? 0.0 : Math.max(0.0, Math.min(0.25, time - clock.lastTime));
		clock.lastTime = time;
		if (!preview) turnBody(player, form, clock, partialTick, dt);

		double dx = player.getX() - player.xo;
		double dz = player.getZ() - player.zo;
		double speed = Math.sqrt(dx * dx + dz * dz);

		// Which clip to play, and how fast.
		String want;
		double rate = 1.0;
		// Below 0.02 blocks per tick (0.4 blocks per second) the player counts as standing.
		if (preview || speed < 0.02) {
			want = form.idleClip;
		} else {
			// Pick by what the player is doing, then let their speed drive how fast
			// the steps fall, so the feet cover ground as fast as the player does.
			if (player.onGround() || player.isInWater() || speed >= 0.05) {
				// Sprinting plays the run. Otherwise the walk, unless its feet cover
				// too little ground, in which case a form with a run loop uses that.
				if (player.isSprinting() && form.runClip != null && has(sampler, form.runClip)) {
					want = form.runClip;
					rate = strideRate(sampler, form, want, speed,
							Math.max(0.7, Math.min(1.8, speed / 0.28)));
				} else {
					want = form.walkClip;
					if (form.runClip != null && has(sampler, form.runClip)
							&& has(sampler, want)
							&& GROUND_SPEED.computeIfAbsent(
									form.name() + "#" + want,
									k -> groundSpeed(sampler, form, form.walkClip)) < 1.0) {
						want = form.runClip;
					}
					rate = strideRate(sampler, form, want, speed,
							Math.max(0.6, Math.min(player.isSprinting() ? 2.2 : 1.6, speed / 0.13)));
				}
			} else {
				// Moving, but airborne: there is no cycle to step, so hold the idle.
				want = form.idleClip;
			}
		}
		// An empty clip name means nothing to play, and the pose becomes null.
		if (!has(sampler, want)) want = has(sampler, form.idleClip) ? form.idleClip : "";

		if (!want.equals(clock.clip)) {
			// The outgoing clip and its time are kept so the crossfade can keep sampling it.
			clock.previous = clock.clip;
			clock.previousSeconds = clock.seconds;
			clock.clip = want;
			clock.seconds = 0.0;
			// The upper body runs its own clock, capped in rate, and restarts with
			// the clip.
			clock.upperSeconds = 0.0;
			clock.blendStart = time;
		}
		clock.seconds += dt * rate;
		// The outgoing clip runs at real time, not the new rate, for the short fade.
		clock.previousSeconds += dt;
		double upperRate = Math.min(rate, UPPER_MAX_RATE);
		clock.upperSeconds += dt * upperRate;
		// Above 1.5 the upper body is left to lag, since arms at full stride rate would flail.
		if (rate <= UPPER_MAX_RATE && !clock.clip.isEmpty()) {
			double length = Math.max(0.001, sampler.durationSeconds(clock.clip));
			// Ease the upper clock toward the legs'. The gap is taken around the
			// loop, so the nearest copy of the clock is the one we converge to.
			double gap = clock.seconds - clock.upperSeconds;
			// Wraps the gap into half a loop either way, e.g. a gap of 0.9 in a 1.0 second loop
			// becomes -0.1.
			gap -= Math.round(gap / length) * length;
			// Closes about 3 times the gap per second, independent of frame rate.
			clock.upperSeconds += gap * (1.0 - Math.exp(-dt * 3.0));
		}

		NumericPoseSampler.Pose pose = clock.clip.isEmpty() ? null
				: sampler.sample(clock.clip, clock.seconds);
		// The upper body plays on its own clock while the legs keep the stride. A
		// clip whose arms plant like legs runs as a whole instead, since splitting
		// it would tear the gait apart.
		if (pose != null && !preview && rate > 0.001 && !armsPlant(sampler, form, clock.clip)
				&& Math.abs(clock.upperSeconds - clock.seconds) > 1e-4) {
			pose = layerLegs(sampler, form,
					sampler.sample(clock.clip, clock.upperSeconds), pose, 1.0);
		}
		if (pose != null && clock.blendStart >= 0.0) {
			// t runs 0 to 1 across CROSSFADE, e.g. 0.1 seconds in gives 0.5.
			double t = Math.min(1.0, (time - clock.blendStart) / CROSSFADE);
			if (t < 1.0 && !clock.previous.isEmpty() && has(sampler, clock.previous)) {
				NumericPoseSampler.Pose before = sampler.sample(clock.previous, clock.previousSeconds);
				pose = sampler.blend(before, pose, smooth(t));
			}
		}

		// An action the player just performed plays over whatever motion is under it.
		NumericPoseSampler.Pose walking = pose;
		// The preview does not play the player's actions.
		HollowFormClient.Action action = preview ? null
				: HollowFormClient.action(player.getId());
		double actionWeight = 0.0;
		if (action != null && action.clip() != null && has(sampler, action.clip())) {
			// Age is measured in ticks, matching action.ticks().
			double age = player.level().getGameTime() + partialTick - action.startTick();
			if (age >= 0.0 && age <= action.ticks()) {
				double progress = age / action.ticks();
				double seconds = progress * sampler.durationSeconds(action.clip());
				NumericPoseSampler.Pose act = sampler.sample(action.clip(), seconds);
				// Ease in and out over a couple of ticks only.
				double easeTicks = 2.4;
				// Weight ramps up over the first 2.4 ticks and down over the last 2.4, e.g. age
				// 1.2 gives 0.5.
				double weight = Math.min(1.0, Math.min(age / easeTicks, (action.ticks() - age) / easeTicks));
				actionWeight = smooth(Math.max(0.0, weight));
				// Keep the locomotion under the action, so the legs can be layered
				// back in.
				NumericPoseSampler.Pose locomotion = pose;
				pose = pose == null ? act
						: sampler.blend(pose, act, actionWeight);
				// A mover keeps walking with the legs; a standing action plays whole.
				double moving = smooth((speed - 0.03) / 0.05);
				if (locomotion != null && moving > 0.0) {
					pose = layerLegs(sampler, form, pose, locomotion, moving);
				}
			}
		}

		// A raised guard holds its pose over the motion, plays a block or parry
		// reaction when one lands, and fades out once it drops.
		double guardWeight = 0.0;
		if (!preview && has(sampler, GUARD_HOLD)) {
			double now = player.level().getGameTime() + partialTick;
			WeaponGuardClient.Action guard = WeaponGuardClient.action(player.getUUID());
			NumericPoseSampler.Pose guardPose = null;
			if (guard != null && guard.guarding()) {
				// A new guard (different start) clears any reaction from the last one.
				if (clock.guardStart != guard.guardStart()) {
					clock.guardStart = guard.guardStart();
					clock.reaction = null;
				}
				String reaction = "katana_parry".equals(guard.name()) ? GUARD_PARRY
						: "katana_block_hit".equals(guard.name()) ? GUARD_HIT : null;
				// A reaction is restarted only for a new start time, so one hit never replays
				// every frame.
				if (reaction != null && guard.startGameTime() != clock.reactionStart && has(sampler, reaction)) {
					clock.reaction = reaction;
					clock.reactionStart = guard.startGameTime();
				}
				double reactionAge = clock.reaction == null ? -1.0 : (now - clock.reactionStart) / 20.0;
				if (clock.reaction != null && reactionAge >= 0.0
						&& reactionAge < sampler.durationSeconds(clock.reaction)) {
					guardPose = sampler.sample(clock.reaction, reactionAge);
				} else {
					// Guard time is clamped at zero so a start stamped ahead of the frame samples
					// the first pose.
					guardPose = sampler.sample(GUARD_HOLD, Math.max(0.0, (now - clock.guardStart) / 20.0));
				}
				clock.lastGuard = guardPose;
				clock.releaseStart = -1.0;
				guardWeight = 1.0;
			} else if (clock.lastGuard != null) {
				// The last guard pose is frozen and faded over GUARD_RELEASE, e.g. 1.5 ticks in is
				// 0.075 seconds, u 0.5.
				if (clock.releaseStart < 0.0) clock.releaseStart = now;
				double u = (now - clock.releaseStart) / 20.0 / GUARD_RELEASE;
				if (u >= 1.0) {
					clock.lastGuard = null;
					clock.releaseStart = -1.0;
					// Resetting the start lets the next raised guard count as new.
					clock.guardStart = Long.MIN_VALUE;
				} else {
					guardPose = clock.lastGuard;
					guardWeight = 1.0 - smooth(u);
				}
			}
			if (guardPose != null && guardWeight > 0.0) {
				pose = pose == null ? guardPose : sampler.blend(pose, guardPose, guardWeight);
				double moving = smooth((speed - 0.03) / 0.05);
				if (walking != null && moving > 0.0) {
					pose = layerLegs(sampler, form, pose, walking, moving);
				}
			}
		}

		// A body turning on the spot shuffles its feet: the walk cycle drives the
		// legs only, scaled by how fast it turns and eased out under an action. Only
		// a form with a walk cycle shuffles.
		if (pose != null && !preview && speed < 0.02 && has(sampler, form.walkClip)
				&& Math.abs(clock.turnSpeed) > 15.0
				) {
			// Full shuffle at 90 degrees per second of turn.
			double turning = Math.min(1.0, Math.abs(clock.turnSpeed) / SHUFFLE_FULL);
			// The shuffle cycle plays at 0.6 to 1.5 times real time as the turn grows.
			clock.shuffleSeconds += dt * (0.6 + 0.9 * turning);
			pose = layerLegs(sampler, form, pose,
					sampler.sample(form.walkClip, clock.shuffleSeconds),
					smooth(turning) * (1.0 - actionWeight));
		}

		// The head follows where the player looks, except while an action or a
		// guard drives the pose.
		if (pose != null && !preview) pose = lookHead(player, form, pose, partialTick,
				(1.0 - actionWeight) * (1.0 - guardWeight), clock.bodyYaw
						);
		return pose;
	}

	/**
	 * Eases the drawn body toward the player's body yaw, keeps it within reach of
	 * the head, and tracks how fast it turns.
	 */
	private static void turnBody(
			net.minecraft.world.entity.player.Player player, HollowForm form, Clock clock,
			float partialTick, double dt) {
		float target = net.minecraft.util.Mth.rotLerp(partialTick,
				player.yBodyRotO, player.yBodyRot);
		float head = net.minecraft.util.Mth.rotLerp(partialTick,
				player.yHeadRotO, player.yHeadRot);
		if (Double.isNaN(clock.bodyYaw) || dt <= 0.0) {
			// First frame: start facing where the player's body does.
			if (Double.isNaN(clock.bodyYaw)) clock.bodyYaw = target;
			return;
		}
		// Taller forms turn more slowly, so the huge ones wheel round.
		double height = net.mcreator.bleachcraft.hollowform.HollowFormView.extent(form).height();
		// Rate falls with the square root of height over 1.8, e.g. a 7.2-block form turns at half
		// of TURN_RATE.
		double rate = TURN_RATE / Math.sqrt(Math.max(1.0, height / 1.8));
		double before = clock.bodyYaw;
		// Exponential easing along the shortest way round, so a target across the 180 seam is not
		// reached the long way.
		clock.bodyYaw += net.minecraft.util.Mth.wrapDegrees(target - clock.bodyYaw)
				* (1.0 - Math.exp(-dt * rate));
		// The body never falls further behind the head than the head can turn.
		double limit = Math.toDegrees(HEAD_YAW_LIMIT);
		double lead = net.minecraft.util.Mth.wrapDegrees(head - clock.bodyYaw);
		// Drags the body along so the head never has to turn past HEAD_YAW_LIMIT.
		if (lead > limit) clock.bodyYaw += lead - limit;
		else if (lead < -limit) clock.bodyYaw += lead + limit;
		clock.bodyYaw = net.minecraft.util.Mth.wrapDegrees(clock.bodyYaw);
		// What it is actually turning at, which is what decides whether to shuffle.
		double turned = net.minecraft.util.Mth.wrapDegrees(clock.bodyYaw - before) / dt;
		// Turn speed is itself smoothed, so one jerky frame does not start a shuffle.
		clock.turnSpeed += (turned - clock.turnSpeed) * (1.0 - Math.exp(-dt * 12.0));
	}

	// How fast the drawn body turns toward its target, before scaling by size.
	private static final double TURN_RATE = 9.0;
	// Turn rate, in degrees per second, at which the shuffle is at full strength.
	private static final double SHUFFLE_FULL = 90.0;
	// The fastest rate the upper body's clock plays at.
	private static final double UPPER_MAX_RATE = 1.5;

	/**
	 * Whether a clip's arms reach as low as its legs, i.e. the form walks on them.
	 * Cached per form and clip.
	 */
	private static boolean armsPlant(NumericPoseSampler sampler, HollowForm form, String clip) {
		return ARMS_PLANT.computeIfAbsent(form.name() + "#" + clip, key -> {
			try {
				var view = net.mcreator.bleachcraft.hollowform.HollowFormView.of(form);
				java.util.List<String> arms = view.arms();
				// Without named arms the clip is played whole.
				if (arms.isEmpty()) return true;
				double duration = sampler.durationSeconds(clip);
				// Judged on where the limbs stand, sampled across the cycle, so one
				// bad frame never says otherwise.
				double armLow = Double.MAX_VALUE;
				double legLow = Double.MAX_VALUE;
				if (duration <= 0.0) return true;
				// Samples 16 evenly spaced times across the cycle and keeps each group's lowest
				// point.
				for (int i = 0; i < 16; i++) {
					for (net.mcreator.bleachcraft.entity.bawa.BawaBox box
							: sampler.allGeometry(
									sampler.sample(clip, duration * i / 16.0),
									net.minecraft.world.phys.Vec3.ZERO, 0.0f)) {
						boolean arm = arms.stream().anyMatch(a -> box.name().contains("#" + a + "#"));
						if (arm) armLow = Math.min(armLow, box.bounds().minY);
						else legLow = Math.min(legLow, box.bounds().minY);
					}
				}
				// The hands reach about as low as the feet.
				return armLow <= legLow
						+ 0.1 / Math.max(0.1, form.renderScale);
			} catch (RuntimeException unreadable) {
				return true; // Draw it whole rather than tear it for nothing.
			}
		});
	}

	private static final String GUARD_HOLD = "guard_hold";

	private static final String GUARD_HIT = "guard_block_hit";

	private static final String GUARD_PARRY = "guard_parry";

	// Seconds a dropped guard takes to fade out.
	private static final double GUARD_RELEASE = 0.15;

	/**
	 * Blends the legs of {@code walk} into {@code action} by {@code alpha}; every
	 * other bone keeps the action's pose, except the root, whose translation is
	 * blended too.
	 */
	private static NumericPoseSampler.Pose layerLegs(
			NumericPoseSampler sampler, HollowForm form,
			NumericPoseSampler.Pose action,
			NumericPoseSampler.Pose walk, double alpha) {
		java.util.Set<String> lower = LOWER.computeIfAbsent(form,
				f -> lowerBody(sampler, f));
		java.util.Map<String, NumericPoseSampler.BonePose> bones =
				new java.util.LinkedHashMap<>(action.bones());
		for (String name : sampler.boneNames()) {
			// The root carries the model's position as well as its facing.
			boolean top = sampler.parentOf(name) == null;
			// Only lower-body bones and roots are replaced; the rest keep the action's pose.
			if (!lower.contains(name) && !top) continue;
			NumericPoseSampler.BonePose from = action.bones().getOrDefault(name, REST);
			NumericPoseSampler.BonePose to = walk.bones().getOrDefault(name, REST);
			if (top) {
				// Displacement only; the root's rotation and scale stay the action's.
				bones.put(name, new NumericPoseSampler.BonePose(
						from.translation().lerp(to.translation(), alpha),
						from.rotation(), from.scale()));
				continue;
			}
			bones.put(name, new NumericPoseSampler.BonePose(
					from.translation().lerp(to.translation(), alpha),
					from.rotation().lerp(to.rotation(), alpha),
					from.scale().lerp(to.scale(), alpha)));
		}
		return new NumericPoseSampler.Pose(bones);
	}

	// What a leg is, going by the bone's name.
	private static final java.util.regex.Pattern LEG = java.util.regex.Pattern
			.compile("(?i).*(leg|foot|thigh|shin|knee|calf|ankle|toe).*");

	// Bones each form strikes with. They are left to the action rather than to the
	// walk, and the search for a leg name stops at them.
	private static final java.util.Map<HollowForm, java.util.Set<String>> STRIKING_LEGS =
			java.util.Map.of(
					HollowForm.SPIDER, java.util.Set.of("leg", "legLimb", "leg4", "legLimb4"),
					HollowForm.ADJUCHAS_PANTHER, java.util.Set.of(
							"leftthigh1", "leftleg1", "leftfoot1",
							"rightthigh1", "rightleg1", "rightfoot1"));

	private static final Map<HollowForm, Set<String>> LOWER = new EnumMap<>(HollowForm.class);

	private static java.util.Set<String> lowerBody(NumericPoseSampler sampler, HollowForm form) {
		java.util.Set<String> keep = STRIKING_LEGS.getOrDefault(form, java.util.Set.of());
		java.util.Set<String> out = new java.util.HashSet<>();
		for (String name : sampler.boneNames()) {
			// A bone is lower body if it or one of its ancestors is named as a leg,
			// looking no further up than a striking bone.
			for (String b = name; b != null && !keep.contains(b);
					b = sampler.parentOf(b)) {
				// The whole chain above a bone counts, so a toe under a named leg is lower body
				// too.
				if (LEG.matcher(b).matches()) { out.add(name); break; }
			}
		}
		// Frozen copy, cached per form in LOWER.
		return java.util.Set.copyOf(out);
	}

	private static final java.util.Map<String, Double> GROUND_SPEED = new HashMap<>();

	private static double strideRate(NumericPoseSampler sampler, HollowForm form,
			String clip, double speed, double fallback) {
		double ground = GROUND_SPEED.computeIfAbsent(form.name() + "#" + clip,
				k -> groundSpeed(sampler, form, clip));
		if (ground < 0.2) return fallback;
		// The player's speed in blocks per second over the clip's own ground speed.
		return Math.max(0.4, Math.min(3.5, speed * 20.0 / ground));
	}

	/**
	 * How far across the ground a clip's planted feet carry it, in blocks per
	 * second, measured from the rig.
	 */
	static double groundSpeed(NumericPoseSampler sampler, HollowForm form, String clip) {
		try {
			java.util.Set<String> legs = new java.util.HashSet<>();
			for (String name : sampler.boneNames())
				if (LEG.matcher(name).matches()) legs.add(name);
			java.util.Set<String> parents = new java.util.HashSet<>();
			for (String name : legs)
				if (sampler.parentOf(name) != null) parents.add(sampler.parentOf(name));
			// Feet are the leg bones with no leg child, the ends of each chain.
			var feet = legs.stream().filter(n -> !parents.contains(n)).toList();
			double duration = sampler.durationSeconds(clip);
			if (feet.isEmpty() || duration <= 0.0) return 0.0;
			// 48 samples over one cycle, and the wrap from the last to the first keeps the loop
			// closed.
			int samples = 48;
			// For each foot: how low it is, and where along z. "Planted" is that it
			// is not lifted off the floor relative to the rest of its own cycle.
			double[][] y = new double[feet.size()][samples];
			double[][] z = new double[feet.size()][samples];
			boolean[] seen = new boolean[feet.size()];
			for (int i = 0; i < samples; i++) {
				NumericPoseSampler.Pose pose =
						sampler.sample(clip, duration * i / samples);
				for (int k = 0; k < feet.size(); k++) y[k][i] = Double.MAX_VALUE;
				for (var box : sampler.allGeometry(pose, net.minecraft.world.phys.Vec3.ZERO, 0.0f)) {
					for (int k = 0; k < feet.size(); k++) {
						if (box.name().contains("#" + feet.get(k) + "#")) {
							var b = box.bounds();
							if (b.minY < y[k][i]) {
								y[k][i] = b.minY;
								z[k][i] = (b.minZ + b.maxZ) / 2.0;
								seen[k] = true;
							}
						}
					}
				}
			}
			double dt = duration / samples;
			double total = 0.0;
			int counted = 0;
			for (int k = 0; k < feet.size(); k++) {
				if (!seen[k]) continue;
				// The foot's floor: it is on it whenever it is near it.
				double ground = Double.MAX_VALUE;
				for (double v : y[k]) ground = Math.min(ground, v);
				double travel = 0.0;
				double time = 0.0;
				for (int i = 0; i < samples; i++) {
					int j = (i + 1) % samples;
					// A step counts only if both ends lie within 0.04 of the foot's lowest point.
					if (y[k][i] > ground + 0.04 || y[k][j] > ground + 0.04) continue;
					travel += z[k][j] - z[k][i];
					time += dt;
				}
				// Needs at least two planted steps and some travel, or the foot is skipped.
				if (time >= dt * 2 && Math.abs(travel) > 0.001) {
					total += Math.abs(travel) / time;
					counted++;
				}
			}
			// Averaged over counted feet and scaled to world size; zero tells strideRate to use
			// its fallback.
			return counted == 0 ? 0.0 : (total / counted) * form.renderScale;
		} catch (RuntimeException unreadable) {
			return 0.0;
		}
	}

	// How far the head turns and tilts away from the body.
	private static final double HEAD_YAW_LIMIT = Math.toRadians(70.0);
	private static final double HEAD_PITCH_LIMIT = Math.toRadians(45.0);

	private static NumericPoseSampler.Pose lookHead(
			Player player, HollowForm form, NumericPoseSampler.Pose pose,
			float partialTick, double weight, double drawnBodyYaw) {
		// Head turns of weight 0.01 or under are skipped as invisible.
		if (weight <= 0.01) return pose;
		String head = net.mcreator.bleachcraft.hollowform.HollowFormView.of(form).headBone();
		if (head == null) return pose;
		double body = Double.isNaN(drawnBodyYaw) ? net.minecraft.util.Mth.rotLerp(partialTick,
						player.yBodyRotO, player.yBodyRot) : drawnBodyYaw;
		double yaw = net.minecraft.util.Mth.wrapDegrees(net.minecraft.util.Mth.rotLerp(
				partialTick, player.yHeadRotO, player.yHeadRot) - body);
		double pitch = player.getViewXRot(partialTick);
		// Rotation is negated to match the rig's axis sense and clamped, e.g. a 90 degree look
		// yields 70.
		double dy = -Math.clamp(Math.toRadians(yaw), -HEAD_YAW_LIMIT, HEAD_YAW_LIMIT) * weight;
		double dx = -Math.clamp(Math.toRadians(pitch), -HEAD_PITCH_LIMIT, HEAD_PITCH_LIMIT) * weight;
		if (Math.abs(dx) < 1e-4 && Math.abs(dy) < 1e-4) return pose;
		java.util.Map<String, NumericPoseSampler.BonePose> bones =
				new java.util.LinkedHashMap<>(pose.bones());
		NumericPoseSampler.BonePose b = bones.getOrDefault(head, REST);
		bones.put(head, new NumericPoseSampler.BonePose(
				b.translation(), b.rotation().add(dx, dy, 0.0), b.scale()));
		return new NumericPoseSampler.Pose(bones);
	}

	private static final net.mcreator.bleachcraft.entity.hollow.animation.NumericPoseSampler.BonePose REST =
			new net.mcreator.bleachcraft.entity.hollow.animation.NumericPoseSampler.BonePose(
					net.minecraft.world.phys.Vec3.ZERO, net.minecraft.world.phys.Vec3.ZERO,
					new net.minecraft.world.phys.Vec3(1, 1, 1));

	private static final Map<String, Boolean> ARMS_PLANT = new HashMap<>();

	private static boolean has(NumericPoseSampler sampler, String clip) {
		// Clip names are read once per sampler; null or empty names are never present.
		return clip != null && !clip.isEmpty()
				&& CLIPS.computeIfAbsent(sampler, s -> java.util.Set.copyOf(s.clipNames())).contains(clip);
	}

	// Clip names per sampler, cached. Keyed by identity: each form keeps a single
	// sampler.
	private static final java.util.Map<NumericPoseSampler, java.util.Set<String>> CLIPS =
			new java.util.IdentityHashMap<>();

	/**
	 * Smoothstep: clamps to 0..1, flat at both ends, e.g. 0.5 gives 0.5 and 0.25 gives 0.15625.
	 */
	private static double smooth(double t) {
		t = Math.max(0.0, Math.min(1.0, t));
		return t * t * (3.0 - 2.0 * t);
	}

	/** Drops a player's animation state. */
	public static void forget(int playerId) {
		CLOCKS.remove(playerId);
	}

	/** Forgets every player's animation state. */
	public static void clear() {
		CLOCKS.clear();
	}
}
